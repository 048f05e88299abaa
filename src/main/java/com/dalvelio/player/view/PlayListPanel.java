/*
 * Shows the current playlist with its row actions and list-wide buttons, and keeps that view in
 * step with a playlist controller singleton. Each button or row action runs its controller call in
 * an AsyncTask behind a non-cancelable wait dialog that shows a message. When the task finishes,
 * the panel refreshes the size label, the list rows, the empty hint and, for most actions, the
 * lock-all button. A broadcast receiver listens for download, player, cycle, network and storage
 * events, and refreshes the list, plays the next song or opens a finish dialog. The controller and
 * the adapter field are the state that the handlers, the receiver and the tasks all share.
 */
package com.dalvelio.player.view;

import android.app.AlertDialog;
import android.app.Dialog;
import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.content.IntentFilter;
import android.os.AsyncTask;
import android.util.AttributeSet;
import android.util.Log;
import android.view.LayoutInflater;
import android.view.View;
import android.widget.Button;
import android.widget.ImageButton;
import android.widget.ListView;
import android.widget.RelativeLayout;
import android.widget.TextView;

import com.ant.liao.GifView;
import com.dalvelio.player.R;
import com.dalvelio.player.controller.ExternalStorageStateController;
import com.dalvelio.player.controller.NetworkStateController;
import com.dalvelio.player.controller.PlayListController;
import com.dalvelio.player.controller.PlayerService;
import com.dalvelio.player.model.po.Song;
import com.dalvelio.player.utils.GaUtil;
import com.dalvelio.player.view.categorise.CategoriseDialog;

/**
 * Panel showing the playlist and its list-wide buttons. It registers one playlist receiver on the
 * given context, which stays while lyrics show or hide (it handles Next), and the owner releases
 * it through unregister() and the lyric panel's receivers through unregisterLyric(). Every list
 * change runs in an AsyncTask behind a waiting dialog.
 */
public class PlayListPanel extends RelativeLayout{
	
	/**
	 * Log tag used by every error this panel writes to the log.
	 */
	private static final String tag = "PlayListPanel";

	private ListView lvPlayList;
	/**
	 * Replaced by every initPlaylist call. refreshPlayList and the tasks rely on it being
	 * non-null, so initPlaylist has to run first, as the constructor ensures.
	 */
	private PlayListAdapter adapter;
	private TextView tvPlaylistEmpty;
	private Button btnResetList;
	private Button btnRandomizeList;
	private Button btnClearList;
	private TextView tvListSize;
	private ImageButton btnPlus;
	private ImageButton btnSubtract;
	private Button btnDownloadType;
	private Button btnLockAll;
	private Button btnLrc;
	/**
	 * Child view from the inflated layout. The lrc button shows it, and unregisterLyric releases
	 * its receivers.
	 */
	private LyricPanel lyricPanel;
	
	/**
	 * The constructor's context. It is used to inflate layouts, build dialogs and register
	 * receivers, so unregistering must use this same context.
	 */
	private Context context;
	
	/**
	 * Singleton that holds the list, the lock-all state, the download type and the player state.
	 * All handlers and tasks read and change it.
	 */
	private PlayListController playListController;
	/**
	 * Replaced each time registerPlaylistReceiver runs. unregister releases whichever instance
	 * this field holds at that moment.
	 */
	private PlaylistReceiver playlistReceiver;
	/**
	 * Set only by registerLyricReceiver. unregisterLyric skips it while it is null.
	 */
	private LyricReceiver lyricReceiver;
	
	/**
	 * Analytics helper that records a page view when the panel becomes visible and an event for
	 * each action.
	 */
	private GaUtil gaUtil;
	
	/*****************************************************************************************
	 ******** *********Constructor***********
	 *****************************************************************************************/
	public PlayListPanel(Context context, AttributeSet attrs) {
		super(context, attrs);
		this.context = context;
		// getViews must run before init, because init sets listeners on the views it finds and
		// reads from them.
		getViews();
		init();
	}

	/*****************************************************************************************
	 ******** *********getViews***********
	 *****************************************************************************************/
	private void getViews() {
		// Passing this panel as the root attaches the layout's children to it, so the findViewById
		// calls below search those children.
		LayoutInflater.from(context).inflate(R.layout.play_list_panel, this);
		
		lvPlayList = (ListView) findViewById(R.id.pl_lv_play_list);
		tvPlaylistEmpty = (TextView) findViewById(R.id.pl_tv_play_list_empty);
		btnResetList = (Button) findViewById(R.id.pl_btn_reset_list);
		btnRandomizeList = (Button) findViewById(R.id.pl_btn_randomize_list);
		btnClearList = (Button) findViewById(R.id.pl_btn_clear_list);
		tvListSize = (TextView) findViewById(R.id.pl_tv_list_size);
		btnPlus = (ImageButton) findViewById(R.id.pl_btn_plus);
		btnSubtract = (ImageButton) findViewById(R.id.pl_btn_subtract);
		btnDownloadType = (Button) findViewById(R.id.pl_btn_download_type);
		btnLockAll = (Button) findViewById(R.id.pl_btn_lock_all);
		btnLrc = (Button) findViewById(R.id.pl_btn_lrc);
		lyricPanel = (LyricPanel) findViewById(R.id.pl_lp_lyric_panel);
	}
	
	/*****************************************************************************************
	 ******** *********init***********
	 *****************************************************************************************/
	private void init() {
		gaUtil = GaUtil.getInstance(context.getApplicationContext());
		// Broadcasts reach this receiver on the main thread, the same thread running this
		// constructor. So no callback can read playListController before it is assigned on the
		// next line.
		registerPlaylistReceiver();
		playListController = PlayListController.getInstance(context);
		
		// The listener fields are instance initializers, which Java runs before the constructor
		// body, so none of them is null here.
		btnResetList.setOnClickListener(resetClick);
		btnRandomizeList.setOnClickListener(randomizeClick);
		btnClearList.setOnClickListener(clearClick);
		btnPlus.setOnClickListener(plusClick);
		btnSubtract.setOnClickListener(subtractClick);
		btnDownloadType.setOnClickListener(downloadClick);
		btnLockAll.setOnClickListener(lockAllClick);
		btnLrc.setOnClickListener(lrcClick);
		
		boolean refilled = initPlaylist();
		refreshLockAll();
		// refreshDownload ends by calling refreshPlayList, so the list is captured again and the
		// new adapter is notified right after initPlaylist built it.
		refreshDownload();

		// Runs last, after the adapter and both buttons are built from the captured list. A list
		// that was empty was refilled by resetEmptyList, which has already played its first song.
		if (!refilled) {
			playListController.playFirstSong();
		}
	}
	
	/**
	 * Reloads the list and both buttons only when the panel changes to VISIBLE. GONE and INVISIBLE
	 * add nothing, and the super call always runs afterwards.
	 */
	@Override
	public void setVisibility(int visibility) {
		// Comparing with the current visibility means a repeated VISIBLE call neither rebuilds the
		// adapter nor logs another page view.
		if(super.getVisibility() != visibility){
			switch (visibility) {
			case View.VISIBLE:
				gaUtil.trackPageView("PlayListPanel");
				// The refilled result is ignored here. A list refilled on becoming visible does
				// not trigger playFirstSong, unlike the same case in the constructor.
				initPlaylist();
				refreshLockAll();
				refreshDownload();
				break;

			case View.GONE:
				break;
			}
		}
		// Runs after the reload, so the list and labels are already up to date when the panel
		// becomes visible.
		super.setVisibility(visibility);
	}
	
	/*****************************************************************************************
	 ******** *********initPlaylist, refreshPlayList, refreshDownload***********
	 *****************************************************************************************/
	private boolean initPlaylist() {
		// Captures the controller's list before any read below. A null or empty list is refilled
		// by resetEmptyList, so the size label shows the count after that refill. A fresh adapter
		// is set on every call, while refreshPlayList keeps the existing one. Returns whether the
		// list was refilled.
		playListController.captureList();
		boolean refilled = playListController.getList() == null || playListController.getList().size() == 0;
		if(refilled){
			playListController.resetEmptyList();
		}
		tvListSize.setText(Integer.toString(playListController.getList().size()));
		
		adapter = new PlayListAdapter(context, playlistAdapterCallBack);
		lvPlayList.setAdapter(adapter);
		// The empty hint follows the adapter's row count, not the size label. For example, 0 rows
		// shows the hint and 3 rows hide it.
		if(adapter.getCount() == 0){
			tvPlaylistEmpty.setVisibility(View.VISIBLE);
		}else{
			tvPlaylistEmpty.setVisibility(View.GONE);
		}
		return refilled;
	}
	
	/**
	 * Re-captures the list, updates the size label and notifies the existing adapter. It does not
	 * refill an empty list, so after a clear the label reads 0 and the hint shows. It expects
	 * getList to return a list after captureList.
	 */
	private void refreshPlayList()
	{
		playListController.captureList();
		tvListSize.setText(Integer.toString(playListController.getList().size()));
		
		// Notifying the current adapter redraws its rows in place, whereas initPlaylist swaps in a
		// new adapter.
		adapter.notifyDataSetChanged();
		if(adapter.getCount() == 0){
			tvPlaylistEmpty.setVisibility(View.VISIBLE);
		}else{
			tvPlaylistEmpty.setVisibility(View.GONE);
		}
	}
	
	/**
	 * A lock state of 1 means everything is locked and selects the lock drawable. Any other value
	 * selects the unlock drawable.
	 */
	private void refreshLockAll(){
		if(playListController.getAllLockState() == 1){
			btnLockAll.setBackgroundResource(R.drawable.pl_btn_lock_all);
		}else{
			btnLockAll.setBackgroundResource(R.drawable.pl_btn_unlock_all);
		}
	}
	
	/**
	 * Sets the button text for the auto or manual download type. An unknown type leaves the text
	 * unchanged. The list is then refreshed so its rows reflect the type.
	 */
	private void refreshDownload(){
		switch (playListController.getDownloadType()) {
		case PlayListController.DOWNLOAD_TYPE_AUTO:
			btnDownloadType.setText(R.string.pl_enum_download_type_auto);
			break;
		case PlayListController.DOWNLOAD_TYPE_MENUAL:
			btnDownloadType.setText(R.string.pl_enum_download_type_menual);
			break;
		default:
			break;
		}
		refreshPlayList();
	}

	/*****************************************************************************************
	 ********* Button On Click Listener***********
	 *****************************************************************************************/
	private View.OnClickListener lrcClick = new View.OnClickListener() {
		@Override
		public void onClick(View v) {
			lyricPanel.setVisibility(View.VISIBLE);
			gaUtil.trackEvent("PlayListPanel", "lrcClick", "", 0);
		}
	};
	
	private View.OnClickListener randomizeClick = new View.OnClickListener() {

		@Override
		public void onClick(View v) {
			// The message string becomes params[0], which the task publishes into its wait dialog.
			new RandomizeAsyncTask().execute(context.getString(R.string.pl_i_randomize));
			gaUtil.trackEvent("PlayListPanel", "randomizeClick", "", 0);
		}
	};
	
	/**
	 * There are three paths. An empty or null list resets at once, and a list that is not fully
	 * locked resets at once. A fully locked list (state 1) first asks for confirmation. The
	 * analytics label records which path was taken.
	 */
	private View.OnClickListener resetClick = new View.OnClickListener() {
		
		@Override
		public void onClick(View v) {
			// The task checks these same conditions again on its background thread, and the branch
			// it takes there decides which reset runs.
			if(playListController.getList() == null || playListController.getList().size() == 0){
				new ResetAsyncTask().execute(context.getString(R.string.pl_i_reset));
				gaUtil.trackEvent("PlayListPanel", "resetClick", "listEmpty", 0);
				return ;
			}
			
			if(playListController.getAllLockState() != 1){
				new ResetAsyncTask().execute(context.getString(R.string.pl_i_reset));	
				gaUtil.trackEvent("PlayListPanel", "resetClick", "", 0);
			}else{
				AlertDialog.Builder builder = new AlertDialog.Builder(context);
				builder.setTitle(R.string.pl_dlg_reset_lock_title);
				builder.setMessage(R.string.pl_dlg_reset_lock_message);
				builder.setPositiveButton(R.string.pl_dlg_reset_lock_positive, new DialogInterface.OnClickListener() {
					
					@Override
					public void onClick(DialogInterface dialog, int which) {
						new ResetAsyncTask().execute(context.getString(R.string.pl_i_reset));
						gaUtil.trackEvent("PlayListPanel", "resetClick", "allLock", 0);
					}
				});
				// The negative button has a null listener, so choosing it only dismisses the
				// dialog.
				builder.setNegativeButton(R.string.pl_dlg_reset_lock_negative, null);
				builder.show();
			}
		}
	};
	
	/**
	 * Clearing always asks for confirmation first; the task starts only from the positive button.
	 */
	private View.OnClickListener clearClick = new View.OnClickListener() {
		
		@Override
		public void onClick(View v) {
			AlertDialog.Builder builder = new AlertDialog.Builder(context);
			builder.setTitle(R.string.pl_dlg_clear_list_title);
			builder.setMessage(R.string.pl_dlg_clear_list_message);
			builder.setPositiveButton(R.string.pl_dlg_clear_list_positive, new DialogInterface.OnClickListener() {
				
				@Override
				public void onClick(DialogInterface dialog, int which) {
					new ClearAsyncTask().execute(context.getString(R.string.pl_i_clear));
					gaUtil.trackEvent("PlayListPanel", "clearClick", "", 0);
				}
			});
			builder.setNegativeButton(R.string.pl_dlg_clear_list_negative, null);
			builder.show();
		}
	};
	
	private View.OnClickListener plusClick = new View.OnClickListener() {
		
		@Override
		public void onClick(View v) {
			// The catch covers only starting the task and logging. The controller call runs later
			// on the background thread, outside this try.
			try{
				new PlusAsyncTask().execute(context.getString(R.string.pl_i_plus));
				gaUtil.trackEvent("PlayListPanel", "plusClick", "", 0);
			}catch (Exception e) {
				Log.e(tag, "plusClick" + e.getMessage());
			}
		}
	};
	
	private View.OnClickListener subtractClick = new View.OnClickListener() {
		
		@Override
		public void onClick(View v) {
			try{
				new SubstractAsyncTask().execute(context.getString(R.string.pl_i_subtract));
				gaUtil.trackEvent("PlayListPanel", "subtractClick", "", 0);
			}catch(Exception e){
				Log.e(tag, "deleteLast");
			}
		}
	};
	
	/**
	 * The message describes the opposite of the current state: state 1 shows the unlock text,
	 * anything else shows the lock text. The new state comes from the controller's lockAll, and
	 * the button is repainted when the task finishes.
	 */
	private View.OnClickListener lockAllClick = new View.OnClickListener() {
		
		@Override
		public void onClick(View v) {
			String msg;
			if(playListController.getAllLockState() == 1){
				msg = context.getString(R.string.pl_i_all_unrock);
			}else{
				msg = context.getString(R.string.pl_i_all_rock);
			}
			new ALLLockAsyncTask().execute(msg);
			
			gaUtil.trackEvent("PlayListPanel", "lockAllClick", "", 0);
		}
	};
	
	/**
	 * Switches between auto and manual download on the main thread, with no task or wait dialog.
	 * refreshDownload calls refreshPlayList again, so the list is refreshed twice.
	 */
	private View.OnClickListener downloadClick = new View.OnClickListener() {
		
		@Override
		public void onClick(View v) {

			// 0: automatic download, 1: manual download
			switch (playListController.getDownloadType()) {
			case PlayListController.DOWNLOAD_TYPE_AUTO:
				playListController.setDownloadType(PlayListController.DOWNLOAD_TYPE_MENUAL);
				break;
			case PlayListController.DOWNLOAD_TYPE_MENUAL:
				playListController.setDownloadType(PlayListController.DOWNLOAD_TYPE_AUTO);	
				// Only the switch to auto queues the whole list for download, and it does so
				// synchronously on the click.
				playListController.addListTodownloadList();
				break;
			default:
				// Any unrecognised type is set to manual, so the next click switches it to auto.
				playListController.setDownloadType(PlayListController.DOWNLOAD_TYPE_MENUAL);
				break;
			}
			
			refreshPlayList();
			refreshDownload();
		}
	};
	
	/*****************************************************************************************
	 ******** *********LyricReceiver***********
	 *****************************************************************************************/
	private class LyricReceiver extends BroadcastReceiver {

		@Override
		public void onReceive(Context context, Intent intent) {
			if (intent.getAction().equals("action_show_hide_lrc")) {
				boolean isLrcShow = intent.getBooleanExtra(
						"extra_show_hide_lrc", false);
				if (!isLrcShow) {
					PlayListPanel.this.unregister();
				} else {
					// Creates a new PlaylistReceiver and overwrites the field, so unregister later
					// targets this instance.
					PlayListPanel.this.registerPlaylistReceiver();
				}
			}
		}
	}
	
	/*****************************************************************************************
	 ******** *********BroadcastReceiver***********
	 *****************************************************************************************/
	private class PlaylistReceiver extends BroadcastReceiver {
		
		@Override
		public void onReceive(final Context context, Intent intent) {

			final String action = intent.getAction();

			if (action.equals("com.dalvelio.player.downservice.srvcompletedsong")) {
				//one song download complete
				refreshPlayList();
			}else if (action.equals("com.dalvelio.player.downservice.srvdeletecompeted")) {
				refreshPlayList();
			}else if (action.equals("com.dalvelio.player.downservice.srvallcompeleted")) {
				//all song download complete
				refreshPlayList();
			}else if (action.equals("com.dalvelio.player.downservice.srvcursong")) {
				refreshPlayList();
			}else if (action.equals("com.dalvelio.player.playerservice.srvstate")) {
				// A missing state extra stores -1. The switch below then reads the state back from
				// the controller.
				playListController.setPlayerState(intent.getIntExtra("com.dalvelio.player.playerservice.paramstate", -1));
				switch (playListController.getPlayerState()) {
				case PlayerService.STATE_PLAYBACK_COMPLETED:
				case PlayerService.STATE_ERROR:
					refreshPlayList();
					break;
				default:
					break;
				}
			}else 
			if(action.equals("con.ghli.player.view.playerpanel.broadcastnext")){
				// The next song is chosen in the background behind a wait dialog, and
				// NextAsyncTask decides whether the list needs a refresh.
				new NextAsyncTask().execute(context.getString(R.string.pl_i_next));
			}else if(action.equals("broadcast_cycle_type_change")){
				refreshPlayList();
			}else if("is_wifi_action".equals(action)){
				// FinishDialog appears only when wifi is off and storage is not mounted. If either
				// one is available, the list is refreshed instead. The same test follows for the
				// media event.
				if(!NetworkStateController.getInstance(context).isWifi() && !ExternalStorageStateController.getInstance(context).isMediaMounted()){
					new FinishDialog(context);
				}else{
					refreshPlayList();
				}
			}else if("is_media_mounted".equals(action)){
				if(!NetworkStateController.getInstance(context).isWifi() && !ExternalStorageStateController.getInstance(context).isMediaMounted()){
					new FinishDialog(context);
				}else{
					refreshPlayList();
				}
			}else if("play_download_completed_song_action".equals(action)){
				// Passes -1 to the adapter's selected index before the refresh, so the redrawn
				// rows are built with that value, and then repaints the lock-all button.
				adapter.setSelectedIndex(-1);
				refreshPlayList();
				refreshLockAll();
			}
		}
	}
	
	
	/*****************************************************************************************
	 ********* Register, unregister, unregister Lyric***********
	 *****************************************************************************************/
	private void registerLyricReceiver()
	{
		try{
			lyricReceiver = new LyricReceiver();
			IntentFilter intentFilter = new IntentFilter();
			intentFilter.addAction("action_show_hide_lrc");
			context.registerReceiver(lyricReceiver, intentFilter);
		}catch (Exception e) {
			Log.e(tag, "registerLyricReceiver:" + e.getMessage());
		}
	}
	
	/**
	 * First releases the lyric panel's song and other receivers, then this panel's lyric receiver.
	 * All three share one try, so a failure in any step is logged and the steps after it are
	 * skipped.
	 */
	public void unregisterLyric(){
		try{
			lyricPanel.unregisterSong();
			lyricPanel.unregister();
			if(lyricReceiver != null){
				context.unregisterReceiver(lyricReceiver);
			}
		}catch (Exception e) {
			Log.e(tag, "unregisterLyric:" + e.getMessage());
		}
	}

	/**
	 * Builds a new receiver on each call and stores it in the field that unregister releases.
	 */
	private void registerPlaylistReceiver() {
		try{
			playlistReceiver = new PlaylistReceiver();
			IntentFilter intentFilter = new IntentFilter();
			intentFilter.addAction("com.dalvelio.player.downservice.srvcompletedsong");
			intentFilter.addAction("com.dalvelio.player.downservice.srvcursong");
			intentFilter.addAction("com.dalvelio.player.downservice.srvdeletecompeted");
			intentFilter.addAction("com.dalvelio.player.downservice.srvallcompeleted");
			intentFilter.addAction("com.dalvelio.player.playerservice.srvstate");
			intentFilter.addAction("con.ghli.player.view.playerpanel.broadcastnext");
			intentFilter.addAction("broadcast_cycle_type_change");
			intentFilter.addAction("is_wifi_action");
			intentFilter.addAction("is_media_mounted");
			intentFilter.addAction("play_download_completed_song_action");

			context.registerReceiver(playlistReceiver, intentFilter);
		}catch (Exception e) {
			Log.e(tag, "registerPlaylistReceiver:" + e.getMessage());
		}
	}
	
	/**
	 * A null field is skipped. Unregistering a receiver that is not registered makes Android throw
	 * IllegalArgumentException, which is caught and logged here.
	 */
	public void unregister(){
		try{
			if(playlistReceiver != null){
				context.unregisterReceiver(playlistReceiver);
			}
		}catch (Exception e) {
			Log.e(tag, "unregister:" + e.getMessage());
		}
	}
	
/*****************************************************************************************
 ******** *********PlaylistAdapterCallBack***********
 *****************************************************************************************/
	private PlayListAdapter.PlaylistAdapterCallBack playlistAdapterCallBack = new PlayListAdapter.PlaylistAdapterCallBack() {
		
		@Override
		public void play(int location){
			try{
				// The song name fills the localized template. The position travels as a String
				// because the task's params are Strings, and doInBackground parses it back with
				// Integer.valueOf.
				String msg = String.format(context.getString(R.string.pl_i_play), playListController.getList().get(location).getSong().getName());
				new PlayAsyncTask().execute(msg, String.valueOf(location));
				gaUtil.trackEvent("PlayListPanel", "play", "", 0);
			}catch (Exception e) {
				Log.e(tag, "play:" + e.getMessage());
			}
		}
		
		@Override
		public void lock(int location) {
			try{
				String msg;
				// A row lock state of 1 means the song is locked, so the message is the unlock
				// text; any other value gives the lock text.
				if(playListController.getList().get(location).getPlayingItem().getLockState() == 1){
					msg = String.format(context.getString(R.string.pl_i_unlock), playListController.getList().get(location).getSong().getName());
				}else{
					msg = String.format(context.getString(R.string.pl_i_lock), playListController.getList().get(location).getSong().getName());
				}
				new LockAsyncTask().execute(msg, String.valueOf(location));
				gaUtil.trackEvent("PlayListPanel", "lock", "", 0);
			}catch (Exception e) {
				Log.e(tag, "lock:" + e.getMessage());
			}
		}
		
		@Override
		public void delete(int location) {
			try{
				String msg = String.format(context.getString(R.string.pl_i_delete), playListController.getList().get(location).getSong().getName());
				new DeleteAsyncTask().execute(msg, String.valueOf(location));
				gaUtil.trackEvent("PlayListPanel", "delete", "", 0);
			}catch (Exception e) {
				Log.e(tag, "delete:" + e.getMessage());
			}
		}
		
		@Override
		public void categorise(int location) {
			try{
				Song song = playListController.getList().get(location).getSong();
				// Opens the categorise dialog straight away on the main thread, with no task or
				// wait dialog.
				new CategoriseDialog(context, song, null);
				gaUtil.trackEvent("PlayListPanel", "categorise", "", 0);
			}catch (Exception e) {
				Log.e(tag, "categorise:" + e.getMessage());
			}
		}
		
		@Override
		public void addToDownloadList(int location) {
			try{
				String msg = String.format(context.getString(R.string.pl_i_add_to_download_list), playListController.getList().get(location).getSong().getName());
				new AddToDownloadListAsyncTask().execute(msg, String.valueOf(location));
				gaUtil.trackEvent("PlayListPanel", "addToDownloadList", "", 0);
			}catch (Exception e) {
				Log.e(tag, "addToDownloadList:" + e.getMessage());
			}
		}
	};
	
	/*****************************************************************************************
	*********AsyncTask*********
	*****************************************************************************************/
	class SubstractAsyncTask extends AsyncTask<String, String, Integer>{

		/**
		 * Every task below follows this pattern. onPreExecute shows a non-cancelable wait dialog.
		 * doInBackground publishes params[0] as the dialog text and then calls the controller.
		 * onPostExecute, on the main thread, refreshes the views and dismisses the dialog.
		 */
		Dialog dialog;
		TextView tvMessage;
		@Override
		protected void onPreExecute() {
			// A null root means the layout's own root becomes the dialog content; it is set on the
			// window below.
			RelativeLayout rl = (RelativeLayout) LayoutInflater.from(context).inflate(R.layout.dialot_util, null);
			GifView gfWaitting =(GifView) rl.findViewById(R.id.du_gv_waitting);
			gfWaitting.setGifImage(R.drawable.sp_gv_searching);
			gfWaitting.setGifImageType(GifView.GifImageType.COVER);
			tvMessage = (TextView) rl.findViewById(R.id.du_tv_message);
			
			dialog = new Dialog(context, R.style.NobackDialog);
			dialog.show();
			// Because the dialog cannot be cancelled, the back key does not close it, and dismiss
			// in onPostExecute is the only close shown here.
			dialog.setCancelable(false);
			dialog.getWindow().setContentView(rl);
			super.onPreExecute();
		}
		@Override
		protected Integer doInBackground(String... params) {
			// publishProgress delivers the message to onProgressUpdate on the main thread, so the
			// text appears while the controller works.
			publishProgress(params[0]);
			
			playListController.subtract();
			
			// The Integer result is unused; onPostExecute does not read it.
			return null;
		}
		@Override
		protected void onProgressUpdate(String... values) {
			tvMessage.setText(values[0]);
		}
		@Override
		protected void onPostExecute(Integer result) {
			refreshPlayList();
			refreshLockAll();
			// Jumps to the last row after removing a song. For example, 5 rows selects index 4.
			// With 0 rows there is no jump, which avoids setSelection(-1).
			if(lvPlayList.getCount() > 0){
				lvPlayList.setSelection(lvPlayList.getCount()-1);
			}
			dialog.dismiss();
		}
	}
	
	class PlusAsyncTask extends AsyncTask<String, String, Integer>{
		
		/**
		 * Same flow as the subtract task, but calls plus and then jumps to the last row, so 6 rows
		 * select index 5.
		 */
		Dialog dialog;
		TextView tvMessage;
		@Override
		protected void onPreExecute() {
			RelativeLayout rl = (RelativeLayout) LayoutInflater.from(context).inflate(R.layout.dialot_util, null);
			GifView gfWaitting =(GifView) rl.findViewById(R.id.du_gv_waitting);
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
			
			playListController.plus();
			
			return null;
		}
		@Override
		protected void onProgressUpdate(String... values) {
			tvMessage.setText(values[0]);
		}
		@Override
		protected void onPostExecute(Integer result) {
			refreshPlayList();
			refreshLockAll();
			if(lvPlayList.getCount() > 0){
				lvPlayList.setSelection(lvPlayList.getCount()-1);
			}
			dialog.dismiss();
		}
	}

	class NextAsyncTask extends AsyncTask<String, String, Integer>{
		
		/**
		 * Unlike the other tasks, its result comes from the controller's next call and decides
		 * whether the list is refreshed.
		 */
		Dialog dialog;
		TextView tvMessage;
		@Override
		protected void onPreExecute() {
			RelativeLayout rl = (RelativeLayout) LayoutInflater.from(context).inflate(R.layout.dialot_util, null);
			GifView gfWaitting =(GifView) rl.findViewById(R.id.du_gv_waitting);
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
			return playListController.next();
		}
		@Override
		protected void onProgressUpdate(String... values) {
			tvMessage.setText(values[0]);
		}
		@Override
		protected void onPostExecute(Integer result) {
			// A result of 0 leaves the rows as they are; any other value refreshes them. The
			// dialog is dismissed either way.
			if(result != 0){
				refreshPlayList();
			}
			dialog.dismiss();
		}
	}
	
	class ClearAsyncTask extends AsyncTask<String, String, Integer>{
		
		/**
		 * Clears the list. Because refreshPlayList does not refill, the panel then shows a count
		 * of 0 and the empty hint.
		 */
		Dialog dialog;
		TextView tvMessage;
		@Override
		protected void onPreExecute() {
			RelativeLayout rl = (RelativeLayout) LayoutInflater.from(context).inflate(R.layout.dialot_util, null);
			GifView gfWaitting =(GifView) rl.findViewById(R.id.du_gv_waitting);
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

			playListController.clearList();
			
			return null;
		}
		@Override
		protected void onProgressUpdate(String... values) {
			tvMessage.setText(values[0]);
		}
		@Override
		protected void onPostExecute(Integer result) {
			refreshPlayList();
			refreshLockAll();
			dialog.dismiss();
		}
	}
	
	class RandomizeAsyncTask extends AsyncTask<String, String, Integer>{
		
		/**
		 * Reorders the list in the background, then refreshes the rows and the lock-all button.
		 */
		Dialog dialog;
		TextView tvMessage;
		@Override
		protected void onPreExecute() {
			RelativeLayout rl = (RelativeLayout) LayoutInflater.from(context).inflate(R.layout.dialot_util, null);
			GifView gfWaitting =(GifView) rl.findViewById(R.id.du_gv_waitting);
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
			
			playListController.randomizeList();
			
			return null;
		}
		@Override
		protected void onProgressUpdate(String... values) {
			tvMessage.setText(values[0]);
		}
		@Override
		protected void onPostExecute(Integer result) {
			refreshPlayList();
			refreshLockAll();
			dialog.dismiss();
		}
	}
	
	class ResetAsyncTask extends AsyncTask<String, String, Integer>{
		
		/**
		 * The reset is chosen again on the background thread from the list's current state, not
		 * from the state seen at the click.
		 */
		Dialog dialog;
		TextView tvMessage;
		@Override
		protected void onPreExecute() {
			RelativeLayout rl = (RelativeLayout) LayoutInflater.from(context).inflate(R.layout.dialot_util, null);
			GifView gfWaitting =(GifView) rl.findViewById(R.id.du_gv_waitting);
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
			
			// A null or empty list is refilled. Otherwise a lock state of 1 runs the all-locked
			// reset and any other value runs the unlocked reset.
			if(playListController.getList() == null || playListController.getList().size() == 0){
				playListController.resetEmptyList();
			}else{
				if(playListController.getAllLockState() == 1){
					playListController.resetALlLockList();
				}else{
					playListController.resetUnlockList();
				}
			}
			
			return null;
		}
		@Override
		protected void onProgressUpdate(String... values) {
			tvMessage.setText(values[0]);
		}
		@Override
		protected void onPostExecute(Integer result) {
			refreshPlayList();
			refreshLockAll();
			dialog.dismiss();
		}
	}
	
	class DeleteAsyncTask extends AsyncTask<String, String, Integer>{
		
		/**
		 * Deletes the song at the position passed in params[1]. For example, "3" is parsed to 3
		 * and passed to delete.
		 */
		Dialog dialog;
		TextView tvMessage;
		@Override
		protected void onPreExecute() {
			RelativeLayout rl = (RelativeLayout) LayoutInflater.from(context).inflate(R.layout.dialot_util, null);
			GifView gfWaitting =(GifView) rl.findViewById(R.id.du_gv_waitting);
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
			
			playListController.delete(location);
			
			return null;
		}

		@Override
		protected void onProgressUpdate(String... values) {
			tvMessage.setText(values[0]);
		}
		@Override
		protected void onPostExecute(Integer result) {
			refreshPlayList();
			refreshLockAll();
			dialog.dismiss();
		}
	}
	
	class LockAsyncTask extends AsyncTask<String, String, Integer>{
		
		/**
		 * Applies the row lock at the parsed position. The message was already chosen from the
		 * row's state before the task started.
		 */
		Dialog dialog;
		TextView tvMessage;
		@Override
		protected void onPreExecute() {
			RelativeLayout rl = (RelativeLayout) LayoutInflater.from(context).inflate(R.layout.dialot_util, null);
			GifView gfWaitting =(GifView) rl.findViewById(R.id.du_gv_waitting);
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
			
			playListController.lock(location);
			
			return null;
		}

		@Override
		protected void onProgressUpdate(String... values) {
			tvMessage.setText(values[0]);
		}
		@Override
		protected void onPostExecute(Integer result) {
			refreshPlayList();
			refreshLockAll();
			dialog.dismiss();
		}
	}
	
	class ALLLockAsyncTask extends AsyncTask<String, String, Integer>{
		
		/**
		 * Applies the controller's lockAll, then repaints the lock button before refreshing the
		 * rows.
		 */
		Dialog dialog;
		TextView tvMessage;
		@Override
		protected void onPreExecute() {
			RelativeLayout rl = (RelativeLayout) LayoutInflater.from(context).inflate(R.layout.dialot_util, null);
			GifView gfWaitting =(GifView) rl.findViewById(R.id.du_gv_waitting);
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
			
			playListController.lockAll();
			
			return null;
		}
		@Override
		protected void onProgressUpdate(String... values) {
			tvMessage.setText(values[0]);
		}
		@Override
		protected void onPostExecute(Integer result) {
			refreshLockAll();
			refreshPlayList();
			dialog.dismiss();
		}
	}
	
	class AddToDownloadListAsyncTask extends AsyncTask<String, String, Integer>{
		
		/**
		 * Queues one song by position, then refreshes only the rows; the lock-all button is left
		 * unchanged.
		 */
		Dialog dialog;
		TextView tvMessage;
		@Override
		protected void onPreExecute() {
			RelativeLayout rl = (RelativeLayout) LayoutInflater.from(context).inflate(R.layout.dialot_util, null);
			GifView gfWaitting =(GifView)rl.findViewById(R.id.du_gv_waitting);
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
			
			playListController.addSongToDownloadList(location);
			
			return null;
		}
		@Override
		protected void onProgressUpdate(String... values) {
			tvMessage.setText(values[0]);
		}
		@Override
		protected void onPostExecute(Integer result) {
			refreshPlayList();
			dialog.dismiss();
		}
	}
	
	class PlayAsyncTask extends AsyncTask<String, String, Integer>{
		
		/**
		 * Plays the song at the parsed position, then refreshes the rows and the lock-all button.
		 */
		Dialog dialog;
		TextView tvMessage;
		@Override
		protected void onPreExecute() {
			RelativeLayout rl = (RelativeLayout) LayoutInflater.from(context).inflate(R.layout.dialot_util, null);
			GifView gfWaitting =(GifView) rl.findViewById(R.id.du_gv_waitting);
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
			
			playListController.play(location);
			
			return null;
		}
		@Override
		protected void onProgressUpdate(String... values) {
			tvMessage.setText(values[0]);
		}
		@Override
		protected void onPostExecute(Integer result) {
			refreshPlayList();
			refreshLockAll();
			// After playing, the list scrolls to row 0 rather than to the played row, as long as
			// it has any rows.
			if(lvPlayList.getCount() > 0){
				lvPlayList.setSelection(0);
			}
			dialog.dismiss();
		}
	}
}
