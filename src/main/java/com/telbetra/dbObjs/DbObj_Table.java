/*
 * Table model that keeps its columns by name in the order they are added.
 */
package com.telbetra.dbObjs;

import java.util.LinkedHashMap;
import java.util.Map;

public class DbObj_Table extends DbObj {
	public String schemaName;
	
	public Map<String, DbObj_Col> cols = new LinkedHashMap<>();

	public DbObj_Table(String name, String schemaName) {
		super(name);
		this.schemaName = schemaName;
	}
	
	public void addCol(DbObj_Col col) {
		// A duplicate column name throws AssertionError, so repeated names in a result stop the
		// load.
		if(cols.containsKey(col.name)) throw new AssertionError();
		cols.put(col.name, col);
	}
}
