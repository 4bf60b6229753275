/*
 * Handles the "uploadfile" command for GET and POST alike. It Base64-decodes the "filedata"
 * parameter and writes the bytes to disk under Global_Vars.FS_DIR. If a "doctype" parameter is
 * given, the file goes under doctypes/ and an Attachment comment row is saved in the user's
 * tabCommunication table. Otherwise, a "Home" folder writes the file under users/<erpName> and
 * inserts a File record through XTask_Insert, with an MD5 content hash. Both paths fill the
 * "message" entry of one response map, which Gson serializes as the JSON reply.
 */
package com.telbetra.erpnext.cmds;

import com.telbetra.core.Global_Vars;
import com.telbetra.db.DbHandle;
import com.telbetra.erpnext.ERP_Utils;
import com.telbetra.erpnext.Erp_Database;
import com.telbetra.erpnext.services.XTask_Insert;
import com.telbetra.erpnext.services.XTask_GetChildren;
import com.telbetra.web.AgmCmd;
import com.telbetra.web.AgmUserInfo;

import java.io.File;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.OutputStream;
import java.security.MessageDigest;
import java.security.NoSuchAlgorithmException;
import java.sql.SQLException;
import java.sql.Timestamp;
import java.util.Base64;
import java.util.Date;
import java.util.LinkedHashMap;
import java.util.Map;
import java.util.UUID;

import javax.servlet.ServletException;
import javax.servlet.http.HttpServletRequest;
import javax.servlet.http.HttpServletResponse;

import org.apache.commons.io.FileUtils;
import org.eclipse.jetty.util.StringUtil;

public class AgmCmd_UploadFile extends AgmCmd {
	
	/**
	 * One MD5 digest is shared by every request through the static Instance. MessageDigest keeps
	 * internal state, which is why addToFolder locks on it.
	 */
	MessageDigest md = null;
	
	private AgmCmd_UploadFile() {
		try {
			md = MessageDigest.getInstance("MD5");
		} catch (NoSuchAlgorithmException e) {
			e.printStackTrace();
		}
	}

	@Override
	public boolean doGet(AgmUserInfo login, String cmd, HttpServletRequest request, HttpServletResponse response) throws ServletException, IOException {
		return doGetOrPost(login, cmd, request, response);
	}

	@Override
	public boolean doPost(AgmUserInfo login, String cmd, HttpServletRequest request, HttpServletResponse response) throws ServletException, IOException {
		return doGetOrPost(login, cmd, request, response);
	}
	
	private boolean doGetOrPost(AgmUserInfo login, String cmd, HttpServletRequest request, HttpServletResponse response) throws ServletException, IOException {
		
		if ("uploadfile".equals(cmd)) {
			System.out.println("--- cmd => " + cmd);
			
			String doctypeName = request.getParameter("doctype");
			String folder = request.getParameter("folder");
			
			String file_url = request.getParameter("file_url");
			String filename = request.getParameter("filename");
			String filedata = request.getParameter("filedata");
			
			Map<String, Object> rsp = new LinkedHashMap<>();
			
			
			// If both "doctype" and "folder" are present, "doctype" wins and "folder" is ignored.
			if (doctypeName != null) {
				String docName = request.getParameter("docname");
				addToDocType(login, doctypeName, docName, filename, filedata, file_url, rsp);
			} else if (folder != null) {
				String is_private = request.getParameter("is_private");
				addToFolder(login, folder, is_private, filename, filedata, file_url, rsp);
			} else {
				throw new AssertionError("Unimplemented.");
			}
			
			String json = Global_Vars.gson.toJson(rsp);
			return sendResponseJson(response, json);
		}
		
		return false;
	}

	private void addToFolder(AgmUserInfo login, String folder, String is_private, String filename, String filedata, String file_url, Map<String, Object> rsp) throws IOException { 
		byte[] data = Base64.getDecoder().decode(filedata);
		
		byte[] hash;
		synchronized (md) {
			// digest() hashes the whole array and resets the digest, so each upload starts from a
			// fresh state while holding the lock.
			hash = md.digest(data);
		}
		// An MD5 hash is 16 bytes, so its Base64 form is always 24 characters. That text is stored
		// as content_hash.
		byte[] hash_base64 = Base64.getEncoder().encode(hash);
		
		String DIR = null;
		if (folder.equals("Home")) {
			DIR = Global_Vars.FS_DIR + "users/" + login.getErpName();
		} else {
			throw new AssertionError("Unimplemented : " + folder);
		}
		
		FileUtils.forceMkdir(new File(DIR));
		
		// The file path is the folder plus the client-supplied filename, passed through
		// XTask_GetChildren.resolveInside with DIR as the base. An existing file with the same
		// name is overwritten.
		try (OutputStream stream = new FileOutputStream(XTask_GetChildren.resolveInside(DIR, DIR + "/" + filename))) {
		    stream.write(data);
		}
		
		// The random UUID becomes the File record's name and is also returned in the response, so
		// the client can refer to the new record.
		String name = UUID.randomUUID().toString();
		
		Map map = new LinkedHashMap<>();
		map.put("owner", login.getErpName());
		map.put("folder", folder);
		map.put("file_url", file_url);
		map.put("is_private", is_private);
		map.put("file_name", filename);
		map.put("file_size", data.length);
		map.put("content_hash", new String(hash_base64));
		map.put("lft", 4);
		map.put("rht", 5);
		map.put("is_attachments_folder", 0);
		map.put("is_folder", 0);
		map.put("is_home_folder", 0);
		map.put("doctype", "File");
		
		map.put("name", name);
		
		try {
			// An SQLException is printed and rethrown as an IOException, so it leaves through this
			// method's IOException-only signature.
			XTask_Insert.Instance.doPost_throwException(login, map, false);
		} catch (SQLException e) {
			e.printStackTrace();
			throw new IOException(e);
		}
		
		Map message = new LinkedHashMap<>();
		// In the folder case "comment" is an empty map. In the doctype case it is the saved
		// Communication row.
		message.put("comment", new LinkedHashMap<>());
		message.put("file_name", filename);
		message.put("file_url", file_url);
		message.put("name", name);
		rsp.put("message", message);
	}

	private void addToDocType(AgmUserInfo login, String doctypeName, String docName, String filename, String filedata, String file_url, Map<String, Object> rsp) throws IOException { 
		byte[] data = Base64.getDecoder().decode(filedata);
		
		// Slashes would otherwise create nested directories. For example, docname "MR/0001"
		// becomes the single directory "MR-0001".
		String docNameDir = docName.replace("/", "-");
		
		String DIR = Global_Vars.FS_DIR + "doctypes/" + doctypeName + "/" + docNameDir;
		// The directory is checked with resolveInside against the doctypes/ base before it is
		// created, and forceMkdir also creates any missing parents.
		FileUtils.forceMkdir(XTask_GetChildren.resolveInside(Global_Vars.FS_DIR + "doctypes/", DIR));
		
		try (OutputStream stream = new FileOutputStream(XTask_GetChildren.resolveInside(DIR, DIR + "/" + filename))) {
		    stream.write(data);
		}
		
		// A missing or empty file_url is built from the same pieces as the disk path. For example,
		// doctype "Item", docname "A/B" and filename "x.png" give "/fs/doctypes/Item/A-B/x.png".
		if (file_url == null || file_url.length() == 0) {
			file_url = "/fs/doctypes/" + doctypeName + "/" + docNameDir + "/" + filename;
		}
		
		// One Date feeds both the formatted date and the timestamp, so communication_date,
		// creation and modified all describe the same moment.
		Date dNOW = new Date();
		String NOW_DATE = Global_Vars.sdf_date.format(dNOW);
		Timestamp NOW_TIME = new Timestamp(dNOW.getTime());

		String name = UUID.randomUUID().toString();
		
		// Attachment comment stored in the Communication table
		Map map = new LinkedHashMap<>();
		map.put("name", name);
		map.put("creation", NOW_TIME);
		map.put("modified", NOW_TIME);
		map.put("modified_by", login.getErpName());
		map.put("user", login.getErpName());
		map.put("sender", login.getErpName());
		map.put("sender_full_name", login.getFullName());
		map.put("timeline_doctype", null);
		map.put("seen", 0);
		map.put("owner", login.getErpName());
		map.put("email_account", null);

		map.put("cc", null);
		map.put("subject", "Added " + filename);
		map.put("reference_doctype", doctypeName);
		map.put("text_content", null);
		map.put("recipients", null);
		map.put("unread_notification_sent", 0);

		map.put("phone_no", null);
		// file_url and filename pass through sanitizeXmlString before they are placed inside the
		// HTML link stored as the comment content.
		map.put("content", "Added <a href=\"" 
				+ StringUtil.sanitizeXmlString(file_url) 
				+ "\" rel=\"nofollow\" target=\"_blank\">" + StringUtil.sanitizeXmlString(filename) 
				+ "</a> <i class=\"fa fa-lock text-warning\"></i>");
		map.put("comment_type", "Attachment");
		map.put("communication_type", "Comment");
		map.put("communication_medium", "");
		map.put("communication_date", NOW_DATE);

		map.put("link_doctype", null);
		map.put("link_name", null);
		map.put("reference_owner", login.getErpName());
		map.put("reference_name", docName);
		map.put("docstatus", 0);

		map.put("status", "Linked");
		map.put("delivery_status", "");
		map.put("in_reply_to", null);
		map.put("sent_or_received", "Sent");
		map.put("timeline_name", null);
		
		// The handle is released in the finally block, so it is returned whether the save succeeds
		// or throws.
		DbHandle dbh = Erp_Database.Instance.acquireDb(null);
		try {
			// The table name is double-quoted together with the user's schema, so each login
			// writes into its own schema's tabCommunication.
			ERP_Utils.saveJavaMap(dbh, 
					"\"" + login.getSchemaName() + "\".\"tabCommunication\"", 
					map);
			
			Map<String, Object> message = new LinkedHashMap<>();
			message.put("comment", map);
			message.put("file_name", filename);
			message.put("file_url", file_url);
			message.put("name", name);
			
			rsp.put("message", message);
		} catch (SQLException exc) {
			exc.printStackTrace();
			throw new IOException(exc);
		} finally {
			Erp_Database.Instance.releaseDb(dbh);
		}
	}

	public static AgmCmd_UploadFile Instance = new AgmCmd_UploadFile();
	
}
