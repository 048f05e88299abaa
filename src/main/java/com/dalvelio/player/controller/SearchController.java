/*
 * Runs paged network song searches and keeps the results in one shared list. Each result pairs a
 * Song with its stored SongState, or with a default state when none can be read. Every action that
 * takes a list position (play, download, add to playlist, categorise) first stores the song's
 * detail through addSongDetail and then hands the song on. pageNo, totalNum and searchItems live
 * in the singleton and carry over between calls. search never resets them, so a new query starts
 * from scratch only after setPageNo and setSearchResults have been called.
 */
package com.dalvelio.player.controller;

import android.content.Context;
import android.content.Intent;
import android.os.Bundle;
import android.util.Log;

import com.dalvelio.player.model.Page;
import com.dalvelio.player.model.SearchItem;
import com.dalvelio.player.model.po.Song;
import com.dalvelio.player.model.po.SongState;
import com.dalvelio.player.utils.NetworkSongsUtil;

import java.net.URLDecoder;
import java.util.ArrayList;

public class SearchController{
	private static final String tag = "SearchController";

	/**
	 * volatile works with the double-checked locking in getInstance, so other threads never see a
	 * reference to a partly built instance.
	 */
	private static volatile SearchController instance = null;

	/**
	 * Holds the context from the first getInstance call; contexts passed to later calls are
	 * ignored. It is used for the playlist controller and for broadcasts.
	 */
	private Context context;
	private DBHelper dbHelper;
	
	/**
	 * totalNum is the total count reported by the last fetched page, not the size of searchItems.
	 */
	private int totalNum = 0;
	/**
	 * pageNo is the next page to fetch, starting at 1, and search advances it.
	 */
	private int pageNo = 1;
	private ArrayList<SearchItem> searchItems = new ArrayList<SearchItem>();
	
	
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

	public ArrayList<SearchItem> getSearchResults() {
		return searchItems;
	}

	public void setSearchResults(ArrayList<SearchItem> searchItems) {
		this.searchItems = searchItems;
	}

	private SearchController(Context context) {
		this.context = context;
		dbHelper = DBHelper.getInstance(this.context.getApplicationContext());
	}

	/**
	 * The context argument only matters on the very first call, when the instance is created.
	 */
	public static SearchController getInstance(Context context) {
		if (instance == null) {
			synchronized (SearchController.class) {
				if (instance == null) {
					instance = new SearchController(context);
				}
			}
		}
		return instance;
	}
	
	/**
	 * Fetches page pageNo for the decoded keyword and appends its songs to searchItems. With
	 * pageNo 1, a successful call appends page 1 and sets pageNo to 2, so the next call appends
	 * page 2. Any exception is logged and leaves pageNo unchanged, but items appended before the
	 * failure stay in the list.
	 */
	public void search(String keyword)
	{
		Page<Song> page;
		try {
			page = NetworkSongsUtil.searchSongs(URLDecoder.decode(keyword),
					pageNo);
			this.totalNum = page.getTotalCount();
			// setSearchResults can store null, so the list is recreated here before appending.
			if (null == searchItems)
			{
				this.searchItems = new ArrayList<SearchItem>();
			}
			ArrayList<Song> songs = page.getList();
			for (Song song : songs) {
				SongState songState = null;
				try {
					songState = dbHelper.getSongState(song.getId());
				} catch (Exception e) {
					Log.e(tag, "getSongState:"+e.getMessage());
				}
				if (songState == null) {
					// The default state is built in memory only and is not written to the database
					// here. It has zero counts, zero last play time and status 1, the same values
					// addSongDetail stores.
					songState = new SongState();
					songState.setSongId(song.getId());
					songState.setPlayCount(0);
					songState.setCutCount(0);
					songState.setLastestPlayTime(0);
					songState.setStatus(1);
				}
				SearchItem searchItem = new SearchItem(song, songState);
				searchItems.add(searchItem);
			}
			
			// pageNo advances only after the whole page has been appended.
			pageNo += 1;
			Log.v(tag, "searchItems.size():"+searchItems.size());
		} catch (Exception e) {
			Log.e(tag, "search:"+e.getMessage());
		}
	}
	
	/**
	 * An item keeps its current state when the lookup fails or returns null.
	 */
	public void getSongsStatus() {
		// Each item's state is re-read by song id and replaced, so status changes made elsewhere,
		// such as status 3 set on download, show up in the list.
		for (int i = 0; i < searchItems.size(); i++) {
			SongState songState = null;
			try {
				songState = dbHelper.getSongState(searchItems.get(i).getSong().getId());
			} catch (Exception e) {
				Log.e(tag, "getSongState:"+e.getMessage());
			}
			if (null != songState){
				searchItems.get(i).setSongState(songState);
			}
		}
	}
	
	public void play(int location)
	{
		// Null, empty or too-large positions return silently. A negative position passes this
		// check, then makes get throw, and that exception is caught and logged below.
		if (searchItems == null || searchItems.size() == 0 || location >= searchItems.size())
		{
			return;
		}
		try {
			Song song = searchItems.get(location).getSong();
			
			// Only the song id is passed on below, so the detail is stored first.
			addSongDetail(song);
			
			PlayListController.getInstance(context).addToPlaylistAndPlay(song.getId());
		} catch (Exception e) {
			Log.e(tag, "play:"+e.getMessage());
		}
	}
	
	public void addToDownloadList(int location)
	{
		if (searchItems == null || searchItems.size() == 0 || location >= searchItems.size())
		{
			return;
		}
		try {
			Song song = searchItems.get(location).getSong();
			
			addSongDetail(song);
			
			// The download request goes out as a broadcast whose extras carry the Song object
			// itself plus the type array.
			Intent cmd = new Intent("com.dalvelio.player.downservice.cmdaddtask");
			Bundle bundle = new Bundle();
			// download types 0, 1 and 2 for the song
			int[] types = new int[]{0, 1, 2};
			bundle.putSerializable("com.dalvelio.player.downservice.paramaddtask", song);
			bundle.putIntArray("com.dalvelio.player.downservice.paramaddtypes", types);
			cmd.putExtras(bundle);
			context.sendBroadcast(cmd);
			
			try {
				// Status 3 is written to the database and then mirrored in memory. A database
				// failure is only logged, so the in-memory update still happens.
				dbHelper.setStatus(song.getId(), 3);
			} catch (Exception e) {
				Log.e(tag, "setStatus:"+e.getMessage());
			}
			// Only the first item with a matching id is updated, because of the break.
			for (int i = 0; i < searchItems.size(); i++) {
				SearchItem searchItem = searchItems.get(i);
				if (searchItem.getSong().getId().equals(song.getId()))
				{
					searchItems.get(i).getSongState().setStatus(3);
					break;
				}
			}
		} catch (Exception e) {
			Log.e(tag, "addToDownloadList:"+e.getMessage());
		}
	}
	
	public void addToPlayList(int location)
	{
		if (searchItems == null || searchItems.size() == 0 || location >= searchItems.size())
		{
			return;
		}
		try {
			Song song = searchItems.get(location).getSong();
			
			addSongDetail(song);
			
			PlayListController.getInstance(context).addToPlaylist(song);
		} catch (Exception e) {
			Log.e(tag, "addToPlayList:"+e.getMessage());
		}
	}
	
	/**
	 * Returns the song at the position after storing its detail. It returns null when the guard
	 * rejects the position or when get throws.
	 */
	public Song categorise(int location)
	{
		if (searchItems == null || searchItems.size() == 0 || location >= searchItems.size())
		{
			return null;
		}
		Song song = null;
		try {
			song = searchItems.get(location).getSong();
			
			addSongDetail(song);
			
		} catch (Exception e) {
			Log.e(tag, "addToPlayList:"+e.getMessage());
		}
		return song;
	}
	
	/**
	 * A database exception leaves status at -1, so no state row is added. Any result of 0 or more,
	 * for example 0, makes this insert a default SongState for the song.
	 */
	public void addSongDetail(Song song)
	{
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
