/*
 * Checks that the lyric panel highlights the line matching playback time, for a lyric file beside
 * a library song and for a lyric fetched over HTTP. playWithLyrics starts a song through the
 * playlist controller, waits for the one-minute track to sit at 00:00 and opens the panel. lineAt
 * then advances the main looper's clock to a chosen second and reads back the text under the
 * highlight span. Both helpers are static and take the Main activity, so other panel tests can
 * reuse them, but lineAt only works within the first minute of a track.
 */
package com.dalvelio.player.view;

import android.graphics.drawable.BitmapDrawable;
import android.os.Looper;
import android.text.Spanned;
import android.text.style.ForegroundColorSpan;
import android.view.View;
import android.widget.TextView;

import com.dalvelio.player.AppTestBase;
import com.dalvelio.player.R;
import com.dalvelio.player.controller.DBHelper;
import com.dalvelio.player.controller.PlayListController;
import com.dalvelio.player.model.po.Song;
import com.dalvelio.player.stubs.StubSite;

import org.junit.Test;

import java.io.File;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.time.Duration;
import java.util.List;

import static com.dalvelio.player.Device.*;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

public class LyricPanelTest extends AppTestBase {

    /** Plays on to the given second of the song and returns the highlighted lyric line. */
    static String lineAt(Main main, int second) {
        // The seconds are read from characters 3 to 5 of the "mm:ss/mm:ss" label, so "00:07/01:00"
        // gives 7 and lineAt(main, 12) idles for 5 seconds; the minutes are ignored.
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofSeconds(
                second - Integer.parseInt(text(main, R.id.pp_tv_progress).substring(3, 5))));
        // Idling alone may leave the label just short of the target, so this waits for the exact
        // "00:ss" prefix, e.g. "00:12" for second 12.
        idleUntil(() -> text(main, R.id.pp_tv_progress).startsWith(String.format("00:%02d", second)));
        Spanned lyric = (Spanned) ((TextView) main.findViewById(R.id.lp_tv_lrc)).getText();
        // Only the first ForegroundColorSpan counts as the highlight; with no span the array is
        // empty and the lookup throws, failing the test.
        ForegroundColorSpan hl = lyric.getSpans(0, lyric.length(), ForegroundColorSpan.class)[0];
        return lyric.subSequence(lyric.getSpanStart(hl), lyric.getSpanEnd(hl)).toString();
    }

    /** Plays a song as the other panels' row "play" does, and shows its lyrics. */
    static void playWithLyrics(Main main, Song song) {
        PlayListController.getInstance(null).addToPlaylistAndPlay(song.getId());
        idleUntilPlaying(main, song.getName());
        // lineAt reads its starting second from this label, so playback must be confirmed at 00:00
        // of a one-minute track before the lyrics are shown.
        idleUntil(() -> text(main, R.id.pp_tv_progress).startsWith("00:00/01:00"));
        click(main, R.id.pl_btn_lrc);
        assertEquals(View.VISIBLE, main.findViewById(R.id.pl_lp_lyric_panel).getVisibility());
    }

    @Test
    public void localLyricFollowsPlaybackWithThumbnailAndNextSkipsOneSong() throws Exception {
        // Wi-Fi is off, so this test runs on the local library alone.
        setWifi(false);
        File lib = mediaLibrary();
        // The lyric file shares the mp3's base name and has lines at 0, 5, 11 and 17 seconds,
        // which fix which line each later lineAt call expects.
        Files.write(new File(lib, "稻香-周杰伦.lrc").toPath(), ("[ti:稻香]\n[00:00.00]稻香 - 周杰伦\n"
                + "[00:05.00]第一句\n[00:11.00]第二句\n[00:17.00]第三句\n").getBytes(StandardCharsets.UTF_8));
        // An image with the same base name, checked below as the panel's album thumbnail.
        Files.write(new File(lib, "稻香-周杰伦.png").toPath(), StubSite.png(7));
        Main main = firstRun(lib);
        DBHelper db = DBHelper.getInstance(app);
        playWithLyrics(main, db.getSongDetailByMp3Path(new File(lib, "稻香-周杰伦.mp3").getPath()));
        // At second 2 only the [00:00.00] line has begun, so the title line is highlighted.
        assertEquals("稻香 - 周杰伦", lineAt(main, 2));
        // All lines are in the view from the start; only the highlight moves.
        assertTrue(text(main, R.id.lp_tv_lrc).contains("第三句")); // the window is full from the start
        // Second 12 lies between the 11 s and 17 s tags, so the second lyric line is the
        // highlighted one.
        assertEquals("第二句", lineAt(main, 12));
        assertTrue(main.findViewById(R.id.lp_iv_album_thumbnail).getBackground() instanceof BitmapDrawable);

        // Next moves one song on while the lyrics show, and again once they are hidden
        List<Song> list = songs();
        // n is the last index, so subList(1, n + 1) is every row after the first.
        int n = list.size() - 1;
        click(main, R.id.pp_btn_next);
        idleUntilPlaying(main, list.get(1).getName());
        // After Next the old rows 1..n sit at 0..n-1: the played song left the top and the rest
        // moved up one; the new last row is not checked.
        assertEquals(ids(list.subList(1, n + 1)), ids(songs().subList(0, n)));
        click(main, R.id.lp_btn_list);
        assertEquals(View.GONE, main.findViewById(R.id.pl_lp_lyric_panel).getVisibility());
        click(main, R.id.pp_btn_next);
        idleUntilPlaying(main, list.get(2).getName());
        // A second Next, with the panel hidden, shifts the list by one more: old rows 2..n now
        // fill 0..n-2.
        assertEquals(ids(list.subList(2, n + 1)), ids(songs().subList(0, n - 1)));

        // no .lrc beside the song: the placeholder
        playWithLyrics(main, db.getSongDetailByMp3Path(new File(lib, "后来-刘若英.mp3").getPath()));
        // With no lyric file the highlighted line is still a title built from the song's name and
        // author, and the placeholder text is shown with it.
        assertEquals("后来 - 刘若英", lineAt(main, 1));
        assertTrue(text(main, R.id.lp_tv_lrc).contains("暂无歌词"));
    }

    @Test
    public void netLyricIsReadOverHttp() throws Exception {
        Main main = firstRun(mediaLibrary());
        // The fourth entry returned by getSongsDetails(1) is played as the net song.
        Song net = DBHelper.getInstance(app).getSongsDetails(1).get(3);
        playWithLyrics(main, net);
        String lrc = null;
        // The whole catalogue is scanned and the last row whose fields 2 and 3 match the song's
        // name and author wins; with no match lrc stays null and the assertion below throws.
        for (String[] s : StubSite.catalogue()) {
            lrc = s[2].equals(net.getName()) && s[3].equals(net.getAuthor()) ? StubSite.lrc(s) : lrc;
        }
        // The expected line is the text after the 10-character "[00:05.00]" tag up to the newline;
        // at second 6 that line must be the one highlighted.
        assertEquals(lrc.substring(lrc.indexOf("[00:05.00]") + 10).split("\n")[0], lineAt(main, 6));
    }
}
