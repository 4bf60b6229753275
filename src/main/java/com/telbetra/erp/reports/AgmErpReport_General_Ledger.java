/*
 * Defines the General Ledger report as one shared instance with run_mode "String" and fourteen
 * columns covering each entry's date, account, debit and credit, vouchers, party, project, cost
 * center and remarks. No chart type is set here.
 */
package com.telbetra.erp.reports;

import com.telbetra.erpnext.objects.AgmErpReport;
import com.telbetra.erpnext.objects.AgmErpReportColumn;

public class AgmErpReport_General_Ledger extends AgmErpReport
{
	public static AgmErpReport_General_Ledger Instance = new AgmErpReport_General_Ledger();

	private AgmErpReport_General_Ledger()
	{
		super("General Ledger");

		run_mode = "String";

		addColumn(new AgmErpReportColumn("Posting Date", "Date", "Posting Date", null, 90));
		addColumn(new AgmErpReportColumn("Account", "Link/Account", "Account", null, 200));
		// Debit and Credit use Float rather than the Currency type of the other accounting
		// reports, and no fourth argument names a currency column.
		addColumn(new AgmErpReportColumn("Debit", "Float", "Debit", null, 100));
		addColumn(new AgmErpReportColumn("Credit", "Float", "Credit", null, 100));
		addColumn(new AgmErpReportColumn("Voucher Type", "", "Voucher Type", null, 120));
		addColumn(new AgmErpReportColumn("Voucher No", "Dynamic Link/Voucher Type", "Voucher No", null, 160));
		addColumn(new AgmErpReportColumn("Against Account", "", "Against Account", null, 120));
		addColumn(new AgmErpReportColumn("Party Type", "", "Party Type", null, 80));
		addColumn(new AgmErpReportColumn("Party", "", "Party", null, 150));
		addColumn(new AgmErpReportColumn("Project", "Link/Project", "Project", null, 100));
		addColumn(new AgmErpReportColumn("Cost Center", "Link/Cost Center", "Cost Center", null, 100));
		addColumn(new AgmErpReportColumn("Against Voucher Type", "", "Against Voucher Type", null, 120));
		// Its Dynamic Link target is the Against Voucher Type column just above, as Voucher No
		// points at Voucher Type.
		addColumn(new AgmErpReportColumn("Against Voucher", "Dynamic Link/Against Voucher Type", "Against Voucher", null, 160));
		addColumn(new AgmErpReportColumn("Remarks", "", "Remarks", null, 400));

	}
}
