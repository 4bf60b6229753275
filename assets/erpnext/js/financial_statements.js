// The filters and formatter shared by the financial statements (Balance Sheet, Profit and Loss Statement, Cash Flow)
frappe.provide("erpnext.financial_statements");

erpnext.financial_statements = {
	"filters": [
		{
			"fieldname": "company",
			"label": __("Company"),
			"fieldtype": "Link",
			"options": "Company",
			"reqd": 1
		},
		{
			"fieldname": "periodicity",
			"label": __("Periodicity"),
			"fieldtype": "Select",
			"options": "Monthly",
			"default": "Monthly",
			"reqd": 1
		}
	],
	"formatter": function(row, cell, value, columnDef, dataContext, default_formatter) {
		if (columnDef.df.fieldname == "account") {
			value = dataContext.account;
			columnDef.df.link_onclick = "erpnext.financial_statements.open_general_ledger(" + JSON.stringify(dataContext) + ")";
			columnDef.df.is_tree = true;
		}
		return default_formatter(row, cell, value, columnDef, dataContext);
	},
	"open_general_ledger": function(data) {
		if (!data.account) return;
		frappe.route_options = {
			"account": data.account,
			"company": frappe.query_report_filters_by_name.company.get_value()
		};
		frappe.set_route("query-report", "General Ledger");
	},
	"tree": true,
	"name_field": "account",
	"parent_field": "parent_account",
	"initial_depth": 3
};
