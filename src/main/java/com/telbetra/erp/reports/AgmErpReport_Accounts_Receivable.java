/*
 * Describes the Accounts Receivable report as one shared instance whose private constructor
 * registers sixteen columns and sets a pie chart. It is laid out exactly like Accounts Payable
 * except that the party column links to Customer.
 */
package com.telbetra.erp.reports;

import com.telbetra.erpnext.objects.AgmErpReport;
import com.telbetra.erpnext.objects.AgmErpReportColumn;

public class AgmErpReport_Accounts_Receivable extends AgmErpReport
{
	public static AgmErpReport_Accounts_Receivable Instance = new AgmErpReport_Accounts_Receivable();

	private AgmErpReport_Accounts_Receivable()
	{
		super("Accounts Receivable");

		// Posting Date alone is forced to varchar(64); the Due Date column keeps the Date type.
		addColumn(new AgmErpReportColumn("Posting Date", "Date", "Posting Date", null, 80).setForceFieldType("varchar(64)"));
		addColumn(new AgmErpReportColumn("Customer", "Link/Customer", "Customer", null, 200));
		addColumn(new AgmErpReportColumn("Voucher Type", "", "Voucher Type", null, 110));
		// "Voucher Type" after the slash matches the first argument of the column above, which
		// this Dynamic Link depends on.
		addColumn(new AgmErpReportColumn("Voucher No", "Dynamic Link/Voucher Type", "Voucher No", null, 120));
		addColumn(new AgmErpReportColumn("Due Date", "Date", "Due Date", null, 80));
		// Columns with a null first argument rely on their third argument as label and name
		// "currency", the Currency column's first argument, as the fourth.
		addColumn(new AgmErpReportColumn(null, "Currency", "Invoiced Amount", "currency", 120));
		addColumn(new AgmErpReportColumn(null, "Currency", "Paid Amount", "currency", 120));
		addColumn(new AgmErpReportColumn(null, "Currency", "Outstanding Amount", "currency", 120));
		addColumn(new AgmErpReportColumn("Age (Days)", "Int", "Age (Days)", null, 80));
		addColumn(new AgmErpReportColumn(null, "Currency", "0-30", "currency", 120));
		addColumn(new AgmErpReportColumn(null, "Currency", "31-60", "currency", 120));
		addColumn(new AgmErpReportColumn(null, "Currency", "61-90", "currency", 120));
		addColumn(new AgmErpReportColumn(null, "Currency", "91-Above", "currency", 120));
		addColumn(new AgmErpReportColumn("currency", "Link", "Currency", "Currency", 100));
		addColumn(new AgmErpReportColumn("Territory", "Link/Territory", "Territory", null, 80));
		addColumn(new AgmErpReportColumn("Remarks", "", "Remarks", null, 200));

		chart_type = "pie";
	}

}
