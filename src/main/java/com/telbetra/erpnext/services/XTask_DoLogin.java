/*
 * Authenticates a user against the ERP database and loads their role data for the session. The
 * constructor reads four SQL templates from files under ErpNext_Vars.FILESTORE_SQL once, when the
 * shared Instance is created. doLogin takes a pooled handle and runs the login query. Only for a
 * matched user does it build an ERP_UserRole and fill its roles, per-doctype permission sets and
 * modules with three more queries on the same handle. The handle is released in every case. Each
 * of the three role queries replaces ${USER-SCHEMA} with the user's schema name and binds the ERP
 * user name as its single parameter.
 */
package com.telbetra.erpnext.services;

import com.telbetra.db.DbHandle;
import com.telbetra.erpnext.ERP_Utils;
import com.telbetra.erpnext.ErpNext_Vars;
import com.telbetra.erpnext.Erp_Database;
import com.telbetra.web.AgmUserInfo;
import com.telbetra.web.ERP_UserRole;

import java.io.File;
import java.io.IOException;
import java.sql.PreparedStatement;
import java.sql.ResultSet;
import java.sql.SQLException;

import org.apache.commons.io.FileUtils;

public class XTask_DoLogin
{
	private  String user_login_sql = null;
	/**
	 * The files are read in order, so if one read fails the stack trace is printed and that
	 * template and every template read after it keep their null value.
	 */
	private XTask_DoLogin ()
	{		
		try
		{
			user_login_sql = FileUtils.readFileToString(new File(ErpNext_Vars.FILESTORE_SQL + "core/user-login.sql"), "UTF-8");
			user_has_role_sql = FileUtils.readFileToString(new File(ErpNext_Vars.FILESTORE_SQL + "core/user-has-role.sql"), "UTF-8");
			user_perm_doctype_sql = FileUtils.readFileToString(new File(ErpNext_Vars.FILESTORE_SQL + "core/user-perm-doctype.sql"), "UTF-8");
			user_perm_module_sql = FileUtils.readFileToString(new File(ErpNext_Vars.FILESTORE_SQL + "core/user-perm-module.sql"), "UTF-8");
		}
		catch (IOException e)
		{
			e.printStackTrace();
		}
	}
	
	/**
	 * Returns null when no login row matches. An SQLException from any of the four queries is
	 * rethrown wrapped in an IOException, and the finally block returns the handle to Erp_Database
	 * whether or not an error occurred.
	 */
	public AgmUserInfo doLogin(String userid, String password, String sessionId) throws IOException
	{
		AgmUserInfo ans = null;
		DbHandle handle = Erp_Database.Instance.acquireDb(null);
		try
		{
			ans = doLogin_throwExc(handle, userid, password, sessionId);
			// ans is passed twice: as userInfo it supplies the schema name, and as login it
			// receives the role. Because the third argument is an AgmUserInfo, the AgmUserInfo
			// overload is chosen, not the ERP_UserRole one.
			if (ans != null)
				doGetRole_throwExc(ans, handle, ans);
		}
		catch (SQLException e)
		{
			throw new IOException(e);
		}
		finally
		{
			Erp_Database.Instance.releaseDb(handle);
		}
		return ans;
	}
	/**
	 * Binds userid and password as parameters 1 and 2 of the login template. Each row builds a
	 * fresh AgmUserInfo, so with several matching rows the last one wins, and with none the result
	 * is null. The handle stays owned by the caller.
	 */
	public AgmUserInfo doLogin_throwExc(DbHandle handle, String userid, String password, String sessionId) throws SQLException
	{
		try (PreparedStatement stmt = handle.getConnection().prepareStatement(user_login_sql))
		{
			stmt.setObject(1, userid);
			stmt.setObject(2, password);
			ResultSet rs = stmt.executeQuery();
		
			// Manage Results
			AgmUserInfo ans = null;
			while (rs.next()) {
				String name = rs.getString("name");
				String fullname = rs.getString("fullname");
				String user_type = rs.getString("user_type");
				String schema = rs.getString("schema");
			
				ans = new AgmUserInfo(userid, name, fullname, sessionId);
				ans.setUserType(user_type);
				ans.setSchemaName(schema);
			}
			rs.close();
			return ans;
		}
	}
	/**
	 * The role is attached to login before it is filled, and the three queries add to that same
	 * object. The first nested call resolves to the ERP_UserRole overload because role is its
	 * third argument.
	 */
	private void doGetRole_throwExc(AgmUserInfo userInfo, DbHandle handle, AgmUserInfo login) throws SQLException
	{
		ERP_UserRole role = new ERP_UserRole(login.getErpName());
		login.setRole(role);
		doGetRole_throwExc(userInfo, handle, role);
		doGetPermDocType_throwExc(userInfo, handle, role);
		doGetPermModule_throwExc(userInfo, handle, login.getSchemaName(), role);
	}
	
	private  String user_perm_doctype_sql = null;
	/**
	 * Each row names one doctype, which is added to every can_* set whose column ERP_Utils.getInt
	 * returns as non-null. Only null is tested, not the value: a row for doctype D with can_read
	 * set and can_write null adds D to can_read only.
	 */
	private void doGetPermDocType_throwExc(AgmUserInfo userInfo, DbHandle handle, ERP_UserRole role) throws SQLException
	{
		String sql = user_perm_doctype_sql.replace("${USER-SCHEMA}", userInfo.getSchemaName());
		PreparedStatement stmt = handle.getConnection().prepareStatement(sql);
		stmt.setObject(1, role.getUser_Name());
		ResultSet rs = stmt.executeQuery();
		
		int rec_count = 0;
		while (rs.next()) {
			rec_count++;
			String doctype = rs.getString("doctype");
			Integer can_amend = ERP_Utils.getInt(rs, "can_amend");
			Integer can_cancel = ERP_Utils.getInt(rs, "can_cancel");
			Integer can_create = ERP_Utils.getInt(rs, "can_create");
			Integer can_delete = ERP_Utils.getInt(rs, "can_delete");
			Integer can_email = ERP_Utils.getInt(rs, "can_email");
			Integer can_export = ERP_Utils.getInt(rs, "can_export");
			Integer can_import = ERP_Utils.getInt(rs, "can_import");
			Integer can_print = ERP_Utils.getInt(rs, "can_print");
			Integer can_read = ERP_Utils.getInt(rs, "can_read");
			Integer can_report = ERP_Utils.getInt(rs, "can_report");
			Integer can_search = ERP_Utils.getInt(rs, "can_search");
			Integer can_set_user_permissions = ERP_Utils.getInt(rs, "can_set_user_permissions");
			Integer can_share = ERP_Utils.getInt(rs, "can_share");
			Integer can_submit = ERP_Utils.getInt(rs, "can_submit");
			Integer can_write = ERP_Utils.getInt(rs, "can_write");
			
			if (can_amend != null ) role.can_amend.add(doctype);
			if (can_cancel != null )role.can_cancel.add(doctype);
			if (can_create != null )role.can_create.add(doctype);
			if (can_delete != null )role.can_delete.add(doctype);
			if (can_email != null )role.can_email.add(doctype);
			if (can_export != null )role.can_export.add(doctype);
			if (can_import != null )role.can_import.add(doctype);
			if (can_print != null )role.can_print.add(doctype);
			if (can_read != null )role.can_read.add(doctype);
			if (can_report != null )role.can_report.add(doctype);
			if (can_search != null )role.can_search.add(doctype);
			if (can_set_user_permissions != null )role.can_set_user_permissions.add(doctype);
			if (can_share != null )role.can_share.add(doctype);
			if (can_submit != null )role.can_submit.add(doctype);
			if (can_write != null )role.can_write.add(doctype);
		}
		rs.close();
		stmt.close();
		
		// The row count is only printed; an empty result leaves every permission set unchanged.
		System.out.println("--- user_perm_doctype_sql.rec_count => " + rec_count);
	}
	
	private  String user_has_role_sql = null;
	/**
	 * Adds the "role" column of every returned row to role.roles.
	 */
	private void doGetRole_throwExc(AgmUserInfo userInfo, DbHandle handle, ERP_UserRole role) throws SQLException
	{
		String sql = user_has_role_sql.replace("${USER-SCHEMA}", userInfo.getSchemaName());
		PreparedStatement stmt = handle.getConnection().prepareStatement(sql);
		stmt.setObject(1, role.getUser_Name());
		ResultSet rs = stmt.executeQuery();
		
		while (rs.next()) {
			String role_name = rs.getString("role");
			role.roles.add(role_name);
		}
		rs.close();
		stmt.close();
	}
	private  String user_perm_module_sql = null;
	private void doGetPermModule_throwExc(AgmUserInfo userInfo, DbHandle handle, String schemaName, ERP_UserRole role) throws SQLException
	{
		// Adds the "module" column of every returned row to role.modules. Like the other role
		// queries, it takes the schema from userInfo.
		String sql = user_perm_module_sql.replace("${USER-SCHEMA}", userInfo.getSchemaName());
		PreparedStatement stmt = handle.getConnection().prepareStatement(sql);
		stmt.setObject(1, role.getUser_Name());
		
		System.out.println("---1:" + role.getUser_Name());
		
		ResultSet rs = stmt.executeQuery();
		
		while (rs.next()) {
			String module_name = rs.getString("module");
			role.modules.add(module_name);
		}
		rs.close();
		stmt.close();
	}
		
	
	/**
	 * Eager singleton: the SQL files are read when the class is first initialized, so
	 * ErpNext_Vars.FILESTORE_SQL has to point at the SQL folder by then.
	 */
	public static XTask_DoLogin Instance = new XTask_DoLogin(); 
}
