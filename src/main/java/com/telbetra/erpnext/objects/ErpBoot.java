/*
 * Builds the boot payload as an ordered string-keyed map, mostly copying values held by the
 * ErpBoot_Vars singleton and adding a few that depend on the given organization. Because the class
 * extends LinkedHashMap, keys keep the order in which the constructor puts them, so any iteration
 * or serialization lists them in that order. Entries the constructor sets to null or to a literal
 * are fixed here and do not come from ErpBoot_Vars.
 */
package com.telbetra.erpnext.objects;

import com.telbetra.erpnext.ErpNext_Organization;

import java.util.ArrayList;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;

public class ErpBoot extends LinkedHashMap<String,Object>
{
	public ErpBoot(ErpNext_Organization org)
	{
		// values are taken from ErpBoot_Vars, which reads them from local files
		
		this.put("lang_dict", 					ErpBoot_Vars.Instance.lang_dict);				
		this.put("timezone_info", 				ErpBoot_Vars.Instance.timezone_info);			
		this.put("lang", 						ErpBoot_Vars.Instance.lang);					
		// Only this entry, docs and user are computed per organization; the rest are shared values
		// from the singleton.
		this.put("sysdefaults", 				ErpBoot_Vars.Instance.getSysDefaults(org));				
		this.put("treeviews", 					ErpBoot_Vars.Instance.treeviews);				
		this.put("calendars", 					ErpBoot_Vars.Instance.calendars);				
		this.put("website_settings", 			ErpBoot_Vars.Instance.website_settings);			
		this.put("custom_css", 					ErpBoot_Vars.Instance.custom_css);				
		this.put("print_css", 					ErpBoot_Vars.Instance.print_css);				
		this.put("home_folder", 				ErpBoot_Vars.Instance.home_folder);			
		this.put("home_page", 					ErpBoot_Vars.Instance.home_page);				
		this.put("letter_heads", 				ErpBoot_Vars.Instance.letter_heads);			
		this.put("socketio_port", 				ErpBoot_Vars.Instance.socketio_port);			
		// A constant true, independent of any setting in ErpBoot_Vars.
		this.put("disable_async", 				true);				
		this.put("change_log", 					ErpBoot_Vars.Instance.change_log);				
		this.put("versions", 					ErpBoot_Vars.Instance.versions);				
		this.put("metadata_version", 			ErpBoot_Vars.Instance.metadata_version);			
		// These keys are still present with a null value, so readers see the key rather than
		// finding it absent.
		this.put("server_date", 				null);					
		this.put("module_list", 				ErpBoot_Vars.Instance.module_list);				
		this.put("modules", 					ErpBoot_Vars.Instance.modules);		
		// getDocs fills the list passed in rather than returning one, so the list must exist
		// before the call and is stored only after it has been filled.
		List<Map> toDocs = new ArrayList<Map>();
		ErpBoot_Vars.Instance.getDocs(toDocs, org);
		this.put("docs", 						toDocs);			
		this.put("page_info", 					ErpBoot_Vars.Instance.page_info);				
		this.put("single_types", 				ErpBoot_Vars.Instance.single_types);			
		this.put("module_app", 					ErpBoot_Vars.Instance.module_app);				
		this.put("notification_info", 			ErpBoot_Vars.Instance.notification_info);			
		this.put("notification_settings", 		ErpBoot_Vars.Instance.notification_settings);		
		this.put("error_report_email", 			ErpBoot_Vars.Instance.error_report_email);		
		this.put("expiry_message", 				ErpBoot_Vars.Instance.expiry_message);			
		this.put("limits", 						ErpBoot_Vars.Instance.limits);				
		this.put("max_file_size", 				ErpBoot_Vars.Instance.max_file_size);			
		this.put("customer_count", 				null);		
		this.put("user", 						ErpBoot_Vars.Instance.getUser(org));				
		this.put("desktop_icons", 				null);		
		this.put("user_info", 					null);				
		this.put("user_permissions", 			null);				
		this.put("sid", 						null);			
		this.put("__messages", 					ErpBoot_Vars.Instance.__messages);				
		this.put("notes", 						ErpBoot_Vars.Instance.notes);			
	}
}
