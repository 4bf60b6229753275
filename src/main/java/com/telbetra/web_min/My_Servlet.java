/*
 * Routes every GET and POST to the AgmServlets in servlets, passing each the session's userinfo,
 * and stops at the first one that returns true. When none returns true, the response is a 404.
 */
package com.telbetra.web_min;

import com.telbetra.web.AgmServlet;
import com.telbetra.web.AgmUserInfo;

import java.io.IOException;
import java.util.ArrayList;
import java.util.List;

import javax.servlet.ServletException;
import javax.servlet.http.HttpServlet;
import javax.servlet.http.HttpServletRequest;
import javax.servlet.http.HttpServletResponse;

/** Mounted at "/": hands each request to the registered AgmServlets, in order, until one takes it. */
public class My_Servlet extends HttpServlet {

	private static final long serialVersionUID = 1L;

	/** servlet.1 .. servlet.N, in registration order */
	public static List<AgmServlet> servlets = new ArrayList<>();

	/**
	 * getSession() creates a session when none exists, so a first request reaches the servlets
	 * with a null user.
	 */
	private static AgmUserInfo getUserInfo(HttpServletRequest request) {
		return (AgmUserInfo) request.getSession().getAttribute("userinfo");
	}

	@Override
	protected void doGet(HttpServletRequest request, HttpServletResponse response) throws ServletException, IOException {
		AgmUserInfo userInfo = getUserInfo(request);
		for (AgmServlet servlet : servlets) {
			if (servlet.doGet(userInfo, request, response)) return;
		}
		response.sendError(HttpServletResponse.SC_NOT_FOUND);
	}

	@Override
	protected void doPost(HttpServletRequest request, HttpServletResponse response) throws ServletException, IOException {
		AgmUserInfo userInfo = getUserInfo(request);
		for (AgmServlet servlet : servlets) {
			if (servlet.doPost(userInfo, request, response)) return;
		}
		response.sendError(HttpServletResponse.SC_NOT_FOUND);
	}
}
