package com.telbetra.erpnext;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertNull;
import static org.junit.jupiter.api.Assertions.assertTrue;

import java.io.File;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.util.Base64;
import java.util.List;
import java.util.Map;

import org.junit.jupiter.api.BeforeAll;
import org.junit.jupiter.api.Test;

import com.google.gson.Gson;
import com.telbetra.web_min.TestServer;

/** Like, tags, assign, chat post, upload */
public class CollaborationTest {

	/**
	 * One Administrator session, logged in once in start and shared by every test.
	 */
	static TestServer.Session s;
	static final Gson gson = new Gson();

	@BeforeAll
	static void start() throws Exception {
		TestServer.start();
		s = TestServer.Session.login();
	}

	/**
	 * Gson parses into Map with numbers as Double, so for example a file_size of 11 comes back as
	 * 11.0.
	 */
	static Map json(String body) {
		return gson.fromJson(body, Map.class);
	}

	static void todo(String name) throws Exception {
		s.post("frappe.client.insert", "doc", "{\"doctype\":\"ToDo\",\"name\":\"" + name + "\",\"description\":\"collab\",\"status\":\"Open\"}");
	}

	static Map getdoc(String doctype, String name) throws Exception {
		return json(s.getCmd("frappe.desk.form.load.getdoc", "doctype", doctype, "name", name).body());
	}

	/** the list's _liked_by of one ToDo */
	static Object likedBy(String name) throws Exception {
		Map m = (Map) json(s.post("frappe.desk.reportview.get", "doctype", "ToDo", "fields", "[\"`tabToDo`.`name`\"]",
			"filters", "[]", "order_by", "`tabToDo`.`modified` desc", "start", "0", "page_length", "1000", "_", "1").body()).get("message");
		List keys = (List) m.get("keys");
		for (Object v : (List) m.get("values")) {
			List row = (List) v;
			if (name.equals(row.get(keys.indexOf("name")))) return row.get(keys.indexOf("_liked_by"));
		}
		throw new AssertionError(name + " not in the list");
	}

	@Test
	void likeShownInListOnceAndRemovedByTheSecondToggle() throws Exception {
		todo("TD-COLLAB-LIKE");
		for (int i = 0; i < 2; i++)
			assertEquals("{}", s.post("frappe.desk.like.toggle_like", "doctype", "ToDo", "name", "TD-COLLAB-LIKE", "add", "Yes").body());
		assertEquals("[\"Administrator\"]", likedBy("TD-COLLAB-LIKE"));
		s.post("frappe.desk.like.toggle_like", "doctype", "ToDo", "name", "TD-COLLAB-LIKE", "add", "No");
		assertNull(likedBy("TD-COLLAB-LIKE"));
	}

	@Test
	void tagsStoredListedAndOnlyTheRemovedOneGoes() throws Exception {
		todo("TD-COLLAB-TAG-A");
		todo("TD-COLLAB-TAG-B");
		// add_tag answers the tag it added. Adding collab-red twice must not duplicate it: A's
		// _user_tags stays ",collab-red,collab-blue" in insertion order, and get_tags with the
		// prefix collab- lists each tag once, blue before red.
		for (String t : new String[] { "collab-red", "collab-blue", "collab-red" })
			assertEquals(t, json(s.post("frappe.desk.tags.add_tag", "dt", "ToDo", "dn", "TD-COLLAB-TAG-A", "tag", t).body()).get("message"));
		s.post("frappe.desk.tags.add_tag", "dt", "ToDo", "dn", "TD-COLLAB-TAG-B", "tag", "collab-red");
		assertEquals(List.of("collab-blue", "collab-red"), json(s.post("frappe.desk.tags.get_tags", "doctype", "ToDo", "txt", "collab-").body()).get("message"));
		assertEquals(",collab-red,collab-blue", ((Map) ((List) getdoc("ToDo", "TD-COLLAB-TAG-A").get("docs")).get(0)).get("_user_tags"));

		// Removing collab-red from A must leave B's collab-red, so a removal affects one doc only.
		assertEquals("{}", s.post("frappe.desk.tags.remove_tag", "dt", "ToDo", "dn", "TD-COLLAB-TAG-A", "tag", "collab-red").body());
		assertEquals(",collab-blue", ((Map) ((List) getdoc("ToDo", "TD-COLLAB-TAG-A").get("docs")).get(0)).get("_user_tags"));
		assertEquals(",collab-red", ((Map) ((List) getdoc("ToDo", "TD-COLLAB-TAG-B").get("docs")).get(0)).get("_user_tags"));

		// a customer named by its mail address
		s.post("frappe.client.insert", "doc", "{\"doctype\":\"Customer\",\"name\":\"info@tagwerk.de\",\"customer_name\":\"info@tagwerk.de\",\"customer_type\":\"Company\"}");
		assertEquals("collab-mail", json(s.post("frappe.desk.tags.add_tag", "dt", "Customer", "dn", "info@tagwerk.de", "tag", "collab-mail").body()).get("message"));
		assertEquals(",collab-mail", ((Map) ((List) getdoc("Customer", "info@tagwerk.de").get("docs")).get(0)).get("_user_tags"));
		assertEquals("{}", s.post("frappe.desk.tags.remove_tag", "dt", "Customer", "dn", "info@tagwerk.de", "tag", "collab-mail").body());
		assertNull(((Map) ((List) getdoc("Customer", "info@tagwerk.de").get("docs")).get(0)).get("_user_tags"));
	}

	@Test
	void assignCreatesAToDoInDocinfoAndRemoveDeletesIt() throws Exception {
		todo("TD-COLLAB-ASSIGN");
		s.getCmd("frappe.desk.form.assign_to.add", "assign_to", "Administrator", "doctype", "ToDo", "name", "TD-COLLAB-ASSIGN",
			"description", "collab assign", "priority", "Medium");
		List<Map> assignments = (List) ((Map) getdoc("ToDo", "TD-COLLAB-ASSIGN").get("docinfo")).get("assignments");
		assertEquals(1, assignments.size());
		assertEquals("Administrator", assignments.get(0).get("owner"));
		assertEquals("collab assign", assignments.get(0).get("description"));
		String todo = (String) assignments.get(0).get("name");
		Map stored = (Map) ((List) getdoc("ToDo", todo).get("docs")).get(0);
		assertEquals("TD-COLLAB-ASSIGN", stored.get("reference_name"));
		assertEquals("Open", stored.get("status"));

		s.getCmd("frappe.desk.form.assign_to.remove", "assign_to", "Administrator", "doctype", "ToDo", "name", "TD-COLLAB-ASSIGN");
		assertTrue(((List) ((Map) getdoc("ToDo", "TD-COLLAB-ASSIGN").get("docinfo")).get("assignments")).isEmpty());
		assertTrue(((List) getdoc("ToDo", todo).get("docs")).isEmpty());
	}

	@Test
	void chatPostInsertsACommunication() throws Exception {
		Map m = (Map) json(s.post("frappe.desk.page.chat.chat.post", "txt", "collab chat line").body()).get("message");
		assertEquals("collab chat line", m.get("content"));
		assertEquals("Chat", m.get("communication_type"));
		Map stored = (Map) ((List) getdoc("Communication", (String) m.get("name")).get("docs")).get(0);
		assertEquals("collab chat line", stored.get("subject"));
		assertEquals("Administrator", stored.get("sender"));
	}

	@Test
	void uploadToADocWritesTheFileAndAnAttachmentComment() throws Exception {
		todo("TD-COLLAB-UP");
		String data = Base64.getEncoder().encodeToString("collab attachment".getBytes(StandardCharsets.UTF_8));
		Map m = (Map) json(s.post("uploadfile", "doctype", "ToDo", "docname", "TD-COLLAB-UP", "filename", "collab-a.txt", "filedata", data).body()).get("message");
		assertEquals("/fs/doctypes/ToDo/TD-COLLAB-UP/collab-a.txt", m.get("file_url"));
		assertEquals("collab attachment", Files.readString(new File("fs/doctypes/ToDo/TD-COLLAB-UP/collab-a.txt").toPath()));
		List<Map> comms = (List) ((Map) getdoc("ToDo", "TD-COLLAB-UP").get("docinfo")).get("communications");
		assertTrue(comms.stream().anyMatch(c -> "Attachment".equals(c.get("comment_type")) && m.get("name").equals(c.get("name"))), comms.toString());

		// A name with & is kept as is on disk and in file_name but is escaped as &amp; inside the
		// comment's link HTML.
		Map rd = (Map) json(s.post("uploadfile", "doctype", "ToDo", "docname", "TD-COLLAB-UP", "filename", "R&D notes.txt", "filedata", data).body()).get("message");
		assertEquals("R&D notes.txt", rd.get("file_name"));
		assertTrue(((String) ((Map) rd.get("comment")).get("content")).contains("href=\"/fs/doctypes/ToDo/TD-COLLAB-UP/R&amp;D notes.txt\" rel=\"nofollow\" target=\"_blank\">R&amp;D notes.txt</a>"), rd.toString());
		assertEquals("collab attachment", Files.readString(new File("fs/doctypes/ToDo/TD-COLLAB-UP/R&D notes.txt").toPath()));
	}

	@Test
	void uploadToTheHomeFolderStoresAFileRow() throws Exception {
		String data = Base64.getEncoder().encodeToString("collab home".getBytes(StandardCharsets.UTF_8));
		Map m = (Map) json(s.post("uploadfile", "folder", "Home", "is_private", "1", "filename", "collab-home.txt", "filedata", data).body()).get("message");
		assertEquals("collab home", Files.readString(new File("fs/users/Administrator/collab-home.txt").toPath()));
		Map stored = (Map) ((List) getdoc("File", (String) m.get("name")).get("docs")).get(0);
		assertEquals("collab-home.txt", stored.get("file_name"));
		assertEquals("Home", stored.get("folder"));
		assertEquals(11.0, stored.get("file_size"));

		// An upload with a filename this long must answer HTTP 500.
		String longName = "Minutes of the quarterly planning meeting with the regional sales managers, the warehouse team and the accounts department, final version for the board.txt";
		assertEquals(500, s.post("uploadfile", "folder", "Home", "is_private", "1", "filename", longName, "filedata", data).statusCode());
	}
}
