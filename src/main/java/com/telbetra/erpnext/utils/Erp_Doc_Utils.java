/*
 * Turns the result sets of one executed statement into the map a getdoc answer is built from. docs
 * holds the main rows, each tagged with the doctype name; _user_tags is built from the tag rows;
 * docinfo gathers communications, permissions and assignments. get must fill mapJson before
 * get_relationships, which hangs child rows off docs[0] and drops them when get found no doc. Each
 * statement passed in is closed after it is read, and dates in every row are turned into text.
 */
package com.telbetra.erpnext.utils;

import com.telbetra.core.Global_Vars;
import com.telbetra.erpnext.GetDoc_Options;
import com.telbetra.erpnext.objects.AgmDocBaseField;
import com.telbetra.erpnext.objects.AgmDocField;
import com.telbetra.erpnext.objects.AgmDocType;
import com.telbetra.erpnext.objects.AgmDocType_Relationship;

import java.sql.PreparedStatement;
import java.sql.ResultSet;
import java.sql.ResultSetMetaData;
import java.sql.SQLException;
import java.util.ArrayList;
import java.util.Date;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;

/** Walks the result sets of a getdoc statement into Frappe's {"docs":[row], "docinfo":{...}} */
public class Erp_Doc_Utils {

	private Erp_Doc_Utils() { }

	/** result sets: main row, tags, then communications / permissions / assignments as the options say */
	public int get(AgmDocType doctype, PreparedStatement stmt, GetDoc_Options options, Map mapJson) throws SQLException {
		// execute is used rather than executeQuery because the statement yields several result
		// sets, read in turn through getMoreResults.
		stmt.execute();
		List<Map<String, Object>> docs = getRows(doctype, stmt.getResultSet());
		for (Map<String, Object> doc : docs) {
			doc.put("doctype", doctype.docname);
		}
		mapJson.put("docs", docs);
		// With no main row, the statement is closed early, no tags or docinfo are read, and
		// mapJson gets an empty docs list and no docinfo key.
		if (docs.isEmpty()) {
			stmt.close();
			return 0;
		}
		Map<String, Object> doc = docs.get(0);

		// Tags are the second result set and are applied to docs[0] only. Each tag is prefixed
		// with a comma, so tags a and b give ",a,b"; with no tag rows, _user_tags stays unset.
		List<Map<String, Object>> tags = getMoreRows(null, stmt);
		if (tags != null && !tags.isEmpty()) {
			StringBuilder sb = new StringBuilder();
			for (Map<String, Object> tag : tags) {
				sb.append(",").append(tag.get("tag"));
			}
			doc.put("_user_tags", sb.toString());
		}

		if (options.get_docinfo) {
			// Every docinfo key starts with an empty default, so the client sees all keys even
			// when a result set is skipped or absent.
			Map<String, Object> docinfo = new LinkedHashMap<>();
			docinfo.put("attachments", new ArrayList<>());
			docinfo.put("communications", new ArrayList<>());
			docinfo.put("versions", new ArrayList<>());
			docinfo.put("assignments", new ArrayList<>());
			docinfo.put("permissions", new LinkedHashMap<>());
			docinfo.put("shared", new ArrayList<>());
			// Each enabled flag consumes the next result set in turn; with communications off, the
			// set after the tags goes to permissions.
			if (options.get_docinfo_communications) {
				List<Map<String, Object>> rows = getMoreRows(null, stmt);
				if (rows != null) docinfo.put("communications", rows);
			}
			if (options.get_docinfo_permissions) {
				List<Map<String, Object>> rows = getMoreRows(null, stmt);
				// Only the first permission row is kept, as a single map rather than a list.
				if (rows != null && !rows.isEmpty()) docinfo.put("permissions", rows.get(0));
			}
			if (options.get_docinfo_assignments) {
				List<Map<String, Object>> rows = getMoreRows(null, stmt);
				if (rows != null) docinfo.put("assignments", rows);
			}
			mapJson.put("docinfo", docinfo);
		}
		stmt.close();
		return docs.size();
	}

	/** child rows into docs[0][fieldname], or into docs[0]["__onload"][name] for the "__onload" relationships */
	public void get_relationships(AgmDocType_Relationship relationship, PreparedStatement stmt, Map mapJson, String __onload_key) throws SQLException {
		// The statement is read and closed before mapJson is checked, so it is closed even when no
		// main doc exists.
		stmt.execute();
		List<Map<String, Object>> rows = getRows(relationship.docType, stmt.getResultSet());
		stmt.close();
		for (Map<String, Object> row : rows) {
			row.put("doctype", relationship.doctypeName);
		}
		List<Map<String, Object>> docs = (List<Map<String, Object>>) mapJson.get("docs");
		if (docs == null || docs.isEmpty()) {
			return;
		}
		Map<String, Object> doc = docs.get(0);
		// The pseudo-field __onload gathers named lists under one map, created on first use.
		// __onload_key, when given, replaces relationship.name as the key.
		if ("__onload".equals(relationship.fieldname)) {
			Map<String, Object> __onload = (Map<String, Object>) doc.get("__onload");
			if (__onload == null) {
				__onload = new LinkedHashMap<>();
				doc.put("__onload", __onload);
			}
			__onload.put(__onload_key != null ? __onload_key : relationship.name, rows);
		} else {
			doc.put(relationship.fieldname, rows);
		}
	}

	/**
	 * getMoreResults also returns false when the next result is an update count, so that case
	 * reads as no more rows too.
	 */
	private List<Map<String, Object>> getMoreRows(AgmDocType doctype, PreparedStatement stmt) throws SQLException {
		if (!stmt.getMoreResults()) {
			return null;
		}
		return getRows(doctype, stmt.getResultSet());
	}

	/** rows without SR_KEY; dates as text (Date fields as yyyy-MM-dd) */
	private List<Map<String, Object>> getRows(AgmDocType doctype, ResultSet rs) throws SQLException {
		List<Map<String, Object>> rows = new ArrayList<>();
		ResultSetMetaData rs_info = rs.getMetaData();
		while (rs.next()) {
			Map<String, Object> row = new LinkedHashMap<>();
			for (int i = 1; i <= rs_info.getColumnCount(); i++) {
				String key = rs_info.getColumnName(i);
				// SR_KEY columns are left out of every row.
				if ("SR_KEY".equals(key)) {
					continue;
				}
				Object object = rs.getObject(i);
				// java.util.Date also matches Timestamp and java.sql.Date. A value is formatted
				// with sdf_date when the doctype marks the field as Date or the driver returned a
				// java.sql.Date; otherwise it uses sdf_timestamp. getMoreRows passes a null
				// doctype, so for tags and docinfo only a java.sql.Date gets the date format.
				if (object instanceof Date) {
					AgmDocBaseField field = doctype == null ? null : doctype.fields.get(key);
					boolean isDate = field instanceof AgmDocField && "Date".equals(((AgmDocField) field).getDatatype());
					object = (isDate || object instanceof java.sql.Date) ? Global_Vars.sdf_date.format(object) : Global_Vars.sdf_timestamp.format(object);
				}
				row.put(key, object);
			}
			rows.add(row);
		}
		rs.close();
		return rows;
	}

	public static Erp_Doc_Utils Instance = new Erp_Doc_Utils();
}
