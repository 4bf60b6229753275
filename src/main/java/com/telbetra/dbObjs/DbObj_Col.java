/*
 * Column model holding the metadata read by DbObj_Utils.getTableColumns. Numeric and flag fields
 * are boxed so a SQL NULL stays null.
 */
package com.telbetra.dbObjs;

public class DbObj_Col extends DbObj {
	public String type;
	public Integer max_length;
	public Integer precision;
	public Integer scale;
	public String collation_name;
	public Boolean is_nullable;
	public Boolean is_identity;

	/**
	 * The name-only constructor leaves every other field null.
	 */
	public DbObj_Col(String name) {
		super(name);
	}
	
	public DbObj_Col(
			String name, String type, Integer max_length,
			Integer precision, Integer scale, String collation_name,
			Boolean is_nullable, Boolean is_identity
	) {
		super(name);
		this.type = type;
		this.max_length = max_length;
		this.precision = precision;
		this.scale = scale;
		this.collation_name = collation_name;
		this.is_nullable = is_nullable;
		this.is_identity = is_identity;
	}

}
