/*
 * Seeds each new Sales Order document with an __onload map holding an empty contact_list, an empty
 * addr_list and an empty dashboard_info map, then runs the base finalization.
 */
package com.telbetra.erpnext.doctypes.ext;

import com.telbetra.erpnext.objects.AgmDocTypeLoad;

import java.util.ArrayList;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;

public class AgmDocType_Ext_Sales_Order extends AgmDocTypeLoad
{
   public AgmDocType_Ext_Sales_Order(String module, String name, String tableName)
   {
      super(module, name, tableName);
   }

   /**
    * This class registers no relationships for these keys, so the containers are created empty
    * here and nothing in this class fills them.
    */
   @Override public void createNewDoc_Finalize(Map<String, Object> doc)
   {
      Map<String, Object> __onload = new LinkedHashMap<>();
      doc.put("__onload", __onload);
      
      List<Map<String, Object>> __onload_contact_list = new ArrayList<>();
      __onload.put("contact_list", __onload_contact_list);
      
      List<Map<String, Object>> __onload_addr_list = new ArrayList<>();
      __onload.put("addr_list", __onload_addr_list);
      
      Map<String, Object> __onload_dashboard_info = new LinkedHashMap<>();
      __onload.put("dashboard_info", __onload_dashboard_info);
      
      super.createNewDoc_Finalize(doc);
   }

}
