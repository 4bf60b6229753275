/*
 * Marker base for SQL dialects; the shown subclasses are singletons compared by reference.
 */
package com.telbetra.db;

public class DbDialect {

	protected DbDialect() { }
}
