/*
 * Holds one organization's company defaults, filled from organization.N keys and stored in
 * ErpNext_Vars.companies under its name.
 */
package com.telbetra.erpnext;

public class ErpNext_Organization
{

public String name;

public String company;
public String company_abbr;
public String company_currency;
public String company_default_bank_account;
public String company_cost_center;


public String default_warehouse;

public String fiscal_year;
public String year_start_date;
public String year_end_date;

/**
 * Groups digits in thousands with no decimal places, so 1234567.8 formats as "1,234,568".
 */
public java.text.DecimalFormat currencyFormat = new java.text.DecimalFormat("###,###,###,###");

public ErpNext_Organization(String name)
{
	this.name = name;
}
}
