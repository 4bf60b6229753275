/*
 * Serves the item-dashboard command over POST only, running a SQL query that is read from disk
 * once, in the constructor. getItemData puts the user's schema name into the query text, binds the
 * item code, collects the rows with ERP_Utils.getRows and returns them as JSON under "message".
 * The database handle is borrowed from the shared Erp_Database instance and released in a finally
 * block, on success and on SQL failure alike.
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
import java.util.List;
import java.util.Map;

import javax.servlet.ServletException;
import javax.servlet.http.HttpServletRequest;
import javax.servlet.http.HttpServletResponse;

import org.apache.commons.io.FileUtils;

@SuppressWarnings("serial")
public
class Py_ErpNext_Stock extends AgmCmd {

	/**
	 * If the read in the constructor fails, the exception is only printed and this field keeps its
	 * default of null.
	 */
	String sql_data ;

	private
	Py_ErpNext_Stock () {
		try {
			sql_data = FileUtils.readFileToString (
					new File(ErpNext_Vars.FILESTORE_SQL + "stock-item-data-get.sql" )
					,"UTF-8"
					) ;
		} catch (IOException e) {
			e.printStackTrace() ;
		}

	}

	@Override
	public
	boolean doGet( AgmUserInfo login , String cmd , HttpServletRequest request , HttpServletResponse response )
			throws ServletException , IOException {
		// Every GET returns false, so this command is answered only through POST.
		return false ;
	}

	@Override
	public
	boolean doPost( AgmUserInfo login , String cmd , HttpServletRequest request , HttpServletResponse response )
			throws ServletException , IOException {
		return doGetOrPost(login, cmd, request, response) ;
	}

	private
	boolean doGetOrPost( AgmUserInfo login , String cmd , HttpServletRequest request , HttpServletResponse response )
					throws ServletException , IOException {
		if ("erpnext.stock.dashboard.item_dashboard.get_data".equals(cmd)) {
			System.out.println ( "--- cmd => " + cmd ) ;
			String item_code = request.getParameter ( "item_code" ) ;
			String start = request.getParameter ( "start" ) ;
			String sort_by = request.getParameter ( "sort_by" ) ;
			String sort_order = request.getParameter ( "sort_order" ) ;
			String json = getItemData ( login , item_code , start , sort_by , sort_order ) ;
			return sendResponseJson ( response , json ) ;
		}
		return false ;
	}

	protected
	String getItemData (
			AgmUserInfo userInfo
			,String item_code
			,String start
			,String sort_by
			,String sort_order
			) throws IOException {
		DbHandle handle = Erp_Database.Instance.acquireDb ( null ) ;
		List message = new ArrayList() ;
		try {
			// The ${USER-SCHEMA} placeholder is replaced before the statement is prepared, so each
			// user queries their own schema; only the item code goes in as a bound parameter, at
			// index 1.
			String SQL = sql_data.replace ( "${USER-SCHEMA}" , userInfo.getSchemaName() ) ;
			PreparedStatement stmt = handle.getConnection().prepareStatement ( SQL ) ;
			stmt.setObject( 1 , item_code );
			boolean hasResult = stmt.execute();
			// execute() returns true only when the first result is a ResultSet; otherwise message
			// stays empty and the reply is {"message":[]}.
			if (hasResult) {
				ResultSet rs = stmt.getResultSet () ;
				ERP_Utils.getRows ( rs , message , null ) ;
				rs.close() ;
			}
			stmt.close() ;
		} catch (SQLException e) {
			// Wrapping the exception fits the IOException throws clause, and the finally block
			// still returns the handle.
			throw new IOException(e) ;
		} finally {
			Erp_Database.Instance.releaseDb(handle) ;
		}
		Map map = new HashMap() ;
		map.put( "message" , message ) ;
		return Global_Vars.gson.toJson( map ) ;
	}

	static public Py_ErpNext_Stock Instance = new Py_ErpNext_Stock() ;

}
