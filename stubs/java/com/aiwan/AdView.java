// Stand-in for the ad SDK's banner view; no ad service can be had here, so it shows a plain
// "广告" strip and tells its listener that no ad was received.
package com.aiwan;

import android.content.Context;
import android.graphics.Color;
import android.view.Gravity;
import android.widget.TextView;

public class AdView extends TextView {

	public AdView(Context context) {
		super(context);
		setText("广告");
		setGravity(Gravity.CENTER);
		setBackgroundColor(Color.DKGRAY);
		setTextColor(Color.WHITE);
		setPadding(0, 12, 0, 12);
	}

	public void setAdListener(AdListener listener) {
		listener.onFailedToReceiveAd(this);
	}
}
