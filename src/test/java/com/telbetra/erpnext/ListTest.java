/*
 * Exercises the Customer list endpoints through one logged-in session that every test shares. The
 * setup saves four customers: three in one group, split between Company and Individual, and one in
 * a group whose name holds dollar signs. Each test then reads them back through the report view,
 * the sidebar tag counts or the link search, and compares customer names.
 */
package com.telbetra.erpnext;

import static com.telbetra.web_min.TestServer.json;
import static org.junit.jupiter.api.Assertions.assertEquals;

import java.sql.PreparedStatement;
import java.sql.ResultSet;
import java.util.ArrayList;
import java.util.List;
import java.util.Map;

import org.junit.jupiter.api.BeforeAll;
import org.junit.jupiter.api.Test;

import com.telbetra.db.DbHandle;
import com.telbetra.web_min.TestServer;

/** Lists: report view (filters, order, limit, remembered filters), sidebar tag counts, search_link */
public class ListTest {

	static TestServer.Session s;

	@BeforeAll
	static void start() throws Exception {
		TestServer.start();
		s = TestServer.Session.login();
		// Each triple is customer_name, customer_type and customer_group. The dollar signs in the
		// last group's name check that the value survives form encoding and filtering unchanged.
		// json fails the setup on any non-200 answer.
		for (String[] c : new String[][] { { "DT List A", "Company", "DT-List-Group" }, { "DT List B", "Company", "DT-List-Group" }, { "DT List C", "Individual", "DT-List-Group" },
				{ "DT Cash D", "Individual", "Cash $$ Buyers" } })
			json(s.post("frappe.desk.form.save.savedocs", "action", "Save", "doc", "{\"doctype\":\"Customer\",\"name\":\"New Customer 1\",\"__islocal\":1,\"customer_name\":\""
				+ c[0] + "\",\"customer_type\":\"" + c[1] + "\",\"customer_group\":\"" + c[2] + "\"}"));
	}

	/** names of the report view, in its order */
	static List<String> list(String filters, String order_by, String start, String page_length) throws Exception {
		// Only the name and customer_group columns are requested. start is the row offset and
		// page_length the page size, both sent as strings.
		Map m = json(s.post("frappe.desk.reportview.get", "doctype", "Customer", "fields",
			"[\"`tabCustomer`.`name`\",\"`tabCustomer`.`customer_group`\"]", "filters", filters, "order_by", order_by, "start", start, "page_length", page_length, "_", "1700000000000"));
		Map message = (Map) m.get("message");
		List<String> ans = new ArrayList<>();
		// With no message the result is an empty list, so a failing test shows a list difference
		// rather than a NullPointerException.
		if (message == null) return ans;
		// Rows come back as positional lists, so the column of name is looked up in keys rather
		// than taken as the first column.
		int idx = ((List) message.get("keys")).indexOf("name");
		for (Object row : (List) message.get("values")) ans.add((String) ((List) row).get(idx));
		return ans;
	}

	@Test
	void listHonoursFiltersOrderAndLimitAndRemembersTheFilters() throws Exception {
		assertEquals(List.of("DT Cash D"), list("[[\"Customer\",\"customer_group\",\"=\",\"Cash $$ Buyers\"]]", "`tabCustomer`.`customer_name` asc", "0", "20"));
		String group = "[[\"Customer\",\"customer_group\",\"=\",\"DT-List-Group\"]";
		// group leaves off its closing bracket so that it can be closed here or extended with a
		// second condition, as companies does.
		assertEquals(List.of("DT List A", "DT List B", "DT List C"), list(group + "]", "`tabCustomer`.`customer_name` asc", "0", "20"));
		String companies = group + ",[\"Customer\",\"customer_type\",\"=\",\"Company\"]]";
		assertEquals(List.of("DT List B", "DT List A"), list(companies, "`tabCustomer`.`customer_name` desc", "0", "20"));
		// With page_length 1, start 0 and then start 1 walk the descending list B, A one row at a
		// time.
		assertEquals(List.of("DT List B"), list(companies, "`tabCustomer`.`customer_name` desc", "0", "1"));
		assertEquals(List.of("DT List A"), list(companies, "`tabCustomer`.`customer_name` desc", "1", "1"));

		// The report view is expected to store the last filters per user and doctype. The last
		// call above used companies, so that string is read straight from the table.
		DbHandle h = Erp_Database.Instance.acquireDb(null);
		try {
			PreparedStatement st = h.getConnection().prepareStatement("select filters from \"ERP_User_ReportView\" where userid = 'Administrator' and doctype = 'Customer'");
			ResultSet rs = st.executeQuery();
			rs.next();
			assertEquals(companies, rs.getString(1));
			st.close();
		} finally {
			Erp_Database.Instance.releaseDb(h);
		}
	}

	@Test
	void sidebarCountsTags() throws Exception {
		for (String c : new String[] { "DT List A", "DT List C" })
			json(s.post("frappe.desk.tags.add_tag", "dt", "Customer", "dn", c, "tag", "dt-list-tag"));
		Map m = json(s.post("frappe.desk.reportview.get_sidebar_stats", "doctype", "Customer", "stats", "[\"_user_tags\"]"));
		List tags = (List) ((Map) ((Map) m.get("message")).get("stats")).get("_user_tags");
		// Gson reads JSON numbers as Double, so the tag count is matched as 2.0; the whole list is
		// the failure message.
		assertEquals(true, tags.contains(List.of("dt-list-tag", 2.0)), tags.toString());
	}

	static List<Object> search(String filters) throws Exception {
		List<Object> ans = new ArrayList<>();
		for (Object r : (List) json(s.post("frappe.desk.search.search_link", "txt", "DT List", "doctype", "Customer", "filters", filters)).get("results"))
			ans.add(((Map) r).get("value"));
		// Sorted because the search answer's order is not part of what is tested.
		ans.sort(null);
		return ans;
	}

	@Test
	void searchMatchesTheTextAndFiltersAsListOrObject() throws Exception {
		// The same search runs with no filters, with a field-to-value object, and with a list of
		// conditions.
		assertEquals(List.of("DT List A", "DT List B", "DT List C"), search("{}"));
		assertEquals(List.of("DT List C"), search("{\"customer_type\":\"Individual\"}"));
		assertEquals(List.of("DT List A", "DT List B"), search("[[\"Customer\",\"customer_type\",\"=\",\"Company\"]]"));
	}
}
