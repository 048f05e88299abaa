// Stand-in for the ad SDK's listener interface; no ad service can be had here.
package com.aiwan;

public interface AdListener {
	void onReceiveAd(AdView view);

	void onFailedToReceiveAd(AdView view);

	void onRefreshAd(AdView view);

	void onFailedToRefreshAd(AdView view);
}
