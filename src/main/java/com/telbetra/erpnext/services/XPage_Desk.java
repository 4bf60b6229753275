/*
 * Renders the desk page by loading an HTML template from the product directory and substituting a
 * JSON boot object and the session id into it. getFrappeBoot builds that boot object. It starts
 * from an ErpBoot for the user's organization and adds date, session and permission entries. It
 * then borrows one pooled database handle to run the XPart_Desk queries for desktop icons, user
 * info and reports, fills the "user" map with role data, and serializes the result with the
 * caller's Gson.
 */
package com.telbetra.erpnext.services;

import com.telbetra.core.Global_Vars;
import com.telbetra.db.DbHandle;
import com.telbetra.erpnext.ErpNext_Organization;
import com.telbetra.erpnext.ErpNext_Vars;
import com.telbetra.erpnext.Erp_Database;
import com.telbetra.erpnext.objects.ErpBoot;
import com.telbetra.web.AgmUserInfo;
import com.google.gson.Gson;

import java.io.File;
import java.io.IOException;
import java.nio.charset.StandardCharsets;
import java.sql.SQLException;
import java.util.ArrayList;
import java.util.Date;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;

import javax.servlet.ServletException;
import javax.servlet.http.HttpServletRequest;
import javax.servlet.http.HttpServletResponse;

import org.apache.commons.io.FileUtils;

public class XPage_Desk {
	private XPage_Desk(){
	}
	public void doGet(AgmUserInfo login, HttpServletRequest request, HttpServletResponse response) throws ServletException, IOException{
		String filepath = ErpNext_Vars.PROD_DIR + "desk-template";
		// The template is read from disk on every request; nothing is cached between calls.
		String html = FileUtils.readFileToString(new File(filepath), StandardCharsets.UTF_8);
		
		String frappe_boot = getFrappeBoot(login, Global_Vars.gson);
		// String.replace substitutes every occurrence of each placeholder, not just the first.
		html = html.replace("${FRAPPE.BOOT}", frappe_boot);
		html = html.replace("${SID}", login.getSID());
		response.setContentType("text/html; charset=UTF-8");
        response.setCharacterEncoding("UTF-8");
        response.setStatus(HttpServletResponse.SC_OK);
        
		// The bytes go straight to the output stream, so their encoding has to match the UTF-8
		// declared in the content type above.
		byte[] utf8 = html.getBytes("UTF8");
        response.getOutputStream().write(utf8, 0, utf8.length);
	}
	public String getFrappeBoot(AgmUserInfo login, Gson ask_gson) throws IOException {
		String sid = login.getSID();
		ErpNext_Organization organization = ErpNext_Vars.companies.get(login.getSchemaName());
		Map ans = new ErpBoot(organization);
		
		Date now = new Date();
		ans.put("server_date", Global_Vars.sdf_date.format(now));
		ans.put("sid", sid);
		
		// Resulting shape is {"User": [userId]} with the login's user id as the only entry.
		Map user_permissions = new LinkedHashMap();
		ans.put("user_permissions", user_permissions);
		List users = new ArrayList();
		user_permissions.put("User", users);
		users.add(login.getUserId());
	
		
		
		// One handle serves all three queries and is released in the finally block whether or not
		// they succeed.
		DbHandle handle = Erp_Database.Instance.acquireDb(null);
		Map<String, Map> all_reports = new LinkedHashMap<String, Map>();
		try{
			List desktop_icons = new ArrayList();
			XPart_Desk.Instance.doGetDesktopIcons(login, handle, desktop_icons);
			ans.put("desktop_icons", desktop_icons);
			Map user_info = new LinkedHashMap();
			XPart_Desk.Instance.doGetUserInfo(login, handle, user_info);
			ans.put("user_info", user_info);
			
			XPart_Desk.Instance.doGetAllReports(login, handle, all_reports);
			
		}catch(SQLException e){
			// When a query fails the trace is printed and the page is still built; keys not yet
			// added stay absent, and all_reports keeps whatever rows were read before the failure.
			e.printStackTrace();
		}finally{
			Erp_Database.Instance.releaseDb(handle);
		}
		
		// The "user" map is taken from the ErpBoot object as-is; the entries below add to or
		// overwrite it from the login and its role.
		Map user = (Map) ans.get("user");
		user.put("roles", login.getRole().roles);
		user.put("name", login.getErpName());
		
		// Stored as a JSON string of [doctype, name] pairs rather than as a nested list; for ERP
		// name u1 the value is [["User","u1"]].
		List recent = new ArrayList();
		List recent_0 = new ArrayList();
		recent.add(recent_0);
		recent_0.add("User");
		recent_0.add(login.getErpName());
		
		String recent_as_json = Global_Vars.gson.toJson(recent);
		user.put("recent", recent_as_json);
				
		user.put("first_name", login.getFullName());
		user.put("last_name", null);
		user.put("all_read", login.getRole().can_read);
		user.put("all_reports", all_reports);
		
		user.put("can_cancel", login.getRole().can_cancel);
		user.put("can_create", login.getRole().can_create);
		user.put("can_delete", login.getRole().can_delete);
		user.put("can_email", login.getRole().can_email);
		user.put("can_export", login.getRole().can_export);
		user.put("can_get_report", login.getRole().can_report);
		user.put("can_import", login.getRole().can_import);
		user.put("can_print", login.getRole().can_print);
		user.put("can_read", login.getRole().can_read);
		user.put("can_search", login.getRole().can_search);
		user.put("can_set_user_permissions", login.getRole().can_set_user_permissions);
		user.put("can_write", login.getRole().can_write);
		
		user.put("allow_modules", login.getRole().modules);
		
		ans.put("disable_async", true);
		
		return ask_gson.toJson(ans);
	}
	
	public static XPage_Desk Instance = new XPage_Desk();

}
