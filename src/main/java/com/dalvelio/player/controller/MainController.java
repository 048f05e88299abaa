/*
 * Process-wide singleton that keeps the index of the panel being shown and decides whether ads
 * should be shown, based on a remote XML config. getInstance creates the single instance lazily
 * with double-checked locking, keeping the context from the first call and a DBHelper built from
 * its application context. isShowAd asks NetworkStateController first and fetches the config only
 * over Wi-Fi. The ad element must then enable ads and list both the device's current orientation
 * and its exact pixel size.
 */
package com.dalvelio.player.controller;

import android.content.Context;
import android.text.TextUtils;
import android.util.Log;

import org.apache.http.HttpResponse;
import org.apache.http.HttpStatus;
import org.apache.http.client.HttpClient;
import org.apache.http.client.methods.HttpGet;
import org.apache.http.impl.client.DefaultHttpClient;
import org.htmlcleaner.CleanerProperties;
import org.htmlcleaner.HtmlCleaner;
import org.htmlcleaner.TagNode;

public class MainController {
	public static final int SHOW_INDEX_PLAYLIST = 0;
	public static final int SHOW_INDEX_CATEGORISE_PANEL = 1;
	public static final int SHOW_INDEX_SEARCH_PANEL = 2;
	public static final int SHOW_INDEX_STATISTIC_PANEL = 3;

	/**
	 * Stays -1 until setShowingIndex is called; the SHOW_INDEX_* constants name the values used.
	 */
	private int showingIndex = -1;

	public int getShowingIndex() {
		return showingIndex;
	};

	public void setShowingIndex(int showingIndex) {
		this.showingIndex = showingIndex;
	}

	/**
	 * volatile so that the second null check in getInstance sees a fully constructed instance
	 * built on another thread.
	 */
	private static volatile MainController instance = null;

	private Context context;

	private DBHelper dbHelper;

	private static final String tag = "MainController";

	private MainController(Context context) {
		this.context = context;
		this.dbHelper = DBHelper.getInstance(this.context
				.getApplicationContext());
	}

	/**
	 * Later calls ignore their context argument; the instance keeps the one from the first call.
	 */
	public static MainController getInstance(Context context) {
		if (instance == null) {
			synchronized (MainController.class) {
				if (instance == null) {
					instance = new MainController(context);
				}
			}
		}
		return instance;
	}
	
	private static final String CONFIG_XML = "http://config.example/xml/config.xml";
	
	/**
	 * Blocking network call. It returns true only when every check below passes. A missing
	 * element, an error or a non-200 status leaves false, because the exceptions are caught and
	 * logged.
	 */
	public boolean isShowAd(){
		boolean isShowAd = false;
		if(NetworkStateController.getInstance(this.context).isWifi()){
			try {
				//创建一个http请求对象
                HttpGet httpRequest =new HttpGet(CONFIG_XML);
                //创建一个httpclient
                HttpClient client =new DefaultHttpClient();
                //执行请求，获取服务器发还的相应对象
                HttpResponse httpResponse =client.execute(httpRequest);
                //检验状态码，如果数字200,表示请求成功
                if(httpResponse.getStatusLine().getStatusCode()== HttpStatus.SC_OK){
                	HtmlCleaner cleaner = new HtmlCleaner();
                	CleanerProperties props = cleaner.getProperties();
           		    // Lenient parser settings so that a loosely formed config still yields a tree;
           		    // comments are dropped.
           		    props.setAllowHtmlInsideAttributes(true);  
       			    props.setAllowMultiWordAttributes(true);  
       			  	props.setRecognizeUnicodeChars(true);
       			  	props.setOmitComments(true);
        		    TagNode nodeRoot = cleaner.clean(httpResponse.getEntity().getContent());
        		    TagNode nodeAd = nodeRoot.findElementByName("ad", true);
        		    if(nodeAd != null){
        		    	//广告是否显示
        		    	String isShowAdString = nodeAd.findElementByName("isShowAd", true).getText().toString().toLowerCase();
        		    	// The value is lower-cased first, so "TRUE" or "True" also enable ads.
        		    	if("true".equals(isShowAdString)){
        		    		String orientations = nodeAd.findElementByName("orientations", true).getText().toString();
        		    		if(TextUtils.isEmpty(orientations)){
        		    			return false;
        		    		}
        		    		String screenDimensions = "";
        		    		//判断横竖屏
        		    		try {
                		    	String orientation = String.valueOf(this.context.getResources().getConfiguration().orientation);
            		    		// Plain substring test on the Configuration.orientation number: a
            		    		// value of "1,2" accepts both portrait (1) and landscape (2).
            		    		if(!orientations.contains(orientation)){
            		    			return false;
            		    		}
            		    		screenDimensions = nodeAd.findElementByName("screenDimensions", true).getText().toString();
            		    		if(TextUtils.isEmpty(screenDimensions)){
            		    			return false;
            		    		}
							} catch (Exception e) {
								Log.e(tag, "isShowAd:orientations:" + e.getMessage());
								return false;
							}
        		    		try {
        		    			// Width x height in pixels must appear as a substring, e.g.
        		    			// "1080x1920". These values swap on rotation, so each orientation
        		    			// needs its own entry.
        		    			String screenDimension = this.context.getResources().getDisplayMetrics().widthPixels
        		    					+ "x" + this.context.getResources().getDisplayMetrics().heightPixels;
        		    			Log.v(tag, "isShowAd:screenLayout:" + screenDimension);
        		    			if(screenDimensions.contains(screenDimension)){
        		    				isShowAd = true;
        		    			}
        		    		} catch (Exception e) {
        		    			Log.e(tag, "isShowAd:screenLayouts:" + e.getMessage());
        		    		}
        		    	}
        		    }
                }else{
                	//获取配置失败
                }
			}catch(Exception e)
			{
				Log.e(tag, "isShowAd:" + e.getMessage());
			}
		}else{
			//wifi不可用
		}
		return isShowAd;
	}
}
