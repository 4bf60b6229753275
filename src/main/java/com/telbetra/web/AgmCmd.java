/*
 * Base handler for one web command. doGet and doPost receive the session's AgmUserInfo and a
 * command string, while the helpers write JSON replies and copy request parameters into maps.
 * Unless overridden, both entry points print the runtime class to standard output and throw
 * UnsupportedOperationException.
 */
package com.telbetra.web;

import java.io.IOException;
import java.util.LinkedHashMap;
import java.util.Map;

import javax.servlet.ServletException;
import javax.servlet.http.HttpServletRequest;
import javax.servlet.http.HttpServletResponse;

import com.telbetra.core.Global_Vars;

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
		response.setStatus(HttpServletResponse.SC_OK);
		
		// Encodes the body as UTF-8 to match the declared encoding, and writes to the output
		// stream so exactly these bytes are sent.
		byte[] b = json.getBytes("UTF8");
		response.getOutputStream().write(b, 0, b.length);

		return true;
	}

	protected boolean sendResponseMessage(HttpServletResponse response, Map message) throws IOException  {

		// Wraps the map under one key, e.g. {"message":{...}}, and serialises it with the shared
		// Global_Vars.gson.
		Map<String, Object> ans = new LinkedHashMap<>();
		ans.put("message", message);
		return sendResponseJson(response, Global_Vars.gson.toJson(ans));
	}

	/** copies every request parameter into the map */
	protected void getParameters(HttpServletRequest request, Map<String, Object> parameters) {

		// Only the first value of a multi-valued parameter is kept, and keys already in the map
		// are overwritten.
		for (String key : request.getParameterMap().keySet()) {
			parameters.put(key, request.getParameter(key));
		}
	}

	/** fills the map's pre-set keys from the request */
	protected void getParametersFromMap(HttpServletRequest request, Map<String, Object> parameters) {

		// Keys the request lacks keep their preset values, so those values act as defaults.
		for (String key : parameters.keySet()) {
			String value = request.getParameter(key);
			if (value != null) {
				parameters.put(key, value);
			}
		}
	}
}
