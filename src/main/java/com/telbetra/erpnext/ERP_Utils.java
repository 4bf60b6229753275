/*
 * Static JDBC helpers that work alongside the document writers. They build a schema-qualified
 * "tab" table name for the active dialect, read result-set columns into key maps (skipping
 * SR_KEY), and copy rows into ordered maps with dates turned into strings. Other helpers fill map
 * defaults, test list membership, and write or read a single map. saveMap and saveJavaMap turn a
 * map into a parameterized INSERT through saveMap__getInsertSQL. getJavaMap takes its own
 * connection from Erp_Database, copies at most one row into the caller's map and returns the
 * number of rows copied.
 */
package com.telbetra.erpnext;

import com.telbetra.core.Global_Vars;
import com.telbetra.db.DbDialectPostgreSQL;
import com.telbetra.db.DbHandle;
import com.telbetra.erpnext.objects.AgmDocField;
import com.telbetra.erpnext.objects.AgmDocType;
import com.telbetra.web.AgmUserInfo;
import com.telbetra.web.Web_Utils;

import java.sql.PreparedStatement;
import java.sql.ResultSet;
import java.sql.ResultSetMetaData;
import java.sql.SQLException;
import java.util.ArrayList;
import java.util.Date;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;

public class ERP_Utils extends Web_Utils {

	/**
	 * Schema "erp" and doctype "Item" give [erp].[tabItem], or "erp"."tabItem" when the dialect is
	 * PostgreSQL.
	 */
	public static String getTableName(AgmUserInfo userInfo, String doctypeName) {
		String ans = "[" + userInfo.getSchemaName() + "].[tab" + doctypeName + "]";
		if (FSQL.Instance.getDialect() == DbDialectPostgreSQL.Instance) ans = "\"" + userInfo.getSchemaName() + "\".\"tab" + doctypeName + "\"";
		return ans;
	}

	/**
	 * rs.getInt returns 0 for SQL NULL, so wasNull is what turns that case into null.
	 */
	public static Integer getInt(ResultSet rs, String name) throws SQLException {
		Integer ans = rs.getInt(name);
		if (rs.wasNull()) {
			ans = null;
		}
		return ans;
	}

	/**
	 * Keys keep column order. With datatypes null every key maps to null, so getRows then formats
	 * every date as a timestamp.
	 */
	public static void getKeys(ResultSet rs, Map<String, String> keys, Map<String, String> datatypes)
			throws SQLException {
		ResultSetMetaData rs_info = rs.getMetaData();
		for (int i = 1; i <= rs_info.getColumnCount(); i++) {
			String key = rs_info.getColumnName(i);
			if ("SR_KEY".equals(key)) {
				continue;
			}
			if (datatypes == null) {
				keys.put(key, null);
			} else {
				keys.put(key, datatypes.get(key));
			}
		}
	}

	public static void getKeyAndFields(ResultSet rs, AgmDocType doctype,
			Map<String, AgmDocField> keys) throws SQLException {
		ResultSetMetaData rs_info = rs.getMetaData();
		for (int i = 1; i <= rs_info.getColumnCount(); i++) {
			String key = rs_info.getColumnName(i);
			if ("SR_KEY".equals(key)) {
				continue;
			}
			// The field is null for a column that is not a doctype field.
			AgmDocField field = (AgmDocField) doctype.fields.get(key);
			keys.put(key, field);
		}
	}

	public static void getRows(ResultSet rs, List<Map> rows, Map<String, String> datatypes)
			throws SQLException {
		Map<String, String> keys = new LinkedHashMap<String, String>();
		getKeys(rs, keys, datatypes);

		// java.sql.Date and Timestamp extend java.util.Date, so both are formatted: with sdf_date
		// when the column's datatype is "date", otherwise with sdf_timestamp.
		while (rs.next()) {
			Map<String, Object> row = new LinkedHashMap<String, Object>();
			for (Map.Entry<String, String> entry : keys.entrySet()) {
				String key = entry.getKey();
				Object object = rs.getObject(key);
				if (object instanceof Date) {
					String value = entry.getValue();
					if ("date".equals(value)) {
						row.put(key, Global_Vars.sdf_date.format(object));
					} else {
						row.put(key, Global_Vars.sdf_timestamp.format(object));
					}
				} else {
					row.put(key, object);
				}
			}
			rows.add(row);
		}
	}

	/**
	 * Puts the value only when the key is absent or mapped to null; an existing non-null value is
	 * kept.
	 */
	public static void setIfNotNull(Map<String, Object> map, String key, Object value) {
		if (map.get(key) == null) {
			map.put(key, value);
		}
	}

	/**
	 * When the key is absent or null, value1 is used if it is non-null, otherwise value2 (which
	 * may itself be null).
	 */
	public static void setIfNotNull(Map<String, Object> map, String key, Object value1,
			Object value2) {
		if (map.get(key) == null) {
			if (value1 != null) {
				map.put(key, value1);
			} else {
				map.put(key, value2);
			}
		}
	}

	/**
	 * A null entry gives false; matching uses equals, so null elements in the list are skipped.
	 */
	public static boolean inList(String entry, List<String> list) {
		if (entry == null) {
			return false;
		}
		for (String e : list) {
			if (entry.equals(e)) {
				return true;
			}
		}
		return false;
	}

	/**
	 * Appends the map's values to the caller's list in the same order as the placeholders. For
	 * example, map {a=1, b=2} and table T give insert into T("a","b") values(?,?) with values [1,
	 * 2]; an empty map gives insert into T() values().
	 */
	public static String saveMap__getInsertSQL(String tableName, Map<String, Object> map, List values) {
		StringBuffer sb_insert = new StringBuffer();
		sb_insert.append("insert into " + tableName + "(");
		StringBuffer sb_values = new StringBuffer();
		sb_values.append(" values(");
		boolean addComma = false;
		for (Map.Entry<String, Object> entry : map.entrySet()) {
			String key = entry.getKey();
			Object value = entry.getValue();

			if (addComma) {
				sb_insert.append(",");
				sb_values.append(",");
			} else {
				addComma = true;
			}
			sb_insert.append("\"" + key + "\"");
			sb_values.append("?");
			values.add(value);
		}
		sb_insert.append(")");
		sb_values.append(")");
		return sb_insert.toString() + sb_values.toString();
	}

	public static void saveMap(DbHandle handle, String tableName, Map<String, Object> map)
			throws SQLException {
		// The whole name is wrapped in quotes as one identifier.
		saveJavaMap(handle, "\"" + tableName + "\"", map);
	}

	/** saveMap with the table name used verbatim (callers pass it already qualified) */
	public static void saveJavaMap(DbHandle handle, String tableName, Map<String, Object> map)
			throws SQLException {
		List values = new ArrayList();
		String sql = saveMap__getInsertSQL(tableName, map, values);

		System.out.println("--- sql : " + sql);
		try (PreparedStatement stmt = handle.getConnection().prepareStatement(sql)) {
			int idx = 1;
			for (Object value : values) {
				stmt.setObject(idx++, value);
			}
			// A returned result set is read to the end and closed.
			if (stmt.execute()) {
				ResultSet rs = stmt.getResultSet();
				while (rs.next()) {
				}
				rs.close();
			}
		}
	}

	/**
	 * Returns 1 when a row was copied and 0 when there was none or when an SQLException occurred;
	 * the handle is released in every case. The parameters array must be non-null.
	 */
	public static int getJavaMap(String sql, Object[] parameters, Map<String, Object> map) {
		int ans = 0;
		DbHandle handle = Erp_Database.Instance.acquireDb(null);
		try {
			PreparedStatement stmt = handle.getConnection().prepareStatement(sql);
			int parameter_idx = 1;
			for (Object parameter : parameters) {
				stmt.setObject(parameter_idx++, parameter);
			}
			boolean hasResult = stmt.execute();
			if (hasResult) {
				ResultSet rs = stmt.getResultSet();
				ResultSetMetaData rs_info = rs.getMetaData();
				String key;
				while (rs.next()) {
					// Column labels become keys, so a repeated column name overwrites the earlier
					// value.
					for (int columnIdx = 1; columnIdx <= rs_info.getColumnCount(); columnIdx++) {
						key = rs_info.getColumnName(columnIdx);
						map.put(key, rs.getObject(columnIdx));
					}
					ans++;
					break;
				}
				rs.close();
			}
			stmt.close();
		} catch (SQLException e) {
			// SQL errors are not propagated; the caller only sees the row count
		} finally {
			Erp_Database.Instance.releaseDb(handle);
		}
		return ans;
	}
}
