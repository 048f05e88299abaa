package com.dalvelio.player.utils;

import java.io.File;

public class FileUtil {

	/**
	 * Length of the file in bytes, or -1 when there is no such file.
	 */
	public static long getFileSize(String path) {
		File file = new File(path);
		if (!file.isFile()) {
			return -1;
		}
		return file.length();
	}

	public static boolean deleteFile(String path) {
		File file = new File(path);
		return file.isFile() && file.delete();
	}

	/**
	 * Moves from to to, replacing a file already at to.
	 */
	public static boolean renameFile(String from, String to) {
		File target = new File(to);
		if (target.exists()) {
			target.delete();
		}
		return new File(from).renameTo(target);
	}
}
