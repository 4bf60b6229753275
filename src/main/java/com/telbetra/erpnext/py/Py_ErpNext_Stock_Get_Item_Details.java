/*
 * Serves four item-detail commands over POST; GET always returns false. apply_price_list,
 * get_bin_details and get_serial_no answer fixed values. get_item_details parses its args JSON
 * into a map and passes it to getItemDetails. That method runs a SQL query read once in the
 * constructor, with the user's schema name put into the text and item_code bound as its single
 * parameter. It takes the first row as the message and fills in name and doctype from the args
 * when the row lacks them.
 */
package com.telbetra.erpnext.py;

import com.telbetra.core.Global_Vars;
import com.telbetra.db.DbHandle;
import com.telbetra.erpnext.ERP_Utils;
import com.telbetra.erpnext.ErpNext_Vars;
import com.telbetra.erpnext.Erp_Database;
import com.telbetra.web.AgmCmd;
import com.telbetra.web.AgmUserInfo;

import java.io.File;
import java.io.IOException;
import java.sql.PreparedStatement;
import java.sql.ResultSet;
import java.sql.SQLException;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;

import javax.servlet.ServletException;
import javax.servlet.http.HttpServletRequest;
import javax.servlet.http.HttpServletResponse;

import org.apache.commons.io.FileUtils;

@SuppressWarnings("serial")
public
class Py_ErpNext_Stock_Get_Item_Details extends AgmCmd {

	/**
	 * If the read in the constructor fails, the exception is only printed and this field stays
	 * null.
	 */
	String sql_details ;

	private
	Py_ErpNext_Stock_Get_Item_Details() {
		try {
			sql_details = FileUtils.readFileToString (
					new File(ErpNext_Vars.FILESTORE_SQL + "stock-item-details-get.sql" )
					,"UTF-8"
					) ;
		} catch (IOException e) {
			e.printStackTrace() ;
		}
	}

	@Override public
	boolean doGet( AgmUserInfo login , String cmd , HttpServletRequest request , HttpServletResponse response )
			throws ServletException, IOException {
		return false ;
	}

	@Override
	public
	boolean doPost( AgmUserInfo login , String cmd , HttpServletRequest request , HttpServletResponse response )
			throws ServletException , IOException {
		return doGetOrPost ( login , cmd , request , response ) ;
	}

	private
	boolean doGetOrPost( AgmUserInfo login , String cmd , HttpServletRequest request , HttpServletResponse response )
			throws ServletException , IOException {
		if ("erpnext.stock.get_item_details.apply_price_list".equals(cmd)) {
			String args = request.getParameter("args") ;
			System.out.println ( "--- cmd => " + cmd ) ;
			System.out.println ( "--- args => " + args ) ;
			// Fixed answer: {"message": {"children": [], "parent": {"plc_conversion_rate": 1, "price_list_currency": "GBP"}}}
			Map rsp = new LinkedHashMap () ;
			Map message = new LinkedHashMap () ;
			List children = new ArrayList() ;
			Map parent = new LinkedHashMap() ;
			parent.put("plc_conversion_rate", 1 ) ;
			parent.put("price_list_currency", "GBP") ;
			message.put("children", children ) ;
			message.put( "parent", parent ) ;
			rsp.put("message", message ) ;
			String json = Global_Vars.gson.toJson(rsp) ;
			return sendResponseJson ( response , json ) ;
		}
		if ("erpnext.stock.get_item_details.get_bin_details".equals(cmd)) {
			// Returns actual_qty and projected_qty of the item in the warehouse
			String warehouse = request.getParameter("warehouse");
			String item_code = request.getParameter("item_code");
			System.out.println ("--- cmd => " + cmd) ;
			System.out.println ("--- warehouse => " + warehouse ) ;
			System.out.println ("--- item_code => " + item_code ) ;
			Map message = new LinkedHashMap () ;
			// These quantities are fixed and are the same for every warehouse and item code;
			// sendResponseMessage is given the map itself rather than a JSON string.
			message.put("projected_qty", -8.0 ) ;
			message.put("actual_qty", 0.0) ;
			return sendResponseMessage ( response , message ) ;
		}
		if ("erpnext.stock.get_item_details.get_serial_no".equals(cmd)) {
			String args = request.getParameter("args") ;
			System.out.println ( "--- cmd => " + cmd ) ;
			System.out.println ( "--- args => " + args ) ;
			String json = "{}" ;
			return sendResponseJson( response , json ) ;
		}
		if ("erpnext.stock.get_item_details.get_item_details".equals(cmd)) {
			String args = request.getParameter("args");
			System.out.println ( "--- cmd => " + cmd ) ;
			System.out.println ( "--- args => " + args ) ;
			// For a JSON object, Gson parsing into Object.class yields a Map, which the cast
			// relies on; numbers inside it come back as Double.
			Map mapArgs = (Map) Global_Vars.gson.fromJson(args, Object.class) ;
			String json = getItemDetails( login , mapArgs ) ;
				return sendResponseJson( response , json ) ;
		}

		return false ;
	}

	/**
	 * The args contain the item_code
	 *
	 * @param userInfo
	 * @param args
	 * @return
	 */
	protected
	String getItemDetails (
			AgmUserInfo userInfo
			,Map args
	) throws IOException {
		DbHandle handle = Erp_Database.Instance.acquireDb ( null ) ;
		Map message = null ;
		try {
			String SQL = sql_details.replace ( "${USER-SCHEMA}" , userInfo.getSchemaName() ) ;
			System.out.println ("--- SQL => " + SQL) ;
			PreparedStatement stmt = handle.getConnection().prepareStatement( SQL ) ;
			stmt.setObject( 1 , args.get ("item_code")  );
			boolean hasResult = stmt.execute();
			if (hasResult) {
				ResultSet rs = stmt.getResultSet () ;
				List<Map> rows = new ArrayList<Map>() ;
				ERP_Utils.getRows( rs , rows , null ) ;
				// Only the first row is used; with several matches the rest are dropped, and with
				// none message stays null.
				if (rows.size()>0) {
					message = rows.get(0) ;
				}
				rs.close();
			}
			stmt.close();
		} catch (SQLException e) {
			throw new IOException(e) ;
		} finally {
			Erp_Database.Instance.releaseDb( handle ) ;
		}

		// Item not found => start from an empty structure
		if (message == null) {
			message = new LinkedHashMap () ;
		}
		// Take name and doctype from the args when the row lacks them
		String [] keys = {"name","doctype"} ;
		// Worked example: a row {"item_name":"X"} with args {"name":"N","doctype":"D"} gives
		// {"item_name":"X","name":"N","doctype":"D"}, while a row that already has a name keeps
		// its own. A key missing from args is stored as null, and Gson leaves null values out by
		// default.
		for (String key : keys) {
			Object value = message.get(key) ;
			if (value == null) {
				message.put(key, args.get(key)) ;
			}
		}
		Map map = new HashMap () ;
		map.put("message" , message) ;
		return Global_Vars.gson.toJson( map ) ;
	}

	static public Py_ErpNext_Stock_Get_Item_Details Instance = new Py_ErpNext_Stock_Get_Item_Details() ;
}
