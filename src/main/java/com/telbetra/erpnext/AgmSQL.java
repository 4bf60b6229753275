/*
 * Abstract per-database SQL dialect: subclasses supply the dialect, schema lookup, datetime
 * handling, SQL snippets for new ids, timestamps and current user, and existence checks for
 * tables, views and procedures.
 */
package com.telbetra.erpnext;

import com.telbetra.db.DbDialect;

abstract public class AgmSQL {
	abstract public DbDialect	getDialect();
	abstract public String		getSchemaForTable(String table_name);
	abstract public String		getDatatypeDatetime();
	abstract public Object		getDataDatetime(Object rawData);
	abstract public Object		getDataDate(Object rawData);
	abstract public String		getFunctionNewId();
	abstract public String		getFunctionTimestamp();
	abstract public String		getFunctionCurrentUser();
	abstract public String		checkTableExists();
	abstract public String		checkViewExists();
	abstract public String		checkStoredProcedureExists();
}
