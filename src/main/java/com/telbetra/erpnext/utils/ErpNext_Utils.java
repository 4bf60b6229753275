package com.telbetra.erpnext.utils;

import java.io.File;
import java.util.Arrays;
import java.util.List;

public class ErpNext_Utils {

	/** names of the direct sub-folders of dir, sorted */
	public static void getDirs(File dir, List<String> dirs) {
		File[] files = dir.listFiles();
		// listFiles gives null when dir is not a readable directory, and dirs is then left
		// unchanged.
		if (files == null) return;
		// Files compare by path name, case-sensitive or not as the platform decides.
		Arrays.sort(files);
		for (File f : files) if (f.isDirectory()) dirs.add(f.getName());
	}
}
