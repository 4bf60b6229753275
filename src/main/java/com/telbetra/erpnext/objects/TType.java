/*
 * Describes a named record type as a name plus an ordered list of element definitions, starting
 * empty and filled by callers directly.
 */
package com.telbetra.erpnext.objects;

import java.util.ArrayList;
import java.util.List;

public class TType 
{
	public String name;
	public List<TElement> elements  = new ArrayList<TElement>();
	
	public TType(String name)
	{
		this.name = name;
	}
}
