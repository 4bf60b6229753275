/*
 * Pairs two DbObj values under one key; a side is null when the object exists only on the other.
 */
package com.telbetra.dbObjs;

public class DbDiffNode {

	public String key;
	public DbObj first;
	public DbObj second;
	
	public DbDiffNode(String key) {
		this.key = key;
	}
	
}
