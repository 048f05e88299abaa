/*
 * Checks LoadingController against a media folder and against StubSite. A folder scan stores only
 * audio files above 1048576 bytes, along with the lyric and picture that share the song's base
 * name. A later check drops songs whose files are gone and blanks thumbnails whose pictures are
 * missing. Network capture stores net songs and advances page counters in shared preferences, but
 * stores nothing while Wi-Fi is off.
 */
package com.dalvelio.player.controller;

import android.content.Context;
import android.content.SharedPreferences;

import com.dalvelio.player.AppTestBase;
import com.dalvelio.player.R;
import com.dalvelio.player.model.po.Song;
import com.dalvelio.player.stubs.StubSite;

import org.junit.Test;

import java.io.File;
import java.io.FileOutputStream;
import java.util.ArrayList;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;

public class LoadingControllerTest extends AppTestBase {

    /**
     * Writes a file of the given size, all zero bytes, and returns it; the scan looks only at
     * names and lengths.
     */
    private static File write(File dir, String name, int size) throws Exception {
        File f = new File(dir, name);
        FileOutputStream out = new FileOutputStream(f);
        out.write(new byte[size]);
        out.close();
        return f;
    }

    @Test
    public void scanFindsBigAudioWithLyricAndThumbnailAndCheckPrunesGoneFiles() throws Exception {
        File dir = newDir("music");
        // 1048577 is one byte over 1048576, so this file is kept while small.mp3, at exactly
        // 1048576, is left out; with the 2 MiB file that makes the two local songs asserted below.
        File mp3 = write(dir, "晴天-周杰伦.mp3", 1048577);
        write(dir, "晴天-周杰伦.lrc", 10);
        File png = write(dir, "晴天-周杰伦.png", 10);
        write(dir, "small.mp3", 1048576);
        File gone = write(dir, "Gone-Nobody.mp3", 2 * 1048576);

        LoadingController lc = LoadingController.getInstance(app);
        lc.scanLocalMusic(dir.getPath());
        DBHelper db = DBHelper.getInstance(app);
        ArrayList<Song> local = db.getSongsDetails(0);
        assertEquals(2, local.size());
        // As the assertions show, name and author come from the two halves of the file name around
        // the dash; the lyric path is stored as built from dir, the thumbnail as an absolute path.
        Song song = db.getSongDetailByMp3Path(mp3.getPath());
        assertEquals("晴天", song.getName());
        assertEquals("周杰伦", song.getAuthor());
        assertEquals(new File(dir, "晴天-周杰伦.lrc").getPath(), song.getLyricUrl());
        assertEquals(png.getAbsolutePath(), song.getAlbumThumbnail());

        assertTrue(gone.delete());
        assertTrue(png.delete());
        // With the 2 MiB file and the picture deleted, the check removes that song and blanks the
        // thumbnail but keeps the lyric path, whose file still exists.
        lc.checkLocalMusic();
        local = db.getSongsDetails(0);
        assertEquals(1, local.size());
        assertEquals("", local.get(0).getAlbumThumbnail());
        assertEquals(song.getLyricUrl(), local.get(0).getLyricUrl());
    }

    @Test
    public void netCaptureStoresNetSongsAndAdvancesPageCounters() throws Exception {
        StubSite.start();
        LoadingController lc = LoadingController.getInstance(app);
        DBHelper db = DBHelper.getInstance(app);
        lc.cattureInitSongsFromNet();
        // Argument 1 selects net songs, as 0 selected the scanned local ones; the first capture
        // yields 25 of them under a single category.
        ArrayList<Song> net = db.getSongsDetails(1);
        assertEquals(25, net.size());
        assertTrue(net.get(0).getMp3Url().startsWith("http://"));
        assertEquals(1, db.getAllCategorys().size());

        lc.captureSongsFromNet();
        SharedPreferences sp = app.getSharedPreferences(app.getString(R.string.app_name),
                Context.MODE_PRIVATE);
        assertEquals(2, sp.getInt("chenese_hot_key", 0));
        assertEquals(1, sp.getInt("chenese_new_key", 0));
        assertEquals(1, sp.getInt("western_hot_key", 0));
        assertEquals(1, sp.getInt("western_new_key", 0));
        // 15 more hot songs, 20 new, 25 western hot, 15 western new
        assertEquals(25 + 15 + 20 + 25 + 15, db.getSongsDetails(1).size());
    }

    @Test
    public void netCaptureNeedsWifi() throws Exception {
        setWifi(false);
        LoadingController.getInstance(app).cattureInitSongsFromNet();
        assertEquals(0, DBHelper.getInstance(app).getAllSongsCount());
    }
}
