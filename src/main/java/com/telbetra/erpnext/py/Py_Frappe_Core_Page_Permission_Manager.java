/*
 * Runs the permission manager's commands, with GET and POST handled the same way by one
 * dispatcher. The dispatcher reads request parameters, calls one *_AsJson method per command and
 * wraps any SQLException in IOException. Three SQL templates are read once into the singleton.
 * Read commands list doctypes and roles, or permission rows with their linked doctypes, and the
 * SQL differs by dialect. MSSQL binds doctype and role as parameters, while PostgreSQL inlines
 * them as quoted literals, runs the template to fill temp tables and then selects from those.
 * Write commands change one permission column, delete a permission row, or run the reset template
 * for a doctype, and each answers "{}".
 */
package com.telbetra.erpnext.py;

import com.telbetra.core.Global_Vars;
import com.telbetra.db.DbDialectMSSQL;
import com.telbetra.db.DbDialectPostgreSQL;
import com.telbetra.db.DbHandle;
import com.telbetra.erpnext.ErpNext_Doctypes;
import com.telbetra.erpnext.ErpNext_Vars;
import com.telbetra.erpnext.Erp_Database;
import com.telbetra.erpnext.FSQL;
import com.telbetra.web.AgmCmd;
import com.telbetra.web.AgmUserInfo;

import java.io.File;
import java.io.IOException;
import java.sql.PreparedStatement;
import java.sql.ResultSet;
import java.sql.ResultSetMetaData;
import java.sql.SQLException;
import java.util.ArrayList;
import java.util.Collections;
import java.util.Date;
import java.util.HashMap;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;

import javax.servlet.ServletException;
import javax.servlet.http.HttpServletRequest;
import javax.servlet.http.HttpServletResponse;

import org.apache.commons.io.FileUtils;

public class Py_Frappe_Core_Page_Permission_Manager extends AgmCmd {

	/**
	 * The reads share one try, so a failed read leaves that field and every later field null.
	 */
	private Py_Frappe_Core_Page_Permission_Manager() {
		try {
			this.perms_get_sql = FileUtils.readFileToString(new File(ErpNext_Vars.FILESTORE_SQL + "core/perms-get.sql"), "UTF-8");
			this.std_perms_get_sql = FileUtils.readFileToString(new File(ErpNext_Vars.FILESTORE_SQL + "core/std-perms-get.sql"), "UTF-8");
			this.perms_reset_sql = FileUtils.readFileToString(new File(ErpNext_Vars.FILESTORE_SQL + "core/perms-reset.sql"), "UTF-8");
		} catch (IOException e) {
			e.printStackTrace();
		}
	}

	@Override
	public boolean doGet(AgmUserInfo userInfo, String cmd, HttpServletRequest request, HttpServletResponse response) throws ServletException, IOException {
		return doGetOrPost(userInfo, cmd, request, response);
	}

	@Override
	public boolean doPost(AgmUserInfo userInfo, String cmd, HttpServletRequest request, HttpServletResponse response) throws ServletException, IOException {
		return doGetOrPost(userInfo, cmd, request, response);
	}

	/**
	 * Returns false for any command not listed, leaving the request unhandled.
	 */
	private boolean doGetOrPost(AgmUserInfo userInfo, String cmd, HttpServletRequest request, HttpServletResponse response) throws ServletException, IOException {
		String json;
		if ("frappe.core.page.permission_manager.permission_manager.get_roles_and_doctypes".equals(cmd)) {
			System.out.println("--- cmd => " + cmd);
			json = null;
			try {
				json = getDoctypesAndRoles_AsJson(userInfo);
			} catch (SQLException se) {
				throw new IOException(se);
			}
			return sendResponseJson(response, json);
		} else if ("frappe.core.page.permission_manager.permission_manager.get_permissions".equals(cmd)) {
			System.out.println("--- cmd => " + cmd);
			String doctype = request.getParameter("doctype");
			String role = request.getParameter("role");
			// Empty doctype or role parameters become null, so they reach the query as SQL NULL
			// (or the literal null on PostgreSQL) instead of as an empty string.
			if (doctype != null && doctype.length() == 0) {
				doctype = null;
			}
			if (role != null && role.length() == 0) {
				role = null;
			}
			json = null;
			try {
				json = getPerms_AsJson(userInfo, doctype, role);
			} catch (SQLException se) {
				throw new IOException(se);
			}
			return sendResponseJson(response, json);
		} else if ("frappe.core.page.permission_manager.permission_manager.update".equals(cmd)) {
			System.out.println("--- cmd => " + cmd);
			String name = request.getParameter("name");
			String doctype = request.getParameter("doctype");
			String ptype = request.getParameter("ptype");
			String value = request.getParameter("value");
			json = null;
			try {
				json = doUpdatePerm_AsJson(userInfo, name, doctype, ptype, value);
			} catch (SQLException se) {
				throw new IOException(se);
			}
			return sendResponseJson(response, json);
		} else if ("frappe.core.page.permission_manager.permission_manager.remove".equals(cmd)) {
			System.out.println("--- cmd => " + cmd);
			String name = request.getParameter("name");
			String doctype = request.getParameter("doctype");
			json = null;
			try {
				json = doRemovePerm_AsJson(userInfo, name, doctype);
			} catch (SQLException se) {
				throw new IOException(se);
			}
			return sendResponseJson(response, json);
		} else if ("frappe.core.page.permission_manager.permission_manager.get_standard_permissions".equals(cmd)) {
			System.out.println("--- cmd => " + cmd);
			String doctype = request.getParameter("doctype");
			String role = request.getParameter("role");
			if (doctype != null && doctype.length() == 0) {
				doctype = null;
			}
			if (role != null && role.length() == 0) {
				role = null;
			}
			json = null;
			try {
				json = getStdPerms_AsJson(userInfo, doctype, role);
			} catch (SQLException se) {
				throw new IOException(se);
			}
			return sendResponseJson(response, json);
		} else if ("frappe.core.page.permission_manager.permission_manager.reset".equals(cmd)) {
			System.out.println("--- cmd => " + cmd);
			String doctype = request.getParameter("doctype");
			json = null;
			try {
				// Only the doctype is passed to the reset; the caller's schema is not used.
				json = doResetPerm_AsJson(doctype);
			} catch (SQLException se) {
				throw new IOException(se);
			}
			return sendResponseJson(response, json);
		}
		return false;
	}

	// ==== frappe.core.page.permission_manager.permission_manager.get_roles_and_doctypes
	protected String getDoctypesAndRoles_AsJson(AgmUserInfo userInfo) throws IOException, SQLException {
		String json;
		Map map = new LinkedHashMap();
		Map message = new LinkedHashMap();
		map.put("message", message);
		List doctypes = new ArrayList();
		message.put("doctypes", doctypes);
		for (String name : ErpNext_Doctypes.Instance.doctypes.keySet()) {
			doctypes.add(name);
		}
		// Sorting makes the doctype list alphabetical whatever the order of the map's keys.
		Collections.sort(doctypes);
		List roles = new ArrayList();
		message.put("roles", roles);
		String sql;
		// The two branches differ only by the MSSQL nolock hint.
		if (FSQL.Instance.getDialect() == DbDialectMSSQL.Instance) {
			sql = "select name from \"" + userInfo.getSchemaName() + "\".\"tabRole\" (nolock)" + " where disabled=0" + " order by 1";
		} else {
			sql = "select name from \"" + userInfo.getSchemaName() + "\".\"tabRole\"" + " where disabled=0" + " order by 1";
		}
		json = null;
		DbHandle handle = Erp_Database.Instance.acquireDb(null);
		try {
			PreparedStatement stmt = handle.getConnection().prepareStatement(sql);
			boolean hasResult = stmt.execute();
			if (hasResult) {
				ResultSet rs = stmt.getResultSet();
				while (rs.next()) {
					String role_name = rs.getString(1);
					roles.add(role_name);
				}
				rs.close();
			}
			stmt.close();
			Map __messages = new LinkedHashMap();
			map.put("__message", __messages);
			json = Global_Vars.gson.toJson(map);
		} finally {
			Erp_Database.Instance.releaseDb(handle);
		}
		return json;
	}

	// ==== frappe.core.page.permission_manager.permission_manager.get_permissions
	protected String getPerms_AsJson(AgmUserInfo userInfo, String doctype, String role) throws IOException, SQLException {
		return getPerms_AsJson__(userInfo, perms_get_sql, doctype, role, false);
	}

	// ==== frappe.core.page.permission_manager.permission_manager.get_standard_permissions
	protected String getStdPerms_AsJson(AgmUserInfo userInfo, String doctype, String role) throws IOException, SQLException {
		return getPerms_AsJson__(userInfo, std_perms_get_sql, doctype, role, true);
	}

	/**
	 * Shared by the permissions and standard permissions commands, where isStd is true for the
	 * standard template and means no linked doctype result is read. Produces
	 * {"message":[row,...]}, with each row keyed by column name, and adds a linked_doctypes list
	 * to a row when the second result set names it.
	 */
	protected String getPerms_AsJson__(AgmUserInfo userInfo, String sql, String doctype, String role, boolean isStd) throws IOException, SQLException {
		String json;
		// PostgreSQL templates take inlined literals with quotes doubled. For example, doctype
		// Sales Order with no role gives ${doctype} = 'Sales Order' and ${role} = null.
		if (FSQL.Instance.getDialect() == DbDialectPostgreSQL.Instance) {
			if (doctype == null) {
				sql = sql.replace("${doctype}", "null");
			} else {
				sql = sql.replace("${doctype}", "'" + doctype.replace("'", "''") + "'");
			}
			if (role == null) {
				sql = sql.replace("${role}", "null");
			} else {
				sql = sql.replace("${role}", "'" + role.replace("'", "''") + "'");
			}
		}
		Map map = new LinkedHashMap();
		List message = new ArrayList();
		map.put("message", message);
		json = null;
		DbHandle handle = Erp_Database.Instance.acquireDb(null);
		try {
			String SQL = sql.replace("${USER-SCHEMA}", userInfo.getSchemaName());
			PreparedStatement stmt = handle.getConnection().prepareStatement(SQL);
			// The MSSQL template takes two parameters, doctype first and role second, and returns
			// its result sets directly.
			if (FSQL.Instance.getDialect() == DbDialectMSSQL.Instance) {
				stmt.setObject(1, doctype);
				stmt.setObject(2, role);
			} else {
				// ---- Postgres - temp table
				stmt.execute();
				stmt.close();
				handle.addTempTable("perms_main");
				sql = "select * from perms_main;";
				if (!isStd) {
					handle.addTempTable("perms_link");
					sql += ("select * from perms_link;");
				}
				stmt = handle.getConnection().prepareStatement(sql);
			}
			boolean hasResult = stmt.execute();
			if (hasResult) {
				ResultSet rs = stmt.getResultSet();
				// Column names from the metadata become the JSON keys, in column order.
				List<String> keys = new ArrayList<String>();
				ResultSetMetaData rs_info = rs.getMetaData();
				for (int i = 1; i <= rs_info.getColumnCount(); i++) {
					String key = rs_info.getColumnName(i);
					keys.add(key);
				}
				Map<String, Map> index = new HashMap<String, Map>();
				while (rs.next()) {
					Map row = new LinkedHashMap();
					String name = null;
					int idx = 1;
					for (String key : keys) {
						Object obj = rs.getObject(idx++);
						if ("name".equals(key)) {
							name = (String) obj;
						}
						// Any java.util.Date value, including SQL dates and timestamps, is turned
						// into a string with sdf_timestamp.
						if (obj instanceof Date) {
							obj = Global_Vars.sdf_timestamp.format(obj);
						}
						row.put(key, obj);
					}
					message.add(row);
					// Rows are indexed by their name column, and a later row with the same name
					// replaces the earlier one in the index, so linked doctypes attach to the last
					// such row.
					index.put(name, row);
				}
				rs.close();
				// ---- fetch linked_doctypes
				boolean moreResults = stmt.getMoreResults();
				if (moreResults) {
					rs = stmt.getResultSet();
					while (rs.next()) {
						String name = rs.getString(1);
						String linked_doctype = rs.getString(2);
						Map row = index.get(name);
						if (row != null) {
							List linked_doctypes = (List) row.get("linked_doctypes");
							if (linked_doctypes == null) {
								linked_doctypes = new ArrayList();
								row.put("linked_doctypes", linked_doctypes);
							}
							linked_doctypes.add(linked_doctype);
						}
					}
					rs.close();
				}
			}
			stmt.close();
			json = Global_Vars.gson.toJson(map);
		} finally {
			Erp_Database.Instance.releaseDb(handle);
		}
		return json;
	}

	// ==== frappe.core.page.permission_manager.permission_manager.update
	protected String doUpdatePerm_AsJson(AgmUserInfo userInfo, String name, String doctype, String ptype, String value) throws IOException, SQLException {
		String json;
		String field = null;
		if ("apply_user_permissions".equals(ptype)) {
			field = ptype;
		} else if ("user_permission_doctypes".equals(ptype)) {
			field = ptype;
		} else {
			field = "can_" + ptype;
		}
		// the column name is concatenated into the statement, so only plain identifiers are accepted
		if (!field.matches("[A-Za-z0-9_]+")) {
			throw new SQLException("invalid ptype: " + ptype);
		}
		// value, doctype and name are bound as parameters, while the schema and the checked column
		// name are written into the text.
		String sql = "update \"" + userInfo.getSchemaName() + "\".\"ERP_Role_Perms\" set " + field + "=? where doctype=? and name=?";
		json = null;
		DbHandle handle = Erp_Database.Instance.acquireDb(null);
		try {
			PreparedStatement stmt = handle.getConnection().prepareStatement(sql);
			stmt.setObject(1, value);
			stmt.setObject(2, doctype);
			stmt.setObject(3, name);
			boolean hasResult = stmt.execute();
			if (hasResult) {
				ResultSet rs = stmt.getResultSet();
				while (rs.next()) {
				}
				rs.close();
			}
			stmt.close();
			// Answers "{}" whether or not any row was updated.
			json = "{}";
		} finally {
			Erp_Database.Instance.releaseDb(handle);
		}
		return json;
	}

	// ==== frappe.core.page.permission_manager.permission_manager.remove
	protected String doRemovePerm_AsJson(AgmUserInfo userInfo, String name, String doctype) throws IOException, SQLException {
		String json;
		String sql = "delete from \"" + userInfo.getSchemaName() + "\".\"ERP_Role_Perms\" where doctype=? and name=?";
		json = null;
		DbHandle handle = Erp_Database.Instance.acquireDb(null);
		try {
			PreparedStatement stmt = handle.getConnection().prepareStatement(sql);
			stmt.setObject(1, doctype);
			stmt.setObject(2, name);
			boolean hasResult = stmt.execute();
			if (hasResult) {
				ResultSet rs = stmt.getResultSet();
				while (rs.next()) {
				}
				rs.close();
			}
			stmt.close();
			json = "{}";
		} finally {
			Erp_Database.Instance.releaseDb(handle);
		}
		return json;
	}

	// ==== frappe.core.page.permission_manager.permission_manager.reset
	protected String doResetPerm_AsJson(String doctype) throws IOException, SQLException {
		String json;
		String sql = perms_reset_sql;
		if (FSQL.Instance.getDialect() == DbDialectPostgreSQL.Instance) {
			// String.valueOf turns a null doctype into the quoted text 'null', not SQL NULL.
			sql = sql.replace("${doctype}", "'" + String.valueOf(doctype).replace("'", "''") + "'");
		}
		json = null;
		DbHandle handle = Erp_Database.Instance.acquireDb(null);
		try {
			PreparedStatement stmt = handle.getConnection().prepareStatement(sql);
			// The MSSQL template has one parameter, the doctype.
			if (FSQL.Instance.getDialect() == DbDialectMSSQL.Instance) {
				stmt.setObject(1, doctype);
			}
			boolean hasResult = stmt.execute();
			if (hasResult) {
				ResultSet rs = stmt.getResultSet();
				while (rs.next()) {
				}
				rs.close();
			}
			stmt.close();
			json = "{}";
		} finally {
			Erp_Database.Instance.releaseDb(handle);
		}
		return json;
	}

	/**
	 * The singleton is built during class initialisation, which reads the three templates.
	 */
	public static Py_Frappe_Core_Page_Permission_Manager Instance = new Py_Frappe_Core_Page_Permission_Manager();

	/**
	 * Text of the permissions query, or null if it could not be read.
	 */
	String perms_get_sql;

	/**
	 * Text of the standard permissions query, or null if it could not be read.
	 */
	String std_perms_get_sql;

	/**
	 * Text of the reset statement, or null if it could not be read.
	 */
	String perms_reset_sql;

}
