/*
 * Gives a new User document an empty all_modules list under __onload. When a loaded User result
 * carries that list, it is filled with the distinct module names read from tabDocType. The SQL
 * text depends on the active dialect: PostgreSQL gets a quoted table name, and any other dialect
 * gets a (nolock) hint. The query runs on the caller's connection, which this code does not close.
 */
package com.telbetra.erpnext.doctypes.ext;

import com.telbetra.db.DbDialectPostgreSQL;
import com.telbetra.db.DbHandle;
import com.telbetra.erpnext.FSQL;
import com.telbetra.erpnext.objects.AgmDocTypeLoad;

import java.sql.PreparedStatement;
import java.sql.ResultSet;
import java.sql.SQLException;
import java.util.ArrayList;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;

public class AgmDocType_Ext_User extends AgmDocTypeLoad
{
   public AgmDocType_Ext_User(String module, String name, String tableName)
   {
      super(module, name, tableName);
   }

   /**
    * Adds no fields or relationships at load time.
    */
   public void finalizeLoad()
   {
   }

   @Override public void createNewDoc_Finalize(Map<String, Object> doc)
   {
      Map<String, Object> __onload = new LinkedHashMap<>();
      doc.put("__onload", __onload);

      List<String> all_modules = new ArrayList<>();
      __onload.put("all_modules", all_modules);

      super.createNewDoc_Finalize(doc);
   }

   public void getObjectFromDb_Finalize(DbHandle handle, String docname, Map<String, Object> mapJson)
   {
      @SuppressWarnings("unchecked") List<Map<String, Object>> docs = (List<Map<String, Object>>)mapJson.get("docs");
      // An empty result list leaves mapJson untouched.
      if( docs.size() == 0 )
         return;

      Map<String, Object> doc_0 = docs.get(0);
      Map<String, Object> __onload = (Map<String, Object>)doc_0.get("__onload");
      if( __onload == null )
         return;

      // Without an all_modules list no query runs. Entries already in the list are kept, and the
      // query results are appended after them.
      List<String> all_modules = (List<String>)__onload.get("all_modules");
      if( all_modules == null )
         return;

      String sql = "select distinct module from tabDocType (nolock)";
      if( FSQL.Instance.getDialect() == DbDialectPostgreSQL.Instance )
         sql = "select distinct module from \"tabDocType\"";
      try
      {
         PreparedStatement stmt = handle.getConnection().prepareStatement(sql);
         // execute returns true when the statement produces a result set, as a select does; the
         // false branch leaves the list unchanged.
         boolean hasResult = stmt.execute();
         if( hasResult )
         {
            ResultSet rs = stmt.getResultSet();
            while( rs.next() )
            {
               all_modules.add(rs.getString(1));
            }

            rs.close();
         }

         stmt.close();
      }
      catch(SQLException e)
      {
         // the module list keeps whatever was read before the failure
      }
   }

}
