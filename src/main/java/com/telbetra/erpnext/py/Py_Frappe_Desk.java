/*
 * Answers a group of desk commands, sending GET and POST through one method that compares cmd
 * against each known string in turn. It returns false when none matches. Report view, delete,
 * insert and open-count commands are handed to shared XTask service singletons. Activity feed,
 * heatmap and desktop-icon commands run SQL text loaded from the file store into fields at
 * construction. Events, active chat users and progress slides get fixed replies. Each database
 * helper acquires a DbHandle from Erp_Database, runs one prepared statement and releases the
 * handle in finally. Replies are usually wrapped under a "message" key and serialised with the
 * shared Gson.
 */
package com.telbetra.erpnext.py;

import com.telbetra.core.Global_Vars;
import com.telbetra.db.DbHandle;
import com.telbetra.erpnext.ERP_Utils;
import com.telbetra.erpnext.ErpNext_Vars;
import com.telbetra.erpnext.Erp_Database;
import com.telbetra.erpnext.services.XTask_Delete;
import com.telbetra.erpnext.services.XTask_GetOpenCount;
import com.telbetra.erpnext.services.XTask_GetReportView;
import com.telbetra.erpnext.services.XTask_Insert;
import com.telbetra.web.AgmCmd;
import com.telbetra.web.AgmUserInfo;

import java.io.File;
import java.io.IOException;
import java.sql.PreparedStatement;
import java.sql.ResultSet;
import java.sql.SQLException;
import java.util.ArrayList;
import java.util.Date;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;
import java.util.UUID;

import javax.servlet.ServletException;
import javax.servlet.http.HttpServletRequest;
import javax.servlet.http.HttpServletResponse;

import org.apache.commons.io.FileUtils;

public class Py_Frappe_Desk extends AgmCmd {
	
	/**
	 * SQL texts read once in the constructor and reused for every request.
	 */
	String activities_get_heatmap_data_sql;
	String activities_get_sql;
	String desktop_icon_add_sql;

	private Py_Frappe_Desk() {
		try {
			this.activities_get_sql = FileUtils.readFileToString(new File(ErpNext_Vars.FILESTORE_SQL + "core/activities-get.sql"), "UTF-8");
			this.activities_get_heatmap_data_sql = FileUtils.readFileToString(new File(ErpNext_Vars.FILESTORE_SQL + "core/activities-get-heatmap-data.sql"), "UTF-8");
			this.desktop_icon_add_sql = FileUtils.readFileToString(new File(ErpNext_Vars.FILESTORE_SQL + "core/desktop-icon-add.sql"), "UTF-8");
		} catch (IOException e) {
			e.printStackTrace();
		}
	}
	
	@Override
	public boolean doGet(AgmUserInfo login, String cmd, HttpServletRequest request, HttpServletResponse response) throws ServletException, IOException {
		// doGet and doPost both route here, so every command below accepts either HTTP method.
		return doGetOrPost(login, cmd, request, response);
	}	
	@Override
	public boolean doPost(AgmUserInfo login, String cmd, HttpServletRequest request, HttpServletResponse response) throws ServletException, IOException {
		return doGetOrPost(login, cmd, request, response);
	}
	
	private boolean doGetOrPost(AgmUserInfo login, String cmd, HttpServletRequest request, HttpServletResponse response) throws ServletException, IOException {
		if ("frappe.desk.reportview.get".equals(cmd)) {
			String json = XTask_GetReportView.Instance.get(login, request);
			return sendResponseJson(response, json);
		}
		
		//frappe.desk.reportview.delete_items
		if ("frappe.desk.reportview.delete_items".equals(cmd)) {
			System.out.println("--- cmd => " + cmd);
			String doctypeName = request.getParameter("doctype");
			String items = request.getParameter("items");
			// items must be a JSON array of document names. Gson maps a JSON array of strings to a
			// list of Strings, so ["A","B"] gives two names.
			List<String> names = (List<String>)Global_Vars.gson.fromJson(items, Object.class);
			
			try {
				// Names are deleted one at a time in array order; if one delete throws, the names
				// after it are not attempted.
				for (String name : names) {
					XTask_Delete.Instance.doPost_throwException(login, doctypeName, name);
				}
			} catch (SQLException e) {
				throw new IOException(e);
			}
			
			// The reply body is the empty object "{}", written directly with an explicit JSON
			// content type, UTF-8 charset and status 200.
			String json = "{}"; 
			response.setContentType("application/json");
			response.setCharacterEncoding("UTF-8");
			response.setStatus(HttpServletResponse.SC_OK);
			byte[] jsonData = json.getBytes("UTF8");
			response.getOutputStream().write(jsonData, 0, jsonData.length);
			return true;
		}
		
		//frappe.desk.doctype.event.event.get_events
		if ("frappe.desk.doctype.event.event.get_events".equals(cmd)) {
			System.out.println("--- cmd => " + cmd);
			// get_events answers with an empty object regardless of the request.
			String json = "{}";
			return sendResponseJson(response, json);
		}

		//frappe.desk.doctype.desktop_icon.desktop_icon.add_user_icon
		if ("frappe.desk.doctype.desktop_icon.desktop_icon.add_user_icon".equals(cmd)) {	
			System.out.println("--- cmd => " + cmd);
			// The doctype is read from the "_doctype" parameter, not "doctype".
			String doctypeName = request.getParameter("_doctype");
			String link = request.getParameter("link");
			String label = request.getParameter("label");
			String type = request.getParameter("type");
			
			// The result is the name returned by the insert SQL, or null when it produced no row
			// or failed.
			String message = doDesktopIconAdd(login, doctypeName, label, type, link);
			
			Map rsp = new LinkedHashMap();
			rsp.put("message", message);
			String json = Global_Vars.gson.toJson(rsp);
			return sendResponseJson(response, json);
		}
		
		// frappe.desk.page.activity.activity.get_heatmap_data
		if ("frappe.desk.page.activity.activity.get_heatmap_data".equals(cmd)) {
			System.out.println("--- cmd => " + cmd);
			String json = null;
			// Filled by doActivityGetHeatmapData with one key-to-count entry per result row.
			Map message_map = new LinkedHashMap();
			try {
				doActivityGetHeatmapData(message_map);
				
				Map rsp = new LinkedHashMap();
				rsp.put("message", message_map);
				json = Global_Vars.gson.toJson(rsp);
			} catch (SQLException e) {
				e.printStackTrace();
			}
			return sendResponseJson(response, json);
		}
				
		if ("frappe.desk.page.activity.activity.get_feed".equals(cmd)) {
			System.out.println("--- cmd => " + cmd);
			String limit_start = request.getParameter("limit_start");
			String limit_page_length = request.getParameter("limit_page_length");
			String srandom = request.getParameter("_");
			
			String json = null;
			try {
				List<Map> rows = new ArrayList<Map>();
				// Rows are appended to the list in the order the feed query returns them.
				doActivityGetFeed(limit_start, limit_page_length, rows);
				
				Map ans = new LinkedHashMap();
				ans.put("message", rows);
				json = Global_Vars.gson.toJson(ans);
			} catch (SQLException e) {
				e.printStackTrace();
			}
		
			return sendResponseJson(response, json);
		}
		
		
		// frappe.desk.page.chat.chat.get_active_users
		if ("frappe.desk.page.chat.chat.get_active_users".equals(cmd)) {
			// Fixed list of three users with preset has_session values; no database lookup is
			// made.
			List<Map> message = new ArrayList<Map>();
			
			Map user = new LinkedHashMap();
			user.put("name", "chat.user@mail.example");
			user.put("has_session", 0);
			message.add(user);

			user = new LinkedHashMap();
			user.put("name", "Administrator");
			user.put("has_session", 100);
			message.add(user);

			user = new LinkedHashMap();
			user.put("name", "Boot");
			user.put("has_session", 100);
			message.add(user);

			Map rsp = new LinkedHashMap();
			rsp.put("message", message);
			String json = Global_Vars.gson.toJson(rsp);
			return sendResponseJson(response, json);
		}
		
		// frappe.desk.page.chat.chat.post
		if ("frappe.desk.page.chat.chat.post".equals(cmd)) {
			String txt = request.getParameter("txt");
			
			// A random UUID gives the new Communication a unique name without a database round
			// trip.
			String name = UUID.randomUUID().toString();
			Date now = new Date();
			
			Map row = new LinkedHashMap();
			// The row describes a Communication of type Chat sent by the logged-in user. That user
			// is also its owner and reference, and the posted text serves as both subject and
			// content.
			row.put("docstatus", 0);
			row.put("status", "Linked");
			row.put("name", name);
			row.put("user", login.getErpName());
			row.put("comment_type", "");
			row.put("sender", login.getErpName());
			row.put("sender_full_name", login.getFullName());
			row.put("owner", login.getErpName());
			row.put("reference_owner", login.getErpName());
			row.put("reference_doctype", "User");
			row.put("reference_name", login.getErpName());
			row.put("subject", txt);
			row.put("content", txt);
			row.put("communication_medium", "");
			row.put("communication_type", "Chat");
			// communication_date is formatted by the shared sdf_date formatter from the current
			// time.
			row.put("communication_date", Global_Vars.sdf_date.format(now));
			row.put("delivery_status", "");
			row.put("sent_or_received", "Sent");
			row.put("unread_notification_sent", 0);
			row.put("seen", 0);
			row.put("doctype", "Communication");
			
			String json = null;
			try {
				json = XTask_Insert.Instance.doPost_throwException(login, row, true);
			} catch (SQLException e) {
				e.printStackTrace();
			}
			
			return sendResponseJson(response, json);
		}
		
		//frappe.desk.notifications.get_open_count
		if ("frappe.desk.notifications.get_open_count".equals(cmd)) {
			String json = XTask_GetOpenCount.Instance.doGet(login, request);
			return sendResponseJson(response, json);
		}
		
		// frappe.desk.user_progress.get_user_progress_slides
		if ("frappe.desk.user_progress.get_user_progress_slides".equals(cmd)) {
			Map ans = new LinkedHashMap();
			List message = new ArrayList();
			ans.put("message", message);
			// The reply holds a single slide, built by getRec.
			message.add(getRec());

			String json = Global_Vars.gson.toJson(ans);
			return sendResponseJson(response, json);
		}
		
		return false;
	}

	/**
	 * Builds one fixed setup-progress slide. done set to 1 marks it completed, fields is empty,
	 * and help_links has two entries: one with a url list and one with a video_id.
	 */
	private Map getRec() {
		Map ans = new LinkedHashMap();
		ans.put("title", "Setup Company");
		ans.put("mask_as_done_method", "erpnext.setup.doctype.setup_progress.setup_progress.set_action_completed_state");
		ans.put("done_state_title", "You added Wind Power LLC");
		
		List<String> done_state_title_route = new ArrayList<>();
		done_state_title_route.add("Form");
		done_state_title_route.add("Company");
		done_state_title_route.add("Wind Power LLC");
		ans.put("done_state_title_route", done_state_title_route);

		ans.put("help", "Setup your company and brand.");
		
		List help_links = new ArrayList();
		
		Map<String, Object> chart_link = new LinkedHashMap<>();
		List<String> url_list=new ArrayList<>();
		url_list.add("https://erpnext.org/docs/user/manual/en/accounts/chart-of-accounts");
		chart_link.put("url", url_list);
		chart_link.put("label", "Chart of Accounts");
		help_links.add(chart_link);

		Map<String, Object> video_link = new LinkedHashMap<>();
		video_link.put("video_id", "U5wPIvEn-0c");
		video_link.put("label","Opening Balances");
		help_links.add(video_link);
		
		ans.put("help_links", help_links);
		ans.put("done", 1);
		ans.put("fields", new ArrayList());
		ans.put("action_name", "Add Company");
		return ans;
	}

	/**
	 * Binds five values in this order: ERP user name, doctype, label, type, link. They must match
	 * the placeholder order in the desktop-icon SQL file, which must return a "name" column.
	 */
	public String doDesktopIconAdd(AgmUserInfo login, String doctypeName, String label, String type, String link) {
		String newName = null;
		
		DbHandle db = Erp_Database.Instance.acquireDb(null);
		try {
			PreparedStatement pstm = db.getConnection().prepareStatement(desktop_icon_add_sql);

			pstm.setString(1, login.getErpName());
			pstm.setString(2, doctypeName);
			pstm.setString(3, label);
			pstm.setString(4, type);
			pstm.setString(5, link);
			
			boolean isResultSet = pstm.execute();
			if (isResultSet) {
				ResultSet rs = pstm.getResultSet();
				while (rs.next()) {
					// Each row overwrites newName, so when several rows come back the last one's
					// name is returned.
					newName = rs.getString("name");
				}
				rs.close();                                                                                 
			}
			pstm.close();	
		} catch (SQLException e) {
			// on failure the name read so far is returned
		} finally {
			Erp_Database.Instance.releaseDb(db);
		}
		return newName;
	}

	/**
	 * Puts column 1 as key and column 2 as count into the caller's map. getInt yields 0 for a SQL
	 * NULL count, and a repeated key overwrites the earlier value.
	 */
	public void doActivityGetHeatmapData(Map message_map) throws SQLException {
		System.out.println("--- sql => " + activities_get_heatmap_data_sql);

		DbHandle db = Erp_Database.Instance.acquireDb(null);
		try {
			PreparedStatement pstm = db.getConnection().prepareStatement(activities_get_heatmap_data_sql);		

			boolean isResultSet = pstm.execute();
			if (isResultSet) {
				ResultSet rs = pstm.getResultSet();
				while (rs.next()) {
					String key = rs.getString(1);
					Integer value = rs.getInt(2);
					message_map.put(key, value);
				}
				rs.close();                                                                                 
			}
			pstm.close();	

		} finally {
			Erp_Database.Instance.releaseDb(db);
		}
	}

	public void doActivityGetFeed(String limit_start, String limit_page_length, List<Map> rows) throws SQLException {
		System.out.println("--- sql => " + activities_get_sql);

		DbHandle db = Erp_Database.Instance.acquireDb(null);
		try {
			PreparedStatement pstm = db.getConnection().prepareStatement(activities_get_sql);		

			// The page length is bound to the first placeholder and the start to the second, so
			// the feed SQL must list them in that order. Both are bound as strings, or as null
			// when the parameter is absent.
			pstm.setString(1, limit_page_length);
			pstm.setString(2, limit_start);
			boolean isResultSet = pstm.execute();
			if (isResultSet) {
				ResultSet rs = pstm.getResultSet();	
				// ERP_Utils.getRows turns the result set into row maps added to the caller's list.
				ERP_Utils.getRows(rs, rows, null);
				rs.close();                                                                                 
			}
			pstm.close();	

		} finally {
			Erp_Database.Instance.releaseDb(db);
		}
	}

	
	/**
	 * Created eagerly when the class loads, which also reads the three SQL files.
	 */
	public static Py_Frappe_Desk Instance = new Py_Frappe_Desk();
}
