/*
 * Builds a Purchase Order draft from an existing Material Request for the make_mapped_doc command.
 * GET and POST share one handler. It reads the request parameters, loads the named source document
 * into a map, and looks up the target doctype. FDocMapping then produces the target map, which is
 * sent back as the response message.
 */
package com.telbetra.erpnext.py;

import com.telbetra.erpnext.ErpNext_Doctypes;
import com.telbetra.erpnext.cmds.FDocMapping;
import com.telbetra.erpnext.objects.AgmDocType;
import com.telbetra.erpnext.services.XTask_GetDoc;
import com.telbetra.web.AgmCmd;
import com.telbetra.web.AgmUserInfo;

import java.io.IOException;
import java.sql.SQLException;
import java.util.LinkedHashMap;
import java.util.Map;

import javax.servlet.ServletException;
import javax.servlet.http.HttpServletRequest;
import javax.servlet.http.HttpServletResponse;

/**
 * calling string : 
 * frappe.model.mapper.make_mapped_doc?method=erpnext.stock.doctype.material_request.material_request.make_purchase_order&selected_children=%7B%7D&source_name=MAT-MR-2016-00002
 */

public class Py_Frappe_Model_Mapper extends AgmCmd {

	@Override
	public boolean doGet(AgmUserInfo login, String cmd,
			HttpServletRequest request, HttpServletResponse response)
			throws ServletException, IOException {

		return doGetOrPost(login, cmd, request, response);
	}

	@Override
	public boolean doPost(AgmUserInfo login, String cmd,
			HttpServletRequest request, HttpServletResponse response)
			throws ServletException, IOException {

		return doGetOrPost(login, cmd, request, response);
	}

	// ------------------------------------------------------
	
	private boolean doGetOrPost(AgmUserInfo userInfo, String cmd,
			HttpServletRequest request, HttpServletResponse response)
			throws ServletException, IOException {

		// Only this one cmd with the single method value below is handled; every other combination
		// falls through to return false.
		if ("frappe.model.mapper.make_mapped_doc".equals(cmd)) {
			
			String method = request.getParameter("method");
			// selected_children is only logged here and plays no part in the mapping.
			String selected_children = request.getParameter("selected_children");
			String source_name = request.getParameter("source_name");
			
			System.out.println("--- method => " + method);
			System.out.println("--- selected_children => " + selected_children);
			
			if ("erpnext.stock.doctype.material_request.material_request.make_purchase_order".equals(method)) {
				
				AgmDocType sourceDoctype = null;
				String sourceDoctypeName = "Material Request";
				// sourceDoc starts empty and is handed to the loader to be filled with the
				// document named by source_name.
				Map sourceDoc = new LinkedHashMap();
				
				String targetDoctypeName = "Purchase Order";
				
				AgmDocType targetDoctype = null;
				
				try {
					// If the lookup throws SQLException, the trace is printed and mapping still
					// goes ahead with sourceDoc as the loader left it.
					XTask_GetDoc.Instance.getJson_throwException(userInfo, sourceDoctypeName, source_name, 
								null, sourceDoc);
				} catch (SQLException e) {
					e.printStackTrace();
				}
				
				targetDoctype = ErpNext_Doctypes.Instance.getDoctype(targetDoctypeName);
				
				// sourceDoctype is still null here, so the source type reaches the mapper only
				// through its name.
				Map targetDoc = FDocMapping.Instance.doMapping(userInfo, 
						sourceDoctype, sourceDoctypeName, sourceDoc, targetDoctype, targetDoctypeName);

				return sendResponseMessage(response, targetDoc);
			}
			
		}

		return false;
	}

	// --------------------------------------------------------
	
	private Py_Frappe_Model_Mapper() {
	}

	/**
	 * The constructor is private, so this shared instance is the only way to reach the handler.
	 */
	public static Py_Frappe_Model_Mapper Instance = new Py_Frappe_Model_Mapper();
}
