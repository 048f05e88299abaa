/*
 * Shows the about screen locked to a fixed orientation and fills in the installed version name
 * from ToolUtil.getVersionName. If that lookup fails, the text view is given null.
 */
package com.dalvelio.player.view;

import android.app.Activity;
import android.content.pm.ActivityInfo;
import android.os.Bundle;
import android.widget.TextView;

import com.dalvelio.player.R;
import com.dalvelio.player.utils.ToolUtil;

public class AboutMe extends Activity {
	private TextView tvVersionName;
	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		setRequestedOrientation(ActivityInfo.SCREEN_ORIENTATION_NOSENSOR);
        setContentView(R.layout.aboutme);
        tvVersionName = (TextView)findViewById(R.id.am_tv_app_version);
        tvVersionName.setText(ToolUtil.getVersionName(this));
    }           
}
