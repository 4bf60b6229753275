/*
 * A named report whose columns are keyed by label, so adding a column with a label already present
 * replaces the earlier one in its original position.
 */
package com.telbetra.erpnext.objects;

import java.util.LinkedHashMap;
import java.util.Map;

public class AgmErpReport
{
    public String name;

    public Map<String, AgmErpReportColumn> columns = new LinkedHashMap<String, AgmErpReportColumn>();

    public String chart_type;
    public String run_mode = "Map";

    public AgmErpReport(String name)
    {
        this.name = name;
    }

    public void addColumn(AgmErpReportColumn col)
    {
        this.columns.put(col.label, col);
    }
}
