/*
 * For one zone key, builds a map with "links", "rules" and "zones" sections taken from
 * timezones.json, rereading the file on every call. The rules section holds only the rules named
 * by that zone's entries.
 */
package com.telbetra.erpnext;

import com.telbetra.core.Global_Vars;

import java.io.File;
import java.io.IOException;
import java.nio.charset.StandardCharsets;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;

import org.apache.commons.io.FileUtils;

public class ErpNext_Timezones
{
	private ErpNext_Timezones()
	{}
	
	/**
	 * Prints an IOException and returns null instead.
	 */
	public Map<String, Object> get(String key)
	{
		Map<String, Object> ans = null;
		try {
			ans = get_throwExceptions(key);
		} catch (IOException e) {
			e.printStackTrace();
		}
		
		return ans;
	}
	
	public Map<String, Object> get_throwExceptions(String key)
	throws IOException
	{
		String json = FileUtils.readFileToString(new File(ErpNext_Vars.BOOT_DIR + "../timezones/timezones.json"), StandardCharsets.UTF_8);
		Map<String, Object> map = (Map)Global_Vars.gson.fromJson(json, Object.class);
		Map<String, Object> links = (Map)map.get("links");
		List<String> link = (List)links.get(key);
		Map<String, Object> rules = (Map)map.get("rules");
		Map<String, Object> zones = (Map)map.get("zones");
		List<String> zone = (List)zones.get(key);
		
		Map<String, Object> ans = new LinkedHashMap<>();
		Map<String, Object> ans_links = new LinkedHashMap<>();
		Map<String, Object> ans_rules = new LinkedHashMap<>();
		Map<String, Object> ans_zones = new LinkedHashMap<>();
		
		// A key with no link entry is linked to itself.
		if (link != null)
		{
			ans_links.put(key, link);
		} else
		{
			ans_links.put(key, key);
		}
		
		if (zone != null)
		{
			// An entry is split on single spaces, and its second token names a rule; entries with
			// fewer than two tokens are skipped.
			for (String e : zone)
			{
				String parts[] = e.split(" ");
				if (parts.length < 2) continue;
				
				// Rule
				if (!ans_rules.containsKey(parts[1]))
				{
					List<String> rule = (List)rules.get(parts[1]);
					if (rule != null) ans_rules.put(parts[1], rule);
				}
			}
		}
		
		// An unknown key gives empty zones and rules sections, but still a self-link.
		if (zone != null)
		{
			ans_zones.put(key, zone);
		}
		
		ans.put("links", ans_links);
		ans.put("rules", ans_rules);
		ans.put("zones", ans_zones);
		
		return ans;
	}
	
	public static ErpNext_Timezones Instance = new ErpNext_Timezones();
}
