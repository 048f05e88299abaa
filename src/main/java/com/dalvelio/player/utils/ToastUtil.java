/*
 * Builds Toasts that show text in the app's toast_util layout, with makeText overloads for a
 * string resource, a String and a CharSequence. Each one creates the Toast first and fills it
 * inside a try. If inflating, casting or setting text fails, the error is only logged and the
 * caller still gets a Toast, but one with no view set.
 */
package com.dalvelio.player.utils;

import android.content.Context;
import android.util.Log;
import android.view.LayoutInflater;
import android.widget.TextView;
import android.widget.Toast;

import com.dalvelio.player.R;

public class ToastUtil {
	private final static String tag = "ToastUtil";
	
    public static Toast makeText(Context context, int resId, int duration){
        Toast result = new Toast(context);
        try {
        	// The root of toast_util must be a TextView, because the inflated view is cast to one
        	// directly.
        	TextView cus_view = (TextView) LayoutInflater.from(context).inflate(R.layout.toast_util, null);
			result.setView(cus_view);
	        cus_view.setText(resId);
	        result.setDuration(duration);
		} catch (Exception e) {
			Log.e(tag, "makeText:" + e.getMessage());
		}
        return result;
    }
    
    /**
     * A String argument picks this overload over the CharSequence one, since String is the more
     * specific type. Both do the same thing.
     */
    public static Toast makeText(Context context, String text, int duration){
        Toast result = new Toast(context);
        try {
        	TextView cus_view = (TextView) LayoutInflater.from(context).inflate(R.layout.toast_util, null);
			result.setView(cus_view);
	        cus_view.setText(text);
	        result.setDuration(duration);
		} catch (Exception e) {
			Log.e(tag, "makeText:" + e.getMessage());
		}
        return result;
    }
    
    public static Toast makeText(Context context, CharSequence text, int duration){
    	Toast result = new Toast(context);
        try {
        	TextView cus_view = (TextView) LayoutInflater.from(context).inflate(R.layout.toast_util, null);
			result.setView(cus_view);
	        cus_view.setText(text);
	        result.setDuration(duration);
		} catch (Exception e) {
			Log.e(tag, "makeText:" + e.getMessage());
		}
        return result;
    }
}
