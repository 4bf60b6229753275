/*
 * Builds the view of one module from core/modules-get.sql, which is loaded once when Instance is
 * created. doPost borrows a pooled connection and passes it to doPost_moreException. That method
 * substitutes the user's schema into the SQL, binds the ERP user name twice and the module name
 * once, and folds the flat rows into groups of items. The module object turns the group and item
 * tree into a map, which is serialized to JSON.
 */
package com.telbetra.erpnext.services;

import com.telbetra.db.DbHandle;
import com.telbetra.erpnext.ErpNext_Vars;
import com.telbetra.erpnext.Erp_Database;
import com.telbetra.erpnext.objects.PrettyObj_Module;
import com.telbetra.erpnext.objects.PrettyObj_ModuleGroup;
import com.telbetra.erpnext.objects.PrettyObj_ModuleItem;
import com.telbetra.web.AgmUserInfo;
import com.google.gson.Gson;
import com.google.gson.GsonBuilder;

import java.io.File;
import java.io.IOException;
import java.nio.charset.StandardCharsets;
import java.sql.PreparedStatement;
import java.sql.ResultSet;
import java.sql.SQLException;
import java.util.LinkedHashMap;
import java.util.Map;

import javax.servlet.http.HttpServletRequest;

import org.apache.commons.io.FileUtils;

/**
 * Returns the groups and items of a module, read with core/modules-get.sql.
 */
public class XTask_GetModuleView {

	/**
	 * Raw SQL template containing a ${USER-SCHEMA} placeholder; if the file cannot be read, the
	 * error is printed and this stays null.
	 */
	String modules_get = null;
	
	private XTask_GetModuleView()
	{
		try	{
			String dir = ErpNext_Vars.FILESTORE_SQL;
			modules_get = FileUtils.readFileToString(new File(dir + "core/modules-get.sql"), StandardCharsets.UTF_8);
		} catch (IOException e)  {e.printStackTrace();}
	}
	
	public String doPost_moreException(AgmUserInfo erpLogin, HttpServletRequest request, DbHandle handle, Gson gson) throws IOException, SQLException
	{
		String module = request.getParameter("module");
		
		String sql = modules_get;

		// The schema name is substituted as text because JDBC parameters cannot stand in for
		// identifiers such as schema names.
		sql = sql.replace("${USER-SCHEMA}", erpLogin.getSchemaName());

		
		System.out.println("--- sql => {modules_get}");
		System.out.println("--- sql => "+sql);
		try (PreparedStatement stmt = handle.getConnection().prepareStatement(sql)) {
				
			// The binding order must match the three ? placeholders in modules-get.sql: user name,
			// user name, then module.
			stmt.setObject(1, erpLogin.getErpName());		// userid
			stmt.setObject(2, erpLogin.getErpName());		// userid
			stmt.setObject(3, module);					// param from url
		
			ResultSet rs = stmt.executeQuery();
		
			PrettyObj_Module erpModule = new PrettyObj_Module(module);
			PrettyObj_ModuleGroup erpModuleGroup = null;
			
			// Rows come ordered by group; a new group starts when the label changes
			while (rs.next())
			{
				String group_label = rs.getString("group_label");
				if (group_label == null)
					throw(new AssertionError("Group_Label is NULL."));
			
				// With rows labeled A, A, B this produces two groups. Rows labeled A, B, A would
				// produce a third group also labeled A, because only the previous row's group is
				// compared.
				if (erpModuleGroup == null || !group_label.equals(erpModuleGroup.get("label")))
				{
					erpModuleGroup = new PrettyObj_ModuleGroup(group_label);
					erpModule.addGroup(erpModuleGroup);
				
					// The group icon is taken only from the first row of each group; later rows'
					// group_icon values are ignored.
					String group_icon = rs.getString("group_icon");
					if (group_icon != null)
						erpModuleGroup.setIcon(group_icon);
				}

				String type = rs.getString("type");
				String name = rs.getString("name");
				String label = rs.getString("label");
				
				PrettyObj_ModuleItem erpModuleItem = new PrettyObj_ModuleItem(type, name, label);
				erpModuleItem.setDescription(rs.getString("description"));
				erpModuleItem.setLink(rs.getString("link"));
				erpModuleItem.setIcon(rs.getString("icon"));
				erpModuleItem.setRoute(rs.getString("route"));
				erpModuleItem.setDocType(rs.getString("doctype"));
				// JDBC getBoolean returns false for SQL NULL, so missing flags read as false.
				erpModuleItem.setHideCount(rs.getBoolean("hide_count"));
				erpModuleItem.setIsQueryReport(rs.getBoolean("is_query_report"));
				erpModuleItem.setYoutubeId(rs.getString("youtube_id"));
			
				erpModuleGroup.addItem(erpModuleItem);
			}
		
			Map<String, Object> map = new LinkedHashMap<String, Object>();
			erpModule.getAsMap(map);
		
			// Without a caller-supplied serializer, a plain Gson is built for this call.
			if (gson == null) 
			{
				GsonBuilder gsonBuilder = new GsonBuilder();
				gson = gsonBuilder.create();
			}
		
			return gson.toJson(map);
		}
	}

	/**
	 * Acquires a connection and always releases it in finally. An SQLException is printed and null
	 * is returned; an IOException propagates.
	 */
	public String  doPost(AgmUserInfo erpLogin, HttpServletRequest request, Gson gson) throws IOException
	{
		String ans = null;
		
		DbHandle handle = Erp_Database.Instance.acquireDb(null);
		try	{
			
			try	{
				ans = doPost_moreException(erpLogin, request, handle, gson);
				
			} catch (SQLException e) {e.printStackTrace();}

			
		} finally {		// data source handling
			
			Erp_Database.Instance.releaseDb(handle);
		}

		return ans;
	}

	public static XTask_GetModuleView Instance = new XTask_GetModuleView();
	
}
