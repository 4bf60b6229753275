/*
 * Handles two HR client calls for both GET and POST. get_employees answers with empty "marked" and
 * "unmarked" lists. get_retirement_date runs a database routine with the date of birth and returns
 * its first row as the message. Any other cmd returns false.
 */
package com.telbetra.erpnext.py;

import com.telbetra.core.Global_Vars;
import com.telbetra.db.DbDialectPostgreSQL;
import com.telbetra.db.DbHandle;
import com.telbetra.erpnext.ERP_Utils;
import com.telbetra.erpnext.Erp_Database;
import com.telbetra.erpnext.FSQL;
import com.telbetra.web.AgmCmd;
import com.telbetra.web.AgmUserInfo;

import java.io.IOException;
import java.sql.PreparedStatement;
import java.sql.ResultSet;
import java.sql.SQLException;
import java.util.ArrayList;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;

import javax.servlet.ServletException;
import javax.servlet.http.HttpServletRequest;
import javax.servlet.http.HttpServletResponse;

public class Py_ErpNext_HR_DocType extends AgmCmd {
	private Py_ErpNext_HR_DocType() 
	{
	}
	public boolean doGet(AgmUserInfo login, String cmd, HttpServletRequest request, HttpServletResponse response)
		throws ServletException, IOException 
	{
		return this.doGetOrPost(login, cmd, request, response);
	}
	public boolean doPost(AgmUserInfo login, String cmd, HttpServletRequest request, HttpServletResponse response)
		throws ServletException, IOException 
	{
		return this.doGetOrPost(login, cmd, request, response);
	}
	private boolean doGetOrPost(AgmUserInfo login, String cmd, HttpServletRequest request, HttpServletResponse response)
		throws ServletException, IOException 
	{
		boolean isHandled = true;
		if ("erpnext.hr.doctype.employee_attendance_tool.employee_attendance_tool.get_employees".equals(cmd)) 
		{
			System.out.println("--- cmd => "+cmd);
			
			String date = request.getParameter("date");

			// both attendance lists are answered empty
			Map<String, Object> map = new LinkedHashMap<String, Object>();
			Map<String, Object> message = new LinkedHashMap<String, Object>();
			map.put("message", message);
			// Both lists are new and empty, so the reply is
			// {"message":{"unmarked":[],"marked":[]}} for any date.
			message.put("unmarked", new ArrayList<Object>());
			message.put("marked", new ArrayList<Object>());
			
			String json = Global_Vars.gson.toJson(map);
			
			isHandled = sendResponseJson(response, json);		
		}
		else if ("erpnext.hr.doctype.employee.employee.get_retirement_date".equals(cmd)) 
		{
			System.out.println("--- cmd => "+cmd);
			// The default form calls a stored procedure; on PostgreSQL the routine is instead
			// selected from as a function.
			String sql = "exec ERP_HR_get_retirement_date @date_of_birth=?";
			// The cast turns the bound string parameter into a date for the PostgreSQL function.
			if (FSQL.Instance.getDialect() == DbDialectPostgreSQL.Instance) sql = "select * from ERP_HR_get_retirement_date(cast(? as date))";
			String date_of_birth = request.getParameter("date_of_birth");
			
			DbHandle handle = Erp_Database.Instance.acquireDb(null);
			Map<String, Object> mapAns = null;
			try 
			{
				PreparedStatement stmt = handle.getConnection().prepareStatement(sql);
				stmt.setObject(1, date_of_birth);
				boolean hasResult = stmt.execute();
				if (hasResult)
				{
					ResultSet rs = stmt.getResultSet();
					List<Map> rows = new ArrayList<Map>();
					ERP_Utils.getRows(rs, rows, null);
					// Only row 0 is used; mapAns stays null when no row comes back.
					if (rows.size() > 0)
						mapAns = rows.get(0);
					rs.close();
				}
				stmt.close();
			} 
			catch (SQLException e) 
			{
			} 
			finally
			{
				// The handle goes back to the pool on every path, including after an SQLException.
				Erp_Database.Instance.releaseDb(handle);
			}

			Map<String, Object> map = new LinkedHashMap<String, Object>();
			// A swallowed SQL error and an empty result both give message null here.
			map.put("message", mapAns);
			String json = Global_Vars.gson.toJson(map);

			isHandled = sendResponseJson(response, json);		
		}
		else
		{
			isHandled = false;
		}
		
		return isHandled;
	}
	public static Py_ErpNext_HR_DocType Instance = new Py_ErpNext_HR_DocType();
}
