/*
 * Returns the rendered HTML and style of a document for print preview. GET and POST share one
 * handler. It parses the doc parameter from JSON into a map and passes it, with the print format
 * and letterhead flag, to AgmServlet_API. That call fills a message map, which is sent back
 * wrapped as {"message": {...}}.
 */
package com.telbetra.erpnext.py;

import com.telbetra.core.Global_Vars;
import com.telbetra.erpnext.AgmServlet_API;
import com.telbetra.web.AgmCmd;
import com.telbetra.web.AgmUserInfo;

import java.io.IOException;
import java.sql.SQLException;
import java.util.LinkedHashMap;
import java.util.Map;

import javax.servlet.ServletException;
import javax.servlet.http.HttpServletRequest;
import javax.servlet.http.HttpServletResponse;

public class Py_Frappe_WWW extends AgmCmd {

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

		if ("frappe.www.print.get_html_and_style".equals(cmd)) {
			
			System.out.println("--- cmd => " + cmd);
			
			// doc is expected to carry the whole document as a JSON string rather than just a
			// name.
			String doc = request.getParameter("doc");
			String print_format = request.getParameter("print_format");
			String no_letterhead = request.getParameter("no_letterhead");
			
			// Gson returns null for a null string, so a request without doc passes a null map on.
			Map<String, Object> doc_as_map = (Map) Global_Vars.gson.fromJson( doc, Object.class );
			
			Map<String, Object> rsp = new LinkedHashMap<>();
			Map<String, Object> message = new LinkedHashMap<>();
			// message is attached before it is filled, so whatever getHtmlAndStyle puts into it
			// appears in the serialized reply.
			rsp.put("message", message);
			
			try {
				AgmServlet_API.Instance.getHtmlAndStyle(login, doc_as_map, 
						print_format, no_letterhead, message);
				/*
				response: {
					"message": {
						"html": "<html>\u2026/html>",
						"style": ".account_name {\n color: white;\n}"
					}
				}
				* */
				
				String json = Global_Vars.gson.toJson(rsp);
				
				return sendResponseJson(response, json);
				
			} catch (SQLException e) {
				e.printStackTrace();
			}
			// This is reached only after SQLException; the command is still reported as handled,
			// but no JSON body is written.
			return true;
		}

		return false;
	}

	// --------------------------------------------------------
	
	private Py_Frappe_WWW() {
	}

	public static Py_Frappe_WWW Instance = new Py_Frappe_WWW();
}
