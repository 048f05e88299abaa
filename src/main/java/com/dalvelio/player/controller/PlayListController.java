/*
 * Manages the playing queue stored through DBHelper, where index 0 is the current song and the
 * rest are the songs to come. Each change is written through dbHelper and then mirrored into
 * playingListItems by captureList, and the readers of the cached list depend on that re-read.
 * Playback and downloads are driven by broadcasting intents to the player and download services,
 * with the song serialized into the extras. next and play use the cycle type, lock states and
 * player state to decide whether the current song is kept, moved to the end or replaced by a
 * random song. Database errors are caught and logged, and the later steps of that operation are
 * not run.
 */
package com.dalvelio.player.controller;

import android.content.Context;
import android.content.Intent;
import android.os.Bundle;
import android.util.Log;

import com.dalvelio.player.model.PlayingListItem;
import com.dalvelio.player.model.po.Song;
import com.dalvelio.player.utils.NetworkSongsUtil;
import com.dalvelio.player.utils.RandomUtil;

import java.util.ArrayList;

public class PlayListController {
	private static final String tag = "PlayListController";
	/**
	 * Holds the context passed to the first getInstance call; every broadcast is sent through it.
	 */
	private Context context = null;
	/**
	 * volatile so that the double-checked locking in getInstance publishes a fully built instance
	 * to other threads.
	 */
	private volatile static PlayListController instance = null;
	private DBHelper dbHelper = null;
	/**
	 * Cached copy of the queue, refreshed only by captureList; it stays null if the first read
	 * fails.
	 */
	private ArrayList<PlayingListItem> playingListItems;
	/**
	 * Cycle types read by next: SINGLE replays the current song, LIST advances through the queue,
	 * LOCKED jumps to the next locked song.
	 */
	public static final int CYCLE_TYPE_SINGLE = 0;
	public static final int CYCLE_TYPE_LIST = 1;
	public static final int CYCLE_TYPE_LOCKED = 2;
	/**
	 * With AUTO, songs appended or reset into the queue are queued for download when their status
	 * is 1; MENUAL leaves that to addListTodownloadList and addSongToDownloadList.
	 */
	public static final int DOWNLOAD_TYPE_AUTO = 0;
	public static final int DOWNLOAD_TYPE_MENUAL = 1;
	private int downloadType = DOWNLOAD_TYPE_MENUAL;
	/**
	 * Last player state handed in by setPlayerState, -1 until then; a cut is counted only while it
	 * is started, paused or prepared.
	 */
	private int playerState = -1;
	private int cycleType = CYCLE_TYPE_LIST;

	private PlayListController(Context context) {
		this.context = context;
		dbHelper = DBHelper.getInstance(context.getApplicationContext());
		// Loads the queue at once so getList has data right after getInstance.
		captureList();
	}

	public int getDownloadType() {
		return downloadType;
	}

	public void setDownloadType(int downloadType) {
		this.downloadType = downloadType;
	}

	public int getPlayerState() {
		return playerState;
	}

	public void setPlayerState(int playerState) {
		this.playerState = playerState;
	}

	public int getCycleType() {
		return cycleType;
	}

	public void setCycleType(int cycleType) {
		this.cycleType = cycleType;
	}

	/**
	 * Only the first caller's context is kept; contexts passed later are ignored.
	 */
	public static PlayListController getInstance(Context context) {
		if (instance == null) {
			synchronized (PlayListController.class) {
				if (instance == null) {
					instance = new PlayListController(context);
				}
			}
		}
		return instance;
	}

	/**
	 * Fetches fresh song details through NetworkSongsUtil and stores them; the fetched song is
	 * returned even if storing it fails.
	 */
	public Song resetSongPath(Song selectedSong) {
		Song newSong = NetworkSongsUtil.getSongInfo(selectedSong);
		try {
			dbHelper.addSongDetail(newSong);
		} catch (Exception e) {
			Log.e(tag, "resetSongPath:" + e.getMessage());
		}
		return newSong;
	}

	/**
	 * Returns the cached list itself, not a copy, and it may be null.
	 */
	public ArrayList<PlayingListItem> getList() {
		return playingListItems;
	}

	/**
	 * On failure the previous cached list is kept, so callers may see stale data.
	 */
	public void captureList() {
		try {
			playingListItems = dbHelper.getPlayingList();
		} catch (Exception e) {
			Log.e(tag, "getSongList:" + e.getMessage());
		}
		return;
	}
	
	/**
	 * Returns 0 without asking the database when the queue is null or empty, and also when the
	 * query fails.
	 */
	public int getAllLockState() {
		int allLockState = 0;
		if (playingListItems != null && playingListItems.size() > 0) {
			try {
				allLockState = dbHelper.getAllLockState();
			} catch (Exception e) {
				Log.e(tag, "getAllLockState:" + e.getMessage());
			}
		}
		return allLockState;
	}
	
	/**
	 * Index 0 is skipped because it is the current song, so a one-song queue always yields false.
	 */
	public boolean isLockedSongExistExceptCurrent() {
		if (playingListItems != null && playingListItems.size() > 1) {
			for (int i = 1; i < playingListItems.size(); i ++) {
				PlayingListItem playingListItem = playingListItems.get(i);
				if (playingListItem.getPlayingItem().getLockState() == 1) {
					return true;
				}
			}
		}
		return false;
	}
	
	/**
	 * Unlike isLockedSongExistExceptCurrent, the current song at index 0 counts too.
	 */
	public boolean isLockedSongExist() {
		if (playingListItems != null && playingListItems.size() > 0) {
			for (int i = 0; i < playingListItems.size(); i ++) {
				PlayingListItem playingListItem = playingListItems.get(i);
				if (playingListItem.getPlayingItem().getLockState() == 1) {
					return true;
				}
			}
		}
		return false;
	}

	/**
	 * Returns -1 when nothing happened (null or empty list, database error, unknown cycle type), 0
	 * when the current song is replayed unchanged, and 1 when the queue moved.
	 */
	public int next() {
		Log.v(tag, "next");
		int ret = -1;
		if (playingListItems != null && playingListItems.size() > 0) {
			// With one song there is nothing to rotate, so every cycle type replays it.
			if (playingListItems.size() == 1) {
				playFirstSong();
				ret = 0;
			} else {
				Song tempSong = null;
				switch (cycleType) {
				case CYCLE_TYPE_SINGLE:
					playFirstSong();
					ret = 0;
					break;
				case CYCLE_TYPE_LIST:
					// normal:
					// current[0]: cut count +1, if lock, move current[0] to
					// end. else, delete current[0], add one new song to end
					// finally, play current[0].
					PlayingListItem playingListItem0 = playingListItems.get(0);
					// Skipping counts as a cut only while a song is loaded in the player.
					if (playerState == PlayerService.STATE_STARTED || playerState == PlayerService.STATE_PAUSED
							|| playerState == PlayerService.STATE_PREPARED) {
						setCutCount(playingListItem0.getSong());
					}
					if (playingListItem0.getPlayingItem().getLockState() == 1) {
						// locked
						try {
							dbHelper.moveSongToPlayingListLast(0);
							captureList();
							playFirstSong();
							ret = 1;
						} catch (Exception e) {
							Log.e(tag, "moveSongToPlayingListLast:"
									+ e.getMessage());
						}
					} else {
						// unlocked
						try {
							// Removing index 0 shifts every song up by one; a random song is
							// appended so the queue keeps its length, for example four songs stay
							// four.
							dbHelper.deleteSongFromPlayingList(0);
							tempSong = dbHelper.getRandomSong();
							if (tempSong != null) {
								dbHelper.addSongToPlayingListAtLast(tempSong
										.getId());
								captureList();
								// After the re-read the last index is the song just appended,
								// which is queued for download in AUTO mode.
								autoAddToDownloadList((playingListItems.size() - 1));
							} else {
								// With no random song available the queue simply shrinks by one.
								captureList();
							}
							playFirstSong();
							ret = 1;
						} catch (Exception e) {
							Log.e(tag, "moveSongToPlayingListLast:"
									+ e.getMessage());
						}
					}
					break;
				case CYCLE_TYPE_LOCKED:
					// find the next locked song after current[0]
					int nextLockedSongIndex = -1;
					// The search starts at 1 so the current song is never picked as its own
					// successor.
					for (int i = 1; i < playingListItems.size(); i++) {
						if ((playingListItems.get(i)).getPlayingItem()
								.getLockState() == 1) {
							nextLockedSongIndex = i;
							break;
						}
					}
					if (nextLockedSongIndex > 0) {
						// exist, normal:
						// current[0]: cut count +1, if lock, move current[0] to
						// end.
						// else, delete current[0], add one new song to end
						// ---- then move the locked song to current[0],
						// finally play current[0]
						PlayingListItem playingListItem = playingListItems
								.get(0);
						if (playerState == PlayerService.STATE_STARTED || playerState == PlayerService.STATE_PAUSED
								|| playerState == PlayerService.STATE_PREPARED) {
							setCutCount(playingListItem.getSong());
						}
						if (playingListItem.getPlayingItem().getLockState() == 1) {
							// locked
							try {
								dbHelper.moveSongToPlayingListLast(0);
								captureList();
								// Moving index 0 to the end shifted the found song up one place,
								// hence the -1: in [A, B, C*, D] C sits at 2, and after A moves it
								// sits at 1.
								dbHelper.moveSongToPlayingListFirst(nextLockedSongIndex - 1);
								captureList();
								playFirstSong();
								ret = 1;
							} catch (Exception e) {
								Log.e(tag, "moveSongToPlayingListLast:"
										+ e.getMessage());
							}
						} else {
							// unlocked
							try {
								dbHelper.deleteSongFromPlayingList(0);
								tempSong = dbHelper.getRandomSong();
								if (tempSong != null) {
									dbHelper.addSongToPlayingListAtLast(tempSong
											.getId());
									captureList();
									autoAddToDownloadList((playingListItems.size() - 1));
								} else {
									captureList();
								}
								// Deleting index 0 shifted the locked song up one place, and
								// appending at the end leaves that index unchanged.
								dbHelper.moveSongToPlayingListFirst(nextLockedSongIndex - 1);
								captureList();
								playFirstSong();
								ret = 1;
							} catch (Exception e) {
								Log.e(tag, "moveSongToPlayingListLast:"
										+ e.getMessage());
							}
						}
					} else {
						// No other locked song exists, so the current song is replayed and the
						// queue is left as it is.
						playFirstSong();
						ret = 0;
					}
					break;
				default:
					break;
				}
			}
		}
		return ret;
	}

	/**
	 * A status other than 0 makes the song's details be fetched again first; the play count and
	 * latest play time are recorded for the song actually sent.
	 */
	public void playFirstSong() {// play first song without changing the index
		// play current[0].
		if (playingListItems != null && playingListItems.size() > 0) {
			PlayingListItem playingListItem = playingListItems.get(0);
			Song selectedSong = playingListItem.getSong();
			if (playingListItem.getSongState().getStatus() != 0) {
				selectedSong = resetSongPath(selectedSong);
			}
			setPlayCount(selectedSong);
			setLastestPlayTime(selectedSong);
			// The player service receives the song serialized in the intent extras.
			Intent intentSetSong = new Intent("com.dalvelio.player.playerservice.cmdsetsong");
			Bundle bSetSong = new Bundle();
			bSetSong.putSerializable("com.dalvelio.player.playerservice.paramsong", selectedSong);
			intentSetSong.putExtras(bSetSong);

			context.sendBroadcast(intentSetSong);
		}
	}

	/**
	 * Location 0 replays the current song; a location above 0 brings that song to the front first.
	 * Negative locations and empty lists do nothing.
	 */
	public void play(int location) {
		// 0 is playing, so send to 1 means start from real list
		if (playingListItems != null && playingListItems.size() > 0
				&& location >= 0) {
			if (location > 0) {
				PlayingListItem playingListItem = playingListItems.get(0);
				if (playerState == PlayerService.STATE_STARTED || playerState == PlayerService.STATE_PAUSED
						|| playerState == PlayerService.STATE_PREPARED) {
					setCutCount(playingListItem.getSong());
				}
				// A locked current song is kept in the queue; only the chosen song is moved to the
				// front.
				if (playingListItem.getPlayingItem().getLockState() == 1) {
					try {
						dbHelper.moveSongToPlayingListFirst(location);
					} catch (Exception e) {
						Log.e(tag, e.getMessage());
					}
				} else {
					try {
						// After the move the old current song is no longer at index 0, so it is
						// deleted by its id, and a random song is appended to keep the queue
						// length.
						dbHelper.moveSongToPlayingListFirst(location);
						dbHelper.deleteSongFromPlayingList(playingListItem
								.getSong().getId());
						Song randomSong = dbHelper.getRandomSong();
						if (randomSong != null) {
							dbHelper.addSongToPlayingListAtLast(randomSong.getId());
							captureList();
							autoAddToDownloadList((playingListItems.size() - 1));
						} else {
							captureList();
						}
					} catch (Exception e) {
						Log.e(tag, e.getMessage());
					}
				}
				// The list is re-read in both branches so playFirstSong sees the new head.
				captureList();
			}
			playFirstSong();
		}
	}

	/**
	 * Only deleting the current song (location 0) plays the song that takes its place.
	 */
	public void delete(int location) {
		try {
			dbHelper.deleteSongFromPlayingList(location);
			captureList();
			if (location == 0) {
				playFirstSong();
			}
		} catch (Exception e) {
			Log.e(tag, "delete:" + e.getMessage());
		}
	}

	/**
	 * Queues every song with status 1 for download with track types 0, 1 and 2, then sets its
	 * status to 3 so a re-read list no longer offers it. The broadcast goes out even if the status
	 * update fails.
	 */
	public void addListTodownloadList() {
		for (int i = 0; i < playingListItems.size(); i++) {
			PlayingListItem tempPlayingListItem = playingListItems.get(i);
			if (tempPlayingListItem.getSongState().getStatus() == 1) {
				Song tempSong = tempPlayingListItem.getSong();
				// create task and start
				Intent intentAddTask = new Intent(
						"com.dalvelio.player.downservice.cmdaddtask");
				Bundle bundleAddTask = new Bundle();
				int[] trackTypes = { 0, 1, 2 };
				bundleAddTask.putSerializable("com.dalvelio.player.downservice.paramaddtask",
						tempSong);
				bundleAddTask.putIntArray("com.dalvelio.player.downservice.paramaddtypes", trackTypes);
				intentAddTask.putExtras(bundleAddTask);
				context.sendBroadcast(intentAddTask);

				try {
					dbHelper.setStatus(tempPlayingListItem.getSongState()
							.getSongId(), 3);
				} catch (Exception e) {
					Log.e(tag, "setStatus:" + e.getMessage());
				}
			}
		}
	}

	/**
	 * Same as addListTodownloadList, but only in AUTO mode.
	 */
	public void autoAddListToDownloadList() {
		if (downloadType == DOWNLOAD_TYPE_AUTO) {
			for (int i = 0; i < playingListItems.size(); i++) {
				PlayingListItem tempPlayingListItem = playingListItems.get(i);
				if (tempPlayingListItem.getSongState().getStatus() == 1) {
					Song tempSong = tempPlayingListItem.getSong();
					// create task and start
					Intent intentAddTask = new Intent(
							"com.dalvelio.player.downservice.cmdaddtask");
					Bundle bundleAddTask = new Bundle();
					int[] trackTypes = { 0, 1, 2 };
					bundleAddTask.putSerializable("com.dalvelio.player.downservice.paramaddtask",
							tempSong);
					bundleAddTask.putIntArray("com.dalvelio.player.downservice.paramaddtypes", trackTypes);
					intentAddTask.putExtras(bundleAddTask);
					context.sendBroadcast(intentAddTask);

					try {
						dbHelper.setStatus(tempPlayingListItem.getSongState()
								.getSongId(), 3);
					} catch (Exception e) {
						Log.e(tag, "setStatus:" + e.getMessage());
					}
				}
			}
		}
	}

	/**
	 * Queues the song at location whatever the download type is, if its status is 1.
	 */
	public void addSongToDownloadList(int location) {
		if (playingListItems != null && playingListItems.size() > 0) {
			PlayingListItem tempPlayingListItem = playingListItems.get(location);
			if (tempPlayingListItem.getSongState().getStatus() == 1) {
				Song tempSong = tempPlayingListItem.getSong();
				// create task and start
				Intent intentAddTask = new Intent(
						"com.dalvelio.player.downservice.cmdaddtask");
				Bundle bundleAddTask = new Bundle();
				int[] trackTypes = { 0, 1, 2 };
				bundleAddTask.putSerializable("com.dalvelio.player.downservice.paramaddtask",
						tempSong);
				bundleAddTask.putIntArray("com.dalvelio.player.downservice.paramaddtypes", trackTypes);
				intentAddTask.putExtras(bundleAddTask);
				context.sendBroadcast(intentAddTask);
				try {
					dbHelper.setStatus(tempPlayingListItem.getSongState()
							.getSongId(), 3);
				} catch (Exception e) {
					Log.e(tag, "setStatus:" + e.getMessage());
				}
			}
		}
	}

	/**
	 * Used after a song is appended; it does nothing in MENUAL mode.
	 */
	private void autoAddToDownloadList(int location) {
		if (playingListItems != null && playingListItems.size() > 0) {
			if (downloadType == DOWNLOAD_TYPE_AUTO) {
				PlayingListItem tempPlayingListItem = playingListItems
						.get(location);
				if (tempPlayingListItem.getSongState().getStatus() == 1) {
					Song tempSong = tempPlayingListItem.getSong();
					// create task and start
					Intent intentAddTask = new Intent(
							"com.dalvelio.player.downservice.cmdaddtask");
					Bundle bundleAddTask = new Bundle();
					int[] trackTypes = { 0, 1, 2 };
					bundleAddTask.putSerializable("com.dalvelio.player.downservice.paramaddtask",
							tempSong);
					bundleAddTask.putIntArray("com.dalvelio.player.downservice.paramaddtypes", trackTypes);
					intentAddTask.putExtras(bundleAddTask);
					context.sendBroadcast(intentAddTask);
					try {
						dbHelper.setStatus(tempPlayingListItem.getSongState()
								.getSongId(),
								3);
					} catch (Exception e) {
						Log.e(tag, "setStatus:" + e.getMessage());
					}
				}
			}
		}
	}

	/**
	 * Toggles the lock of the song at location, reading its current state from the cached list.
	 * The list is not re-read here, so next and isLockedSongExist see the change only after
	 * captureList.
	 */
	public void lock(int location) {
		if (playingListItems != null && playingListItems.size() > 0
				&& location >= 0) {
			PlayingListItem playingListItem = playingListItems.get(location);
			int lockState = 0;
			if (playingListItem.getPlayingItem().getLockState() == 1) {
				// locked
				lockState = 0;
			} else {
				// unlocked
				lockState = 1;
			}
			try {
				dbHelper.setLockState(playingListItem.getSong().getId(),
						lockState);
			} catch (Exception e) {
				Log.e(tag, "setLockState:" + e.getMessage());
			}
		}
	}

	/**
	 * Toggles all songs together: if the database reports all locked (1), all become unlocked;
	 * otherwise all become locked.
	 */
	public void lockAll() {
		if (playingListItems != null && playingListItems.size() > 0) {
			try {
				int lockState = 0;
				if (dbHelper.getAllLockState() == 1) {
					lockState = 0;
				} else {
					lockState = 1;
				}
				dbHelper.setAllLockState(lockState);
			} catch (Exception e) {
				Log.e(tag, "lockAll:" + e.getMessage());
			}
		}
	}

	/**
	 * Appends one random song; when the cached queue then holds exactly one song, that song is
	 * played.
	 */
	public void plus() {
		try {
			Song newSong = dbHelper.getRandomSong();
			if (newSong != null) {
				dbHelper.addSongToPlayingListAtLast(newSong.getId());
				captureList();
				autoAddToDownloadList((playingListItems.size() - 1));
			}
			if (playingListItems != null) {
				if (playingListItems.size() == 1) {
					playFirstSong();
				}
			}
		} catch (Exception e) {
			Log.e(tag, e.getMessage());
		}
	}

	/**
	 * The song is inserted at index 1, then play(1) moves it to the front. On an empty list, or
	 * when it is the current song, it is already at index 0 and play(0) plays it.
	 */
	public void addToPlaylistAndPlay(String songId) {
		try {
			dbHelper.addSongToPlayingListAt1(songId);
			captureList();
			play(playingListItems.get(0).getSong().getId().equals(songId) ? 0 : 1);
		} catch (Exception e) {
			Log.e(tag, "addToFirstAndPlay:" + e.getMessage());
		}
	}
	
	/**
	 * Inserts at index 1 without re-reading the list or playing; captureList must run before
	 * getList shows it.
	 */
	public void addToPlaylist(Song song) {
		try {
			dbHelper.addSongToPlayingListAt1(song.getId());
		} catch (Exception e) {
			Log.e(tag, "addToFirstAndPlay:" + e.getMessage());
		}
	}

	/**
	 * Appends in order; a failure stops the loop and leaves the songs added before it in place.
	 */
	public void addToPlaylist(ArrayList<Song> songs) {
		try {
			for (Song song: songs) {
				dbHelper.addSongToPlayingListAtLast(song.getId());
			}
		} catch (Exception e) {
			Log.e(tag, "addToPlaylist:" + e.getMessage());
		}
	}
	
	/**
	 * Removes the last song and tells the player to stop once the queue is empty.
	 */
	public void subtract() {
		try {
			dbHelper.deleteLastPlayingItem();
			captureList();
			if ((playingListItems == null) || (playingListItems.size() == 0)) {
				Intent intentStop = new Intent(
						"com.dalvelio.player.playerservice.cmdstop");
				context.sendBroadcast(intentStop);
			}
		} catch (Exception e) {
			Log.e(tag, e.getMessage());
		}
	}

	/**
	 * Inserts the songs returned by getRandomSongs(6) through addSongToPlayingListAt1, queues
	 * downloads in AUTO mode and plays the head.
	 */
	public void resetEmptyList() {
		try {
			ArrayList<Song> newSongList = dbHelper.getRandomSongs(6);
			for (Song newSong : newSongList) {
				dbHelper.addSongToPlayingListAt1(newSong.getId());
			}
			captureList();
			autoAddListToDownloadList();
			if (playingListItems != null && playingListItems.size() > 0) {
				playFirstSong();
			}
		} catch (Exception e) {
			Log.e(tag, "resetEmptyList:" + e.getMessage());
		}
	}

	/**
	 * Replaces the whole queue with as many random songs as it holds now; if none come back, the
	 * queue is left untouched. clearList may broadcast a stop before the new songs are played.
	 */
	public void resetALlLockList() {
		try {
			ArrayList<Song> newSongList = dbHelper
					.getRandomSongs(playingListItems.size());
			if (newSongList != null && newSongList.size() > 0) {
				this.clearList();
				for (Song tempSong : newSongList) {
					dbHelper.addSongToPlayingListAt1(tempSong.getId());
				}
				this.captureList();
				autoAddListToDownloadList();
				if (playingListItems != null && playingListItems.size() > 0) {
					playFirstSong();
				}
			}
		} catch (Exception e) {
			Log.e(tag, "resetALlLockList:" + e.getMessage());
		}

	}

	/**
	 * Replaces each unlocked song after the current one with a random song at the same index, so
	 * locked songs and the current song keep their places.
	 */
	public void resetUnlockList() {
		try {
			for (int i = 1; i < playingListItems.size()
					&& playingListItems.size() > 1; i++) {
				PlayingListItem pItem = playingListItems.get(i);
				if (pItem.getPlayingItem().getLockState() == 0) {
					Song newSong = dbHelper.getRandomSong();
					// With no random song available it returns at once and skips the re-read and
					// the download queueing below; replacements already written stay in the
					// database.
					if (newSong == null) {
						return;
					}
					dbHelper.setSongIdByIndex(i, newSong.getId());
				}
			}
			// The list is re-read first, so the new songs are the ones queued.
			captureList();
			autoAddListToDownloadList();
		} catch (Exception e) {
			Log.e(tag, "resetALlLockList:" + e.getMessage());
		}

	}

	public void clearList() {
		try {
			dbHelper.clearPlayingList();
			captureList();
			if ((playingListItems == null) || (playingListItems.size() == 0)) {
				Intent intentStop = new Intent(
						"com.dalvelio.player.playerservice.cmdstop");
				context.sendBroadcast(intentStop);
			}
		} catch (Exception e) {
			Log.e(tag, "clearList:" + e.getMessage());
		}
	}

	/**
	 * Gives each song from index 1 on a new index from RandomUtil, built once over size - 1 values
	 * with a random start; the +1 keeps index 0 for the current song. The cached list is not
	 * re-read.
	 */
	public void randomizeList() {
		RandomUtil ru = null;
		try {
			for (int i = 1; i < playingListItems.size()
					&& playingListItems.size() > 1; i++) {
				if (ru == null) {
					ru = new RandomUtil(playingListItems.size() - 1,
							(int) (Math.random() * (playingListItems.size() - 1)));
				}
				PlayingListItem pItem = playingListItems.get(i);
				dbHelper.setSongIndex(pItem.getSong().getId(),
						ru.getRandomNumber(-1) + 1);
			}
		} catch (Exception e) {
			Log.e(tag, "resetALlLockList:" + e.getMessage());
		}
	}

	/**
	 * These bookkeeping wrappers log and swallow database errors so playback goes on.
	 */
	public void setPlayCount(Song song) {
		try {
			dbHelper.setPlayCount(song.getId());
		} catch (Exception e) {
			Log.e(tag, "setPlayCount:" + e.getMessage());
		}
	}

	public void setCutCount(Song song) {
		try {
			dbHelper.setCutCount(song.getId());
		} catch (Exception e) {
			Log.e(tag, "setCutCount:" + e.getMessage());
		}
	}

	public void setLastestPlayTime(Song song) {
		try {
			dbHelper.setLastestPlayTime(song.getId());
		} catch (Exception e) {
			Log.e(tag, "setLastestPlayTime:" + e.getMessage());
		}
	}

}
