/*
 * Writes JSON log records into a directory for each run, named after the process start time;
 * init_logs must run before add_log, which timestamps each map and writes it to a numbered file.
 */
package com.telbetra.erpnext;

import com.telbetra.core.Global_Vars;

public class ErpNext_Logs
{

public static java.util.Date up_since = new java.util.Date();
public static String logs_dir = null;
public static int logs_seqNo = 1;
public static void init_logs()
{
	logs_dir = "logs/" + new java.text.SimpleDateFormat("yyyyMMdd-HHmm").format(up_since);
	try
	{
		org.apache.commons.io.FileUtils.forceMkdir(new java.io.File(logs_dir));
	}
	catch(java.io.IOException e) { logs_dir = null; e.printStackTrace(); }
}
public static void add_log(java.util.Map m)
{
	try
	{
		int seqNo;

		// The number is taken before the write, so a failed write still uses up its number.
		seqNo = logs_seqNo++;
		// The caller's map is changed in place by adding a "ts" entry.
		m.put("ts", Global_Vars.sdf_timestamp.format(new java.util.Date()));
		org.apache.commons.io.FileUtils.writeStringToFile(new java.io.File(logs_dir + "/" +seqNo+ ".json"),
			Global_Vars.gson.toJson(m), "UTF-8");
	}
	catch(java.io.IOException e) { e.printStackTrace(); }
}

}
