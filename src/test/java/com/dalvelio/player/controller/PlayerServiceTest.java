/*
 * Drives PlayerService through a first run with the media library. It covers advancing on
 * completion and on a playback error, the player's wake lock and its release on destroy, and
 * pausing and resuming around phone calls. It also covers the notification shown while Main is
 * stopped. Playback state is read through Device's UI helpers, private player fields through
 * reflection, and the tests rely on 61 seconds of main-looper time being enough for a song to end.
 */
package com.dalvelio.player.controller;

import android.app.Instrumentation;
import android.app.NotificationManager;
import android.content.Context;
import android.media.MediaPlayer;
import android.os.Looper;
import android.os.PowerManager;
import android.telephony.TelephonyManager;

import com.dalvelio.player.AppTestBase;
import com.dalvelio.player.Device;
import com.dalvelio.player.R;
import com.dalvelio.player.model.po.Song;
import com.dalvelio.player.view.Main;

import org.junit.Test;
import org.robolectric.shadows.ShadowMediaPlayer;
import org.robolectric.util.ReflectionHelpers;

import java.time.Duration;
import java.util.List;
import java.util.concurrent.atomic.AtomicBoolean;

import static com.dalvelio.player.Device.*;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.robolectric.Shadows.shadowOf;

public class PlayerServiceTest extends AppTestBase {

    @Test
    public void advancesOnCompletionWithoutACutAndOnErrorAfterAToast() throws Exception {
        Main main = firstRun(mediaLibrary());
        List<Song> list = songs();
        idleUntilPlaying(main, list.get(0).getName());
        // Idling the main looper 61 seconds lets the song reach its end, so completion, not a
        // skip, moves to song 1 and no cut is counted for song 0.
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofSeconds(61));
        idleUntilPlaying(main, list.get(1).getName());
        assertEquals(0, DBHelper.getInstance(app).getCutCount(list.get(0).getId()));

        AtomicBoolean fail = new AtomicBoolean(true); // the next song opened fails a second in
        // Each song opened from here on gets SONG_MILLIS of media; getAndSet lets only the first
        // one, song 2 after the click, schedule an error 1000 ms in, with what 1 and extra -1004.
        ShadowMediaPlayer.setMediaInfoProvider(ds -> {
            ShadowMediaPlayer.MediaInfo info = new ShadowMediaPlayer.MediaInfo(SONG_MILLIS, 0);
            if (fail.getAndSet(false)) {
                info.scheduleErrorAtOffset(1000, 1, -1004);
            }
            return info;
        });
        click(main, R.id.pp_btn_next);
        idleUntilPlaying(main, list.get(2).getName());
        // Two seconds pass the one-second error, after which the service shows the toast and moves
        // to song 3; the toast carries the same 1 and -1004.
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofSeconds(2));
        idleUntilPlaying(main, list.get(3).getName());
        assertEquals("播放出错（状态3，错误1，-1004），播放下一首", toastText());
    }

    @Test
    public void playsWithAPartialWakeLockAndReleasesThePlayerWhenDestroyed() throws Exception {
        Main main = firstRun(mediaLibrary());
        idleUntilPlaying(main, songs().get(0).getName());
        // mediaPlayer is a private field of PlayerService; the wake lock and its flags are private
        // fields of MediaPlayer and PowerManager.WakeLock.
        MediaPlayer player = ReflectionHelpers.getField(service(PlayerService.class), "mediaPlayer");
        PowerManager.WakeLock lock = ReflectionHelpers.getField(player, "mWakeLock");
        // the player keeps the CPU awake while it plays, not the screen
        assertEquals(PowerManager.PARTIAL_WAKE_LOCK | PowerManager.ON_AFTER_RELEASE,
                (int) ReflectionHelpers.<Integer>getField(lock, "mFlags"));
        Device.reset(); // the app exits and its services are destroyed
        // END is the state a released MediaPlayer enters, so destroying the service released the
        // player.
        assertEquals(ShadowMediaPlayer.State.END, shadowOf(player).getState());
    }

    @Test
    public void pausesForAPhoneCallAndResumesAfter() throws Exception {
        Main main = firstRun(mediaLibrary());
        idleUntilPlaying(main, songs().get(0).getName());
        TelephonyManager tm = (TelephonyManager) app.getSystemService(Context.TELEPHONY_SERVICE);
        shadowOf(tm).setCallState(TelephonyManager.CALL_STATE_RINGING);
        idleUntil(() -> !playing(main));
        // Off-hook then idle ends the call; playback resumes here because it was playing when the
        // call rang.
        shadowOf(tm).setCallState(TelephonyManager.CALL_STATE_OFFHOOK);
        shadowOf(tm).setCallState(TelephonyManager.CALL_STATE_IDLE);
        idleUntil(() -> playing(main));

        click(main, R.id.pp_btn_play_pause); // paused before the call: stays paused after it
        idleUntil(() -> !playing(main));
        shadowOf(tm).setCallState(TelephonyManager.CALL_STATE_RINGING);
        shadowOf(tm).setCallState(TelephonyManager.CALL_STATE_IDLE);
        // The condition holds at once, so this call only idles before the check that nothing
        // resumed.
        idleUntil(() -> true);
        assertFalse(playing(main));
    }

    @Test
    public void notificationShowsWhileMainIsStopped() throws Exception {
        Main main = firstRun(mediaLibrary());
        Song song = songs().get(0);
        idleUntilPlaying(main, song.getName());
        NotificationManager nm = (NotificationManager) app.getSystemService(Context.NOTIFICATION_SERVICE);
        // the system stops Main (another app comes to the front), then starts it again
        Instrumentation system = (Instrumentation) Class.forName("androidx.test.platform.app.InstrumentationRegistry")
                .getMethod("getInstrumentation").invoke(null);
        // Stopping Main through the instrumentation is what makes the playing notification appear.
        system.callActivityOnStop(main);
        idleUntil(() -> shadowOf(nm).getNotification(PlayerService.PLAY_NOTIFICATION_ID) != null);
        assertEquals(song.getName() + " - " + song.getAuthor(),
                shadowOf(nm).getNotification(PlayerService.PLAY_NOTIFICATION_ID).tickerText.toString());
        assertEquals("正在播放", notificationText(PlayerService.PLAY_NOTIFICATION_ID, R.id.pn_tv_state));

        // in the background a call pauses it, then the song ends and the next one starts
        TelephonyManager tm = (TelephonyManager) app.getSystemService(Context.TELEPHONY_SERVICE);
        shadowOf(tm).setCallState(TelephonyManager.CALL_STATE_RINGING);
        idleUntil(() -> !playing(main));
        // While Main stays stopped, the notification's state text follows the pause.
        assertEquals("已暂停", notificationText(PlayerService.PLAY_NOTIFICATION_ID, R.id.pn_tv_state));
        shadowOf(tm).setCallState(TelephonyManager.CALL_STATE_IDLE);
        idleUntil(() -> playing(main));
        Song next = songs().get(1);
        // Once the song ends in the background, the ticker is rebuilt for the next song.
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofSeconds(61));
        idleUntilPlaying(main, next.getName());
        assertEquals(next.getName() + " - " + next.getAuthor(),
                shadowOf(nm).getNotification(PlayerService.PLAY_NOTIFICATION_ID).tickerText.toString());
        assertEquals("正在播放", notificationText(PlayerService.PLAY_NOTIFICATION_ID, R.id.pn_tv_state));
        system.callActivityOnStart(main);
        idleUntil(() -> true);
        // Starting Main again removes the notification.
        assertNull(shadowOf(nm).getNotification(PlayerService.PLAY_NOTIFICATION_ID));
    }
}
