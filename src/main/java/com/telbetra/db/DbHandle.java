/*
 * Wraps one JDBC Connection with an index, a usage counter and a list of temporary table names.
 * clearTempTables drops each recorded table on that connection and then forgets them all.
 */
package com.telbetra.db;

import java.sql.Connection;
import java.sql.SQLException;
import java.sql.Statement;
import java.util.ArrayList;
import java.util.List;

public class DbHandle {
	
	public int idx;
	private Connection conn;
	/**
	 * A plain public counter that nothing in this class changes.
	 */
	public int in_use = 0;
	public List<String> temp_tables = new ArrayList<>();
	
	public DbHandle(int idx, Connection conn) {
		this.idx = idx;
		this.conn = conn;
	}
	
	public Connection getConnection() { return conn; }
	
	public void addTempTable(String tempTableName) {
		temp_tables.add(tempTableName);
	}
	
	public void clearTempTables() {
		if(!temp_tables.isEmpty()) {
			for(String tempTableName : temp_tables) {
				try (Statement stmt = getConnection().createStatement()) {
					// A failed drop is printed and skipped, so the remaining tables are still
					// tried and the list is still cleared.
					stmt.execute("drop table " + tempTableName);
				} catch (SQLException e) {
					e.printStackTrace();
				}
			}
			
			temp_tables.clear();
		}
	}
}
