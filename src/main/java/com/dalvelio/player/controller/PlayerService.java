/*
 * Plays one song at a time through a MediaPlayer, driven by command broadcasts that
 * CmdBroadCastReceiver maps to play, pause, stop, seek, song and looping calls, and reports back
 * every change with the SRV_ broadcasts. The int state field mirrors MediaPlayer's state machine
 * and gates play, pause, stop, seekTo and getDuration. A new song goes setSong, setDataSource
 * (reset and load), then play (prepare or prepareAsync), and onPrepared starts playback and
 * launches a thread that posts position ticks to the handler every 500 ms while the state stays
 * STARTED. Completion and errors hand control to PlayListController for the next song. A wake lock
 * and a call-state listener are set up in onCreate and undone in onDestroy.
 */
package com.dalvelio.player.controller;

import android.app.Notification;
import android.app.NotificationManager;
import android.app.PendingIntent;
import android.app.Service;
import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.media.AudioManager;
import android.media.MediaPlayer;
import android.media.MediaPlayer.OnBufferingUpdateListener;
import android.media.MediaPlayer.OnCompletionListener;
import android.media.MediaPlayer.OnErrorListener;
import android.media.MediaPlayer.OnPreparedListener;
import android.media.MediaPlayer.OnSeekCompleteListener;
import android.os.Binder;
import android.os.Bundle;
import android.os.Handler;
import android.os.IBinder;
import android.os.Message;
import android.os.PowerManager;
import android.telephony.PhoneStateListener;
import android.telephony.TelephonyManager;
import android.text.TextUtils;
import android.util.Log;
import android.widget.RemoteViews;
import android.widget.Toast;

import com.dalvelio.player.R;
import com.dalvelio.player.model.po.Song;
import com.dalvelio.player.utils.GaUtil;
import com.dalvelio.player.utils.ToastUtil;
import com.dalvelio.player.utils.ToolUtil;
import com.dalvelio.player.view.Main;

import java.io.IOException;

/**
 * Bound clients reach this instance through LocalBinder, but every playback control here is
 * private and reached only through the command broadcasts.
 */
public class PlayerService extends Service {
	private static final String tag = "PlayerService";
	/**
	 * Serves both as the extra key read for CMD_SET_SONG and as the bundle key of the
	 * SRV_BROADCAST_SONG broadcast.
	 */
	public static final String PARAM_SONG = "com.dalvelio.player.playerservice.paramsong";// 歌曲
	
	// 广播的ACTION
	public static final String SRV_BROADCAST_CURPOS = "com.dalvelio.player.playerservice.srvcurrentpos";
	public static final String SRV_BROADCAST_DURATION = "com.dalvelio.player.playerservice.srvduration";
	/**
	 * Milliseconds, as returned by MediaPlayer.getDuration; 0 when getDuration cannot ask the
	 * player.
	 */
	public static final String PARAM_DURATION = "com.dalvelio.player.playerservice.paramduration";
	public static final String PARAM_CUR_POS = "com.dalvelio.player.playerservice.paramcurpos";
	public static final String SRV_BROADCAST_STATE = "com.dalvelio.player.playerservice.srvstate";
	public static final String PARAM_STATE = "com.dalvelio.player.playerservice.paramstate";
	public static final String SRV_BROADCAST_SONG = "com.dalvelio.player.playerservice.srvchangemusic";
	public static final String SRV_BROADCAST_BUFFING_PER = "com.dalvelio.player.playerservice.srvbufferingpercent";
	public static final String PARAM_BUFFERING_PERCENT = "com.dalvelio.player.playerservice.parambufferingpercent";
	
	// 状态
	public static final int STATE_IDLE = -1 ;//空闲
	/**
	 * These values travel as PARAM_STATE in SRV_BROADCAST_STATE; STATE_IDLE is never assigned in
	 * this class.
	 */
	public static final int STATE_INITIALIZED = 0;//已初始化,提供播放数据
	public static final int STATE_PREPARING = 1;//准备中
	public static final int STATE_PREPARED = 2;//已加载
	public static final int STATE_STARTED = 3;//播放中
	public static final int STATE_PAUSED = 4;//暂停
	public static final int STATE_STOPED = 5;//停止
	public static final int STATE_PLAYBACK_COMPLETED = 6;//播放完毕
	public static final int STATE_ERROR = 7;//错误
	/**
	 * notifyPlay posts a notification only while this is true; within this class it is only
	 * cleared, by finish_action.
	 */
	public static boolean isPlayBackground = false;

	// 控制命令的ACTION
	public static final String CMD_PLAY = "com.dalvelio.player.playerservice.cmdplay";
	public static final String CMD_PAUSE = "com.dalvelio.player.playerservice.cmdpause";
	public static final String CMD_STOP = "com.dalvelio.player.playerservice.cmdstop";
	public static final String CMD_SEEK_TO = "com.dalvelio.player.playerservice.cmdseek";
	/**
	 * Read as a percentage 0..100 and converted to milliseconds by seekTo.
	 */
	public static final String PARAM_SEEK_TO = "com.dalvelio.player.playerservice.paramseekto";
	public static final String CMD_SET_SONG = "com.dalvelio.player.playerservice.cmdsetsong";
	public static final String CMD_SET_ISLOOPING = "com.dalvelio.player.playerservice.cmdsetislooping";
	public static final String CMD_NOTIFY = "com.dalvelio.player.playerservice.cmdnotify";

	// 是否循环播放
	public static final String PARAM_ISLOOPING = "com.dalvelio.player.playerservice.paramislooping";

	/**
	 * Replaced by a new thread in startCurrentPosThread once the previous one has ended.
	 */
	private BroadcastCurrentPosThread broadcastCurrentPosThread;
	/**
	 * Held from onCreate to onDestroy, on top of the wake mode MediaPlayer keeps while playing.
	 */
	private PowerManager.WakeLock wakeLock;


	private PlayListController playListController;
	private CmdBroadCastReceiver cmdBroadCastReceiver;
	private MediaPlayer mediaPlayer;
	/**
	 * Starts at INITIALIZED, so play() tries to prepare even before any data source is set.
	 */
	private int state = STATE_INITIALIZED;
	private Song song;
	private GaUtil gaUtil;
	/**
	 * Last percent from onBufferingUpdate, or 0 or 100 as set by play for streamed or local files.
	 */
	private int bufferingPercent = 0;
	/**
	 * Kept in one final field so onDestroy can pass the same instance with LISTEN_NONE to stop
	 * call-state callbacks.
	 */
	private final TeleListener teleListener = new TeleListener();

	/**
	 * The only message the position thread posts; the handler turns it into a position broadcast.
	 */
	private final static int MSG_BROADCAST_CURPOS = 100;
	private final static int MSG_SET_DATASOURCE = 200;
	
	/**
	 * One id for notify and cancel, so each notifyPlay replaces the earlier notification instead
	 * of adding another.
	 */
	public final static int PLAY_NOTIFICATION_ID = 21;

	private final IBinder binder = new LocalBinder();
	public class LocalBinder extends Binder {
		public PlayerService getService() {
			return PlayerService.this;
		}
	}

	@Override
	public IBinder onBind(Intent intent) {
		return binder;
	}

	@Override
	public void onDestroy() {
		super.onDestroy();
		unregister();
		releaseWakeLock();
		((TelephonyManager) getSystemService(Context.TELEPHONY_SERVICE)).listen(teleListener, PhoneStateListener.LISTEN_NONE);
		// The position handler checks for null, so a tick still queued finds no released player.
		mediaPlayer.release();
		mediaPlayer = null;
	}

	/**
	 * Reached after prepareAsync for streamed songs; PREPARED is set first so getDuration asks the
	 * player instead of returning 0.
	 */
	private OnPreparedListener onPreparedListener = new OnPreparedListener() {
		@Override
		public void onPrepared(MediaPlayer mp) {
			setState(STATE_PREPARED);
			try {
				broadcastDuration();
				mediaPlayer.start();
				setState(STATE_STARTED);
				startCurrentPosThread();
			} catch (IllegalStateException e) {
				Log.e(tag, "start IllegalStateException:" + e.getMessage());
			}
		}
	};

	private OnCompletionListener onCompletionListener = new OnCompletionListener() {
		@Override
		public void onCompletion(MediaPlayer mp) {
			Log.e(tag, "mediaPlayer.isLooping():" + mediaPlayer.isLooping());
			// With looping on, MediaPlayer repeats the song itself and the playlist is not
			// advanced. The controller learns of the completion first, so next() counts no cut.
			if (!mediaPlayer.isLooping()) {
				playListController.setPlayerState(STATE_PLAYBACK_COMPLETED);
				playListController.next();
				setState(STATE_PLAYBACK_COMPLETED);
				cancelNotification();
			}
		}
	};

	private OnBufferingUpdateListener onBufferingUpdateListener = new OnBufferingUpdateListener() {
		
		@Override
		public void onBufferingUpdate(MediaPlayer mp, int percent) {
			setBufferingPercent(percent);
		}
	};
	
	/**
	 * Resets the player to idle so the next song's setDataSource is legal, then skips ahead;
	 * returning true marks the error handled, so MediaPlayer does not also call the completion
	 * listener.
	 */
	private MediaPlayer.OnErrorListener onErrorListener = new OnErrorListener() {

		@Override
		public boolean onError(MediaPlayer mp, int what, int extra) {
			notifyPlay();
			try{
				mediaPlayer.reset();
			}catch(Exception e){
				Log.e(tag, "reset"+e.getMessage());
			}
			Log.e(tag, "OnErrorListener:state:"+state+" what:"+what+"extra:"+extra);
			// The resource string receives the current state and MediaPlayer's what and extra
			// codes, e.g. state 1 while preparing.
			String errorTips = String.format(getString(R.string.ps_i_play_error), state,what,extra);
			ToastUtil.makeText(PlayerService.this, errorTips, Toast.LENGTH_LONG).show();
			setState(STATE_ERROR);
			try{
				PlayListController.getInstance(PlayerService.this).next();
			}catch(Exception e){
				Log.e(tag, "onError:next"+e.getMessage());
			}
			return true;
		}
	};

	private OnSeekCompleteListener onSeekCompleteListener = new OnSeekCompleteListener() {
		
		@Override
		public void onSeekComplete(MediaPlayer mp) {
			Log.v(tag, "onSeekComplete");
		}
	};

	@Override
	public void onCreate() {
		super.onCreate();
		Log.v(tag,"service create");
		//初始化GA
		gaUtil = GaUtil.getInstance(getApplicationContext());
		// init mediaplayer
		mediaPlayer = new MediaPlayer();
		// Lets MediaPlayer keep the CPU awake during playback; needs the WAKE_LOCK permission.
		mediaPlayer.setWakeMode(this, PowerManager.PARTIAL_WAKE_LOCK);
		mediaPlayer.setOnPreparedListener(onPreparedListener);// set listener for prepareAsync
		mediaPlayer.setOnCompletionListener(onCompletionListener);
		mediaPlayer.setOnBufferingUpdateListener(onBufferingUpdateListener);
		mediaPlayer.setOnErrorListener(onErrorListener);
		mediaPlayer.setOnSeekCompleteListener(onSeekCompleteListener);

		// others
		playListController = PlayListController.getInstance(this);
		registerReceiver();
		acquireWakeLock();
		
		//通话监听
		((TelephonyManager)getSystemService(Context.TELEPHONY_SERVICE))
				.listen(teleListener , PhoneStateListener.LISTEN_CALL_STATE); 
	}
	
	/**
	 * Creates and acquires a new partial lock only when none is held, so repeated calls do not
	 * stack acquisitions.
	 */
	private void acquireWakeLock(){
		try{
			if (wakeLock == null || !wakeLock.isHeld()) {
				PowerManager pm = (PowerManager)getSystemService(Context.POWER_SERVICE);
				wakeLock = pm.newWakeLock(PowerManager.PARTIAL_WAKE_LOCK, getClass().getName());
				wakeLock.acquire();
			}
			Log.v(tag,"acquireWakeLock");
		}catch(Exception e){
			Log.e(tag,"acquireWakeLock:"+e.getMessage());
		}
	}
	
	private void releaseWakeLock(){
		try{
			if(wakeLock != null && wakeLock.isHeld()){
				wakeLock.release();
			}
			Log.v(tag,"releaseWakeLock");
		}catch(Exception e){
			Log.e(tag,"releaseWakeLock:"+e.getMessage());
		}
	}

	/**
	 * Any exception in the tracking block, such as a null song or URL, stops playback and returns
	 * without changing the current song.
	 */
	private void setSong(Song song) {
		//发送GA事件
		try{
			if(song.getMp3Url().startsWith("http://")){
				gaUtil.trackEvent(tag, "setSong", "net", 0);
			}else{
				gaUtil.trackEvent(tag, "setSong", "local", 0);
			}
			if(song == null){
				return;
			}
		}catch(Exception e){
			Log.e(tag, "gaSetSong:"+e.getMessage());
			stop();
			return;
		}
		
		//如果是同一首歌就判断是否需要重新加载
		if(this.song != null && this.song.getId().equals(song.getId())){
			broadcastSong();
			play();
		}else{
			this.song = song;
			broadcastSong();
			setDataSource();
		}
	}

	/**
	 * 播放或继续播放，如果处于暂停状态则继续播放
	 */
	private void play() {
		
		// INITIALIZED and STOPED are the states where MediaPlayer needs prepare before start.
		if (state == STATE_INITIALIZED || state == STATE_STOPED) {
			try {
				// Streams prepare asynchronously so this call returns at once and onPrepared
				// starts playback; local files prepare synchronously and report buffering at 100.
				if (song.getMp3Url().startsWith("http://", 0)) {
					mediaPlayer.setAudioStreamType(AudioManager.STREAM_MUSIC);
					mediaPlayer.prepareAsync();
					setBufferingPercent(0);
					bufferingPercent = 0;
				} else {
					mediaPlayer.prepare();
					setBufferingPercent(100);
				}
				setState(STATE_PREPARING);
			} catch (IllegalStateException e1) {
				Log.e(tag, "prepareAsync IllegalStateException:" + e1.getMessage());
			} catch (IOException e) {
				Log.e(tag, "prepare IOException:" + e.getMessage());
			}
		} else if (state == STATE_PREPARED || state == STATE_STARTED
				|| state == STATE_PAUSED || state == STATE_PLAYBACK_COMPLETED) {
			try {
				mediaPlayer.start();
				setState(STATE_STARTED);
				startCurrentPosThread();
			} catch (IllegalStateException e) {
				Log.e(tag, "start IllegalStateException:" + e.getMessage());
			}
		}
	}

	/**
	 * 暂停
	 */
	private void pause() {
		gaUtil.trackEvent(tag, "pause", "", 0);
		// PAUSED is accepted so a repeated pause just refreshes the notification.
		if (state == STATE_STARTED || state == STATE_PAUSED) {
			try {
				mediaPlayer.pause();
				setState(STATE_PAUSED);
				notifyPlay();
			} catch (IllegalStateException e) {
				Log.e(tag, "pause IllegalStateException:" + e.getMessage());
			}
		}
	}

	/**
	 * 停止
	 */
	private void stop() {
		gaUtil.trackEvent(tag, "stop", "", 0);
		// These are the states from which MediaPlayer allows stop; afterwards play() must prepare
		// again.
		if (state == STATE_STARTED || state == STATE_PREPARED
				|| state == STATE_PAUSED || state == STATE_STOPED
				|| state == STATE_PLAYBACK_COMPLETED) {
			try {
				mediaPlayer.stop();
				setState(STATE_STOPED);
				cancelNotification();
			} catch (Exception e) {
				Log.e(tag, "stop IllegalStateException:" + e.getMessage());
			}
		}
	}

	/**
	 * 寻址，从百分比寻址
	 * 
	 * @param progress
	 *            0..100
	 */
	private void seekTo(int progress) {
		gaUtil.trackEvent(tag, "seekTo", "", 0);
		if ( state == STATE_PREPARED || state == STATE_STARTED
				|| state == STATE_PAUSED|| state == STATE_PLAYBACK_COMPLETED) {
			try {
				// Example: duration 240000 ms and progress 25 give 240000 * 25 / 100 = 60000 ms;
				// multiplying before dividing keeps whole-percent precision.
				int prosition = getDuration() * progress / 100;
				mediaPlayer.seekTo(prosition);
			} catch (IllegalStateException e) {
				Log.e(tag, "seekTo IllegalStateException:" + e.getMessage());
			}
		}
	}

	/**
	 * 设置播放数据
	 */
	private void setDataSource() {
		gaUtil.trackEvent(tag, "setDataSource", "", 0);
		// 设置数据源
		// 播放网络音频必须所有状态都能跳到此状态
		mediaPlayer.reset();// reset会回到空闲状态

		if (song != null && !TextUtils.isEmpty(song.getMp3Url()) ) {
			try {
				String mp3Path = song.getMp3Url();
				if (!TextUtils.isEmpty(mp3Path)) {
					mediaPlayer.setDataSource(song.getMp3Url());
					// INITIALIZED must be set before play(), since play() prepares only from
					// INITIALIZED or STOPED.
					setState(STATE_INITIALIZED);
					notifyPlay();
					play();
				}
			} catch (IllegalArgumentException e) {
				Log.e(tag, "setDataSource llegalArgumentException:" + e.getMessage());
			} catch (IllegalStateException e) {
				Log.e(tag, "setDataSource IllegalStateException:" + e.getMessage());
			} catch (IOException e) {
				Log.e(tag, "setDataSource IOException:" + e.getMessage());
			}
		}
	}

	private void setBufferingPercent(int percent) {
		bufferingPercent = percent;
		broadcastBufferingPercent();
	}

	private void setState(int state) {
		this.state = state;
		broadcastState();
	}

	/**
	 * 获取时间长度
	 * 
	 * @return 时间长度,0表示无法获取
	 */
	private int getDuration() {
		int duration = 0;
		// In these states MediaPlayer has no valid duration, so 0 is returned instead of asking
		// it.
		if (state == STATE_INITIALIZED || state ==STATE_ERROR) {
			duration = 0;
		} else {
			duration = mediaPlayer.getDuration();
		}
		return duration;
	}

	/**
	 * 获取当前播放位置
	 * 
	 * @return 当前播放位置，-1表示获取失败
	 */
	private int getCurrentPosition() {
		// Returns -1 when the player is gone or not playing; broadcastCurPos checks the same
		// condition before sending.
		if (mediaPlayer == null || !mediaPlayer.isPlaying()) {
			return -1;
		} else {
			return mediaPlayer.getCurrentPosition();
		}
	}

	private void broadcastState() {
		Intent intent = new Intent(SRV_BROADCAST_STATE);
		intent.putExtra(PARAM_STATE, state);
		sendBroadcast(intent);
	}

	private void broadcastDuration() {
		Intent intent = new Intent(SRV_BROADCAST_DURATION);
		intent.putExtra(PARAM_DURATION, getDuration());
		sendBroadcast(intent);
	}

	private void broadcastCurPos() {
		if (mediaPlayer != null && mediaPlayer.isPlaying()) {
			Intent intent = new Intent(SRV_BROADCAST_CURPOS);
			intent.putExtra(PARAM_CUR_POS, getCurrentPosition());
			sendBroadcast(intent);
		}
	}

	private void broadcastSong() {
		Intent intent = new Intent(SRV_BROADCAST_SONG);
		Bundle bundle = new Bundle();
		// The song is put as Serializable; a null song is still broadcast.
		bundle.putSerializable(PARAM_SONG, song);
		intent.putExtras(bundle);
		sendBroadcast(intent);
	}

	private void broadcastBufferingPercent() {
		Intent intent = new Intent(SRV_BROADCAST_BUFFING_PER);
		intent.putExtra(PARAM_BUFFERING_PERCENT, bufferingPercent);
		sendBroadcast(intent);
	}

	// 注册广播接收器
	private void registerReceiver() {
		cmdBroadCastReceiver = new CmdBroadCastReceiver();
		IntentFilter filter = new IntentFilter();
		// 注册接收控制命令的广播的ACTION
		filter.addAction(CMD_PLAY);
		filter.addAction(CMD_PAUSE);
		filter.addAction(CMD_STOP);
		filter.addAction(CMD_SEEK_TO);
		filter.addAction(CMD_SET_SONG);
		filter.addAction(CMD_SET_ISLOOPING);
		filter.addAction(CMD_NOTIFY);
		//关闭后台播放音乐
		filter.addAction("finish_action");
		//wifi检测
		filter.addAction("is_wifi_action");

		// Command broadcasts are accepted only from within this app.
		ToolUtil.registerAppReceiver(this, cmdBroadCastReceiver, filter);
	}

	private void unregister() {
		try {
			if (cmdBroadCastReceiver != null) {
				unregisterReceiver(cmdBroadCastReceiver);
			}
		} catch (Exception e) {
			Log.e(tag, "unregister:" + e.getMessage());
		}
	}

	/**
	 * 监听控制命令的广播接收器
	 */
	public class CmdBroadCastReceiver extends BroadcastReceiver {
		@Override
		public void onReceive(Context context, Intent intent) {
			String action = intent.getAction();
			if (action.equals(CMD_PLAY)) {
				play();
			} else if (action.equals(CMD_PAUSE)) {
				pause();
			} else if (action.equals(CMD_STOP)) {
				stop();
			} else if (action.equals(CMD_SEEK_TO)) {
				seekTo(intent.getIntExtra(PARAM_SEEK_TO, 0));
			} else if (action.equals(CMD_SET_SONG)) {
				setSong((Song) intent.getSerializableExtra(PARAM_SONG));
			} else if (action.equals(CMD_SET_ISLOOPING)) {
				mediaPlayer.setLooping(intent.getBooleanExtra(
						PARAM_ISLOOPING, false));
			} else if ("finish_action".equals(action)) {
				try {
					mediaPlayer.stop();
					isPlayBackground = false;
					cancelNotification();
					stopSelf();
				} catch (Exception e) {
					Log.e(tag, "stopSelf:" + e.getMessage());
				}
			} else if ("is_wifi_action".equals(action)) {
				//wifi检测
				if(!NetworkStateController.getInstance(getApplicationContext()).isWifi()){
					//如果是在播放网络链接的音乐，终止掉
					if(song != null && song.getMp3Url().startsWith("http://")){
						stop();
					}
				}
				
			} else if (CMD_NOTIFY.equals(action)) {
				notifyPlay();
			} 
		}
	}

	/**
	 * Reads the shared state field from a background thread and posts to the handler, so
	 * broadcasts leave from the handler's thread; the loop ends at the first check after the state
	 * leaves STARTED.
	 */
	private class BroadcastCurrentPosThread extends Thread {
		public void run() {
			while (state == STATE_STARTED) {
				try {
					Thread.sleep(500);
				} catch (Exception e) {
				}
				Message msg = new Message();
				msg.what = MSG_BROADCAST_CURPOS;
				handler.sendMessage(msg);
			}
		}
	}

	/**
	 * Keeps at most one live polling thread; after a pause the old thread exits and the next start
	 * creates a fresh one.
	 */
	private void startCurrentPosThread() {
		if (broadcastCurrentPosThread == null
				|| !broadcastCurrentPosThread.isAlive()) {
			broadcastCurrentPosThread = new BroadcastCurrentPosThread();
			broadcastCurrentPosThread.start();
		}
	}

	private Handler handler = new Handler() {
		public void handleMessage(Message msg) {
			switch (msg.what) {
			case MSG_BROADCAST_CURPOS:
				broadcastCurPos();
				break;
			}
		}
	};
	
	/**
	 * 最顶部的通知 <br/>
	 * 歌名-歌手，播放中/缓冲/暂停/出错，按下跳转到播放器
	 */
	private NotificationManager notificationManager = null;
	
	/**
	 * Title is "name - author", or the name alone without an author, e.g. "A" and "B" give "A -
	 * B"; stopped and completed states get an empty status text.
	 */
	private void notifyPlay() {
		if(isPlayBackground){
			// 显示通知栏消息
			if (song != null) {
				String title = null;
				// 歌名-歌手
				if (TextUtils.isEmpty(song.getAuthor())) {
					title = song.getName();
				} else {
					title = song.getName() + " - " + song.getAuthor();
				}
				
				String stateText = "";
				if (this.state == STATE_INITIALIZED || this.state == STATE_STARTED
						|| this.state == STATE_PREPARED || this.state == STATE_PREPARING) {
					// 播放中/缓冲
					stateText = getString(R.string.ps_tv_state_playing);
				} else if (this.state == STATE_PAUSED) {
					stateText = getString(R.string.ps_tv_state_pause);					
				} else if (this.state == STATE_ERROR) {
					stateText = getString(R.string.ps_tv_state_error);
				}

				// Created lazily here, so cancelNotification before the first notifyPlay finds it
				// null and its catch absorbs that case.
				if(notificationManager == null){
					notificationManager = (NotificationManager) getSystemService(NOTIFICATION_SERVICE);
				}
				Notification notification = new Notification(R.drawable.icon, title,
						System.currentTimeMillis());
				notification.contentView = new RemoteViews(getApplication()
						.getPackageName(), R.layout.play_notification);
				notification.contentView.setImageViewResource(R.id.pn_iv_icon,
						R.drawable.icon);
				notification.contentView.setTextViewText(R.id.pn_tv_title, title);
				notification.contentView.setTextViewText(R.id.pn_tv_state, stateText);

				Intent intent = new Intent(this, Main.class);
				// Tapping opens Main; request code 0 with FLAG_UPDATE_CURRENT reuses one
				// PendingIntent across updates.
				notification.contentIntent = PendingIntent.getActivity(this, 0, intent,
						PendingIntent.FLAG_UPDATE_CURRENT);
				notificationManager.notify(PLAY_NOTIFICATION_ID, notification);
				
			} else {
				cancelNotification();
			}
		}else{
			cancelNotification();
		}
	}
	
	private void cancelNotification(){
		try{
			notificationManager.cancel(PLAY_NOTIFICATION_ID);
		}catch(Exception e){
			Log.e(tag, "cancelNotification:" + e.getMessage());
		}
	}
	
	//电话呼叫
	class TeleListener extends PhoneStateListener{  
		/**
		 * True means no resume is pending; a call that interrupts playback sets it false so the
		 * music resumes when the call ends.
		 */
		boolean isPause = true;//为false时表示通话结束后需要恢复播放
	     //当触发此方法时，会传递一个参数，通过这个参数可以判断出当前的电话状态，并作处理。  
	     @Override  
	     public void onCallStateChanged(int phonestate, String incomingNumber){  
	         super.onCallStateChanged(state, incomingNumber);  
	         switch(phonestate){  
	         case TelephonyManager.CALL_STATE_IDLE :  
	        	 Log.v(tag,"CALL_STATE_IDLE");
	        	 // Resumes only if the call paused the music and it is still paused, then clears
	        	 // the flag. Example: playing, ringing sets false and pauses, idle plays again.
	        	 if(state == STATE_PAUSED && !isPause){
	        		 play();
	        	 }
	             isPause = true;
	        	 break;  
	         case TelephonyManager.CALL_STATE_RINGING :  
	        	 Log.v(tag,"CALL_STATE_RINGING");
	        	 // If the user had paused before the call, the flag stays true and the call's end
	        	 // does not resume playback.
	        	 if(state != STATE_PAUSED){
	        		 isPause = false;
	        	 }
	        	 if(state == STATE_STARTED){
		          	  pause();
	        	 }
	             break;  
	         case TelephonyManager.CALL_STATE_OFFHOOK :  
	        	 Log.v(tag,"CALL_STATE_OFFHOOK");
	        	 // Same handling as ringing, so outgoing and answered calls also pause playback.
	        	 if(state != STATE_PAUSED){
	        		 isPause = false;
	        	 }
	        	 if(state == STATE_STARTED){
		          	  pause();
	        	 }
	             break;  
	         default :  
	             break;  
	         }  
	     }  
	 }
}
