package com.dalvelio.player.utils;

import android.util.Log;

import java.io.IOException;
import java.net.HttpURLConnection;
import java.net.URL;

public class NetWorkUtil {
	private static final String tag = "NetWorkUtil";
	public static final int CONNECT_TIMEOUT = 10 * 1000;
	public static final int READ_TIMEOUT = 30 * 1000;

	/**
	 * An unconnected GET for url that resumes at offset: a positive offset sends
	 * "Range: bytes=offset-", so a server that honours it answers 206 with the rest and
	 * getContentLength() is the remaining length. It never returns null: a URL that cannot be
	 * opened gives a connection whose connect and getInputStream throw IOException and whose
	 * content length is -1.
	 */
	public static HttpURLConnection getHttpURLConn(String url, long offset) {
		try {
			HttpURLConnection conn = (HttpURLConnection) new URL(url).openConnection();
			conn.setRequestMethod("GET");
			conn.setConnectTimeout(CONNECT_TIMEOUT);
			conn.setReadTimeout(READ_TIMEOUT);
			conn.setUseCaches(false);
			if (offset > 0) {
				conn.setRequestProperty("Range", "bytes=" + offset + "-");
			}
			return conn;
		} catch (final Exception e) {
			final String badUrl = url; // the anonymous class's own field "url" would shadow it
			Log.e(tag, "getHttpURLConn:" + url + ":" + e.getMessage());
			return new HttpURLConnection(null) {
				@Override
				public void connect() throws IOException {
					throw new IOException("cannot open " + badUrl, e);
				}

				@Override
				public java.io.InputStream getInputStream() throws IOException {
					connect();
					return null;
				}

				@Override
				public int getResponseCode() throws IOException {
					connect();
					return -1;
				}

				@Override
				public void disconnect() {
				}

				@Override
				public boolean usingProxy() {
					return false;
				}
			};
		}
	}
}
