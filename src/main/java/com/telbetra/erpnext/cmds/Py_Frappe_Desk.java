/*
 * Serves the Frappe desk commands that a client sends by method name, returning JSON for each.
 * doGet and doPost compare the command string against fixed names and hand the request to an XTask
 * service, a local database query or a fixed reply. The SQL for activities and desktop icons is
 * loaded from files once, when the single Instance is built. Link-search SQL is built from doctype
 * metadata and cached per schema and doctype. Each database helper takes a handle from
 * Erp_Database and returns it in a finally block.
 */
package com.telbetra.erpnext.cmds;

import com.telbetra.core.Global_Vars;
import com.telbetra.db.DbDialectMSSQL;
import com.telbetra.db.DbDialectPostgreSQL;
import com.telbetra.db.DbHandle;
import com.telbetra.erpnext.ERP_Utils;
import com.telbetra.erpnext.ErpNext_Vars;
import com.telbetra.erpnext.Erp_Database;
import com.telbetra.erpnext.FSQL;
import com.telbetra.erpnext.objects.AgmDocField;
import com.telbetra.erpnext.objects.AgmDocType;
import com.telbetra.erpnext.services.XTask_Delete;
import com.telbetra.erpnext.services.XTask_GetDoc;
import com.telbetra.erpnext.services.XTask_GetOpenCount;
import com.telbetra.erpnext.services.XTask_GetReportView;
import com.telbetra.erpnext.services.XTask_Insert;
import com.telbetra.erpnext.services.XTask_SaveDocs;
import com.telbetra.erpnext.utils.Erp_DocType_Utils;
import com.telbetra.web.AgmCmd;
import com.telbetra.web.AgmUserInfo;

import java.io.File;
import java.io.FileNotFoundException;
import java.io.IOException;
import java.sql.PreparedStatement;
import java.sql.ResultSet;
import java.sql.ResultSetMetaData;
import java.sql.SQLException;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.Date;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;
import java.util.UUID;
import java.util.concurrent.ConcurrentHashMap;

import javax.servlet.ServletException;
import javax.servlet.http.HttpServletRequest;
import javax.servlet.http.HttpServletResponse;

import org.apache.commons.io.FileUtils;

public class Py_Frappe_Desk extends AgmCmd {

	/**
	 * Caches unfiltered link-search SQL, keyed as schema + "." + doctype name, so two schemas with
	 * the same doctype get separate entries; a concurrent map because the one shared Instance
	 * holds it.
	 */
	Map<String, String> search_link_sql = new ConcurrentHashMap<>();
	String activities_get_heatmap_data_sql;
	String activities_get_sql;
	String desktop_icon_add_sql;

	/**
	 * Private so that only Instance is built; if a file cannot be read the stack trace is printed
	 * and that SQL field, plus any loaded after it, stays null.
	 */
	private Py_Frappe_Desk() {
		try {
			activities_get_sql = FileUtils.readFileToString(new File(ErpNext_Vars.FILESTORE_SQL + "core/activities-get.sql"), "UTF-8");
			activities_get_heatmap_data_sql = FileUtils.readFileToString(new File(ErpNext_Vars.FILESTORE_SQL + "core/activities-get-heatmap-data.sql"), "UTF-8");
			desktop_icon_add_sql = FileUtils.readFileToString(new File(ErpNext_Vars.FILESTORE_SQL + "core/desktop-icon-add.sql"), "UTF-8");
		} catch (IOException e) {
			e.printStackTrace();
		}
	}

	/**
	 * Returns false when cmd matches none of the names below; every matched branch writes a
	 * response and returns true.
	 */
	@Override
	public boolean doGet(AgmUserInfo login, String cmd, HttpServletRequest request, HttpServletResponse response) throws ServletException, IOException {

		String DIR = ErpNext_Vars.DOCTYPES_DIR;

		String json;

		if ("frappe.desk.reportview.get".equals(cmd)) {
			json = XTask_GetReportView.Instance.get(login, request);
			return sendResponseJson(response, json);
		}

		if ("frappe.desk.reportview.delete_items".equals(cmd)) {
			System.out.println("--- cmd => " + cmd);

			String doctypeName = request.getParameter("doctype");
			String items = request.getParameter("items");
			// items is a JSON array of document names; each entry is deleted in list order.
			List<String> list = (List) Global_Vars.gson.fromJson(items, Object.class);

			try {
				for (String entry : list) {
					XTask_Delete.Instance.doPost_throwException(login, doctypeName, entry);
				}
			} catch (SQLException e) {
				// Deletion stops at the first entry that fails, and the SQLException leaves as an
				// IOException.
				throw new IOException(e);
			}
			json = "{}";

			response.setContentType("application/json");
			response.setCharacterEncoding("UTF-8");
			response.setStatus(HttpServletResponse.SC_OK);

			byte[] bytes = json.getBytes("UTF8");
			response.getOutputStream().write(bytes, 0, bytes.length);

			return true;
		}

		if ("frappe.desk.form.load.getdoctype".equals(cmd)) {
			System.out.println("--- cmd => " + cmd);

			String doctype = request.getParameter("doctype");

			// resolveInside rejects a doctype value whose resolved path escapes DIR, so the
			// parameter cannot reach files outside the doctypes folder.
			json = FileUtils.readFileToString(resolveInside(DIR, doctype + "/" + "getdoctype.json"), "UTF-8");

			return sendResponseJson(response, json);
		}

		if ("frappe.desk.form.load.getdoc".equals(cmd)) {
			json = XTask_GetDoc.Instance.doGet(login, request);

			return sendResponseJson(response, json);
		}

		if ("frappe.desk.doctype.event.event.get_events".equals(cmd)) {
			System.out.println("--- cmd => " + cmd);
			// Always answers with an empty JSON object; no events are looked up.
			json = "{}";
			return sendResponseJson(response, json);
		}

		if ("frappe.desk.doctype.desktop_icon.desktop_icon.add_user_icon".equals(cmd)) {
			System.out.println("--- cmd => " + cmd);
			String _doctype = request.getParameter("_doctype");
			String link = request.getParameter("link");
			String label = request.getParameter("label");
			String type = request.getParameter("type");

			// message is the "name" column returned by the insert SQL, or null if nothing came
			// back.
			String message = doDesktopIconAdd(login, _doctype, label, type, link);

			Map rsp = new LinkedHashMap();
			rsp.put("message", message);

			json = Global_Vars.gson.toJson(rsp);
			return sendResponseJson(response, json);
		}

		if ("frappe.desk.form.save.savedocs".equals(cmd)) {
			System.out.println("--- cmd => " + cmd);

			json = XTask_SaveDocs.Instance.doPost(login, request);

			response.setContentType("application/json");
			response.setCharacterEncoding("UTF-8");
			response.setStatus(HttpServletResponse.SC_OK);

			byte[] bytes = json.getBytes("UTF8");
			response.getOutputStream().write(bytes, 0, bytes.length);

			return true;
		}

		if ("frappe.desk.search.search_link".equals(cmd)) {
			System.out.println("--- cmd => " + cmd);

			String txt = request.getParameter("txt");
			String doctypeName = request.getParameter("doctype");
			String s_filters = request.getParameter("filters");
			// filters stays null when the parameter is absent, which sends doSearchLink down its
			// cached-SQL path.
			Map filters = null;
			if (s_filters != null) {
				filters = (Map) Global_Vars.gson.fromJson(s_filters, Object.class);
			}

			json = null;
			try {
				Map map = new LinkedHashMap();
				doSearchLink(login, txt, doctypeName, filters, map);
				json = Global_Vars.gson.toJson(map);
			} catch (SQLException e) {
				e.printStackTrace();
			}

			return sendResponseJson(response, json);
		}

		if ("frappe.desk.page.activity.activity.get_heatmap_data".equals(cmd)) {
			System.out.println("--- cmd => " + cmd);

			json = null;
			Map message = new LinkedHashMap();

			try {
				doActivityGetHeatmapData(message);
				Map rsp = new LinkedHashMap();
				rsp.put("message", message);

				json = Global_Vars.gson.toJson(rsp);
			} catch (SQLException e) {
				e.printStackTrace();
			}

			return sendResponseJson(response, json);
		}

		if ("frappe.desk.page.activity.activity.get_feed".equals(cmd)) {
			System.out.println("--- cmd => " + cmd);

			// Both limits are passed on as strings, unparsed, and bound as string parameters of
			// the feed SQL.
			String limit_start = request.getParameter("limit_start");
			String limit_page_length = request.getParameter("limit_page_length");

			json = null;
			try {
				List<Map> rows = new ArrayList<>();
				doActivityGetFeed(limit_start, limit_page_length, rows);

				Map map = new LinkedHashMap();
				map.put("message", rows);
				json = Global_Vars.gson.toJson(map);
			} catch (SQLException e) {
				e.printStackTrace();
			}

			return sendResponseJson(response, json);
		}

		if ("frappe.desk.page.chat.chat.get_active_users".equals(cmd)) {
			// A fixed list of three users is returned; nothing is read from sessions or the
			// database.
			List<Map> users = new ArrayList<>();
			Map user;

			user = new LinkedHashMap();
			user.put("name", "chat.user@mail.example");
			user.put("has_session", 0);
			users.add(user);

			user = new LinkedHashMap();
			user.put("name", "Administrator");
			user.put("has_session", 100);
			users.add(user);

			user = new LinkedHashMap();
			user.put("name", "Boot");
			user.put("has_session", 100);
			users.add(user);

			Map map = new LinkedHashMap();
			map.put("message", users);
			json = Global_Vars.gson.toJson(map);

			return sendResponseJson(response, json);
		}

		if ("frappe.desk.page.chat.chat.post".equals(cmd)) {
			String txt = request.getParameter("txt");
			// A random UUID becomes the new Communication's name; the same value is put under
			// "name" twice below.
			String name = UUID.randomUUID().toString();

			Date now = new Date();

			Map map = new LinkedHashMap();
			map.put("docstatus", 0);
			map.put("status", "Linked");
			map.put("name", name);
			// The current user fills user, sender, owner and reference fields alike, so the chat
			// message is recorded against the sender's own User record.
			map.put("user", login.getErpName());
			map.put("comment_type", "");
			map.put("sender", login.getErpName());
			map.put("sender_full_name", login.getFullName());
			map.put("owner", login.getErpName());
			map.put("reference_owner", login.getErpName());
			map.put("reference_doctype", "User");
			map.put("reference_name", login.getErpName());
			map.put("subject", txt);
			map.put("content", txt);
			map.put("communication_medium", "");
			map.put("communication_type", "Chat");
			map.put("communication_date", Global_Vars.sdf_date.format(now));
			map.put("delivery_status", "");
			map.put("sent_or_received", "Sent");
			map.put("unread_notification_sent", 0);
			map.put("seen", 0);
			map.put("doctype", "Communication");
			map.put("name", name);

			json = null;
			try {
				json = XTask_Insert.Instance.doPost_throwException(login, map, true);
			} catch (SQLException e) {
				e.printStackTrace();
			}

			return sendResponseJson(response, json);
		}

		if ("frappe.desk.notifications.get_open_count".equals(cmd)) {
			json = XTask_GetOpenCount.Instance.doGet(login, request);
			return sendResponseJson(response, json);
		}

		return false;
	}

	/**
	 * Answers only the user-progress command; every other cmd returns false.
	 */
	@Override
	public boolean doPost(AgmUserInfo login, String cmd, HttpServletRequest request, HttpServletResponse response) throws ServletException, IOException {

		String json;

		if ("frappe.desk.user_progress.get_user_progress_slides".equals(cmd)) {

			Map ans = new LinkedHashMap();
			List message = new ArrayList();
			ans.put("message", message);

			message.add(getRec());

			json = Global_Vars.gson.toJson(ans);
			return sendResponseJson(response, json);
		}

		return false;
	}

	/**
	 * Both paths are made canonical, which resolves ".." parts and symbolic links, and the file
	 * must lie under the base directory. For example, base "docs/" with relative
	 * "../x/getdoctype.json" resolves outside "docs" and throws FileNotFoundException. An empty
	 * base is checked against the current directory.
	 */
	private static File resolveInside(String base, String relative) throws IOException {
		File baseDir = new File(base.isEmpty() ? "." : base).getCanonicalFile();
		File file = new File(base + relative).getCanonicalFile();
		if (!file.toPath().startsWith(baseDir.toPath())) {
			throw new FileNotFoundException(relative);
		}
		return file;
	}

	/**
	 * Builds one fixed progress slide with done set to 1; nothing in it comes from stored data.
	 */
	private Map getRec() {
		Map ans = new LinkedHashMap();
		ans.put("title", "Setup Company");
		ans.put("mask_as_done_method", "erpnext.setup.doctype.setup_progress.setup_progress.set_action_completed_state");
		ans.put("done_state_title", "You added Wind Power LLC");
		List<String> doneStateTitleRoute = new ArrayList<>();
		doneStateTitleRoute.add("Form");
		doneStateTitleRoute.add("Company");
		doneStateTitleRoute.add("Wind Power LLC");
		ans.put("done_state_title_route", doneStateTitleRoute);
		ans.put("help", "Setup your company and brand.");
		List helpLinks = new ArrayList();
		Map<String, Object> chartOfAccountsLink = new LinkedHashMap<String, Object>();
		List<String> urls = new ArrayList<String>();
		helpLinks.add(chartOfAccountsLink);
		urls.add("https://erpnext.org/docs/user/manual/en/accounts/chart-of-accounts");
		chartOfAccountsLink.put("url", urls);
		chartOfAccountsLink.put("label", "Chart of Accounts");
		Map<String, Object> openingBalancesLink = new LinkedHashMap<String, Object>();
		helpLinks.add(openingBalancesLink);
		openingBalancesLink.put("video_id", "U5wPIvEn-0c");
		openingBalancesLink.put("label", "Opening Balances");
		ans.put("help_links", helpLinks);
		ans.put("done", 1);
		ans.put("fields", new ArrayList<>());
		ans.put("action_name", "Add Company");
		return ans;
	}

	/**
	 * Binds five parameters in this order: user, doctype, label, type, link. If the statement
	 * yields a result set, the "name" of its last row is returned.
	 */
	public String doDesktopIconAdd(AgmUserInfo login, String doctypeName, String label, String type, String link) {
		String name = null;

		DbHandle handle = Erp_Database.Instance.acquireDb(null);

		try {
			PreparedStatement stmt = handle.getConnection().prepareStatement(desktop_icon_add_sql);
			int idx = 1;
			stmt.setString(idx++, login.getErpName());
			stmt.setString(idx++, doctypeName);
			stmt.setString(idx++, label);
			stmt.setString(idx++, type);
			stmt.setString(idx++, link);

			boolean hasResult = stmt.execute();
			if (hasResult) {
				ResultSet rs = stmt.getResultSet();
				while (rs.next()) {
					name = rs.getString("name");
				}
				rs.close();
			}

			stmt.close();
		} catch (SQLException ex) {
		} finally {
			Erp_Database.Instance.releaseDb(handle);
		}

		return name;
	}

	/**
	 * Joins each search field as a qualified, double-quoted column. For fields ["name", "title"]
	 * the result is T."name", T."title", where T is the table reference that getTableNameFormat
	 * gives for the user's schema.
	 */
	private String constructSearchLinkSql(AgmUserInfo userInfo, AgmDocType doctype, String[] search_fields) {
		StringBuffer sb = new StringBuffer();
		boolean addComma = false;
		for (String search_field : search_fields) {
			if (addComma) {
				sb.append(", ");
			} else {
				addComma = true;
			}
			sb.append(doctype.getTableNameFormat("\"${tn}\"", userInfo.getSchemaName()));
			sb.append(".\"");
			sb.append(search_field);
			sb.append("\"");
		}
		return sb.toString();
	}

	/**
	 * Fills json with "results": a list of value/description maps for rows whose first search
	 * field starts with txt.
	 */
	public void doSearchLink(AgmUserInfo userInfo, String txt, String doctypeName, Map<String, Object> filters, Map json) throws SQLException {
		AgmDocType doctype = ErpNext_Vars.getDocType(doctypeName, null);
		if (doctype == null) {
			// An unknown doctype raises AssertionError, which is not a SQLException, so doGet's
			// catch does not handle it.
			throw new AssertionError("Unknown DocType=" + doctypeName);
		}

		String sql = search_link_sql.get(userInfo.getSchemaName() + "." + doctypeName);
		// With filters the SQL depends on which filter keys are fields of the doctype, so it is
		// rebuilt on every call and never cached.
		if (filters != null) {

			System.out.println("--- " + Arrays.toString(doctype.getSearchFields()));

			String constructedSql = constructSearchLinkSql(userInfo, doctype, doctype.getSearchFields());
			String first_search_field = doctype.getFirstSearchField();

			sql = "select";
			// SQL Server takes the row limit right after select and reads the table with the
			// nolock hint; PostgreSQL takes the limit at the very end.
			if (FSQL.Instance.getDialect() == DbDialectMSSQL.Instance) {
				sql += " " + Erp_DocType_Utils.Instance.getTopNSearchLink(doctype);
			}
			sql += constructedSql;
			sql += " from " + doctype.getTableName(userInfo);
			if (FSQL.Instance.getDialect() == DbDialectMSSQL.Instance) {
				sql += " (nolock)";
			}

			sql += " where " + doctype.getTableNameFormat("\"${tn}\"", userInfo.getSchemaName()) + ".\"" + first_search_field + "\" like ?";

			// add filters to SQL
			for (Map.Entry<String, Object> entry : filters.entrySet()) {
				// Keys that are not fields of this doctype are skipped; the binding loop below
				// skips the same keys, so placeholders and values stay aligned.
				AgmDocField docfield = (AgmDocField) doctype.fields.get(entry.getKey());
				if(docfield != null) {
					sql += " and \"" + entry.getKey() + "\" = ?";
				}
			}

			// Sorts by the second selected column, the second search field.
			sql += " order by 2";
			if (FSQL.Instance.getDialect() == DbDialectPostgreSQL.Instance) {
				sql += " " + Erp_DocType_Utils.Instance.getTopNSearchLink(doctype);
			}
		}else {
			// Built only on a cache miss; unlike the filtered SQL it has just the one like
			// placeholder.
			if (sql == null) {
				System.out.println("--- " + Arrays.toString(doctype.getSearchFields()));

				String constructedSql = constructSearchLinkSql(userInfo, doctype, doctype.getSearchFields());
				String first_search_field = doctype.getFirstSearchField();

				sql = "select";
				if (FSQL.Instance.getDialect() == DbDialectMSSQL.Instance) {
					sql += " " + Erp_DocType_Utils.Instance.getTopNSearchLink(doctype);
				}
				sql += constructedSql;
				sql += " from " + doctype.getTableName(userInfo);
				if (FSQL.Instance.getDialect() == DbDialectMSSQL.Instance) {
					sql += " (nolock)";
				}

				sql += " where " + doctype.getTableNameFormat("\"${tn}\"", userInfo.getSchemaName()) + ".\"" + first_search_field + "\" like ?";
				sql += " order by 2";
				if (FSQL.Instance.getDialect() == DbDialectPostgreSQL.Instance) {
					sql += " " + Erp_DocType_Utils.Instance.getTopNSearchLink(doctype);
				}

				// cache the SQL (per schema: it names the user's table)
				search_link_sql.put(userInfo.getSchemaName() + "." + doctypeName, sql);
			}
		}

		System.out.println("--- sql => " + sql);

		DbHandle handle = Erp_Database.Instance.acquireDb(null);
		try {
			PreparedStatement stmt = handle.getConnection().prepareStatement(sql);

			// A prefix match: txt "ab" becomes "ab%". A null txt gives "null%".
			stmt.setString(1, txt + "%");

			//if filters are there
			if (filters != null) {
				// Parameter 1 is the like value, so filter values start at 2, in the same entry
				// order used when the SQL was built.
				int idx = 2;
				for (Map.Entry<String, Object> entry : filters.entrySet()) {
					AgmDocField docfield = (AgmDocField) doctype.fields.get(entry.getKey());
					if(docfield != null) {
						stmt.setObject(idx++, entry.getValue());
					}
				}
			}

			stmt.execute();

			ResultSet rs = stmt.getResultSet();
			ResultSetMetaData rs_info = rs.getMetaData();

			List results = new ArrayList();
			while (rs.next()) {
				Map<String, String> result = new LinkedHashMap<>();

				// Column 1, the first search field, is the value the client stores.
				result.put("value", rs.getString(1));

				// The description joins the non-null values of columns 2 to n with commas. Columns
				// ("A-1", "Alpha", null, "North") give value "A-1" and description "Alpha,North".
				// If column 2 is null, no leading comma is added.
				StringBuffer sb = new StringBuffer();
				String s = rs.getString(2);
				if (s != null) {
					sb.append(s);
				}
				for (int i = 3; i <= rs_info.getColumnCount(); i++) {
					s = rs.getString(i);
					if (s != null) {
						if (sb.length() > 0) {
							sb.append(",");
						}
						sb.append(s);
					}
				}
				result.put("description", sb.toString());
				results.add(result);
			}
			rs.close();

			stmt.close();

			json.put("results", results);
		} finally {
			Erp_Database.Instance.releaseDb(handle);
		}
	}

	/**
	 * Puts one entry into message for each row, with column 1 as the key and column 2 as an
	 * Integer count. A later row with the same key replaces the earlier one.
	 */
	public void doActivityGetHeatmapData(Map message) throws SQLException {
		System.out.println("--- sql => " + activities_get_heatmap_data_sql);

		DbHandle handle = Erp_Database.Instance.acquireDb(null);
		try {
			PreparedStatement stmt = handle.getConnection().prepareStatement(activities_get_heatmap_data_sql);
			boolean hasResult = stmt.execute();
			if (hasResult) {
				ResultSet rs = stmt.getResultSet();
				while (rs.next()) {
					String key = rs.getString(1);
					// getInt returns 0 for an SQL NULL count.
					Integer count = rs.getInt(2);
					message.put(key, count);
				}
				rs.close();
			}

			stmt.close();
		} finally {
			Erp_Database.Instance.releaseDb(handle);
		}
	}

	/**
	 * Appends the feed rows to rows through ERP_Utils.getRows. The page length is bound before the
	 * start, in that order.
	 */
	public void doActivityGetFeed(String limit_start, String limit_page_length, List<Map> rows) throws SQLException {
		System.out.println("--- sql => " + activities_get_sql);

		DbHandle handle = Erp_Database.Instance.acquireDb(null);
		try {
			PreparedStatement stmt = handle.getConnection().prepareStatement(activities_get_sql);
			int idx = 1;
			stmt.setString(idx++, limit_page_length);
			stmt.setString(idx++, limit_start);
			boolean hasResult = stmt.execute();
			if (hasResult) {
				ResultSet rs = stmt.getResultSet();
				ERP_Utils.getRows(rs, rows, null);
				rs.close();
			}

			stmt.close();
		} finally {
			Erp_Database.Instance.releaseDb(handle);
		}
	}

	/**
	 * The single shared instance. Creating it runs the private constructor, which reads the three
	 * SQL files.
	 */
	public static Py_Frappe_Desk Instance = new Py_Frappe_Desk();

}
