/*
 * Exercises document storage through the desk's form calls on one logged-in session shared by all
 * tests. savedocs creates, updates and submits documents, getdoc reads them back, and the
 * remaining tests cover insert, delete, link validation, open counts, print HTML and PDF download.
 * The builders customer and so assemble JSON text by concatenation, and __islocal marks a document
 * as not yet stored so the server picks its name. Rows persist between tests on the shared server,
 * so each test saves under its own DT-prefixed names.
 */
package com.telbetra.erpnext;

import static com.telbetra.web_min.TestServer.json;
import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertNull;
import static org.junit.jupiter.api.Assertions.assertTrue;

import java.net.http.HttpResponse;
import java.time.LocalDate;
import java.util.List;
import java.util.Map;

import org.junit.jupiter.api.BeforeAll;
import org.junit.jupiter.api.Test;

import com.google.gson.Gson;
import com.telbetra.web_min.TestServer;

/** Documents: doctype, save, getdoc, insert, delete, validate, open count, print, PDF; the naming and save rules */
public class DocumentsTest {

	/**
	 * Set once in start after the server is up and then shared by every test.
	 */
	static TestServer.Session s;

	@BeforeAll
	static void start() throws Exception {
		TestServer.start();
		s = TestServer.Session.login();
	}

	/** savedocs (POST), answer docs[0] */
	static Map save(String doc, String action) throws Exception {
		// The action, such as "Save" or "Submit", goes as its own parameter; the first doc
		// returned is the stored parent with its child rows nested under their field.
		return (Map) ((List) json(s.post("frappe.desk.form.save.savedocs", "doc", doc, "action", action)).get("docs")).get(0);
	}

	/**
	 * Returns the whole parsed answer rather than just docs, because some tests also read docinfo;
	 * an unknown name gives an empty docs list, not an error.
	 */
	static Map getdoc(String doctype, String name) throws Exception {
		return json(s.getCmd("frappe.desk.form.load.getdoc", "doctype", doctype, "name", name));
	}

	/**
	 * Always sends the desk's local name "New Customer 1" with __islocal, so the server names the
	 * row from customer_name; two calls with different names must still give two rows.
	 */
	static String customer(String name) {
		return "{\"doctype\":\"Customer\",\"name\":\"New Customer 1\",\"__islocal\":1,\"customer_name\":\"" + name + "\",\"customer_type\":\"Company\"}";
	}

	/**
	 * Builds a Sales Order with one child row whose parent, parentfield and parenttype point back
	 * at the order. With local false the __islocal flag is left out, so savedocs treats the text
	 * as an update of a stored order. qty is written as a bare number, which Gson reads back as a
	 * double such as 2.0.
	 */
	static String so(String name, boolean local, String customer, String item, int qty) {
		return "{\"doctype\":\"Sales Order\",\"name\":\"" + name + "\"," + (local ? "\"__islocal\":1," : "") + "\"title\":\"" + name
			+ "\",\"customer\":\"" + customer + "\",\"transaction_date\":\"2026-03-01\",\"items\":[{\"doctype\":\"Sales Order Item\",\"name\":\"" + item
			+ "\",\"parent\":\"" + name + "\",\"parentfield\":\"items\",\"parenttype\":\"Sales Order\",\"item_code\":\"DT-I\",\"qty\":" + qty + "}]}";
	}

	@Test
	void doctypeIsTheJsonWithItsChildren() throws Exception {
		// docs holds the doctype itself first, followed by its child table doctypes.
		List docs = (List) json(s.getCmd("frappe.desk.form.load.getdoctype", "doctype", "Sales Order")).get("docs");
		assertEquals("Sales Order", ((Map) docs.get(0)).get("name"));
		assertEquals("Sales Order Item", ((Map) docs.get(1)).get("name"));
	}

	@Test
	void saveNewNamesByTitleFieldAutonameOrSeriesAndStoresChildren() throws Exception {
		// The title is swapped in so the order is named from it, while localname echoes the desk's
		// temporary name so the client can match the answer to its form.
		Map d = save(so("New Sales Order 1", true, "DT Cust", "DT-SO1-row", 2).replace("\"title\":\"New Sales Order 1\"", "\"title\":\"DT SO 1\""), "Save");
		assertEquals("DT SO 1", d.get("name"));
		assertEquals("New Sales Order 1", d.get("localname"));
		Map row = (Map) ((List) d.get("items")).get(0);
		// The child row is re-pointed to the final parent name, not to the local one.
		assertEquals("DT SO 1", row.get("parent"));
		assertEquals(2.0, row.get("qty"));
		// Reading the order back proves that exactly one child was stored, under the row name that
		// was sent.
		List items = (List) ((Map) ((List) getdoc("Sales Order", "DT SO 1").get("docs")).get(0)).get("items");
		assertEquals(1, items.size());
		assertEquals("DT-SO1-row", ((Map) items.get(0)).get("name"));

		// An Item takes its name from item_code.
		d = save("{\"doctype\":\"Item\",\"name\":\"New Item 1\",\"__islocal\":1,\"item_code\":\"DT-ITEM-1\",\"item_name\":\"Doc test item\",\"item_group\":\"All\"}", "Save");
		assertEquals("DT-ITEM-1", d.get("name"));
		// An empty name with a naming series yields the series prefix followed by six digits.
		d = save("{\"doctype\":\"ToDo\",\"name\":\"\",\"naming_series\":\"TD-\",\"__islocal\":1,\"description\":\"DT series\",\"status\":\"Open\"}", "Save");
		assertTrue(((String) d.get("name")).matches("TD-\\d{6}"), (String) d.get("name"));
		assertEquals("DT series", d.get("description"));
		// an Address of neither a customer nor a supplier is named by its title
		d = save("{\"doctype\":\"Address\",\"name\":\"New Address 1\",\"__islocal\":1,\"address_title\":\"DT Head Office\",\"address_type\":\"Office\",\"address_line1\":\"Dock 2\",\"city\":\"Gouda\"}", "Save");
		// An Address is named by its title, then a dash, then its type.
		assertEquals("DT Head Office-Office", d.get("name"));
		assertEquals("Dock 2", d.get("address_line1"));
		// a name typed with "$$" is stored and loaded as typed
		d = save("{\"doctype\":\"Customer\",\"name\":\"New Customer 1\",\"__islocal\":1,\"customer_name\":\"DT Ca$$h Carry\",\"customer_type\":\"Company\"}", "Save");
		assertEquals("DT Ca$$h Carry", d.get("name"));
	}

	@Test
	void secondSaveUpdatesAndSubmitSetsDocstatus() throws Exception {
		save(so("DT SO 2", true, "DT Cust", "DT-SO2-row", 1), "Save");
		// the desk's GET form; the same name and child row: updated, not inserted again
		Map d = (Map) ((List) json(s.getCmd("frappe.desk.form.save.savedocs", "doc", so("DT SO 2", false, "DT Cust B", "DT-SO2-row", 9), "action", "Submit")).get("docs")).get(0);
		// Submit sets docstatus to 1, and the same call also stores the changed customer and qty.
		assertEquals(1.0, d.get("docstatus"));
		d = (Map) ((List) getdoc("Sales Order", "DT SO 2").get("docs")).get(0);
		assertEquals("DT Cust B", d.get("customer"));
		assertEquals(1.0, d.get("docstatus"));
		List items = (List) d.get("items");
		// One row, not two: the row name matched the stored row, so that row was updated in place.
		assertEquals(1, items.size());
		assertEquals(9.0, ((Map) items.get(0)).get("qty"));
	}

	@Test
	void getdocCarriesCommentsAssignmentsTagsAndAddressList() throws Exception {
		save(customer("DT Getdoc Cust"), "Save");
		save("{\"doctype\":\"Address\",\"name\":\"New Address 1\",\"__islocal\":1,\"address_type\":\"Billing\",\"address_line1\":\"Main 1\",\"city\":\"Delft\",\"customer\":\"DT Getdoc Cust\",\"parent\":\"DT Getdoc Cust\",\"parenttype\":\"Customer\"}", "Save");
		json(s.post("frappe.client.insert", "doc", "{\"doctype\":\"Communication\",\"name\":\"DT-COMMENT-1\",\"communication_type\":\"Comment\",\"reference_doctype\":\"Customer\",\"reference_name\":\"DT Getdoc Cust\",\"content\":\"DT hello\"}"));
		json(s.post("frappe.client.insert", "doc", "{\"doctype\":\"ToDo\",\"name\":\"DT-ASSIGN-1\",\"owner\":\"Administrator\",\"description\":\"DT look\",\"status\":\"Open\",\"reference_type\":\"Customer\",\"reference_name\":\"DT Getdoc Cust\"}"));
		json(s.post("frappe.desk.tags.add_tag", "dt", "Customer", "dn", "DT Getdoc Cust", "tag", "dt-getdoc"));

		Map m = getdoc("Customer", "DT Getdoc Cust");
		Map doc = (Map) ((List) m.get("docs")).get(0);
		assertEquals("Company", doc.get("customer_type"));
		// Tags are kept as a comma-led list, so a single tag reads ",dt-getdoc".
		assertEquals(",dt-getdoc", doc.get("_user_tags"));
		Map addr = (Map) ((List) ((Map) doc.get("__onload")).get("addr_list")).get(0);
		// With no address_title, the address is named from its customer and its type.
		assertEquals("DT Getdoc Cust-Billing", addr.get("name"));
		// display joins the address lines with <br>; with no title it starts at the first line,
		// whereas the supplier test below sets a title and that title leads.
		assertEquals("Main 1<br>Delft", addr.get("display"));
		Map docinfo = (Map) m.get("docinfo");
		assertEquals("DT hello", ((Map) ((List) docinfo.get("communications")).get(0)).get("content"));
		assertEquals("DT-ASSIGN-1", ((Map) ((List) docinfo.get("assignments")).get(0)).get("name"));

		// An unknown name answers an empty docs list rather than an error.
		assertTrue(((List) getdoc("Customer", "DT Nobody").get("docs")).isEmpty());
	}

	@Test
	void supplierOpensWithItsAddressListAndDashboardInfo() throws Exception {
		save("{\"doctype\":\"Supplier\",\"name\":\"New Supplier 1\",\"__islocal\":1,\"supplier_name\":\"DT Bolt Works\",\"supplier_type\":\"Hardware\"}", "Save");
		save("{\"doctype\":\"Address\",\"name\":\"New Address 1\",\"__islocal\":1,\"address_title\":\"DT Bolt Works\",\"address_type\":\"Billing\",\"address_line1\":\"Bolt 3\",\"city\":\"Breda\",\"supplier\":\"DT Bolt Works\",\"parent\":\"DT Bolt Works\",\"parenttype\":\"Supplier\"}", "Save");
		Map onload = (Map) ((Map) ((List) getdoc("Supplier", "DT Bolt Works").get("docs")).get(0)).get("__onload");
		assertEquals("DT Bolt Works<br>Bolt 3<br>Breda", ((Map) ((List) onload.get("addr_list")).get(0)).get("display"));
		// Only the type of dashboard_info is checked; its contents are left open.
		assertTrue(onload.get("dashboard_info") instanceof Map, String.valueOf(onload));
	}

	@Test
	void newDocsAndRowsSavedUnderTheDesksLocalNamesKeepEachOther() throws Exception {
		// Both orders are sent under the same local parent name and the same local row name, each
		// row now flagged __islocal. The server must give each its own stored name, so the second
		// save must not overwrite the first.
		for (String t : new String[] { "A", "B" }) {
			save(so("New Sales Order 1", true, "DT Cust", "New Sales Order Item 1", 1).replace("\"title\":\"New Sales Order 1\"", "\"title\":\"DT Local " + t + "\"")
				.replace("\"item_code\":\"DT-I\"", "\"__islocal\":1,\"item_code\":\"DT-" + t + "\""), "Save");
		}
		for (String t : new String[] { "A", "B" }) {
			List<Map> items = (List<Map>) ((Map) ((List) getdoc("Sales Order", "DT Local " + t).get("docs")).get(0)).get("items");
			assertEquals(1, items.size());
			assertEquals("DT-" + t, items.get(0).get("item_code"));
		}
		String po = "{\"doctype\":\"Purchase Order\",\"name\":\"New Purchase Order 1\",\"__islocal\":1,\"naming_series\":\"PO-\",\"supplier\":\"DT Supp ";
		// Two purchase orders sent under the same local name must draw two different numbers from
		// the PO- series.
		String first = (String) save(po + "1\"}", "Save").get("name"), second = (String) save(po + "2\"}", "Save").get("name");
		assertTrue(first.matches("PO-\\d{6}") && second.matches("PO-\\d{6}") && !first.equals(second), first + " " + second);
		assertEquals("DT Supp 1", ((Map) ((List) getdoc("Purchase Order", first).get("docs")).get(0)).get("supplier"));
		for (String t : new String[] { "A", "B" }) {
			// __newname sets the stored name directly (DT SS A, then DT SS B), while the local
			// parent and row names stay the same for both saves.
			save("{\"doctype\":\"Salary Structure\",\"name\":\"New Salary Structure 1\",\"__islocal\":1,\"__newname\":\"DT SS " + t + "\",\"company\":\"DT Co\",\"earnings\":[{\"doctype\":\"Salary Detail\",\"name\":\"New Salary Detail 1\",\"__islocal\":1,\"parent\":\"New Salary Structure 1\",\"parentfield\":\"earnings\",\"parenttype\":\"Salary Structure\",\"salary_component\":\"DT Basic " + t + "\"}]}", "Save");
			// An Account is stored under its account_name, so the two saves must not collide.
			save("{\"doctype\":\"Account\",\"name\":\"New Account 1\",\"__islocal\":1,\"account_name\":\"DT Acc " + t + "\",\"company\":\"DT Co\"}", "Save");
		}
		for (String t : new String[] { "A", "B" }) {
			Map ss = (Map) ((List) getdoc("Salary Structure", "DT SS " + t).get("docs")).get(0);
			assertEquals("DT Basic " + t, ((Map) ((List) ss.get("earnings")).get(0)).get("salary_component"));
			assertEquals("DT Acc " + t, ((Map) ((List) getdoc("Account", "DT Acc " + t).get("docs")).get(0)).get("account_name"));
		}
	}

	@Test
	void insertThenDeleteAndDeleteItems() throws Exception {
		// insert answers the stored doc under "message" rather than "docs", already named from its
		// series.
		Map d = (Map) json(s.post("frappe.client.insert", "doc", "{\"doctype\":\"ToDo\",\"name\":\"\",\"naming_series\":\"TD-\",\"description\":\"DT inserted\",\"status\":\"Open\"}")).get("message");
		String name = (String) d.get("name");
		assertTrue(name.startsWith("TD-"), name);
		assertEquals("DT inserted", ((Map) ((List) getdoc("ToDo", name).get("docs")).get(0)).get("description"));
		// A long description must come back whole, not cut short.
		String text = "Call the customer about the delivery of the spring order and confirm the new address";
		json(s.post("frappe.client.insert", "doc", "{\"doctype\":\"ToDo\",\"name\":\"DT-LONG-1\",\"description\":\"" + text + "\",\"status\":\"Open\"}"));
		assertEquals(text, ((Map) ((List) getdoc("ToDo", "DT-LONG-1").get("docs")).get(0)).get("description"));

		// A successful delete answers an empty JSON object.
		assertEquals("{}", s.post("frappe.client.delete", "doctype", "ToDo", "name", name).body());
		assertTrue(((List) getdoc("ToDo", name).get("docs")).isEmpty());

		save(customer("DT Del A"), "Save");
		save(customer("DT Del B"), "Save");
		// delete_items takes a JSON array of names and removes all of them in one call.
		assertEquals("{}", s.post("frappe.desk.reportview.delete_items", "doctype", "Customer", "items", "[\"DT Del A\",\"DT Del B\"]").body());
		assertTrue(((List) getdoc("Customer", "DT Del A").get("docs")).isEmpty());
		assertTrue(((List) getdoc("Customer", "DT Del B").get("docs")).isEmpty());
	}

	@Test
	void validateLinkKnowsStoredNamesOnly() throws Exception {
		save(customer("DT Valid Cust"), "Save");
		// A stored name is echoed back as valid_value.
		assertEquals("DT Valid Cust", json(s.getCmd("frappe.desk.form.utils.validate_link", "value", "DT Valid Cust", "options", "Customer", "fetch", "")).get("valid_value"));
		Map m = json(s.getCmd("frappe.desk.form.utils.validate_link", "value", "DT Unknown Cust", "options", "Customer", "fetch", ""));
		// For an unknown name the key is still present with a JSON null, so the desk can tell "not
		// valid" apart from a missing answer.
		assertTrue(m.containsKey("valid_value"));
		assertNull(m.get("valid_value"));
	}

	@Test
	void openCountCountsTheLinkedRows() throws Exception {
		save(customer("DT Open Cust"), "Save");
		// The address links to the customer through its customer field, while the contact links
		// through parent and parenttype; both must be counted.
		save("{\"doctype\":\"Address\",\"name\":\"New Address 1\",\"__islocal\":1,\"address_type\":\"Shipping\",\"address_line1\":\"Dock 2\",\"city\":\"Gouda\",\"customer\":\"DT Open Cust\"}", "Save");
		save("{\"doctype\":\"Contact\",\"name\":\"New Contact 1\",\"__islocal\":1,\"first_name\":\"DT Open Contact\",\"parent\":\"DT Open Cust\",\"parenttype\":\"Customer\"}", "Save");
		Map message = (Map) json(s.post("frappe.desk.notifications.get_open_count", "doctype", "Customer", "name", "DT Open Cust")).get("message");
		Map<String, Double> counts = new java.util.HashMap<>();
		// Counts arrive as a list of name/count objects and are put into a map so the whole set is
		// compared regardless of order; Gson yields each number as a Double.
		for (Object o : (List) message.get("count")) counts.put((String) ((Map) o).get("name"), (Double) ((Map) o).get("count"));
		assertEquals(Map.of("Address", 1.0, "Contact", 1.0, "Communication", 0.0), counts);
		// timeline_data maps a day to a count; here today has 2, matching the address and the
		// contact saved just above.
		assertEquals(Map.of(LocalDate.now().toString(), 2.0), message.get("timeline_data"));
	}

	@Test
	void printShowsLabelsAndValues() throws Exception {
		// The doc is posted in full rather than stored first, so the print is built from the
		// posted fields.
		Map m = (Map) json(s.post("frappe.www.print.get_html_and_style", "doc",
			"{\"doctype\":\"Customer\",\"name\":\"DT Print Cust\",\"customer_name\":\"DT Print Cust\",\"tax_id\":\"NL-77\"}")).get("message");
		String html = (String) m.get("html");
		// The name appears as small text, and a field shows its label and its value.
		assertTrue(html.contains("<small>DT Print Cust</small>") && html.contains("<label>Tax ID</label>") && html.contains(">NL-77<"), html);
		assertTrue(m.containsKey("style"));
	}

	@Test
	void pdfOfAStoredDoc() throws Exception {
		save(customer("DT Pdf Cust"), "Save");
		// The PDF is fetched by a plain GET on the method URL with the name URL-encoded, and its
		// body must begin with the PDF signature.
		HttpResponse<String> r = s.get("/api/method/frappe.utils.print_format.download_pdf?doctype=Customer&name=DT%20Pdf%20Cust");
		assertEquals(200, r.statusCode());
		assertEquals("application/pdf", r.headers().firstValue("Content-Type").get());
		assertTrue(r.body().startsWith("%PDF"));
	}
}
