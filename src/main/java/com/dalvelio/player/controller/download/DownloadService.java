/*
 * Runs a background download queue for songs: each queued song becomes one DownloadTask per
 * requested file type (audio 0, lyric 1, album thumbnail 2), stored through DBHelper, and a
 * DownloadThread works through the queue head first, resuming partial files kept under a temporary
 * suffix. Commands arrive as app-internal broadcasts handled by CmdBroadCastReceiver, while
 * downloading happens on the separate thread. The two threads share the volatile state, current
 * song and current task. The removal commands first call suspendDownload, which waits for the
 * thread to let go of the current item, then delete files and database rows and call startDownload
 * again. Progress goes out as broadcasts, most of them gated by isBraodcast, and as an ongoing
 * notification. When the queue drains, a summary notification lists completed, failed and deleted
 * tasks.
 */
package com.dalvelio.player.controller.download;

import android.app.Notification;
import android.app.NotificationManager;
import android.app.PendingIntent;
import android.app.Service;
import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.os.Binder;
import android.os.Bundle;
import android.os.IBinder;
import android.os.PowerManager;
import android.text.TextUtils;
import android.util.Log;
import android.widget.RemoteViews;

import com.dalvelio.player.R;
import com.dalvelio.player.controller.DBHelper;
import com.dalvelio.player.controller.NetworkStateController;
import com.dalvelio.player.model.po.DownloadTask;
import com.dalvelio.player.model.po.Song;
import com.dalvelio.player.utils.FileUtil;
import com.dalvelio.player.utils.GaUtil;
import com.dalvelio.player.utils.NetWorkUtil;
import com.dalvelio.player.utils.NetworkSongsUtil;
import com.dalvelio.player.utils.ToolUtil;
import com.dalvelio.player.view.download.DownloadCompletedPanel;

import java.io.File;
import java.io.IOException;
import java.io.InputStream;
import java.io.RandomAccessFile;
import java.net.HttpURLConnection;
import java.util.ArrayList;
import java.util.Iterator;
import java.util.concurrent.ConcurrentLinkedQueue;

public class DownloadService extends Service {
    
    /**
     * The state moves from IDLE to INITIALIZED when work is queued, from INITIALIZED or SUSPENDED
     * to DOWNLOADING in startDownload, from DOWNLOADING to SUSPENDED in suspendDownload, and back
     * to IDLE when download() finds the queue empty.
     */
    public static final int STATE_IDLE = 0;

    public static final int STATE_INITIALIZED = 1;

    public static final int STATE_DOWNLOADING = 2;

    public static final int STATE_SUSPENDED = 3;

    /* Download Command */
    public static final String CMD_ADD_DOWNLOAD_SONG = "com.dalvelio.player.downservice.cmdaddtask";

    public static final String CMD_REMOVE_DOWNLOAD_SONG = "com.dalvelio.player.downservice.cmdremovesong";

    public static final String CMD_REMOVE_DOWNLOAD_TASK = "com.dalvelio.player.downservice.cmdremovetask";

    public static final String CMD_REMOVE_ALL_DOWNLOAD_TASK = "com.dalvelio.player.downservice.cmdremovealltask";

    public static final String CMD_START_DOWNLOAD = "com.dalvelio.player.downservice.cmdstartdownload";

    public static final String CMD_SUSPEND_DOWNLOAD = "com.dalvelio.player.downservice.cmdsuspenddownload";

    /**
     * Sets isBraodcast and immediately sends a snapshot of the state, current task, total size and
     * position, so a screen that starts listening late catches up at once.
     */
    public static final String CMD_START_BROADCAST = "com.dalvelio.player.downservice.cmdstartbroadcast";

    /**
     * Clears isBraodcast; the current-song, completed-song, all-completed and delete-completed
     * broadcasts are still sent regardless of it.
     */
    public static final String CMD_STOP_BROADCAST = "com.dalvelio.player.downservice.cmdstopbroadcast";

    /* Download Service Info Broadcast */
    public static final String SRV_BROADCAST_STATE = "com.dalvelio.player.downservice.srvstate";

    public static final String SRV_BROADCAST_CUR_SONG = "com.dalvelio.player.downservice.srvcursong";

    public static final String SRV_BROADCAST_CUR_DOWNLOAD_TASK = "com.dalvelio.player.downservice.srvcurdownloadtask";

    public static final String SRV_BROADCAST_CUR_CUR_POSITION = "com.dalvelio.player.downservice.srvcurposition";

    public static final String SRV_BROADCAST_CUR_TOTAL_SIZE = "com.dalvelio.player.downservice.srvtotalsize";

    public static final String SRV_BROADCAST_COMPLETED_SONG = "com.dalvelio.player.downservice.srvcompletedsong";

    public static final String SRV_BROADCAST_COMPLETED_DOWNLOAD_TASK = "com.dalvelio.player.downservice.srvcompleteddownloadtask";

    public static final String SRV_BROADCAST_ALL_COMPLETED = "com.dalvelio.player.downservice.srvallcompeleted";

    public static final String SRV_BROADCAST_DELETE_COMPLETED = "com.dalvelio.player.downservice.srvdeletecompeted";
    
    /**
     * Action of the broadcast fired when the ongoing progress notification is tapped; this class
     * only sends it and does not register for it.
     */
    public static final String SRV_CURRENT_DOWNLOAD_DETAILS = "com.dalvelio.player.downservice.srvcurrentdownload";

    // PARAM
    public static final String PARAM_ADD_DOWNLOAD_SONG = "com.dalvelio.player.downservice.paramaddtask";

    /**
     * Int array extra naming which files to fetch for the added song: 0 audio, 1 lyric, 2 album
     * thumbnail; other values add no task.
     */
    public static final String PARAM_ADD_DOWNLOAD_TYPES = "com.dalvelio.player.downservice.paramaddtypes";

    public static final String PARAM_REMOVE_DOWNLOAD_SONG = "com.dalvelio.player.downservice.paramremovesong";

    public static final String PARAM_REMOVE_DOWNLOAD_TASK = "com.dalvelio.player.downservice.paramremovetask";

    public static final String PARAM_BROADCAST_STATE = "com.dalvelio.player.downservice.paramstate";

    public static final String PARAM_BROADCAST_CUR_SONG = "com.dalvelio.player.downservice.paramdownloadqueueitem";

    public static final String PARAM_BROADCAST_CUR_DOWNLOAD_TASK = "com.dalvelio.player.downservice.paramdownloadtask";

    public static final String PARAM_BROADCAST_CUR_TOTAL_SIZE = "com.dalvelio.player.downservice.paramcurtotalsize";

    public static final String PARAM_BROADCAST_CUR_POSITION = "com.dalvelio.player.downservice.paramcurposition";

    public static final String PARAM_BROADCAST_COMPLETED_SONG = "com.dalvelio.player.downservice.paramcompletedsong";

    public static final String PARAM_BROADCAST_COMPLETED_DOWNLOAD_TASK = "com.dalvelio.player.downservice.paramcompleteddownloadtask";

    /**
     * Keys for the three DownloadTask arrays that the completion notification's intent carries to
     * DownloadCompletedPanel.
     */
    public static final String PARAM_COMPLETED_DOWNLOAD_TASKS = "com.dalvelio.player.downservice.paramcompletedtasks";

    public static final String PARAM_FAILED_DOWNLOAD_TASKS = "com.dalvelio.player.downservice.paramfailedtasks";

    public static final String PARAM_DELETED_DOWNLOAD_TASKS = "com.dalvelio.player.downservice.paramdeletedtasks";

    /**
     * Bytes written between progress updates in writeToFile: 50 * 1024 = 51200, which is 50 full
     * 1024-byte reads.
     */
    private static final int EVERY_NOTIFY_SIZE = 50 * 1024;

    private static final String tag = "DownloadService";

    /**
     * All four path constants hold the same directory; every task path is built from ROOT_PATH and
     * checked against it by isInRootPath.
     */
    public static final String ROOT_PATH = "/sdcard/7gplayer/";

    public static final String MP3_PATH = "/sdcard/7gplayer/";

    public static final String ALBUM_THUMB_NAIL_PATH = "/sdcard/7gplayer/";

    public static final String LRC_PATH = "/sdcard/7gplayer/";

    /**
     * Suffix of the partial file a task writes into; it is renamed to the task path only after a
     * complete write, so download() treats a file at the plain path as already finished.
     */
    public static final String TEMP_TYPE = ".dl";

    /**
     * Fixed notification IDs, so each progress or completion notify replaces the previous
     * notification instead of adding another.
     */
    public static final int NOTIFICATION_PROGRESS_ID = 18;

    public static final int NOTIFICATION_COMPLETED_ID = 19;

    /**
     * Results of writeToFile: FAILED lets download() retry, SUSPEND makes it return without
     * retrying, COMPLETED makes it rename the temporary file.
     */
    private static final int WRITE_FAILED = -1;

    private static final int WRITE_SUSPEND = 0;

    private static final int WRITE_COMPLETED = 1;

    /**
     * Volatile because the receiver writes it while the download thread reads it after every chunk
     * and before every task.
     */
    private volatile int state = STATE_IDLE;

    /**
     * Gates the state, current task, size, position and completed-task broadcasts; toggled by
     * CMD_START_BROADCAST and CMD_STOP_BROADCAST.
     */
    private boolean isBraodcast;

    /**
     * Set by the download thread while it works on an item and nulled when it returns;
     * suspendDownload polls these two fields to learn that the thread has let go.
     */
    private volatile DownloadTask curDownloadTask;

    private volatile Song curDownloadSong;

    /**
     * Songs waiting to download, head first; download() peeks the head and polls it only after its
     * tasks end, so the song being downloaded is still the head.
     */
    private ConcurrentLinkedQueue<Song> queue;

    /**
     * Bytes of the current file so far, including earlier partial data; written by the download
     * thread and read for broadcasts and the progress notification.
     */
    private long curPosition;

    /**
     * Expected full size of the current file, computed from the resume offset plus the server's
     * reported length.
     */
    private long totalSize;
    
    /**
     * Outcome lists for the current run; they grow until download() finds the queue empty, feed
     * the summary notification, and are then cleared.
     */
    private ArrayList<DownloadTask> completedDownloadTasks = new ArrayList<DownloadTask>();
    
    private ArrayList<DownloadTask> failedDownloadTasks = new ArrayList<DownloadTask>();
    
    private ArrayList<DownloadTask> deletedDownloadTasks = new ArrayList<DownloadTask>();

    /**
     * startDownload creates a new thread only when this is null or no longer alive, so a thread
     * still running is reused rather than doubled.
     */
    private DownloadThread downloadThread;

    private DBHelper dbHelper;

    private CmdBroadCastReceiver cmdBroadCastReceiver;

    /**
     * Partial wake lock held while a song downloads, so the CPU keeps running with the screen off.
     */
    private PowerManager.WakeLock wakeLock;

    private GaUtil gaUtil;
    
    private NotificationManager notificationManager = null;

    /**
     * Lets in-process clients that bind to the service get the instance directly.
     */
    public class LocalBinder extends Binder {
        public DownloadService getService() {
            return DownloadService.this;
        }
    }

    private final IBinder binder = new LocalBinder();

    @Override
    public IBinder onBind(Intent intent) {
        return binder;
    }

    /**
     * Registers the command receiver before init; init already starts the thread when songs were
     * pending, and the call after it acts only if state is INITIALIZED or SUSPENDED at that point.
     */
    @Override
    public void onCreate() {
        super.onCreate();
        registerReceiver();
        notificationManager =  (NotificationManager) this.getSystemService(NOTIFICATION_SERVICE);
        init();
        startDownload();
        Log.v(tag, "downLoad service create");
    }

    @Override
    public void onDestroy() {
        super.onDestroy();
        unregister();
    }

    /**
     * Rebuilds the queue from the songs dbHelper.getAllDownloadSongs(0) returns; a database error
     * is logged and leaves the list empty, so the service stays IDLE.
     */
    private void init() {
        gaUtil = GaUtil.getInstance(this.getApplicationContext());
        state = STATE_IDLE;
        dbHelper = DBHelper.getInstance(this.getApplicationContext());
        queue = new ConcurrentLinkedQueue<Song>();
        ArrayList<Song> songs = new ArrayList<Song>();
        try {
            songs = dbHelper.getAllDownloadSongs(0);
        } catch (Exception e) {
            Log.e(tag, "getAllDownloadSongs:" + e.getMessage());
        }
        for (Song song : songs) {
            queue.add(song);
        }
        if (!queue.isEmpty()) {
            // Set directly rather than through setState, so no state broadcast goes out;
            // isBraodcast is false at this point anyway.
            state = STATE_INITIALIZED;
            startDownload();
        }
    }

    private void broadcastState() {
        if (isBraodcast) {
            Intent intent = new Intent(SRV_BROADCAST_STATE);
            intent.putExtra(PARAM_BROADCAST_STATE, state);
            sendBroadcast(intent);
        }
    }

    /**
     * Sent even when isBraodcast is false, unlike the state, task, size and position broadcasts;
     * the song goes as a Serializable extra while tasks go as Parcelables.
     */
    private void broadcastCurSong() {
        Intent intent = new Intent(SRV_BROADCAST_CUR_SONG);
        Bundle bundle = new Bundle();
        bundle.putSerializable(PARAM_BROADCAST_CUR_SONG, curDownloadSong);
        intent.putExtras(bundle);
        sendBroadcast(intent);
    }

    private void broadcastCurDownloadTask() {
        if (isBraodcast) {
            Intent intent = new Intent(SRV_BROADCAST_CUR_DOWNLOAD_TASK);
            Bundle bundle = new Bundle();
            bundle.putParcelable(PARAM_BROADCAST_CUR_DOWNLOAD_TASK, curDownloadTask);
            intent.putExtras(bundle);
            sendBroadcast(intent);
        }
    }

    private void broadcastCurTotalSize() {
        if (isBraodcast) {
            Intent intent = new Intent(SRV_BROADCAST_CUR_TOTAL_SIZE);
            intent.putExtra(PARAM_BROADCAST_CUR_TOTAL_SIZE, totalSize);
            sendBroadcast(intent);
        }
    }

    private void broadcastCurPos() {
        if (isBraodcast) {
            Intent intent = new Intent(SRV_BROADCAST_CUR_CUR_POSITION);
            intent.putExtra(PARAM_BROADCAST_CUR_POSITION, curPosition);
            sendBroadcast(intent);
        }
    }

    private void broadcastCompletedDownloadTask() {
        if (isBraodcast) {
            Intent intent = new Intent(SRV_BROADCAST_COMPLETED_DOWNLOAD_TASK);
            Bundle bundle = new Bundle();
            bundle.putParcelable(PARAM_BROADCAST_COMPLETED_DOWNLOAD_TASK, curDownloadTask);
            intent.putExtras(bundle);
            sendBroadcast(intent);
        }
    }

    /**
     * Also sent regardless of isBraodcast, once per finished song, after its database status has
     * been set to 0 or 1.
     */
    private void broadcastCompletedSong() {
        Intent intent = new Intent(SRV_BROADCAST_COMPLETED_SONG);
        Bundle bundle = new Bundle();
        bundle.putSerializable(PARAM_BROADCAST_COMPLETED_SONG, curDownloadSong);
        intent.putExtras(bundle);
        sendBroadcast(intent);
    }
    
    /**
     * Sent from download() only when the queue has drained and at least one task completed, failed
     * or was deleted during the run.
     */
    private void broadcastAllCompleted() {
        Intent intent = new Intent(SRV_BROADCAST_ALL_COMPLETED);
        sendBroadcast(intent);
    }
    
    /**
     * Sent unconditionally after removing a song or task that was not the current one;
     * removeAllDownloadTasks sends it only when a task was in progress.
     */
    private void broadcastDeleteCompleted() {
        Intent intent = new Intent(SRV_BROADCAST_DELETE_COMPLETED);
        sendBroadcast(intent);
    }

    /**
     * Every state change that listeners should see goes through here; the broadcast carries the
     * new value as an int extra.
     */
    private void setState(int state) {
        this.state = state;
        broadcastState();
    }

    /**
     * Queues the song first, then builds and stores one DownloadTask per requested type, marks the
     * song with status 3, and starts or resumes the thread.
     */
    private void addDownloadSong(Song song, int[] types) {
        Log.v(tag, "addDownloadItem");
        gaUtil.trackEvent(tag, "addDownloadSong", "", 0);

        if (state == STATE_IDLE || state == STATE_INITIALIZED || state == STATE_DOWNLOADING
                || state == STATE_SUSPENDED) {

            queue.add(song);

            ArrayList<DownloadTask> downloadTasks = new ArrayList<DownloadTask>();
            DownloadTask downloadTask = new DownloadTask();
            // Each type builds a fresh task with status 0 and a path of ROOT_PATH + name + "-" +
            // author + extension; for a song named "Intro" by "Band" the lyric path is
            // "/sdcard/7gplayer/Intro-Band.lrc".
            for (int type : types) {
                switch (type) {
                    case 1:
                        // lyric
                        downloadTask = new DownloadTask();
                        downloadTask.setId(song.getId());
                        downloadTask.setType(1);
                        downloadTask.setUrl(song.getLyricUrl());
                        downloadTask.setPath(ROOT_PATH + song.getName() + "-"
                                + song.getAuthor() + ".lrc");
                        downloadTask.setStatus(0);
                        downloadTasks.add(downloadTask);
                        break;
                    case 0:
                        // mp3
                        downloadTask = new DownloadTask();
                        downloadTask.setId(song.getId());
                        downloadTask.setType(0);
                        downloadTask.setUrl(song.getMp3Url());
                        // Keeps the URL's own extension for the audio file; when none is found the
                        // file gets ".mp3".
                        String fileType = ToolUtil.getExtension(song.getMp3Url());
                        if (TextUtils.isEmpty(fileType)) {
                            fileType = ".mp3";
                        }
                        downloadTask.setPath(ROOT_PATH + song.getName() + "-"
                                + song.getAuthor() + fileType);
                        downloadTask.setStatus(0);
                        downloadTasks.add(downloadTask);
                        break;
                    case 2:
                        // album thumbnail
                        downloadTask = new DownloadTask();
                        downloadTask.setId(song.getId());
                        downloadTask.setType(2);
                        downloadTask.setUrl(song.getAlbumThumbnail());
                        downloadTask.setPath(ROOT_PATH + song.getName() + "-"
                                + song.getAuthor() + ".png");
                        downloadTask.setStatus(0);
                        downloadTasks.add(downloadTask);
                        break;
                }
            }
            

            for (DownloadTask dt: downloadTasks) {
                // A name or author containing "../" could resolve outside ROOT_PATH; such a task
                // is logged and not stored, so it is never downloaded.
                if (!isInRootPath(dt.getPath())) {
                    Log.e(tag, "addDownloadTask: id:" + dt.getId() + " invalid path");
                    continue;
                }
                // A failure to store one task is logged and the remaining tasks are still tried.
                try {
                    dbHelper.addDownloadTask(dt);
                } catch (Exception e) {
                    Log.e(tag, "addDownloadTask: id:" + dt.getId() + " failed!");
                }
            }

            try {
                dbHelper.setStatus(song.getId(), 3);
            } catch (Exception e) {
                Log.e(tag, "setStatus:" + e.getMessage());
            }
            // From IDLE, moving to INITIALIZED lets startDownload proceed; a SUSPENDED service is
            // also resumed by adding a song, because startDownload accepts SUSPENDED too.
            if (state == STATE_IDLE) {
                setState(STATE_INITIALIZED);
            }
            if (state != STATE_DOWNLOADING) {
                startDownload();
            }
        }
    }

    /**
     * Removes every file and task row of one song. The current song is suspended first so the
     * thread stops writing before its files and rows go; its queue entry is dropped with poll
     * because download() took it from the head and has not polled it yet.
     */
    private void removeDownloadSong(String songId) {
        gaUtil.trackEvent(tag, "removeDownloadSong", songId, 0);
        if (TextUtils.isEmpty(songId)) {
            Log.v(tag, "removeDownloadSong:songId null");
            return;
        }
        if (curDownloadSong != null && songId.equals(curDownloadSong.getId())) {
            // Blocks for up to about 3 seconds until the download thread clears curDownloadSong
            // and curDownloadTask.
            suspendDownload();
            
            try {
                notificationManager.cancel(NOTIFICATION_PROGRESS_ID);
            } catch (Exception e) {
                Log.e(tag, "notificationManager.cancel:" + e.getMessage());
            }

            // Both the final file and its .dl partial file are removed, and each task is marked 3
            // and listed as deleted for the summary notification.
            ArrayList<DownloadTask> downloadTasks = new ArrayList<DownloadTask>();
            try {
                downloadTasks = dbHelper.getDownloadTasks(songId);
                for (DownloadTask dt : downloadTasks) {
                    FileUtil.deleteFile(dt.getPath());
                    FileUtil.deleteFile(dt.getPath() + TEMP_TYPE);
                    dt.setStatus(3);
                    deletedDownloadTasks.add(dt);
                }
            } catch (Exception e) {
                Log.e(tag, "removeDownloadFile:" + e.getMessage());
            }

            try {
                dbHelper.deleteDownloadTask(songId);
            } catch (Exception e) {
                Log.e(tag, "removeDownloadTasks:" + e.getMessage());
            }

            queue.poll();
            // State is SUSPENDED here if a download was running, so this resumes with the next
            // queued song; an empty queue makes download() post the summary and go IDLE.
            startDownload();
            
        } else {
            // Not the current song: look it up in the queue by id; if it is absent nothing is
            // deleted, but listeners still get the delete-completed broadcast.
            Song removeSong = null;
            Iterator<Song> it = queue.iterator();
            while (it.hasNext()) {
                Song song = it.next();
                if (song != null && songId.equals(song.getId())) {
                    removeSong = song;
                    break;
                }
            }
            if (removeSong != null) {
                // The running download is suspended even though a different song is being removed,
                // then resumed by startDownload below.
                suspendDownload();
                
                notificationManager.cancel(NOTIFICATION_PROGRESS_ID);
                
                try {
                    ArrayList<DownloadTask> downloadTasks = dbHelper.getDownloadTasks(songId);
                    for (DownloadTask dt : downloadTasks) {
                        FileUtil.deleteFile(dt.getPath());
                        FileUtil.deleteFile(dt.getPath() + TEMP_TYPE);
                        dt.setStatus(3);
                        deletedDownloadTasks.add(dt);
                    }
                } catch (Exception e) {
                    Log.e(tag, "removeDownloadFile:" + e.getMessage());
                }

                try {
                    dbHelper.deleteDownloadTask(songId);
                } catch (Exception e) {
                    Log.e(tag, "removeDownloadTasks:" + e.getMessage());
                }

                // remove takes the exact object found above, not just any entry with an equal id.
                queue.remove(removeSong);
                
                startDownload();
            }
            broadcastDeleteCompleted();
        }
    }

    /**
     * Removes one file of a song, matched by id and type; a null task or a path outside ROOT_PATH
     * is refused before anything is deleted.
     */
    private void removeDownloadTask(DownloadTask downloadTask) {
        gaUtil.trackEvent(tag, "removeDownloadTask", "", 0);
        if (downloadTask == null) {
            return;
        }
        if (!isInRootPath(downloadTask.getPath())) {
            Log.e(tag, "removeDownloadTask: invalid path " + downloadTask.getPath());
            return;
        }
        // Current task: suspend, delete its files and row, and drop the song from the queue only
        // when none of its waiting tasks remain; otherwise the song stays at the head so its other
        // files still download.
        if (curDownloadTask != null && downloadTask.getId().equals(curDownloadTask.getId())
                && downloadTask.getType() == curDownloadTask.getType()) {
            suspendDownload();
            
            try {
                notificationManager.cancel(NOTIFICATION_PROGRESS_ID);
            } catch (Exception e) {
                Log.e(tag, "notificationManager.cancel:" + e.getMessage());
            }
            
            try {
                FileUtil.deleteFile(downloadTask.getPath());
                FileUtil.deleteFile(downloadTask.getPath() + TEMP_TYPE);
                downloadTask.setStatus(3);
                deletedDownloadTasks.add(downloadTask);
            } catch (Exception e) {
                Log.e(tag, "removeDownloadFile:" + e.getMessage());
            }

            try {
                dbHelper.deleteDownloadTask(downloadTask.getId(), downloadTask.getType());
            } catch (Exception e) {
                Log.e(tag, "removeDownloadTask:" + e.getMessage());
            }

            try {
                // If this lookup throws, the song stays queued and download() handles whatever
                // waiting tasks it still has when it restarts.
                if (dbHelper.getWaittingDownloadTasks(downloadTask.getId()).size() <= 0) {
                    queue.poll();
                }
            } catch (Exception e) {
                Log.e(tag, "queue poll:" + e.getMessage());
            }

            startDownload();
            
        } else {
            Song removeSong = null;
            Iterator<Song> it = queue.iterator();
            while (it.hasNext()) {
                Song song = it.next();
                if (song != null && downloadTask.getId().equals(song.getId())) {
                    removeSong = song;
                    break;
                }
            }
            ArrayList<DownloadTask> dbTasks = new ArrayList<DownloadTask>();
            // Not the current task: acts only if the song is queued and the database still lists
            // this id and type among its waiting tasks; otherwise only the broadcast goes out.
            if (removeSong != null) {
                boolean isDownloadTaskExisted = false;
                try {
                    dbTasks = dbHelper.getWaittingDownloadTasks(downloadTask.getId());
                } catch (Exception e) {
                    Log.e(tag, "getWaittingDownloadTasks:" + e.getMessage());
                }
                for (DownloadTask dt : dbTasks) {
                    if (downloadTask.getId().equals(dt.getId())
                            && downloadTask.getType() == dt.getType()) {
                        isDownloadTaskExisted = true;
                        break;
                    }
                }
                if (isDownloadTaskExisted) {
                    suspendDownload();
                    
                    try {
                        notificationManager.cancel(NOTIFICATION_PROGRESS_ID);
                    } catch (Exception e) {
                        Log.e(tag, "notificationManager.cancel:" + e.getMessage());
                    }
                    
                    FileUtil.deleteFile(downloadTask.getPath());
                    FileUtil.deleteFile(downloadTask.getPath() + TEMP_TYPE);
                    downloadTask.setStatus(3);
                    deletedDownloadTasks.add(downloadTask);
                    
                    try {
                        dbHelper.deleteDownloadTask(downloadTask.getId(), downloadTask.getType());
                    } catch (Exception e) {
                        Log.e(tag, "removeDownloadTask:" + e.getMessage());
                    }

                    try {
                        // The song leaves the queue only when this was its last waiting task.
                        if (dbHelper.getWaittingDownloadTasks(downloadTask.getId()).size() <= 0) {
                            queue.remove(removeSong);
                        }
                    } catch (Exception e) {
                        Log.e(tag, "queue poll:" + e.getMessage());
                    }

                    startDownload();

                }
            }
            broadcastDeleteCompleted();
        }
    }

    /**
     * Clears everything: the task in progress first, then every task returned by
     * getAllDownloadTasks(0), then the queue; audio tasks (type 0) set their song's status to 1 as
     * they are deleted.
     */
    private void removeAllDownloadTasks() {
        gaUtil.trackEvent(tag, "removeAllDownloadTasks", "", 0);

        // keep a reference, suspending clears curDownloadTask
        DownloadTask downloadTask = curDownloadTask;
        if (downloadTask != null) {
            suspendDownload();
            
            try {
                notificationManager.cancel(NOTIFICATION_PROGRESS_ID);
            } catch (Exception e) {
                Log.e(tag, "notificationManager.cancel:" + e.getMessage());
            }

            try {
                FileUtil.deleteFile(downloadTask.getPath());
                FileUtil.deleteFile(downloadTask.getPath() + TEMP_TYPE);
                downloadTask.setStatus(3);
                deletedDownloadTasks.add(downloadTask);
            } catch (Exception e) {
                Log.e(tag, "removeDownloadFile:" + e.getMessage());
            }

            try {
                dbHelper.deleteDownloadTask(downloadTask.getId(), downloadTask.getType());
            } catch (Exception e) {
                Log.e(tag, "removeDownloadTask:" + e.getMessage());
            }

            try {
                if (dbHelper.getWaittingDownloadTasks(downloadTask.getId()).size() <= 0) {
                    queue.poll();
                }
            } catch (Exception e) {
                Log.e(tag, "queue poll:" + e.getMessage());
            }
            
            broadcastDeleteCompleted();


        }

        // A database error leaves this list empty, so no further files are deleted, but the
        // waiting rows are still deleted and the queue cleared below.
        ArrayList<DownloadTask> waittingDownloadTasks = new ArrayList<DownloadTask>();
        try {
            waittingDownloadTasks = dbHelper.getAllDownloadTasks(0);
        } catch (Exception e) {
            Log.e(tag, "getAllDownloadTasks:" + e.getMessage());
        }

        for (DownloadTask dt : waittingDownloadTasks) {
            FileUtil.deleteFile(dt.getPath());
            FileUtil.deleteFile(dt.getPath() + TEMP_TYPE);
            dt.setStatus(3);
            deletedDownloadTasks.add(dt);
            if (dt.getType() == 0) {
                try {
                    dbHelper.setStatus(dt.getId(), 1);
                } catch (Exception e) {
                    Log.e(tag, "dbHelper.setStatus:" + e.getMessage());
                }
            }
        }

        try {
            dbHelper.deleteAllWaittingDownloadTasks();
        } catch (Exception e) {
            Log.e(tag, "deleteAllWaittingDownloadTasks:" + e.getMessage());
        }

        queue.clear();

        // With the queue empty, a SUSPENDED service restarts only to let download() post the
        // summary of deleted tasks and set IDLE; from IDLE this does nothing.
        startDownload();
    }

    /**
     * Acts only from INITIALIZED or SUSPENDED, and marks DOWNLOADING before starting a thread so
     * the thread's first isDownloadingState check passes.
     */
    private void startDownload() {
        if (state == STATE_INITIALIZED || state == STATE_SUSPENDED) {
            setState(STATE_DOWNLOADING);
            if (downloadThread == null || !downloadThread.isAlive()) {
                downloadThread = new DownloadThread();
                downloadThread.start();
            }
        }
    }

    /**
     * Only a DOWNLOADING service is suspended. The state change is what stops the thread:
     * writeToFile checks it after every chunk and download() before each task and attempt.
     */
    private void suspendDownload() {
        gaUtil.trackEvent(tag, "suspendDownload", "", 0);
        if (state == STATE_DOWNLOADING) {
            setState(STATE_SUSPENDED);
            notifyDownloadTask();
            // Polls up to 10 times, 300 ms apart, so the caller waits at most about 3 seconds for
            // the thread to clear both current fields; after that it carries on even if the thread
            // has not stopped.
            int sleepCount = 10;
            while (sleepCount > 0) {
                Log.v(tag, "suspend sleepcount:" + sleepCount);
                if (curDownloadSong != null || curDownloadTask != null) {
                    try {
                        Thread.sleep(300);
                    } catch (Exception e) {
                    }
                    sleepCount--;
                } else {
                    break;
                }
            }
            // The progress notification refreshed above is removed once the wait ends.
            try {
                notificationManager.cancel(NOTIFICATION_PROGRESS_ID);
            } catch (Exception e) {
                Log.e(tag, "notificationManager.cancel:" + e.getMessage());
            }
        }
    }

    /**
     * Creates and acquires a new lock only when none is held, so the per-song calls do not stack
     * acquisitions; failures are only logged.
     */
    private void acquireWakeLock() {
        try {
            if (wakeLock == null || !wakeLock.isHeld()) {
                PowerManager pm = (PowerManager) this.getSystemService(Context.POWER_SERVICE);
                wakeLock = pm.newWakeLock(PowerManager.PARTIAL_WAKE_LOCK, getClass().getName());
                wakeLock.acquire();
            }
            Log.v(tag, "acquireWakeLock");
        } catch (Exception e) {
            Log.e(tag, "acquireWakeLock:" + e.getMessage());
        }
    }

    /**
     * Checks isHeld first, so calls on the early-return paths when nothing is held do not throw;
     * failures are only logged.
     */
    private void releaseWakeLock() {
        try {
            if (wakeLock != null && wakeLock.isHeld()) {
                wakeLock.release();
            }
            Log.v(tag, "releaseWakeLock");
        } catch (Exception e) {
            Log.e(tag, "releaseWakeLock:" + e.getMessage());
        }
    }

    /**
     * Besides the CMD_ actions, the two plain-string actions let other parts of the app stop the
     * service or trigger a network check.
     */
    private void registerReceiver() {
        cmdBroadCastReceiver = new CmdBroadCastReceiver();
        IntentFilter filter = new IntentFilter();
        filter.addAction(CMD_ADD_DOWNLOAD_SONG);
        filter.addAction(CMD_REMOVE_DOWNLOAD_SONG);
        filter.addAction(CMD_REMOVE_DOWNLOAD_TASK);
        filter.addAction(CMD_REMOVE_ALL_DOWNLOAD_TASK);
        filter.addAction(CMD_START_DOWNLOAD);
        filter.addAction(CMD_SUSPEND_DOWNLOAD);
        filter.addAction(CMD_START_BROADCAST);
        filter.addAction(CMD_STOP_BROADCAST);
        filter.addAction("finish_action");
        filter.addAction("is_wifi_action");
        // Commands are accepted only from within this app.
        ToolUtil.registerAppReceiver(this, cmdBroadCastReceiver, filter);
    }

    /**
     * Called from onDestroy; an exception, such as for a receiver not registered, is logged.
     */
    private void unregister() {
        try {
            if (cmdBroadCastReceiver != null)
                this.unregisterReceiver(cmdBroadCastReceiver);
        } catch (Exception e) {
            Log.e(tag, "unregister:" + e.getMessage());
        }
    }

    /**
     * Maps each action to a service method; removal and suspend commands block the thread
     * delivering the broadcast while suspendDownload waits.
     */
    public class CmdBroadCastReceiver extends BroadcastReceiver {
        @Override
        public void onReceive(Context context, Intent intent) {
            String action = intent.getAction();
            if (action.equals(CMD_ADD_DOWNLOAD_SONG)) {
                Song song = (Song) intent.getSerializableExtra(PARAM_ADD_DOWNLOAD_SONG);
                int[] types = intent.getIntArrayExtra(PARAM_ADD_DOWNLOAD_TYPES);
                addDownloadSong(song, types);
            } else if (action.equals(CMD_REMOVE_DOWNLOAD_SONG)) {
                String songId = intent.getStringExtra(PARAM_REMOVE_DOWNLOAD_SONG);
                removeDownloadSong(songId);
            } else if (action.equals(CMD_REMOVE_DOWNLOAD_TASK)) {
                DownloadTask downloadTask = intent
                        .getParcelableExtra(PARAM_REMOVE_DOWNLOAD_TASK);
                removeDownloadTask(downloadTask);
            } else if (action.equals(CMD_REMOVE_ALL_DOWNLOAD_TASK)) {
                removeAllDownloadTasks();
            } else if (action.equals(CMD_START_DOWNLOAD)) {
                startDownload();
            } else if (action.equals(CMD_SUSPEND_DOWNLOAD)) {
                suspendDownload();
            } else if (action.equals(CMD_START_BROADCAST)) {
                isBraodcast = true;
                broadcastState();
                broadcastCurDownloadTask();
                broadcastCurTotalSize();
                broadcastCurPos();
            } else if (action.equals(CMD_STOP_BROADCAST)) {
                isBraodcast = false;
            } else if ("finish_action".equals(action)) {
                try {
                    suspendDownload();
                    stopSelf();
                } catch (Exception e) {
                    Log.e(tag, "stopSelf:" + e.getMessage());
                }
            } else if ("is_wifi_action".equals(action)) {
                NetworkStateController controller = NetworkStateController.getInstance(getApplicationContext());
                if (!controller.isWifi()) {
                    suspendDownload();
                }
            }

        }
    }

    /**
     * Each start runs download(), which handles one song and calls itself for the next until the
     * queue is empty or the state leaves DOWNLOADING.
     */
    private class DownloadThread extends Thread {
        @Override
        public void run() {
            download();
        }
    }

    /**
     * Processes the queue head: refresh the song, download each waiting task with up to 3
     * attempts, set the song status, poll it, then recurse while still DOWNLOADING. Every early
     * return clears curDownloadSong and curDownloadTask and releases the wake lock, which is what
     * suspendDownload waits for; the song then stays at the head for the next start.
     */
    private void download() {
        if (queue.isEmpty()) {
            // The summary is posted only if this run touched a task; an empty queue with nothing
            // recorded just sets IDLE.
            if(completedDownloadTasks.size() > 0 || failedDownloadTasks.size() > 0 || deletedDownloadTasks.size() > 0) {
                notifyDownloadCompleted();
                broadcastAllCompleted();
                completedDownloadTasks.clear();
                failedDownloadTasks.clear();
                deletedDownloadTasks.clear();
            }
            setState(STATE_IDLE);
            return;
        }
        acquireWakeLock();
        
        try {
            notificationManager.cancel(NOTIFICATION_COMPLETED_ID);
        } catch (Exception e) {
            Log.e(tag, "notificationManager.cancel:" + e.getMessage());
        }
        
        // peek, not poll: the song stays queued until its tasks end, so a suspend leaves it first
        // in line.
        curDownloadSong = queue.peek();
        // Replaces the queued copy with the object resetSongPath returns, whose URLs
        // resetDownloadtaskUrl later copies into the tasks; a null result drops the song from the
        // queue and moves on.
        curDownloadSong = resetSongPath(curDownloadSong);
        if (curDownloadSong != null) {

            // Song status 2 while its files download; it becomes 0 or 1 when its tasks end.
            setStatus(2);

            broadcastCurSong();

            ArrayList<DownloadTask> downloadTasks = new ArrayList<DownloadTask>();

            try {
                // Only waiting tasks are fetched; a lookup error leaves the list empty, so the
                // song is marked finished with no downloads.
                downloadTasks = dbHelper.getWaittingDownloadTasks(curDownloadSong.getId());
            } catch (Exception e) {
                Log.e(tag, "getDownloadTasks:" + e.getMessage());
            }
            Log.v(tag, "downloadTasks.size():" + downloadTasks.size());
            // The loop takes index 0 each time, and every outcome except a suspend removes it:
            // completed, already present, or out of attempts.
            while (downloadTasks.size() > 0) {
                curDownloadTask = downloadTasks.get(0);
                gaUtil.trackEvent(tag, "downloadTask:" + curDownloadTask.getType(), "", 0);
                Log.v(tag, "curDownloadTask id:" + curDownloadTask.getId());
                if (curDownloadTask != null) {
                    Log.v(tag, "curDownloadTask type:" + curDownloadTask.getType());
                    // Checked before each task so a suspend between tasks stops here, leaving this
                    // task untouched in the database.
                    if (isDownloadingState()) {
                        setCurDownloadTaskStatus(1);
                        broadcastCurDownloadTask();
                    } else {
                        curDownloadSong = null;
                        curDownloadTask = null;
                        releaseWakeLock();
                        return;
                    }

                    // Syncs the task URL with the refreshed song URL for its type before any
                    // request is made.
                    resetDownloadtaskUrl();

                    // Any size other than -1 is treated as an existing final file, so the task
                    // counts as done without a request and is not added to completedDownloadTasks.
                    curPosition = FileUtil.getFileSize(curDownloadTask.getPath());
                    if (curPosition == -1) {
                        // Three attempts per task; each attempt resumes from whatever the .dl file
                        // already holds, so bytes from a failed attempt are kept.
                        int attemptsLeft = 3;
                        while (attemptsLeft > 0) {

                            if (isDownloadingState()) {
                                String tmpfilePath = curDownloadTask.getPath() + TEMP_TYPE;
                                // A .dl file of 200000 bytes makes the request start at offset
                                // 200000; a -1 size, with no .dl file, starts at 0.
                                curPosition = FileUtil.getFileSize(tmpfilePath);
                                if (curPosition == -1) {
                                    curPosition = 0;
                                }

                                String url = curDownloadTask.getUrl();
                                // With no URL there is nothing to retry: attemptsLeft 0 sends the
                                // task straight to the failure branch below, which overwrites this
                                // status 0 with 4.
                                if (TextUtils.isEmpty(url)) {
                                    attemptsLeft = 0;
                                    setCurDownloadTaskStatus(0);
                                    break;
                                }
                                Log.v(tag, "url:" + url);

                                InputStream inputStream = null;
                                // getHttpURLConn receives the resume offset; totalSize adds the
                                // reported length of the remaining body, e.g. 200000 + 800000 =
                                // 1000000, and if the length is reported as -1 totalSize becomes
                                // the offset minus one.
                                HttpURLConnection conn = NetWorkUtil.getHttpURLConn(url, curPosition);
                                totalSize = curPosition + conn.getContentLength();

                                broadcastCurTotalSize();
                                
                                notifyDownloadTask();

                                try {
                                    // A failed connect leaves inputStream null, which falls
                                    // through to attemptsLeft-- and the next attempt.
                                    inputStream = conn.getInputStream();
                                } catch (Exception e) {
                                    Log.e(tag, "getInputStream:" + e.getMessage());
                                }

                                if (inputStream != null) {
                                    Log.v(tag, "before writeToFile");
                                    int result = writeToFile(tmpfilePath, inputStream, curPosition);
                                    Log.v(tag, "writeToFile result:" + result);
                                    // Only a complete write promotes the .dl file to the final
                                    // path, records the task as completed and points the song's
                                    // URL for this type at the local file.
                                    if (result == WRITE_COMPLETED) {
                                        FileUtil.renameFile(tmpfilePath, curDownloadTask.getPath());
                                        downloadTasks.remove(0);
                                        setCurDownloadTaskStatus(2);
                                        completedDownloadTasks.add(curDownloadTask);

                                        resetSongUrl();
                                        broadcastCompletedDownloadTask();
                                        break;
                                    } else if (result == WRITE_SUSPEND) {
                                        setCurDownloadTaskStatus(0);
                                        curDownloadSong = null;
                                        curDownloadTask = null;
                                        releaseWakeLock();
                                        return;
                                    }
                                }
                                // WRITE_FAILED and a missing stream each use up one attempt.
                                attemptsLeft--;
                            } else {
                                curDownloadSong = null;
                                curDownloadTask = null;
                                releaseWakeLock();
                                return;
                            }
                            Log.v(tag, "attemptsLeft:" + attemptsLeft);
                        }
                        // Out of attempts: the task is dropped from this run's list, marked 4 and
                        // listed as failed; its .dl file is left in place.
                        if (attemptsLeft <= 0) {
                            if (downloadTasks != null && downloadTasks.size() > 0)
                                downloadTasks.remove(0);
                            setCurDownloadTaskStatus(4);
                            failedDownloadTasks.add(curDownloadTask);
                        }
                    } else {
                        // Already present: the song URL for this type is pointed at the existing
                        // local file and the task is marked 2.
                        downloadTasks.remove(0);
                        resetSongUrl();
                        setCurDownloadTaskStatus(2);
                    }
                    curDownloadTask = null;
                }
            }

            
            notificationManager.cancel(NOTIFICATION_PROGRESS_ID);

            // resetSongUrl replaced the audio URL with the local path when the audio task finished
            // or its file already existed, so a URL not starting with http gives status 0 and an
            // http URL gives status 1.
            if (!ToolUtil.isStartWithHttp(curDownloadSong.getMp3Url())) {
                setStatus(0);
            } else {
                setStatus(1);
            }
            broadcastCompletedSong();

            curDownloadSong = null;
            // Only now does the song leave the queue, after each of its tasks completed, was
            // already present or failed.
            queue.poll();

            releaseWakeLock();

            // Recursion continues only while DOWNLOADING; a suspend arriving after a song's last
            // task stops here with that song already removed from the queue.
            if (isDownloadingState()) {
                download();
            }
            
        } else {
            // A song whose refreshed info is null is dropped without touching its tasks, and the
            // next song is tried.
            queue.poll();
            download();
        }
    }

    /**
     * Writes the stream into filePath starting at offset and returns COMPLETED when the stream
     * ends, SUSPEND when the state leaves DOWNLOADING, and FAILED on any exception; the file and
     * the stream are closed before returning.
     */
    public int writeToFile(String filePath, InputStream data, long offset) {
        int result = WRITE_FAILED;
        RandomAccessFile raf = null;
        try {
            int eachDownSize = 0;

            // A rejected path throws so it ends in the FAILED result, like any other write error.
            if (!isInRootPath(filePath)) {
                throw new IOException("path outside download folder: " + filePath);
            }

            // Parent directory of the file, created with any missing ancestors before the file
            // itself.
            String dir = filePath.substring(0, filePath.lastIndexOf('/'));
            File dirFile = new File(dir);
            if (!dirFile.exists()) {
                boolean succ = dirFile.mkdirs();
                Log.v(tag, "create dir:" + succ);
            }

            File file = new File(filePath);
            if (!file.exists()) {
                file.createNewFile();
            }
            raf = new RandomAccessFile(file, "rw");
            // Seeking to offset makes the write continue after the existing partial bytes instead
            // of overwriting them; offset is the .dl size download() measured.
            raf.seek(offset);
            byte[] buffer = new byte[1024];
            int nRead;
            while ((nRead = data.read(buffer, 0, buffer.length)) > 0) {
                eachDownSize += nRead;
                curPosition += nRead;
                // Every 51200 bytes the loop sleeps 300 ms and pushes progress, so progress goes
                // out about once per 50 KB and the write rate stays below roughly 51200 / 0.3 ≈
                // 170000 bytes per second.
                if (eachDownSize >= EVERY_NOTIFY_SIZE) {
                    eachDownSize = 0;
                    try {
                        Thread.sleep(300);
                    } catch (Exception e) {
                    }

                    broadcastCurPos();
                    notifyDownloadTask();
                }
                // The chunk is written before the state check, so bytes already read are kept in
                // the .dl file when a suspend breaks the loop.
                raf.write(buffer, 0, nRead);
                if (!isDownloadingState()) {
                	result = WRITE_SUSPEND;
                    break;
                }
            }

            // read returns -1 at end of stream; after a suspend break nRead is still positive, so
            // the SUSPEND result stands.
            if (nRead <= 0) {
                result = WRITE_COMPLETED;
            } 
            broadcastCurPos();
            notifyDownloadTask();
        }catch (Exception e) {
            Log.e(tag, "writeToFile:" + e.getMessage());
            result = WRITE_FAILED;
        } finally {
            try {
                if (raf != null)
                    raf.close();
                data.close();
            } catch (IOException e) {
                Log.e(tag, "appendToFile:" + e.getMessage());
            }
        }
        return result;
    }

    /**
     * After a task finishes, points the matching song field at the local file and saves it through
     * dbHelper.resetSongUrl; download() later reads the audio field to choose the song's final
     * status.
     */
    public void resetSongUrl() {
        switch (curDownloadTask.getType()) {
            case 1:
                curDownloadSong.setLyricUrl(curDownloadTask.getPath());
                break;
            case 0:
                curDownloadSong.setMp3Url(curDownloadTask.getPath());
                break;
            case 2:
                curDownloadSong.setAlbumThumbnail(curDownloadTask.getPath());
                break;
        }

        try {
            dbHelper.resetSongUrl(curDownloadTask.getId(), curDownloadTask.getPath(),
                    curDownloadTask.getType());
        } catch (Exception e) {
            Log.e(tag, "resetSongUrl:" + e.getMessage());
        }
    }

    /**
     * Writes the song-level status for the current song; without a current song the
     * NullPointerException is caught and logged.
     */
    public void setStatus(int status) {
        try {
            dbHelper.setStatus(curDownloadSong.getId(), status);
        } catch (Exception e) {
            Log.e(tag, "setStatus:" + e.getMessage());
        }
    }

    /**
     * Keeps the in-memory task and its database row in step; does nothing when no task is current.
     */
    public void setCurDownloadTaskStatus(int status) {
        if (curDownloadTask != null) {
            try {
                curDownloadTask.setStatus(status);
                dbHelper.updateDownloadTaskStatus(curDownloadTask.getId(),
                        curDownloadTask.getType(), status);
            } catch (Exception e) {
                Log.e(tag, "setCurDownloadTaskStatus:" + e.getMessage());
            }
        }
    }

    /**
     * Copies the current song's URL for the task's type into the task when the task URL is empty
     * or differs, and persists it, so downloads use the URL from resetSongPath rather than the one
     * stored when the task was added.
     */
    private void resetDownloadtaskUrl() {
        if (curDownloadSong == null) {
            return;
        }
        if (curDownloadTask == null) {
            return;
        }
        try {
            switch (curDownloadTask.getType()) {
                case 1:
                    if (TextUtils.isEmpty(curDownloadTask.getUrl())
                            || !curDownloadTask.getUrl().equals(curDownloadSong.getLyricUrl())) {
                        curDownloadTask.setUrl(curDownloadSong.getLyricUrl());
                        dbHelper.updateDownloadTaskUrl(curDownloadTask.getId(),
                                curDownloadTask.getType(), curDownloadTask.getUrl());
                    }
                    break;
                case 0:
                    if (TextUtils.isEmpty(curDownloadTask.getUrl())
                            || !curDownloadTask.getUrl().equals(curDownloadSong.getMp3Url())) {
                        curDownloadTask.setUrl(curDownloadSong.getMp3Url());
                        dbHelper.updateDownloadTaskUrl(curDownloadTask.getId(),
                                curDownloadTask.getType(), curDownloadTask.getUrl());
                    }
                    break;
                case 2:
                    if (TextUtils.isEmpty(curDownloadTask.getUrl())
                            || !curDownloadTask.getUrl().equals(curDownloadSong.getAlbumThumbnail())) {
                        curDownloadTask.setUrl(curDownloadSong.getAlbumThumbnail());
                        dbHelper.updateDownloadTaskUrl(curDownloadTask.getId(),
                                curDownloadTask.getType(), curDownloadTask.getUrl());
                    }
                    break;
            }
        } catch (Exception e) {
            Log.e(tag, "resetDowntaskUrl:" + curDownloadTask.getId());
        }
    }

    /**
     * Gets song info through NetworkSongsUtil.getSongInfo and stores it with addSongDetail; the
     * returned object, possibly null, becomes curDownloadSong in download().
     */
    public Song resetSongPath(Song song) {
        Song downloadSong = NetworkSongsUtil.getSongInfo(song);
        try {
            dbHelper.addSongDetail(downloadSong);
        } catch (Exception e) {
            Log.e(tag, "resetSongPath:" + e.getMessage());
        }
        return downloadSong;
    }

    private boolean isDownloadingState() {
        return state == STATE_DOWNLOADING;
    }

    /**
     * Compares canonical paths, so ".." segments are resolved before the prefix check. The
     * separator appended to the base stops a sibling directory that merely starts with the same
     * name, such as "/sdcard/7gplayerx/a.mp3", from passing. A null path or an IOException counts
     * as outside.
     */
    private static boolean isInRootPath(String path) {
        if (path == null) {
            return false;
        }
        try {
            String base = new File(ROOT_PATH).getCanonicalPath() + File.separator;
            return new File(path).getCanonicalPath().startsWith(base);
        } catch (IOException e) {
            return false;
        }
    }
    
    /**
     * Builds the run summary: the click intent opens DownloadCompletedPanel with the three task
     * arrays, and the text shows total, completed, failed and deleted counts, e.g. 3 completed, 1
     * failed and 2 deleted give a total of 6.
     */
    private void notifyDownloadCompleted() {
        Notification notification = new Notification(R.drawable.icon,
                getString(R.string.dcn_n_completed_title),  System.currentTimeMillis());
        notification.contentView = new RemoteViews(this.getApplication().getPackageName(), R.layout.download_completed_notification);
        notification.contentView.setImageViewResource(R.id.dcn_completed_icon, R.drawable.icon);
        notification.contentView.setTextViewText(R.id.dcn_tv_completed_msg, getString(R.string.dcn_tv_completed_msg));
        // on click, open DownloadCompletedPanel
        Intent intent = new Intent(this, DownloadCompletedPanel.class);

        Bundle bundle = new Bundle();
        int total = completedDownloadTasks.size() + failedDownloadTasks.size() + deletedDownloadTasks.size();

        DownloadTask[] completeds = new DownloadTask[completedDownloadTasks.size()];
        for(int i=0; i<completedDownloadTasks.size(); i++) {
            completeds[i] = completedDownloadTasks.get(i);
        }
        bundle.putParcelableArray(PARAM_COMPLETED_DOWNLOAD_TASKS, completeds);
        DownloadTask[] faileds = new DownloadTask[failedDownloadTasks.size()];
        for(int i=0; i<failedDownloadTasks.size(); i++) {
            faileds[i] = failedDownloadTasks.get(i);
        }
        bundle.putParcelableArray(PARAM_FAILED_DOWNLOAD_TASKS, faileds);
        intent.putExtras(bundle);
        DownloadTask[] deletes = new DownloadTask[deletedDownloadTasks.size()];
        for(int i=0; i<deletedDownloadTasks.size(); i++) {
            deletes[i] = deletedDownloadTasks.get(i);
        }
        bundle.putParcelableArray(PARAM_DELETED_DOWNLOAD_TASKS, deletes);
        // The bundle is copied into the intent again after the deleted array is added, so all
        // three arrays travel with the click.
        intent.putExtras(bundle);

        // FLAG_UPDATE_CURRENT replaces the extras of an existing matching pending intent, so the
        // panel receives this run's lists rather than an earlier run's.
        PendingIntent pendingIntent = PendingIntent.getActivity(this, 0, intent,
                PendingIntent.FLAG_UPDATE_CURRENT);
        notification.contentIntent = pendingIntent;

        // make the label
        int totalCompleted = completedDownloadTasks.size();
        int totalFailed = failedDownloadTasks.size();
        int totalDeleted = deletedDownloadTasks.size();
        String details = String.format(getString(R.string.dcn_tv_completed_details), total, totalCompleted, totalFailed, totalDeleted);
        notification.contentView.setTextViewText(R.id.dcn_tv_completed_details, details);
        
        // Cancel then notify on the same ID, so only the newest summary remains.
        try {
            notificationManager.cancel(NOTIFICATION_COMPLETED_ID);
        } catch (Exception e) {
            Log.e(tag, "notificationManager.cancel:" + e.getMessage());
        }
        
        // sent the all completed notification
        notificationManager.notify(NOTIFICATION_COMPLETED_ID, notification);
    }
    
    /**
     * Rebuilds the ongoing progress notification from curDownloadTask, curPosition and totalSize;
     * called on connect, every 50 KB, at the end of each write and when suspending.
     */
    private void notifyDownloadTask() {
        Notification notification = new Notification(R.drawable.com_download_icon,
                getString(R.string.dpn_n_completed_title),  System.currentTimeMillis());
        notification.flags |= Notification.FLAG_ONGOING_EVENT;
        notification.contentView = new RemoteViews(this.getApplication().getPackageName(), R.layout.download_progress_notification);
        notification.contentView.setImageViewResource(R.id.dpn_download_icon, R.drawable.com_download_icon);
        // The name is the part of the task path after the last '/'; with no current task the
        // exception is swallowed and the name stays empty.
        String name = "";
        try {
            String path = curDownloadTask.getPath();
            name += path.substring(path.lastIndexOf("/") + 1);
        } catch (Exception e) {
            
        }
        name = String.format(getString(R.string.dpn_tv_download_name), name);
        
        notification.contentView.setTextViewText(R.id.dpn_tv_download_name, name);
        
        // Percent of totalSize, e.g. 250000 of 1000000 bytes gives 25; a zero or negative size or
        // position shows 0 instead of dividing by zero.
        int progress = (int) (totalSize > 0 && curPosition > 0 ? curPosition * 100 / totalSize: 0);
        notification.contentView.setProgressBar(R.id.dpn_pb_download_progress, 100, progress, false);
        
        String progressText = String.format(getString(R.string.dpn_tv_download_progress), curPosition, totalSize, progress + "%");
        
        notification.contentView.setTextViewText(R.id.dpn_tv_download_progress, progressText);
        
        // Tapping the notification sends the SRV_CURRENT_DOWNLOAD_DETAILS broadcast rather than
        // opening a screen.
        Intent intent = new Intent(SRV_CURRENT_DOWNLOAD_DETAILS);
        PendingIntent pIntent = PendingIntent.getBroadcast(this, 0, intent, 0);
        notification.contentIntent = pIntent;
        
        notificationManager.notify(NOTIFICATION_PROGRESS_ID, notification);
    }
    

}
