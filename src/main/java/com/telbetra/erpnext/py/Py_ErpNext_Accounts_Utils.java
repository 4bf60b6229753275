/*
 * Handles add_ac, which creates an account from request parameters and saves it through
 * Py_Frappe_Desk_Form. When a parent is given without a root_type, the root_type is read from the
 * parent's row with account-get.sql. The account fields are gathered into a map, serialized to
 * JSON and saved with action "Save". On success the reply's message is the account_name, and a
 * SQLException makes the method return false.
 */
package com.telbetra.erpnext.py;

import com.telbetra.core.Global_Vars;
import com.telbetra.erpnext.ERP_Utils;
import com.telbetra.erpnext.ErpNext_Vars;
import com.telbetra.web.AgmCmd;
import com.telbetra.web.AgmUserInfo;

import java.io.File;
import java.io.IOException;
import java.nio.charset.StandardCharsets;
import java.sql.SQLException;
import java.util.LinkedHashMap;
import java.util.Map;

import javax.servlet.ServletException;
import javax.servlet.http.HttpServletRequest;
import javax.servlet.http.HttpServletResponse;

import org.apache.commons.io.FileUtils;

public class Py_ErpNext_Accounts_Utils extends AgmCmd {
	String get_sql;
	private Py_ErpNext_Accounts_Utils() {
		try {
			// Stays null if the read fails, since the exception is only printed.
			get_sql = FileUtils.readFileToString(new File(ErpNext_Vars.FILESTORE_SQL+"accounts/account-get.sql"), StandardCharsets.UTF_8);
		} catch (IOException e) {
			e.printStackTrace();
		}
	}
	public boolean doGet(AgmUserInfo login, String cmd, HttpServletRequest request,	HttpServletResponse response)
			throws ServletException, IOException 
	{
		return this.doGetOrPost(login, cmd, request, response);
	}
	public boolean doPost(AgmUserInfo login, String cmd, HttpServletRequest request, HttpServletResponse response)
			throws ServletException, IOException 
	{
		return this.doGetOrPost(login, cmd, request, response);
	}
	private boolean doGetOrPost(AgmUserInfo login, String cmd, HttpServletRequest request, HttpServletResponse response)
			throws ServletException, IOException 
	{
		boolean isHandled = true;
		
		System.out.println("--- user-id: "+login.getUserId());
		if ("erpnext.accounts.utils.add_ac".equals(cmd)) 
		{
			String doctype = request.getParameter("doctype");
			String account_name = request.getParameter("account_name");
			String parent = request.getParameter("parent");	// parent-account.name
			String parent_account = request.getParameter("parent_account");	// parent-account.account_name
			String root_type = request.getParameter("root_type");

			// without an explicit root type, take it from the parent account
			if (parent != null && parent.length() > 1 && (root_type == null || root_type.length() == 0))
			{
				// Only parents longer than one character are looked up; the query binds parent as
				// its single parameter after the schema token is replaced.
				String sql = get_sql.replace("${USER-SCHEMA}", login.getSchemaName());

				Map<String, Object> parent_row = new LinkedHashMap<String, Object>();
				ERP_Utils.getJavaMap(sql, new Object[] {parent}, parent_row);
				
				// If no parent row is found the map stays empty and root_type remains null.
				root_type = (String)parent_row.get("root_type");
			}

			// Preset keys fix their place in the LinkedHashMap; the puts after
			// getParametersFromMap overwrite whatever it set for those later keys.
			Map<String, Object> map = new LinkedHashMap<String, Object>();
			map.put("account_type", null);
			map.put("account_currency", null);
			map.put("company", null);
			map.put("is_root", null);
			map.put("is_group", null);
			getParametersFromMap(request, map);
			map.put("parent", parent);
			map.put("parent_account", parent_account);
			map.put("root_type", root_type);
			map.put("doctype", doctype);
			map.put("account_name", account_name);
			// The document name equals account_name, which is also what the reply returns.
			map.put("name", account_name);
			map.put("modified_by", login.getUserId());
			map.put("owner", login.getUserId());
			
			String doc = Global_Vars.gson.toJson(map);
			String action = "Save";
			
			try {
				Py_Frappe_Desk_Form.Instance.doSaveDocs_throwException(login, doc, action);
				
				Map<String, Object> ans = new LinkedHashMap<String, Object>();
				ans.put("message", account_name);
				String json = Global_Vars.gson.toJson(ans);
				isHandled = sendResponseJson(response, json);		
			} catch (SQLException e) {
				// A failed save writes no response and reports the command as not handled.
				isHandled = false;
				e.printStackTrace();
			}
		}
		else 
		{
			isHandled = false;
		}

		return isHandled;
	}
	public static Py_ErpNext_Accounts_Utils Instance = new Py_ErpNext_Accounts_Utils();
}
