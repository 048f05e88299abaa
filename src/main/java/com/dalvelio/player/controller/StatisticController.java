/*
 * Pages through play statistics stored in the database and accumulates them in one shared
 * singleton list. The statistic type, the page number and the page size PAGE_NUM select each page.
 * The constructor loads the first page, so items exist right after the first getInstance call
 * unless that query fails. The position-based actions mirror those of the search controller, each
 * calling addSongDetail first. Here, though, a download request updates only the database status,
 * not the listed item.
 */
package com.dalvelio.player.controller;

import android.content.Context;
import android.content.Intent;
import android.os.Bundle;
import android.util.Log;

import com.dalvelio.player.model.Page;
import com.dalvelio.player.model.StatisticItem;
import com.dalvelio.player.model.po.Song;
import com.dalvelio.player.model.po.SongState;

import java.util.ArrayList;

public class StatisticController{
	private static final String tag = "StatisticController";

	/**
	 * These type codes are passed unchanged to getStatisticItems.
	 */
	public static final int STATISTIC_TYPE_MOST_PLAY=0;
	public static final int STATISTIC_TYPE_MOST_CUT=1;
	public static final int STATISTIC_TYPE_LASTEST_PLAY=2;
	/**
	 * Page size for every query: page n covers rows (n-1)*20 to n*20-1 of the chosen statistic.
	 */
	public static final int PAGE_NUM=20;
	
	private static volatile StatisticController instance = null;

	private Context context;
	private DBHelper dbHelper;
	
	private int statisticType=STATISTIC_TYPE_LASTEST_PLAY;
	private int totalNum = 0;
	private int pageNo = 1;
	/**
	 * Stays null until a page loads successfully; the position guards below handle that case.
	 */
	private ArrayList<StatisticItem> statisticItems;
	
	
	public int getTotalNum() {
		return totalNum;
	}

	public void setTotalNum(int totalNum) {
		this.totalNum = totalNum;
	}

	public int getPageNo() {
		return pageNo;
	}

	public void setPageNo(int pageNo) {
		this.pageNo = pageNo;
	}

	public ArrayList<StatisticItem> getStatisticItems() {
		return statisticItems;
	}

	public void setStatisticItems(ArrayList<StatisticItem> statisticItems) {
		this.statisticItems = statisticItems;
	}

	public int getStatisticType() {
		return statisticType;
	}

	/**
	 * Changing the type leaves pageNo and the list as they are. The next capture appends pages of
	 * the new type onto them unless both are reset first.
	 */
	public void setStatisticType(int statisticType) {
		this.statisticType = statisticType;
	}

	private StatisticController(Context context) {
		this.context = context;
		dbHelper = DBHelper.getInstance(this.context.getApplicationContext());
		// Loads page 1 at construction; on failure the list stays null and pageNo stays 1.
		captureStatisticItems();
	}

	public static StatisticController getInstance(Context context) {
		if (instance == null) {
			synchronized (StatisticController.class) {
				if (instance == null) {
					instance = new StatisticController(context);
				}
			}
		}
		return instance;
	}
	
	/**
	 * With pageNo 1 this requests the first 20 rows of statisticType, appends them and sets pageNo
	 * to 2. If the query throws, it logs and changes nothing, so the next call retries the same
	 * page.
	 */
	public void captureStatisticItems()
	{
		Page<StatisticItem> page;
		try {
			page = dbHelper.getStatisticItems(statisticType,pageNo,PAGE_NUM);
			this.totalNum = page.getTotalCount();
			if (null == statisticItems)
			{
				this.statisticItems = new ArrayList<StatisticItem>();
			}
			statisticItems.addAll(page.getList());
			pageNo += 1;
		} catch (Exception e) {
			Log.e(tag, "captureStatisticItems:"+e.getMessage());
		}
	}
	public void play(int location)
	{
		// A negative position passes this check and throws on get; that exception is caught and
		// logged.
		if (statisticItems == null || statisticItems.size() == 0 || location >= statisticItems.size())
		{
			return;
		}
		try {
			Song song = statisticItems.get(location).getSong();
			
			addSongDetail(song);
			
			PlayListController.getInstance(context).addToPlaylistAndPlay(song.getId());
		} catch (Exception e) {
			Log.e(tag, "play:"+e.getMessage());
		}
	}

	public void addToDownloadList(int location)
	{
		if (statisticItems == null || statisticItems.size() == 0 || location >= statisticItems.size())
		{
			return;
		}
		try {
			Song song = statisticItems.get(location).getSong();
			
			addSongDetail(song);
			
			Intent cmd = new Intent("com.dalvelio.player.downservice.cmdaddtask");
			Bundle bundle = new Bundle();
			// download types 0, 1 and 2 for the song
			int[] types = new int[]{0, 1, 2};
			bundle.putSerializable("com.dalvelio.player.downservice.paramaddtask", song);
			bundle.putIntArray("com.dalvelio.player.downservice.paramaddtypes", types);
			cmd.putExtras(bundle);
			context.sendBroadcast(cmd);
			
			try {
				// Only the database row gets status 3. The StatisticItem in the list keeps its old
				// state until the list is reloaded.
				dbHelper.setStatus(song.getId(), 3);
			} catch (Exception e) {
				Log.e(tag, "setStatus:"+e.getMessage());
			}
		} catch (Exception e) {
			Log.e(tag, "addToDownloadList:"+e.getMessage());
		}
	}
	
	public void addToPlayList(int location)
	{
		if (statisticItems == null || statisticItems.size() == 0 || location >= statisticItems.size())
		{
			return;
		}
		try {
			Song song = statisticItems.get(location).getSong();
			
			addSongDetail(song);
			
			PlayListController.getInstance(context).addToPlaylist(song);
		} catch (Exception e) {
			Log.e(tag, "addToPlayList:"+e.getMessage());
		}
	}
	
	/**
	 * Returns null when the guard rejects the position or get throws; otherwise returns the song
	 * after its detail is stored.
	 */
	public Song categorise(int location)
	{
		if (statisticItems == null || statisticItems.size() == 0 || location >= statisticItems.size())
		{
			return null;
		}
		Song song = null;
		try {
			song = statisticItems.get(location).getSong();
			
			addSongDetail(song);
			
		} catch (Exception e) {
			Log.e(tag, "addToPlayList:"+e.getMessage());
		}
		return song;
	}
	
	public void addSongDetail(Song song)
	{
		// Stays -1 when the database call throws, which skips adding a default state. A result of
		// 0 or more adds one, with zero counts and status 1.
		int status = -1;
		try {
			status = dbHelper.addSongDetail(song);
		} catch (Exception e) {
			Log.e(tag, "addSongDetail:"+e.getMessage());
		}
		if (status >= 0)
		{
			SongState songState = new SongState();
			songState.setSongId(song.getId());
			songState.setPlayCount(0);
			songState.setCutCount(0);
			songState.setLastestPlayTime(0);
			songState.setStatus(1);
			try {
				dbHelper.addSongState(songState);
			} catch (Exception e) {
				Log.e(tag, "addSongState:"+e.getMessage());
			}
		}
	}
}
