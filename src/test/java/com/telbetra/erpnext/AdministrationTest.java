package com.telbetra.erpnext;

import static com.telbetra.web_min.TestServer.json;
import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertFalse;
import static org.junit.jupiter.api.Assertions.assertTrue;

import java.net.http.HttpResponse;
import java.util.List;
import java.util.Map;

import org.junit.jupiter.api.BeforeAll;
import org.junit.jupiter.api.Test;

import com.google.gson.Gson;
import com.telbetra.web_min.TestServer;

/** Administration: notifications, activity, desktop icons, roles and permissions, timezones, goals, fixed answers */
public class AdministrationTest {

	/**
	 * Command prefixes; the test appends method names such as get_permissions or update.
	 */
	static final String PM = "frappe.core.page.permission_manager.permission_manager.";
	static final String ICONS = "frappe.core.page.modules_setup.modules_setup.";

	@BeforeAll
	static void start() throws Exception {
		TestServer.start();
	}

	static TestServer.Session deskUser() throws Exception {
		TestServer.Session s = new TestServer.Session();
		assertEquals(200, s.post("login", "usr", "desk.user@example.com", "pwd", "desk").statusCode());
		return s;
	}

	@Test
	void notificationsCountOpenToDos() throws Exception {
		TestServer.Session s = TestServer.Session.login();
		double before = (Double) ((Map) json(s.post("frappe.desk.notifications.get_notifications")).get("open_count_doctype")).get("ToDo");
		json(s.post("frappe.client.insert", "doc", "{\"doctype\":\"ToDo\",\"name\":\"ADT-todo-1\",\"description\":\"ADT\",\"status\":\"Open\"}"));
		Map m = json(s.post("frappe.desk.notifications.get_notifications"));
		assertEquals(before + 1, ((Map) m.get("open_count_doctype")).get("ToDo"));
		// The answer must also carry the per-module and other counts, even though their values are
		// not checked.
		assertTrue(m.containsKey("open_count_module") && m.containsKey("open_count_other"));
	}

	@Test
	void activityFeedAndHeatmap() throws Exception {
		TestServer.Session s = TestServer.Session.login();
		json(s.post("frappe.client.insert", "doc", "{\"doctype\":\"Communication\",\"name\":\"ADT-comment-1\",\"communication_type\":\"Comment\","
			+ "\"comment_type\":\"Comment\",\"subject\":\"ADT feed\",\"content\":\"ADT feed\",\"reference_doctype\":\"ToDo\",\"reference_name\":\"ADT-todo-1\"}"));
		List feed = (List) json(s.post("frappe.desk.page.activity.activity.get_feed", "limit_start", "0", "limit_page_length", "100")).get("message");
		assertTrue(feed.stream().anyMatch(r -> "ADT-comment-1".equals(((Map) r).get("name"))), feed.toString());
		assertEquals(1, ((List) json(s.post("frappe.desk.page.activity.activity.get_feed", "limit_start", "0", "limit_page_length", "1")).get("message")).size());
		// the second page goes on after the first
		json(s.post("frappe.client.insert", "doc", "{\"doctype\":\"Communication\",\"name\":\"ADT-comment-2\",\"communication_type\":\"Comment\","
			+ "\"comment_type\":\"Comment\",\"subject\":\"ADT feed 2\",\"content\":\"ADT feed 2\",\"reference_doctype\":\"ToDo\",\"reference_name\":\"ADT-todo-1\"}"));
		// Paging check: row 1 of the page start=0,len=2 must equal row 0 of the page
		// start=1,len=1, so limit_start shifts the window by one row.
		List two = (List) json(s.post("frappe.desk.page.activity.activity.get_feed", "limit_start", "0", "limit_page_length", "2")).get("message");
		List second = (List) json(s.post("frappe.desk.page.activity.activity.get_feed", "limit_start", "1", "limit_page_length", "1")).get("message");
		assertEquals(((Map) two.get(1)).get("name"), ((Map) second.get(0)).get("name"));
		Map heat = (Map) json(s.post("frappe.desk.page.activity.activity.get_heatmap_data")).get("message");
		// Heatmap keys are the epoch seconds of a day's midnight in UTC, written as strings;
		// today's entry must count at least the comments just made.
		long today = java.time.LocalDate.now().atStartOfDay(java.time.ZoneOffset.UTC).toEpochSecond();
		assertTrue((Double) heat.get(String.valueOf(today)) >= 1, heat.toString());
	}

	@Test
	void desktopIconsAddShowAndHideForThatUserOnly() throws Exception {
		TestServer.Session user = deskUser();
		assertEquals("Item", json(user.post("frappe.desk.doctype.desktop_icon.desktop_icon.add_user_icon", "_doctype", "Item", "label", "Item",
			"type", "link", "link", "List/Item")).get("message"));
		TestServer.Session admin = TestServer.Session.login();
		// In the icons HTML a shown module's checkbox carries checked and a hidden one does not;
		// Stock starts out shown next to the added Item.
		String html = (String) json(admin.post(ICONS + "get_module_icons_html", "user", "desk.user@example.com")).get("message");
		assertTrue(html.contains("data-module=\"Item\" class=\"module-select\" checked>Item"), html);
		assertTrue(html.contains("data-module=\"Stock\" class=\"module-select\" checked>Stock"), html);

		// update with hidden_list hides both listed modules for that user and answers with
		// _server_messages; the page is then read by GET instead of POST, while Accounts stays
		// checked.
		assertTrue(json(admin.post(ICONS + "update", "user", "desk.user@example.com", "hidden_list", "[\"Stock\",\"Item\"]")).containsKey("_server_messages"));
		html = (String) json(admin.getCmd(ICONS + "get_module_icons_html", "user", "desk.user@example.com")).get("message");
		assertTrue(html.contains("data-module=\"Stock\" class=\"module-select\">Stock"), html);
		assertTrue(html.contains("data-module=\"Item\" class=\"module-select\">Item"), html);
		assertTrue(html.contains("class=\"module-select\" checked>Accounts"), html);
		// unhiding every module: an empty hidden list shows them all again
		assertTrue(json(admin.post(ICONS + "update", "user", "desk.user@example.com", "hidden_list", "[]")).containsKey("_server_messages"));
		html = (String) json(admin.post(ICONS + "get_module_icons_html", "user", "desk.user@example.com")).get("message");
		assertTrue(html.contains("data-module=\"Stock\" class=\"module-select\" checked>Stock"), html);
		// the Administrator's icons are untouched
		html = (String) json(admin.post(ICONS + "get_module_icons_html", "user", "Administrator")).get("message");
		assertTrue(html.contains("data-module=\"Stock\" class=\"module-select\" checked>Stock"), html);
	}

	@Test
	void rolesAndPermissionManager() throws Exception {
		TestServer.Session s = TestServer.Session.login();
		List roles = (List) json(s.post("frappe.core.doctype.user.user.get_all_roles")).get("message");
		assertTrue(roles.contains("System Manager") && !roles.contains("Administrator") && !roles.contains("Guest"), roles.toString());
		assertTrue(((List) ((Map) json(s.post(PM + "get_roles_and_doctypes")).get("message")).get("roles")).contains("Accounts User"));

		// Product Bundle starts with exactly one rule, for System Manager, with write on. The
		// rule's name joins perm, the doctype and the role, and the test edits, removes and then
		// resets that rule.
		String dt = "Product Bundle", name = "perm-Product Bundle-System Manager";
		List perms = (List) json(s.post(PM + "get_permissions", "doctype", dt, "role", "")).get("message");
		assertEquals(1, perms.size());
		assertEquals(1.0, ((Map) perms.get(0)).get("write"));
		assertEquals(List.of(dt), ((Map) perms.get(0)).get("linked_doctypes"));
		// After write is set to 0, get_permissions shows 0 while get_standard_permissions still
		// shows 1, so edits do not touch the standard rules that reset restores.
		json(s.post(PM + "update", "name", name, "doctype", dt, "ptype", "write", "value", "0"));
		assertEquals(0.0, ((Map) ((List) json(s.post(PM + "get_permissions", "doctype", dt)).get("message")).get(0)).get("write"));
		assertEquals(1.0, ((Map) ((List) json(s.post(PM + "get_standard_permissions", "doctype", dt)).get("message")).get(0)).get("write"));
		json(s.post(PM + "remove", "name", name, "doctype", dt));
		assertTrue(((List) json(s.post(PM + "get_permissions", "doctype", dt)).get("message")).isEmpty());
		json(s.post(PM + "reset", "doctype", dt));
		perms = (List) json(s.post(PM + "get_permissions", "doctype", dt)).get("message");
		assertEquals(1.0, ((Map) perms.get(0)).get("write"));
		// a role filter
		assertFalse(((List) json(s.post(PM + "get_permissions", "role", "Accounts User")).get("message")).isEmpty());
		assertTrue(((List) json(s.post(PM + "get_permissions", "doctype", dt, "role", "Accounts User")).get("message")).isEmpty());
	}

	@Test
	void userPermissions() throws Exception {
		TestServer.Session s = TestServer.Session.login();
		Map m = (Map) json(s.getCmd("frappe.core.page.user_permissions.user_permissions.get_users_and_links")).get("message");
		assertTrue(((List) m.get("users")).contains("desk.user@example.com"));
		List perms = (List) json(s.getCmd("frappe.core.page.user_permissions.user_permissions.get_permissions", "parent", "desk.user@example.com")).get("message");
		assertEquals("Company", ((Map) perms.get(0)).get("defkey"));
		assertEquals("Stores - TB", ((Map) perms.get(1)).get("defvalue"));
		assertTrue(((List) json(s.getCmd("frappe.core.page.user_permissions.user_permissions.get_permissions", "parent", "Administrator")).get("message")).isEmpty());
	}

	@Test
	void timezonesAndGoalFromTheirFiles() throws Exception {
		TestServer.Session s = TestServer.Session.login();
		assertTrue(((List) ((Map) json(s.post("frappe.core.doctype.user.user.get_timezones")).get("message")).get("timezones")).contains("Europe/Berlin"));
		assertEquals("Total Monthly Sales", ((Map) json(s.post("frappe.utils.goal.get_monthly_goal_graph_data")).get("message")).get("title"));
	}

	@Test
	void fixedAnswersAsWritten() throws Exception {
		TestServer.Session s = TestServer.Session.login();
		String[][] cases = {
			{ "frappe.client.get_value", "{\"message\":{\"status\":\"1\"}}" },
			{ "frappe.desk.doctype.event.event.get_events", "{}" },
			{ "frappe.desk.page.chat.chat.get_active_users", "\"name\":\"Administrator\",\"has_session\":100" },
			{ "frappe.desk.user_progress.get_user_progress_slides", "\"title\":\"Setup Company\"" },
			{ "frappe.email.get_contact_list", "\"admin@example.com\"" },
			{ "frappe.core.doctype.communication.email.make", "\"emails_not_sent_to\":\"\"" },
			{ "frappe.utils.change_log.get_versions", "\"version\":\"9.1.5\"" },
			{ "frappe.core.doctype.user.user.reset_password", "{\"message\":\"not allowed\"}" },
			{ "frappe.core.doctype.user.user.has_email_account", "{}" },
			{ "frappe.core.page.desktop.desktop.get_help_messages", "{}" },
			{ "frappe.contacts.doctype.address.address.get_shipping_address", "{}" } };
		for (String[] c : cases) {
			HttpResponse<String> r = s.post(c[0], "fieldname", "status");
			assertEquals(200, r.statusCode(), c[0]);
			assertTrue(r.body().contains(c[1]), c[0] + " => " + r.body());
		}
		// get_breadcrumbs is read by GET and must answer exactly {}.
		assertEquals("{}", s.getCmd("frappe.core.doctype.file.file.get_breadcrumbs", "folder", "Home").body());
	}
}
