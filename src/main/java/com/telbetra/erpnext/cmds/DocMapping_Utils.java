/*
 * Builds an unsaved target document, such as a purchase order, from an existing source document
 * and returns it as JSON under "message". source_makeTarget fetches the source, then either
 * creates a fresh target from the target doctype or parses a JSON target supplied by the caller.
 * It copies the header fields, and source_makeTarget_makeItems then appends one child row for each
 * source item. Both copy steps follow the same merge rule: system fields are skipped, and a source
 * value only fills a target field that is missing or null. The two public wrappers fix the doctype
 * names for the two supported flows.
 */
package com.telbetra.erpnext.cmds;

import com.telbetra.core.Global_Vars;
import com.telbetra.erpnext.ERP_Utils;
import com.telbetra.erpnext.ErpNext_Doctypes;
import com.telbetra.erpnext.objects.AgmDocBaseField;
import com.telbetra.erpnext.objects.AgmDocField;
import com.telbetra.erpnext.objects.AgmDocType;
import com.telbetra.erpnext.services.XTask_GetDoc;
import com.telbetra.web.AgmUserInfo;

import java.io.IOException;
import java.sql.SQLException;
import java.util.Date;
import java.util.HashMap;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;

public class DocMapping_Utils {
    /**
     * The constructor is private, so callers reach the methods only through the shared Instance
     * field.
     */
    private DocMapping_Utils() {
    }
    
    public String materialRequest_makePurchaseOrder(AgmUserInfo login, String docName, String target_doc)
            throws IOException,
            SQLException {
        
        return source_makeTarget(login, "Material Request", docName, "Purchase Order", "Purchase Order Item", target_doc);
    }

    public String purchaseOrder_makePurchaseReceipt(AgmUserInfo login, String docName, String target_doc)
            throws IOException,
            SQLException {
        
        return source_makeTarget(login, "Purchase Order", docName, "Purchase Receipt", "Purchase Receipt Item", target_doc);
    }

    /**
     * Expects target_doc to already hold a mutable "items" list, because each new row is appended
     * to it without checking for null.
     */
    private void source_makeTarget_makeItems(AgmUserInfo login, Map source_doc, Map target_doc, AgmDocType target_items_doctype) throws IOException, SQLException {
        List<Map> source_doc_docs = (List<Map>) source_doc.get("docs");
        // If there is no source document, the target keeps whatever items it already has.
        if (source_doc_docs.size() == 0) {
            return;
        }
        Map source_doc_doc_0 = source_doc_docs.get(0);

        List<Map> source_doc_doc_0_items = (List<Map>) source_doc_doc_0.get("items");
        List<Map> items = (List<Map>) target_doc.get("items");
        for (Map item : source_doc_doc_0_items) {
            // Each row starts from the item doctype's defaults and is marked local and
            // unsubmitted. Its timestamps are removed, and it is linked to the parent through the
            // target's doctype, the target's name and the "items" field.
            Map target_item_doc = target_items_doctype.createNewDoc();
            target_item_doc.put("__islocal", 1);
            target_item_doc.put("owner", login.getErpName());
            target_item_doc.put("docstatus", 0);
            target_item_doc.remove("creation");
            target_item_doc.remove("modified");
            target_item_doc.remove("modified_by");
            target_item_doc.put("parenttype", target_doc.get("doctype"));
            target_item_doc.put("parent", target_doc.get("name"));
            target_item_doc.put("parentfield", "items");
            for (Map.Entry<String, AgmDocBaseField> entry : target_items_doctype.fields.entrySet()) {
                String key = entry.getKey();
                AgmDocBaseField baseField = entry.getValue();
                if (baseField instanceof AgmDocField) {
                    // Skipping these keys stops source values from overwriting the row's identity
                    // and the parent link set just above.
                    if ("owner".equals(key)
                            || "creation".equals(key)
                            || "modified".equals(key)
                            || "modified_by".equals(key)
                            || "docstatus".equals(key)
                            || "name".equals(key)
                            || "parenttype".equals(key)
                            || "parent".equals(key)
                            || "parentfield".equals(key)
                            ) {
                        continue;
                    }
                    
                    // For example, if the source qty is 5 and the row has qty null, the row gets
                    // 5; if the row already has 1, it stays 1. A null source value only adds the
                    // key when it is absent, so the key ends up present with a null value.
                    Object value = item.get(key);
                    if (value != null) {
                        if (target_item_doc.get(key) == null) {
                            target_item_doc.put(key, value);
                        }
                    } else {
                        // value == null
                        if (!target_item_doc.containsKey(key)) {
                            target_item_doc.put(key, value);
                        }
                    }
                }
            }

            // The row is finalized before it joins the parent's list.
            target_items_doctype.createNewDoc_Finalize(target_item_doc);
            items.add(target_item_doc);
        }
    }

    public String source_makeTarget(AgmUserInfo login, String sourceDoctypeName, String sourceDocName, String targetDoctypeName, String targetItemsDoctypeName, String param_target_doc)
            throws IOException,
            SQLException {

        Map source_doc = new LinkedHashMap();
        // The fetched response is written into source_doc; the code below expects it to contain a
        // "docs" list.
        XTask_GetDoc.Instance.getJson_throwException(login, sourceDoctypeName, sourceDocName, null, source_doc);
        AgmDocType target_doctype = ErpNext_Doctypes.Instance.getDoctype(targetDoctypeName);
        AgmDocType target_items_doctype = ErpNext_Doctypes.Instance.getDoctype(targetItemsDoctypeName);

        Date now = new Date();

        Map target_doc = null;
        // A fresh target gets its audit fields from the login and the current time. A
        // caller-supplied target keeps its own audit fields and is not finalized again.
        if (param_target_doc == null) {
            target_doc = target_doctype.createNewDoc();
            target_doc.put("docstatus", 0);
            target_doc.put("owner", login.getErpName());
            target_doc.put("creation", Global_Vars.sdf_date.format(now));
            target_doc.put("modified", Global_Vars.sdf_date.format(now));
            target_doc.put("modified_by", login.getErpName());
            target_doc.put("__islocal", 1);
        } else {
            // Gson turns a JSON object parsed as Object into a Map, and turns its numbers into
            // Double values.
            target_doc = (Map) Global_Vars.gson.fromJson(param_target_doc, Object.class);
        }

        List<Map> source_doc_docs = (List<Map>) source_doc.get("docs");
        Map source_doc_doc_0 = null;
        // With an empty "docs" list, the header copy is skipped, but items and __onload are still
        // handled.
        if (source_doc_docs.size() > 0) {
            source_doc_doc_0 = source_doc_docs.get(0);
        }

        if (source_doc_doc_0 != null) {
            for (Map.Entry<String, AgmDocBaseField> entry : target_doctype.fields.entrySet()) {
                String key = entry.getKey();
                AgmDocBaseField baseField = entry.getValue();
                if (baseField instanceof AgmDocField) {
                    if ("owner".equals(key)
                            || "creation".equals(key)
                            || "modified".equals(key)
                            || "modified_by".equals(key)
                            || "docstatus".equals(key)
                            || "name".equals(key)
                            || "parenttype".equals(key)
                            || "parent".equals(key)
                            || "parentfield".equals(key)
                            ) {
                        continue;
                    }

                    Object value = source_doc_doc_0.get(key);
                    if (value != null) {
                        if (target_doc.get(key) == null) {
                            target_doc.put(key, value);
                        }
                    } else {
                        // value == null
                        if (!target_doc.containsKey(key)) {
                            target_doc.put(key, value);
                        }
                    }
                }
            }
        }
        
        Map __onload = new LinkedHashMap();
        __onload.put("load_after_mapping", true);
        // Marks the result with an __onload map whose load_after_mapping flag is true.
        ERP_Utils.setIfNotNull(target_doc, "__onload", __onload);
        
        if (param_target_doc == null) {
            target_doctype.createNewDoc_Finalize(target_doc);
        }
        // Items are built after the header is finalized, so each row reads the target's current
        // doctype and name.
        source_makeTarget_makeItems(login, source_doc, target_doc, target_items_doctype);

        
        // The whole target document is wrapped under "message" before it is serialized.
        Map map = new HashMap();
        map.put("message", target_doc);
        return Global_Vars.gson.toJson(map);
    }

    /**
     * A single shared instance; the class keeps no fields of its own, so calls share no state
     * through it.
     */
    public static DocMapping_Utils Instance = new DocMapping_Utils();
}
