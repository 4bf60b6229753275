/*
 * Switches for DbTask_SaveDocs.getDoc, all true by default; getDoc reads save_onload.
 */
package com.telbetra.erpnext;

public class DbTask_SaveDocs_Options {
	public boolean save_onload = true;
	public boolean save_fields = true;
	public boolean save_permissions = true;
	public boolean save_relationships = true;

}
