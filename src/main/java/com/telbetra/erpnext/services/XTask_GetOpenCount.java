/*
 * Produces link counts per doctype and a daily timeline for one document. The first query, loaded
 * from core/doctype-links-get.sql at construction and given the user's schema, returns the linked
 * doctypes of the requested doctype, each paired with the SQL that counts it. doGet_throwException
 * runs each of those SQL strings with the document name bound twice, summing counts per linked
 * doctype and per date across all of them. All queries share one pooled connection, released in
 * finally, and the result is JSON under "message" with "count" and "timeline_data".
 */
package com.telbetra.erpnext.services;

import com.telbetra.core.Global_Vars;
import com.telbetra.db.DbHandle;
import com.telbetra.erpnext.ErpNext_Vars;
import com.telbetra.erpnext.Erp_Database;
import com.telbetra.web.AgmUserInfo;

import java.io.File;
import java.io.IOException;
import java.nio.charset.StandardCharsets;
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

import org.apache.commons.io.FileUtils;

public class XTask_GetOpenCount {

	/**
	 * Template with a ${USER-SCHEMA} placeholder and one parameter that takes the doctype.
	 */
	String sql;
	
	private XTask_GetOpenCount()
	{
		try {
			String dir = ErpNext_Vars.FILESTORE_SQL;
			sql = FileUtils.readFileToString(new File(dir + "core/doctype-links-get.sql"), StandardCharsets.UTF_8);
		} catch (IOException e)  {e.printStackTrace();}
	}
	
	/**
	 * An SQLException is printed and null is returned; ServletException and IOException propagate.
	 */
	public String  doGet(
			AgmUserInfo userInfo, 
			HttpServletRequest request
	) throws ServletException, IOException
	{
		
		String ans = null;
		
		try	{
			ans = doGet_throwException(userInfo, request); 
		} catch (SQLException e) {e.printStackTrace();	}
		
		return ans;
	}
	
	/**
	 * Prepare SQL Individually for each DocType.
	 */
	private void getMapSql(
			AgmUserInfo userInfo, 
			DbHandle handle,
			String doctype,
			Map<String, String> mapSql
			) throws SQLException
	{

		String user_sql = sql.replace("${USER-SCHEMA}", userInfo.getSchemaName());

		PreparedStatement stmt = handle.getConnection().prepareStatement(user_sql);
	
		stmt.setString(1, doctype);
		
		boolean hasResult = stmt.execute();
		if (hasResult)
		{
			ResultSet rs = stmt.getResultSet();
			
			while (rs.next())
			{
				String link_doctype = rs.getString(1);
				String link_sql = rs.getString(2);
				
				// LinkedHashMap keeps the query's row order; a linked doctype returned twice keeps
				// its first position but only its last SQL.
				mapSql.put(link_doctype, link_sql);		// Link_DocType, SQL_to_execute			
			}
			rs.close();
		}
		stmt.close();
	}	
	
	/**
	 * "message": {
     *   "count": [
     *     {
     *       "open_count": 0,
     *       "count": 0,
     *       "name": "Fees"
     *     }
     *  	]
	 *	,"timeline_data":{"2021-01-07":2,"2021-01-09":3,...
	 */
	protected String doGet_throwException(
			AgmUserInfo userInfo, 
			HttpServletRequest request) throws ServletException, IOException, SQLException  {
		
		String doctype = request.getParameter("doctype");
		String name = request.getParameter("name");
		
		List<Map> message_count = new ArrayList();
		
		Map<String, String> mapSql = new LinkedHashMap();

		Map<String, Integer> message_timeline_data = new LinkedHashMap();

		DbHandle handle = Erp_Database.Instance.acquireDb(null);
		String ans = null;
		try	{

			getMapSql(userInfo, handle, doctype, mapSql);
		
			for (Map.Entry<String, String> entry : mapSql.entrySet())
			{
				String key = entry.getKey();
				String value = entry.getValue();
				
				int sum_count = 0, sum_open_count = 0;
				
				// Each SQL string comes from the rows of the links query. The document name is
				// bound to its parameters 1 and 2.
				PreparedStatement stmt = handle.getConnection().prepareStatement(value);
		
				stmt.setString(1, name);
				stmt.setString(2, name);
		
				boolean hasResult = stmt.execute();
				if (hasResult)
				{
					ResultSet rs = stmt.getResultSet();
					while (rs.next())
					{
						// Column 1 is a date and column 2 a count; the date is formatted with
						// Global_Vars.sdf_date to form the timeline key.
						Date date = rs.getDate(1);
						String date_as_string = Global_Vars.sdf_date.format(date);

						Integer count = rs.getInt(2);
						
						sum_count += count;
						sum_open_count += count;

						// The timeline merges all linked doctypes: 2 on a date from one query and
						// 3 on the same date from another give 5.
						if (message_timeline_data.containsKey(date_as_string))
						{
							Integer prev_count = message_timeline_data.get(date_as_string);
							message_timeline_data.put(date_as_string, prev_count + count);
						} else
							message_timeline_data.put(date_as_string, count);										
					}
				}
				stmt.close();
		
				// One entry is added per linked doctype even when its query returns no rows, in
				// which case both counts are 0.
				Map<String, Object> map = new LinkedHashMap();
				map.put("name", key);
				map.put("count", sum_count);
				map.put("open_count", sum_open_count);
		
				message_count.add(map);
			}
		
		}finally {
			Erp_Database.Instance.releaseDb(handle);
		}
		
		Map map = new LinkedHashMap();
		Map message = new LinkedHashMap();
		map.put("message", message);
		message.put("count", message_count);
		message.put("timeline_data", message_timeline_data);
		
		
		// Serialized with the shared Global_Vars.gson rather than a per-class instance.
		ans = Global_Vars.gson.toJson(map);
		return ans;
	}

	
	public static XTask_GetOpenCount Instance = new XTask_GetOpenCount();
	
}
