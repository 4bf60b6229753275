/*
 * Copies settings from a Properties object into static fields of Global_Vars and ErpNext_Vars,
 * picks the SQL dialect objects, and fills the organization, page, report and servlet command
 * registries. doProperties wraps doProperties_throwExc and prints reflection exceptions instead of
 * passing them on, so a failure partway through leaves the earlier settings applied. Most keys are
 * optional, and an absent key keeps the field's current value; jdbc.url and prod.dir are the
 * exceptions and are always assigned. Pages, reports and commands are named by class in numbered
 * keys, and each class must expose a public static Instance field.
 */
package com.telbetra.erpnext;

import com.telbetra.core.Global_Vars;
import com.telbetra.erpnext.configurable.AgmErpDatasource_MSSQL;
import com.telbetra.erpnext.configurable.AgmErpDatasource_PostgreSQL;
import com.telbetra.erpnext.configurable.AgmSQL_MSSQL;
import com.telbetra.erpnext.configurable.AgmSQL_PostgreSQL;
import com.telbetra.erpnext.objects.AgmErpReport;
import com.telbetra.erpnext.objects.AgmErpReports;
import com.telbetra.erpnext.objects.AgmPage;
import com.telbetra.web.AgmCmd;
import com.telbetra.web_min.My_Vars;

import java.lang.reflect.Field;
import java.util.Properties;

// Applies backend settings read from a Properties source
public class ErpNextBackendCfg
{

/**
 * Only the five listed exception types are caught; an unknown dialect (AssertionError), a
 * non-numeric count (NumberFormatException) or an Instance of the wrong type (ClassCastException)
 * still reach the caller.
 */
public static void doProperties(Properties p)
{
	try
	{
		doProperties_throwExc(p);
	}
	catch (ClassNotFoundException s) { s.printStackTrace(); }
	catch (NoSuchFieldException s) { s.printStackTrace(); }
	catch (SecurityException s) { s.printStackTrace(); }
	catch (IllegalArgumentException s) { s.printStackTrace(); }
	catch (IllegalAccessException s) { s.printStackTrace(); }
}
public static void doProperties_throwExc(Properties p)
	throws ClassNotFoundException, NoSuchFieldException,
	SecurityException, IllegalArgumentException, IllegalAccessException
{
	String s;

	s = p.getProperty("filestore.sql");
	if(s != null) ErpNext_Vars.FILESTORE_SQL = s;

	s = p.getProperty("jdbc.dialect");
	// A missing jdbc.dialect falls back to MSSQL, and the match ignores case, so "postgresql"
	// selects the PostgreSQL branch.
	if(s == null) s = "MSSQL";
	if("MSSQL".equalsIgnoreCase(s))
	{
		// FSQL and FErpDatasource are always given objects for the same dialect, so both work
		// against one database type.
		FSQL.Instance.setSQL(AgmSQL_MSSQL.Instance);
		FErpDatasource.Instance.setSQL(AgmErpDatasource_MSSQL.Instance);
	}
	else if("PostgreSQL".equalsIgnoreCase(s))
	{
		FSQL.Instance.setSQL(AgmSQL_PostgreSQL.Instance);
		FErpDatasource.Instance.setSQL(AgmErpDatasource_PostgreSQL.Instance);
	}
	else throw new AssertionError("Unknown dialect=" + s);

	// Assigned even when the key is absent, so a missing jdbc.url leaves JDBC_URL null.
	s = p.getProperty("jdbc.url");
	Global_Vars.JDBC_URL = s;

	s = p.getProperty("jdbc.jar");
	if(s != null) Global_Vars.JDBC_JAR = s;

	s = p.getProperty("jdbc.uid");
	if(s != null) Global_Vars.JDBC_UID = s;

	s = p.getProperty("jdbc.pwd");
	if(s != null) Global_Vars.JDBC_PWD = s;

	s = p.getProperty("prod.dir");
	ErpNext_Vars.PROD_DIR = s;
	// BOOT_DIR is built by plain concatenation, so prod.dir needs its trailing separator:
	// "/opt/erp/" gives "/opt/erp/boot/".
	ErpNext_Vars.BOOT_DIR = s + "boot/";

	s = p.getProperty("boot.dir");
	// Read after prod.dir on purpose, so an explicit boot.dir replaces the derived default.
	if(s != null) ErpNext_Vars.BOOT_DIR = s;

	s = p.getProperty("assets.dir");
	if(s != null) ErpNext_Vars.ASSETS_DIR = s;

	s = p.getProperty("doctypes.dir");
	if(s != null) ErpNext_Vars.DOCTYPES_DIR = s;
	s = p.getProperty("doctypes.dir2");
	if(s != null) ErpNext_Vars.DOCTYPES_DIR2 = s;
	s = p.getProperty("reports.dir2");
	if(s != null) ErpNext_Vars.REPORTS_DIR2 = s;
	s = p.getProperty("demo.dir");
	if(s != null) ErpNext_Vars.DEMO_DIR = s;
	s = p.getProperty("check.docfield.parent");
	// A flag is true only for "TRUE" in any case; any other value that is present, such as "yes",
	// sets it to false.
	if(s != null) ErpNext_Vars.check_docfield_parent = s.equalsIgnoreCase("TRUE");
	s = p.getProperty("docs.dir");
	if(s != null) ErpNext_Vars.DOCS_DIR = s;
	s = p.getProperty("pages.dir");
	if(s != null) ErpNext_Vars.PAGES_DIR = s;
	s = p.getProperty("reports.dir");
	if(s != null) ErpNext_Vars.REPORTS_DIR = s;

	s = p.getProperty("fs.dir");
	if(s != null) Global_Vars.FS_DIR = s;

	//perf
	s = p.getProperty("filestore.sql.search.link");
	if(s != null) ErpNext_Vars.FILESTORE_SQL_SEARCH_LINK = s;
	s = p.getProperty("filestore.sql.tree");
	if(s != null) ErpNext_Vars.FILESTORE_SQL_TREE = s;

	//debug
	s = p.getProperty("debug.handle");
	if(s != null) ErpNext_Vars.debug_handle = s.equalsIgnoreCase("TRUE");
	s = p.getProperty("debug.doc.operation");
	if(s != null) ErpNext_Vars.debug_doc_operation = s.equalsIgnoreCase("TRUE");
	s = p.getProperty("debug.docgroup");
	if(s != null) ErpNext_Vars.debug_docgroup = s.equalsIgnoreCase("TRUE");
	s = p.getProperty("debug.docgroup.sql");
	if(s != null) ErpNext_Vars.debug_docgroup_sql = s.equalsIgnoreCase("TRUE");
	s = p.getProperty("debug.doctype");
	if(s != null) ErpNext_Vars.debug_doctype = s.equalsIgnoreCase("TRUE");
	s = p.getProperty("debug.doctype.sql");
	if(s != null) ErpNext_Vars.debug_doctype_sql = s.equalsIgnoreCase("TRUE");
	s = p.getProperty("debug.reportView.sql");
	if(s != null) ErpNext_Vars.debug_reportView_sql = s.equalsIgnoreCase("TRUE");
	s = p.getProperty("debug.tree.sql");
	if(s != null) ErpNext_Vars.debug_tree_sql = s.equalsIgnoreCase("TRUE");
	s = p.getProperty("debug.page");
	if(s != null) ErpNext_Vars.debug_page = s.equalsIgnoreCase("TRUE");

	//companies
	s = p.getProperty("organization.count");
	if(s != null)
	{
		int count, i;
		count = Integer.parseInt(s);
		// Keys are numbered 1 to count inclusive; a missing number is skipped, so
		// "organization.count=3" with only organization.1 and organization.3 loads two
		// organizations.
		for(i = 1; i <= count; i++)
		{
			s = p.getProperty("organization." + i);
			if(s != null)
			{
				ErpNext_Organization c;

				c = new ErpNext_Organization(s);
				// The organization is keyed by the value of organization.N, so a repeated name
				// replaces the earlier object but keeps that entry's original position in the map.
				ErpNext_Vars.companies.put(s, c);

				// Sub-keys use the index and not the name, for example organization.2.abbr.
				s = p.getProperty("organization." + i + ".company");
				if(s != null) c.company = s;

				s = p.getProperty("organization." + i + ".abbr");
				if(s != null) c.company_abbr = s;

				s = p.getProperty("organization." + i + ".currency");
				if(s != null) c.company_currency = s;

				s = p.getProperty("organization." + i + ".default.bank.account");
				if(s != null) c.company_default_bank_account = s;

				s = p.getProperty("organization." + i + ".cost.center");
				if(s != null) c.company_cost_center = s;

				s = p.getProperty("organization." + i + ".default.warehouse");
				if(s != null) c.default_warehouse = s;

				s = p.getProperty("organization." + i + ".fiscal.year");
				if(s != null) c.fiscal_year = s;
				s = p.getProperty("organization." + i + ".year.start.date");
				if(s != null) c.year_start_date = s;
				s = p.getProperty("organization." + i + ".year.end.date");
				if(s != null) c.year_end_date = s;
			}
		}
	}

	//pages
	s = p.getProperty("page.count");
	if(s != null)
	{
		int count, i;
		count = Integer.parseInt(s);
		for(i = 1; i <= count; i++)
		{
			s = p.getProperty("page." + i);
			if(s != null)
			{
				Class<?> pageClass;

				pageClass = Class.forName(s);
				// getField finds only public fields, so a class without a public Instance field
				// raises NoSuchFieldException.
				Field f = pageClass.getField("Instance");
				AgmPage pg = (AgmPage)f.get(null);
				// Pages are keyed by getName(), so a later page returning the same name replaces
				// an earlier one.
				ErpNext_Vars.pages.put(pg.getName(), pg);
			}
		}
	}

	//reports
	s = p.getProperty("report.count");
	if(s != null)
	{
		int i, count;

		count = Integer.parseInt(s);
		for(i = 1; i <= count; i++)
		{
			s = p.getProperty("report." + i);
			if(s != null)
			{
				Class<?> reportClass;

				reportClass = Class.forName(s);
				Field f = reportClass.getField("Instance");
				AgmErpReport report = (AgmErpReport)f.get(null);
				AgmErpReports.add(report);
			}
		}
	}

	//servlet commands
	s = p.getProperty("servlet.cmd.count");
	if(s != null)
	{
		int i, count;

		count = Integer.parseInt(s);
		for(i = 1; i <= count; i++)
		{
			s = p.getProperty("servlet.cmd." + i);
			if(s != null)
			{
				Class<?> cmdClass;

				cmdClass = Class.forName(s);
				Field f = cmdClass.getField("Instance");
				AgmCmd cmd = (AgmCmd)f.get(null);
				// Commands are appended in key order, with no check for duplicates.
				My_Vars.cmds.add(cmd);
			}
		}
	}
}
}
