/*
 * Handles the "frappe.desk.search.search_link" command with a prefix LIKE search on a doctype's
 * table, returning {"results": [{value, description}, ...]}. Search fields come from
 * ErpNext_Overrides, then from the doctype itself, and otherwise from the {"name","name"} default.
 * The optional filters parameter is JSON: either a list of [table, field, operator, value] entries
 * or a map of field to value. SQL text and parameter binding are built in two separate passes that
 * must skip and order entries identically, so the placeholder indices line up. The dialect decides
 * where the row limit goes: after select for MSSQL, which also adds (nolock), and after order by
 * for PostgreSQL.
 */
package com.telbetra.erpnext.py;

import com.telbetra.core.Global_Vars;
import com.telbetra.db.DbDialectMSSQL;
import com.telbetra.db.DbDialectPostgreSQL;
import com.telbetra.db.DbHandle;
import com.telbetra.erpnext.ErpNext_Doctypes;
import com.telbetra.erpnext.ErpNext_Overrides;
import com.telbetra.erpnext.Erp_Database;
import com.telbetra.erpnext.FSQL;
import com.telbetra.erpnext.objects.AgmDocField;
import com.telbetra.erpnext.objects.AgmDocType;
import com.telbetra.erpnext.utils.Erp_DocType_Utils;
import com.telbetra.web.AgmCmd;
import com.telbetra.web.AgmUserInfo;

import java.io.IOException;
import java.sql.PreparedStatement;
import java.sql.ResultSet;
import java.sql.ResultSetMetaData;
import java.sql.SQLException;
import java.util.ArrayList;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;

import javax.servlet.ServletException;
import javax.servlet.http.HttpServletRequest;
import javax.servlet.http.HttpServletResponse;

public class Py_Frappe_Desk_Search extends AgmCmd {
    /**
     * Used when no usable search fields exist; both entries are "name", so value and description
     * both show the name.
     */
    final static String[] default_search_fields = {"name", "name"};

    private Py_Frappe_Desk_Search() {
    }

    public boolean doGet(AgmUserInfo login, String cmd, HttpServletRequest request, HttpServletResponse response)
            throws ServletException, IOException {
        return this.doGetOrPost(login, cmd, request, response);
    }

    public boolean doPost(AgmUserInfo login, String cmd, HttpServletRequest request, HttpServletResponse response)
            throws ServletException, IOException {
        return this.doGetOrPost(login, cmd, request, response);
    }

    private boolean doGetOrPost(AgmUserInfo login, String cmd, HttpServletRequest request, HttpServletResponse response)
            throws ServletException, IOException {
        if ("frappe.desk.search.search_link".equals(cmd)) {
            String txt = request.getParameter("txt");
            String doctype = request.getParameter("doctype");
            String query = request.getParameter("query");
            String s_filters = request.getParameter("filters");

            List list_filters = null;
            Map map_filters = null;

            // filters (optional)
            if (s_filters != null) {
                System.out.println("--- filters => " + s_filters);
                // A JSON array becomes list filters and a JSON object becomes map filters; any
                // other JSON value, such as a bare string or number, is rejected with
                // AssertionError.
                Object x = Global_Vars.gson.fromJson(s_filters, Object.class);

                // ---
                if (x instanceof List) {
                    list_filters = (List) x;
                }
                // ---
                else if (x instanceof Map) {
                    map_filters = (Map) x;
                }
                // ---
                else throw new AssertionError();
            }


            // build json
            String json = null;
            try {
                Map map = new LinkedHashMap();
                this.doSearchLink(login, txt, doctype, list_filters, map_filters, map);
                json = Global_Vars.gson.toJson(map);
            } catch (SQLException e) {
                // SQLException is wrapped so it fits the IOException signature of the handler.
                throw new IOException(e);
            }

            return this.sendResponseJson(response, json);
        }

        return false; // unknown cmd
    }

    /**
     * Returns true only if at least one entry is non-null and non-blank; {"", null} is false,
     * which triggers the default fields.
     */
    private boolean isSearchFieldsOk(String search_fields[]) {
        // default_search_field
        if (search_fields == null) return false;
        if (search_fields.length == 0) return false;

        // try to find one
        for (String s : search_fields) {
            if (s != null && s.trim().length() > 0) return true;
        }

        return false;
    }

    /**
     * construct Select Fields
     */
    private String constructSelectFields(AgmUserInfo userInfo, AgmDocType doctype, String search_fields[]) {
        // Each field is qualified by the table text that getTableNameFormat returns for the
        // "${tn}" pattern and the user's schema, and joined with ", ", as in T."name",
        // T."customer_name".
        StringBuffer sb = new StringBuffer();
        boolean addComma = false;
        for (String search_field : search_fields) {
            if (addComma) sb.append(", ");
            else addComma = true;

            sb.append(doctype.getTableNameFormat("\"${tn}\"", userInfo.getSchemaName()));
            sb.append(".\"");
            sb.append(search_field);
            sb.append("\"");
        }

        return sb.toString();
    }

    /**
     * escape double quotes inside a quoted identifier
     */
    private static String quoteIdent(String name) {
        // Doubling any double quote keeps a table or field name inside its quoted identifier; null
        // passes through unchanged.
        return name == null ? null : name.replace("\"", "\"\"");
    }

    /**
     * Append the where-conditions of the list filters to sb
     */
    private void addWhere_From_ListFilters(List<List<Object>> list_filters, StringBuffer sb) {
        // Each entry must hold at least four items, [table, field, operator, value], and the table
        // gets the "tab" prefix, so "Item" becomes "tabItem".
        for (List<Object> entry : list_filters) {
            String table = (String) entry.get(0);
            String field = (String) entry.get(1);
            // The operator goes verbatim into the SQL, so the check on the next line allows only
            // comparison, (not) like, (not) in and is (not), case-insensitively and with
            // surrounding spaces; a null operator skips the check.
            String opr = (String) entry.get(2);
            Object value = entry.get(3);

            // the operator is written into the sql, so it may only be an operator
            if (opr != null && !opr.matches("(?i)\\s*(=|!=|<>|<|>|<=|>=|(not\\s+)?like|(not\\s+)?in|is(\\s+not)?)\\s*")) throw new AssertionError();

            // add where cmd !!
            if (value instanceof String || value instanceof Integer || value instanceof Double) {
                // For example, ["Item","item_group","=","Products"] appends: and
                // "tabItem"."item_group" = ?
                sb.append(" and \"tab" + quoteIdent(table) + "\".\"" + quoteIdent(field) + "\" " + opr + " ?");
            }
            // special (array): only [in] is supported
            else if (value instanceof List) {
                List value_as_list = (List) value;
                // List values are accepted only with exactly lowercase "in"; ["A","B"] becomes in
                // (?,?), with one placeholder per element.
                if ("in".equals(opr)) {
                    sb.append(" and \"tab" + quoteIdent(table) + "\".\"" + quoteIdent(field) + "\" " + opr + " (");
                    boolean addComma = false;
                    for (Object e : value_as_list) {
                        if (addComma) sb.append(",");
                        else addComma = true;
                        sb.append("?");
                    }
                    sb.append(")");
                } else {
                    throw new AssertionError();
                }
            }
            // unsupported value type
            else throw new AssertionError();
        }
    }

    /**
     * param + list_filters
     */
    private void addWhereParam_From_ListFilters(List<List<Object>> list_filters, AgmDocType doctype, PreparedStatement stmt, int idx) throws SQLException {
        // This pass must visit entries in the same order and with the same type checks as
        // addWhere_From_ListFilters, or values bind to the wrong placeholders; idx starts at 2
        // because 1 holds the search text.
        for (List<Object> entry : list_filters) {
            String opr = (String) entry.get(2);
            Object value = entry.get(3);

            // set where param !!
            if (value instanceof String || value instanceof Integer || value instanceof Double) {
                stmt.setObject(idx++, value);
            }
            // special (array): only [in] is supported
            else if (value instanceof List) {
                List value_as_list = (List) value;
                if ("in".equals(opr)) {
                    for (Object e : value_as_list) {
                        System.out.println("--- setParam(" + idx + ") = " + e);
                        stmt.setObject(idx++, e);
                    }
                } else {
                    throw new AssertionError();
                }
            }
            // unsupported value type
            else throw new AssertionError();
        }
    }

    /**
     * add where
     */
    private void addWhere_From_MapFilters(Map<String, Object> map_filters, AgmDocType doctype, StringBuffer sb) {
        for (Map.Entry<String, Object> entry : map_filters.entrySet()) {
            AgmDocField docfield = (AgmDocField) doctype.fields.get(entry.getKey());
            // Keys that are not fields of the doctype are skipped; the binding loop in
            // doSearchLink skips the same keys, which keeps the placeholder count equal.
            if (docfield == null) {
                continue;
            }

            // entry.getKey() + " = ?"
            sb.append(" and \"" + entry.getKey() + "\" = ?");
        }
    }

    /* ================================ Search ================================ */
    /**
     * txt          => search text (prefix of the first search field)
     * doctypeName  => used to get the search fields
     * list_filters / map_filters => optional extra conditions
     */
    public void doSearchLink(AgmUserInfo userInfo, String txt, String doctypeName, List<List<Object>> list_filters, Map<String, Object> map_filters, Map json) throws SQLException {
        /**
         * prepare (filter, doctype, field)
         */
        AgmDocType doctype = ErpNext_Doctypes.Instance.getDoctype(doctypeName);
        // An unknown doctype aborts the search with an AssertionError naming it.
        if (doctype == null) {
            throw new AssertionError("Unknown DocType=" + doctypeName);
        }

        // custom_search_fields => doctype_search_fields
        String search_fields[] = ErpNext_Overrides.doctype_search_fields.get(doctypeName);
        // An override registered for the doctype takes precedence over the doctype's own search
        // fields.
        if (search_fields == null) {
            search_fields = doctype.getSearchFields();
        }

        // default
        if (!this.isSearchFieldsOk(search_fields)) {
            // Empty, null or all-blank search fields fall back to {"name","name"}.
            search_fields = default_search_fields;
        }


        /**
         * build sql
         */
        StringBuffer sql_sb = new StringBuffer();

        /**
         * SQL (select)
         */
        /*
         * select fields
         * */
        String constructedSql = this.constructSelectFields(userInfo, doctype, search_fields);

        /*
         * 1st Search Field
         * */
        String first_search_field = search_fields[0];

        /*
         * select
         * */
        sql_sb.append("select");
        /*
         * Top
         * */
        if (FSQL.Instance.getDialect() == DbDialectMSSQL.Instance) {
            // For MSSQL, the row limit from getTopNSearchLink goes right after select.
            sql_sb.append(" " + Erp_DocType_Utils.Instance.getTopNSearchLink(doctype));
        }
        /*
         * list
         * */
        sql_sb.append(" " + constructedSql);
        /*
         * from
         * */
        sql_sb.append(" from " + doctype.getTableNameFormat(null, userInfo.getSchemaName()));
        /*
         * MSSQL
         * */
        if (FSQL.Instance.getDialect() == DbDialectMSSQL.Instance) {
            // MSSQL gets a (nolock) table hint after the table name.
            sql_sb.append(" (nolock)");
        }

        /*
         * where
         * */
        sql_sb.append(
                " where " +
                        doctype.getTableNameFormat("\"${tn}\"", userInfo.getSchemaName()) +
                        ".\"" + first_search_field + "\" like ?");
        /*
         * filters
         * */
        if (list_filters != null) {
            // At most one filter form is applied; list filters win if both are present, though the
            // handler only ever sets one.
            this.addWhere_From_ListFilters(list_filters, sql_sb);
        } else if (map_filters != null) {
            this.addWhere_From_MapFilters(map_filters, doctype, sql_sb);
        }

        /*
         * order by
         * */
        sql_sb.append(" order by 1");
        /*
         * PostgreSQL
         * */
        if (FSQL.Instance.getDialect() == DbDialectPostgreSQL.Instance) {
            // For PostgreSQL, the row limit clause goes after order by.
            sql_sb.append(" " + Erp_DocType_Utils.Instance.getTopNSearchLink(doctype));
        }
        String sql = sql_sb.toString();
        System.out.println("--- sql => " + sql);

        DbHandle handle = Erp_Database.Instance.acquireDb(null);
        try (PreparedStatement stmt = handle.getConnection().prepareStatement(sql)) {

            /*
             * param @ text
             * */
            System.out.println("--- setParam(" + 1 + ") = " + txt + "%");
            // The search text becomes a prefix pattern on the first search field, so "Acm" matches
            // "Acm%".
            stmt.setString(1, txt + "%");

            /*
             * param @ filters
             * */
            if (list_filters != null || map_filters != null) {
                // Filter parameters start at index 2, after the search text.
                int idx = 2;
                if (list_filters != null) {
                    this.addWhereParam_From_ListFilters(list_filters, doctype, stmt, idx);
                } else if (map_filters != null) {
                    for (Map.Entry<String, Object> entry : map_filters.entrySet()) {
                        AgmDocField docfield = (AgmDocField) doctype.fields.get(entry.getKey());
                        if (docfield == null) {
                            continue;
                        }
                        // The same skip rule as in addWhere_From_MapFilters keeps the bound values
                        // aligned with their placeholders.
                        stmt.setObject(idx++, entry.getValue());
                    }
                }
            }

            /*
             * Execute
             * */
            stmt.execute();
            ResultSet rs = stmt.getResultSet();

            ResultSetMetaData rs_info = rs.getMetaData();

            // get detail result
            List results = new ArrayList();
            // Column 1, the first search field, is the value; the remaining non-null columns are
            // joined with commas as the description, so a row ("CUST-001","Acme",null) gives value
            // CUST-001 and description Acme.
            while (rs.next()) {
                Map<String, String> result = new LinkedHashMap();

                // value + description (search fields)
                result.put("value", rs.getString(1));
                StringBuffer sb = new StringBuffer();
                for (int i = 2; i <= rs_info.getColumnCount(); i++) {
                    String s = rs.getString(i);
                    if (s == null) continue;
                    if (sb.length() > 0) {
                        sb.append(",");
                    }
                    sb.append(s);
                } // end-for
                result.put("description", sb.toString());

                // ---
                results.add(result);
            } // end-while

            rs.close();

            stmt.close();

            /**
             * return
             */
            json.put("results", results);
        } finally {
            // The handle is released even when preparing or running the query throws.
            Erp_Database.Instance.releaseDb(handle);
        }
    }


    /* ======================================================== */
    public static Py_Frappe_Desk_Search Instance = new Py_Frappe_Desk_Search();
}
