package com.dalvelio.player.utils;

import android.util.Log;

import com.dalvelio.player.model.Page;
import com.dalvelio.player.model.po.Song;

import org.htmlcleaner.HtmlCleaner;
import org.htmlcleaner.TagNode;

import java.io.ByteArrayOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.net.HttpURLConnection;
import java.net.URLEncoder;
import java.util.ArrayList;

/**
 * Reads the music site's pages. A song page holds a {@code <span id="total_count">} and one
 * {@code <tr class="song" id="songId">} per song with cells of class name, author, label and
 * genre, and links {@code a.mp3[href]}, {@code a.lrc[href]}, {@code img.img[src]}.
 */
public class NetworkSongsUtil {
	private static final String tag = "NetworkSongsUtil";

	public static final int SEARCH_PAGE_SIZE = 20;
	private static final String SEARCH_URL = "http://www.google.cn/music/search?q=%s&cat=song&pno=%s";
	private static final String SONG_INFO_URL = "http://www.google.cn/music/songinfo?id=%s";

	/**
	 * One chart page: urlFormat has a single %s for the start offset (page * 25). An empty list
	 * when the page cannot be fetched or has no songs.
	 */
	public static ArrayList<Song> captureSongs(String urlFormat, int start) {
		try {
			return parseSongs(fetch(String.format(urlFormat, start)));
		} catch (Exception e) {
			Log.e(tag, "captureSongs:" + start + ":" + e.getMessage());
			return new ArrayList<Song>();
		}
	}

	/**
	 * Page pno (from 1) of the songs whose name or author holds the keyword, 20 a page, with the
	 * total number of matches. Throws when the site cannot be read, so the caller keeps its page
	 * number.
	 */
	public static Page<Song> searchSongs(String keyword, int pno) throws IOException {
		TagNode root = fetch(String.format(SEARCH_URL, URLEncoder.encode(keyword, "UTF-8"), pno));
		Page<Song> page = new Page<Song>();
		page.setList(parseSongs(root));
		page.setPno(pno);
		page.setNum(SEARCH_PAGE_SIZE);
		TagNode total = root.findElementByAttValue("id", "total_count", true, false);
		int totalCount = page.getList().size();
		try {
			totalCount = Integer.parseInt(total.getText().toString().trim());
		} catch (Exception e) {
			Log.e(tag, "searchSongs:total:" + e.getMessage());
		}
		page.setTotalCount(totalCount);
		return page;
	}

	/**
	 * A copy of song with fresh mp3, lyric and thumbnail URLs from the site's song-info page, or
	 * song itself when there is none.
	 */
	public static Song getSongInfo(Song song) {
		if (song == null || song.getId() == null) {
			return song;
		}
		try {
			ArrayList<Song> found = parseSongs(fetch(String.format(SONG_INFO_URL,
					URLEncoder.encode(song.getId(), "UTF-8"))));
			if (found.isEmpty() || !ToolUtil.isStartWithHttp(found.get(0).getMp3Url())) {
				return song;
			}
			Song info = found.get(0);
			Song fresh = new Song();
			fresh.setId(song.getId());
			fresh.setName(empty(song.getName()) ? info.getName() : song.getName());
			fresh.setAuthor(empty(song.getAuthor()) ? info.getAuthor() : song.getAuthor());
			fresh.setLabel(empty(song.getLabel()) ? info.getLabel() : song.getLabel());
			fresh.setGenre(empty(song.getGenre()) ? info.getGenre() : song.getGenre());
			fresh.setMp3Url(info.getMp3Url());
			fresh.setLyricUrl(info.getLyricUrl());
			fresh.setAlbumThumbnail(info.getAlbumThumbnail());
			return fresh;
		} catch (Exception e) {
			Log.e(tag, "getSongInfo:" + song.getId() + ":" + e.getMessage());
			return song;
		}
	}

	private static ArrayList<Song> parseSongs(TagNode root) {
		ArrayList<Song> songs = new ArrayList<Song>();
		for (TagNode row : root.getElementsByAttValue("class", "song", true, false)) {
			String id = row.getAttributeByName("id");
			if (empty(id)) {
				continue;
			}
			Song song = new Song();
			song.setId(id);
			song.setName(value(row, "name", null));
			song.setAuthor(value(row, "author", null));
			song.setLabel(value(row, "label", null));
			song.setGenre(value(row, "genre", null));
			song.setMp3Url(value(row, "mp3", "href"));
			song.setLyricUrl(value(row, "lrc", "href"));
			song.setAlbumThumbnail(value(row, "img", "src"));
			songs.add(song);
		}
		return songs;
	}

	/** The text (attribute null) or an attribute of the row's element of the given class; "" if absent. */
	private static String value(TagNode row, String cls, String attribute) {
		TagNode node = row.findElementByAttValue("class", cls, true, false);
		String v = node == null ? null
				: attribute == null ? node.getText().toString() : node.getAttributeByName(attribute);
		return v == null ? "" : v.trim();
	}

	private static TagNode fetch(String url) throws IOException {
		HttpURLConnection conn = NetWorkUtil.getHttpURLConn(url, 0);
		try {
			if (conn.getResponseCode() != HttpURLConnection.HTTP_OK) {
				throw new IOException("HTTP " + conn.getResponseCode() + " for " + url);
			}
			InputStream in = conn.getInputStream();
			ByteArrayOutputStream out = new ByteArrayOutputStream();
			byte[] buffer = new byte[8192];
			for (int n; (n = in.read(buffer)) > 0;) {
				out.write(buffer, 0, n);
			}
			in.close();
			HtmlCleaner cleaner = new HtmlCleaner();
			cleaner.getProperties().setDeserializeEntities(true);
			cleaner.getProperties().setOmitComments(true);
			return cleaner.clean(out.toString("UTF-8"));
		} finally {
			conn.disconnect();
		}
	}

	private static boolean empty(String s) {
		return s == null || s.length() == 0;
	}
}
