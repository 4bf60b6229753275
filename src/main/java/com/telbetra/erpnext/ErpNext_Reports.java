/*
 * Reads reports.json from REPORTS_DIR2 once, when the class initializes, into a map exposed
 * through the single Instance; if the read fails the map stays null.
 */
package com.telbetra.erpnext;

import com.telbetra.core.Global_Vars;

import java.io.File;
import java.io.IOException;
import java.nio.charset.StandardCharsets;
import java.util.Map;

import org.apache.commons.io.FileUtils;

public class ErpNext_Reports
{
	public Map reports;
	
	private ErpNext_Reports()
	{
		String path = ErpNext_Vars.REPORTS_DIR2 + "reports.json";
		String json = null;
		try {
			json = FileUtils.readFileToString(new File(path), StandardCharsets.UTF_8);
			reports = (Map)Global_Vars.gson.fromJson(json, Object.class);
		} catch (IOException ex) {
			ex.printStackTrace();
		}
	}

	public static ErpNext_Reports Instance = new ErpNext_Reports();
}
