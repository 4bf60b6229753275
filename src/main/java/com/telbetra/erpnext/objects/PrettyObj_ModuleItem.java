/*
 * Ordered map describing one module entry whose type is checked at construction against the four
 * ModuleItemTypeEnum names; optional attributes are added through chained setters, each putting
 * one key and returning this.
 */
package com.telbetra.erpnext.objects;

import java.util.LinkedHashMap;

public class PrettyObj_ModuleItem extends LinkedHashMap<String, Object>
{
	public PrettyObj_ModuleItem(String type, String name, String label)
	{
		// get enum, assert valid
		ModuleItemTypeEnum e = ModuleItemTypeEnum.find(type);
		// An unknown or differently cased type, such as Report, makes find return null, so the
		// constructor throws AssertionError; being an explicit throw, this runs whether or not
		// assertions are enabled.
		if (e == null)
			throw new AssertionError("Invalid type: " + type);
		
		// The original string is stored, not the enum, so the map holds the exact name that
		// matched.
		this.put("type", type);
		this.put("name", name);            
		this.put("label", label);   
	}
	
	public PrettyObj_ModuleItem setDescription(String description)
	{
		this.put("description", 	description);
		return this;
	}
	
	public PrettyObj_ModuleItem setLink(String link)
	{
		this.put("link", 			link);
		return this;
	}
	
	public PrettyObj_ModuleItem setIcon(String icon)
	{
		this.put("icon", 			icon);
		return this;
	}
	
	public PrettyObj_ModuleItem setRoute(String route)
	{
		this.put("route", 			route);
		return this;
	}
	
	public PrettyObj_ModuleItem setDocType(String doctype)
	{
		this.put("doctype", 			doctype);
		return this;
	}
	
	public PrettyObj_ModuleItem setDataDocType(String data_doctype)
	{
		this.put("data_doctype", 			data_doctype);
		return this;
	}

	/**
	 * Passing null still creates the key with a null value, whereas an attribute never set has no
	 * key.
	 */
	public PrettyObj_ModuleItem setHideCount(Boolean hideCount)
	{
		this.put("hide_count", 			hideCount);
		return this;
	}
	
	public PrettyObj_ModuleItem setIsQueryReport(Boolean isQueryReport)
	{
		this.put("is_query_report", 			isQueryReport);
		return this;
	}
	
	public PrettyObj_ModuleItem setYoutubeId(String youtubeId)
	{
		this.put("youtube_id", 			youtubeId);            							
		return this;
	}
}
