/*
 * Builds the sidebar tag statistics for one doctype as JSON. It counts records per tag by
 * left-joining the doctype's table to its "_Tags" table on SR_KEY = PARENT_KEY. The rows become
 * [tag, count] pairs under message.stats._user_tags, next to an empty defined_cat list. doPost
 * rethrows SQLExceptions as IOException. doPost_moreException acquires its own DbHandle and
 * releases it in finally.
 */
package com.telbetra.erpnext.services;

import com.telbetra.core.Global_Vars;
import com.telbetra.db.DbDialectMSSQL;
import com.telbetra.db.DbHandle;
import com.telbetra.erpnext.ErpNext_Vars;
import com.telbetra.erpnext.Erp_Database;
import com.telbetra.erpnext.FSQL;
import com.telbetra.erpnext.objects.AgmDocType;
import com.telbetra.web.AgmUserInfo;

import java.io.IOException;
import java.sql.PreparedStatement;
import java.sql.ResultSet;
import java.sql.SQLException;
import java.util.ArrayList;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;

import javax.servlet.http.HttpServletRequest;

public class XTask_GetSidebarStats {
		
	private XTask_GetSidebarStats()
	{
		
	}
	
  public String doPost(AgmUserInfo login, HttpServletRequest request) throws IOException 
  {
  	String ans = null;
  	try
  	{
  		ans = this.doPost_moreException(login, request);
  	}
  	catch(SQLException e)
  	{
  		throw new IOException(e);
  	}
  	return ans;
  }

  public String doPost_moreException(AgmUserInfo login, HttpServletRequest request) throws IOException, SQLException {
    String doctypeName=request.getParameter("doctype");


	  // The doctype is resolved straight from the "doctype" request parameter.
	  AgmDocType doctype = ErpNext_Vars.getDocType(doctypeName, null);

		// tag
	    StringBuffer sb = new StringBuffer();

	    sb.append("select b.tag, count(*) rec_count");
	    sb.append(" from " + doctype.getTableName(login.getSchemaName()));
	    // With the MSSQL dialect, a " (nolock)" hint follows each table name, ahead of its alias.
	    if(FSQL.Instance.getDialect() == DbDialectMSSQL.Instance)
	    	sb.append(" (nolock)");
	    sb.append(" a");
	    // The left join keeps records that have no tag row, so they all fall into a single group
	    // with a null tag.
	    sb.append(" left join " + doctype.getTableName(login.getSchemaName(), "_Tags"));
	    if(FSQL.Instance.getDialect() == DbDialectMSSQL.Instance)
	    	sb.append(" (nolock)");
	    sb.append(" b on a.\"SR_KEY\"=b.\"PARENT_KEY\"");
	    sb.append(" group by b.tag;");
	    
	    String sql = sb.toString();
	    
	    System.out.println("--- sql => " + sql);
	    
	    DbHandle handle = Erp_Database.Instance.acquireDb(null);
	    try
	    {
		    PreparedStatement stmt = handle.getConnection().prepareStatement(sql);
		    stmt.execute();
		
		    ResultSet rs = stmt.getResultSet();
		
		    List _user_tags = new ArrayList();
		
		    //"_user_tags":[["No Tags",5]]
		
		    while(rs.next()) 
		    {
		    	String tag = rs.getString(1);
		    	int rec_count = rs.getInt(2);
		    	// Untagged records are labelled "No Tags", so 5 of them yield ["No Tags",5].
		    	if(tag == null)
		    		tag = "No Tags";
		    	List entry = new ArrayList();
		    	entry.add(tag);
		    	entry.add(new Integer(rec_count));
		    	_user_tags.add(entry);
		    }
		    rs.close();
		    stmt.close();
		    
		    // Creo output
		    Map mapJson = new LinkedHashMap();
		    Map message = new LinkedHashMap();
		    mapJson.put("message", message);
		    
		    Map stats = new LinkedHashMap();
		    message.put("stats", stats);
		    
		    List defined_cat = new ArrayList();
		    message.put("defined_cat", defined_cat);
		    
		    stats.put("_user_tags", _user_tags);
		    
		   	// The result looks like {"message":{"stats":{"_user_tags":[["urgent",3],["No
		   	// Tags",5]]},"defined_cat":[]}}.
		   	return Global_Vars.gson.toJson(mapJson);
	    }
	    finally
	    {
	    	// The handle goes back to the pool even when the query throws.
	    	Erp_Database.Instance.releaseDb(handle);
	    }
  }
	
  public static XTask_GetSidebarStats Instance = new XTask_GetSidebarStats();
}
