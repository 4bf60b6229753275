/*
 * Toggles a like on a document by running an SQL template that is loaded once at construction. The
 * doctype's table and its likes table are substituted into that template. doPost_toggleLike reads
 * doctype, name and add from the request and returns "{}" on success, or null after printing an
 * SQL error.
 */
package com.telbetra.erpnext.services;

import com.telbetra.db.DbHandle;
import com.telbetra.erpnext.ErpNext_Vars;
import com.telbetra.erpnext.Erp_Database;
import com.telbetra.erpnext.objects.AgmDocType;
import com.telbetra.web.AgmUserInfo;

import java.io.File;
import java.io.IOException;
import java.sql.PreparedStatement;
import java.sql.ResultSet;
import java.sql.SQLException;

import javax.servlet.http.HttpServletRequest;

import org.apache.commons.io.FileUtils;

public class XTask_DoLike {
	private XTask_DoLike(){
		// On a read failure the trace is printed and the template stays null.
		try{
			String dir = ErpNext_Vars.FILESTORE_SQL;
			tsql_like_toggle = FileUtils.readFileToString(new File(dir + "like-toggle.sql"), "UTF-8"); 
		}catch(IOException e){
			e.printStackTrace();
		}
	}
	//like-toggle.sql
	String tsql_like_toggle = null;
	
	
public String doPost_toggleLike(AgmUserInfo login, HttpServletRequest request){
	
	String doctype = request.getParameter("doctype");
	String docname = request.getParameter("name");
	String add = request.getParameter("add");
	String ans = null;
	
	try{
		toggleLike_throwException(login.getSchemaName(), login.getErpName(), doctype, docname, add);
		ans = "{}";
	}catch(SQLException e){
		e.printStackTrace();
	}
	return ans;
}
public void toggleLike_throwException(String schemaName, String user_id, String doctype, String docname, String add) throws SQLException{
	
	AgmDocType agmDocType = ErpNext_Vars.getDocType(doctype, null);
	if(agmDocType==null) throw new AssertionError("Unknown DocType=" + doctype);
	
	String sql = tsql_like_toggle.replace("${TABLE_NAME}", agmDocType.getTableName(schemaName));
	// The likes table name comes from the same doctype, called with the "_Likes" argument.
	sql = sql.replace("${TABLE_NAME_LIKES}", agmDocType.getTableName(schemaName, "_Likes"));
	
	
	System.out.println("--- sql : " + sql);
	
	DbHandle handle = Erp_Database.Instance.acquireDb(null);
	try{
		PreparedStatement stmt = handle.getConnection().prepareStatement(sql);
		// Parameters bind in the template's order: user id, document name, then the add flag as
		// the raw request string.
		stmt.setObject(1, user_id);
		stmt.setObject(2, docname);
		stmt.setObject(3, add);
		
		// execute is used because the template may or may not produce a result set; any rows are
		// read through and closed before the statement.
		boolean hasResult = stmt.execute();
		if(hasResult){
			ResultSet rs = stmt.getResultSet();
			// drain the result rows
			while(rs.next()){
			}
			rs.close();
		}
		stmt.close();
	}finally{
		Erp_Database.Instance.releaseDb(handle);
	}
}

	public static XTask_DoLike Instance = new XTask_DoLike();
}
