/*
 * Defines a report titled Permitted Documents For User as one shared instance. It has two columns,
 * one linking to Product Bundle and one to Item, uses run_mode "String" and sets chart_type to
 * null.
 */
package com.telbetra.erp.reports;

import com.telbetra.erpnext.objects.AgmErpReport;
import com.telbetra.erpnext.objects.AgmErpReportColumn;

public class AgmErpReport_Permittted_Documents_For_User extends AgmErpReport
{
	public static AgmErpReport_Permittted_Documents_For_User Instance = new AgmErpReport_Permittted_Documents_For_User();

	private AgmErpReport_Permittted_Documents_For_User()
	{
		super("Permitted Documents For User");

		addColumn(new AgmErpReportColumn("Name", "Link/Product Bundle", "Name", null, 200));
		addColumn(new AgmErpReportColumn("Parent Item", "Link/Item", "Parent Item", null, 100));

		run_mode = "String";

		chart_type = null;

	}
}
