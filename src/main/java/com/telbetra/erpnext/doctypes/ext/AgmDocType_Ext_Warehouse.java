/*
 * After a warehouse insert, recomputes is_group for every row of tabWarehouse in the given schema:
 * 1 when some row names it as parent_warehouse, otherwise 0. The statement is built per dialect,
 * and the after-update hook does nothing.
 */
package com.telbetra.erpnext.doctypes.ext;

import com.telbetra.db.DbDialectMSSQL;
import com.telbetra.db.DbDialectPostgreSQL;
import com.telbetra.db.DbHandle;
import com.telbetra.erpnext.DbTask_Result;
import com.telbetra.erpnext.FSQL;
import com.telbetra.erpnext.objects.AgmDocTypeLoad;

import java.sql.PreparedStatement;
import java.sql.SQLException;

public class AgmDocType_Ext_Warehouse extends AgmDocTypeLoad
{
   public AgmDocType_Ext_Warehouse(String module, String name, String tableName)
   {
      super(module, name, tableName);
   }
   
   public void doAfterInsert(DbHandle handle, String schemaName, DbTask_Result result) throws SQLException
   {
      // recompute is_group: a warehouse is a group when another warehouse names it as parent
      StringBuffer sb = new StringBuffer();
      // PostgreSQL aliases the target table as a right here. SQL Server instead takes the alias
      // from the trailing from clause. The correlated a.name in the subquery needs one of the two.
      sb.append("update \"" + schemaName + "\".\"tabWarehouse\"");
      if( FSQL.Instance.getDialect() == DbDialectPostgreSQL.Instance )
      {
         sb.append(" a");
      }
      sb.append(" set is_group=case when exists(" +
         " select");
      if( FSQL.Instance.getDialect() == DbDialectMSSQL.Instance )
      {
         // top 1 here and limit 1 for PostgreSQL below only cap the inner select, since exists
         // needs a single row.
         sb.append(" top 1");
      }
      // Example: with rows A and B where B.parent_warehouse is A, the subquery finds B for A, so A
      // gets 1 and B gets 0.
      sb.append(" 1 from \"" + schemaName + "\".\"tabWarehouse\" b where b.parent_warehouse=a.name");
      if( FSQL.Instance.getDialect() == DbDialectPostgreSQL.Instance )
      {
         sb.append(" limit 1");
      }
      sb.append(" ) then 1 else 0 end");
      if( FSQL.Instance.getDialect() == DbDialectMSSQL.Instance )
      {
         sb.append(" from \"" + schemaName + "\".\"tabWarehouse\" a");
      }

      String sql = sb.toString();
      PreparedStatement stmt = handle.getConnection().prepareStatement(sql);
      stmt.executeUpdate();
      stmt.close();
   }
   
   /**
    * No recomputation happens after an update, so is_group is refreshed only by the insert hook.
    */
   public void doAfterUpdate(DbHandle handle, String schemaName, DbTask_Result result) throws SQLException
   {
   }
}
