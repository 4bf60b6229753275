/*
 * Runs a query report for the user stored in the session's "userinfo" attribute. All the work goes
 * to Py_Frappe_Desk_Query_Report.doRun, along with the caller's Gson.
 */
package com.telbetra.erpnext.services;

import com.telbetra.erpnext.py.Py_Frappe_Desk_Query_Report;
import com.telbetra.web.AgmUserInfo;
import com.google.gson.Gson;

import java.io.IOException;

import javax.servlet.http.HttpServletRequest;

/** frappe.desk.query_report.run: the logic is Py_Frappe_Desk_Query_Report.doRun, for the session's user */
public class XTask_RunReport {

	private XTask_RunReport() { }

	public String doGet(HttpServletRequest request, Gson ask_gson) throws IOException {
		// getSession() creates a session when none exists, and userInfo is then null.
		AgmUserInfo userInfo = (AgmUserInfo) request.getSession().getAttribute("userinfo");
		return Py_Frappe_Desk_Query_Report.Instance.doRun(userInfo, request, ask_gson);
	}

	public static XTask_RunReport Instance = new XTask_RunReport();
}
