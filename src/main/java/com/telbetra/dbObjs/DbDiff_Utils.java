/*
 * Builds bracket-quoted ALTER statements from the gap between two table or view models.
 * compareTable first merges both column maps into a DbDiff. It then appends to the caller's list a
 * drop for each column only in second and an add for each column only in first. compareView
 * compares view text ignoring case and appends an alter view when it differs. Callers use the
 * shared Instance.
 */
package com.telbetra.dbObjs;

import java.util.List;

public class DbDiff_Utils {

	private DbDiff_Utils() {
	}

	public String getSQL_Add_Column(DbObj_Table table, DbObj_Col col) {
		StringBuffer sb = new StringBuffer();
		sb.append("alter table [" + table.name + "] ");
		sb.append("add [" + col.name + "] ");
		sb.append(col.type);
		if ("nvarchar".equalsIgnoreCase(col.type)) {
			// A max_length of -1 becomes max; otherwise nvarchar halves it (100 gives
			// nvarchar(50)) while varchar keeps it. Other types get no length.
			sb.append("(" + (col.max_length == -1 ? "max" : "" + col.max_length / 2) + ")");
		} else if ("varchar".equalsIgnoreCase(col.type)) {
			sb.append("(" + (col.max_length == -1 ? "max" : "" + col.max_length) + ")");
		}
		// Only the Boolean.FALSE instance adds not null; a null or TRUE is_nullable adds nothing.
		if(col.is_nullable == Boolean.FALSE) {
			sb.append(" not null");
		}
		return sb.toString();
	}
	
	public String getSQL_Drop_Column(
			DbObj_Table table, DbObj_Col col
	) {
		StringBuffer sb = new StringBuffer();
		sb.append("alter table [" + table.name + "] ");
		sb.append(" drop column [" + col.name + "] ");
		return sb.toString();
	}

	public DbDiff compareTable_getDiff(String key, DbObj_Table first, DbObj_Table second) {
		DbDiff diff = new DbDiff(key);
		diff.first = first;
		diff.second = second;

		// The first pass takes every column of first, paired with its match from second or with
		// null.
		for (String colName : first.cols.keySet()) {
			DbDiffNode col = new DbDiffNode(colName);
			col.first = first.cols.get(colName);
			col.second = second.cols.get(colName);
			diff.childs.put(colName, col);
		}

		// The second pass adds columns found only in second, with first left null, so the order is
		// first's columns and then second's extras.
		for (String colName : second.cols.keySet()) {
			if (!diff.childs.containsKey(colName)) {
				DbDiffNode col = new DbDiffNode(colName);
				col.second = second.cols.get(colName);
				diff.childs.put(colName, col);
			}
		}

		return diff;
	}
	
	public void compareTable(String key, DbObj_Table first, DbObj_Table second, List<String> sqls) {
		DbDiff diff = compareTable_getDiff(key, first, second);
		
		for(String colName : diff.childs.keySet()) {
			DbDiffNode col = diff.childs.get(colName);
			// With first holding a, b and second holding b, c, the nodes run a, b, c, giving add a
			// then drop c. Columns on both sides are not compared, so type changes emit nothing.
			if(col.first == null) {
				System.out.println("--- Column dropped: " + colName);
				// The table name always comes from first, even for a drop.
				String sql = getSQL_Drop_Column(first, (DbObj_Col) col.second);
				sqls.add(sql);
			} else if(col.second == null) {
				System.out.println("--- Column added: " + colName);
				String sql = getSQL_Add_Column(first, (DbObj_Col) col.first);
				sqls.add(sql);
			}
		}
	}

	public DbDiff compareView_getDiff(String key, DbObj_View first, DbObj_View second) {
		DbDiff diff = new DbDiff(key);
		diff.first = first;
		diff.second = second;
		return diff;
	}
	
	public void compareView(String key, DbObj_View first, DbObj_View second, List<String> sqls) {
		compareView_getDiff(key, first, second);
		if(first.sql.equalsIgnoreCase(second.sql)) {
			System.out.println("--- View(" + key + ") is equals.");
		} else {
			System.out.println("--- View(" + key + ") is not equals.");
			
			// first.sql carries the ${create view} marker set by DbObj_View, so the swap yields an
			// alter view script. Text without the marker passes through unchanged.
			String sql = first.sql.replace("${create view}", "alter view");
			sqls.add(sql);
		}
	}

	/**
	 * The constructor is private, so callers go through this one shared instance.
	 */
	public static DbDiff_Utils Instance = new DbDiff_Utils();
}
