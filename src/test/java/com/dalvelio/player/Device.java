package com.dalvelio.player;

import android.app.Activity;
import android.app.Application;
import android.app.Notification;
import android.app.NotificationManager;
import android.app.Service;
import android.content.ComponentName;
import android.content.Context;
import android.content.Intent;
import android.graphics.Bitmap;
import android.graphics.Canvas;
import android.os.Environment;
import android.os.Looper;
import android.view.View;
import android.widget.EditText;
import android.widget.ListView;
import android.widget.TextView;

import com.dalvelio.player.controller.DBHelper;
import com.dalvelio.player.controller.PlayListController;
import com.dalvelio.player.controller.PlayerService;
import com.dalvelio.player.controller.download.DownloadService;
import com.dalvelio.player.model.PlayingListItem;
import com.dalvelio.player.model.po.DownloadTask;
import com.dalvelio.player.model.po.Song;
import com.dalvelio.player.stubs.StubSite;
import com.dalvelio.player.view.Main;
import com.dalvelio.player.view.Settings;
import com.dalvelio.player.view.download.DownloadCompletedPanel;

import org.robolectric.Robolectric;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowDialog;
import org.robolectric.shadows.ShadowEnvironment;
import org.robolectric.shadows.ShadowLooper;
import org.robolectric.shadows.ShadowMediaPlayer;
import org.robolectric.shadows.ShadowToast;

import java.io.File;
import java.io.FileOutputStream;
import java.util.HashMap;
import java.util.List;
import java.util.Map;
import java.util.function.BooleanSupplier;
import java.util.stream.Collectors;

import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

/**
 * The device's part in runs and tests: it starts the services the app asks for, plays media of a
 * known length, holds a media folder with a few songs, and drives the first run as a user meets it.
 */
public class Device {
    public static final int SONG_MILLIS = 60000;

    private static final Map<String, Service> services = new HashMap<>();

    /**
     * Ends the last test's app as the system would end its process: playback stopped, the app
     * exited as from its menu (downloads suspended), its worker threads waited for, so none of them
     * reaches the next test; then its services are destroyed.
     */
    public static void reset() {
        Application app = RuntimeEnvironment.getApplication();
        app.sendBroadcast(new Intent(PlayerService.CMD_STOP));
        app.sendBroadcast(new Intent(Main.FINISH_ACTION));
        idleUntil(() -> threadsEnded("CaptureSongFromNetThread|DownloadThread|BroadcastCurrentPosThread"));
        for (Service s : services.values()) {
            s.onDestroy();
        }
        services.clear();
    }

    /** No thread of the app's worker classes named (as "A|B") is alive. */
    public static boolean threadsEnded(String classes) {
        return Thread.getAllStackTraces().keySet().stream().noneMatch(t -> t.isAlive()
                && t.getClass().getName().matches(".*\\$(" + classes + ")"));
    }

    /** A panel's loading task waits for a lock, as behind a slow first query. */
    public static boolean loadingTaskWaits() {
        return Thread.getAllStackTraces().keySet().stream().anyMatch(t -> t.getName().startsWith("AsyncTask")
                && t.getState() == Thread.State.BLOCKED);
    }

    /**
     * Runs the UI thread and the background work until done holds, or fails after 20 s. The UI
     * thread runs a task at a time: a service the app asked for is created before the next task,
     * as on a device, so no broadcast sent after the request misses it.
     */
    public static void idleUntil(BooleanSupplier done) {
        long end = System.currentTimeMillis() + 20000;
        ShadowLooper looper = shadowOf(Looper.getMainLooper());
        while (true) {
            startRequestedServices();
            while (!looper.isIdle()) {
                looper.runOneTask();
                startRequestedServices();
            }
            if (done.getAsBoolean()) {
                return;
            }
            assertTrue("timed out", System.currentTimeMillis() < end);
            try {
                Thread.sleep(20);
            } catch (InterruptedException e) {
                throw new RuntimeException(e);
            }
        }
    }

    /** Creates each service the app started, as the system would. */
    public static void startRequestedServices() {
        Application app = RuntimeEnvironment.getApplication();
        Intent intent;
        while ((intent = shadowOf(app).getNextStartedService()) != null) {
            ComponentName c = intent.getComponent();
            if (!services.containsKey(c.getClassName())) {
                try {
                    @SuppressWarnings("unchecked")
                    Class<Service> cls = (Class<Service>) Class.forName(c.getClassName());
                    // onCreate as a task of its own: the controller's create() would also run the UI
                    // thread's queue before the next service exists
                    Service service = Robolectric.buildService(cls, intent).get();
                    service.onCreate();
                    services.put(c.getClassName(), service);
                } catch (ClassNotFoundException e) {
                    throw new RuntimeException(e);
                }
            }
        }
    }

    @SuppressWarnings("unchecked")
    public static <T extends Service> T service(Class<T> cls) {
        return (T) services.get(cls.getName());
    }

    /** A media library of a few songs, each over 1 MiB with its ID3 tag, on mounted storage. */
    public static File mediaLibrary() throws Exception {
        ShadowMediaPlayer.setMediaInfoProvider(
                ds -> new ShadowMediaPlayer.MediaInfo(SONG_MILLIS, 0));
        File root = new File(RuntimeEnvironment.getApplication().getCacheDir(), "sdcard");
        ShadowEnvironment.setExternalStorageState(Environment.MEDIA_MOUNTED);
        ShadowEnvironment.setExternalStorageDirectory(root.toPath());
        File music = new File(root, "Music");
        music.mkdirs();
        String[][] songs = {{"l1", "", "稻香", "周杰伦", "", "", "80"},
                {"l2", "", "后来", "刘若英", "", "", "80"}, {"l3", "", "Yesterday", "Beatles", "", "", "80"}};
        for (String[] s : songs) {
            FileOutputStream out = new FileOutputStream(new File(music, s[2] + "-" + s[3] + ".mp3"));
            out.write(StubSite.mp3(s));
            out.close();
        }
        return music;
    }

    /** Launches Main on a new install, confirms Settings with the media library, waits for the main screen. */
    public static Main firstRun(File mediaLib) {
        StubSite.start();
        Main main = Robolectric.buildActivity(Main.class).setup().get();
        Intent settingsIntent = shadowOf(main).getNextStartedActivityForResult().intent;
        Settings settings = Robolectric.buildActivity(Settings.class, settingsIntent).setup().get();
        ((EditText) settings.findViewById(R.id.s_et_media_lib)).setText(mediaLib.getPath());
        settings.findViewById(R.id.s_btn_setting).performClick();
        assertTrue(settings.isFinishing());
        shadowOf(main).receiveResult(settingsIntent, shadowOf(settings).getResultCode(),
                shadowOf(settings).getResultIntent());
        idleUntil(() -> main.findViewById(R.id.l_rl).getVisibility() == View.GONE);
        return main;
    }

    public static void screenshot(Activity activity, File png) throws Exception {
        View root = activity.getWindow().getDecorView();
        root.measure(View.MeasureSpec.makeMeasureSpec(root.getWidth() > 0 ? root.getWidth() : 320 * 2,
                View.MeasureSpec.EXACTLY), View.MeasureSpec.makeMeasureSpec(
                root.getHeight() > 0 ? root.getHeight() : 470 * 2, View.MeasureSpec.EXACTLY));
        root.layout(0, 0, root.getMeasuredWidth(), root.getMeasuredHeight());
        Bitmap bitmap = Bitmap.createBitmap(root.getWidth(), root.getHeight(), Bitmap.Config.ARGB_8888);
        root.draw(new Canvas(bitmap));
        png.getParentFile().mkdirs();
        FileOutputStream out = new FileOutputStream(png);
        bitmap.compress(Bitmap.CompressFormat.PNG, 100, out);
        out.close();
    }

    /** Row i of the playlist on the main screen, laid out as the screen shows it. */
    public static View playlistRow(Activity main, int i) {
        View root = main.getWindow().getDecorView();
        root.measure(View.MeasureSpec.makeMeasureSpec(640, View.MeasureSpec.EXACTLY),
                View.MeasureSpec.makeMeasureSpec(2400, View.MeasureSpec.EXACTLY));
        root.layout(0, 0, 640, 2400);
        ListView list = main.findViewById(R.id.pl_lv_play_list);
        return list.getChildAt(i - list.getFirstVisiblePosition());
    }

    public static void tapRow(Activity main, int i) {
        ((ListView) main.findViewById(R.id.pl_lv_play_list)).performItemClick(playlistRow(main, i), i, 0);
        idleUntil(() -> true);
    }

    /** Selects row i and taps one of its buttons. */
    public static void tapRowButton(Activity main, int i, int buttonId) {
        tapRow(main, i);
        click(playlistRow(main, i), buttonId);
    }

    /** Clicks a view, then waits for the waiting dialog it opens (if any) to close. */
    public static void click(Activity main, int id) {
        click(main.getWindow().getDecorView(), id);
    }

    public static void click(View parent, int id) {
        parent.findViewById(id).performClick();
        idleUntilDialogClosed();
    }

    public static void idleUntilDialogClosed() {
        idleUntil(() -> ShadowDialog.getLatestDialog() == null || !ShadowDialog.getLatestDialog().isShowing());
    }

    public static String text(Activity a, int id) {
        return ((TextView) a.findViewById(id)).getText().toString();
    }

    /** The player panel shows the pause button while a song plays. */
    public static boolean playing(Activity main) {
        return drawableId(main.findViewById(R.id.pp_btn_play_pause)) == R.drawable.pp_btn_pause;
    }

    public static int drawableId(View v) {
        return shadowOf(v.getBackground()).getCreatedFromResId();
    }

    /** Waits until the player panel shows the song title and plays. */
    public static void idleUntilPlaying(Activity main, String title) {
        idleUntil(() -> text(main, R.id.pp_tv_title).equals(title) && playing(main));
    }

    /** The app's toasts carry their own TextView. */
    public static String toastText() {
        return ShadowToast.getLatestToast() == null ? null
                : ((TextView) ShadowToast.getLatestToast().getView()).getText().toString();
    }

    public static List<Song> songs() {
        return PlayListController.getInstance(null).getList().stream().map(PlayingListItem::getSong)
                .collect(Collectors.toList());
    }

    public static List<String> ids(List<Song> songs) {
        return songs.stream().map(Song::getId).collect(Collectors.toList());
    }

    /** Selects row position of a panel's list, as a tap does, and returns view id of that row. */
    public static View rowView(ListView list, int position, int id) {
        shadowOf(list).populateItems();
        list.performItemClick(list.getChildAt(position - list.getFirstVisiblePosition()), position, 0);
        shadowOf(list).populateItems();
        return list.getChildAt(position - list.getFirstVisiblePosition()).findViewById(id);
    }

    /** The notification the app shows under id, or null. */
    public static Notification notification(int id) {
        NotificationManager nm = (NotificationManager) RuntimeEnvironment.getApplication()
                .getSystemService(Context.NOTIFICATION_SERVICE);
        return shadowOf(nm).getNotification(id);
    }

    /** Text of textViewId in the view of notification id. */
    public static String notificationText(int id, int textViewId) {
        View v = notification(id).contentView.apply(RuntimeEnvironment.getApplication(), null);
        return ((TextView) v.findViewById(textViewId)).getText().toString();
    }

    /** The files a song downloads into: mp3, lrc, png (each with a ".dl" beside it while partial). */
    public static File[] downloadFiles(Song song) {
        String base = DownloadService.ROOT_PATH + song.getName() + "-" + song.getAuthor();
        return new File[]{new File(base + ".mp3"), new File(base + ".lrc"), new File(base + ".png")};
    }

    public static void deleteDownloadFiles(Song song) {
        for (File f : downloadFiles(song)) {
            f.delete();
            new File(f.getPath() + DownloadService.TEMP_TYPE).delete();
        }
    }

    /**
     * Adds the playlist's n-th net song below row 0 (n from 0) to the download list with the
     * row's download button, its files first removed from the card; waits for its tasks.
     */
    public static Song downloadPlaylistRow(Main main, int n) throws Exception {
        List<PlayingListItem> items = PlayListController.getInstance(main).getList();
        int row = 1;
        for (int seen = -1; seen < n; row++) {
            // a song queued before counts too, though it no longer shows as a net song
            if ((items.get(row).getSongState().getStatus() == 1
                    || !taskStatuses(items.get(row).getSong().getId()).isEmpty()) && ++seen == n) {
                break;
            }
        }
        Song song = items.get(row).getSong();
        deleteDownloadFiles(song);
        rowView(main.findViewById(R.id.pl_lv_play_list), row, R.id.pla_ib_download).performClick();
        idleUntil(() -> taskStatuses(song.getId()).size() == 3);
        return song;
    }

    /** Status of each download task of a song, in the order they were added. */
    public static List<Integer> taskStatuses(String songId) {
        List<Integer> list = new java.util.ArrayList<>();
        try {
            for (DownloadTask t : DBHelper.getInstance(RuntimeEnvironment.getApplication()).getDownloadTasks(songId)) {
                list.add(t.getStatus());
            }
        } catch (Exception e) {
            throw new RuntimeException(e);
        }
        return list;
    }

    /** Taps the completion notification and returns the panel it opens. */
    public static DownloadCompletedPanel openCompletedPanel() throws Exception {
        notification(DownloadService.NOTIFICATION_COMPLETED_ID).contentIntent.send();
        Intent intent = shadowOf(RuntimeEnvironment.getApplication()).getNextStartedActivity();
        while (!DownloadCompletedPanel.class.getName().equals(intent.getComponent().getClassName())) {
            intent = shadowOf(RuntimeEnvironment.getApplication()).getNextStartedActivity();
        }
        return Robolectric.buildActivity(DownloadCompletedPanel.class, intent).setup().get();
    }

    /** Each row of list as its non-empty texts of textIds joined by " ". */
    public static List<String> rowTexts(ListView list, int... textIds) {
        shadowOf(list).populateItems();
        List<String> rows = new java.util.ArrayList<>();
        for (int i = 0; i < list.getChildCount(); i++) {
            StringBuilder b = new StringBuilder();
            for (int id : textIds) {
                b.append(" ").append(((TextView) list.getChildAt(i).findViewById(id)).getText());
            }
            rows.add(b.toString().trim().replaceAll(" +", " "));
        }
        return rows;
    }

    /** Waits, in two steps of idleUntil's time, until the song's mp3 is complete on the card. */
    public static void idleUntilMp3Downloaded(Song song) {
        File mp3 = downloadFiles(song)[0];
        File part = new File(mp3 + DownloadService.TEMP_TYPE);
        idleUntil(() -> mp3.isFile() || part.length() > 600 * 1024);
        idleUntil(mp3::isFile);
    }
}
