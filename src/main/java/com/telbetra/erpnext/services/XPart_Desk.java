/*
 * Runs the per-user desk queries that XPage_Desk combines into its boot object, each on a handle
 * the caller supplies and releases. Desktop icons come from an SQL template loaded once when the
 * singleton is built, with the schema name spliced in. User info and reports use SQL assembled
 * inline. Each method adds its rows into the list or map the caller passes.
 */
package com.telbetra.erpnext.services;

import com.telbetra.db.DbHandle;
import com.telbetra.erpnext.ErpNext_Vars;
import com.telbetra.web.AgmUserInfo;

import java.io.File;
import java.io.IOException;
import java.nio.charset.StandardCharsets;
import java.sql.PreparedStatement;
import java.sql.ResultSet;
import java.sql.SQLException;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;

import org.apache.commons.io.FileUtils;

public class XPart_Desk {
	private XPart_Desk(){
		// If the template cannot be read, the trace is printed and sql_get stays null.
		try{
			String path = ErpNext_Vars.FILESTORE_SQL + "core/desktop-icon-get.sql"; 
			sql_get = FileUtils.readFileToString(new File(path), StandardCharsets.UTF_8);
		}catch(IOException e){
			e.printStackTrace();
		}
	}
	String sql_get;
	/**
	 * Columns read from every desktop-icon row; each entry gets its keys in this order.
	 */
	private static String[] fields = {"_doctype","_report","blocked","color","custom","force_show","hidden","icon","idx","label","link"
									   ,"module_name","reverse","standard","type"};
	
	public void doGetDesktopIcons(AgmUserInfo login, DbHandle handle, List ans) throws SQLException {
		String sql = sql_get.replace("${USER-SCHEMA}", login.getSchemaName());
		PreparedStatement stmt = handle.getConnection().prepareStatement(sql);
		// The template takes one parameter, bound to the login's ERP user name.
		stmt.setObject(1, login.getErpName());
		
		ResultSet rs = stmt.executeQuery();
		// Counts visible icons only: for rows with hidden values 0, 1, 0 the idx values become 0,
		// the stored idx, and 1.
		int idx = 0;
		while(rs.next()){
			Map<String,Object> entry = new LinkedHashMap<String,Object>();
			Integer hidden = null;
			for(String field:fields) {
				Object value = rs.getObject(field);
				if("hidden".equals(field)) hidden = (Integer)value;
				entry.put(field, value);
			}
			// visible icons are renumbered in result order
			if(hidden==0) entry.put("idx", idx++);
			ans.add(entry);
		}
		rs.close();
		stmt.close();
	}

	public void doGetUserInfo(AgmUserInfo login, DbHandle handle, Map ans) throws SQLException{
		// coalesce makes fullname fall back to username when full_name is null.
		String sql = "select username,name,coalesce(full_name,username) fullname,email,gender,user_image \"image\"";
		sql += " from \"" + login.getSchemaName() + "\".\"tabUser\"";
		sql += " where name=?";
		PreparedStatement stmt = handle.getConnection().prepareStatement(sql);
		stmt.setObject(1, login.getErpName());
		
		ResultSet rs = stmt.executeQuery();
		while(rs.next()){
			Map<String,Object> entry = new LinkedHashMap<String,Object>();
			// The name comes from the login rather than the row, and the entry is keyed by that
			// same name, so later matching rows overwrite earlier ones and at most one entry is
			// added.
			entry.put("name", login.getErpName());
			entry.put("username", rs.getString("username"));
			entry.put("fullname", rs.getString("fullname"));
			entry.put("email", rs.getString("email"));
			entry.put("gender", rs.getString("gender"));
			entry.put("image", rs.getString("image"));
			ans.put(login.getErpName(), entry);
		}
		rs.close();
		stmt.close();
	}
	public void doGetAllReports(AgmUserInfo login, DbHandle handle, Map ans) throws SQLException{
		// Rows come back ordered by name; ans keeps that order only if it preserves insertion
		// order, as the LinkedHashMap from XPage_Desk does, and a repeated name keeps the last
		// row.
		String sql = "select name, report_type, ref_doctype, disabled from " + login.getSchemaName() + ".\"tabReport\" order by 1;";
		PreparedStatement stmt = handle.getConnection().prepareStatement(sql);
		ResultSet rs = stmt.executeQuery();
		while(rs.next()){
			Map<String,Object> entry = new LinkedHashMap<String,Object>();
			String name = rs.getString("name");
			entry.put("name", name);
			entry.put("report_type", rs.getString("report_type"));
			entry.put("ref_doctype", rs.getString("ref_doctype"));
			// getInt returns 0 for an SQL NULL, so a missing flag reads as 0.
			entry.put("disabled", rs.getInt("disabled"));
			ans.put(name, entry);
		}
		rs.close();
		stmt.close();
	}
	
	
	public static XPart_Desk Instance = new XPart_Desk();
}
