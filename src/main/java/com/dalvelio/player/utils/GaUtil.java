package com.dalvelio.player.utils;

import android.content.Context;
import android.util.Log;

/**
 * Usage tracking of page views and events. No analytics service is reachable, so each hit goes
 * to the log.
 */
public class GaUtil {
	private static final String tag = "GaUtil";

	private static volatile GaUtil instance = null;

	private GaUtil() {
	}

	public static GaUtil getInstance(Context context) {
		if (instance == null) {
			synchronized (GaUtil.class) {
				if (instance == null) {
					instance = new GaUtil();
				}
			}
		}
		return instance;
	}

	public void trackPageView(String page) {
		Log.v(tag, "pageView:" + page);
	}

	public void trackEvent(String category, String action, String label, int value) {
		Log.v(tag, "event:" + category + "/" + action + "/" + label + "/" + value);
	}

	public void stop() {
		Log.v(tag, "stop");
	}
}
