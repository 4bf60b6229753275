/*
 * Describes one report column and maps its field type to a database column type. getCalcFieldType
 * returns force_fieldtype when it is set, and otherwise maps Currency and Float to "money" and
 * Date to "date". getTableFieldName falls back to the label when fieldname is null.
 */
package com.telbetra.erpnext.objects;

public class AgmErpReportColumn
{
    public String fieldname;
    public String fieldtype;
    public String label;
    public String options;
    public Integer width;

    public Integer hidden;
    public String force_fieldtype;

    public AgmErpReportColumn(
        String    fieldname,
        String    fieldtype,
        String    label,
        String    options,
        Integer   width
    ){
        this.fieldname = fieldname;
        this.fieldtype = fieldtype;
        this.label     = label;
        this.options   = options;
        this.width     = width;
    }

    public String getTableFieldName()
    {
        if(this.fieldname != null)
            return this.fieldname;

        return this.label;
    }

    public String getCalcFieldType()
    {
        if(this.force_fieldtype != null) {
            return this.force_fieldtype;

        }

        String ans = null;
        if("Currency".equals(this.fieldtype)) {
            ans = "money";

        } else if("Float".equals(this.fieldtype)) {
            ans = "money";

        } else if("Date".equals(this.fieldtype)) {
            ans = "date";

        } else {
            // Any other type, such as "Int" or "Data", becomes varchar(64), and so does a null
            // fieldtype.
            ans = "varchar(64)";

        }

        // --- finish
        return ans;
    }

    /**
     * Setters return this so they can be chained after the constructor.
     */
    public AgmErpReportColumn setHidden(Integer new_hidden)
    {
        this.hidden = new_hidden;
        return this;
    }

    public AgmErpReportColumn setForceFieldType(String new_ft)
    {
        this.force_fieldtype = new_ft;
        return this;
    }
}
