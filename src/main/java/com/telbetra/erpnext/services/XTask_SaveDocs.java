/*
 * Handles a save-docs POST by passing the logged-in user and the raw request straight to
 * Py_Frappe_Desk_Form.doSaveDocs and returning its answer.
 */
package com.telbetra.erpnext.services;

import com.telbetra.erpnext.py.Py_Frappe_Desk_Form;
import com.telbetra.web.AgmUserInfo;

import java.io.IOException;

import javax.servlet.http.HttpServletRequest;

/** frappe.desk.form.save.savedocs: the logic is Py_Frappe_Desk_Form.doSaveDocs */
public class XTask_SaveDocs {

	private XTask_SaveDocs() { }

	public String doPost(AgmUserInfo login, HttpServletRequest request) throws IOException {
		return Py_Frappe_Desk_Form.Instance.doSaveDocs(login, request);
	}

	public static XTask_SaveDocs Instance = new XTask_SaveDocs();
}
