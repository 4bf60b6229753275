/*
 * A command handler that accepts no requests: doGet and doPost both return false whatever the
 * command, and callers reach it only through the shared static Instance.
 */
package com.telbetra.erpnext.cmds;

import com.telbetra.web.AgmCmd;
import com.telbetra.web.AgmUserInfo;

import java.io.IOException;

import javax.servlet.ServletException;
import javax.servlet.http.HttpServletRequest;
import javax.servlet.http.HttpServletResponse;

public class AgmCmd_Doc_zzz extends AgmCmd {

	private AgmCmd_Doc_zzz() {
	}

	/**
	 * Returns false, which is the same value the other handlers here return for a command they do
	 * not match.
	 */
	public boolean doGet(AgmUserInfo login, String cmd, HttpServletRequest request, HttpServletResponse response) throws ServletException, IOException {
		return false;
	}

	public boolean doPost(AgmUserInfo login, String cmd, HttpServletRequest request, HttpServletResponse response) throws ServletException, IOException {
		return false;
	}

	/**
	 * The constructor is private, so this field holds the only instance.
	 */
	public static AgmCmd_Doc_zzz Instance = new AgmCmd_Doc_zzz();

}
