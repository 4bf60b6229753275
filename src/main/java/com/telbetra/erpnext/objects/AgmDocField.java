/*
 * Metadata for one regular field: its label, logical and database datatypes, length, list and
 * filter flags, nullability, default expression, options and an optional special type. Every
 * setter returns this, so settings chain after a constructor call.
 */
package com.telbetra.erpnext.objects;

import java.util.ArrayList;
import java.util.List;

/*
 * Meta-data about ERPNext DocField 
 */
public class AgmDocField extends AgmDocBaseField
{
	/**
	 * Stays null for ordinary fields and is set only through setType.
	 */
	private AgmDocFieldType type;
	public String label;
	private String datatype;
	public String dbDatatype;
	public Integer length;
	/**
	 * Until the setters change them, flags start false and nullable starts true.
	 */
	public Boolean in_filter = Boolean.FALSE;
	public Boolean in_list_view = Boolean.FALSE;
	public Boolean in_standard_filter = Boolean.FALSE;
	public Boolean nullable = Boolean.TRUE;
	public Boolean search_index = Boolean.FALSE;
	public String defaultExpr;
	public List<String> options;
	
	public AgmDocField(String name, String label, String datatype, Integer length)
	{
		super(name);
		
		this.label	= label;
		this.datatype = datatype;
		this.length	= length;
	}
	
	/**
	 * The label falls back to the field name, so new AgmDocField("qty", "int", null) is labelled
	 * "qty".
	 */
	public AgmDocField(String name, String dataType, Integer length)
	{
		this(name, 
				name, 			// label
				dataType, length);
	}
	
	/**
	 * Defaults to the "string" datatype with no length.
	 */
	public AgmDocField(String name, String label)
	{
		this(name, label, 
				"string",		// datatype
				null);			// length
	}
	
	public String getDatatype()
	{
		return datatype;
	}
	
	public String getDbDatatype()
	{
		return dbDatatype;
	}
	
	public AgmDocField setDbDatatype(String dbDatatype)
	{
		this.dbDatatype	= dbDatatype;
		return this;
	}
	
	public AgmDocField setType(AgmDocFieldType type)
	{
		this.type	= type;
		return this;
	}
	
	public AgmDocFieldType getType()
	{
		return type;
	}
	
	public AgmDocField setNullable(Boolean nullable)
	{
		this.nullable	= nullable;
		return this;
	}
	
	public AgmDocField setSearchIndex(Boolean search_index)
	{
		this.search_index	= search_index;
		return this;
	}
	
	public AgmDocField setDefaultExpr(String defaultExpr)
	{
		this.defaultExpr	= defaultExpr;
		return this;
	}
	
	public AgmDocField setInFilter(Boolean in_filter)
	{
		this.in_filter	= in_filter;
		return this;
	}
	
	public AgmDocField setInListView(Boolean in_list_view)
	{
		this.in_list_view	= in_list_view;
		return this;
	}
	
	public AgmDocField setInStandardFilter(Boolean in_standard_filter)
	{
		this.in_standard_filter	= in_standard_filter;
		return this;
	}
	
	/**
	 * The list is created on the first call. It keeps insertion order and also keeps duplicates.
	 */
	public AgmDocField addOption(String option)
	{
		if (options == null)
			options = new ArrayList<String>();
		options.add(option);
		
		return this;
	}
	
}
