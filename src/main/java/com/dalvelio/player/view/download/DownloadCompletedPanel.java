/*
 * Shows the download tasks passed in the launching intent as three arrays. On every start it
 * cancels the completed-download notification, merges the arrays into one list (completed, then
 * failed, then deleted), binds that list to DownloadCompletedAdapter and writes a summary line.
 * Tapping a completed type-0 row queues and plays that song, broadcasts
 * PLAY_DOWNLOAD_COMPLETED_SONG_ACTION and closes the panel. Tapping a deleted or failed row just
 * closes it. Back opens Main instead.
 */
package com.dalvelio.player.view.download;

import android.app.Activity;
import android.app.NotificationManager;
import android.content.Context;
import android.content.Intent;
import android.content.pm.ActivityInfo;
import android.os.Bundle;
import android.os.Parcelable;
import android.view.KeyEvent;
import android.view.View;
import android.view.Window;
import android.widget.AdapterView;
import android.widget.ListView;
import android.widget.TextView;

import com.dalvelio.player.R;
import com.dalvelio.player.controller.PlayListController;
import com.dalvelio.player.controller.download.DownloadService;
import com.dalvelio.player.model.po.DownloadTask;
import com.dalvelio.player.utils.GaUtil;
import com.dalvelio.player.view.Main;

import java.util.ArrayList;

public class DownloadCompletedPanel extends Activity {
	private static final String tag = "CompletedDownloadPanel";
	private GaUtil gaUtil;
	private NotificationManager notificationManager = null;

	private TextView tvCompleted;
	private ListView lvCompleted;
	/**
	 * Action of the broadcast sent after a finished song has been added to the playlist to play.
	 */
	public static final String PLAY_DOWNLOAD_COMPLETED_SONG_ACTION = "play_download_completed_song_action";
	
	private ArrayList<DownloadTask> downloadTasks;
	
	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		this.setRequestedOrientation(ActivityInfo.SCREEN_ORIENTATION_NOSENSOR);
		this.requestWindowFeature(Window.FEATURE_NO_TITLE);
		setContentView(R.layout.download_completed_panel);
		// The views are looked up once here, before onStart's init uses them.
		getView();
	}

	@Override
	protected void onDestroy() {
		super.onDestroy();
	}

	@Override
	protected void onStart() {
		super.onStart();
		// init runs on every start, not only on creation, so the notification is cancelled and the
		// list rebuilt from the same intent each time the panel becomes visible.
		init();
	}

	private void getView() {
		lvCompleted = (ListView) findViewById(R.id.dcp_lv_completed);
		tvCompleted = (TextView) findViewById(R.id.dcp_tv_completed);
	}

	private void init() {
		gaUtil = GaUtil.getInstance(getApplicationContext());
		gaUtil.trackPageView(tag);

		notificationManager = (NotificationManager) getSystemService(Context.NOTIFICATION_SERVICE);
		notificationManager.cancel(DownloadService.NOTIFICATION_COMPLETED_ID);

		// All three arrays are iterated without null checks, so the launching intent must carry
		// each extra, even as an empty array.
		Parcelable[] completed = getIntent().getParcelableArrayExtra("com.dalvelio.player.downservice.paramcompletedtasks");
		Parcelable[] failed = getIntent().getParcelableArrayExtra("com.dalvelio.player.downservice.paramfailedtasks");
		Parcelable[] deleted = getIntent().getParcelableArrayExtra("com.dalvelio.player.downservice.paramdeletedtasks");

		// The merge order fixes row positions: completed tasks come first, then failed, then
		// deleted, and completedItemClick indexes this same list by the clicked position.
		downloadTasks = new ArrayList<DownloadTask>();
		for (Parcelable p : completed) {
			DownloadTask task = (DownloadTask) p;
			if (task != null) {
				downloadTasks.add(task);
			}
		}
		for (Parcelable p : failed) {
			DownloadTask task = (DownloadTask) p;
			if (task != null) {
				downloadTasks.add(task);
			}
		}
		for (Parcelable p : deleted) {
			DownloadTask task = (DownloadTask) p;
			if (task != null) {
				downloadTasks.add(task);
			}
		}

		// With no tasks, no adapter or click listener is set and the list stays empty, but the
		// summary is still shown.
		if (null != downloadTasks && 0 < downloadTasks.size()) {
			DownloadCompletedAdapter adapter = new DownloadCompletedAdapter(this, downloadTasks);
			lvCompleted.setAdapter(adapter);
			lvCompleted.setOnItemClickListener(completedItemClick);
		}
		// The first count covers only non-null tasks, while the other three are raw array lengths;
		// e.g. two completed, one failed array holding a null, and no deleted gives 2, 2, 1, 0.
		String message = String.format(getString(R.string.dcn_tv_completed_details), downloadTasks.size(),
				completed.length, failed.length, deleted.length);
		tvCompleted.setText(message);
	}

	/**
	 * 键盘事件监听器
	 */
	public boolean onKeyDown(int keyCode, KeyEvent event) {
		// 按返回键回到主界面
		if (KeyEvent.KEYCODE_BACK == keyCode) {
			// Back always returns to Main and finishes this panel instead of the default back
			// behaviour.
			Intent intent = new Intent();
			intent.setClass(this, Main.class);
			this.startActivity(intent);
			finish();
			return false;
		} else {
			return super.onKeyDown(keyCode, event);
		}
	}

	private AdapterView.OnItemClickListener completedItemClick = new AdapterView.OnItemClickListener() {
		@Override
		public void onItemClick(AdapterView<?> parent, View view, int position, long id) {
			gaUtil.trackEvent(tag, "completedItemClick", "position", position);

			if (0 < downloadTasks.size()) {
				DownloadTask task = downloadTasks.get(position);
				switch (task.getStatus()) {
				case 2:
					// Only a completed task of type 0 is played: its id goes to PlayListController
					// to be added and played, then the broadcast goes out and the panel closes;
					// completed tasks of other types leave the panel open.
					if (task.getType() == 0) {
						PlayListController.getInstance(DownloadCompletedPanel.this).addToPlaylistAndPlay(task.getId());
						
						//发送广播，播放添加到播放列表的歌曲
						Intent intent = new Intent(PLAY_DOWNLOAD_COMPLETED_SONG_ACTION);
						sendBroadcast(intent);
						
						finish();
					}
					break;
				// Deleted (3) and failed (4) rows just close the panel; any other status does
				// nothing.
				case 3:
					// 退出下载完成歌曲列表
					finish();
					break;
				case 4:
					// 退出下载完成歌曲列表
					finish();
					break;
				}
			}
		}
	};

}
