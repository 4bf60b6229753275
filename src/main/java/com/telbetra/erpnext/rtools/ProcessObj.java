/*
 * Drops rows whose ROW_TYPE is "#", and strips ROW_TYPE from every row it keeps.
 */
package com.telbetra.erpnext.rtools;

import com.telbetra.core.Obj;

public class ProcessObj {
	public Obj doProcess(Obj obj) {
		String rowType = (String) obj.get("ROW_TYPE");
		if ("#".equals(rowType)) { // row is comment
			return null;
		}

		obj.remove("ROW_TYPE");
		return obj;
	}

}
