/*
 * Singleton lookup from a file extension, dot included, to its ContentType, built once when the
 * class loads. Text types use UTF-8, binary types carry a null encoding, and css and js put the
 * charset into the type string itself.
 */
package com.telbetra.web;

import java.util.LinkedHashMap;
import java.util.Map;

public class ContentTypes  {

	/**
	 * Package-visible and returned by getMap, so callers can change the shared table;
	 * LinkedHashMap keeps insertion order.
	 */
	Map<String, ContentType> map = new LinkedHashMap<String,ContentType>();
	
	private ContentTypes() {
		
		map.put(".txt", new ContentType("text/plain"));
		map.put(".html", new ContentType("text/html"));
		map.put(".xml", new ContentType("application/xml", null));

		map.put(".css", new ContentType("text/css; charset=UTF-8"));
		map.put(".gif", new ContentType("image/gif", null));
		map.put(".js", new ContentType("text/javascript; charset=UTF-8"));
		map.put(".mp3", new ContentType("audio/mpeg", null));
		map.put(".png", new ContentType("image/png", null));
		map.put(".jpg", new ContentType("image/jpg", null));
		map.put(".jpeg", new ContentType("image/jpeg", null));
		map.put(".svg", new ContentType("image/svg+xml", null));
		map.put(".json", new ContentType("application/json", "UTF-8"));
		map.put(".eot", new ContentType("application/vnd.ms-fontobject", null));
		map.put(".ttf", new ContentType("application/font-ttf", null));
		map.put(".woff", new ContentType("application/font-woff", null));
		map.put(".woff2", new ContentType("font/woff2", null));
	}
	
	public Map<String, ContentType> getMap() {
		
		return map;
	}
	
	public boolean containsKey(String key) {
		
		// Keys must match exactly, leading dot and case included: .png matches, but png and .PNG
		// do not.
		return map.containsKey(key);
	}
	
	public ContentType get(String key) {
		
		return map.get(key);
	}
	
	public static ContentTypes Instance = new ContentTypes();
}
