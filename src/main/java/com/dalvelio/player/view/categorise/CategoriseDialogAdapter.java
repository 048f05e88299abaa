/*
 * Lists the CategoriseDialogController's categories as rows, each with a default marker, the
 * category name and a selected marker for the song being categorised. The adapter keeps no copy of
 * its own: every call reads the controller's current list, so the owner reloads the controller and
 * then calls notifyDataSetChanged. Taps on either marker read the row position from the tapped
 * view's tag and pass it to CategoriseDialogCallback, which decides what changes.
 */
package com.dalvelio.player.view.categorise;

import android.content.Context;
import android.util.Log;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.BaseAdapter;
import android.widget.ImageView;
import android.widget.TextView;

import com.dalvelio.player.R;
import com.dalvelio.player.controller.CategoriseDialogController;
import com.dalvelio.player.model.po.Category;

public class CategoriseDialogAdapter extends BaseAdapter {
	/**
	 * Logcat tag
	 */
	private static final String tag = "CategoriseDialogAdapter";

	/**
	 * Controllers
	 */
	private CategoriseDialogController categoriseDialogController;

	/**
	 * Objects
	 */
	private CategoriseDialogCallback categoriseDialogCallback;
	private LayoutInflater inflater;

	/**
	 * Listeners
	 */
	private View.OnClickListener isDefaultClick = new View.OnClickListener() {
		// The tag holds the row position set in getView; toString and then parseInt turn it back
		// into an int.
		public void onClick(View v) {
			int location = Integer.parseInt(v.getTag().toString());
			categoriseDialogCallback.isDefault(location);
		}
	};
	private View.OnClickListener isSelectedClick = new View.OnClickListener() {

		@Override
		public void onClick(View v) {
			int location = Integer.parseInt(v.getTag().toString());
			categoriseDialogCallback.isSelected(location);
		}
	};

	/**
	 * Constructor
	 * 
	 * @param context
	 */
	public CategoriseDialogAdapter(Context context,
			CategoriseDialogCallback categoriseDialogCallback) {
		this.categoriseDialogCallback = categoriseDialogCallback;
		this.inflater = LayoutInflater.from(context);
		this.categoriseDialogController = CategoriseDialogController
				.getInstance(context);

		// Called once, when the adapter is created, before any row is bound.
		categoriseDialogController.setDefaultCategoryIsSelected();
	}

	@Override
	public int getCount() {
		// -1 is returned if the controller's list cannot be read.
		int size = -1;

		try {
			size = categoriseDialogController.getCategories().size();
		} catch (Exception e) {
			Log.v(tag, "getCount:" + e.getMessage());
		}

		return size;
	}

	@Override
	public Category getItem(int location) {
		Category category = null;

		try {
			category = categoriseDialogController.getCategories().get(location);
		} catch (Exception e) {
			Log.v(tag, "getItem:" + e.getMessage());
		}

		return category;
	}

	@Override
	public long getItemId(int position) {
		return 0;
	}

	@Override
	public View getView(int location, View convertView, ViewGroup parent) {
		ViewHolder holder = null;

		if (convertView == null) {
			convertView = inflater.inflate(
					R.layout.categorise_dialog_adapter, null);

			holder = new ViewHolder();
			holder.btnDefault = ((ImageView) convertView
					.findViewById(R.id.cda_iv_is_default));
			holder.tvCategoryName = ((TextView) convertView
					.findViewById(R.id.cda_tv_category_name));
			holder.btnSelected = ((ImageView) convertView
					.findViewById(R.id.cda_iv_is_selected));

			// Listeners are attached only when a row is inflated; recycled rows keep them and get
			// fresh position tags further down.
			holder.btnDefault.setOnClickListener(isDefaultClick);
			holder.btnSelected.setOnClickListener(isSelectedClick);

			convertView.setTag(holder);
		} else {
			holder = (ViewHolder) convertView.getTag();
		}

		Category category = categoriseDialogController.getCategories().get(
				location);
		if (category != null) {
			// Only an isDefault value of 1 shows the default icon; any other value shows the plain
			// one.
			if (category.getIsDefault() == 1) {
				holder.btnDefault
						.setImageResource(R.drawable.cda_iv_default);
			} else {
				holder.btnDefault
						.setImageResource(R.drawable.cda_iv_undefault);
			}

			holder.tvCategoryName.setText(category.getName());

			try {
				// Reset first because a recycled row may still show the selected icon left by
				// another category.
				holder.btnSelected.setImageResource(R.drawable.cda_iv_unselected);

				// A category counts as selected when the song's category list holds one with the
				// same id; e.g. song categories with ids 3 and 7 mark only the rows whose category
				// id is 3 or 7.
				for (Category songCategory : categoriseDialogController
						.getCategoryDetailItem().getCategorys()) {
					if (songCategory.getId() == category.getId()) {
						holder.btnSelected
								.setImageResource(R.drawable.cda_iv_selected);
						break;
					}
				}
			} catch (Exception e) {
				// Any failure reading the song's categories is logged and leaves the row showing
				// unselected.
				Log.e(tag,
						"categoriseDialogController.getCategoryDetailItem().getCategorys():"
								+ e.getMessage());
			}

			// Tags are rewritten on every bind so taps on a recycled row report its current
			// position; a null category skips this and keeps the old tags.
			holder.btnDefault.setTag(location);
			holder.btnSelected.setTag(location);
		}

		return convertView;
	}

	/**
	 * Local class
	 */
	private class ViewHolder {
		ImageView btnDefault;
		TextView tvCategoryName;
		ImageView btnSelected;
	}

	/**
	 * Callback interface
	 */
	public interface CategoriseDialogCallback {
		void isDefault(int location);

		void isSelected(int location);
	}

}
