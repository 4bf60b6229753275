/*
 * Seeds each new Project document with an __onload map holding an empty activity_summary list. The
 * map is filled before it is attached, and the base finalization then runs.
 */
package com.telbetra.erpnext.doctypes.ext;

import com.telbetra.erpnext.objects.AgmDocTypeLoad;

import java.util.ArrayList;
import java.util.LinkedHashMap;
import java.util.Map;

public class AgmDocType_Ext_Project extends AgmDocTypeLoad
{
   public AgmDocType_Ext_Project(String module, String name, String tableName)
   {
      super(module, name, tableName);
   }
   
   @Override public void createNewDoc_Finalize(Map<String, Object> doc)
   {
      Map<String, Object> __onload = new LinkedHashMap<>();
      __onload.put("activity_summary", new ArrayList<>());
      doc.put("__onload", __onload);
      
      super.createNewDoc_Finalize(doc);
   }
}
