/*
 * Answers the version query with a fixed JSON body built in memory. The body names two components,
 * each with version, branch and title fields. Only POST is served; GET returns false for every
 * cmd.
 */
package com.telbetra.erpnext.py;

import com.telbetra.core.Global_Vars;
import com.telbetra.web.AgmCmd;
import com.telbetra.web.AgmUserInfo;

import java.io.IOException;
import java.util.LinkedHashMap;
import java.util.Map;

import javax.servlet.ServletException;
import javax.servlet.http.HttpServletRequest;
import javax.servlet.http.HttpServletResponse;

public class Py_Frappe_Utils extends AgmCmd {

	@Override
	public boolean doGet(AgmUserInfo login, String cmd,
			HttpServletRequest request, HttpServletResponse response)
			throws ServletException, IOException {

		// GET never matches, not even the version command that POST answers.
		return false;
	}

	@Override
	public boolean doPost(AgmUserInfo login, String cmd,
			HttpServletRequest request, HttpServletResponse response)
			throws ServletException, IOException {

		if ("frappe.utils.change_log.get_versions".equals(cmd)) {
			
			/* 
			{
			    "frappe": {
			        "version": "9.1.5", 
			        "branch_version": "9.x.x-develop (cf99dd2)", 
			        "description": "Full stack web framework with Python, Javascript, MariaDB, Redis, Node", 
			        "branch": "develop", 
			        "title": "Frappe Framework"
			    }, 
			    "erpnext": {
			        "version": "9.1.3", 
			        "branch_version": "9.x.x-develop (9893a2d)", 
			        "description": "ERP made simple", 
			        "branch": "develop", 
			        "title": "ERPNext"
			    }
			}
			*/
			
			Map ans = new LinkedHashMap();
			
			// The reply is wrapped as {"message": {...}}, and LinkedHashMap keeps the keys in
			// insertion order, so frappe is serialized before erpnext.
			Map message = new LinkedHashMap();
			ans.put("message", message);
			
			Map version = new LinkedHashMap();
			message.put("frappe", version);
			version.put("version", "9.1.5");
			version.put("branch_version", "9.x.x-develop (cf99dd2)");
			version.put("description", "Full stack web framework with Python, Javascript, MariaDB, Redis, Node");
			version.put("branch", "develop");
			version.put("title", "Frappe Framework");
			
			// A fresh map is needed because message holds a reference to the first one; reusing it
			// would overwrite the frappe entries with these values.
			version = new LinkedHashMap();
			message.put("erpnext", version);
			version.put("version", "9.1.3");
			version.put("branch_version", "9.x.x-develop (9893a2d)");
			version.put("description", "ERP made simple");
			version.put("branch", "develop");
			version.put("title", "ERPNext");
			
			// Serialization happens only after both entries are filled, because the maps are live
			// references until this point.
			String json = Global_Vars.gson.toJson(ans);
			
			return sendResponseJson(response, json);
		}

		return false;
	}

	// --------------------------------------------------------
	
	private Py_Frappe_Utils() {
	}

	public static Py_Frappe_Utils Instance = new Py_Frappe_Utils();
}
