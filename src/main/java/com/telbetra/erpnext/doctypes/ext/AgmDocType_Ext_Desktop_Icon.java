/*
 * Once fields are loaded, switches the database column type of the hidden, standard, custom,
 * blocked, force_show and reverse fields to int; new documents get only the base finalization.
 */
package com.telbetra.erpnext.doctypes.ext;

import com.telbetra.erpnext.objects.AgmDocField;
import com.telbetra.erpnext.objects.AgmDocTypeLoad;

import java.util.Map;

public class AgmDocType_Ext_Desktop_Icon extends AgmDocTypeLoad
{
   public AgmDocType_Ext_Desktop_Icon(String module, String name, String tableName)
   {
      super(module, name, tableName);
   }
  
   public void finalizeLoad()
   {
      AgmDocField field;

      // Each lookup assumes the field was loaded. A name missing from fields yields null, and the
      // assignment then throws NullPointerException, which stops the remaining changes.
      field = (AgmDocField)fields.get("hidden");
      field.dbDatatype = "int";
      
      field = (AgmDocField)fields.get("standard");
      field.dbDatatype = "int";
      
      field = (AgmDocField)fields.get("custom");
      field.dbDatatype = "int";
      
      field = (AgmDocField)fields.get("hidden");
      field.dbDatatype = "int";
      
      field = (AgmDocField)fields.get("blocked");
      field.dbDatatype = "int";
      
      field = (AgmDocField)fields.get("force_show");
      field.dbDatatype = "int";
      
      field = (AgmDocField)fields.get("reverse");
      field.dbDatatype = "int";
   }
   
   @Override public void createNewDoc_Finalize(Map<String, Object> doc)
   {
      super.createNewDoc_Finalize(doc);
   }
   
}
