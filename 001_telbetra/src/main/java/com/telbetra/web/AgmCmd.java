package com.telbetra.web;

import java.io.IOException;

import javax.servlet.ServletException;
import javax.servlet.http.HttpServletRequest;
import javax.servlet.http.HttpServletResponse;

public class AgmCmd {

	public boolean doGet(AgmUserInfo userInfo, String cmd, HttpServletRequest request, HttpServletResponse response) throws ServletException, IOException {

		System.out.println("--- " + getClass());
		
		throw new UnsupportedOperationException();
	}
	
	public boolean doPost(AgmUserInfo userInfo, String cmd, HttpServletRequest request, HttpServletResponse response) throws ServletException, IOException  {
		
		System.out.println("--- " + getClass());

		throw new UnsupportedOperationException();
	}
	
	protected boolean sendResponseJson(HttpServletResponse response, String json) throws IOException  {

		response.setContentType("application/json");
		response.setCharacterEncoding("UTF-8");
		response.setStatus(200);
		
		byte[] b = json.getBytes("UTF8");
		response.getOutputStream().write(b, 0, b.length);

		return true;
	}
}
