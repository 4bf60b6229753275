/*
 * Gives each new Item document an __onload map in which is_website_generator and published are
 * true and sle_exists is the string "not exists", then runs the base finalization.
 */
package com.telbetra.erpnext.doctypes.ext;

import com.telbetra.erpnext.objects.AgmDocTypeLoad;

import java.util.LinkedHashMap;
import java.util.Map;

public class AgmDocType_Ext_Item extends AgmDocTypeLoad
{
   public AgmDocType_Ext_Item(String module, String name, String tableName)
   {
      super(module, name, tableName);
   }
   
   @Override public void createNewDoc_Finalize(Map<String, Object> doc)
   {
      Map<String, Object> __onload = new LinkedHashMap<>();
      doc.put("__onload", __onload);
      
      __onload.put("is_website_generator", true);
      __onload.put("sle_exists", "not exists");
      __onload.put("published", true);
      
      super.createNewDoc_Finalize(doc);
   }
}
