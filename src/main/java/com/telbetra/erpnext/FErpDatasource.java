/*
 * Forwards document reads and existence checks to the AgmErpDatasource given to setSQL, so callers
 * use one fixed Instance while the implementation behind it can be set at startup. setSQL must run
 * before any other call, since every method dereferences ds without a null check.
 */
package com.telbetra.erpnext;

import com.telbetra.db.DbHandle;
import com.telbetra.erpnext.objects.AgmDocType;
import com.telbetra.web.AgmUserInfo;

import java.sql.SQLException;
import java.util.Map;

public class FErpDatasource {

	private AgmErpDatasource ds;

	private FErpDatasource() { }

	/**
	 * Replaces the target for all later calls made through Instance.
	 */
	public void setSQL(AgmErpDatasource ds) { this.ds = ds; }

	public String getReportView(AgmUserInfo userInfo, String doctypeName, String limit_page_length, Map<String, String> request_fields, String request_filters, String order_by, String order_by_order, AgmDocType docType) {
		return ds.getReportView(userInfo, doctypeName, limit_page_length, request_fields, request_filters, order_by, order_by_order, docType);
	}

	public String getDoc(AgmUserInfo userInfo, AgmDocType docType, GetDoc_Options options) {
		return ds.getDoc(userInfo, docType, options);
	}

	public String getDocRel(AgmUserInfo userInfo, AgmDocType primaryDocType, AgmDocType relatedDocType, String relationship_remoteFieldName, String relationship_name_in_doc) {
		return ds.getDocRel(userInfo, primaryDocType, relatedDocType, relationship_remoteFieldName, relationship_name_in_doc);
	}

	/**
	 * The existence checks take a DbHandle from the caller, unlike the read methods, so acquiring
	 * and releasing it stays with the caller.
	 */
	public int checkDocExists(DbHandle db, String schemaName, AgmDocType docType, String doc_name) throws SQLException {
		return ds.checkDocExists(db, schemaName, docType, doc_name);
	}

	public int checkRecExists(DbHandle db, String schemaName, String tableName, String doc_name) throws SQLException {
		return ds.checkRecExists(db, schemaName, tableName, doc_name);
	}

	public static FErpDatasource Instance = new FErpDatasource();
}
