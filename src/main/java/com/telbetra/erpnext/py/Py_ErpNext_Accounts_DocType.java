/*
 * Answers accounts-related client method calls, chosen by the cmd string, with JSON replies
 * written through sendResponseJson. The private constructor loads three SQL texts from the SQL
 * file store into the single Instance. doGet and doPost both route to doGetOrPost, whose handled
 * branches build a map, wrap it under "message" and serialize it with Gson. Party details are read
 * with the customer or supplier query, and account balance with its own query. A cmd matching no
 * branch returns false to report it as not handled.
 */
package com.telbetra.erpnext.py;

import com.telbetra.core.Global_Vars;
import com.telbetra.erpnext.ERP_Utils;
import com.telbetra.erpnext.ErpNext_Organization;
import com.telbetra.erpnext.ErpNext_Vars;
import com.telbetra.web.AgmCmd;
import com.telbetra.web.AgmUserInfo;

import java.io.File;
import java.io.IOException;
import java.util.ArrayList;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;

import javax.servlet.ServletException;
import javax.servlet.http.HttpServletRequest;
import javax.servlet.http.HttpServletResponse;

import org.apache.commons.io.FileUtils;

public class Py_ErpNext_Accounts_DocType extends AgmCmd {
	/**
	 * SQL texts read once at construction; each stays null if its read fails, since the
	 * IOException is only printed.
	 */
	String customer_party_details_get_sql;
	String supplier_party_details_get_sql;
	String account_balance_and_party_type_get_sql;
	/**
	 * Private, so the static Instance is the only object and these files are read once during
	 * class initialization.
	 */
	private Py_ErpNext_Accounts_DocType() {
		try {
			customer_party_details_get_sql = FileUtils.readFileToString(new File(ErpNext_Vars.FILESTORE_SQL+"accounts/customer-party-details-get.sql"), "UTF-8");
			supplier_party_details_get_sql = FileUtils.readFileToString(new File(ErpNext_Vars.FILESTORE_SQL+"accounts/supplier-party-details-get.sql"), "UTF-8");
			account_balance_and_party_type_get_sql = FileUtils.readFileToString(new File(ErpNext_Vars.FILESTORE_SQL+"accounts-journal-entry/account-balance-and-party-type-get.sql"), "UTF-8");
		} catch (IOException e) {
			// One failed read skips the rest of the try block, so every SQL text after the failing
			// file also stays null.
			e.printStackTrace();
		}
	}
	public boolean doGet(AgmUserInfo login, String cmd, HttpServletRequest request, HttpServletResponse response)
		throws ServletException, IOException 
	{
		return doGetOrPost(login, cmd, request, response);
	}
	public boolean doPost(AgmUserInfo login, String cmd, HttpServletRequest request, HttpServletResponse response)
		throws ServletException, IOException 
	{
		return doGetOrPost(login, cmd, request, response);
	}
	/**
	 * Shared by GET and POST, so parameters are read the same way for both; a matched branch
	 * returns what sendResponseJson returns.
	 */
	private boolean doGetOrPost(AgmUserInfo login, String cmd, HttpServletRequest request, HttpServletResponse response)
		throws ServletException, IOException 
	{
		boolean isHandled = true;
		if ("erpnext.accounts.doctype.account.chart_of_accounts.chart_of_accounts.get_charts_for_country".equals(cmd)) 
		{
			System.out.println("--- cmd => "+cmd);
			
			String country = request.getParameter("country");
			
			// Fixed reply offering a single chart named "Standard", whatever country is asked for.
			String json = "{\"message\":[\"Standard\"]}";

			isHandled = sendResponseJson(response, json);		
		}
		else if ("erpnext.accounts.doctype.pricing_rule.pricing_rule.apply_pricing_rule".equals(cmd)) 
		{
			System.out.println("--- cmd => "+cmd);
			String args = request.getParameter("args");
			
			// Gson parses a JSON object given as Object into a Map, which the unchecked cast
			// relies on.
			Map<String, Object> mapArgs = (Map<String, Object>) Global_Vars.gson.fromJson(args, Object.class);
			Map<String, Object> rsp = new LinkedHashMap<String, Object>();
			List<Map<String, Object>> message = new ArrayList<Map<String, Object>>();
			// One entry echoing the caller's doctype and name with pricing_rule set to null; e.g.
			// args {"doctype":"Sales Order Item","name":"r1"} yields a message list holding
			// doctype "Sales Order Item", name "r1" and pricing_rule null.
			Map<String, Object> message_0 = new LinkedHashMap<String, Object>();
			message_0.put("doctype", mapArgs.get("doctype"));
			message_0.put("name", mapArgs.get("name"));
			message_0.put("pricing_rule", null);
			message.add(message_0);
			rsp.put("message", message);
			
			String json = Global_Vars.gson.toJson(rsp);

			isHandled = sendResponseJson(response, json);		
		}
		else if ("erpnext.accounts.doctype.payment_entry.payment_entry.get_party_details".equals(cmd)) 
		{
			System.out.println("--- cmd => "+cmd);
			
			String company = request.getParameter("company");
			String party_type = request.getParameter("party_type");
			String party = request.getParameter("party");
			String date = request.getParameter("date");

			Map<String, Object> details = new LinkedHashMap<String, Object>();
			// party_type picks the query; both queries bind company first and party second, and
			// getJavaMap fills details from the result.
			if ("Customer".equals(party_type))
			{
				ERP_Utils.getJavaMap(customer_party_details_get_sql, new Object[] {company, party}, details);
			}
			else if ("Supplier".equals(party_type))
			{
				ERP_Utils.getJavaMap(supplier_party_details_get_sql, new Object[] {company, party}, details);
			}
			else
			{
				// Any other party_type, including a missing one, ends the request with an
				// AssertionError.
				throw new AssertionError("Unhandled case. Party_type => "+party_type);
			}
			
			Map<String, Object> rsp = new LinkedHashMap<String, Object>();
			Map<String, Object> message = new LinkedHashMap<String, Object>();
			rsp.put("message", message);
			
			// The currency comes from the company registry keyed by the user's schema name, not
			// from the query.
			ErpNext_Organization org = ErpNext_Vars.companies.get(login.getSchemaName());

			// Keys the query did not return give null values here.
			message.put("party_balance", details.get("party_balance"));
			message.put("account_balance", details.get("account_balance"));
			message.put("party_account_currency", org.company_currency);
			message.put("party_account", details.get("party_account"));
			
			String json = Global_Vars.gson.toJson(rsp);

			isHandled = sendResponseJson(response, json);		
		}
		else if ("erpnext.accounts.doctype.payment_entry.payment_entry.get_outstanding_reference_documents".equals(cmd)) 
		{
			System.out.println("--- cmd => "+cmd);
			String s_args = request.getParameter("args");
			Map<String, Object> args = (Map<String, Object>) Global_Vars.gson.fromJson(s_args, Object.class);
			
			String json = "{}";

			isHandled = sendResponseJson(response, json);		
		}
		else if ("erpnext.accounts.doctype.journal_entry.journal_entry.get_against_jv".equals(cmd)) 
		{
			System.out.println("--- cmd => "+cmd);
			
			throw new AssertionError("Unimplemented");
		}
		else if ("erpnext.accounts.doctype.journal_entry.journal_entry.get_outstanding".equals(cmd)) 
		{
			System.out.println("--- cmd => "+cmd);
			
			throw new AssertionError("Unimplemented");
		}
		else if ("erpnext.accounts.doctype.journal_entry.journal_entry.get_default_bank_cash_account".equals(cmd)) 
		{
			System.out.println("--- cmd => "+cmd);
			
			throw new AssertionError("Unimplemented");
		}
		else if ("erpnext.accounts.doctype.journal_entry.journal_entry.get_opening_accounts".equals(cmd)) 
		{
			System.out.println("--- cmd => "+cmd);
			
			throw new AssertionError("Unimplemented");
		}
		else if ("erpnext.accounts.doctype.journal_entry.journal_entry.get_party_account_and_balance".equals(cmd)) 
		{
			System.out.println("--- cmd => "+cmd);
			
			throw new AssertionError("Unimplemented");
		}
		else if ("erpnext.accounts.doctype.journal_entry.journal_entry.get_account_balance_and_party_type".equals(cmd)) 
		{
			System.out.println("--- cmd => "+cmd);

			String company = request.getParameter("company");
			String account = request.getParameter("account");
			String posting_date = request.getParameter("date");
			String debit = request.getParameter("debit");
			String credit = request.getParameter("credit");

			Map<String, Object> message = new LinkedHashMap<String, Object>();
			// Binds company then account; the result columns become the message map as they are.
			ERP_Utils.getJavaMap(account_balance_and_party_type_get_sql, new Object[] {company, account}, message);
			
			Map<String, Object> rsp = new LinkedHashMap<String, Object>();
			rsp.put("message", message);
			String json = Global_Vars.gson.toJson(rsp);

			isHandled = sendResponseJson(response, json);		
		}
		else if ("erpnext.accounts.doctype.journal_entry.journal_entry.get_exchange_rate".equals(cmd)) 
		{
			System.out.println("--- cmd => "+cmd);
			
			throw new AssertionError("Unimplemented");
		}
		else
		{
			// Unknown cmd: false tells the caller nothing was written.
			isHandled = false;
		}
		
		return isHandled;
	}
	/**
	 * Eagerly created, so the constructor's file reads run when the class is first loaded.
	 */
	public static Py_ErpNext_Accounts_DocType Instance = new Py_ErpNext_Accounts_DocType();
}
