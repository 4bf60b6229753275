/*
 * Generates SQL text for a TType: a create table statement, a select of all columns and a
 * parameterized insert, each listing columns in the order of ttype.elements with names in square
 * brackets. It also reports which element names are missing from an attribute map. The constructor
 * is private, so the shared object in the static Instance field is the way to call these methods.
 * Column types for the create statement come from getSQLType, which accepts only string and int.
 */
package com.telbetra.erpnext.objects;

import java.util.ArrayList;
import java.util.List;
import java.util.Map;

public class TType_Utils 
{
	/**
	 * Returns null rather than an empty list when every element name is in attrs or there are no
	 * elements; for elements id and name with attrs holding only id it returns a list with just
	 * name.
	 */
	public List<String> getOtherAttributes(TType ttype, Map<String, Object> attrs)
	{
		// return value
		List<String> ans = null;
		
		// collect the elements that have no entry in the map
		for (TElement element: ttype.elements)
		{
			// check if an attribute exists
			if (attrs.containsKey(element.name))
				continue;
			
			// create ans if needed
			if (ans == null)
				ans = new ArrayList<String>();
			
			// add to ans
			ans.add(element.name);
		}
		
		// return ans
		return ans;
	}
	
	// ##########################################
	// # private
	// ##########################################
	
	private TType_Utils()
	{
	}
	
	/**
	 * Any other dataType, null included, throws AssertionError and aborts the whole create
	 * statement; strings get a fixed width of 32.
	 */
	private String getSQLType(TElement element)
	{
		if ("string".equals(element.dataType))
			return "varchar(32)";
		
		if ("int".equals(element.dataType))
			return "int";
		
		throw new AssertionError("datatype: " + element.dataType);
	}

	
	// ##########################################
	// # create sql
	// ##########################################
	
	public String getCreateSQL(TType ttype)
	{
		String EOL = "\n";
		StringBuffer sb = new StringBuffer();
		
		sb.append("create table ");
		sb.append(ttype.name);
		sb.append("(" + EOL);
		
		// The flag puts a comma before every column but the first; elements id int and name string
		// on table t give create t( then [id] int and ,[name] varchar(32) on separate lines, then
		// ).
		boolean 	addComma = false;
		for (TElement element: ttype.elements)
		{
			if (addComma)
			{
				sb.append(",");
			}
			else
			{
				addComma = true;
			}
			
			sb.append("[" + element.name + "]");
			sb.append(" " + getSQLType(element));
			sb.append(EOL);
		}
		
		sb.append(")");
		
		return sb.toString();
	}
	
	// ##########################################
	// # select sql
	// ##########################################
	
	public String getSelectSQL(TType ttype)
	{
		StringBuffer sb = new StringBuffer();		
		sb.append("select ");

		boolean 	addComma = false;
		for (TElement element: ttype.elements)
		{
			if (addComma)
			{
				sb.append(",");
			}
			else
			{
				addComma = true;
			}
			
			sb.append("[" + element.name + "]");
		}
		
		// The table name is followed by a (nolock) table hint in SQL Server style.
		sb.append(" from " + ttype.name + " (nolock)");

		return sb.toString();
	}
	
	// ##########################################
	// # insert sql
	// ##########################################
	
	public String getInsertSQL(TType ttype)
	{
		StringBuffer sbColumns = new StringBuffer();		
		// Columns and placeholders are built in two buffers advanced together, so the nth question
		// mark matches the nth column and callers bind parameters in element order; elements id
		// and name on t give insert t([id],[name]) values(?,?).
		sbColumns.append("insert " + ttype.name + "(");

		StringBuffer sbValues = new StringBuffer();		
		sbValues.append(" values(");
		
		// list/columns
		boolean 	addComma = false;
		for (TElement element: ttype.elements)
		{
			if (addComma)
			{
				sbColumns.append(",");
				sbValues.append(",");
			}
			else
			{
				addComma = true;
			}
			
			sbColumns.append("[" + element.name + "]");
			sbValues.append("?");
		}
		
		sbColumns.append(")");
		sbValues.append(")");

		return sbColumns.toString() + sbValues.toString();
	}
	
	
	// ##########################################
	// # instance
	// ##########################################
	
	public static TType_Utils Instance = new TType_Utils();
}
