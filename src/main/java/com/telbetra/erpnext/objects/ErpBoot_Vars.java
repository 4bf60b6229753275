package com.telbetra.erpnext.objects;

import com.telbetra.core.Global_Vars;
import com.telbetra.erpnext.ErpNext_Organization;
import com.telbetra.erpnext.ErpNext_Vars;

import java.io.File;
import java.io.IOException;
import java.nio.charset.StandardCharsets;
import java.util.ArrayList;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;

import org.apache.commons.io.FileUtils;

public class ErpBoot_Vars 
{
	private boolean  loaded  				= false;

	public Map timezone_info;
	public Map    lang_dict;
	
	// lists
	public List<Object> 	treeviews ;
	public List<Object> 	calendars 				;
	public List<Object> 	single_types		;
	
	public Map 				module_app 				;
	public Map 				page_info				;
	public Map 				website_settings		;
	public Map               notification_info      ;
	public Map               notification_settings  ;
	
	public Map<String, String> versions;
	public String	 		lang	 				= "en";
	public String	 		expiry_message	 		= "";
	public String	 		home_page	 			= "desktop";
	public String	 		home_folder	 			= "Home";
	public String	 		metadata_version 		= "15365fd408fab7fa50147e99682178c47aef7e01c72f339e160f9946";
	public Map 				letter_heads		 	;
	public Map 				limits	 				;
	public List	 			module_list		 		;
	public Map	 			modules			 		;
	private List<Map>        docs;
	public String           custom_css;
	public String           print_css;
	public Map               __messages;
	
	public int	 	        socketio_port	 		=  9000 ;
	/**
	 * 10485760 bytes is 10 * 1024 * 1024, that is 10 MiB.
	 */
	public int	 	        max_file_size	 		= 	10485760;
	
	public List<String>      error_report_email; 		 
	public List             change_log;
	public List             notes;
	
	/**
	 * Fills only the values that are not read from files. Instance is the only object ever built.
	 */
	private ErpBoot_Vars()
	{
		error_report_email = new ArrayList<String>();
		error_report_email.add("support@erpnext.com");
		
		letter_heads = new LinkedHashMap();
		limits = new LinkedHashMap();
		module_list = new ArrayList();
		modules = new LinkedHashMap();
		notes = new ArrayList();
		versions = new LinkedHashMap<String, String>();
		versions.put("erpnext", "9.1.3");
		versions.put("frappe", "9.1.3");
		change_log = new ArrayList();
		__messages = new LinkedHashMap();
	}
	
	public void load() throws IOException
	{
		// check has been loaded
		if (loaded)
			return;
		
		String json;
		
		File file_calendars 	= new File (ErpNext_Vars.BOOT_DIR 	+ "calendars.json");
		json = FileUtils.readFileToString(file_calendars, StandardCharsets.UTF_8);
		// Gson parsing into Object.class gives a List for a JSON array and a Map for an object,
		// with numbers as Double. If a file's top-level type differs from the cast, this throws
		// ClassCastException.
		this.calendars = (List) Global_Vars.gson.fromJson(json, Object.class); 
		
		File file_treeviews 	= new File (ErpNext_Vars.BOOT_DIR 	+ "treeviews.json");
		json = FileUtils.readFileToString(file_treeviews, StandardCharsets.UTF_8);
		this.treeviews = (List) Global_Vars.gson.fromJson(json, Object.class); 
		
		File file_single_types 	= new File (ErpNext_Vars.BOOT_DIR 	+ "single_types.json");
		json = FileUtils.readFileToString(file_single_types, StandardCharsets.UTF_8);
		this.single_types = (List) Global_Vars.gson.fromJson(json, Object.class); 
							
		// module_app
		File file_module_app 	= new File (ErpNext_Vars.BOOT_DIR 	+ "module_app.json");
		json = FileUtils.readFileToString(file_module_app, StandardCharsets.UTF_8);
		this.module_app = (Map) Global_Vars.gson.fromJson(json, Object.class); 
		
		// lang_dict
		File file_lang_dict 	= new File (ErpNext_Vars.BOOT_DIR 	+ "lang_dict.json");
		json = FileUtils.readFileToString(file_lang_dict, StandardCharsets.UTF_8);
		this.lang_dict = (Map) Global_Vars.gson.fromJson(json, Object.class); 
		
		//notification_info
		File file_notification_info 	= new File (ErpNext_Vars.BOOT_DIR 	+ "notification_info.json");
		json = FileUtils.readFileToString(file_notification_info, StandardCharsets.UTF_8);
		this.notification_info = (Map) Global_Vars.gson.fromJson(json, Object.class); 

		//notification_settings
		File file_notification_settings 	= new File (ErpNext_Vars.BOOT_DIR 	+ "notification_settings.json");
		json = FileUtils.readFileToString(file_notification_settings, StandardCharsets.UTF_8);
		this.notification_settings = (Map) Global_Vars.gson.fromJson(json, Object.class); 
		
		File file_website_settings 		= new File (ErpNext_Vars.BOOT_DIR 	+ "website_settings.json");
		json = FileUtils.readFileToString(file_website_settings, StandardCharsets.UTF_8);
		this.website_settings = (Map) Global_Vars.gson.fromJson(json, Object.class);

		File file_page_info 	= new File (ErpNext_Vars.BOOT_DIR 	+ "page_info.json");
		json = FileUtils.readFileToString(file_page_info, StandardCharsets.UTF_8);
		this.page_info = (Map) Global_Vars.gson.fromJson(json, Object.class); 
		
		// timezone_info
		File file_timezone_info 	= new File (ErpNext_Vars.BOOT_DIR 	+ "timezone_info.json");
		json = FileUtils.readFileToString(file_timezone_info, StandardCharsets.UTF_8);
		this.timezone_info = (Map) Global_Vars.gson.fromJson(json, Object.class); 
		
		// string
		File file_custom_css = new File (ErpNext_Vars.BOOT_DIR + "custom_css.txt");
		this.custom_css = FileUtils.readFileToString(file_custom_css, StandardCharsets.UTF_8);
		
		// string
		File file_print_css = new File (ErpNext_Vars.BOOT_DIR + "print_css.txt");
		this.print_css = FileUtils.readFileToString(file_print_css, StandardCharsets.UTF_8);
		
		// big messages
		File file_messages 	= new File (ErpNext_Vars.BOOT_DIR 	+ "__messages.json");
		json = FileUtils.readFileToString(file_messages, StandardCharsets.UTF_8);
		this.__messages = (Map) Global_Vars.gson.fromJson(json, Object.class); 

		
		// initialize docs
		docs = new ArrayList<Map>();
		
		{
			// Docs are read from docs/doc0/0.json, docs/doc1/0.json and so on, stopping at the
			// first missing index. With doc0 and doc2 present, doc2 is never read.
			int 	doc_idx = 0;			// incremented until no further doc file exists
			
			for (;;)
			{
				// read in doc
				String path = ErpNext_Vars.BOOT_DIR  + "docs/doc" + doc_idx + "/0.json";
				File   file = new File(path);
				if (!file.exists())
					break;
				json = FileUtils.readFileToString(file, StandardCharsets.UTF_8);
				Map doc = (Map) Global_Vars.gson.fromJson(json, Object.class); 
				
				String doctype = (String) doc.get("doctype");
				
				// when the doctype is a page, make sure
				// script is set properly set
				if ("Page".equals(doctype))
				{
					// get script
					path = ErpNext_Vars.BOOT_DIR  + "docs/doc" + doc_idx + "/script";
					file = new File(path);
					if (!file.exists())
						throw new AssertionError("Missing file : " + path);
					
					String script = FileUtils.readFileToString(file, StandardCharsets.UTF_8);					
					doc.put("script", script);
				}
				
				docs.add(doc);
				
				doc_idx ++;
			}
		}
		
		// loaded all the files that needs to be read in
		loaded = true;
	}
	
	/**
	 * Needs load() to have run first, otherwise docs is null. Docs other than Company are added as
	 * the same cached maps, so changing them changes the cache.
	 */
	public void getDocs(List<Map> toDocs, ErpNext_Organization org)
	{
		for (Map old_doc : docs)
		{
			// get doctype
			String doctype = (String) old_doc.get("doctype");
			
			// handle Company
			if (":Company".equals(doctype))
			{
				// The Company doc is copied on every call so that one organization's values never
				// end up in the cached doc. The copy is shallow, so nested values stay shared.
				Map new_doc = new LinkedHashMap();
				
				// copy all keys, the organization values are set afterwards
				for (Object key: old_doc.keySet())
				{
					new_doc.put(key, old_doc.get(key));
				}
				new_doc.put("name",				org.company);					
				new_doc.put("default_currency",	org.company_currency);
				new_doc.put("default_bank_account",	org.company_default_bank_account);
				new_doc.put("cost_center",	org.company_cost_center);

				toDocs.add(new_doc);
				continue;
			}
			
			// regular
			toDocs.add(old_doc);
		}
	}
	
	/**
	 * Returns null if the file cannot be read; the stack trace is only printed.
	 */
	public Map<String, Object> getSysDefaults(ErpNext_Organization org)
	{
		Map<String,Object> ans = null;
		
		try 
		{
			ans = getSysDefaults_throwException(org);
		} 
		catch (IOException e) 
		{
			e.printStackTrace();
		}
		
		return ans;
	}
	
	
	/**
	 * The file is read again on every call, so each caller gets a fresh map to overwrite.
	 */
	public Map<String, Object> getSysDefaults_throwException(ErpNext_Organization org) throws IOException
	{
		String json;
		
		File file_sysdefaults 	= new File (ErpNext_Vars.BOOT_DIR 	+ "sysdefaults.json");
		json = FileUtils.readFileToString(file_sysdefaults, StandardCharsets.UTF_8);
		Map<String,Object> ans = (Map) Global_Vars.gson.fromJson(json, Object.class);
		
		// overwrite the values that needs to be overwritten
		ans.put("company", org.company);
		ans.put("fiscal_year", org.fiscal_year);
		ans.put("year_start_date", org.year_start_date);
		ans.put("year_end_date", org.year_end_date);
		ans.put("default_warehouse", org.default_warehouse);
		
		return ans;
	}

	
	public Map<String, Object> getUser(ErpNext_Organization org) 
	{
		Map<String,Object> ans = null;
		
		try 
		{
			ans = getUser_throwException(org);
		} 
		catch (IOException e) 
		{
			e.printStackTrace();
		}
		
		return ans;
	}
	
	
	public Map<String, Object> getUser_throwException(ErpNext_Organization org) throws IOException
	{
		String json;
		
		File file_user 	= new File (ErpNext_Vars.BOOT_DIR 	+ "user.json");
		json = FileUtils.readFileToString(file_user, StandardCharsets.UTF_8);
		Map<String,Object> ans = (Map) Global_Vars.gson.fromJson(json, Object.class);
		
		
		// set the null values
		setUserNullValues(ans);
		
		// overwrite the values that needs to be overwritten
		Map defaults = (Map) ans.get("defaults");
		defaults.put("company", 		org.company);
		defaults.put("currency", 		org.company_currency);
		defaults.put("default_warehouse", 	org.default_warehouse);
		
		return ans;
	}
	
	private void setUserNullValues(Map<String,Object> user)
	{
		 user.put("roles",		null);
		 user.put("name",		null);
		 user.put("recent",		null);
		 user.put("first_name",	null);
		 user.put("last_name",	null);
		 user.put("all_read",	null);
		 user.put("all_reports",	null);
		 user.put("can_cancel",	null);
		 user.put("can_create",	null);
		 user.put("can_delete",	null);
		 user.put("can_email",	null);
		 user.put("can_export",	null);
		 user.put("can_get_report",	null);
		 user.put("can_import",	null);
		 user.put("can_print",	null);
		 user.put("can_read",	null);
		 user.put("can_search",	null);
		 user.put("can_set_user_permissions",	null);
		 user.put("can_write",	null);
		 user.put("allow_modules",	null);
	}
	
	/**
	 * Built when the class is first loaded; load() is not run here.
	 */
	static public ErpBoot_Vars Instance = new ErpBoot_Vars();		
}
