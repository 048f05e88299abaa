/*
 * Exercises the playlist panel through Main: filling the list on first run, row play and long
 * press, locking, deleting, categorising and downloading rows, the plus, minus, reset and clear
 * buttons, shuffling, and the toast when nothing is left to add. Static helpers read the list
 * straight from the PlayListController singleton, so assertions check the controller's state, not
 * just the rows drawn. locked returns the indices of rows whose song has lock state 1, and confirm
 * presses the positive button of the newest alert and waits for its dialog to close. Each test
 * begins from firstRun, which leaves the list filled and its first song playing.
 */
package com.dalvelio.player.view;

import android.app.AlertDialog;
import android.app.Dialog;
import android.view.View;
import android.widget.ListView;
import android.widget.TextView;

import com.dalvelio.player.AppTestBase;
import com.dalvelio.player.R;
import com.dalvelio.player.controller.DBHelper;
import com.dalvelio.player.controller.PlayListController;
import com.dalvelio.player.model.PlayingListItem;
import com.dalvelio.player.model.po.Song;

import org.junit.Test;
import org.robolectric.shadows.ShadowAlertDialog;
import org.robolectric.shadows.ShadowDialog;

import java.util.HashSet;
import java.util.List;
import java.util.stream.Collectors;
import java.util.stream.IntStream;

import static com.dalvelio.player.Device.*;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotEquals;
import static org.junit.Assert.assertTrue;

public class PlayListPanelTest extends AppTestBase {

    static List<PlayingListItem> items() {
        return PlayListController.getInstance(null).getList();
    }

    /** The rows showing a locked song. */
    static List<Integer> locked() {
        // The list is fetched again for each index; a row counts as locked when its song's lock
        // state is 1, e.g. locking row 1 gives [1].
        return IntStream.range(0, items().size()).filter(i -> items().get(i).getPlayingItem().getLockState() == 1)
                .boxed().collect(Collectors.toList());
    }

    static void confirm() {
        // Assumes an alert is showing; only the most recent one is answered.
        ShadowAlertDialog.getLatestAlertDialog().getButton(AlertDialog.BUTTON_POSITIVE).performClick();
        idleUntilDialogClosed();
    }

    @Test
    public void emptyListIsFilledAndRowsPlayByButtonAndLongPress() throws Exception {
        Main main = firstRun(mediaLibrary());
        List<Song> list = songs();
        assertEquals(String.valueOf(list.size()), text(main, R.id.pl_tv_list_size));
        idleUntilPlaying(main, list.get(0).getName());
        // Starting the first song counts one play for it.
        assertEquals(1, DBHelper.getInstance(app).getPlayCount(list.get(0).getId()));
        tapRow(main, 2);
        assertEquals(View.VISIBLE, playlistRow(main, 2).findViewById(R.id.pla_ib_play).getVisibility());
        // Playing row 2 moves it to the top and drops the old first song, so [s0, s1, s2, s3]
        // becomes [s2, s1, s3, …] and s0 gains one cut.
        click(playlistRow(main, 2), R.id.pla_ib_play);
        idleUntilPlaying(main, list.get(2).getName());
        assertEquals(1, DBHelper.getInstance(app).getPlayCount(list.get(2).getId()));
        assertEquals(1, DBHelper.getInstance(app).getCutCount(list.get(0).getId()));
        assertEquals(ids(List.of(list.get(2), list.get(1), list.get(3))), ids(songs().subList(0, 3)));

        ListView lv = main.findViewById(R.id.pl_lv_play_list);
        // The long-click listener is called directly for row 1; its dialog closes on its own and
        // row 1's song then plays.
        lv.getOnItemLongClickListener().onItemLongClick(lv, playlistRow(main, 1), 1, 0);
        idleUntilDialogClosed();
        idleUntilPlaying(main, list.get(1).getName());
    }

    @Test
    public void lockOneAndAllAlsoOnGreyedRows() throws Exception {
        Main main = firstRun(mediaLibrary());
        click(playlistRow(main, 1), R.id.pla_ib_lock);
        assertEquals(List.of(1), locked());
        // Lock-all toggles: the first press locks every row and sets the lock-all image, the
        // second unlocks every row.
        click(main, R.id.pl_btn_lock_all);
        assertEquals(items().size(), locked().size());
        assertEquals(R.drawable.pl_btn_lock_all, drawableId(main.findViewById(R.id.pl_btn_lock_all)));
        click(main, R.id.pl_btn_lock_all);
        assertEquals(List.of(), locked());

        // single cycle greys rows 1..5; shown again, their lock buttons still work
        click(main, R.id.pp_btn_cycle_type);
        // Switching to another panel and back shows the playlist again, so the rows greyed by
        // single cycle are drawn anew before row 2 is locked.
        click(main, R.id.np_btn_statistic_panel);
        click(main, R.id.np_btn_playlist);
        click(playlistRow(main, 2), R.id.pla_ib_lock);
        assertEquals(List.of(2), locked());
    }

    @Test
    public void deletingAnotherRowLeavesPlaybackAlone() throws Exception {
        Main main = firstRun(mediaLibrary());
        List<Song> list = songs();
        idleUntilPlaying(main, list.get(0).getName());
        // Playback is paused first, so a change in playing state or play count below can come only
        // from the delete.
        click(main, R.id.pp_btn_play_pause);
        idleUntil(() -> !playing(main));
        int plays = DBHelper.getInstance(app).getPlayCount(list.get(0).getId());
        // Deleting a row other than the current one shortens the label by one and keeps the order
        // of the rest.
        tapRowButton(main, 3, R.id.pla_ib_delete);
        assertEquals(String.valueOf(list.size() - 1), text(main, R.id.pl_tv_list_size));
        list.remove(3);
        assertEquals(ids(list), ids(songs()));
        assertFalse(playing(main));
        assertEquals(plays, DBHelper.getInstance(app).getPlayCount(list.get(0).getId()));
        // Deleting the current row plays the next: after the removal above, list.get(1).
        tapRowButton(main, 0, R.id.pla_ib_delete);
        idleUntilPlaying(main, list.get(1).getName());
    }

    @Test
    public void rowCategoriseAndDownloadAndTheDownloadType() throws Exception {
        Main main = firstRun(mediaLibrary());
        Song net = null; // a net song added from another panel, seen when the list shows again
        for (Song s : DBHelper.getInstance(app).getSongsDetails(1)) {
            // Keeps the last song from getSongsDetails(1) that is not already in the list.
            net = ids(songs()).contains(s.getId()) ? net : s;
        }
        PlayListController.getInstance(app).addToPlaylist(net);
        click(main, R.id.np_btn_statistic_panel);
        click(main, R.id.np_btn_playlist);
        // The song added through the controller appears at row 1, right after the current song,
        // once the panel is shown again.
        assertEquals(net.getId(), items().get(1).getSong().getId());

        // Row 1 is tapped first so that its buttons are shown before one is pressed.
        tapRow(main, 1);
        playlistRow(main, 1).findViewById(R.id.pla_ib_categorise).performClick();
        Dialog categorise = ShadowDialog.getLatestDialog();
        assertTrue(categorise.isShowing() && categorise.findViewById(R.id.cd_lv_categories) != null);
        click(categorise.getWindow().getDecorView(), R.id.cd_btn_cancel);

        // Download shows a waiting dialog naming the song, and the row's status does not become 1.
        tapRowButton(main, 1, R.id.pla_ib_download);
        assertEquals("正在将《" + net.getName() + "》加入下载列表…",
                ((TextView) ShadowDialog.getLatestDialog().findViewById(R.id.du_tv_message)).getText().toString());
        assertNotEquals(1, items().get(1).getSongState().getStatus());

        assertEquals("手动下载", text(main, R.id.pl_btn_download_type));
        // The download-type button toggles between two labels; in the automatic mode no row has
        // status 1.
        click(main, R.id.pl_btn_download_type);
        assertEquals("自动下载", text(main, R.id.pl_btn_download_type));
        assertFalse(items().stream().anyMatch(i -> i.getSongState().getStatus() == 1));
        click(main, R.id.pl_btn_download_type);
        assertEquals("手动下载", text(main, R.id.pl_btn_download_type));
    }

    @Test
    public void plusMinusResetAndClear() throws Exception {
        Main main = firstRun(mediaLibrary());
        List<Song> list = songs();
        int n = list.size();
        main.findViewById(R.id.pl_btn_plus).performClick();
        // a frame drawn while the task is changing the list shows the rows the list was told of
        for (long end = System.currentTimeMillis() + 20000; items().size() == n && System.currentTimeMillis() < end; ) {
            Thread.sleep(5);
        }
        playlistRow(main, 0);
        idleUntilDialogClosed();
        assertEquals(String.valueOf(n + 1), text(main, R.id.pl_tv_list_size));
        // Minus removes the row plus added, restoring the original ids.
        click(main, R.id.pl_btn_subtract);
        assertEquals(ids(list), ids(songs()));

        // reset in auto download mode: locked rows stay, unlocked ones are replaced and queued
        click(main, R.id.pl_btn_download_type);
        tapRowButton(main, 2, R.id.pla_ib_lock);
        // Reset keeps row 0 and the locked row 2; rows 3 to n-1 get new songs, none with status 1;
        // row 1 is not checked.
        click(main, R.id.pl_btn_reset_list);
        List<String> now = ids(songs());
        assertEquals(List.of(list.get(0).getId(), list.get(2).getId()), List.of(now.get(0), now.get(2)));
        for (int i = 3; i < n; i++) {
            assertNotEquals(list.get(i).getId(), now.get(i));
            assertNotEquals(1, items().get(i).getSongState().getStatus());
        }
        click(main, R.id.pl_btn_download_type);

        click(main, R.id.pl_btn_lock_all); // all locked: reset asks first, then replaces every row
        // With every row locked, reset asks first; after confirming, none of the previous ids
        // remain, the playing one included, and the new first song plays.
        main.findViewById(R.id.pl_btn_reset_list).performClick();
        confirm();
        assertFalse(ids(songs()).stream().anyMatch(now::contains));
        idleUntilPlaying(main, songs().get(0).getName());

        // Clearing asks first, then shows the empty label, blanks the title and stops playback.
        main.findViewById(R.id.pl_btn_clear_list).performClick();
        confirm();
        assertEquals(View.VISIBLE, main.findViewById(R.id.pl_tv_play_list_empty).getVisibility());
        idleUntil(() -> text(main, R.id.pp_tv_title).isEmpty() && !playing(main));
        // Reset on an empty list fills it without asking and plays the first song.
        click(main, R.id.pl_btn_reset_list);
        assertEquals(String.valueOf(songs().size()), text(main, R.id.pl_tv_list_size));
        idleUntilPlaying(main, songs().get(0).getName());
    }

    @Test
    public void randomizeShufflesTheRowsAfterTheCurrentSong() throws Exception {
        Main main = firstRun(mediaLibrary());
        List<String> list = ids(songs());
        boolean lastMovedElsewhere = false;
        // Up to 10 shuffles; each must keep the head and the same set of songs, and the loop stops
        // once row 1 is not the song that was last before that shuffle.
        for (int k = 0; k < 10 && !lastMovedElsewhere; k++) {
            String last = ids(songs()).get(list.size() - 1);
            click(main, R.id.pl_btn_randomize_list);
            List<String> now = ids(songs());
            assertEquals(list.get(0), now.get(0));
            assertEquals(new HashSet<>(list), new HashSet<>(now));
            lastMovedElsewhere = !now.get(1).equals(last);
        }
        assertTrue(lastMovedElsewhere);
    }

    @Test
    public void noRandomSongLeftShowsItsToast() throws Exception {
        // With Wi-Fi off and every local song already in the list, plus has no song to add and
        // shows its toast instead.
        setWifi(false);
        Main main = firstRun(mediaLibrary());
        // every local song added, as the categorise panel's "add all to playlist" does
        PlayListController.getInstance(app).addToPlaylist(DBHelper.getInstance(app).getSongsDetails(0));
        click(main, R.id.pl_btn_plus);
        idleUntil(() -> "没有可添加的歌曲".equals(toastText()));
    }
}
