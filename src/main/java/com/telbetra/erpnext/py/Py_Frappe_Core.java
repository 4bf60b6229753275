/*
 * Answers a set of frappe core command names over GET and POST, writing each reply as JSON through
 * sendResponseJson and returning false for any command it does not recognise, so the caller can
 * try another handler. The shared singleton reads two SQL templates from the file store when the
 * class loads, and each handler borrows a DbHandle from Erp_Database and returns it in a finally
 * block. The roles command fills the caller's schema into its template and binds the user id. The
 * module commands either render checkbox HTML from desktop icon rows or rewrite each icon's hidden
 * flag from a posted list of labels. The other commands send fixed or file-based replies.
 */
package com.telbetra.erpnext.py;

import com.telbetra.core.Global_Vars;
import com.telbetra.db.DbDialectMSSQL;
import com.telbetra.db.DbDialectPostgreSQL;
import com.telbetra.db.DbHandle;
import com.telbetra.erpnext.ErpNext_Vars;
import com.telbetra.erpnext.Erp_Database;
import com.telbetra.erpnext.FSQL;
import com.telbetra.web.AgmCmd;
import com.telbetra.web.AgmUserInfo;

import java.io.File;
import java.io.IOException;
import java.sql.PreparedStatement;
import java.sql.ResultSet;
import java.sql.SQLException;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;

import javax.servlet.ServletException;
import javax.servlet.http.HttpServletRequest;
import javax.servlet.http.HttpServletResponse;

import org.apache.commons.io.FileUtils;

public class Py_Frappe_Core extends AgmCmd {

	/**
	 * Both templates are read in one try, so if the first read fails the second is never attempted
	 * and both fields stay null.
	 */
	private Py_Frappe_Core() {
		try {
			this.all_roles_get_sql = FileUtils.readFileToString(new File(ErpNext_Vars.FILESTORE_SQL + "core/all-roles-get.sql"), "UTF-8");
			this.desktop_icon_show_hide_sql = FileUtils.readFileToString(new File(ErpNext_Vars.FILESTORE_SQL + "core/desktop-icon-show-hide.sql"), "UTF-8");
		} catch (IOException e) {
			e.printStackTrace();
		}
	}

	@Override
	public boolean doGet(AgmUserInfo login, String cmd, HttpServletRequest request, HttpServletResponse response) throws ServletException, IOException {
		String json;
		if ("frappe.core.doctype.file.file.get_breadcrumbs".equals(cmd)) {
			System.out.println("--- cmd => " + cmd);
			json = "{}";
			return sendResponseJson(response, json);
		} else if ("frappe.core.page.modules_setup.modules_setup.get_module_icons_html".equals(cmd)) {
			System.out.println("--- cmd => " + cmd);
			return doGetModule(login, request, response);
		} else if ("frappe.core.page.modules_setup.modules_setup.update".equals(cmd)) {
			System.out.println("--- cmd => " + cmd);
			return doUpdateModule(login, request, response);
		}
		return false;
	}

	@Override
	public boolean doPost(AgmUserInfo userInfo, String cmd, HttpServletRequest request, HttpServletResponse response) throws ServletException, IOException {
		String json;
		if ("frappe.core.doctype.user.user.get_all_roles".equals(cmd)) {
			System.out.println("--- cmd => " + cmd);
			// The handle is taken before the try so the finally block can always release it,
			// including after a SQLException.
			DbHandle handle = Erp_Database.Instance.acquireDb(null);
			List<String> listAns = new ArrayList<>();
			try {
				// String.replace substitutes every ${USER-SCHEMA} occurrence with the caller's
				// schema, and the template's single parameter is then bound to the user id.
				String SQL = all_roles_get_sql.replace("${USER-SCHEMA}", userInfo.getSchemaName());
				System.out.println("--- sql => " + SQL);
				PreparedStatement stmt = handle.getConnection().prepareStatement(SQL);
				stmt.setObject(1, userInfo.getUserId());
				boolean hasResult = stmt.execute();
				if (hasResult) {
					ResultSet rs = stmt.getResultSet();
					while (rs.next()) {
						listAns.add(rs.getString(1));
					}
					rs.close();
				}
				stmt.close();
			} catch (SQLException se) {
				se.printStackTrace();
			} finally {
				Erp_Database.Instance.releaseDb(handle);
			}
			Map map = new LinkedHashMap();
			// The reply has the shape {"message": ["roleA", "roleB"]}.
			map.put("message", listAns);
			json = Global_Vars.gson.toJson(map);
			return sendResponseJson(response, json);
		} else if ("frappe.core.doctype.user.user.get_timezones".equals(cmd)) {
			// The timezone file is read on every call and sent as it is, without parsing.
			json = FileUtils.readFileToString(new File(ErpNext_Vars.BOOT_DIR + "/timezones.json"), "UTF-8");
			return sendResponseJson(response, json);
		} else if ("frappe.core.page.modules_setup.modules_setup.get_module_icons_html".equals(cmd)) {
			System.out.println("--- cmd => " + cmd);
			return doGetModule(userInfo, request, response);
		} else if ("frappe.core.page.modules_setup.modules_setup.update".equals(cmd)) {
			System.out.println("--- cmd => " + cmd);
			return doUpdateModule(userInfo, request, response);
		} else if ("frappe.core.doctype.user.user.reset_password".equals(cmd)) {
			System.out.println("--- cmd => " + cmd);
			return doResetPassword(userInfo, request, response);
		} else if ("frappe.core.doctype.user.user.has_email_account".equals(cmd)) {
			System.out.println("--- cmd => " + cmd);
			return doHasEmailAccount(userInfo, request, response);
		} else if ("frappe.core.page.desktop.desktop.get_help_messages".equals(cmd)) {
			json = "{}";
			return sendResponseJson(response, json);
		}
		return false;
	}

	// ---- frappe.core.page.modules_setup.modules_setup.get_module_icons_html
	private boolean doGetModule(AgmUserInfo login, HttpServletRequest request, HttpServletResponse response) throws ServletException, IOException {
		String json;
		String user = request.getParameter("user");
		StringBuffer sb = new StringBuffer();
		sb.append("<div class=\"padding modules-setup-icons\">");
		DbHandle handle = Erp_Database.Instance.acquireDb(null);
		try {
			PreparedStatement stmt = handle.getConnection().prepareStatement(desktop_icon_show_hide_sql);
			stmt.setObject(1, user);
			boolean hasResult = stmt.execute();
			if (hasResult) {
				ResultSet rs = stmt.getResultSet();
				while (rs.next()) {
					String label = rs.getString("label");
					String module_name = rs.getString("module_name");
					// JDBC getInt returns 0 for SQL NULL, so an icon with no hidden value is
					// rendered as ticked.
					Integer hidden = rs.getInt("hidden");
					sb.append("<div>");
					sb.append("<div class=\"checkbox\">");
					sb.append("<label><input type=\"checkbox\" data-module=\"" + module_name + "\" class=\"module-select\"");
					if (hidden == 0) {
						sb.append(" checked");
					}
					sb.append(">" + label + "</label>");
					sb.append("</div>");
					sb.append("</div>");
				}
				rs.close();
			}
			stmt.close();
		} catch (SQLException se) {
		} finally {
			Erp_Database.Instance.releaseDb(handle);
		}
		sb.append("</div>");
		Map rsp = new HashMap();
		// The HTML is wrapped as {"message": html}; if the query fails, only the empty outer div
		// is sent.
		rsp.put("message", sb.toString());
		json = Global_Vars.gson.toJson(rsp);
		return sendResponseJson(response, json);
	}

	// ---- frappe.core.page.modules_setup.modules_setup.update
	private boolean doUpdateModule(AgmUserInfo login, HttpServletRequest request, HttpServletResponse response) throws ServletException, IOException {
		String json;
		String user = request.getParameter("user");
		String s_hidden_list = request.getParameter("hidden_list");
		// Gson parses into a generic object, so a JSON array of strings arrives as a list of
		// strings.
		List<String> hidden_list = (List<String>) Global_Vars.gson.fromJson(s_hidden_list, Object.class);
		StringBuffer sb = new StringBuffer();
		sb.append("update \"ERP_Desktop_Icon\" set hidden=case when b.label in (");
		boolean addComma = false;
		for (String hidden : hidden_list) {
			if (addComma) {
				sb.append(",");
			} else {
				addComma = true;
			}
			// Doubling single quotes keeps each label inside its own SQL string literal.
			sb.append("'" + hidden.replace("'", "''") + "'");
		}
		if (!addComma) {
			sb.append("null");	// nothing hidden: every icon is shown
		}
		sb.append(") then 1 else 0 end");
		sb.append(" from \"ERP_Desktop_Icon\" a");
		sb.append(" inner join \"ERP_Std_Desktop_Icon\"");
		// On MSSQL the joined standard icon table gets a nolock hint.
		if (FSQL.Instance.getDialect() == DbDialectMSSQL.Instance) {
			sb.append(" (nolock)");
		}
		sb.append(" b on a.\"Std_SR_KEY\"=b.\"SR_KEY\"");
		sb.append(" where a.owner=?");
		// On PostgreSQL the UPDATE target and alias a are separate references to the same table,
		// so this condition ties each updated row to its own joined row.
		if (FSQL.Instance.getDialect() == DbDialectPostgreSQL.Instance) {
			sb.append(" and \"ERP_Desktop_Icon\".\"SR_KEY\"=a.\"SR_KEY\"");
		}
		String sql = sb.toString();
		DbHandle handle = Erp_Database.Instance.acquireDb(null);
		try {
			PreparedStatement stmt = handle.getConnection().prepareStatement(sql);
			stmt.setObject(1, user);
			boolean hasResult = stmt.execute();
			if (hasResult) {
				ResultSet rs = stmt.getResultSet();
				while (rs.next()) {
				}
				rs.close();
			}
			stmt.close();
		} catch (SQLException se) {
			// Here a SQL failure is raised as IOException, not ignored.
			throw new IOException(se);
		} finally {
			Erp_Database.Instance.releaseDb(handle);
		}
		Map map = new LinkedHashMap();
		map.put("message", "Updated");
		map.put("alert", 1);
		map.put("indicator", "green");
		map.put("title", "Success");
		// frappe-style _server_messages holds a JSON string of a JSON array of JSON-encoded
		// message objects, so the message map is encoded three times in total.
		List<String> list = new ArrayList<String>();
		list.add(Global_Vars.gson.toJson(map));
		Map rsp = new HashMap();
		rsp.put("_server_messages", Global_Vars.gson.toJson(list));
		json = Global_Vars.gson.toJson(rsp);
		return sendResponseJson(response, json);
	}

	/**
	 * Always answers {"message":"not allowed"} and touches no data.
	 */
	private boolean doResetPassword(AgmUserInfo login, HttpServletRequest request, HttpServletResponse response) throws ServletException, IOException {
		String json;
		Map<String, Object> ans = new LinkedHashMap<String, Object>();
		ans.put("message", "not allowed");
		json = Global_Vars.gson.toJson(ans);
		return sendResponseJson(response, json);
	}

	/**
	 * Always answers an empty JSON object.
	 */
	private boolean doHasEmailAccount(AgmUserInfo login, HttpServletRequest request, HttpServletResponse response) throws ServletException, IOException {
		String json;
		Map<String, Object> ans = new LinkedHashMap<String, Object>();
		json = Global_Vars.gson.toJson(ans);
		return sendResponseJson(response, json);
	}

	/**
	 * Creating this singleton during class initialisation runs the constructor, so the SQL files
	 * are read when the class loads.
	 */
	public static Py_Frappe_Core Instance = new Py_Frappe_Core();

	/**
	 * Text of the roles query, or null if it could not be read.
	 */
	String all_roles_get_sql;

	/**
	 * Text of the desktop icon query, or null if it could not be read.
	 */
	String desktop_icon_show_hide_sql;
}
