/*
 * Checks the statistics panel after playback has left play and cut records in the database: the
 * latest-played, most-played and most-cut views, paging through 45 cut songs, the row actions, and
 * refreshes on Wi-Fi, storage and download broadcasts. Tests seed StubSite catalogue songs
 * straight into the database through seed and mostPlayedNetSongs. openStatistics then installs
 * SearchPanelTest.workAfterFrame and opens the panel, and show switches views, waiting for the
 * running label to hide and for the list to finish layout. Gestures, dialog reading and broadcast
 * lookup come from SearchPanelTest's shared helpers.
 */
package com.dalvelio.player.view;

import android.app.Dialog;
import android.content.Intent;
import android.database.DataSetObserver;
import android.view.View;
import android.widget.ListView;

import com.dalvelio.player.AppTestBase;
import com.dalvelio.player.Device;
import com.dalvelio.player.R;
import com.dalvelio.player.controller.DBHelper;
import com.dalvelio.player.controller.PlayListController;
import com.dalvelio.player.controller.StatisticController;
import com.dalvelio.player.model.PlayingListItem;
import com.dalvelio.player.model.po.DownloadTask;
import com.dalvelio.player.model.po.Song;
import com.dalvelio.player.model.po.SongState;
import com.dalvelio.player.stubs.StubSite;
import com.dalvelio.player.view.download.DownloadCompletedPanel;

import org.junit.Test;
import org.robolectric.Robolectric;
import org.robolectric.shadows.ShadowDialog;

import java.util.ArrayList;

import static com.dalvelio.player.view.SearchPanelTest.fling;
import static com.dalvelio.player.view.SearchPanelTest.lastBroadcast;
import static com.dalvelio.player.view.SearchPanelTest.scrollToEnd;
import static com.dalvelio.player.view.SearchPanelTest.text;
import static com.dalvelio.player.view.SearchPanelTest.waitDialogText;
import static com.dalvelio.player.view.SearchPanelTest.wifiBroadcast;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;

/** Section F, statistics: the panel opened from the navigation after songs were played and cut. */
public class StatisticPanelTest extends AppTestBase {

    @Test
    public void latestMostPlayedAndMostCutWithPaging() throws Exception {
        Main main = Device.firstRun(Device.mediaLibrary());
        // The player title being non-empty shows that the first song has started.
        Device.idleUntil(() -> text(main, R.id.pp_tv_title).length() > 0);
        String cut = text(main, R.id.pp_tv_title);
        main.findViewById(R.id.pp_btn_next).performClick();            // cuts the first song
        Device.idleUntil(() -> !text(main, R.id.pp_tv_title).equals(cut));
        String playing = text(main, R.id.pp_tv_title);

        ListView list = openStatistics(main);                          // latest played first
        assertTrue(main.findViewById(R.id.stp_btn_lastest_play).isSelected());
        // Two songs have played so far: the cut first song and the one now playing.
        assertEquals("已显示2首，共2首", text(main, R.id.stp_tv_statistis_results_title));
        assertTrue(text(list.getChildAt(0), R.id.sta_tv_title).startsWith(playing));
        assertTrue(text(list.getChildAt(1), R.id.sta_tv_title).startsWith(cut));
        assertTrue(text(list.getChildAt(0), R.id.sta_tv_statistic_info).matches("1 最近播放：\\d\\d-\\d\\d .*"));

        show(main, R.id.stp_btn_most_play);
        assertTrue(main.findViewById(R.id.stp_btn_most_play).isSelected());
        assertEquals(2, list.getCount());
        // The second row shows rank 2 followed by its play count.
        assertTrue(text(list.getChildAt(1), R.id.sta_tv_statistic_info).matches("2 播放\\d+次"));

        show(main, R.id.stp_btn_most_cut);
        // Only the first song was cut, so the most-cut view has a single row with one cut.
        assertEquals(1, list.getCount());
        assertTrue(text(list.getChildAt(0), R.id.sta_tv_title).startsWith(cut));
        assertEquals("1 切歌1次", text(list.getChildAt(0), R.id.sta_tv_statistic_info));

        DBHelper db = DBHelper.getInstance(app);                       // 44 more cut songs
        int n = 0;
        for (String[] s : StubSite.catalogue()) {
            // Skips the catalogue entry whose name, s[2], is the cut song's title and stops at 44,
            // so the most-cut total becomes 45.
            if (n < 44 && !s[2].equals(cut)) {
                seed(db, s);
                // Records a cut for each seeded song so that it appears in the most-cut view.
                db.setCutCount(s[0]);
                n++;
            }
        }
        // Clicking most-cut again reloads the view from the database, so the newly seeded rows are
        // counted.
        show(main, R.id.stp_btn_most_cut);
        assertEquals("已显示20首，共45首", text(main, R.id.stp_tv_statistis_results_title));
        // 45 rows page as 20, 20 and 5, so the second fetch loads the last 5; each entry holds the
        // loading label and the rows shown afterwards.
        String[][] pages = {{"正在加载下20首…", "40"}, {"正在加载最后5首…", "45"}};
        for (String[] p : pages) {
            scrollToEnd(list);
            fling(list);
            // The statistics panel shows its loading text in the view with id sp_tv_running.
            assertEquals(p[0], text(main, R.id.sp_tv_running));
            Device.idleUntil(() -> !main.findViewById(R.id.sp_tv_running).isShown());
            assertEquals("已显示" + p[1] + "首，共45首", text(main, R.id.stp_tv_statistis_results_title));
        }
        assertEquals(45, list.getCount());
    }

    @Test
    public void rowPlaysAddsToPlaylistCategorisesAndQueuesDownload() throws Exception {
        Main main = Device.firstRun(Device.mediaLibrary());
        // The two seeded songs are played 9 and 8 times, so the test expects them in rows 0 and 1
        // of the most-played view.
        String[][] songs = mostPlayedNetSongs(2);
        ListView list = openStatistics(main);
        show(main, R.id.stp_btn_most_play);

        // The statistics row's own categorise id tells select when the row has been redrawn
        // expanded.
        View row = SearchPanelTest.select(list, 0, R.id.sta_btn_categorise);
        row.findViewById(R.id.sta_btn_play).performClick();
        assertEquals("正在播放《" + songs[0][2] + "》…", waitDialogText());
        Device.idleUntil(() -> songs[0][2].equals(text(main, R.id.pp_tv_title)));

        row = SearchPanelTest.select(list, 1, R.id.sta_btn_categorise);
        row.findViewById(R.id.sta_btn_add_to_playlist).performClick();
        assertEquals("正在将《" + songs[1][2] + "》加入播放列表…", waitDialogText());
        Device.idleUntil(() -> !ShadowDialog.getLatestDialog().isShowing());
        // The list is captured again before it is read, so the added song shows at index 1, after
        // the song that is playing.
        PlayListController.getInstance(app).captureList();
        ArrayList<PlayingListItem> playlist = PlayListController.getInstance(app).getList();
        assertEquals(songs[1][0], playlist.get(1).getSong().getId());

        // Row 0 is reselected first, so its buttons are visible before categorise is clicked.
        SearchPanelTest.select(list, 0, R.id.sta_btn_categorise).findViewById(R.id.sta_btn_categorise).performClick();
        Dialog categorise = ShadowDialog.getLatestDialog();
        assertTrue(categorise.isShowing());
        assertTrue(categorise.findViewById(R.id.cd_lv_categories) != null);
        categorise.findViewById(R.id.cd_btn_cancel).performClick();

        row = SearchPanelTest.select(list, 1, R.id.sta_btn_categorise);
        row.findViewById(R.id.sta_btn_add_to_download_list).performClick();
        assertEquals("正在将《" + songs[1][2] + "》加入下载列表…", waitDialogText());
        Device.idleUntil(() -> !ShadowDialog.getLatestDialog().isShowing());
        // The newest add-task broadcast must carry the second seeded song.
        Intent cmd = lastBroadcast("com.dalvelio.player.downservice.cmdaddtask");
        assertEquals(songs[1][0], ((Song) cmd.getSerializableExtra(
                "com.dalvelio.player.downservice.paramaddtask")).getId());
    }

    @Test
    public void refreshesOnWifiStorageDownloadAndPlayingACompletedDownload() throws Exception {
        Main main = Device.firstRun(Device.mediaLibrary());
        String[][] songs = mostPlayedNetSongs(1);
        ListView list = openStatistics(main);
        show(main, R.id.stp_btn_most_play);
        // A one-element array, so the anonymous observer can raise a count that the lambdas below
        // read.
        int[] redraws = {0};
        // Counts the adapter's change notifications; each refresh of the list raises the count.
        list.getAdapter().registerDataSetObserver(new DataSetObserver() {
            @Override
            public void onChanged() {
                redraws[0]++;
            }
        });
        View row = SearchPanelTest.select(list, 0, R.id.sta_btn_categorise);
        assertTrue(row.findViewById(R.id.sta_btn_play).isShown());

        setWifi(false);
        wifiBroadcast(false);                  // a net song cannot be played off Wi-Fi
        Device.idleUntil(() -> !list.getChildAt(0).findViewById(R.id.sta_btn_play).isShown());
        // With Wi-Fi off, the download button is hidden along with the play button.
        assertFalse(list.getChildAt(0).findViewById(R.id.sta_btn_add_to_download_list).isShown());
        setWifi(true);
        wifiBroadcast(true);
        Device.idleUntil(() -> list.getChildAt(0).findViewById(R.id.sta_btn_play).isShown());

        // Each broadcast must cause at least one more change notification than had arrived before
        // it was sent.
        for (String action : new String[] {"is_media_mounted", "com.dalvelio.player.downservice.srvcompletedsong"}) {
            int before = redraws[0];
            app.sendBroadcast(new Intent(action));
            Device.idleUntil(() -> redraws[0] > before);
        }

        // The completion notification's panel: tapping the downloaded song plays it.
        DownloadTask task = new DownloadTask();
        task.setId(songs[0][0]);
        task.setType(0);
        task.setStatus(2);
        // The intent carries one completed task and empty failed and deleted arrays under the
        // download service's extra names.
        Intent completed = new Intent(app, DownloadCompletedPanel.class)
                .putExtra("com.dalvelio.player.downservice.paramcompletedtasks", new DownloadTask[] {task})
                .putExtra("com.dalvelio.player.downservice.paramfailedtasks", new DownloadTask[0])
                .putExtra("com.dalvelio.player.downservice.paramdeletedtasks", new DownloadTask[0]);
        // setup takes the activity through create, start and resume, so its completed list is
        // filled before the tap.
        DownloadCompletedPanel panel = Robolectric.buildActivity(DownloadCompletedPanel.class, completed).setup().get();
        ListView done = panel.findViewById(R.id.dcp_lv_completed);
        int before = redraws[0];
        // Tapping the row finishes the completion panel at once; the statistics list changes once
        // queued work has run.
        done.performItemClick(done.getAdapter().getView(0, null, done), 0, 0);
        assertTrue(panel.isFinishing());
        Device.idleUntil(() -> redraws[0] > before);
    }

    /** Net songs of the catalogue, not in the playlist, played 9, 8, ... times (most played first). */
    private String[][] mostPlayedNetSongs(int count) throws Exception {
        DBHelper db = DBHelper.getInstance(app);
        // The playlist is captured first so that songs already in it can be excluded.
        PlayListController.getInstance(app).captureList();
        ArrayList<String> inList = new ArrayList<>();
        for (PlayingListItem item : PlayListController.getInstance(app).getList()) {
            inList.add(item.getSong().getId());
        }
        String[][] chosen = new String[count][];
        int n = 0;
        for (String[] s : StubSite.catalogue()) {
            // Takes the first count catalogue songs that are not in the playlist.
            if (n < count && !inList.contains(s[0])) {
                seed(db, s);
                // The n-th chosen song gets 9 - n plays, so with count 2 the two songs get 9 and
                // then 8.
                for (int k = 0; k < 9 - n; k++) {
                    db.setPlayCount(s[0]);
                }
                chosen[n++] = s;
            }
        }
        // If the catalogue has too few eligible songs, the trailing entries stay null.
        return chosen;
    }

    /** The catalogue song in the database as a net song, as a chart capture leaves it. */
    private static Song seed(DBHelper db, String[] s) throws Exception {
        Song song = new Song();
        song.setId(s[0]);
        song.setName(s[2]);
        song.setAuthor(s[3]);
        // The song, lyric and thumbnail URLs all join StubSite.FILE_BASE with the id and an .mp3,
        // .lrc or .png suffix.
        song.setMp3Url(StubSite.FILE_BASE + s[0] + ".mp3");
        song.setLyricUrl(StubSite.FILE_BASE + s[0] + ".lrc");
        song.setAlbumThumbnail(StubSite.FILE_BASE + s[0] + ".png");
        db.addSongDetail(song);
        SongState state = new SongState();
        state.setSongId(s[0]);
        state.setStatus(1);
        // Status 1 on the song's state is what the search test reads for a captured chart song.
        db.addSongState(state);
        return song;
    }

    @Test
    public void wifiChangeWhileTheFirstQueryRunsWaitsForIt() throws Exception {
        Main main = Device.firstRun(Device.mediaLibrary());
        // While this block holds StatisticController's class monitor, the test waits until
        // Device.loadingTaskWaits reports true and then sends the Wi-Fi broadcast.
        synchronized (StatisticController.class) {
            main.findViewById(R.id.np_btn_statistic_panel).performClick();
            Device.idleUntil(Device::loadingTaskWaits);
            app.sendBroadcast(new Intent("is_wifi_action"));
            Device.idleUntil(() -> true);
        }
        // Once the monitor is released, the first query completes and the reopened panel lists
        // rows.
        assertTrue(openStatistics(main).getCount() > 0);
    }

    private static ListView openStatistics(Main main) {
        // Installed on every open, so pages arrive only after the frame that shows the running
        // label.
        SearchPanelTest.workAfterFrame();
        main.findViewById(R.id.np_btn_statistic_panel).performClick();
        // The results list can be null before the panel is inflated, so the null check must come
        // before isShown.
        Device.idleUntil(() -> main.findViewById(R.id.stp_lv_statistical_results) != null
                && main.findViewById(R.id.stp_lv_statistical_results).isShown()
                && !main.findViewById(R.id.sp_tv_running).isShown());
        return main.findViewById(R.id.stp_lv_statistical_results);
    }

    private static void show(Main main, int button) {
        main.findViewById(button).performClick();
        Device.idleUntil(() -> !main.findViewById(R.id.sp_tv_running).isShown());
        ListView list = main.findViewById(R.id.stp_lv_statistical_results);
        // Waiting for the pending layout keeps getChildAt in step with the newly shown view's
        // rows.
        Device.idleUntil(() -> !list.isLayoutRequested());
    }
}
