/*
 * Drives a panel that lists category detail items filtered by one category, by one author, or by
 * nothing, and acts on them. captureCategories and captureAuthors fill the lists that
 * selectedCategoryIndex and selectedAuthorIndex point into. captureCategoryDetailItems then loads
 * the items for the active filter and recomputes the three allow flags from them. Per-item and
 * bulk actions send download requests as broadcasts, hand songs to PlayListController, or delete
 * rows through DBHelper. After a single delete, the selection indices are re-resolved against
 * reloaded lists so they keep pointing at the same category or author.
 */
package com.dalvelio.player.controller;

import android.content.Context;
import android.content.Intent;
import android.os.Bundle;
import android.util.Log;

import com.dalvelio.player.R;
import com.dalvelio.player.model.CategoryDetailItem;
import com.dalvelio.player.model.po.Category;
import com.dalvelio.player.model.po.Song;

import java.util.ArrayList;

public class CategorisePanelController {
	private static final String tag = "CategorisePanelController";
	private Context context;
	private static volatile CategorisePanelController instance = null;
	private DBHelper dbHelper;
	private ArrayList<CategoryDetailItem> categoryDetailItems;
	private ArrayList<String> authors;
	private ArrayList<Category> categories;
	/**
	 * -1 means no filter; a category selection takes precedence over an author selection in
	 * captureCategoryDetailItems.
	 */
	private int selectedAuthorIndex = -1;
	private int selectedCategoryIndex = -1;
	private boolean allowDeleteAll;
	private boolean allowAddAllToPlaylist;
	private boolean allowAddAllToDownloadList;
	/**
	 * Id of a synthetic entry that captureCategories inserts at position 0 after a successful
	 * load; it is not read from the database and routes to getLocalCategoryDetailItems instead of
	 * a per-category query.
	 */
	public static final int LOCAL_CATEGORY_ID = 99999;

	private CategorisePanelController(Context context) {
		// The application context is stored, so the long-lived singleton does not hold the
		// caller's own context.
		this.context = context.getApplicationContext();
		this.dbHelper = DBHelper.getInstance(this.context
				.getApplicationContext());
	}

	public static CategorisePanelController getInstance(Context context) {
		if (instance == null) {
			synchronized (CategorisePanelController.class) {
				if (instance == null) {
					instance = new CategorisePanelController(context);
				}
			}
		}
		return instance;
	}

	public int getSelectedAuthorIndex() {
		return selectedAuthorIndex;
	}

	public void setSelectedAuthorIndex(int selectedAuthorIndex) {
		this.selectedAuthorIndex = selectedAuthorIndex;
	}

	public int getSelectedCategoryIndex() {
		return selectedCategoryIndex;
	}

	public void setSelectedCategoryIndex(int selectedCategoryIndex) {
		this.selectedCategoryIndex = selectedCategoryIndex;
	}

	public ArrayList<CategoryDetailItem> getCategoryDetailItems() {
		return this.categoryDetailItems;
	}

	public ArrayList<String> getAuthors() {
		return authors;
	}

	public ArrayList<Category> getCategories() {
		return categories;
	}

	public boolean isAllowDeleteAll() {
		return allowDeleteAll;
	}

	public boolean isAllowAddAllToPlaylist() {
		return allowAddAllToPlaylist;
	}

	public boolean isAllowAddAllToDownloadList() {
		return allowAddAllToDownloadList;
	}
	
	public void createDefaultCategory(){
		try {
			// Delegates to the dialog controller with isDefault 1, which also reloads that
			// controller's category cache and toggles its position 0 in the dialog's current
			// selection.
			CategoriseDialogController controller = CategoriseDialogController
					.getInstance(this.context.getApplicationContext());
			controller.addNewCategory(
					this.context.getString(R.string.cpc_category_favorite), 1);
		} catch (Exception e) {
			Log.e(tag, "createDefaultCategory:" + e.getMessage());
		}
	}

	public void setAllowDeleteAll() {
		// True only when items are loaded and every one belongs to at least one category; a null
		// or empty list, or any uncategorised item, gives false.
		this.allowDeleteAll = true;
		if (categoryDetailItems == null || categoryDetailItems.size() <= 0) {
			this.allowDeleteAll = false;
			return;
		}
		for (CategoryDetailItem item : categoryDetailItems) {
			if (item.getCategorys() == null || item.getCategorys().size() == 0) {
				this.allowDeleteAll = false;
				return;
			}
		}
	}

	public void setAllowAddAllToPlaylist() {
		this.allowAddAllToPlaylist = true;
		if (categoryDetailItems == null || categoryDetailItems.size() <= 0) {
			this.allowAddAllToPlaylist = false;
			return;
		}
		for (CategoryDetailItem item : categoryDetailItems) {
			// Status 1 items need Wi-Fi and status 0 items need mounted storage; no other status
			// blocks. Example: items with statuses 0 and 2 while storage is unmounted give false
			// because of the first item alone.
			if ((item.getSongState().getStatus() == 1 && !NetworkStateController
					.getInstance(this.context).isWifi())
					|| (item.getSongState().getStatus() == 0 && !ExternalStorageStateController
							.getInstance(this.context).isMediaMounted())) {
				this.allowAddAllToPlaylist = false;
				return;
			}
		}
	}

	public void setAllowAddAllToDownloadList() {
		this.allowAddAllToDownloadList = true;
		if (categoryDetailItems == null || categoryDetailItems.size() <= 0) {
			this.allowAddAllToDownloadList = false;
			return;
		}
		for (CategoryDetailItem item : categoryDetailItems) {
			// Every item must have status 1, and any other status sets false at once; for a status
			// 1 item, break only leaves the switch and the loop continues. It passes when the
			// download type is not DOWNLOAD_TYPE_MENUAL, or when Wi-Fi is on and storage is
			// mounted.
			switch (item.getSongState().getStatus()) {
			case 1:
				if (PlayListController.getInstance(this.context)
						.getDownloadType() != PlayListController.DOWNLOAD_TYPE_MENUAL
						|| (NetworkStateController.getInstance(this.context)
								.isWifi() && ExternalStorageStateController
								.getInstance(this.context).isMediaMounted())) {
					break;
				}
				this.allowAddAllToDownloadList = false;
				return;
			default:
				this.allowAddAllToDownloadList = false;
				return;
			}
		}
	}

	public void captureCategoryDetailItems() {
		// Each branch loads items before recomputing the flags, because the flags read
		// categoryDetailItems; if loading throws, the flags are computed on the previous list.
		if (this.selectedCategoryIndex != -1) {
			this.captureCategoryDetailItemsByCategory(this.selectedCategoryIndex);
			this.setAllowAddAllToDownloadList();
			this.setAllowAddAllToPlaylist();
			this.setAllowDeleteAll();
		} else if (this.selectedAuthorIndex != -1) {
			this.captureCategoryDetailItemsByAuthor(this.selectedAuthorIndex);
			this.setAllowAddAllToDownloadList();
			this.setAllowAddAllToPlaylist();
			this.setAllowDeleteAll();
		} else {
			this.captureAllCategoryDetailItems();
			this.setAllowAddAllToDownloadList();
			this.setAllowAddAllToPlaylist();
			this.setAllowDeleteAll();
		}
	}

	private void captureCategoryDetailItemsByCategory(final int location) {
		try {
			
			// location indexes categories as built by captureCategories, so position 0 is the
			// local entry and database categories start at 1; captureCategories must have run
			// first.
			Category cat = this.categories.get(location);
			if(cat.getId() == CategorisePanelController.LOCAL_CATEGORY_ID){
				this.categoryDetailItems = dbHelper
						.getLocalCategoryDetailItems();
			} else {
				this.categoryDetailItems = dbHelper
						.getCategoryDetailItemsByCategory(cat.getId());
			}
			
		} catch (Exception e) {
			Log.e(tag,
					"captureCategoryDetailItemByAuthor:" + e.getMessage());
		}
	}

	private void captureCategoryDetailItemsByAuthor(final int location) {
		try {
			String author = this.authors.get(location);
			this.categoryDetailItems = dbHelper
					.getCategoryDetailItemsByAuthor(author);
		} catch (Exception e) {
			Log.e(tag,
					"captureCategoryDetailItemByAuthor:" + e.getMessage());
		}
	}

	private void captureAllCategoryDetailItems() {
		try {
			this.categoryDetailItems = dbHelper
					.getAllCategoryDetailItems();
		} catch (Exception e) {
			Log.e(tag,
					"captureAllCategoryDetailItems:" + e.getMessage());
		}

	}
	
	private void captureLocalCategoryDetailItems() {
		try {
			this.categoryDetailItems = dbHelper
					.getLocalCategoryDetailItems();
		} catch (Exception e) {
			Log.e(tag,
					"captureAllCategoryDetailItems:" + e.getMessage());
		}

	}

	public void captureCategories() {
		try {
			this.categories = dbHelper.getAllCategorys();
			// Inserted after loading, so every database category shifts up one position and
			// selectedCategoryIndex values refer to this shifted list.
			Category local = new Category(CategorisePanelController.LOCAL_CATEGORY_ID, this.context.getString(R.string.cpc_category_local), 0);
			this.categories.add(0, local);
		} catch (Exception e) {
			Log.e(tag, "captureCategories:" + e.getMessage());
		}
	}

	public void captureAuthors() {
		try {
			this.authors = dbHelper.getAuthors();
		} catch (Exception e) {
			Log.e(tag, "captureAuthors:" + e.getMessage());
		}
	}

	public void addSongToDownloadList(int location) {
		if (this.categoryDetailItems == null
				|| this.categoryDetailItems.size() <= 0) {
			return;
		}
		CategoryDetailItem item = this.categoryDetailItems.get(location);
		// Only status 1 items are sent, and others are ignored. The broadcast carries the
		// serialised song and the type array; afterwards the row is set to status 3, while the
		// in-memory item keeps its old status until items are captured again.
		if (item.getSongState().getStatus() == 1) {
			Song song = item.getSong();

			// begin add Download task//
			Intent intent = new Intent(
					"com.dalvelio.player.downservice.cmdaddtask");
			Bundle bundle = new Bundle();
			int[] types = { 0, 1, 2 };
			bundle.putSerializable(
					"com.dalvelio.player.downservice.paramaddtask",
					song);
			bundle.putIntArray(
					"com.dalvelio.player.downservice.paramaddtypes",
					types);
			intent.putExtras(bundle);
			this.context.sendBroadcast(intent);
			// end add Download task//
			// set status be in downloading//
			try {
				this.dbHelper.setStatus(item.getSongState().getSongId(), 3);
			} catch (Exception e) {
				Log.e(tag, "setStatus:" + e.getMessage());
			}
		}
	}

	public void play(int location) {
		if (this.categoryDetailItems == null
				|| this.categoryDetailItems.size() <= 0) {
			return;
		}
		// Only emptiness is checked; location must be a valid index, because this get is outside
		// the try.
		CategoryDetailItem item = this.categoryDetailItems.get(location);
		try {
			Song song = item.getSong();
			PlayListController controller = PlayListController
					.getInstance(this.context);
			controller.addToPlaylistAndPlay(song.getId());
		} catch (Exception e) {
			Log.e(tag, "play:" + e.getMessage());
		}
	}

	public void addAllToDownloadList() {
		// Sends one broadcast per status 1 item, the same request that addSongToDownloadList
		// builds, and sets each row to status 3 right after its broadcast.
		for (int i = 0; i < this.categoryDetailItems.size(); i++) {
			CategoryDetailItem item = this.categoryDetailItems.get(i);
			if (item.getSongState().getStatus() == 1) {
				Song song = item.getSong();
				// begin add Download task//
				Intent intent = new Intent(
						"com.dalvelio.player.downservice.cmdaddtask");
				Bundle bundle = new Bundle();
				int[] types = { 0, 1, 2 };
				bundle.putSerializable(
						"com.dalvelio.player.downservice.paramaddtask",
						song);
				bundle.putIntArray(
						"com.dalvelio.player.downservice.paramaddtypes",
						types);
				intent.putExtras(bundle);
				this.context.sendBroadcast(intent);
				// end add Download task//
				// set status be in downloading//
				try {
					this.dbHelper.setStatus(item.getSongState().getSongId(), 3);
				} catch (Exception e) {
					Log.e(tag, "setStatus:" + e.getMessage());
				}
			}
		}
	}

	public void addAllToPlaylist() {
		if (this.categoryDetailItems == null
				|| this.categoryDetailItems.size() <= 0) {
			return;
		}
		try {
			ArrayList<Song> songArrayList = new ArrayList<Song>();
			// All songs go to PlayListController in one call whatever their status; the allow flag
			// is not checked here.
			for (CategoryDetailItem item : this.categoryDetailItems) {
				songArrayList.add(item.getSong());
			}
			PlayListController controller = PlayListController
					.getInstance(this.context);
			controller.addToPlaylist(songArrayList);
		} catch (Exception e) {
			Log.e(tag, "addAllToPlaylist:" + e.getMessage());
		}
	}

	public void addToPlaylist(int location) {
		if (this.categoryDetailItems == null
				|| this.categoryDetailItems.size() <= 0) {
			return;
		}
		CategoryDetailItem item;
		try {
			item = this.categoryDetailItems.get(location);
			PlayListController controller = PlayListController
					.getInstance(this.context);
			controller.addToPlaylist(item.getSong());
		} catch (Exception e) {
			Log.e(tag, "addToPlayingList:" + e.getMessage());
		}
	}

	public void delete(int location) {
		if (this.categoryDetailItems == null
				|| this.categoryDetailItems.size() <= 0) {
			return;
		}
		CategoryDetailItem item = this.categoryDetailItems.get(location);

		// The selected category and author are read before anything is deleted, because the
		// reloads below rebuild the lists and the old positions may then point elsewhere.
		Category currentCategory = null;
		if (this.selectedCategoryIndex != -1) {
			currentCategory = this.categories
					.get(this.selectedCategoryIndex);
		}

		String currentAuthor = null;
		if (this.selectedAuthorIndex != -1) {
			currentAuthor = this.authors.get(this.selectedAuthorIndex);
		}

		try {
			dbHelper.deleteCategoryDetailItem(item.getSong().getId());
		} catch (Exception e) {
			Log.e(tag, "deleteCategoryDetailItem:" + e.getMessage());
		}

		try {
			// Removes categories left without songs and refreshes the dialog controller's cache so
			// both controllers see the same categories; categoryDetailItems itself is not reloaded
			// here.
			dbHelper.deleteAllEmptyCategory();
			CategoriseDialogController controller = CategoriseDialogController
					.getInstance(this.context);
			controller.captureAllCategories();
		} catch (Exception e) {
			Log.e(tag, "deleteAllEmptyCategory:" + e.getMessage());
		}

		if (this.selectedCategoryIndex != -1) {
			this.captureCategories();
			if (this.categories == null || this.categories.size() <= 0) {
				this.selectedCategoryIndex = -1;
			} else {
				int i;
				// Re-resolves the selection by id. Example: selected position 3 held id 7; if the
				// empty category at position 2 was removed, id 7 now sits at 2 and the index
				// becomes 2. When found, the method returns before the author block runs.
				for (i = 0; i < this.categories.size(); i++) {
					Category category = this.categories.get(i);
					if (currentCategory.getId() == category.getId()) {
						this.selectedCategoryIndex = i;
						return;
					}
				}
				if (i == this.categories.size()) {
					this.selectedCategoryIndex = -1;
				}
			}

		}
		if (this.selectedAuthorIndex != -1) {
			this.captureAuthors();
			if (this.authors == null || this.authors.size() <= 0) {
				this.selectedAuthorIndex = -1;
			} else {
				int i;
				// Authors are matched by string equality; an author whose last item was deleted
				// drops out of the list and the selection falls back to -1.
				for (i = 0; i < this.authors.size(); i++) {
					String author = this.authors.get(i);
					if (author.equals(currentAuthor)) {
						this.selectedAuthorIndex = i;
						return;
					}
				}
				if (i == this.authors.size()) {
					this.selectedAuthorIndex = -1;
				}
			}
		}
	}

	public void deleteAll() {
		// begin delete all categorydetailitems await deleting//
		if (this.categoryDetailItems == null
				|| this.categoryDetailItems.size() <= 0) {
			return;
		}
		// Collects every loaded song id, so the deletion covers exactly what the current filter
		// shows.
		ArrayList<String> songIds = new ArrayList<String>();
		for (CategoryDetailItem item : this.categoryDetailItems) {
			songIds.add(item.getSong().getId());
		}
		if (songIds == null || songIds.size() == 0) {
			return;
		}
		try {
			dbHelper.deleteCategoryDetailItems(songIds);
			dbHelper.deleteAllEmptyCategory();
			// Both filters are cleared so the next captureCategoryDetailItems loads all items;
			// categories, authors and the dialog controller's cache are not reloaded here.
			this.selectedAuthorIndex = -1;
			this.selectedCategoryIndex = -1;
		} catch (Exception e) {
			Log.e(tag, "deleteCategoryDetailItems:" + e.getMessage());
		}
	}

}
