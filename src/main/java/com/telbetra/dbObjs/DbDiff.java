/*
 * A diff node whose childs map holds one node per child name, kept in insertion order.
 */
package com.telbetra.dbObjs;

import java.util.LinkedHashMap;
import java.util.Map;

public class DbDiff extends DbDiffNode {

	public Map<String, DbDiffNode> childs = new LinkedHashMap<>();

	public DbDiff(String key) {
		super(key);
	}

}
