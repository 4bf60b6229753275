/*
 * Plain holder of five public int counters, each zero until assigned.
 */
package com.telbetra.erpnext.objects;

public class Erp_Report_Pos
{
	public int comment_count;
	public int assign;
	public int comments;
	public int liked_by;
	public int user_tags;
}
