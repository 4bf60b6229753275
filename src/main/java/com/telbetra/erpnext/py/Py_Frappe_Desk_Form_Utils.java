/*
 * Answers the validate_link command by looking up a value in a doctype's title field and returning
 * the stored value as JSON, along with any extra columns the client asks for. doGet splits the
 * comma-separated fetch parameter into trimmed column names. validateLink_AsJson resolves the
 * doctype and owns the database handle. docCheckExists builds a single-row query for the current
 * SQL dialect and fills the fetch_values list that it is given. An SQL error is printed, and the
 * response body is then null.
 */
package com.telbetra.erpnext.py;

import com.telbetra.core.Global_Vars;
import com.telbetra.db.DbDialectMSSQL;
import com.telbetra.db.DbDialectPostgreSQL;
import com.telbetra.db.DbHandle;
import com.telbetra.erpnext.ErpNext_Doctypes;
import com.telbetra.erpnext.ErpNext_Overrides;
import com.telbetra.erpnext.Erp_Database;
import com.telbetra.erpnext.FSQL;
import com.telbetra.erpnext.objects.AgmDocType;
import com.telbetra.erpnext.utils.Erp_DocType_Utils;
import com.telbetra.web.AgmCmd;
import com.telbetra.web.AgmUserInfo;

import java.io.IOException;
import java.sql.PreparedStatement;
import java.sql.ResultSet;
import java.sql.SQLException;
import java.util.ArrayList;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;

import javax.servlet.ServletException;
import javax.servlet.http.HttpServletRequest;
import javax.servlet.http.HttpServletResponse;

public class Py_Frappe_Desk_Form_Utils extends AgmCmd {

	private Py_Frappe_Desk_Form_Utils() {
	}

	@Override
	public boolean doGet(AgmUserInfo login, String cmd, HttpServletRequest request, HttpServletResponse response) throws ServletException, IOException {
		if ("frappe.desk.form.utils.validate_link".equals(cmd)) {
			String json = null;
			try {
				String value = request.getParameter("value");
				String options = request.getParameter("options");
				String fetch = request.getParameter("fetch");
				System.out.println("--- value => "+value);
				System.out.println("--- options => "+options);
				System.out.println("--- fetch => "+fetch);
				List<String> fetch_as_list = null;
				// A null or empty fetch leaves the list null, which drops fetch_values from the
				// response; "customer_name, territory" becomes [customer_name, territory].
				if (fetch!=null && fetch.length()>0) {
					String[] strings = fetch.split(",");
					fetch_as_list = new ArrayList<>();
					for (String string:strings) fetch_as_list.add(string.trim());
				}

				// If an SQLException is thrown, json stays null and that null is what gets sent.
				json = validateLink_AsJson(login, options, value,fetch_as_list);
			} catch (SQLException e) {
				e.printStackTrace();
			}
			return sendResponseJson(response, json);
		}
		return false;
	}

	@Override
	public boolean doPost(AgmUserInfo login, String cmd, HttpServletRequest request, HttpServletResponse response) throws ServletException, IOException {
		return false;
	}

	protected String validateLink_AsJson(AgmUserInfo login, String options, String value, List<String> fetch_as_list) throws IOException, SQLException {
		System.out.println("--- validateLink( "+value+" )");
		AgmDocType doctype = ErpNext_Doctypes.Instance.getDoctype(options);
		// An unknown options value raises AssertionError rather than returning an invalid result.
		if (doctype==null) throw new AssertionError("Invalid doctypeName="+options);
		DbHandle handle = Erp_Database.Instance.acquireDb(null);
		String ans=null;
		// This list is an output parameter that docCheckExists appends to.
		List fetch_values = new ArrayList<>();
		try {
			ans = docCheckExists(login, handle, doctype, value, fetch_as_list,fetch_values);
			System.out.println("--- validateLink => "+ans);
		} finally {
			Erp_Database.Instance.releaseDb(handle);
		}
		Map map = new LinkedHashMap<String,Object>();
		map.put("message", "Ok");
		// message is always "Ok"; valid_value is null when no row matched, and fetch_values
		// appears only when fetch was supplied.
		if (fetch_as_list!=null) map.put("fetch_values", fetch_values);
		map.put("valid_value", ans);
		return Global_Vars.gson.toJson(map);
	}

	protected String docCheckExists(AgmUserInfo login, DbHandle handle, AgmDocType doctype, String name, List<String> fetch_as_list, List fetch_values) throws SQLException {
		// A per-doctype override is checked first, and the doctype's own title field is used only
		// when there is none.
		String title_field = (String) ErpNext_Overrides.doctype_title_for_search.get(doctype.docname);
		if (title_field == null) {
			title_field = Erp_DocType_Utils.Instance.getTitleField(doctype);
		}
		StringBuffer sb = new StringBuffer();
		sb.append("select ");
		// Row limiting depends on the dialect: MSSQL gets "top 1" and a "(nolock)" hint,
		// PostgreSQL gets "limit 1", and any other dialect gets neither.
		if (FSQL.Instance.getDialect()==DbDialectMSSQL.Instance){
			sb.append("top 1 ");
		}
		// With MSSQL, title field name and fetch [x], the built text is: select top 1 "name","x"
		// from <table> (nolock) where "name"=?
		sb.append("\""+title_field+"\"");
		if (fetch_as_list!=null) {
			// extra columns requested by the client, quoted as identifiers
			for(String string:fetch_as_list) sb.append(",\""+string.replace("\"", "\"\"")+"\"");
		}
		sb.append(" from ");
		sb.append(doctype.getTableNameFormat(null, login.getSchemaName())+" ");
		if (FSQL.Instance.getDialect()==DbDialectMSSQL.Instance){
			sb.append("(nolock) ");
		}
		sb.append("where \""+title_field+"\"=?");
		if (FSQL.Instance.getDialect()==DbDialectPostgreSQL.Instance) {
			sb.append(" limit 1");
		}
		String sql = sb.toString();
		System.out.println("--- sql : "+sql);

		PreparedStatement stmt = handle.getConnection().prepareStatement(sql);
		// The looked-up value is bound as a parameter and is not spliced into the SQL.
		stmt.setObject(1, name);
		boolean hasResult = stmt.execute();
		String ans=null;
		if (hasResult){
			ResultSet rs = stmt.getResultSet();
			// When no row limit applies, each matching row appends its values and ans ends up as
			// the last row's title.
			while (rs.next()) {
				ans=rs.getString(1);
				if (fetch_as_list!=null && fetch_as_list.size()>0) {
					// Fetched columns start at JDBC index 2, because column 1 is the title field.
					int idx = 2;
					for (String string:fetch_as_list) {
						Object object = rs.getObject(idx++);
						fetch_values.add(object);
					}
				}
			}
			rs.close();
		}
		stmt.close();
		return ans;
	}

	/**
	 * This is the single instance, because the constructor is private.
	 */
	public static Py_Frappe_Desk_Form_Utils Instance = new Py_Frappe_Desk_Form_Utils();

}
