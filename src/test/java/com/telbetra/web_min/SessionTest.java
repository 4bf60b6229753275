/*
 * Covers the HTTP front of the server: the login page, login and its cookies, the desk page and
 * its boot data, redirects, logout with its log file, and static-file caching. Each test builds a
 * fresh Session or logs in anew, so cookie state is not carried between tests; only the started
 * server is shared.
 */
package com.telbetra.web_min;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertNotEquals;
import static org.junit.jupiter.api.Assertions.assertTrue;

import java.io.File;
import java.net.http.HttpRequest;
import java.net.http.HttpResponse;
import java.util.Map;

import org.junit.jupiter.api.BeforeAll;
import org.junit.jupiter.api.Test;

import com.google.gson.Gson;

/** Start, log in, desk, redirects, log out, static files */
public class SessionTest {

	@BeforeAll
	static void start() throws Exception {
		TestServer.start();
	}

	@Test
	void loginPageReplacesSid() throws Exception {
		HttpResponse<String> r = new TestServer.Session().get("/login.html");
		assertEquals(200, r.statusCode());
		// The ${SID} placeholder must be filled in before the page is served.
		assertTrue(r.body().contains("<form") && !r.body().contains("${SID}"));
	}

	@Test
	void loginSetsCookiesAndWrongPasswordIs401() throws Exception {
		TestServer.Session s = new TestServer.Session();
		HttpResponse<String> r = s.post("login", "usr", "Administrator", "pwd", "admin");
		assertEquals(200, r.statusCode());
		Map m = new Gson().fromJson(r.body(), Map.class);
		assertEquals("Logged In", m.get("message"));
		assertEquals("/desk", m.get("home_page"));
		String cookies = s.cookies.getCookieStore().getCookies().toString();
		// The cookie store's text is searched for each name= prefix; user_id is checked with its
		// value as well.
		for (String c : new String[] { "sid=", "user_id=Administrator", "system_user=", "full_name=" }) assertTrue(cookies.contains(c), cookies);

		// a session held from before the login gets a new id at the login, and stays logged in
		TestServer.Session p = new TestServer.Session();
		// Fetching the login page first gives p a JSESSIONID before logging in. The login must
		// then issue a new id, and the desk must still open under it.
		p.get("/login.html");
		String before = jsessionid(p);
		assertEquals(200, p.post("login", "usr", "Administrator", "pwd", "admin").statusCode());
		assertNotEquals(before, jsessionid(p));
		assertEquals(200, p.get("/desk").statusCode());

		// Both a wrong password and an unknown user must answer 401.
		r = new TestServer.Session().post("login", "usr", "Administrator", "pwd", "wrong");
		assertEquals(401, r.statusCode());
		assertEquals("Incorrect password", new Gson().fromJson(r.body(), Map.class).get("message"));
		assertEquals(401, new TestServer.Session().post("login", "usr", "Nobody", "pwd", "admin").statusCode());
	}

	private static String jsessionid(TestServer.Session s) {
		// get throws NoSuchElementException when no JSESSIONID cookie is held.
		return s.cookies.getCookieStore().getCookies().stream().filter(c -> "JSESSIONID".equals(c.getName())).findFirst().get().getValue();
	}

	@Test
	void anonymousDeskRedirectsToLogin() throws Exception {
		HttpResponse<String> r = new TestServer.Session().get("/desk");
		assertEquals(302, r.statusCode());
		assertTrue(r.headers().firstValue("Location").get().endsWith("/login.html"));
	}

	@Test
	void deskBootCarriesRolesPermissionsAndIconsFromTheDatabase() throws Exception {
		HttpResponse<String> r = TestServer.Session.login().get("/desk");
		assertEquals(200, r.statusCode());
		String html = r.body();
		// The boot JSON is cut from just after "frappe.boot = " (14 characters) up to
		// ";\n</script>", so the page must keep exactly that layout.
		String boot = html.substring(html.indexOf("frappe.boot = ") + 14, html.indexOf(";\n</script>"));
		Map b = new Gson().fromJson(boot, Map.class);
		Map user = (Map) b.get("user");
		assertTrue(((java.util.List) user.get("roles")).contains("System Manager"));
		assertTrue(((java.util.List) user.get("can_read")).contains("ToDo"));
		assertTrue(((java.util.List) user.get("allow_modules")).contains("Accounts"));
		assertTrue(boot.contains("\"label\":\"To Do\""));
		assertEquals("Administrator", ((Map) ((Map) b.get("user_info")).get("Administrator")).get("fullname"));
		// These values are expected to come from the database, including the company default.
		assertEquals("Telbetra", ((Map) b.get("sysdefaults")).get("company"));
	}

	@Test
	void loggedInUnknownPathLandsOnDesk() throws Exception {
		// Any unknown path, for a logged-in user, is redirected to /desk.
		HttpResponse<String> r = TestServer.Session.login().get("/app/anything");
		assertEquals(302, r.statusCode());
		assertTrue(r.headers().firstValue("Location").get().endsWith("/desk"));
	}

	@Test
	void logoutEndsTheSessionAndWritesALog() throws Exception {
		TestServer.Session s = TestServer.Session.login();
		HttpResponse<String> r = s.post("logout");
		assertEquals("{}", r.body());
		assertEquals(302, s.get("/desk").statusCode());
		// A second request checks where the redirect goes, since the first only checked its
		// status.
		assertTrue(s.get("/desk").headers().firstValue("Location").get().endsWith("/login.html"));
		// Reads the file numbered one below ErpNext_Logs.logs_seqNo, taken as the most recent log.
		// Another request logging in between would shift it.
		File log = new File(com.telbetra.erpnext.ErpNext_Logs.logs_dir, (com.telbetra.erpnext.ErpNext_Logs.logs_seqNo - 1) + ".json");
		assertTrue(java.nio.file.Files.readString(log.toPath()).contains("\"action\":\"logout\""));
	}

	@Test
	void staticFileHasETagAndAnswers304() throws Exception {
		TestServer.Session s = new TestServer.Session();
		HttpResponse<String> r = s.get("/assets/css/desk.css");
		assertEquals(200, r.statusCode());
		assertTrue(r.headers().firstValue("Content-Type").get().startsWith("text/css"));
		assertTrue(r.headers().firstValue("Last-Modified").isPresent());
		String etag = r.headers().firstValue("ETag").get();
		assertTrue(r.body().contains("margin"));
		// The same URL is sent again with the ETag in If-None-Match, so the server must answer 304
		// without a body.
		r = s.send(HttpRequest.newBuilder(java.net.URI.create(TestServer.BASE + "/assets/css/desk.css")).header("If-None-Match", etag));
		assertEquals(304, r.statusCode());
	}

	@Test
	void concurrentIfModifiedSinceAnswers200Or304() throws Exception {
		// Even-numbered threads send a 2001 date and expect 200; odd-numbered threads send a 2049
		// date and expect 304. 16 threads send 100 requests each, so 1600 answers are checked.
		String[] since = { "Mon, 01 Jan 2001 00:00:00 GMT", "Fri, 01 Jan 2049 00:00:00 GMT" };
		java.util.List<Thread> threads = new java.util.ArrayList<>();
		java.util.concurrent.atomic.AtomicInteger wrong = new java.util.concurrent.atomic.AtomicInteger();
		for (int t = 0; t < 16; t++) {
			int i = t % 2;
			TestServer.Session s = new TestServer.Session();
			threads.add(new Thread(() -> {
				try {
					for (int n = 0; n < 100; n++) {
						int status = s.send(HttpRequest.newBuilder(java.net.URI.create(TestServer.BASE + "/assets/css/desk.css")).header("If-Modified-Since", since[i])).statusCode();
						// Wrong statuses and thrown exceptions both land in one shared counter, so
						// the final check reports any failure from any thread.
						if (status != (i == 0 ? 200 : 304)) wrong.incrementAndGet();
					}
				} catch (Exception e) {
					wrong.incrementAndGet();
				}
			}));
		}
		for (Thread t : threads) t.start();
		for (Thread t : threads) t.join();
		assertEquals(0, wrong.get());
	}
}
