/*
 * Serializable holder of one user's permissions: a user name, a list of role names, a list of
 * module names, and one list per permission kind such as can_read or can_write. Every list starts
 * empty and is filled through the public fields. AgmUserInfo carries an instance through setRole.
 */
package com.telbetra.web;

import java.io.Serializable;
import java.util.ArrayList;
import java.util.List;

public class ERP_UserRole implements Serializable {
	
	private static final long serialVersionUID = 201609201100L;
	
	/**
	 * Set only by the constructor, with no setter.
	 */
	private String user_name;
	
	public List<String> roles = new ArrayList<String>();
	public List<String> modules = new ArrayList<String>();
	
	public List<String> can_amend = new ArrayList<String>();
	public List<String> can_cancel = new ArrayList<String>();
	public List<String> can_create = new ArrayList<String>();
	public List<String> can_delete = new ArrayList<String>();
	public List<String> can_email = new ArrayList<String>();
	public List<String> can_export = new ArrayList<String>();
	public List<String> can_import = new ArrayList<String>();
	public List<String> can_print = new ArrayList<String>();
	public List<String> can_read = new ArrayList<String>();
	public List<String> can_report = new ArrayList<String>();
	public List<String> can_search = new ArrayList<String>();
	public List<String> can_set_user_permissions = new ArrayList<String>();
	public List<String> can_share = new ArrayList<String>();
	public List<String> can_submit = new ArrayList<String>();
	public List<String> can_write = new ArrayList<String>();
	
	public ERP_UserRole(String user_name) {
		
		this.user_name = user_name;
	}
	
	public String getUser_Name() {
		
		return this.user_name;
	}
}
