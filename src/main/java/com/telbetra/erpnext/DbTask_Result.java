/*
 * Holds the output of a write: "__" pass-through values, the prior name and the generated name.
 */
package com.telbetra.erpnext;

import java.util.LinkedHashMap;
import java.util.Map;

public class DbTask_Result {
	public Map<String, Object> map = new LinkedHashMap<String, Object>();
	public String old_name;
	public String new_name;

}
