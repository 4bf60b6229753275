package com.telbetra.erpnext;

import com.telbetra.db.DbHandle;
import com.telbetra.erpnext.objects.AgmDocType;
import com.telbetra.web.AgmUserInfo;

import java.sql.SQLException;
import java.util.Map;

public class FErpDatasource {

	private AgmErpDatasource ds;

	private FErpDatasource() { }

	public void setSQL(AgmErpDatasource ds) { this.ds = ds; }

	public String getReportView(AgmUserInfo userInfo, String filters, String fields, Map<String, String> tables, String order_by, String start, String page_len, AgmDocType docType) {
		return ds.getReportView(userInfo, filters, fields, tables, order_by, start, page_len, docType);
	}

	public String getDoc(AgmUserInfo userInfo, AgmDocType docType, GetDoc_Options options) {
		return ds.getDoc(userInfo, docType, options);
	}

	public String getDocRel(AgmUserInfo userInfo, AgmDocType primaryDocType, AgmDocType relatedDocType, String primary_doc, String toRelatedType) {
		return ds.getDocRel(userInfo, primaryDocType, relatedDocType, primary_doc, toRelatedType);
	}

	public int checkDocExists(DbHandle db, String tableName, AgmDocType docType, String doc_name) throws SQLException {
		return ds.checkDocExists(db, tableName, docType, doc_name);
	}

	public int checkRecExists(DbHandle db, String tableName, String fieldValue, String conditions) throws SQLException {
		return ds.checkRecExists(db, tableName, fieldValue, conditions);
	}

	public static FErpDatasource Instance = new FErpDatasource();
}
