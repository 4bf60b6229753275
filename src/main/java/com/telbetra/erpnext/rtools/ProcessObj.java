package com.telbetra.erpnext.rtools;

import com.telbetra.core.Obj;

public class ProcessObj {
	public Obj doProcess(Obj obj) {
		String ROW_TYPE = (String) obj.get("ROW_TYPE");
		if (ROW_TYPE != null // has field represent row type
				&& "#".equals(ROW_TYPE) == true // row is comment
				) {
			return null;
		}

		obj.remove("ROW_TYPE");
		return obj;
	}

}
