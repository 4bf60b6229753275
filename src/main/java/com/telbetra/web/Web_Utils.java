/*
 * Static web helpers: truncating a time to whole seconds and dumping a request.
 */
package com.telbetra.web;

import javax.servlet.http.HttpServletRequest;

public class Web_Utils {

	public static long normLastModified(long millis) {
		
		// truncate to whole seconds
		//
		return millis - (millis % 1000);
	}
	
	public static void dumpRequest(HttpServletRequest request) {
		
		Debugging_Utils.dumpRequest(request);
		
		// Reached after every dump, so this method never returns normally.
		throw new AssertionError();
	}
}
