/*
 * Routes the frappe.client GET commands get_js, insert and delete to their XTask services and
 * writes each result as JSON. The POST command get_value gets a fixed reply built here. Any other
 * command returns false.
 */
package com.telbetra.erpnext.cmds;

import com.telbetra.core.Global_Vars;
import com.telbetra.erpnext.services.XTask_Delete;
import com.telbetra.erpnext.services.XTask_GetJs;
import com.telbetra.erpnext.services.XTask_Insert;
import com.telbetra.web.AgmCmd;
import com.telbetra.web.AgmUserInfo;

import java.io.IOException;
import java.util.LinkedHashMap;
import java.util.Map;

import javax.servlet.ServletException;
import javax.servlet.http.HttpServletRequest;
import javax.servlet.http.HttpServletResponse;

public class Py_Frappe_Client
	extends AgmCmd
{
	private Py_Frappe_Client() {
	}

	@Override
	public boolean doGet(AgmUserInfo login, String cmd, HttpServletRequest request, HttpServletResponse response)
			throws ServletException, IOException
	{
		if ("frappe.client.get_js".equals(cmd))
		{
			String json = XTask_GetJs.Instance.doGetOrPost(
					request,
					null
				);
			return sendResponseJson(response,json);
		}
		if ("frappe.client.insert".equals(cmd))
		{
			System.out.println("--- cmd => "+cmd);
			String json = XTask_Insert.Instance.doPost(login,cmd,request,response);
			return sendResponseJson(response,json);
		}
		if ("frappe.client.delete".equals(cmd))
		{
			System.out.println("--- cmd => "+cmd);
			// Delete writes the bytes itself, setting JSON type, UTF-8 and 200 first, instead of
			// using sendResponseJson.
			String json = XTask_Delete.Instance.doPost(login,cmd,request,response);
			
			//.. setup default response status and parms
			response.setContentType("application/json");
			response.setCharacterEncoding("UTF-8");
			response.setStatus(HttpServletResponse.SC_OK);

			// -- dump the page into the response
			byte[] utf8 = json.getBytes("UTF8");
			response.getOutputStream().write(utf8, 0, utf8.length);
			
			return true;
		}
		return false;
	}

	@Override
	public boolean doPost(AgmUserInfo login, String cmd, HttpServletRequest request, HttpServletResponse response)
			throws ServletException, IOException
	{
		if ("frappe.client.get_value".equals(cmd))
		{
			// fieldname becomes the single key of message.
			String fieldname = request.getParameter("fieldname");

			Map<String,Object> ans = new LinkedHashMap<String,Object>();
			Map<String,Object> message = new LinkedHashMap<String,Object>();
			ans.put("message", message);
			
			// -- the requested field always answers "1"
			message.put(fieldname, "1");
						
			String json = Global_Vars.gson.toJson(ans);

			return sendResponseJson(response,json);
		}
		
		return false;
	}

	/**
	 * Shared instance; the constructor is private.
	 */
	public static Py_Frappe_Client Instance = new Py_Frappe_Client();
}
