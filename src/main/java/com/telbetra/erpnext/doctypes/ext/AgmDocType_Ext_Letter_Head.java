/*
 * Defaults is_default and disabled to 0 on a new document when they are missing, keeping any value
 * already set, and then runs the base finalization.
 */
package com.telbetra.erpnext.doctypes.ext;

import com.telbetra.erpnext.objects.AgmDocTypeLoad;

import java.util.Map;

public class AgmDocType_Ext_Letter_Head extends AgmDocTypeLoad
{
   public AgmDocType_Ext_Letter_Head(String module, String name, String tableName)
   {
      super(module, name, tableName);
   }
  
   @Override public void createNewDoc_Finalize(Map<String, Object> doc)
   {
      Object value;
      // A key that is mapped to null counts as missing and is overwritten with 0 as well.
      value = doc.get("is_default");
      if( value == null )
      {
         doc.put("is_default", 0);
      }
      
      value = doc.get("disabled");
      if( value == null )
      {
         doc.put("disabled", 0);
      }
      
      super.createNewDoc_Finalize(doc);
   }
}
