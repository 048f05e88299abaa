/*
 * Shows the download service's current task, waiting-task count and progress in an alert dialog,
 * and lets the user delete the current task, delete every task, or toggle between suspending and
 * resuming. The constructor builds and shows the dialog, sets the shared static open flag, binds
 * the widgets, registers a receiver and asks the service to start broadcasting. Service broadcasts
 * then update the fields the buttons read: `state` and `curDownloadTask`. Each button sends a
 * command broadcast and then calls `close()`, which unregisters, asks the service to stop
 * broadcasting and dismisses the dialog.
 */
package com.dalvelio.player.view.download;

import android.app.AlertDialog;
import android.app.NotificationManager;
import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.content.IntentFilter;
import android.os.Bundle;
import android.util.Log;
import android.view.LayoutInflater;
import android.view.View;
import android.widget.Button;
import android.widget.LinearLayout;
import android.widget.ProgressBar;
import android.widget.TextView;

import com.dalvelio.player.R;
import com.dalvelio.player.controller.download.DownloadPanelController;
import com.dalvelio.player.controller.download.DownloadService;
import com.dalvelio.player.model.po.DownloadTask;
import com.dalvelio.player.utils.GaUtil;

public class DownloadWaitingDialog extends LinearLayout {
	private final static String tag = "WaitingDownloadPanel";
	private String curTitle;
	private View view;
	private AlertDialog adbDialog;
	public LayoutInflater mInflater;
	/**
	 * Static, so it is shared by every instance and other classes; it becomes true right after the
	 * dialog is shown and false at the end of `close()`.
	 */
	public static boolean isWaittingDialogOpen = false;// 检查当前对话框是否处于开启状态
	private NotificationManager notificationManager = null;
	private TextView tvCurDownloadTitle;
	private TextView tvWaittingCount;
	private ProgressBar pbProgress;
	private TextView tvProgress;
	private Button btnDeleteTask;
	private Button btnDeleteAllTask;
	private Button btnSuspend;

	private int waittingTaskCount = 0;
	private DownloadPanelController downloadPanelController;
	private DownloadTask curDownloadTask;
	private WaittingReceiver waittingReceiver;

	/**
	 * Holds the last state reported by the service; it stays 0 until the first state broadcast
	 * arrives, and `suspend()` decides its command from it.
	 */
	private int state = 0;
	private long totalSize = 0;
	private long curPosition = 0;
	private GaUtil gaUtil;
	private Context context;

	public DownloadWaitingDialog(Context context) {
		super(context);
		this.context = context;
		notificationManager = (NotificationManager) context.getSystemService(Context.NOTIFICATION_SERVICE);
		mInflater = LayoutInflater.from(this.context);
		view = mInflater.inflate(R.layout.download_waitting_panel, null);

		AlertDialog.Builder adb = new AlertDialog.Builder(context);
		adb.setIcon(R.drawable.com_download_icon);
		adb.setTitle(this.context.getString(R.string.dwp_dlg_title));
		adb.setNegativeButton(this.context
				.getString(R.string.dwp_dlg_negative), canelClick);
		adb.setView(view);
		adb.setCancelable(true); // 用户可点击键盘取消按钮取消对话
		// Back or a touch outside cancels without a button; close() once, as a button would.
		adb.setOnCancelListener(new DialogInterface.OnCancelListener() {
			public void onCancel(DialogInterface dialog) {
				if (isWaittingDialogOpen)
					close();
			}
		});
		// `show()` returns the created dialog, which is kept so that `close()` can cancel it
		// later.
		adbDialog = adb.show();
		isWaittingDialogOpen = true;
		// `getView()` must run before `init()`, because `init()` attaches listeners to the buttons
		// found here.
		getView();
		init();
	}

	private void getView() {
		tvCurDownloadTitle = (TextView) view
				.findViewById(R.id.wdp_tv_download_title);
		tvWaittingCount = (TextView) view
				.findViewById(R.id.wdp_tv_download_waiting_count);
		pbProgress = (ProgressBar) view
				.findViewById(R.id.wdp_pb_download_progress);
		tvProgress = (TextView) view
				.findViewById(R.id.wdp_tv_download_progress);

		btnDeleteTask = (Button) view.findViewById(R.id.wdp_btn_delete_task);
		btnDeleteAllTask = (Button) view
				.findViewById(R.id.wdp_btn_delete_all_task);
		btnSuspend = (Button) view.findViewById(R.id.wdp_btn_suspend_download);
	}

	private void init() {
		gaUtil = GaUtil.getInstance(context.getApplicationContext());
		gaUtil.trackPageView(tag);
		// The receiver is registered before the start-broadcast command is sent, so the first
		// updates the service sends back are not missed.
		registerReceiver();

		downloadPanelController = new DownloadPanelController(this.context);
		// Pairs with the stop-broadcast command that `close()` sends.
		Intent intent = new Intent("com.dalvelio.player.downservice.cmdstartbroadcast");
		context.sendBroadcast(intent);

		btnDeleteTask.setOnClickListener(deleteTaskClick);
		btnDeleteAllTask.setOnClickListener(deleteAllTaskClick);
		btnSuspend.setOnClickListener(suspendClick);
	}

	/**
	 * Shows the formatted count only when it is positive; zero blanks the text, and an exception
	 * is logged while the previous text stays.
	 */
	private void refreshWaittingList() {
		try {
			waittingTaskCount = downloadPanelController
					.getWaittingDownloadTasksCount();
			if (waittingTaskCount > 0) {
				tvWaittingCount.setText(String.format(context
						.getString(R.string.dwp_tv_download_waiting_count),
						waittingTaskCount));
			} else {
				tvWaittingCount.setText("");
			}
		} catch (Exception e) {
			Log.e(tag, "resetWaittingList:" + e.getMessage());
		}
	}

	private View.OnClickListener deleteTaskClick = new View.OnClickListener() {
		public void onClick(View v) {
			deleteTask();
		}
	};

	private View.OnClickListener deleteAllTaskClick = new View.OnClickListener() {
		public void onClick(View v) {
			deleteAllTasks();
		}
	};

	private View.OnClickListener suspendClick = new View.OnClickListener() {
		public void onClick(View v) {
			suspend();
		}
	};

	private void deleteAllTasks() {
		gaUtil.trackEvent(tag, "deleteAllTasks", "", 0);
		Intent intent = new Intent("com.dalvelio.player.downservice.cmdremovealltask");
		context.sendBroadcast(intent);
		close();
	}

	private void deleteTask() {
		gaUtil.trackEvent(tag, "deleteTask", "", 0);

		Intent intent = new Intent("com.dalvelio.player.downservice.cmdremovetask");
		Bundle bundle = new Bundle();
		// Sends the last task reported by the service; this is null if no current-task broadcast
		// has arrived yet.
		bundle.putParcelable("com.dalvelio.player.downservice.paramremovetask", curDownloadTask);
		intent.putExtras(bundle);
		context.sendBroadcast(intent);
		close();
	}

	private DialogInterface.OnClickListener canelClick = new DialogInterface.OnClickListener() {
		public void onClick(DialogInterface dialog, int which) {
			close();
		}
	};

	private void suspend() {
		gaUtil.trackEvent(tag, "suspend", "", 0);
		// Acts as a toggle: when the last reported state is suspended it asks the service to
		// start, otherwise to suspend.
		if (state == DownloadService.STATE_SUSPENDED) {
			Intent intent = new Intent("com.dalvelio.player.downservice.cmdstartdownload");
			context.sendBroadcast(intent);
		} else {
			Intent intent = new Intent("com.dalvelio.player.downservice.cmdsuspenddownload");
			context.sendBroadcast(intent);
		}
		close();
	}

	/**
	 * Every button, the negative dialog button and a cancel end here. Order: stop listening, ask
	 * the service to stop broadcasting, then dismiss the dialog and clear the open flag.
	 */
	protected void close() {
		try {
			// A failure here is only logged, so unregistering and dismissing still happen.
			notificationManager.cancel(DownloadService.NOTIFICATION_PROGRESS_ID);
		} catch (Exception e) {
			Log.e(tag, "manager.cancel:" + e.getMessage());
		}
		unregister();
		Intent intent = new Intent("com.dalvelio.player.downservice.cmdstopbroadcast");
		context.sendBroadcast(intent);
		// This runs only after the receiver is gone, so no late broadcast updates the widgets of a
		// dismissed dialog.
		adbDialog.cancel();
		isWaittingDialogOpen = false;
	}

	private void registerReceiver() {
		waittingReceiver = new WaittingReceiver();
		IntentFilter filter = new IntentFilter();
		filter.addAction("com.dalvelio.player.downservice.srvstate");
		filter.addAction("com.dalvelio.player.downservice.srvcurdownloadtask");
		filter.addAction("com.dalvelio.player.downservice.srvtotalsize");
		filter.addAction("com.dalvelio.player.downservice.srvcurposition");
		filter.addAction("com.dalvelio.player.downservice.srvcompleteddownloadtask");
		filter.addAction("com.dalvelio.player.downservice.srvallcompeleted");
		context.registerReceiver(waittingReceiver, filter);
	}

	/**
	 * Dispatches on the intent action; each branch stores the reported value in the outer fields
	 * or updates the widgets.
	 */
	public class WaittingReceiver extends BroadcastReceiver {

		@Override
		public void onReceive(Context context, Intent intent) {
			String action = intent.getAction();

			if (action.equals("com.dalvelio.player.downservice.srvstate")) {
				state = intent.getIntExtra("com.dalvelio.player.downservice.paramstate",
						0);
				// Only the suspended and downloading states relabel the button; any other state
				// leaves the label unchanged.
				if(state == DownloadService.STATE_SUSPENDED){
					btnSuspend.setText("开始下载");
				}else if(state == DownloadService.STATE_DOWNLOADING){
					btnSuspend.setText("下次再下载");
				}
				Log.v(tag, "state:" + state);

			}

			else if (action.equals("com.dalvelio.player.downservice.srvcurdownloadtask")) {
				curDownloadTask = intent
						.getParcelableExtra("com.dalvelio.player.downservice.paramdownloadtask");
				// A null current task means nothing is left to show, so the dialog closes itself.
				if (curDownloadTask == null) {
					close();
				} else {
					curTitle = "正在下载["
							+ downloadPanelController
									.getDownloadTaskTitle(curDownloadTask) + "]";
					tvCurDownloadTitle.setText(curTitle);
					refreshWaittingList();
				}

			}

			else if (action.equals("com.dalvelio.player.downservice.srvtotalsize")) {
				// Stored only for the percentage computed when a position arrives; until a
				// positive size is received, progress shows 0.
				totalSize = intent
						.getLongExtra("com.dalvelio.player.downservice.paramcurtotalsize", 0);
				Log.v(tag, "totalSize:" + totalSize);
			}

			else if (action.equals("com.dalvelio.player.downservice.srvcurposition")) {
				curPosition = intent.getLongExtra(
						"com.dalvelio.player.downservice.paramcurposition", 0);
				// Multiplies in long arithmetic before dividing, so large byte counts do not
				// overflow. For example, position 50 of total 200 gives 50*100/200 = 25, which is
				// set on the bar.
				int prog = (int) ((totalSize > 0 && curPosition > 0) ? (curPosition * 100 / totalSize)
						: 0);

				tvProgress.setText(curPosition + "/" + totalSize + " ("
						+ prog + "%)");
				tvProgress.setText("(" + prog + "%)");
				pbProgress.setProgress(prog);
				Log.v(tag, "cur_position:" + curPosition);
			}

			else if (action.equals("com.dalvelio.player.downservice.srvcompleteddownloadtask")) {
				// Clears the finished task's title and progress, and refreshes the count while
				// waiting for the next current-task broadcast.
				tvCurDownloadTitle.setText("");
				tvProgress.setText("");
				pbProgress.setProgress(0);

				refreshWaittingList();

			}

			else if (action.equals("com.dalvelio.player.downservice.srvallcompeleted")) {
				// After all tasks have finished, the count is refreshed one last time and the
				// dialog closes.
				refreshWaittingList();
				close();
			}

		}

	}

	public void unregister() {
		// Skips the call when no receiver was ever created.
		if (waittingReceiver != null)
			context.unregisterReceiver(waittingReceiver);
	}

}
