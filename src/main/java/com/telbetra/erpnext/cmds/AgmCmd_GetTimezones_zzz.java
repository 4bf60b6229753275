/*
 * Answers the POST command "frappe.core.doctype.user.user.get_timezones" by reading timezones.json
 * from ErpNext_Vars.BOOT_DIR and sending its text as the JSON response. A GET, and a POST with any
 * other command, returns false.
 */
package com.telbetra.erpnext.cmds;

import com.telbetra.erpnext.ErpNext_Vars;
import com.telbetra.web.AgmCmd;
import com.telbetra.web.AgmUserInfo;

import java.io.File;
import java.io.IOException;

import javax.servlet.ServletException;
import javax.servlet.http.HttpServletRequest;
import javax.servlet.http.HttpServletResponse;

import org.apache.commons.io.FileUtils;

public class AgmCmd_GetTimezones_zzz extends AgmCmd {
	
	private AgmCmd_GetTimezones_zzz() {
	}

	public boolean doGet(AgmUserInfo login, String cmd, HttpServletRequest request, HttpServletResponse response) throws ServletException, IOException {
		return false;
	}

	public boolean doPost(AgmUserInfo login, String cmd, HttpServletRequest request, HttpServletResponse response) throws ServletException, IOException {
		
		if ("frappe.core.doctype.user.user.get_timezones".equals(cmd)) {
			// The file is read again on every request, decoded as UTF-8, and passed on unchanged.
			// If the file is missing or unreadable, FileUtils throws an IOException that goes to
			// the caller.
			String json = FileUtils.readFileToString(new File(ErpNext_Vars.BOOT_DIR + "/timezones.json"), "UTF-8");
			return sendResponseJson(response, json);
		}
		
		return false;
	}

	public static AgmCmd_GetTimezones_zzz Instance = new AgmCmd_GetTimezones_zzz();

}
