/*
 * Singleton marking the PostgreSQL dialect; callers test for it with == against Instance.
 */
package com.telbetra.db;

public class DbDialectPostgreSQL extends DbDialect {

	private DbDialectPostgreSQL() { }

	public static DbDialectPostgreSQL Instance = new DbDialectPostgreSQL();
}
