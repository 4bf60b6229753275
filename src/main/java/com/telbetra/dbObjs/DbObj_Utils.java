/*
 * Reads column metadata for a table with a query loaded once from a file, and runs lists of
 * generated SQL statements. When Instance is created, it reads filestore-sql/get_table_columns.sql
 * relative to the working directory. getTableColumns binds schema and then table name to the
 * query's two parameters and adds one DbObj_Col per row. doSQL executes each statement in order on
 * the given connection.
 */
package com.telbetra.dbObjs;

import java.io.File;
import java.io.IOException;
import java.nio.charset.StandardCharsets;
import java.sql.Connection;
import java.sql.PreparedStatement;
import java.sql.ResultSet;
import java.sql.SQLException;
import java.util.List;

import org.apache.commons.io.FileUtils;

public class DbObj_Utils {

	String sql;

	private DbObj_Utils() {
		
		// TODO: Remove hardcoded file location
		try {
			// If the read fails, the error is only printed and sql stays null, so later queries
			// have no text.
			sql = FileUtils.readFileToString(new File("filestore-sql/get_table_columns.sql"), StandardCharsets.UTF_8);
		} catch (IOException e) {
			e.printStackTrace();
		}
	}
	
	private static Integer getInt(ResultSet rs, String columnName) throws SQLException {
		// getInt returns 0 for SQL NULL, so wasNull is what tells a real 0 from a missing value.
		Integer ans = rs.getInt(columnName);
		if(rs.wasNull()) {
			ans = null;
		}
		return ans;
	}
	
	private static Boolean getIntAsBoolean(ResultSet rs, String columnName) throws SQLException {
		int ans = rs.getInt(columnName);
		if(rs.wasNull()) {
			return null;
		}
		
		// Only 1 maps to TRUE; any other non-null value, such as 0 or 2, maps to FALSE.
		if(ans == 1) {
			return Boolean.TRUE;
		}
		return Boolean.FALSE;
	}

	public int getTableColumns(
			Connection dbConn,
			DbObj_Table table
	) throws SQLException {
		int ans = 0;
		
		PreparedStatement stmt = dbConn.prepareStatement(sql);
		stmt.setString(1, table.schemaName);
		stmt.setString(2, table.name);
	
		boolean ret_val;
		ret_val = stmt.execute();
		// Walks the statement's results in turn and stops at the first one that is not a
		// ResultSet, whether an update count or the end.
		while(true) {
			if(ret_val) {
				ResultSet rs = stmt.getResultSet();
				
				while(rs.next()) {
						
					String name = rs.getString("name");
					String type = rs.getString("type");
					Integer max_length = getInt(rs, "max_length");
					Integer precision = getInt(rs, "precision");
					Integer scale = getInt(rs, "scale");
					String collation_name = rs.getString("collation_name");
					Boolean is_nullable = getIntAsBoolean(rs, "is_nullable");
					Boolean is_identity = getIntAsBoolean(rs, "is_identity");
					
					DbObj_Col obj = new DbObj_Col(
							name, type, max_length, 
							precision, scale, collation_name,
							is_nullable, is_identity
					);
					table.addCol(obj);
					// Counts the rows added, so a table with five columns returns 5.
					ans++;
				}
				rs.close();
	
			}
			else {
				break;
			}
			
			ret_val = stmt.getMoreResults();
		}
		
		stmt.close();
		return ans;
	}
	
	public void doSQL(
			Connection dbConn,
			List<String> sqls
	) throws SQLException {
		
		// Statements run one at a time in list order; an SQLException propagates and the rest do
		// not run.
		for(String sql : sqls) {
			PreparedStatement stmt = dbConn.prepareStatement(sql);
		
			boolean ret_val;
			ret_val = stmt.execute();
			if(ret_val) {
				while(true) {
					ResultSet rs = stmt.getResultSet();
					
					// Rows are read and discarded, so each result set is consumed before the next
					// is fetched.
					while(rs.next()) {
						
					}
					rs.close();
		
					ret_val = stmt.getMoreResults();
					
					if(!ret_val) break;
				}
			}
			else {
				// A statement with no result set only has its update count printed.
				int updateCount = stmt.getUpdateCount();
				System.out.println("--- updateCount: " + updateCount);
			}
			
			stmt.close();
		}
	}
	
	
	/**
	 * Created when the class loads, so the file is read once, the first time Instance is touched.
	 */
	public static DbObj_Utils Instance = new DbObj_Utils();

}
