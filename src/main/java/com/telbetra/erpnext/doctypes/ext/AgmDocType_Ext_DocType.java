/*
 * Once fields are loaded, sets column lengths for search_fields (128) and description (2048). It
 * then adds an extra menu_index field of type string through addField instead of looking it up.
 */
package com.telbetra.erpnext.doctypes.ext;

import com.telbetra.erpnext.objects.AgmDocField;
import com.telbetra.erpnext.objects.AgmDocTypeLoad;

public class AgmDocType_Ext_DocType extends AgmDocTypeLoad
{
   public AgmDocType_Ext_DocType(String module, String name, String tableName)
   {
      super(module, name, tableName);
   }

   public void finalizeLoad()
   {
      AgmDocField field;

      field = (AgmDocField)this.fields.get("search_fields");
      field.length = 128;

      field = (AgmDocField)this.fields.get("description");
      field.length = 2048;

      field = new AgmDocField("menu_index", "string", null);
      addField(field);
   }
}
