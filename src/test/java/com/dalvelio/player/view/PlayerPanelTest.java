package com.dalvelio.player.view;

import android.os.Looper;
import android.widget.SeekBar;

import com.dalvelio.player.AppTestBase;
import com.dalvelio.player.R;
import com.dalvelio.player.controller.DBHelper;
import com.dalvelio.player.model.po.Song;

import org.junit.Test;

import java.time.Duration;
import java.util.List;

import static com.dalvelio.player.Device.*;
import static org.junit.Assert.assertEquals;
import static org.robolectric.Shadows.shadowOf;

public class PlayerPanelTest extends AppTestBase {

    @Test
    public void playPauseAndNextByEachCycleType() throws Exception {
        Main main = firstRun(mediaLibrary());
        List<Song> list = songs();
        idleUntilPlaying(main, list.get(0).getName());
        click(main, R.id.pp_btn_play_pause);
        idleUntil(() -> !playing(main));
        click(main, R.id.pp_btn_play_pause);
        idleUntilPlaying(main, list.get(0).getName());

        // list: the next row plays, the played one leaves and a random song joins at the end
        click(main, R.id.pp_btn_next);
        idleUntilPlaying(main, list.get(1).getName());
        int n = list.size();
        assertEquals(ids(list.subList(1, n)), ids(songs().subList(0, n - 1)));
        assertEquals(n, songs().size());

        // single (no song locked yet): Next replays the song and leaves the list as it is
        click(main, R.id.pp_btn_cycle_type);
        assertEquals(R.drawable.pp_btn_cycle_type_single, drawableId(main.findViewById(R.id.pp_btn_cycle_type)));
        list = songs();
        click(main, R.id.pp_btn_next);
        idleUntilPlaying(main, list.get(0).getName());
        assertEquals(ids(list), ids(songs()));

        // locked: Next goes to the next locked row; the rows before it stay, uncut
        click(main, R.id.pp_btn_cycle_type);
        tapRowButton(main, 3, R.id.pla_ib_lock);
        click(main, R.id.pp_btn_cycle_type);
        assertEquals(R.drawable.pp_btn_cycle_type_locked, drawableId(main.findViewById(R.id.pp_btn_cycle_type)));
        click(main, R.id.pp_btn_next);
        idleUntilPlaying(main, list.get(3).getName());
        assertEquals(ids(List.of(list.get(3), list.get(1), list.get(2), list.get(4))), ids(songs().subList(0, 4)));
        assertEquals(0, DBHelper.getInstance(app).getCutCount(list.get(1).getId()));
    }

    @Test
    public void seekMovesPlaybackAndProgressText() throws Exception {
        setWifi(false); // local songs only: fully buffered, so any position can be sought
        Main main = firstRun(mediaLibrary());
        idleUntilPlaying(main, songs().get(0).getName());
        SeekBar bar = main.findViewById(R.id.pp_sb_progress);
        SeekBar.OnSeekBarChangeListener drag = shadowOf(bar).getOnSeekBarChangeListener();
        drag.onStartTrackingTouch(bar);
        bar.setProgress(50);
        drag.onProgressChanged(bar, 50, true);
        assertEquals("00:30/01:00", text(main, R.id.pp_tv_progress));
        drag.onStopTrackingTouch(bar);
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofSeconds(15));
        idleUntil(() -> text(main, R.id.pp_tv_progress).equals("00:45/01:00") && bar.getProgress() == 75);
    }
}
