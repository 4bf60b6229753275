/*
 * Handles form-level desk commands: returning a doctype's stored definition file, loading a
 * document through XTask_GetDoc, and saving a document. Saving decodes the posted JSON and decides
 * between insert and update by checking whether the name already exists in the user's schema. It
 * then runs the doctype's before and after hooks around the DbTask_Operation write. Finally it
 * reloads the saved document through XTask_GetDoc, so the reply reflects what was stored. One
 * DbHandle is held for the existence check, the write, the hooks and the reload, and is released
 * in finally.
 */
package com.telbetra.erpnext.py;

import com.telbetra.core.Global_Vars;
import com.telbetra.db.DbHandle;
import com.telbetra.erpnext.DbTask_Operation;
import com.telbetra.erpnext.DbTask_Result;
import com.telbetra.erpnext.ErpNext_Doctypes;
import com.telbetra.erpnext.ErpNext_Logs;
import com.telbetra.erpnext.ErpNext_Vars;
import com.telbetra.erpnext.Erp_Database;
import com.telbetra.erpnext.FErpDatasource;
import com.telbetra.erpnext.objects.AgmDocType;
import com.telbetra.erpnext.services.XTask_GetDoc;
import com.telbetra.web.AgmCmd;
import com.telbetra.web.AgmUserInfo;

import java.io.File;
import java.io.IOException;
import java.nio.charset.StandardCharsets;
import java.sql.SQLException;
import java.util.HashMap;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;

import javax.servlet.ServletException;
import javax.servlet.http.HttpServletRequest;
import javax.servlet.http.HttpServletResponse;

import org.apache.commons.io.FileUtils;

public class Py_Frappe_Desk_Form extends AgmCmd {
	
	private Py_Frappe_Desk_Form() {
	}
	
	@Override
	public boolean doGet(AgmUserInfo login, String cmd, HttpServletRequest request, HttpServletResponse response) throws ServletException, IOException {
		return doGetOrPost(login, cmd, request, response);
	}	
	@Override
	public boolean doPost(AgmUserInfo login, String cmd, HttpServletRequest request, HttpServletResponse response) throws ServletException, IOException {
		return doGetOrPost(login, cmd, request, response);
	}

	private boolean doGetOrPost(AgmUserInfo login, String cmd, HttpServletRequest request, HttpServletResponse response) throws ServletException, IOException {
		if ("frappe.desk.form.load.getdoctype".equals(cmd)) {
			//frappe.desk.form.load.getdoctype
			String doctype =request.getParameter("doctype");
			String with_parent = request.getParameter("with_parent");
			String cached_timestamp = request.getParameter("cached_timestamp");
			String srandom = request.getParameter("_");
			
			// The doctype must be registered with at least one module; only the first is used. For
			// module M and doctype D the path is DOCTYPES_DIR2 + "doctypes/M/D/getdoctype.json".
			List<String> modules = ErpNext_Doctypes.Instance.mapDoctypes.get(doctype);
			String module_0 = modules.iterator().next();
			String path = ErpNext_Vars.DOCTYPES_DIR2 + "doctypes/" + module_0 + "/" + doctype + "/getdoctype.json";
			// The file contents are sent as they are, without being parsed or changed.
			String json = FileUtils.readFileToString( new File(path), StandardCharsets.UTF_8); 
			return sendResponseJson(response, json);
		}
		if ("frappe.desk.form.load.getdoc".equals(cmd)) {
		
			String json = XTask_GetDoc.Instance.doGet(login, request);
			return sendResponseJson(response, json);
		}
		if ("frappe.desk.form.save.savedocs".equals(cmd)) {
			//frappe.desk.form.save.savedocs
			System.out.println("--- cmd => " + cmd);
			String json = doSaveDocs(login, request);			
			return sendResponseJson(response, json);
		}
		return false;
	}

	/**
	 * Reads the doc and action parameters and wraps any SQLException in an IOException for the
	 * servlet caller.
	 */
	public String doSaveDocs(AgmUserInfo login, HttpServletRequest request) throws IOException {
		String ans = null;
		try {
			String doc = request.getParameter("doc");
			String action = request.getParameter("action");
			ans = doSaveDocs_throwException(login, doc, action);
		} catch (SQLException e) {
			throw new IOException(e);
		}
		return ans;
	}

	protected String doSaveDocs_throwException(AgmUserInfo login, String doc, String action) throws IOException, SQLException {
		// log the save request
		if (ErpNext_Logs.logs_dir != null) {
			// A log entry is written only when logs_dir is set. It records the raw posted doc and
			// the session identifiers, with response left null.
			Map log = new HashMap();
			log.put("action", action);
			log.put("response", null);
			log.put("ssid", login.getServletSessionId());
			log.put("sid", login.getSID());
			log.put("doc", doc);
			ErpNext_Logs.add_log(log);
		}
		
		//-----------------------------------------------------------------------------------------------------		
		// json to map
		Map prettyObj = (Map) Global_Vars.gson.fromJson(doc, Object.class);
		// doctype and name are required; a missing one throws AssertionError, and a non-string
		// value fails the cast.
		String doctypeName = (String) prettyObj.get("doctype");
		if (doctypeName == null) throw new AssertionError();

		String docName = (String) prettyObj.get("name");
		// Keeps the name the client sent, because the Address branch may replace docName. It is
		// returned later as localname.
		String old_docName = docName;
		if (docName == null) throw new AssertionError();
					
		//-----------------------------------------------------------------------------------------------------
		AgmDocType doctype = ErpNext_Doctypes.Instance.getDoctype(doctypeName);
		if (doctype == null) throw new AssertionError();
		
		String ans = null;
		DbHandle db = Erp_Database.Instance.acquireDb(null);
		try {
			//-----------------------------------------------------------------------------------------------------
			int exist = FErpDatasource.Instance.checkDocExists(db, login.getSchemaName(), doctype, docName);
			DbTask_Result dbTask_Result = new DbTask_Result();
			if (exist == 0) {
				//----------------------------------------------------------			
				// frappe.desk.form.save.savedocs
				//----------------------------------------------------------
				if (prettyObj.get("__islocal") != null) {
					// A new Address is named from the first non-empty value among customer,
					// supplier and address_title, plus "-" and address_type. For example, customer
					// "C1" with type "Billing" gives "C1-Billing". If all three are empty, the
					// name becomes null.
					if ("Address".equals(doctypeName)) {
						String customer = (String)prettyObj.get("customer");
						String supplier = (String)prettyObj.get("supplier");
						String address_type = (String)prettyObj.get("address_type");
						String address_title = (String)prettyObj.get("address_title");
						
						String new_name = null;
						if (customer != null && customer.length() > 0) {
							new_name = customer + "-" + address_type;
						} else
						if (supplier != null && supplier.length() > 0) {
							new_name = supplier + "-" + address_type;
						} else
						if (address_title != null && address_title.length() > 0) {
							new_name = address_title + "-" + address_type;
						}
						
						prettyObj.put("name", new_name);
						docName = new_name;
					}
				}
					
				// new doc of any docType => call doc.beforeInsert
				doctype.doBeforeInsert(prettyObj, dbTask_Result);
				//----------------------------------------------------------
				DbTask_Operation.Instance.doInsertDocEntry(login, db, doctype, prettyObj, action, dbTask_Result);
				// The after-insert hook receives the result object filled in by the insert,
				// including any new_name it set.
				doctype.doAfterInsert(db, login.getSchemaName(), dbTask_Result);
			} else 
			{
				//----------------------------------------------------------
				doctype.doBeforeUpdate(prettyObj, dbTask_Result);
				//----------------------------------------------------------
				DbTask_Operation.Instance.doUpdateDocEntry(login, db, doctype, prettyObj, action);
				// old_name is set only on update, after the write, so the after-update hook can
				// see which document changed.
				dbTask_Result.old_name = docName;
				doctype.doAfterUpdate(db, login.getSchemaName(), dbTask_Result);
			}	

			//-----------------------------------------------------------------------------------------------------
			if (dbTask_Result.new_name == null) {
				// When no step set new_name, the reload uses docName, which may be the Address
				// name derived above.
				dbTask_Result.new_name = docName;
			}
			Map mapJson = new LinkedHashMap();
			// The reload runs on the same DbHandle as the write, so it reads the document just
			// saved.
			XTask_GetDoc.Instance.getObject_throwException(login, db, doctypeName, doctype, dbTask_Result.new_name, null, mapJson);
			
			// For a document that was local on the client, the first returned doc carries
			// localname set to the client's original name. This lets the client match its
			// temporary name to the stored one.
			if (prettyObj.get("__islocal") != null) {
				List<Map> docs = (List) mapJson.get("docs");
				Map mapDoc = docs.get(0);
				mapDoc.put("localname", old_docName);
			}
			
			ans = Global_Vars.gson.toJson(mapJson);
			
		} finally {
			Erp_Database.Instance.releaseDb(db);
		}
 		return ans;
	}
	
	/**
	 * Created eagerly when the class loads; the constructor does no work.
	 */
	public static Py_Frappe_Desk_Form Instance = new Py_Frappe_Desk_Form();
}
