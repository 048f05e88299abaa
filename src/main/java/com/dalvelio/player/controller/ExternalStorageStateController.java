/*
 * Tracks whether external storage is mounted. The state is first read from Environment when the
 * singleton is built, then updated by a receiver registered in the constructor for mount, unmount,
 * removal, bad removal and eject broadcasts. On each of those broadcasts it re-announces the
 * change with an IS_MEDIA_MOUNTED broadcast and records an analytics event, and listeners read the
 * new value through isMediaMounted().
 */
package com.dalvelio.player.controller;

import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.os.Environment;
import android.util.Log;

import com.dalvelio.player.utils.GaUtil;

public class ExternalStorageStateController {
	private static final String tag = "ExternalStorageStateController";
	/*****************common param*********************************************/
	public static final String IS_MEDIA_MOUNTED = "is_media_mounted";
	private Context context = null;
	/*****************media state*********************************************/
	private MediaReceiver mediaReceiver;
	private boolean isMediaMounted = false;

	private static volatile ExternalStorageStateController instance = null;

	public boolean isMediaMounted() {
		return isMediaMounted;
	}

	private ExternalStorageStateController(Context context) {
		this.context = context;
		if (Environment.MEDIA_MOUNTED.equals(Environment
				.getExternalStorageState())) {
			this.isMediaMounted = true;
		} else {
			this.isMediaMounted = false;
		}
		this.registerMediaReceiver();
	}

	public static ExternalStorageStateController getInstance(Context context) {
		if (instance == null) {
			synchronized (ExternalStorageStateController.class) {
				if (instance == null) {
					instance = new ExternalStorageStateController(context);
				}
			}
		}
		return instance;
	}

	private void registerMediaReceiver() {
		this.mediaReceiver = new MediaReceiver();
		IntentFilter intentFilter = new IntentFilter();
		intentFilter.addAction(Intent.ACTION_MEDIA_MOUNTED);
		intentFilter.addAction(Intent.ACTION_MEDIA_UNMOUNTED);
		intentFilter.addAction(Intent.ACTION_MEDIA_REMOVED);
		intentFilter.addAction(Intent.ACTION_MEDIA_BAD_REMOVAL);
		intentFilter.addAction(Intent.ACTION_MEDIA_EJECT);
		// System media broadcasts carry a file URI as data, and a filter without a data scheme
		// would not match them.
		intentFilter.addDataScheme("file");
		this.context.registerReceiver(this.mediaReceiver, intentFilter);
	}

	public void unregister() {
		// After this the flag stops updating; the singleton stays in place, so a later getInstance
		// does not register again.
		try {
			if (this.mediaReceiver != null) {
				this.context.unregisterReceiver(this.mediaReceiver);
			}
		} catch (Exception e) {
			Log.e(tag, "unregister:" + e.getMessage());
		}
	}

	/**
	 * receive SDStorage message from system
	 * */
	private class MediaReceiver extends BroadcastReceiver {
		@Override
		public void onReceive(Context context, Intent intent) {
			String action = intent.getAction();
			// Only ACTION_MEDIA_MOUNTED sets true; each of the other four registered actions marks
			// storage as unavailable.
			if (Intent.ACTION_MEDIA_MOUNTED.equals(action)) {
				isMediaMounted = true;
			} else {
				isMediaMounted = false;
			}
			// The outgoing broadcast carries no extras, so receivers must call isMediaMounted() to
			// learn the new value.
			Intent isMediaMountedIntent = new Intent(
					IS_MEDIA_MOUNTED);
			context.sendBroadcast(isMediaMountedIntent);
			GaUtil.getInstance(context.getApplicationContext()).
			trackEvent("ExternalStorageStateController", "isMediaMounted:" + isMediaMounted, "", 0);
		}
	}

}
