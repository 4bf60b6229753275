package com.telbetra.core;

import java.util.LinkedHashMap;

/** One spreadsheet row: column name to cell value. */
public class Obj extends LinkedHashMap<String, Object> {

	/**
	 * LinkedHashMap keeps the columns in the order they were put.
	 */
	private static final long serialVersionUID = 1L;
}
