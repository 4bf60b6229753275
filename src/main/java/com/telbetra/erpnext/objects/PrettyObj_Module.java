/*
 * Ordered map for one module page, with a label and a list of groups under data; getAsMap wraps
 * that list as message then data inside a caller-supplied map.
 */
package com.telbetra.erpnext.objects;

import java.util.ArrayList;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;

public class PrettyObj_Module extends LinkedHashMap<String, Object>
{
	public PrettyObj_Module(String label)
	{
		this.put("label", label);            

		List data = new ArrayList();
		this.put("data", data);
	}
	
	public void addGroup(PrettyObj_ModuleGroup group)
	{
		List data = (List) this.get("data");
		// Recreates the list if the data entry was removed or set to null after construction.
		if (data == null)
		{
			data = new ArrayList();
			this.put("data", data);
		}
		
		data.add(group);
	}
	
	/**
	 * Replaces any existing message entry in map.
	 */
	public void getAsMap(Map<String,Object> map)
	{
		Map<String, Object> message = new LinkedHashMap<String, Object>();
		
		// and the content
		List data = (List)this.get("data");
		// The same list object is stored, so groups added later also appear in the map built here.
		message.put("data", data);
		
		// link to map
		map.put("message", message);
	}
}
