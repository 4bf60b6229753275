/*
 * Extends the base doctype so that new docs start with defaults and child lists, and so that
 * inserts and updates can end with an optional database stored procedure. createNewDoc builds the
 * doc from field metadata, and createNewDoc_Finalize adds an empty list per relationship; it
 * throws if the map already holds a key equal to a relationship fieldname. The after-insert and
 * after-update hooks derive a procedure name from the docname and check once whether it exists.
 * They cache that answer and call the procedure with one document name when it exists.
 */
package com.telbetra.erpnext.objects;

import com.telbetra.db.DbDialectMSSQL;
import com.telbetra.db.DbHandle;
import com.telbetra.erpnext.DbTask_Operation;
import com.telbetra.erpnext.DbTask_Result;
import com.telbetra.erpnext.FSQL;

import java.sql.PreparedStatement;
import java.sql.ResultSet;
import java.sql.SQLException;
import java.util.ArrayList;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;

public class AgmDocTypeLoad extends AgmDocType
{
    /**
     * Three-state cache: null until the first check, then whether the procedure exists. It belongs
     * to this instance, not to a schema, so the first schema checked decides for every later
     * schema.
     */
    protected Boolean has_doAfterInsert = null;
    protected Boolean has_doAfterUpdate = null;
    public Map dashboard = null;

    public AgmDocTypeLoad(String module,  String docname,  String tableName)
    {
        super(module, docname, tableName);
    }

    public void finalizeLoad()
    {

    }

    @Override
    public Map<String, Object> createNewDoc()
    {
        Map<String, Object> ans = new LinkedHashMap<String, Object>();

        // --- doctype
        ans.put("doctype", this.docname);

        // --- default naming_series
        AgmDocField naming_series = (AgmDocField)this.fields.get("naming_series");
        // The first option becomes the default series, but a defaultExpr on naming_series, handled
        // in the loop below, overwrites it.
        if((naming_series != null) && (naming_series.options.size() > 0)) {
            ans.put("naming_series", naming_series.options.get(0));
        }

        // --- default value
        for(Map.Entry<String, AgmDocBaseField> entry: this.fields.entrySet())
        {
            AgmDocBaseField baseField = entry.getValue();
            if(!(baseField instanceof AgmDocField))
                continue;
            AgmDocField field = (AgmDocField)baseField;

        // --- set default value
            if(field.defaultExpr != null) {

                // --- skip "Today" and "{...}" expressions
                if((field.defaultExpr.length() > 0) && (! "Today".equals(field.defaultExpr)) && (! field.defaultExpr.startsWith("{"))){

                    // Empty, "Today" and brace defaults were skipped above and never appear. The
                    // rest convert by dbDatatype: "0" with "int" becomes Integer 0, and "1.5" with
                    // "Currency" becomes Double 1.5. Any other type stays a string, and
                    // non-numeric text for a numeric type throws NumberFormatException.
                    if("int".equals(field.dbDatatype)) {
                        ans.put(field.name, new Integer(field.defaultExpr));
                    } else if("Float".equals(field.dbDatatype)) {
                        ans.put(field.name, new Float(field.defaultExpr));
                    } else if("Currency".equals(field.dbDatatype)) {
                        ans.put(field.name, new Double(field.defaultExpr));
                    } else {
                        ans.put(field.name, field.defaultExpr);
                    }

                }

            }
        }

        // ----------------------------------
        // --- finish
        return ans;
    }


    @Override
    public void createNewDoc_Finalize(Map<String, Object> ans)
    {
        // Each relationship except __onload gets an empty list under its fieldname. A key already
        // present throws AssertionError, which also happens when one fieldname has relationships
        // to two doctypes, since the second finds the first one's list.
        for(Map.Entry<String, AgmDocType_Relationship> entry: this.relationships.entrySet())
        {
            AgmDocType_Relationship member = entry.getValue();

            // --- Ignore field
            if("__onload".equals(member.fieldname))
                continue;

            if(ans.containsKey(member.fieldname)) {
                throw new AssertionError("Member with key(" + member.fieldname + ") is exists.");
            }

            List<Object> empty_list = new ArrayList<Object>();
            ans.put(member.fieldname, empty_list);
        }
    }

    @Override
    public void doAfterInsert(DbHandle db,  String schema_name,  DbTask_Result result) throws SQLException
    {
        // --- Determine method
        int exists = 0;

        // --- key doc stored_procedure_name
        String key_doc_name = this.docname.replace(" ", "_").replaceAll("-", "_");
        // Spaces and hyphens become underscores, so docname "Sales Invoice" gives
        // ERP_Sales_Invoice_DoAfterInsert.
        String stored_procedure_name = "ERP_" + key_doc_name + "_DoAfterInsert";

        // The existence check runs only on the first call; later calls reuse has_doAfterInsert, so
        // a procedure created afterwards goes unnoticed by this instance.
        if(this.has_doAfterInsert == null)
        {
            // --- call
            exists = DbTask_Operation.Instance.doCheckStoredProcedureExists(
                db,
                schema_name,
                stored_procedure_name
            );

            // --- finish
            if(exists == 1) {
                this.has_doAfterInsert = true;

            } else {
                this.has_doAfterInsert = false;

            }

        } else {
            exists = this.has_doAfterInsert ? 1 : 0;

        }

        // --- call
        if(exists == 1)
        {
            // --- Prepare
            String sql;
            // SQL Server runs the procedure with exec and a named @name parameter. Other dialects
            // call it as a function in a select and quote its name so its mixed case is kept.
            if(FSQL.Instance.getDialect() == DbDialectMSSQL.Instance) {
                sql = "exec " + stored_procedure_name + " @name=?";

            } else {
                sql = "select \"" + stored_procedure_name + "\"( ? );";

            }

            // The insert hook binds result.new_name as the single parameter.
            PreparedStatement pstmt = db.getConnection().prepareStatement(sql);
            try
            {
                // --- Parameters
                pstmt.setObject(1, result.new_name);

                // --- call
                boolean has = pstmt.execute();

                // --- result
                if(has)
                {
                    ResultSet rs = pstmt.getResultSet();

                    // Rows are drained and ignored before the result set is closed.
                    while(rs.next())
                    {
                    }

                    rs.close();
                }
            }
            finally
            {
                // --- finish
                pstmt.close();
            }
        }


    }

    @Override
    public void doAfterUpdate(DbHandle db,  String schema_name,  DbTask_Result result) throws SQLException
    {
        // --- Determine method
        int exists = 0;

        // --- key doc stored_procedure_name
        String key_doc_name = this.docname.replace(" ", "_").replaceAll("-", "_");
        // Named the same way, so "Sales Invoice" gives ERP_Sales_Invoice_DoAfterUpdate, with its
        // own cached flag, has_doAfterUpdate.
        String stored_procedure_name = "ERP_" + key_doc_name + "_DoAfterUpdate";

        if(this.has_doAfterUpdate == null)
        {
            // --- call
            exists = DbTask_Operation.Instance.doCheckStoredProcedureExists(
                db,
                schema_name,
                stored_procedure_name
            );

            // --- finish
            if(exists == 1) {
                this.has_doAfterUpdate = true;

            } else {
                this.has_doAfterUpdate = false;

            }

        } else {
            exists = this.has_doAfterUpdate ? 1 : 0;

        }

        // --- call
        if(exists == 1)
        {
            // --- Prepare
            String sql;
            if(FSQL.Instance.getDialect() == DbDialectMSSQL.Instance) {
                sql = "exec " + stored_procedure_name + " @name=?";

            } else {
                sql = "select \"" + stored_procedure_name + "\"( ? );";

            }

            // Unlike the insert hook, this one binds result.old_name as the parameter.
            PreparedStatement pstmt = db.getConnection().prepareStatement(sql);
            try
            {
                // --- Parameters
                pstmt.setObject(1, result.old_name);

                // --- call
                boolean has = pstmt.execute();

                // --- result
                if(has)
                {
                    ResultSet rs = pstmt.getResultSet();

                    while(rs.next())
                    {
                    }

                    rs.close();
                }
            }
            finally
            {
                // --- finish
                pstmt.close();
            }
        }


    }
}
