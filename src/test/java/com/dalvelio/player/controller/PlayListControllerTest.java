/*
 * Checks PlayListController.addToPlaylistAndPlay on a full and on an emptied playlist. Also checks
 * that DBHelper's playlist queries return nothing once neither Wi-Fi nor the card is available.
 */
package com.dalvelio.player.controller;

import android.app.AlertDialog;
import android.content.Intent;
import android.net.Uri;
import android.os.Environment;

import com.dalvelio.player.AppTestBase;
import com.dalvelio.player.R;
import com.dalvelio.player.model.po.Song;
import com.dalvelio.player.view.Main;

import org.junit.Test;
import org.robolectric.shadows.ShadowAlertDialog;
import org.robolectric.shadows.ShadowEnvironment;

import java.util.List;

import static com.dalvelio.player.Device.*;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNull;

public class PlayListControllerTest extends AppTestBase {

    /** What the other panels' row "play" does: the song goes to the front of the list and plays. */
    @Test
    public void addToPlaylistAndPlayTheCurrentSongAndOnAnEmptyList() throws Exception {
        Main main = firstRun(mediaLibrary());
        PlayListController c = PlayListController.getInstance(app);
        List<Song> list = songs();
        idleUntilPlaying(main, list.get(0).getName());
        // Adding the song already at the front plays it again and leaves the order of ids
        // unchanged.
        c.addToPlaylistAndPlay(list.get(0).getId());
        idleUntilPlaying(main, list.get(0).getName());
        assertEquals(ids(list), ids(songs()));

        main.findViewById(R.id.pl_btn_clear_list).performClick();
        // Confirms the clear-list dialog with its positive button; waiting for it to close makes
        // sure the list is empty before the next add.
        ShadowAlertDialog.getLatestAlertDialog().getButton(AlertDialog.BUTTON_POSITIVE).performClick();
        idleUntilDialogClosed();
        c.addToPlaylistAndPlay(list.get(3).getId());
        idleUntilPlaying(main, list.get(3).getName());
        // On an empty list the added song becomes the only entry.
        assertEquals(List.of(list.get(3).getId()), ids(songs()));
    }

    /** With neither Wi-Fi nor a card no song qualifies: the playlist's queries answer empty, with the toast. */
    @Test
    public void withNeitherWifiNorCardNoSongQualifies() throws Exception {
        setWifi(false);
        firstRun(mediaLibrary());
        // Both the storage state and the removal broadcast are set, and the wait covers the
        // controller reacting to the broadcast before the queries run.
        ShadowEnvironment.setExternalStorageState(Environment.MEDIA_REMOVED);
        app.sendBroadcast(new Intent(Intent.ACTION_MEDIA_REMOVED, Uri.parse("file:///sdcard")));
        idleUntil(() -> !ExternalStorageStateController.getInstance(app).isMediaMounted());
        DBHelper db = DBHelper.getInstance(app);
        assertNull(db.getRandomSong());
        assertEquals(0, db.getRandomSongs(6).size());
        assertEquals(0, db.getPlayingList().size());
        idleUntil(() -> "没有可添加的歌曲".equals(toastText()));
    }
}
