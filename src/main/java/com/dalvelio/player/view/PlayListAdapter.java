/*
 * Binds the play list held by PlayListController to a ListView, one row per PlayingListItem,
 * showing the title, a numbered author, a lock icon and a song-status icon. A tap toggles a single
 * selected row. That row then shows play, categorise and delete buttons, and under manual download
 * with Wi-Fi and mounted storage also a download button; a long press plays the row at once. Each
 * action goes through the PlaylistAdapterCallBack by row position, then clears the selection and
 * calls notifyDataSetChanged, which re-reads the controller's list. The controller's cycle type
 * decides which rows accept taps and how they are coloured.
 */
package com.dalvelio.player.view;

import android.content.Context;
import android.graphics.Color;
import android.text.TextUtils;
import android.util.Log;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.AdapterView;
import android.widget.BaseAdapter;
import android.widget.ImageButton;
import android.widget.ImageView;
import android.widget.ListView;
import android.widget.TextView;

import com.dalvelio.player.R;
import com.dalvelio.player.controller.ExternalStorageStateController;
import com.dalvelio.player.controller.NetworkStateController;
import com.dalvelio.player.controller.PlayListController;
import com.dalvelio.player.model.PlayingListItem;

import java.util.ArrayList;

public class PlayListAdapter extends BaseAdapter {

	private static final String tag = "PlayListAdapter";

	/**
	 * Actions the adapter hands back to its owner, each keyed by the row's position in the current
	 * list.
	 */
	public interface PlaylistAdapterCallBack {
		public void lock(int location);

		public void addToDownloadList(int location);

		public void play(int location);

		public void categorise(int location);

		public void delete(int location);
	}

	private LayoutInflater mInflater;
	private PlayListController playListController;
	private Context context;
	private PlaylistAdapterCallBack playlistAdapterCallBack;
	/**
	 * Captured from the first getView call so the row click listeners are attached once; the
	 * parent passed there must be a ListView or the cast throws.
	 */
	private ListView listView;
	private ArrayList<PlayingListItem> items;
	/**
	 * Position of the expanded row, or -1 for none; only one row can be selected at a time.
	 */
	private int selectedIndex = -1;

	public PlayListAdapter(Context context,
			PlaylistAdapterCallBack playlistAdapterCallBack) {
		this.context = context;
		mInflater = LayoutInflater.from(context);
		playListController = PlayListController.getInstance(context);
		this.playlistAdapterCallBack = playlistAdapterCallBack;
		items = playListController.getList();
	}

	/**
	 * The rows follow the controller's list only when told so, on the UI thread: the panel's tasks
	 * re-read that list on worker threads, and a ListView must not see its data change unnotified.
	 */
	@Override
	public void notifyDataSetChanged() {
		items = playListController.getList();
		super.notifyDataSetChanged();
	}

	public int getSelectedIndex() {
		return selectedIndex;
	}

	public void setSelectedIndex(int selectedIndex) {
		this.selectedIndex = selectedIndex;
	}

	@Override
	public int getCount() {
		int result = -1;
		try {
			result = items.size();
		} catch (Exception e) {
			Log.v(tag, "getCount:" + e.getMessage());
		}
		return result;
	}

	@Override
	public PlayingListItem getItem(int location) {
		PlayingListItem result = null;
		try {
			// An out-of-range position is caught and logged, so callers get null instead of an
			// exception.
			result = items.get(location);
		} catch (Exception e) {
			Log.v(tag, "getItem:" + e.getMessage());
		}
		return result;
	}

	@Override
	public long getItemId(int position) {
		// Rows have no stable ids; every listener works from positions only.
		return 0;
	}

	// cycle type 0: only the first row is usable; cycle type 2: only locked rows and the first row are usable
	private AdapterView.OnItemLongClickListener itemLongClick = new AdapterView.OnItemLongClickListener() {

		@Override
		public boolean onItemLongClick(AdapterView<?> parent, View view,
				int position, long id) {
			try {
				// Rows that the current cycle type makes unusable swallow the long press:
				// returning true consumes it without playing.
				if (playListController.getCycleType() == PlayListController.CYCLE_TYPE_SINGLE
						&& position > 0) {
					return true;
				} else if (playListController.getCycleType() == PlayListController.CYCLE_TYPE_LOCKED
						&& position > 0
						&& getItem(position).getPlayingItem().getLockState() == 0) {
					return true;
				}

				// Any exception here, for instance from a null item returned by getItem, is
				// logged, and the press is still reported as handled.
				playlistAdapterCallBack.play(position);
				selectedIndex = -1;
				notifyDataSetChanged();
			} catch (Exception e) {
				Log.e(tag, "itemLongClick:" + e.getMessage());
			}

			return true;
		}

	};

	private AdapterView.OnItemClickListener itemClick = new AdapterView.OnItemClickListener() {

		@Override
		public void onItemClick(AdapterView<?> parent, View view, int position,
				long id) {
			try {
				if (playListController.getCycleType() == PlayListController.CYCLE_TYPE_SINGLE
						&& position > 0) {
					return;
				} else if (playListController.getCycleType() == PlayListController.CYCLE_TYPE_LOCKED
						&& position > 0
						&& getItem(position).getPlayingItem().getLockState() == 0) {
					return;
				}

				// Tapping a different row selects it, and tapping the selected row again clears
				// it: with row 3 selected, tapping 3 sets -1 and tapping 5 sets 5.
				if (selectedIndex != position) {
					selectedIndex = position;
				} else {
					selectedIndex = -1;
				}
				notifyDataSetChanged();
			} catch (Exception e) {
				Log.e(tag, "itemClick:" + e.getMessage());
			}
		}

	};

	private View.OnClickListener lockClick = new View.OnClickListener() {

		@Override
		public void onClick(View view) {
			// Each row button carries its current position as its tag, set in getView; the tag is
			// read at click time because recycled rows change position.
			int position = Integer.parseInt(view.getTag().toString());
			playlistAdapterCallBack.lock(position);
			selectedIndex = -1;
			notifyDataSetChanged();
		}

	};

	private View.OnClickListener downloadClick = new View.OnClickListener() {

		@Override
		public void onClick(View view) {
			// Download requests are ignored outside manual download mode, and the selection is
			// left as it is.
			if (playListController.getDownloadType() != PlayListController.DOWNLOAD_TYPE_MENUAL) {
				return;
			}
			int position = Integer.parseInt(view.getTag().toString());
			playlistAdapterCallBack.addToDownloadList(position);
			selectedIndex = -1;
			notifyDataSetChanged();
		}

	};

	private View.OnClickListener playClick = new View.OnClickListener() {

		@Override
		public void onClick(View view) {
			int position = Integer.parseInt(view.getTag().toString());
			playlistAdapterCallBack.play(position);
			selectedIndex = -1;
			notifyDataSetChanged();
		}

	};

	private View.OnClickListener categoriseClick = new View.OnClickListener() {

		@Override
		public void onClick(View view) {
			int position = Integer.parseInt(view.getTag().toString());
			playlistAdapterCallBack.categorise(position);
			selectedIndex = -1;
			notifyDataSetChanged();
		}

	};

	private View.OnClickListener deleteClick = new View.OnClickListener() {

		@Override
		public void onClick(View view) {
			int position = Integer.parseInt(view.getTag().toString());
			playlistAdapterCallBack.delete(position);
			selectedIndex = -1;
			notifyDataSetChanged();
		}

	};

	@Override
	public View getView(int location, View convertView, ViewGroup parent) {
		ViewHolder holder;

		if (listView == null) {
			listView = (ListView) parent;
			listView.setOnItemClickListener(itemClick);
			listView.setOnItemLongClickListener(itemLongClick);
		}

		// A new row is inflated and its holder built once; the play, categorise, delete and
		// download listeners never change, so they are set only here, while the tags they read are
		// refreshed on binds.
		if (convertView == null) {
			convertView = mInflater.inflate(R.layout.play_list_adapter, null);
			holder = new ViewHolder();

			holder.btnLock = (ImageButton) convertView
					.findViewById(R.id.pla_ib_lock);
			holder.tvTitle = (TextView) convertView
					.findViewById(R.id.pla_tv_title);
			holder.tvAuthor = (TextView) convertView
					.findViewById(R.id.pla_tv_author);
			holder.ivStatus = (ImageView) convertView
					.findViewById(R.id.pla_iv_status);
			holder.btnDownload = (ImageButton) convertView
					.findViewById(R.id.pla_ib_download);
			holder.btnPlay = (ImageButton) convertView
					.findViewById(R.id.pla_ib_play);
			holder.btnCategorise = (ImageButton) convertView
					.findViewById(R.id.pla_ib_categorise);
			holder.btnDelete = (ImageButton) convertView
					.findViewById(R.id.pla_ib_delete);

			holder.btnPlay.setOnClickListener(playClick);
			holder.btnCategorise.setOnClickListener(categoriseClick);
			holder.btnDelete.setOnClickListener(deleteClick);
			holder.btnDownload.setOnClickListener(downloadClick);

			convertView.setTag(holder);
		} else {
			holder = (ViewHolder) convertView.getTag();
		}

		// The lock button's listener and tag are set on every bind, selected or not, so lockClick
		// receives this row's current position.
		holder.btnLock.setOnClickListener(lockClick);
		holder.btnLock.setTag(location);

		// items.get is called directly, so the position must lie within the list that the last
		// notifyDataSetChanged read.
		PlayingListItem playingListItem = items.get(location);

		if (playingListItem != null) {
			// initial
			holder.btnDownload.setVisibility(View.GONE);
			// A recycled view may still carry the selected row's action buttons and framed lock
			// button, so all of them are hidden, made unclickable and restyled before this row's
			// state is applied.
			holder.btnPlay.setVisibility(View.GONE);
			holder.btnCategorise.setVisibility(View.GONE);
			holder.btnDelete.setVisibility(View.GONE);
			holder.btnDownload.setClickable(false);
			holder.btnPlay.setClickable(false);
			holder.btnCategorise.setClickable(false);
			holder.btnDelete.setClickable(false);
			holder.btnLock.setBackgroundColor(Color.TRANSPARENT);
			holder.btnLock.setPadding(15, 15, 15, 15);

			if (playingListItem.getPlayingItem().getLockState() == 1) {
				holder.btnLock.setImageResource(R.drawable.lva_ib_lock_icon);
			} else {
				holder.btnLock.setImageResource(R.drawable.lva_ib_unlock_icon);
			}

			holder.tvTitle
					.setTextColor(context
							.getResources()
							.getColor(R.color.lva_tv_first_row_text_color));
			holder.tvAuthor
					.setTextColor(context
							.getResources()
							.getColor(R.color.lva_tv_second_row_text_color));

			// song name of tvTitle
			String songName = playingListItem.getSong().getName();
			if (TextUtils.isEmpty(songName)) {
				holder.tvTitle.setText(R.string.pla_tv_title_default);
			} else {
				holder.tvTitle.setText(songName);
			}

			// author name of tvAuthor
			String authorName = playingListItem.getSong().getAuthor();
			if (TextUtils.isEmpty(authorName)) {
				authorName = context.getString(R.string.pla_tv_author_default);
			}
			// Prefixes the 1-based row number: row 0 by author X shows as "1 X", and an empty
			// author falls back to the default string first.
			authorName = String.valueOf(location + 1) + " " + authorName;
			holder.tvAuthor.setText(authorName);

			// bg of item row
			if (location == 0) {
				// Row 0 always gets the first-row background, so it never shows the selected
				// background even when selectedIndex is 0.
				convertView
						.setBackgroundResource(R.drawable.pl_lv_play_list_adapter_first_bg);
			} else if (selectedIndex >= 0 && location > 0
					&& location == selectedIndex) {
				convertView.setBackgroundResource(R.drawable.lva_selected_bg);
			} else {
				convertView.setBackgroundColor(Color.TRANSPARENT);
			}

			// status of song
			holder.ivStatus.setVisibility(View.VISIBLE);
			// Status 1 uses the net drawable and is the only state that can offer a download; 2, 3
			// and any other value choose the downloading, waiting and local drawables.
			if (playingListItem.getSongState().getStatus() == 1) {
				holder.ivStatus
						.setBackgroundResource(R.drawable.lva_iv_status_net);
				if (playListController.getDownloadType() == PlayListController.DOWNLOAD_TYPE_MENUAL
						&& selectedIndex >= 0 && location >= 0 && location == selectedIndex) {

					NetworkStateController networkStateController = NetworkStateController.getInstance(context.getApplicationContext());
					ExternalStorageStateController externalStorageStateController = ExternalStorageStateController.getInstance(context);

					// The download button appears only on the selected row, in manual mode, with
					// Wi-Fi and mounted external storage, and only if the cycle type allows this
					// row; its tag is set so that downloadClick gets the position.
					if (networkStateController.isWifi()
							&& externalStorageStateController.isMediaMounted()
							&& !(playListController.getCycleType() == PlayListController.CYCLE_TYPE_SINGLE
									&& location > 0)
							&& !(playListController.getCycleType() == PlayListController.CYCLE_TYPE_LOCKED
									&& location > 0 && playingListItem
									.getPlayingItem().getLockState() == 0)) {
						holder.btnDownload.setClickable(true);
						holder.btnDownload.setVisibility(View.VISIBLE);
						holder.btnDownload.setTag(location);
					} else {
						holder.btnDownload.setVisibility(View.GONE);
					}
				}
			} else if (playingListItem.getSongState().getStatus() == 2) {
				holder.ivStatus
						.setBackgroundResource(R.drawable.lva_iv_status_downloading);
			} else if (playingListItem.getSongState().getStatus() == 3) {
				holder.ivStatus
						.setBackgroundResource(R.drawable.lva_iv_status_waitting_download);
			} else {
				holder.ivStatus
						.setBackgroundResource(R.drawable.lva_iv_status_local);
			}

			// when in playlist cycle, make all titles disabled except first row
			if (playListController.getCycleType() == PlayListController.CYCLE_TYPE_SINGLE
					&& location > 0) {
				holder.tvTitle.setTextColor(context.getResources().getColor(
						R.color.lva_tv_disabled_text_color));
				holder.tvAuthor.setTextColor(context.getResources().getColor(
						R.color.lva_tv_disabled_text_color));
				// Returning early skips the selection block, so a disabled row never shows action
				// buttons even if selectedIndex points at it.
				return convertView;
				// when in single cycle, make unlocked song title disabled
			} else if (playListController.getCycleType() == PlayListController.CYCLE_TYPE_LOCKED
					&& location > 0
					&& playingListItem.getPlayingItem().getLockState() == 0) {
				holder.tvTitle
						.setTextColor(context.getResources().getColor(
								R.color.lva_tv_disabled_text_color));
				holder.tvAuthor
						.setTextColor(context.getResources().getColor(
								R.color.lva_tv_disabled_text_color));
				return convertView;
			}

			// show the action buttons on the selected row
			if (selectedIndex >= 0 && location >= 0 && location == selectedIndex) {
				// The selected row swaps the plain lock icon for the framed button style with zero
				// padding, which the reset above undoes when the view is recycled.
				holder.btnLock.setBackgroundResource(R.drawable.lva_ib);
				holder.btnLock.setPadding(0, 0, 0, 0);

				if (playingListItem.getPlayingItem().getLockState() == 1) {
					holder.btnLock.setImageResource(R.drawable.lva_ib_lock);
				} else {
					holder.btnLock.setImageResource(R.drawable.lva_ib_unlock);
				}

				holder.btnPlay.setVisibility(View.VISIBLE);
				holder.btnCategorise.setVisibility(View.VISIBLE);
				holder.btnDelete.setVisibility(View.VISIBLE);

				holder.btnPlay.setClickable(true);
				holder.btnCategorise.setClickable(true);
				holder.btnDelete.setClickable(true);

				// Tags are set only while these buttons are visible and clickable, so a click
				// carries the position of the row that shows them.
				holder.btnPlay.setTag(location);
				holder.btnCategorise.setTag(location);
				holder.btnDelete.setTag(location);
			}
		}

		return convertView;
	}

	/**
	 * Cached child views stored as the row's tag, so findViewById runs only when a row is first
	 * inflated.
	 */
	private class ViewHolder {
		ImageButton btnLock;
		ImageButton btnDownload;
		ImageButton btnPlay;
		ImageButton btnCategorise;
		ImageButton btnDelete;
		TextView tvTitle;
		TextView tvAuthor;
		ImageView ivStatus;
	}

}
