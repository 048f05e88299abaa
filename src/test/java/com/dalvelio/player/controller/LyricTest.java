/*
 * Checks that LyricController reads an http lyric whole even when its body arrives after the
 * headers, and that a lyric StubSite does not serve shows the placeholder.
 */
package com.dalvelio.player.controller;

import com.dalvelio.player.AppTestBase;
import com.dalvelio.player.stubs.StubSite;

import org.junit.Test;

import java.io.BufferedReader;
import java.io.InputStreamReader;
import java.io.OutputStream;
import java.net.InetAddress;
import java.net.ServerSocket;
import java.net.Socket;
import java.nio.charset.StandardCharsets;

import static org.junit.Assert.assertTrue;

public class LyricTest extends AppTestBase {

    /** An http .lrc whose body reaches the device a moment after the response headers. */
    @Test
    public void httpLyricArrivingAfterTheHeadersIsReadWhole() throws Exception {
        byte[] body = "[00:00.00]歌 - 人\n[00:05.00]第一句\n[00:11.00]第二句\n".getBytes(StandardCharsets.UTF_8);
        // Port 0 lets the system pick a free port, read back below to build the URL; a backlog of
        // 1 is enough for the single request.
        ServerSocket server = new ServerSocket(0, 1, InetAddress.getByName("localhost"));
        Thread site = new Thread(() -> {
            try (Socket s = server.accept()) {
                BufferedReader request = new BufferedReader(new InputStreamReader(s.getInputStream()));
                // Reads the request up to its blank line so the response is written only after the
                // whole request arrived.
                while (!request.readLine().isEmpty()) {
                    // up to the end of the request headers
                }
                OutputStream out = s.getOutputStream();
                out.write(("HTTP/1.1 200 OK\r\nContent-Length: " + body.length + "\r\n\r\n").getBytes());
                out.flush();
                // The 300 ms pause after flushing the headers makes the body reach the device
                // separately from them.
                Thread.sleep(300);
                out.write(body);
                out.flush();
            } catch (Exception e) {
                throw new RuntimeException(e);
            }
        });
        site.start();
        LyricController lyric = new LyricController();
        lyric.loadLyric("歌", "人", "http://localhost:" + server.getLocalPort() + "/slow.lrc");
        // Joining first ensures the body was fully written before the server socket closes.
        site.join();
        server.close();
        // At 6000 ms the line stamped 00:05 is current and at 2000 ms the title line stamped
        // 00:00, each wrapped in the black font tag.
        assertTrue(lyric.getCurrentPositionLyricString(6000, 7).contains("<font color='black'>第一句</font>"));
        assertTrue(lyric.getCurrentPositionLyricString(2000, 6).contains("<font color='black'>歌 - 人</font>"));
    }

    @Test
    public void lyricTheSiteDoesNotHaveShowsThePlaceholder() throws Exception {
        StubSite.start();
        LyricController lyric = new LyricController();
        lyric.loadLyric("歌", "人", StubSite.FILE_BASE + "gone1.lrc");
        assertTrue(lyric.getCurrentPositionLyricString(2000, 7).contains("暂无歌词"));
    }
}
