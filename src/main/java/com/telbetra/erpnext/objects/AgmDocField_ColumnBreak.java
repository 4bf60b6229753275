/*
 * A named layout column break with a display label and no datatype.
 */
package com.telbetra.erpnext.objects;

public class AgmDocField_ColumnBreak extends AgmDocBaseField  
{
	public String label;

	public AgmDocField_ColumnBreak(String name, String label)
	{
		super(name);
		
		this.label	= label;
	}

}
