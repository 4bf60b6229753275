/*
 * Deletes one document row by doctype and name in the caller's schema and returns "{}" on success.
 * The request may be logged first. doPost catches SQL errors, prints them and returns null.
 */
package com.telbetra.erpnext.services;

import com.telbetra.db.DbHandle;
import com.telbetra.erpnext.ErpNext_Logs;
import com.telbetra.erpnext.ErpNext_Vars;
import com.telbetra.erpnext.Erp_Database;
import com.telbetra.erpnext.objects.AgmDocType;
import com.telbetra.web.AgmUserInfo;

import java.io.IOException;
import java.sql.PreparedStatement;
import java.sql.SQLException;
import java.util.HashMap;
import java.util.Map;

import javax.servlet.http.HttpServletRequest;
import javax.servlet.http.HttpServletResponse;

public class XTask_Delete {
	private XTask_Delete(){
	}
public String doPost(AgmUserInfo login, String cmd, HttpServletRequest request, HttpServletResponse response) throws IOException{
	String doctypeName = request.getParameter("doctype");
	String name = request.getParameter("name");
	// Logging happens only when a log directory is configured; the response field is always logged
	// as null.
	if(ErpNext_Logs.logs_dir!=null){
		Map log = new HashMap();
		log.put("action", "delete");
		log.put("response", null);
		log.put("ssid", login.getServletSessionId());
		log.put("sid", login.getSID());
		log.put("doctypeName", doctypeName);
		log.put("name", name);
		ErpNext_Logs.add_log(log);
	}
	
	String ans = null;
	try{
		ans = doPost_throwException(login, doctypeName, name);
	}catch(SQLException e){
		e.printStackTrace();
	}
	return ans;
}
public String doPost_throwException(AgmUserInfo login, String doctypeName, String name) throws IOException, SQLException{
	
	AgmDocType doctype = ErpNext_Vars.getDocType(doctypeName, null);
	// An unknown doctype name throws AssertionError, which doPost does not catch.
	if(doctype==null) throw new AssertionError();
	
	String ans = null;
	DbHandle handle = Erp_Database.Instance.acquireDb(null);
	try{
		// The table name is resolved by the doctype for the login's schema; only the document name
		// is bound as a parameter.
		String sql = "delete from " + doctype.getTableName(login.getSchemaName()) + " where name=?";
		if(ErpNext_Vars.debug_doc_operation) System.out.println("--- sql : " + sql);
		PreparedStatement stmt = handle.getConnection().prepareStatement(sql);
		stmt.setObject(1, name);
		// The update count is ignored, so a name with no matching row still yields "{}".
		stmt.executeUpdate();
		stmt.close();
		ans = "{}";
	}finally{
		Erp_Database.Instance.releaseDb(handle);
	}
	return ans;
}


	
	public static XTask_Delete Instance = new XTask_Delete();
}
