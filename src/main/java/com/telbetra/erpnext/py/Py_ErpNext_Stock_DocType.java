/*
 * Handles two stock-document commands for both GET and POST. The warehouse-details command logs
 * its args and answers an empty JSON object. The make-purchase-order command throws AssertionError
 * instead of answering. Any other command returns false.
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
class Py_ErpNext_Stock_DocType extends AgmCmd {

	@Override
	public
	boolean doGet( AgmUserInfo login , String cmd , HttpServletRequest request , HttpServletResponse response )
			throws ServletException, IOException {
		return doGetOrPost (login, cmd, request, response ) ;
	}

	@Override
	public
	boolean doPost( AgmUserInfo login , String cmd , HttpServletRequest request , HttpServletResponse response )
			throws ServletException, IOException {
		return doGetOrPost (login, cmd, request, response ) ;
	}

	private
	boolean doGetOrPost( AgmUserInfo login , String cmd , HttpServletRequest request , HttpServletResponse response )
			throws ServletException, IOException {

		if ("erpnext.stock.doctype.stock_entry.stock_entry.get_warehouse_details".equals(cmd)) {
			String args = request.getParameter("args") ;
			System.out.println ( "--- cmd => " + cmd ) ;
			System.out.println ( "--- args => " + args ) ;
			// args => {
			// "args": {"item_code": ..., "warehouse": ...,
			// "transfer_qty": ..., "serial_no": ..., "qty": ..., "lead_time_date": ...,
			// "posting_date": ..., "posting_time": ..., "company": ...
			// }
			// }
			String json = "{}" ;
			// The reply is the literal "{}", so none of the requested details come back, whatever
			// args holds.
			return sendResponseJson( response, json ) ;
		}
		if ("erpnext.stock.doctype.material_request.material_request.make_purchase_order".equals(cmd)) {
			// AssertionError is an Error, not an IOException or a ServletException, so it passes
			// the declared throws clause and any catch written for those types.
			throw new AssertionError() ;
		}

		return false ;
	}

	private
	Py_ErpNext_Stock_DocType () {
	}

	static public Py_ErpNext_Stock_DocType Instance = new Py_ErpNext_Stock_DocType() ;

}
