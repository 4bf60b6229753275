package com.telbetra.erpnext.py;

import com.telbetra.core.Global_Vars;
import com.telbetra.db.DbHandle;
import com.telbetra.erpnext.ERP_Utils;
import com.telbetra.erpnext.ErpNext_Doctypes;
import com.telbetra.erpnext.ErpNext_Vars;
import com.telbetra.erpnext.Erp_Database;
import com.telbetra.erpnext.objects.AgmDocType;
import com.telbetra.web.AgmCmd;
import com.telbetra.web.AgmUserInfo;

import java.io.File;
import java.io.IOException;
import java.sql.PreparedStatement;
import java.sql.SQLException;
import java.util.Date;
import java.util.LinkedHashMap;
import java.util.Map;
import java.util.UUID;

import javax.servlet.ServletException;
import javax.servlet.http.HttpServletRequest;
import javax.servlet.http.HttpServletResponse;

import org.apache.commons.io.FileUtils;

public class Py_Frappe_Desk_Form_Assign_To extends AgmCmd {

	/**
	 * Holds the delete statement text; if the file cannot be read, the stack trace is printed and
	 * this stays null.
	 */
	String assign_delete_sql;

	private Py_Frappe_Desk_Form_Assign_To() {
		try {
			assign_delete_sql = FileUtils.readFileToString(new File(ErpNext_Vars.FILESTORE_SQL+"assign-delete.sql"), "UTF-8");
		} catch (IOException e) {
			e.printStackTrace();
		}
	}

	@Override
	public boolean doGet(AgmUserInfo login, String cmd, HttpServletRequest request, HttpServletResponse response) throws ServletException, IOException {
		if ("frappe.desk.form.assign_to.add".equals(cmd)) {
			System.out.println("--- cmd => "+cmd);
			AgmDocType ToDo = ErpNext_Doctypes.Instance.getDoctype("ToDo");

			if (ToDo==null) throw new AssertionError("DocType(ToDo) is undefined.");
			String assign_to = request.getParameter("assign_to");
			String myself = request.getParameter("myself");
			String description = request.getParameter("description");
			String notify = request.getParameter("notify");
			String priority = request.getParameter("priority");
			String doctype = request.getParameter("doctype");
			String name = request.getParameter("name");
			String bulk_assign = request.getParameter("bulk_assign");
			String re_assign = request.getParameter("re_assign");
			
			Date dNow = new Date();
			// One timestamp string is used for both creation and modified, so a new row's two
			// fields are equal.
			String sNow = Global_Vars.sdf_timestamp.format(dNow);
			
			Map<String, Object> row = new LinkedHashMap<String,Object>();
			row.put("docstatus",0);
			// A random UUID as the name means each add inserts a new row, even for the same
			// assignee and document.
			row.put("name",UUID.randomUUID().toString());
			row.put("creation",sNow);
			row.put("modified",sNow);
			row.put("modified_by",login.getErpName());
			// The owner is the assignee, while modified_by and assigned_by are the calling user.
			row.put("owner",assign_to);
			row.put("status","Open");
			row.put("priority",priority);
			row.put("description",description);
			row.put("reference_type",doctype);
			row.put("reference_name",name);
			row.put("assigned_by",login.getErpName());
			row.put("assigned_by_full_name",login.getFullName());
			
			DbHandle handle = Erp_Database.Instance.acquireDb(null);
			try {
				// The before-insert hook works on the map before it is saved, and the after-insert
				// hook runs only after saveJavaMap has succeeded on the same handle.
				ToDo.doBeforeInsert(row, null);
				ERP_Utils.saveJavaMap(handle, ERP_Utils.getTableName(login, "ToDo"), row);
				ToDo.doAfterInsert(handle, login.getSchemaName(), null);
			} catch (SQLException e) {
				throw new IOException(e);
			} finally {
				Erp_Database.Instance.releaseDb(handle);
			}

			String json = "{}";
			return sendResponseJson(response, json);
		} else if ("frappe.desk.form.assign_to.remove".equals(cmd)) {
			String assign_to = request.getParameter("assign_to");
			String doctype = request.getParameter("doctype");
			String name = request.getParameter("name");
			DbHandle handle = Erp_Database.Instance.acquireDb(null);
			try {
				// Parameters are bound in the order assign_to, doctype, name, so the placeholders
				// in the SQL file must appear in that order.
				PreparedStatement stmt = handle.getConnection().prepareStatement(assign_delete_sql);
				stmt.setObject(1, assign_to);
				stmt.setObject(2, doctype);
				stmt.setObject(3, name);
				stmt.executeUpdate();
				stmt.close();
				
				String dir = Global_Vars.FS_DIR+"doctypes/"+"ToDo" + "/"+name;
				// only delete inside the ToDo store, never outside it
				String base = new File(Global_Vars.FS_DIR+"doctypes/"+"ToDo").getCanonicalPath();
				// The separator suffix excludes the store root itself: an empty name resolves to
				// the base path and is not deleted, and a name like "../x" resolves outside the
				// base and is skipped.
				if (new File(dir).exists() && new File(dir).getCanonicalPath().startsWith(base+File.separator)) {
					FileUtils.forceDelete(new File(dir));
				}
			} catch (SQLException e) {
				throw new IOException(e);
			} finally {
				Erp_Database.Instance.releaseDb(handle);
			}
			String json = "{}";
			return sendResponseJson(response, json);
		}


		// Returns false for any command other than these two.
		return false;
	}

	@Override
	public boolean doPost(AgmUserInfo login, String cmd, HttpServletRequest request, HttpServletResponse response) throws ServletException, IOException {
		// POST requests are never handled here.
		return false;
	}

	/**
	 * This is the single instance, because the constructor is private.
	 */
	public static Py_Frappe_Desk_Form_Assign_To Instance = new Py_Frappe_Desk_Form_Assign_To();

}
