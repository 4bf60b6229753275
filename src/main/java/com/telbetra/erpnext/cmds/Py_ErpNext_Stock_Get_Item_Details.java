/*
 * Serves four POST commands for stock screens, each answering a JSON object whose single "message"
 * entry carries the result. The price-list command returns a fixed parent with conversion rate 1
 * and an empty children list. Item details and dashboard data run SQL text that is read once at
 * construction; the ${USER-SCHEMA} placeholder is replaced by the caller's schema, and item_code
 * is bound as the only parameter. materialRequest_makePurchaseOrder loads a material request,
 * builds or reuses a purchase order map, applies header defaults and appends one purchase order
 * item per source item. Database handles come from Erp_Database and are released in finally
 * blocks.
 */
package com.telbetra.erpnext.cmds;

import com.telbetra.core.Global_Vars;
import com.telbetra.db.DbHandle;
import com.telbetra.erpnext.ERP_Utils;
import com.telbetra.erpnext.ErpNext_Vars;
import com.telbetra.erpnext.Erp_Database;
import com.telbetra.erpnext.objects.AgmDocType;
import com.telbetra.erpnext.services.XTask_GetDoc;
import com.telbetra.web.AgmCmd;
import com.telbetra.web.AgmUserInfo;

import java.io.File;
import java.io.IOException;
import java.sql.PreparedStatement;
import java.sql.ResultSet;
import java.sql.SQLException;
import java.util.ArrayList;
import java.util.Date;
import java.util.HashMap;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;

import javax.servlet.ServletException;
import javax.servlet.http.HttpServletRequest;
import javax.servlet.http.HttpServletResponse;

import org.apache.commons.io.FileUtils;

/**
 * Handles the erpnext.stock commands: price list, item details,
 * item dashboard data and material request to purchase order mapping.
 */
public class Py_ErpNext_Stock_Get_Item_Details
	extends AgmCmd
{
	 /**
	  * Dashboard SQL read in the constructor; it stays null if that read fails.
	  */
	 String sql_data;
	 String sql_details;
	 
	/**
	 * Private, so the only instance is the static Instance. An IOException is printed rather than
	 * thrown, which leaves the failed field and any field read after it null.
	 */
	private Py_ErpNext_Stock_Get_Item_Details()
	{
		try {
			sql_data = FileUtils.readFileToString(
					new File(ErpNext_Vars.FILESTORE_SQL+"stock-item-data-get.sql"),
					"UTF-8"
				);
			sql_details = FileUtils.readFileToString(
					new File(ErpNext_Vars.FILESTORE_SQL+"stock-item-details-get.sql"),
					"UTF-8"
				);
			
		} catch (IOException e) {
			e.printStackTrace();
		}
	}

	@Override
	public boolean doGet(AgmUserInfo login, String cmd, HttpServletRequest request, HttpServletResponse response)
			throws ServletException, IOException
	{
		// GET is never handled by this command class; false reports the command as not handled.
		return false;
	}

	@Override
	public boolean doPost(AgmUserInfo login, String cmd, HttpServletRequest request, HttpServletResponse response)
			throws ServletException, IOException
	{
		// Fixed answer with plc_conversion_rate 1, price_list_currency GBP and no children;
		// nothing is read from the request.
		if ( "erpnext.stock.get_item_details.apply_price_list".equals(cmd))
		{
			System.out.println("--- cmd => "+cmd);
			


			Map<String,Object> rsp = new LinkedHashMap<String,Object>();
			Map<String,Object> message = new LinkedHashMap<String,Object>();
			List<Object> children = new ArrayList<Object>();
			Map<String, Object> parent = new LinkedHashMap<String,Object>();
			parent.put("plc_conversion_rate", 1);
			parent.put("price_list_currency", "GBP");
			message.put("children", children);
			message.put("parent", parent);
			rsp.put("message", message);
			String json = Global_Vars.gson.toJson(rsp);
	
			//.. setup default response status and parms
			response.setContentType("application/json");
			response.setCharacterEncoding("UTF-8");
			response.setStatus(HttpServletResponse.SC_OK);
	
			// -- dump the page into the response
			byte[] utf8 = json.getBytes("UTF8");
			
			// The JSON is written as UTF-8 bytes after the content type, encoding and 200 status
			// have been set.
			response.getOutputStream().write(utf8, 0, utf8.length);
			
			return true;
		}
		if ("erpnext.stock.get_item_details.get_item_details".equals(cmd))
		{
			System.out.println("--- cmd => "+cmd);
			String args = request.getParameter("args");
			
			// Gson parses a JSON object into a map when asked for Object.class, and JSON numbers
			// come back as Double.
			Map<String,Object> mapArgs = (Map<String,Object>) Global_Vars.gson.fromJson(args, Object.class);
			String json = getItemDetails(login,mapArgs);
			return sendResponseJson(response,json);
		}
		if ("erpnext.stock.dashboard.item_dashboard.get_data".equals(cmd))
		{
			System.out.println("--- cmd => "+cmd);
			
			String item_code = request.getParameter("item_code");
			String start = request.getParameter("start");
			String sort_by = request.getParameter("sort_by");
			String sort_order = request.getParameter("sort_order");
			
			String json = getItemData(
					login,
					item_code,
					start,
					sort_by,
					sort_order
				);
			return sendResponseJson(response,json);
		}
		if ("erpnext.stock.doctype.material_request.material_request.make_purchase_order".equals(cmd))
		{
			System.out.println("--- cmd => "+cmd);
			
			String source_name = request.getParameter("source_name");
			String target_doc = request.getParameter("target_doc");
			// An empty target_doc is turned into null, so the mapper receives null rather than an
			// empty JSON string.
			if ( target_doc != null  &&  target_doc.length() == 0 ) {
				target_doc = null;
			}
			String json = null;
			try {
				json = DocMapping_Utils.Instance.materialRequest_makePurchaseOrder(
						login,
						source_name,
						target_doc
					);
			} catch (SQLException e) {
				// SQLException is wrapped as IOException to fit the doPost signature.
				throw new IOException(e);
			}
			
			return sendResponseJson(response,json);
		}
		
		return false;
	}

	protected String getItemData(
			AgmUserInfo userInfo,
			String item_code,
			String start,
			String sort_by,
			String sort_order
		)
		throws IOException
	{
		// The handle must go back through releaseDb; the finally block does this even when the
		// query throws.
		DbHandle handle = Erp_Database.Instance.acquireDb(null);
		
		List<Map> message = new ArrayList<Map>();
		
		try {
			String SQL = sql_data;
			// The schema name is substituted as text because an identifier cannot be bound as a
			// statement parameter; every occurrence of the placeholder is replaced.
			SQL = SQL.replace("${USER-SCHEMA}", userInfo.getSchemaName());

			PreparedStatement stmt = handle.getConnection()
				.prepareStatement(SQL);

			
			// item_code fills the single parameter the dashboard SQL is bound with.
			stmt.setObject(1, item_code);
			
			// execute returns true only when the first result is a result set; otherwise message
			// stays an empty list.
			boolean hasResult = stmt.execute();
			if ( hasResult )
			{
				ResultSet rs = stmt.getResultSet();
				ERP_Utils.getRows(rs, message, null);
				rs.close();
			}
			
			stmt.close();
		} catch (SQLException e) {
			throw new IOException(e);
		}
		finally {
			Erp_Database.Instance.releaseDb(handle);
		}

		// Answer shape is {"message": [rows]}, so no rows gives {"message": []}.
		Map<String,Object> map = new HashMap<String,Object>();
		map.put("message", message);
		
		return Global_Vars.gson.toJson(map);
	}
	
	protected String getItemDetails(
			AgmUserInfo userInfo,
			Map<String, Object> args
		)
		throws IOException
	{
		DbHandle handle = Erp_Database.Instance.acquireDb(null);
		
		Map<String,Object> message = null;
		
		try {
			String SQL = sql_details;
			SQL = SQL.replace("${USER-SCHEMA}", userInfo.getSchemaName());
			System.out.println("--- SQL => "+SQL);
			
			PreparedStatement stmt = handle.getConnection()
				.prepareStatement(SQL);

			
			// Only item_code from the parsed args reaches the query; name and doctype are used
			// later as fallbacks.
			stmt.setObject(1, args.get("item_code"));
			
			boolean hasResult = stmt.execute();
			if ( hasResult )
			{
				ResultSet rs = stmt.getResultSet();
				List<Map> rows = new ArrayList<Map>();
				ERP_Utils.getRows(rs, rows, null);
				// Only the first row is kept. With no rows, message stays null and the fallback
				// step below is skipped.
				if ( rows.size() > 0 ) {
					message = rows.get(0);
				}
				rs.close();
			}
			
			stmt.close();
		} catch (SQLException e) {
			throw new IOException(e);
		}
		finally {
			Erp_Database.Instance.releaseDb(handle);
		}

		// -- explicitly copy in request values if not in answer
		if ( message != null ) {
			// A missing or SQL NULL name or doctype in the row is filled from the request args.
			// For example, with args {name: "new-item-1", doctype: "Item"} and a row lacking name,
			// the answer gets name "new-item-1".
			for (String key : new String[]{"name", "doctype"} ) {
				Object value = message.get(key);
				if ( value == null ) {
					message.put(key, args.get(key));
				}
			}
		}

		
		Map<String,Object> map = new HashMap<String,Object>();
		map.put("message", message);
		
		return Global_Vars.gson.toJson(map);
	}
	
	/**
	 * Adds to PO_doc's "items" list one new purchase order item per item of the first document in
	 * MR_doc's "docs" list. Each new item is linked to PO_doc by name and to its source row, with
	 * prices zeroed and quantities copied. An empty docs list adds nothing. PO_doc must already
	 * hold a list under "items", and rows already in that list are kept.
	 */
	private void materialRequest_makePurchaseOrder_makeItems(
			AgmUserInfo login,
			Map<String, Object> MR_doc,
			Map<String, Object> PO_doc,
			AgmDocType POI_doctype
		)
		throws IOException, SQLException
	{
		List<Map<String, Object>> MR_doc_docs = (List<Map<String, Object>>) MR_doc.get("docs");
		if ( MR_doc_docs.size() == 0) {
			return;
		}
		Map<String, Object> MR_doc_doc_0 = MR_doc_docs.get(0);
		List<Map<String, Object>> MR_doc_doc_0_items = (List<Map<String, Object>>) MR_doc_doc_0.get("items");
		List<Map<String, Object>> items = (List<Map<String, Object>>) PO_doc.get("items");
		for (Map<String, Object> item : MR_doc_doc_0_items) {
			Map<String, Object> POI_doc = POI_doctype.createNewDoc();
			
			// The caller owns each row, and the removed timestamps and modifier are left absent
			// from child rows.
			POI_doc.put("owner", login.getErpName());

			POI_doc.remove("creation");
			POI_doc.remove("modified");
			POI_doc.remove("modified_by");
			
			// The row is linked to its parent: __islocal 1 marks it unsaved, parent is PO_doc's
			// name, and parentfield is items.
			POI_doc.put("__islocal", 1);
			POI_doc.put("parenttype", "Purchase Order");
			POI_doc.put("parent", PO_doc.get("name"));
			POI_doc.put("parentfield", "items");
			
			// Pricing and billing values start at zero. Description, codes, quantity, schedule
			// date, uom and warehouse come from the source item, and stock_qty equals qty because
			// conversion_factor is 1.
			POI_doc.put("amount", 0);
			POI_doc.put("base_amount", 0);
			POI_doc.put("base_net_amount", 0);
			POI_doc.put("base_net_rate", null);
			POI_doc.put("base_price_list_rate", 0);
			POI_doc.put("base_rate", 0);
			POI_doc.put("billed_amt", 0);
			POI_doc.put("bom", null);
			POI_doc.put("brand", null);
			POI_doc.put("conversion_factor", 1);
			POI_doc.put("delivered_by_supplier", 0);
			POI_doc.put("description", item.get("description"));
			POI_doc.put("discount_percentage", null);
			POI_doc.put("expected_delivery_date", null);
			POI_doc.put("image", "");
			POI_doc.put("image_view", null);
			POI_doc.put("item_code", item.get("item_code"));
			POI_doc.put("item_group", item.get("item_group"));
			POI_doc.put("item_name", item.get("item_name"));
			POI_doc.put("item_tax_rate", item.get("item_tax_rate"));
			// material_request and material_request_item record which source document and row this
			// line came from.
			POI_doc.put("material_request", MR_doc_doc_0.get("name"));
			POI_doc.put("material_request_item", item.get("name"));
			POI_doc.put("net_amount", 0);
			POI_doc.put("net_rate", 0);
			POI_doc.put("page_break", 0);
			POI_doc.put("price_list_rate", 0);
			POI_doc.put("pricing_rule", null);
			POI_doc.put("project", null);
			POI_doc.put("qty", item.get("qty"));
			POI_doc.put("rate", 0);
			POI_doc.put("received_qty", 0);
			POI_doc.put("returned_qty", 0);
			POI_doc.put("sales_order", null);
			POI_doc.put("sales_order_item", null);
			POI_doc.put("schedule_date", item.get("schedule_date"));
			POI_doc.put("stock_qty", item.get("qty"));
			ERP_Utils.setIfNotNull(POI_doc, "stock_uom", item.get("stock_uom"), item.get("uom"));
			POI_doc.put("supplier_part_no", null);
			POI_doc.put("supplier_quotation", null);
			POI_doc.put("supplier_quotation_item", null);
			POI_doc.put("uom", item.get("uom"));
			POI_doc.put("warehouse", item.get("warehouse"));

			// Finalized only after every field is set, then appended to the parent's list.
			POI_doctype.createNewDoc_Finalize(POI_doc);
			items.add(POI_doc);
		}
	}

	/**
	 * Returns {"message": PO_doc} as JSON. With target_doc null it builds a new purchase order;
	 * otherwise it parses target_doc's JSON and works on that map. Header defaults are applied in
	 * both cases, only a new document is finalized, and the items are then appended from the
	 * material request.
	 */
	protected String materialRequest_makePurchaseOrder(
			AgmUserInfo login,
			String docName,
			String target_doc
		)
		throws IOException, SQLException
	{
		Map<String, Object> MR_doc = new LinkedHashMap<String, Object>();
		// MR_doc is filled in place and later read for its "docs" list.
		XTask_GetDoc.Instance.getJson_throwException(login, "Material Request", docName, null, MR_doc);

		AgmDocType PO_doctype = ErpNext_Vars.getDocType("Purchase Order", null);
		AgmDocType POI_doctype = ErpNext_Vars.getDocType("Purchase Order Item", null);
		Date now = new Date();

		Map<String, Object> PO_doc = null;
		// A new order is stamped with the caller as owner and modifier and with the same formatted
		// now as creation and modified time. A client-supplied target keeps the values it was sent
		// with.
		if ( target_doc == null ) {
			PO_doc = PO_doctype.createNewDoc();
			
			PO_doc.put("owner", login.getErpName());
			
			PO_doc.put("creation", Global_Vars.sdf_date.format(now));
			PO_doc.put("modified", Global_Vars.sdf_date.format(now));
			PO_doc.put("modified_by", login.getErpName());
			
			PO_doc.put("__islocal", 1);
		} else {
			PO_doc = (Map<String, Object>) Global_Vars.gson.fromJson(target_doc, Object.class);
		}
		
		// Header defaults are applied through setIfNotNull; transaction_date uses the same now as
		// the creation stamp.
		ERP_Utils.setIfNotNull(PO_doc, "additional_discount_percentage", 0);
		ERP_Utils.setIfNotNull(PO_doc, "address_display", null);
		ERP_Utils.setIfNotNull(PO_doc, "advance_paid", 0);
		ERP_Utils.setIfNotNull(PO_doc, "amended_from", null);
		ERP_Utils.setIfNotNull(PO_doc, "base_discount_amount", 0);
		ERP_Utils.setIfNotNull(PO_doc, "base_grand_total", 0);
		ERP_Utils.setIfNotNull(PO_doc, "base_in_words", null);
		ERP_Utils.setIfNotNull(PO_doc, "base_net_total", 0);
		ERP_Utils.setIfNotNull(PO_doc, "base_rounded_total", 0);
		ERP_Utils.setIfNotNull(PO_doc, "base_taxes_and_charges_added", 0);
		ERP_Utils.setIfNotNull(PO_doc, "base_taxes_and_charges_deducted", 0);
		ERP_Utils.setIfNotNull(PO_doc, "base_total", 0);
		ERP_Utils.setIfNotNull(PO_doc, "base_total_taxes_and_charges", 0);
		ERP_Utils.setIfNotNull(PO_doc, "buying_price_list", "Standard Buying");
		ERP_Utils.setIfNotNull(PO_doc, "company", "Northwind Fabrication");
		ERP_Utils.setIfNotNull(PO_doc, "contact_display", null);
		ERP_Utils.setIfNotNull(PO_doc, "contact_email", null);
		ERP_Utils.setIfNotNull(PO_doc, "contact_mobile", null);
		ERP_Utils.setIfNotNull(PO_doc, "contact_person", null);
		ERP_Utils.setIfNotNull(PO_doc, "conversion_rate", 1);
		ERP_Utils.setIfNotNull(PO_doc, "currency", "GBP");
		ERP_Utils.setIfNotNull(PO_doc, "customer", null);
		ERP_Utils.setIfNotNull(PO_doc, "customer_contact_display", null);
		ERP_Utils.setIfNotNull(PO_doc, "customer_contact_email", null);
		ERP_Utils.setIfNotNull(PO_doc, "customer_contact_mobile", null);
		ERP_Utils.setIfNotNull(PO_doc, "customer_contact_person", null);
		ERP_Utils.setIfNotNull(PO_doc, "customer_name", null);
		ERP_Utils.setIfNotNull(PO_doc, "discount_amount", 0);
		ERP_Utils.setIfNotNull(PO_doc, "end_date", null);
		ERP_Utils.setIfNotNull(PO_doc, "from_date", null);
		ERP_Utils.setIfNotNull(PO_doc, "get_items_from_open_material_requests", null);
		ERP_Utils.setIfNotNull(PO_doc, "get_last_purchase_rate", null);
		ERP_Utils.setIfNotNull(PO_doc, "grand_total", null);
		ERP_Utils.setIfNotNull(PO_doc, "group_same_items", 0);
		ERP_Utils.setIfNotNull(PO_doc, "ignore_pricing_rule", 0);
		ERP_Utils.setIfNotNull(PO_doc, "in_words", null);
		ERP_Utils.setIfNotNull(PO_doc, "is_recurring", 0);
		ERP_Utils.setIfNotNull(PO_doc, "language", null);
		ERP_Utils.setIfNotNull(PO_doc, "letter_head", null);
		ERP_Utils.setIfNotNull(PO_doc, "naming_series", null);
		ERP_Utils.setIfNotNull(PO_doc, "net_total", 0);
		ERP_Utils.setIfNotNull(PO_doc, "next_date", null);
		ERP_Utils.setIfNotNull(PO_doc, "notification_email_address", null);
		ERP_Utils.setIfNotNull(PO_doc, "notify_by_email", 0);
		ERP_Utils.setIfNotNull(PO_doc, "other_charges_calculation", null);
		ERP_Utils.setIfNotNull(PO_doc, "party_account_currency", null);
		ERP_Utils.setIfNotNull(PO_doc, "per_billed", 0);
		ERP_Utils.setIfNotNull(PO_doc, "per_received", 0);
		ERP_Utils.setIfNotNull(PO_doc, "plc_conversion_rate", 1);
		ERP_Utils.setIfNotNull(PO_doc, "price_list_currency", "GBP");
		ERP_Utils.setIfNotNull(PO_doc, "recurring_id", null);
		ERP_Utils.setIfNotNull(PO_doc, "recurring_print_format", null);
		ERP_Utils.setIfNotNull(PO_doc, "recurring_type", "Monthly");
		ERP_Utils.setIfNotNull(PO_doc, "ref_sq", null);
		ERP_Utils.setIfNotNull(PO_doc, "repeat_on_day_of_month", 0);
		ERP_Utils.setIfNotNull(PO_doc, "select_print_heading", null);
		ERP_Utils.setIfNotNull(PO_doc, "shipping_address", null);
		ERP_Utils.setIfNotNull(PO_doc, "shipping_address_display", null);
		ERP_Utils.setIfNotNull(PO_doc, "submit_on_creation", 0);
		ERP_Utils.setIfNotNull(PO_doc, "supplier", null);
		ERP_Utils.setIfNotNull(PO_doc, "supplier_address", null);
		ERP_Utils.setIfNotNull(PO_doc, "supplier_name", null);
		ERP_Utils.setIfNotNull(PO_doc, "taxes_and_charges", null);
		ERP_Utils.setIfNotNull(PO_doc, "taxes_and_charges_added", 0);
		ERP_Utils.setIfNotNull(PO_doc, "taxes_and_charges_deducted", 0);
		ERP_Utils.setIfNotNull(PO_doc, "tc_name", null);
		ERP_Utils.setIfNotNull(PO_doc, "terms", null);
		ERP_Utils.setIfNotNull(PO_doc, "title", null);
		ERP_Utils.setIfNotNull(PO_doc, "to_date", null);
		ERP_Utils.setIfNotNull(PO_doc, "total", 0);
		ERP_Utils.setIfNotNull(PO_doc, "total_taxes_and_charges", 0);
		ERP_Utils.setIfNotNull(PO_doc, "transaction_date", Global_Vars.sdf_date.format(now));
		
		// __onload carries load_after_mapping true in the returned document.
		Map<String,Object> __onload = new LinkedHashMap<String,Object>();
		__onload.put("load_after_mapping", true);
		ERP_Utils.setIfNotNull(PO_doc, "__onload", __onload);
		
		// Only a freshly created document is finalized; a parsed target is returned with defaults
		// and items added.
		if ( target_doc == null ) {
			PO_doctype.createNewDoc_Finalize(PO_doc);
		}
		
		materialRequest_makePurchaseOrder_makeItems(
					login,
					MR_doc,
					PO_doc,
					POI_doctype
				);
		Map<String,Object> map = new HashMap<String,Object>();
		map.put("message", PO_doc);
		
		return Global_Vars.gson.toJson(map);
	}
	
	
	/**
	 * Created at class load, which also reads both SQL files, so every request shares the same SQL
	 * text.
	 */
	public static Py_ErpNext_Stock_Get_Item_Details Instance
		= new Py_ErpNext_Stock_Get_Item_Details();
}
