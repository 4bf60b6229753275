/*
 * Holds an ordered, initially empty list of untyped values in a public field.
 */
package com.telbetra.erpnext.objects;

import java.util.ArrayList;
import java.util.List;

public class TTuple 
{
	public List<Object> elements  = new ArrayList<Object>();
	
}
