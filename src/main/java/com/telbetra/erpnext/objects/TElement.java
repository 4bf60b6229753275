/*
 * Plain holder of a name and a dataType string.
 */
package com.telbetra.erpnext.objects;

public class TElement
{
	public String name;
	public String dataType;
}
