/*
 * Routes four frappe.client commands for GET and POST alike. get_js, insert and delete pass the
 * request to shared XTask service instances and send back the string each one returns. get_value
 * answers without any lookup, putting the string "1" under the requested field name. Any other
 * command returns false.
 */
package com.telbetra.erpnext.py;

import com.telbetra.core.Global_Vars;
import com.telbetra.erpnext.services.XTask_Delete;
import com.telbetra.erpnext.services.XTask_GetJs;
import com.telbetra.erpnext.services.XTask_Insert;
import com.telbetra.web.AgmCmd;
import com.telbetra.web.AgmUserInfo;

import java.io.IOException;
import java.util.LinkedHashMap;
import java.util.Map;

import javax.servlet.ServletException;
import javax.servlet.http.HttpServletRequest;
import javax.servlet.http.HttpServletResponse;

@SuppressWarnings("serial")
public
class Py_Frappe_Client extends AgmCmd {

	@Override
	public
	boolean doGet( AgmUserInfo login , String cmd , HttpServletRequest request , HttpServletResponse response )
	throws ServletException, IOException {
		return doGetOrPost ( login , cmd , request , response ) ;
	}

	@Override
	public
	boolean doPost( AgmUserInfo login , String cmd , HttpServletRequest request , HttpServletResponse response )
	throws ServletException, IOException {
		return doGetOrPost ( login , cmd , request , response ) ;
	}

	private
	boolean doGetOrPost( AgmUserInfo login , String cmd , HttpServletRequest request , HttpServletResponse response )
	throws ServletException, IOException {

	if ("frappe.client.get_js".equals(cmd)){
		String json = XTask_GetJs.Instance.doGetOrPost ( request , null ) ;
		return sendResponseJson ( response , json ) ;
	}
	if ("frappe.client.insert".equals(cmd)){
		System.out.println ( "--- cmd => " + cmd ) ;
		String json = XTask_Insert.Instance.doPost( login , cmd , request , response ) ;
		return sendResponseJson ( response , json ) ;
	}
	if ("frappe.client.delete".equals(cmd)){
//		{"doctype": ..., "name": ...}
		System.out.println ( "--- cmd => " + cmd ) ;
		String json = XTask_Delete.Instance.doPost ( login , cmd , request , response ) ;
		// write the answer string directly as JSON
		response.setContentType ( "application/json" ) ;
		response.setCharacterEncoding ( "UTF-8" ) ;
		response.setStatus ( HttpServletResponse.SC_OK ) ;
		// "UTF8" is a charset alias Java accepts for UTF-8, which matches the encoding declared
		// above. Writing the byte array's length rather than the string's length counts multi-byte
		// characters correctly.
		byte [] utf8 = json.getBytes ( "UTF8" ) ;
		response.getOutputStream ().write ( utf8 , 0 , utf8.length ) ;
		return true ;
	}
	if ("frappe.client.get_value".equals(cmd)){
		// Parameters: doctype, fieldname, filters
        //   answers { "message" : { <fieldname> : "1" } }
        String doctype = request.getParameter("doctype") ;
        String fieldname = request.getParameter("fieldname") ;
        String filters = request.getParameter("filters") ;
        Map<String, Object> ans = new LinkedHashMap<String, Object>() ;
        Map<String, Object> message = new LinkedHashMap<String, Object>() ;
        ans.put("message",message) ;
        // With fieldname "enabled" the reply is {"message":{"enabled":"1"}}, whatever doctype or
        // filters say.
        message.put( fieldname , "1" ) ;
        String json = Global_Vars.gson.toJson(ans) ;
        return sendResponseJson( response , json ) ;
	}
	
	return false ;
}

	private
	Py_Frappe_Client () {
	}

	static public Py_Frappe_Client Instance = new Py_Frappe_Client() ;
}
