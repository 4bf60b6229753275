/*
 * Supplies the SQL Server flavour of AgmSQL: the dbo schema for every table, datetime as the
 * date-time type, T-SQL expressions for new ids, the current time and the current user, and query
 * text for checking existence. Each existence query takes schema then name as its two parameters
 * and returns a column res of 1 or 0.
 */
package com.telbetra.erpnext.configurable;

import com.telbetra.db.DbDialect;
import com.telbetra.db.DbDialectMSSQL;
import com.telbetra.erpnext.AgmSQL;

public class AgmSQL_MSSQL extends AgmSQL {
	private AgmSQL_MSSQL() { }

	@Override
	public DbDialect getDialect() { return DbDialectMSSQL.Instance; }
	
	@Override
	public String getSchemaForTable(String tableName) {
		return "dbo";
	}
	
	@Override
	public String getDatatypeDatetime() {
		return "datetime";
	}
	
	@Override
	public Object getDataDatetime(Object data) {
		if (data instanceof String) {
			String s_data = (String)data;
			// Keeps the first 19 characters of a string, the length of a seconds-precision
			// timestamp. A shorter string throws StringIndexOutOfBoundsException, and any
			// non-string is returned unchanged.
			return s_data.substring(0, 19);
		} else {
			return data;
		}
	}

	@Override
	public Object getDataDate(Object data) {
		if (data instanceof String) {
			String s_data = (String)data;
			// Keeps the first 10 characters, the date part. The same rules apply to short strings
			// and non-strings as for getDataDatetime.
			return s_data.substring(0, 10);
		} else {
			return data;
		}
	}

	@Override
	public String getFunctionNewId() {
		return "lower(newid())";
	}
	
	@Override
	public String getFunctionTimestamp() {
		return "getdate()";
	}
	
	@Override
	public String getFunctionCurrentUser() {
		return "SYSTEM_USER";
	}
	
	@Override
	public String checkTableExists() {
		// Only base tables are counted here, so views are handled by checkViewExists.
		return "IF EXISTS (SELECT TOP 1 1 FROM INFORMATION_SCHEMA.TABLES (nolock) WHERE TABLE_TYPE='BASE TABLE' AND TABLE_SCHEMA=? AND TABLE_NAME=?) SELECT 1 AS res ELSE SELECT 0 AS res";
	}
	
	@Override
	public String checkViewExists() {
		return "IF EXISTS (SELECT TOP 1 1 FROM INFORMATION_SCHEMA.VIEWS (nolock) WHERE TABLE_SCHEMA=? AND TABLE_NAME=?) SELECT 1 AS res ELSE SELECT 0 AS res";
	}
	
	@Override
	public String checkStoredProcedureExists() {
		return "IF EXISTS (SELECT 1 FROM INFORMATION_SCHEMA.ROUTINES (nolock) WHERE ROUTINE_TYPE='PROCEDURE' AND ROUTINE_SCHEMA=? AND ROUTINE_NAME=?) SELECT 1 AS res ELSE SELECT 0 AS res";
	}
	
	public static AgmSQL_MSSQL Instance = new AgmSQL_MSSQL();
}
