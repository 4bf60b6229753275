/*
 * Adds a comment to a document. The client's JSON doc is stamped with a fresh id and the caller's
 * identity, then checked to be a Communication of type Comment. It is inserted with SQL built from
 * the doctype metadata, read back through XTask_GetDoc, and returned as {"message": doc}. doPost
 * wraps the throwing variant, printing SQL errors and returning null.
 */
package com.telbetra.erpnext.services;

import com.telbetra.core.Global_Vars;
import com.telbetra.db.DbHandle;
import com.telbetra.erpnext.ErpNext_Vars;
import com.telbetra.erpnext.Erp_Database;
import com.telbetra.erpnext.GetDoc_Options;
import com.telbetra.erpnext.objects.AgmDocType;
import com.telbetra.erpnext.utils.Erp_DocType_Utils;
import com.telbetra.web.AgmUserInfo;
import com.google.gson.Gson;

import java.io.IOException;
import java.sql.PreparedStatement;
import java.sql.SQLException;
import java.util.ArrayList;
import java.util.HashSet;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;
import java.util.Set;
import java.util.UUID;

import javax.servlet.http.HttpServletRequest;

public class XTask_AddComment {
	private XTask_AddComment(){
		gson = Global_Vars.gson;
	}
	Gson gson = null;
	public String doPost(AgmUserInfo erpLogin, HttpServletRequest request, Gson user_gson) throws IOException{
		String ans = null;
		try{
			ans = doPost_throwException(erpLogin, request, user_gson);
		}catch(SQLException e){
			e.printStackTrace();
		}
		return ans;
	}
	public String doPost_throwException(AgmUserInfo login, HttpServletRequest request, Gson ask_gson) throws SQLException, IOException{
		String doc = request.getParameter("doc");
		// Gson parses a JSON object here into a map, with numbers as Double.
		Map map = (Map)Global_Vars.gson.fromJson(doc, Object.class);
		// Client-sent values for name, docstatus, user, owner and modified_by are overwritten, so
		// these fields always come from the server.
		String name = UUID.randomUUID().toString();
		map.put("name", name);
		map.put("docstatus", 0);
		
		map.put("user", login.getErpName());
		map.put("owner", login.getErpName());
		
		map.put("modified_by", login.getErpName());
		
		String doctypeName = (String)map.get("doctype");
		if(doctypeName==null) throw new AssertionError();
		// Any other doctype or communication type is rejected before any SQL is built.
		if(!"Communication".equals(doctypeName) || !"Comment".equals(map.get("communication_type"))) throw new IOException("Only a Comment can be added: " + doctypeName);
		AgmDocType docType = ErpNext_Vars.getDocType(doctypeName, null);
		if(docType==null) throw new AssertionError();
		
		// The doctype key is kept out of the generated insert.
		Set<String> ignore = new HashSet<String>();
		ignore.add("doctype");
		
		List values = new ArrayList();
		// values is filled in placeholder order and bound below starting at index 1.
		String sql = Erp_DocType_Utils.getInsertSQL(login.getSchemaName(), docType, map, ignore, values);
		
			System.out.println("--- sql : " + sql);
		String ans = null;
		DbHandle handle = Erp_Database.Instance.acquireDb(null);
		try{
			PreparedStatement stmt = handle.getConnection().prepareStatement(sql);
			int sql_idx = 1;
			for(Object value : values){
				stmt.setObject(sql_idx++, value);
			}
			stmt.executeUpdate();
			stmt.close();
			
			Map mapJson = new LinkedHashMap();
			GetDoc_Options options = new GetDoc_Options();
			options.get_docinfo = false;
			// Reads the new row back on the same handle by its generated name, with docinfo turned
			// off.
			XTask_GetDoc.Instance.getObject_throwException(login, handle, doctypeName, docType, name, options, mapJson);
			List<Map> docs = (List) mapJson.get("docs");
			Map mapDoc = docs.get(0);
			// only the short document is returned, without its onload details
			mapDoc.remove("__onload");
				
				
			mapJson = new LinkedHashMap();
			mapJson.put("message", mapDoc);
			// Without a caller Gson, the shared instance taken at construction is used.
			if(ask_gson==null) ask_gson = gson;
			ans = ask_gson.toJson(mapJson);
		}finally{
			Erp_Database.Instance.releaseDb(handle);
		}
		return ans;
	}
	
	public static XTask_AddComment Instance = new XTask_AddComment();
}
