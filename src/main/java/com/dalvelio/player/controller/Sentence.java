package com.dalvelio.player.controller;

/**
 * One timed line of a lyric: its text and the range [fromTime, toTime] in milliseconds in which
 * it is sung.
 */
public class Sentence {
	private String content;
	private long fromTime;
	private long toTime;
	private boolean isCurPlaying = false;

	public Sentence(String content) {
		this(content, 0, 0);
	}

	public Sentence(String content, long fromTime) {
		this(content, fromTime, 0);
	}

	public Sentence(String content, long fromTime, long toTime) {
		this.content = content;
		this.fromTime = fromTime;
		this.toTime = toTime;
	}

	public boolean isInTime(long time) {
		return time >= fromTime && time <= toTime;
	}

	public String getContent() {
		return content;
	}

	public long getFromTime() {
		return fromTime;
	}

	public void setToTime(long toTime) {
		this.toTime = toTime;
	}

	public boolean getIsCurPlaying() {
		return isCurPlaying;
	}

	public void setIsCurPlaying(boolean isCurPlaying) {
		this.isCurPlaying = isCurPlaying;
	}
}
