// Stand-in for the ad SDK's set-up call; no ad service can be had here, so there is nothing to
// set up.
package com.aiwan;

import android.content.Context;

public class AdManager {

	public static void initAd(Context context, String appId, String appSecret, String channel,
			int backgroundColor, int borderColor, int textColor, String version, boolean isTest) {
	}
}
