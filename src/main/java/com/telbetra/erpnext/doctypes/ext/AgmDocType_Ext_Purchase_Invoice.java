/*
 * Each new Purchase Invoice document gets an __onload map whose make_payment_via_journal_entry is
 * the integer 0, added before the base finalization runs.
 */
package com.telbetra.erpnext.doctypes.ext;

import com.telbetra.erpnext.objects.AgmDocTypeLoad;

import java.util.LinkedHashMap;
import java.util.Map;

public class AgmDocType_Ext_Purchase_Invoice extends AgmDocTypeLoad
{
   public AgmDocType_Ext_Purchase_Invoice(String module, String name, String tableName)
   {
      super(module, name, tableName);
   }
   
   @Override public void createNewDoc_Finalize(Map<String, Object> doc)
   {
      Map<String, Object> __onload = new LinkedHashMap<>();
      doc.put("__onload", __onload);
      
      __onload.put("make_payment_via_journal_entry", 0);
      
      super.createNewDoc_Finalize(doc);
   }
}
