/*
 * Singleton marking the MSSQL dialect; callers test for it with == against Instance.
 */
package com.telbetra.db;

public class DbDialectMSSQL extends DbDialect {

	private DbDialectMSSQL() { }

	public static DbDialectMSSQL Instance = new DbDialectMSSQL();
}
