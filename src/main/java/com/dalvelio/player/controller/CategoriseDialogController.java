/*
 * Keeps one song's category selection while a categorise dialog edits it, backed by DBHelper.
 * setCategoryDetailItem loads the song's current categories into categoryDetailItem. The toggle
 * and default methods then add or remove Category objects in that item's list by id, finding
 * positions in the cached categories list. categorise writes the edited item back, prunes empty
 * categories and reloads the cache; apart from it and deleteAllEmptyCategory, failures are caught
 * and logged and fields keep their old values.
 */
package com.dalvelio.player.controller;

import android.content.Context;
import android.util.Log;

import com.dalvelio.player.model.CategoryDetailItem;
import com.dalvelio.player.model.po.Category;
import com.dalvelio.player.model.po.Song;

import java.util.ArrayList;

public class CategoriseDialogController {
	private static final String tag = "CategoriseDialogController";
	private Context context;
	/**
	 * Single shared instance; only the context passed on the first getInstance call is kept, and
	 * later contexts are ignored.
	 */
	private static volatile CategoriseDialogController instance = null;
	private DBHelper dbHelper;
	private CategoryDetailItem categoryDetailItem;
	private ArrayList<Category> categories;

	private CategoriseDialogController(Context context) {
		this.context = context;
		this.dbHelper = DBHelper.getInstance(this.context
				.getApplicationContext());
		// The constructor loads the category cache once; if that load throws, categories stays
		// null until getCategories retries it.
		this.captureAllCategories();
	}

	public static CategoriseDialogController getInstance(Context context) {
		// Double-checked locking: the outer test skips the lock once the instance exists, and the
		// inner test stops two threads that both saw null from each building one; volatile makes
		// the finished object visible to other threads.
		if (instance == null) {
			synchronized (CategoriseDialogController.class) {
				if (instance == null) {
					instance = new CategoriseDialogController(context);
				}
			}
		}
		return instance;
	}

	public CategoryDetailItem getCategoryDetailItem() {
		return categoryDetailItem;
	}

	public void setCategoryDetailItem(final Song song) {
		try {
			// On failure categoryDetailItem keeps whatever it held before, which may be null or
			// another song's item.
			categoryDetailItem = dbHelper.getCategoryDetailItem(song);
		} catch (Exception e) {
			Log.e(tag, "setCategoryDetailItem:" + e.getMessage());
		}
	}

	public ArrayList<Category> getCategories() {
		// Lazy retry for the case where an earlier load threw and left the field null.
		if (this.categories == null) {
			this.captureAllCategories();
		}
		return this.categories;
	}

	public void captureAllCategories() {
		try {
			this.categories = dbHelper.getAllCategorys();
		} catch (Exception e) {
			Log.e(tag, "captureAllCategories:" + e.getMessage());
		}
	}

	/**
	 * After inserting, reloads the list; only when the category was created does it toggle
	 * position 0 of the reloaded list, where the new category is listed first.
	 */
	public int addNewCategory(final String name, final int isDefault){
		int result = -1;
		try {
			result = dbHelper.createCategory(name, isDefault);
			this.captureAllCategories();
			if (result >= 0) {
				this.setCategoryIsSelected(0);
			}
		} catch (Exception e) {
			Log.e(tag, "addNewCategory:" + e.getMessage());
		}
		return result;
	}
	
	public int setDefaultCategoryIsSelected(){
		int result = -1;
		try {
			Category defaultCategory = dbHelper.getDefaultCategory();
			if(defaultCategory == null){
				return result;
			}
			// Requires setCategoryDetailItem to have run, since a null item throws here and is
			// only logged; if the default category's id is already selected nothing changes,
			// otherwise it is appended.
			for(int i = 0; i < this.categoryDetailItem.getCategorys().size(); i++){
				Category category = this.categoryDetailItem.getCategorys().get(i);
				if(defaultCategory.getId() == category.getId()){
					return result;
				}
			}
			this.categoryDetailItem.getCategorys().add(defaultCategory);
		} catch (Exception e) {
			Log.e(tag, "setDefaultCategoryIsSelected:" + e.getMessage());
		}
		return result;
	}

	public int setDefaultCategory(final int location) {
		int result = -1;
		try {
			// location indexes the cached categories list; when the chosen category is already the
			// default this returns -1 without touching the database, otherwise the flag is cleared
			// on all categories before being set on the chosen one, and the second update's result
			// is returned.
			Category category = this.categories.get(location);
			Category defaultCategory = dbHelper.getDefaultCategory();
			if (defaultCategory != null
					&& category.getId() == defaultCategory.getId()) {
				return result;
			}
			result = dbHelper.setAllCategoriesUndefault();
			result = dbHelper.setDefaultCategory(category.getId());

			// A new default is also added to the song's selection if its id is not already there.
			for (int i = 0; i < this.categoryDetailItem.getCategorys().size(); i++) {
				Category selectedCategory = this.categoryDetailItem.getCategorys().get(i);
				if (category.getId() == selectedCategory.getId()) {
					return result;
				}
			}
			this.categoryDetailItem.getCategorys().add(category);
		} catch (Exception e) {
			Log.e(tag, "setDefaultCategory:" + e.getMessage());
		}
		return result;
	}

	public void setCategoryIsSelected(final int location) {
		try {
			// Toggle by id: if the category at location is already selected it is removed and the
			// method returns at once, so removing inside the loop does no harm; otherwise it is
			// appended. Example: selected ids [2, 5], location points to id 5, result [2]; called
			// again, result [2, 5].
			Category cat = this.categories.get(location);
			for (int i = 0; i < this.categoryDetailItem.getCategorys().size(); i++) {
				Category category = this.categoryDetailItem.getCategorys()
						.get(i);
				if (cat.getId() == category.getId()) {
					this.categoryDetailItem.getCategorys().remove(i);
					return;
				}
			}
			this.categoryDetailItem.getCategorys().add(cat);
		} catch (Exception e) {
			Log.e(tag, "setCategoryIsSelected:" + e.getMessage());
		}
	}

	public void categorise() throws Exception {
		// Categories are pruned only after the new assignments are stored, and the cache is
		// reloaded last so it reflects both changes; exceptions propagate to the caller.
		dbHelper.addSongToCategorys(this.categoryDetailItem);
		dbHelper.deleteAllEmptyCategory();
		this.captureAllCategories();
	}

	public void deleteAllEmptyCategory() throws Exception {
		// Exceptions propagate, and the cache is reloaded only if the delete succeeded.
		dbHelper.deleteAllEmptyCategory();
		this.captureAllCategories();
	}

}
