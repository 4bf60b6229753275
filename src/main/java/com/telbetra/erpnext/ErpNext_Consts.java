/*
 * Defines placeholder tokens for user schema and company currency, and names of built-in DocTypes.
 */
package com.telbetra.erpnext;

public class ErpNext_Consts
{

public final static String PUSER_SCHEMA = "${USER-SCHEMA}";
public final static String PCOMPANY_CURRENCY = "${COMPANY-CURRENCY}";

//DocType
public final static String PAGE = "Page";
public final static String PRINT_FORMAT = "Print Format";
public final static String REPORT = "Report";
public final static String ROLE = "Role";
}
