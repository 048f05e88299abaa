/*
 * Lets the user choose the media library folder, with the field prefilled from LoadingController.
 * The folder dialog only writes the chosen path into the field; nothing is stored until Save,
 * Cancel or Back. Save always stores the field and returns RESULT_OK. When started with
 * PARAMS_IS_FIRST true, Cancel and Back also store it and return RESULT_OK; otherwise they return
 * RESULT_CANCELED without storing.
 */
package com.dalvelio.player.view;

import android.app.Activity;
import android.os.Bundle;
import android.view.KeyEvent;
import android.view.View;
import android.widget.Button;
import android.widget.EditText;
import android.widget.TextView;

import com.dalvelio.player.R;
import com.dalvelio.player.controller.LoadingController;

public class Settings extends Activity {

	/**
	 * Boolean intent extra; when it is absent, the activity behaves as a normal (not first-run)
	 * settings screen.
	 */
	public static final String PARAMS_IS_FIRST = "params_is_first";

	private TextView tvTitle;
	private Button btnSetMediaLib;
	private EditText etMediaLib;
	private Button btnSetting;
	private Button btnCancel;

	private boolean isFirst = false;

	private LoadingController loadingController;

	private View.OnClickListener setMediaLibClick = new View.OnClickListener() {
		@Override
		public void onClick(View v) {
			// The dialog starts from the path currently in the field, and its callback only
			// replaces the field text.
			new FolderSelectedDialog(Settings.this, etMediaLib.getText()
					.toString())
					.setOnSelectedCompleted(new FolderSelectedDialog.OnSelectedCompleted() {
						@Override
						public void complete(String selectedPath) {
							etMediaLib.setText(selectedPath);
						}
					});
		}
	};

	private View.OnClickListener cancelClick = new View.OnClickListener() {
		@Override
		public void onClick(View v) {
			if (isFirst) {
				loadingController.setMediaLib(etMediaLib.getText().toString());
				setResult(RESULT_OK);
			} else {
				setResult(RESULT_CANCELED);
			}
			finish();
		}
	};

	private View.OnClickListener settingClick = new View.OnClickListener() {
		@Override
		public void onClick(View v) {
			loadingController.setMediaLib(etMediaLib.getText().toString());
			setResult(RESULT_OK);
			finish();
		}
	};
	
	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		setContentView(R.layout.settings);
		tvTitle = (TextView) findViewById(R.id.s_tv_title);
		btnSetMediaLib = (Button) findViewById(R.id.s_btn_selected_media_lib);
		etMediaLib = (EditText) findViewById(R.id.s_et_media_lib);
		btnSetting = (Button) findViewById(R.id.s_btn_setting);
		btnCancel = (Button) findViewById(R.id.s_btn_cancel);

		btnSetMediaLib.setOnClickListener(setMediaLibClick);
		btnCancel.setOnClickListener(cancelClick);
		btnSetting.setOnClickListener(settingClick);

		isFirst = getIntent().getBooleanExtra(PARAMS_IS_FIRST, false);
		if (isFirst) {
			tvTitle.setText(getString(R.string.s_tv_title_first));
		}
		loadingController = LoadingController.getInstance(getApplicationContext());
		// The controller is fetched before the field is filled, and every click handler uses it.
		etMediaLib.setText(loadingController.getMediaLib());
	}

	@Override
	public boolean onKeyDown(int keyCode, KeyEvent event) {
		if(keyCode == KeyEvent.KEYCODE_BACK){
			if (isFirst) {
				loadingController.setMediaLib(etMediaLib.getText().toString());
				setResult(RESULT_OK);
			} else {
				setResult(RESULT_CANCELED);
			}
			finish();
			// Back is handled here instead of being passed to super, so the result set above is
			// the one the caller receives.
			return false;
		}
		return super.onKeyDown(keyCode, event);
	}

}
