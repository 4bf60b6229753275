/*
 * Describes one group of related doctypes read from a per-group JSON definition, and builds their
 * loaded forms on demand. A group is filled through addDocType, then register publishes it in the
 * shared ErpNext_Vars registries. Later, load(name) returns a cached AgmDocType or calls reload,
 * which parses the group's JSON, picks the doc with that name and turns it into an AgmDocTypeLoad
 * through load_doctype and load_doctype_load_field. Child doctypes get a group-prefixed table name
 * and parent link columns.
 */
package com.telbetra.erpnext.objects;

import com.telbetra.erpnext.ErpNext_Vars;
import com.google.gson.Gson;
import com.google.gson.GsonBuilder;

import java.io.File;
import java.io.IOException;
import java.lang.reflect.InvocationTargetException;
import java.nio.charset.StandardCharsets;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;

import org.apache.commons.io.FileUtils;

public class AgmDocGroup {
	public String module;
	public String docgroupName;
	/**
	 * Keyed by doctype name in insertion order; a repeated name replaces the earlier info but
	 * keeps its original position.
	 */
	public Map<String, AgmDocTypeInfo> doctypeNames = new LinkedHashMap<>();
	public Map<String, AgmDocType> doctypes = new LinkedHashMap<>(); // key=doctype, value=AgmDocType load-ed
	
	public AgmDocGroup(String module, String docgroupName) {
		this.module = module;
		this.docgroupName = docgroupName;
	}
	
	public void addDocType(String moduleName, String doctypeName, String documentType) {
		doctypeNames.put(doctypeName, new AgmDocTypeInfo(doctypeName, moduleName, documentType));
	}
	
	/**
	 * True as soon as any doctype has document_type Document or Setup; an empty group gives false.
	 */
	public boolean hasDocumentOrSetup() {
		for (AgmDocTypeInfo di : doctypeNames.values()) {
			if ("Document".equals(di.document_type))
				return true;
			if ("Setup".equals(di.document_type))
				return true;
		}
		return false;
	}
	
	/**
	 * Must run once per group name: the duplicate check comes before any doctype is mapped, so a
	 * second group with the same name fails without touching the doctype index.
	 */
	public void register() {
		if (ErpNext_Vars.docgroups.containsKey(this.docgroupName))
			throw new AssertionError("Duplication DocGroup="+this.docgroupName);
		
		for (Map.Entry<String, AgmDocTypeInfo> entry : this.doctypeNames.entrySet()) {
			String doctypeName = entry.getKey();
			
			if (ErpNext_Vars.debug_docgroup) System.out.println("----- register doctype="+doctypeName
					+" | "+this.module
					+"."+this.docgroupName
					);
			ErpNext_Vars.doctypeName_to_docgroups_put(doctypeName, this);
		}
		// Done last so the group appears in docgroups only after all its doctype names point to
		// it.
		ErpNext_Vars.docgroups.put(this.docgroupName, this);
	}
	
	/**
	 * Caches per doctype name: the first call reads and parses the group's JSON file, and later
	 * calls return the same object.
	 */
	public AgmDocType load(String cn) throws IOException {
		if (this.doctypes.containsKey(cn)) {
			return this.doctypes.get(cn);
		}
		
		AgmDocType ans = this.reload(cn);
		// A doctype absent from the file yields null and is not cached, so each later call reads
		// the file again.
		if (ans != null)
			this.doctypes.put(cn, ans);
		
		return ans;
	}
	
	/**
	 * Constructor signature (module, name, tableName) that an extension class must declare for
	 * new_AgmDocTypeLoad to use it.
	 */
	static private final Class[] cArg = {String.class, String.class, String.class};
	protected AgmDocType reload(String cn) throws IOException {
		AgmDocType ans = null;
		
		GsonBuilder gsonBuilder = new GsonBuilder();
		Gson gson = gsonBuilder.create();
		String json = null;

		// Prefer the workflow definition, fall back to getdoctype.json
		try {
			String fn = ErpNext_Vars.DOCTYPES_DIR + this.docgroupName + "/0wf.json";
			json = FileUtils.readFileToString(new File(fn), StandardCharsets.UTF_8);
			System.out.println("--- Success readFileToString( "+fn+" ) for "+cn);
		} catch (IOException e) {
			json = null;
		}
		
		if (json == null) {
			String fn = ErpNext_Vars.DOCTYPES_DIR + this.docgroupName + "/getdoctype.json";
			json = FileUtils.readFileToString(new File(fn), StandardCharsets.UTF_8);
			System.out.println("--- Success readFileToString( "+fn+" ) for "+cn);
		}
		
		// Gson parses into plain maps and lists with every number as a Double, which is why
		// numeric flags are cast to Double further down.
		Map dt = (Map)gson.fromJson(json, Object.class);
		List docs = (List)dt.remove("docs");
		for (Object doc : docs) {
			Map<String, Object> docMap = (Map<String, Object>)doc;
			String doc_name = (String)docMap.get("name");
			// Only the first doc whose name matches is loaded; the group's own doc is the parent,
			// and any other matching doc is treated as a child table and gets parent columns.
			if (cn.equals(doc_name)) {
				if (this.docgroupName.equals(doc_name)) {
					ans = load_doctype(docMap, cn, this.docgroupName, false);
				} else {
					ans = load_doctype(docMap, cn, this.docgroupName, true);
				}
				break;
			}
		}
		return ans;
	}
	 
	private AgmDocTypeLoad new_AgmDocTypeLoad(String module, String name, String tableName) {
		AgmDocTypeLoad ans = null;
		// Use a doctype-specific extension class when one exists
		try {
	        // Spaces and hyphens become underscores, e.g. "Sales Order-Item" gives
	        // AgmDocType_Ext_Sales_Order_Item.
	        String className = "com.telbetra.erpnext.doctypes.ext.AgmDocType_Ext_"+name.replace(" ", "_").replace("-", "_");
	        Class clazz = Class.forName(className);
			ans = (AgmDocTypeLoad)clazz.getDeclaredConstructor(cArg).newInstance(module, name, tableName);
		} catch (ClassNotFoundException | InstantiationException | IllegalAccessException | IllegalArgumentException | InvocationTargetException | NoSuchMethodException | SecurityException e) {}
		
		if (ans == null)
			ans = new AgmDocTypeLoad(module, name, tableName);
		
		return ans;
	}
	
	private AgmDocType load_doctype(Map<String, Object> podt, String docname, String docgroupName, boolean withParent) throws IOException {
		if (ErpNext_Vars.debug_docgroup) System.out.println("--- Loading DocType: "+docname+" . WithParent="+withParent);
		String module = (String)podt.get("module");
		AgmDocTypeLoad ans = null;
		String tableName = null;
		if (docname.equals(docgroupName)) {
			tableName = "tab"+docname;
			ans = new_AgmDocTypeLoad(module, docname, tableName);
		} else {
			// Child tables are prefixed with the group, e.g. group "Quotation" and doctype
			// "Quotation Item" give "tabQuotation_Quotation Item".
			tableName = "tab"+docgroupName+"_"+docname;
			ans = new_AgmDocTypeLoad(module, docname, tableName);
			ans.setName(docgroupName);
		}
		
		String autoname = (String)podt.get("autoname");
		String title_field = (String)podt.get("title_field");
		String search_fields = (String)podt.get("search_fields");
		// Only issingle equal to 1 sets the single flag; an absent value or any other value leaves
		// it untouched.
		Double issingle = (Double)podt.get("issingle");
		if (issingle != null && issingle.intValue()==1)
			ans.is_single_type = Boolean.TRUE;
		if (autoname != null)
			ans.setAutoname(autoname);
		if (title_field != null)
			ans.setTitleField(title_field);
		if (search_fields != null)
			ans.setSearchFields(search_fields);

		List<Object> data = (List)podt.get("fields");
		for (Object field : data) {
			Map<String, Object> podf = (Map<String, Object>)field; // field definition properties
			load_doctype_load_field(ans, podf);
		}
		
		// Parent link columns are added after the JSON fields and only when not already defined
		// there, so a doctype declaring its own parent field keeps that definition.
		if (withParent || ErpNext_Vars.doctype_has_parent.contains(docname) ) {
			if (!ans.fields.containsKey("parenttype"))
				ans.addField(new AgmDocField("parenttype", "parenttype")
						.setType(AgmDocFieldType.parent_type));
			if (!ans.fields.containsKey("parent"))
				ans.addField(new AgmDocField("parent", "parent")
						.setType(AgmDocFieldType.parent));
			if (!ans.fields.containsKey("parentfield"))
				ans.addField(new AgmDocField("parentfield", "parentfield")
						.setType(AgmDocFieldType.parent_field));
		}
		// Table fields leave docType null; each one is resolved here within this group, and an
		// unresolvable target stops loading with an AssertionError.
		for (AgmDocType_Relationship relationship : ans.relationships.values()) {
			if (relationship.docType == null) {
				relationship.docType = ErpNext_Vars.getDocType(relationship.doctypeName, docgroupName);
				if (relationship.docType == null)
					throw new AssertionError();
			}
		}
		// Runs after fields, parent columns and relationships are all in place.
		ans.finalizeLoad();
		return ans;
	} // AgmDocType load_doctype(

	
	private void load_doctype_load_field(AgmDocType ans
			, Map<String, Object> podf
			) throws IOException {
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
		String options = (String)podf.get("options");
		String[] options_as_array = null;
		if (options != null) {
			// Options split on LF or CRLF, e.g. "Draft\r\nPaid" gives Draft and Paid; they are
			// used only for Select fields.
			options_as_array = options.split("\\r?\\n");
		}

		// Only fields belonging to this doctype
		if (!ans.docname.equals(parent))
			return;
		
		if ("Section Break".equals(fieldtype)) {
			AgmDocField_SectionBreak field = new AgmDocField_SectionBreak(fieldname, label);
			ans.addField(field);
		} else if ("Column Break".equals(fieldtype)) {
			AgmDocField_ColumnBreak field = new AgmDocField_ColumnBreak(fieldname, label);
			ans.addField(field);
		} else if ("Table".equals(fieldtype)) {
			if (ErpNext_Vars.debug_docgroup) System.out.println("   --- DocType_Relationship( \""+fieldname+"\", \""+options+"\" )");
			// A Table field's options name the child doctype, which links back through its parent
			// column; the target doctype is resolved later in load_doctype.
			AgmDocType_Relationship relationship = new AgmDocType_Relationship(fieldname, options, "parent", null);
			relationship.docgroupName = docgroupName;
			ans.addRelationship(relationship);
		} else {
			String dbDatatype = null;
			Integer length = null ;
			
			// Types not listed here, such as Data or Link, keep a null dbDatatype, and length is
			// always null.
			if ("Int".equals(fieldtype)) {
				dbDatatype = "int";
			} else if ("Check".equals(fieldtype)) {
				dbDatatype = "int";
			} else if ("Float".equals(fieldtype)) {
				dbDatatype = "float";
			} else if ("Date".equals(fieldtype)) {
				dbDatatype = "date";
			} else if ("Time".equals(fieldtype)) {
				dbDatatype = "time";
			} else if ("Currency".equals(fieldtype)) {
				dbDatatype = "decimal(24,4)";
			}
			
			AgmDocField field = new AgmDocField(fieldname, label, fieldtype, length).setDbDatatype(dbDatatype);
			ans.addField(field);
			// Each flag applies only when its value is exactly 1; reqd of 1 makes the column
			// non-nullable.
			if (reqd != null && reqd.intValue() == 1)
				field.setNullable(Boolean.FALSE);
			if (search_index != null && search_index.intValue() == 1)
				field.setSearchIndex(Boolean.TRUE);
			if (in_filter != null && in_filter.intValue() == 1)
				field.setInFilter(Boolean.TRUE);
			if (in_list_view != null && in_list_view.intValue() == 1)
				field.setInListView(Boolean.TRUE);
			if (in_standard_filter != null && in_standard_filter.intValue() == 1)
				field.setInStandardFilter(Boolean.TRUE);
			
			if ("Select".equals(fieldtype)) {
				if (options_as_array != null) {
					for (String o : options_as_array)
						field.addOption(o);
				}
			}
			if (defaultExpr != null)
				field.setDefaultExpr(defaultExpr);
		}
	} // void load_doctype_load_field(

}
