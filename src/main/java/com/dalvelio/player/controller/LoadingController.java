/*
 * Scans one folder for audio files and stores each as a local song row, matching lyric and cover
 * image files by base name; removes rows whose files have gone; and fills the same song database
 * with chart pages fetched over the network. A single shared instance holds the context, the
 * database helper and the analytics helper, and every settings read or write uses the private
 * preferences file named after the app. Network fetching keeps a page counter per chart in those
 * preferences: the first-run fetch records one page of the Chinese hot chart, and each later fetch
 * advances every chart by one page until its maximum. Local songs get state status 0 and fetched
 * songs status 1, and a song's detail row is always written before its state row.
 */
package com.dalvelio.player.controller;

import android.content.Context;
import android.content.SharedPreferences;
import android.content.SharedPreferences.Editor;
import android.os.Environment;
import android.text.TextUtils;
import android.util.Log;

import com.dalvelio.player.R;
import com.dalvelio.player.model.Mp3Info;
import com.dalvelio.player.model.po.Song;
import com.dalvelio.player.model.po.SongState;
import com.dalvelio.player.utils.GaUtil;
import com.dalvelio.player.utils.NetworkSongsUtil;

import java.io.File;
import java.io.RandomAccessFile;
import java.util.ArrayList;

/**
 * Lazily created singleton; the constructor is private, so getInstance is the only way to obtain
 * it.
 */
public class LoadingController
{
    /**
     * Serves both as the log tag and as the category of every analytics event sent from here.
     */
    private static final String tag = "LoadingController";
    
    /**
     * Volatile so that the double-checked locking in getInstance never hands another thread a
     * partly built instance.
     */
    private static volatile LoadingController instance = null;
    
    /**
     * The context from the first getInstance call; later calls with a different context do not
     * replace it.
     */
    private Context context;
    private GaUtil gaUtil;
    
    private DBHelper dbHelper;
    
    /* preference about */
    public static final String IS_INITED_SETTING_KEY = "is_inited_setting_key";
    /**
     * Holds the folder chosen for local scans; getMediaLib falls back to the external storage root
     * when nothing is saved.
     */
    public static final String MEDIA_LIB_KEY = "media_lib_key";
    
    /**
     * Audio files must be strictly larger than this many bytes (1 MiB) to be imported; a 900 KB
     * file is skipped.
     */
    private static final int MIN_FILE_LENGTH = 1048576;
    
    /* the last local song id given: ids are timestamps, one a millisecond at most */
    private static long lastLocalSongId = 0;
    
    /* laoding init songs from Net */
    private static final String CHENESE_HOT_KEY = "chenese_hot_key";
    /**
     * Each chart page holds 25 songs, so eight pages cover start offsets 0, 25, ... 175.
     */
    private static final int CHENESE_HOT_MAX_PAGE_NUMBER = 8;
    /**
     * Each chart template has one %s slot; captureSongs receives the template together with the
     * offset page times 25.
     */
    private static final String CHENESE_HOT_URL = "http://www.google.cn/music/chartlisting?q=chinese_songs_cn&cat=song&start=%s&grouping=chinese_music&expanded_groupings=new-release_music,chinese_music";
    
    private static final String CHENESE_NEW_KEY = "chenese_new_key";
    /**
     * Four pages, so this chart stops after offset 75.
     */
    private static final int CHENESE_NEW_MAX_PAGE_NUMBER = 4;
    private static final String CHENESE_NEW_URL = "http://www.google.cn/music/chartlisting?q=chinese_new_songs_cn&cat=song&start=%s&grouping=chinese_music&expanded_groupings=new-release_music,chinese_music";
    
    private static final String WESTERN_HOT_KEY = "western_hot_key";
    private static final int WESTERN_HOT_MAX_PAGE_NUMBER = 8;
    private static final String WESTERN_HOT_URL = "http://www.google.cn/music/chartlisting?q=ea_songs_cn&cat=song&start=%s&grouping=ea_music&expanded_groupings=new-release_music,chinese_music,ea_music";
    
    private static final String WESTERN_NEW_KEY = "western_new_key";
    /**
     * Only two pages, offsets 0 and 25.
     */
    private static final int WESTERN_NEW_MAX_PAGE_NUMBER = 2;
    private static final String WESTERN_NEW_URL = "http://www.google.cn/music/chartlisting?q=ea_new_songs_cn&cat=song&start=%s&grouping=ea_music&expanded_groupings=new-release_music,chinese_music,ea_music";
    
    /**
     * 
     * @return whether app have been initialized or not
     */
    public boolean isSettingInited()
    {
        // Every preference access here opens the same private file, named by the app_name string
        // resource.
        SharedPreferences sp = context
                .getSharedPreferences(context.getString(R.string.app_name),
                        Context.MODE_PRIVATE);
        // Stays false until setSettingInited(true) has been committed.
        return sp.getBoolean(IS_INITED_SETTING_KEY, false);
    }
    
    public void setSettingInited(boolean isSettingInited)
    {
        SharedPreferences sp = context
                .getSharedPreferences(context.getString(R.string.app_name),
                        Context.MODE_PRIVATE);
        Editor editor = sp.edit();
        editor.putBoolean(IS_INITED_SETTING_KEY, isSettingInited);
        // commit writes synchronously; its success result is ignored.
        editor.commit();
    }
    
    public String getMediaLib()
    {
        SharedPreferences sp = context
                .getSharedPreferences(context.getString(R.string.app_name),
                        Context.MODE_PRIVATE);
        // With no saved folder, scans default to the external storage root path.
        return sp.getString(MEDIA_LIB_KEY, Environment
                .getExternalStorageDirectory().getAbsolutePath());
    }
    
    public void setMediaLib(String mediaLib)
    {
        SharedPreferences sp = context
                .getSharedPreferences(context.getString(R.string.app_name),
                        Context.MODE_PRIVATE);
        Editor editor = sp.edit();
        editor.putString(MEDIA_LIB_KEY, mediaLib);
        editor.commit();
    }
    
    /**
     * Only reachable through getInstance.
     */
    private LoadingController(Context context)
    {
        this.context = context;
        // The helpers get the application context so they do not hold on to the caller's
        // component.
        dbHelper = DBHelper.getInstance(this.context.getApplicationContext());
        gaUtil = GaUtil.getInstance(context.getApplicationContext());
    }
    
    /**
     * The first null check skips the lock once the instance exists; the second stops two racing
     * threads from both creating one.
     */
    public static LoadingController getInstance(Context context)
    {
        if (instance == null)
            synchronized (LoadingController.class)
            {
                if (instance == null)
                    instance = new LoadingController(context);
            }
        
        return instance;
    }
    
    /**
     * scan the music files directly inside the given directory
     * @param path is the root path about local resource
     */
    public void scanLocalMusic(String path)
    {
        // The event is sent before the path is checked, so scans of invalid paths are counted too.
        gaUtil.trackEvent(tag, "scanLocalMusic", "", 0);
        File rootDir = new File(path);
        // A missing path or a plain file ends the scan with nothing written.
        if (rootDir == null || !rootDir.isDirectory())
            return;
        
        // Extensions come from resources without the leading dot; the dot is added when matching.
        String[] arrAudioType = context.getResources().getStringArray(
                R.array.lc_arr_audio_extensions);
        String[] arrAtType = context.getResources().getStringArray(
                R.array.lc_arr_at_extensions);
        scanLocalMusic(rootDir, arrAudioType, arrAtType);
    }
    
    private void scanLocalMusic(final File rootDir,
            final String[] audioExtensions, final String[] atExtensions)
    {
        // listFiles gives null on an I/O error; only direct children are examined, since
        // subfolders are skipped below.
        File[] subFiles = rootDir.listFiles();
        if (subFiles == null || subFiles.length <= 0)
            return;
        
        for (File subFile : subFiles)
        {
            if (!subFile.isFile())
                continue;
            String fileName = subFile.getName();
            for (String audioExtension : audioExtensions)
            {
                // The match is case-sensitive on "." plus the extension, so "a.MP3" does not match
                // "mp3".
                if (fileName.endsWith("." + audioExtension)
                        && subFile.length() > MIN_FILE_LENGTH)
                {
                    /** process audio file */
                    
                    /* query the local media lib whether the path already exists */
                    boolean isExist = false;
                    try
                    {
                        // If the lookup throws, isExist stays false and the file is handled as
                        // new.
                        isExist = dbHelper.isSongExist(subFile.getPath());
                    }
                    catch (Exception e)
                    {
                        Log.e(tag, "isSongExist:" + e.getMessage());
                    }
                    if (!isExist)
                    {
                        /* insert Song info */
                        Song song = new Song();
                        // Ids are unique within the process even inside one millisecond: two files
                        // at time t get t and t+1, and if the clock reads less than the last id,
                        // last plus one is used.
                        lastLocalSongId = Math.max(System.currentTimeMillis(), lastLocalSongId + 1);
                        song.setId(String.valueOf(lastLocalSongId));
                        song.setMp3Url(subFile.getAbsolutePath());
                        // Removes every occurrence of the extension, so "song.mp3" gives the base
                        // name "song".
                        String name = fileName.replace("." + audioExtension, "");
                        
                        // "Title-Singer.mp3" fills both fields; when the name stays empty the base
                        // name is used, and an empty author becomes the unknown-artist string.
                        song = getSongInfoFromFileName(song, fileName);
                        if (TextUtils.isEmpty(song.getName()))
                        {
                            song.setName(name);
                        }
                        
                        if (TextUtils.isEmpty(song.getAuthor()))
                        {
                            song.setAuthor(context
                                    .getString(R.string.aa_btn_unknown_artist));
                        }
                        
                        // The lyric file must sit in the same folder with the same base name and
                        // ".lrc".
                        String lrcPath = scanLrcFile(rootDir, name);
                        if (!TextUtils.isEmpty(lrcPath))
                        {
                            song.setLyricUrl(lrcPath);
                        }
                        
                        // The cover search tries each image extension in resource order and takes
                        // the first file found.
                        String albumThumbnail = scanAlbumThumbnail(rootDir,
                                name, atExtensions);
                        if (!TextUtils.isEmpty(albumThumbnail))
                        {
                            song.setAlbumThumbnail(albumThumbnail);
                        }
                        
                        // A new local song starts with zero counts, no play time and status 0.
                        SongState songState = new SongState();
                        songState.setSongId(song.getId());
                        songState.setPlayCount(0);
                        songState.setCutCount(0);
                        songState.setLastestPlayTime(0);
                        songState.setStatus(0);
                        
                        try
                        {
                            // Detail before state: if the detail insert throws, no state row is
                            // added; if only the state insert throws, the detail row stays.
                            dbHelper.addSongDetail(song);
                            dbHelper.addSongState(songState);
                            Log.v(tag, "addSongDetail");
                        }
                        catch (Exception e)
                        {
                            Log.e(tag,
                                    "addSongDetail addSongState:"
                                            + e.getMessage());
                        }
                        
                    }
                    else
                    {
                        /* if the song case exist, re calculate the lyrc and albumThumbnail*/
                        try
                        {
                            // For a known file only the lyric and cover paths are refreshed; name
                            // and author are not read again.
                            Song song = dbHelper
                                    .getSongDetailByMp3Path(subFile.getPath());
                            
                            String name = fileName.replace("." + audioExtension, "");
                            
                            /* if the song has new lyrc, reset it into local media lib*/
                            String lrcPath = scanLrcFile(rootDir, name);
                            // A path is rewritten only when a file was found and differs from the
                            // stored one; a lyric that disappeared is cleared by checkLocalMusic
                            // instead.
                            if (!TextUtils.isEmpty(lrcPath)
                                    && !lrcPath.equals(song.getLyricUrl()))
                            {
                                try
                                {
                                    // Field code 1 selects the lyric path and 2 the cover path,
                                    // the same codes checkLocalMusic uses.
                                    dbHelper.resetSongUrl(song.getId(), lrcPath,
                                            1);
                                }
                                catch (Exception e)
                                {
                                    Log.e(tag, "resetSongUrl lrc:" + e.getMessage());
                                }
                            }
                            
                            /* if the song has new thumbnail, reset it into local media lib*/
                            String albumThumbnail = scanAlbumThumbnail(rootDir,
                                    name, atExtensions);
                            if (!TextUtils.isEmpty(albumThumbnail)
                                    && !albumThumbnail.equals(song
                                            .getAlbumThumbnail()))
                            {
                                try
                                {
                                    dbHelper.resetSongUrl(song.getId(),
                                            albumThumbnail,
                                            2);
                                }
                                catch (Exception e)
                                {
                                    Log.e(tag, "resetSongUrl albumThumbnail:"
                                            + e.getMessage());
                                }
                            }
                        }
                        catch (Exception e)
                        {
                            // A failure in the lookup, or in reading the returned song, skips this
                            // file's refresh and the scan moves on.
                            Log.e(tag, "getSongDetailByMp3Path:"
                                    + e.getMessage());
                        }
                        
                    }
                }
            }
        }
    }
    
    private Song getSongInfoFromFileName(Song song, String filename)
    {
        // Drops the last extension; dotEnd > 0 keeps a name that starts with a dot whole.
        int dotEnd = filename.lastIndexOf(".");
        if (dotEnd > 0)
        {
            filename = filename.substring(0, dotEnd);
        }
        
        String name = "";
        String author = "";
        try
        {
            if (!TextUtils.isEmpty(filename))
            {
                // "Title-Singer-Live" gives name "Title" and author "Singer"; with no hyphen, name
                // becomes the whole base name and the index [1] throws, leaving author empty.
                name = filename.split("-")[0];
                author = filename.split("-")[1];
            }
        }
        catch (Exception e)
        {
            Log.e(tag, "name author:" + e.getMessage());
        }
        
        // The song changes only when a name was found; author is then set even if empty, and a
        // leading hyphen leaves the name empty so nothing is set.
        if (!TextUtils.isEmpty(name))
        {
            song.setName(name);
            song.setAuthor(author);
        }
        
        return song;
    }
    
    /**
     * Reads an ID3v1 tag, the fixed 128 bytes at the end of an MP3, and overwrites name and artist
     * only with non-empty values.
     */
    private Song getMp3SongInfo(Song song)
    {
        try
        {
            File mp3File = new File(song.getMp3Url());
            RandomAccessFile randomAccessFile = new RandomAccessFile(mp3File, "r");
            byte[] tagBytes = new byte[128];
            // For files under 128 bytes the seek offset is negative and throws; the catch returns
            // the song unchanged.
            randomAccessFile.seek(randomAccessFile.length() - 128);
            randomAccessFile.read(tagBytes);
            Mp3Info info = new Mp3Info(tagBytes);
            if (!TextUtils.isEmpty(info.getSongName()))
            {
                song.setName(info.getSongName());
            }
            
            if (!TextUtils.isEmpty(info.getArtist()))
            {
                song.setAuthor(info.getArtist());
            }
            
        }
        catch (Exception e)
        {
            Log.e(tag, "getMp3SongInfo:" + e.getMessage());
        }
        
        return song;
    }
    
    private String scanLrcFile(final File rootDir, String fileName)
    {
        String path = "";
        
        // Built with "/" and the base name; isFile rules out a folder with that name.
        File lrcFile = new File(rootDir.getPath() + "/" + fileName + ".lrc");
        if (lrcFile.exists() && lrcFile.isFile())
        {
            path = lrcFile.getPath();
        }
        
        return path;
    }
    
    private String scanAlbumThumbnail(final File rootDir, String fileName,
            final String[] atExtensions)
    {
        String path = "";
        
        // Only the text after the last dot is removed before the image extension is appended.
        int end = fileName.lastIndexOf(".");
        if (end > 0)
        {
            fileName = fileName.substring(0, end);
        }
        
        for (String atExtension : atExtensions)
        {
            File atFile = new File(rootDir.getPath() + "/" + fileName + "."
                    + atExtension);
            if (atFile.exists())
            {
                path = atFile.getAbsolutePath();
                break;
            }
        }
        
        return path;
    }
    
    /**
     * Check Local Music 
     *      1. if a song mp3 file is not exist ,remove the song from DB
     *      2. if a song lrc file is not exist ,remove the url from DB
     *      3. if a song albumThumbnail is not exist ,remove the url from DB
     */
    public void checkLocalMusic()
    {
        // One try covers the whole loop, so an exception on any song stops the check for all songs
        // after it.
        try
        {
            ArrayList< Song > localSongs = dbHelper
                    .getSongsDetails(0);
            for (Song song : localSongs)
            {
                File mp3 = new File(song.getMp3Url());
                // A missing audio file removes the song from category items, state and details, in
                // that order.
                if (!mp3.exists() || !mp3.isFile())
                {
                    /* remove from category detail */
                    dbHelper.deleteCategoryDetailItem(song.getId());
                    
                    /* remove from songs state */
                    dbHelper.deleteSongState(song.getId());
                    
                    /* remove from songs details*/
                    dbHelper.deleteSongDetail(song.getId());
                    // The lyric and cover checks are skipped for a song just deleted.
                    continue;
                }
                
                if (!TextUtils.isEmpty(song.getLyricUrl()))
                {
                    File lrc = new File(song.getLyricUrl());
                    if (!lrc.exists() || !lrc.isFile())
                    {
                        // The stored lyric path is cleared to an empty string when that file no
                        // longer exists.
                        dbHelper.resetSongUrl(song.getId(), "",
                                1);
                    }
                }
                
                if (!TextUtils.isEmpty(song.getAlbumThumbnail()))
                {
                    File albumThumbnail = new File(song.getAlbumThumbnail());
                    if (!albumThumbnail.exists() || !albumThumbnail.isFile())
                    {
                        // Cover field code 2 is cleared the same way.
                        dbHelper.resetSongUrl(song.getId(), "",
                                2);
                    }
                }
            }
        }
        catch (Exception e)
        {
            Log.e(tag, "checkLocalMusic:" + e.getMessage());
        }
    }
    
    /**
     * capture the first page of Chinese hot songs from Web to initial song list,
     * only when on Wifi.
     */
    public void cattureInitSongsFromNet()
    {
        // Returns without any change unless the network controller reports Wi-Fi.
        if(!NetworkStateController.getInstance(context).isWifi())
        {
            return;
        }
        ArrayList< Song > songs = new ArrayList< Song >();
        
        // The default category is created before any fetched song is stored.
        CategorisePanelController.getInstance(context.getApplicationContext())
                .createDefaultCategory();
        
        /* capturing songs from net begin */
        songs.addAll(NetworkSongsUtil.captureSongs(CHENESE_HOT_URL, 0));
        
        // Any non-negative result counts as success; -1 remains when the insert throws, and then
        // no state row is written.
        for (Song song : songs)
        {
            int result = -1;
            try
            {
                result = dbHelper.addSongDetail(song);
            }
            catch (Exception e)
            {
                Log.e(tag, "addSongDetail:" + e.getMessage());
            }
            if (result >= 0)
            {
                SongState songState = new SongState();
                songState.setSongId(song.getId());
                songState.setPlayCount(0);
                songState.setCutCount(0);
                songState.setLastestPlayTime(0);
                // Status 1 marks a song as fetched from the network rather than found locally.
                songState.setStatus(1);
                try
                {
                    dbHelper.addSongState(songState);
                }
                catch (Exception e)
                {
                    Log.e(tag, "addSongState:" + e.getMessage());
                }
            }
        }
        
        SharedPreferences sp = context
                .getSharedPreferences(context.getString(R.string.app_name),
                        Context.MODE_PRIVATE);
        Editor editor = sp.edit();
        // Records page 0 as done even if the fetch returned nothing, so captureSongsFromNet next
        // asks this chart for offset 25.
        editor.putInt(CHENESE_HOT_KEY, 1);
        editor.commit();
    }
    
    /**
     * capture the next page of songs from each category of Web,
     * until the category's max page number is reached.
     */
    public void captureSongsFromNet()
    {
        // No Wi-Fi check here; the caller decides when to fetch.
        ArrayList< Song > songs = new ArrayList< Song >();
        SharedPreferences sp = context
                .getSharedPreferences(context.getString(R.string.app_name),
                        Context.MODE_PRIVATE);
        Editor editor = sp.edit();
        
        /* capturing songs from net begin */
        int chineseHotCurPage = sp.getInt(CHENESE_HOT_KEY, 0);
        gaUtil.trackEvent(tag, "captureSongsFromNet", "chineseHotCurPage",
                chineseHotCurPage);
        Log.v(tag, "chineseHotCurPage:" + chineseHotCurPage);
        // A stored 3 fetches offset 75 and saves 4; once the counter reaches 8 this chart is
        // skipped.
        if (chineseHotCurPage < CHENESE_HOT_MAX_PAGE_NUMBER)
        {
            songs.addAll(NetworkSongsUtil.captureSongs(CHENESE_HOT_URL,
                    chineseHotCurPage * 25));
            chineseHotCurPage = chineseHotCurPage + 1;
            // The counter is committed before the songs are stored, so songs that later fail to
            // insert are not fetched again.
            editor.putInt(CHENESE_HOT_KEY, chineseHotCurPage);
            editor.commit();
        }
        
        int chineseNewCurPage = sp.getInt(CHENESE_NEW_KEY, 0);
        gaUtil.trackEvent(tag, "captureSongsFromNet", "chineseNewCurPage",
                chineseNewCurPage);
        Log.v(tag, "chineseNewCurPage:" + chineseNewCurPage);
        // The four charts are fetched one after another and their songs gathered into one list.
        if (chineseNewCurPage < CHENESE_NEW_MAX_PAGE_NUMBER)
        {
            songs.addAll(NetworkSongsUtil.captureSongs(CHENESE_NEW_URL,
                    chineseNewCurPage * 25));
            chineseNewCurPage = chineseNewCurPage + 1;
            editor.putInt(CHENESE_NEW_KEY, chineseNewCurPage);
            editor.commit();
        }
        
        int westernHotCurPage = sp.getInt(WESTERN_HOT_KEY, 0);
        gaUtil.trackEvent(tag, "captureSongsFromNet", "westernHotCurPage",
                westernHotCurPage);
        Log.v(tag, "westernHotCurPage:" + westernHotCurPage);
        // Same paging rule with up to eight pages.
        if (westernHotCurPage < WESTERN_HOT_MAX_PAGE_NUMBER)
        {
            songs.addAll(NetworkSongsUtil.captureSongs(WESTERN_HOT_URL,
                    westernHotCurPage * 25));
            westernHotCurPage = westernHotCurPage + 1;
            editor.putInt(WESTERN_HOT_KEY, westernHotCurPage);
            editor.commit();
        }
        
        int westernNewCurPage = sp.getInt(WESTERN_NEW_KEY, 0);
        gaUtil.trackEvent(tag, "captureSongsFromNet", "westernNewCurPage",
                westernNewCurPage);
        Log.v(tag, "westernNewCurPage:" + westernNewCurPage);
        // With a maximum of two pages this chart stops after offsets 0 and 25.
        if (westernNewCurPage < WESTERN_NEW_MAX_PAGE_NUMBER)
        {
            songs.addAll(NetworkSongsUtil.captureSongs(WESTERN_NEW_URL,
                    westernNewCurPage * 25));
            westernNewCurPage = westernNewCurPage + 1;
            editor.putInt(WESTERN_NEW_KEY, westernNewCurPage);
            editor.commit();
        }
        
        /* caching songs to DB begin */
        for (Song song : songs)
        {
            // Same storing rule as the first-run fetch: a state row with status 1 only after a
            // successful detail insert.
            int result = -1;
            try
            {
                result = dbHelper.addSongDetail(song);
            }
            catch (Exception e)
            {
                Log.e(tag, "addSongDetail:" + e.getMessage());
            }
            if (result >= 0)
            {
                SongState songState = new SongState();
                songState.setSongId(song.getId());
                songState.setPlayCount(0);
                songState.setCutCount(0);
                songState.setLastestPlayTime(0);
                songState.setStatus(1);
                try
                {
                    dbHelper.addSongState(songState);
                }
                catch (Exception e)
                {
                    Log.e(tag, "addSongState:" + e.getMessage());
                }
            }
        }
    }
}
