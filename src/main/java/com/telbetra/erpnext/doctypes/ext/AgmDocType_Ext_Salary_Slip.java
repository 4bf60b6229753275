/*
 * Once fields are loaded, makes employee_name an nvarchar column of length 64, setting the type
 * through setDbDatatype and the length directly.
 */
package com.telbetra.erpnext.doctypes.ext;

import com.telbetra.erpnext.objects.AgmDocField;
import com.telbetra.erpnext.objects.AgmDocTypeLoad;

public class AgmDocType_Ext_Salary_Slip extends AgmDocTypeLoad
{
   public AgmDocType_Ext_Salary_Slip(String module, String name, String tableName)
   {
      super(module, name, tableName);
   }
   
   public void finalizeLoad()
   {
      AgmDocField field;
      
      field = (AgmDocField)this.fields.get("employee_name");
      field.setDbDatatype("nvarchar");
      field.length = 64;
   }
}
