/*
 * Forwards dialect-specific SQL fragments and value conversions to the AgmSQL given to setSQL,
 * which must be called before any other method.
 */
package com.telbetra.erpnext;

import com.telbetra.db.DbDialect;

public class FSQL {

	private AgmSQL sql;

	private FSQL() { }

	public void setSQL(AgmSQL sql) { this.sql = sql; }

	/**
	 * The result is compared by reference, for example against DbDialectMSSQL.Instance.
	 */
	public DbDialect getDialect() { return sql.getDialect(); }

	public String getDatatypeDatetime() { return sql.getDatatypeDatetime(); }

	public Object getDataDatetime(Object rawData) { return sql.getDataDatetime(rawData); }

	public Object getDataDate(Object rawData) { return sql.getDataDate(rawData); }

	public String getFunctionTimestamp() { return sql.getFunctionTimestamp(); }

	public String getFunctionCurrentUser() { return sql.getFunctionCurrentUser(); }

	public String checkStoredProcedureExists() { return sql.checkStoredProcedureExists(); }

	public static FSQL Instance = new FSQL();
}
