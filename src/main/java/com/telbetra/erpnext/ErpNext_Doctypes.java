/*
 * Loads doctype definitions from JSON files under DOCTYPES_DIR2 into AgmDocType objects and caches
 * them by name. The constructor reads doctypes.json, which maps each doctype to its modules; the
 * first module names the folder holding that doctype's files. getDoctype serves a type from the
 * cache or calls reload, which picks 0wf.json or getdoctype.json and hands the first doc to
 * load_doctype. load_doctype builds the type field by field and then resolves its Table
 * relationships through getDoctype, so loading one type can load others.
 * getJoinPath_throwException walks incoming-links.json backwards to find chains of joins between
 * doctypes.
 */
package com.telbetra.erpnext;

import com.telbetra.core.Global_Vars;
import com.telbetra.erpnext.objects.AgmDocField;
import com.telbetra.erpnext.objects.AgmDocFieldType;
import com.telbetra.erpnext.objects.AgmDocField_ColumnBreak;
import com.telbetra.erpnext.objects.AgmDocField_SectionBreak;
import com.telbetra.erpnext.objects.AgmDocType;
import com.telbetra.erpnext.objects.AgmDocTypeLoad;
import com.telbetra.erpnext.objects.AgmDocType_Relationship;
import com.telbetra.erpnext.objects.AgmJoin;
import com.telbetra.erpnext.objects.AgmJoinPath;
import com.google.gson.Gson;
import com.google.gson.GsonBuilder;

import java.io.File;
import java.io.IOException;
import java.lang.reflect.Field;
import java.lang.reflect.InvocationTargetException;
import java.nio.charset.StandardCharsets;
import java.util.ArrayList;
import java.util.LinkedHashMap;
import java.util.LinkedHashSet;
import java.util.List;
import java.util.Map;
import java.util.Set;

import org.apache.commons.io.FileUtils;

public class ErpNext_Doctypes
{
	/**
	 * Doctype name to the modules it belongs to; stays null if doctypes.json cannot be read, and
	 * every lookup below uses only the first module.
	 */
	public Map<String, List> mapDoctypes;
	
	/**
	 * Cache filled by getDoctype, and only after a load returns a non-null type.
	 */
	public Map<String, AgmDocType> doctypes = new LinkedHashMap<String, AgmDocType>();
	
	/**
	 * Static, so it is shared by all instances; it is filled on the first request for "Page".
	 */
	private static AgmDocType AgmDocType_Page = null;
	
	private ErpNext_Doctypes()
	{
		String path = ErpNext_Vars.DOCTYPES_DIR2 + "doctypes.json";
		String json = null;
		try {
			json = FileUtils.readFileToString(new File(path), StandardCharsets.UTF_8);
			// With Object.class as the target, Gson turns a JSON object into a map, so the keys
			// here are doctype names.
			mapDoctypes = (Map)Global_Vars.gson.fromJson(json, Object.class);
		} catch (IOException ex) {
			ex.printStackTrace();
		}
	}
	
	/**
	 * Counts the incoming links whose fieldtype is "Table", that is, how many doctypes embed this
	 * one as a child table. Links typed Link, Table and Table give 2; a null parse gives 0.
	 */
	private int getIncomingTable(String incoming_links_json)
	{
		List<Map> list = (List)Global_Vars.gson.fromJson(incoming_links_json, Object.class);
		int ans = 0;
		if (list != null)
		{
			for (Map map : list)
			{
				String fieldtype = (String)map.get("fieldtype");
				if ("Table".equals(fieldtype)) ans++;
			}
		}
		
		return ans;
	}
	
	/**
	 * Looks in the incoming links of doctype "toDoctypeName" for joins from
	 * any of "fromDoctypeNames". For the ones not found, follows the incoming
	 * links further back, up to "howfar" levels. Found paths are put in
	 * joinPaths, keyed by the from-doctype; it stays empty if no joins can be found.
	 * 
	 * @param farEndDoctypeName
	 * @param toDoctypeName
	 * @param fromDoctypeNames
	 * @param joinPaths
	 * @param howfar
	 * @throws IOException
	 */
	public void getJoinPath_throwException
	(
			String farEndDoctypeName,
			String toDoctypeName,
			Set<String> fromDoctypeNames,
			Map<String, AgmJoinPath> joinPaths,
			int howfar
	)
	throws IOException
	{
		// Sanity check...
		AgmDocType toDoctype = getDoctype(toDoctypeName);
		if (toDoctype == null) return;
		
		List<String> toModules = mapDoctypes.get(toDoctypeName);
		// The first module listed for the doctype picks the folder its link files live in.
		String toModule = toModules.iterator().next();
		String path = ErpNext_Vars.DOCTYPES_DIR2 + "doctypes/" + toModule + "/" + toDoctypeName + "/incoming-links.json";
		File incoming_links_f = new File(path);
		// A doctype with no incoming-links file adds nothing to joinPaths.
		if (!incoming_links_f.exists()) return;
		String incoming_links_json = FileUtils.readFileToString(new File(path), StandardCharsets.UTF_8);
		List<Map<String, Object>> incoming_links = (List)Global_Vars.gson.fromJson(incoming_links_json, Object.class);
		for (Map<String, Object> map : incoming_links)
		{
			String fieldtype = (String)map.get("fieldtype");
			String fromDoctype = (String)map.get("doctype");
			if (fromDoctypeNames.contains(fromDoctype))
			{
				// Found the join ...
				String module = (String)map.get("module");
				String fieldname = (String)map.get("fieldname");
				AgmJoin join = new AgmJoin(module, fromDoctype, fieldname, fieldtype);
				AgmJoinPath joinPath = new AgmJoinPath(fromDoctype, farEndDoctypeName);
				// farEndDoctypeName is passed through the recursion unchanged, so the name always
				// shows the far end and never an intermediate doctype.
				joinPath.name = "[" + fromDoctype + "]-->>[" + farEndDoctypeName + "]";
				joinPath.joins.add(join);
				// put replaces any earlier path for this from-doctype, so the last matching link
				// wins.
				joinPaths.put(fromDoctype, joinPath);
			}
		}
		
		if (howfar > 0)
		{
			// Only the from-doctypes that still have no path are searched for at the next level
			// back.
			Set<String> missingFromDoctypeNames = new LinkedHashSet<String>();
			for (String fromDoctypeName : fromDoctypeNames)
			{
				if (!joinPaths.containsKey(fromDoctypeName))
				{
					missingFromDoctypeNames.add(fromDoctypeName);
				}
			}
			
			if (missingFromDoctypeNames.size() > 0)
			{
				for (Map<String, Object> map : incoming_links)
				{
					String fromDoctype = (String)map.get("doctype");
					
					// Do not loop...
					if (fromDoctype.equals(toDoctypeName)) continue;
					
					String module = (String)map.get("module");
					String fieldname = (String)map.get("fieldname");
					String fieldtype = (String)map.get("fieldtype");
					Map<String, AgmJoinPath> additional_joinPaths = new LinkedHashMap<>();
					getJoinPath_throwException(farEndDoctypeName, fromDoctype, missingFromDoctypeNames, additional_joinPaths, howfar - 1);
					if (additional_joinPaths.size() > 0)
					{
						AgmJoin join = new AgmJoin(module, fromDoctype, fieldname, fieldtype);
						for (String k : additional_joinPaths.keySet())
						{
							AgmJoinPath joinPath = additional_joinPaths.get(k);
							// A later intermediate doctype that also reaches k replaces the path
							// stored here earlier.
							joinPaths.put(k, joinPath);
							// The outer join is appended after the inner ones, so the joins stay
							// ordered from the from-doctype toward the far end.
							joinPath.joins.add(join);
						}
					}
				}
			}
		}
	}
	
	/**
	 * Prints an IOException and returns null, while an unknown doctype gives an empty list, so
	 * callers can tell the two apart.
	 */
	public List<AgmDocType> getDoctypeAndOutLinks(String name)
	{
		List<AgmDocType> ans = null;
		try
		{
			ans = getDoctypeAndOutLinks_throwException(name);
		} catch (IOException e)
		{
			e.printStackTrace();
		}
		
		return ans;
	}
	
	/**
	 * The result holds the doctype first, then the doctype targeted by each of its Table fields,
	 * in file order; targets that fail to load are left out. A missing outgoing-links.json throws.
	 */
	public List<AgmDocType> getDoctypeAndOutLinks_throwException(String name)
	throws IOException
	{
		List<AgmDocType> ans = new ArrayList<>();
		AgmDocType dt = getDoctype(name);
		if (dt == null) return ans;
		
		ans.add(dt);

		// Add the child doctypes linked through "Table" fields
		List<String> modules = mapDoctypes.get(name);
		String moduleName = modules.iterator().next();
		
		String path = ErpNext_Vars.DOCTYPES_DIR2 + "doctypes/" + moduleName + "/" + name + "/outgoing-links.json";
		String outgoing_links_json = FileUtils.readFileToString(new File(path), StandardCharsets.UTF_8);
		Map<String, Object> outgoing_links = (Map)Global_Vars.gson.fromJson(outgoing_links_json, Object.class);
		for (String fieldname : outgoing_links.keySet())
		{
			Map map = (Map) outgoing_links.get(fieldname);
			String fieldtype = (String)map.get("fieldtype");
			
			if ("Table".equals(fieldtype))
			{
				String target = (String)map.get("target");
				dt = getDoctype(target);
				if (dt != null) ans.add(dt);
			}
		}
		
		return ans;
	}
	
	/**
	 * "Page" is read from the static Instance field of a class found by reflection; every other
	 * name comes from the cache or from reload(name, name). A failed load is not cached, so the
	 * next call tries again.
	 */
	public AgmDocType getDoctype(String name)
	{
		if ("Page".equals(name))
		{
			if (AgmDocType_Page == null)
			{
				String className = "com.telbetra.erp.docTypes.core.AgmDocType_Core_Page";
				System.out.println("--- Loading class: " + className);
				AgmDocType doctype = null;
				try
				{
					Class cls = Class.forName(className);
					Field field = cls.getField("Instance");
					// Passing null to field.get reads a static field.
					doctype = (AgmDocType)field.get(null);
				} catch (ClassNotFoundException e)
				{
					e.printStackTrace();
				} catch (NoSuchFieldException e)
				{
					e.printStackTrace();
				} catch (SecurityException e)
				{
					e.printStackTrace();
				} catch (IllegalArgumentException e)
				{
					e.printStackTrace();
				} catch (IllegalAccessException e)
				{
					e.printStackTrace();
				}
				// If reflection failed this stays null, so a later "Page" request retries the
				// load.
				AgmDocType_Page = doctype;
			}
			return AgmDocType_Page;
		}
		
		AgmDocType ans = doctypes.get(name);
		if (ans != null) return ans;
		
		try
		{
			ans = reload(name, name);
			if (ans != null) doctypes.put(name, ans);
		} catch (IOException e)
		{
			e.printStackTrace();
		}
		
		return ans;
	}
	
	/**
	 * The constructor an extension class must declare: module, name and table name, in that order.
	 */
	private static final Class constructorParameterTypes[] = {String.class, String.class, String.class};

	/**
	 * Built at class initialization; the constructor is private, so this is the only instance.
	 */
	public static ErpNext_Doctypes Instance = new ErpNext_Doctypes();
	
	public AgmDocType reload(String docgroupName, String docname)
	throws IOException
	{
		GsonBuilder gsonBuilder = new GsonBuilder();
		Gson gson = gsonBuilder.create();
		String json = null;
		String incoming_links_json = null;

		List<String> modules = mapDoctypes.get(docgroupName);
		String moduleName = modules.iterator().next();
		
		// For parent doctypes, this is OK.
		try
		{
			// Incoming links are read only when 0wf.json is absent, so a doctype with 0wf.json
			// always loads with withParent false.
			String path = ErpNext_Vars.DOCTYPES_DIR2 + "doctypes/" + moduleName + "/" + docgroupName + "/0wf.json";
			json = FileUtils.readFileToString(new File(path), StandardCharsets.UTF_8);
		} catch (IOException ex)
		{
			// Not there, then it is a child ...
		}
		
		// Child only?
		if (json == null)
		{
			String path = ErpNext_Vars.DOCTYPES_DIR2 + "doctypes/" + moduleName + "/" + docgroupName + "/getdoctype.json";
			json = FileUtils.readFileToString(new File(path), StandardCharsets.UTF_8);

			path = ErpNext_Vars.DOCTYPES_DIR2 + "doctypes/" + moduleName + "/" + docgroupName + "/incoming-links.json";
			File incoming_links_f = new File(path);
			if (incoming_links_f.exists())
			{
				incoming_links_json = FileUtils.readFileToString(new File(path), StandardCharsets.UTF_8);
			}
		}				
		Map dt = (Map)gson.fromJson(json, Object.class);
		// The first entry of "docs" holds the doctype definition that load_doctype reads.
		List docs =  (List)dt.remove("docs");
		Map<String, Object> doc = (Map)docs.get(0);

		boolean withParent = false;
		if (incoming_links_json != null)
		{
			int incomingTable = getIncomingTable(incoming_links_json);
			
			// Being embedded by at least one Table field is enough to add the parent columns.
			withParent = incomingTable > 0;
		}
		
		return load_doctype(doc, docname, docgroupName, withParent);
	}
	
	private AgmDocTypeLoad new_AgmDocTypeLoad(String module, String name, String tableName)
	{
		AgmDocTypeLoad ans = null;

		try {
			// Spaces and hyphens become underscores, so "Sales Order" looks for
			// AgmDocType_Ext_Sales_Order; any reflection failure falls through to the generic
			// loader.
			String className = "com.telbetra.erpnext.doctypes.ext.AgmDocType_Ext_" + name.replace(" ", "_").replace("-", "_");
			Class cls = Class.forName(className);
			ans = (AgmDocTypeLoad)cls.getDeclaredConstructor(constructorParameterTypes).newInstance(module, name, tableName);
		} catch (ClassNotFoundException | InstantiationException | IllegalAccessException | IllegalArgumentException | InvocationTargetException | NoSuchMethodException | SecurityException ex) {
			// No extension class, fall back to the generic loader
		}

		if (ans == null)
		{
			ans = new AgmDocTypeLoad(module, name, tableName);
		}
		
		return ans;
	}
	
	public AgmDocType load_doctype
	(
			Map<String, Object> podt,
			String docname,
			String docgroupName,
			boolean withParent
	)
	throws IOException
	{
		if (ErpNext_Vars.debug_docgroup)
		{
			System.out.println("--- Loading DocType: " + docname + " . WithParent=" + withParent);
		}
		String module = (String)podt.get("module");
		AgmDocTypeLoad ans = null;
		
		// Doctypes inside a different doc group get a prefixed table name
		if (docname.equals(docgroupName))
		{
			// Docname "Item" in its own group gives table "tabItem"; docname "Item Price" in group
			// "Item" gives "tabItem_Item Price".
			String tableName = "tab" + docname;
			ans = new_AgmDocTypeLoad(module, docname, tableName);
		} else
		{
			String tableName = "tab" + docgroupName + "_" + docname;
			ans = new_AgmDocTypeLoad(module, docname, tableName);
			ans.setName(docgroupName);
		}
			
		String autoname = (String)podt.get("autoname");
		
		String title_field = (String)podt.get("title_field");
		
		String search_fields = (String)podt.get("search_fields");
		
		// Gson reads JSON numbers as Double when the target is Object, hence the Double casts and
		// the intValue() == 1 checks.
		Double issingle = (Double)podt.get("issingle");
		if (issingle != null && issingle.intValue() == 1)
		{
			ans.is_single_type = true;
		}
		
		if (autoname != null) ans.setAutoname(autoname);
		if (title_field != null) ans.setTitleField(title_field);
		if (search_fields != null) ans.setSearchFields(search_fields);

		// JSON for "dashboard"
		ans.dashboard = (Map)podt.get("__dashboard");

		List<Object> data = (List<Object>)podt.get("fields");
		for (Object f : data)
		{
			Map<String, Object> podf = (Map)f;
			
			load_doctype_load_field(docgroupName, ans, podf);
		}
		
		// TODO - Can this go elsewhere?
		if (withParent || ErpNext_Vars.doctype_has_parent.contains(docname))
		{
			// Add "parenttype", "parent" and "parentfield"
			if (!ans.fields.containsKey("parenttype"))
			{
				ans.addField(new AgmDocField("parenttype", "parenttype").setType(AgmDocFieldType.parent_type));
			}
			if (!ans.fields.containsKey("parent"))
			{
				ans.addField(new AgmDocField("parent", "parent").setType(AgmDocFieldType.parent));
			}
			if (!ans.fields.containsKey("parentfield"))
			{
				ans.addField(new AgmDocField("parentfield", "parentfield").setType(AgmDocFieldType.parent_field));
			}
		}
		
		// Now, dynamically load dependent types
		for (AgmDocType_Relationship relationship : ans.relationships.values())
		{
			// Table fields create relationships with no target type; resolving them here may load
			// further doctypes recursively, and a target that cannot be loaded stops the load with
			// an AssertionError.
			if (relationship.docType == null)
			{
				relationship.docType = getDoctype(relationship.doctypeName);
				if (relationship.docType == null)
				{
					throw new AssertionError();
				}
			}
		}
		
		// Runs only after all fields and relationships are in place.
		ans.finalizeLoad();
		
		return ans;
	}

	/**
	 * Adds one docfield to the doctype. Section and column breaks become layout fields, Table
	 * fields become relationships, and every other fieldtype becomes a data field with its flags.
	 */
	public void load_doctype_load_field
	(
			String docgroupName,
			AgmDocType doctype,
			Map<String, Object> podf
	)
	throws IOException
	{
		String parent = (String)podf.get("parent");
		
		String fieldname = (String)podf.get("fieldname");
		
		String label = (String)podf.get("label");
		
		String fieldtype = (String)podf.get("fieldtype");
		
		Double in_filter = (Double)podf.get("in_filter");
		
		Double in_list_view = (Double)podf.get("in_list_view");
		
		String defaultExpr = (String)podf.get("default");
		
		Double reqd = (Double)podf.get("reqd");
		
		Double search_index = (Double)podf.get("search_index");
		
		Double in_standard_filter = (Double)podf.get("in_standard_filter");
		
		Double dLength = (Double)podf.get("length");
		
		String options = (String)podf.get("options");
		
		String[] options_as_array = null;
		if (options != null)
		{
			// One option per line, split on LF or CRLF.
			options_as_array = options.split("\\r?\\n");
		}
		
		// With the check on, a field whose parent differs from the doctype's docname, null
		// included, is dropped; with it off, a missing parent defaults to the docname, which keys
		// the length override below.
		if (ErpNext_Vars.check_docfield_parent)
		{
			if (!doctype.docname.equals(parent)) return;
		} else
		{
			if (parent == null) parent = doctype.docname;
		}

		if ("Section Break".equals(fieldtype))
		{
			AgmDocField_SectionBreak field = new AgmDocField_SectionBreak(fieldname, label);
			doctype.addField(field);
		} else if ("Column Break".equals(fieldtype))
		{
			AgmDocField_ColumnBreak field = new AgmDocField_ColumnBreak(fieldname, label);
			doctype.addField(field);
		} else if ("Table".equals(fieldtype))
		{
			// I don't really have a child type yet, so I can't complete the relationship
			if (ErpNext_Vars.debug_docgroup)
			{
				System.out.println("   --- DocType_Relationship( \"" + fieldname + "\", \"" + options + "\" )");
			}
			
			// The target type is named by options and joined on the "parent" column; load_doctype
			// resolves it later.
			AgmDocType_Relationship relationship = new AgmDocType_Relationship(fieldname, options, "parent", null);
			relationship.docgroupName = docgroupName;
			doctype.addRelationship(relationship);
		} else
		{
			// Only the fieldtypes listed below get a database datatype; any other fieldtype leaves
			// it null.
			String dbDatatype = null;
			if ("Int".equals(fieldtype))
			{
				dbDatatype = "int";
			} else if ("Check".equals(fieldtype))
			{
				dbDatatype = "int";
			} else if ("Float".equals(fieldtype))
			{
				dbDatatype = "float";
			} else if ("Date".equals(fieldtype))
			{
				dbDatatype = "date";
			} else if ("Time".equals(fieldtype))
			{
				dbDatatype = "time";
			} else if ("Currency".equals(fieldtype))
			{
				dbDatatype = "decimal(24,4)";
			}
			
			Integer length = null;
			if (dLength != null)
			{
				length = dLength.intValue();
			}
			
			// For example "Item.item_name", which matches ErpNext_Overrides.docfield_length and so
			// replaces any docfield length with 256.
			String key = parent + "." + fieldname;
			
			// Length overrides
			Integer override_length = ErpNext_Overrides.docfield_length.get(key);
			if (override_length != null) length = override_length;
			
			// A length of 0, whether from the docfield or from an override, means no length.
			if (length != null && length == 0) length = null;
			
			AgmDocField field = new AgmDocField(fieldname, label, fieldtype, length).setDbDatatype(dbDatatype);
			// The field is added before its flags are set, so the setters below change the
			// instance the doctype already holds.
			doctype.addField(field);

			if (reqd != null && reqd.intValue() == 1)
			{
				field.setNullable(false);
			}
			
			if (search_index != null && search_index.intValue() == 1)
			{
				field.setSearchIndex(true);
			}
			
			if (in_filter != null && in_filter.intValue() == 1)
			{
				field.setInFilter(true);
			}
			
			if (in_list_view != null && in_list_view.intValue() == 1)
			{
				field.setInListView(true);
			}
			
			if (in_standard_filter != null && in_standard_filter.intValue() == 1)
			{
				field.setInStandardFilter(true);
			}
			
			if ("Select".equals(fieldtype))
			{
				// A Select field may have no options.
				if (options_as_array != null)
				{
					for (String o : options_as_array)
					{
						field.addOption(o);
					}
				}
			}
			if (defaultExpr != null)
			{
				field.setDefaultExpr(defaultExpr);
			}
		}
	}
}
