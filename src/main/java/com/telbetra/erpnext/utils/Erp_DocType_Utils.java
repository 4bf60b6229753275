package com.telbetra.erpnext.utils;

import com.telbetra.db.DbDialectMSSQL;
import com.telbetra.erpnext.ERP_Utils;
import com.telbetra.erpnext.FSQL;
import com.telbetra.erpnext.objects.AgmDocType;

import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;
import java.util.Set;

public class Erp_DocType_Utils {

	/**
	 * Row cap for link searches, e.g. "top 20 " or " limit 20".
	 */
	public static final int SEARCH_LINK_TOP_N = 20;

	private Erp_DocType_Utils() { }

	/** insert of the doc's field keys (less those in ignore); the values are appended in order */
	public static String getInsertSQL(String schema, AgmDocType docType, Map doc, Set<String> ignore, List values) {
		Map<String, Object> fields = new LinkedHashMap<>();
		for (Object o : doc.entrySet()) {
			Map.Entry entry = (Map.Entry) o;
			String key = (String) entry.getKey();
			// Keys that are not fields of the doctype are dropped just like ignored ones. Values
			// follow the doc's iteration order.
			if (!ignore.contains(key) && docType.fields.containsKey(key)) {
				fields.put(key, entry.getValue());
			}
		}
		return ERP_Utils.saveMap__getInsertSQL(docType.getTableName(schema), fields, values);
	}

	/** "top N " on MSSQL (after select), " limit N" on PostgreSQL (after order by) */
	public String getTopNSearchLink(AgmDocType docType) {
		if (FSQL.Instance.getDialect() == DbDialectMSSQL.Instance) {
			return "top " + SEARCH_LINK_TOP_N + " ";
		}
		return " limit " + SEARCH_LINK_TOP_N;
	}

	public String getTitleField(AgmDocType docType) {
		String title_field = docType.getTitleField();
		// A null or empty title field falls back to "name".
		if (title_field == null || title_field.length() == 0) {
			title_field = "name";
		}
		return title_field;
	}

	public static Erp_DocType_Utils Instance = new Erp_DocType_Utils();
}
