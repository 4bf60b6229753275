/*
 * Rebuilds one doctype as a map from its normalized folder. doctype_remaining.json gives the top
 * level. Each subfolder of docs adds an entry to a "docs" list, built from doc.json overlaid with
 * doc-values.json, plus optional script and style texts.
 */
package com.telbetra.erpnext.configurable;

import com.telbetra.core.Global_Vars;
import com.telbetra.erpnext.ErpNext_Vars;

import java.io.File;
import java.io.IOException;
import java.nio.charset.StandardCharsets;
import java.util.ArrayList;
import java.util.List;
import java.util.Map;

import org.apache.commons.io.FileUtils;

public class ReadDocTypeExpand 
{
	public static final String DOCTYPES_DIR		= ErpNext_Vars.DOCTYPES_DIR;
	
	private ReadDocTypeExpand()
	{
	}
	
	/**
	 * The key is added only when the .txt file exists, so a missing script or style leaves no key
	 * rather than a null.
	 */
	private void getText(String DIR, String doc, Map docMap, String name) throws IOException
	{
		File fTxt = new File(DIR + "/docs/" + doc + "/" + name + ".txt");
		if (fTxt.exists())
		{
			String txt = FileUtils.readFileToString(fTxt, StandardCharsets.UTF_8);
			docMap.put(name, txt);
		}
	}
	
	public Map<String, Object> doRead(String DOCTYPE_NAME) throws IOException
	{
		// DOCTYPES_DIR must end with a separator for this sibling doctypes-norm path to form
		// correctly.
		String SRC_DIR	= DOCTYPES_DIR + "../doctypes-norm/";
		String DIR = SRC_DIR + DOCTYPE_NAME;
		
		String json = FileUtils.readFileToString(new File(DIR + "/doctype_remaining.json"), StandardCharsets.UTF_8);
		Map map = (Map) Global_Vars.gson.fromJson(json, Object.class);

		List<Map> docs = new ArrayList<Map>();
		// This replaces any "docs" value read from the JSON.
		map.put("docs", docs);
		
		File fDocs = new File(DIR + "/docs");
		// File.list() returns null when docs is missing, which fails here. Entries arrive in
		// filesystem order, which sets the list order.
		for (String doc : fDocs.list())
		{
			json = FileUtils.readFileToString(new File(DIR + "/docs/" + doc + "/doc.json"), StandardCharsets.UTF_8);
			Map docMap = (Map) Global_Vars.gson.fromJson(json, Object.class);
			docs.add(docMap);			
			
			// merge the doc's values into its definition
			json = FileUtils.readFileToString(new File(DIR + "/docs/" + doc + "/doc-values.json"), StandardCharsets.UTF_8);
			Map doc_values_Map = (Map) Global_Vars.gson.fromJson(json, Object.class);
			// For a key present in both files, the doc-values.json value wins.
			for (Object key : doc_values_Map.keySet())
			{
				Object value = doc_values_Map.get(key);
				docMap.put(key, value);
			}
			
			getText(DIR, doc, docMap, "script");
			getText(DIR, doc, docMap, "style");
		}
		
		return map;
	}
	
	public static ReadDocTypeExpand Instance = new ReadDocTypeExpand();
}
