/*
 * Lists a category's songs, read from the shared item list of CategorisePanelController, which the
 * constructor fills before the first draw. getView draws each row's title, numbered category
 * labels and status icon. Tapping a row expands or collapses it through selectedIndex and redraws
 * the list. The expanded row shows action buttons whose tags hold the row position, and each
 * button's listener parses that tag and passes it to the matching CategoryDetailAdapterCallBack
 * method.
 */
package com.dalvelio.player.view.categorise;

import android.content.Context;
import android.graphics.Color;
import android.text.Html;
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
import com.dalvelio.player.controller.CategorisePanelController;
import com.dalvelio.player.controller.ExternalStorageStateController;
import com.dalvelio.player.controller.NetworkStateController;
import com.dalvelio.player.controller.PlayListController;
import com.dalvelio.player.model.CategoryDetailItem;
import com.dalvelio.player.model.po.Category;

import java.util.List;

public class CategoryDetailAdapter extends BaseAdapter {

	private static final String tag = "CategoryDetailAdapter";
	private LayoutInflater mInflater;
	private Context context;

	private CategoryDetailAdapterCallBack categoryDetailAdapterCallBack;
	private CategorisePanelController categorisePanelController;
	private ListView listView;

	/**
	 * Position of the expanded row, or -1 when none is expanded; itemClick writes it and getView
	 * reads it to choose the background and the buttons.
	 */
	private int selectedIndex = -1;

	public CategoryDetailAdapter(Context context, CategoryDetailAdapterCallBack categoryDetailAdapterCallBack) {
		// 构造初始化
		this.context = context;
		mInflater = LayoutInflater.from(context);
		this.categoryDetailAdapterCallBack = categoryDetailAdapterCallBack;
		// Module
		categorisePanelController = CategorisePanelController.getInstance(context);
		// Fills the controller's item list before any getCount or getView call; every later read
		// goes back through getCategoryDetailItems() rather than a local copy, so the rows always
		// follow whatever that list holds.
		categorisePanelController.captureCategoryDetailItems();
	}

	@Override
	public int getCount() {
		// If reading the list throws, the exception is only logged and the count stays -1.
		int count = -1;
		try {
			count = categorisePanelController.getCategoryDetailItems().size();
		} catch (Exception ex) {
			Log.v(tag, "getCount:" + ex.getMessage());
		}
		return count;
	}

	@Override
	public CategoryDetailItem getItem(int position) {
		CategoryDetailItem categoryDetailItem = null;
		try {
			// An out-of-range position or a failed lookup is logged and yields null instead of
			// throwing.
			categoryDetailItem = categorisePanelController.getCategoryDetailItems().get(position);
		} catch (Exception ex) {
			Log.v(tag, "getItem:" + ex.getMessage());
		}
		return categoryDetailItem;
	}

	@Override
	public long getItemId(int position) {
		return 0;
	}

	@Override
	public View getView(int position, View convertView, ViewGroup parent) {
		// 载入view
		ViewHolder holder = null;
		// The parent is cast to ListView on the first draw, and the row-expand listener is
		// attached to it here, so the owner does not have to wire item clicks itself.
		if (null == listView) {
			listView = (ListView) parent;
			listView.setOnItemClickListener(itemClick);
		}
		// Each label is wrapped in these two strings, and the joined text goes through
		// Html.fromHtml, so the separators may contain HTML markup.
		String separatorLeft = context.getString(R.string.cda_cda_category_separator_left);
		String separatorRight = context.getString(R.string.cda_cda_category_separator_right);
		// A new row is inflated and its button listeners attached only once; recycled rows reuse
		// the holder stored in the tag, and the listeners find the position from each button's
		// tag.
		if (null == convertView) {
			// 若view未被使用载入view，设置view内部元素
			convertView = mInflater.inflate(R.layout.category_detail_adapter, null);
			holder = new ViewHolder();
			holder.tvCategories = (TextView) convertView.findViewById(R.id.cda_tv_categories);
			holder.tvTitle = (TextView) convertView.findViewById(R.id.cda_tv_title);
			holder.ivStatus = (ImageView) convertView.findViewById(R.id.cda_iv_status);
			holder.btnAddToDownloadList = (ImageButton) convertView.findViewById(R.id.cda_btn_add_to_download_list);
			holder.btnPlay = (ImageButton) convertView.findViewById(R.id.cda_btn_play);
			holder.btnCategorise = (ImageButton) convertView.findViewById(R.id.cda_btn_categorise);
			holder.btnAddToPlaylist = (ImageButton) convertView.findViewById(R.id.cda_btn_add_to_playlist);
			holder.btnDelete = (ImageButton) convertView.findViewById(R.id.cda_btn_delete);
			// 设置点击事件
			holder.btnAddToDownloadList.setOnClickListener(addToDownloadListClick);
			holder.btnCategorise.setOnClickListener(categoriseClick);
			holder.btnPlay.setOnClickListener(playClick);
			holder.btnAddToPlaylist.setOnClickListener(addToPlayingListClick);
			holder.btnDelete.setOnClickListener(deleteClick);
			// view设置tag(包括元素view)
			convertView.setTag(holder);
		} else {
			// 为ViewHolder取出出view设置的tag
			holder = (ViewHolder) convertView.getTag();
		}

		// 设置数据，选中效果
		CategoryDetailItem categoryDetailItem = categorisePanelController.getCategoryDetailItems().get(position);
		if (null != categoryDetailItem) {
			// 设置标题
			String title = "";
			String name = categoryDetailItem.getSong().getName();
			String author = categoryDetailItem.getSong().getAuthor();
			// Both present gives "name-author", e.g. "Rain-Lee"; an empty author gives the name
			// alone; an empty name with an author leaves the title empty.
			if (!TextUtils.isEmpty(name) && !TextUtils.isEmpty(author)) {
				title = name + "-" + author;
			} else if (TextUtils.isEmpty(author)) {
				// 标题获取
				title = name;
			}
			holder.tvTitle.setText(title);

			/*
			 * 分类显示
			 */
			String categoriesText = position + 1 + " ";
			// Numbering starts at 1: a local (status 0) song in category "Rock" at position 0
			// reads "1 " + left + local label + right + left + "Rock" + right.
			if (0 == categoryDetailItem.getSongState().getStatus()) {
				categoriesText += separatorLeft + context.getString(R.string.cpc_category_local) + separatorRight;
			}
			for (Category category : categoryDetailItem.getCategorys()) {
				// 多个分类中增加
				categoriesText += separatorLeft + category.getName() + separatorRight;
			}
			holder.tvCategories.setText(Html.fromHtml(categoriesText));

			// 初始都禁止
			holder.btnAddToDownloadList.setVisibility(View.GONE);
			// Every redraw first hides all five buttons and makes them unclickable, so a recycled
			// row never keeps buttons from an earlier expanded row; Delete uses INVISIBLE and
			// keeps its space, while the others collapse with GONE.
			holder.btnPlay.setVisibility(View.GONE);
			holder.btnCategorise.setVisibility(View.GONE);
			holder.btnAddToPlaylist.setVisibility(View.GONE);
			holder.btnDelete.setVisibility(View.INVISIBLE);
			holder.btnAddToDownloadList.setClickable(false);
			holder.btnPlay.setClickable(false);
			holder.btnCategorise.setClickable(false);
			holder.btnAddToPlaylist.setClickable(false);
			holder.btnDelete.setClickable(false);
			// 状态
			holder.ivStatus.setVisibility(View.VISIBLE);

			// 创建时，下载歌曲按钮不可见
			holder.btnAddToDownloadList.setVisibility(View.GONE);

			// A network song gets the download button only in manual download mode, only on the
			// expanded row, and only with Wi-Fi plus mounted external storage; the button's tag
			// stores the position for addToDownloadListClick.
			if (1 == categoryDetailItem.getSongState().getStatus()) {
				// 为网络资源
				holder.ivStatus.setBackgroundResource(R.drawable.lva_iv_status_net);

				// 判断网络为wifi，并且外部存储设备为mount
				if (PlayListController.getInstance(context).getDownloadType() == PlayListController.DOWNLOAD_TYPE_MENUAL) {
					if (0 <= selectedIndex && 0 <= position && position == selectedIndex) {
						if (NetworkStateController.getInstance(context.getApplicationContext()).isWifi()
								&& ExternalStorageStateController.getInstance(context).isMediaMounted()) {
							holder.btnAddToDownloadList.setVisibility(View.VISIBLE);
							holder.btnAddToDownloadList.setTag(position);
							holder.btnAddToDownloadList.setClickable(true);
						} else {
							holder.btnAddToDownloadList.setVisibility(View.GONE);
						}
					}
				}
			} else if (2 == categoryDetailItem.getSongState().getStatus()) {
				// 正在下载中
				holder.ivStatus.setBackgroundResource(R.drawable.lva_iv_status_downloading);
			} else if (3 == categoryDetailItem.getSongState().getStatus()) {
				// 等待下载中
				holder.ivStatus.setBackgroundResource(R.drawable.lva_iv_status_waitting_download);
			} else { // 为本地资源
				// Any status other than 1, 2 or 3, including 0, gets the local icon.
				holder.ivStatus.setBackgroundResource(R.drawable.lva_iv_status_local);
			}

			// 选中效果
			if (0 <= selectedIndex && 0 <= position && position == selectedIndex) {
				// Play and Add-to-playlist need a local song (status 0) with mounted storage, or a
				// non-local song with Wi-Fi; e.g. a status 1 song without Wi-Fi shows neither
				// button.
				convertView.setBackgroundResource(R.drawable.lva_selected_bg);
				// 底部按钮，根据模式，播放列表附加显示
				if ((0 == categoryDetailItem.getSongState().getStatus() || NetworkStateController.getInstance(context)
						.isWifi())
						&& (0 != categoryDetailItem.getSongState().getStatus() || ExternalStorageStateController
								.getInstance(context).isMediaMounted())) {
					holder.btnPlay.setVisibility(View.VISIBLE);
					holder.btnPlay.setTag(position);
					holder.btnPlay.setClickable(true);
					holder.btnAddToPlaylist.setVisibility(View.VISIBLE);
					holder.btnAddToPlaylist.setTag(position);
					holder.btnAddToPlaylist.setClickable(true);
				} else {
					// 不可播放时隐藏
					holder.btnPlay.setVisibility(View.GONE);
					holder.btnAddToPlaylist.setVisibility(View.GONE);
				}
				// 获得分类
				List<Category> categories = categoryDetailItem.getCategorys();
				// Delete is offered only when the song belongs to at least one category; a null or
				// empty list keeps it invisible.
				if (null != categories && 0 != categories.size()) {
					holder.btnDelete.setVisibility(View.VISIBLE);
					holder.btnDelete.setClickable(true);
					holder.btnDelete.setTag(position);
				} else {
					// 无分类时隐藏
					holder.btnDelete.setVisibility(View.INVISIBLE);
				}
				// Categorise is always offered on the expanded row, whatever the song's state.
				holder.btnCategorise.setVisibility(View.VISIBLE);
				holder.btnCategorise.setClickable(true);
				holder.btnCategorise.setTag(position);
			} else {
				// 非选中状态
				convertView.setBackgroundColor(Color.TRANSPARENT);
			}
		}
		return convertView;
	}

	/**
	 * ListView item点击事件： item展开收起
	 */
	private AdapterView.OnItemClickListener itemClick = new AdapterView.OnItemClickListener() {
		public void onItemClick(AdapterView<?> parent, View view, int position, long id) {
			// 选中item,展开收起item
			try {
				// 修改点击数据，刷新view
				if (selectedIndex != position) {
					// Tapping another row moves the expansion there, and tapping the expanded row
					// again collapses it; the full redraw also clears the buttons on the
					// previously expanded row.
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

	// ***************//
	// ** Classes **//
	// ***************//
	private class ViewHolder {
		TextView tvCategories;
		TextView tvTitle;
		ImageView ivStatus;
		ImageButton btnAddToDownloadList;
		ImageButton btnPlay;
		ImageButton btnCategorise;
		ImageButton btnAddToPlaylist;
		ImageButton btnDelete;
	}

	/**
	 * The adapter calls these methods from button clicks. Each receives the row position read from
	 * the clicked button's tag, which indexes the controller's item list.
	 */
	public interface CategoryDetailAdapterCallBack {
		void addToDownloadList(int position);

		void addToPlaylist(int position);

		void play(int position);

		void categorise(int position);

		void delete(int position);
	}

	private View.OnClickListener addToPlayingListClick = new View.OnClickListener() {
		public void onClick(View v) {
			// 添加到播放列表 按钮点击处理
			int position = Integer.parseInt(v.getTag().toString());
			// The tag was set as an Integer in getView, so toString plus parseInt turns it back
			// into the position.
			categoryDetailAdapterCallBack.addToPlaylist(position);
		}
	};
	private View.OnClickListener addToDownloadListClick = new View.OnClickListener() {
		public void onClick(View v) {
			// 下载 按钮按钮点击处理
			if (PlayListController.getInstance(context).getDownloadType() == PlayListController.DOWNLOAD_TYPE_MENUAL) {
				// The download mode is checked again at click time, so a click is ignored if the
				// mode stopped being manual after the row was drawn.
				int position = Integer.parseInt(v.getTag().toString());
				categoryDetailAdapterCallBack.addToDownloadList(position);
			}
		}
	};
	private View.OnClickListener playClick = new View.OnClickListener() {
		public void onClick(View v) {
			// 播放 按钮按钮点击处理
			int position = Integer.parseInt(v.getTag().toString());
			categoryDetailAdapterCallBack.play(position);
		}
	};
	private View.OnClickListener categoriseClick = new View.OnClickListener() {
		public void onClick(View v) {
			// 分类 按钮点击处理
			int position = Integer.parseInt(v.getTag().toString());
			categoryDetailAdapterCallBack.categorise(position);
		}
	};
	private View.OnClickListener deleteClick = new View.OnClickListener() {
		public void onClick(View v) {
			// 删除 按钮点击处理
			int position = Integer.parseInt(v.getTag().toString());
			// The position reaches the callback unchanged; removing the item and refreshing the
			// list is left to the receiver.
			categoryDetailAdapterCallBack.delete(position);
		}
	};
}
