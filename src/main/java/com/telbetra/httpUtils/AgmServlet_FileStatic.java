/*
 * Serves static files listed in STATIC_DIR/index.json from STATIC_DIR/Objects, answering
 * conditional GETs with 304. The single Instance reads the manifest once into files, keyed by
 * request path. doGet takes the extension from the URL, strips an /assets prefix and looks the
 * path up, returning false when the path is unlisted or absent on disk. Otherwise it checks
 * If-None-Match against the entry's guid, then If-Modified-Since against lastSync, and only then
 * sends headers and file bytes.
 */
package com.telbetra.httpUtils;

import com.telbetra.core.Global_Vars;
import com.telbetra.web.AgmServlet;
import com.telbetra.web.AgmUserInfo;
import com.telbetra.web.ContentType;
import com.telbetra.web.ContentTypes;
import com.telbetra.web.Web_Utils;
import com.google.gson.Gson;
import com.google.gson.GsonBuilder;
import com.google.gson.reflect.TypeToken;

import java.io.File;
import java.io.FileInputStream;
import java.io.IOException;
import java.io.InputStream;
import java.lang.reflect.Type;
import java.net.URL;
import java.nio.charset.StandardCharsets;
import java.text.SimpleDateFormat;
import java.util.Date;
import java.util.Map;

import javax.servlet.ServletException;
import javax.servlet.http.HttpServletRequest;
import javax.servlet.http.HttpServletResponse;

import org.apache.commons.io.FileUtils;
import org.apache.commons.io.IOUtils;

public class AgmServlet_FileStatic extends AgmServlet {

	/**
	 * SimpleDateFormat is not thread-safe, so each request parses with a clone of this shared
	 * instance.
	 */
	public final static SimpleDateFormat lastModifiedFormat = new SimpleDateFormat(
				"EEE, dd MMM yyyy HH:mm:ss zzz");

	public final static String ETAG = "ETag";

	public final static String LAST_MODIFIED = "Last-Modified";

	public final static String IF_MODIFIED_SINCE = "If-Modified-Since";

	public final static String IF_NONE_MATCH = "If-None-Match";

	/**
	 * Keys are request paths without the /assets prefix; the map is filled in the constructor.
	 */
	public Map<String, FileEntity> files;

	private AgmServlet_FileStatic() {
		GsonBuilder gsonBuilder = new GsonBuilder();

		Gson gson = gsonBuilder.setPrettyPrinting().create(); // use Gson

		try {
			// If the manifest cannot be read, the error is printed and files stays null.
			String json = FileUtils.readFileToString(new File(Global_Vars.STATIC_DIR + "index.json"),
					StandardCharsets.UTF_8);

			Type type = new TypeToken<Map<String, FileEntity>>() {
			}.getType();

			files = gson.fromJson(json, type);

		} catch (IOException e) {
			e.printStackTrace();
		}

		for (FileEntity fileEntity : files.values()) {
			// dLastSync is transient, so Gson leaves it unset and it is derived here from the
			// millisecond lastSync.
			fileEntity.dLastSync = new Date(fileEntity.lastSync);
		}
	}

	@Override
	public boolean doGet(AgmUserInfo userInfo, HttpServletRequest request, HttpServletResponse response)
			throws ServletException, IOException {
		// http://localhost:8080/storbox/pages/index.html
		URL url = new URL(request.getRequestURL().toString());

		// The extension keeps its dot: "/pages/index.html" gives ".html", and a path with no dot
		// gives null.
		int pos = url.getPath().lastIndexOf(".");
		String ext = null;
		if (pos >= 0) {
			ext = url.getPath().substring(pos);
		}

		return doGet(userInfo, request, response, url, ext);
	}

	public boolean doGet(AgmUserInfo userInfo, HttpServletRequest request, HttpServletResponse response, URL url,
			String ext) throws ServletException, IOException {

		final String ASSETS = "/assets";
		String path = url.getPath();
		String path_test = null;
		// Both "/assets/app.js" and "/app.js" look up the key "/app.js".
		if (path.startsWith(ASSETS)) {
			path_test = path.substring(ASSETS.length());
		} else {
			path_test = path;
		}

		File file_exists = null;
		String path_exists = null;
		FileEntity fileEntity = null;
		FileEntity candidate = files.get(path_test);
		if (candidate != null) { // found
			String filename = Global_Vars.STATIC_DIR + "Objects/" + path_test;
			File file_ = new File(filename);
			if (file_.exists() && file_.isFile()) {
				file_exists = file_;
				path_exists = filename;
				fileEntity = candidate;
			}
		}

		// False means nothing was written, leaving the request to the caller.
		if (path_exists == null) {
			return false;
		}

		/* do status */
		String ifNoneMatch = request.getHeader(IF_NONE_MATCH);
		// An exact ETag match wins before any date check.
		if (fileEntity.guid.equals(ifNoneMatch)) {
			response.setStatus(HttpServletResponse.SC_NOT_MODIFIED);
			return true;
		}

		long resourceLastModified = Web_Utils.normLastModified(fileEntity.lastSync);

		String ifModifiedSince = request.getHeader(IF_MODIFIED_SINCE);
		if ((ifModifiedSince != null) && ifModifiedSince.length() > 0) {

			try {

				Date dIfModifiedSince = ((SimpleDateFormat) lastModifiedFormat.clone()).parse(ifModifiedSince);
				long requestLastModified = Web_Utils.normLastModified(dIfModifiedSince.getTime());

				// Both times go through the same normalisation, so a client copy dated at or after
				// lastSync gets 304.
				if (resourceLastModified <= requestLastModified) {
					response.setStatus(HttpServletResponse.SC_NOT_MODIFIED);
					return true;
				}
			} catch (Exception e) {
				// unparsable header: serve the full file
			}

		}

		// Headers are set before copying because writing the body may commit the response.
		response.setDateHeader(LAST_MODIFIED, resourceLastModified);

		response.addHeader(ETAG, fileEntity.guid);

		ContentType contentType = ContentTypes.Instance.get(ext);
		if (contentType != null) {

			response.setContentType(contentType.contentType);
			if (contentType.encoding != null) {
				response.setCharacterEncoding(contentType.encoding);
			}
		}

		try (InputStream in = new FileInputStream(file_exists)) {
			IOUtils.copy(in, response.getOutputStream());
		}

		response.setStatus(HttpServletResponse.SC_OK);
		return true;
	}

	@Override
	public boolean doPost(AgmUserInfo userInfo, HttpServletRequest request,
			HttpServletResponse response) throws ServletException, IOException {
		return false;
	}

	/**
	 * Built at class initialisation, so index.json is read once and later edits are not seen by
	 * this instance.
	 */
	public static AgmServlet_FileStatic Instance = new AgmServlet_FileStatic();

}
