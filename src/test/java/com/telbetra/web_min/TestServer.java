/*
 * Starts the application server inside the test JVM and gives tests a small HTTP client for it.
 * start runs My_Main.main on a daemon thread with telbetra.properties and polls port 10080 until a
 * connection succeeds. The synchronized started flag then makes later calls from other test
 * classes return at once. Each Session holds its own cookie jar, so separate instances act as
 * separate browsers. post and getCmd put the cmd field first, followed by the caller's key-value
 * pairs.
 */
package com.telbetra.web_min;

import java.io.IOException;
import java.net.CookieManager;
import java.net.Socket;
import java.net.URI;
import java.net.URLEncoder;
import java.net.http.HttpClient;
import java.net.http.HttpRequest;
import java.net.http.HttpResponse;
import java.nio.charset.StandardCharsets;
import java.util.Map;

import com.google.gson.Gson;

/** Starts the server once per test run through its start class on the shipped settings; a session talks to it over HTTP. */
public class TestServer {

	/**
	 * Must name the same host and port that start polls.
	 */
	public static final String BASE = "http://127.0.0.1:10080";
	private static boolean started = false;

	public static synchronized void start() throws Exception {
		if (started) return;
		// Any exception from main is only printed, so a failed start shows up as the timeout
		// below.
		Thread t = new Thread(() -> {
			try {
				My_Main.main(new String[] { "telbetra.properties" });
			} catch (Exception e) {
				e.printStackTrace();
			}
		});
		// As a daemon, the server thread does not keep the JVM alive after the tests end.
		t.setDaemon(true);
		t.start();
		// 300 attempts 100 ms apart give the server about 30 seconds to open the port.
		for (int i = 0; i < 300; i++) {
			try (Socket s = new Socket("127.0.0.1", 10080)) {
				started = true;
				return;
			} catch (IOException e) {
				Thread.sleep(100);
			}
		}
		throw new IllegalStateException("server did not start");
	}

	/** the JSON answer of a 200 response */
	public static Map json(HttpResponse<String> r) {
		// Any status other than 200 becomes an AssertionError holding the status and body, so it
		// fails the test that called it.
		if (r.statusCode() != 200) throw new AssertionError(r.statusCode() + ": " + r.body());
		return new Gson().fromJson(r.body(), Map.class);
	}

	/** a browser: cookies kept, redirects not followed */
	public static class Session {
		public final CookieManager cookies = new CookieManager();
		/**
		 * No redirect policy is set, so HttpClient keeps its default of not following redirects,
		 * which lets tests see 302s and their Location.
		 */
		public final HttpClient client = HttpClient.newBuilder().version(HttpClient.Version.HTTP_1_1).cookieHandler(cookies).build();

		public static Session login() throws Exception {
			Session s = new Session();
			HttpResponse<String> r = s.post("login", "usr", "Administrator", "pwd", "admin");
			if (r.statusCode() != 200) throw new IllegalStateException(r.body());
			return s;
		}

		/**
		 * Takes alternating keys and values; an odd count throws ArrayIndexOutOfBoundsException.
		 * Only values are URL-encoded as UTF-8, so "Cash $$ Buyers" becomes Cash+%24%24+Buyers.
		 */
		public static String form(String... kv) {
			StringBuilder sb = new StringBuilder();
			for (int i = 0; i < kv.length; i += 2) {
				if (sb.length() > 0) sb.append('&');
				sb.append(kv[i]).append('=').append(URLEncoder.encode(kv[i + 1], StandardCharsets.UTF_8));
			}
			return sb.toString();
		}

		public HttpResponse<String> send(HttpRequest.Builder b) throws Exception {
			return client.send(b.build(), HttpResponse.BodyHandlers.ofString());
		}

		public HttpResponse<String> get(String pathAndQuery) throws Exception {
			return send(HttpRequest.newBuilder(URI.create(BASE + pathAndQuery)));
		}

		/** POST / with cmd and the other form fields */
		public HttpResponse<String> post(String cmd, String... kv) throws Exception {
			String[] all = new String[kv.length + 2];
			all[0] = "cmd";
			all[1] = cmd;
			System.arraycopy(kv, 0, all, 2, kv.length);
			// The form is always posted to the root path with a form-encoded content type.
			return send(HttpRequest.newBuilder(URI.create(BASE + "/"))
				.header("Content-Type", "application/x-www-form-urlencoded")
				.POST(HttpRequest.BodyPublishers.ofString(form(all))));
		}

		/** GET / with cmd and the other query fields */
		public HttpResponse<String> getCmd(String cmd, String... kv) throws Exception {
			String[] all = new String[kv.length + 2];
			all[0] = "cmd";
			all[1] = cmd;
			System.arraycopy(kv, 0, all, 2, kv.length);
			// Sends the same encoded pairs as the query string of a GET to the root path.
			return get("/?" + form(all));
		}
	}
}
