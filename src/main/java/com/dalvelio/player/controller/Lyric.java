/*
 * Loads LRC-style timed lyrics from a local file or an http(s) address, turns each tag that parses
 * as a time into a Sentence, and serves a window of lines around a playback position. loadLyric
 * picks the source. The init overloads read the bytes as UTF-8 text and pass it to init(String),
 * which parses each line through parseLine and parseTime, sorts by start time, adds a leading
 * title line and sets each line's end from the next line's start. getCurPosSentences finds the
 * line whose time span holds the position and pads or slices the list around it, and
 * getCurPosString wraps that window in HTML. The list field is the shared state, rebuilt on every
 * load.
 */
package com.dalvelio.player.controller;

import android.text.TextUtils;
import android.util.Log;

import java.io.BufferedReader;
import java.io.ByteArrayOutputStream;
import java.io.File;
import java.io.FileInputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.StringReader;
import java.net.HttpURLConnection;
import java.net.URL;
import java.util.ArrayList;
import java.util.Collections;
import java.util.Comparator;
import java.util.List;
import java.util.regex.Matcher;
import java.util.regex.Pattern;

public class Lyric {
	/**
	 * Lazily matches the text between a '[' and the next ']', without the brackets, so
	 * "[00:12.30][01:05]" yields "00:12.30" and "01:05" as separate finds.
	 */
	private static final Pattern pattern = Pattern.compile("(?<=\\[).*?(?=\\])");
	/**
	 * Sentences in ascending start time, rebuilt by each load and read by the lookup methods.
	 */
	private ArrayList<Sentence> list = new ArrayList<Sentence>();
	private String songname;
	private String author;
	

	
	public void loadLyric(String name, String author, String lrcPath){
		this.songname = name;
		this.author = author;
		try {
			// Cleared first so that a failed load falls into the placeholder branch instead of
			// keeping the previous song's lines.
			list.clear();
			if (TextUtils.isEmpty(lrcPath) || (!lrcPath.startsWith("http://") && !lrcPath.startsWith("https://"))){
				//本地歌词文件
				File file = new File(lrcPath);
				init(file);
			}else{
				//网络下载歌词文件
				Log.v("Lyric", "lrcPath:" + lrcPath);
				URL url = new URL(lrcPath);
				HttpURLConnection conn = (HttpURLConnection) url.openConnection();
				conn.setDoInput(true);
				conn.setDoOutput(false);
				conn.setUseCaches(false);
				conn.setRequestMethod("GET");
				conn.setRequestProperty("Charset", "UTF-8");
				conn.connect();
				if(conn.getResponseCode()==HttpURLConnection.HTTP_OK){	
					Log.v("Lyric", "uc.getInputStream()");
					init(conn.getInputStream());
				} else {
					// A non-200 status is turned into an exception so the catch below installs the
					// placeholder pair.
					throw new IOException("lyric response:" + conn.getResponseCode());
				}
			}
		} catch (Exception ex) {
			if(this.list.size() == 0){
				// The first placeholder gets times 0 and Integer.MAX_VALUE, so any position finds
				// a line.
				this.list.add(new Sentence(this.songname + " - " + this.author, 0, Integer.MAX_VALUE));
				this.list.add(new Sentence("暂无歌词", Integer.MAX_VALUE, Integer.MAX_VALUE));
			}
		}
	}

	/**
	 * Copies the stream one byte at a time into memory and decodes the whole buffer as UTF-8. An
	 * empty stream gives "". Any error prints the stack trace and returns what was assigned so
	 * far. On success the stream is closed here.
	 */
	public String read(InputStream is) {
		String contents = "";
		try {
			ByteArrayOutputStream baos = new ByteArrayOutputStream();
			int c;
			while ((c = is.read()) != -1) {
				baos.write(c);
			}
			byte[] bytes = baos.toByteArray();
			if (null != bytes && bytes.length > 0) {
				contents = new String(bytes, "UTF-8");
			}
			is.close();
			baos.close();
		} catch (Exception ex) {
			ex.printStackTrace();
		}

		return contents;
	}
	/**
	 * Reads the whole network response through read and parses it. The catch adds the placeholder
	 * pair only when nothing was parsed.
	 */
	private void init(InputStream inputStream){
		BufferedReader br = null;
		try {
			init(read(inputStream));
		} catch (Exception ex) {
			if(this.list.size() == 0){
				this.list.add(new Sentence(this.songname + " - " + this.author, 0, Integer.MAX_VALUE));
				this.list.add(new Sentence("暂无歌词", Integer.MAX_VALUE, Integer.MAX_VALUE));
			}
		} finally {
			try {
				br.close();
			} catch (Exception ex) {
			}
		}
	}
	
	/**
	 * Opens the file, logs the raw text and parses it. A missing or unreadable file throws from
	 * the FileInputStream constructor and is caught here, which installs the placeholder pair.
	 */
	private void init(File file) {
		BufferedReader br = null;
		try {
			String contents = read(new FileInputStream(file));
			Log.v("Lyric", contents);
			init(contents);
		} catch (Exception ex) {
			if(this.list.size() == 0){
				this.list.add(new Sentence(this.songname + " - " + this.author, 0, Integer.MAX_VALUE));
				this.list.add(new Sentence("暂无歌词", Integer.MAX_VALUE, Integer.MAX_VALUE));
			}
		} finally {
			try {
				br.close();
			} catch (Exception ex) {
			}
		}
	}
	
	/**
	 * Rebuilds the list from the full text. Blank or null content gets the placeholder pair at
	 * once.
	 */
	private void init(String content) {
		this.list.clear();
		if(content == null || content.trim().equals("")){
			this.list.add(new Sentence(this.songname + " - " + this.author, 0, Integer.MAX_VALUE));
			this.list.add(new Sentence("暂无歌词", Integer.MAX_VALUE, Integer.MAX_VALUE));
			return;
		}
		try {
            BufferedReader br = new BufferedReader(new StringReader(content));
			String line = null;
			while ((line = br.readLine()) != null) {
				// One line can add several entries, one per time tag, so entries arrive in file
				// order until the sort below.
				parseLine(line.trim());
			}
			br.close();
			// Sorting is needed because a line tagged [01:00][00:10] adds entries at 60000 and
			// 10000 ms. The end-time pass below also relies on neighbours being consecutive in
			// time.
			Collections.sort(this.list, new Comparator<Sentence>() {
				public int compare(Sentence o1, Sentence o2) {
					return (int) (o1.getFromTime() - o2.getFromTime());
				}
			});

			// 处理歌词为空时的情况
			if (this.list.size() == 0) {
				this.list.add(new Sentence(this.songname + " - " + this.author, 0, Integer.MAX_VALUE));
				this.list.add(new Sentence("暂无歌词", Integer.MAX_VALUE, Integer.MAX_VALUE));
				return;
			}

			// 填充歌词刚开始空白等待时的提示
			Sentence first = this.list.get(0);
			// The title line covers the silence before the first lyric: if the first tag is
			// 00:12.50, it spans 0 to 12500.
			this.list.add(0, new Sentence(this.songname, 0, first.getFromTime()));

			// 填充每一句的结束时间
			int size = this.list.size();
			// Each entry ends 1 ms before the next one starts. Starts of 0, 12500 and 15000 give
			// ends of 12499 and 14999. The last entry is handled below.
			for (int i = 0; i < size; i++) {
				Sentence next = null;
				if (i + 1 < size) {
					next = this.list.get(i + 1);
				}
				Sentence now = this.list.get(i);
				if (next != null) {
					now.setToTime(next.getFromTime() - 1);
				}
			}
			// The last entry is stretched to Integer.MAX_VALUE, so positions past the final tag
			// still select it.
			if (this.list.size() == 1) {
				this.list.get(0).setToTime(Integer.MAX_VALUE);
			} else {
				this.list.get(this.list.size() - 1).setToTime(Integer.MAX_VALUE);
			}
		} catch (Exception e) {
		}
	};
	
	/**
	 * Linear scan that returns the first entry whose isInTime accepts t, or -1 when none does.
	 */
	private int getNowSentenceIndex(long t){
		for(int i = 0 ; i < this.list.size() ; i++){
			if(this.list.get(i).isInTime(t)){
				return i;
			}
		}
		return -1;
	}
	
	/**
	 * Consecutive tags with no text between them are buffered in tags. When text appears between
	 * the previous tag and the current one, that text is added once per buffered tag. For
	 * "[00:01.00][00:30.00]Hello[00:40.00]World", the tags at 0 and 10 are buffered. At index 25
	 * the gap 20..25 holds "Hello", which goes to 1000 and 30000 ms, and the tail gives "World" at
	 * 40000 ms.
	 */
	private void parseLine(String line){
		if(line.equals("")){
			return;
		}
		Matcher matcher = pattern.matcher(line);
		//用于缓存 标签
		List<String> tags = new ArrayList<String>();
		//最后一个标签在整个字符串中的位置
		int lastIndex = -1;
		//最后一个标签的长度
		int lastLength = -1;
		String content;
		while(matcher.find()){
			String s = matcher.group();
			//判断两个标签之间是否有歌词内容
			int index = line.indexOf("[" + s + "]");
			//有内容
			if(lastIndex != -1 && index - lastIndex > lastLength + 2){
				content = line.substring(lastIndex + lastLength + 2, index);
				for(String str : tags){
					long t = parseTime(str);
					if(t != -1){
						this.list.add(new Sentence(content, t));
					}
				}
				tags.clear();
			}
			tags.add(s);
			lastIndex = index;
			lastLength = s.length();
		}
		// Leftover tags own the rest of the line, trimmed. A line ending in tags gets empty
		// content. Metadata tags such as [ar:Name] are dropped because parseTime returns -1 for
		// them.
		if(!tags.isEmpty()){
			try {
				int contentStart = lastIndex + lastLength + 2;
				content = line.substring(contentStart > line.length() ? line.length() : contentStart);
				content = content.trim();
				for(String s : tags){
					long t = parseTime(s);
					if(t != -1){
						this.list.add(new Sentence(content, t));
					}
				}
			} catch (Exception e) {
			}
		}
	}
	
	
	
	/**
	 * 解析 00:20.76
	 */
	private long parseTime(String time){
		// Splitting on ':' or '.' turns "00:20.76" into three parts, giving 20*1000 + 76*10 =
		// 20760 ms, while "01:05" gives 65000 ms. It returns -1 for one part or more than three,
		// non-numeric parts, seconds of 60 or more, or a fraction outside 0–99 (so "20.760"
		// fails). Callers skip the tag on -1.
		String[] parts = time.split("\\:|\\.");
		if (parts.length < 2) {
			return -1;
		} else if (parts.length == 2) {
			try {
				int min = Integer.parseInt(parts[0]);
				int sec = Integer.parseInt(parts[1]);
				if (min < 0 || sec < 0 || sec >= 60)
					throw new RuntimeException("数字不合法!");
				return (min * 60 + sec) * 1000L;
			} catch (Exception e) {
			}
		} else if (parts.length == 3) {
			try {
				int min = Integer.parseInt(parts[0]);
				int sec = Integer.parseInt(parts[1]);
				int hundredths = Integer.parseInt(parts[2]);
				if (min < 0 || sec < 0 || sec >= 60 || hundredths < 0 || hundredths > 99)
					throw new RuntimeException("数字不合法!");
				return (min * 60 + sec) * 1000L + hundredths * 10;
			} catch (Exception e) {
			}
		}
		return -1;
	}
	
	
	
	/**
	 * 获取当前播放的歌词内容  curPos 当前播放时间，numRows：记录歌词行数
	 * */
	public ArrayList<Sentence> getCurPosSentences(long curPos, int numRows) {
		ArrayList<Sentence> curPosSentences = new ArrayList<Sentence>();

		// Index of the line playing at curPos; the window is built around it.
		int curRow = getNowSentenceIndex(curPos);

		Sentence sent = null;

		// A row count of zero or less returns null instead of an empty list.
		if (numRows <= 0) {
			return null;
		} else if (numRows == 1) {
			sent = this.list.get(curRow);
			curPosSentences.add(sent);
		} else if (numRows % 2 == 0) {
			// With an even count the playing line sits one slot above centre: numRows 4 puts it in
			// slot 1, with one line above and two below.
			int playingRow = numRows / 2 - 1;
			if (curRow < playingRow) {
				for (int i = 0; i < playingRow - curRow; i++) {
					sent = new Sentence(" ");
					curPosSentences.add(sent);
				}
				// len is capped at the list size, so near the end the window can be shorter than
				// numRows.
				int len = numRows / 2 + curRow + 1;
				// 以防超出列表长度
				if (len > list.size()) {
					len = list.size();
				}
				for (int i = 0; i < len; i++) {
					sent = this.list.get(i);
					if (i == curRow) {
						// The flag is written on the list's own Sentence objects, so each returned
						// line's flag is rewritten on every call.
						sent.setIsCurPlaying(true);
					} else {
						sent.setIsCurPlaying(false);
					}
					curPosSentences.add(sent);
				}
			} else {
				int len = numRows / 2 + curRow + 1;
				// 以防超出列表长度
				if (len > list.size()) {
					len = list.size();
				}
				for (int i = (curRow - playingRow); i < len; i++) {
					sent = this.list.get(i);
					if (i == curRow) {
						sent.setIsCurPlaying(true);
					} else {
						sent.setIsCurPlaying(false);
					}
					curPosSentences.add(sent);
				}
			}
		} else if (numRows % 2 == 1) {
			// With an odd count the playing line is centred: numRows 5 gives slot 2, with two
			// lines above and two below, padded or capped as in the even case.
			int playingRow = (numRows - 1) / 2;
			if (curRow < playingRow) {
				for (int i = 0; i < playingRow - curRow; i++) {
					sent = new Sentence(" ");
					curPosSentences.add(sent);
				}
				int len = (numRows - 1) / 2 + curRow + 1;
				if (len > list.size()) {
					len = list.size();
				}
				for (int i = 0; i < len; i++) {
					sent = this.list.get(i);
					if (i == curRow) {
						sent.setIsCurPlaying(true);
					} else {
						sent.setIsCurPlaying(false);
					}
					curPosSentences.add(sent);
				}
			} else {
				int len = (numRows - 1) / 2 + curRow + 1;
				if (len > list.size()) {
					len = list.size();
				}
				for (int i = (curRow - playingRow); i < len; i++) {
					sent = this.list.get(i);
					if (i == curRow) {
						sent.setIsCurPlaying(true);
					} else {
						sent.setIsCurPlaying(false);
					}
					curPosSentences.add(sent);
				}
			}
		}

		return curPosSentences;
	}
	
	/**
	 * Joins the window into one HTML paragraph with a <br> after each line and wraps the playing
	 * line in a black font tag.
	 */
	public String getCurPosString(long curPos, int numRows) {
		String str = "<p>";
		for (Sentence s : getCurPosSentences(curPos, numRows)) {
			if (s.getIsCurPlaying()) {
				str += "<font color='black'>" + s.getContent() + "</font>"
						+ "<br>";
			} else {
				str += s.getContent() + "<br>";
			}
		}
		str += "</p>";
		return str;
	}
}
