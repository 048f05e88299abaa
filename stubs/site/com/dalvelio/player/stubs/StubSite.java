// Stand-in for the outside sites the app names (www.google.cn music pages and song files,
// config.example's config.xml), which cannot be reached. Test code, not part of the app.
package com.dalvelio.player.stubs;

import com.sun.net.httpserver.HttpExchange;
import com.sun.net.httpserver.HttpServer;

import java.io.ByteArrayOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.io.UncheckedIOException;
import java.net.BindException;
import java.net.HttpURLConnection;
import java.net.InetAddress;
import java.net.InetSocketAddress;
import java.net.URL;
import java.net.URLDecoder;
import java.nio.charset.Charset;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.nio.file.Path;
import java.nio.file.Paths;
import java.util.ArrayList;
import java.util.Collections;
import java.util.HashMap;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Locale;
import java.util.Map;
import java.util.concurrent.CountDownLatch;
import java.util.concurrent.Executors;
import java.util.zip.CRC32;
import java.util.zip.Deflater;

/**
 * Local HTTP server on port 80 of the address that the hosts file (-Djdk.net.hosts.file,
 * stubs/hosts: 127.0.0.1) gives www.google.cn.
 * <pre>
 * http://www.google.cn/music/chartlisting?q=CHART&amp;start=N   25 songs from offset N
 * http://www.google.cn/music/search?q=KEYWORD&amp;cat=song&amp;pno=P 20 matches a page, P from 1
 * http://www.google.cn/music/songinfo?id=ID                 one song with its file URLs
 * http://www.google.cn/music/file/ID.mp3 | .lrc | .png      the files (mp3 honours Range)
 * http://config.example/xml/config.xml                      ad switch and update info
 * </pre>
 * Song pages are HTML: {@code <span id="total_count">} and one {@code <tr class="song" id=ID>}
 * per song with {@code td.name, td.author, td.label, td.genre, a.mp3[href], a.lrc[href],
 * img.img[src]}. The config lives in system properties, so every class loader in the JVM
 * (Robolectric sandboxes included) sees the same values; use the static setters.
 */
public final class StubSite {
    public static final String FILE_BASE = "http://www.google.cn/music/file/";
    private static final String P = "stubsite.";
    private static HttpServer server;
    private static List<String[]> songs;            // id, chart, name, author, label, genre, secs
    private static final Map<String, List<String>> pools = new HashMap<>();

    private StubSite() {
    }

    public static void main(String[] args) throws Exception {
        start();
        System.out.println("stand-in site on port 80, " + songs.size() + " songs");
        Thread.currentThread().join();
    }

    /** Starts the server once; later calls (or a stand-in already on port 80) do nothing. */
    public static synchronized void start() {
        if (server != null) {
            return;
        }
        load();
        try {
            HttpServer s = HttpServer.create(new InetSocketAddress(InetAddress.getByName("www.google.cn"), 80), 0);
            s.createContext("/", StubSite::handle);
            s.setExecutor(Executors.newCachedThreadPool(r -> {
                Thread t = new Thread(r, "stubsite");
                t.setDaemon(true);
                return t;
            }));
            s.start();
            server = s;
        } catch (BindException e) {
            if (!ping()) {
                throw new UncheckedIOException("port 80 is taken by something else", e);
            }
        } catch (IOException e) {
            throw new UncheckedIOException(e);
        }
    }

    // ---- config, kept in system properties (defaults: ad off, no update published) ----

    public static void setShowAd(boolean show) {
        System.setProperty(P + "ad.show", String.valueOf(show));
    }

    public static void publishUpdate(int versionCode, String link, String description) {
        System.setProperty(P + "update.versionCode", String.valueOf(versionCode));
        System.setProperty(P + "update.link", link);
        System.setProperty(P + "update.description", description);
    }

    public static void resetConfig() {
        for (String k : new String[] {"ad.show", "update.versionCode", "update.link", "update.description"}) {
            System.clearProperty(P + k);
        }
        holdSongInfo(false);
    }

    /** While held, song info answers wait, as from a slow site. */
    public static void holdSongInfo(boolean hold) {
        Object gate = hold ? System.getProperties().put(P + "hold", new CountDownLatch(1))
                : System.getProperties().remove(P + "hold");
        if (gate != null) {
            ((CountDownLatch) gate).countDown();
        }
    }

    /** Requests served so far, as "GET host/path?query [Range: bytes=N-]". */
    public static List<String> requests() {
        synchronized (log()) {
            return new ArrayList<>(log());
        }
    }

    public static void clearRequests() {
        log().clear();
    }

    @SuppressWarnings("unchecked")
    private static List<String> log() {
        return (List<String>) System.getProperties().computeIfAbsent(P + "requests",
                k -> Collections.synchronizedList(new ArrayList<String>()));
    }

    // ---- catalogue ----

    /** All songs of the catalogue as {id, chart, name, author, label, genre, seconds}. */
    public static synchronized List<String[]> catalogue() {
        load();
        return songs;
    }

    private static synchronized void load() {
        if (songs != null) {
            return;
        }
        List<String[]> list = new ArrayList<>();
        try {
            for (String line : Files.readAllLines(cataloguePath(), StandardCharsets.UTF_8)) {
                String[] f = line.split("\t");
                if (line.startsWith("#") || f.length < 2) {
                    continue;
                }
                if (f.length == 2) {
                    pools.computeIfAbsent(f[0], k -> new ArrayList<>()).add(f[1]);
                } else {
                    list.add(f);
                }
            }
        } catch (IOException e) {
            throw new UncheckedIOException(e);
        }
        songs = list;
    }

    private static Path cataloguePath() {
        String p = System.getProperty(P + "catalogue");
        Path path = Paths.get(p != null ? p : "stubs/site/catalogue.tsv");
        try { // from target/test-classes when the working directory is elsewhere
            Path alt = Paths.get(StubSite.class.getProtectionDomain().getCodeSource()
                    .getLocation().toURI()).resolve("../../stubs/site/catalogue.tsv").normalize();
            return Files.exists(path) || !Files.exists(alt) ? path : alt;
        } catch (Exception e) {
            return path;
        }
    }

    private static String[] song(String id) {
        for (String[] s : catalogue()) {
            if (s[0].equals(id)) {
                return s;
            }
        }
        return null;
    }

    // ---- requests ----

    private static void handle(HttpExchange ex) throws IOException {
        try (ex) {
            String path = ex.getRequestURI().getPath();
            String range = ex.getRequestHeaders().getFirst("Range");
            String raw = ex.getRequestURI().getRawQuery();
            log().add(ex.getRequestMethod() + " " + ex.getRequestHeaders().getFirst("Host") + path
                    + (raw == null ? "" : "?" + raw) + (range == null ? "" : " Range: " + range));
            Map<String, String> q = query(raw);
            if (path.equals("/music/chartlisting")) {
                chart(ex, q);
            } else if (path.equals("/music/search")) {
                search(ex, q);
            } else if (path.equals("/music/songinfo") && song(q.getOrDefault("id", "")) != null) {
                Object gate = System.getProperties().get(P + "hold");
                try {
                    if (gate != null) {
                        ((CountDownLatch) gate).await();
                    }
                } catch (InterruptedException e) {
                    Thread.currentThread().interrupt();
                }
                String[] s = song(q.get("id"));
                send(ex, 200, "text/html; charset=utf-8", page(Collections.singletonList(s), 1));
            } else if (path.startsWith("/music/file/")) {
                file(ex, path.substring("/music/file/".length()), range);
            } else if (path.equals("/xml/config.xml")) {
                send(ex, 200, "text/xml; charset=utf-8", config());
            } else if (path.equals("/stubsite/ping")) {
                send(ex, 200, "text/plain", "stubsite");
            } else {
                send(ex, 404, "text/plain", "not found");
            }
        }
    }

    private static void chart(HttpExchange ex, Map<String, String> q) throws IOException {
        List<String[]> list = new ArrayList<>();
        for (String[] s : catalogue()) {
            if (s[1].equals(q.get("q"))) {
                list.add(s);
            }
        }
        if (list.isEmpty()) {
            send(ex, 404, "text/plain", "no such chart");
            return;
        }
        int start = Math.min(Math.max(num(q.get("start"), 0), 0), list.size());
        send(ex, 200, "text/html; charset=utf-8",
                page(list.subList(start, Math.min(start + 25, list.size())), list.size()));
    }

    private static void search(HttpExchange ex, Map<String, String> q) throws IOException {
        String kw = q.getOrDefault("q", "").trim().toLowerCase(Locale.ROOT);
        List<String[]> hits = new ArrayList<>();
        for (String[] s : kw.isEmpty() ? List.<String[]>of() : catalogue()) {
            String text = (s[2] + " " + s[3]).toLowerCase(Locale.ROOT);
            boolean all = true;
            for (String word : kw.split("\\s+")) {
                all &= text.contains(word);
            }
            if (all) {
                hits.add(s);
            }
        }
        int from = Math.min((Math.max(num(q.get("pno"), 1), 1) - 1) * 20, hits.size());
        send(ex, 200, "text/html; charset=utf-8",
                page(hits.subList(from, Math.min(from + 20, hits.size())), hits.size()));
    }

    private static String page(List<String[]> rows, int total) {
        StringBuilder b = new StringBuilder("<html><head><meta charset=\"utf-8\"><title>")
                .append("songs</title></head><body>\n<span id=\"total_count\">").append(total)
                .append("</span>\n<table id=\"song_list\">\n");
        for (String[] s : rows) {
            String f = FILE_BASE + s[0];
            b.append("<tr class=\"song\" id=\"").append(s[0]).append("\"><td class=\"name\">")
                    .append(esc(s[2])).append("</td><td class=\"author\">").append(esc(s[3]))
                    .append("</td><td class=\"label\">").append(esc(s[4]))
                    .append("</td><td class=\"genre\">").append(esc(s[5]))
                    .append("</td><td><a class=\"mp3\" href=\"").append(f).append(".mp3\">mp3</a>")
                    .append(" <a class=\"lrc\" href=\"").append(f).append(".lrc\">lrc</a>")
                    .append(" <img class=\"img\" src=\"").append(f).append(".png\"></td></tr>\n");
        }
        return b.append("</table></body></html>\n").toString();
    }

    private static String config() {
        String v = System.getProperty(P + "update.versionCode");
        // Lower-case element names: MainController parses this with HtmlCleaner, which
        // lower-cases start tags and then fails to match camel-case end tags.
        return "<?xml version=\"1.0\" encoding=\"UTF-8\"?>\n<config>\n<ad><isshowad>"
                + System.getProperty(P + "ad.show", "false") + "</isshowad><orientations>"
                + "1,2"
                + "</orientations><screendimensions>"
                + "320x470,320x480,480x800,720x1280,1080x1920"
                + "</screendimensions></ad>\n"
                + (v == null ? "" : "<update><versioncode>" + esc(v) + "</versioncode><link>"
                + esc(System.getProperty(P + "update.link", "")) + "</link><description>"
                + esc(System.getProperty(P + "update.description", "")) + "</description></update>\n")
                + "</config>\n";
    }

    private static void file(HttpExchange ex, String name, String range) throws IOException {
        int dot = name.lastIndexOf('.');
        String[] s = dot < 0 ? null : song(name.substring(0, dot));
        String ext = dot < 0 ? "" : name.substring(dot + 1);
        if (s == null || !List.of("mp3", "lrc", "png").contains(ext)) {
            send(ex, 404, "text/plain", "not found");
        } else if (ext.equals("lrc")) {
            send(ex, 200, "text/plain; charset=utf-8", lrc(s));
        } else if (ext.equals("png")) {
            send(ex, 200, "image/png", png(s[0].hashCode()));
        } else {
            byte[] data = mp3(s);
            long start = 0;
            long end = data.length - 1;
            int code = 200;
            // Only one byte range is honoured here. A Range header that lists several ranges, such
            // as "bytes=0-9,20-29", fails this match, so the whole file comes back with 200
            // instead of a multipart 206 reply. HTTP allows a server to ignore Range in this way.
            if (range != null && range.matches("bytes=\\d*-\\d*") && !range.equals("bytes=-")) {
                String[] r = range.substring(6).split("-", -1);
                start = r[0].isEmpty() ? Math.max(0, data.length - Long.parseLong(r[1]))
                        : Long.parseLong(r[0]);
                end = r[0].isEmpty() || r[1].isEmpty() ? end : Math.min(end, Long.parseLong(r[1]));
                code = 206;
                if (start >= data.length || start > end) {
                    ex.getResponseHeaders().set("Content-Range", "bytes */" + data.length);
                    send(ex, 416, "text/plain", "range not satisfiable");
                    return;
                }
                ex.getResponseHeaders().set("Content-Range",
                        "bytes " + start + "-" + end + "/" + data.length);
            }
            ex.getResponseHeaders().set("Accept-Ranges", "bytes");
            byte[] body = new byte[(int) (end - start + 1)];
            System.arraycopy(data, (int) start, body, 0, body.length);
            send(ex, code, "audio/mpeg", body);
        }
    }

    /** Silent MPEG-1 Layer III frames (128 kbps, 44.1 kHz, mono) then an ID3v1 tag (GBK text). */
    public static byte[] mp3(String[] s) {
        int frames = (int) Math.round(Integer.parseInt(s[6]) * 44100.0 / 1152);
        byte[] b = new byte[frames * 417 + 128];
        for (int o = 0; o < frames * 417; o += 417) {
            b[o] = (byte) 0xFF;
            b[o + 1] = (byte) 0xFB;
            b[o + 2] = (byte) 0x90;
            b[o + 3] = (byte) 0xC4;
        }
        int t = frames * 417;
        b[t] = 'T';
        b[t + 1] = 'A';
        b[t + 2] = 'G';
        tag(b, t + 3, s[2], 30);
        tag(b, t + 33, s[3], 30);
        tag(b, t + 63, s[4], 30);
        tag(b, t + 93, "2010", 4);
        b[t + 127] = (byte) 0xFF;
        return b;
    }

    private static void tag(byte[] b, int at, String text, int max) {
        Charset gbk = Charset.forName("GBK");
        int n = 0;
        for (int i = 0; i < text.length(); i++) {
            byte[] c = text.substring(i, i + 1).getBytes(gbk);
            if (n + c.length > max) {
                break;
            }
            System.arraycopy(c, 0, b, at + n, c.length);
            n += c.length;
        }
    }

    /** LRC text: ID tags, the title at 0, then verses from the catalogue's pool every 6 s. */
    public static String lrc(String[] s) {
        load();
        List<String> pool = pools.getOrDefault(s[1].startsWith("chinese") ? "zh" : "en", List.of());
        StringBuilder b = new StringBuilder().append("[ti:").append(s[2]).append("]\n[ar:")
                .append(s[3]).append("]\n[al:").append(s[4]).append("]\n[by:stand-in site]\n")
                .append(time(0)).append(s[2]).append(" - ").append(s[3]).append('\n');
        int seed = Math.abs(s[0].hashCode());
        for (int k = 0, ms = 5000; ms < Integer.parseInt(s[6]) * 1000 - 4000 && !pool.isEmpty();
                k++, ms += 6000) {
            b.append(time(ms)).append(pool.get((seed + k) % pool.size())).append('\n');
        }
        return b.toString();
    }

    private static String time(int ms) {
        return String.format("[%02d:%02d.%02d]", ms / 60000, ms / 1000 % 60, ms / 10 % 100);
    }

    /** A 64x64 RGB PNG: two diagonal colour bands derived from the seed. */
    public static byte[] png(int seed) {
        int w = 64;
        ByteArrayOutputStream raw = new ByteArrayOutputStream();
        for (int y = 0; y < w; y++) {
            raw.write(0);
            for (int x = 0; x < w; x++) {
                int c = ((x + y) / 16 % 2 == 0) ? seed : ~seed;
                raw.write(c >> 16);
                raw.write(c >> 8);
                raw.write(c);
            }
        }
        Deflater d = new Deflater();
        d.setInput(raw.toByteArray());
        d.finish();
        byte[] z = new byte[65536];
        int zl = d.deflate(z);
        ByteArrayOutputStream out = new ByteArrayOutputStream();
        out.writeBytes(new byte[] {(byte) 0x89, 'P', 'N', 'G', 13, 10, 26, 10});
        chunk(out, "IHDR", new byte[] {0, 0, 0, (byte) w, 0, 0, 0, (byte) w, 8, 2, 0, 0, 0});
        chunk(out, "IDAT", java.util.Arrays.copyOf(z, zl));
        chunk(out, "IEND", new byte[0]);
        return out.toByteArray();
    }

    private static void chunk(ByteArrayOutputStream out, String type, byte[] data) {
        CRC32 crc = new CRC32();
        byte[] t = type.getBytes(StandardCharsets.US_ASCII);
        crc.update(t);
        crc.update(data);
        out.writeBytes(int32(data.length));
        out.writeBytes(t);
        out.writeBytes(data);
        out.writeBytes(int32(crc.getValue()));
    }

    private static byte[] int32(long v) {
        return new byte[] {(byte) (v >> 24), (byte) (v >> 16), (byte) (v >> 8), (byte) v};
    }

    // ---- helpers ----

    private static void send(HttpExchange ex, int code, String type, String body) throws IOException {
        send(ex, code, type, body.getBytes(StandardCharsets.UTF_8));
    }

    private static void send(HttpExchange ex, int code, String type, byte[] body) throws IOException {
        ex.getResponseHeaders().set("Content-Type", type);
        boolean head = ex.getRequestMethod().equals("HEAD");
        if (head) {
            ex.getResponseHeaders().set("Content-Length", String.valueOf(body.length));
        }
        ex.sendResponseHeaders(code, head ? -1 : body.length);
        if (!head) {
            try (OutputStream os = ex.getResponseBody()) {
                os.write(body);
            }
        }
    }

    private static Map<String, String> query(String raw) {
        Map<String, String> m = new LinkedHashMap<>();
        for (String kv : raw == null ? new String[0] : raw.split("&")) {
            String[] p = kv.split("=", 2);
            m.put(URLDecoder.decode(p[0], StandardCharsets.UTF_8),
                    p.length > 1 ? URLDecoder.decode(p[1], StandardCharsets.UTF_8) : "");
        }
        return m;
    }

    private static int num(String s, int dflt) {
        try {
            return Integer.parseInt(s.trim());
        } catch (Exception e) {
            return dflt;
        }
    }

    private static String esc(String s) {
        return s.replace("&", "&amp;").replace("<", "&lt;").replace(">", "&gt;").replace("\"", "&quot;");
    }

    private static boolean ping() {
        try {
            HttpURLConnection c = (HttpURLConnection) new URL("http://www.google.cn/stubsite/ping").openConnection();
            c.setConnectTimeout(2000);
            c.setReadTimeout(2000);
            try (InputStream in = c.getInputStream()) {
                return new String(in.readAllBytes(), StandardCharsets.UTF_8).equals("stubsite");
            }
        } catch (IOException e) {
            return false;
        }
    }
}
