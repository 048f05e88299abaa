/*
 * Drives the search panel of a first-run main activity: each test opens it from the navigation,
 * types a keyword, presses search and waits for the searching label to hide, then checks rows,
 * totals, toasts, dialogs and broadcasts. The static helpers further down are shared with
 * StatisticPanelTest; they send taps, flings and system broadcasts, then poll with
 * Device.idleUntil instead of sleeping. openSearch installs workAfterFrame's executor before the
 * panel opens, so every search after it has its worker task delayed by one main-looper post. touch
 * keeps the down time of the last ACTION_DOWN in a static field, so each gesture must begin with
 * ACTION_DOWN.
 */
package com.dalvelio.player.view;

import android.app.Dialog;
import android.content.Intent;
import android.net.ConnectivityManager;
import android.net.NetworkInfo;
import android.net.wifi.WifiManager;
import android.os.AsyncTask;
import android.os.Handler;
import android.os.Looper;
import android.os.SystemClock;
import android.view.MotionEvent;
import android.view.View;
import android.widget.EditText;
import android.widget.ListView;
import android.widget.TextView;

import com.dalvelio.player.AppTestBase;
import com.dalvelio.player.Device;
import com.dalvelio.player.R;
import com.dalvelio.player.controller.DBHelper;
import com.dalvelio.player.model.SearchItem;
import com.dalvelio.player.model.po.Song;
import com.dalvelio.player.stubs.StubSite;

import org.junit.Test;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowDialog;
import org.robolectric.shadows.ShadowNetworkInfo;
import org.robolectric.shadows.ShadowPausedAsyncTask;
import org.robolectric.shadows.ShadowToast;

import java.util.List;

import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

/** Section F, search: the panel opened from the navigation, against the stand-in site. */
public class SearchPanelTest extends AppTestBase {

    @Test
    public void searchShowsTotalWarnsOnEmptyKeywordAndEmptyResults() throws Exception {
        Main main = openSearch();
        EditText input = main.findViewById(R.id.sp_et_search_input);
        main.findViewById(R.id.sp_btn_search).performClick(); // the hint is no keyword
        assertEquals("请输入搜索关键字", toast());
        touch(input, MotionEvent.ACTION_DOWN, 10);             // touching clears the hint
        assertEquals("", input.getText().toString());
        // The toast text may repeat the first warning, so only a higher toast count proves that a
        // second warning was shown.
        int toasts = ShadowToast.shownToastCount();
        main.findViewById(R.id.sp_btn_search).performClick();
        assertEquals(toasts + 1, ShadowToast.shownToastCount());

        // A keyword with no match shows the empty label and a total of zero.
        search(main, "zzz");
        assertTrue(main.findViewById(R.id.sp_tv_search_results_empty).isShown());
        assertEquals("已显示0首，共0首", text(main, R.id.sp_tv_total_info));

        // The keyword e matches 43 songs; only the first page of 20 is listed, while the total
        // line counts all 43.
        ListView list = search(main, "e");
        assertEquals(20, list.getCount());
        assertEquals("已显示20首，共43首", text(main, R.id.sp_tv_total_info));
        assertFalse(main.findViewById(R.id.sp_tv_search_results_empty).isShown());
        assertEquals("Golden Hour Drive", text(list.getChildAt(0), R.id.sa_tv_title));
        assertEquals("1 Jonah Reyes", text(list.getChildAt(0), R.id.sa_tv_author));
    }

    @Test
    public void upwardFlingAtTheEndLoadsNextThenLastPage() throws Exception {
        Main main = openSearch();
        // Requests are cleared before searching, so the count checked below covers only this
        // test's pages.
        StubSite.clearRequests();
        ListView list = search(main, "e");
        fling(list);                                            // not at the end yet
        // An always-true condition just lets queued work run; there is no visible change to wait
        // for, and the count stays at one page.
        Device.idleUntil(() -> true);
        assertEquals(20, list.getCount());
        // text edited without pressing search: later pages still follow the searched keyword
        ((EditText) main.findViewById(R.id.sp_et_search_input)).setText("zzz");

        // Each entry holds the loading label shown during the fling, the row count after the page
        // arrives and the total line; 43 matches page as 20, 20 and 3, so the second fetch loads
        // the last 3.
        String[][] pages = {{"正在加载下20首…", "40", "已显示40首，共43首"},
                {"正在加载最后3首…", "43", "已显示43首，共43首"}};
        for (String[] p : pages) {
            scrollToEnd(list);
            fling(list);
            assertEquals(p[0], text(main, R.id.sp_tv_searching));
            // The loading label hiding marks the end of the page load, after which the count and
            // total are stable.
            Device.idleUntil(() -> !main.findViewById(R.id.sp_tv_searching).isShown());
            assertEquals(Integer.parseInt(p[1]), list.getCount());
            assertEquals(p[2], text(main, R.id.sp_tv_total_info));
        }
        // The first search plus two appended pages gives 3 requests; filtering on the path ignores
        // any other requests to StubSite.
        long searches = StubSite.requests().stream().filter(r -> r.contains("/music/search")).count();
        assertEquals(3, searches);
        scrollToEnd(list);
        fling(list);                                            // nothing left to load
        Device.idleUntil(() -> true);
        assertEquals(43, list.getCount());
        // The unchanged request count shows that no further page was fetched once all 43 rows were
        // listed.
        assertEquals(searches, StubSite.requests().stream().filter(r -> r.contains("/music/search")).count());
    }

    @Test
    public void rowPlaysAddsToPlaylistCategorisesAndQueuesDownload() throws Exception {
        Main main = openSearch();
        ListView list = search(main, "ruby");
        assertEquals(4, list.getCount());

        // Selecting a row reveals its action buttons, and select waits for them before it returns
        // the row.
        View row = select(list, 0);
        assertTrue(row.findViewById(R.id.sa_btn_add_to_download_list).isShown());
        row.findViewById(R.id.sa_btn_play).performClick();
        assertEquals("正在播放《Summer in Reverse》…", waitDialogText());
        // The player panel's title changing confirms that the tapped song is now playing.
        Device.idleUntil(() -> "Summer in Reverse".equals(text(main, R.id.pp_tv_title)));

        select(list, 1).findViewById(R.id.sa_btn_add_to_playlist).performClick();
        assertEquals("正在将《Echoes in the Hall》加入播放列表…", waitDialogText());
        // The wait dialog closing marks the end of the add.
        Device.idleUntil(() -> !ShadowDialog.getLatestDialog().isShowing());

        select(list, 2).findViewById(R.id.sa_btn_categorise).performClick();
        Dialog categorise = ShadowDialog.getLatestDialog();
        assertTrue(categorise.isShowing());
        assertTrue(categorise.findViewById(R.id.cd_lv_categories) != null);
        categorise.findViewById(R.id.cd_btn_cancel).performClick();

        select(list, 3).findViewById(R.id.sa_btn_add_to_download_list).performClick();
        assertEquals("正在将《Paper Planes Home》加入下载列表…", waitDialogText());
        Device.idleUntil(() -> !ShadowDialog.getLatestDialog().isShowing());
        // The newest add-task broadcast carries the song and an array of types, both checked
        // below.
        Intent cmd = lastBroadcast("com.dalvelio.player.downservice.cmdaddtask");
        assertEquals("g1094", ((Song) cmd.getSerializableExtra(
                "com.dalvelio.player.downservice.paramaddtask")).getId());
        assertArrayEquals(new int[] {0, 1, 2}, cmd.getIntArrayExtra("com.dalvelio.player.downservice.paramaddtypes"));
        // Queuing a download leaves the song's status different from 1, the status that seed gives
        // a captured net song.
        assertTrue(DBHelper.getInstance(app).getSongState("g1094").getStatus() != 1);

        main.findViewById(R.id.np_btn_playlist).performClick();
        Device.idleUntil(() -> main.findViewById(R.id.pl_lv_play_list).isShown());
        ListView playlist = main.findViewById(R.id.pl_lv_play_list);
        // Reading rows through the adapter's getView does not depend on which rows the list has
        // laid out.
        assertEquals("Summer in Reverse", text(playlist.getAdapter().getView(0, null, playlist), R.id.pla_tv_title));
        assertEquals("Echoes in the Hall", text(playlist.getAdapter().getView(1, null, playlist), R.id.pla_tv_title));
    }

    @Test
    public void refreshesOnWifiStorageAndDownloadBroadcastsEvenBeforeAnySearch() throws Exception {
        Main main = openSearch();
        setWifi(false);
        wifiBroadcast(false);                       // off Wi-Fi: back to the playlist
        Device.idleUntil(() -> main.findViewById(R.id.pl_lv_play_list).isShown());
        // The search button hides once the playlist panel replaces the search panel.
        assertFalse(main.findViewById(R.id.sp_btn_search).isShown());
        setWifi(true);
        wifiBroadcast(true);                        // the hidden panel refreshes, no results yet
        Device.idleUntil(() -> true);
        // These broadcasts arrive before any search has run, so the panel has to refresh with an
        // empty result list; reopening it still shows the empty label.
        app.sendBroadcast(new Intent("is_media_mounted"));
        Device.idleUntil(() -> true);
        main.findViewById(R.id.np_btn_search_panel).performClick();
        Device.idleUntil(() -> main.findViewById(R.id.sp_btn_search).isShown());
        assertTrue(main.findViewById(R.id.sp_tv_search_results_empty).isShown());

        ListView list = search(main, "江屿");                // row 0 is a captured chart song
        assertEquals(1, ((SearchItem) list.getItemAtPosition(0)).getSongState().getStatus());
        DBHelper.getInstance(app).setStatus("g1001", 0);   // as a finished download leaves it
        app.sendBroadcast(new Intent("com.dalvelio.player.downservice.srvcompletedsong"));
        // The download-completed broadcast makes the panel reload its song states, so row 0's
        // status follows the database to 0.
        Device.idleUntil(() -> ((SearchItem) list.getItemAtPosition(0)).getSongState().getStatus() == 0);
    }

    // ---- the user's gestures, shared with StatisticPanelTest ----

    static Main openSearch() throws Exception {
        Main main = Device.firstRun(Device.mediaLibrary());
        // Installed before the panel opens, so even the first search runs its worker after a
        // frame.
        workAfterFrame();
        main.findViewById(R.id.np_btn_search_panel).performClick();
        // findViewById can return null until the panel is inflated, so the null check must come
        // before isShown.
        Device.idleUntil(() -> main.findViewById(R.id.sp_btn_search) != null
                && main.findViewById(R.id.sp_btn_search).isShown());
        return main;
    }

    /**
     * The panels append a page to their list on the worker thread and tell the list only after;
     * a layout pass in between throws. On a phone a page comes after the frame that shows
     * "searching"; here the worker starts after that frame too.
     */
    static void workAfterFrame() {
        Handler ui = new Handler(Looper.getMainLooper());
        // Each task is first posted to the main looper and only then handed to the serial
        // executor, so a layout pass queued by the click runs before the worker starts.
        ShadowPausedAsyncTask.overrideExecutor(r -> ui.post(() -> AsyncTask.SERIAL_EXECUTOR.execute(r)));
    }

    static ListView search(Main main, String keyword) {
        ((EditText) main.findViewById(R.id.sp_et_search_input)).setText(keyword);
        main.findViewById(R.id.sp_btn_search).performClick();
        // Returns the results list once the searching label hides; the list may be empty.
        Device.idleUntil(() -> !main.findViewById(R.id.sp_tv_searching).isShown());
        return main.findViewById(R.id.sp_lv_search_results);
    }

    static View select(ListView list, int i) {
        // The search row's categorise button is the sign that the row has been redrawn expanded.
        return select(list, i, R.id.sa_btn_categorise);
    }

    /** Taps row i (visible from the top) and returns it, redrawn with its buttons. */
    static View select(ListView list, int i, int categoriseId) {
        // Scrolling to the top makes list position i equal child index i, which performItemClick
        // and getChildAt both rely on; i must be among the visible rows.
        list.setSelection(0);
        Device.idleUntil(() -> list.getChildCount() > i);
        list.performItemClick(list.getChildAt(i), i, 0);
        // The row is redrawn with its buttons after the click; waiting for the button ensures the
        // child returned is the redrawn one.
        Device.idleUntil(() -> list.getChildAt(i).findViewById(categoriseId).isShown());
        return list.getChildAt(i);
    }

    static void scrollToEnd(ListView list) {
        // The wait confirms that the last row is laid out, the condition under which the panels
        // treat a fling as reaching the end.
        list.setSelection(list.getCount() - 1);
        Device.idleUntil(() -> list.getLastVisiblePosition() == list.getCount() - 1);
    }

    /** An upward fling of 200 px over the list. */
    static void fling(View v) {
        // Down at y 300, move to 200 and up at 100; through touch's timing these fall 0, 10 and 20
        // ms after the clock.
        touch(v, MotionEvent.ACTION_DOWN, 300);
        touch(v, MotionEvent.ACTION_MOVE, 200);
        touch(v, MotionEvent.ACTION_UP, 100);
    }

    /**
     * Down time of the last ACTION_DOWN; the MOVE and UP events of the same gesture reuse it, so
     * gestures must not interleave.
     */
    private static long downTime;

    static void touch(View v, int action, float y) {
        long now = SystemClock.uptimeMillis();
        if (action == MotionEvent.ACTION_DOWN) {
            downTime = now;
        }
        // The event time adds (300 - y) / 10 ms to the clock, so y 200 gives 10 ms; x is the
        // view's horizontal centre and the meta state is 0.
        MotionEvent e = MotionEvent.obtain(downTime, now + (long) (300 - y) / 10, action, v.getWidth() / 2f, y, 0);
        v.dispatchTouchEvent(e);
        // The event is not used after dispatch, so it goes back to MotionEvent's pool.
        e.recycle();
    }

    /** The system's Wi-Fi state broadcast (after setWifi, the connectivity it reports). */
    static void wifiBroadcast(boolean on) {
        // Builds a Wi-Fi NetworkInfo whose detailed and coarse states both follow on, with subtype
        // 0 and marked available.
        NetworkInfo info = ShadowNetworkInfo.newInstance(on ? NetworkInfo.DetailedState.CONNECTED
                : NetworkInfo.DetailedState.DISCONNECTED, ConnectivityManager.TYPE_WIFI, 0, true,
                on ? NetworkInfo.State.CONNECTED : NetworkInfo.State.DISCONNECTED);
        // Sent under the platform's network-state action with the info extra, as the system sends
        // it.
        RuntimeEnvironment.getApplication().sendBroadcast(new Intent(WifiManager.NETWORK_STATE_CHANGED_ACTION)
                .putExtra(WifiManager.EXTRA_NETWORK_INFO, info));
    }

    static String waitDialogText() {
        Dialog d = ShadowDialog.getLatestDialog();
        // Fails at once if the latest dialog is not showing.
        assertTrue(d.isShowing());
        Device.idleUntil(() -> text(d.findViewById(R.id.du_tv_message)).contains("《")); // set by the task
        // The message is read again after the wait, so the text returned is the one the task set.
        return text(d.findViewById(R.id.du_tv_message));
    }

    static Intent lastBroadcast(String action) {
        // Scans the recorded broadcasts from newest to oldest, so the last matching one wins; if
        // none matches, an AssertionError fails the test.
        List<Intent> sent = shadowOf(RuntimeEnvironment.getApplication()).getBroadcastIntents();
        for (int i = sent.size() - 1; i >= 0; i--) {
            if (action.equals(sent.get(i).getAction())) {
                return sent.get(i);
            }
        }
        throw new AssertionError("no broadcast " + action);
    }

    static String toast() {
        // The latest toast's view goes through text(View), which casts it to TextView.
        return text(ShadowToast.getLatestToast().getView());
    }

    static String text(Object parent, int id) {
        // parent is searched as a View if it is one and is otherwise cast to Main; any other type
        // throws ClassCastException.
        return text(parent instanceof View ? ((View) parent).findViewById(id) : ((Main) parent).findViewById(id));
    }

    static String text(View v) {
        // Throws ClassCastException if the view is not a TextView.
        return ((TextView) v).getText().toString();
    }
}
