/*
 * Answers the shipping-address command for both GET and POST with an empty JSON object, after
 * logging the company parameter; every other command returns false.
 */
package com.telbetra.erpnext.py;

import com.telbetra.web.AgmCmd;
import com.telbetra.web.AgmUserInfo;

import java.io.IOException;

import javax.servlet.ServletException;
import javax.servlet.http.HttpServletRequest;
import javax.servlet.http.HttpServletResponse;

@SuppressWarnings("serial")
public
class Py_Frappe_Contacts_DocType extends AgmCmd {

	@Override
	public
	boolean doGet( AgmUserInfo login , String cmd , HttpServletRequest request , HttpServletResponse response )
			throws ServletException, IOException {
		return doGetOrPost(login, cmd, request, response) ;
	}

	@Override
	public
	boolean doPost( AgmUserInfo login , String cmd , HttpServletRequest request , HttpServletResponse response )
			throws ServletException, IOException {
		return doGetOrPost(login, cmd, request, response) ;
	}

	private
	boolean doGetOrPost( AgmUserInfo login , String cmd , HttpServletRequest request , HttpServletResponse response )
			throws ServletException, IOException {

		if ("frappe.contacts.doctype.address.address.get_shipping_address".equals(cmd)) {
			String company = request.getParameter("company") ;
			System.out.println ( "--- cmd: " + cmd ) ;
			System.out.println ( "--- company: " + company ) ;
			// args = {"account": ..., "company": ..., "cmd":
			// "frappe.contacts.doctype.address.address.get_shipping_address", "party": ...
			String json = "{}" ;
			// The reply is always "{}", so no address fields are returned, whatever company or
			// party is sent.
			return sendResponseJson( response, json ) ;
		}

		return false ;
	}

	private
	Py_Frappe_Contacts_DocType () {
	}

	/**
	 * This is the single shared instance; the private constructor keeps other code from creating
	 * more.
	 */
	static public Py_Frappe_Contacts_DocType Instance = new Py_Frappe_Contacts_DocType() ;

}
