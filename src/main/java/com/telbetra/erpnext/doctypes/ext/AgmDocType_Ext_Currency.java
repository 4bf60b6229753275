/*
 * Once fields are loaded, changes the database column type of the symbol field to nvarchar; new
 * documents get only the base finalization.
 */
package com.telbetra.erpnext.doctypes.ext;

import com.telbetra.erpnext.objects.AgmDocField;
import com.telbetra.erpnext.objects.AgmDocTypeLoad;

import java.util.Map;

public class AgmDocType_Ext_Currency extends AgmDocTypeLoad
{
   public AgmDocType_Ext_Currency(String module, String name, String tableName)
   {
      super(module, name, tableName);
   }
  
   public void finalizeLoad()
   {
      AgmDocField field;

      // If the loaded fields have no symbol entry, the cast gives null and the next line throws
      // NullPointerException.
      field = (AgmDocField)fields.get("symbol");
      field.dbDatatype = "nvarchar";
   }
   
   @Override public void createNewDoc_Finalize(Map<String, Object> doc)
   {
      super.createNewDoc_Finalize(doc);
   }
   
}
