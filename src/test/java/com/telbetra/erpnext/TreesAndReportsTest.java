/*
 * Drives the tree and query-report endpoints over HTTP with one shared logged-in session. The
 * setup inserts two small Asset account trees, a root-level Income account and a two-level
 * warehouse tree, all named with a TRT prefix. Tests then post GL entries through insert and read
 * the effects back through tree node balances and report rows. Entries written by one test stay in
 * the database. Where other rows can add to a total, the report test compares differences instead:
 * March minus February, and the Trial Balance debit before and after.
 */
package com.telbetra.erpnext;

import static com.telbetra.web_min.TestServer.json;
import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertFalse;
import static org.junit.jupiter.api.Assertions.assertTrue;

import java.net.http.HttpResponse;
import java.util.ArrayList;
import java.util.List;
import java.util.Map;

import org.junit.jupiter.api.BeforeAll;
import org.junit.jupiter.api.Test;

import com.google.gson.Gson;
import com.telbetra.web_min.TestServer;

/** Trees (XTask_GetChildren, Py_Frappe_Desk_TreeView) and query reports (XTask_GetScript, XTask_RunReport) */
public class TreesAndReportsTest {

	static TestServer.Session s;

	@BeforeAll
	static void start() throws Exception {
		TestServer.start();
		s = TestServer.Session.login();
		// Each parent is inserted before the child that names it in parent_account.
		insert("{\"doctype\":\"Account\",\"name\":\"TRT Assets\",\"account_name\":\"TRT Assets\",\"is_group\":1,\"root_type\":\"Asset\"}");
		insert("{\"doctype\":\"Account\",\"name\":\"TRT Bank\",\"account_name\":\"TRT Bank\",\"parent_account\":\"TRT Assets\",\"is_group\":0,\"root_type\":\"Asset\",\"account_type\":\"Bank\"}");
		insert("{\"doctype\":\"Account\",\"name\":\"TRT Tree\",\"account_name\":\"TRT Tree\",\"is_group\":1,\"root_type\":\"Asset\"}");
		insert("{\"doctype\":\"Account\",\"name\":\"TRT Leaf\",\"account_name\":\"TRT Leaf\",\"parent_account\":\"TRT Tree\",\"is_group\":0,\"root_type\":\"Asset\"}");
		insert("{\"doctype\":\"Account\",\"name\":\"TRT Sales\",\"account_name\":\"TRT Sales\",\"is_group\":0,\"root_type\":\"Income\"}");
		insert("{\"doctype\":\"Warehouse\",\"name\":\"TRT All\",\"warehouse_name\":\"TRT All\",\"is_group\":1}");
		insert("{\"doctype\":\"Warehouse\",\"name\":\"TRT Stores\",\"warehouse_name\":\"TRT Stores\",\"parent_warehouse\":\"TRT All\",\"is_group\":0}");
	}

	/**
	 * Asserting on message makes a rejected insert fail at the row that caused it.
	 */
	static void insert(String doc) throws Exception {
		assertTrue(json(s.post("frappe.client.insert", "doc", doc)).containsKey("message"));
	}

	/**
	 * With party null, both party fields are left out and partyType is ignored. The amounts are
	 * concatenated as Java doubles, so 30 is sent as 30.0.
	 */
	static void gl(String name, String date, String account, double debit, double credit, String partyType, String party, String voucher) throws Exception {
		insert("{\"doctype\":\"GL Entry\",\"name\":\"" + name + "\",\"posting_date\":\"" + date + "\",\"account\":\"" + account + "\",\"debit\":" + debit
			+ ",\"credit\":" + credit + (party == null ? "" : ",\"party_type\":\"" + partyType + "\",\"party\":\"" + party + "\"")
			+ ",\"voucher_type\":\"Journal Entry\",\"voucher_no\":\"" + voucher + "\"}");
	}

	/** the nodes of an answer by value */
	static Map<String, Map> nodes(HttpResponse<String> r) {
		// LinkedHashMap keeps the server's order, so the keySet comparisons below check order as
		// well as content. A repeated value would replace the earlier node.
		Map<String, Map> m = new java.util.LinkedHashMap<>();
		for (Object o : (List) json(r).get("message")) m.put((String) ((Map) o).get("value"), (Map) o);
		return m;
	}

	@Test
	void accountTreeRootAndChildNodesPostAndGet() throws Exception {
		// The 30 debit on the leaf is expected both as the leaf's balance and as the balance of
		// its group TRT Tree.
		gl("TRT-GL-T1", "2017-02-01", "TRT Leaf", 30, 0, null, null, "TRT-JV-T");
		// The same checks run once over POST and once over GET.
		for (boolean post : new boolean[] { true, false }) {
			// Parent "Accounts" asks for the root level, so TRT Tree must appear there and its
			// leaf must not.
			String[] root = { "doctype", "Account", "parent", "Accounts" };
			Map<String, Map> roots = nodes(post ? s.post("frappe.desk.treeview.get_children", root) : s.getCmd("frappe.desk.treeview.get_children", root));
			assertEquals(1.0, roots.get("TRT Tree").get("expandable"));
			assertEquals(30.0, roots.get("TRT Tree").get("balance"));
			assertFalse(roots.containsKey("TRT Leaf"));
			String[] child = { "doctype", "Account", "parent", "TRT Tree" };
			Map<String, Map> kids = nodes(post ? s.post("erpnext.accounts.utils.get_children", child) : s.getCmd("erpnext.accounts.utils.get_children", child));
			assertEquals(List.of("TRT Leaf"), new ArrayList<>(kids.keySet()));
			assertEquals(30.0, kids.get("TRT Leaf").get("balance"));
			assertEquals(0.0, kids.get("TRT Leaf").get("expandable"));
		}
	}

	@Test
	void warehouseTreeAndAllNodes() throws Exception {
		assertTrue(nodes(s.getCmd("erpnext.stock.doctype.warehouse.warehouse.get_children", "doctype", "Warehouse", "parent", "Warehouses")).containsKey("TRT All"));
		assertTrue(nodes(s.post("frappe.desk.treeview.get_children", "doctype", "Warehouse", "parent", "Warehouses")).containsKey("TRT All"));
		assertEquals(List.of("TRT Stores"), new ArrayList<>(nodes(s.getCmd("frappe.desk.treeview.get_children", "doctype", "Warehouse", "parent", "TRT All")).keySet()));
		// With tree_method given, the answer is expected to hold one entry per expanded parent,
		// with that parent's children under data.
		List all = (List) json(s.post("frappe.desk.treeview.get_all_nodes", "tree_method", "erpnext.stock.doctype.warehouse.warehouse.get_children",
			"tree_args", "{\"doctype\":\"Warehouse\"}", "parent", "TRT All")).get("message");
		assertEquals(1, all.size());
		assertEquals("TRT All", ((Map) all.get(0)).get("parent"));
		assertEquals("TRT Stores", ((Map) ((List) ((Map) all.get(0)).get("data")).get(0)).get("value"));
		// Without tree_method, only the doctype in tree_args says which tree to walk; here it is
		// the Account tree below TRT Assets.
		all = (List) json(s.post("frappe.desk.treeview.get_all_nodes", "tree_args", "{\"doctype\":\"Account\"}", "parent", "TRT Assets")).get("message");
		assertEquals("TRT Bank", ((Map) ((List) ((Map) all.get(0)).get("data")).get(0)).get("value"));
	}

	/**
	 * Only the report name is sent, so each report runs on its default filters.
	 */
	static Map run(String report) throws Exception {
		return (Map) json(s.post("frappe.desk.query_report.run", "report_name", report)).get("message");
	}

	@Test
	void scriptAndEveryRegisteredReportRuns() throws Exception {
		Map script = (Map) json(s.post("frappe.desk.query_report.get_script", "report_name", "General Ledger")).get("message");
		assertTrue(((String) script.get("script")).contains("frappe.query_reports[\"General Ledger\"]"));
		// Every listed report must answer with at least one column and a list as result; the
		// report name is the failure message.
		for (String r : new String[] { "Accounts Payable", "Accounts Receivable", "Balance Sheet", "Cash Flow", "General Ledger",
				"Profit and Loss Statement", "Permitted Documents For User", "Trial Balance" }) {
			Map m = run(r);
			assertFalse(((List) m.get("columns")).isEmpty(), r);
			assertTrue(m.get("result") instanceof List, r);
		}
		assertTrue(((Map) ((Map) run("Profit and Loss Statement").get("chart")).get("data")).containsKey("columns"));
	}

	/**
	 * Returns the first map row whose key equals value, skipping rows that are lists. It returns
	 * null when none matches, and callers then fail with a NullPointerException.
	 */
	static Map row(Map report, String key, Object value) {
		for (Object o : (List) report.get("result")) if (o instanceof Map && value.equals(((Map) o).get(key))) return (Map) o;
		return null;
	}

	@Test
	void reportRowsFollowTheGlRows() throws Exception {
		// A balanced invoice: 100 debit to the bank with a customer party, and 100 credit to
		// sales.
		gl("TRT-GL-R1", "2017-03-10", "TRT Bank", 100, 0, "Customer", "TRT Customer", "TRT-SINV-1");
		gl("TRT-GL-R2", "2017-03-10", "TRT Sales", 0, 100, null, null, "TRT-SINV-1");
		boolean seen = false;
		// General Ledger rows are lists, so the voucher number is searched in every cell.
		for (Object o : (List) run("General Ledger").get("result")) seen |= ((List) o).contains("TRT-SINV-1");
		assertTrue(seen);
		// Kept as a baseline, since earlier tests or runs may have posted to TRT Bank.
		double debit = (Double) row(run("Trial Balance"), "account", "TRT Bank").get("debit");
		Map bs = row(run("Balance Sheet"), "account", "TRT Bank");
		// Balance Sheet columns are keyed by month. Mar minus feb isolates the March posting: feb
		// 0 and mar 100 give the expected 100.
		double feb = (Double) bs.get("feb_2017"), mar = (Double) bs.get("mar_2017");
		assertEquals(100.0, mar - feb);
		assertEquals(100.0, (Double) row(run("Profit and Loss Statement"), "account", "TRT Sales").get("mar_2017"));
		// The invoice is still unpaid here, so its whole 100 is outstanding.
		assertEquals(100.0, (Double) row(run("Accounts Receivable"), "Voucher No", "TRT-SINV-1").get("Outstanding Amount"));

		// a payment against the invoice, and a row outside the fixed period of 2017
		insert("{\"doctype\":\"GL Entry\",\"name\":\"TRT-GL-R3\",\"posting_date\":\"2017-04-02\",\"account\":\"TRT Bank\",\"debit\":0,\"credit\":60,"
			+ "\"party_type\":\"Customer\",\"party\":\"TRT Customer\",\"voucher_type\":\"Payment Entry\",\"voucher_no\":\"TRT-PAY-1\",\"against_voucher\":\"TRT-SINV-1\"}");
		// This 2026 row lies outside the 2017 periods. Trial Balance is expected to include it
		// (baseline plus 7), while the Balance Sheet months below are not.
		gl("TRT-GL-R4", "2026-05-01", "TRT Bank", 7, 0, null, null, "TRT-JV-R4");
		assertEquals(debit + 7, (Double) row(run("Trial Balance"), "account", "TRT Bank").get("debit"));
		// The 60 payment against TRT-SINV-1 leaves 100 - 60 = 40 outstanding.
		assertEquals(40.0, (Double) row(run("Accounts Receivable"), "Voucher No", "TRT-SINV-1").get("Outstanding Amount"));
		// a supplier's open voucher: Accounts Payable keys and links it as a Supplier
		insert("{\"doctype\":\"Account\",\"name\":\"TRT Creditors\",\"account_name\":\"TRT Creditors\",\"is_group\":0,\"root_type\":\"Liability\",\"account_type\":\"Payable\"}");
		gl("TRT-GL-R5", "2017-03-12", "TRT Creditors", 0, 25, "Supplier", "TRT Supplier", "TRT-PINV-1");
		// Column index 1 is expected to be the party column, named after Supplier in every part.
		Map ap = run("Accounts Payable"), party = (Map) ((List) ap.get("columns")).get(1);
		assertEquals("Supplier|Link/Supplier|Supplier", party.get("fieldname") + "|" + party.get("fieldtype") + "|" + party.get("label"));
		assertEquals("TRT Supplier", row(ap, "Voucher No", "TRT-PINV-1").get("Supplier"));
		bs = row(run("Balance Sheet"), "account", "TRT Bank");
		// March is unchanged because the payment falls in April and the 2026 row in no 2017 month.
		assertEquals(mar, (Double) bs.get("mar_2017"));
		// December 2017 includes the April credit of 60 but not the 2026 debit of 7.
		assertEquals(mar - 60, (Double) bs.get("dec_2017"));
	}
}
