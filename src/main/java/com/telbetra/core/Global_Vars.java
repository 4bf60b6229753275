/*
 * Keeps mutable process-wide state: default JDBC and path settings, the port, a shared
 * random-token generator, a Gson instance and date formatters. Every field is public static and
 * non-final, so any code can overwrite it; JDBC_URL, JDBC_UID and JDBC_PWD stay null until
 * something assigns them.
 */
package com.telbetra.core;

import com.google.gson.Gson;
import com.google.gson.GsonBuilder;

import java.text.SimpleDateFormat;

public class Global_Vars {
	
	//--- random numbers
	public static RandomString rs = new RandomString(280);
	
	//--- jdbc
	public static String JDBC_JAR
		= "C:/opt/Microsoft JDBC Driver 4.0 for SQL Server/sqljdbc_4.0/enu/sqljdbc4.jar";

	public static String JDBC_URL = null;
	public static String JDBC_UID = null;
	public static String JDBC_PWD = null;

	//--- globals
	public static int PORT = 10080;
	public static String LOGIN_INFO = "loginInfo";
	public static String FILESTORE_SQL = "C:/dev/eclipse-ws/ATOMUS-WEB-SRV/filestore-sql/";
	public static String FS_DIR = "D:\\eclipse-ws\\AGM-ERP-G\\fs\\";
	public static String STATIC_DIR = "D:\\eclipse-ws\\COM-AGM-Core\\filestore-target\\";
	
	//--- objects
	public static Gson gson;
	static {
		// serializeNulls makes the shared Gson write null fields as explicit nulls instead of
		// leaving them out.
		GsonBuilder gsonBuilder = new GsonBuilder();
		gson = gsonBuilder.serializeNulls().create();
	}
	
	/**
	 * SimpleDateFormat is not thread-safe, so these shared formatters need outside synchronization
	 * when several threads use them.
	 */
	public static SimpleDateFormat sdf_date = new SimpleDateFormat("yyyy-MM-dd");
	public static SimpleDateFormat sdf_timestamp = new SimpleDateFormat("yyyy-MM-dd HH:mm:ss.SSS");
	
	/**
	 * A Boolean rather than a boolean, so it has a third, unset state (null).
	 */
	public static Boolean Debugging_Do_Sleep = null;
	
}
