/*
 * Answers the cmd parameter sent to the root path by a logged-in user with a JSON body. doGet and
 * doPost each match a fixed set of command names and pass each one to a singleton task. If no name
 * matches, they offer the command to the handlers in My_Vars.cmds and stop at the first one that
 * claims it. A task's JSON string is written as UTF-8 with status 200. Both methods return false
 * when there is no user, when the path is not "/", when cmd is missing, or when a task yields
 * null.
 */
package com.telbetra.erpnext;

import com.telbetra.erpnext.services.XTask_DoLike;
import com.telbetra.erpnext.services.XTask_GetChildren;
import com.telbetra.erpnext.services.XTask_GetModuleView;
import com.telbetra.erpnext.services.XTask_GetPage;
import com.telbetra.erpnext.services.XTask_GetScript;
import com.telbetra.erpnext.services.XTask_GetSidebarStats;
import com.telbetra.erpnext.services.XTask_RunReport;
import com.telbetra.web.AgmCmd;
import com.telbetra.web.AgmServlet;
import com.telbetra.web.AgmUserInfo;
import com.telbetra.web.Debugging_Utils;
import com.telbetra.web_min.My_Vars;

import java.io.IOException;
import java.io.OutputStream;
import java.util.HashMap;
import java.util.Iterator;
import java.util.Map;

import javax.servlet.ServletException;
import javax.servlet.http.HttpServletRequest;
import javax.servlet.http.HttpServletResponse;
import javax.servlet.http.HttpSession;

public class AgmServlet_Cmd extends AgmServlet {
	/**
	 * The constructor is private, so Instance is the only object.
	 */
	private AgmServlet_Cmd() { }
	
	@Override
	public boolean doGet(AgmUserInfo userInfo, HttpServletRequest request, HttpServletResponse response) throws ServletException, IOException {
		if (userInfo == null)
			return false;

		String URI 		= request.getRequestURI();
		String cmd 		= null;
		
		// Only the root path reads cmd. For any other URI, cmd stays null and the request is
		// declined.
		if ("/".equals(URI)) 
			cmd = request.getParameter("cmd");
		
		if (cmd == null)
			return false;
		
		else {
			String json = null;
			
			// Logout removes the "userinfo" session attribute that AgmServlet_Login sets on login,
			// and answers with an empty JSON object.
			if ("logout".equals(cmd)) {
				HttpSession httpSession = request.getSession();			
				httpSession.removeAttribute("userinfo");
				
				json = "{}";
				
				// A log entry is written only when a logs directory is configured. It records both
				// the servlet session id and the sid that was issued at login.
				if (ErpNext_Logs.logs_dir != null) {
					Map<String, Object> log = new HashMap<String, Object>();

		            log.put("action", "logout");
		            log.put("response", null);
		            log.put("ssid", userInfo.getServletSessionId());
		            log.put("sid", userInfo.getSID());
		            
			        ErpNext_Logs.add_log(log);				
				}
			}
			else
			if ("frappe.desk.desk_page.getpage".equals(cmd))
				json = XTask_GetPage.Instance.doGet(userInfo, request);
			else
			if ("frappe.desk.reportview.get_sidebar_stats".equals(cmd))
				json = XTask_GetSidebarStats.Instance.doPost(userInfo, request);
			else
			if ("frappe.desk.query_report.run".equals(cmd)) 
				json = XTask_RunReport.Instance.doGet(request, null);
			else {
				// Commands outside the fixed list go to the registered handlers in iteration
				// order. A handler returning true has handled the request itself, so this method
				// returns at once and writes nothing.
				Iterator<AgmCmd> i			= My_Vars.cmds.iterator();

				while (i.hasNext()) {
					AgmCmd	handler 		= i.next();
					
					if (handler.doGet(userInfo, cmd, request, response))
						return true;
				}

				// If flow reaches here, it is an unhandled (GET)cmd
				//
				System.out.println("=========== MISSING HANDLER FOR GET-CMD (" + cmd + ")");
				// The request is dumped for debugging and nothing is written to the response body.
				Debugging_Utils.dumpRequest(request);

				// No obvious response, return 200/OK
				return true;
			}
			
        	// A null result from a task means there is no answer, so false is returned before any
        	// header or body is set.
        	if (json == null) 
        		return false;

        	response.setContentType("application/json");
        	response.setCharacterEncoding("UTF-8");
	        response.setStatus(HttpServletResponse.SC_OK);
	        
			// The byte array's length is used rather than the string's, because a non-ASCII
			// character takes more than one UTF-8 byte.
			byte[] 		utf8			= json.getBytes("UTF8");
			final OutputStream outs		= response.getOutputStream();
			outs.write(utf8, 0, utf8.length);

			return true;
		}		
	}

	/**
	 * Follows the same flow as doGet with a longer list. POST also serves module view, report
	 * script, tree children under two command names, and like toggling.
	 */
	@Override
	public boolean doPost(AgmUserInfo userInfo, HttpServletRequest request, HttpServletResponse response) throws ServletException, IOException {
		if (userInfo == null)
			return false;

		String URI 		= request.getRequestURI();
		String cmd 		= null;
		
		if ("/".equals(URI)) 
			cmd = request.getParameter("cmd");
		
		if (cmd == null)
			return false;
		
		else {
			String json = null;
			
			if ("logout".equals(cmd)) {
				HttpSession httpSession = request.getSession();			
				httpSession.removeAttribute("userinfo");
				
				json = "{}";
				
				if (ErpNext_Logs.logs_dir != null) {
					Map<String, Object> log = new HashMap<String, Object>();

		            log.put("action", "logout");
		            log.put("response", null);
		            log.put("ssid", userInfo.getServletSessionId());
		            log.put("sid", userInfo.getSID());
		            
			        ErpNext_Logs.add_log(log);				
				}
				
				System.out.println("--->>> " + json);
			}
			else
			if ("frappe.desk.desk_page.getpage".equals(cmd))
				json = XTask_GetPage.Instance.doGet(userInfo, request);
			else
			if ("frappe.desk.moduleview.get".equals(cmd))
				json = XTask_GetModuleView.Instance.doPost(userInfo, request, null);
			else
			if ("frappe.desk.reportview.get_sidebar_stats".equals(cmd)) 			
				json = XTask_GetSidebarStats.Instance.doPost(userInfo, request);
			else
			if ("frappe.desk.query_report.get_script".equals(cmd)) 
				json = XTask_GetScript.Instance.doPost(request, null);
			else
			if ("frappe.desk.query_report.run".equals(cmd)) 
				json = XTask_RunReport.Instance.doGet(request, null);
			else
			if ("frappe.desk.treeview.get_children".equals(cmd))
				json = XTask_GetChildren.Instance.doPost(userInfo, request, null);
			else
			if ("erpnext.accounts.utils.get_children".equals(cmd))
				json = XTask_GetChildren.Instance.doPost(userInfo, request, null);
			else
			if ("frappe.desk.like.toggle_like".equals(cmd))
				json = XTask_DoLike.Instance.doPost_toggleLike(userInfo, request);
			else {
				// Falls back to the handlers' doPost with the same rule: the first handler that
				// claims the command ends the search.
				Iterator<AgmCmd> i			= My_Vars.cmds.iterator();

				while (i.hasNext()) {
					AgmCmd	handler 		= i.next();
					
					if (handler.doPost(userInfo, cmd, request, response))
						return true;
				}

				// If flow reaches here, it is an unhandled (POST)cmd
				//
				System.out.println("=========== MISSING HANDLER FOR POST-CMD (" + cmd + ")");
				Debugging_Utils.dumpRequest(request);
					
				// No obvious reason, returning 200/OK
				return true;				
			}
				
        	if (json == null) 
        		return false;

        	response.setContentType("application/json");
        	response.setCharacterEncoding("UTF-8");
	        response.setStatus(HttpServletResponse.SC_OK);
	        
			byte[] 		utf8			= json.getBytes("UTF8");
			final OutputStream outs		= response.getOutputStream();
			outs.write(utf8, 0, utf8.length);

			return true;
		}
	}

	/**
	 * The single shared instance that callers use, since the constructor is private.
	 */
	public static AgmServlet_Cmd	Instance			= new AgmServlet_Cmd();
}
