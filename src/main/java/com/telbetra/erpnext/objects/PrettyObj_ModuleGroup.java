/*
 * Ordered map for one group within a module: a label, an optional icon, and an items list created
 * on the first addItem, so a group with no items has no items key.
 */
package com.telbetra.erpnext.objects;

import java.util.ArrayList;
import java.util.LinkedHashMap;
import java.util.List;

public class PrettyObj_ModuleGroup extends LinkedHashMap<String, Object>
{
	public PrettyObj_ModuleGroup(String label)
	{
		this.put("label", label);            
	}
	
	/**
	 * Returns this so calls can be chained after construction.
	 */
	public PrettyObj_ModuleGroup setIcon(String icon)
	{
		this.put("icon", icon);
		return this;
	}

	public void addItem(PrettyObj_ModuleItem item)
	{
		List items = (List) this.get("items");
		if (items == null)
		{
			items = new ArrayList();
			this.put("items", items);
		}
		
		items.add(item);
	}
}
