/*
 * Reads download songs and tasks from the database by status code, using 0 for waiting and 2 for
 * completed. It also turns task file paths into display titles. Each method catches its own
 * exceptions and logs them. On failure it returns an empty list, 0 or null depending on its return
 * type. Each instance holds only a DBHelper built from the application context.
 */
package com.dalvelio.player.controller.download;

import android.content.Context;
import android.os.Parcelable;
import android.util.Log;

import com.dalvelio.player.controller.DBHelper;
import com.dalvelio.player.model.po.DownloadTask;
import com.dalvelio.player.model.po.Song;

import java.util.ArrayList;

public class DownloadPanelController {
	private static final String tag = "DownloadPanelController";

	private DBHelper dbHelper;
	
	public DownloadPanelController(Context context)
	{
		this.dbHelper = DBHelper.getInstance(context.getApplicationContext());
	}
	
	public ArrayList<Song> getWaittingDownloadSongs()
	{
		// Starts empty so a failed query returns an empty list; whatever the helper returns, null
		// included, is passed through unchanged.
		ArrayList<Song> waitingSongs = new ArrayList<Song>();
		try {
			waitingSongs = dbHelper.getAllDownloadSongs(0);
		} catch (Exception e) {
			Log.e(tag, "getWaittingDownloadSongs:"+e.getMessage());
		}
		return waitingSongs;
	}
	
	public ArrayList<Song> getCompletedDownloadSongs()
	{
		ArrayList<Song> completedSongs = new ArrayList<Song>();
		try {
			completedSongs = dbHelper.getAllDownloadSongs(2);
		} catch (Exception e) {
			Log.e(tag, "getCompletedDownloadSongs:"+e.getMessage());
		}
		return completedSongs;
	}
	
	public ArrayList<DownloadTask> getWaittingDownloadTasks()
	{
		ArrayList<DownloadTask> downloadTasks = new ArrayList<DownloadTask>();
		try {
			downloadTasks = dbHelper.getAllDownloadTasks(0);
		} catch (Exception e) {
			Log.e(tag, "getWaittingDownloadTasks:"+e.getMessage());
		}
		return downloadTasks;
	}
	
	/**
	 * Returns 0 when the count query throws, the same value as an empty queue.
	 */
	public int getWaittingDownloadTasksCount()
	{
		int count = 0;
		try {
			count = dbHelper.getAllDownloadTasksCount(0);
		} catch (Exception e) {
			Log.e(tag, "getWaittingDownloadTasks:"+e.getMessage());
		}
		return count;
	}
	
	/**
	 * A title is the part of the path after the last '/'. For example, "/sdcard/music/a.mp3" gives
	 * "a.mp3", and a path with no '/' gives lastIndexOf -1, so the whole path is kept. Null or
	 * empty input returns null, not an empty array. A null task leaves a null slot at its index.
	 */
	public String[] getDownloadTasksTitle(ArrayList<DownloadTask> downloadTasks)
	{
		String[] downloadTasksTitle = null;
		try {
			if (null != downloadTasks && downloadTasks.size() > 0)
			{
				downloadTasksTitle = new String[downloadTasks.size()];
				for(int i = 0; i < downloadTasks.size(); i++)
				{
					DownloadTask downloadTask = downloadTasks.get(i);
					if (null != downloadTask)
					{
						String path = downloadTask.getPath();
						// A null path throws here. The exception is caught, and the array is
						// returned with this slot and all later slots still null.
						downloadTasksTitle[i] = path.substring(path.lastIndexOf("/")+1);
					}
				}
			}
		} catch (Exception e) {
			Log.e(tag, "getDownloadTasksTitle:"+e.getMessage());
		}
		return downloadTasksTitle;
	}
	
	/**
	 * Same rules as the list version: null slots for null tasks, null for null or empty input.
	 */
	public String[] getDownloadTasksTitle(DownloadTask[] downloadTasks)
	{
		String[] downloadTasksTitle = null;
		try {
			if (null != downloadTasks && downloadTasks.length > 0)
			{
				downloadTasksTitle = new String[downloadTasks.length];
				for(int i = 0; i < downloadTasks.length; i++)
				{
					DownloadTask downloadTask = downloadTasks[i];
					if (null != downloadTask)
					{
						String path = downloadTask.getPath();
						downloadTasksTitle[i] = path.substring(path.lastIndexOf("/")+1);
					}
				}
			}
		} catch (Exception e) {
			Log.e(tag, "getDownloadTasksTitle:"+e.getMessage());
		}
		return downloadTasksTitle;
	}
	
	public String[] getDownloadTasksTitle(Parcelable[] downloadTasks)
	{
		String[] downloadTasksTitle = null;
		try {
			if (null != downloadTasks && downloadTasks.length > 0)
			{
				downloadTasksTitle = new String[downloadTasks.length];
				for(int i = 0; i < downloadTasks.length; i++)
				{
					// An element that is not a DownloadTask throws ClassCastException. It is
					// caught, and the partly filled array is returned.
					DownloadTask downloadTask = (DownloadTask)downloadTasks[i];
					if (null != downloadTask)
					{
						String path = downloadTask.getPath();
						downloadTasksTitle[i] = path.substring(path.lastIndexOf("/")+1);
					}
				}
			}
		} catch (Exception e) {
			Log.e(tag, "getDownloadTasksTitle:"+e.getMessage());
		}
		return downloadTasksTitle;
	}
	
	/**
	 * Returns null for a null task or a null path, otherwise the text after the last '/'.
	 */
	public String getDownloadTaskTitle(DownloadTask downloadTask)
	{
		String downloadTaskTitle = null;
		try {
			if (null != downloadTask)
			{
				String path = downloadTask.getPath();
				downloadTaskTitle = path.substring(path.lastIndexOf("/")+1);
			}
		} catch (Exception e) {
			Log.e(tag, "getDownloadTasksTitle:"+e.getMessage());
		}
		return downloadTaskTitle;
	}
	
}
