/*
 * Stores and reads back one saved filter string for each user and doctype. The single shared
 * instance reads a lookup query and an update query from the SQL filestore once, when the class
 * loads. getCurrent runs the lookup, bound to the user id and the doctype's docname. remember
 * calls getCurrent first. It then runs the update only when the stored text differs, or inserts a
 * new ERP_User_ReportView row through ERP_Utils.saveMap when nothing is stored. The caller owns
 * the DbHandle and its lifecycle.
 */
package com.telbetra.erpnext.services;

import com.telbetra.db.DbHandle;
import com.telbetra.erpnext.ERP_Utils;
import com.telbetra.erpnext.ErpNext_Vars;
import com.telbetra.erpnext.objects.AgmDocType;
import com.telbetra.web.AgmUserInfo;

import java.io.File;
import java.io.IOException;
import java.io.UncheckedIOException;
import java.sql.PreparedStatement;
import java.sql.ResultSet;
import java.sql.SQLException;
import java.util.LinkedHashMap;
import java.util.Map;

import org.apache.commons.io.FileUtils;

public class XTask_GetReportView_RememberPrefs {

	/**
	 * Parameters are bound in this order: the lookup takes (userid, docname) and the update takes
	 * (filters, userid, docname).
	 */
	String user_reportview_get = null;
	String user_reportview_update = null;
	
	private XTask_GetReportView_RememberPrefs() 
	{
		try
		{
			String dir = ErpNext_Vars.FILESTORE_SQL;
			user_reportview_get = FileUtils.readFileToString(new File(dir + "core/user-reportview-get.sql"));
			user_reportview_update = FileUtils.readFileToString(new File(dir + "core/user-reportview-update.sql"));
		}
		catch (IOException e) 
		{
			// This runs inside the static Instance initializer, so a missing SQL file makes class
			// initialization fail.
			throw new UncheckedIOException(e);
		}
	}
	
	public String getCurrent(AgmUserInfo login, DbHandle handle, AgmDocType doctype) throws SQLException {
		String ans = null;
		
	    System.out.println("--- sql => " + user_reportview_get);
		
	    PreparedStatement stmt = handle.getConnection().prepareStatement(user_reportview_get);
	    stmt.setObject(1, login.getUserId());
	    stmt.setObject(2, doctype.docname);
	    boolean hasResult = stmt.execute();
	    if(hasResult)
	    {
	    	ResultSet rs = stmt.getResultSet();
	    	// If several rows match, the loop keeps the value of the last one; the result is null
	    	// when no row matches.
	    	while(rs.next()) 
	    	{
	    		ans = rs.getString(1);
	    	}
	    	rs.close();
	    }
	    stmt.close();
    	return ans;
	}

	
	public void remember(AgmUserInfo login, DbHandle handle, AgmDocType doctype, String filters) throws SQLException 
	{
		// Null filters leave the stored value untouched, but an empty string is still saved.
		if(filters == null)
			return;
		String current = this.getCurrent(login, handle, doctype);
		if(current != null)
		{
		    System.out.println("--- current => " + current);
			// update
			if(!current.equals(filters))
			{
				System.out.println("--- sql => " + user_reportview_update);
				
			    PreparedStatement stmt = handle.getConnection().prepareStatement(user_reportview_update);
			    stmt.setObject(1, filters);
			    stmt.setObject(2, login.getUserId());
			    stmt.setObject(3, doctype.docname);
			    boolean hasResult = stmt.execute();
			    if(hasResult)
			    {
			    	ResultSet rs = stmt.getResultSet();
			    	while(rs.next()) 
			    	{
			    	}
			    	rs.close();
			    }
			    stmt.close();
			}
		}
		else
		{
			// insert
		    Map map = new LinkedHashMap();
	  		  
		    map.put("userid", login.getUserId());
		    map.put("doctype", doctype.docname);
		    map.put("filters", filters);
		    
	  		// LinkedHashMap keeps userid, doctype and filters in that insertion order for saveMap.
	  		ERP_Utils.saveMap(handle, "ERP_User_ReportView", map);
		}
	}
	  
  public static XTask_GetReportView_RememberPrefs Instance = new XTask_GetReportView_RememberPrefs();
}
