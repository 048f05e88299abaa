/*
 * Feeds a Gallery with one padded button per category held by the shared
 * CategorisePanelController, which loads them once in the constructor through captureCategories.
 * On the first getView the parent Gallery gets a click listener that passes the tapped position to
 * CategoryAdapterCallback. The button whose position equals the controller's selected category
 * index gets the selected background, so the owner must change that index and refresh the Gallery
 * for the highlight to move.
 */
package com.dalvelio.player.view.categorise;

import android.content.Context;
import android.util.Log;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.AdapterView;
import android.widget.BaseAdapter;
import android.widget.Button;
import android.widget.Gallery;

import com.dalvelio.player.R;
import com.dalvelio.player.controller.CategorisePanelController;
import com.dalvelio.player.model.po.Category;

public class CategoryAdapter extends BaseAdapter {
	/**
	 * Logcat tag
	 */
	private static final String tag = "CategoryAdapter";

	/**
	 * Controllers
	 */
	private CategorisePanelController categorisePanelController;

	/**
	 * Objects
	 */
	private LayoutInflater inflater;
	private Context context;
	private CategoryAdapterCallback categoryAdapterCallback;

	/**
	 * Views
	 */
	private Gallery gallery;

	private AdapterView.OnItemSelectedListener itemSelected = new AdapterView.OnItemSelectedListener() {

		@Override
		public void onItemSelected(AdapterView<?> parent, View view,
				int position, long id) {
			categoryAdapterCallback.isSelected(position);
		}

		@Override
		public void onNothingSelected(AdapterView<?> parent) {
			categoryAdapterCallback.isSelected(-1);
		}
	};

	private AdapterView.OnItemClickListener itemClick = new AdapterView.OnItemClickListener() {

		@Override
		public void onItemClick(AdapterView<?> parent, View view, int position,
				long id) {
			categoryAdapterCallback.isSelected(position);
		}
	};

	/**
	 * Constructor
	 * 
	 * @param context
	 */
	public CategoryAdapter(Context context,
			CategoryAdapterCallback categoryAdapterCallback) {
		this.inflater = LayoutInflater.from(context);
		this.context = context;
		this.categoryAdapterCallback = categoryAdapterCallback;

		this.categorisePanelController = CategorisePanelController
				.getInstance(context);
		this.categorisePanelController.captureCategories();
	}

	@Override
	public int getCount() {
		// -1 is returned when the controller's list cannot be read.
		int size = -1;

		try {
			size = categorisePanelController.getCategories().size();
		} catch (Exception e) {
			Log.v(tag, "getCount:" + e.getMessage());
		}

		return size;
	}

	@Override
	public Category getItem(int location) {
		Category category = null;

		try {
			category = categorisePanelController.getCategories().get(location);
		} catch (Exception e) {
			Log.v(tag, "getItem:" + e.getMessage());
		}

		return category;
	}

	@Override
	public long getItemId(int position) {
		// All items report id 0, so listeners must go by position.
		return 0;
	}

	@Override
	public View getView(int location, View convertView, ViewGroup parent) {
		// The parent must be a Gallery; its click listener is set once, on the first row drawn.
		if (gallery == null) {
			gallery = ((Gallery) parent);
			gallery.setOnItemClickListener(itemClick);
		}

		ViewHolder holder = null;
		if (convertView == null) {
			convertView = inflater.inflate(R.layout.com_selected_adapter, null);
			holder = new ViewHolder();

			holder.btnItem = ((Button) convertView);
			convertView.setTag(holder);
		} else {
			holder = (ViewHolder) convertView.getTag();
		}

		// Category name
		Category category = categorisePanelController.getCategories().get(
				location);
		// For a null category the recycled button keeps whatever text and background it last
		// showed.
		if (category != null) {
			String categoryName = category.getName();
			// Names are padded with two spaces on each side, e.g. "Rock" shows as "  Rock  ".
			categoryName = "  " + categoryName + "  ";
			holder.btnItem.setText(categoryName);

			// Selected
			if (location == categorisePanelController.getSelectedCategoryIndex()) {
				holder.btnItem.setBackgroundResource(R.drawable.cp_btn_selected);
			} else {
				holder.btnItem.setBackgroundResource(R.drawable.cp_btn);
			}
		}

		return convertView;
	}

	/**
	 * Local class
	 */
	private class ViewHolder {
		Button btnItem;
	}

	/**
	 * Callback interface
	 */
	public interface CategoryAdapterCallback {
		void isSelected(int position);
	}

}
