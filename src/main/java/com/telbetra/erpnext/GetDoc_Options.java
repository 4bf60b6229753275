/*
 * Flags choosing which docinfo parts a getdoc reads; all default to true.
 */
package com.telbetra.erpnext;

public class GetDoc_Options {
	public boolean get_docinfo = true;
	public boolean get_docinfo_communications = true;
	public boolean get_docinfo_permissions = true;
	public boolean get_docinfo_assignments = true;
}
