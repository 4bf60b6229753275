/*
 * Handles users who are not yet logged in. GET serves the login page or redirects to it. A POST of
 * cmd=login to the root path checks credentials through XTask_DoLogin. On success it issues a sid,
 * sets cookies, returns JSON naming /desk, and stores the user in the session as "userinfo", which
 * AgmServlet_Cmd removes on logout. Requests that already carry a user return false here.
 */
package com.telbetra.erpnext;

import com.telbetra.core.Global_Vars;
import com.telbetra.core.RandomString;
import com.telbetra.erpnext.services.XTask_DoLogin;
import com.telbetra.web.AgmServlet;
import com.telbetra.web.AgmUserInfo;
import com.telbetra.web.Web_Utils;

import java.io.File;
import java.io.IOException;
import java.io.OutputStream;
import java.nio.charset.StandardCharsets;
import java.util.HashMap;
import java.util.Map;

import javax.servlet.ServletException;
import javax.servlet.http.HttpServletRequest;
import javax.servlet.http.HttpServletResponse;
import javax.servlet.http.HttpSession;

import org.apache.commons.io.FileUtils;

public class AgmServlet_Login extends AgmServlet {
	private AgmServlet_Login() { }

	@Override
	public boolean doGet(AgmUserInfo userInfo, HttpServletRequest request, HttpServletResponse response) throws ServletException, IOException {
		if (userInfo == null) {
			String URI = request.getRequestURI();

			if ("/login.html".equals(URI)) {
				// Load the Template (html)
				File				template	= new File(ErpNext_Vars.PROD_DIR + "login-template");		
				String				html		= FileUtils.readFileToString(template, StandardCharsets.UTF_8);
				
				// Each page view takes a fresh value from Global_Vars.rs. String.replace
				// substitutes it for every ${SID} marker in the template.
				String sid	= Global_Vars.rs.getNext();
				
		        html = html.replace("${SID}", sid);
		        		        
				response.setContentType("text/html");
				response.setCharacterEncoding(StandardCharsets.UTF_8.toString()); 
			    response.setStatus(HttpServletResponse.SC_OK);

			    byte[] 		utf8		= html.getBytes(StandardCharsets.UTF_8.toString());
				final OutputStream outs	= response.getOutputStream();
			    outs.write(utf8, 0, utf8.length);
			    
			    return true;
			}
			else
			if ("/login".equals(URI)) {
				// A GET to /login only dumps the request and returns true with an empty body.
				Web_Utils.dumpRequest(request);
				return true;
			}
			else {
				// Any other path from an anonymous user is redirected to the login page.
				response.sendRedirect("/login.html");
				return true;
			}
		}
		else {
			System.out.println("--- In AgmServlet_Login but userInfo is not null");
			return false;

		}
	}
	
	@Override
	public boolean doPost(AgmUserInfo userInfo, HttpServletRequest request, HttpServletResponse response) throws ServletException, IOException {
		if (userInfo == null) {
			String URI 		= request.getRequestURI();
			
			
			// Login is accepted only as a POST to the root path with cmd=login. Other commands
			// fall through to return false.
			if ("/".equals(URI)) {
				String cmd 		= request.getParameter("cmd");
				String pwd	 	= request.getParameter("pwd");
				String usr	 	= request.getParameter("usr");
				
				if ("login".equals(cmd)) {
					// The client's requested session id may be null on a first visit. A null
					// result is treated as failed credentials.
					AgmUserInfo loggedIn	= XTask_DoLogin.Instance.doLogin(usr, pwd, request.getRequestedSessionId());
					
					if (loggedIn == null) {
						System.out.println("*** LOGIN(" + usr + ") FAILED ***");

						// The failure body holds a message and an empty exc, and is sent with
						// status 401.
						Map<String, Object> ans = new HashMap<>();

						ans.put("message", 	"Incorrect password");
						ans.put("exc", 		"");

						String json = Global_Vars.gson.toJson(ans);
						
			        	response.setContentType("application/json");
			        	response.setCharacterEncoding("UTF-8");
				        response.setStatus(HttpServletResponse.SC_UNAUTHORIZED);

				        byte[] 		utf8		= json.getBytes("UTF8");
						final OutputStream outs	= response.getOutputStream();
						outs.write(utf8, 0, utf8.length);
						
				        return true;
					}
					else {
						String sid;
						
						Map<String, Object> ans = new HashMap<>();
						
						// When test_sid is set, it is used for this one login and then cleared, so
						// the next login draws from rs again.
						if (test_sid == null)
							sid = rs.getNext();
						else {
							sid = test_sid;
							test_sid = null;
						}
						
						loggedIn.setSID(sid);
						
						ans.put("home_page", 	"/desk");
					
						ans.put("message", 		"Logged In");
						ans.put("full_name", 	"Full Name");
						
						String 	json = Global_Vars.gson.toJson(ans);

						// The cookies are added as headers before the body is written, because
						// headers added after the response is committed are ignored.
						response.addHeader("Set-Cookie", "user_id=" + loggedIn.getErpName() + "; Path=/");	
						response.addHeader("Set-Cookie", "system_user=" + loggedIn.isSystemUser() + "; Path=/");	
						response.addHeader("Set-Cookie", "full_name=" + loggedIn.getFullName() + "; Path=/");	
						response.addHeader("Set-Cookie", "sid=" + sid + "; Path=/");		
						
			        	response.setContentType("application/json");
			        	response.setCharacterEncoding("UTF-8");
				        response.setStatus(HttpServletResponse.SC_OK);

				        byte[] 		utf8		= json.getBytes("UTF8");
						final OutputStream outs	= response.getOutputStream();
						outs.write(utf8, 0, utf8.length);
						
						// getSession creates the session if it is absent. changeSessionId then
						// gives it a new id before the user is stored under "userinfo".
						HttpSession httpSession = request.getSession();
						request.changeSessionId();
	                	httpSession.setAttribute("userinfo", loggedIn);
								        
				        return true;						
					}
				}
			}
			
			return false;
		}
		else 
			return false;
	}

	
	public static AgmServlet_Login	Instance			= new AgmServlet_Login();
	
	/**
	 * Generator for the sids issued at login. It is separate from Global_Vars.rs, which fills the
	 * login page.
	 */
	public static RandomString		rs					= new RandomString(280);
	
	/**
	 * When non-null, this value replaces the generated sid for exactly one successful login.
	 */
	public static String			test_sid			= null;
}
