/*
 * Base model for a named database object, which tables, views and columns extend with their own
 * fields.
 */
package com.telbetra.dbObjs;

public class DbObj {
	public String name;

	public DbObj(String name) {
		this.name = name;
	}
}
