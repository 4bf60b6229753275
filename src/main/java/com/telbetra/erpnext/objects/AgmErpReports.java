/*
 * Process-wide registry of reports keyed by name; adding a second report under a name already
 * present throws AssertionError.
 */
package com.telbetra.erpnext.objects;

import java.util.LinkedHashMap;
import java.util.Map;

public class AgmErpReports
{
    public static Map<String, AgmErpReport> map = new LinkedHashMap<String, AgmErpReport>();

    public static void add(AgmErpReport report)
    {
        if(map.containsKey(report.name)) {
            throw new AssertionError("Duplicate key: " + report.name);
        }

        map.put(report.name, report);
    }
}
