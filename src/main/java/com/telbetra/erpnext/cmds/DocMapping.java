/*
 * Builds a new target document from a source payload. doMapping creates an empty target from the
 * target doctype and stamps the system fields: name, docstatus, owner, creation, modified and
 * modified_by. It then copies plain fields from the first entry of the payload's "docs" list
 * through doMappingDoc, and marks the result with __onload.load_after_mapping. Subclasses override
 * doMappingDoc to add child rows, and FDocMapping picks a subclass by the two doctype names held
 * here.
 */
package com.telbetra.erpnext.cmds;

import com.telbetra.core.Global_Vars;
import com.telbetra.erpnext.ERP_Utils;
import com.telbetra.erpnext.objects.AgmDocBaseField;
import com.telbetra.erpnext.objects.AgmDocField;
import com.telbetra.erpnext.objects.AgmDocType;
import com.telbetra.web.AgmUserInfo;

import java.util.Date;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;
import java.util.UUID;

public class DocMapping {
	
	public final String sourceDoctypeName;
	public final String targetDoctypeName;
	
	protected DocMapping(String sourceDoctypeName, String targetDoctypeName) {
		this.sourceDoctypeName = sourceDoctypeName;
		this.targetDoctypeName = targetDoctypeName;
	}
	
	// Copies plain fields from the source, skipping the system fields set by the caller
	public void doMappingDoc(AgmUserInfo userInfo, Map sourceDoc, AgmDocType targetDoctype, Map targetDoc) {
		// Only AgmDocField entries of the target doctype are considered. Source keys that the
		// target doctype lacks are never copied.
		for (Map.Entry<String, AgmDocBaseField> entry : targetDoctype.fields.entrySet()) {
			String key = entry.getKey();
			AgmDocBaseField baseField = entry.getValue();

			if ((baseField instanceof AgmDocField) &&
				!"owner".equals(key) && 
				!"creation".equals(key) && 
				!"modified".equals(key) && 
				!"modified_by".equals(key) && 
				!"docstatus".equals(key) && 
				!"name".equals(key) && 
				!"parenttype".equals(key) && 
				!"parent".equals(key) && 
				!"parentfield".equals(key)) {
				
				// A non-null source value fills the target only where the target value is null or
				// absent. A null source value only adds a key that is absent. For example, target
				// currency "USD" with source "EUR" stays "USD".
				Object value = sourceDoc.get(key);
				if (value != null) {
					if (targetDoc.get(key) == null) {
						targetDoc.put(key, value);
					}
				} else {
					if (!targetDoc.containsKey(key)) {
						targetDoc.put(key, value);
					}
				}
			}
		}
	}

	public Map doMapping(AgmUserInfo userInfo, Map sourceDoc, AgmDocType targetDoctype) {
		Date now = new Date();
		
		Map targetDoc = targetDoctype.createNewDoc();
		
		// The system fields are set before doMappingDoc runs, and doMappingDoc skips these keys,
		// so the values stamped here survive the copy.
		targetDoc.put("name", UUID.randomUUID().toString());
		targetDoc.put("docstatus", 0);
		targetDoc.put("owner", userInfo.getErpName());
		targetDoc.put("creation", Global_Vars.sdf_date.format(now));
		targetDoc.put("modified", Global_Vars.sdf_date.format(now));
		targetDoc.put("modified_by", userInfo.getErpName());
		targetDoc.put("__islocal", 1);
		
		// sourceDoc holds the source documents in a "docs" list; only the first one is mapped
		List<Map> source_doc_docs = (List<Map>) sourceDoc.get("docs");
		
		Map source_doc_doc_0 = null;
		// With an empty "docs" list nothing is copied, and the target keeps only the defaults and
		// system fields.
		if (source_doc_docs.size() > 0) {
			source_doc_doc_0 = source_doc_docs.get(0);
		}
		
		if (source_doc_doc_0 != null) {
			doMappingDoc(userInfo, source_doc_doc_0, targetDoctype, targetDoc);
		}
		
		Map __onload = new LinkedHashMap();
		__onload.put("load_after_mapping", true);
		ERP_Utils.setIfNotNull(targetDoc, "__onload", __onload);
		
		return targetDoc;
	}
	
}
