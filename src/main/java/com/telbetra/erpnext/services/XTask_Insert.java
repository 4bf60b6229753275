/*
 * Handles an insert request. It parses the JSON "doc" parameter, runs the doctype's before-insert
 * hook, inserts the entry and runs the after-insert hook. It then answers either the doc map as
 * passed through those steps or the doc read back from the database. One DbHandle is held for the
 * whole sequence and released in a finally, even when a step throws.
 */
package com.telbetra.erpnext.services;

import com.telbetra.core.Global_Vars;
import com.telbetra.db.DbHandle;
import com.telbetra.erpnext.DbTask_Operation;
import com.telbetra.erpnext.DbTask_Result;
import com.telbetra.erpnext.ErpNext_Doctypes;
import com.telbetra.erpnext.Erp_Database;
import com.telbetra.erpnext.GetDoc_Options;
import com.telbetra.erpnext.objects.AgmDocType;
import com.telbetra.web.AgmUserInfo;

import java.io.IOException;
import java.sql.SQLException;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;

import javax.servlet.http.HttpServletRequest;
import javax.servlet.http.HttpServletResponse;

/** frappe.client.insert: inserts the doc of parameter "doc" */
public class XTask_Insert {

	private XTask_Insert() { }

	public String doPost(AgmUserInfo login, String cmd, HttpServletRequest request, HttpServletResponse response) throws IOException {
		String ans = null;
		try {
			Map doc = (Map) Global_Vars.gson.fromJson(request.getParameter("doc"), Object.class);
			ans = doPost_throwException(login, doc, true);
		} catch (SQLException e) {
			e.printStackTrace();
			Map<String, Object> map = new LinkedHashMap<>();
			map.put("exc", e.getMessage());
			ans = Global_Vars.gson.toJson(map);
		}
		return ans;
	}

	/** reload = true: the stored doc is read back and answered as {"message": doc} */
	public String doPost_throwException(AgmUserInfo login, Map doc, boolean reload) throws IOException, SQLException {
		String doctypeName = (String) doc.get("doctype");
		// A doc without a doctype key, or with a doctype that ErpNext_Doctypes does not know,
		// raises AssertionError before any connection is taken.
		if (doctypeName == null) throw new AssertionError();
		AgmDocType doctype = ErpNext_Doctypes.Instance.getDoctype(doctypeName);
		if (doctype == null) throw new AssertionError("Unknown DocType=" + doctypeName);

		Map mapJson = new LinkedHashMap();
		DbHandle db = Erp_Database.Instance.acquireDb(null);
		try {
			DbTask_Result dbTask_Result = new DbTask_Result();
			doctype.doBeforeInsert(doc, dbTask_Result);
			DbTask_Operation.Instance.doInsertDocEntry(login, db, doctype, doc, null, dbTask_Result);
			doctype.doAfterInsert(db, login.getSchemaName(), dbTask_Result);
			// When the insert step sets no new name, the doc's own "name" becomes the key for the
			// read-back.
			if (dbTask_Result.new_name == null) {
				dbTask_Result.new_name = (String) doc.get("name");
			}
			// With reload false, the answer wraps the same map that went through the hooks and the
			// insert, with no database read.
			if (!reload) {
				mapJson.put("message", doc);
				return Global_Vars.gson.toJson(mapJson);
			}
			GetDoc_Options options = new GetDoc_Options();
			// docinfo is switched off because only docs[0] is kept in the answer.
			options.get_docinfo = false;
			XTask_GetDoc.Instance.getObject_throwException(login, db, doctypeName, doctype, dbTask_Result.new_name, options, mapJson);
		} finally {
			Erp_Database.Instance.releaseDb(db);
		}
		// This point is reached only with reload true. The read-back left the doc at docs[0], and
		// __onload is removed so the answer carries just the doc's own fields.
		List<Map> docs = (List) mapJson.get("docs");
		Map mapDoc = docs.get(0);
		mapDoc.remove("__onload");
		mapJson = new LinkedHashMap();
		mapJson.put("message", mapDoc);
		return Global_Vars.gson.toJson(mapJson);
	}

	public static XTask_Insert Instance = new XTask_Insert();
}
