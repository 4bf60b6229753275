/*
 * Returns one ERP document as JSON, either as stored text or built from the database.
 * getJson_throwException serves single-type doctypes, Report, Page and Print Format from JSON
 * files. It sends every other doctype to getObject_throwException, which fills the caller's map
 * from a generated query, then from one query per relationship, and finally lets the doctype
 * finalize it. doGet serializes that map with Global_Vars.gson when no file text came back. On
 * PostgreSQL the generated SQL fills temp tables that a second query reads back; on MSSQL the
 * values are bound as parameters.
 */
package com.telbetra.erpnext.services;

import com.telbetra.core.Global_Vars;
import com.telbetra.db.DbDialectMSSQL;
import com.telbetra.db.DbDialectPostgreSQL;
import com.telbetra.db.DbHandle;
import com.telbetra.erpnext.ErpNext_Vars;
import com.telbetra.erpnext.Erp_Database;
import com.telbetra.erpnext.FErpDatasource;
import com.telbetra.erpnext.FSQL;
import com.telbetra.erpnext.GetDoc_Options;
import com.telbetra.erpnext.objects.AgmDocType;
import com.telbetra.erpnext.objects.AgmDocType_Relationship;
import com.telbetra.erpnext.utils.Erp_Doc_Utils;
import com.telbetra.web.AgmUserInfo;

import java.io.File;
import java.io.IOException;
import java.nio.charset.StandardCharsets;
import java.sql.PreparedStatement;
import java.sql.SQLException;
import java.util.LinkedHashMap;
import java.util.Map;

import javax.servlet.http.HttpServletRequest;

import org.apache.commons.io.FileUtils;

public class XTask_GetDoc
{
	static public final String DIR = ErpNext_Vars.DOCTYPES_DIR;
	/**
	 * Shared options object, used whenever a caller passes null options.
	 */
	public static final GetDoc_Options default_options = new GetDoc_Options();
	
	private XTask_GetDoc()
	{
	}
	
	public String doGet(AgmUserInfo userInfo, HttpServletRequest request) throws IOException
	{
		String json = null;
		String doctypeName = request.getParameter("doctype");
		String name = request.getParameter("name");

		// For User "Administrator", a configured debug file replaces the normal lookup and its
		// text is returned unchanged.
		if ( "User".equals(doctypeName) && "Administrator".equals(name) ) {
			if ( ErpNext_Vars.debug_doc_User__Administrator != null ) {
				json = FileUtils.readFileToString(new File(ErpNext_Vars.debug_doc_User__Administrator), StandardCharsets.UTF_8);
				return json;
			}
		}

		
		
		
		try
		{
			Map doc = new LinkedHashMap();
			// On the database path this returns null after filling doc, which is then serialized.
			// An SQLException is printed and leaves json null.
			json = this.getJson_throwException(
				userInfo, 
				doctypeName, 
				name, 
				null,
				doc);
			if ( json == null ) {
				json = Global_Vars.gson.toJson(doc);
			}
		}
		catch (SQLException e)
		{
			e.printStackTrace();
		}
		return json;
	}
	
	public String getJson_throwException(
			AgmUserInfo login, 
			String doctypeName, 
			String name, 
			GetDoc_Options options, 
			Map mapJson) throws IOException, SQLException 
	{
		System.out.println("--- GetDoc of " + doctypeName + " with name=" + name);
		
		// Get the DocType
		AgmDocType doctype = ErpNext_Vars.getDocType(doctypeName, null);

		// An unknown doctype raises AssertionError, which doGet does not catch.
		if ( doctype == null ) {
			throw new AssertionError("Unknown DocType=" + doctypeName);
		}
		doctype.resolveRelationship();
		boolean from_fs = false;
		
		String filepath = null;
		String basedir = ErpNext_Vars.DOCS_DIR;
		// Example paths: Report R reads REPORTS_DIR + "R/getdoc.json", checked against
		// REPORTS_DIR. Any other file-backed doctype D with name N reads DOCS_DIR + "D/N/0.json",
		// checked against DOCS_DIR.
		if ( doctype.is_single_type ) {
			from_fs = true;
		} else if ( "Report".equals(doctypeName)) {
			from_fs = true;
			basedir = ErpNext_Vars.REPORTS_DIR;
			filepath = ErpNext_Vars.REPORTS_DIR;
			filepath += name;
			filepath += "/getdoc.json";
		} else if ( "Page".equals(doctypeName) ) {
			from_fs = true;
		} else if ( "Print Format".equals(doctypeName) ) {
			from_fs = true;
		}
		

	
		if ( from_fs ) {
			if ( filepath == null ) {
				filepath = ErpNext_Vars.DOCS_DIR;
				filepath += doctypeName;
				filepath += "/" + name;
				filepath += "/0.json";
			}

			return FileUtils.readFileToString(resolveInside(basedir, filepath), "UTF-8");
		}
		
		// The handle is released even when the query fails.
		DbHandle handle = Erp_Database.Instance.acquireDb(null);
		try
		{
			getObject_throwException(login, handle, doctypeName, doctype, name, options, mapJson);
		}
		finally
		{
			Erp_Database.Instance.releaseDb(handle);
		}
		
		return null;
	}
	
	public void getObject_throwException(
			AgmUserInfo login, 
			DbHandle handle, 
			String doctypeName, 
			AgmDocType doctype, // could be null
			String docname, 
			GetDoc_Options options, 
			Map mapJson) throws IOException, SQLException 
	{
		// Falling back to the shared default_options means callers can pass null.
		if (options == null)
			options = default_options;
		System.out.println("--- GetObject of " + doctypeName + " with name=" + docname);
		
				
		// Get the DocType
		if ( doctype == null ) {
			doctype = ErpNext_Vars.getDocType(doctypeName, null);
		}
					
		// PostgreSQL templates carry ${user_name} and ${name} placeholders, which are replaced
		// with escaped E'...' literals; for other dialects the text is left as generated.
		String sql = FErpDatasource.Instance.getDoc(login, doctype, options);
		if ( FSQL.Instance.getDialect() == DbDialectPostgreSQL.Instance ) {
			sql = sql.replace("${user_name}", "E'" + quoteSql(login.getErpName()) + "'");
			sql = sql.replace("${name}", "E'" + quoteSql(docname) + "'");	
		}
		
		
		if (ErpNext_Vars.debug_docgroup_sql)
		{
			System.out.println("----- DocType.GetDoc SQL ------");
			System.out.println(sql);
			System.out.println("----- DocType.GetDoc SQL | End ------");
		}

		PreparedStatement stmt = handle.getConnection().prepareStatement(sql);
		
		// On MSSQL the user name and document name are bound as parameters 1 and 2, and the
		// statement goes straight to Erp_Doc_Utils. On any other dialect the generated script is
		// run to fill temp tables, which are then registered with the handle and read by one
		// multi-statement select. The option flags decide both which tables are registered and
		// which selects are appended, so the two stay in step: doc_main, doc_tags, then comments,
		// permissions and assignments.
		if ( FSQL.Instance.getDialect() == DbDialectMSSQL.Instance ) {
			
			stmt.setObject(1, login.getErpName());
			stmt.setObject(2, docname);
			
		} else {
	
			stmt.execute();

			stmt.close();
					
			handle.addTempTable("doc_main");
			handle.addTempTable("doc_tags");
			if (options.get_docinfo_communications) handle.addTempTable("doc_comments");
			if (options.get_docinfo_permissions) handle.addTempTable("doc_perms");
			if (options.get_docinfo_assignments) handle.addTempTable("doc_assign");
			
			
			sql  = "select * from doc_main;";
			sql += "select * from doc_tags;";
			if (options.get_docinfo_communications) sql += "select * from doc_comments;";
			if (options.get_docinfo_permissions) sql += "select * from doc_perms;";
			if (options.get_docinfo_assignments) sql += "select * from doc_assign;";
			
			stmt = handle.getConnection().prepareStatement(sql);
		}
					
		int row_count = Erp_Doc_Utils.Instance.get(doctype, stmt, options, mapJson);
		// Relationships are loaded only when the main query produced at least one row.
		if ( row_count > 0 ) {
			// Get Relationships
			for (Map.Entry<String, AgmDocType_Relationship> entry : doctype.relationships.entrySet())
			{
				// Each relationship starts from a cleared temp-table list before doc_rel is
				// registered for it.
				handle.clearTempTables();
				
				AgmDocType_Relationship relationship = entry.getValue();
				// The resolved doctype is stored on the relationship and reused by later calls. A
				// relationship with neither a doctype nor a doctype name, or one whose name does
				// not resolve, raises AssertionError; the first case prints the relationship's
				// fields beforehand.
				if ( relationship.docType == null ) {
					if ( relationship.doctypeName == null ) {
						System.out.println("--- fieldName: "  + relationship.fieldname);
						System.out.println("--- name: "  + relationship.name);
						System.out.println("--- doctypeName: "  + relationship.doctypeName);
						throw new AssertionError();
					}

					relationship.docType = ErpNext_Vars.getDocType(relationship.doctypeName, relationship.docgroupName);
					if ( relationship.docType == null ) {
						throw new AssertionError();
					}
				}
				
				sql = FErpDatasource.Instance.getDocRel(login, doctype, 
					relationship.docType, 
					relationship.remoteFieldName_1, 
					relationship.fieldname);
			
				if ( FSQL.Instance.getDialect() == DbDialectPostgreSQL.Instance ) {
					sql = sql.replace("${name}", "E'" + quoteSql(docname) + "'");
				}
				
				if (ErpNext_Vars.debug_docgroup_sql)
				{
					System.out.println("----- DocType.GetDoc_Relationship SQL ------");
					System.out.println(sql);
					System.out.println("----- DocType.GetDoc_Relationship SQL | End ------");
				}
						
				stmt = handle.getConnection().prepareStatement(sql);
				
			
				// Uses the same dialect split as the main query: on MSSQL the document name is the
				// only bound parameter, and otherwise doc_rel is the only temp table.
				if ( FSQL.Instance.getDialect() == DbDialectMSSQL.Instance ) {					
					stmt.setObject(1, docname);			
				} else {	
					stmt.execute();
					stmt.close();
					
					handle.addTempTable("doc_rel");
					sql = "select * from doc_rel;";
					stmt = handle.getConnection().prepareStatement(sql);
				}
				
				String __onload_key = null;
				Erp_Doc_Utils.Instance.get_relationships(relationship, stmt, mapJson, __onload_key);
			}
			

			// Runs only after every relationship has been loaded into mapJson.
			doctype.getObjectFromDb_Finalize(handle, docname, mapJson);
		}
	}

	// Escapes backslashes, single quotes and '$' for use inside a quoted E'...' SQL string literal within the $$ body
	private static String quoteSql(String value)
	{
		// Example: O'Neil becomes O''Neil, a\b becomes a\\b, and $$ becomes \x24\x24. A null value
		// stays null.
		return value == null ? null : value.replace("\\", "\\\\").replace("'", "''").replace("$", "\\x24");
	}

	// Resolves a path and makes sure it stays inside the given base folder
	private static File resolveInside(String base, String path) throws IOException
	{
		// Canonical paths are compared by whole name elements, so a name containing ".." that
		// climbs out of base is rejected with IOException.
		File baseDir = new File(base).getCanonicalFile();
		File file = new File(path).getCanonicalFile();
		if (!file.toPath().startsWith(baseDir.toPath()))
			throw new IOException("Path outside of base folder: " + path);
		return file;
	}

	/**
	 * Eager singleton created when the class is initialized.
	 */
	public static XTask_GetDoc Instance = new XTask_GetDoc(); 
}
