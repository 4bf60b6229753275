/*
 * Once fields are loaded, sets explicit column lengths for default (256), label (128), description
 * (2048), options (4000) and depends_on (1024), replacing whatever length the loader assigned.
 */
package com.telbetra.erpnext.doctypes.ext;

import com.telbetra.erpnext.objects.AgmDocField;
import com.telbetra.erpnext.objects.AgmDocTypeLoad;

public class AgmDocType_Ext_DocField extends AgmDocTypeLoad
{
   public AgmDocType_Ext_DocField(String module, String name, String tableName)
   {
      super(module, name, tableName);
   }

   public void finalizeLoad()
   {
      AgmDocField field;

      // A name missing from fields yields null here, so the assignment below throws
      // NullPointerException.
      field = (AgmDocField)this.fields.get("default");
      field.length = 256;
      
      field = (AgmDocField)this.fields.get("label");
      field.length = 128;
      
      field = (AgmDocField)this.fields.get("description");
      field.length = 2048;
      
      field = (AgmDocField)this.fields.get("options");
      field.length = 4000;
      
      field = (AgmDocField)this.fields.get("depends_on");
      field.length = 1024;
   }
}
