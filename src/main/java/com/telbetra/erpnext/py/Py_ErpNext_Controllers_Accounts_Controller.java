/*
 * Answers get_default_taxes_and_charges with an empty JSON object for both GET and POST, so no
 * default taxes are returned; any other cmd returns false.
 */
package com.telbetra.erpnext.py;

import com.telbetra.web.AgmCmd;
import com.telbetra.web.AgmUserInfo;

import java.io.IOException;

import javax.servlet.ServletException;
import javax.servlet.http.HttpServletRequest;
import javax.servlet.http.HttpServletResponse;

public class Py_ErpNext_Controllers_Accounts_Controller extends AgmCmd {
	private Py_ErpNext_Controllers_Accounts_Controller() {
	}
	public boolean doGet(AgmUserInfo login, String cmd, HttpServletRequest request, HttpServletResponse response)
		throws ServletException, IOException 
	{
		boolean isHandled = true;
		if ("erpnext.controllers.accounts_controller.get_default_taxes_and_charges".equals(cmd)) 
		{
			String master_doctype = request.getParameter("master_doctype");	// "Purchase Taxes and Charges Template"
			
			// An empty object carries no "message" key, whatever master_doctype is asked for.
			String json = "{}";

			isHandled = sendResponseJson(response, json);		
		}
		else
		{
			isHandled = false;
		}
		
		return isHandled;
	}
	public boolean doPost(AgmUserInfo login, String cmd, HttpServletRequest request, HttpServletResponse response)
		throws ServletException, IOException 
	{
		boolean isHandled = true;
		// POST gives the same reply without reading any parameter.
		if ("erpnext.controllers.accounts_controller.get_default_taxes_and_charges".equals(cmd)) 
		{
			String json = "{}";

			isHandled = sendResponseJson(response, json);		
		}
		else
		{
			isHandled = false;
		}

		return isHandled;
	}
	public static Py_ErpNext_Controllers_Accounts_Controller Instance = new Py_ErpNext_Controllers_Accounts_Controller();
}
