/*
 * Shows a sized dialog in which the user picks categories for one song, creates new categories and
 * marks a default one. The constructor hands the song to the shared CategoriseDialogController,
 * then builds the views, wires the listeners and shows the dialog, in that order, because init
 * reads the song back from the controller and showDialog uses the layout built by getViews. Row
 * taps from CategoriseDialogAdapter come back through categoriseDialogCallback, which updates the
 * controller and reloads the list via refreshCategoriesList. The categorise button applies the
 * choices, reports the result in a toast, calls CategoriseCallback.completed and dismisses; cancel
 * calls deleteAllEmptyCategory before dismissing.
 */
package com.dalvelio.player.view.categorise;

import android.app.Dialog;
import android.content.Context;
import android.text.TextUtils;
import android.util.Log;
import android.view.LayoutInflater;
import android.view.MotionEvent;
import android.view.View;
import android.view.WindowManager;
import android.widget.Button;
import android.widget.EditText;
import android.widget.ListView;
import android.widget.RelativeLayout;
import android.widget.TextView;
import android.widget.Toast;

import com.dalvelio.player.R;
import com.dalvelio.player.controller.CategoriseDialogController;
import com.dalvelio.player.model.po.Song;
import com.dalvelio.player.utils.GaUtil;
import com.dalvelio.player.utils.ToastUtil;

public class CategoriseDialog {
	/**
	 * Logcat tag
	 */
	private static final String tag = "CategoriseDialog";

	/**
	 * Objects
	 */
	private Context context;
	private CategoriseCallback categoriseCallback;

	/**
	 * Controllers
	 */
	private CategoriseDialogController categoriseDialogController;

	/**
	 * Views
	 */
	private Dialog dialog;
	private TextView tvTitle;
	private EditText etCategoryName;
	private Button btnCreateCategory;
	private CategoriseDialogAdapter adapter;
	private ListView lvCategories;
	private RelativeLayout rlDialog;
	private TextView tvCategoriesEmpty;
	private Button btnCategorise;
	private Button btnCancel;

	/**
	 * Utils
	 */
	private GaUtil gaUtil;

	/**
	 * Gaining focus fills the field with the default prompt string and losing focus empties it, so
	 * the prompt is present on entry until the touch listener clears it.
	 */
	private View.OnFocusChangeListener categoryNameFocusChange = new View.OnFocusChangeListener() {

		@Override
		public void onFocusChange(View v, boolean hasFocus) {
			if (hasFocus) {
				etCategoryName.setText(R.string.cd_et_category_name_default);
			} else {
				etCategoryName.setText("");
			}
		}
	};

	private View.OnTouchListener categoryNameTouch = new View.OnTouchListener() {

		@Override
		public boolean onTouch(View v, MotionEvent event) {
			// Touching the field clears it only while it still holds exactly the default prompt,
			// so text the user has typed survives later touches.
			String categoryName = etCategoryName.getText().toString();

			if (!TextUtils.isEmpty(categoryName)
					&& categoryName.equals(context
							.getString(R.string.cd_et_category_name_default))) {
				etCategoryName.setText("");
			}

			// Returning false leaves the touch unconsumed, so the EditText still takes focus and
			// places the cursor.
			return false;
		}
	};

	private View.OnClickListener categoriseClick = new View.OnClickListener() {

		@Override
		public void onClick(View v) {
			try {
				// Any exception from categorise shows the failure toast instead; in both cases the
				// callback still runs and the dialog is dismissed.
				categoriseDialogController.categorise();
				ToastUtil
						.makeText(context.getApplicationContext(),
								R.string.cd_i_categorise_successful,
								Toast.LENGTH_SHORT).show();
			} catch (Exception e) {
				ToastUtil
						.makeText(context.getApplicationContext(),
								R.string.cd_i_categorise_failed,
								Toast.LENGTH_SHORT).show();
			}

			if (categoriseCallback != null) {
				categoriseCallback.completed();
			}

			gaUtil.trackEvent(tag, "categoriseClick", "", 0);

			dialog.dismiss();
		}
	};

	private View.OnClickListener cancelClick = new View.OnClickListener() {

		@Override
		public void onClick(View v) {
			try {
				// dismiss sits inside the try, so if deleteAllEmptyCategory throws, the error is
				// only logged and the dialog stays open.
				categoriseDialogController.deleteAllEmptyCategory();
				gaUtil.trackEvent(tag, "cancelClick", "", 0);

				dialog.dismiss();
			} catch (Exception e) {
				Log.e(tag, "cancelClick:" + e.getMessage());
			}
		}
	};

	private View.OnClickListener createCategoryClick = new View.OnClickListener() {

		@Override
		public void onClick(View v) {
			String categoryName = String.valueOf(etCategoryName.getText());

			// A name is rejected when it is empty or still equal to the default prompt, so the
			// prompt text itself cannot become a category.
			if (TextUtils.isEmpty(categoryName)
					|| categoryName.equals(context
							.getString(R.string.cd_et_category_name_default))) {
				ToastUtil.makeText(context,
						R.string.cd_w_new_category_name_empty,
						Toast.LENGTH_SHORT).show();
			} else {
				String text = "";

				// The controller's result picks the message: -1 means adding failed, -2 means the
				// name already exists, and any other value counts as success; each message
				// template receives the name through String.format.
				switch (categoriseDialogController.addNewCategory(categoryName,
						0)) {
				case -1:
					text = String.format(
							context.getString(R.string.cd_i_add_new_category_failed),
							categoryName);
					break;
				case -2:
					text = String.format(
							context.getString(R.string.cd_i_add_new_category_existed),
							categoryName);
					break;
				default:
					// After success the field is cleared and then refilled with the default
					// prompt, ready for the next name.
					etCategoryName.setText("");
					text = String
							.format(context
									.getString(R.string.cd_i_add_new_category_successful),
									categoryName);

					etCategoryName.setText(R.string.cd_et_category_name_default);
					break;
				}

				ToastUtil.makeText(context, text, Toast.LENGTH_SHORT)
						.show();
				// The list is reloaded after every attempt, failures included.
				refreshCategoriesList();

				gaUtil.trackEvent(tag, "createCategoryClick", categoryName, 0);
			}
		}
	};

	private CategoriseDialogAdapter.CategoriseDialogCallback categoriseDialogCallback = new CategoriseDialogAdapter.CategoriseDialogCallback() {

		@Override
		public void isSelected(int location) {
			categoriseDialogController.setCategoryIsSelected(location);
			gaUtil.trackEvent(tag, "isSelected", "", 0);

			refreshCategoriesList();
		}

		@Override
		public void isDefault(int location) {
			// A result of -1 shows a failure toast naming the category at that position, read from
			// the controller's list before the refresh reloads it.
			if (categoriseDialogController.setDefaultCategory(location) == -1) {
				String text = String
						.format(context
								.getString(R.string.cd_i_set_default_category_failed),
								categoriseDialogController.getCategories()
										.get(location).getName());
				ToastUtil.makeText(context, text, Toast.LENGTH_SHORT).show();
			}

			refreshCategoriesList();
			gaUtil.trackEvent(tag, "isDefault", "", 0);
		}
	};

	/**
	 * Constructor
	 * 
	 * @param context
	 * @param song
	 * @param categoriseCallback
	 */
	public CategoriseDialog(Context context, Song song,
			CategoriseCallback categoriseCallback) {
		this.context = context;
		this.categoriseCallback = categoriseCallback;
		this.categoriseDialogController = CategoriseDialogController
				.getInstance(context);
		this.categoriseDialogController.setCategoryDetailItem(song);

		getViews();
		init();
		showDialog();
	}

	/**
	 * Initialise views
	 */
	private void getViews() {
		// Inflated with a null parent, so the root's layout size attributes are not applied; the
		// window size is set afterwards in showDialog.
		rlDialog = ((RelativeLayout) LayoutInflater.from(context).inflate(
				R.layout.categorise_dialog, null));
		rlDialog.setBackgroundDrawable(null);
		tvTitle = ((TextView) rlDialog.findViewById(R.id.cd_tv_title));
		etCategoryName = ((EditText) rlDialog
				.findViewById(R.id.cd_et_category_name));
		btnCreateCategory = ((Button) rlDialog
				.findViewById(R.id.cd_btn_create_category));
		lvCategories = ((ListView) rlDialog.findViewById(R.id.cd_lv_categories));
		tvCategoriesEmpty = ((TextView) rlDialog
				.findViewById(R.id.cd_tv_categories_empty));
		btnCategorise = ((Button) rlDialog.findViewById(R.id.cd_btn_categorise));
		btnCancel = ((Button) rlDialog.findViewById(R.id.cd_btn_cancel));
	}

	/**
	 * Initialise content
	 */
	private void init() {
		gaUtil = GaUtil.getInstance(context.getApplicationContext());
		gaUtil.trackPageView(tag);

		// Relies on the song that the constructor set on the controller before init runs.
		Song song = categoriseDialogController
				.getCategoryDetailItem().getSong();
		String title = String.format(
				context.getString(R.string.cd_tv_title),
				song.getName());
		tvTitle.setText(title);

		etCategoryName.setOnTouchListener(categoryNameTouch);
		etCategoryName.setOnFocusChangeListener(categoryNameFocusChange);
		btnCreateCategory.setOnClickListener(createCategoryClick);

		adapter = new CategoriseDialogAdapter(context, categoriseDialogCallback);
		lvCategories.setAdapter(adapter);

		// The empty label shows only when the adapter reports zero categories; a -1 count from a
		// failed read leaves it hidden.
		if (adapter.getCount() == 0) {
			tvCategoriesEmpty.setVisibility(View.VISIBLE);
		} else {
			tvCategoriesEmpty.setVisibility(View.GONE);
		}

		btnCategorise.setOnClickListener(categoriseClick);
		btnCancel.setOnClickListener(cancelClick);
	}

	/**
	 * Show dialog
	 */
	private void showDialog() {
		// The window attributes are read and written after show, replacing the layout's size with
		// the cd_width and cd_height dimensions, which getDimension returns in pixels and the
		// casts truncate.
		dialog = new Dialog(context, R.style.NobackDialog);
		dialog.show();

		dialog.getWindow().setContentView(rlDialog);

		WindowManager.LayoutParams params = dialog.getWindow().getAttributes();
		params.width = ((int) context.getResources().getDimension(
				R.dimen.cd_width));
		params.height = ((int) context.getResources().getDimension(
				R.dimen.cd_height));
		dialog.getWindow().setAttributes(params);
	}

	/**
	 * Refresh categories list view
	 */
	private void refreshCategoriesList() {
		// The controller is reloaded before notifyDataSetChanged because the adapter reads the
		// controller's list directly on each redraw.
		categoriseDialogController.captureAllCategories();
		adapter.notifyDataSetChanged();

		if (adapter.getCount() == 0) {
			tvCategoriesEmpty.setVisibility(View.VISIBLE);
		} else {
			tvCategoriesEmpty.setVisibility(View.GONE);
		}
	}

	/**
	 * Callback interface
	 */
	public interface CategoriseCallback {
		void completed();
	}

}
