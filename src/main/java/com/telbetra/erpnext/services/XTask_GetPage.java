/*
 * Serves page definitions by name. A name registered in ErpNext_Vars.pages is delegated to its
 * AgmPage handler. Any other name is read from DIR/<name>/getpage.json and refused with
 * FileNotFoundException when its canonical path falls outside DIR.
 */
package com.telbetra.erpnext.services;

import com.telbetra.erpnext.ErpNext_Vars;
import com.telbetra.erpnext.objects.AgmPage;
import com.telbetra.web.AgmUserInfo;

import java.io.File;
import java.io.FileNotFoundException;
import java.io.IOException;

import javax.servlet.http.HttpServletRequest;

import org.apache.commons.io.FileUtils;

public class XTask_GetPage {

	private XTask_GetPage()
	{}

	public static final String DIR = ErpNext_Vars.PAGES_DIR;
	
	public String  doGet(AgmUserInfo userInfo, HttpServletRequest request) throws IOException
	{
		String name = request.getParameter("name");
		
		// Registered pages are served by their handler, others from their getpage.json file
		AgmPage ext = ErpNext_Vars.pages.get(name);
		if (ext != null)
		{
			return ext.doGet(userInfo, request);
		} else {
			File file = new File(DIR + name + "/getpage.json");
			if (!isInside(new File(DIR), file))
				throw new FileNotFoundException(name);
			return FileUtils.readFileToString(file, "UTF-8");
		}
	}
	
	/**
	 * Canonical paths resolve ".." and links before comparing; the appended separator keeps a
	 * sibling directory sharing DIR's prefix from passing.
	 */
	private static boolean isInside(File base, File file) throws IOException
	{
		String basePath = base.getCanonicalPath();
		String filePath = file.getCanonicalPath();
		String prefix = basePath.endsWith(File.separator) ? basePath : basePath + File.separator;
		return filePath.equals(basePath) || filePath.startsWith(prefix);
	}
	
	public static XTask_GetPage Instance = new XTask_GetPage();
	
}
