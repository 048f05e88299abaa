/*
 * Wraps one Lyric, forwarding loads to it and returning its HTML window for a playback position;
 * loadLyric has to run before lyric text is requested.
 */
package com.dalvelio.player.controller;

public class LyricController {
	private static final String tag = "LyricController";

	private Lyric lyric;

	public LyricController() {
		lyric = new Lyric();
	}

	public void loadLyric(String name, String author, String lrcPath) {
		lyric.loadLyric(name, author, lrcPath);
	}

	public String getCurrentPositionLyricString(long curPos, int numRows) {
		return lyric.getCurPosString(curPos, numRows);
	}
	
	
}
