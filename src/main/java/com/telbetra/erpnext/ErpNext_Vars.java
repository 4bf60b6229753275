/*
 * Holds process-wide mutable settings and registries for the backend; many of them are overwritten
 * at startup by ErpNextBackendCfg, and fixed lookup tables for each DocType are filled in static
 * blocks. getDocTypes and getDocType resolve AgmDocType objects. The Page doctype comes from a
 * class loaded by reflection and cached in AgmDocType_Page, and every other doctype is loaded with
 * AgmDocGroup.load through docgroups or doctypeName_to_docgroups. That second map is private, so a
 * doctype has to be registered with doctypeName_to_docgroups_put before getDocType can find it.
 */
package com.telbetra.erpnext;

import com.telbetra.erpnext.objects.AgmDocGroup;
import com.telbetra.erpnext.objects.AgmDocType;
import com.telbetra.erpnext.objects.AgmDocTypeInfo;
import com.telbetra.erpnext.objects.AgmPage;

import java.io.IOException;
import java.lang.reflect.Field;
import java.util.Map;

public class ErpNext_Vars
{

//org ----------------------------
public static String VERSION_DIR = "vApple";
//dir ----------------------------
public static String PROD_DIR = null;
public static String BOOT_DIR = null;
/**
 * Default directories end in a backslash, and configuration values replace them.
 */
public static String DOCTYPES_DIR = "D:\\eclipse-ws\\AGM-ERP-G\\filestore-rev\\doctypes\\";
public static String DOCS_DIR = "D:\\eclipse-ws\\AGM-ERP-G\\filestore-rev\\docs\\";
public static String PAGES_DIR = "D:\\eclipse-ws\\AGM-ERP-G\\filestore-rev\\pages\\";
public static String REPORTS_DIR = "D:\\eclipse-ws\\AGM-ERP-G\\filestore-rev\\reports\\";
public static String ASSETS_DIR = null;
public static String DOCTYPES_DIR2 = null;
public static String REPORTS_DIR2 = null;
public static String DEMO_DIR = null;
//perf
public static String FILESTORE_SQL = "D:\\eclipse-ws\\AGM-ERP-LIB\\filestore-sql\\";
public static String FILESTORE_SQL_TREE = "D:\\eclipse-ws\\AGM-ERP-LIB\\filestore-sql-tree\\";
public static String FILESTORE_SQL_SEARCH_LINK = "D:\\eclipse-ws\\AGM-ERP-LIB\\filestore-sql-search-link\\";


//key: DocGroup name
//val: AgmDocGroup
public static Map<String, AgmDocGroup> docgroups = new java.util.LinkedHashMap<String, AgmDocGroup>(); //docgroupName_to_docgroup

//key: DocType Name (e.g. Letter Head etc)
//val: List<AgmDocGroup>, since multiple docgroup can contain the same DocType name
private static Map<String, java.util.List<AgmDocGroup>> doctypeName_to_docgroups = new java.util.LinkedHashMap<String, java.util.List<AgmDocGroup>>();
/**
 * Cache shared by getDocTypes and getDocType; it stays null if loading fails, so the next Page
 * lookup tries again.
 */
public static AgmDocType AgmDocType_Page = null;

public static boolean ignore_duplicate_docfield = true;
public static boolean check_docfield_parent = true;

public static boolean debug_handle = true;
public static boolean debug_doc_operation = false;
public static boolean debug_docgroup = true;
public static boolean debug_docgroup_sql = false;
public static boolean debug_doctype = true;
public static boolean debug_doctype_sql = true;
public static boolean debug_page = false;
public static boolean debug_reportView_sql = true;
public static boolean debug_tree_sql = false;
public static boolean debug_filter_dashboard_data_sql = true;
public static String debug_doc_User__Administrator = null;

public static java.util.Set<String> doctype_has_parent = new java.util.HashSet<String>();
static
{
	doctype_has_parent.add("Address");
	doctype_has_parent.add("Contact");
	doctype_has_parent.add("DocField");
}

/**
 * Returns the doctypes of one group in the iteration order of its doctypeNames map, or an empty
 * list after an error message if the group is unknown. A doctype whose load throws IOException is
 * skipped, so the list can be shorter than the group's map.
 */
public static java.util.List<AgmDocType> getDocTypes(String dgName)
{
	java.util.List<AgmDocType> ans = new java.util.ArrayList<AgmDocType>();
	Class<?> c;
	AgmDocType dt;

	//Special case: the Page doctype is loaded from AgmDocType_Core_Page
	if(ErpNext_Consts.PAGE.equals(dgName))
	{
		// Loaded lazily on the first request for the Page group, using the same class name and
		// cache as getDocType.
		if(AgmDocType_Page == null)
		{
			String fn = "com.telbetra.erp.docTypes.core.AgmDocType_Core_Page";
			System.out.println("--- Loading class: " + fn);
			dt = null;
			try
			{
				c = Class.forName(fn);
				Field f = c.getField("Instance");
				dt = (AgmDocType)f.get(null);
			}
			catch (ClassNotFoundException s) { s.printStackTrace(); }
			catch (NoSuchFieldException s) { s.printStackTrace(); }
			catch (SecurityException s) { s.printStackTrace(); }
			catch (IllegalArgumentException s) { s.printStackTrace(); }
			catch (IllegalAccessException s) { s.printStackTrace(); }
			AgmDocType_Page = dt;
		}
		ans.add(AgmDocType_Page);
	}
	else
	{
		AgmDocGroup dg;
		dg = ErpNext_Vars.docgroups.get(dgName);
		if(dg == null)
		{
			System.err.println("*** Failed to get docgroup=" + dgName);
			return ans;
		}
		for(Map.Entry<String, AgmDocTypeInfo> e : dg.doctypeNames.entrySet())
		{
			String dtName = e.getKey();
			try
			{
				dt = dg.load(dtName);
				ans.add(dt);
			}
			catch (IOException e1) { e1.printStackTrace(); }
		}
	}
	return ans;
}
/**
 * Returns null for an unknown doctype, an explicit group that does not list it, or a load failure.
 * With no group name it prefers a group named like the doctype, and otherwise takes the first one
 * registered.
 */
public static AgmDocType getDocType(String doctypeName, String docgroupName)
{
	AgmDocType ans;

	ans = null;
	//Special case: the Page doctype is loaded from AgmDocType_Core_Page
	if(ErpNext_Consts.PAGE.equals(doctypeName))
	{
		if(AgmDocType_Page == null)
		{
			Class<?> c;
			String fn = "com.telbetra.erp.docTypes.core.AgmDocType_Core_Page";
			System.out.println("--- Loading class: " + fn);
			AgmDocType dt = null;
			try
			{
				c = Class.forName(fn);
				Field f = c.getField("Instance");
				dt = (AgmDocType)f.get(null);
			}
			catch (ClassNotFoundException s) { s.printStackTrace(); }
			catch (NoSuchFieldException s) { s.printStackTrace(); }
			catch (SecurityException s) { s.printStackTrace(); }
			catch (IllegalArgumentException s) { s.printStackTrace(); }
			catch (IllegalAccessException s) { s.printStackTrace(); }
			AgmDocType_Page = dt;
		}
		ans = AgmDocType_Page;
	}
	else
	{
		java.util.List<AgmDocGroup> dgs;
		dgs = ErpNext_Vars.doctypeName_to_docgroups.get(doctypeName);
		if(dgs == null)
		{
			System.out.println("*** Failed to get doctype=" + doctypeName);
			System.out.println("DONE.");
			return null;
		}
		try
		{
			AgmDocGroup docgroup;
			docgroup = null;
			if(docgroupName == null)
			{
				// For example, with "Customer" registered under groups "Selling" then "Customer",
				// the "Customer" group is chosen over the first entry.
				for(AgmDocGroup x : dgs) if(x.docgroupName.equals(doctypeName)) { docgroup = x; break; }
				if(docgroup == null) docgroup = dgs.get(0);
			}
			else
			{
				// No fallback applies here: if no listed group has this name, docgroup stays null
				// and null is returned.
				for(AgmDocGroup x : dgs) if(x.docgroupName.equals(docgroupName)) { docgroup = x; break; }
			}
			if(docgroup != null) ans = docgroup.load(doctypeName);
		}
		catch (IOException e) { e.printStackTrace(); }
	}
	return ans;
}
/**
 * Returns the group from the earliest put call for this doctype name, or null if none was made.
 */
public static AgmDocGroup doctypeName_to_docgroups_get(String k)
{
	java.util.List<AgmDocGroup> v;
	v = ErpNext_Vars.doctypeName_to_docgroups.get(k);
	return v == null ? null : v.get(0);
}
/**
 * Appends without checking, so registering the same group twice for one name lists it twice.
 */
public static void doctypeName_to_docgroups_put(String k, AgmDocGroup v)
{
	java.util.List<AgmDocGroup> lst;
	lst = ErpNext_Vars.doctypeName_to_docgroups.get(k);
	if(lst == null)
	{
		lst = new java.util.ArrayList<AgmDocGroup>();
		ErpNext_Vars.doctypeName_to_docgroups.put(k, lst);
	}
	lst.add(v);
}

//map
public static Map<String, String> doctype_override_title_for_search = new java.util.LinkedHashMap<String, String>();
static
{
	doctype_override_title_for_search.put("Material Request", "name");
	doctype_override_title_for_search.put("Employee", "name");
	doctype_override_title_for_search.put("Customer", "name");
}

/** DocType name to the field holding its display name */
public static Map<String, String> doctype_names = new java.util.LinkedHashMap<String, String>();
static
{
	doctype_names.put("Letter Head", "letter_head_name");
	doctype_names.put("Customer", "customer_name");
	doctype_names.put("Employee", "employee_name");
	doctype_names.put("Workflow", "workflow_name");
	doctype_names.put("Workflow Action", "workflow_action_name");
	doctype_names.put("Workflow State", "workflow_state_name");
}

/**
 * Keys join a doctype and a field name with a dot, as in "Salary Detail.earnings".
 */
public static Map<String, Boolean> doctype_reorders = new java.util.LinkedHashMap<String, Boolean>();
static
{
	doctype_reorders.put("Salary Detail.earnings", true);
	doctype_reorders.put("Salary Detail.deductions", true);
}

//perf
public static int doctype_max_content_length = 64;
/**
 * Maps a doctype to a list of its field names; Letter Head, for example, lists content and footer.
 */
public static Map<String, java.util.List<String>> doctype_contents = new java.util.LinkedHashMap<String, java.util.List<String>>();
static
{
	java.util.List<String> lst;
	lst = new java.util.ArrayList<String>();
	lst.add("description");
	doctype_contents.put("ToDo", lst);
	lst = new java.util.ArrayList<String>();
	lst.add("content");
	lst.add("footer");
	doctype_contents.put("Letter Head", lst);
}

//page
public static Map<String, AgmPage> pages = new java.util.LinkedHashMap<String, AgmPage>();
//companies
public static Map<String, ErpNext_Organization> companies = new java.util.LinkedHashMap<String, ErpNext_Organization>();

}
