/*
 * Supplies a Gallery with one padded button per author name taken from the shared
 * CategorisePanelController, whose author list is loaded once in the constructor by
 * captureAuthors. The first getView call takes the parent Gallery and attaches a click listener,
 * so tapping an item passes its position to the AuthorAdapterrCallback. The adapter itself never
 * changes the selection: each getView highlights the row whose position equals the controller's
 * selected author index, so the callback's owner must update that index and refresh the Gallery
 * for the highlight to move.
 */
package com.dalvelio.player.view.categorise;

import android.content.Context;
import android.text.TextUtils;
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

public class AuthorAdapter extends BaseAdapter {
	/**
	 * Logcat tag
	 */
	private static final String tag = "AuthorAdapter";

	/**
	 * Controllers
	 */
	private CategorisePanelController categorisePanelController;

	/**
	 * Objects
	 */
	private LayoutInflater inflater;
	private Context context;
	private AuthorAdapterrCallback authorAdapterrCallback;

	/**
	 * Views
	 */
	private Gallery gallery;

	private AdapterView.OnItemSelectedListener itemSelected = new AdapterView.OnItemSelectedListener() {

		@Override
		public void onItemSelected(AdapterView<?> parent, View view,
				int position, long id) {
			authorAdapterrCallback.isSelected(position);
		}

		@Override
		public void onNothingSelected(AdapterView<?> parent) {
			authorAdapterrCallback.isSelected(-1);
		}
	};

	private AdapterView.OnItemClickListener itemClick = new AdapterView.OnItemClickListener() {

		@Override
		public void onItemClick(AdapterView<?> parent, View view, int position,
				long id) {
			authorAdapterrCallback.isSelected(position);
		}
	};

	/**
	 * Constructor
	 * 
	 * @param context
	 */
	public AuthorAdapter(Context context,
			AuthorAdapterrCallback authorAdapterrCallback) {
		this.context = context;
		this.inflater = LayoutInflater.from(context);
		this.authorAdapterrCallback = authorAdapterrCallback;

		this.categorisePanelController = CategorisePanelController
				.getInstance(context);
		this.categorisePanelController.captureAuthors();
	}

	@Override
	public int getCount() {
		// If reading the controller's list throws, the exception is logged and -1 is returned
		// instead of a size.
		int size = -1;

		try {
			size = categorisePanelController.getAuthors().size();
		} catch (Exception e) {
			Log.v(tag, "getCount:" + e.getMessage());
		}

		return size;
	}

	@Override
	public String getItem(int location) {
		String author = null;

		try {
			// An index outside the list throws, which is caught and logged, leaving the result
			// null.
			author = categorisePanelController.getAuthors().get(location);
		} catch (Exception e) {
			Log.v(tag, "getItem:" + e.getMessage());
		}

		return author;
	}

	@Override
	public long getItemId(int position) {
		// Every item reports id 0, so click listeners always receive 0 as id and must rely on
		// position.
		return 0;
	}

	@Override
	public View getView(int location, View convertView, ViewGroup parent) {
		// The parent is cast to Gallery, so this adapter only works inside a Gallery; the click
		// listener is attached once, on the first row drawn.
		if (gallery == null) {
			gallery = ((Gallery) parent);
			gallery.setOnItemClickListener(itemClick);
		}

		ViewHolder holder = null;
		// The inflated layout root is itself the Button, and recycled views carry their ViewHolder
		// in the tag.
		if (convertView == null) {
			convertView = inflater.inflate(R.layout.com_selected_adapter, null);
			holder = new ViewHolder();

			holder.btnItem = ((Button) convertView);
			convertView.setTag(holder);
		} else {
			holder = (ViewHolder) convertView.getTag();
		}

		// Author name
		String author = categorisePanelController.getAuthors().get(location);
		// isEmpty covers both null and "" names, which show the unknown-artist string instead.
		if (TextUtils.isEmpty(author)) {
			author = context.getString(R.string.aa_btn_unknown_artist);
		}

		// Two spaces are added on each side, e.g. "Bob" becomes "  Bob  ", widening the button.
		author = "  " + author + "  ";
		holder.btnItem.setText(author);

		// Both branches set the background because a recycled button may still carry the selected
		// one from another position.
		if (location == categorisePanelController.getSelectedAuthorIndex()) {
			holder.btnItem.setBackgroundResource(R.drawable.cp_btn_selected);
		} else {
			holder.btnItem.setBackgroundResource(R.drawable.cp_btn);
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
	public interface AuthorAdapterrCallback {
		void isSelected(int position);
	}

}
