/*
 * Answers get_party_details for purchase orders, supplier quotations and sales orders by running a
 * doctype-specific SQL query. The private constructor loads the SQL texts once into the single
 * Instance. doGet and doPost copy request parameters into a map, take party_type, party and
 * doctype, and call getPartyDetails. That method puts the user's schema into the SQL, runs it on a
 * pooled connection and returns the first row under "message" as JSON.
 */
package com.telbetra.erpnext.py;

import com.telbetra.core.Global_Vars;
import com.telbetra.db.DbHandle;
import com.telbetra.erpnext.ERP_Utils;
import com.telbetra.erpnext.ErpNext_Vars;
import com.telbetra.erpnext.Erp_Database;
import com.telbetra.web.AgmCmd;
import com.telbetra.web.AgmUserInfo;

import java.io.File;
import java.io.IOException;
import java.nio.charset.StandardCharsets;
import java.sql.PreparedStatement;
import java.sql.ResultSet;
import java.sql.SQLException;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;

import javax.servlet.ServletException;
import javax.servlet.http.HttpServletRequest;
import javax.servlet.http.HttpServletResponse;

import org.apache.commons.io.FileUtils;

public class Py_ErpNext_Accounts_Party extends AgmCmd {
	/**
	 * Query texts holding a ${USER-SCHEMA} token, replaced per request with the caller's schema.
	 */
	String sql_supplier_for_purchase_order;
	String sql_supplier_for_supplier_quotation;
	String sql_customer_for_sales_order;
	String customer_party_details_get_sql;
	String supplier_party_details_get_sql;
	private Py_ErpNext_Accounts_Party() {
		System.out.println("--- "+this);
		try {
			String path = ErpNext_Vars.FILESTORE_SQL+"accounts-party-details-get/supplier-for-purchase-order.sql";
			sql_supplier_for_purchase_order = FileUtils.readFileToString(new File(path), StandardCharsets.UTF_8);

			path = ErpNext_Vars.FILESTORE_SQL+"accounts-party-details-get/supplier-for-supplier-quotation.sql";
			sql_supplier_for_supplier_quotation = FileUtils.readFileToString(new File(path), StandardCharsets.UTF_8);

			path = ErpNext_Vars.FILESTORE_SQL+"accounts-party-details-get/customer-for-sales-order.sql";
			sql_customer_for_sales_order = FileUtils.readFileToString(new File(path), StandardCharsets.UTF_8);

			customer_party_details_get_sql = FileUtils.readFileToString(new File(ErpNext_Vars.FILESTORE_SQL+"accounts/customer-party-details-get.sql"), "UTF-8");
			supplier_party_details_get_sql = FileUtils.readFileToString(new File(ErpNext_Vars.FILESTORE_SQL+"accounts/supplier-party-details-get.sql"), "UTF-8");
		} catch (IOException e) {
			// A failed read leaves this field and every later one null, because the rest of the
			// try block is skipped.
			e.printStackTrace();
		}
	}
	public boolean doGet(AgmUserInfo login, String cmd, HttpServletRequest request, HttpServletResponse response)
		throws ServletException, IOException 
	{
		boolean isHandled = true;
		if ("erpnext.accounts.party.get_party_details".equals(cmd))
		{
			// The doc-view-js passes method name in the 'cmd' parameter. E.g. 'cmd=erpnext.stock.get_item_details.get_item_details'.
			Map<String, Object> parameters = new LinkedHashMap<String, Object>();
			getParameters(request, parameters);

			// On GET the values come straight from the request parameters, even though the map was
			// filled too.
			String party_type = request.getParameter("party_type");	// "Supplier"
			String party = request.getParameter("party");
			String currency = request.getParameter("currency");		// NULL
			String doctype = request.getParameter("doctype");			// "Purchase Order"
			
			String json = getPartyDetails(login, parameters, party_type, party, doctype);

			isHandled = sendResponseJson(response, json);		
		}
		else
		{
			isHandled = false;
		}
		return isHandled;
	}
	public boolean doPost(AgmUserInfo login, String cmd, HttpServletRequest request, HttpServletResponse response)
		throws ServletException, IOException 
	{
		boolean isHandled = true;
		if ("erpnext.accounts.party.get_party_details".equals(cmd))
		{
			// The doc-view-js passes method name in the 'cmd' parameter. E.g. 'cmd=erpnext.stock.get_item_details.get_item_details'.
			Map<String, Object> parameters = new LinkedHashMap<String, Object>();
			getParameters(request, parameters);

			// On POST the values come from the map filled by getParameters, cast to String.
			String party_type = (String) parameters.get("party_type");	// "Supplier"
			String party = (String) parameters.get("party");
			String doctype = (String)parameters.get("doctype");			// "Purchase Order"
			
			String json = getPartyDetails(login, parameters, party_type, party, doctype);

			isHandled = sendResponseJson(response, json);		
		}
		else
		{
			isHandled = false;
		}
		return isHandled;
	}
	/**
	 * doctype picks the query: "Purchase Order" and "Supplier Quotation" use supplier queries,
	 * "Sales Order" the customer query. Any other doctype throws AssertionError before a
	 * connection is taken. The reply is {"message": firstRow}, with message null when no row comes
	 * back.
	 */
	protected String getPartyDetails(AgmUserInfo userInfo, Map<String, Object> parameters, String party_type, String party, String doctype)
		throws IOException
	{
		String sql = null;
		if ("Purchase Order".equals(doctype))
		{
			sql = sql_supplier_for_purchase_order;
			System.out.println("--- party_type: "+party_type);
			System.out.println("--- party: "+party);
		}
		else if ("Supplier Quotation".equals(doctype))
		{
			sql = sql_supplier_for_supplier_quotation;
		}
		else if ("Sales Order".equals(doctype))
		{
			sql = sql_customer_for_sales_order;
		}
		else
		{
			throw new AssertionError("Unimplemented GetPartyDetails(doctype="+doctype+")");
		}
		
		// Taken from the pool; the finally block returns it on every path, including a thrown
		// SQLException.
		DbHandle handle = Erp_Database.Instance.acquireDb(null);
		Map<String, Object> message = null;
		PreparedStatement stmt = null;
		try 
		{
			// replace the schema fake token with the schema from the user's session
			String SQL = sql.replace("${USER-SCHEMA}", userInfo.getSchemaName());
			System.out.println("--- SQL -> "+SQL);
			// The schema goes in by text replacement because JDBC can bind values but not
			// identifiers; the two placeholders take party_type then party.
			stmt = handle.getConnection().prepareStatement(SQL);

			stmt.setObject(1, party_type);
			stmt.setObject(2, party);
			
			// execute returns true only when the first result is a result set; only row 0 is kept
			// and any others are dropped.
			boolean hasResult = stmt.execute();
			if (hasResult)
			{
				ResultSet rs = stmt.getResultSet();
				List<Map> rows = new ArrayList<Map>();
				ERP_Utils.getRows(rs, rows, null);
				if (rows.size() > 0)
					message = rows.get(0);
				rs.close();
			}
			stmt.close();
		} 
		catch (SQLException e) 
		{
			// Wrapped so the SQL failure fits the IOException declared by doGet and doPost.
			throw new IOException(e);
		}
		finally
		{
			// Covers the exception path; closing an already closed JDBC statement has no effect.
			try { if (stmt != null) stmt.close(); } catch (SQLException e) { }
			Erp_Database.Instance.releaseDb(handle);
		}
		// message may be null here when the query returned no row.
		Map<String, Object> map = new HashMap<String, Object>();
		map.put("message", message);
		return Global_Vars.gson.toJson(map);
	}
	public static Py_ErpNext_Accounts_Party Instance = new Py_ErpNext_Accounts_Party();
}
