/*
 * Accepts no commands. GET and POST both delegate to a helper that returns false for any cmd,
 * ignoring the user and the request. The private constructor leaves the shared Instance field as
 * the sole object.
 */
package com.telbetra.erpnext.py;

import com.telbetra.web.AgmCmd;
import com.telbetra.web.AgmUserInfo;

import java.io.IOException;

import javax.servlet.ServletException;
import javax.servlet.http.HttpServletRequest;
import javax.servlet.http.HttpServletResponse;

public class Py_Frappe_Nothing extends AgmCmd {

	@Override
	public boolean doGet(AgmUserInfo login, String cmd,
			HttpServletRequest request, HttpServletResponse response)
			throws ServletException, IOException {

		return doGetOrPost(login, cmd, request, response);
	}

	@Override
	public boolean doPost(AgmUserInfo login, String cmd,
			HttpServletRequest request, HttpServletResponse response)
			throws ServletException, IOException {

		return doGetOrPost(login, cmd, request, response);
	}

	// ------------------------------------------------------
	
	private boolean doGetOrPost(AgmUserInfo login, String cmd,
			HttpServletRequest request, HttpServletResponse response)
			throws ServletException, IOException {

		// No branch is checked, so this result never depends on the arguments.
		return false;
	}

	// --------------------------------------------------------
	
	private Py_Frappe_Nothing() {
	}

	public static Py_Frappe_Nothing Instance = new Py_Frappe_Nothing();
}
