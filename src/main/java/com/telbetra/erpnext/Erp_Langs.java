/*
 * Stores translation maps per language through put. get returns the key unchanged and never reads
 * the stored maps.
 */
package com.telbetra.erpnext;

import java.util.HashMap;
import java.util.Map;

public class Erp_Langs {
	private static Map<String, Map<String,String>> translations = new HashMap<String, Map<String,String>>();
	private static Map<String, String> default_translation = null;
	public static void put(String lang, Map<String,String> translation) {
		Erp_Langs.translations.put(lang, translation);
	}
	
	public static String get(String lang, String key) {
		return key;
	}
}
