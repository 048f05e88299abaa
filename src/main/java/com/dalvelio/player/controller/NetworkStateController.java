/*
 * Process-wide singleton that tracks whether Wi-Fi is connected. The constructor reads the active
 * network once, then registers a receiver for Wi-Fi network state changes. Each broadcast goes
 * through setWifi, which reports the value, sends IS_WIFI_ACTION and shows a toast only when the
 * state flips, then stores it. isWifi returns this cached flag, which MainController checks before
 * fetching its config. isPingBaiduSuccessful separately probes a fixed web address up to three
 * times.
 */
package com.dalvelio.player.controller;

import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.net.ConnectivityManager;
import android.net.NetworkInfo;
import android.net.wifi.WifiManager;
import android.util.Log;
import android.widget.Toast;

import com.dalvelio.player.R;
import com.dalvelio.player.utils.GaUtil;
import com.dalvelio.player.utils.ToastUtil;

import java.io.IOException;
import java.net.HttpURLConnection;
import java.net.MalformedURLException;
import java.net.URL;

public class NetworkStateController {
	/**
	 * Cached state, written by the constructor and by setWifi, read through isWifi.
	 */
	private boolean isWifi = false;

	private static volatile NetworkStateController instance = null;

	private Context context = null;

	private static final String tag = "NetworkStateController";

	private WifiReceiver wifiReceiver;

	public static final String IS_WIFI_ACTION = "is_wifi_action";

	private NetworkStateController(Context context) {
		// Keeping the application context means the long-lived singleton holds no reference to the
		// caller's Activity.
		this.context = context.getApplicationContext();
		ConnectivityManager cm = (ConnectivityManager) context
				.getSystemService(Context.CONNECTIVITY_SERVICE);
		// Only an active network of type WIFI in the CONNECTED state counts; no active network
		// (null) means false.
		NetworkInfo info = cm.getActiveNetworkInfo();
		if (info != null && info.getType() == ConnectivityManager.TYPE_WIFI
				&& info.getState() == NetworkInfo.State.CONNECTED) {
			this.isWifi = true;
		} else {
			this.isWifi = false;
		}
		// Runs once per process, because the private constructor is only called from getInstance.
		registerWifiReceiver();
	}

	public boolean isWifi() {
		return isWifi;
	}

	public static NetworkStateController getInstance(Context context) {
		if (instance == null) {
			synchronized (NetworkStateController.class) {
				if (instance == null) {
					instance = new NetworkStateController(context);
				}
			}
		}
		return instance;
	}

	/**
	 * Blocking: shows a toast, then tries up to three GET connections with a 10 s connect timeout
	 * each, stopping at the first 200 response. It does network I/O, so it cannot run on the main
	 * thread.
	 */
	public boolean isPingBaiduSuccessful() {
		try {
			ToastUtil.makeText(this.context, R.string.nsc_i_is_wifi,
					Toast.LENGTH_SHORT).show();
		} catch (Exception e) {
			Log.e(tag, "isPingBaiduSuccessful:hint:" + e.getMessage());
		}
		URL url;
		int count = 3;
		boolean result = false;
		HttpURLConnection urlc;
		// count-- > 0 tests before decrementing, so a count of 3 allows at most three attempts.
		while (count-- > 0 && !result) {
			try {
				url = new URL("http://www.baidu.com");
				urlc = (HttpURLConnection) url.openConnection();
				urlc.setRequestProperty("User-Agent", "Android Application:"
						+ 3);
				urlc.setRequestProperty("Connection", "close");
				urlc.setConnectTimeout(1000 * 10);
				urlc.connect();
				if (urlc.getResponseCode() == HttpURLConnection.HTTP_OK) {
					result = true;
				}
			} catch (MalformedURLException e) {
				Log.e(tag, "isPingBaiduSuccessful:MalformedURLException:" + e.getMessage());
			} catch (IOException e) {
				Log.e(tag, "isPingBaiduSuccessful:IOException:" + e.getMessage());
			}
		}
		return result;
	}

	/**
	 * Reacts only to NETWORK_STATE_CHANGED_ACTION and treats a missing extra, another network type
	 * or any state other than CONNECTED as Wi-Fi off.
	 */
	private class WifiReceiver extends BroadcastReceiver {
		@Override
		public void onReceive(final Context context, final Intent intent) {
			String action = intent.getAction();
			if (WifiManager.NETWORK_STATE_CHANGED_ACTION.equals(action)) {
				NetworkInfo info = intent
						.getParcelableExtra(WifiManager.EXTRA_NETWORK_INFO);
				if (info != null
						&& info.getType() == ConnectivityManager.TYPE_WIFI
						&& info.getState() == NetworkInfo.State.CONNECTED) {
					Log.v(tag, "NETWORK_STATE_CHANGED_ACTION:true");
					setWifi(true);
				} else {
					Log.v(tag, "NETWORK_STATE_CHANGED_ACTION:false");
					// wifi is disconnected
					setWifi(false);
				}
			}
		}
	}

	private void registerWifiReceiver() {
		this.wifiReceiver = new WifiReceiver();
		IntentFilter filter = new IntentFilter();
		filter.addAction(WifiManager.NETWORK_STATE_CHANGED_ACTION);
		// Registered on the application context, so it receives broadcasts for the life of the
		// process unless unregister is called.
		this.context.getApplicationContext().registerReceiver(this.wifiReceiver,
				filter);
	}

	public void unregister() {
		try {
			if (this.wifiReceiver != null) {
				// registered on the application context, so unregister there too
				this.context.getApplicationContext().unregisterReceiver(this.wifiReceiver);
			}
		} catch (Exception e) {
			Log.e(tag, "unregister:" + e.getMessage());
		}
	}

	/**
	 * Reports every call, but broadcasts and shows a toast only when the value differs from the
	 * cached one, so repeated broadcasts with the same state stay silent. The flag is stored last
	 * because the comparison needs the old value.
	 */
	public void setWifi(boolean isWifi) {
		// 记录 isWifi 事件
		GaUtil.getInstance(context.getApplicationContext()).trackEvent(
				tag,
				"setWifi", "isWifi:" + isWifi, 0);
		if (this.isWifi != isWifi) {
			Intent intent = new Intent(IS_WIFI_ACTION);
			// The intent carries no extras; listeners read the new state through isWifi.
			context.sendBroadcast(intent);
			try {
				if (isWifi) {
					ToastUtil.makeText(this.context, R.string.com_i_wifi_enabled,
							Toast.LENGTH_LONG).show();
				} else {
					ToastUtil.makeText(this.context, R.string.com_i_wifi_disabled,
							Toast.LENGTH_LONG).show();
				}
			} catch (Exception e) {
			}
		}
		this.isWifi = isWifi;
	}
}
