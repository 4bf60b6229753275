/*
 * Static lookup returning the zero-based position of a key in a list, or -1 when it is absent.
 */
package com.telbetra.erpnext.objects;

import java.sql.SQLException;
import java.util.Iterator;
import java.util.List;

public class ReportViewUtils
{
	public static int getIdxOf(List<String> keys, String keyToFind) throws SQLException
	{
		// iterate through the keys
		int running_idx = -1;
		Iterator iterator = keys.iterator();
		while (iterator.hasNext())
		{
			String key = (String) iterator.next();
			running_idx ++;
			
			// keyToFind must not be null; the counter is advanced before the comparison, so for
			// keys a, b, c and target c it goes 0, 1, 2 and returns 2.
			if (keyToFind.equals(key))
				return running_idx;
		}
		
		// not found
		return -1;
	}
}
