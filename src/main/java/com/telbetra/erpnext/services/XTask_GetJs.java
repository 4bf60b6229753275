/*
 * Returns the text of the asset files listed in the "items" JSON array as the "message" list, in
 * request order. Each path is resolved under ASSETS_DIR and rejected with FileNotFoundException if
 * its canonical form lies outside that directory, so one rejected or unreadable item fails the
 * whole request.
 */
package com.telbetra.erpnext.services;

import com.telbetra.erpnext.ErpNext_Vars;
import com.google.gson.Gson;
import com.google.gson.GsonBuilder;

import java.io.File;
import java.io.FileNotFoundException;
import java.io.IOException;
import java.nio.charset.StandardCharsets;
import java.util.ArrayList;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;

import javax.servlet.http.HttpServletRequest;

import org.apache.commons.io.FileUtils;

public class XTask_GetJs {

	Gson gson = null;
	
	private XTask_GetJs()
	{
		GsonBuilder gsonBuilder = new GsonBuilder();
		gson = gsonBuilder.create();
	}

	/**
	 * Reads each requested asset file and returns their contents as the "message" list.
	 */
	public String  doGetOrPost(HttpServletRequest request, Gson ask_gson) throws IOException
	{
		String items = request.getParameter("items");
		
		List<String> request_items = (List)gson.fromJson(items, Object.class);
		
		List<String> response_items = new ArrayList<String>();
		
		final String ASSETS = "assets/";
		
		for (String request_item : request_items)
		{
			System.out.println("--- item : "+request_item);
			
			// Example: "assets/js/app.js" becomes "/js/app.js", which is then appended directly to
			// ASSETS_DIR.
			if (request_item.startsWith(ASSETS))
			{
				// keeps the leading "/"
				request_item = request_item.substring(ASSETS.length()-1);
				System.out.println("--- item2 : "+request_item);				
			}
			
			File file = new File(ErpNext_Vars.ASSETS_DIR + request_item);
			if (!isInside(new File(ErpNext_Vars.ASSETS_DIR), file))
				throw new FileNotFoundException(request_item);
			
			String item = FileUtils.readFileToString(file, StandardCharsets.UTF_8);
			
			response_items.add(item);
		}
		
		Map map = new LinkedHashMap();
		map.put("message", response_items);
		
		// The caller's serializer is used when given; otherwise the plain default is used.
		if (ask_gson == null) 
			ask_gson = gson;
		
		return ask_gson.toJson(map);
	}
	
	/**
	 * Compares canonical paths, so ".." segments and symbolic links are resolved first. The
	 * trailing separator in the prefix stops a sibling such as "/base2" from matching "/base".
	 */
	private static boolean isInside(File base, File file) throws IOException
	{
		String basePath = base.getCanonicalPath();
		String filePath = file.getCanonicalPath();
		String prefix = basePath.endsWith(File.separator) ? basePath : basePath + File.separator;
		return filePath.equals(basePath) || filePath.startsWith(prefix);
	}
	
	public static XTask_GetJs Instance = new XTask_GetJs();
	
}
