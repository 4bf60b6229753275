/*
 * View model that keeps its definition text with the first "create view", in any case, replaced by
 * the ${create view} marker, so the text can later become an alter statement. The text comes from
 * the three-argument constructor or from readSQLFromFile.
 */
package com.telbetra.dbObjs;

import java.io.File;
import java.io.IOException;
import java.nio.charset.StandardCharsets;

import org.apache.commons.io.FileUtils;

public class DbObj_View extends DbObj {
	public String schemaName;
	public String sql;

	public DbObj_View(String name, String schemaName) {
		super(name);
		this.schemaName = schemaName;
	}
	
	public DbObj_View(String name, String schemaName, String sql) {
		super(name);
		this.schemaName = schemaName;
		setSQL(sql);
	}
	
	public void readSQLFromFile(File file) {

		try {
			// A read error is only printed, leaving sql as it was.
			String sql_from_file = FileUtils.readFileToString(file, StandardCharsets.UTF_8);
			setSQL(sql_from_file);
		} catch (IOException e) {
			e.printStackTrace();
		}

	}
	
	private void setSQL(String sql) {
		this.sql = sql;
		
		String create_view = "create view";
		// Searching a lowercased copy finds CREATE VIEW in any case, while the slices come from
		// the original text. So "CREATE VIEW v AS ..." becomes "${create view} v AS ..." and only
		// the first match is replaced.
		int pos = sql.toLowerCase().indexOf(create_view);
		if(pos >= 0) {
			
			String psql = sql.substring(0, pos);
			
			// placeholder where the DDL starts
			psql += "${create view}";
			
			psql += sql.substring(pos + create_view.length());
			
			this.sql = psql;
		}
	}
}
