/*
 * Cuts the "modified" and "creation" values to their first 19 characters and passes every other
 * column through unchanged.
 */
package com.telbetra.erpnext;

public class CalculateObj_Default extends CalculateObj {
	private CalculateObj_Default() {
	}
	
	@Override
	public Object doCalculate(int column, String columnName, Object column_value) {
		// The value must be a String of at least 19 characters; a 26-character value loses its
		// last 7.
		if ("modified".equals(columnName))
			column_value = ((String) column_value).substring(0, 19);
		else
		if ("creation".equals(columnName))
			column_value = ((String) column_value).substring(0, 19);
		
		return column_value;
	}
	
	public static CalculateObj_Default Instance = new CalculateObj_Default();
}
