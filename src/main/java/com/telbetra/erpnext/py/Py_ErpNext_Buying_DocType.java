/*
 * Handles make_purchase_receipt for both GET and POST, turning a purchase order named by
 * source_name into a purchase receipt through DocMapping_Utils and sending that JSON back. An
 * empty target_doc is treated as absent, and any other cmd returns false.
 */
package com.telbetra.erpnext.py;

import com.telbetra.erpnext.cmds.DocMapping_Utils;
import com.telbetra.web.AgmCmd;
import com.telbetra.web.AgmUserInfo;

import java.io.IOException;
import java.sql.SQLException;

import javax.servlet.ServletException;
import javax.servlet.http.HttpServletRequest;
import javax.servlet.http.HttpServletResponse;

public class Py_ErpNext_Buying_DocType extends AgmCmd {
	private Py_ErpNext_Buying_DocType() {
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
		if ("erpnext.buying.doctype.purchase_order.purchase_order.make_purchase_receipt".equals(cmd)) 
		{
			System.out.println("--- cmd => "+cmd);
			
			String source_name = request.getParameter("source_name");
			String target_doc = request.getParameter("target_doc");
			// An empty string is passed on as null, the same as when target_doc is missing.
			if ( target_doc != null  &&  target_doc.length() == 0 ) {
				target_doc = null;
			}
			String json = null;
			try {
				json = DocMapping_Utils.Instance.purchaseOrder_makePurchaseReceipt(login, source_name, target_doc);
			} catch (SQLException e) {
				// On SQLException json stays null and that null is still passed to
				// sendResponseJson.
				e.printStackTrace();
			}

			isHandled = sendResponseJson(response, json);		
		}
		else
		{
			isHandled = false;
		}
		
		return isHandled;
	}
	public static Py_ErpNext_Buying_DocType Instance = new Py_ErpNext_Buying_DocType();
}
