/*
 * Returns a doctype's definition JSON from DOCTYPES_DIR. It tries DIR/<doctype>/0wf.json first and
 * falls back to getdoctype.json in the same folder.
 */
package com.telbetra.erpnext.services;

import com.telbetra.erpnext.ErpNext_Vars;
import com.telbetra.web.AgmUserInfo;

import java.io.File;
import java.io.IOException;
import java.nio.charset.StandardCharsets;

import javax.servlet.ServletException;
import javax.servlet.http.HttpServletRequest;

import org.apache.commons.io.FileUtils;

public class XTask_GetDocType
{
	final String DIR = ErpNext_Vars.DOCTYPES_DIR;
	
	private XTask_GetDocType()
	{
	}
	
	public String doGet(AgmUserInfo login, HttpServletRequest request) throws ServletException, IOException
	{
		String doctype = request.getParameter("doctype");

		System.out.println("--- GetDocType: " + doctype);
		
		String json = null;
		try
		{
			// Any IOException here only triggers the fallback, including a missing file or a path
			// rejected by resolveInside. For doctype D, DIR + "D/0wf.json" is tried first, then
			// DIR + "D/getdoctype.json", and a failure on the second file propagates.
			json = FileUtils.readFileToString(resolveInside(DIR, DIR + doctype + "/0wf.json"), StandardCharsets.UTF_8);
		}
		catch (IOException e)
		{
			// fall back to getdoctype.json
		}
		if (json == null)
		{
			json = FileUtils.readFileToString(resolveInside(DIR, DIR + doctype + "/getdoctype.json"), StandardCharsets.UTF_8);
		}
		
		return json;
	}
	
	// Resolves a path and makes sure it stays inside the given base folder
	private static File resolveInside(String base, String path) throws IOException
	{
		// Canonical forms resolve "..", and the name-element prefix check then rejects any doctype
		// whose path leaves DIR.
		File baseDir = new File(base).getCanonicalFile();
		File file = new File(path).getCanonicalFile();
		if (!file.toPath().startsWith(baseDir.toPath()))
			throw new IOException("Path outside of base folder: " + path);
		return file;
	}
	

	public static XTask_GetDocType Instance = new XTask_GetDocType(); 
}
