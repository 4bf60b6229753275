/*
 * Base hook that returns every column value unchanged. Subclasses override doCalculate to
 * transform values.
 */
package com.telbetra.erpnext;

public class CalculateObj {
	public Object doCalculate(int column, String columnName, Object column_value) {
		return column_value;
	}
}
