package com.dalvelio.player.utils;

import android.graphics.drawable.Drawable;
import android.os.Handler;
import android.os.Looper;
import android.text.TextUtils;
import android.util.Log;

import java.io.InputStream;
import java.net.URL;

/**
 * Loads an image from an http URL or a local path off the UI thread and hands it to the callback
 * on the UI thread; the drawable is null when it can't be read.
 */
public class AsyncImageLoader {
	private static final String tag = "AsyncImageLoader";

	private final Handler handler = new Handler(Looper.getMainLooper());

	public interface ImageCallback {
		void imageLoaded(Drawable imageDrawable, String imageUrl);
	}

	public void loadDrawable(final String imageUrl, final ImageCallback callback) {
		if (TextUtils.isEmpty(imageUrl)) {
			return;
		}
		new Thread() {
			@Override
			public void run() {
				final Drawable drawable = loadImage(imageUrl);
				handler.post(new Runnable() {
					@Override
					public void run() {
						callback.imageLoaded(drawable, imageUrl);
					}
				});
			}
		}.start();
	}

	private static Drawable loadImage(String imageUrl) {
		try {
			if (!imageUrl.startsWith("http://")) {
				return Drawable.createFromPath(imageUrl);
			}
			InputStream in = new URL(imageUrl).openStream();
			try {
				return Drawable.createFromStream(in, imageUrl);
			} finally {
				in.close();
			}
		} catch (Exception e) {
			Log.e(tag, "loadImage:" + e.getMessage());
			return null;
		}
	}
}
