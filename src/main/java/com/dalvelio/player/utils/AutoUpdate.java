/*
 * Checks a published config for a newer app version and offers it to the user. check() runs off
 * the UI thread: it fetches and parses the XML, stores versionCode, link and description in
 * fields, and compares the published version with the installed one. showUpdateDialog() then reads
 * those same fields on the UI thread, so it shows whatever the last check() stored.
 */
package com.dalvelio.player.utils;

import android.app.Activity;
import android.app.Dialog;
import android.content.Context;
import android.content.Intent;
import android.net.Uri;
import android.text.TextUtils;
import android.util.Log;
import android.view.LayoutInflater;
import android.view.View;
import android.widget.Button;
import android.widget.TextView;

import com.dalvelio.player.R;

import org.w3c.dom.Element;
import org.w3c.dom.Node;

import java.io.InputStream;
import java.net.HttpURLConnection;

import javax.xml.parsers.DocumentBuilderFactory;

/**
 * Reads the update element of the app's config,
 * {@code <config>...<update><versioncode>N</versioncode><link>URL</link>
 * <description>TEXT</description></update></config>} (element names in any case), and offers
 * the newer version in a dialog.
 */
public class AutoUpdate {
	private static final String tag = "AutoUpdate";
	private static final String CONFIG_XML = "http://config.example/xml/config.xml";

	private final Context context;
	/**
	 * Stays -1 until check() parses a published value.
	 */
	private int versionCode = -1;
	private String link;
	private String description;
	private Dialog dialog;

	public AutoUpdate(Context context) {
		this.context = context;
	}

	/**
	 * Blocking network call, off the UI thread: true when the config publishes a versionCode
	 * above the installed one, with a link. Any failure gives false.
	 */
	public boolean check() {
		// Never null: a URL that cannot be opened yields a connection whose calls throw, which
		// lands in the catch below.
		HttpURLConnection conn = NetWorkUtil.getHttpURLConn(CONFIG_XML, 0);
		try {
			if (conn.getResponseCode() != HttpURLConnection.HTTP_OK) {
				return false;
			}
			InputStream in = conn.getInputStream();
			Element root = DocumentBuilderFactory.newInstance().newDocumentBuilder().parse(in)
					.getDocumentElement();
			// Parsing has already read the whole document, so closing the stream here loses
			// nothing.
			in.close();
			Element update = child(root, "update");
			if (update == null) {
				return false;
			}
			// A missing or non-numeric versionCode makes parseInt throw, and check() then returns
			// false.
			versionCode = Integer.parseInt(text(update, "versionCode"));
			link = text(update, "link");
			description = text(update, "description");
			int installed = ToolUtil.getVersionCode(context);
			Log.v(tag, "check: published " + versionCode + ", installed " + installed);
			// Example: published 12, installed 11 and a non-empty link give true. Equal versions,
			// a negative installed code or an empty link give false.
			return installed >= 0 && versionCode > installed && !TextUtils.isEmpty(link);
		} catch (Exception e) {
			Log.e(tag, "check:" + e.getMessage());
			return false;
		} finally {
			// Runs on every path, including the early returns.
			conn.disconnect();
		}
	}

	/** On the UI thread: the auto_update_dialog; Update opens the link, Cancel closes. */
	public void showUpdateDialog() {
		View view = LayoutInflater.from(context).inflate(R.layout.auto_update_dialog, null);
		TextView tvIntroduction = (TextView) view.findViewById(R.id.aud_tv_introduction);
		tvIntroduction.setText(description == null ? "" : description);
		Button btnUpdate = (Button) view.findViewById(R.id.aud_btn_update);
		Button btnCancel = (Button) view.findViewById(R.id.aud_btn_cancel);
		dialog = new Dialog(context, R.style.NobackDialog);
		dialog.setContentView(view);
		btnUpdate.setOnClickListener(new View.OnClickListener() {
			public void onClick(View v) {
				dialog.dismiss();
				try {
					Intent intent = new Intent(Intent.ACTION_VIEW, Uri.parse(link));
					// Starting an activity from a context that is not an Activity needs
					// FLAG_ACTIVITY_NEW_TASK.
					if (!(context instanceof Activity)) {
						intent.addFlags(Intent.FLAG_ACTIVITY_NEW_TASK);
					}
					context.startActivity(intent);
				} catch (Exception e) {
					Log.e(tag, "update:" + e.getMessage());
				}
			}
		});
		btnCancel.setOnClickListener(new View.OnClickListener() {
			public void onClick(View v) {
				dialog.dismiss();
			}
		});
		dialog.show();
	}

	private static Element child(Element parent, String name) {
		for (Node n = parent.getFirstChild(); n != null; n = n.getNextSibling()) {
			// Searches only direct children, matching names without regard to case, so
			// <VersionCode> and <versioncode> both match; the first match wins.
			if (n instanceof Element && name.equalsIgnoreCase(n.getNodeName())) {
				return (Element) n;
			}
		}
		return null;
	}

	private static String text(Element parent, String name) {
		Element e = child(parent, name);
		// An absent element gives "", which parseInt rejects and TextUtils.isEmpty treats as no
		// link.
		return e == null ? "" : e.getTextContent().trim();
	}
}
