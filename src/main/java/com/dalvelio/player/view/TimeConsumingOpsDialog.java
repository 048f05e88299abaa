/*
 * Shows an indeterminate progress dialog, which the user cannot cancel, as soon as the object is
 * constructed, and runs the callback's executeTimeConsumingOps on a worker thread. A watcher
 * thread polls every 200 ms: if the worker sets the volatile completion flag first, it posts
 * COMPLETED; if 30 seconds pass first, it posts TIMEOUT. A Handler on the main looper closes the
 * dialog in both cases. It calls afterTimeConsumingOps only on completion and shows a timeout
 * toast otherwise.
 */
package com.dalvelio.player.view;

import android.app.ProgressDialog;
import android.content.Context;
import android.os.Handler;
import android.os.Looper;
import android.os.Message;
import android.text.TextUtils;
import android.util.Log;
import android.widget.Toast;

import com.dalvelio.player.R;
import com.dalvelio.player.utils.ToastUtil;

/**
 * 耗时操作ProgressDialog
 * 
 */
public class TimeConsumingOpsDialog {

	private static final String tag = "TimeConsumingOpsDialog";

	/**耗时操作完成**/
	protected final static int MSG_TIMECONSUMING_OPS_COMPLETED = 100;
	
	/**耗时操作超时**/
	protected final static int MSG_TIMECONSUMING_OPS_TIMEOUT = 200;

	/**耗时操作起始时间**/
	private long startTimeComsumingOpsTime = 0;

	/**耗时操作进度线程**/
	private TimeConsumingThread timeConsumingThread;

	/**耗时操作状态**/
	private volatile boolean isTimeComsumingOpsCompleted = false;
	
	/**是否超时**/
	protected boolean isTimeOut=false;
	
	/**
	 * 耗时操作超时时间期限：30秒
	 */
	private long timeoutPeriod=30000L;

	private ProgressDialog dialog;

	/**
	 * Stays null when the constructor that takes no message is used; it is cleared again when the
	 * dialog closes.
	 */
	private String message;

	private String title;

	/**上下文**/
	private Context context;
	
	/**耗时操作Dialog回调函数**/
	private TimeConsumingOpsDialogCallback timeConsumingOpsDialogCallback;
	
	/**
	 * 耗时操作Dialog回调函数定义
	 *
	 */
	public interface TimeConsumingOpsDialogCallback {

		/**
		 * 执行耗时操作，在额外线程中进行
		 */
		public void executeTimeConsumingOps();
		
		/**
		 * 在耗时处理完成后回调
		 */
		public void afterTimeConsumingOps();
	}

	/**
	 * 有参构造函数
	 * @param context
	 * @param timeConsumingOpsDialogCallback
	 */
	public TimeConsumingOpsDialog(Context context,
			TimeConsumingOpsDialogCallback timeConsumingOpsDialogCallback) {
		this.context = context;
		this.timeConsumingOpsDialogCallback = timeConsumingOpsDialogCallback;
		// Every constructor starts the dialog and both threads at once; there is no separate start
		// call.
		showDialog();
	}

	/**
	 * 有参构造函数
	 * @param context
	 * @param messge
	 * @param timeConsumingOpsDialogCallback
	 */
	public TimeConsumingOpsDialog(Context context, String messge,
			TimeConsumingOpsDialogCallback timeConsumingOpsDialogCallback) {
		this.context = context;
		this.message = messge;
		this.timeConsumingOpsDialogCallback = timeConsumingOpsDialogCallback;
		showDialog();
	}

	/**
	 * 有参构造函数
	 * @param context
	 * @param title
	 * @param messge
	 * @param timeConsumingOpsDialogCallback
	 */
	public TimeConsumingOpsDialog(Context context, String title,
			String messge,
			TimeConsumingOpsDialogCallback timeConsumingOpsDialogCallback) {
		this.context = context;
		this.message = messge;
		this.title = title;
		this.timeConsumingOpsDialogCallback = timeConsumingOpsDialogCallback;
		showDialog();
	}

	/**
	 * 弹出对话框，设置默认属性
	 */
	private void showDialog() {
		try {
			dialog = new ProgressDialog(context);
			// The title and message are applied only when they are non-empty, so the null values
			// left by the shorter constructors are skipped.
			if (!TextUtils.isEmpty(title)) {
				dialog.setTitle(title);
			}
			if (!TextUtils.isEmpty(message)) {
				dialog.setMessage(message);
			}
			dialog.setIndeterminate(true);
			dialog.setCancelable(false);
			dialog.show();

			// 设置起始时间
			startTimeComsumingOpsTime = System.currentTimeMillis();

			// Both flags are reset before either thread starts, so the watcher never reads a stale
			// completion flag.
			isTimeComsumingOpsCompleted = false;
			isTimeOut = false;

			// 开启超时线程
			new TimeOutThread().start();

			// 开启耗时操作线程
			timeConsumingThread = new TimeConsumingThread();
			timeConsumingThread.start();
		} catch (Exception e) {
			Log.v(tag, "showDialog:" + e.getMessage());
		}
	}

	// 耗时操作线程
	private class TimeConsumingThread extends Thread {
		public void run() {
			try {
				timeConsumingOpsDialogCallback.executeTimeConsumingOps();
				// If executeTimeConsumingOps throws, this flag stays false, and the watcher ends
				// only by timing out, which shows the timeout toast.
				isTimeComsumingOpsCompleted = true;
			} catch (Exception e) {
				Log.e(tag, "progressThread:" + e.getMessage());
			}
		}
	};

	// 消息处理handler
	private final Handler handler = new Handler(Looper.getMainLooper()) {

		public void handleMessage(Message msg) {
			switch (msg.what) {
			// 完成耗时操作
			case MSG_TIMECONSUMING_OPS_COMPLETED:
				try{
					if (timeConsumingThread != null && timeConsumingThread.isAlive()) {
						timeConsumingThread.interrupt();
					}
					
					dialog.cancel();
					message=null;
					
					// This runs on the main thread, after the dialog has been cancelled.
					timeConsumingOpsDialogCallback.afterTimeConsumingOps();
				}catch(Exception e){
					Log.e(tag,"MSG_TIMECONSUMING_OPS_COMPLETED:"+e.getMessage());
				}
				break;
			// 耗时操作超时
			case MSG_TIMECONSUMING_OPS_TIMEOUT:
				try{
					isTimeOut=true;
					if (timeConsumingThread != null && timeConsumingThread.isAlive()) {
						// An interrupt does not force the worker to stop. Work that finishes after
						// a timeout sets the flag, but the watcher has already returned, so
						// afterTimeConsumingOps is never called.
						timeConsumingThread.interrupt();
					}
					
					dialog.cancel();
					message=null;
					
					ToastUtil.makeText(context,R.string.tcod_w_time_out, Toast.LENGTH_SHORT).show();
				}catch(Exception e){
					Log.e(tag,"MSG_TIMECONSUMING_OPS_COMPLETED:"+e.getMessage());
				}

				break;
			}
		}
	};

	// 超时进度线程
	private class TimeOutThread extends Thread {
		public void run() {
			while (!isTimeComsumingOpsCompleted) {
				// The deadline is the start time plus 30000 ms. Completion is noticed up to one
				// 200 ms sleep late.
				if (System.currentTimeMillis() < startTimeComsumingOpsTime + timeoutPeriod) {
					try {
						sleep(200);
					} catch (Exception e) {
					}
				} else {
					Message msg = handler.obtainMessage();
					msg.what = MSG_TIMECONSUMING_OPS_TIMEOUT;
					handler.sendMessage(msg);
					// Returning here ensures a timed-out operation never also posts COMPLETED.
					return;
				}
			}
			Message msg = handler.obtainMessage();
			msg.what = MSG_TIMECONSUMING_OPS_COMPLETED;
			handler.sendMessage(msg);
		}
	};
}
