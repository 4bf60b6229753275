/*
 * Serializable per-session record of a logged-in user. The constructor fixes the identity fields,
 * the creation time and the servlet session id. User type, SID, schema name and role are set
 * afterwards through setters. desktop_icons is a public list that stays null until it is assigned.
 */
package com.telbetra.web;

import java.io.Serializable;
import java.util.Date;
import java.util.List;
import java.util.Map;

public class AgmUserInfo implements Serializable {
	
	private static final long serialVersionUID = 201701010000L;
	
	private Date created;
	private String servletSessionId;
	
	private String userid;
	private String fullname;
	private String name;
	
	private String user_type;
	
	private String sid;
	
	/**
	 * Stays public until setSchemaName replaces it.
	 */
	private String schemaName = "public";
	
	public List<Map> desktop_icons;
	
	private ERP_UserRole role;
	
	public AgmUserInfo(String userid, String erpName, String fullName, String servletSessionId) {
		
		this.userid = userid;
		// erpName is stored in name and read back through getErpName.
		this.name = erpName;
		this.fullname = fullName;
		
		this.created = new Date();
		this.servletSessionId = servletSessionId;
	}
	
	public void setRole(ERP_UserRole role) {

		this.role = role;
	}

	public ERP_UserRole getRole() {
		
		return role;
	}

	public Date getCreated() {
		
		return this.created;
	}

	public String getServletSessionId() {
		
		return this.servletSessionId;
	}
	
	public String getUserId() {
		
		return userid;
	}
	
	public String getFullName() {
		
		return fullname;
	}
	
	public String getErpName() {
		
		return name;
	}
	
	public String getUserType() {
		
		return user_type;
	}
	
	/**
	 * Returns the string yes or no rather than a boolean; only the exact type System User gives
	 * yes, and a null type gives no.
	 */
	public String isSystemUser() {
		
		return "System User".equals(user_type) ? "yes" : "no";
	}

	public void setUserType(String user_type) {
		
		this.user_type = user_type;
	}
	
	public String getSID() {
		
		return sid;
	}
	
	public void setSID(String sid) {
		
		this.sid = sid;
	}

	public String getSchemaName() {
		
		return schemaName;
	}
	
	public void setSchemaName(String schemaName) {
		
		this.schemaName = schemaName;
	}
}
