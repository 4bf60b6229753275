/*
 * Handles the "frappe.desk.query_report.run" command. It looks up a registered report by name and
 * returns JSON shaped as {"message": {...}} holding columns, a message string, result rows and
 * chart data. The report SQL is read from a .sql file, its ${USER-SCHEMA} token is replaced with
 * the user's schema, and it runs once as a single statement that yields several result sets.
 * Helpers consume those result sets strictly in order: the first gives the message, the next the
 * rows, and the one after that the chart. report.run_mode "String" produces string columns and
 * list rows; any other mode produces maps.
 */
package com.telbetra.erpnext.py;

import com.telbetra.core.Global_Vars;
import com.telbetra.db.DbHandle;
import com.telbetra.erpnext.ErpNext_Vars;
import com.telbetra.erpnext.Erp_Database;
import com.telbetra.erpnext.objects.AgmErpReport;
import com.telbetra.erpnext.objects.AgmErpReportColumn;
import com.telbetra.erpnext.objects.AgmErpReports;
import com.telbetra.web.AgmCmd;
import com.telbetra.web.AgmUserInfo;
import com.google.gson.Gson;

import java.io.File;
import java.io.IOException;
import java.nio.charset.StandardCharsets;
import java.sql.PreparedStatement;
import java.sql.ResultSet;
import java.sql.ResultSetMetaData;
import java.sql.SQLException;
import java.util.ArrayList;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;

import javax.servlet.ServletException;
import javax.servlet.http.HttpServletRequest;
import javax.servlet.http.HttpServletResponse;

import org.apache.commons.io.FileUtils;

public class Py_Frappe_Desk_Query_Report extends AgmCmd {

	/**
	 * The constructor is private, so the static Instance created at the end of the class is the
	 * only object.
	 */
	private Py_Frappe_Desk_Query_Report() {
	}

	public boolean doGet(AgmUserInfo login, String cmd, HttpServletRequest request, HttpServletResponse response)
			throws ServletException, IOException {
		return this.doGetOrPost(login, cmd, request, response);
	}

	public boolean doPost(AgmUserInfo login, String cmd, HttpServletRequest request, HttpServletResponse response)
			throws ServletException, IOException {
		return this.doGetOrPost(login, cmd, request, response);
	}

	private boolean doGetOrPost(AgmUserInfo login, String cmd, HttpServletRequest request, HttpServletResponse response)
			throws ServletException, IOException {
		// Any other command returns false so the caller knows it was not handled here.
		if ("frappe.desk.query_report.run".equals(cmd)) {
			String json = doRun(login, request, null);
			return this.sendResponseJson(response, json);
		}

		return false; // unknown cmd
	}

	/**********************************************************************************************/
	public String doRun(AgmUserInfo userInfo, HttpServletRequest request, Gson ask_gson) throws IOException {
		String report_name = request.getParameter("report_name");
		String filters = request.getParameter("filters");

		/*
		 * Note: the report's SQL is read from the file system, not from the database.
		 * */
		String name_normalized = report_name.replace(" ", "_");

		/**
		 * build the json for the report
		 */
		AgmErpReport report = AgmErpReports.map.get(report_name);
		// The lookup uses the raw report name with its spaces, while the SQL file name is derived
		// from report.name.
		if (report == null) {
			throw new AssertionError("Report(" + report_name + ") is unregistered.");
		}

		// LinkedHashMap keeps keys in insertion order, so message_data serializes as columns,
		// message, data_to_be_printed, result, chart.
		Map map = new LinkedHashMap();
		Map message_data = new LinkedHashMap();
		map.put("message", message_data);

		// columns in String mode
		if ("String".equals(report.run_mode)) {
			this.doRun_getResult_columns_InStringMode(userInfo, report, message_data);
		}
		// MAP mode
		else {
			this.doRun_getResult_columns_InMapMode(userInfo, report, message_data);
		}

		// get result
		try {
			// A SQLException is printed and swallowed, so the JSON is still returned with whatever
			// keys were filled before the failure, at least the columns.
			this.doRun_getResult(userInfo, report, name_normalized, message_data);
		} catch (SQLException e) {
			e.printStackTrace();
		}

		// A caller may pass its own Gson; null falls back to the shared instance.
		if (ask_gson == null) {
			ask_gson = Global_Vars.gson;
		}
		return ask_gson.toJson(map);
	}


	/**********************************************************************************************/
	private void doRun_getResult(AgmUserInfo userInfo, AgmErpReport report, String name_normalized, Map message_data) throws IOException, SQLException {
		/*
		 * file path
		 * */
		String filename = ErpNext_Vars.FILESTORE_SQL + "reports/" + report.name.replace(" ", "-").toLowerCase() + ".sql";
		// For a report named "Sales Summary" this reads FILESTORE_SQL +
		// "reports/sales-summary.sql": spaces become hyphens and the name is lower-cased.
		String sql = FileUtils.readFileToString(new File(filename), StandardCharsets.UTF_8);

		// User Schema
		sql = sql.replace("${USER-SCHEMA}", userInfo.getSchemaName());
		System.out.println("--- SQL: " + sql);

		/**
		 * Acquire DB-Handle.
		 * */
		DbHandle handle = Erp_Database.Instance.acquireDb(null);
		try {
			// This one statement is shared by every helper below, and each helper advances it to
			// its own result set, so the call order that follows must not change.
			PreparedStatement stmt = handle.getConnection().prepareStatement(sql);

			/*
			 * Get Message from the first result of the report
			 * */
			String message = this.doRun_getResult_message(stmt);
			// The message comes from the first result set, which execute() in the helper
			// positions.
			message_data.put("message", message);

			/*
			 * Get Data (result)
			 * */
			message_data.put("data_to_be_printed", null);

			// The row shape must match the column shape chosen in doRun: lists of values pair with
			// the string columns, maps pair with the column objects.
			if ("String".equals(report.run_mode)) {
				List<List> result = new ArrayList();
				message_data.put("result", result);
				this.doRun_getResult_result_InStringMode(report, stmt, result);
			} else {
				List<Map> result = new ArrayList();
				message_data.put("result", result);
				this.doRun_getResult_result_InMapMode(stmt, result);
			}

			/*
			 * Get Chart
			 * */
			Map chart = new LinkedHashMap();
			message_data.put("chart", chart);

			// The empty chart map is replaced with null when the report has no chart type, and in
			// that case no further result set is read.
			if (report.chart_type == null) {
				message_data.put("chart", null);
			} else if ("pie".equals(report.chart_type)) {
				this.doRun_getResult_chart_pie(report, stmt, chart);
			} else {
				this.doRun_getResult_chart(report, stmt, chart);
			}

			stmt.close();
		} finally {
			// The handle is returned to the pool even when reading the file or running the SQL
			// fails.
			Erp_Database.Instance.releaseDb(handle);
		}
	}

	/**
	 * Runs the whole script; the value in column 1 of the last row of the first result set becomes
	 * the message, or null if that set has no rows.
	 */
	private String doRun_getResult_message(PreparedStatement stmt) throws IOException, SQLException {
		stmt.execute();
		ResultSet rs = stmt.getResultSet();
		String ans = null;

		while (rs.next()) {
			ans = rs.getString(1);
		}

		return ans;
	}

	/**********************************************************************************************/
	/* columns in Map mode */
	private void doRun_getResult_columns_InMapMode(AgmUserInfo userInfo, AgmErpReport report, Map message_data) {

		List columns = new ArrayList();
		message_data.put("columns", columns);

		// Columns follow report.columns iteration order; hidden and width are emitted only when
		// set, while the other four keys are always present, possibly as null.
		for (AgmErpReportColumn value : report.columns.values()) {
			Map column = new LinkedHashMap();
			if (value.hidden != null)
				column.put("hidden", value.hidden);
			if (value.width != null)
				column.put("width", value.width);
			column.put("options", value.options);
			column.put("fieldname", value.fieldname);
			column.put("fieldtype", value.fieldtype);
			column.put("label", value.label);
			columns.add(column);
		}
	}


	/* columns in String mode */
	private void doRun_getResult_columns_InStringMode(AgmUserInfo userInfo, AgmErpReport report, Map message_data) {

		List columns = new ArrayList();
		message_data.put("columns", columns);

		for (AgmErpReportColumn value : report.columns.values()) {
			// For example, a column posting_date of type Date with width 120 becomes
			// "posting_date:Date:120".
			String column = value.fieldname;
			column += ":" + value.fieldtype;
			column += ":" + value.width;
			columns.add(column);
		}
	}

	private void doRun_getResult_result_InMapMode(PreparedStatement stmt, List<Map> result) throws IOException, SQLException {
		// check if has result
		boolean hasResult = stmt.getMoreResults();
		if (!hasResult) {
			return;
		}

		// result
		ResultSet rs = stmt.getResultSet();

		// rs_info
		ResultSetMetaData rs_info = rs.getMetaData();
		List<String> keys = new ArrayList();
		for (int i = 1; i <= rs_info.getColumnCount(); i++) {
			keys.add(rs_info.getColumnName(i));
		}

		// get detail result
		while (rs.next()) {
			// Each row is keyed by column name and fetched by that name.
			Map<String, Object> row = new LinkedHashMap();
			for (String key : keys) {
				Object object = rs.getObject(key);
				row.put(key, object);
			}
			result.add(row);
		}

		rs.close();
	}

	/* result in String mode */
	private void doRun_getResult_result_InStringMode(AgmErpReport report, PreparedStatement stmt, List<List> result) throws IOException, SQLException {
		// check if has result
		boolean hasResult = stmt.getMoreResults();
		if (!hasResult) {
			return;
		}

		// result
		ResultSet rs = stmt.getResultSet();

		// rs_info
		ResultSetMetaData rs_info = rs.getMetaData();
		List<String> keys = new ArrayList();
		List<AgmErpReportColumn> columns = new ArrayList();
		for (int i = 1; i <= rs_info.getColumnCount(); i++) {
			String key = rs_info.getColumnName(i);
			keys.add(key);
			// Each result column name is used to find its registered column, whose fieldtype is
			// read below for any non-null value.
			columns.add(report.columns.get(key));
		}

		// get detail result
		while (rs.next()) {
			List<Object> row = new ArrayList();
			int idx = 0;
			for (String key : keys) {
				Object object = rs.getObject(key);
				// Date format
				if (object != null && "Date".equalsIgnoreCase(columns.get(idx).fieldtype)) {
					// Non-null Date values are formatted with the shared sdf_date; all other
					// values keep their JDBC object types.
					object = Global_Vars.sdf_date.format(object);
				}
				row.add(object);
				idx++;
			}
			result.add(row);
		}

		rs.close();
	}


	/**********************************************************************************************/
	private void doRun_getResult_chart(AgmErpReport report, PreparedStatement stmt, Map chart) throws IOException, SQLException {
		// check if has result
		boolean hasResult = stmt.getMoreResults();
		if (!hasResult) {
			return;
		}

		// chart (data)
		Map data = new LinkedHashMap();
		chart.put("data", data);

		// result
		ResultSet rs = stmt.getResultSet();

		// rs_info
		ResultSetMetaData rs_info = rs.getMetaData();
		List<String> keys = new ArrayList();
		for (int i = 1; i <= rs_info.getColumnCount(); i++) {
			keys.add(rs_info.getColumnName(i));
		}
		// The first column's name becomes the x axis key.
		data.put("x", keys.get(0));

		List<List> columns = new ArrayList<>();
		data.put("columns", columns);
		// The header row is the list of column names; each following row holds values in the same
		// column order, read by index.
		columns.add(keys); // first row

		// get detail result
		while (rs.next()) {
			List row = new ArrayList();
			int idx = 1;
			for (String key : keys) {
				Object object = rs.getObject(idx++);
				row.add(object);
			}
			columns.add(row);
		}

		rs.close();

		// chart type (optional)
		if (report.chart_type != null) {
			// Callers only reach this method with a non-null chart_type, so once a result set
			// exists the type is always copied.
			chart.put("chart_type", report.chart_type);
		}
	}

	private void doRun_getResult_chart_pie(AgmErpReport report, PreparedStatement stmt, Map chart) throws IOException, SQLException {
		// check if has result
		boolean hasResult = stmt.getMoreResults();
		if (!hasResult) {
			return;
		}

		// chart (data)
		Map data = new LinkedHashMap();
		chart.put("data", data);

		// result
		ResultSet rs = stmt.getResultSet();

		// rs_info
		ResultSetMetaData rs_info = rs.getMetaData();
		List<String> keys = new ArrayList();
		for (int i = 1; i <= rs_info.getColumnCount(); i++) {
			keys.add(rs_info.getColumnName(i));
		}

		List<List> rows = new ArrayList<>();
		data.put("rows", rows);

		// Each column name is wrapped in its own one-element list; columns status and count give
		// [["status"],["count"]].
		List<List> row_0 = new ArrayList<>(); // first row (labels)
		for (String key : keys) {
			List<String> col = new ArrayList<>();
			col.add(key);
			row_0.add(col);
		}
		rows.add(row_0);

		// get detail result
		while (rs.next()) {
			List row = new ArrayList();
			int idx = 1;
			for (String key : keys) {
				// Values are read by position so the row lines up with the label row.
				Object object = rs.getObject(idx++);
				row.add(object);
			}
			rows.add(row);
		}

		rs.close();

		// chart type (optional)
		if (report.chart_type != null) {
			// The pie branch is taken only when chart_type is "pie", so this always stores "pie"
			// when a result set exists.
			chart.put("chart_type", report.chart_type);
		}
	}


	/**********************************************************************************************/
	public static Py_Frappe_Desk_Query_Report Instance = new Py_Frappe_Desk_Query_Report();
}
