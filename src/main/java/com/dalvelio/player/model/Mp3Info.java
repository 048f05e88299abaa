package com.dalvelio.player.model;

import java.io.UnsupportedEncodingException;

/**
 * The ID3v1 tag held in the last 128 bytes of an mp3 file: "TAG", then a 30-byte title and a
 * 30-byte artist. Without the "TAG" mark both stay empty.
 */
public class Mp3Info {
	private String songName = "";
	private String artist = "";

	public Mp3Info(byte[] buf) {
		if (buf == null || buf.length < 128 || buf[0] != 'T' || buf[1] != 'A' || buf[2] != 'G') {
			return;
		}
		songName = field(buf, 3);
		artist = field(buf, 33);
	}

	private static String field(byte[] buf, int offset) {
		int end = offset;
		while (end < offset + 30 && buf[end] != 0) {
			end++;
		}
		try {
			return new String(buf, offset, end - offset, "GBK").trim();
		} catch (UnsupportedEncodingException e) {
			return new String(buf, offset, end - offset).trim();
		}
	}

	public String getSongName() {
		return songName;
	}

	public String getArtist() {
		return artist;
	}
}
