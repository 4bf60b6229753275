/*
 * Customizes Company in two steps. At load it registers two relationships under __onload,
 * contact_list to Contact and addr_list to Address, each keyed on parent. A new document starts
 * with both lists empty and a transactions_exist flag.
 */
package com.telbetra.erpnext.doctypes.ext;

import com.telbetra.erpnext.objects.AgmDocTypeLoad;
import com.telbetra.erpnext.objects.AgmDocType_Relationship;

import java.util.ArrayList;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;

public class AgmDocType_Ext_Company extends AgmDocTypeLoad
{
   public AgmDocType_Ext_Company(String module, String name, String tableName)
   {
      super(module, name, tableName);
   }

   public void finalizeLoad()
   {
      AgmDocType_Relationship relationship;

      relationship = new AgmDocType_Relationship("__onload", "contact_list", "Contact", "parent", null);
      addRelationship(relationship);

      relationship = new AgmDocType_Relationship("__onload", "addr_list", "Address", "parent", null);
      addRelationship(relationship);
   }

   @Override public void createNewDoc_Finalize(Map<String, Object> doc)
   {
      Map<String, Object> __onload = new LinkedHashMap<>();
      doc.put("__onload", __onload);
      
      List<Map<String, Object>> __onload_contact_list = new ArrayList<>();
      __onload.put("contact_list", __onload_contact_list);
      
      List<Map<String, Object>> __onload_addr_list = new ArrayList<>();
      __onload.put("addr_list", __onload_addr_list);
      
      // Set to TRUE on every new document; nothing here queries the database to decide it.
      __onload.put("transactions_exist", Boolean.TRUE);
      
      super.createNewDoc_Finalize(doc);
   }
}
