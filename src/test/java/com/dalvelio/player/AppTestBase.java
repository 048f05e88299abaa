/*
 * Base class for Robolectric tests that puts the app in a known state around each test. Before
 * each test it clears the listed singletons' static instance fields, empties the download root and
 * resets the stub site's config and request log. It then sets storage to mounted and Wi-Fi to
 * connected. After each test it ends the app through Device.reset and clears the singletons again.
 */
package com.dalvelio.player;

import android.app.Application;
import android.net.ConnectivityManager;
import android.net.NetworkInfo;
import android.os.Environment;

import com.dalvelio.player.controller.download.DownloadService;
import com.dalvelio.player.stubs.StubSite;

import org.junit.After;
import org.junit.Before;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowEnvironment;
import org.robolectric.shadows.ShadowNetworkInfo;

import java.io.File;
import java.lang.reflect.Field;

import static org.robolectric.Shadows.shadowOf;

/**
 * The device every test starts from: storage mounted, Wi-Fi on, and the app's process-wide
 * singletons dropped so each test gets a fresh database and fresh controllers.
 */
@RunWith(RobolectricTestRunner.class)
public abstract class AppTestBase {
    /**
     * Class names are relative to com.dalvelio.player. Each class must declare a static field
     * named instance, or resetSingletons throws and the test fails in setup.
     */
    private static final String[] SINGLETONS = {"controller.DBHelper", "controller.LoadingController",
            "controller.MainController", "controller.NetworkStateController",
            "controller.ExternalStorageStateController", "controller.PlayListController",
            "controller.SearchController", "controller.StatisticController",
            "controller.CategorisePanelController", "controller.CategoriseDialogController",
            "utils.GaUtil"};

    protected Application app;

    @Before
    public void setUpDevice() throws Exception {
        // Runs first, so no controller or database the test obtains is an instance left over from
        // an earlier test.
        resetSingletons();
        deleteTree(new File(DownloadService.ROOT_PATH));
        StubSite.resetConfig();
        // the site's request log is shared by the JVM: earlier tests may have fetched the same songs
        StubSite.clearRequests();
        app = RuntimeEnvironment.getApplication();
        ShadowEnvironment.setExternalStorageState(Environment.MEDIA_MOUNTED);
        setWifi(true);
    }

    @After
    public void dropSingletons() throws Exception {
        // Stops playback, exits the app and waits for its worker threads before the singletons
        // they use are dropped.
        Device.reset();
        resetSingletons();
    }

    protected void setWifi(boolean on) {
        ConnectivityManager cm = (ConnectivityManager) RuntimeEnvironment.getApplication()
                .getSystemService(android.content.Context.CONNECTIVITY_SERVICE);
        NetworkInfo info = ShadowNetworkInfo.newInstance(on ? NetworkInfo.DetailedState.CONNECTED
                        : NetworkInfo.DetailedState.DISCONNECTED, ConnectivityManager.TYPE_WIFI, 0,
                true, on ? NetworkInfo.State.CONNECTED : NetworkInfo.State.DISCONNECTED);
        // A null active network is how Wi-Fi off is shown; in that case the NetworkInfo built
        // above goes unused.
        shadowOf(cm).setActiveNetworkInfo(on ? info : null);
    }

    protected static File newDir(String name) {
        File dir = new File(RuntimeEnvironment.getApplication().getCacheDir(), name);
        dir.mkdirs();
        return dir;
    }

    /** The card's download folder starts empty, as on a new device. */
    private static void deleteTree(File f) {
        // For a file or a missing path, listFiles gives null, so only the delete below runs; on a
        // missing path that delete simply returns false.
        File[] children = f.listFiles();
        if (children != null) {
            for (File c : children) {
                deleteTree(c);
            }
        }
        // Runs after the children are gone, because File.delete fails on a directory that is not
        // empty.
        f.delete();
    }

    private static void resetSingletons() throws Exception {
        for (String name : SINGLETONS) {
            Field f = Class.forName("com.dalvelio.player." + name).getDeclaredField("instance");
            f.setAccessible(true);
            f.set(null, null);
        }
    }
}
