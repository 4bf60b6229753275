/*
 * Holds the field name shared by regular, column-break and section-break fields.
 */
package com.telbetra.erpnext.objects;

public class AgmDocBaseField 
{
	protected String name;
	
	public AgmDocBaseField(String name)
	{
		this.name	= name;
	}
	
	public String getName()
	{
		return name;
	}
}
