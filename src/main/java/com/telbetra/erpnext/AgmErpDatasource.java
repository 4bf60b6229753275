/*
 * Defines what a data source must provide to serve report views, single documents and related
 * documents, and a shared static rule for which fields a report view includes. Subclasses
 * implement the abstract lookups, and includeInReportView needs no instance.
 */
package com.telbetra.erpnext;

import com.telbetra.db.DbHandle;
import com.telbetra.erpnext.objects.AgmDocField;
import com.telbetra.erpnext.objects.AgmDocFieldType;
import com.telbetra.erpnext.objects.AgmDocType;
import com.telbetra.web.AgmUserInfo;

import java.sql.SQLException;
import java.util.Map;

public abstract class AgmErpDatasource {
	/**
	 * A field is included when its type is one of five system types, when its name is exactly
	 * "status", or when its name equals the doc type's title field. Any field named "status" is
	 * included whatever its type.
	 */
	public static boolean includeInReportView(AgmDocType docType, AgmDocField docField) {
		boolean				included	= false;
		
		if (
				   docField.getType() == AgmDocFieldType.docstatus 
				|| docField.getType() == AgmDocFieldType.name 
				|| docField.getType() == AgmDocFieldType.owner 
				|| docField.getType() == AgmDocFieldType.modified 
				|| docField.getType() == AgmDocFieldType.modified_by 
		   )
		   included = true;
		else
		if ("status".equals(docField.getName())) 
			included = true;
		else
		if (docField.getName().equals(docType.getTitleField()))
			included = true;
		
		return included;
	}	
	
	public abstract String getReportView(AgmUserInfo userInfo, String doctypeName, String limit_page_length, Map<String, String> request_fields, String request_filters, String order_by, String order_by_order, AgmDocType docType);
	
	public abstract int checkDocExists(DbHandle db, String schemaName, AgmDocType docType, String doc_name) throws SQLException;

	public abstract int checkRecExists(DbHandle db, String schemaName, String tableName, String doc_name) throws SQLException;

	public abstract String getDoc(AgmUserInfo userInfo, AgmDocType docType, GetDoc_Options options);
	public abstract String getDocRel(AgmUserInfo userInfo, AgmDocType primaryDocType, AgmDocType relatedDocType, String relationship_remoteFieldName, String relationship_name_in_doc);
	
	protected static final String EOL = "\n";
	
}
