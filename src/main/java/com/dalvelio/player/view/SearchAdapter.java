/*
 * Binds the SearchController singleton's search results to ListView rows, each showing a title, a
 * 1-based index with the author, and a status icon. Tapping a row toggles selectedIndex and
 * rebinds all rows. Only the selected row shows action buttons, gated by the item's status, the
 * download type, wifi and storage state. Each visible button stores its row position in its tag,
 * and its click listener reads the tag back and passes the position to the SearchAdapterCallBack
 * given at construction. The row-click listener is attached to the parent ListView the first time
 * getView runs.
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
import com.dalvelio.player.controller.SearchController;
import com.dalvelio.player.model.SearchItem;
import com.dalvelio.player.model.po.Song;

public class SearchAdapter extends BaseAdapter {

	private static final String tag = "SearchAdapter";

	private Context context;
	private LayoutInflater mInflater;
	private SearchController searchController;
	private ListView listView;
	private SearchAdapterCallBack searchAdapterCallBack;
	/**
	 * Position of the selected row, or -1 when no row is selected.
	 */
	private int selectedIndex = -1;

	public SearchAdapter(Context context,
			SearchAdapterCallBack searchAdapterCallBack) {
		this.context = context;
		this.mInflater = LayoutInflater.from(context);
		this.searchController = SearchController.getInstance(context);
		this.searchAdapterCallBack = searchAdapterCallBack;
	}

	@Override
	public int getCount() {
		// Returns -1 if reading the results throws; otherwise returns the result count.
		int count = -1;
		try {
			count = searchController.getSearchResults().size();
		} catch (Exception e) {
			Log.v(tag, "getCount:" + e.getMessage());
		}
		return count;
	}

	@Override
	public SearchItem getItem(int location) {
		// Returns null when the lookup throws, for example for an index outside the results.
		SearchItem item = null;
		try {
			item = searchController.getSearchResults().get(location);
		} catch (Exception e) {
			Log.v(tag, "getItem:" + e.getMessage());
		}

		return item;
	}

	@Override
	public long getItemId(int position) {
		// Every row reports id 0, so callers must work with positions, not ids.
		return 0;
	}

	@Override
	public View getView(final int location, View convertView, ViewGroup parent) {
		// The parent is cast to ListView and its item click listener is installed once, on the
		// first bind.
		if (listView == null) {
			listView = (ListView) parent;
			listView.setOnItemClickListener(itemClick);
		}

		ViewHolder viewHolder = null;

		// Listeners are set only when a row is created, because recycled rows keep them and differ
		// only in the tags set below.
		if (convertView == null) {
			convertView = mInflater.inflate(R.layout.search_adapter, null);
			viewHolder = new ViewHolder();
			viewHolder.tvTitle = (TextView) convertView
					.findViewById(R.id.sa_tv_title);
			viewHolder.tvAuthor = (TextView) convertView
					.findViewById(R.id.sa_tv_author);
			viewHolder.ivStatus = (ImageView) convertView
					.findViewById(R.id.sa_iv_status);
			viewHolder.btnAddToDownloadList = (ImageButton) convertView
					.findViewById(R.id.sa_btn_add_to_download_list);
			viewHolder.btnPlay = (ImageButton) convertView
					.findViewById(R.id.sa_btn_play);
			viewHolder.btnCategorise = (ImageButton) convertView
					.findViewById(R.id.sa_btn_categorise);
			viewHolder.btnAddToPlaylist = (ImageButton) convertView
					.findViewById(R.id.sa_btn_add_to_playlist);
			
			viewHolder.btnAddToDownloadList.setOnClickListener(addToDownloadListClick);
			viewHolder.btnPlay.setOnClickListener(playClick);
			viewHolder.btnCategorise.setOnClickListener(categoriseClick);
			viewHolder.btnAddToPlaylist.setOnClickListener(addToPlaylistClick);
			
			convertView.setTag(viewHolder);
		} else {
			viewHolder = (ViewHolder) convertView.getTag();
		}

		SearchItem item = searchController.getSearchResults().get(location);
		if (item != null) {
			Song song = item.getSong();
			String title = song.getName();
			String author = null;

			if (TextUtils.isEmpty(title)) {
				viewHolder.tvTitle
						.setText(R.string.pla_tv_title_default);
			} else {
				viewHolder.tvTitle.setText(title);
			}

			author = song.getAuthor();

			if (TextUtils.isEmpty(author)) {
				author = context.getString(R.string.pla_tv_author_default);
			}

			// Prefixes the author with the 1-based position, so location 0 with author "X" shows
			// "1 X".
			author = (location + 1) + " " + author;

			viewHolder.tvAuthor.setText(author);

			// A recycled row may still show buttons from an earlier selected row, so every button
			// is hidden and made unclickable before the rules below show some again.
			viewHolder.btnAddToDownloadList.setVisibility(View.GONE);
			viewHolder.btnPlay.setVisibility(View.GONE);
			viewHolder.btnCategorise.setVisibility(View.GONE);
			viewHolder.btnAddToPlaylist.setVisibility(View.GONE);

			viewHolder.btnAddToDownloadList.setClickable(false);
			viewHolder.btnPlay.setClickable(false);
			viewHolder.btnCategorise.setClickable(false);
			viewHolder.btnAddToPlaylist.setClickable(false);

			viewHolder.ivStatus.setVisibility(View.VISIBLE);
			viewHolder.btnAddToDownloadList.setVisibility(View.GONE);
			// check status: 1 net, 2 downloading, 3 waiting for download, otherwise local
			if (item.getSongState().getStatus() == 1) {
				viewHolder.ivStatus
						.setBackgroundResource(R.drawable.lva_iv_status_net);

				// The download button appears only for a network item on the selected row, in
				// manual download mode, with wifi and mounted storage.
				if (PlayListController.getInstance(context).getDownloadType() == PlayListController.DOWNLOAD_TYPE_MENUAL) {
					if (selectedIndex >= 0 && location >= 0
							&& location == selectedIndex) {
						if (NetworkStateController.getInstance(
								context.getApplicationContext()).isWifi()
								&& ExternalStorageStateController.getInstance(
										context).isMediaMounted()) {
							viewHolder.btnAddToDownloadList
									.setVisibility(View.VISIBLE);
							viewHolder.btnAddToDownloadList.setTag(location);
							viewHolder.btnAddToDownloadList.setClickable(true);
						} else {
							viewHolder.btnAddToDownloadList
									.setVisibility(View.GONE);
						}
					}
				}
			} else if (item.getSongState().getStatus() == 2) {
				viewHolder.ivStatus
						.setBackgroundResource(R.drawable.lva_iv_status_downloading);
			} else if (item.getSongState().getStatus() == 3) {
				viewHolder.ivStatus
						.setBackgroundResource(R.drawable.lva_iv_status_waitting_download);
			} else {
				viewHolder.ivStatus
						.setBackgroundResource(R.drawable.lva_iv_status_local);
			}

			// Only the selected row gets the highlight and the action buttons, and every other row
			// is reset to a transparent background.
			if (selectedIndex >= 0 && location >= 0
					&& location == selectedIndex) {
				convertView.setBackgroundResource(R.drawable.lva_selected_bg);

				// Non-local songs need wifi, local songs need mounted storage
				if (((item.getSongState().getStatus() == 0 || NetworkStateController
						.getInstance(context).isWifi()) && (item.getSongState()
						.getStatus() != 0 || ExternalStorageStateController
						.getInstance(context).isMediaMounted()))) {
					// Status 0 with storage mounted shows play and add; status 1 with wifi shows
					// them; status 0 without storage, or another status without wifi, hides them.
					viewHolder.btnPlay.setVisibility(View.VISIBLE);
					viewHolder.btnPlay.setTag(location);
					viewHolder.btnPlay.setClickable(true);
					viewHolder.btnAddToPlaylist.setVisibility(View.VISIBLE);
					viewHolder.btnAddToPlaylist.setTag(location);
					viewHolder.btnAddToPlaylist.setClickable(true);
				} else {
					viewHolder.btnAddToPlaylist.setVisibility(View.GONE);
					viewHolder.btnPlay.setVisibility(View.GONE);
				}
				// The categorise button is shown on the selected row whatever the status or
				// connectivity.
				viewHolder.btnCategorise.setVisibility(View.VISIBLE);
				viewHolder.btnCategorise.setClickable(true);
				viewHolder.btnCategorise.setTag(location);
			} else {
				convertView.setBackgroundColor(Color.TRANSPARENT);
			}
		}

		return convertView;
	}

	private AdapterView.OnItemClickListener itemClick = new AdapterView.OnItemClickListener() {

		@Override
		public void onItemClick(AdapterView<?> parent, View view, int position,
				long id) {
			try {
				// Tapping the selected row again clears the selection, and tapping another row
				// moves it; notifyDataSetChanged then rebinds every row so the buttons follow.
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
	
	private View.OnClickListener addToDownloadListClick = new View.OnClickListener() {
		
		@Override
		public void onClick(View v) {
			// The tag holds the Integer set in getView, so parsing its string form gives back the
			// row position.
			int location = Integer.parseInt(v.getTag().toString());
			searchAdapterCallBack.addToDownloadList(location);
		}
	};
	
	private View.OnClickListener playClick = new View.OnClickListener() {
		
		@Override
		public void onClick(View v) {
			int location = Integer.parseInt(v.getTag().toString());
			searchAdapterCallBack.play(location);
		}
	};
	
	private View.OnClickListener categoriseClick = new View.OnClickListener() {
		
		@Override
		public void onClick(View v) {
			int location = Integer.parseInt(v.getTag().toString());
			searchAdapterCallBack.categorise(location);
		}
	};
	
	private View.OnClickListener addToPlaylistClick = new View.OnClickListener() {
		
		@Override
		public void onClick(View v) {
			int location = Integer.parseInt(v.getTag().toString());
			searchAdapterCallBack.addToPlaylist(location);
		}
	};

	private class ViewHolder {
		TextView tvTitle;
		TextView tvAuthor;
		ImageView ivStatus;
		ImageButton btnAddToDownloadList;
		ImageButton btnPlay;
		ImageButton btnCategorise;
		ImageButton btnAddToPlaylist;
	}
	
	/**
	 * Each method receives the row position of the tapped button, which is also the index into
	 * SearchController's results.
	 */
	public interface SearchAdapterCallBack {
		void addToDownloadList(int itemIndex);
		void play(int itemIndex);
		void addToPlaylist(int itemIndex);
		void categorise(int itemIndex);
	}
}
