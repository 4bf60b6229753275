/*
 * Serves the monthly goal graph data from a canned JSON file under the demo directory instead of
 * computing it. GET and POST share one handler that matches a single cmd. It reads the file as
 * UTF-8 and writes that text out as the response.
 */
package com.telbetra.erpnext.py;

import com.telbetra.core.Global_Vars;
import com.telbetra.erpnext.ErpNext_Vars;
import com.telbetra.web.AgmCmd;
import com.telbetra.web.AgmUserInfo;

import java.io.File;
import java.io.IOException;
import java.nio.charset.StandardCharsets;
import java.util.Map;

import javax.servlet.ServletException;
import javax.servlet.http.HttpServletRequest;
import javax.servlet.http.HttpServletResponse;

import org.apache.commons.io.FileUtils;

public class Py_Frappe_Utils_Goal extends AgmCmd {

	@Override
	public boolean doGet(AgmUserInfo login, String cmd,
			HttpServletRequest request, HttpServletResponse response)
			throws ServletException, IOException {

		return doGetOrPost(login, cmd, request, response);
	}

	@Override
	public boolean doPost(AgmUserInfo login, String cmd,
			HttpServletRequest request, HttpServletResponse response)
			throws ServletException, IOException {

		return doGetOrPost(login, cmd, request, response);
	}

	// ------------------------------------------------------
	
	private boolean doGetOrPost(AgmUserInfo login, String cmd,
			HttpServletRequest request, HttpServletResponse response)
			throws ServletException, IOException {

		if ("frappe.utils.goal.get_monthly_goal_graph_data".equals(cmd)) {
			
			// The pieces are concatenated without a separator, so DEMO_DIR has to end with one for
			// this path to resolve.
			String path = ErpNext_Vars.DEMO_DIR + "frappe.utils.goal.get_monthly_goal_graph_data/1.json";
			// A missing or unreadable file throws IOException, which propagates out of doGet or
			// doPost because both declare it.
			String json = FileUtils.readFileToString(new File(path), StandardCharsets.UTF_8);

			Map<String, Object> map = (Map) Global_Vars.gson.fromJson(json, Object.class);
			Global_Vars.gson.toJson(map);

			// The body sent is the file text exactly as read, not a re-serialization of the parsed
			// map.
			return sendResponseJson(response, json);
		}

		return false;
	}

	// --------------------------------------------------------
	
	private Py_Frappe_Utils_Goal() {
	}

	public static Py_Frappe_Utils_Goal Instance = new Py_Frappe_Utils_Goal();
}
