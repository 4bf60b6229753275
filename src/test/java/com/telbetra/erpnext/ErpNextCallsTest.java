/*
 * Checks ERPNext business methods against rows stored through savedocs. rows seeds one shared set
 * of ENC-named records before any test: a customer with an address, a supplier, receivable,
 * payable and group accounts, three ledger entries, an item with two bins, a material request with
 * two rows, an employee and a salary structure. Tests then call the methods by name, and message
 * asserts a 200 status and unwraps the "message" field. Since every test reads these seeded rows,
 * changing a seeded value changes expected numbers in several tests; some tests also save rows of
 * their own.
 */
package com.telbetra.erpnext;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertNull;
import static org.junit.jupiter.api.Assertions.assertTrue;

import java.net.http.HttpResponse;
import java.util.List;
import java.util.Map;

import org.junit.jupiter.api.BeforeAll;
import org.junit.jupiter.api.Test;

import com.google.gson.Gson;
import com.telbetra.web_min.TestServer;

/** ERPNext business calls (party, accounts, items, mapping, doc methods) on rows saved through savedocs */
public class ErpNextCallsTest {

	/**
	 * Set in rows and then shared by all tests.
	 */
	static TestServer.Session s;

	/**
	 * The seed JSON is written with single quotes, which are turned into double quotes before
	 * sending, so no value may contain an apostrophe. The answer is not checked, so a failed save
	 * only shows up later as a missing row.
	 */
	static void save(String doc) throws Exception {
		s.post("frappe.desk.form.save.savedocs", "action", "Save", "doc", doc.replace('\'', '"'));
	}

	/**
	 * Fails with the body as its message on any non-200 status; otherwise returns the "message"
	 * value, which is null when the method found no row.
	 */
	static Map message(HttpResponse<String> r) {
		assertEquals(200, r.statusCode(), r.body());
		return (Map) new Gson().fromJson(r.body(), Map.class).get("message");
	}

	/**
	 * Builds a child row in the same single-quote form; rest is spliced in as is, so it must be a
	 * list of 'key':value pairs without braces.
	 */
	static String child(String doctype, String name, String parent, String parenttype, String field, String rest) {
		return "{'doctype':'" + doctype + "','name':'" + name + "','parent':'" + parent + "','parenttype':'" + parenttype
			+ "','parentfield':'" + field + "','__islocal':1," + rest + "}";
	}

	@BeforeAll
	static void rows() throws Exception {
		TestServer.start();
		s = TestServer.Session.login();
		save("{'doctype':'Customer','name':'New Customer 1','__islocal':1,'customer_name':'ENC Cust','customer_type':'Company','territory':'ENC Land'}");
		save("{'doctype':'Address','name':'ENC Addr','__islocal':1,'address_type':'Billing','address_line1':'1 Main St','city':'Bern','customer':'ENC Cust'}");
		save("{'doctype':'Supplier','name':'New Supplier 1','__islocal':1,'supplier_name':'ENC Supp','supplier_type':'Services'}");
		save("{'doctype':'Account','name':'ENC Debtors','__islocal':1,'account_name':'ENC Debtors','company':'ENC Co','account_type':'Receivable','root_type':'Asset','is_group':0}");
		save("{'doctype':'Account','name':'ENC Creditors','__islocal':1,'account_name':'ENC Creditors','company':'ENC Co','account_type':'Payable','root_type':'Liability','is_group':0}");
		save("{'doctype':'Account','name':'ENC Assets','__islocal':1,'account_name':'ENC Assets','company':'ENC Co','root_type':'Asset','is_group':1}");
		// The customer's ledger is 150 debit and 40 credit, netting 110, and the supplier has one
		// 70 credit; the payment and balance tests expect these sums.
		save("{'doctype':'GL Entry','name':'ENC-GL-1','__islocal':1,'account':'ENC Debtors','party_type':'Customer','party':'ENC Cust','debit':150,'credit':0,'company':'ENC Co'}");
		save("{'doctype':'GL Entry','name':'ENC-GL-2','__islocal':1,'account':'ENC Debtors','party_type':'Customer','party':'ENC Cust','debit':0,'credit':40,'company':'ENC Co'}");
		save("{'doctype':'GL Entry','name':'ENC-GL-3','__islocal':1,'account':'ENC Creditors','party_type':'Supplier','party':'ENC Supp','debit':0,'credit':70,'company':'ENC Co'}");
		save("{'doctype':'Item','name':'New Item 1','__islocal':1,'item_code':'ENC-ITEM','item_name':'ENC Widget','item_group':'Products','stock_uom':'Nos','standard_rate':12.5,'default_warehouse':'ENC Stores'}");
		// The bin in the item's default warehouse holds the actual quantity of 7 that
		// get_item_details reports.
		save("{'doctype':'Bin','name':'ENC-BIN-1','__islocal':1,'item_code':'ENC-ITEM','warehouse':'ENC Stores','actual_qty':7,'projected_qty':5}");
		save("{'doctype':'Bin','name':'ENC-BIN-2','__islocal':1,'item_code':'ENC-ITEM','warehouse':'ENC Shop','actual_qty':1,'projected_qty':1}");
		// The material request is stored under the title ENC-MR, which the mapping test looks up;
		// its children carry the local parent name.
		save("{'doctype':'Material Request','name':'New Material Request 1','__islocal':1,'title':'ENC-MR','material_request_type':'Purchase','transaction_date':'2026-03-01','company':'ENC Co','items':["
			+ child("Material Request Item", "enc-mri-1", "New Material Request 1", "Material Request", "items", "'item_code':'ENC-ITEM','qty':4,'uom':'Nos','schedule_date':'2026-03-10','warehouse':'ENC Stores'") + ","
			+ child("Material Request Item", "enc-mri-2", "New Material Request 1", "Material Request", "items", "'item_code':'ENC-BOLT','qty':9,'uom':'Box','schedule_date':'2026-03-12','warehouse':'ENC Shop'") + "]}");
		save("{'doctype':'Employee','name':'New Employee 1','__islocal':1,'employee_name':'ENC Emp','status':'Active','company':'ENC Co'}");
		// The structure links the employee and holds 3000 of Basic earnings and 500 of Tax
		// deductions, which the payroll tests net to 2500.
		save("{'doctype':'Salary Structure','name':'ENC Structure','__islocal':1,'company':'ENC Co','is_active':'Yes','payroll_frequency':'Monthly','employees':["
			+ child("Salary Structure Employee", "enc-sse-1", "ENC Structure", "Salary Structure", "employees", "'employee':'ENC Emp'") + "],'earnings':["
			+ child("Salary Detail", "enc-sd-1", "ENC Structure", "Salary Structure", "earnings", "'salary_component':'Basic','amount':3000") + "],'deductions':["
			+ child("Salary Detail", "enc-sd-2", "ENC Structure", "Salary Structure", "deductions", "'salary_component':'Tax','amount':500") + "]}");
	}

	@Test
	void partyDetailsFollowTheDoctype() throws Exception {
		// Customer details carry the territory and the billing address saved in rows.
		Map so = message(s.getCmd("erpnext.accounts.party.get_party_details", "party_type", "Customer", "party", "ENC Cust", "doctype", "Sales Order"));
		assertEquals("ENC Land", so.get("territory"));
		assertTrue(((String) so.get("address_display")).startsWith("1 Main St, Bern"));
		// Both buying doctypes take a supplier and answer its name and type.
		for (String doctype : new String[] { "Purchase Order", "Supplier Quotation" }) {
			Map po = message(s.post("erpnext.accounts.party.get_party_details", "party_type", "Supplier", "party", "ENC Supp", "doctype", doctype));
			assertEquals("ENC Supp", po.get("supplier_name"));
			assertEquals("Services", po.get("supplier_type"));
		}
		// a Sales Order's party is a customer: a supplier gives no row
		assertNull(message(s.post("erpnext.accounts.party.get_party_details", "party_type", "Supplier", "party", "ENC Supp", "doctype", "Sales Order")));
	}

	@Test
	void paymentPartyDetailsSumTheLedger() throws Exception {
		String cmd = "erpnext.accounts.doctype.payment_entry.payment_entry.get_party_details";
		// party_balance is debit minus credit over the party's entries, 150 - 40 = 110;
		// account_balance is the same because ENC Debtors holds only those two entries.
		Map c = message(s.post(cmd, "company", "ENC Co", "party_type", "Customer", "party", "ENC Cust", "date", "2026-03-02"));
		assertEquals("ENC Debtors", c.get("party_account"));
		assertEquals(110.0, c.get("party_balance"));
		assertEquals(110.0, c.get("account_balance"));
		Map p = message(s.post(cmd, "company", "ENC Co", "party_type", "Supplier", "party", "ENC Supp", "date", "2026-03-02"));
		assertEquals("ENC Creditors", p.get("party_account"));
		// The supplier has only a 70 credit, so its balance is 0 - 70 = -70.
		assertEquals(-70.0, p.get("party_balance"));
	}

	@Test
	void accountBalanceAndPartyType() throws Exception {
		// A Payable account gives party type Supplier, and its balance is the same 0 - 70.
		Map m = message(s.post("erpnext.accounts.doctype.journal_entry.journal_entry.get_account_balance_and_party_type",
			"company", "ENC Co", "account", "ENC Creditors", "date", "2026-03-02", "debit", "0", "credit", "0"));
		assertEquals(-70.0, m.get("balance"));
		assertEquals("Supplier", m.get("party_type"));
	}

	@Test
	void newAccountTakesTheParentsRootType() throws Exception {
		// An empty root_type must be replaced by the parent's root type, here Asset from ENC
		// Assets.
		HttpResponse<String> r = s.post("erpnext.accounts.utils.add_ac", "doctype", "Account", "account_name", "ENC Cash", "parent", "ENC Assets",
			"parent_account", "ENC Assets", "root_type", "", "company", "ENC Co", "is_group", "0");
		assertEquals("ENC Cash", new Gson().fromJson(r.body(), Map.class).get("message"));
		Map doc = (Map) ((List) new Gson().fromJson(s.post("frappe.desk.form.load.getdoc", "doctype", "Account", "name", "ENC Cash").body(), Map.class).get("docs")).get(0);
		assertEquals("Asset", doc.get("root_type"));
		assertEquals("ENC Assets", doc.get("parent_account"));
		// the desk leaves out a root type that was not chosen
		r = s.post("erpnext.accounts.utils.add_ac", "doctype", "Account", "account_name", "ENC Petty Cash", "parent", "ENC Assets",
			"parent_account", "ENC Assets", "company", "ENC Co", "is_group", "0");
		// Leaving root_type out entirely must give the same result as sending it empty.
		assertEquals("ENC Petty Cash", new Gson().fromJson(r.body(), Map.class).get("message"), r.body());
		doc = (Map) ((List) new Gson().fromJson(s.post("frappe.desk.form.load.getdoc", "doctype", "Account", "name", "ENC Petty Cash").body(), Map.class).get("docs")).get(0);
		assertEquals("Asset", doc.get("root_type"));
	}

	@Test
	void itemDetailsAndStockRows() throws Exception {
		String cmd = "erpnext.stock.get_item_details.get_item_details";
		// args is one JSON text. The answer carries item_name, rate from standard_rate and
		// actual_qty from the default warehouse's bin, which is 7 rather than the other bin's 1.
		Map m = message(s.post(cmd, "args", "{\"item_code\":\"ENC-ITEM\",\"doctype\":\"Sales Order\",\"name\":\"SO-ENC\"}"));
		assertEquals("ENC Widget", m.get("item_name"));
		assertEquals(12.5, m.get("rate"));
		assertEquals(7.0, m.get("actual_qty"));
		// an unknown item answers only the args' doctype and name
		assertEquals(Map.of("name", "SO-ENC", "doctype", "Sales Order"),
			message(s.post(cmd, "args", "{\"item_code\":\"ENC-NONE\",\"doctype\":\"Sales Order\",\"name\":\"SO-ENC\"}")));

		// Bins are expected with ENC Shop first, so ENC Stores, with a projected 5, comes second.
		HttpResponse<String> r = s.post("erpnext.stock.dashboard.item_dashboard.get_data", "item_code", "ENC-ITEM");
		List<Map> bins = (List<Map>) new Gson().fromJson(r.body(), Map.class).get("message");
		assertEquals(2, bins.size());
		assertEquals("ENC Shop", bins.get(0).get("warehouse"));
		assertEquals(5.0, bins.get(1).get("projected_qty"));
	}

	@Test
	void materialRequestMapsToPurchaseOrderWithItsItems() throws Exception {
		// make_mapped_doc runs the named mapper on the request found by its title; with empty
		// selected_children, both rows are mapped.
		Map po = message(s.post("frappe.model.mapper.make_mapped_doc", "method", "erpnext.stock.doctype.material_request.material_request.make_purchase_order",
			"source_name", "ENC-MR", "selected_children", "{}"));
		assertEquals("Purchase Order", po.get("doctype"));
		// The new order is unsaved and flagged __islocal, and each mapped row points at its name.
		assertEquals(1.0, po.get("__islocal"));
		assertEquals("ENC Co", po.get("company"));
		List<Map> items = (List<Map>) po.get("items");
		assertEquals(2, items.size());
		// Each row's fields are joined with "|" so the whole row is compared in one assertion; qty
		// reads back as a double, so 4 shows as "4.0".
		String[][] want = { { "ENC-ITEM", "4.0", "Nos", "ENC Stores", "2026-03-10" }, { "ENC-BOLT", "9.0", "Box", "ENC Shop", "2026-03-12" } };
		for (int i = 0; i < 2; i++) {
			Map it = items.get(i);
			assertEquals("Purchase Order Item", it.get("doctype"));
			assertEquals(po.get("name"), it.get("parent"));
			assertEquals(String.join("|", want[i]), it.get("item_code") + "|" + it.get("qty") + "|" + it.get("uom") + "|" + it.get("warehouse") + "|" + it.get("schedule_date"));
		}
	}

	/**
	 * Lists each child row as doctype|item_code|qty followed by ";", in row order, so the rows of
	 * two documents can be compared as one string.
	 */
	static String rows(Map doc) {
		String ans = "";
		for (Map it : (List<Map>) doc.get("items")) ans += it.get("doctype") + "|" + it.get("item_code") + "|" + it.get("qty") + ";";
		return ans;
	}

	@Test
	void purchaseOrderMapsToAReceiptNumberedFromItsSeries() throws Exception {
		save("{'doctype':'Purchase Order','name':'ENC-PO','__islocal':1,'supplier':'ENC Supp','company':'ENC Co','transaction_date':'2026-03-02','items':["
			+ child("Purchase Order Item", "enc-poi-1", "ENC-PO", "Purchase Order", "items", "'item_code':'ENC-ITEM','qty':3,'uom':'Nos'") + ","
			+ child("Purchase Order Item", "enc-poi-2", "ENC-PO", "Purchase Order", "items", "'item_code':'ENC-BOLT','qty':6,'uom':'Box'") + "]}");
		// The receipt is mapped over GET with an empty target_doc, copying the supplier and both
		// rows.
		Map pr = message(s.getCmd("erpnext.buying.doctype.purchase_order.purchase_order.make_purchase_receipt", "source_name", "ENC-PO", "target_doc", ""));
		assertEquals("Purchase Receipt", pr.get("doctype"));
		assertEquals(1.0, pr.get("__islocal"));
		assertEquals("ENC Supp", pr.get("supplier"));
		String want = "Purchase Receipt Item|ENC-ITEM|3.0;Purchase Receipt Item|ENC-BOLT|6.0;";
		assertEquals(want, rows(pr));

		// the desk names the new doc and its rows locally; the first save numbers the receipt from PREC-
		pr.put("name", "New Purchase Receipt 1");
		List<Map> items = (List<Map>) pr.get("items");
		// The rows get the desk's local names and point at the local parent, as the desk sends
		// them before a first save.
		for (int i = 0; i < items.size(); i++) {
			items.get(i).put("name", "New Purchase Receipt Item " + (i + 1));
			items.get(i).put("parent", "New Purchase Receipt 1");
		}
		// The mapped map is sent back as JSON through savedocs, and its __islocal flag makes the
		// save an insert.
		Map saved = (Map) ((List) TestServer.json(s.post("frappe.desk.form.save.savedocs", "action", "Save", "doc", new Gson().toJson(pr))).get("docs")).get(0);
		String name = (String) saved.get("name");
		assertTrue(name.matches("PREC-\\d{6}"), name);
		Map got = (Map) ((List) TestServer.json(s.getCmd("frappe.desk.form.load.getdoc", "doctype", "Purchase Receipt", "name", name)).get("docs")).get(0);
		// The stored rows match the mapped ones, so the final receipt name replaced the local
		// parent name in each child.
		assertEquals(want, rows(got));
	}

	@Test
	void salarySlipDetailsNeedAPayrollFrequency() throws Exception {
		// The slip text is left open so each call can append a payroll_frequency and close the
		// brace.
		String slip = "{\"doctype\":\"Salary Slip\",\"name\":\"New Salary Slip 1\",\"__islocal\":1,\"employee\":\"ENC Emp\",\"employee_name\":\"ENC Emp\",\"posting_date\":\"2026-02-10\"";
		Map r = new Gson().fromJson(s.getCmd("runserverobj", "method", "get_emp_and_leave_details", "docs", slip + "}").body(), Map.class);
		// Without a frequency, the method answers through _server_messages.
		assertTrue(((String) r.get("_server_messages")).contains("Please set Payroll Frequency first"));
		r = new Gson().fromJson(s.getCmd("runserverobj", "method", "get_emp_and_leave_details", "docs", slip + ",\"payroll_frequency\":\"Weekly\"}").body(), Map.class);
		// ENC Structure is Monthly, and a Weekly request gets an empty docs list.
		assertEquals(List.of(), r.get("docs"));
		r = new Gson().fromJson(s.getCmd("runserverobj", "method", "get_emp_and_leave_details", "docs", slip + ",\"payroll_frequency\":\"Monthly\"}").body(), Map.class);
		Map doc = (Map) ((List) r.get("docs")).get(0);
		assertEquals("ENC Structure", doc.get("salary_structure"));
		// A Monthly period runs from the first to the last day of the posting date's month.
		assertEquals("2026-02-01|2026-02-28", doc.get("start_date") + "|" + doc.get("end_date"));
		assertEquals("Basic", ((Map) ((List) doc.get("earnings")).get(0)).get("salary_component"));
		assertEquals(2500.0, doc.get("gross_pay"));
	}

	@Test
	void salarySlipsAreCreatedOncePerPeriod() throws Exception {
		// The Process Payroll doc is named after its doctype.
		String docs = "{\"doctype\":\"Process Payroll\",\"name\":\"Process Payroll\",\"payroll_frequency\":\"Monthly\",\"company\":\"ENC Co\",\"posting_date\":\"2026-04-15\"}";
		String msg = (String) new Gson().fromJson(s.getCmd("runserverobj", "method", "create_sal_slip", "docs", docs).body(), Map.class).get("message");
		// The message links to each new slip, which is named Sal Slip/employee/period start.
		assertTrue(msg.contains("#Form/Salary Slip/Sal Slip/ENC Emp/2026-04-01"), msg);
		Map slip = (Map) ((List) new Gson().fromJson(s.post("frappe.desk.form.load.getdoc", "doctype", "Salary Slip", "name", "Sal Slip/ENC Emp/2026-04-01").body(), Map.class).get("docs")).get(0);
		// Net pay is the 3000 of Basic less the 500 of Tax.
		assertEquals(2500.0, slip.get("net_pay"));
		// A second run for the same period must not make another slip.
		msg = (String) new Gson().fromJson(s.getCmd("runserverobj", "method", "create_sal_slip", "docs", docs).body(), Map.class).get("message");
		assertTrue(msg.contains("salary slip already created"), msg);
	}

	@Test
	void weeklyOffDatesAndRetirementDate() throws Exception {
		String docs = "{\"doctype\":\"Holiday List\",\"name\":\"ENC HL\",\"holiday_list_name\":\"ENC HL\",\"weekly_off\":\"Sunday\",\"from_date\":\"2026-03-01\",\"to_date\":\"2026-03-20\"}";
		// holidays is filled with each Sunday from from_date to to_date, which gives three in this
		// range.
		Map hl = (Map) ((List) new Gson().fromJson(s.getCmd("runserverobj", "method", "get_weekly_off_dates", "docs", docs).body(), Map.class).get("docs")).get(0);
		List<Map> days = (List<Map>) hl.get("holidays");
		assertEquals("2026-03-01 2026-03-08 2026-03-15", days.get(0).get("holiday_date") + " " + days.get(1).get("holiday_date") + " " + days.get(2).get("holiday_date"));
		assertEquals(3, days.size());
		// get_last_purchase_rate answers 1000 even for an empty doc.
		assertEquals(1000.0, new Gson().fromJson(s.getCmd("runserverobj", "method", "get_last_purchase_rate", "docs", "{}").body(), Map.class).get("message"));

		Map m = message(s.post("erpnext.hr.doctype.employee.employee.get_retirement_date", "date_of_birth", "1980-05-17"));
		// The retirement date is sixty years after the date of birth, on the same day and month.
		assertEquals("2040-05-17", m.get("date_of_retirement"));
	}

	@Test
	void fixedAnswersAndUnimplementedAsWritten() throws Exception {
		// The rate is compared as an exact double.
		assertEquals(1.0 / 12000, new Gson().fromJson(s.post("erpnext.setup.utils.get_exchange_rate", "from_currency", "EUR", "to_currency", "IDR").body(), Map.class).get("message"));
		// These two calls each answer an empty JSON object.
		assertEquals("{}", s.post("erpnext.controllers.accounts_controller.get_default_taxes_and_charges", "master_doctype", "Sales Taxes and Charges Template").body());
		assertEquals("{}", s.post("erpnext.stock.doctype.stock_entry.stock_entry.get_warehouse_details", "args", "{}").body());
		// get_against_jv answers with status 500.
		assertEquals(500, s.post("erpnext.accounts.doctype.journal_entry.journal_entry.get_against_jv", "doctype", "Journal Entry").statusCode());
	}
}
