/*
 * Serves two read-only GET commands of the user-permissions page as JSON read from the database.
 * The single shared Instance reads the permission query from the SQL file store once, at
 * construction; if that file cannot be read, the UncheckedIOException aborts class initialisation.
 * Each handler acquires a DbHandle, runs one prepared statement, and gathers rows into ordered
 * maps and lists under a "message" key. It then serialises them with the shared Gson and releases
 * the handle in a finally block. doGet returns false for any other command, and doPost handles
 * none.
 */
package com.telbetra.erpnext.py;

import com.telbetra.core.Global_Vars;
import com.telbetra.db.DbDialectMSSQL;
import com.telbetra.db.DbHandle;
import com.telbetra.erpnext.ErpNext_Doctypes;
import com.telbetra.erpnext.ErpNext_Vars;
import com.telbetra.erpnext.Erp_Database;
import com.telbetra.erpnext.FSQL;
import com.telbetra.web.AgmCmd;
import com.telbetra.web.AgmUserInfo;

import java.io.File;
import java.io.IOException;
import java.io.UncheckedIOException;
import java.sql.PreparedStatement;
import java.sql.ResultSet;
import java.sql.SQLException;
import java.util.ArrayList;
import java.util.Collections;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;

import javax.servlet.ServletException;
import javax.servlet.http.HttpServletRequest;
import javax.servlet.http.HttpServletResponse;

import org.apache.commons.io.FileUtils;

public class Py_Frappe_Core_Page_User_Permissions extends AgmCmd {
	
	/**
	 * SQL text for the get_permissions command, read once and shared by every request; its first
	 * placeholder receives the parent parameter.
	 */
	String user_perms_get_sql;
	
	/**
	 * Private, so Instance is the only object, and the SQL file is read once per class load.
	 */
	private Py_Frappe_Core_Page_User_Permissions() {
		try {
			// FILESTORE_SQL is joined by plain string concatenation, so it must end with a path
			// separator for the file to resolve.
			this.user_perms_get_sql = FileUtils.readFileToString(new File(ErpNext_Vars.FILESTORE_SQL + "core/user-perms-get.sql"), "UTF-8");
		} catch (IOException e) {
			throw new UncheckedIOException(e);
		}
	}
	
	@Override
	public boolean doGet(AgmUserInfo login, String cmd, HttpServletRequest request, HttpServletResponse response) throws ServletException, IOException {
		// frappe.core.page.user_permissions.user_permissions.get_users_and_links
		if ("frappe.core.page.user_permissions.user_permissions.get_users_and_links".equals(cmd)) {
			System.out.println("--- cmd => " + cmd);
			String json = null;
			try {
				json = getUsersAndDoctypes_AsJson();
			} catch (SQLException e) {
				// SQLException is wrapped so it fits the IOException declared by doGet.
				throw new IOException(e);
			}
			return sendResponseJson(response, json);
		}

		if ("frappe.core.page.user_permissions.user_permissions.get_permissions".equals(cmd)) {
			System.out.println("--- cmd => " + cmd);
			String json = null;
			try {
				// getParameter returns null for an absent parameter, and the null is passed on
				// unchanged.
				String parent = request.getParameter("parent");
				String defkey = request.getParameter("defkey");
				String defvalue = request.getParameter("defvalue");
				json = getPerms_AsJson(parent, defkey, defvalue);
			} catch (SQLException e) {
				throw new IOException(e);
			}
			return sendResponseJson(response, json);
		}
		// false tells the caller this object did not handle the command.
		return false;
	}

	@Override
	public boolean doPost(AgmUserInfo login, String cmd, HttpServletRequest request, HttpServletResponse response) throws ServletException, IOException {
		return false;
	}
	
	/**
	 * Builds {"message":{"users":[...],"link_fields":[...]},"__message":{}}. Users come in the
	 * order the database returns them, and link_fields holds every registered doctype name,
	 * sorted.
	 */
	protected String getUsersAndDoctypes_AsJson() throws IOException, SQLException {
		//----------------------------------------------------------
		Map ans = new LinkedHashMap();
		//----------------------------------------------------------

		Map message_map = new LinkedHashMap();
		ans.put("message", message_map);

		List usersList = new ArrayList();
		message_map.put("users", usersList);

		// The double quotes make tabUser a quoted SQL identifier, so its mixed case is kept as
		// written.
		String sql = "select name from \"tabUser\"";
		// The dialect is compared by identity with the MSSQL singleton. Only that dialect gets the
		// (nolock) table hint, so the read does not wait on row locks.
		if (FSQL.Instance.getDialect() == DbDialectMSSQL.Instance) {
			sql += " (nolock)";
		}

		String json = null;
		DbHandle db = Erp_Database.Instance.acquireDb(null);
		try {
			PreparedStatement pstm = db.getConnection().prepareStatement(sql);
			// execute returns true only when the first result is a result set, so a statement that
			// returns none leaves the users list empty.
			boolean isResultSet = pstm.execute();
			if (isResultSet) {
				ResultSet rs = pstm.getResultSet();
				while (rs.next()) {
					String user_name = rs.getString(1);
					usersList.add(user_name);
				}
				rs.close();                                                                                 
			}
			pstm.close();	

			//----------------------------------------------------------				
			List linksList = new ArrayList();
			message_map.put("link_fields", linksList);
			
			// Key order of the doctypes map does not matter, because the list is sorted next.
			for (String key : ErpNext_Doctypes.Instance.doctypes.keySet()) {
				linksList.add(key);
			}
			// Natural String order is case-sensitive, so for example "Zone" sorts before
			// "address".
			Collections.sort(linksList);

			//----------------------------------------------------------				
			Map _message_map = new LinkedHashMap();
			ans.put("__message", _message_map);
		
			json = Global_Vars.gson.toJson(ans);
		} finally {
			// Releasing in finally returns the handle to Erp_Database even when a query throws.
			Erp_Database.Instance.releaseDb(db);
		}
		
		return json;
	}		
	
	/**
	 * Returns {"message":[{name,parent,defkey,defvalue},...]}, with one record per row taken from
	 * result columns 1 to 4 in that order.
	 */
	protected String getPerms_AsJson(String parent, String defkey, String defvalue) throws IOException, SQLException {
		Map ans = new LinkedHashMap();

		List message_list = new ArrayList();
		ans.put("message", message_list);

		System.out.println("--- sql => " + user_perms_get_sql);
		String json = null;
		DbHandle db = Erp_Database.Instance.acquireDb(null);
		try {
			PreparedStatement pstm = db.getConnection().prepareStatement(user_perms_get_sql);		

			// setObject(1, null) binds SQL NULL when the parent parameter is absent.
			pstm.setObject(1, parent);
			
			boolean isResultSet = pstm.execute();
			if (isResultSet) {
				ResultSet rs = pstm.getResultSet();
				while (rs.next()) {
					// getObject keeps the JDBC types, so Gson writes numeric columns as numbers
					// and NULL columns as null values.
					Object name = rs.getObject(1);
					Object parentVal = rs.getObject(2);
					Object defkeyVal = rs.getObject(3);
					Object defvalueVal = rs.getObject(4);
					
					Map rec = new LinkedHashMap();
					rec.put("name", name);
					rec.put("parent", parentVal);
					rec.put("defkey", defkeyVal);
					rec.put("defvalue", defvalueVal);
					message_list.add(rec);
				}
				rs.close();                                                                                 
			}
			pstm.close();	

			json = Global_Vars.gson.toJson(ans);
		} finally {
			Erp_Database.Instance.releaseDb(db);
		}
		return json;
	}
	
	/**
	 * Created eagerly when the class loads, which also runs the SQL file read.
	 */
	public static Py_Frappe_Core_Page_User_Permissions Instance = new Py_Frappe_Core_Page_User_Permissions();
}
