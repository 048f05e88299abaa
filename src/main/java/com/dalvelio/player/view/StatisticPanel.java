/*
 * Shows paged song statistics in three modes (most played, most skipped, latest played), chosen by
 * three buttons, and lets each listed song be played, categorised or queued. Construction inflates
 * the layout, registers a broadcast receiver and starts a first SearchAsyncTask; that first run
 * only obtains the StatisticController, and later runs ask it to capture items. Every query ends
 * in refreshStatisticResults, which rebuilds the title, the empty hint and the button selection
 * from the controller's state. Flinging up at the end of the list loads the next page, and
 * isRuning blocks this while a query is in flight. unregister releases the receiver registered at
 * construction.
 */
package com.dalvelio.player.view;

import android.app.Dialog;
import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.os.AsyncTask;
import android.text.Html;
import android.util.AttributeSet;
import android.util.Log;
import android.view.GestureDetector;
import android.view.LayoutInflater;
import android.view.MotionEvent;
import android.view.View;
import android.widget.Button;
import android.widget.ListView;
import android.widget.RelativeLayout;
import android.widget.TextView;

import com.ant.liao.GifView;
import com.dalvelio.player.R;
import com.dalvelio.player.controller.ExternalStorageStateController;
import com.dalvelio.player.controller.NetworkStateController;
import com.dalvelio.player.controller.StatisticController;
import com.dalvelio.player.model.StatisticItem;
import com.dalvelio.player.model.po.Song;
import com.dalvelio.player.utils.GaUtil;
import com.dalvelio.player.view.categorise.CategoriseDialog;

import java.util.ArrayList;

/**
 * 统计面板
 * 
 */
public class StatisticPanel extends RelativeLayout implements View.OnTouchListener,
		GestureDetector.OnGestureListener {

	/**
	 * Used as the log tag and also as the page name and event category sent through GaUtil.
	 */
	private static final String tag="StatisticPanel";

	/**正在动态显示Textview**/
	private TextView tvRunning;
	
	/**正在动态显示图**/
	private GifView gvRunning;

	/**搜索结果列表**/
	private ListView lvStatisticResults;

	/**搜索结果为空时展示的Textview**/
	private TextView tvStatisticalResultsEmpty;
	
	
	/**拖动列表基本控件**/
	private GestureDetector detector;
	
	/**最多播放次数**/
	private Button btnMostPlay;

	/**最多跳过次数**/
	private Button btnMostCut;

	/**最近播放**/
	private Button btnLastestPlay;
	
	/**统计上下文查询**/
	private StatisticController statisticController;
	
	/**是否统计查询中**/
	private boolean isRuning=false;
	
	/**上下文**/
	private Context context;
	
	/**标题**/
	private TextView tvTitle;

	/**数据适配器**/
	private StatisticAdapter adapter;
	
	/**
	 * Created and registered in init; unregister is the only place it is released.
	 */
	private StatisticReceiver statisticReceiver;
	
	private GaUtil gaUtil;
	
	/**
	 * Minimum upward drag, start Y minus end Y in pixels, before onFling will load another page.
	 */
	private final static float FLING_MIN_DISTANCE = 20.0f;
	
	/**
	 * 布局构造函数
	 * @param context
	 * @param attrs
	 */
	public StatisticPanel(Context context, AttributeSet attrs) {
		super(context, attrs);
		this.context=context;
		// getViews must run before init, because init attaches listeners to the views that
		// getViews looks up.
		getViews();
		init();
	}
	
	 /**
	* 更新列表视区以外在数据,以及上下文指示信息.
	* 搜索结果面板可视状态改变时,更新Textview数量,统计总数.
	*/
	public void setVisibility(int visibility) {
		// Only a change to VISIBLE refreshes the list and records a page view. Hiding the panel,
		// or setting the visibility it already has, does nothing extra.
		if (getVisibility() != visibility) {
			switch (visibility) {
				case View.VISIBLE:
					refreshStatisticResults();
					gaUtil.trackPageView(tag);
					break;
			}
		}
		// The parent call comes after the check, so getVisibility above still returns the old
		// value.
		super.setVisibility(visibility);
	}
	
	/**
	 * 获取布局中所需的所有view
	 */
	private void getViews() {
		//透过layoutinflater来引入布局
		LayoutInflater.from(context).inflate(R.layout.statistic_panel, this);
		tvTitle=(TextView)findViewById(R.id.stp_tv_statistis_results_title);
		btnLastestPlay = (Button) findViewById(R.id.stp_btn_lastest_play);
		btnMostPlay = (Button) findViewById(R.id.stp_btn_most_play);
		btnMostCut = (Button) findViewById(R.id.stp_btn_most_cut);
		lvStatisticResults = (ListView) findViewById(R.id.stp_lv_statistical_results);
		tvStatisticalResultsEmpty = (TextView) findViewById(R.id.stp_tv_statistical_results_empty);
		tvRunning = (TextView) findViewById(R.id.sp_tv_running);
		gvRunning = (GifView) findViewById(R.id.stp_gv_running);
		gvRunning.setGifImage(R.drawable.sp_gv_searching);
		gvRunning.setGifImageType(GifView.GifImageType.COVER);
		
		// The panel is its own gesture listener; of its callbacks only onFling does any work.
		detector=new GestureDetector(this);
	}
	
	/**
	 * One listener serves all three buttons. The buttons are made unclickable while a query runs,
	 * so a click cannot start a second overlapping query.
	 */
	private OnClickListener statisticClick = new OnClickListener() {

		@Override
		public void onClick(View v) {
			// Paging is reset to page 1 with a total of 0 and an empty item list before the type
			// is set, so the new query starts from cleared state.
			statisticController.setPageNo(1);
			statisticController.setTotalNum(0);
			statisticController.setStatisticItems(new ArrayList<StatisticItem>());
			// 统计类型：0 最多播放，1 最多跳过，2 最近播放
			if (btnMostPlay.equals(v)) {
				statisticController.setStatisticType(StatisticController.STATISTIC_TYPE_MOST_PLAY);
			} else if (btnMostCut.equals(v)) {
				statisticController.setStatisticType(StatisticController.STATISTIC_TYPE_MOST_CUT);
			} else if (btnLastestPlay.equals(v)) {
				statisticController.setStatisticType(StatisticController.STATISTIC_TYPE_LASTEST_PLAY);
			}
			tvRunning.setText(context.getString(R.string.stp_i_statistic_dialog_message));
			// The cast picks the String varargs with a single null element; doInBackground ignores
			// its parameters.
			new SearchAsyncTask().execute((String)null);
		}

	};
	
	private void init(){
		// The application context is passed, not the panel's context.
		gaUtil=GaUtil.getInstance(context.getApplicationContext());
		//注册广播接收器
		registerStatisticReceiver();
		//初始化控件基本动作
		lvStatisticResults.setOnTouchListener(this);
		
		// Touches on the list are passed to the gesture detector so a fling can trigger paging.
		btnLastestPlay.setOnClickListener(statisticClick);
		btnMostPlay.setOnClickListener(statisticClick);
		btnMostCut.setOnClickListener(statisticClick);

		//运行体显示正在进行搜索操作
		tvRunning.setText(context.getString(R.string.stp_i_statistic_dialog_message));
		//开始进行搜索查询
		new SearchAsyncTask().execute((String)null);
	}
	
	/**
	 * 刷新搜索结果面板上的数据适配器
	 */
	private void refreshStatisticResults() {
		// Until the first query has made the controller there is nothing to show; that query's
		// onPostExecute does the first refresh.
		if (statisticController == null) {
			return;
		}
		// The adapter is created once, on the first refresh that has a controller, and reused for
		// every later refresh.
		if (adapter == null) {
			adapter = new StatisticAdapter(context, statisticAdapterCallBack);
			lvStatisticResults.setAdapter(adapter);
		}
		// The empty hint follows the adapter's count on every refresh.
		if(adapter.getCount()==0){
			tvStatisticalResultsEmpty.setVisibility(View.VISIBLE);
		}else{
			tvStatisticalResultsEmpty.setVisibility(View.GONE);
		}
		adapter.notifyDataSetChanged();
		String title;
		// The shown count is (pageNo - 1) * PAGE_NUM, capped at the total. For example, with
		// PAGE_NUM 20 and a total of 45, page 3 gives 40, and page 4 gives 60, which is capped to
		// 45.
		int curNum = (statisticController.getPageNo() - 1) * StatisticController.PAGE_NUM;
		if((statisticController.getPageNo() - 1) * StatisticController.PAGE_NUM>statisticController.getTotalNum()){
			curNum = statisticController.getTotalNum();
		}
		// All three buttons are cleared first, then only the one matching the current type is
		// selected; a type that matches no case leaves none selected.
		btnLastestPlay.setSelected(false);
		btnMostCut.setSelected(false);
		btnMostPlay.setSelected(false);
		switch (statisticController.getStatisticType()) {
		case StatisticController.STATISTIC_TYPE_MOST_CUT:
			btnMostCut.setSelected(true);
			break;
		case StatisticController.STATISTIC_TYPE_MOST_PLAY:
			btnMostPlay.setSelected(true);
			break;
		case StatisticController.STATISTIC_TYPE_LASTEST_PLAY:
			btnLastestPlay.setSelected(true);
			break;
		}
		// The first format argument is the shown count, the second is the total.
		title=String.format(context.getString(R.string.stp_tv_statistic_title),curNum,
				statisticController.getTotalNum());
		// The formatted title is parsed as HTML, so markup in the string resource is rendered.
		tvTitle.setText(Html.fromHtml(title));
	}
	
	/**
	 * 注册相关广播:对广播接收器进行注册
	 */
	private void registerStatisticReceiver() {
		// A failure here is only logged; the panel then gets no broadcast-driven refreshes.
		try {
			statisticReceiver = new StatisticReceiver();
			IntentFilter intentFilter = new IntentFilter();
			intentFilter.addAction("com.dalvelio.player.downservice.srvcompletedsong");
			intentFilter.addAction("com.dalvelio.player.downservice.srvcursong");
			intentFilter.addAction("com.dalvelio.player.downservice.srvdeletecompeted");
			intentFilter.addAction("com.dalvelio.player.downservice.srvallcompeleted");
			intentFilter.addAction("play_download_completed_song_action");
			intentFilter.addAction("is_wifi_action");
			intentFilter.addAction("is_media_mounted");
			context.registerReceiver(statisticReceiver, intentFilter);
		} catch (Exception e) {
			Log.e(tag, "registerStatisticReceiver:" + e.getMessage());
		}
	}
	
	/**
	 * 反注册广播接收器
	 */
	public void unregister() {
		try {
			// This only checks for null. A second call makes unregisterReceiver throw
			// IllegalArgumentException, which is caught and logged.
			if (statisticReceiver != null){
				context.unregisterReceiver(statisticReceiver);
			}
		} catch (Exception e) {
			Log.e(tag, "unregister:" + e.getMessage());
		}
	}
	
	/**
	 * 接收相关广播并刷新统计结果
	 */
	public class StatisticReceiver extends BroadcastReceiver {
		public void onReceive(Context context, Intent intent) {
			String action = intent.getAction();
			if(action.equals("com.dalvelio.player.downservice.srvcompletedsong")){
				refreshStatisticResults();
			}else if(action.equals("com.dalvelio.player.downservice.srvdeletecompeted")){
				refreshStatisticResults();
			}else if(action.equals("com.dalvelio.player.downservice.srvallcompeleted")){
				refreshStatisticResults();
			}else if(action.equals("com.dalvelio.player.downservice.srvcursong")){
				refreshStatisticResults();
			}else if("is_wifi_action".equals(action)){
				// When Wi-Fi or storage state changes, a FinishDialog is created only if there is
				// no Wi-Fi and no mounted media at the same time; otherwise the list is refreshed.
				if(!NetworkStateController.getInstance(context.getApplicationContext()).isWifi()&&!ExternalStorageStateController.getInstance(context).isMediaMounted()){
					new FinishDialog(context);
				}else{
					refreshStatisticResults();
				}
			}else if("is_media_mounted".equals(action)){
				if(!NetworkStateController.getInstance(context.getApplicationContext()).isWifi()&&!ExternalStorageStateController.getInstance(context).isMediaMounted()){
					new FinishDialog(context);
				}else{
					refreshStatisticResults();
				}
			}else if("play_download_completed_song_action".equals(action)){
				refreshStatisticResults();
			}
		}
	}
	
	/**
	 * 播放音乐
	 */
	class PlayAsyncTask extends AsyncTask<String, String, Integer> {
		
		TextView tvMessage;
		
		Dialog dialog;
		
		@Override
		protected void onPreExecute() {
			// Builds a waiting dialog from the shared layout with the searching GIF. It cannot be
			// dismissed by the user and closes only in onPostExecute.
			RelativeLayout rl=(RelativeLayout)LayoutInflater.from(context).inflate(R.layout.dialot_util, null);
			GifView gfWaitting=(GifView)rl.findViewById(R.id.du_gv_waitting);
			gfWaitting.setGifImage(R.drawable.sp_gv_searching);
			gfWaitting.setGifImageType(GifView.GifImageType.COVER);
			tvMessage=(TextView)rl.findViewById(R.id.du_tv_message);
			dialog = new Dialog(context, R.style.NobackDialog);
			dialog.show();
			dialog.setCancelable(false);
			dialog.getWindow().setContentView(rl);
			super.onPreExecute();
		}

		@Override
		protected Integer doInBackground(String... params) {
			// params[0] is the message to show and params[1] is the list position as a decimal
			// string. The message is published so that onProgressUpdate sets it on the UI thread.
			publishProgress(params[0]);
			int location=Integer.valueOf(params[1]);
			statisticController.play(location);
			// The result is not used; onPostExecute only closes the dialog.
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
	 * 添加至列表
	 */
	class AddToPlayListAsyncTask extends AsyncTask<String, String, Integer> {
		
		TextView tvMessage;
		
		Dialog dialog;
		
		@Override
		protected void onPreExecute() {
			RelativeLayout rl=(RelativeLayout)LayoutInflater.from(context).inflate(R.layout.dialot_util, null);
			GifView gfWaitting=(GifView)rl.findViewById(R.id.du_gv_waitting);
			gfWaitting.setGifImage(R.drawable.sp_gv_searching);
			gfWaitting.setGifImageType(GifView.GifImageType.COVER);
			tvMessage=(TextView)rl.findViewById(R.id.du_tv_message);
			dialog = new Dialog(context, R.style.NobackDialog);
			dialog.show();
			dialog.setCancelable(false);
			dialog.getWindow().setContentView(rl);
			super.onPreExecute();
		}

		@Override
		protected Integer doInBackground(String... params) {
			// Same parameter layout as PlayAsyncTask: the message first, then the position as a
			// string.
			publishProgress(params[0]);
			int location=Integer.valueOf(params[1]);
			statisticController.addToPlayList(location);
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
	 * 添加至下载列表
	 */
	class AddToDownloadListAsyncTask extends AsyncTask<String, String, Integer> {
		
		TextView tvMessage;
		
		Dialog dialog;
		
		@Override
		protected void onPreExecute() {
			RelativeLayout rl=(RelativeLayout)LayoutInflater.from(context).inflate(R.layout.dialot_util, null);
			GifView gfWaitting=(GifView)rl.findViewById(R.id.du_gv_waitting);
			gfWaitting.setGifImage(R.drawable.sp_gv_searching);
			gfWaitting.setGifImageType(GifView.GifImageType.COVER);
			tvMessage=(TextView)rl.findViewById(R.id.du_tv_message);
			dialog = new Dialog(context, R.style.NobackDialog);
			dialog.show();
			dialog.setCancelable(false);
			dialog.getWindow().setContentView(rl);
			super.onPreExecute();
		}

		@Override
		protected Integer doInBackground(String... params) {
			publishProgress(params[0]);
			int location=Integer.valueOf(params[1]);
			// This runs on the worker thread, while the waiting dialog stays up.
			statisticController.addToDownloadList(location);
			return null;
		}
		
		@Override
		protected void onProgressUpdate(String... values) {
			tvMessage.setText(values[0]);
		}

		@Override
		protected void onPostExecute(Integer result) {
			// Unlike the play and add-to-playlist tasks, this one refreshes the list before
			// closing the dialog.
			refreshStatisticResults();
			dialog.dismiss();
		}

	}
	
	/**
	 * 进行统计数据查询
	 *
	 */
	class SearchAsyncTask extends AsyncTask<String, Integer, Integer> {
		
		@Override
		protected Integer doInBackground(String... params) {
			// The first run only obtains the controller and does not call captureStatisticItems.
			// Each later run performs the query through captureStatisticItems.
			if(statisticController==null){
				statisticController = StatisticController.getInstance(context);
			}else{
				//进行统计项查询
				statisticController.captureStatisticItems();
			}
			
			return null;
		}

		@Override
		protected void onPreExecute() {
			tvRunning.setVisibility(View.VISIBLE);
			gvRunning.setVisibility(View.VISIBLE);
			
			// The buttons stay unclickable and isRuning stays true until onPostExecute, so neither
			// a click nor a fling can start another query in the meantime.
			btnLastestPlay.setClickable(false);
			btnMostCut.setClickable(false);
			btnMostPlay.setClickable(false);
			
			isRuning = true;
		}

		@Override
		protected void onPostExecute(Integer result) {
			// The list is refreshed before the running indicator is hidden and the buttons are
			// enabled again.
			refreshStatisticResults();
			
			tvRunning.setVisibility(View.INVISIBLE);
			gvRunning.setVisibility(View.INVISIBLE);
			
			btnLastestPlay.setClickable(true);
			btnMostCut.setClickable(true);
			btnMostPlay.setClickable(true);
			
			isRuning = false;
		}

	}
	
	//监听统计项的相关操作
	private StatisticAdapter.StatisticAdapterCallBack statisticAdapterCallBack = new StatisticAdapter.StatisticAdapterCallBack() {
		
		@Override
		public void play(int location) {
			try {
				String message = String.format(context
						.getString(R.string.pl_i_play), statisticController
						.getStatisticItems().get(location).getSong().getName());
				// The position goes in as a string because the task takes String parameters;
				// doInBackground parses it back with Integer.valueOf.
				new PlayAsyncTask().execute(message,String.valueOf(location));
			} catch (Exception e) {
				Log.e(tag, "addToDownloadList:" + e.getMessage());
			}
		}
		
		@Override
		public void categorise(int location) {
			try {
				// Unlike the other actions, categorise calls the controller on the calling thread
				// rather than in an AsyncTask.
				Song song=statisticController.categorise(location);
				new CategoriseDialog(context, song,null);
			} catch (Exception e) {
				Log.e(tag, "addToDownloadList:" + e.getMessage());
			}
		}
		
		@Override
		public void addToPlaylist(int location) {
			try {
				String message = String.format(context
						.getString(R.string.pl_i_add_to_play_list), statisticController
						.getStatisticItems().get(location).getSong().getName());
				new AddToPlayListAsyncTask().execute(message,String.valueOf(location));
			} catch (Exception e) {
				Log.e(tag, "addToDownloadList:" + e.getMessage());
			}
		}
		
		@Override
		public void addToDownloadList(int location) {
			try {
				String message = String.format(context
						.getString(R.string.pl_i_add_to_download_list), statisticController
						.getStatisticItems().get(location).getSong().getName());
				new AddToDownloadListAsyncTask().execute(message,String.valueOf(location));
			} catch (Exception e) {
				Log.e(tag, "addToDownloadList:" + e.getMessage());
			}
		}
	};
	
	public boolean onTouch(View v, MotionEvent event) {
		// Every listener method in this class returns false, so these events are not consumed and
		// the ListView keeps its own scrolling.
		return detector.onTouchEvent(event);
	}
	
	@Override
	public boolean onDown(MotionEvent e) {
		return false;
	}
	
	@Override
	public void onShowPress(MotionEvent e) {
	}
	
	@Override
	public boolean onSingleTapUp(MotionEvent e) {
		return false;
	}
	
	@Override
	public boolean onScroll(MotionEvent e1, MotionEvent e2, float distanceX,
			float distanceY) {
		return false;
	}
	
	@Override
	public void onLongPress(MotionEvent e) {

	}
	
	/**
	 * 上拉到底部时加载下一页
	 */
	@Override
	public boolean onFling(MotionEvent e1, MotionEvent e2, float velocityX,
			float velocityY) {
		try {
			// Paging goes ahead only when no query is running and (pageNo - 1) * PAGE_NUM is below
			// the total. Before the first query sets the controller, the null access throws and is
			// caught below.
			if(!isRuning&&(statisticController.getPageNo() - 1) * StatisticController.PAGE_NUM
					< statisticController.getTotalNum()){
				// e1 is where the gesture went down, so a positive difference means the finger
				// moved up.
				if (e1.getY() - e2.getY() > FLING_MIN_DISTANCE ) {// Fling up
					// This is true only when the last adapter position is on screen, that is, when
					// the list is scrolled to the bottom.
					if (lvStatisticResults.getLastVisiblePosition() + 1 >= lvStatisticResults.getCount()){
						gaUtil.trackEvent(tag, "onFling", "", 0);
						String message;
						// The remaining count decides which message is shown. For example, with
						// PAGE_NUM 20, a total of 45 and page 3, 45 - 40 = 5 is below 20, so the
						// last-page message shows 5; with 20 or more remaining, it shows PAGE_NUM.
						int leftCount=statisticController.getTotalNum()-(statisticController.getPageNo() - 1) * StatisticController.PAGE_NUM;
						if(leftCount<StatisticController.PAGE_NUM){
							message = String.format(context
									.getString(R.string.stp_i_statistic_dialog_lastpage_message), leftCount);
						}else{
							message = String.format(context
									.getString(R.string.stp_i_statistic_dialog_nextpage_message), StatisticController.PAGE_NUM);
						}
						tvRunning.setText(message);
						new SearchAsyncTask().execute((String)null);
					}
				}
			}
		} catch (Exception e) {
			Log.e(tag, "onFling:" + e.getMessage());
		}
		// This always returns false, so the fling is never consumed.
		return false;
	}
}
