/*
 * Redirects any logged-in GET request to /desk after dumping it for debugging. Anonymous requests
 * and every POST return false without touching the response.
 */
package com.telbetra.erpnext;

import com.telbetra.web.AgmServlet;
import com.telbetra.web.AgmUserInfo;
import com.telbetra.web.Debugging_Utils;

import java.io.IOException;

import javax.servlet.ServletException;
import javax.servlet.http.HttpServletRequest;
import javax.servlet.http.HttpServletResponse;

public class AgmServlet_Default extends AgmServlet {
	private AgmServlet_Default() { }

	@Override
	public boolean doGet(AgmUserInfo userInfo, HttpServletRequest request, HttpServletResponse response) throws ServletException, IOException {
		if (userInfo == null)
			return false;
		else {
			Debugging_Utils.dumpRequest(request);
			System.out.println("--- Redirect to /desk");
			// sendRedirect sets a redirect status and a Location header. No body should be written
			// after it.
			response.sendRedirect("/desk");

			return true;
		}
	}

	@Override
	public boolean doPost(AgmUserInfo userInfo, HttpServletRequest request, HttpServletResponse response) throws ServletException, IOException {
		return false;
	}

	public static AgmServlet_Default	Instance			= new AgmServlet_Default();	
}
