/*
 * Drives the running test server over HTTP to check the desk's page, module-view and script-asset
 * calls. Each test logs in a session, posts or gets a Frappe-style method by name and unpacks the
 * JSON answer. doc0 pulls the first entry of "docs", and moduleItems flattens module groups into
 * label/name strings so that whole lists can be matched with contains. The server is started once
 * for the class before any test runs.
 */
package com.telbetra.erpnext;

import static com.telbetra.web_min.TestServer.json;
import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertFalse;
import static org.junit.jupiter.api.Assertions.assertNotEquals;
import static org.junit.jupiter.api.Assertions.assertTrue;

import java.net.http.HttpResponse;
import java.util.ArrayList;
import java.util.List;
import java.util.Map;

import org.junit.jupiter.api.BeforeAll;
import org.junit.jupiter.api.Test;

import com.google.gson.Gson;
import com.telbetra.web_min.TestServer;

/** Desk pages (XTask_GetPage, AgmPage_Ext_Modules_Setup), module view (XTask_GetModuleView), assets (XTask_GetJs) */
public class DeskPagesTest {

	/**
	 * The server must be up before any session can log in, so it starts once for the whole class.
	 */
	@BeforeAll
	static void start() throws Exception {
		TestServer.start();
	}

	/**
	 * Parses the body as JSON and returns the first element of its "docs" list; an empty list
	 * throws IndexOutOfBoundsException rather than returning null.
	 */
	static Map doc0(HttpResponse<String> r) {
		return (Map) ((List) json(r).get("docs")).get(0);
	}

	@Test
	void filePageAndOutsideName() throws Exception {
		TestServer.Session s = TestServer.Session.login();
		Map page = doc0(s.post("frappe.desk.desk_page.getpage", "name", "activity"));
		assertEquals("activity", page.get("name"));
		assertTrue(((String) page.get("script")).contains("frappe.pages['activity'].on_page_load"));
		// The same call must also work over GET, here for a second page folder.
		assertEquals("permission-manager", doc0(s.getCmd("frappe.desk.desk_page.getpage", "name", "permission-manager")).get("name"));
		// no such page folder: an error, not an empty page
		assertNotEquals(200, s.post("frappe.desk.desk_page.getpage", "name", "no-such-page").statusCode());
	}

	@Test
	void modulesSetupPageIsFilledByItsClass() throws Exception {
		Map page = doc0(TestServer.Session.login().post("frappe.desk.desk_page.getpage", "name", "modules_setup"));
		String script = (String) page.get("script");
		assertEquals("Modules Setup", page.get("title"));
		// The script is rendered from a template, so the user select and the module checkboxes
		// must appear filled in; the extra argument prints the whole script when the check fails.
		assertTrue(script.contains("<option value=\"Administrator\" selected>Administrator (Administrator)</option>"), script);
		assertTrue(script.contains("data-module=\"Item\" class=\"module-select\" checked>Item"), script);
		// A leftover "${" would mean a template placeholder was not replaced.
		assertFalse(script.contains("${"), script);
	}

	/**
	 * Flattens the moduleview answer into "group label/item name" strings, so a test checks an
	 * item and its group in one contains call; for example, group "Masters" with item "Customer"
	 * gives "Masters/Customer".
	 */
	static List<String> moduleItems(TestServer.Session s, String module) throws Exception {
		List<String> names = new ArrayList<>();
		for (Object g : (List) ((Map) json(s.post("frappe.desk.moduleview.get", "module", module)).get("message")).get("data"))
			for (Object i : (List) ((Map) g).get("items")) names.add(((Map) g).get("label") + "/" + ((Map) i).get("name"));
		return names;
	}

	@Test
	void moduleViewGroupsItemsTheUserMayRead() throws Exception {
		List<String> admin = moduleItems(TestServer.Session.login(), "Accounts");
		assertTrue(admin.contains("Documents/Account") && admin.contains("Accounting Statements/General Ledger")
			&& admin.contains("Masters/Customer"), admin.toString());
		// an Accounts User reads Account and GL Entry only: no Masters group
		TestServer.Session user = new TestServer.Session();
		// The second session logs in as a limited user by posting the login form; without it the
		// session would carry no user.
		user.post("login", "usr", "desk.user@example.com", "pwd", "desk");
		List<String> items = moduleItems(user, "Accounts");
		assertTrue(items.contains("Documents/Account") && items.contains("Accounting Statements/Trial Balance"), items.toString());
		assertFalse(items.contains("Masters/Customer"), items.toString());
	}

	@Test
	void getJsReadsAssetsOnly() throws Exception {
		TestServer.Session s = TestServer.Session.login();
		// items is a JSON array of asset paths sent as one parameter; the message is a list of
		// file contents in the same order.
		List msg = (List) json(s.getCmd("frappe.client.get_js", "items", "[\"assets/erpnext/js/financial_statements.js\"]")).get("message");
		assertTrue(((String) msg.get(0)).contains("erpnext.financial_statements = {"));
		// A path climbing out of the assets folder must be refused with a non-200 status.
		assertNotEquals(200, s.getCmd("frappe.client.get_js", "items", "[\"../pom.xml\"]").statusCode());
	}
}
