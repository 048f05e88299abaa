package com.dalvelio.player.controller;

import android.app.AlertDialog;

import com.dalvelio.player.AppTestBase;
import com.dalvelio.player.R;
import com.dalvelio.player.model.po.Song;
import com.dalvelio.player.view.Main;

import org.junit.Test;
import org.robolectric.shadows.ShadowAlertDialog;

import java.util.List;

import static com.dalvelio.player.Device.*;
import static org.junit.Assert.assertEquals;

public class PlayListControllerTest extends AppTestBase {

    /** What the other panels' row "play" does: the song goes to the front of the list and plays. */
    @Test
    public void addToPlaylistAndPlayTheCurrentSongAndOnAnEmptyList() throws Exception {
        Main main = firstRun(mediaLibrary());
        PlayListController c = PlayListController.getInstance(app);
        List<Song> list = songs();
        idleUntilPlaying(main, list.get(0).getName());
        c.addToPlaylistAndPlay(list.get(0).getId());
        idleUntilPlaying(main, list.get(0).getName());
        assertEquals(ids(list), ids(songs()));

        main.findViewById(R.id.pl_btn_clear_list).performClick();
        ShadowAlertDialog.getLatestAlertDialog().getButton(AlertDialog.BUTTON_POSITIVE).performClick();
        idleUntilDialogClosed();
        c.addToPlaylistAndPlay(list.get(3).getId());
        idleUntilPlaying(main, list.get(3).getName());
        assertEquals(List.of(list.get(3).getId()), ids(songs()));
    }
}
