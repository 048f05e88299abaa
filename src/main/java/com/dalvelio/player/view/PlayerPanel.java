/*
 * Shows playback state from a media service and sends user commands back to it, all through
 * broadcasts. The constructor inflates the layout, registers PlayerPanelReceiver and then wires
 * the listeners. The receiver keeps the title, the progress text, the seek bar and the play/pause
 * icon in step with the service. The bar's primary progress is the position as a percentage of
 * duration, and its secondary progress is the buffering percent. Clicks send play, pause, next and
 * seek commands, and the cycle button changes the type held by the PlayListController singleton.
 * While the user drags the bar, incoming position updates are ignored and the drag state is
 * broadcast instead.
 */
package com.dalvelio.player.view;

import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.util.AttributeSet;
import android.util.Log;
import android.view.LayoutInflater;
import android.view.View;
import android.widget.Button;
import android.widget.LinearLayout;
import android.widget.SeekBar;
import android.widget.TextView;

import com.dalvelio.player.R;
import com.dalvelio.player.controller.PlayListController;
import com.dalvelio.player.controller.PlayerService;
import com.dalvelio.player.model.po.Song;
import com.dalvelio.player.utils.GaUtil;
import com.dalvelio.player.utils.ToolUtil;

/**
 * Player control panel.
 * 
 */
public class PlayerPanel extends LinearLayout {

	/**
	 * Sent when a drag starts and when it stops, with PARAM_IS_PROGRESS_DRAGGING as a boolean
	 * extra.
	 */
	public static final String BROADCAST_IS_PROGRESS_DRAGGING = "con.ghli.player.view.playerpanel.broadcastisprogressdragging";
	public static final String PARAM_IS_PROGRESS_DRAGGING = "con.ghli.player.view.playerpanel.paramisprogressdragging";
	/**
	 * Sent only while dragging with lyrics shown, and PARAM_DRAGGING_POSITION carries the position
	 * in the same unit as duration.
	 */
	public static final String BROADCAST_DRAGGING_POSITION = "con.ghli.player.view.playerpanel.broadcastdraggingposition";
	public static final String PARAM_DRAGGING_POSITION = "con.ghli.player.view.playerpanel.paramdraggingposition";

	/**
	 * Both actions are sent with no extras: next on a click, and cycle-type change after the type
	 * has already been updated.
	 */
	public static final String BROADCAST_NEXT = "con.ghli.player.view.playerpanel.broadcastnext";
	public static final String BROADCAST_CYCLE_TYPE_CHANGE = "broadcast_cycle_type_change";

	private static final String tag = "PlayerPanel";

	/**
	 * Both fields are static, so every PlayerPanel instance shares them and the latest broadcast
	 * received by any panel wins; state stays -1 until the first state broadcast arrives.
	 */
	private static int duration = 0;
	private static int state = -1;

	/**
	 * Holds the last reported position, and keeps its old value while a drag suppresses position
	 * updates.
	 */
	private int currentPosition = 0;
	private int bufferingPercent = 0;
	private Button btnCycleType;
	private TextView tvProgress;
	private TextView tvTitle;
	private SeekBar sbProgress;
	private Button btnPlayPause;
	private Button btnNext;
	private Song song;
	private Context context;
	private GaUtil gaUtil;
	private PlayListController playListController;
	private PlayerPanelReceiver playerPanelReceiver;
	private boolean isLrcShow = false;
	/**
	 * Set true between onStartTrackingTouch and onStopTrackingTouch; both the receiver and
	 * onProgressChanged check it.
	 */
	private boolean isProgressDraging = false;

	/**
	 * getViews must run first because init attaches listeners to the inflated views and
	 * refreshCycleType reads btnCycleType.
	 */
	public PlayerPanel(Context context, AttributeSet attrs) {
		super(context, attrs);
		this.context = context;
		getViews();
		registerReceiver();
		init();
	}

	/*****************************************************************************************************
	 * 
	 * Private Methods
	 * 
	 *****************************************************************************************************/

	/**
	 * Fetch views.
	 */
	private void getViews() {
		// Inflates with this panel as the parent, so the findViewById calls below search the
		// panel's own children.
		LayoutInflater.from(context).inflate(R.layout.player_panel, this);
		btnCycleType = (Button) findViewById(R.id.pp_btn_cycle_type);
		tvProgress = (TextView) findViewById(R.id.pp_tv_progress);
		tvTitle = (TextView) findViewById(R.id.pp_tv_title);
		sbProgress = (SeekBar) findViewById(R.id.pp_sb_progress);
		btnPlayPause = (Button) findViewById(R.id.pp_btn_play_pause);
		btnNext = (Button) findViewById(R.id.pp_btn_next);
	}

	private void init() {
		gaUtil = GaUtil.getInstance(context.getApplicationContext());
		playListController = PlayListController.getInstance(context
				.getApplicationContext());
		btnCycleType.setOnClickListener(cycleTypeClick);
		btnPlayPause.setOnClickListener(playPauseClick);
		btnNext.setOnClickListener(nextClick);
		sbProgress.setOnSeekBarChangeListener(progressSeekBarChangeListner);
		// Sets the initial icon from the controller's stored cycle type.
		refreshCycleType();
	}

	/**
	 * If the type matches none of the three constants, the button keeps its current background.
	 */
	private void refreshCycleType() {
		if (playListController.getCycleType() == PlayListController.CYCLE_TYPE_LIST) {
			btnCycleType.setBackgroundResource(R.drawable.pp_btn_cycle_type_list);
		} else if (playListController.getCycleType() == PlayListController.CYCLE_TYPE_LOCKED) {
			btnCycleType.setBackgroundResource(R.drawable.pp_btn_cycle_type_locked);
		} else if (playListController.getCycleType() == PlayListController.CYCLE_TYPE_SINGLE) {
			btnCycleType.setBackgroundResource(R.drawable.pp_btn_cycle_type_single);
		}
	}

	/**
	 * Listens for the service's five broadcasts plus the lyric show/hide toggle; the receiver
	 * stays registered on the constructor's context until unregister is called.
	 */
	private void registerReceiver() {
		playerPanelReceiver = new PlayerPanelReceiver();
		IntentFilter filter = new IntentFilter();
		filter.addAction("com.dalvelio.player.playerservice.srvcurrentpos");
		filter.addAction("com.dalvelio.player.playerservice.srvbufferingpercent");
		filter.addAction("com.dalvelio.player.playerservice.srvduration");
		filter.addAction("com.dalvelio.player.playerservice.srvchangemusic");
		filter.addAction("com.dalvelio.player.playerservice.srvstate");
		filter.addAction("action_show_hide_lrc");
		context.registerReceiver(playerPanelReceiver, filter);
	}

	/**
	 * unregister receiver
	 */
	public void unregister() {
		// An exception, such as Android's IllegalArgumentException when the receiver is already
		// unregistered, is logged and then ignored.
		try {
			if (playerPanelReceiver != null) {
				context.unregisterReceiver(playerPanelReceiver);
			}
		} catch (Exception e) {
			Log.e(tag, "unregister:" + e.getMessage());
		}
	}

	/*****************************************************************************************************
	 * 
	 * Event Listeners
	 * 
	 *****************************************************************************************************/

	private OnClickListener cycleTypeClick = new OnClickListener() {

		@Override
		public void onClick(View v) {
			// Cycle order: list (1) -> locked (2, only if a locked song exists) -> single (0) -> list
			if (playListController.getCycleType() == PlayListController.CYCLE_TYPE_LIST) {
				// When no locked song exists, locked mode is skipped and list goes straight to
				// single.
				if (playListController.isLockedSongExist()) {
					playListController
							.setCycleType(PlayListController.CYCLE_TYPE_LOCKED);
				} else {
					playListController
							.setCycleType(PlayListController.CYCLE_TYPE_SINGLE);
				}
			} else if (playListController.getCycleType() == PlayListController.CYCLE_TYPE_LOCKED) {
				playListController
						.setCycleType(PlayListController.CYCLE_TYPE_SINGLE);
			} else if (playListController.getCycleType() == PlayListController.CYCLE_TYPE_SINGLE) {
				playListController
						.setCycleType(PlayListController.CYCLE_TYPE_LIST);
			}

			// Runs after the change, so the event records the new cycle type.
			gaUtil.trackEvent(tag, "cycleTypeClick", "getCycleType",
					playListController.getCycleType());

			// Lets other listeners react to the change before this panel updates its own icon.
			Intent intent = new Intent(BROADCAST_CYCLE_TYPE_CHANGE);
			context.sendBroadcast(intent);

			refreshCycleType();
		}
	};

	private OnClickListener nextClick = new OnClickListener() {

		@Override
		public void onClick(View v) {
			Intent intent = new Intent(BROADCAST_NEXT);
			context.sendBroadcast(intent);
			gaUtil.trackEvent(tag, "nextClick", "", 0);
		}
	};

	private OnClickListener playPauseClick = new OnClickListener() {

		@Override
		public void onClick(View v) {
			// Clicks do nothing until a change-music broadcast has set song; in any state not
			// listed, such as -1 or stopped, nothing is sent either.
			if (song != null) {
				// state 3 means playing
				if (state == PlayerService.STATE_STARTED) {
					gaUtil.trackEvent(tag, "pause", "", 0);
					Intent intent = new Intent(
							"com.dalvelio.player.playerservice.cmdpause");
					context.sendBroadcast(intent);
				} else if (state == PlayerService.STATE_PAUSED
						|| state == PlayerService.STATE_PREPARED
						|| state == PlayerService.STATE_PLAYBACK_COMPLETED) {
					gaUtil.trackEvent(tag, "play", "", 0);
					Intent intent = new Intent(
							"com.dalvelio.player.playerservice.cmdplay");
					context.sendBroadcast(intent);
				}
			}
		}
	};

	SeekBar.OnSeekBarChangeListener progressSeekBarChangeListner = new SeekBar.OnSeekBarChangeListener() {

		@Override
		public void onStopTrackingTouch(SeekBar seekBar) {
			gaUtil.trackEvent(tag, "onStopTrackingTouch", "state", state);
			// A seek is sent only in the four listed states, but the drag flag is cleared and
			// broadcast in every case.
			if (state == PlayerService.STATE_PAUSED
					|| state == PlayerService.STATE_PLAYBACK_COMPLETED
					|| state == PlayerService.STATE_STARTED
					|| state == PlayerService.STATE_PREPARED) {
				Intent intent = new Intent(
						"com.dalvelio.player.playerservice.cmdseek");
				Log.d(tag, "onStopTrackingTouch seektoprogress:"
						+ seekBar.getProgress());
				// Both progress values are percentages, and the seek extra is that percentage, not
				// a time: a drag to 80 with 60 buffered sends 60, while a drag to 40 sends 40.
				int progress = seekBar.getProgress();
				// Seeking is limited to the buffered part
				progress = progress > sbProgress.getSecondaryProgress() ? sbProgress
						.getSecondaryProgress() : seekBar.getProgress();
				Log.d(tag, "onStopTrackingTouch progress:" + progress);

				intent.putExtra("com.dalvelio.player.playerservice.paramseekto", progress);
				context.sendBroadcast(intent);
			}
			// Clearing the flag lets the receiver resume updating the bar from position
			// broadcasts.
			isProgressDraging = false;
			Intent i = new Intent(BROADCAST_IS_PROGRESS_DRAGGING);
			i.putExtra(PARAM_IS_PROGRESS_DRAGGING, isProgressDraging);
			context.sendBroadcast(i);
		}

		@Override
		public void onStartTrackingTouch(SeekBar seekBar) {
			gaUtil.trackEvent(tag, "onStartTrackingTouch", "", 0);
			// Set before the broadcast so that position updates stop overwriting the bar under the
			// user's finger.
			isProgressDraging = true;
			Intent intent = new Intent(BROADCAST_IS_PROGRESS_DRAGGING);
			intent.putExtra(PARAM_IS_PROGRESS_DRAGGING, isProgressDraging);
			context.sendBroadcast(intent);
		}

		@Override
		public void onProgressChanged(SeekBar seekBar, int progress,
				boolean fromUser) {
			// The receiver only calls setProgress while not dragging, so this branch handles user
			// drags alone. For example, with duration 240000 and progress 25, curPos is 240000 *
			// 25 / 100 = 60000.
			if (isProgressDraging) {
				int curPos = duration * progress / 100;
				if (isLrcShow) {
					Intent intent = new Intent(BROADCAST_DRAGGING_POSITION);
					intent.putExtra(PARAM_DRAGGING_POSITION, curPos);
					context.sendBroadcast(intent);
					Log.v(tag, "onProgressChanged curPos:" + curPos);
				}
				tvProgress.setText(ToolUtil.formatMillisecond(curPos) + "/"
						+ ToolUtil.formatMillisecond(duration));
			}
		}
	};

	/**
	 * Player panel receiver.
	 * 
	 */
	public class PlayerPanelReceiver extends BroadcastReceiver {

		@Override
		public void onReceive(Context context, Intent intent) {
			// Compares the action against each registered action in turn; any unmatched action is
			// ignored.
			String action = intent.getAction();
			if (action
					.equals("com.dalvelio.player.playerservice.srvcurrentpos")) {
				// Skipped during a drag so the bar does not jump back, which keeps currentPosition
				// at its last value.
				if (!isProgressDraging) {
					currentPosition = intent
							.getIntExtra(
									"com.dalvelio.player.playerservice.paramcurpos",
									0);
					int percent = 0;
					// The guard avoids dividing by zero before a duration arrives or after a stop
					// resets it. For example, position 30000 of 120000 gives 30000 * 100 / 120000
					// = 25.
					if (duration > 0) {
						percent = currentPosition * 100 / duration;
					}
					sbProgress.setProgress(percent);
					tvProgress
							.setText(ToolUtil.formatMillisecond(currentPosition) + "/"
									+ ToolUtil.formatMillisecond(duration));
				}
				Log.v(tag, "current position:" + currentPosition);
			} else if (action
					.equals("com.dalvelio.player.playerservice.srvbufferingpercent")) {
				bufferingPercent = intent
						.getIntExtra(
								"com.dalvelio.player.playerservice.parambufferingpercent",
								0);
				// onStopTrackingTouch later uses this secondary progress as the upper limit for
				// seeking.
				sbProgress.setSecondaryProgress(bufferingPercent);
				Log.v(tag, "buffering percent:" + bufferingPercent);
			} else if (action.equals("com.dalvelio.player.playerservice.srvduration")) {
				duration = intent.getIntExtra(
						"com.dalvelio.player.playerservice.paramduration", 0);
				// Redraws the text with the last known position against the new duration.
				tvProgress.setText(ToolUtil.formatMillisecond(currentPosition) + "/"
						+ ToolUtil.formatMillisecond(duration));
				Log.v(tag, "duration:" + duration);
			} else if (action
					.equals("com.dalvelio.player.playerservice.srvchangemusic")) {
				// Setting song is what enables the play/pause button.
				song = (Song) intent
						.getSerializableExtra("com.dalvelio.player.playerservice.paramsong");
				tvTitle.setText(song.getName());
			} else if (action.equals("com.dalvelio.player.playerservice.srvstate")) {
				state = intent.getIntExtra(
						"com.dalvelio.player.playerservice.paramstate", -1);
				// A stop resets position, duration, buffering and both bars, and blanks the texts,
				// so the next track starts from an empty panel.
				if (state == PlayerService.STATE_STOPED) {
					duration = 0;
					currentPosition = 0;
					bufferingPercent = 0;
					tvProgress.setText("");
					tvTitle.setText("");
					sbProgress.setProgress(0);
					sbProgress.setSecondaryProgress(0);
				}
				// Every state except started, including the initial -1, shows the play icon.
				if (state == PlayerService.STATE_STARTED) {
					btnPlayPause.setBackgroundResource(R.drawable.pp_btn_pause);
				} else {
					btnPlayPause.setBackgroundResource(R.drawable.pp_btn_play);
				}
				Log.v(tag, "state:" + state);
			} else if ("action_show_hide_lrc".equals(action)) {
				isLrcShow = intent.getBooleanExtra(
						"extra_show_hide_lrc", false);
			}
		}

	}

}
