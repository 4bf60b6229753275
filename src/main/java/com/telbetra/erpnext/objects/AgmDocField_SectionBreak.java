/*
 * A named layout section break that carries only a display label.
 */
package com.telbetra.erpnext.objects;

public class AgmDocField_SectionBreak extends AgmDocBaseField  
{
	public String label;

	public AgmDocField_SectionBreak(String name, String label)
	{
		super(name);
		
		this.label	= label;
	}
}
