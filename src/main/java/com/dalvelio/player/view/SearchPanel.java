/*
 * Provides a search panel that runs a keyword search in the background through the shared
 * SearchController and shows the results page by page in a ListView backed by SearchAdapter. When
 * the user flings up at the end of the list, it fetches the next page. Each row action (play,
 * categorise, add to playlist, add to download list) comes back through the adapter callback; all
 * except categorise run in an AsyncTask behind a modal waiting dialog. The controller holds the
 * page number, total count and result list, and every refresh reads them from there. The
 * constructor registers a broadcast receiver that refreshes rows on download-service events and
 * reacts to Wi-Fi and storage changes; the owner calls unregister() to release it.
 */
package com.dalvelio.player.view;

import android.app.Dialog;
import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.os.AsyncTask;
import android.text.Html;
import android.text.InputFilter;
import android.text.Spanned;
import android.text.TextUtils;
import android.util.AttributeSet;
import android.util.Log;
import android.view.GestureDetector;
import android.view.LayoutInflater;
import android.view.MotionEvent;
import android.view.View;
import android.view.inputmethod.InputMethodManager;
import android.widget.Button;
import android.widget.EditText;
import android.widget.ListView;
import android.widget.RelativeLayout;
import android.widget.TextView;
import android.widget.Toast;

import com.ant.liao.GifView;
import com.dalvelio.player.R;
import com.dalvelio.player.controller.ExternalStorageStateController;
import com.dalvelio.player.controller.MainController;
import com.dalvelio.player.controller.NetworkStateController;
import com.dalvelio.player.controller.SearchController;
import com.dalvelio.player.model.SearchItem;
import com.dalvelio.player.model.po.Song;
import com.dalvelio.player.utils.GaUtil;
import com.dalvelio.player.utils.NetworkSongsUtil;
import com.dalvelio.player.utils.ToastUtil;
import com.dalvelio.player.view.categorise.CategoriseDialog;

import java.util.ArrayList;

public class SearchPanel extends RelativeLayout implements View.OnTouchListener,
		GestureDetector.OnGestureListener {
	private static final String tag = "SearchPanel";

	/**
	 * Minimum upward drag, in pixels, between the down and up events of a fling before it counts
	 * as a request for the next page.
	 */
	private static final float FLING_MIN_DISTANCE = 20;
	private Context context;

	private EditText etSearchInput;
	private Button btnSearch;

	private ListView lvSearchResults;

	private TextView tvSearchResultsEmpty;

	private TextView tvTotalInfo;

	private TextView tvSearching;
	private GifView gvSearching;

	private SearchReceiver searchReceiver;

	private GestureDetector detector;

	private SearchAdapter adapter;

	private GaUtil gaUtil;
	private SearchController searchController;
	/**
	 * True from SearchAsyncTask.onPreExecute until onPostExecute; onFling checks it so a page load
	 * cannot start while another search is still running.
	 */
	private boolean isSearching = false;
	// The keyword of the last search pressed; later pages are fetched for it, not for edited text.
	private String searchedKeyword;

	/**
	 * Each action reads the song name at the given position from the controller's current result
	 * list to build its message. If the position is out of range, get() throws, the catch logs it,
	 * and no task or dialog starts.
	 */
	private SearchAdapter.SearchAdapterCallBack searchAdapterCallBack = new SearchAdapter.SearchAdapterCallBack() {
		@Override
		public void play(int location) {
			try {
				String msg = String
						.format(context.getString(R.string.pl_i_play),
								searchController.getSearchResults().get(
										location).getSong().getName());
				new PlayAsyncTask().execute(new String[] { msg,
						String.valueOf(location) });
				gaUtil.trackEvent("SearchPanel", "play", "",0);
			} catch (Exception e) {
				Log.e(tag, "play:" + e.getMessage());
			}
		}

		@Override
		public void categorise(int location) {
			try {
				// Unlike the other actions, categorise calls the controller directly on the UI
				// thread and then opens the dialog with the returned song.
				Song song = searchController.categorise(location);
				new CategoriseDialog(context, song, null);
				gaUtil.trackEvent("SearchPanel", "categorise", "",0);
			} catch (Exception e) {
				Log.e(tag, "categorise:" + e.getMessage());
			}
		}

		@Override
		public void addToPlaylist(int location) {
			try {
				String msg = String
						.format(context
								.getString(R.string.pl_i_add_to_play_list),
								searchController.getSearchResults().get(
										location).getSong().getName());
				new AddToPlayListAsyncTask().execute(new String[] { msg,
						String.valueOf(location) });
				gaUtil.trackEvent("SearchPanel", "addToPlaylist", "",0);
			} catch (Exception e) {
				Log.e(tag, "addToPlaylist:" + e.getMessage());
			}
		}

		@Override
		public void addToDownloadList(int location) {
			try {
				String msg = String.format(
						context.getString(R.string.pl_i_add_to_download_list),
						searchController.getSearchResults().get(location)
								.getSong().getName());
				new AddToDownloadListAsyncTask().execute(new String[] { msg,
						String.valueOf(location) });
				gaUtil.trackEvent("SearchPanel", "addToDownloadList", "",0);
			} catch (Exception e) {
				Log.e(tag, "addToDownloadList:" + e.getMessage());
			}

		}

	};

	/**
	 * Expects params[0] to be the message to show and params[1] the row position as a decimal
	 * string. It shows a non-cancelable waiting dialog, runs the controller call off the UI
	 * thread, and dismisses the dialog when the call returns; the null result is ignored.
	 */
	class PlayAsyncTask extends AsyncTask<String, String, Integer> {
		Dialog dialog;
		TextView tvMessage;

		@Override
		protected void onPreExecute() {
			RelativeLayout rl = (RelativeLayout) LayoutInflater.from(context)
					.inflate(R.layout.dialot_util, null);
			GifView gfWaitting = (GifView) rl.findViewById(R.id.du_gv_waitting);
			gfWaitting.setGifImage(R.drawable.sp_gv_searching);
			gfWaitting.setGifImageType(GifView.GifImageType.COVER);

			tvMessage = (TextView) rl.findViewById(R.id.du_tv_message);
			dialog = new Dialog(context, R.style.NobackDialog);

			dialog.show();
			dialog.setCancelable(false);
			dialog.getWindow().setContentView(rl);

			super.onPreExecute();
		}

		@Override
		protected Integer doInBackground(String... params) {
			// The message reaches tvMessage through onProgressUpdate, because views may only be
			// touched on the UI thread.
			publishProgress(params[0]);
			int location = Integer.valueOf(params[1]);
			searchController.play(location);
			return null;
		}

		@Override
		protected void onProgressUpdate(String... values) {
			tvMessage.setText(values[0]);
		}

		@Override
		protected void onPostExecute(Integer result) {
			dialog.dismiss();
		}

	}

	class AddToPlayListAsyncTask extends AsyncTask<String, String, Integer> {
		Dialog dialog;
		TextView tvMessage;

		@Override
		protected void onPreExecute() {
			RelativeLayout rl = (RelativeLayout) LayoutInflater.from(context)
					.inflate(R.layout.dialot_util, null);
			GifView gfWaitting = (GifView) rl.findViewById(R.id.du_gv_waitting);
			gfWaitting.setGifImage(R.drawable.sp_gv_searching);
			gfWaitting.setGifImageType(GifView.GifImageType.COVER);

			tvMessage = (TextView) rl.findViewById(R.id.du_tv_message);
			dialog = new Dialog(context, R.style.NobackDialog);

			dialog.show();
			dialog.setCancelable(false);
			dialog.getWindow().setContentView(rl);

			super.onPreExecute();
		}

		@Override
		protected Integer doInBackground(String... params) {
			publishProgress(params[0]);
			int location = Integer.valueOf(params[1]);
			searchController.addToPlayList(location);
			return null;
		}

		@Override
		protected void onProgressUpdate(String... values) {
			tvMessage.setText(values[0]);
		}

		@Override
		protected void onPostExecute(Integer result) {
			dialog.dismiss();
		}

	}

	/**
	 * Same flow as the other row tasks, except that the list is refreshed afterwards so the row
	 * can show its new download state.
	 */
	class AddToDownloadListAsyncTask extends AsyncTask<String, String, Integer> {
		Dialog dialog;
		TextView tvMessage;

		@Override
		protected void onPreExecute() {
			RelativeLayout rl = (RelativeLayout) LayoutInflater.from(context)
					.inflate(R.layout.dialot_util, null);
			GifView gfWaitting = (GifView) rl.findViewById(R.id.du_gv_waitting);
			gfWaitting.setGifImage(R.drawable.sp_gv_searching);
			gfWaitting.setGifImageType(GifView.GifImageType.COVER);

			tvMessage = (TextView) rl.findViewById(R.id.du_tv_message);
			dialog = new Dialog(context, R.style.NobackDialog);

			dialog.show();
			dialog.setCancelable(false);
			dialog.getWindow().setContentView(rl);

			super.onPreExecute();
		}

		@Override
		protected Integer doInBackground(String... params) {
			publishProgress(params[0]);
			int location = Integer.valueOf(params[1]);
			searchController.addToDownloadList(location);
			return null;
		}

		@Override
		protected void onProgressUpdate(String... values) {
			tvMessage.setText(values[0]);
		}

		@Override
		protected void onPostExecute(Integer result) {
			// Refreshes before dismissing, so the updated rows are already in place when the
			// dialog closes.
			refreshSearchResults();
			dialog.dismiss();
		}

	}

	/**
	 * Fetches one page for the keyword in params[0]. While it runs, the button is disabled and the
	 * text field is frozen. onPostExecute reads the controller's updated page number, total and
	 * list through refreshSearchResults.
	 */
	class SearchAsyncTask extends AsyncTask<String, Integer, Integer> {

		@Override
		protected Integer doInBackground(String... params) {
			String keyword = params[0];
			searchController.search(keyword);
			return null;
		}

		@Override
		protected void onPreExecute() {
			tvSearching.setVisibility(View.VISIBLE);
			gvSearching.setVisibility(View.VISIBLE);
			btnSearch.setClickable(false);
			// block text input while a search is running
			etSearchInput.setFilters(new InputFilter[] { new InputFilter() {
				@Override
				public CharSequence filter(CharSequence source, int start,
						int end, Spanned dest, int dstart, int dend) {
					// Insertions (non-empty source) are replaced by "". Deletions return the text
					// they would remove, so it is kept. For example, deleting the character at
					// 3..4 returns that same character, and the field does not change.
					if (source.length() < 1)
						return dest.subSequence(dstart, dend);
					return "";
				}

			} });
			isSearching = true;
		}

		@Override
		protected void onPostExecute(Integer result) {
			refreshSearchResults();
			tvSearching.setVisibility(View.INVISIBLE);
			gvSearching.setVisibility(View.INVISIBLE);
			btnSearch.setClickable(true);
			// An empty filter array removes the lock that onPreExecute installed.
			etSearchInput.setFilters(new InputFilter[0]);
			isSearching = false;
		}
	}

	private OnClickListener searchClick = new OnClickListener() {

		@Override
		public void onClick(View v) {
			InputMethodManager imm = (InputMethodManager) context
					.getSystemService(Context.INPUT_METHOD_SERVICE);
			imm.hideSoftInputFromWindow(etSearchInput.getWindowToken(), 0);
			String keyword = etSearchInput.getText().toString();
			// Rejects both empty input and the placeholder text, which the field may still hold if
			// it was never touched.
			if (!TextUtils.isEmpty(keyword)
					&& !keyword.equals(context
							.getString(R.string.sp_et_search_input_default))) {
				// Resets paging to the first page with no total and an empty list before the new
				// keyword runs, so rows and counts from the previous search do not carry over into
				// refreshSearchResults or onFling.
				searchController.setPageNo(1);
				searchController.setTotalNum(0);
				searchController.setSearchResults(new ArrayList<SearchItem>());
				tvSearching.setText(context.getString(R.string.sp_i_search_dialog_message));
				searchedKeyword = keyword;
				new SearchAsyncTask().execute(new String[] { keyword });
				gaUtil.trackEvent("SearchPanel", "searchClick", "",0);
			} else {
				ToastUtil.makeText(context, R.string.sp_w_keyword_empty,
						Toast.LENGTH_SHORT).show();
			}
		}
	};

	private OnTouchListener searchInputTouch = new OnTouchListener() {

		@Override
		public boolean onTouch(View v, MotionEvent event) {
			// Clears the placeholder on touch. Returning false lets the EditText still handle the
			// touch for focus and the cursor.
			String keyword = etSearchInput.getText().toString();
			if (!TextUtils.isEmpty(keyword)
					&& keyword.equals(context
							.getString(R.string.sp_et_search_input_default))) {
				etSearchInput.setText("");
			}
			return false;
		}
	};

	public SearchPanel(Context context, AttributeSet attrs) {
		super(context, attrs);
		this.context = context;
		getViews();
		init();
	}

	@Override
	public void setVisibility(int visibility) {
		// Records the page view only when the panel changes to VISIBLE, not on repeated calls with
		// the same value.
		if (getVisibility() != visibility) {
			switch (visibility) {
			case View.VISIBLE:
				gaUtil.trackPageView("SearchPanel");
				break;
			default:
				break;
			}
		}
		super.setVisibility(visibility);
	}

	/**
	 * Inflates the layout into this panel and looks up its views; it has to run before init(),
	 * which attaches listeners to these views.
	 */
	private void getViews() {
		LayoutInflater.from(context).inflate(R.layout.search_panel, this);
		etSearchInput = (EditText) findViewById(R.id.sp_et_search_input);
		btnSearch = (Button) findViewById(R.id.sp_btn_search);
		lvSearchResults = (ListView) findViewById(R.id.sp_lv_search_results);
		tvSearchResultsEmpty = (TextView) findViewById(R.id.sp_tv_search_results_empty);
		tvTotalInfo = (TextView) findViewById(R.id.sp_tv_total_info);
		tvSearching = (TextView) findViewById(R.id.sp_tv_searching);

		gvSearching = (GifView) findViewById(R.id.sp_gv_searching);
		gvSearching.setGifImage(R.drawable.sp_gv_searching);
		gvSearching.setGifImageType(GifView.GifImageType.COVER);

		// The panel itself is the gesture listener, so flings detected here arrive in onFling
		// below.
		detector = new GestureDetector(this);
	}

	private void init() {
		gaUtil = GaUtil.getInstance(context.getApplicationContext());
		lvSearchResults.setOnTouchListener(this);
		etSearchInput.setOnTouchListener(searchInputTouch);
		searchController = SearchController.getInstance(context);
		btnSearch.setOnClickListener(searchClick);
		// The empty label starts out visible because no adapter exists until the first refresh.
		tvSearchResultsEmpty.setVisibility(View.VISIBLE);
		registerSearchReceiver();
	}

	/**
	 * Creates the adapter on the first call and only notifies it on later calls. It then sets the
	 * empty label from the result count and fills the "shown of total" line. The shown count is
	 * (pageNo - 1) * SEARCH_PAGE_SIZE, capped at the total. With a page size of 20 and a total of
	 * 45: pageNo 3 gives 40, and pageNo 4 gives 60, which is capped to 45.
	 */
	private void refreshSearchResults() {
		if (adapter == null) {
			adapter = new SearchAdapter(context, searchAdapterCallBack);
			lvSearchResults.setAdapter(adapter);
		} else {
			adapter.notifyDataSetChanged();
		}
		if (searchController.getSearchResults().size() == 0) {
			tvSearchResultsEmpty.setVisibility(View.VISIBLE);
		} else {
			tvSearchResultsEmpty.setVisibility(View.GONE);
		}

		// 20 songs per page
		int curNum = (searchController.getPageNo() - 1) * NetworkSongsUtil.SEARCH_PAGE_SIZE;
		if ((searchController.getPageNo() - 1) * NetworkSongsUtil.SEARCH_PAGE_SIZE > searchController
				.getTotalNum()) {
			curNum = searchController.getTotalNum();
		}

		String totalInfo = String.format(
				context.getString(R.string.sp_tv_total_info), curNum, searchController.getTotalNum());
		// The formatted string is rendered as HTML, so markup in the resource is shown as styling.
		tvTotalInfo.setText(Html.fromHtml(totalInfo));
	}

	/**
	 * Registration failures are only logged; the panel still works but no longer updates on
	 * download or connectivity events.
	 */
	private void registerSearchReceiver() {
		try {
			searchReceiver = new SearchReceiver();
			IntentFilter filter = new IntentFilter();
			filter.addAction("com.dalvelio.player.downservice.srvcompletedsong");
			filter.addAction("com.dalvelio.player.downservice.srvcursong");
			filter.addAction("com.dalvelio.player.downservice.srvdeletecompeted");
			filter.addAction("com.dalvelio.player.downservice.srvallcompeleted");
			filter.addAction("is_wifi_action");
			filter.addAction("is_media_mounted");
			context.registerReceiver(searchReceiver, filter);
		} catch (Exception e) {
			Log.e(tag, "registerStatisticReceiver:" + e.getMessage());
		}
	}

	/**
	 * Exceptions are logged and swallowed, for example when the receiver was never registered or
	 * was already removed.
	 */
	public void unregister() {
		try {
			if (searchReceiver != null)
				context.unregisterReceiver(searchReceiver);
		} catch (Exception e) {
			Log.e(tag, "unregister:" + e.getMessage());
		}
	}

	@Override
	public boolean onTouch(View v, MotionEvent event) {
		// Touches on the result list are passed to the detector. onDown returns false, so the
		// listener does not consume the gesture and the ListView keeps scrolling normally.
		return detector.onTouchEvent(event);
	}

	@Override
	public boolean onDown(MotionEvent e) {
		return false;
	}

	/**
	 * Loads the next page only if all of these hold: no search is running, more results remain
	 * ((pageNo - 1) * SEARCH_PAGE_SIZE < total), the drag went up by more than FLING_MIN_DISTANCE,
	 * and the last row is visible. The remaining count picks the message: with a total of 45 and
	 * pageNo 3, leftCount is 45 - 40 = 5, so the last-page text shows 5. It always returns false,
	 * so the list still handles the fling.
	 */
	@Override
	public boolean onFling(MotionEvent e1, MotionEvent e2, float velocityX,
			float velocityY) {
		try {
			// when slide up at the end of the list, load the next page
			if (!isSearching && (searchController.getPageNo()-1)
					* NetworkSongsUtil.SEARCH_PAGE_SIZE < searchController
					.getTotalNum()
					&& e1.getY() - e2.getY() > FLING_MIN_DISTANCE
					&& lvSearchResults.getLastVisiblePosition() + 1 >= lvSearchResults
							.getCount()) {
				gaUtil.trackEvent("SearchPanel", "onFling", "",0);
				int leftCount = searchController.getTotalNum()
						- (searchController.getPageNo() - 1)
						* NetworkSongsUtil.SEARCH_PAGE_SIZE;
				String msg;
				if (leftCount < NetworkSongsUtil.SEARCH_PAGE_SIZE) {
					msg = String.format(
							context.getString(R.string.sp_i_search_dialog_lastpage_message),
							leftCount);
				} else {
					msg = String.format(
							context.getString(R.string.sp_i_search_dialog_nextpage_message),
							NetworkSongsUtil.SEARCH_PAGE_SIZE);
				}
				tvSearching.setText(msg);
				// Uses the keyword of the last search click, so edits made since then do not
				// change which query is paged.
				new SearchAsyncTask().execute(new String[] { searchedKeyword });
			}

		} catch (Exception e) {
			Log.e(tag, "onFling:" + e.getMessage());
		}
		return false;
	}

	@Override
	public void onLongPress(MotionEvent e) {

	}

	@Override
	public boolean onScroll(MotionEvent e1, MotionEvent e2, float distanceX,
			float distanceY) {
		return false;
	}

	@Override
	public void onShowPress(MotionEvent e) {

	}

	@Override
	public boolean onSingleTapUp(MotionEvent e) {
		return false;
	}

	/**
	 * Each of the four download-service actions reloads song states from the controller and
	 * redraws the list so row status stays current. The Wi-Fi and storage actions decide between
	 * redirecting, closing and refreshing.
	 */
	public class SearchReceiver extends BroadcastReceiver {
		@Override
		public void onReceive(Context context, Intent intent) {
			String action = intent.getAction();
			if (action.equals("com.dalvelio.player.downservice.srvcompletedsong")) {
				try {
					searchController.getSongsStatus();
					refreshSearchResults();
				} catch (Exception e) {
					Log.e(tag,
							"SRV_BROADCAST_ALL_COMPLETED:" + e.getMessage());
				}
			} else if (action.equals("com.dalvelio.player.downservice.srvdeletecompeted")) {
				try {
					searchController.getSongsStatus();
					refreshSearchResults();
				} catch (Exception e) {
					Log.e(tag,
							"SRV_BROADCAST_ALL_COMPLETED:" + e.getMessage());
				}
			} else if (action.equals("com.dalvelio.player.downservice.srvallcompeleted")) {
				try {
					searchController.getSongsStatus();
					refreshSearchResults();
				} catch (Exception e) {
					Log.e(tag,
							"SRV_BROADCAST_ALL_COMPLETED:" + e.getMessage());
				}
			} else if (action.equals("com.dalvelio.player.downservice.srvcursong")) {
				try {
					searchController.getSongsStatus();
					refreshSearchResults();
				} catch (Exception e) {
					Log.e(tag,
							"SRV_BROADCAST_ALL_COMPLETED:" + e.getMessage());
				}
			} else if ("is_wifi_action".equals(action)) {
				// When not on Wi-Fi, it broadcasts a request for the navigation panel to switch to
				// the playlist index.
				if (!NetworkStateController.getInstance(context.getApplicationContext()).isWifi()) {
					Intent showIndexIntent = new Intent(
							"con.ghli.player.view.navigationpanel.broadcastshowingindex");
					showIndexIntent.putExtra("con.ghli.player.view.navigationpanel.paramshowingindex", MainController.SHOW_INDEX_PLAYLIST);
					context.sendBroadcast(showIndexIntent);
				} else {
					if (!NetworkStateController.getInstance(context.getApplicationContext()).isWifi()
							&& !ExternalStorageStateController.getInstance(context)
									.isMediaMounted()) {
						new FinishDialog(context);
					} else {
						refreshSearchResults();
					}
				}

			} else if ("is_media_mounted".equals(action)) {
				// With neither Wi-Fi nor mounted external storage, it opens FinishDialog;
				// otherwise it just redraws the list.
				if (!NetworkStateController.getInstance(context.getApplicationContext()).isWifi()
						&& !ExternalStorageStateController.getInstance(context).isMediaMounted()) {
					new FinishDialog(context);
				} else {
					refreshSearchResults();
				}
			}
		}
	}
}
