/*
 * Shows a row of four navigation buttons, each paired with a marker image, and tracks which of
 * four MainController panels is showing. Tapping a button stores the matching index and sends it
 * out as a system broadcast under BROADCAST_SHOWING_INDEX, with the int extra PARAM_SHOWING_INDEX.
 * The buttons and markers change their look only when setShowingIndex is called. The search button
 * is refused with a toast unless the network controller reports Wi-Fi.
 */
package com.dalvelio.player.view;

import android.content.Context;
import android.content.Intent;
import android.util.AttributeSet;
import android.util.Log;
import android.view.LayoutInflater;
import android.view.View;
import android.widget.Button;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.Toast;

import com.dalvelio.player.R;
import com.dalvelio.player.controller.MainController;
import com.dalvelio.player.controller.NetworkStateController;
import com.dalvelio.player.utils.ToastUtil;

public class NavigationPanel extends LinearLayout {

	/**
	 * Action of the broadcast sent on each accepted tap; receivers read the new index from the
	 * PARAM_SHOWING_INDEX extra.
	 */
	public static final String BROADCAST_SHOWING_INDEX = "con.ghli.player.view.navigationpanel.broadcastshowingindex";
	public static final String PARAM_SHOWING_INDEX = "con.ghli.player.view.navigationpanel.paramshowingindex";
	private static final String tag = "NavigationPanel";
	private Context context;
	/**
	 * Starts at the playlist index, but no button looks selected until setShowingIndex runs.
	 */
	private int showingIndex = MainController.SHOW_INDEX_PLAYLIST;
	private Button btnPlaylist;
	private Button btnCategorisePanel;
	private Button btnSearchPanel;
	private Button btnStatisticPanel;
	private ImageView ivPlaylist;
	private ImageView ivCategorisePanel;
	private ImageView ivSearchPanel;
	private ImageView ivStatisticPanel;

	/**
	 * Used when the panel is inflated from XML; getViews must run before init because init
	 * attaches the listener to the buttons that getViews looks up.
	 */
	public NavigationPanel(Context context, AttributeSet att) {
		super(context, att);

		this.context = context;
		getViews();
		init();

	}

	public int getShowingIndex() {
		return showingIndex;
	}

	/**
	 * Clears every button and hides every marker first, so that exactly one pair is lit; an index
	 * that matches no case is still stored but leaves all four off.
	 */
	public void setShowingIndex(int index) {
		showingIndex = index;
		btnPlaylist.setSelected(false);
		btnCategorisePanel.setSelected(false);
		btnSearchPanel.setSelected(false);
		btnStatisticPanel.setSelected(false);
		ivPlaylist.setVisibility(View.INVISIBLE);
		ivCategorisePanel.setVisibility(View.INVISIBLE);
		ivSearchPanel.setVisibility(View.INVISIBLE);
		ivStatisticPanel.setVisibility(View.INVISIBLE);
		
		switch (index) {
		case MainController.SHOW_INDEX_PLAYLIST:
			btnPlaylist.setSelected(true);
			ivPlaylist.setVisibility(View.VISIBLE);
			break;
		case MainController.SHOW_INDEX_CATEGORISE_PANEL:
			btnCategorisePanel.setSelected(true);
			ivCategorisePanel.setVisibility(View.VISIBLE);
			break;
		case MainController.SHOW_INDEX_SEARCH_PANEL:
			btnSearchPanel.setSelected(true);
			ivSearchPanel.setVisibility(View.VISIBLE);
			break;
		case MainController.SHOW_INDEX_STATISTIC_PANEL:
			btnStatisticPanel.setSelected(true);
			ivStatisticPanel.setVisibility(View.VISIBLE);
			break;
		default:
			break;
		}
	}

	private void getViews() {
		// Inflating with this as the root attaches the layout's children directly to the panel, so
		// findViewById below finds them.
		LayoutInflater.from(context).inflate(R.layout.navigation_panel, this);

		btnPlaylist = (Button) findViewById(R.id.np_btn_playlist);
		btnCategorisePanel = (Button) findViewById(R.id.np_btn_categorise_panel);
		btnSearchPanel = (Button) findViewById(R.id.np_btn_search_panel);
		btnStatisticPanel = (Button) findViewById(R.id.np_btn_statistic_panel);

		ivPlaylist = (ImageView) findViewById(R.id.np_iv_playlist);
		ivCategorisePanel = (ImageView) findViewById(R.id.np_iv_categorise_panel);
		ivSearchPanel = (ImageView) findViewById(R.id.np_iv_search_panel);
		ivStatisticPanel = (ImageView) findViewById(R.id.np_iv_statistic_panel);

	}

	private void init() {
		btnPlaylist.setOnClickListener(click);
		btnCategorisePanel.setOnClickListener(click);
		btnSearchPanel.setOnClickListener(click);
		btnStatisticPanel.setOnClickListener(click);
	}

	/**
	 * One listener serves all four buttons and tells them apart by identity; it only records the
	 * index and broadcasts, without changing which button looks selected.
	 */
	private OnClickListener click = new OnClickListener() {

		@Override
		public void onClick(View view) {
			Log.v(tag, "click:" + view.getId());
			if (view.equals(btnPlaylist)) {
				showingIndex = MainController.SHOW_INDEX_PLAYLIST;
			} else if (view.equals(btnCategorisePanel)) {
				showingIndex = MainController.SHOW_INDEX_CATEGORISE_PANEL;
			} else if (view.equals(btnSearchPanel)) {
				// Search needs Wi-Fi: without it a long toast is shown, and the method returns
				// before the index changes or any broadcast goes out.
				NetworkStateController networkStateController = NetworkStateController.getInstance(context.getApplicationContext());
				if (!networkStateController.isWifi()) {
					ToastUtil.makeText(
							context,
							R.string.np_i_cannot_search,
							Toast.LENGTH_LONG).show();
					return;
				}
				showingIndex = MainController.SHOW_INDEX_SEARCH_PANEL;
			} else if (view.equals(btnStatisticPanel)) {
				showingIndex = MainController.SHOW_INDEX_STATISTIC_PANEL;
			}

			// Sent even when the tapped button was already showing, so receivers may get the same
			// index twice.
			Intent intent = new Intent(BROADCAST_SHOWING_INDEX);
			intent.putExtra(PARAM_SHOWING_INDEX, showingIndex);
			context.sendBroadcast(intent);
		}
	};

}
