package com.telbetra.erpnext.cmds;

import com.telbetra.erpnext.ErpNext_Doctypes;
import com.telbetra.erpnext.objects.AgmDocBaseField;
import com.telbetra.erpnext.objects.AgmDocField;
import com.telbetra.erpnext.objects.AgmDocType;
import com.telbetra.web.AgmUserInfo;

import java.util.ArrayList;
import java.util.List;
import java.util.Map;

/**
 * Maps a Material Request to a Purchase Order. The inherited copy handles the header fields, then
 * each entry of the source "items" list becomes a new Purchase Order Item appended to the target's
 * "items". Each row is created from the Purchase Order Item doctype and linked to the parent
 * order. It is filled by the same null-only rules as the header and then passed to
 * createNewDoc_Finalize.
 */
public class DocMapping_MaterialRequest_To_PurchaseOrder extends DocMapping {
	
	private DocMapping_MaterialRequest_To_PurchaseOrder() {
		super("Material Request", "Purchase Order");
	}

	@Override
	public void doMappingDoc(AgmUserInfo userInfo, Map sourceDoc, AgmDocType targetDoctype, Map targetDoc) {
		super.doMappingDoc(userInfo, sourceDoc, targetDoctype, targetDoc);

		AgmDocType targetItemDoctype = ErpNext_Doctypes.Instance.getDoctype("Purchase Order Item");
		
		List<Map> source_items = (List<Map>) sourceDoc.get("items");
		// If createNewDoc already supplied an items list, the new rows are appended to it rather
		// than replacing it.
		List<Map> target_items = (List<Map>) targetDoc.get("items");
		if (target_items == null) {
			target_items = new ArrayList<>();
			targetDoc.put("items", target_items);
		}
		
		for (Map item : source_items) {
			Map targetItemDoc = targetItemDoctype.createNewDoc();
			
			targetItemDoc.put("__islocal", 1);
			targetItemDoc.put("owner", userInfo.getErpName());
			targetItemDoc.put("docstatus", 0);
			
			// The row keeps no creation or modified stamps, unlike the parent order, which
			// doMapping stamps.
			targetItemDoc.remove("creation");
			targetItemDoc.remove("modified");
			targetItemDoc.remove("modified_by");
			
			targetItemDoc.put("parenttype", "Purchase Order");
			// This reads the parent's name, so it relies on doMapping having set "name" before it
			// calls doMappingDoc.
			targetItemDoc.put("parent", targetDoc.get("name"));
			targetItemDoc.put("parentfield", "items");
			
			// stock_uom is set before the field loop, and the loop never overwrites a non-null
			// value. An item with uom "Box" and stock_uom "Nos" therefore ends up with stock_uom
			// "Box".
			Object uom = item.get("uom");
			if (uom != null) {
				targetItemDoc.put("stock_uom", uom);
			}
			
			for (Map.Entry<String, AgmDocBaseField> entry : targetItemDoctype.fields.entrySet()) {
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
					
					Object value = item.get(key);
					if (value != null) {
						if (targetItemDoc.get(key) == null) {
							targetItemDoc.put(key, value);
						}
					} else {
						if (!targetItemDoc.containsKey(key)) {
							targetItemDoc.put(key, value);
						}
					}
				}
			}
			
			// Finalize runs only after every field has been filled, just before the row is added
			// to the order.
			targetItemDoctype.createNewDoc_Finalize(targetItemDoc);

			target_items.add(targetItemDoc);
		}
	}

	public static DocMapping_MaterialRequest_To_PurchaseOrder Instance = new DocMapping_MaterialRequest_To_PurchaseOrder();

}
