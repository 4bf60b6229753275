/*
 * Defines the Balance Sheet report as one shared instance: an Account link column, a hidden
 * Currency column, then twelve monthly Currency columns for January to December 2017. No chart
 * type is set here.
 */
package com.telbetra.erp.reports;

import com.telbetra.erpnext.objects.AgmErpReport;
import com.telbetra.erpnext.objects.AgmErpReportColumn;

public class AgmErpReport_Balance_Sheet extends AgmErpReport
{
	public static AgmErpReport_Balance_Sheet Instance = new AgmErpReport_Balance_Sheet();

	private AgmErpReport_Balance_Sheet()
	{
		super("Balance Sheet");

		addColumn(new AgmErpReportColumn("account", "Link", "Account", "Account", 300));
		// Hidden, and with null where visible columns give a number. The monthly columns still
		// name it through their "currency" fourth argument.
		addColumn(new AgmErpReportColumn("currency", "Link", "Currency", "Currency", null).setHidden(1));

		// Each first argument is the third argument lowercased with an underscore, so "Jan 2017"
		// becomes "jan_2017"; keep both in step when adding months.
		addColumn(new AgmErpReportColumn("jan_2017", "Currency", "Jan 2017", "currency", 150));
		addColumn(new AgmErpReportColumn("feb_2017", "Currency", "Feb 2017", "currency", 150));
		addColumn(new AgmErpReportColumn("mar_2017", "Currency", "Mar 2017", "currency", 150));
		addColumn(new AgmErpReportColumn("apr_2017", "Currency", "Apr 2017", "currency", 150));
		addColumn(new AgmErpReportColumn("may_2017", "Currency", "May 2017", "currency", 150));
		addColumn(new AgmErpReportColumn("jun_2017", "Currency", "Jun 2017", "currency", 150));
		addColumn(new AgmErpReportColumn("jul_2017", "Currency", "Jul 2017", "currency", 150));
		addColumn(new AgmErpReportColumn("aug_2017", "Currency", "Aug 2017", "currency", 150));
		addColumn(new AgmErpReportColumn("sep_2017", "Currency", "Sep 2017", "currency", 150));
		addColumn(new AgmErpReportColumn("oct_2017", "Currency", "Oct 2017", "currency", 150));
		addColumn(new AgmErpReportColumn("nov_2017", "Currency", "Nov 2017", "currency", 150));
		addColumn(new AgmErpReportColumn("dec_2017", "Currency", "Dec 2017", "currency", 150));

	}
}
