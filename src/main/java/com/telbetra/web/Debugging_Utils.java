/*
 * Prints a readable dump of one HTTP request to standard output: method, URI, query string and
 * content length, then every header, attribute and parameter as key : value lines. The text is
 * built in one buffer and printed with a single println, so its lines stay together.
 */
package com.telbetra.web;

import java.util.Enumeration;

import javax.servlet.http.HttpServletRequest;

public class Debugging_Utils {
	
	public static void dumpRequest(HttpServletRequest request) {

		String EOL = "\n";

		StringBuffer sb = new StringBuffer();
		
	    sb.append("--- getMethod() : " + request.getMethod() + EOL);
	    sb.append("--- getRequestURI() : " + request.getRequestURI() + EOL);
	    // A missing query string prints as null, and an unknown content length as -1.
	    sb.append("--- getQueryString() : " + request.getQueryString() + EOL);
	    sb.append("--- getContentLength() : " + request.getContentLength() + EOL);
	    
	    // Headers
	    //
	    sb.append("---  Headers ---" + EOL);
	    Enumeration<String> headerNames = request.getHeaderNames();
	    while (headerNames.hasMoreElements()) {
	      String key = headerNames.nextElement();
	      // getHeader returns only the first value of a repeated header.
	      Object value = request.getHeader(key);
	      sb.append(key + " : " + value + EOL);
	    }

	    // Attributes
	    //
	    sb.append("---  Attributes ---" + EOL);
	    Enumeration<String> attributeNames = request.getAttributeNames();
	    while (attributeNames.hasMoreElements()) {
	      String key = attributeNames.nextElement();
	      Object value = request.getAttribute(key);
	      sb.append(key + " : " + value + EOL);
	    }

	    // Parameters
	    //
	    sb.append("--- Parameters ---" + EOL);
	    Enumeration<String> parameterNames = request.getParameterNames();
	    while (parameterNames.hasMoreElements()) {
	      String key = parameterNames.nextElement();
	      // Only the first value of a multi-valued parameter is shown.
	      Object value = request.getParameter(key);
	      sb.append(key + " : " + value + EOL);
	    }
	    
	    System.out.println(sb.toString());
	}
}
