/*
 * Defines the Page document type as one shared instance: the private constructor registers three
 * fields under "Core"/"Page"/"tabPage", and createNewDoc supplies the starting map for a new
 * record.
 */
package com.telbetra.erp.docTypes.core;

import com.telbetra.erpnext.objects.AgmDocField;
import com.telbetra.erpnext.objects.AgmDocType;

import java.util.LinkedHashMap;
import java.util.Map;

public class AgmDocType_Core_Page extends AgmDocType
{
	public static AgmDocType_Core_Page Instance = new AgmDocType_Core_Page();

	private AgmDocType_Core_Page()
	{
		super("Core", "Page", "tabPage");

		addField(new AgmDocField("title", "title"));
		addField(new AgmDocField("page_name", "page_name").setInListView(true));
		addField(new AgmDocField("icon", "icon"));

		// These assignments run after super(...), so they override any value the base constructor
		// gave these four flags.
		has_field_assign = false;
		has_field_comments = false;
		has_field_liked_by = false;
		has_field_user_tags = false;
	}


	@Override
	public Map<String, Object> createNewDoc()
	{
		// LinkedHashMap keeps "doctype" first when iterated; docname is the only entry.
		Map<String, Object> ans = new LinkedHashMap<String, Object>();
		ans.put("doctype", this.docname);
		return ans;
	}

	@Override
	public void createNewDoc_Finalize(Map<String, Object> doc)
	{
	}


}
