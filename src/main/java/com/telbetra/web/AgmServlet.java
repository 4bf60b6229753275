/*
 * Base handler taking the session user plus the request and response; unless overridden, doGet and
 * doPost throw UnsupportedOperationException.
 */
package com.telbetra.web;

import java.io.IOException;

import javax.servlet.ServletException;
import javax.servlet.http.HttpServletRequest;
import javax.servlet.http.HttpServletResponse;

public class AgmServlet {

	public boolean doGet(AgmUserInfo userInfo, HttpServletRequest request, HttpServletResponse response) throws ServletException, IOException  {
		
		throw new UnsupportedOperationException();
	}
	
	public boolean doPost(AgmUserInfo userInfo, HttpServletRequest request, HttpServletResponse response) throws ServletException, IOException  {
		
		throw new UnsupportedOperationException();
	}
}
