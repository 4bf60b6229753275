/*
 * Serves the get_notifications POST command. It runs one SQL file, loaded at construction, and
 * turns up to three consecutive result sets into name-to-count maps for doctypes, modules and
 * others. The maps are returned as JSON together with a new_messages map. doPost only matches the
 * command and sends the result, while doPost_moreException does the database work. An SQL error is
 * printed, and the response body is then null.
 */
package com.telbetra.erpnext.py;

import com.telbetra.core.Global_Vars;
import com.telbetra.db.DbHandle;
import com.telbetra.erpnext.ErpNext_Vars;
import com.telbetra.erpnext.Erp_Database;
import com.telbetra.web.AgmCmd;
import com.telbetra.web.AgmUserInfo;

import java.io.File;
import java.io.IOException;
import java.sql.PreparedStatement;
import java.sql.ResultSet;
import java.sql.SQLException;
import java.util.LinkedHashMap;
import java.util.Map;

import javax.servlet.ServletException;
import javax.servlet.http.HttpServletRequest;
import javax.servlet.http.HttpServletResponse;

import org.apache.commons.io.FileUtils;

public class Py_Frappe_Desk_Notifications extends AgmCmd {

	/**
	 * Holds the query text, read once; it stays null if the file cannot be read.
	 */
	String notification_sql;

	private Py_Frappe_Desk_Notifications() {
		try {
			notification_sql = FileUtils.readFileToString(new File(ErpNext_Vars.FILESTORE_SQL+"core/notification-get.sql"), "UTF-8");
		} catch (IOException e) {
			e.printStackTrace();
		}
	}

	@Override
	public boolean doGet(AgmUserInfo login, String cmd, HttpServletRequest request, HttpServletResponse response) throws ServletException, IOException {
		// GET requests are never handled here.
		return false;
	}
	
	@Override
	public boolean doPost(AgmUserInfo login, String cmd, HttpServletRequest request, HttpServletResponse response) throws ServletException, IOException {
		if ("frappe.desk.notifications.get_notifications".equals(cmd)) {
			String json = null;
			try {
				json = doPost_moreException(request);
			} catch (SQLException e) {
				// If an SQLException is thrown, json stays null and that null is what gets sent.
				e.printStackTrace();
			}
			return sendResponseJson(response, json);
		}
		
		return false;
	}

	public String doPost_moreException(HttpServletRequest request) throws IOException, SQLException {
		// Linked maps keep the query's row order in the JSON output.
		Map open_count_doctype = new LinkedHashMap();
		Map open_count_module =  new LinkedHashMap();
		Map open_count_other =  new LinkedHashMap();
		// new_messages is never filled here, so it is always sent as {}.
		Map new_messages =  new LinkedHashMap();

		String ans = null;
		DbHandle handle = Erp_Database.Instance.acquireDb(null);
		try {
			// the query yields the doctype, module and other counts as consecutive result sets
			PreparedStatement stmt = handle.getConnection().prepareStatement(notification_sql);
			boolean hasResult = stmt.execute();
			if (hasResult){
				ResultSet rs = stmt.getResultSet();
				// Each row must have name and open_count columns; a repeated name overwrites the
				// earlier count.
				while (rs.next()) {
					String name = rs.getString("name");
			        int open_count = rs.getInt("open_count");
			        open_count_doctype.put(name, open_count);
				}
				rs.close();

				// getMoreResults closes the current set and returns false when the next result is
				// an update count or there is none, which leaves the later maps empty.
				hasResult = stmt.getMoreResults();
			}
			if (hasResult){
				ResultSet rs = stmt.getResultSet();
				while (rs.next()) {
					String name = rs.getString("name");
			        int open_count = rs.getInt("open_count");
			        open_count_module.put(name, open_count);
				}
				rs.close();
				hasResult = stmt.getMoreResults();
			}
			// Only three result sets are read; any further ones are ignored.
			if (hasResult){
				ResultSet rs = stmt.getResultSet();
				while (rs.next()) {
					String name = rs.getString("name");
			        int open_count = rs.getInt("open_count");
			        open_count_other.put(name, open_count);
				}
				rs.close();
				hasResult = stmt.getMoreResults();
			}
			stmt.close();
			
			Map map = new LinkedHashMap<String,Object>();
			map.put("open_count_doctype", open_count_doctype);
			map.put("open_count_module", open_count_module);
			map.put("open_count_other", open_count_other);
			map.put("new_messages", new_messages);
			ans = Global_Vars.gson.toJson(map);
		} finally {
			// The handle is released even when the query throws.
			Erp_Database.Instance.releaseDb(handle);
		}		
		return ans;
	}

	public static Py_Frappe_Desk_Notifications Instance = new Py_Frappe_Desk_Notifications();

}
