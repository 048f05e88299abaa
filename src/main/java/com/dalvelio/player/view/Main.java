/*
 * Runs the player's main screen: a background loading step prepares services, storage and the
 * fixed views, then the screen lays out the player, ad and navigation bars and shows one content
 * panel between them. onCreate either starts LoadingAsyncTask at once or first opens Settings and
 * starts it only when Settings returns OK. LoadingAsyncTask registers MainReceiver, starts the
 * download and player services, scans storage and fetches songs once, builds the bars and reports
 * each stage on the loading screen. After it completes, init places the bars and showView creates
 * panels lazily. Broadcasts to MainReceiver switch panels, open the download dialog or end the
 * process.
 */
package com.dalvelio.player.view;

import android.app.Activity;
import android.app.Dialog;
import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.content.pm.ActivityInfo;
import android.graphics.Color;
import android.os.AsyncTask;
import android.os.Bundle;
import android.util.Log;
import android.view.KeyEvent;
import android.view.LayoutInflater;
import android.view.Menu;
import android.view.MenuItem;
import android.view.View;
import android.view.ViewGroup;
import android.view.Window;
import android.widget.Button;
import android.widget.RelativeLayout;
import android.widget.RelativeLayout.LayoutParams;
import android.widget.TextView;
import android.widget.Toast;

import com.aiwan.AdListener;
import com.aiwan.AdManager;
import com.aiwan.AdView;
import com.ant.liao.GifView;
import com.dalvelio.player.R;
import com.dalvelio.player.controller.ExternalStorageStateController;
import com.dalvelio.player.controller.LoadingController;
import com.dalvelio.player.controller.MainController;
import com.dalvelio.player.controller.NetworkStateController;
import com.dalvelio.player.controller.PlayerService;
import com.dalvelio.player.controller.download.DownloadService;
import com.dalvelio.player.utils.AutoUpdate;
import com.dalvelio.player.utils.GaUtil;
import com.dalvelio.player.utils.ToastUtil;
import com.dalvelio.player.utils.ToolUtil;
import com.dalvelio.player.view.categorise.CategorisePanel;
import com.dalvelio.player.view.download.DownloadWaitingDialog;

public class Main extends Activity implements AdListener {
	/**
	 * 退出
	 */
	public static final String FINISH_ACTION = "finish_action";
	public static final String CHENESE_HOT_KEY = "chenese_hot_key";
	/**
	 * 已初始化设置返回
	 */
	private static final int INITED_SETTING_REQUEST_CODE = 0;
	/**
	 * 设置返回
	 */
	private static final int SETTING_REQUEST_CODE = 12;
	/**
	 * 查看本地音乐
	 */
	private static final int PROGRESS_CHECK_LOCAL_MUSIC = 2;
	/**
	 * 扫描本地音乐
	 */
	private static final int PROGRESS_SCAN_LOCAL_MUSIC = 3;
	/**
	 * 网络抓取音乐
	 */
	private static final int PROGRESS_CAPTURE_SONGS_FROMNET = 4;
	/**
	 * 网络是否可用
	 */
	private static final int PROGRESS_IS_WIFI = 5;
	/**
	 * 媒体挂载是否可用
	 */
	private static final int PROGRESS_IS_MEDIA_MOUNTED = 6;
	/**
	 * 初始化列表
	 */
	private static final int PROGRESS_INIT_PLAYLIST = 7;
	/**
	 * 开启服务
	 */
	private static final int PROGRESS_START_SERVICES = 9;
	/**
	 * 初始化广告
	 */
	private static final int PROGRESS_INIT_AD = 10;
	/**
	 * 完成广告
	 */
	private static final int PROGRESS_COMPLETED_AD = 11;
	/**
	 * 检查自动更新
	 */
	private static final int PROGRESS_CHECK_AUTOUPDATE = 12;
	/**
	 * 自动更新
	 */
	private static final int PROGRESS_AUTOUPDATE = 13;
	/**
	 * 完成
	 */
	private static final int RESULT_COMPLETED = 0;
	/**
	 * 网络不通或无媒体存储卡
	 */
	private static final int RESULT_WIFI_DISABLE_EITHER_MEDIA = -1;
	/**
	 * 标签
	 */
	private static final String tag = "Main";
	/**
	 * 退出
	 */
	private static final int MENU_ITEM_EXIT = 0;
	/**
	 * 关于
	 */
	private static final int MENU_ITEM_ABOUT_ME = 1;
	/**
	 * 设置
	 */
	private static final int MENU_ITEM_SETTING = 2;
	/**
	 * 播放列表标签
	 */
	public static final String TAB_TAG_PLAYLIST_PANEL = "tab_tag_playlist_panel";
	/**
	 * 分类标签
	 */
	public static final String TAB_TAG_CATEGORISE_PANEL = "tab_tag_categorise_panel";
	/**
	 * 搜索标签
	 */
	public static final String TAB_TAG_SEARCH_PANEL = "tab_tag_search_panel";
	/**
	 * 统计标签
	 */
	public static final String TAB_TAG_STATISTIC_PANEL = "tab_tag_statistic_panel";
	/**
	 * 主控制器
	 */
	private MainController mainController;
	/**
	 * Time of the last back press that only showed the warning toast; starting at 0 means the
	 * first press can never fall inside the 2000 ms exit window.
	 */
	private long backTimeMillis = 0;
	private RelativeLayout rlMain;
	private RelativeLayout rlLoading;
	private PlayerPanel playerPanel;
	/**
	 * Holder for the ad banner, created in createViews with id 2 so content panels can be placed
	 * BELOW it; it stays empty unless the ad step runs.
	 */
	private RelativeLayout rlAd;
	private CategorisePanel categorisePanel;
	private PlayListPanel playListPanel;
	private SearchPanel searchPanel;
	private StatisticPanel statisticPanel;
	private NavigationPanel navigationPanel;
	private AdView adView;
	/**
	 * Stays null until loading reaches the page-view step, so the exit path checks it before
	 * calling stop.
	 */
	private GaUtil gaUtil;
	private LoadingController loadingController;
	/**
	 * Status line on the loading screen, found in onPreExecute and rewritten by each progress
	 * code.
	 */
	private TextView tvInfo;
	private Button btnFinish;
	private TextView tvVersionName;

	/**
	 * Loading sequence run once per start; progress codes are sent from the worker thread and
	 * turned into UI changes in onProgressUpdate, and the Integer result chooses between init and
	 * the failure message.
	 */
	class LoadingAsyncTask extends AsyncTask<String,Integer,Integer>{

		@Override
		protected Integer doInBackground(String... params) {
			// The receiver is registered before any check, so exit and panel broadcasts are heard
			// even when the storage and network check later fails.
			publishProgress(PROGRESS_START_SERVICES);
			//注册控件变化接收器，也就是开启广播接收
			registerMainReceiver();
			startService(new Intent(Main.this,DownloadService.class));
			startService(new Intent(Main.this,PlayerService.class));
			publishProgress(PROGRESS_IS_WIFI);
			//获取一下网络状态
			networkStateController = NetworkStateController.getInstance(getApplicationContext());
			publishProgress(PROGRESS_IS_MEDIA_MOUNTED);
			//获取外部存储状态的控制器
			externalStorageStateController = ExternalStorageStateController.getInstance(getApplicationContext());
			// Loading continues if either the card is mounted or wifi is up; only when both are
			// missing does it end with RESULT_WIFI_DISABLE_EITHER_MEDIA.
			if (externalStorageStateController.isMediaMounted() || networkStateController.isWifi()) {
				// The one-time scan and fetch run only while the setting is not yet marked inited;
				// setting it true afterwards makes later launches skip straight to building views.
				if (!loadingController.isSettingInited()) {
					if (externalStorageStateController.isMediaMounted()) {
						publishProgress(PROGRESS_SCAN_LOCAL_MUSIC);
						loadingController.checkLocalMusic();
						// Scans twice: first the configured media library path, then the app's own
						// folder on the card.
						loadingController.scanLocalMusic(loadingController.getMediaLib());
						loadingController.scanLocalMusic("/sdcard/7gplayer/");
					}
					publishProgress(PROGRESS_CAPTURE_SONGS_FROMNET);
					loadingController.cattureInitSongsFromNet();
					loadingController.setSettingInited(true);
				}
				publishProgress(PROGRESS_INIT_PLAYLIST);
				// createViews must run before PROGRESS_COMPLETED_AD is published, because that
				// progress step adds the AdView into rlAd.
				createViews();
				gaUtil = GaUtil.getInstance(getApplicationContext());
				gaUtil.trackPageView(tag);
				publishProgress(PROGRESS_INIT_AD);
				if(mainController.isShowAd()){
					publishProgress(PROGRESS_COMPLETED_AD);
				}
				publishProgress(PROGRESS_CHECK_AUTOUPDATE);
				// autoUpdate is assigned here before PROGRESS_AUTOUPDATE is published, since
				// onProgressUpdate reads this field to show the dialog.
				autoUpdate = new AutoUpdate(Main.this);
				if(autoUpdate.check()){
					publishProgress(PROGRESS_AUTOUPDATE);
				}
				return RESULT_COMPLETED;
			} else {
				return RESULT_WIFI_DISABLE_EITHER_MEDIA;
			}
		}
		
		@Override
		protected void onCancelled() {
			super.onCancelled();
		}
		

		@Override
		protected void onPostExecute(Integer result) {
			super.onPostExecute(result);
			switch (result) {
			case RESULT_COMPLETED:
				rlLoading.setVisibility(View.GONE);
				init();
				break;
			case RESULT_WIFI_DISABLE_EITHER_MEDIA:
				tvInfo.setText(R.string.l_w_sdcard_and_wifi_disable);
				btnFinish.setVisibility(View.VISIBLE);
				btnFinish.setOnClickListener(finishClick);
				break;
			default:
				break;
			}
		}

		@Override
		protected void onPreExecute() {
			rlLoading = (RelativeLayout) findViewById(R.id.l_rl);
			tvInfo = (TextView) findViewById(R.id.l_tv_info);
			tvVersionName = (TextView) findViewById(R.id.l_tv_app_version);
			tvVersionName.setText(ToolUtil.getVersionName(Main.this));
			btnFinish = (Button) findViewById(R.id.l_btn_finish);
			btnFinish.setVisibility(View.GONE);
		}
		
		@Override
		protected void onProgressUpdate(Integer... values) {
			switch (values[0]) {
			case PROGRESS_SCAN_LOCAL_MUSIC:
				tvInfo.setText(R.string.l_tv_info_scan_local_music);
				break;
			case PROGRESS_CAPTURE_SONGS_FROMNET:
				tvInfo.setText(R.string.l_tv_info_capture_songs_from_net);
				break;
			case PROGRESS_IS_WIFI:
				tvInfo.setText(R.string.l_tv_info_is_wifi);
				break;
			case PROGRESS_IS_MEDIA_MOUNTED:
				tvInfo.setText(R.string.l_tv_info_is_media_mounted);
				break;
			case PROGRESS_INIT_PLAYLIST:
				tvInfo.setText(R.string.l_tv_info_init_playlist);
				break;
			case PROGRESS_START_SERVICES:
				tvInfo.setText(R.string.l_tv_info_start_services);
				break;
			case PROGRESS_INIT_AD:
				tvInfo.setText(R.string.l_tv_info_init_ad);
				break;
			case PROGRESS_COMPLETED_AD:
				// Ad setup happens here rather than in doInBackground so the new AdView is created
				// and attached on the UI thread; Main is its listener, and the callbacks below
				// only log.
				rlAd.setVisibility(View.VISIBLE);
				AdManager.initAd(Main.this,
						"YOUR_AD_APP_ID",
						"YOUR_AD_APP_SECRET",
						"7gplayer",
						Color.BLUE, Color.TRANSPARENT, Color.BLACK, "0.99beta",
						false);
				adView = new AdView(Main.this);
				adView.setAdListener(Main.this);
				ViewGroup.LayoutParams lps = new ViewGroup.LayoutParams(
						ViewGroup.LayoutParams.FILL_PARENT, ViewGroup.LayoutParams.WRAP_CONTENT);
				rlAd.addView(adView, lps);
				break;
			case PROGRESS_CHECK_AUTOUPDATE:
				tvInfo.setText(R.string.l_tv_info_check_autoupdate);
				break;
			case PROGRESS_AUTOUPDATE:
				autoUpdate.showUpdateDialog();
				break;
			default:
				break;
			}
		}
	}

	@Override
	public void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		requestWindowFeature(Window.FEATURE_NO_TITLE);
		this.setRequestedOrientation(ActivityInfo.SCREEN_ORIENTATION_NOSENSOR);
		// 获取主控制器的实例
		mainController = MainController.getInstance(Main.this);
		setContentView(R.layout.main);
		loadingController = LoadingController.getInstance(Main.this);
		
		// With settings done, loading starts now; otherwise Settings opens with params_is_first
		// set and loading waits for onActivityResult under INITED_SETTING_REQUEST_CODE.
		if(loadingController.isSettingInited()){
			new LoadingAsyncTask().execute();
		}else{
			Intent intent = new Intent();
			intent.setClass(Main.this, Settings.class);
			intent.putExtra("params_is_first", true);
			startActivityForResult(intent,INITED_SETTING_REQUEST_CODE);
		}
	}

	/* (non-Javadoc)
	 * @see android.app.Activity#onActivityResult(int, int, android.content.Intent)
	 */
	@Override
	protected void onActivityResult(int requestCode, int resultCode, Intent data) {
		Log.v(tag, requestCode + "");
		switch (requestCode) {
		case SETTING_REQUEST_CODE:
			if (resultCode == RESULT_OK) {
				new ScanMediaLibAsyncTask().execute(getString(R.string.m_i_scan_media_lib));
			}

			break;
		case INITED_SETTING_REQUEST_CODE:
			if(resultCode==RESULT_OK){
				new LoadingAsyncTask().execute();
			}
		default:
			break;
		}
	};
	/**
	 * Rescan shown behind a dialog that cannot be dismissed; params[0] is the message text shown
	 * while scanning.
	 */
	class ScanMediaLibAsyncTask extends AsyncTask<String, String, Integer>{

		TextView tvMessage;
		Dialog dialog;
		@Override
		protected Integer doInBackground(String... params) {
			publishProgress(params[0]);
			// Reads the controller set during loading; when no card is mounted, nothing is scanned
			// and the dialog simply closes.
			if(externalStorageStateController.isMediaMounted()){
				loadingController.checkLocalMusic();
				loadingController.scanLocalMusic(loadingController.getMediaLib());
				loadingController.scanLocalMusic("/sdcard/7gplayer/");
			}
			return null;
		}

		@Override
		protected void onPostExecute(Integer result) {
			super.onPostExecute(result);
			// Only a visible categorise panel is refreshed at once, since a panel that is not
			// showing can be refreshed when it is shown again.
			if(mainController.getShowingIndex()==MainController.SHOW_INDEX_CATEGORISE_PANEL){
				categorisePanel.refreshCategories();
				categorisePanel.refreshAuthors();
				categorisePanel.refreshCategoryDetails();
			}
			dialog.dismiss();
		}

		@Override
		protected void onProgressUpdate(String... values) {
			tvMessage.setText(values[0]);
		}

		@Override
		protected void onPreExecute() {
			// Builds the dialog content by hand: an animated waiting image plus the message view
			// that onProgressUpdate fills in.
			RelativeLayout rl = (RelativeLayout) LayoutInflater.from(Main.this).inflate(R.layout.dialot_util, null);
			GifView gfWaitting = (GifView) rl.findViewById(R.id.du_gv_waitting);
			gfWaitting.setGifImage(R.drawable.sp_gv_searching);
			gfWaitting.setGifImageType(GifView.GifImageType.COVER);
			tvMessage = (TextView) rl.findViewById(R.id.du_tv_message);
			
			dialog = new Dialog(Main.this,R.style.NobackDialog);
			dialog.show();
			// Set after show so the scan cannot be interrupted; only onPostExecute dismisses it.
			dialog.setCancelable(false);
			dialog.getWindow().setContentView(rl);
			super.onPreExecute();
		}

		
		
	}

	@Override
	protected void onDestroy() {
		if (playerPanel != null) {
			playerPanel.unregister();
		}
		if (playListPanel != null) {
			playListPanel.unregisterLyric();
			playListPanel.unregister();
		}
		if (categorisePanel != null) {
			categorisePanel.unregister();
		}
		if (searchPanel != null) {
			searchPanel.unregister();
		}
		if (statisticPanel != null) {
			statisticPanel.unregister();
		}
		NetworkStateController.getInstance(getApplicationContext()).unregister();
		ExternalStorageStateController.getInstance(Main.this).unregister();
		unregister();
		super.onDestroy();
	}
	
	@Override
	protected void onStart() {
		super.onStart();
		PlayerService.isPlayBackground = false;
		Intent intent = new Intent("com.dalvelio.player.playerservice.cmdnotify");
		sendBroadcast(intent);
		// Storage and wifi are checked separately, so with both missing two toasts appear.
		if(!ExternalStorageStateController.getInstance(Main.this).isMediaMounted()){
			ToastUtil.makeText(Main.this, R.string.m_i_sdcard_disable_message, Toast.LENGTH_LONG).show();
		}
		if(!NetworkStateController.getInstance(getApplicationContext()).isWifi()){
			ToastUtil.makeText(Main.this, R.string.m_i_wifi_disable_message, Toast.LENGTH_LONG).show();
		}
	}

	@Override
	protected void onStop() {
		super.onStop();
		PlayerService.isPlayBackground = true;
		Intent intent = new Intent("com.dalvelio.player.playerservice.cmdnotify");
		sendBroadcast(intent);
	}

	/**
	 * Ids 1, 2 and 3 let RelativeLayout rules refer to these views: rlAd sits BELOW the player
	 * panel, and content panels sit between rlAd and the navigation panel.
	 */
	private void createViews() {
		rlMain = (RelativeLayout) findViewById(R.id.mn_rl_main);
		playerPanel = new PlayerPanel(Main.this, null);
		playerPanel.setId(1);
		rlAd = new RelativeLayout(Main.this);
		rlAd.setId(2);
		navigationPanel = new NavigationPanel(Main.this, null);
		navigationPanel.setId(3);
	}

	/**
	 * Order matters: the player panel is aligned to the top and rlAd is placed below it by id, the
	 * navigation panel goes to the bottom, and only then can showView anchor the playlist between
	 * them.
	 */
	private void init() {

		RelativeLayout.LayoutParams lps = new RelativeLayout.LayoutParams(
				LayoutParams.FILL_PARENT, LayoutParams.WRAP_CONTENT);
		lps.addRule(RelativeLayout.ALIGN_PARENT_TOP);
		rlMain.addView(playerPanel, rlMain.getChildCount(), lps);
		
		LayoutParams lpsAd = new LayoutParams(LayoutParams.FILL_PARENT, LayoutParams.WRAP_CONTENT);
		lpsAd.addRule(RelativeLayout.BELOW, playerPanel.getId());
		rlMain.addView(rlAd, rlMain.getChildCount(), lpsAd);
		
		lps = new RelativeLayout.LayoutParams(LayoutParams.FILL_PARENT,
				LayoutParams.WRAP_CONTENT);
		lps.addRule(RelativeLayout.ALIGN_PARENT_BOTTOM);
		rlMain.addView(navigationPanel, rlMain.getChildCount(), lps);

		showView(MainController.SHOW_INDEX_PLAYLIST);
		
		// Song capture runs on a separate thread so init returns without waiting on the network.
		Thread thread = new CaptureSongFromNetThread();
		thread.start();

	}
	private class CaptureSongFromNetThread extends Thread{

		@Override
		public void run() {
			super.run();
			// Stricter than the loading gate: it needs both a mounted card and wifi, so with
			// either missing nothing is fetched.
			if(ExternalStorageStateController.getInstance(getApplicationContext()).isMediaMounted()&&NetworkStateController.getInstance(getApplicationContext()).isWifi()){
				LoadingController.getInstance(getApplicationContext()).captureSongsFromNet();
			}
		}
		
		
	}
	
	/**
	 * Hides every panel that exists, creates the requested one on first use, shows it and records
	 * the index in both the navigation panel and the controller; an unknown index leaves every
	 * panel hidden but is still recorded.
	 */
	private void showView(int index) {
		try {
			if(playListPanel!=null&&playListPanel.getVisibility()==View.VISIBLE){
				playListPanel.setVisibility(View.GONE);
			}
			if (categorisePanel!=null&&categorisePanel.getVisibility() == View.VISIBLE) {
				categorisePanel.setVisibility(View.GONE);
			}
			if (searchPanel!=null&&searchPanel.getVisibility() == View.VISIBLE) {
				searchPanel.setVisibility(View.GONE);
			}
			if (statisticPanel!=null&&statisticPanel.getVisibility() == View.VISIBLE) {
				statisticPanel.setVisibility(View.GONE);
			}
		} catch (Exception e) {
			Log.e(tag, "setVisibility:" + e.getMessage());
		}
		Log.v(tag, "rlAd.getId():" + rlAd.getId());
		Log.v(tag, "navigationPanel.getId():" + navigationPanel.getId());
		switch (index) {
		case MainController.SHOW_INDEX_PLAYLIST:
			if(playListPanel==null){
				playListPanel = new PlayListPanel(this, null);
				// Height 0 with BELOW rlAd and ABOVE the navigation panel makes the panel fill
				// exactly the gap between them, minus the bottom margin.
				RelativeLayout.LayoutParams lppl = new RelativeLayout.LayoutParams(LayoutParams.FILL_PARENT,
				0);
				lppl.addRule(RelativeLayout.BELOW,rlAd.getId());
				lppl.addRule(RelativeLayout.ABOVE,navigationPanel.getId());
				lppl.setMargins(0, 0, 0, (int)getResources().getDimension(R.dimen.content_margin_bottom));
				// Inserting at child index 0 puts the panel first in drawing order, beneath the
				// player, ad and navigation bars.
				rlMain.addView(playListPanel, 0,lppl);
			}

			playListPanel.setVisibility(View.VISIBLE);
			break;
		case MainController.SHOW_INDEX_CATEGORISE_PANEL:
			if(categorisePanel==null){
				Log.v(tag,"main:1:"+System.currentTimeMillis());
				categorisePanel = new CategorisePanel(this, null);
				Log.v(tag,"main:2:"+System.currentTimeMillis());
				LayoutParams lpcp = new RelativeLayout.LayoutParams(LayoutParams.FILL_PARENT,
						0);
				lpcp.addRule(RelativeLayout.BELOW,rlAd.getId());
				lpcp.addRule(RelativeLayout.ABOVE,navigationPanel.getId());
				lpcp.setMargins(0, 0, 0, (int)getResources().getDimension(R.dimen.content_margin_bottom));
				rlMain.addView(categorisePanel, 0, lpcp);	
				Log.v(tag,"main:3:"+System.currentTimeMillis());
			}

			categorisePanel.setVisibility(View.VISIBLE);
			break;
		case MainController.SHOW_INDEX_SEARCH_PANEL:
			if(searchPanel==null){
				searchPanel = new SearchPanel(this, null);
				LayoutParams lpsp = new RelativeLayout.LayoutParams(LayoutParams.FILL_PARENT,
						0);
				lpsp.addRule(RelativeLayout.BELOW,rlAd.getId());
				lpsp.addRule(RelativeLayout.ABOVE,navigationPanel.getId());
				lpsp.setMargins(0, 0, 0, (int)getResources().getDimension(R.dimen.content_margin_bottom));
				rlMain.addView(searchPanel, 0, lpsp);
			}
			searchPanel.setVisibility(View.VISIBLE);
			break;
		case MainController.SHOW_INDEX_STATISTIC_PANEL:
			if(statisticPanel==null){
				statisticPanel = new StatisticPanel(this, null);
				LayoutParams lpst = new RelativeLayout.LayoutParams(LayoutParams.FILL_PARENT,
						0);
				lpst.addRule(RelativeLayout.BELOW,rlAd.getId());
				lpst.addRule(RelativeLayout.ABOVE,navigationPanel.getId());
				lpst.setMargins(0, 0, 0, (int)getResources().getDimension(R.dimen.content_margin_bottom));
				rlMain.addView(statisticPanel, 0, lpst);
			}

			statisticPanel.setVisibility(View.VISIBLE);
			break;
		default:
			break;
		}
		navigationPanel.setShowingIndex(index);
		mainController.setShowingIndex(index);
	}
	
	public class MainReceiver extends BroadcastReceiver{

		@Override
		public void onReceive(Context context, Intent intent) {
			String action = intent.getAction();
			if(action.equals("com.dalvelio.player.downservice.srvcurrentdownload")){
				// The flag keeps repeated download broadcasts from stacking several waiting
				// dialogs.
				if(!DownloadWaitingDialog.isWaittingDialogOpen){
					new DownloadWaitingDialog(Main.this);
				}
			}else if(action.equals("con.ghli.player.view.navigationpanel.broadcastshowingindex")){
				int index = intent.getIntExtra("con.ghli.player.view.navigationpanel.paramshowingindex", MainController.SHOW_INDEX_PLAYLIST);
				Log.v(tag, "BROADCAST_SHOWING_INDEX:"+index);
				if(mainController.getShowingIndex()!=index){
					showView(index);
				}
			}else if(Main.FINISH_ACTION.equals(action)){
				try {
					//结束
					finish();
					//停止Ga (not yet made when loading ended early)
					if (gaUtil != null)
						gaUtil.stop();
					//结束进程
					android.os.Process.killProcess(android.os.Process.myPid());
				} catch (Exception e) {
					e.printStackTrace();
				}
			}
		}
		
	}
	private MainReceiver mainReceiver;
	/**
	 * 广播接收，在此段中接收非限于播放器要使用的变化
	 */
	private void registerMainReceiver() {
		//注册该接收器
		mainReceiver = new MainReceiver();
		IntentFilter intentFilter = new IntentFilter();
		intentFilter.addAction("com.dalvelio.player.downservice.srvcurrentdownload");
		intentFilter.addAction("con.ghli.player.view.navigationpanel.broadcastshowingindex");
		intentFilter.addAction(Main.FINISH_ACTION);
		// Like the services' command receivers, it hears only this app, so no other app can end it.
		ToolUtil.registerAppReceiver(this, mainReceiver, intentFilter);
	}
	
	/**
	 * Skips the call when loading never registered the receiver; any exception from a repeated
	 * unregister is logged instead of thrown.
	 */
	private void unregister() {
		try {
			if(mainReceiver!=null){
				unregisterReceiver(mainReceiver);	
			}
		} catch (Exception e) {
			Log.e(tag,"unregister:"+e.getMessage());
		}
	}

	@Override
	public boolean onCreateOptionsMenu(Menu menu) {
		super.onCreateOptionsMenu(menu);
		menu.add(0, MENU_ITEM_EXIT, 0, R.string.m_mi_exit);
		menu.add(0, MENU_ITEM_SETTING,0,R.string.m_mi_setting);
		menu.add(0, MENU_ITEM_ABOUT_ME, 0, R.string.m_mi_about_me);
		return true;
	}

	@Override
	public boolean onPrepareOptionsMenu(Menu menu) {
		return super.onPrepareOptionsMenu(menu);
	}

	@Override
	public boolean onOptionsItemSelected(MenuItem item) {
		Intent intent;
		switch (item.getItemId()) {
		case MENU_ITEM_EXIT:
			intent = new Intent(FINISH_ACTION);
			sendBroadcast(intent);
			break;
		case MENU_ITEM_ABOUT_ME:
			intent = new Intent();
			intent.setClass(this, AboutMe.class);
			startActivity(intent);
			break;
		case MENU_ITEM_SETTING:
			intent = new Intent();
			intent.setClass(this, Settings.class);
			startActivityForResult(intent, SETTING_REQUEST_CODE);
			break;
		default:
			break;
		}
		return true;
	}

	/**
	 * Shown only on the loading failure screen; it finishes this activity without the broadcast
	 * shutdown.
	 */
	private View.OnClickListener finishClick = new View.OnClickListener() {

		@Override
		public void onClick(View v) {
			finish();
		}
	};
	/**
	 * These three are set inside LoadingAsyncTask and stay null until it runs.
	 */
	private ExternalStorageStateController externalStorageStateController;
	private NetworkStateController networkStateController;
	private AutoUpdate autoUpdate;

	@Override
	public boolean onKeyDown(int keyCode, KeyEvent event) {
		boolean result;
		if (keyCode == KeyEvent.KEYCODE_BACK) {
			if (System.currentTimeMillis() > backTimeMillis
					&& System.currentTimeMillis() <= (backTimeMillis + 2000)) {
				Intent intent = new Intent(FINISH_ACTION);
				sendBroadcast(intent);
				// Before loading has run, no receiver hears the broadcast, so Main closes itself.
				if (mainReceiver == null) {
					finish();
				}
			} else {
				backTimeMillis = System.currentTimeMillis();
				ToastUtil.makeText(this, R.string.m_i_prepared_close,
						Toast.LENGTH_SHORT).show();
			}
			result = false;
		} else {
			result = super.onKeyDown(keyCode, event);
		}
		return result;
	}

	@Override
	public void onFailedToReceiveAd(AdView view) {
		Log.v(tag, "onFailedToReceiveAd");
	}

	@Override
	public void onFailedToRefreshAd(AdView view) {
		Log.v(tag, "onFailedToRefreshAd");
	}

	@Override
	public void onReceiveAd(AdView view) {
		Log.v(tag, "onReceiveAd");
	}

	@Override
	public void onRefreshAd(AdView view) {
		Log.v(tag, "onRefreshAd");
	}

}
