/*
 * Answers a tree view's request for the child nodes of one parent, as JSON. The request's doctype
 * and parent select a SQL file under ErpNext_Vars.FILESTORE_SQL_TREE. Its ${USER-SCHEMA} and
 * ${COMPANY-CURRENCY} placeholders are filled from the user's schema and that schema's
 * organization. Each result row becomes a column-name-to-value map inside {"message": [...]}.
 * doPost prints SQL errors and returns null for them.
 */
package com.telbetra.erpnext.services;

import com.telbetra.db.DbHandle;
import com.telbetra.erpnext.ErpNext_Organization;
import com.telbetra.erpnext.ErpNext_Vars;
import com.telbetra.erpnext.Erp_Database;
import com.telbetra.web.AgmUserInfo;
import com.google.gson.Gson;
import com.google.gson.GsonBuilder;

import java.io.File;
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

import org.apache.commons.io.FileUtils;

public class XTask_GetChildren
{
	Gson gson = null;
	private XTask_GetChildren()
	{
		GsonBuilder gsonBuilder = new GsonBuilder();
		this.gson = gsonBuilder.create();
	}
		
	public String doPost(AgmUserInfo userInfo, HttpServletRequest request, Gson ask_gson) throws IOException
	{
		String ans = null;
		try
		{
			ans = doPost_moreException(userInfo, request, ask_gson);
		}
		catch (SQLException e)
		{
			e.printStackTrace();
		}
		return ans;
	}
	private String doPost_moreException(AgmUserInfo userInfo, HttpServletRequest request, Gson ask_gson) 
		throws IOException, SQLException
	{
		// Request parameters of the tree view "get_children" call
		String doctype = request.getParameter("doctype"); // e.g. Account
		String parent = request.getParameter("parent"); // e.g. Assets
		String company = request.getParameter("company");
		
		// Get SQL
		String prefix = doctype + "/" + doctype.toLowerCase();
	
		String sql = null;
		
		// For Account, a parent of "Accounts" is handled as if no parent was sent: the no-parent
		// file is used and no parameter is bound.
		if ( "Account".equals(doctype) ) {
			if ( parent != null ) {
				if ( "Accounts".equals(parent) ) {
					parent = null;
				}
			}
			
		}
		

		
		// resolveInside rejects a doctype whose path would leave the tree folder by throwing an
		// IOException, which doPost passes on rather than catching.
		if ( parent == null ) {
			sql = FileUtils.readFileToString(resolveInside(ErpNext_Vars.FILESTORE_SQL_TREE, ErpNext_Vars.FILESTORE_SQL_TREE + prefix + "-no-parent.txt"), "UTF-8");
		} else {
			sql = FileUtils.readFileToString(resolveInside(ErpNext_Vars.FILESTORE_SQL_TREE, ErpNext_Vars.FILESTORE_SQL_TREE + prefix + ".txt"), "UTF-8");
		}
		// The schema must have an entry in ErpNext_Vars.companies, since its company_currency is
		// read without a null check.
		ErpNext_Organization org = ErpNext_Vars.companies.get(userInfo.getSchemaName());
		
		sql = sql.replace("${USER-SCHEMA}", userInfo.getSchemaName());
		sql = sql.replace("${COMPANY-CURRENCY}", org.company_currency);
		

		if (ErpNext_Vars.debug_tree_sql) {
			System.out.println("--- doctype: " + doctype);
			System.out.println("--- parent: " + parent);
			System.out.println("--- company: " + company);
			
			System.out.println("----- Tree SQL ------");
			System.out.println(sql);
			System.out.println("----- Tree SQL | End ------");
		}
		
		
		String ans = null;
		DbHandle handle = Erp_Database.Instance.acquireDb(null);
		try (PreparedStatement stmt = handle.getConnection().prepareStatement(sql))
		{
			
			// Only the parent-specific templates take a parameter; the no-parent template runs
			// with none bound.
			if ( parent != null ) {
				stmt.setObject(1, parent);
			}
			
							
			stmt.execute();
			ResultSet rs = stmt.getResultSet();
			
			// Keys come from the result metadata, so the JSON fields follow whatever the template
			// selects, and LinkedHashMap keeps them in select order.
			List<String> keys = new ArrayList<String>();
			ResultSetMetaData rs_info = rs.getMetaData();
			for (int i=1; i<=rs_info.getColumnCount();i++) {
				keys.add ( rs_info.getColumnName(i) );	
			}
			
			List<Map> message = new ArrayList<Map>();
			
			while (rs.next()) 
			{
				Map row = new LinkedHashMap();
				int idx = 1;
				for (String key : keys) {
					Object object = rs.getObject(idx++);
					row.put(key, object);
				}
				message.add(row);
			}
			Map map = new LinkedHashMap();
			map.put("message", message);
			// A Gson supplied by the caller takes precedence over the default one built in the
			// constructor.
			if (ask_gson == null)
			{
				ask_gson = this.gson;
			}
			ans = ask_gson.toJson(map);
		}
		finally
		{
			Erp_Database.Instance.releaseDb(handle);
		}
		return ans;
	}
	
	// Resolves a path and makes sure it stays inside the given base folder
	public static File resolveInside(String base, String path) throws IOException
	{
		// Both paths are made canonical, which resolves "..". For base /sql/tree, the path
		// /sql/tree/../x.txt becomes /sql/x.txt, does not start with /sql/tree and is rejected.
		// Path.startsWith compares whole name elements, so /sql/treeX is not counted as inside
		// /sql/tree.
		File baseDir = new File(base).getCanonicalFile();
		File file = new File(path).getCanonicalFile();
		if (!file.toPath().startsWith(baseDir.toPath()))
			throw new IOException("Path outside of base folder: " + path);
		return file;
	}
	
	public static XTask_GetChildren Instance = new XTask_GetChildren(); 
}
