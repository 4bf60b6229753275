/*
 * A closed set of named field kinds that need special handling. The private constructor allows
 * only the constants below, so they can be compared by identity, and find looks one up by its id
 * string.
 */
package com.telbetra.erpnext.objects;

/*
 * Types of Doc-Field that need special handling
 */
public class AgmDocFieldType 
{
	private String id;
	
	private AgmDocFieldType(String id)
	{
		this.id	= id;
	}
	
	@Override
	public String toString()
	{
		return id;
	}
	
	public static final AgmDocFieldType parent_type = new AgmDocFieldType("parent_type");
	public static final AgmDocFieldType parent = new AgmDocFieldType("parent");
	public static final AgmDocFieldType parent_field = new AgmDocFieldType("parent_field");
	public static final AgmDocFieldType docstatus = new AgmDocFieldType("docstatus");
	public static final AgmDocFieldType name = new AgmDocFieldType("name");
	public static final AgmDocFieldType owner = new AgmDocFieldType("owner");
	public static final AgmDocFieldType owner_org = new AgmDocFieldType("owner_org");
	public static final AgmDocFieldType creation = new AgmDocFieldType("creation");
	public static final AgmDocFieldType created_by = new AgmDocFieldType("created_by");
	public static final AgmDocFieldType modified = new AgmDocFieldType("modified");
	public static final AgmDocFieldType modified_by = new AgmDocFieldType("modified_by");
	
	/**
	 * find searches only this array, so any new constant must also be listed here.
	 */
	static final AgmDocFieldType[] enums = 
			new AgmDocFieldType[]{parent_type, parent, parent_field, 
				docstatus, name, owner, owner_org, creation, created_by, modified, modified_by};
	
	/**
	 * The scan is linear and case-sensitive: find("owner") returns owner, while find("Owner"), an
	 * unknown id or null returns null.
	 */
	public static final AgmDocFieldType find(String id)
	{
		for (int i=0; i<enums.length; i++)
			if (enums[i].id.equals(id))
				return enums[i];
		return null;
	}
}
