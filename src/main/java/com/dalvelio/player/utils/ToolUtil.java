/*
 * Static helpers for the player: receiver registration that depends on the OS version, two time
 * formatters, string checks for a file extension and an http prefix, and lookups of the app's own
 * version. Three of the string helpers catch every exception and return a default ("" or false)
 * instead of throwing. The version lookups return -1 or null when the package manager cannot find
 * the app.
 */
package com.dalvelio.player.utils;

import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.IntentFilter;
import android.content.pm.PackageInfo;
import android.content.pm.PackageManager;
import android.os.Build;
import android.util.Log;

import java.text.SimpleDateFormat;
import java.util.Date;

public class ToolUtil {
	private final static String tag = "ToolUtil";

	private final static String CMD_PERMISSION = "com.dalvelio.player.permission.CMD";

	/**
	 * Registers a receiver that hears only this app: not exported from API 33, and below it only
	 * senders holding the app's signature permission reach it.
	 */
	public static void registerAppReceiver(Context context, BroadcastReceiver receiver, IntentFilter filter) {
		if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.TIRAMISU) {
			context.registerReceiver(receiver, filter, Context.RECEIVER_NOT_EXPORTED);
		} else {
			context.registerReceiver(receiver, filter, CMD_PERMISSION, null);
		}
	}

	/**
	 * Turns a duration into "mm:ss" from whole seconds, dropping leftover milliseconds: 125000
	 * gives 125 s, which is "02:05". Anything under 1000, including zero and negatives, stays
	 * "00:00". Minutes are not capped, so 6000000 gives "100:00".
	 */
	public static String formatMillisecond(int numMilliseconds){
		String strTime = "00:00";
		int numSecond;
		int numSeconds;
		int numMinute;
		String strSecond;
		String strMinute;
		numSeconds = numMilliseconds/1000;
		if(numSeconds>0){
			numSecond = (numSeconds%60);
			if(numSecond>=0&&numSecond<=9){
				strSecond = "0" + numSecond;
			}else if(numSecond>=10){
				strSecond = "" + numSecond;
			}else{
				strSecond = "00";
			}
			numMinute = numSeconds/60;
			if(numMinute>=0&&numMinute<=9){
				strMinute = "0" + numMinute;
			}else if(numMinute>=10){
				strMinute = "" + numMinute;
			}else{
				strMinute = "00";
			}
			strTime = strMinute + ":" + strSecond;
		}
		return strTime;
	}
	
	/**
	 * get Extension
	 * @param str
	 * @return
	 */
	public static String getExtension(String str){
		String extension = "";
		try{
		  // With no dot, lastIndexOf returns -1 and substring throws, and the catch turns that
		  // into "". A null name ends the same way. The result keeps the dot: "song.mp3" gives
		  // ".mp3".
		  int dotIndex = str.lastIndexOf(".");
		  extension = str.substring(dotIndex);
		}catch(Exception e){}
		return extension;
	}
	
	/**
	 * is start with http://
	 * @param str
	 * @return
	 */
	public static boolean isStartWithHttp(String str){
		boolean result = false;
		try {
			if(str.toLowerCase().startsWith("http://")){
				result = true;
			}
		} catch (Exception e) {}
		return result;
	}
	
	public static String formatMilliseconds(long milliseconds){
		String strDate = "";
		try {
			// Zero or negative values give "". The pattern has no year and uses the device's
			// default time zone with 24-hour time.
			if(milliseconds > 0){
				Date date = new Date(milliseconds);
				SimpleDateFormat sdf = new SimpleDateFormat("MM-dd HH:mm:ss"); 
				strDate = sdf.format(date);
			}
		} catch (Exception e) {
			Log.e(tag, "formatMilliseconds:" + e.getMessage());
		}
		return  strDate;
	}
	
	/**
	 * 获取本地软件版本号
	 */
	public static int getVersionCode(Context ctx) {
		// -1 is returned only when the app's own package lookup fails.
		int versionCode = -1;
		try {
			PackageInfo packageInfo = ctx.getPackageManager().getPackageInfo(ctx.getPackageName(), 0);
			versionCode = packageInfo.versionCode;
		} catch (PackageManager.NameNotFoundException e) {
			e.printStackTrace();
		}
		return versionCode;
	}

	/**
	 * 获取本地软件版本号名称
	 */
	public static String getVersionName(Context ctx) {
		String versionName = null;
		try {
			PackageInfo packageInfo = ctx.getPackageManager().getPackageInfo(ctx.getPackageName(), 0);
			versionName = packageInfo.versionName;
		} catch (PackageManager.NameNotFoundException e) {
			e.printStackTrace();
		}
		return versionName;
	}
}
