/*
 * Tests the categorise panel of Main and holds the static helpers that CategoriseDialogTest
 * imports. The helpers open the panel from the navigation bar, expand a row by scrolling it into
 * view and clicking it, open the categorise dialog from a song's row, pick gallery entries, and
 * read titles, toasts, gallery texts, playlist names and the download broadcasts sent so far.
 * After a click most helpers wait with Device.idleUntil, so the next read sees the panel's
 * response. The tests cover filtering by category and author, playing, adding to the playlist,
 * removing songs and categories, queuing downloads, and refreshing on Wi-Fi, download and storage
 * broadcasts.
 */
package com.dalvelio.player.view.categorise;

import android.app.AlertDialog;
import android.app.Dialog;
import android.content.Intent;
import android.net.ConnectivityManager;
import android.net.NetworkInfo;
import android.net.Uri;
import android.net.wifi.WifiManager;
import android.os.AsyncTask;
import android.os.Environment;
import android.view.View;
import android.widget.EditText;
import android.widget.Gallery;
import android.widget.ListView;
import android.widget.TextView;

import com.dalvelio.player.AppTestBase;
import com.dalvelio.player.Device;
import com.dalvelio.player.R;
import com.dalvelio.player.controller.DBHelper;
import com.dalvelio.player.model.CategoryDetailItem;
import com.dalvelio.player.model.SearchItem;
import com.dalvelio.player.model.po.Song;
import com.dalvelio.player.view.Main;

import org.junit.Test;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowApplication;
import org.robolectric.shadows.ShadowDialog;
import org.robolectric.shadows.ShadowEnvironment;
import org.robolectric.shadows.ShadowNetworkInfo;
import org.robolectric.shadows.ShadowPausedAsyncTask;
import org.robolectric.shadows.ShadowToast;

import java.util.ArrayList;
import java.util.HashSet;
import java.util.List;
import java.util.stream.Collectors;
import java.util.stream.IntStream;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

public class CategorisePanelTest extends AppTestBase {

    /** Clicks the navigation's categorise button and waits for the panel's list. */
    static ListView openPanel(Main main) {
        main.findViewById(R.id.np_btn_categorise_panel).performClick();
        // Two waits are needed: the list view exists before it has any rows, and callers read rows
        // straight away.
        Device.idleUntil(() -> main.findViewById(R.id.cp_lv_category_details) != null);
        ListView lv = main.findViewById(R.id.cp_lv_category_details);
        Device.idleUntil(() -> lv.getChildCount() > 0);
        return lv;
    }

    /** Taps the row (scrolled into view) so it expands, and returns its view. */
    static View expand(ListView lv, int pos) {
        // setSelection is repeated until pos lies between the first and last visible positions,
        // because getChildAt only reaches rows that are on screen.
        Device.idleUntil(() -> {
            boolean shown = pos >= lv.getFirstVisiblePosition() && pos <= lv.getLastVisiblePosition();
            if (!shown) {
                lv.setSelection(pos);
            }
            return shown;
        });
        // Children are counted from the first visible row: with row 3 first visible and pos 5, the
        // clicked child is getChildAt(2).
        lv.performItemClick(lv.getChildAt(pos - lv.getFirstVisiblePosition()), pos, 0);
        Device.idleUntil(() -> true);
        // The child is looked up again after idling, so the caller gets the view that is present
        // once the click has been handled.
        return lv.getChildAt(pos - lv.getFirstVisiblePosition());
    }

    /** Clicks a panel button and waits for its task's waiting dialog to close. */
    static void run(View button) {
        button.performClick();
        // getLatestDialog is the most recently shown dialog, so this assumes the click opens one
        // and waits until that dialog is dismissed.
        Device.idleUntil(() -> !ShadowDialog.getLatestDialog().isShowing());
    }

    static Song song(ListView lv, int pos) {
        // Every item of the panel's adapter is a CategoryDetailItem, and its song's id is what the
        // helpers match rows by.
        return ((CategoryDetailItem) lv.getAdapter().getItem(pos)).getSong();
    }

    /** Row of the song with this id (names repeat: a downloaded copy is a local song of its own). */
    static int find(ListView lv, String id) {
        // Gives -1 when no row has the id, which tests use to assert that a song has left the
        // list.
        return IntStream.range(0, lv.getAdapter().getCount()).filter(i -> song(lv, i).getId().equals(id))
                .findFirst().orElse(-1);
    }

    /** The "【本地】【我的最爱】" part of the song's row. */
    static String categoriesOf(ListView lv, String id) {
        View row = lv.getAdapter().getView(find(lv, id), null, lv);
        // The categories text begins with a number and a space, which are stripped: "12 【本地】"
        // becomes "【本地】".
        return text(row, R.id.cda_tv_categories).replaceFirst("^\\d+ ", "");
    }

    static String text(View parent, int id) {
        return ((TextView) parent.findViewById(id)).getText().toString();
    }

    static String toast() {
        // Returns whichever toast was shown last, so the toast's view must be a TextView, and a
        // step that shows no toast leaves the earlier text in place.
        return ((TextView) ShadowToast.getLatestToast().getView()).getText().toString();
    }

    /** Opens the categorise dialog from the song's row. */
    static Dialog dialogFor(ListView lv, String id) {
        // Looks the row up by id, not by position, so the dialog opens for the same song however
        // the list is filtered or sorted.
        expand(lv, find(lv, id)).findViewById(R.id.cda_btn_categorise).performClick();
        Device.idleUntil(() -> true);
        return ShadowDialog.getLatestDialog();
    }

    static void pick(Main main, int galleryId, int pos) {
        ((Gallery) main.findViewById(galleryId)).performItemClick(null, pos, 0);
        Device.idleUntil(() -> true);
    }

    static List<String> galleryTexts(Main main, int galleryId) {
        Gallery g = main.findViewById(galleryId);
        // Each entry is built fresh from the adapter, cast to TextView and trimmed, so comparisons
        // ignore surrounding whitespace.
        return IntStream.range(0, g.getAdapter().getCount()).mapToObj(i -> ((TextView) g.getAdapter()
                .getView(i, null, g)).getText().toString().trim()).collect(Collectors.toList());
    }

    static String title(Main main) {
        return text(main.getWindow().getDecorView(), R.id.cp_tv_category_details_title);
    }

    static List<String> names(ListView lv) {
        return IntStream.range(0, lv.getAdapter().getCount()).mapToObj(i -> song(lv, i).getName())
                .collect(Collectors.toList());
    }

    /** Playlist song names as the playlist panel shows them. */
    static List<String> playlist(Main main) {
        // Switches Main to the playlist panel, so callers must call openPanel again before they
        // use the categorise panel.
        main.findViewById(R.id.np_btn_playlist).performClick();
        Device.idleUntil(() -> true);
        ListView pl = main.findViewById(R.id.pl_lv_play_list);
        return IntStream.range(0, pl.getAdapter().getCount()).mapToObj(i -> text(pl.getAdapter()
                .getView(i, null, pl), R.id.pla_tv_title)).collect(Collectors.toList());
    }

    /** Opens the dialog from a row of another panel's list, checks its title and categorises; returns the row's title. */
    static String fileFrom(Main main, int listId, int row, int titleId, int buttonId) {
        ListView lv = main.findViewById(listId);
        // Another panel's list may still be loading, so the wait is for an adapter that has more
        // than row items.
        Device.idleUntil(() -> lv.getAdapter() != null && lv.getAdapter().getCount() > row);
        View view = expand(lv, row);
        String title = text(view, titleId);
        view.findViewById(buttonId).performClick();
        Device.idleUntil(() -> true);
        Dialog d = ShadowDialog.getLatestDialog();
        // Only the part of the row title before the first " - " should appear in the dialog title:
        // a row "甲 - 乙" gives 为《甲》选择分类.
        assertEquals("为《" + title.split(" - ")[0] + "》选择分类", text(d.getWindow().getDecorView(), R.id.cd_tv_title));
        // Confirms without changing any tick, so the song is filed into whatever the dialog ticks
        // when it opens.
        d.findViewById(R.id.cd_btn_categorise).performClick();
        Device.idleUntil(() -> true);
        return title;
    }

    /** Searches the net for 许南风 and files these result rows (net songs) into the default 我的最爱; returns their ids. */
    static List<String> netFavourites(Main main, int... rows) {
        main.findViewById(R.id.np_btn_search_panel).performClick();
        Device.idleUntil(() -> main.findViewById(R.id.sp_et_search_input) != null);
        ListView lv = main.findViewById(R.id.sp_lv_search_results);
        // The search runs only while the results list has no adapter, so later calls reuse the
        // first search's results and row numbers.
        if (lv.getAdapter() == null) {
            ((EditText) main.findViewById(R.id.sp_et_search_input)).setText("许南风");
            main.findViewById(R.id.sp_btn_search).performClick();
        }
        List<String> ids = new ArrayList<>();
        for (int row : rows) {
            fileFrom(main, R.id.sp_lv_search_results, row, R.id.sa_tv_title, R.id.sa_btn_categorise);
            // The id is read from the results adapter after filing, by the same row index that was
            // filed.
            ids.add(((SearchItem) lv.getAdapter().getItem(row)).getSong().getId());
        }
        return ids;
    }

    /** Songs the panel asked the download service to fetch, by id. */
    static List<String> queued() {
        // The application's shadow keeps every broadcast sent during the test, so this list only
        // grows, and callers slice it, e.g. subList(2, size) after two earlier songs.
        return shadowOf(RuntimeEnvironment.getApplication()).getBroadcastIntents().stream()
                .filter(i -> "com.dalvelio.player.downservice.cmdaddtask".equals(i.getAction()))
                .map(i -> ((Song) i.getSerializableExtra("com.dalvelio.player.downservice.paramaddtask")).getId())
                .collect(Collectors.toList());
    }

    private void wifi(boolean on) {
        // Sets the shadow Wi-Fi state first, so receivers that query the connection agree with the
        // NetworkInfo carried by the broadcast.
        setWifi(on);
        NetworkInfo info = ShadowNetworkInfo.newInstance(on ? NetworkInfo.DetailedState.CONNECTED
                : NetworkInfo.DetailedState.DISCONNECTED, ConnectivityManager.TYPE_WIFI, 0, true,
                on ? NetworkInfo.State.CONNECTED : NetworkInfo.State.DISCONNECTED);
        app.sendBroadcast(new Intent(WifiManager.NETWORK_STATE_CHANGED_ACTION)
                .putExtra(WifiManager.EXTRA_NETWORK_INFO, info));
        // Unlike the copy in DownloadWaitingDialogTest, this one idles, so the panel has reacted
        // by the time it returns.
        Device.idleUntil(() -> true);
    }

    @Test
    public void showsAllSongsThenByCategoryWithLocalAndByAuthor() throws Exception {
        Main main = Device.firstRun(Device.mediaLibrary());
        ListView lv = openPanel(main);
        List<String> all = names(lv);
        Song first = song(lv, 0);
        assertTrue(all.size() > 0);
        assertEquals("全部歌曲（" + all.size() + "首）", title(main));
        assertEquals("【本地】", categoriesOf(lv, first.getId()));
        assertEquals(List.of("本地", "我的最爱"), galleryTexts(main, R.id.cp_glr_categories));

        // no song has a category yet, so every song shown is local
        pick(main, R.id.cp_glr_categories, 0);
        assertEquals("分类：本地（" + all.size() + "首）", title(main));
        assertEquals(new HashSet<>(all), new HashSet<>(names(lv)));
        // No song has been filed yet, so 我的最爱 holds zero songs and the panel shows its empty view.
        pick(main, R.id.cp_glr_categories, 1);
        assertEquals("分类：我的最爱（0首）", title(main));
        assertEquals(View.VISIBLE, main.findViewById(R.id.cp_tv_category_details_empty).getVisibility());

        // Selects the gallery entry whose text is the first song's author, so that song must be
        // among the results.
        int author = galleryTexts(main, R.id.cp_glr_authors).indexOf(first.getAuthor());
        pick(main, R.id.cp_glr_authors, author);
        assertEquals("歌手：" + first.getAuthor() + "（" + lv.getAdapter().getCount() + "首）", title(main));
        assertTrue(find(lv, first.getId()) >= 0);
        for (int i = 0; i < lv.getAdapter().getCount(); i++) {
            assertEquals(first.getAuthor(), song(lv, i).getAuthor());
        }
        // Picking the same author a second time clears the filter and brings back every song.
        pick(main, R.id.cp_glr_authors, author);
        assertEquals("全部歌曲（" + all.size() + "首）", title(main));
    }

    @Test
    public void wifiChangeWhileThePanelStillLoadsWaitsForIt() throws Exception {
        Main main = Device.firstRun(Device.mediaLibrary());
        List<Runnable> loading = new ArrayList<>();
        // Tasks are collected instead of run, so the panel's loading work can be started on
        // another thread at a chosen moment.
        ShadowPausedAsyncTask.overrideExecutor(loading::add);
        main.findViewById(R.id.np_btn_categorise_panel).performClick();
        Device.idleUntil(() -> !loading.isEmpty());
        // the loading work ends off the UI thread, and a broadcast is delivered before the panel
        // is built from that work
        Thread worker = new Thread(() -> loading.forEach(Runnable::run));
        worker.start();
        worker.join();
        // onReceive is called directly on this thread rather than through sendBroadcast, so it
        // runs before the panel has handled the finished load.
        for (ShadowApplication.Wrapper w : shadowOf(app).getRegisteredReceivers()) {
            if (w.broadcastReceiver instanceof CategorisePanel.CategoriseReceiver) {
                w.broadcastReceiver.onReceive(app, new Intent("is_wifi_action"));
            }
        }
        // The normal executor is restored before openPanel, whose waits depend on the panel's
        // tasks actually running.
        ShadowPausedAsyncTask.overrideExecutor(AsyncTask.SERIAL_EXECUTOR);
        assertTrue(openPanel(main).getCount() > 0);
    }

    @Test
    public void rowPlaysAndAddsToPlaylistAndAllAreAddedToPlaylist() throws Exception {
        Main main = Device.firstRun(Device.mediaLibrary());
        // Three net songs go into 我的最爱, so gallery entry 1 lists exactly them.
        netFavourites(main, 0, 1, 2);
        ListView lv = openPanel(main);
        pick(main, R.id.cp_glr_categories, 1);
        List<String> names = names(lv);
        String played = song(lv, 0).getName();
        run(expand(lv, 0).findViewById(R.id.cda_btn_play));
        // Playing is confirmed by the player panel's title, which changes only once the song has
        // started.
        Device.idleUntil(() -> played.equals(text(main.getWindow().getDecorView(), R.id.pp_tv_title)));
        run(expand(lv, 1).findViewById(R.id.cda_btn_add_to_playlist));
        // The played song and the one added are the first two playlist entries, in row order.
        assertEquals(names.subList(0, 2), playlist(main).subList(0, 2));

        openPanel(main);
        run(main.findViewById(R.id.cp_btn_add_all_to_playlist));
        assertTrue(playlist(main).containsAll(names));
    }

    @Test
    public void rowRemovesSongFromItsCategoriesAndDeleteAllEmptiesCategory() throws Exception {
        Main main = Device.firstRun(Device.mediaLibrary());
        List<String> net = netFavourites(main, 0, 1, 2);
        ListView lv = openPanel(main);
        // The first net song gets a new 摇滚 category, ticked along with the default; the others
        // tick row 0, which is 摇滚 because new categories are listed first.
        for (String id : net) {
            Dialog d = dialogFor(lv, id);
            if (id.equals(net.get(0))) {
                CategoriseDialogTest.create(d, "摇滚");
            } else {
                CategoriseDialogTest.tap(d, 0, R.id.cda_iv_is_selected);
            }
            d.findViewById(R.id.cd_btn_categorise).performClick();
            Device.idleUntil(() -> true);
        }
        assertEquals("【我的最爱】【摇滚】", categoriesOf(lv, net.get(0)));
        run(expand(lv, find(lv, net.get(0))).findViewById(R.id.cda_btn_delete));
        // Deleting the song's categories also takes it off the list because it is a net song.
        assertEquals(-1, find(lv, net.get(0))); // a net song in no category is no longer listed

        // Gallery entry 1 is now 摇滚, listed between 本地 and 我的最爱; only the second and third net
        // songs remain in it.
        pick(main, R.id.cp_glr_categories, 1);
        assertEquals("分类：摇滚（2首）", title(main));
        // Delete-all removes the category itself: the title goes back to all songs and the gallery
        // no longer lists 摇滚.
        run(main.findViewById(R.id.cp_btn_delete_all));
        assertTrue(title(main).startsWith("全部歌曲"));
        assertEquals(List.of("本地", "我的最爱"), galleryTexts(main, R.id.cp_glr_categories));
        assertFalse(categoriesOf(lv, net.get(1)).contains("摇滚"));
        assertFalse(categoriesOf(lv, net.get(2)).contains("摇滚"));
    }

    @Test
    public void addAllToDownloadListThenRowDownloadQueueNetSongs() throws Exception {
        Main main = Device.firstRun(Device.mediaLibrary());
        List<String> net = netFavourites(main, 0, 1);
        ListView lv = openPanel(main);
        pick(main, R.id.cp_glr_categories, 1);
        // Only the two net songs are in 我的最爱, so the bulk download covers just those.
        assertEquals(2, lv.getAdapter().getCount());
        run(main.findViewById(R.id.cp_btn_add_all_to_download_list));
        assertEquals(new HashSet<>(net), new HashSet<>(queued()));
        // Once every song in the view is queued, the bulk download button is hidden.
        assertEquals(View.INVISIBLE, main.findViewById(R.id.cp_btn_add_all_to_download_list).getVisibility());

        // netFavourites switches to the search panel, so the categorise panel is opened again
        // before its rows are used.
        String third = netFavourites(main, 2).get(0);
        openPanel(main);
        run(expand(lv, find(lv, third)).findViewById(R.id.cda_btn_add_to_download_list));
        // The first two queued entries belong to the bulk download, so only the broadcasts after
        // them are compared.
        assertEquals(List.of(third), queued().subList(2, queued().size()));
        // a queued song offers no download
        assertEquals(View.GONE, expand(lv, find(lv, net.get(0))).findViewById(R.id.cda_btn_add_to_download_list).getVisibility());
    }

    @Test
    public void refreshesOnWifiDownloadAndStorageBroadcasts() throws Exception {
        Main main = Device.firstRun(Device.mediaLibrary());
        String net = netFavourites(main, 0).get(0);
        ListView lv = openPanel(main);
        // The single net song is the only entry of 我的最爱, so row 0 below is that song.
        pick(main, R.id.cp_glr_categories, 1);
        View addAll = main.findViewById(R.id.cp_btn_add_all_to_playlist);
        assertEquals(View.VISIBLE, addAll.getVisibility());

        // Wi-Fi lost: a net song can no longer be played, added or downloaded
        wifi(false);
        assertEquals(View.INVISIBLE, addAll.getVisibility());
        assertEquals(View.GONE, expand(lv, 0).findViewById(R.id.cda_btn_play).getVisibility());
        assertEquals(View.GONE, lv.getChildAt(0).findViewById(R.id.cda_btn_add_to_download_list).getVisibility());

        // the download service finished the song: it shows as local
        DBHelper.getInstance(app).setStatus(net, 0);
        app.sendBroadcast(new Intent("com.dalvelio.player.downservice.srvcompletedsong"));
        // The status change is written to the database before the broadcast, so the panel reloads
        // a song that now counts as local.
        Device.idleUntil(() -> "【本地】【我的最爱】".equals(categoriesOf(lv, net)));
        assertEquals(View.VISIBLE, addAll.getVisibility());

        // storage gone (Wi-Fi back): the local song can no longer be added; both gone: finish dialog
        wifi(true);
        ShadowEnvironment.setExternalStorageState(Environment.MEDIA_UNMOUNTED);
        // as the system sends it, with the mount point
        app.sendBroadcast(new Intent(Intent.ACTION_MEDIA_UNMOUNTED, Uri.parse("file:///sdcard")));
        // The unmount is delivered as a broadcast, so the wait is for the button to change rather
        // than a fixed idle.
        Device.idleUntil(() -> addAll.getVisibility() == View.INVISIBLE);
        // Losing Wi-Fi as well removes both ways to play, which makes two finish dialogs appear.
        wifi(false);
        // one from the playlist panel, one from this panel
        assertEquals(2, ShadowDialog.getShownDialogs().stream().filter(d -> d instanceof AlertDialog
                && d.isShowing()).count());
    }
}
