/*
 * Serves the desk page for a logged-in user at the /desk path by delegating to XPage_Desk, which
 * writes the response. Other paths, anonymous requests and POSTs return false.
 */
package com.telbetra.erpnext;

import com.telbetra.erpnext.services.XPage_Desk;
import com.telbetra.web.AgmServlet;
import com.telbetra.web.AgmUserInfo;

import java.io.IOException;

import javax.servlet.ServletException;
import javax.servlet.http.HttpServletRequest;
import javax.servlet.http.HttpServletResponse;

public class AgmServlet_Desk extends AgmServlet {
	private AgmServlet_Desk() { }

	@Override
	public boolean doGet(AgmUserInfo userInfo, HttpServletRequest request, HttpServletResponse response) throws ServletException, IOException {
		if (userInfo == null)
			return false;
		else {
			String URI = request.getRequestURI();

			// getRequestURI leaves out the query string, so "/desk?x=1" matches here but "/desk/"
			// does not.
			if ("/desk".equals(URI)) {
				XPage_Desk.Instance.doGet(userInfo, request, response);

				return true;
			}
			else
				return false;
		}
	}		

	@Override
	public boolean doPost(AgmUserInfo userInfo, HttpServletRequest request, HttpServletResponse response) throws ServletException, IOException {
		return false;
	}

	public static AgmServlet_Desk	Instance			= new AgmServlet_Desk();
	
}
