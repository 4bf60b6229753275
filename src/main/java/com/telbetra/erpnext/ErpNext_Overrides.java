/*
 * Static lookup tables keyed by doctype name or by "Doctype.fieldname", filled by static
 * initializers that run in textual order when the class loads. ErpNext_Doctypes reads
 * docfield_length while building fields. The other maps hold search titles, search field lists,
 * and SQL column expressions for SQL Server and PostgreSQL.
 */
package com.telbetra.erpnext;

import java.util.LinkedHashMap;
import java.util.Map;

public class ErpNext_Overrides
{
	/* ----- GENERAL --------------------------------------------------------- */

	public static Map<String, String> doctype_title_for_search = new LinkedHashMap<String, String>();

	static
	{
		// Field used as the title when searching, per doctype
		doctype_title_for_search.put("Material Request", "name");
		doctype_title_for_search.put("Employee", "name");
		doctype_title_for_search.put("Customer", "name");
		doctype_title_for_search.put("Item", "name");
	}

	public static Map<String, String[]> doctype_search_fields = new LinkedHashMap<String, String[]>();
	
	static
	{
		doctype_search_fields.put("Currency", new String[] {"name", "name"});
		doctype_search_fields.put("Salutation", new String[] {"name", "name"});
		doctype_search_fields.put("Item Group", new String[] {"item_group_name", "parent_item_group"});
		doctype_search_fields.put("Item", new String[] {"name", "item_name", "description", "item_group", "customer_code"});
	}
	
	/**
	 * Key is the docfield's parent doctype and fieldname joined by a dot; a value of 0 clears the
	 * length instead of setting it.
	 */
	public static Map<String, Integer> docfield_length = new LinkedHashMap<String, Integer>();
	
	static
	{
		/* Field lengths that replace the length given in the docfield */
		docfield_length.put("Communication.content", 256);
		docfield_length.put("Country.time_zones", 1000);
		docfield_length.put("Customer.image", 512);
		
		docfield_length.put("Journal Entry.remark", 128);
		docfield_length.put("Journal Entry Account.against_account", 128);
		
		docfield_length.put("Item.item_name", 256);
	}
	
	/* ----- REPORT VIEWS ---------------------------------------------------- */
	
	public static Map<String, String> postgre_reportView_fields = new LinkedHashMap<String, String>();
	
	/**
	 * One map per SQL dialect with the same keys, each value a column expression with its alias.
	 */
	public static Map<String, String> mssql_reportView_fields = new LinkedHashMap<String, String>();
	static
	{
		// Numbers have to be auto-generated ...
		mssql_reportView_fields.put("Material Request.title", "'MREQ-'+right('000000'+convert(varchar(10),a.SR_KEY),6) title");
	}

	static
	{
		postgre_reportView_fields.put("Material Request.title", "'MREQ-' || to_char(a.\"SR_KEY\",'FM000000') title");
	}
	
	/**
	 * The same expressions as the report-view maps, but without the table alias.
	 */
	public static Map<String, String> postgre_doc_fields = new LinkedHashMap<String, String>();
	public static Map<String, String> mssql_doc_fields = new LinkedHashMap<String, String>();
	static
	{
		mssql_doc_fields.put("Material Request.title", "'MREQ-'+right('000000'+convert(varchar(10),SR_KEY),6) title");
	}
	static
	{
		postgre_doc_fields.put("Material Request.title", "'MREQ-' || to_char(\"SR_KEY\",'FM000000') title");
	}
}
