/*
 * Defines the Trial Balance report as one shared instance: an Account link column, six amount
 * columns and a hidden Currency column at the end, with no chart type set.
 */
package com.telbetra.erp.reports;

import com.telbetra.erpnext.objects.AgmErpReport;
import com.telbetra.erpnext.objects.AgmErpReportColumn;

public class AgmErpReport_Trial_Balance extends AgmErpReport
{
	public static AgmErpReport_Trial_Balance Instance = new AgmErpReport_Trial_Balance();

	private AgmErpReport_Trial_Balance()
	{
		super("Trial Balance");

		addColumn(new AgmErpReportColumn("account", "Link", "Account", "Account", 300));
		// Opening, period and closing amounts each split into debit and credit columns. All of
		// them name "currency" as the fourth argument, which the hidden last column supplies.
		addColumn(new AgmErpReportColumn("opening_debit", "Currency", "Opening (Dr)", "currency", 120));
		addColumn(new AgmErpReportColumn("opening_credit", "Currency", "Opening (Cr)", "currency", 120));
		addColumn(new AgmErpReportColumn("debit", "Currency", "Debit", "currency", 120));
		addColumn(new AgmErpReportColumn("credit", "Currency", "Credit", "currency", 120));
		addColumn(new AgmErpReportColumn("closing_debit", "Currency", "Closing (Dr)", "currency", 120));
		addColumn(new AgmErpReportColumn("closing_credit", "Currency", "Closing (Cr)", "currency", 120));
		addColumn(new AgmErpReportColumn("currency", "Link", "Currency", "Currency", null).setHidden(1));

	}
}
