package com.dalvelio.player;

import android.view.View;
import android.widget.Button;
import android.widget.ListView;
import android.widget.TextView;

import com.dalvelio.player.view.Main;

import org.junit.Test;
import org.robolectric.annotation.GraphicsMode;

import java.io.File;

/**
 * Starts the app as a new user meets it (README: the start command): the stand-in site up,
 * storage mounted with a media folder of a few songs, Wi-Fi on, Main launched, the first-run
 * Settings confirmed, loading through to the main screen. Prints what the main screen shows and
 * saves a screenshot to target/main-screen.png.
 */
@GraphicsMode(GraphicsMode.Mode.NATIVE)
public class StartApp extends AppTestBase {

    @Test
    public void start() throws Exception {
        Main main = Device.firstRun(Device.mediaLibrary());
        Device.idleUntil(() -> !((TextView) main.findViewById(R.id.pp_tv_title)).getText().toString().isEmpty());
        System.out.println("== main screen ==");
        System.out.println("player: " + text(main, R.id.pp_tv_title) + "  " + text(main, R.id.pp_tv_progress));
        ListView list = main.findViewById(R.id.pl_lv_play_list);
        System.out.println("playlist (" + text(main, R.id.pl_tv_list_size) + " songs):");
        for (int i = 0; i < list.getAdapter().getCount(); i++) {
            View row = list.getAdapter().getView(i, null, list);
            System.out.println("  " + i + ". " + text(row, R.id.pla_tv_title) + " - " + text(row, R.id.pla_tv_author));
        }
        System.out.print("navigation:");
        for (int id : new int[]{R.id.np_btn_playlist, R.id.np_btn_categorise_panel,
                R.id.np_btn_search_panel, R.id.np_btn_statistic_panel}) {
            Button b = main.findViewById(id);
            System.out.print(" [" + b.getText() + "]");
        }
        System.out.println();
        File png = new File("target/main-screen.png");
        Device.screenshot(main, png);
        System.out.println("screenshot: " + png.getAbsolutePath());
    }

    private static String text(Object parent, int id) {
        View v = parent instanceof View ? ((View) parent).findViewById(id)
                : ((android.app.Activity) parent).findViewById(id);
        return v == null ? "" : ((TextView) v).getText().toString();
    }
}
