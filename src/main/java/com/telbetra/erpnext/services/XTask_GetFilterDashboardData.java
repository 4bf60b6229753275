/*
 * Answers a dashboard filter request for one doctype. The "stats" parameter is a JSON list of
 * objects with a "label"; each label is mapped to a field of the doctype, and one grouped count
 * query per field is appended into a single SQL batch. The batch runs on one pooled connection.
 * Each result set becomes a list of [value, count] pairs under "message", keyed by its first
 * column name, beside empty "creation" and "modified" lists. The constructor is private, so the
 * static Instance is the only object.
 */
package com.telbetra.erpnext.services;

import com.telbetra.core.Global_Vars;
import com.telbetra.db.DbDialectMSSQL;
import com.telbetra.db.DbHandle;
import com.telbetra.erpnext.ErpNext_Vars;
import com.telbetra.erpnext.Erp_Database;
import com.telbetra.erpnext.FSQL;
import com.telbetra.erpnext.objects.AgmDocField;
import com.telbetra.erpnext.objects.AgmDocType;
import com.telbetra.web.AgmUserInfo;
import com.google.gson.Gson;
import com.google.gson.GsonBuilder;

import java.io.IOException;
import java.sql.PreparedStatement;
import java.sql.ResultSet;
import java.sql.ResultSetMetaData;
import java.sql.SQLException;
import java.util.ArrayList;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;

import javax.servlet.http.HttpServletRequest;

public class XTask_GetFilterDashboardData {

	/**
	 * Default serializer, built with serializeNulls so that a null grouped value is written as
	 * JSON null instead of being dropped from its pair.
	 */
	Gson gson = null;
	
	private XTask_GetFilterDashboardData()
	{
		GsonBuilder gsonBuilder = new GsonBuilder();
		gson = gsonBuilder.serializeNulls().create();
	}

	/**
	 * Wraps doGet_moreException: an SQLException is printed and null is returned instead of being
	 * thrown, while IOException still propagates.
	 */
	public String  doGet(AgmUserInfo login, HttpServletRequest request, Gson ask_gson) throws IOException
	{
		String ans = null;
		try	{
			ans = doGet_moreException(login, request, ask_gson); 
		} catch (SQLException e) {e.printStackTrace();	}
		return ans;
	}

	/**
	 * Builds one "group by" query per requested field label and returns, per field,
	 * the list of [value, count] pairs.
	 */
	public String doGet_moreException(
			AgmUserInfo login, 
			HttpServletRequest request, Gson ask_gson) throws IOException, SQLException {
		
		String doctypeName = request.getParameter("doctype");
		String stats = request.getParameter("stats");
		
		AgmDocType doctype = ErpNext_Vars.getDocType(doctypeName, null);
		
		List<Map> stats_as_list = (List<Map>)Global_Vars.gson.fromJson(stats, Object.class);
		
		String sql = "";
		
		for (Map map : stats_as_list)
		{		
			String label = (String)map.get("label");

			// Fields are looked up by label, not by column name; one unknown label aborts the
			// whole request before any SQL is built or run.
			AgmDocField field = doctype.getFieldByLabel(label);
			if (field == null)
				throw new AssertionError("Unknown field with label="+label);
			
			// For a field "status" on table T this yields "select status, count(*) rec_count from
			// T group by status;", with " (nolock)" after the table name only under the MSSQL
			// dialect.
			StringBuffer sb = new StringBuffer();
			sb.append("select ");
			sb.append(field.getName());
			sb.append(", count(*) rec_count");
			sb.append(" from "+doctype.getTableName(login.getSchemaName()));
			if (FSQL.Instance.getDialect() == DbDialectMSSQL.Instance)
				sb.append(" (nolock)");
			sb.append(" group by ");
			sb.append(field.getName());
			sb.append(";\n");
			
			sql += sb.toString();
		}
		
		if (ErpNext_Vars.debug_filter_dashboard_data_sql)
		{
			System.out.println("----- FilterDashboardData SQL ------");
			System.out.println(sql);
			System.out.println("----- FilterDashboardData SQL | End ------");
		}
		
		// Insertion-ordered maps keep "creation" and "modified" ahead of the per-field lists in
		// the JSON output.
		Map mapJson = new LinkedHashMap();
		
    	Map message = new LinkedHashMap();
		mapJson.put("message", message);
    	message.put("creation", new ArrayList());
    	message.put("modified", new ArrayList());

		String ans = null;
		// The handle is returned to the pool in the finally block, whether the batch succeeds or
		// throws.
		DbHandle handle = Erp_Database.Instance.acquireDb(null);
		try	{
			try (PreparedStatement stmt = handle.getConnection().prepareStatement(sql)) {
				
				// One result set per requested field
				for (boolean hasResult = stmt.execute(); hasResult; hasResult = stmt.getMoreResults())
				{
					ResultSet rs = stmt.getResultSet();
					
					List<String> keys = new ArrayList<String>();
					ResultSetMetaData rs_info = rs.getMetaData();
					for (int i = 1; i <= rs_info.getColumnCount(); i++)
						keys.add(rs_info.getColumnName(i));
					
					List list = new ArrayList();

					// Keyed by the first column's name, which is the field name; two labels
					// resolving to the same field share one key, so the later result set replaces
					// the earlier list.
					message.put(keys.get(0), list);

					while (rs.next())
					{
						List list_entry = new ArrayList();
						
						// Column 1 is the grouped value and column 2 is rec_count.
						list_entry.add(rs.getObject(1));
						list_entry.add(rs.getObject(2));
						
						list.add(list_entry);
					}
				}
			}
			
			// A serializer passed by the caller takes precedence over the null-keeping default.
			if (ask_gson == null)
				ask_gson = gson;
			
			ans = ask_gson.toJson(mapJson);		
			
		} finally { Erp_Database.Instance.releaseDb(handle);}
		
		return ans;
	}
	
	
	public static XTask_GetFilterDashboardData Instance = new XTask_GetFilterDashboardData();
	
}
