package com.telbetra.erpnext.services;

import com.telbetra.core.Global_Vars;
import com.telbetra.db.DbDialectMSSQL;
import com.telbetra.db.DbDialectPostgreSQL;
import com.telbetra.db.DbHandle;
import com.telbetra.erpnext.ERP_Utils;
import com.telbetra.erpnext.ErpNext_Vars;
import com.telbetra.erpnext.Erp_Database;
import com.telbetra.erpnext.FErpDatasource;
import com.telbetra.erpnext.FSQL;
import com.telbetra.erpnext.objects.AgmDocField;
import com.telbetra.erpnext.objects.AgmDocFieldType;
import com.telbetra.erpnext.objects.AgmDocType;
import com.telbetra.erpnext.objects.Erp_Report_Pos;
import com.telbetra.web.AgmUserInfo;
import com.google.gson.Gson;
import com.google.gson.GsonBuilder;

import java.io.IOException;
import java.sql.PreparedStatement;
import java.sql.ResultSet;
import java.sql.SQLException;
import java.util.ArrayList;
import java.util.Date;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;

import javax.servlet.ServletException;
import javax.servlet.http.HttpServletRequest;
import javax.servlet.http.HttpServletResponse;

/**
 * Builds a doctype's report view as {"message": {"keys": [...], "values": [[...]]}}. Each row gets
 * five extra columns: _assign, _comment_count, _comments, _liked_by and _user_tags. These hold
 * JSON text, or null (0 for the count) when the row has none.
 */
public class XTask_GetReportView {
	
  Gson gson = null;
  
  private XTask_GetReportView()
  {
	  GsonBuilder gsonBuilder = new GsonBuilder();      
	  // serializeNulls keeps null entries inside the assign, comment, like and tag lists as
	  // explicit nulls in their JSON text.
	  this.gson = gsonBuilder.serializeNulls().create();
  }

	public boolean doCmdGetOrPost(AgmUserInfo login, String cmd, HttpServletRequest request, HttpServletResponse response) throws ServletException, IOException {
		throw new AssertionError();
	}

	/**
	 * An SQLException is printed and answered as null. Other exceptions propagate.
	 */
	public String get(AgmUserInfo login, HttpServletRequest request) throws IOException {
		String ans = null;
		try
		{
			ans = this.get_throwException(login, request);
		}
		catch(SQLException e)
		{
			e.printStackTrace();
		}
		return ans;
	}
	
	/**
	 * True for fields typed docstatus, name, owner, modified or modified_by, a field named
	 * "status", and the doctype's title field. The field's name must not be null by the time the
	 * title comparison runs.
	 */
	public static boolean includeInReportView(AgmDocType docType, AgmDocField docField)
	{
	    boolean included = false;
	    if(docField.getType() == AgmDocFieldType.docstatus
	    		|| docField.getType() == AgmDocFieldType.name
	    		|| docField.getType() == AgmDocFieldType.owner
	    		|| docField.getType() == AgmDocFieldType.modified
	    		|| docField.getType() == AgmDocFieldType.modified_by)
	    {
	    	included = true;
	    }
	    else if("status".equals(docField.getName()))
	    {
	    	included = true;
	    }
	    else if(docField.getName().equals(docType.getTitleField()))
	    {
	    	included = true;
		}
	    return included;
	}
	
	public String get_throwException(AgmUserInfo login, HttpServletRequest request) throws IOException, SQLException {
		  String ans = null;
		    
		    String ts = request.getParameter("_");
		    
		    String doctypeName = request.getParameter("doctype");

		    String limit_start = request.getParameter("start");

		    String limit_page_length = request.getParameter("page_length");

		    String request_order_by = request.getParameter("order_by");
		    
		    String with_comment_count = request.getParameter("with_comment_count");
		    
		    String fields = request.getParameter("fields");
		    
		    String request_filters = request.getParameter("filters");
		    
		    AgmDocType doctype = ErpNext_Vars.getDocType(doctypeName, null);
		    if(doctype == null)
		    {
		    	throw new AssertionError("Unknowm DocType=" + doctypeName);
		    }

		    Map<String,String> request_fields = new LinkedHashMap<String, String>();
		    // fields is a JSON array of strings such as "`tabX`.`status`". Only names with exactly
		    // one dot are kept, reduced to the column with its backquotes stripped, e.g. "status".
		    // A missing fields parameter leaves a null list, and the loop fails.
		    List<Object> fields_as_list = (List<Object>) gson.fromJson(fields, Object.class);
		    for(Object entry : fields_as_list)
		    {
		    	String name = (String)entry;
		    	String[] names = name.split("\\.");
		    	if(names.length==2)
		    	{
		    		name = names[1];
		    		if(name.startsWith("`"))
		    		{
			    		// Drops the first and last character, so a name that opens with a
			    		// backquote must also close with one.
			    		name = name.substring(1,name.length() - 1);
			    		request_fields.put(name, null);
		    		}
		    		else
		    		{
			    		request_fields.put(name, null);
		    		}
		    	}
		    }

		    String order_by = null;
		    String order_by_order = null;
		    if(request_order_by != null)
		    {
			    // A trailing " asc" (4 characters) or " desc" (5) moves into order_by_order. e.g.
			    // "`tabX`.`modified` desc" gives order_by "modified" and order "desc". Without
			    // either suffix the order stays null.
			    if(request_order_by.endsWith(" asc"))
			    {
			    	order_by = request_order_by.substring(0, request_order_by.length() - 4);
			    	order_by_order = "asc";
			    }
			    else if(request_order_by.endsWith(" desc"))
			    {
			    	order_by = request_order_by.substring(0, request_order_by.length() - 5);
			    	order_by_order = "desc";
			    }
			    else
			    {
			    	order_by = request_order_by;
			    }
		    	
			    String[] names = order_by.split("\\.");
		    	if(names.length==2)
		    	{
		    		order_by = names[1];
		    		if(order_by.startsWith("`"))
		    		{
			    		order_by = order_by.substring(1,order_by.length() - 1);
		    		}
		    	}			    
		    }
		    
		    // The "_" parameter must parse as a long. A missing or non-numeric value ends the
		    // request with NumberFormatException before any SQL is built.
		    Long.parseLong(ts);
		    
		    String sql = FErpDatasource.Instance.getReportView(login, doctypeName, limit_page_length, request_fields, request_filters, order_by, order_by_order, doctype);
		    
		    if(FSQL.Instance.getDialect() == DbDialectPostgreSQL.Instance)
		    {
			    // values are inlined into the SQL text, so quote the user name and accept only a numeric page length and start
			    sql = sql.replace("${user_name}", "'" + String.valueOf(login.getErpName()).replace("'", "''") + "'");		    	
			    // e.g. "20" stays 20, while "20x" or a missing value becomes SQL null. A start
			    // that is not all digits becomes 0.
			    String page_length_sql = (limit_page_length != null && limit_page_length.matches("\\d+")) ? limit_page_length : "null";
			    sql = sql.replace("${limit_page_length}", page_length_sql);		    	
			    sql = sql.replace("${limit_start}", (limit_start != null && limit_start.matches("\\d+")) ? limit_start : "0");
		    }
		    
		    if(ErpNext_Vars.debug_reportView_sql)
		    {
			    System.out.println("----- ReportView SQL ------");
			    System.out.println("--- filters=" + request_filters);
			    System.out.println(sql);
			    System.out.println("----- ReportView SQL | End ------");
		    }
		    
		    DbHandle handle = Erp_Database.Instance.acquireDb(null);
		    PreparedStatement stmt = null;
		    try
		    {
		    	stmt = handle.getConnection().prepareStatement(sql);
		    	// On MSSQL one statement takes user, page length and start as parameters 1 to 3,
		    	// in that order, and yields every result set itself.
		    	if(FSQL.Instance.getDialect() ==  DbDialectMSSQL.Instance)
		    	{
		    		stmt.setObject(1, login.getErpName());
		    		stmt.setObject(2, limit_page_length);
		    		stmt.setObject(3, (limit_start != null && limit_start.matches("\\d+")) ? limit_start : "0");
		    	}
		    	else
		    	{
		    		// the first statement fills temp tables; read them back as multiple result sets
		    		stmt.execute();
		    		// Closed before the readback is prepared. The temp tables stay available
		    		// because the same connection is used.
		    		stmt.close();
		    		
		    		handle.addTempTable("rv_main");
		    		// The select order must match the reading order in utils_get: rv_main, then
		    		// rv_assign, rv_comments, rv_likes, rv_tags, each only when the doctype has
		    		// that field.
		    		sql = "select * from rv_main;";
		    		
		    		if(doctype.has_field_assign)
		    		{
			    		handle.addTempTable("rv_assign");
			    		sql += "select * from rv_assign;";
		    		}
		    		if(doctype.has_field_comments)
		    		{
			    		handle.addTempTable("rv_comments");
			    		sql += "select * from rv_comments;";
		    		}
		    		if(doctype.has_field_liked_by)
		    		{
			    		handle.addTempTable("rv_likes");
			    		sql += "select * from rv_likes;";
		    		}
		    		if(doctype.has_field_user_tags)
		    		{
			    		handle.addTempTable("rv_tags");
			    		sql += "select * from rv_tags;";
		    		}
		    		
		    		// stmt now holds the readback statement, which the finally block closes.
		    		stmt = handle.getConnection().prepareStatement(sql);
		    	}
		    	Map mapJson = new LinkedHashMap();
		    	utils_get(doctype, stmt, mapJson);
			    ans = Global_Vars.gson.toJson(mapJson);		    				    	
			    
			    // Runs on the same handle after the answer is built. An SQLException here loses
			    // that answer, since get then returns null.
			    XTask_GetReportView_RememberPrefs.Instance.remember(login, handle, doctype, request_filters);
		    }
		    finally
		    {
		    	if(stmt != null)
		    		stmt.close();
		    	Erp_Database.Instance.releaseDb(handle);
		    }
		    return ans;
	}

	/**
	 * Reads the result sets in a fixed order: main first, then assign, comments, likes and tags
	 * for each flag set. mapKeys maps each main row's SR_KEY to its index in values, so that later
	 * sets can find their parent row.
	 */
	public void utils_get(AgmDocType agmDocType, PreparedStatement stmt, Map message) throws SQLException {
		Map<String, Integer> mapKeys = new LinkedHashMap<String, Integer>();
		List<List> values = new ArrayList<List>();
		Erp_Report_Pos pos = new Erp_Report_Pos();
		get_main(agmDocType, stmt, mapKeys, pos, values, message);
		if(agmDocType.has_field_assign)
		{
			get_assigns(stmt, mapKeys, pos, values, message);
		}
		if(agmDocType.has_field_comments)
		{
			get_comments(stmt, mapKeys, pos, values, message);
		}
		if(agmDocType.has_field_liked_by)
		{
			get_likes(stmt, mapKeys, pos, values, message);
		}
		if(agmDocType.has_field_user_tags)
		{
			get_user_tags(stmt, mapKeys, pos, values, message);
		}
	}

	/**
	 * The five extra columns come after the keys from getKeys, and pos records their indices. e.g.
	 * with 6 keys, _assign is 6, _comment_count 7, _comments 8, _liked_by 9 and _user_tags 10.
	 */
	private void get_main(AgmDocType doctype, PreparedStatement stmt, Map<String, Integer> mapKeys, Erp_Report_Pos pos, List<List> values, Map mapJson) throws SQLException {
		stmt.execute();
		ResultSet rs = stmt.getResultSet();
		
		Map<String,String> keys = new LinkedHashMap<String, String>();
		ERP_Utils.getKeys(rs, keys, null);
		pos.assign = keys.size();
		keys.put("_assign", null);
		pos.comment_count = keys.size();
		keys.put("_comment_count", null);
		pos.comments = keys.size();
		keys.put("_comments", null);
		pos.liked_by = keys.size();
		keys.put("_liked_by", null);
		pos.user_tags = keys.size();
		keys.put("_user_tags", null);
		int rs_count = 0;

		while(rs.next()) 
		{
			rs_count += 1;
			List value = new ArrayList<Object>();
			for(String key : keys.keySet())
			{
				if("_assign".equals(key))
				{
					value.add(null);
				}
				else if("_comment_count".equals(key))
				{
					// Stays 0 unless comments are found for the row.
					value.add(0);
				}
				else if("_comments".equals(key))
				{
					value.add(null);
				}
				else if("_liked_by".equals(key))
				{
					value.add(null);
				}
				else if("_user_tags".equals(key))
				{
					value.add(null);
				}
				else
				{
					Object object = rs.getObject(key);
					if(object instanceof Date)
					{
						// A Date column must name a field of the doctype, or field is null here.
						// Date fields are formatted as dates, all others as timestamps.
						AgmDocField field = (AgmDocField) doctype.fields.get(key);
						if("Date".equals(field.getDatatype()))
						{
							value.add(Global_Vars.sdf_date.format(object));
						}
						else
						{
							value.add(Global_Vars.sdf_timestamp.format(object));
						}
					}
					else
					{
						value.add(object);
					}
				}
			}
			// Every main row needs an SR_KEY column. A duplicate key makes mapKeys point to the
			// later row.
			String SR_KEY = rs.getString("SR_KEY");
			mapKeys.put(SR_KEY, new Integer(values.size()));
			values.add(value);
		}
		
		Map message = new LinkedHashMap();
		// With no rows no "message" key is written, so the answer is {}.
		if(rs_count != 0)
		{
			List<String> keysForReportView = new ArrayList<String>();
			for(String key : keys.keySet())
			{
				keysForReportView.add(key);
			}
			
			message.put("keys", keysForReportView);
			message.put("values", values);
			
			mapJson.put("message", message);
		}
	}

	private void get_assigns(PreparedStatement stmt, Map<String, Integer> mapKeys, Erp_Report_Pos pos, List<List> values, Map message)
			throws SQLException 
	{
		// Returns without reading when the next result is absent or an update count. The following
		// readers continue from there.
		boolean hasResult = stmt.getMoreResults();
		if(!hasResult)
			return;
		ResultSet rs = stmt.getResultSet();
		while(rs.next()) 
		{
			String SR_KEY = rs.getString("SR_KEY");
			String todo_owner = rs.getString("owner");
			// The row's SR_KEY must name a main row. An unknown key makes p null, and the unboxing
			// in values.get fails.
			Integer p = mapKeys.get(SR_KEY);
			List value = values.get(p);
			List<String> assign = (List<String>)value.get(pos.assign);
			if(assign == null)
			{
				assign = new ArrayList<String>();
				value.set(pos.assign, assign);
			}
			assign.add(todo_owner);
		}
		// Lists become JSON text only after all rows are collected, e.g. ["a","b"]. Rows without
		// assignments keep null.
		for(List value : values)
		{
			List<Object> assign = (List<Object>)value.get(pos.assign);
			if(assign != null)
			{
				String json = gson.toJson(assign);
				value.set(pos.assign, json);	
			}			
		}
	}

	/**
	 * Comment rows attach by PARENT_KEY. Their own SR_KEY becomes the comment's "name".
	 */
	private void get_comments(PreparedStatement stmt, Map<String, Integer> mapKeys, Erp_Report_Pos pos, List<List> values, Map message)
			throws SQLException 
	{
		boolean hasResult = stmt.getMoreResults();
		if(!hasResult)
			return;
		ResultSet rs = stmt.getResultSet();
		while(rs.next()) 
		{
			String SR_KEY = rs.getString("SR_KEY");
			String PARENT_KEY = rs.getString("PARENT_KEY");
			Integer p = mapKeys.get(PARENT_KEY);
			Map<String,Object> objectComment = new LinkedHashMap<String, Object>();
			objectComment.put("name", SR_KEY);
			objectComment.put("by", rs.getString("by") );
			objectComment.put("comment", rs.getString("comment"));  
			
			List value = values.get(p);
			List<Object> comments = (List<Object>)value.get(pos.comments);				
			if(comments == null)
			{
				comments = new ArrayList<Object>();
				value.set(pos.comments, comments);
			}
			comments.add(objectComment);
		}
		for(List value : values)
		{
			List<Object> comments = (List<Object>)value.get(pos.comments);				
			if(comments != null)
			{
				// The count is set from the collected list before the list is replaced by its JSON
				// text.
				value.set(pos.comment_count, comments.size());
				String json = gson.toJson(comments);
				value.set(pos.comments, json);	
			}
		}
	}

	
	/**
	 * Like rows attach by PARENT_KEY, and each row's "like" value goes into _liked_by as a JSON
	 * array.
	 */
	private void get_likes(PreparedStatement stmt, Map<String, Integer> mapKeys, Erp_Report_Pos pos, List<List> values, Map message)
			throws SQLException 
	{
		boolean hasResult = stmt.getMoreResults();
		if(!hasResult)
			return;
		ResultSet rs = stmt.getResultSet();
		while(rs.next()) 
		{
			String PARENT_KEY = rs.getString("PARENT_KEY");
			String like = rs.getString("like");

			Integer p = mapKeys.get(PARENT_KEY);
			List value = values.get(p);
			List<String> liked_by = (List<String>)value.get(pos.liked_by);
			if(liked_by == null)
			{
				liked_by = new ArrayList<String>();
				value.set(pos.liked_by, liked_by);
			}
			liked_by.add(like);
		}
		for(List value : values)
		{
			List<Object> liked_by = (List<Object>)value.get(pos.liked_by);
			if(liked_by != null)
			{
				String json = gson.toJson(liked_by);
				value.set(pos.liked_by, json);	
			}
		}
	}

	
	/**
	 * Tag rows attach by PARENT_KEY, and each row's "tag" value goes into _user_tags as a JSON
	 * array.
	 */
	private void get_user_tags(PreparedStatement stmt, Map<String, Integer> mapKeys, Erp_Report_Pos pos, List<List> values, Map message) throws SQLException 
	{
		boolean hasResult = stmt.getMoreResults();
		if(!hasResult)
			return;
		ResultSet rs = stmt.getResultSet();
		while(rs.next()) 
		{
			String PARENT_KEY = rs.getString("PARENT_KEY");
			String tag = rs.getString("tag");

			Integer p = mapKeys.get(PARENT_KEY);
			List value = values.get(p);
			List<String> user_tags = (List<String>)value.get(pos.user_tags);
			if(user_tags == null)
			{
				user_tags = new ArrayList<String>();
				value.set(pos.user_tags, user_tags);
			}
			user_tags.add(tag);
		}
		for(List value : values)
		{
			List<Object> user_tags = (List<Object>)value.get(pos.user_tags);
			if(user_tags != null)
			{
				String json = gson.toJson(user_tags);
				value.set(pos.user_tags, json);	
			}
		}
	}
	  
	  public static XTask_GetReportView Instance = new XTask_GetReportView();	  
}
