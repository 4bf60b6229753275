/*
 * Registry of document mappings. doMapping finds the first registered mapping whose source and
 * target doctype names match the given names exactly, and returns that mapping's new document. It
 * returns null when no mapping matches.
 */
package com.telbetra.erpnext.cmds;

import com.telbetra.erpnext.objects.AgmDocType;
import com.telbetra.web.AgmUserInfo;

import java.util.ArrayList;
import java.util.List;
import java.util.Map;

public class FDocMapping {
	
	/**
	 * The mappings are checked in the order they were added, and the first match wins.
	 */
	private List<DocMapping> mappings = new ArrayList<>();
	
	private FDocMapping() {
		mappings.add(DocMapping_MaterialRequest_To_PurchaseOrder.Instance);
	}
	
	public Map doMapping(AgmUserInfo userInfo, AgmDocType sourceDoctype, String sourceDoctypeName, Map sourceDoc, AgmDocType targetDoctype, String targetDoctypeName) {
		Map ans = null;
		
		for (DocMapping mapping : mappings) {
			if (sourceDoctypeName.equals(mapping.sourceDoctypeName) &&
				targetDoctypeName.equals(mapping.targetDoctypeName)) {
			
				ans = mapping.doMapping(userInfo, sourceDoc, targetDoctype);
				break;
			}
		}
		
		// Null here means that no registered mapping handles this pair of doctypes.
		return ans;
	}

	public static FDocMapping Instance = new FDocMapping();

}
