/*
 * Drives the Main activity under Robolectric as a user would: first run and its Settings screen,
 * the loading screen, panel switching, the options menu, Wi-Fi and storage broadcasts, and the
 * update and ad settings served by the stub site. launch starts the stub site, builds Main and
 * then the Settings activity Main asked for; ok fills in the library, presses the button and hands
 * the Settings result back to Main. Those two share the main and settingsIntent fields, so ok must
 * follow launch or a menu-started Settings. Other tests begin from Device.firstRun instead and use
 * the helpers that read toasts and broadcasts from the application shadow, open menu items through
 * a RoboMenu and find panels among the main layout's children.
 */
package com.dalvelio.player.view;

import android.app.Activity;
import android.app.AlertDialog;
import android.app.Dialog;
import android.content.Context;
import android.content.Intent;
import android.content.SharedPreferences;
import android.net.ConnectivityManager;
import android.net.NetworkInfo;
import android.net.Uri;
import android.net.wifi.WifiManager;
import android.os.Environment;
import android.view.KeyEvent;
import android.view.Menu;
import android.view.MenuItem;
import android.view.View;
import android.view.ViewGroup;
import android.view.Window;
import android.widget.Button;
import android.widget.EditText;
import android.widget.Gallery;
import android.widget.ListView;
import android.widget.TextView;
import android.widget.Toast;

import com.aiwan.AdView;
import com.dalvelio.player.AppTestBase;
import com.dalvelio.player.Device;
import com.dalvelio.player.R;
import com.dalvelio.player.controller.DBHelper;
import com.dalvelio.player.controller.ExternalStorageStateController;
import com.dalvelio.player.controller.PlayerService;
import com.dalvelio.player.controller.download.DownloadService;
import com.dalvelio.player.stubs.StubSite;
import com.dalvelio.player.view.categorise.CategorisePanel;

import org.junit.Test;
import org.robolectric.Robolectric;
import org.robolectric.fakes.RoboMenu;
import org.robolectric.shadows.ShadowAlertDialog;
import org.robolectric.shadows.ShadowDialog;
import org.robolectric.shadows.ShadowEnvironment;
import org.robolectric.shadows.ShadowNetworkInfo;
import org.robolectric.shadows.ShadowProcess;

import java.io.File;
import java.io.FileOutputStream;
import java.util.ArrayList;
import java.util.List;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotEquals;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

/** The app's frame as a user meets it: first run, loading, the panels, the menu, the monitors. */
public class MainTest extends AppTestBase {
    /**
     * The activity under test, set by launch or firstRun; every helper reads it.
     */
    private Main main;
    /**
     * The intent Main started for a result; ok passes it back to receiveResult so Main can match
     * the answer to its request.
     */
    private Intent settingsIntent;

    /** Launches Main on a new install and opens the first-run Settings it asks for. */
    private Settings launch() {
        StubSite.start();
        main = Robolectric.buildActivity(Main.class).setup().get();
        // Settings is built from the very intent Main sent, so it sees whatever Main asked for
        // with, such as the first-run title checked later.
        settingsIntent = shadowOf(main).getNextStartedActivityForResult().intent;
        return Robolectric.buildActivity(Settings.class, settingsIntent).setup().get();
    }

    private void ok(Settings settings, File lib) {
        ((EditText) settings.findViewById(R.id.s_et_media_lib)).setText(lib.getPath());
        // Pressing the button must finish Settings; its result code and intent are then forwarded
        // by hand, because the two activities were built separately.
        settings.findViewById(R.id.s_btn_setting).performClick();
        assertTrue(settings.isFinishing());
        shadowOf(main).receiveResult(settingsIntent, shadowOf(settings).getResultCode(),
                shadowOf(settings).getResultIntent());
    }

    private static String text(View v) {
        // Throws ClassCastException for a view that is not a TextView, so toast views must be
        // TextViews.
        return ((TextView) v).getText().toString();
    }

    private List<String> toasts() {
        List<String> texts = new ArrayList<>();
        // Toasts come back in the order they were shown, which lastToast depends on.
        for (Toast t : shadowOf(app).getShownToasts()) {
            texts.add(text(t.getView()));
        }
        return texts;
    }

    private String lastToast() {
        List<String> t = toasts();
        // Null when no toast has been shown yet.
        return t.isEmpty() ? null : t.get(t.size() - 1);
    }

    private boolean sent(String action) {
        // Any broadcast sent since the test began counts, so a match here says nothing about when
        // it was sent.
        for (Intent i : shadowOf(app).getBroadcastIntents()) {
            if (action.equals(i.getAction())) {
                return true;
            }
        }
        return false;
    }

    private void click(int id) {
        main.findViewById(id).performClick();
        // An always-true condition, so idleUntil is used here only for the idling it does before
        // returning, letting work posted by the click run.
        Device.idleUntil(() -> true);
    }

    private void menu(int titleRes) {
        // A fresh menu is built on each call, so items reflect Main's current state; the item is
        // found by its title string and delivered as the options-panel selection the system would
        // make.
        Menu menu = new RoboMenu(main);
        main.onCreateOptionsMenu(menu);
        for (int i = 0; i < menu.size(); i++) {
            MenuItem item = menu.getItem(i);
            if (main.getString(titleRes).equals(item.getTitle().toString())) {
                main.onMenuItemSelected(Window.FEATURE_OPTIONS_PANEL, item);
                Device.idleUntil(() -> true);
                return;
            }
        }
        // Reached only when no item carries that title.
        throw new AssertionError("no menu item " + main.getString(titleRes));
    }

    @SuppressWarnings("unchecked")
    private <T extends View> T panel(Class<T> cls) {
        // Only direct children of the main layout are searched; a panel that has not been created
        // yet, such as the search panel after a refused search, yields null.
        ViewGroup rl = main.findViewById(R.id.mn_rl_main);
        for (int i = 0; i < rl.getChildCount(); i++) {
            if (cls.isInstance(rl.getChildAt(i))) {
                return (T) rl.getChildAt(i);
            }
        }
        return null;
    }

    private void assertShowing(Class<? extends View> cls, int button) {
        // Besides the chosen panel being visible and its button selected, each other listed panel
        // must either not exist yet or be GONE.
        assertEquals(View.VISIBLE, panel(cls).getVisibility());
        assertTrue(main.findViewById(button).isSelected());
        for (Class<? extends View> other : List.of(PlayListPanel.class, CategorisePanel.class,
                SearchPanel.class, StatisticPanel.class)) {
            if (other != cls && panel(other) != null) {
                assertEquals(View.GONE, panel(other).getVisibility());
            }
        }
    }

    /** The system's Wi-Fi state broadcast. */
    private void wifi(boolean on) {
        // Wi-Fi is switched first so that any receiver asking the system for the state sees the
        // same answer as the broadcast.
        setWifi(on);
        // A NetworkInfo of type Wi-Fi, connected or disconnected to match the flag, carried in the
        // extra the system's state broadcast uses.
        NetworkInfo info = ShadowNetworkInfo.newInstance(on ? NetworkInfo.DetailedState.CONNECTED
                        : NetworkInfo.DetailedState.DISCONNECTED, ConnectivityManager.TYPE_WIFI, 0,
                true, on ? NetworkInfo.State.CONNECTED : NetworkInfo.State.DISCONNECTED);
        app.sendBroadcast(new Intent(WifiManager.NETWORK_STATE_CHANGED_ACTION)
                .putExtra(WifiManager.EXTRA_NETWORK_INFO, info));
        Device.idleUntil(() -> true);
    }

    /** The system's media broadcast, which carries the storage's file: URI. */
    private void storage(boolean mounted) {
        // The environment state is set before the broadcast so a receiver that checks Environment
        // agrees with the action it received.
        ShadowEnvironment.setExternalStorageState(mounted ? Environment.MEDIA_MOUNTED
                : Environment.MEDIA_UNMOUNTED);
        app.sendBroadcast(new Intent(mounted ? Intent.ACTION_MEDIA_MOUNTED : Intent.ACTION_MEDIA_UNMOUNTED,
                Uri.fromFile(Environment.getExternalStorageDirectory())));
        Device.idleUntil(() -> true);
    }

    private static File song(File dir, String name, String author) throws Exception {
        dir.mkdirs();
        // The file name follows the name-author pattern the library files use, and the stub mp3
        // carries the name and author at fields 2 and 3, as in the stub catalogue rows.
        File f = new File(dir, name + "-" + author + ".mp3");
        FileOutputStream out = new FileOutputStream(f);
        out.write(StubSite.mp3(new String[]{"x", "", name, author, "", "", "80"}));
        out.close();
        return f;
    }

    @Test
    public void firstRunLoadsLocalAndNetSongsThenCapturesInBackground() throws Exception {
        File lib = Device.mediaLibrary();
        Settings settings = launch();
        // On a new install Settings shows the first-run title and fills the library field with the
        // external storage path.
        assertEquals(main.getString(R.string.s_tv_title_first), text(settings.findViewById(R.id.s_tv_title)));
        assertEquals(Environment.getExternalStorageDirectory().getAbsolutePath(),
                text(settings.findViewById(R.id.s_et_media_lib)));
        ok(settings, lib);
        // The loading layout disappears only once startup has finished, so everything below runs
        // against a loaded app.
        Device.idleUntil(() -> main.findViewById(R.id.l_rl).getVisibility() == View.GONE);

        assertEquals("1.0", text(main.findViewById(R.id.l_tv_app_version)));
        assertNotNull(Device.service(PlayerService.class));
        assertNotNull(Device.service(DownloadService.class));
        DBHelper db = DBHelper.getInstance(app);
        // Every file in the library must have become a song in the database with status 0.
        for (File mp3 : lib.listFiles()) {
            assertEquals(0, db.getSongState(db.getSongDetailByMp3Path(mp3.getPath()).getId()).getStatus());
        }
        // First run leaves one category, the default.
        assertEquals(1, db.getAllCategorys().size());
        assertEquals(1, db.getAllCategorys().get(0).getIsDefault());
        // The first chart page, start=0, is fetched during loading.
        assertTrue(StubSite.requests().toString().contains("q=chinese_songs_cn&cat=song&start=0&"));
        ListView list = main.findViewById(R.id.pl_lv_play_list);
        assertTrue(list.getAdapter().getCount() > 0);
        assertTrue(main.findViewById(R.id.pp_tv_title).isShown());
        assertShowing(PlayListPanel.class, R.id.np_btn_playlist);
        // the config says no ad and publishes no update
        assertEquals(0, ((ViewGroup) main.findViewById(2)).getChildCount());
        assertNull(ShadowDialog.getLatestDialog());

        // background capture: the next page of each chart
        SharedPreferences sp = app.getSharedPreferences(app.getString(R.string.app_name), Context.MODE_PRIVATE);
        // The last chart counter is awaited; the chinese hot counter then reads 2, its start=0
        // page during loading plus the start=25 page in background, while the other three read 1
        // after their start=0 page.
        Device.idleUntil(() -> sp.getInt("western_new_key", 0) == 1);
        assertEquals(2, sp.getInt("chenese_hot_key", 0));
        assertEquals(1, sp.getInt("chenese_new_key", 0));
        assertEquals(1, sp.getInt("western_hot_key", 0));
        String requests = StubSite.requests().toString();
        assertTrue(requests.contains("q=chinese_songs_cn&cat=song&start=25&"));
        assertTrue(requests.contains("q=chinese_new_songs_cn&cat=song&start=0&"));
        assertTrue(requests.contains("q=ea_songs_cn&cat=song&start=0&"));
        assertTrue(requests.contains("q=ea_new_songs_cn&cat=song&start=0&"));
    }

    @Test
    public void folderPickerOpensGoesBackUpAndFillsTheField() throws Exception {
        // The folder picker starts at the library's parent, named sdcard here; two extra folder
        // trees give it something to list.
        File sdcard = Device.mediaLibrary().getParentFile();
        new File(sdcard, "Music/Pop").mkdirs();
        new File(sdcard, "Other").mkdirs();
        Settings settings = launch();
        settings.findViewById(R.id.s_btn_selected_media_lib).performClick();
        Dialog dialog = ShadowDialog.getLatestDialog();
        TextView title = dialog.findViewById(R.id.fsd_tv_title);
        ListView folders = dialog.findViewById(R.id.fsd_lv_folders);
        assertEquals(sdcard.getPath(), text(title));

        // Opening the row that ends in the current folder's own name leaves the title on that
        // folder.
        openRow(folders, "sdcard");
        assertEquals(sdcard.getPath(), text(title));
        openRow(folders, "Music");
        assertEquals(new File(sdcard, "Music").getPath(), text(title));
        // Music lists two rows: Back and its one child Pop.
        assertEquals(2, folders.getAdapter().getCount());
        openRow(folders, "Pop");
        // Pop has no subfolders, so a toast is shown and the title stays on Music.
        assertEquals(main.getString(R.string.fsd_i_without_children), lastToast());
        assertEquals(new File(sdcard, "Music").getPath(), text(title));

        String back = main.getString(R.string.fsa_tv_back);
        openRow(folders, back);
        assertEquals(sdcard.getPath(), text(title));
        assertEquals(3, folders.getAdapter().getCount());
        openRow(folders, back);
        // Back from the folder the picker started at climbs above it to its parent.
        assertEquals(sdcard.getParent(), text(title));

        dialog.findViewById(R.id.fsd_btn_ok).performClick();
        assertFalse(dialog.isShowing());
        // OK closes the picker and copies the folder shown in its title into the library field.
        assertEquals(sdcard.getParent(), text(settings.findViewById(R.id.s_et_media_lib)));

        // Back climbs to the first level listed, which has no Back row
        settings.findViewById(R.id.s_btn_selected_media_lib).performClick();
        Dialog top = ShadowDialog.getLatestDialog();
        ListView topFolders = top.findViewById(R.id.fsd_lv_folders);
        // Back is pressed as long as the first row is a Back row; the top level shows none, and
        // its title is the path's first element, e.g. "/a" for /a/b/sdcard.
        while (back.equals(topFolders.getAdapter().getItem(0))) {
            openRow(topFolders, back);
        }
        assertEquals("/" + sdcard.toPath().getName(0), text(top.findViewById(R.id.fsd_tv_title)));
    }

    private static void openRow(ListView list, String name) {
        for (int i = 0; i < list.getAdapter().getCount(); i++) {
            String path = (String) list.getAdapter().getItem(i);
            // The Back row matches by its exact text, folder rows by the end of their full path;
            // the first match is clicked with a row view built by the adapter.
            if (path.equals(name) || path.endsWith("/" + name)) {
                list.performItemClick(list.getAdapter().getView(i, null, list), i, i);
                return;
            }
        }
        throw new AssertionError("no row " + name);
    }

    @Test
    public void firstSettingsClosedWithoutAnAnswerStillLetsBackTwiceClose() throws Exception {
        launch();
        // Cancelling the first-run Settings, as closing it without an answer does.
        shadowOf(main).receiveResult(settingsIntent, Activity.RESULT_CANCELED, null);
        // The first Back only arms the close; the second finishes Main.
        back();
        back();
        assertTrue(main.isFinishing());
    }

    @Test
    public void withoutStorageAndWifiLoadingOffersOnlyFinish() throws Exception {
        // Storage and Wi-Fi are both off before launch, so each gives its toast at startup.
        ShadowEnvironment.setExternalStorageState(Environment.MEDIA_UNMOUNTED);
        setWifi(false);
        Settings settings = launch();
        assertTrue(toasts().contains(main.getString(R.string.m_i_sdcard_disable_message)));
        assertTrue(toasts().contains(main.getString(R.string.m_i_wifi_disable_message)));
        // Even with a valid empty library, loading stops at the Finish button with the combined
        // message and the loading layout stays up.
        ok(settings, newDir("lib"));
        Button finish = main.findViewById(R.id.l_btn_finish);
        Device.idleUntil(() -> finish.getVisibility() == View.VISIBLE);
        assertEquals(main.getString(R.string.l_w_sdcard_and_wifi_disable), text(main.findViewById(R.id.l_tv_info)));
        assertEquals(View.VISIBLE, main.findViewById(R.id.l_rl).getVisibility());
        finish.performClick();
        assertTrue(main.isFinishing());
    }

    @Test
    public void panelsNavigateAndStateMonitorsReportChanges() throws Exception {
        // Switching panels shows one and hides the rest each time.
        main = Device.firstRun(Device.mediaLibrary());
        click(R.id.np_btn_categorise_panel);
        assertShowing(CategorisePanel.class, R.id.np_btn_categorise_panel);
        click(R.id.np_btn_statistic_panel);
        assertShowing(StatisticPanel.class, R.id.np_btn_statistic_panel);
        click(R.id.np_btn_playlist);
        assertShowing(PlayListPanel.class, R.id.np_btn_playlist);

        // Losing Wi-Fi toasts, sends the app's wifi broadcast, and then refuses the search panel
        // without creating it, leaving the playlist shown.
        wifi(false);
        assertEquals(main.getString(R.string.com_i_wifi_disabled), lastToast());
        assertTrue(sent("is_wifi_action"));
        click(R.id.np_btn_search_panel);
        assertEquals(main.getString(R.string.np_i_cannot_search), lastToast());
        assertNull(panel(SearchPanel.class));
        assertShowing(PlayListPanel.class, R.id.np_btn_playlist);

        // storage goes too: nothing left, so the app offers only to finish
        ExternalStorageStateController storage = ExternalStorageStateController.getInstance(app);
        // With Wi-Fi already gone, losing storage leaves nothing usable, so a finish dialog
        // appears.
        storage(false);
        assertFalse(storage.isMediaMounted());
        assertTrue(sent("is_media_mounted"));
        AlertDialog finish = ShadowAlertDialog.getLatestAlertDialog();
        assertNotNull(finish);
        assertTrue(finish.isShowing());
        assertEquals(main.getString(R.string.com_dlg_finish_title), shadowOf(finish).getTitle().toString());
        // The dialog was captured earlier and stays open when storage returns; restoring Wi-Fi
        // then lets search open.
        storage(true);
        assertTrue(storage.isMediaMounted());
        wifi(true);
        assertEquals(main.getString(R.string.com_i_wifi_enabled), lastToast());
        click(R.id.np_btn_search_panel);
        assertShowing(SearchPanel.class, R.id.np_btn_search_panel);

        // Confirming the finish dialog both finishes Main and kills the process.
        finish.getButton(AlertDialog.BUTTON_POSITIVE).performClick();
        Device.idleUntil(() -> true);
        assertTrue(main.isFinishing());
        assertTrue(ShadowProcess.wasKilled(android.os.Process.myPid()));
    }

    @Test
    public void menuSettingsRescansNewLibraryAndMenuExitCloses() throws Exception {
        File lib = Device.mediaLibrary();
        main = Device.firstRun(lib);
        click(R.id.np_btn_categorise_panel);
        // The categorise panel's author gallery is waited for, then held so the same instance can
        // be checked after the rescan.
        Device.idleUntil(() -> panel(CategorisePanel.class).findViewById(R.id.cp_glr_authors) != null);
        Gallery authors = panel(CategorisePanel.class).findViewById(R.id.cp_glr_authors);

        File newLib = new File(lib.getParentFile(), "New");
        // The new song is written before Settings opens, so the rescan of the new folder finds it.
        File mp3 = song(newLib, "新歌", "本地歌手");
        menu(R.string.m_mi_setting);
        settingsIntent = shadowOf(main).getNextStartedActivityForResult().intent;
        Settings settings = Robolectric.buildActivity(Settings.class, settingsIntent).setup().get();
        // Settings opened from the menu shows the current library path.
        assertEquals(lib.getPath(), text(settings.findViewById(R.id.s_et_media_lib)));
        ok(settings, newLib);
        // Accepting a new library shows a waiting dialog that closes when the rescan ends.
        Dialog waiting = ShadowDialog.getLatestDialog();
        assertTrue(waiting.isShowing());
        Device.idleUntil(() -> !waiting.isShowing());
        assertEquals(main.getString(R.string.m_i_scan_media_lib), text(waiting.findViewById(R.id.du_tv_message)));
        assertNotNull(DBHelper.getInstance(app).getSongDetailByMp3Path(mp3.getPath()));
        List<String> shown = new ArrayList<>();
        for (int i = 0; i < authors.getAdapter().getCount(); i++) {
            shown.add((String) authors.getAdapter().getItem(i));
        }
        // The gallery captured before the rescan must now list the new song's author; the shown
        // list is the failure message.
        assertTrue(shown.toString(), shown.contains("本地歌手"));

        menu(R.string.m_mi_exit);
        assertTrue(main.isFinishing());
    }

    @Test
    public void updateCancelAboutShowsVersionAndBackTwiceCloses() throws Exception {
        // A published update makes Main show the update dialog with its introduction text.
        StubSite.publishUpdate(2, "http://config.example/7gplayer.apk", "新版本");
        main = Device.firstRun(Device.mediaLibrary());
        Dialog update = ShadowDialog.getLatestDialog();
        assertTrue(update.isShowing());
        assertEquals("新版本", text(update.findViewById(R.id.aud_tv_introduction)));
        update.findViewById(R.id.aud_btn_cancel).performClick();
        assertFalse(update.isShowing());
        // Cancelling must not start a view intent for the download link.
        assertNotEquals(Intent.ACTION_VIEW, shadowOf(main).getNextStartedActivity().getAction());

        menu(R.string.m_mi_about_me);
        Intent about = shadowOf(main).getNextStartedActivity();
        // The About screen is built from the intent the menu started and shows the app version.
        AboutMe aboutMe = Robolectric.buildActivity(AboutMe.class, about).setup().get();
        assertEquals("1.0", text(aboutMe.findViewById(R.id.am_tv_app_version)));

        back();
        // The first Back only toasts and leaves Main open; the second closes it.
        assertEquals(main.getString(R.string.m_i_prepared_close), lastToast());
        assertFalse(main.isFinishing());
        back();
        assertTrue(main.isFinishing());
    }

    /** Presses Back once the clock has moved past any earlier press. */
    private void back() {
        long before = System.currentTimeMillis();
        Device.idleUntil(() -> System.currentTimeMillis() > before);
        // Only the key-down event is dispatched, as a real Back press delivers first.
        main.dispatchKeyEvent(new KeyEvent(KeyEvent.ACTION_DOWN, KeyEvent.KEYCODE_BACK));
        Device.idleUntil(() -> true);
    }

    @Test
    public void adStripAndUpdateLinkWhenConfigSaysSo() throws Exception {
        // With the ad enabled, the ad container holds an AdView.
        StubSite.setShowAd(true);
        StubSite.publishUpdate(2, "http://config.example/7gplayer.apk", "新版本");
        main = Device.firstRun(Device.mediaLibrary());
        ViewGroup ad = main.findViewById(2);
        assertEquals(View.VISIBLE, ad.getVisibility());
        assertTrue(ad.getChildAt(0) instanceof AdView);
        Dialog update = ShadowDialog.getLatestDialog();
        // Choosing update closes the dialog and starts a view intent for the published download
        // link.
        update.findViewById(R.id.aud_btn_update).performClick();
        assertFalse(update.isShowing());
        Intent open = shadowOf(main).getNextStartedActivity();
        assertEquals(Intent.ACTION_VIEW, open.getAction());
        assertEquals("http://config.example/7gplayer.apk", open.getDataString());
    }
}
