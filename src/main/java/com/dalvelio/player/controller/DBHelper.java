/*
 * Stores the player's songs, per-song play state, ordered playing list, categories and download
 * tasks in one SQLite database behind a single shared instance. getInstance creates that instance
 * and calls open, which builds the nested SQLiteOpenHelper and keeps one writable handle in a
 * static field that all data methods use. Queries join tables on song id and copy rows into model
 * objects by fixed column positions, which follow the table layouts in onCreate. Random picks and
 * the playing list choose their rows from the Wi-Fi and storage-mounted state. Playing-list moves
 * shift neighbouring listIndex values before setting the moved song's own index.
 */
package com.dalvelio.player.controller;

import android.content.ContentValues;
import android.content.Context;
import android.database.Cursor;
import android.database.sqlite.SQLiteDatabase;
import android.database.sqlite.SQLiteException;
import android.database.sqlite.SQLiteOpenHelper;
import android.os.Handler;
import android.os.Looper;
import android.text.TextUtils;
import android.util.Log;
import android.widget.Toast;

import com.dalvelio.player.R;
import com.dalvelio.player.model.CategoryDetailItem;
import com.dalvelio.player.model.Page;
import com.dalvelio.player.model.PlayingListItem;
import com.dalvelio.player.model.StatisticItem;
import com.dalvelio.player.model.po.Category;
import com.dalvelio.player.model.po.DownloadTask;
import com.dalvelio.player.model.po.PlayingItem;
import com.dalvelio.player.model.po.Song;
import com.dalvelio.player.model.po.SongState;
import com.dalvelio.player.utils.ToastUtil;

import java.util.ArrayList;

/**
 * All state is held in static fields, so every DBHelper reference works on the same database
 * handle. The constructor only records the context.
 */
public final class DBHelper {
    /**
     * Declared volatile so that the double-checked creation in getInstance hands other threads a
     * fully built instance.
     */
    private volatile static DBHelper instance = null;
    private static String TAG = "DBHelper";

    /**
     * Name and version are passed to SQLiteOpenHelper. Raising DB_VERSION makes the helper call
     * onUpgrade on the next open.
     */
    private static String DB_NAME = "QYPlayer.db";
    private static int DB_VERSION = 1;

    /**
     * The context from the first getInstance call is kept. It is used to open the database, to
     * read network and storage state, and to show toasts.
     */
    private static Context context = null;
    /**
     * The one handle that every query and update goes through. Only open assigns it.
     */
    private static SQLiteDatabase sqliteDatabase = null;
    private static DatabaseHelper databaseHelper = null;

    private DBHelper(Context context) {
        DBHelper.context = context;
    }

    /**
     * Double-checked locking. The outer null test skips the lock once the instance exists. The
     * inner test stops two threads that both saw null from building two instances and opening the
     * database twice. Later calls ignore their context argument.
     */
    public static DBHelper getInstance(Context context) {
        if (instance == null) {
            synchronized (DBHelper.class) {
                if (instance == null) {
                    instance = new DBHelper(context);
                    // open runs inside the lock, so no caller receives the instance before the
                    // handle is set.
                    open();
                }
            }
        }
        return instance;
    }

    /**
     * getWritableDatabase creates the file and runs DatabaseHelper.onCreate on first use. A
     * failure reaches getInstance's caller as an SQLiteException.
     */
    public static void open() throws SQLiteException {
        databaseHelper = new DatabaseHelper(context);
        sqliteDatabase = databaseHelper.getWritableDatabase();
    }

    /**
     * Closes the helper and, with it, the handle held in sqliteDatabase. The instance field stays
     * set, so a later getInstance returns it without calling open.
     */
    public void close() {
        databaseHelper.close();
    }

    /**
     * Returns -2 when a row with this id already exists, and leaves that row untouched. Otherwise
     * it returns the insert's row id cast to int, or -1 when the insert fails.
     */
    public int addSongDetail(Song song) throws Exception {
        int result = -1;
        String[] selectionArgs = new String[]{song.getId()};
        // Only whether a row exists matters here. The full row is fetched but never read.
        Cursor cursor = sqliteDatabase.query("t_song_details", null, "id=?", selectionArgs, null,
                null, null);
        if (cursor.moveToNext()) {
            // 列表中已存在此首歌曲
            result = -2;
        } else {
            ContentValues cvSong = new ContentValues();
            cvSong.put("id", song.getId());
            cvSong.put("name", song.getName());
            cvSong.put("author", song.getAuthor());
            cvSong.put("mp3Url", song.getMp3Url());
            cvSong.put("lyricUrl", song.getLyricUrl());
            cvSong.put("albumThumbnail", song.getAlbumThumbnail());
            cvSong.put("label", song.getLabel());
            cvSong.put("genre", song.getGenre());
            // The second argument is the null-column hack. It names id as the column SQLite may
            // set to NULL if the values were ever empty.
            result = (int) sqliteDatabase.insert("t_song_details", "id", cvSong);
            if (result < 0) {
                Log.v(TAG, "AddSongDetail:SongId" + song.getId() + " failed");
            }
        }
        cursor.close();
        return result;
    }

    /**
     * Picks one song that is not yet in t_playing_list. The SQL ORDER BY RANDOM() LIMIT 1 is
     * passed through the orderBy argument. The pool depends on connectivity. With Wi-Fi and
     * mounted storage it searches every song. With mounted storage but no Wi-Fi it takes only
     * songs whose state status is 0. With Wi-Fi but no mounted storage it takes only status 1.
     * With neither, no query runs, the result is null and the toast appears.
     */
    public Song getRandomSong() throws Exception {
        Song song = null;
        String[] selectionArgs;
        String[] columns;
        Cursor cursor = null;
        if (NetworkStateController.getInstance(context).isWifi()
                && ExternalStorageStateController.getInstance(context).isMediaMounted()) {
            // 全歌库
            cursor = sqliteDatabase
                    .query("t_song_details", null,
                            "id not in (select distinct songId from t_playing_list)", null, null,
                            null, "RANDOM() LIMIT 1");
        } else if (!NetworkStateController.getInstance(context).isWifi()
                && ExternalStorageStateController.getInstance(context).isMediaMounted()) {
            // 本地歌库
            selectionArgs = new String[]{String.valueOf(0)};
            // tsd.* limits the result to the eight song columns, so the reads below see the same
            // positions as in the unjoined query.
            columns = new String[]{"tsd.*"};
            cursor = sqliteDatabase
                    .query("t_song_details tsd,t_song_state tss",
                            columns,
                            "tsd.id not in (select distinct songId from t_playing_list) and tsd.id=tss.songId and tss.status=?",
                            selectionArgs, null, null, "RANDOM() LIMIT 1");
        } else if (NetworkStateController.getInstance(context).isWifi()
                && !ExternalStorageStateController.getInstance(context).isMediaMounted()) {
            // 在线歌库（SD卡不可用）
            selectionArgs = new String[]{String.valueOf(1)};
            columns = new String[]{"tsd.*"};
            cursor = sqliteDatabase
                    .query("t_song_details tsd,t_song_state tss",
                            columns,
                            "tsd.id not in (select distinct songId from t_playing_list) and tsd.id=tss.songId and tss.status=?",
                            selectionArgs, null, null, "RANDOM() LIMIT 1");
        }

        // Indices 0 to 7 follow the t_song_details column order in onCreate: id, name, author,
        // mp3Url, lyricUrl, albumThumbnail, label, genre.
        if (cursor != null && cursor.moveToNext()) {
            song = new Song();
            song.setId(cursor.getString(0));
            song.setName(cursor.getString(1));
            song.setAuthor(cursor.getString(2));
            song.setMp3Url(cursor.getString(3));
            song.setLyricUrl(cursor.getString(4));
            song.setAlbumThumbnail(cursor.getString(5));
            song.setLabel(cursor.getString(6));
            song.setGenre(cursor.getString(7));
        }
        if (cursor != null)
            cursor.close();
        // Covers both an empty pool and the case where no branch matched and no query ran.
        if (song == null) {
            toastOnMainThread(context.getString(R.string.plc_w_get_ramdon_song_null));
        }
        return song;
    }
    /**
     * Uses the same pool choice as getRandomSong, but with LIMIT req, so up to req distinct songs
     * come back. req is an int, so joining it into the SQL text adds only digits. The returned
     * list is never null and may hold fewer than req songs.
     */
    public ArrayList<Song> getRandomSongs(int req) throws Exception {
        ArrayList<Song> list = new ArrayList<Song>();
        String[] selectionArgs;
        String[] columns;
        Cursor cursor = null;
        if (NetworkStateController.getInstance(context).isWifi()
                && ExternalStorageStateController.getInstance(context).isMediaMounted()) {
            // 全歌库
            cursor = sqliteDatabase
                    .query("t_song_details", null,
                            "id not in (select distinct songId from t_playing_list)", null, null,
                            null, "RANDOM() LIMIT "+req);
        } else if (!NetworkStateController.getInstance(context).isWifi()
                && ExternalStorageStateController.getInstance(context).isMediaMounted()) {
            // 本地歌库
            selectionArgs = new String[]{String.valueOf(0)};
            columns = new String[]{"tsd.*"};
            cursor = sqliteDatabase
                    .query("t_song_details tsd,t_song_state tss",
                            columns,
                            "tsd.id not in (select distinct songId from t_playing_list) and tsd.id=tss.songId and tss.status=?",
                            selectionArgs, null, null, "RANDOM() LIMIT "+req);
        } else if (NetworkStateController.getInstance(context).isWifi()
                && !ExternalStorageStateController.getInstance(context).isMediaMounted()) {
            // 在线歌库（SD卡不可用）
            selectionArgs = new String[]{String.valueOf(1)};
            columns = new String[]{"tsd.*"};
            cursor = sqliteDatabase
                    .query("t_song_details tsd,t_song_state tss",
                            columns,
                            "tsd.id not in (select distinct songId from t_playing_list) and tsd.id=tss.songId and tss.status=?",
                            selectionArgs, null, null, "RANDOM() LIMIT "+req);
        }

        while (cursor != null && cursor.moveToNext()) {
            Song song = new Song();
            song.setId(cursor.getString(0));
            song.setName(cursor.getString(1));
            song.setAuthor(cursor.getString(2));
            song.setMp3Url(cursor.getString(3));
            song.setLyricUrl(cursor.getString(4));
            song.setAlbumThumbnail(cursor.getString(5));
            song.setLabel(cursor.getString(6));
            song.setGenre(cursor.getString(7));
            list.add(song);
        }
        if (cursor != null)
            cursor.close();
        if (list == null || list.size() == 0) {
            toastOnMainThread(context.getString(R.string.plc_w_get_ramdon_song_null));
        } else if (list.size() < req) {
            String text = String.format(context.getString(R.string.plc_w_get_ramdon_songs_not_enough), req, list.size());
            toastOnMainThread(text);
        }
        return list;
    }

    /**
     * Random songs are also asked for on worker threads, so the toast is shown on the main thread.
     */
    private void toastOnMainThread(final String text) {
        // Posting to a Handler on the main looper works from any calling thread. The toast appears
        // after this method has already returned.
        new Handler(Looper.getMainLooper()).post(new Runnable() {
            @Override
            public void run() {
                ToastUtil.makeText(context, text, Toast.LENGTH_LONG).show();
            }
        });
    }

    /**
     * Removes only the t_song_details row. The song's state, playing-list and category rows are
     * left as they are. Returns the number of rows deleted.
     */
    public int deleteSongDetail(String songId) {
        String[] whereArgs = new String[]{songId};
        return sqliteDatabase.delete("t_song_details", "id=?", whereArgs);
    }

    // 获取所有歌曲信息
    public ArrayList<Song> getAllSongsDetails() throws Exception {
        // Holds every song in table order. The list is empty when the table is empty.
        ArrayList<Song> list = new ArrayList<Song>();
        Cursor cursor = sqliteDatabase.query("t_song_details", null, null, null, null, null,
                null);
        while (cursor.moveToNext()) {
            Song song = new Song();
            song.setId(cursor.getString(0));
            song.setName(cursor.getString(1));
            song.setAuthor(cursor.getString(2));
            song.setMp3Url(cursor.getString(3));
            song.setLyricUrl(cursor.getString(4));
            song.setAlbumThumbnail(cursor.getString(5));
            song.setLabel(cursor.getString(6));
            song.setGenre(cursor.getString(7));
            list.add(song);
        }
        cursor.close();
        return list;
    }

    // 获取指定状态的歌曲
    public ArrayList<Song> getSongsDetails(int status) throws Exception {
        ArrayList<Song> list = new ArrayList<Song>();
        String[] selectionArgs = new String[]{String.valueOf(status)};
        String[] columns = new String[]{"tsd.*"};
        // Inner join with t_song_state, so songs without a state row never appear, whatever status
        // is requested.
        Cursor cursor = sqliteDatabase
                .query("t_song_details tsd, t_song_state tss", columns,
                        "tsd.id=tss.songId and tss.status=?", selectionArgs, null, null, null);
        while (cursor.moveToNext()) {
            Song song = new Song();
            song.setId(cursor.getString(0));
            song.setName(cursor.getString(1));
            song.setAuthor(cursor.getString(2));
            song.setMp3Url(cursor.getString(3));
            song.setLyricUrl(cursor.getString(4));
            song.setAlbumThumbnail(cursor.getString(5));
            song.setLabel(cursor.getString(6));
            song.setGenre(cursor.getString(7));
            list.add(song);
        }
        cursor.close();
        return list;
    }

    // 获取所有歌曲总数
    public int getAllSongsCount() throws Exception {
        // Stays -1 only if the count query yields no row. count(id) skips rows whose id is null.
        int songCount = -1;
        String[] columns = new String[]{"count(id)"};
        Cursor cursor = sqliteDatabase.query("t_song_details", columns, null, null, null, null,
                null);
        if (cursor.moveToNext()) {
            songCount = cursor.getInt(0);
        }
        cursor.close();
        return songCount;
    }

    /**
     * A missing id gives a Song with no fields set rather than null. getSongDetailByMp3Path
     * behaves differently, so callers can't test for null here to detect absence.
     */
    public Song getSongDetails(String id) throws Exception {
        Song song = new Song();
        String[] whereArgs = new String[]{id};
        Cursor cursor = sqliteDatabase.query("t_song_details", null, "id=?", whereArgs, null,
                null, null);
        if (cursor.moveToNext()) {
            song.setId(cursor.getString(0));
            song.setName(cursor.getString(1));
            song.setAuthor(cursor.getString(2));
            song.setMp3Url(cursor.getString(3));
            song.setLyricUrl(cursor.getString(4));
            song.setAlbumThumbnail(cursor.getString(5));
            song.setLabel(cursor.getString(6));
            song.setGenre(cursor.getString(7));
        }
        cursor.close();
        return song;
    }

    /**
     * type chooses which column receives path: 0 for mp3Url, 1 for lyricUrl, 2 for albumThumbnail.
     * Returns the number of rows updated.
     */
    public int resetSongUrl(String id, String path, int type) throws Exception {
        String[] whereArgs = new String[]{id};
        ContentValues cvSong = new ContentValues();
        switch (type) {
            case 0:
                cvSong.put("mp3Url", path);
                break;
            case 1:
                cvSong.put("lyricUrl", path);
                break;
            case 2:
                cvSong.put("albumThumbnail", path);
                break;

            default:
                break;
        }
        return sqliteDatabase.update("t_song_details", cvSong, "id=?", whereArgs);
    }
    /**
     * Exact string match on mp3Url. Returns true when at least one song stores this path.
     */
    public boolean isSongExist(String mp3path) throws Exception {
        boolean result = false;
        String[] selectionArgs = new String[]{mp3path};
        String[] columns = new String[]{"count(*)"};
        Cursor cursor = sqliteDatabase
                .query("t_song_details", columns, "mp3Url=?", selectionArgs, null, null, null);
        if (cursor.moveToNext()) {
            if (cursor.getInt(0) > 0) {
                result = true;
            } else {
                result = false;
            }
        }
        cursor.close();
        return result;
    }
    /**
     * Returns null when no song has this mp3Url. If several songs match, the first row the query
     * yields is used.
     */
    public Song getSongDetailByMp3Path(String mp3path) throws Exception {
        Song song = null;
        String[] selectionArgs = new String[]{mp3path};
        Cursor cursor = sqliteDatabase.query("t_song_details", null, "mp3Url=?", selectionArgs, null,
                null, null);
        if (cursor.moveToNext()) {
            song = new Song();
            song.setId(cursor.getString(0));
            song.setName(cursor.getString(1));
            song.setAuthor(cursor.getString(2));
            song.setMp3Url(cursor.getString(3));
            song.setLyricUrl(cursor.getString(4));
            song.setAlbumThumbnail(cursor.getString(5));
            song.setLabel(cursor.getString(6));
            song.setGenre(cursor.getString(7));
        }
        cursor.close();
        return song;
    }

    /**
     * Same duplicate rule as addSongDetail: -2 if the song already has a state row, otherwise the
     * insert's row id, or -1 when the insert fails.
     */
    public long addSongState(SongState songState) throws Exception {
        long result = -1;
        String[] whereArgs;
        whereArgs = new String[]{songState.getSongId()};
        Cursor cursor = sqliteDatabase.query("t_song_state", null, "songId=?", whereArgs,
                null, null,
                null);
        if (cursor.moveToNext()) {
            // 列表中已存在此首歌曲
            result = -2;
        } else {
            ContentValues cvSongState = new ContentValues();
            cvSongState.put("songId", songState.getSongId());
            cvSongState.put("playCount", songState.getPlayCount());
            cvSongState.put("cutCount", songState.getCutCount());
            cvSongState.put("lastestPlayTime", songState.getLastestPlayTime());
            cvSongState.put("status", songState.getStatus());
            result = sqliteDatabase.insert("t_song_state", "songId",
                    cvSongState);
        }
        cursor.close();
        if (result < 0) {
            Log.v(TAG, "AddSongState:SongId" + songState.getSongId() + " failed");
        }
        return result;
    }

    /**
     * Indices 0 to 4 follow t_song_state: songId, playCount, cutCount, lastestPlayTime, status.
     * Returns null when the song has no state row.
     */
    public SongState getSongState(String songId) throws Exception {
        SongState songState = null;
        String[] whereArgs = new String[]{songId};
        Cursor cursor = sqliteDatabase.query("t_song_state", null, "songId=?", whereArgs,
                null, null, null);
        if (cursor.moveToNext()) {
            songState = new SongState();
            songState.setSongId(cursor.getString(0));
            songState.setPlayCount(cursor.getInt(1));
            songState.setCutCount(cursor.getInt(2));
            songState.setLastestPlayTime(cursor.getLong(3));
            songState.setStatus(cursor.getInt(4));
        }
        cursor.close();
        return songState;
    }

    /**
     * Increments playCount by reading it and then writing it back. Nothing happens if the song has
     * no state row. Values below 1 restart at 1: 0 becomes 1, -3 becomes 1, and 5 becomes 6.
     */
    public void setPlayCount(String songId) throws Exception {
        String[] whereArgs;
        whereArgs = new String[]{songId};
        Cursor cursor = sqliteDatabase.query("t_song_state", null, "songId=?", whereArgs,
                null, null, null);
        if (cursor.moveToNext()) {
            int playCount = cursor.getInt(1);
            if (playCount < 1) {
                playCount = 1;
            } else {
                ++playCount;
            }
            ContentValues cvSongState = new ContentValues();
            cvSongState.put("playCount", playCount);
            int result = sqliteDatabase.update("t_song_state", cvSongState, "songId=?",
                    whereArgs);
            if (result <= 0) {
                Log.v(TAG, "addPlayCount:SongId:" + songId + " failed");
            }
        }
        cursor.close();
    }

    /**
     * A missing row and a negative stored value both read as 0.
     */
    public int getPlayCount(String songId)
            throws Exception {
        int playCount = 0;
        String[] whereArgs = new String[]{songId};
        Cursor cursor = sqliteDatabase.query("t_song_state", null, "songId=?", whereArgs,
                null, null, null);
        if (cursor.moveToNext()) {
            playCount = cursor.getInt(1);
            if (playCount < 0) {
                playCount = 0;
            }
        }
        cursor.close();
        return playCount;
    }

    /**
     * Applies the same rule as setPlayCount to cutCount at index 2: 0 becomes 1 and 7 becomes 8.
     */
    public void setCutCount(String songId) throws Exception {
        String[] whereArgs;
        whereArgs = new String[]{songId};
        Cursor cursor = sqliteDatabase.query("t_song_state", null, "songId=?", whereArgs,
                null, null, null);
        if (cursor.moveToNext()) {
            int cutCount = cursor.getInt(2);
            if (cutCount < 1) {
                cutCount = 1;
            } else {
                ++cutCount;
            }
            ContentValues cvSongState = new ContentValues();
            cvSongState.put("cutCount", cutCount);
            int result = sqliteDatabase.update("t_song_state", cvSongState, "songId=?",
                    whereArgs);
            if (result <= 0) {
                Log.v(TAG, "addCutCount:SongId:" + songId + " failed");
            }
        }
        cursor.close();
    }

    /**
     * A missing row and a negative stored count both give 0.
     */
    public int getCutCount(String songId)
            throws Exception {
        int cutCount = 0;
        String[] whereArgs = new String[]{songId};
        Cursor cursor = sqliteDatabase.query("t_song_state", null, "songId=?", whereArgs,
                null, null, null);
        if (cursor.moveToNext()) {
            cutCount = cursor.getInt(2);
            if (cutCount < 0) {
                cutCount = 0;
            }
        }
        cursor.close();
        return cutCount;
    }

    /**
     * Writes the current wall-clock time in milliseconds without first checking that a state row
     * exists. When no row matches, update returns 0 and only a log line records it.
     */
    public void setLastestPlayTime(String songId)
            throws Exception {
        String[] whereArgs;
        whereArgs = new String[]{songId};

        ContentValues cvSongState = new ContentValues();
        cvSongState.put("lastestPlayTime", System.currentTimeMillis());
        int result = sqliteDatabase.update("t_song_state", cvSongState, "songId=?", whereArgs);
        if (result <= 0) {
            Log.v(TAG, "setLastestPlayTime:SongId:" + songId + " failed");
        }
    }

    /**
     * Returns 0 both for a missing row and for a negative stored time.
     */
    public long getLastestPlayTime(String songId)
            throws Exception {
        long lastestPlayTime = 0;
        String[] whereArgs = new String[]{songId};
        Cursor cursor = sqliteDatabase.query("t_song_state", null, "songId=?", whereArgs,
                null, null, null);
        if (cursor.moveToNext()) {
            lastestPlayTime = cursor.getLong(3);
            if (lastestPlayTime < 0) {
                lastestPlayTime = 0;
            }
        }
        cursor.close();
        return lastestPlayTime;
    }

    /**
     * Updates only after confirming the state row exists. A missing row is therefore skipped
     * without any log line.
     */
    public void setStatus(String songId, int newStatus) throws Exception {
        String[] whereArgs;
        whereArgs = new String[]{songId};
        Cursor cursor = sqliteDatabase.query("t_song_state", null, "songId=?", whereArgs,
                null, null, null);
        if (cursor.moveToNext()) {
            ContentValues cvSongState = new ContentValues();
            cvSongState.put("status", newStatus);
            int result = sqliteDatabase.update("t_song_state", cvSongState, "songId=?",
                    whereArgs);
            if (result <= 0) {
                Log.v(TAG, "setStatus:SongId:" + songId + " failed");
            }
        }
        cursor.close();
    }

    /**
     * Returns 0 when the song has no state row, the same value as a stored status of 0, so callers
     * can't tell the two apart.
     */
    public int getstatus(String songId)
            throws Exception {
        int status = 0;
        String[] whereArgs = new String[]{songId};
        Cursor cursor = sqliteDatabase.query("t_song_state", null, "songId=?", whereArgs,
                null, null, null);
        if (cursor.moveToNext()) {
            status = cursor.getInt(4);
        }
        cursor.close();
        return status;
    }

    /**
     * Returns the number of state rows removed. Song details are kept.
     */
    public int deleteSongState(String songId)
            throws Exception {
        String[] whereArgs = new String[]{songId};
        return sqliteDatabase.delete("t_song_state", "songId=?", whereArgs);
    }

    /**
     * Builds one page of songs ranked by a metric, in descending order. Type 0 ranks by play
     * count, 1 by cut count, 2 by last play time. Only rows where the metric is above 0 are
     * included. totalCount is counted first with the same filter. When it is 0, the page query is
     * skipped and the page carries an empty list. pno is 1-based.
     */
    public Page<StatisticItem> getStatisticItems(int statisticType, int pno, int num)
            throws Exception {
        Page<StatisticItem> page = new Page<StatisticItem>();
        ArrayList<StatisticItem> list = new ArrayList<StatisticItem>();
        int totalCount = 0;
        String[] columns = new String[]{"count(*)"};
        Cursor cTotalCount = null;
        switch (statisticType) {
            case 0:
                cTotalCount = sqliteDatabase
                        .query("t_song_state", columns, "playCount>0", null, null, null, null);
                break;
            case 1:
                cTotalCount = sqliteDatabase
                        .query("t_song_state", columns, "cutCount>0", null, null, null, null);
                break;
            case 2:
                cTotalCount = sqliteDatabase
                        .query("t_song_state", columns, "lastestPlayTime>0", null, null, null,
                                null);
                break;

            default:
                break;
        }
        if (cTotalCount.moveToNext()) {
            totalCount = cTotalCount.getInt(0);
        }
        cTotalCount.close();

        if (totalCount > 0) {
            // Offset and size for LIMIT ?,?. Example: pno 2 with num 20 gives offset 20 and size
            // 20, which is rows 21 to 40 of the ranking.
            String[] limit = new String[]{String.valueOf((pno - 1) * num), String.valueOf(
                    num)};
            Cursor cursor = null;
            switch (statisticType) {
                case 0:
                    cursor = sqliteDatabase
                            .rawQuery("select ts.*,tss.* from t_song_details ts, t_song_state tss where ts.id = tss.songId and tss.playCount>0 order by tss.playCount desc limit ?,?",
                                    limit);
                    break;
                case 1:
                    cursor = sqliteDatabase
                            .rawQuery("select ts.*,tss.* from t_song_details ts, t_song_state tss where ts.id = tss.songId and tss.cutCount>0 order by tss.cutCount desc limit ?,?",
                                    limit);
                    break;
                case 2:
                    cursor = sqliteDatabase
                            .rawQuery("select ts.*,tss.* from t_song_details ts, t_song_state tss where ts.id = tss.songId and tss.lastestPlayTime>0 order by tss.lastestPlayTime desc limit ?,?",
                                    limit);
                    break;

                default:
                    break;
            }
            // ts.* fills indices 0 to 7 and tss.* fills 8 to 12, each in the column order of its
            // table.
            while (cursor.moveToNext()) {
                Song song = new Song();
                song.setId(cursor.getString(0));
                song.setName(cursor.getString(1));
                song.setAuthor(cursor.getString(2));
                song.setMp3Url(cursor.getString(3));
                song.setLyricUrl(cursor.getString(4));
                song.setAlbumThumbnail(cursor.getString(5));
                song.setLabel(cursor.getString(6));
                song.setGenre(cursor.getString(7));
                SongState songState = new SongState();
                songState.setSongId(cursor.getString(8));
                songState.setPlayCount(cursor.getInt(9));
                songState.setCutCount(cursor.getInt(10));
                songState.setLastestPlayTime(cursor.getLong(11));
                songState.setStatus(cursor.getInt(12));
                StatisticItem statisticItem = new StatisticItem(song, songState);
                list.add(statisticItem);
            }
            cursor.close();
        }
        page.setList(list);
        page.setTotalCount(totalCount);
        page.setPno(pno);
        page.setNum(num);
        return page;
    }

    /**
     * Returns the playing list ordered by listIndex, joined with song details and state. The inner
     * join drops entries that lack either. The connectivity rules of getRandomSong choose the
     * rows: all entries with Wi-Fi and mounted storage, status 0 without Wi-Fi, and status 1
     * without storage. When neither is available the list is empty.
     */
    public ArrayList<PlayingListItem> getPlayingList()
            throws Exception {
        ArrayList<PlayingListItem> list = new ArrayList<PlayingListItem>();
        String[] selectionArgs;
        String[] columns;
        Cursor cursor = null;
        if (NetworkStateController.getInstance(context).isWifi()
                && ExternalStorageStateController.getInstance(context).isMediaMounted()) {
            // 全歌库
            columns = new String[]{"ts.*", "tp.*", "tss.*"};
            cursor = sqliteDatabase.query("t_playing_list tp,t_song_details ts,t_song_state tss",
                    columns,
                    "tp.songId = ts.id and tp.songId = tss.songId", null, null, null,
                    "tp.listIndex");
        } else if (!NetworkStateController.getInstance(context).isWifi()
                && ExternalStorageStateController.getInstance(context).isMediaMounted()) {
            // 本地歌库
            columns = new String[]{"ts.*", "tp.*", "tss.*"};
            selectionArgs = new String[]{String.valueOf(0)};
            cursor = sqliteDatabase.query("t_playing_list tp,t_song_details ts,t_song_state tss",
                    columns,
                    "tp.songId = ts.id and tp.songId = tss.songId and tss.status=?",
                    selectionArgs, null, null, "tp.listIndex");
        } else if (NetworkStateController.getInstance(context).isWifi()
                && !ExternalStorageStateController.getInstance(context).isMediaMounted()) {
            // 在线歌库
            columns = new String[]{"ts.*", "tp.*", "tss.*"};
            selectionArgs = new String[]{String.valueOf(1)};
            cursor = sqliteDatabase.query("t_playing_list tp,t_song_details ts,t_song_state tss",
                    columns,
                    "tp.songId = ts.id and tp.songId = tss.songId and tss.status=?",
                    selectionArgs, null, null, "tp.listIndex");
        }
        // Columns arrive in the requested order: ts.* at 0 to 7, tp.* (listIndex, songId,
        // lockState) at 8 to 10, and tss.* at 11 to 15.
        while (cursor != null && cursor.moveToNext()) {
            Song song = new Song();
            song.setId(cursor.getString(0));
            song.setName(cursor.getString(1));
            song.setAuthor(cursor.getString(2));
            song.setMp3Url(cursor.getString(3));
            song.setLyricUrl(cursor.getString(4));
            song.setAlbumThumbnail(cursor.getString(5));
            song.setLabel(cursor.getString(6));
            song.setGenre(cursor.getString(7));
            PlayingItem playingItem = new PlayingItem();
            playingItem.setListIndex(cursor.getInt(8));
            playingItem.setSongId(cursor.getString(9));
            playingItem.setLockState(cursor.getInt(10));
            SongState songState = new SongState();
            songState.setSongId(cursor.getString(11));
            songState.setPlayCount(cursor.getInt(12));
            songState.setCutCount(cursor.getInt(13));
            songState.setLastestPlayTime(cursor.getLong(14));
            songState.setStatus(cursor.getInt(15));
            PlayingListItem playingListItem = new PlayingListItem(song, playingItem, songState);
            list.add(playingListItem);
        }
        if (cursor != null)
            cursor.close();
        return list;
    }

    /**
     * Applies no status filter. A song that is not in the list returns a PlayingListItem whose
     * parts were never set, not null.
     */
    public PlayingListItem getPlayingItem(String songId)
            throws Exception {
        PlayingListItem playingListItem = new PlayingListItem();
        String[] whereArgs = new String[]{songId};
        String[] columns = new String[]{"ts.*", "tp.*", "tss.*"};
        Cursor cursor = sqliteDatabase.query("t_playing_list tp,t_song_details ts,t_song_state tss", columns,
                "tp.songId = ts.id and tp.songId = tss.songId and tp.songId = ?", whereArgs, null, null,
                "tp.listIndex");
        if (cursor.moveToNext()) {
            Song song = new Song();
            song.setId(cursor.getString(0));
            song.setName(cursor.getString(1));
            song.setAuthor(cursor.getString(2));
            song.setMp3Url(cursor.getString(3));
            song.setLyricUrl(cursor.getString(4));
            song.setAlbumThumbnail(cursor.getString(5));
            song.setLabel(cursor.getString(6));
            song.setGenre(cursor.getString(7));
            PlayingItem playingItem = new PlayingItem();
            playingItem.setListIndex(cursor.getInt(8));
            playingItem.setSongId(cursor.getString(9));
            playingItem.setLockState(cursor.getInt(10));
            SongState songState = new SongState();
            songState.setSongId(cursor.getString(11));
            songState.setPlayCount(cursor.getInt(12));
            songState.setCutCount(cursor.getInt(13));
            songState.setLastestPlayTime(cursor.getLong(14));
            songState.setStatus(cursor.getInt(15));
            playingListItem.setPlayingItem(playingItem);
            playingListItem.setSong(song);
            playingListItem.setSongState(songState);
        }
        cursor.close();
        return playingListItem;
    }

    /**
     * Deletes the row whose listIndex equals size minus 1. That is the last entry only while
     * indices run from 0 to size-1 without gaps. Example: 5 rows indexed 0 to 4 delete index 4. An
     * empty list looks for -1 and deletes nothing.
     */
    public int deleteLastPlayingItem()
            throws Exception {
        int lastIndex = getPlayingListSize();
        lastIndex--;
        String[] whereArgs = new String[]{String.valueOf(lastIndex)};
        return sqliteDatabase.delete("t_playing_list", "listIndex=?",
                whereArgs);
    }

    /**
     * Places the song at listIndex 1, second after index 0. For a new song, rows from index 1 up
     * shift by one and the song is inserted at 1: [A0, B1, C2] plus D becomes [A0, D1, B2, C3]. On
     * an empty list, addPlayingListItem clamps 1 to 0. For a song already listed at index 2 or
     * later, rows 1 to origIndex-1 shift up and it takes index 1: D at 3 gives [A0, D1, B2, C3].
     * Returns the row id, -1 on failure, or -2 if the song was already listed.
     */
    public int addSongToPlayingListAt1(String songId) throws Exception {
        int result = -1;
        String[] whereArgs;
        whereArgs = new String[]{songId};
        Cursor cursor = sqliteDatabase.query("t_playing_list", null, "songId=?",
                whereArgs, null, null, null);
        if (!cursor.moveToNext()) {
            cursor.close();
            // 该歌曲不在列表中，从头部添加
            moveSongsIndex(1, 1);
            result = (int) addPlayingListItem(songId, 1);
        } else {
            // 该歌曲已存在于列表中，移动至头部
            result = -2;
            // Column 0 of t_playing_list is listIndex. It is read before close because the cursor
            // can't be used afterwards.
            int origIndex = cursor.getInt(0);
            cursor.close();
            // At index 0 or 1 no rows move and the song stays where it is.
            if (origIndex > 1) {
                // 原来的位置不在第1首
                // 整体后移
                moveSongsIndex(1, origIndex - 1, 1);
                // 将此歌移动至第1首
                setSongIndex(songId, 1);
            } else {
                // 原来的位置已在第1首
                Log.v(TAG, "AddSongToPlayingList:listIndex:" + origIndex);
            }
        }
        return result;
    }

    /**
     * Appends at index size, which addPlayingListItem keeps unchanged because size is not below
     * it. Returns the row id, -1 on failure, or -2 if the song is already listed. In that last
     * case its place doesn't change.
     */
    public int addSongToPlayingListAtLast(String songId)
            throws Exception {
        int result = -1;
        String[] whereArgs;
        whereArgs = new String[]{songId};
        Cursor cursor = sqliteDatabase.query("t_playing_list", null, "songId=?",
                whereArgs, null, null, null);
        if (!cursor.moveToNext()) {
            cursor.close();
            // 该歌曲不在列表中，从尾部添加
            result = (int) addPlayingListItem(songId, getPlayingListSize());
        } else {
            cursor.close();
            // 该歌曲已存在于列表中，返回
            result = -2;
        }
        return result;
    }

    /**
     * Shifts every row from the song's index onward down by one, the song itself included, then
     * deletes the song by id. Example: removing B from [A0, B1, C2] moves B to 0 and C to 1, then
     * deletes B, leaving [A0, C1]. The delete matches songId, so it doesn't matter that the song
     * has moved.
     */
    public void deleteSongFromPlayingList(String songId) throws Exception {
        int origIndex = -1;
        String[] whereArgs;
        whereArgs = new String[]{songId};
        Cursor cursor = sqliteDatabase.query("t_playing_list", null, "songId=?",
                whereArgs, null, null, null);
        if (cursor.moveToNext()) {
            // 该歌曲已存在于列表中，从列表中删除
            origIndex = cursor.getInt(0);
            cursor.close();
            if (origIndex >= 0) {
                // 后续歌曲前移
                moveSongsIndex(origIndex, -1);
                // 删除这首歌
                deletePlayingListItem(songId);
            }
        } else {
            cursor.close();
            // 该歌曲不存在于列表，不作处理
        }
    }
    /**
     * Removes by position. The songId is read from column 1 before the shift, because after
     * moveSongsIndex the index origIndex belongs to the next song.
     */
    public void deleteSongFromPlayingList(int origIndex) throws Exception {
        String[] whereArgs;
        whereArgs = new String[]{String.valueOf(origIndex)};
        Cursor cursor = sqliteDatabase.query("t_playing_list", null, "listIndex=?",
                whereArgs, null, null, null);
        if (cursor.moveToNext()) {
            // 该歌曲已存在于列表中，从列表中删除
            int oldIndex = cursor.getInt(0);
            String songId = cursor.getString(1);
            cursor.close();
            if (oldIndex >= 0) {
                // 后续歌曲前移
                moveSongsIndex(oldIndex, -1);
                // 删除这首歌
                deletePlayingListItem(songId);
            }
        } else {
            cursor.close();
            // 该歌曲不存在于列表，不作处理
        }
    }

    /**
     * Moves a listed song to index 0. Rows 0 to origIndex-1 shift up by one, then the song takes
     * 0. Example: moving C in [A0, B1, C2] gives [C0, A1, B2]. For a song already at 0, the range
     * 0 to -1 matches nothing and its index is rewritten as 0. Songs not in the list are ignored.
     */
    public void moveSongToPlayingListFirst(String songId) throws Exception {
        int origIndex = -1;
        String[] whereArgs;
        whereArgs = new String[]{songId};
        Cursor cursor = sqliteDatabase.query("t_playing_list", null, "songId=?",
                whereArgs, null, null, null);
        if (cursor.moveToNext()) {
            // 该歌曲已存在于列表中，移动至头部
            origIndex = cursor.getInt(0);
            cursor.close();
            // 整体后移
            moveSongsIndex(0, origIndex - 1, 1);
            // 将此歌移动至第1首
            setSongIndex(songId, 0);
        } else {
            cursor.close();
            // 该歌曲不存在于列表中
        }
    }
    /**
     * Performs the same move as the songId version. Here the song is found by its index, and its
     * songId is read from column 1 before the shift.
     */
    public void moveSongToPlayingListFirst(int origIndex) throws Exception {
        String[] whereArgs;
        whereArgs = new String[]{String.valueOf(origIndex)};
        Cursor cursor = sqliteDatabase.query("t_playing_list", null, "listIndex=?",
                whereArgs, null, null, null);
        if (cursor.moveToNext()) {
            // 该歌曲已存在于列表中，移动至头部
            String songId = cursor.getString(1);
            cursor.close();
            // 整体后移
            moveSongsIndex(0, origIndex - 1, 1);
            // 将此歌移动至第1首
            setSongIndex(songId, 0);
        } else {
            cursor.close();
            // 该歌曲不存在于列表中
        }
    }

    /**
     * Moves a listed song to the end. Rows after it shift down by one, then it takes size minus 1.
     * Example: moving A in [A0, B1, C2] gives [B0, C1, A2]. Size is counted after the shift, but
     * the row count hasn't changed, so the last slot is the one just freed.
     */
    public void moveSongToPlayingListLast(String songId) throws Exception {
        int origIndex = -1;
        String[] whereArgs;
        whereArgs = new String[]{songId};
        Cursor cursor = sqliteDatabase.query("t_playing_list", null, "songId=?",
                whereArgs, null, null, null);
        if (cursor.moveToNext()) {
            // 该歌曲已存在于列表中，移动至尾部
            origIndex = cursor.getInt(0);
            cursor.close();
            // 整体前移
            moveSongsIndex(origIndex + 1, -1);
            // 移至尾部
            setSongIndex(songId, getPlayingListSize() - 1);
        } else {
            cursor.close();
            // 该歌曲不存在于列表中
        }
    }
    /**
     * Index-based form of the same move. The songId is read before the shift for the final
     * setSongIndex.
     */
    public void moveSongToPlayingListLast(int origIndex) throws Exception {
        String[] whereArgs;
        whereArgs = new String[]{String.valueOf(origIndex)};
        Cursor cursor = sqliteDatabase.query("t_playing_list", null, "listIndex=?",
                whereArgs, null, null, null);
        if (cursor.moveToNext()) {
            // 该歌曲已存在于列表中，移动至尾部
            String songId = cursor.getString(1);
            cursor.close();
            // 整体前移
            moveSongsIndex(origIndex + 1, -1);
            // 移至尾部
            setSongIndex(songId, getPlayingListSize() - 1);
        } else {
            cursor.close();
            // 该歌曲不存在于列表中
        }
    }
    /**
     * Row count of t_playing_list. Several methods treat it as one past the highest listIndex.
     */
    public int getPlayingListSize() throws Exception {
        int size = 0;
        String[] columns = new String[]{"count(*)"};
        Cursor cursor = sqliteDatabase.query("t_playing_list", columns, null, null, null,
                null, null);
        if (cursor.moveToNext()) {
            size = cursor.getInt(0);
        }
        cursor.close();
        return size;
    }

    /**
     * Clamps the requested index to the current size, so asking for 1 on an empty list stores 0.
     * New entries start with lockState 0. This method doesn't check for an existing row at that
     * index. Callers shift existing rows beforehand to free the slot.
     */
    private long addPlayingListItem(String songId, int index)
            throws Exception {
        ContentValues cvPlayingListItem = new ContentValues();
        if (getPlayingListSize() < index) {
            cvPlayingListItem.put("listIndex", getPlayingListSize());
        } else {
            cvPlayingListItem.put("listIndex", index);
        }
        cvPlayingListItem.put("songId", songId);
        cvPlayingListItem.put("lockState", 0);
        long result = sqliteDatabase.insert("t_playing_list", "songId",
                cvPlayingListItem);
        if (result < 0) {
            Log.v(TAG, "AddPlayingListItem:songId" + songId + " failed");
        }
        return result;
    }

    private int deletePlayingListItem(String songId) throws Exception {
        String[] whereArgs = new String[]{songId};
        return sqliteDatabase.delete("t_playing_list", "songId=?",
                whereArgs);
    }

    /**
     * Adds num to the listIndex of every row at or above begin; a negative num shifts them down.
     * Each row is updated by songId, so this relies on each song appearing once in the list.
     */
    public void moveSongsIndex(int begin, int num)
            throws Exception {
        String[] whereArgs;
        whereArgs = new String[]{String.valueOf(begin)};
        Cursor cursor = sqliteDatabase.query("t_playing_list", null, "listIndex>=?",
                whereArgs, null, null, null);
        while (cursor.moveToNext()) {
            String songId = cursor.getString(1);
            int listIndex = cursor.getInt(0);
            listIndex += num;
            ContentValues cvPlayingListItem = new ContentValues();
            cvPlayingListItem.put("listIndex", listIndex);
            String[] whereArgs1 = new String[]{songId};
            int result = sqliteDatabase.update("t_playing_list", cvPlayingListItem,
                    "songId=?", whereArgs1);
            if (result <= 0) {
                Log.v(TAG, "DealSongsIndex:SongId:" + songId + " failed");
            }
        }
        cursor.close();
    }

    /**
     * Same shift, restricted to begin through end inclusive. When end is below begin, as with
     * begin 0 and end -1, no row matches and nothing moves.
     */
    public void moveSongsIndex(int begin, int end, int num)
            throws Exception {
        String[] whereArgs;
        whereArgs = new String[]{String.valueOf(begin), String.valueOf(end)};
        Cursor cursor = sqliteDatabase.query("t_playing_list", null,
                "listIndex >= ? and listIndex <= ?",
                whereArgs, null, null, null);
        while (cursor.moveToNext()) {
            String songId = cursor.getString(1);
            int listIndex = cursor.getInt(0);
            listIndex += num;
            ContentValues cvPlayingListItem = new ContentValues();
            cvPlayingListItem.put("listIndex", listIndex);
            String[] whereArgs1 = new String[]{songId};
            int result = sqliteDatabase.update("t_playing_list", cvPlayingListItem,
                    "songId=?", whereArgs1);
            if (result <= 0) {
                Log.v(TAG, "DealSongsIndex:SongId:" + songId + " failed");
            }
        }
        cursor.close();
    }
    /**
     * Sets one song's listIndex without moving any other row. Callers shift the other rows first
     * to free the slot. Returns the number of rows updated, 0 if the song isn't listed.
     */
    public int setSongIndex(String songId, int index)
            throws Exception {
        String[] whereArgs;
        whereArgs = new String[]{songId};
        ContentValues cvPlayingListItem = new ContentValues();
        cvPlayingListItem.put("listIndex", index);
        int result = sqliteDatabase.update("t_playing_list", cvPlayingListItem,
                "songId=?", whereArgs);
        if (result <= 0) {
            Log.v(TAG, "setSongIndex:SongId:" + songId + " failed");
        }
        return result;
    }

    /**
     * Returns the number of rows updated. A song not in the list gives 0 and a log line.
     */
    public int setLockState(String songId, int state) throws Exception {
        String[] whereArgs;
        whereArgs = new String[]{songId};
        ContentValues cvPlayingListItem = new ContentValues();
        cvPlayingListItem.put("lockState", state);
        int result = sqliteDatabase.update("t_playing_list", cvPlayingListItem,
                "songId=?", whereArgs);
        if (result <= 0) {
            Log.v(TAG, "setLockState:SongId:" + songId + " failed");
        }
        return result;
    }

    /**
     * Column 2 is lockState. -1 means the song isn't in the playing list.
     */
    public int getLockState(String songId) throws Exception {
        int state;
        String[] whereArgs;
        whereArgs = new String[]{songId};
        Cursor cursor = sqliteDatabase.query("t_playing_list", null, "songId=?",
                whereArgs, null, null, null);
        if (cursor.moveToNext()) {
            state = cursor.getInt(2);
            cursor.close();
        } else {
            cursor.close();
            state = -1;
        }
        return state;
    }

    /**
     * Applies state to every row. On an empty list no rows change and the failure log fires.
     */
    public int setAllLockState(int state) throws Exception {
        ContentValues cvPlayingListItem = new ContentValues();
        cvPlayingListItem.put("lockState", state);
        int result = sqliteDatabase.update("t_playing_list", cvPlayingListItem, null, null);
        if (result <= 0) {
            Log.v(TAG, "setAllLockState: failed");
        }
        return result;
    }

    /**
     * Returns 0 when any row has lockState 0, otherwise 1. An empty list also gives 1, as does a
     * list whose rows hold only values other than 0.
     */
    public int getAllLockState() throws Exception {
        int result = 0;
        String[] whereArgs = new String[]{String.valueOf(0)};
        Cursor cursor = sqliteDatabase.query("t_playing_list", null, "lockState=?",
                whereArgs, null, null, null);
        if (cursor.moveToNext()) {
            result = 0;
        } else {
            result = 1;
        }
        cursor.close();
        return result;
    }

    /**
     * Removes every row and returns how many there were.
     */
    public int clearPlayingList() throws Exception {
        return sqliteDatabase.delete("t_playing_list", null, null);
    }

    /**
     * Replaces the song stored at an index, leaving listIndex values untouched. Returns the number
     * of rows updated, 0 when no row has that index.
     */
    public int setSongIdByIndex(int index, String songId) throws Exception {
        String[] whereArgs;
        whereArgs = new String[]{String.valueOf(index)};
        ContentValues cvPlayingListItem = new ContentValues();
        cvPlayingListItem.put("songId", songId);
        int result = sqliteDatabase.update("t_playing_list", cvPlayingListItem,
                "listIndex=?", whereArgs);
        if (result <= 0) {
            Log.v(TAG, "setLockState:SongId:" + songId + " failed");
        }
        return result;
    }

    // ------------------------------------------------分类模块
    public int createCategory(String categoryName, int isDefault) throws Exception {
        // Keeps names unique through this check. An existing name gives -2 and nothing is written.
        // Otherwise the result is the new autoincrement id cast to int, or -1 on failure.
        int result = -1;
        String[] whereArgs;
        whereArgs = new String[]{categoryName};
        Cursor cursor = sqliteDatabase.query("t_category", null, "name=?",
                whereArgs, null, null, null);
        if (!cursor.moveToNext()) {
            ContentValues cvCategory = new ContentValues();
            cvCategory.put("name", categoryName);
            cvCategory.put("isDefault", isDefault);
            result = (int) sqliteDatabase.insert("t_category", "name", cvCategory);
            if (result < 0) {
                Log.v(TAG, "createCategory:categoryName:" + categoryName + " failed");
            }
        } else {
            result = -2;
        }
        cursor.close();
        return result;
    }

    /**
     * A missing name yields a Category with no fields set. getCategory(int), by contrast, returns
     * null for a missing id.
     */
    public Category getCategory(String categoryName) throws Exception {
        Category category = new Category();
        String[] whereArgs = new String[]{categoryName};
        Cursor cursor = sqliteDatabase.query("t_category", null, "name=?",
                whereArgs, null, null, null);
        if (cursor.moveToNext()) {
            category.setId(cursor.getInt(0));
            category.setName(cursor.getString(1));
            category.setIsDefault(cursor.getInt(2));
        }
        cursor.close();
        return category;
    }

    /**
     * Indices 0 to 2 follow t_category: id, name, isDefault.
     */
    public Category getCategory(int id) throws Exception {
        Category category = null;
        String[] whereArgs = new String[]{String.valueOf(id)};
        Cursor cursor = sqliteDatabase.query("t_category", null, "id=?",
                whereArgs, null, null, null);
        if (cursor.moveToNext()) {
            category = new Category();
            category.setId(cursor.getInt(0));
            category.setName(cursor.getString(1));
            category.setIsDefault(cursor.getInt(2));
        }
        cursor.close();
        return category;
    }

    /**
     * Clears isDefault on every category. setDefaultCategory marks one row without clearing the
     * others, so calling this first leaves only that row marked.
     */
    public int setAllCategoriesUndefault() throws Exception {
        ContentValues cvUndefault = new ContentValues();
        cvUndefault.put("isDefault", 0);
        int result = sqliteDatabase.update("t_category", cvUndefault, null, null);
        if (result <= 0) {
            Log.v(TAG, "setAllCategoriesUndefault:failed");
        }
        return result;
    }

    public int setDefaultCategory(int id) throws Exception {
        ContentValues cvDefault = new ContentValues();
        cvDefault.put("isDefault", 1);
        String[] whereArgs;
        whereArgs = new String[]{String.valueOf(id)};
        int result = sqliteDatabase.update("t_category", cvDefault, "id=?",
                whereArgs);
        if (result <= 0) {
            Log.v(TAG, "setDefaultCategory:id:" + id + " failed");
        }
        return result;
    }

    /**
     * Returns the first row with isDefault 1, or null when none is marked.
     */
    public Category getDefaultCategory() throws Exception {
        Category defaultCategory = null;
        String[] selectionArgs = new String[]{String.valueOf(1)};
        Cursor cursor = sqliteDatabase.query("t_category", null, "isDefault=?",
                selectionArgs, null, null, null);
        if (cursor.moveToNext()) {
            defaultCategory = new Category();
            defaultCategory.setId(cursor.getInt(0));
            defaultCategory.setName(cursor.getString(1));
            defaultCategory.setIsDefault(cursor.getInt(2));
        }
        cursor.close();
        return defaultCategory;
    }

    /**
     * Deletes only the t_category row. Any t_category_detail mappings that point at it stay.
     */
    public int deleteCategory(int id) throws Exception {
        String[] whereArgs = new String[]{String.valueOf(id)};
        return sqliteDatabase.delete("t_category", "id=?",
                whereArgs);
    }

    /**
     * Ordered by rowid descending, so the most recently inserted categories come first.
     */
    public ArrayList<Category> getAllCategorys() throws Exception {
        ArrayList<Category> categorys = new ArrayList<Category>();
        Cursor cursor = sqliteDatabase.query("t_category", null, null, null, null, null,
                "rowid desc");
        while (cursor.moveToNext()) {
            Category category = new Category();
            category.setId(cursor.getInt(0));
            category.setName(cursor.getString(1));
            category.setIsDefault(cursor.getInt(2));
            categorys.add(category);
        }
        cursor.close();
        return categorys;
    }

    /**
     * Wraps the given song with the categories it maps to through t_category_detail. A song with
     * no mapping gets an empty list. No song state is set.
     */
    public CategoryDetailItem getCategoryDetailItem(Song song) throws Exception {
        CategoryDetailItem categoryDetailItem = new CategoryDetailItem();
        categoryDetailItem.setSong(song);

        ArrayList<Category> categorys = new ArrayList<Category>();
        String[] columns = new String[]{"tc.*"};
        String[] whereArgs = new String[]{song.getId()};
        Cursor cursorCd = sqliteDatabase.query("t_category_detail tcd,t_category tc", columns,
                "tcd.categoryId = tc.id and tcd.songId=?", whereArgs, null, null, null);
        while (cursorCd.moveToNext()) {
            Category category = new Category();
            category.setId(cursorCd.getInt(0));
            category.setName(cursorCd.getString(1));
            category.setIsDefault(cursorCd.getInt(2));
            categorys.add(category);
        }
        cursorCd.close();
        categoryDetailItem.setCategorys(categorys);
        return categoryDetailItem;
    }

    public ArrayList<CategoryDetailItem> getAllCategoryDetailItems()
            throws Exception {
        ArrayList<CategoryDetailItem> categoryDetailItems = new ArrayList<>();
        // DISTINCT collapses the repeated rows the category join produces when a song has several
        // mappings. Without it, each song would appear once per category.
        String[] columns = new String[]{"distinct tsd.* ,tss.*"};
        // The left joins keep songs that lack state or category rows. The filter then keeps a song
        // if its status is '0' or it belongs to at least one category.
        Cursor cursor = sqliteDatabase
                .query("t_song_details tsd left outer join t_song_state tss on tsd.[id] = tss.[songId] left outer join t_category_detail tcd on tsd.[id] =tcd.[songId]",
                        columns,
                        "tss.[status]='0' or  tcd.[songId] notnull", null, null, null, null);
        while (cursor.moveToNext()) {
            Song song = new Song();
            String songId = cursor.getString(0);
            song.setId(songId);
            song.setName(cursor.getString(1));
            song.setAuthor(cursor.getString(2));
            song.setMp3Url(cursor.getString(3));
            song.setLyricUrl(cursor.getString(4));
            song.setAlbumThumbnail(cursor.getString(5));
            song.setLabel(cursor.getString(6));
            song.setGenre(cursor.getString(7));
            SongState songState = new SongState();
            songState.setSongId(cursor.getString(8));
            songState.setPlayCount(cursor.getInt(9));
            songState.setCutCount(cursor.getInt(10));
            songState.setLastestPlayTime(cursor.getLong(11));
            songState.setStatus(cursor.getInt(12));

            // A second query per song loads its categories, so a result of N songs runs N extra
            // queries.
            ArrayList<Category> categorys = new ArrayList<Category>();
            String[] columns1 = new String[]{"tc.*"};
            String[] whereArgs = new String[]{songId};
            Cursor cursorCd = sqliteDatabase.query("t_category_detail tcd,t_category tc", columns1,
                    "tcd.categoryId = tc.id and tcd.songId=?", whereArgs, null, null, null);
            while (cursorCd.moveToNext()) {
                Category category = new Category();
                category.setId(cursorCd.getInt(0));
                category.setName(cursorCd.getString(1));
                category.setIsDefault(cursorCd.getInt(2));
                categorys.add(category);
            }
            cursorCd.close();

            CategoryDetailItem categoryDetailItem = new CategoryDetailItem(song, songState,
                    categorys);
            categoryDetailItems.add(categoryDetailItem);
        }
        cursor.close();
        return categoryDetailItems;
    }

    /**
     * Built the same way as getAllCategoryDetailItems, but keeps only songs with status '0',
     * whether or not they belong to a category.
     */
    public ArrayList<CategoryDetailItem> getLocalCategoryDetailItems()
            throws Exception {
        ArrayList<CategoryDetailItem> categoryDetailItems = new ArrayList<>();
        String[] columns = new String[]{"distinct tsd.* ,tss.*"};
        Cursor cursor = sqliteDatabase
                .query("t_song_details tsd left outer join t_song_state tss on tsd.[id] = tss.[songId] left outer join t_category_detail tcd on tsd.[id] =tcd.[songId]",
                        columns,
                        "tss.[status]='0'", null, null, null, null);
        while (cursor.moveToNext()) {
            Song song = new Song();
            String songId = cursor.getString(0);
            song.setId(songId);
            song.setName(cursor.getString(1));
            song.setAuthor(cursor.getString(2));
            song.setMp3Url(cursor.getString(3));
            song.setLyricUrl(cursor.getString(4));
            song.setAlbumThumbnail(cursor.getString(5));
            song.setLabel(cursor.getString(6));
            song.setGenre(cursor.getString(7));
            SongState songState = new SongState();
            songState.setSongId(cursor.getString(8));
            songState.setPlayCount(cursor.getInt(9));
            songState.setCutCount(cursor.getInt(10));
            songState.setLastestPlayTime(cursor.getLong(11));
            songState.setStatus(cursor.getInt(12));

            ArrayList<Category> categorys = new ArrayList<Category>();
            String[] columns1 = new String[]{"tc.*"};
            String[] whereArgs = new String[]{songId};
            Cursor cursorCd = sqliteDatabase.query("t_category_detail tcd,t_category tc", columns1,
                    "tcd.categoryId = tc.id and tcd.songId=?", whereArgs, null, null, null);
            while (cursorCd.moveToNext()) {
                Category category = new Category();
                category.setId(cursorCd.getInt(0));
                category.setName(cursorCd.getString(1));
                category.setIsDefault(cursorCd.getInt(2));
                categorys.add(category);
            }
            cursorCd.close();

            CategoryDetailItem categoryDetailItem = new CategoryDetailItem(song, songState,
                    categorys);
            categoryDetailItems.add(categoryDetailItem);
        }
        cursor.close();
        return categoryDetailItems;
    }

    /**
     * Inner joins keep only songs that have a state row and a mapping to categoryId. Each song's
     * full category list is then loaded, not just the requested category.
     */
    public ArrayList<CategoryDetailItem> getCategoryDetailItemsByCategory(int categoryId)
            throws Exception {
        ArrayList<CategoryDetailItem> categoryDetailItems = new ArrayList<>();
        String[] columns = new String[]{"distinct tsd.*,tss.*"};
        String[] whereArgs = new String[]{String.valueOf(categoryId)};
        Cursor cursor = sqliteDatabase.query(
                "t_song_details tsd,t_song_state tss,t_category_detail tcd",
                columns,
                "tsd.id=tss.songId and tsd.id = tcd.songId and tcd.categoryId=?",
                whereArgs, null, null, null);
        while (cursor.moveToNext()) {
            Song song = new Song();
            String songId = cursor.getString(0);
            song.setId(songId);
            song.setName(cursor.getString(1));
            song.setAuthor(cursor.getString(2));
            song.setMp3Url(cursor.getString(3));
            song.setLyricUrl(cursor.getString(4));
            song.setAlbumThumbnail(cursor.getString(5));
            song.setLabel(cursor.getString(6));
            song.setGenre(cursor.getString(7));
            SongState songState = new SongState();
            songState.setSongId(cursor.getString(8));
            songState.setPlayCount(cursor.getInt(9));
            songState.setCutCount(cursor.getInt(10));
            songState.setLastestPlayTime(cursor.getLong(11));
            songState.setStatus(cursor.getInt(12));

            ArrayList<Category> categorys = new ArrayList<Category>();
            String[] columns1 = new String[]{"tc.*"};
            String[] whereArgs1 = new String[]{songId};
            Cursor cursorCd = sqliteDatabase.query("t_category_detail tcd,t_category tc", columns1,
                    "tcd.categoryId = tc.id and tcd.songId=?", whereArgs1, null, null, null);
            while (cursorCd.moveToNext()) {
                Category category = new Category();
                category.setId(cursorCd.getInt(0));
                category.setName(cursorCd.getString(1));
                category.setIsDefault(cursorCd.getInt(2));
                categorys.add(category);
            }
            cursorCd.close();

            CategoryDetailItem categoryDetailItem = new CategoryDetailItem(song, songState,
                    categorys);
            categoryDetailItems.add(categoryDetailItem);
        }
        cursor.close();
        return categoryDetailItems;
    }

    /**
     * Replaces the song's category set. All its mappings are deleted, then one row is inserted for
     * each category in the item. An empty category list leaves the song in no category. Insert
     * results are not checked.
     */
    public void addSongToCategorys(CategoryDetailItem categoryDetailItem)
            throws Exception {
        String songId = categoryDetailItem.getSong().getId();
        String[] whereArgs = new String[]{String.valueOf(songId)};
        sqliteDatabase.delete("t_category_detail", "songId=?",
                whereArgs);
        for (Category category : categoryDetailItem.getCategorys()) {
            ContentValues cvCategoryDetail = new ContentValues();
            cvCategoryDetail.put("categoryId", category.getId());
            cvCategoryDetail.put("songId", songId);
            sqliteDatabase.insert("t_category_detail", "songId",
                    cvCategoryDetail);
        }
    }

    /**
     * Lists the distinct authors among songs that getAllCategoryDetailItems would return, meaning
     * status 0 or in any category. A null author shows up as a single null entry.
     */
    public ArrayList<String> getAuthors() throws Exception {
        ArrayList<String> authors = new ArrayList<String>();
        String[] columns = new String[]{"distinct tsd.author"};
        String[] selectionArgs = new String[]{String.valueOf(0)};
        Cursor cursor = sqliteDatabase
                .query("t_song_details tsd left outer join t_song_state tss on tsd.[id] = tss.[songId] left outer join t_category_detail tcd on tsd.[id] =tcd.[songId]",
                        columns,
                        "(tss.[status]=?) or  (tcd.[songId] notnull)",
                        selectionArgs, null, null, null);
        while (cursor.moveToNext()) {
            authors.add(cursor.getString(0));
        }
        cursor.close();
        return authors;
    }

    /**
     * Selects the same song set as getAllCategoryDetailItems, narrowed to one author. A null or
     * empty author becomes "", so the query binds a string and matches only songs stored with an
     * empty author. Songs whose author is NULL never match the = test.
     */
    public ArrayList<CategoryDetailItem> getCategoryDetailItemsByAuthor(String author)
            throws Exception {
        if (TextUtils.isEmpty(author)) {
            author = "";
        }
        ArrayList<CategoryDetailItem> categoryDetailItems = new ArrayList<>();
        String[] columns = new String[]{"distinct tsd.*,tss.*"};
        String[] selectionArgs = new String[]{String.valueOf(0), author,
                author};
        Cursor cursor = sqliteDatabase
                .query("t_song_details tsd left outer join t_song_state tss on tsd.[id] = tss.[songId]  left outer join t_category_detail tcd on tsd.[id] =tcd.[songId]",
                        columns,
                        "(tss.[status]=? and tsd.[author]=?) or  (tcd.[songId] notnull and tsd.[author]=?)",
                        selectionArgs, null, null, null);
        while (cursor.moveToNext()) {
            Song song = new Song();
            String songId = cursor.getString(0);
            song.setId(songId);
            song.setName(cursor.getString(1));
            song.setAuthor(cursor.getString(2));
            song.setMp3Url(cursor.getString(3));
            song.setLyricUrl(cursor.getString(4));
            song.setAlbumThumbnail(cursor.getString(5));
            song.setLabel(cursor.getString(6));
            song.setGenre(cursor.getString(7));
            SongState songState = new SongState();
            songState.setSongId(cursor.getString(8));
            songState.setPlayCount(cursor.getInt(9));
            songState.setCutCount(cursor.getInt(10));
            songState.setLastestPlayTime(cursor.getLong(11));
            songState.setStatus(cursor.getInt(12));

            ArrayList<Category> categorys = new ArrayList<Category>();
            String[] columns1 = new String[]{"tc.*"};
            String[] selectionArgs1 = new String[]{songId};
            Cursor cursorCd = sqliteDatabase.query("t_category_detail tcd,t_category tc", columns1,
                    "tcd.categoryId = tc.id and tcd.songId=?", selectionArgs1, null, null, null);
            while (cursorCd.moveToNext()) {
                Category category = new Category();
                category.setId(cursorCd.getInt(0));
                category.setName(cursorCd.getString(1));
                category.setIsDefault(cursorCd.getInt(2));
                categorys.add(category);
            }
            cursorCd.close();

            CategoryDetailItem categoryDetailItem = new CategoryDetailItem(song, songState,
                    categorys);
            categoryDetailItems.add(categoryDetailItem);
        }
        cursor.close();
        return categoryDetailItems;
    }

    /**
     * Removes the song's mappings except those with categoryId 99999. Returns the number of rows
     * deleted.
     */
    public int deleteCategoryDetailItem(String songId) throws Exception {
        String[] whereArgs = new String[]{String.valueOf(songId), String.valueOf(99999)};
        return sqliteDatabase.delete("t_category_detail",
                "songId=? and categoryId not in (?)",
                whereArgs);
    }

    /**
     * Builds one placeholder per id and deletes those songs' mappings, except rows with categoryId
     * 1. Example: three ids give "?,?,?,", which is trimmed and wrapped into "(?,?,?)". An empty
     * list leaves the string empty, so no query runs and -1 is returned.
     */
    public int deleteCategoryDetailItems(ArrayList<String> songIds)
            throws Exception {
        int r = -1;
        String strSongIds = "";
        // song ids are bound as arguments, one placeholder each
        ArrayList<String> args = new ArrayList<String>();
        for (String songId : songIds) {
            strSongIds += "?,";
            args.add(String.valueOf(songId));
        }
        int end = strSongIds.lastIndexOf(",");
        if (end > 0) {
            strSongIds = strSongIds.substring(0, end);
            strSongIds = "(" + strSongIds + ")";
        }
        if (!TextUtils.isEmpty(strSongIds)) {
            r = sqliteDatabase.delete("t_category_detail", "songId in "
                    + strSongIds + " and categoryId <> '1'", args.toArray(new String[0]));
        }
        return r;
    }

    /**
     * Deletes categories that no mapping refers to. Ids 0 and 1 are kept even when empty.
     */
    public int deleteAllEmptyCategory() throws Exception {
        return sqliteDatabase.delete("t_category",
                "id not in (select distinct categoryId from t_category_detail) and id not in (0,1)", null);
    }

    // ------------------------------------------------下载任务模块
    public long addDownloadTask(DownloadTask downloadTask) throws Exception {
        // Upserts on the pair of id and type. An existing pair is overwritten with all five
        // fields, and the result is the count of rows updated. Otherwise the row is inserted, and
        // the result is its row id or -1.
        long result = -1;
        ContentValues contentValues = new ContentValues();
        contentValues.put("id", downloadTask.getId());
        contentValues.put("type", downloadTask.getType());
        contentValues.put("url", downloadTask.getUrl());
        contentValues.put("path", downloadTask.getPath());
        contentValues.put("status", downloadTask.getStatus());
        String[] whereArgs = new String[]{downloadTask.getId(),
                String.valueOf(downloadTask.getType())};
        Cursor cursor = sqliteDatabase.query("t_download_task", null, "id=? and type =?",
                whereArgs, null, null, null);
        if (cursor.moveToNext()) {
            result = sqliteDatabase.update("t_download_task", contentValues,
                    "id=? and type=?", whereArgs);
        } else {
            result = sqliteDatabase.insert("t_download_task", "id", contentValues);
        }
        cursor.close();
        if (result < 0) {
            Log.v(TAG, "addDownloadTask:id" + downloadTask.getId() + " failed");
        }
        return result;
    }

    /**
     * Marks every task with this id, of any type, as status 3 instead of removing rows. It then
     * sets the song's state status to 1 through setStatus, which does nothing when the song has no
     * state row.
     */
    public int deleteDownloadTask(String id) throws Exception {
        String[] whereArgs = new String[]{id};
        ContentValues contentValues = new ContentValues();
        contentValues.put("status", 3);
        int r = sqliteDatabase
                .update("t_download_task", contentValues, "id=?", whereArgs);

        setStatus(id, 1);
        if (r == -1) {
            Log.v(TAG, "deleteDownloadTaskByID:id" + id + " failed");
        }
        return r;
    }

    /**
     * Marks only the task with this id and type as status 3. The song's state is set to 1 only for
     * type 0.
     */
    public int deleteDownloadTask(String id, int type) throws Exception {
        String[] whereArgs = new String[]{id, String.valueOf(type)};
        ContentValues contentValues = new ContentValues();
        contentValues.put("status", 3);
        int r = sqliteDatabase.update("t_download_task", contentValues,
                "id=? and type=?", whereArgs);
        if (type == 0) {
            setStatus(id, 1);
        }
        if (r == -1) {
            Log.v(TAG, "deleteDownloadTaskByID:id" + id + " failed");
        }
        return r;
    }

    /**
     * Moves every task with status 0 to status 3 and returns how many changed.
     */
    public int deleteAllWaittingDownloadTasks() throws Exception {
        String[] whereArgs = new String[]{String.valueOf(0)};
        ContentValues contentValues = new ContentValues();
        contentValues.put("status", 3);
        int result = sqliteDatabase.update("t_download_task", contentValues, "status=?",
                whereArgs);
        if (result == -1) {
            Log.v(TAG, "deleteAllDownloadTask: failed");
        }
        return result;
    }

    /**
     * Collects the distinct ids of tasks with the given status and looks each one up in
     * t_song_details. Empty ids and ids without a song row are skipped, so the list can be shorter
     * than the number of ids.
     */
    public ArrayList<Song> getAllDownloadSongs(int status) throws Exception {
        ArrayList<Song> songs = new ArrayList<>();
        String[] columns = new String[]{"distinct id"};
        String[] whereArgs = new String[]{String.valueOf(status)};
        Cursor cursor = sqliteDatabase.query("t_download_task", columns, "status=?",
                whereArgs, null, null, null);
        while (cursor.moveToNext()) {
            String id = cursor.getString(0);
            if (!TextUtils.isEmpty(id)) {
                String[] selectionArgs = {id};
                Cursor csong = sqliteDatabase.query("t_song_details", null, "id=?", selectionArgs, null,
                        null, null);
                if (csong.moveToNext()) {
                    Song song = new Song();
                    song.setId(csong.getString(0));
                    song.setName(csong.getString(1));
                    song.setAuthor(csong.getString(2));
                    song.setMp3Url(csong.getString(3));
                    song.setLyricUrl(csong.getString(4));
                    song.setAlbumThumbnail(csong.getString(5));
                    song.setLabel(csong.getString(6));
                    song.setGenre(csong.getString(7));
                    songs.add(song);
                }
                csong.close();
            }
        }
        cursor.close();
        return songs;
    }

    /**
     * Indices 0 to 4 follow t_download_task: id, type, url, path, status.
     */
    public ArrayList<DownloadTask> getAllDownloadTasks(int status) throws Exception {
        ArrayList<DownloadTask> downloadTasks = new ArrayList<DownloadTask>();
        String[] whereArgs = new String[]{String.valueOf(status)};
        Cursor cursor = sqliteDatabase.query("t_download_task", null, "status=?",
                whereArgs, null, null, null);
        while (cursor.moveToNext()) {
            DownloadTask downloadTask = new DownloadTask();
            downloadTask.setId(cursor.getString(0));
            downloadTask.setType(cursor.getInt(1));
            downloadTask.setUrl(cursor.getString(2));
            downloadTask.setPath(cursor.getString(3));
            downloadTask.setStatus(cursor.getInt(4));
            downloadTasks.add(downloadTask);
        }
        cursor.close();
        return downloadTasks;
    }

    public int getAllDownloadTasksCount(int status) throws Exception {
        int result = 0;
        String[] whereArgs = new String[]{String.valueOf(status)};
        String[] columns = new String[]{"count(*)"};
        Cursor cursor = sqliteDatabase.query("t_download_task", columns, "status=?",
                whereArgs, null, null, null);
        if (cursor.moveToNext()) {
            result = cursor.getInt(0);
        }
        cursor.close();
        return result;
    }

    /**
     * Returns every task stored for an id, one per row, whatever its type or status.
     */
    public ArrayList<DownloadTask> getDownloadTasks(String id) throws Exception {
        ArrayList<DownloadTask> list = new ArrayList<DownloadTask>();
        String[] whereArgs = new String[]{id};
        Cursor cursor = sqliteDatabase.query("t_download_task", null, "id=?",
                whereArgs, null, null, null);
        while (cursor.moveToNext()) {
            DownloadTask downloadTask = new DownloadTask();
            downloadTask.setId(cursor.getString(0));
            downloadTask.setType(cursor.getInt(1));
            downloadTask.setUrl(cursor.getString(2));
            downloadTask.setPath(cursor.getString(3));
            downloadTask.setStatus(cursor.getInt(4));
            list.add(downloadTask);
        }
        cursor.close();
        return list;
    }

    /**
     * Only tasks for this id whose status is 0 are returned.
     */
    public ArrayList<DownloadTask> getWaittingDownloadTasks(String id)
            throws Exception {
        ArrayList<DownloadTask> list = new ArrayList<DownloadTask>();
        String[] whereArgs = new String[]{id, String.valueOf(0)};
        Cursor cursor = sqliteDatabase.query("t_download_task", null, "id=? and status = ?",
                whereArgs, null, null,
                null);
        while (cursor.moveToNext()) {
            DownloadTask downloadTask = new DownloadTask();
            downloadTask.setId(cursor.getString(0));
            downloadTask.setType(cursor.getInt(1));
            downloadTask.setUrl(cursor.getString(2));
            downloadTask.setPath(cursor.getString(3));
            downloadTask.setStatus(cursor.getInt(4));
            list.add(downloadTask);
        }
        cursor.close();
        return list;
    }

    /**
     * Returns a DownloadTask with no fields set, not null, when no task with this id and type has
     * status 0.
     */
    public DownloadTask getWaittingDownloadTask(String id, int type)
            throws Exception {
        DownloadTask downloadTask = new DownloadTask();
        String[] whereArgs = new String[]{id, String.valueOf(type),
                String.valueOf(0)};
        Cursor cursor = sqliteDatabase
                .query("t_download_task", null, "id=? and type=? and status = ?", whereArgs,
                        null, null, null);
        if (cursor.moveToNext()) {
            downloadTask.setId(cursor.getString(0));
            downloadTask.setType(cursor.getInt(1));
            downloadTask.setUrl(cursor.getString(2));
            downloadTask.setPath(cursor.getString(3));
            downloadTask.setStatus(cursor.getInt(4));
        }
        cursor.close();
        return downloadTask;
    }

    /**
     * Returns -1 when no task matches the id and type, or when the stored url equals the string
     * "url". Otherwise it returns the number of rows updated.
     */
    public int updateDownloadTaskUrl(String id, int type, String newUrl)
            throws Exception {
        int result = -1;
        String[] whereArgs = new String[]{id, String.valueOf(type)};
        Cursor cursor = sqliteDatabase.query("t_download_task", null, "id=? and type=?",
                whereArgs, null, null, null);
        if (cursor.moveToNext()) {
            String url = cursor.getString(2);
            if (!"url".equals(url)) {
                ContentValues contentValues = new ContentValues();
                contentValues.put("url", newUrl);
                result = sqliteDatabase.update("t_download_task", contentValues,
                        "id=? and type=?", whereArgs);
            }

        }
        cursor.close();
        return result;
    }

    /**
     * Writes only when the stored status differs from newStatus. A result of -1 means no matching
     * task or no change; otherwise it is the row count from update.
     */
    public int updateDownloadTaskStatus(String id, int type, int newStatus)
            throws Exception {
        int result = -1;
        String[] whereArgs = new String[]{id, String.valueOf(type)};
        Cursor cursor = sqliteDatabase.query("t_download_task", null, "id=? and type=?",
                whereArgs, null, null, null);
        if (cursor.moveToNext()) {
            int status = cursor.getInt(4);
            if (newStatus != status) {
                ContentValues contentValues = new ContentValues();
                contentValues.put("status", String.valueOf(newStatus));
                result = sqliteDatabase.update("t_download_task", contentValues,
                        "id=? and type=?", whereArgs);
            }
        }
        cursor.close();
        return result;
    }

    /**
     * Opens QYPlayer.db at DB_VERSION and creates the schema on first open.
     */
    private static class DatabaseHelper extends SQLiteOpenHelper {
        DatabaseHelper(Context context) {
            super(context, DB_NAME, null, DB_VERSION);
        }

        @Override
        public void onCreate(SQLiteDatabase db) {
            Log.v(TAG, "DatabaseHelper:onCreate");
            // The column order in these statements fixes the cursor indices used throughout the
            // class. Adding or reordering columns shifts every getString and getInt position that
            // reads them.
            db.execSQL("CREATE TABLE IF NOT EXISTS t_song_details (id TEXT PRIMARY KEY,name TEXT,author TEXT,mp3Url TEXT,lyricUrl TEXT,albumThumbnail TEXT,label TEXT,genre TEXT);");
            db.execSQL("CREATE TABLE IF NOT EXISTS t_song_state (songId TEXT PRIMARY KEY,playCount INTEGER,cutCount INTEGER,lastestPlayTime INTEGER,status INTEGER);");
            // t_playing_list has no key or unique constraint. One row per song is kept only by the
            // existence checks in the add methods.
            db.execSQL("CREATE TABLE IF NOT EXISTS t_playing_list (listIndex INTEGER,songId TEXT,lockState INTEGER);");
            // autoincrement makes each new id larger than any id used before. That is why rowid
            // desc in getAllCategorys lists the newest categories first.
            db.execSQL("CREATE TABLE IF NOT EXISTS t_category (id INTEGER PRIMARY KEY autoincrement,name TEXT,isDefault INTEGER);");
            db.execSQL("CREATE TABLE IF NOT EXISTS t_category_detail (categoryId INTEGER,songId TEXT);");
            db.execSQL("CREATE TABLE IF NOT EXISTS t_download_task (id TEXT,type INTEGER,url TEXT,path TEXT,status INTERGER);");
        }

        @Override
        public void onUpgrade(SQLiteDatabase db, int oldVersion, int newVersion) {
            db.execSQL("DROP TABLE IF EXISTS notes");
            // The IF NOT EXISTS clauses in onCreate leave existing tables and their rows in place
            // when it runs again here.
            onCreate(db);
        }
    }
}
