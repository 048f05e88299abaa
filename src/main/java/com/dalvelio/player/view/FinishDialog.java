/*
 * Creating the object at once shows an alert that cannot be cancelled. Its single button
 * broadcasts an intent with the action "finish_action", and any receiver registered for that
 * action decides what finishing means. The alert closes when the button is pressed, because
 * AlertDialog buttons dismiss by default.
 */
package com.dalvelio.player.view;

import android.app.AlertDialog;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;

import com.dalvelio.player.R;

public class FinishDialog {
	private final static String tag = "FinishDialog";

	private Context context;
	
	public FinishDialog(Context context){
		this.context = context;
		showDialog();
	}
	
	private void showDialog(){
		AlertDialog.Builder builder = new AlertDialog.Builder(this.context);
		builder.setCancelable(false);
		builder.setTitle(R.string.com_dlg_finish_title);
		builder.setMessage(R.string.com_dlg_finish_message);
		builder.setPositiveButton(R.string.com_dlg_finish_positive, finishClick);
		builder.show();
	}
	
	private DialogInterface.OnClickListener finishClick = new DialogInterface.OnClickListener() {
		@Override
		public void onClick(DialogInterface dialogInterface, int which) {
			// The intent names no package or permission, so it reaches every receiver registered
			// for this action.
			Intent intent = new Intent("finish_action");
            context.sendBroadcast(intent);
		}
	};
	
}
