/*
 * Holds one manifest entry: a file path, its last sync time in epoch milliseconds, and a guid
 * served as ETag.
 */
package com.telbetra.httpUtils;

import java.util.Date;

public class FileEntity {
	public String path;
	public long lastSync;
	public String guid;
	public transient Date dLastSync; // optional

	public void normalize() {
		path = getNormalizePath(path);

	}

	public static String getNormalizePath(String s) {
		return s.replace("\\", "/");
	}

}
