/*
 * Holds string constants shaped as dotted configuration keys for the port, directories, counts,
 * JDBC settings and file stores. Nothing here reads them, so callers decide how each key is looked
 * up.
 */
package com.telbetra.core;

public class Global_Consts {

	/**
	 * Each value is the key text itself. Renaming a constant leaves lookups intact, but changing
	 * its string changes the key every caller asks for.
	 */
	public static final String PORT = "port";
	public static final String STATIC_DIR = "static.dir";
	public static final String DIR_COUNT = "dir.count";
	public static final String SERVLET_COUNT = "servlet.count";
	public static final String SERVLET_CMD_COUNT = "servlet.cmd.count";
	public static final String PAGE_COUNT = "page.count";
	public static final String REPORT_COUNT = "report.count";
	public static final String ORGANIZATION_COUNT = "organization.count";

	// ----- jdbc
	public static final String jdbc_jar = "jdbc.jar";
	public static final String jdbc_url = "jdbc.url";
	public static final String jdbc_uid = "jdbc.uid";
	public static final String jdbc_pwd = "jdbc.pwd";
	public static final String jdbc_dialect = "jdbc.dialect";
	
	public static final String PROD_DIR = "prod.dir";
	public static final String BOOT_DIR = "boot.dir";
	
	/**
	 * The three filestore keys differ only in suffix. Global_Vars holds its own path defaults,
	 * which nothing here ties to these keys.
	 */
	public static final String filestore_static = "filestore.static";
	public static final String filestore_sql = "filestore.sql";
	public static final String filestore_adm = "filestore.adm";
	
}
