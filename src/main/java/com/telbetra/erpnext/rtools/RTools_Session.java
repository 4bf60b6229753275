/*
 * Keeps a cookie-based login to one server URL and saves records there as JSON. connect posts a
 * login command and keeps the response. save serializes a record with Global_Vars.gson and posts
 * it as a form save command, sending the login cookies, so connect must run first.
 */
package com.telbetra.erpnext.rtools;

import com.telbetra.core.Global_Vars;

import java.io.IOException;
import java.util.Map;

import org.jsoup.Connection;
import org.jsoup.Jsoup;

public class RTools_Session {
	private final String url;
	private Connection.Response res_login;
	private Connection.Response res_save;

	public RTools_Session(String url) {
		this.url = url;
	}

	public void connect(String usr, String pwd) throws IOException {
		// e.g. "https://erp.example/"
		res_login = Jsoup
				.connect(url)
				.data("cmd", "login", "usr", usr, "pwd", pwd)
				.method(Connection.Method.POST)
				.ignoreContentType(true)
				.execute();
		// only the cookie names, the values are session secrets
		System.out.println(res_login.cookies().keySet());
	}

	public void save(Map<String, Object> rec) throws IOException {
		String doc = Global_Vars.gson.toJson(rec);
		System.out.println(doc);
		res_save = Jsoup
				.connect(url)
				.data("cmd", "frappe.desk.form.save.savedocs", "doc", doc, "action", "Save")
				.cookies(res_login.cookies())
				.method(Connection.Method.POST)
				.ignoreContentType(true)
				.execute();
		// The body is printed, not parsed, so a save the server rejects in its reply raises
		// nothing here; an HTTP error status makes execute throw.
		String txt = res_save.body();
		System.out.println(txt);
	}
}
