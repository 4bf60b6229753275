/*
 * Hand-written enumeration of four module item kinds: the private constructor means only the
 * static constants exist, and find maps a name back to one of them.
 */
package com.telbetra.erpnext.objects;

public class ModuleItemTypeEnum
{
	private String name;
	private ModuleItemTypeEnum(String name)
	{
		this.name = name;
	}
	
	public String toString()
	{
		return this.name;
	}
	
	public final static ModuleItemTypeEnum doctype  	= new ModuleItemTypeEnum("doctype");
	public final static ModuleItemTypeEnum help  		= new ModuleItemTypeEnum("help");
	public final static ModuleItemTypeEnum page  		= new ModuleItemTypeEnum("page");
	/**
	 * The lookup array below is initialized after these constants in textual order, so it holds
	 * non-null references.
	 */
	public final static ModuleItemTypeEnum report  		= new ModuleItemTypeEnum("report");

	// find method
	final static ModuleItemTypeEnum[] enums   = {
		 doctype
		,help
		,page
		,report
	};
	
	/**
	 * Linear, case-sensitive search by name; on no match it prints the name and returns null
	 * instead of throwing, so callers must check the result.
	 */
	public static final ModuleItemTypeEnum find(String name)
	{
		for (int i=0; i < enums.length; ++i)
		{
			if (enums[i].name.equals(name))
				return enums[i];
		}
		
		System.out.println("*** name is " + name);
		return null;
	}	
}
