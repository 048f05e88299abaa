/*
 * Runs DownloadService end to end against StubSite. A playlist row and a search result queue songs
 * whose three tasks, mp3, lyric and picture, download to local files and update the stored song
 * and the row icons. Leaving the app stops the service, and a new start resumes the partial file
 * with a Range request; an exit during the song lookup fetches no file, and a failing task does
 * not block the next one. Task statuses come as lists indexed by type, with 0 waiting, 2 done and
 * 4 failed as asserted here.
 */
package com.dalvelio.player.controller.download;

import android.app.Notification;
import android.app.NotificationManager;
import android.content.Context;
import android.content.Intent;
import android.os.PowerManager;
import android.widget.EditText;
import android.widget.ListView;

import com.dalvelio.player.AppTestBase;
import com.dalvelio.player.Device;
import com.dalvelio.player.R;
import com.dalvelio.player.controller.DBHelper;
import com.dalvelio.player.controller.PlayListController;
import com.dalvelio.player.model.PlayingListItem;
import com.dalvelio.player.model.po.DownloadTask;
import com.dalvelio.player.model.po.Song;
import com.dalvelio.player.stubs.StubSite;
import com.dalvelio.player.view.Main;

import org.junit.Test;
import org.robolectric.Robolectric;
import org.robolectric.shadows.ShadowPowerManager;

import java.io.File;
import java.nio.file.Files;
import java.util.ArrayList;
import java.util.List;

import static com.dalvelio.player.controller.download.DownloadService.NOTIFICATION_COMPLETED_ID;
import static com.dalvelio.player.controller.download.DownloadService.NOTIFICATION_PROGRESS_ID;
import static java.util.Arrays.asList;
import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

public class DownloadServiceTest extends AppTestBase {

    @Test
    public void rowsOfPlaylistAndSearchQueueSongsThatDownloadToLocalFiles() throws Exception {
        Main main = Device.firstRun(Device.mediaLibrary());
        DBHelper db = DBHelper.getInstance(app);
        Song a = Device.downloadPlaylistRow(main, 0);
        // Each task's URL is FILE_BASE plus the song id, and its path is ROOT_PATH plus
        // name-author, each with its type's extension: 0 mp3, 1 lyric, 2 picture.
        String url = StubSite.FILE_BASE + a.getId();
        String path = DownloadService.ROOT_PATH + a.getName() + "-" + a.getAuthor();
        List<String> tasks = new ArrayList<>();
        for (DownloadTask t : db.getDownloadTasks(a.getId())) {
            tasks.add(t.getType() + " " + t.getUrl() + " " + t.getPath());
        }
        assertEquals(asList("0 " + url + ".mp3 " + path + ".mp3", "1 " + url + ".lrc " + path + ".lrc",
                "2 " + url + ".png " + path + ".png"), tasks);

        // a song found by the search is queued behind it and shows the waiting icon
        String[] b = null;
        // Picks the first catalogue entry not in the playlist: once b is set the condition keeps
        // it, and playlistRow returns -1 for ids that are absent.
        for (String[] s : StubSite.catalogue()) {
            b = b == null && playlistRow(s[0]) < 0 ? s : b;
        }
        main.findViewById(R.id.np_btn_search_panel).performClick();
        Device.idleUntil(() -> main.findViewById(R.id.sp_et_search_input) != null);
        ((EditText) main.findViewById(R.id.sp_et_search_input)).setText(b[2] + " " + b[3]);
        // The search text comes from the entry's third and fourth fields, and the wait below
        // expects exactly one result.
        main.findViewById(R.id.sp_btn_search).performClick();
        ListView results = main.findViewById(R.id.sp_lv_search_results);
        Device.idleUntil(() -> results.getAdapter() != null && results.getAdapter().getCount() == 1);
        Device.rowView(results, 0, R.id.sa_btn_add_to_download_list).performClick();
        String bId = b[0];
        // Queued behind song a, all three of b's tasks stay at status 0 while a downloads.
        Device.idleUntil(() -> Device.taskStatuses(bId).equals(asList(0, 0, 0)));
        assertEquals(R.drawable.lva_iv_status_waitting_download, icon(results, 0, R.id.sa_iv_status));

        // the first downloads in the background with its progress notification
        ListView playlist = main.findViewById(R.id.pl_lv_play_list);
        Device.idleUntil(() -> Device.notification(NOTIFICATION_PROGRESS_ID) != null);
        // The progress notification names the file being fetched, here a's mp3 as name-author.mp3.
        assertEquals("正在下载：" + a.getName() + "-" + a.getAuthor() + ".mp3",
                Device.notificationText(NOTIFICATION_PROGRESS_ID, R.id.dpn_tv_download_name));
        assertEquals(R.drawable.lva_iv_status_downloading, icon(playlist, playlistRow(a.getId()), R.id.pla_iv_status));

        Device.idleUntilMp3Downloaded(a);
        // Status 2 on all three tasks marks them finished; the mp3 bytes must equal what StubSite
        // serves for that catalogue entry.
        Device.idleUntil(() -> Device.taskStatuses(a.getId()).equals(asList(2, 2, 2)));
        File[] files = Device.downloadFiles(a);
        assertArrayEquals(StubSite.mp3(catalogue(a.getId())), Files.readAllBytes(files[0].toPath()));
        assertTrue(files[1].isFile() && files[2].isFile());
        // a task is marked done just before its local path is stored; the song's completion follows both
        Device.idleUntil(() -> icon(playlist, playlistRow(a.getId()), R.id.pla_iv_status) == R.drawable.lva_iv_status_local);
        Song stored = db.getSongDetails(a.getId());
        // The stored song's three URLs are replaced by the local paths the tasks wrote.
        assertEquals(asList(path + ".mp3", path + ".lrc", path + ".png"),
                asList(stored.getMp3Url(), stored.getLyricUrl(), stored.getAlbumThumbnail()));
        assertTrue(new DownloadPanelController(app).getCompletedDownloadSongs().stream()
                .anyMatch(s -> s.getId().equals(a.getId())));
    }

    @Test
    public void serviceStartedAgainQueuesTheWaitingSongAndResumesItsPartialFile() throws Exception {
        Main main = Device.firstRun(Device.mediaLibrary());
        Song song = Device.downloadPlaylistRow(main, 0);
        File mp3 = Device.downloadFiles(song)[0];
        // The partial download sits beside the mp3 with the TEMP_TYPE suffix; its length is where
        // a resumed request must start.
        File part = new File(mp3.getPath() + DownloadService.TEMP_TYPE);
        String get = "GET www.google.cn/music/file/" + song.getId() + ".mp3 Range: bytes=";
        DownloadService service = Device.service(DownloadService.class);
        NotificationManager nm = (NotificationManager) app.getSystemService(Context.NOTIFICATION_SERVICE);
        // the user leaves the app mid-download (menu Exit) and starts it again, a few times
        for (int run = 0; run < 8; run++) {
            Device.idleUntil(() -> part.length() > 0 && Device.notification(NOTIFICATION_PROGRESS_ID) != null);
            PowerManager.WakeLock lock = ShadowPowerManager.getLatestWakeLock();
            assertEquals(DownloadService.class.getName(), shadowOf(lock).getTag());
            assertTrue(lock.isHeld());
            // FINISH_ACTION is what the exit sends; the service must release its wake lock, stop
            // itself, drop the progress notification and return the tasks to waiting.
            app.sendBroadcast(new Intent(Main.FINISH_ACTION));
            Device.idleUntil(() -> !lock.isHeld());
            assertTrue(shadowOf(service).isStoppedBySelf());
            assertNull(Device.notification(NOTIFICATION_PROGRESS_ID));
            assertEquals(asList(0, 0, 0), Device.taskStatuses(song.getId()));
            // The stopped service is destroyed explicitly before a fresh one is built.
            service.onDestroy();

            long size = part.length();
            // a notice of completed downloads is still shown; the resumed download clears it
            nm.notify(NOTIFICATION_COMPLETED_ID, new Notification());
            StubSite.clearRequests();
            service = Robolectric.buildService(DownloadService.class).create().get();
            // The resumed request asks for bytes from the saved length onward, so a 40000-byte
            // part would produce bytes=40000-.
            Device.idleUntil(() -> Device.notification(NOTIFICATION_PROGRESS_ID) != null
                    && StubSite.requests().contains(get + size + "-"));
            assertNull("run " + run, Device.notification(NOTIFICATION_COMPLETED_ID));
        }
        Device.idleUntilMp3Downloaded(song);
        assertArrayEquals(StubSite.mp3(catalogue(song.getId())), Files.readAllBytes(mp3.toPath()));
    }

    @Test
    public void exitWhileTheSongIsLookedUpLeavesItsFilesAlone() throws Exception {
        Main main = Device.firstRun(Device.mediaLibrary());
        // Holding the song-info response keeps the download at its lookup step when the exit
        // broadcast arrives.
        StubSite.holdSongInfo(true);
        Song song = Device.downloadPlaylistRow(main, 0);
        Device.idleUntil(() -> StubSite.requests().stream().anyMatch(r -> r.contains("/music/songinfo?id=" + song.getId())));
        app.sendBroadcast(new Intent(Main.FINISH_ACTION));
        Device.idleUntil(() -> true);
        StubSite.holdSongInfo(false);
        // After the hold is released, the DownloadThread threads are allowed to finish, and none
        // of them requested the song's file.
        Device.idleUntil(() -> Device.threadsEnded("DownloadThread"));
        assertFalse(StubSite.requests().stream().anyMatch(r -> r.contains("/music/file/" + song.getId())));
    }

    @Test
    public void taskWithoutUrlFailsAndTheNextTaskStillDownloads() throws Exception {
        StubSite.start();
        // The service is created directly, without Main, and gets the song through the broadcast.
        Robolectric.buildService(DownloadService.class).create();
        // a song the site no longer has: its mp3 is gone, it never had a lyric, its picture is left
        Song song = new Song();
        song.setId("gone1");
        song.setName("旧歌");
        song.setAuthor("无名");
        song.setMp3Url(StubSite.FILE_BASE + "gone1.mp3");
        song.setLyricUrl("");
        song.setAlbumThumbnail(StubSite.FILE_BASE + "g1001.png");
        // Deleting earlier files first means the picture found at the end comes from this run.
        Device.deleteDownloadFiles(song);
        Intent add = new Intent(DownloadService.CMD_ADD_DOWNLOAD_SONG);
        add.putExtra(DownloadService.PARAM_ADD_DOWNLOAD_SONG, song);
        add.putExtra(DownloadService.PARAM_ADD_DOWNLOAD_TYPES, new int[]{0, 1, 2});
        app.sendBroadcast(add);
        Device.idleUntil(() -> Device.notification(NOTIFICATION_COMPLETED_ID) != null);
        // The mp3 gone from the site and the empty lyric URL both end failed at 4, while the
        // picture ends done at 2; the summary counts three tasks, one completed and two failed.
        assertEquals(asList(4, 4, 2), Device.taskStatuses("gone1"));
        assertTrue(Device.downloadFiles(song)[2].isFile());
        assertEquals("共3个任务：完成1个，失败2个，删除0个",
                Device.notificationText(NOTIFICATION_COMPLETED_ID, R.id.dcn_tv_completed_details));
    }

    /**
     * Returns the catalogue entry whose first field equals the id, or null if there is none.
     */
    private static String[] catalogue(String id) {
        for (String[] s : StubSite.catalogue()) {
            if (s[0].equals(id)) {
                return s;
            }
        }
        return null;
    }

    /**
     * Returns the song's row index in the current playing list, or -1 when it is absent.
     */
    private int playlistRow(String id) {
        List<PlayingListItem> items = PlayListController.getInstance(app).getList();
        for (int i = 0; i < items.size(); i++) {
            if (items.get(i).getSong().getId().equals(id)) {
                return i;
            }
        }
        return -1;
    }

    /**
     * Returns the resource id the row's status background was built from; populateItems lays out
     * rows first, and getChildAt counts from the first laid-out child, so position matches the
     * adapter row only while the list starts at row 0.
     */
    private static int icon(ListView list, int position, int id) {
        shadowOf(list).populateItems();
        return shadowOf(list.getChildAt(position).findViewById(id).getBackground()).getCreatedFromResId();
    }
}
