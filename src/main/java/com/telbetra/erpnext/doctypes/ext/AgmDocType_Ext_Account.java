/*
 * Gives each new Account document an __onload map with can_freeze_account set to true, then runs
 * the base finalization.
 */
package com.telbetra.erpnext.doctypes.ext;

import com.telbetra.erpnext.objects.AgmDocTypeLoad;

import java.util.LinkedHashMap;
import java.util.Map;

public class AgmDocType_Ext_Account extends AgmDocTypeLoad
{
   public AgmDocType_Ext_Account(String module, String name, String tableName)
   {
      super(module, name, tableName);
   }
   
   @Override public void createNewDoc_Finalize(Map<String, Object> doc)
   {
      Map<String, Object> __onload = new LinkedHashMap<>();
      doc.put("__onload", __onload);
      __onload.put("can_freeze_account", true);
      // Runs after __onload is attached, so the base finalization already sees it on the document.
      super.createNewDoc_Finalize(doc);
   }
}
