/*
 * A lyric panel that shows the current song's lyrics for the playback position, along with its
 * album thumbnail, driven entirely by broadcasts. A song-change receiver is registered at
 * construction and stays active until unregisterSong is called, so the panel always knows the
 * current song. The playback receiver is registered only while the panel is visible, and each show
 * or hide is broadcast so other components know the panel's state. While the user drags the
 * progress bar, positions reported by the service are ignored and the dragged position drives the
 * lyric text instead.
 */
package com.dalvelio.player.view;

import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.graphics.drawable.Drawable;
import android.text.Html;
import android.util.AttributeSet;
import android.util.Log;
import android.view.LayoutInflater;
import android.view.View;
import android.widget.Button;
import android.widget.ImageView;
import android.widget.RelativeLayout;
import android.widget.TextView;

import com.dalvelio.player.R;
import com.dalvelio.player.controller.LyricController;
import com.dalvelio.player.controller.PlayerService;
import com.dalvelio.player.model.po.Song;
import com.dalvelio.player.utils.AsyncImageLoader;
import com.dalvelio.player.utils.GaUtil;

public class LyricPanel extends RelativeLayout {

	private static final String tag = "LyricPanel";

	// ui related
	private Context context;
	private TextView tvLyric;
	private ImageView ivAlbumThumbnail;
	private Button btnList;

	// member
	private Song song;
	private int duration = 0;
	private int currentPosition = 0;
	/**
	 * Stays -1 until the first state broadcast arrives; -1 is also the fallback when that
	 * broadcast lacks the extra.
	 */
	private int state = -1;
	private boolean isLrcShow = false;
	/**
	 * Set from the dragging broadcast; while true, service position updates are dropped so they
	 * cannot overwrite the dragged position.
	 */
	private boolean isProgressDraging = false;
	private LyricController lyricController;

	private AsyncImageLoader asyncImageLoader;

	// receiver
	private LyricPanelReceiver lyricPanelReceiver;
	private LyricPanelSongReceiver lyricPanelSongReceiver;

	// Action and Parameter
	public static final String ACTION_SHOW_HIDE_LRC = "action_show_hide_lrc";
	public static final String EXTRA_SHOW_HIDE_LRC = "extra_show_hide_lrc";

	// Google Analytics
	private GaUtil gaUtil;

	/**
	 * getViews must run before init, because init attaches the click listener to btnList, which
	 * only exists after inflation.
	 */
	public LyricPanel(Context context, AttributeSet attrs) {
		super(context, attrs);
		this.context = context;
		getViews();
		init();
	}

	private void getViews() {
		LayoutInflater.from(context).inflate(R.layout.lyric_panel, this);

		tvLyric = (TextView) findViewById(R.id.lp_tv_lrc);
		ivAlbumThumbnail = (ImageView) findViewById(R.id.lp_iv_album_thumbnail);
		btnList = (Button) findViewById(R.id.lp_btn_list);
	}

	private void init() {
		gaUtil = GaUtil.getInstance(context.getApplicationContext());
		registerSongReceiver();
		btnList.setOnClickListener(this.listClick);
		lyricController = new LyricController();
		asyncImageLoader = new AsyncImageLoader();
	}

	@Override
	public void setVisibility(int visibility) {
		// Acts only on a real change, so repeated calls neither register the receiver twice nor
		// resend the state broadcast; super is still called either way.
		if (this.getVisibility() != visibility) {
			switch (visibility) {
			case View.VISIBLE:
				gaUtil.trackEvent("LyricPanel", "lrcPanelShow", "", 0);
				isLrcShow = true;
				// register LyricPanelReceiver
				this.registerReceiver();
				// 显示、隐藏歌词面板时，发送广播告诉播放服务，歌词面板的状态
				broadcastShowHideLrc(isLrcShow);

				// 显示歌词面板时，加载歌词
				initLrc();
				break;
			// Covers both INVISIBLE and GONE, so either one unregisters the playback receiver.
			default:
				gaUtil.trackEvent("LyricPanel", "lrcPanelHide", "", 0);
				isLrcShow = false;
				// unregister
				unregister();
				// 显示、隐藏歌词面板时，发送广播告诉播放服务，歌词面板的状态
				broadcastShowHideLrc(isLrcShow);
				break;
			}
		}

		super.setVisibility(visibility);
	}

	private void initLrc() {
		// The song arrives only through the change-music broadcast, so before the first one
		// nothing is loaded and the old text stays.
		if (song != null) {
			String lrcPath = song.getLyricUrl();
			Log.v(tag, "lrcPath:" + lrcPath);

			// init tvLyric text
			tvLyric.setText("");

			lyricController.loadLyric(song.getName(), song.getAuthor(), lrcPath);

			// album thumbnail
			asyncImageLoader.loadDrawable(song.getAlbumThumbnail(),
					new AsyncImageLoader.ImageCallback() {
						@Override
						public void imageLoaded(Drawable imageDrawable,
								String imageUrl) {
							// A null drawable leaves the previous thumbnail in place rather than
							// clearing it.
							if (null != imageDrawable)
								ivAlbumThumbnail
										.setBackgroundDrawable(imageDrawable);
						}
					});
		}
	}

	private void setCurPosLrcText() {
		// get target rows.
		int rows = (int) context.getResources()
				.getDimension(R.dimen.lp_tv_lrc_rows);
		String lrcText = lyricController.getCurrentPositionLyricString(
				currentPosition, rows);
		Log.v(tag, "curPos:" + currentPosition);
		Log.v(tag, "rows:" + rows);

		// 格式化显示歌词
		tvLyric.setText(Html.fromHtml(lrcText));
	}

	private void broadcastShowHideLrc(boolean isShow) {
		Intent intent = new Intent(ACTION_SHOW_HIDE_LRC);
		intent.putExtra(EXTRA_SHOW_HIDE_LRC, isShow);
		context.sendBroadcast(intent);
	}

	private void registerReceiver() {
		// 注册广播
		lyricPanelReceiver = new LyricPanelReceiver();
		IntentFilter filter = new IntentFilter();
		filter.addAction("com.dalvelio.player.playerservice.srvcurrentpos");
		filter.addAction("com.dalvelio.player.playerservice.srvduration");
		filter.addAction("com.dalvelio.player.playerservice.srvstate");
		filter.addAction("con.ghli.player.view.playerpanel.broadcastisprogressdragging");
		filter.addAction("con.ghli.player.view.playerpanel.broadcastdraggingposition");
		context.registerReceiver(lyricPanelReceiver, filter);
	}

	private void registerSongReceiver() {
		// 注册广播
		lyricPanelSongReceiver = new LyricPanelSongReceiver();
		IntentFilter filter = new IntentFilter();
		filter.addAction("com.dalvelio.player.playerservice.srvchangemusic");
		context.registerReceiver(lyricPanelSongReceiver, filter);
	}

	public void unregister() {
		try {
			// Unregistering a receiver that is not registered throws; that exception is caught and
			// logged so hiding still completes.
			if (null != lyricPanelReceiver)
				context.unregisterReceiver(lyricPanelReceiver);
		} catch (Exception e) {
			Log.e(tag, "unregister:" + e.getMessage());
		}
	}

	public void unregisterSong() {
		try {
			// The song receiver lives from construction onward, so the host must call this on
			// teardown to release it.
			if (null != lyricPanelSongReceiver)
				context.unregisterReceiver(lyricPanelSongReceiver);
		} catch (Exception e) {
			Log.e(tag, "unregisterSong:" + e.getMessage());
		}
	}

	public class LyricPanelReceiver extends BroadcastReceiver {
		@Override
		public void onReceive(Context context, Intent intent) {
			String action = intent.getAction();
			if (action.equals("com.dalvelio.player.playerservice.srvcurrentpos")) {
				// Position ticks only redraw while the panel is shown and no drag is in progress.
				if (isLrcShow && !isProgressDraging) {
					currentPosition = intent
							.getIntExtra(
									"com.dalvelio.player.playerservice.paramcurpos", 0);
					setCurPosLrcText();
				}
			} else if (action.equals("com.dalvelio.player.playerservice.srvduration")) {
				duration = intent.getIntExtra(
						"com.dalvelio.player.playerservice.paramduration", 0);
			} else if (action.equals("com.dalvelio.player.playerservice.srvstate")) {
				state = intent.getIntExtra("com.dalvelio.player.playerservice.paramstate", -1);
				// A stop clears the lyrics; other states keep the last text.
				if (state == PlayerService.STATE_STOPED) {
					tvLyric.setText("");
				}
			} else if (action.equals("con.ghli.player.view.playerpanel.broadcastisprogressdragging")) {
				isProgressDraging = intent.getBooleanExtra(
						"con.ghli.player.view.playerpanel.paramisprogressdragging", false);
			} else if (action.equals("con.ghli.player.view.playerpanel.broadcastdraggingposition")) {
				// Dragging positions count only after the dragging flag has been set, so one that
				// arrives before the flag broadcast is ignored.
				if (isLrcShow && isProgressDraging) {
					currentPosition = intent.getIntExtra(
							"con.ghli.player.view.playerpanel.paramdraggingposition", 0);
					Log.v(tag, "BROADCAST_DRAGGING_POSITION:currentPosition:"
							+ currentPosition);
					setCurPosLrcText();
				}
			}
		}
	}

	public class LyricPanelSongReceiver extends BroadcastReceiver {
		@Override
		public void onReceive(Context context, Intent intent) {
			String action = intent.getAction();
			if (action.equals("com.dalvelio.player.playerservice.srvchangemusic")) {
				// The song is updated even while hidden, so the next show loads lyrics for the
				// right song.
				song = (Song) intent
						.getSerializableExtra("com.dalvelio.player.playerservice.paramsong");
				// 每次切换歌曲的时候，重新加载歌词
				if (isLrcShow)
					initLrc();
			}
		}
	}

	private View.OnClickListener listClick = new View.OnClickListener() {
		@Override
		public void onClick(View v) {
			// Goes through the overridden setVisibility, so the close button also unregisters the
			// playback receiver and broadcasts the hide.
			setVisibility(View.GONE);
		}
	};

}
