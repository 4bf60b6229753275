/*
 * Returns the raw UTF-8 text of getscript.json from the folder named by the report_name request
 * parameter under REPORTS_DIR.
 */
package com.telbetra.erpnext.services;

import com.telbetra.erpnext.ErpNext_Vars;
import com.google.gson.Gson;
import com.google.gson.GsonBuilder;

import java.io.File;
import java.io.IOException;

import javax.servlet.http.HttpServletRequest;

import org.apache.commons.io.FileUtils;

public class XTask_GetScript {
	
	private XTask_GetScript()
	{
		GsonBuilder gsonBuilder = new GsonBuilder();
		this.gson = gsonBuilder.setPrettyPrinting().create();
	}

	public String doPost(HttpServletRequest request, Gson gson) throws IOException 
	{
	    String report_name = request.getParameter("report_name");
	    // Any name containing ".." is refused before the file is read.
	    if(report_name != null && report_name.contains(".."))
	    	throw new IOException("Invalid report name");
	    
	    return FileUtils.readFileToString(new File(DIR + report_name + "/getscript.json"), "UTF-8");
	}

	Gson gson = null;

	public static final String DIR = ErpNext_Vars.REPORTS_DIR;

  public static XTask_GetScript Instance = new XTask_GetScript();
}
