/*
 * Answers desk tree requests by loading a SQL file chosen from the doctype, filling in the
 * caller's schema and company currency, and turning the resulting rows into JSON. Three command
 * names share doGetChildren, which returns one level of nodes under a parent. get_all_nodes runs a
 * per-doctype query, rebuilds the hierarchy from each row's TreePath and ParentPath, and then
 * flattens it into one group for each node that has children. Both GET and POST go through
 * doGetOrPost, and SQL failures are printed and produce a null response string.
 */
package com.telbetra.erpnext.py;

import com.telbetra.core.Global_Vars;
import com.telbetra.db.DbHandle;
import com.telbetra.erpnext.ErpNext_Organization;
import com.telbetra.erpnext.ErpNext_Vars;
import com.telbetra.erpnext.Erp_Database;
import com.telbetra.erpnext.services.XTask_GetChildren;
import com.telbetra.web.AgmCmd;
import com.telbetra.web.AgmUserInfo;
import com.google.gson.Gson;

import java.io.IOException;
import java.nio.charset.StandardCharsets;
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

import org.apache.commons.io.FileUtils;

public class Py_Frappe_Desk_TreeView
extends AgmCmd {

    private Py_Frappe_Desk_TreeView() {}

    public boolean doGet(AgmUserInfo login, String cmd
    , HttpServletRequest request, HttpServletResponse response)
    throws ServletException, IOException {
        return doGetOrPost(login, cmd, request, response);
    }

    public boolean doPost(AgmUserInfo login, String cmd
    , HttpServletRequest request, HttpServletResponse response)
    throws ServletException, IOException {
        return doGetOrPost(login, cmd, request, response);
    }

    private boolean doGetOrPost(AgmUserInfo userInfo, String cmd
    , HttpServletRequest request, HttpServletResponse response)
    throws ServletException, IOException {

        String rsp_json;
        // Any command not listed below returns false without writing a response.
        if ("frappe.desk.treeview.get_children".equals(cmd)) {
            rsp_json = doGetChildren(userInfo, request, null);
            return sendResponseJson(response, rsp_json);
        }
        if ("frappe.desk.treeview.get_all_nodes".equals(cmd)) {
            rsp_json = doGetAllNodes(userInfo, request, null);
            return sendResponseJson(response, rsp_json);
        }
        // The accounts and warehouse get_children commands reuse the generic handler; the doctype
        // request parameter, not the command name, picks the SQL file.
        if ("erpnext.accounts.utils.get_children".equals(cmd)) {
            rsp_json = doGetChildren(userInfo, request, null);
            return sendResponseJson(response, rsp_json);
        }
        if ("erpnext.stock.doctype.warehouse.warehouse.get_children".equals(cmd)) {
            rsp_json = doGetChildren(userInfo, request, null);
            return sendResponseJson(response, rsp_json);
        }
        return false;
    }

    /**
     * Public wrapper that catches SQLException, prints it and returns null, while IOException from
     * reading the SQL file still propagates; passing null for ask_gson selects the shared
     * Global_Vars.gson.
     */
    public String doGetChildren(AgmUserInfo userInfo, HttpServletRequest request, Gson ask_gson)
    throws IOException {
        String ans = null;
        try {
            ans = doGetChildren_moreException(userInfo, request, ask_gson);
        } catch (SQLException e) {
            e.printStackTrace();
        }
        return ans;
    }

    // return list of tree nodes
    private String doGetChildren_moreException(AgmUserInfo userInfo, HttpServletRequest request, Gson ask_gson)
    throws IOException, SQLException {
        String doctype = request.getParameter("doctype");
        String parent = request.getParameter("parent");
        String company = request.getParameter("company");
        // Builds the file stem from the doctype, e.g. "Account" gives "Account/account", so the
        // file read is Account/account-no-parent.sql or Account/account.sql.
        final String PREFIX = doctype + "/" + doctype.toLowerCase();
        String sql = null;


        // The labels "Accounts" and "Warehouses" are mapped to null, so the no-parent query runs
        // and lists the top level.
        if ("Account".equals(doctype)) {
            if ((parent != null) && ("Accounts".equals(parent)))
                parent = null;
        }
        else if ("Warehouse".equals(doctype)) {
            if ((parent != null) && ("Warehouses".equals(parent)))
                parent = null;
        }

        if (parent == null) {
            sql = FileUtils.readFileToString(XTask_GetChildren.resolveInside(ErpNext_Vars.FILESTORE_SQL_TREE, ErpNext_Vars.FILESTORE_SQL_TREE + PREFIX + "-no-parent.sql"), StandardCharsets.UTF_8);
        }
        else {
            sql = FileUtils.readFileToString(XTask_GetChildren.resolveInside(ErpNext_Vars.FILESTORE_SQL_TREE, ErpNext_Vars.FILESTORE_SQL_TREE + PREFIX + ".sql"), StandardCharsets.UTF_8);
        }

        // The organization is looked up by the caller's schema name, and its currency is
        // substituted as literal text into the SQL along with the schema.
        ErpNext_Organization org = ErpNext_Vars.companies.get(userInfo.getSchemaName());
        sql = sql.replace("${USER-SCHEMA}", userInfo.getSchemaName());
        sql = sql.replace("${COMPANY-CURRENCY}", org.company_currency);
        if (ErpNext_Vars.debug_tree_sql) {
            System.out.println("--- doctype: " + doctype);
            System.out.println("--- parent: " + parent);
            System.out.println("--- company: " + company);
            System.out.println("----- Tree SQL ------");
            System.out.println(sql);
            System.out.println("----- Tree SQL | End ------");
        }

        DbHandle handle = Erp_Database.Instance.acquireDb(null);
        // try-with-resources closes the statement before the finally block returns the handle to
        // the pool.
        try (PreparedStatement stmt = handle.getConnection().prepareStatement(sql)) {
            // Only the parent query takes a parameter; the no-parent query runs with nothing
            // bound.
            if (parent != null)
                stmt.setObject(1, parent);

            stmt.execute();

            ResultSet rs = stmt.getResultSet();

            // Column names are read once from the metadata so that every row map uses the same
            // keys in SELECT order, e.g. columns value and expandable give {"value":...,
            // "expandable":...}.
            List<String> keys = new ArrayList();
            ResultSetMetaData rs_info = rs.getMetaData();
            for (int i = 1; i <= rs_info.getColumnCount(); ++i) {
                keys.add(rs_info.getColumnName(i));
            }

            List<Map> message = new ArrayList();
            while (rs.next()) {
                Map row = new LinkedHashMap();

                int idx = 1;
                for (String key : keys) {
                    Object object = rs.getObject(idx++);
                    row.put(key, object);
                }

                message.add(row);
            }

            Map map = new LinkedHashMap();
            map.put("message", message);

            if (ask_gson == null)
                ask_gson = Global_Vars.gson;
            return ask_gson.toJson(map);
        }
        finally {
            Erp_Database.Instance.releaseDb(handle);
        }

    }

    /**
     * Same wrapper behavior as doGetChildren: an SQLException is printed and null is returned.
     */
    public String doGetAllNodes(AgmUserInfo userInfo, HttpServletRequest request, Gson ask_gson)
    throws IOException {
        String ans = null;
        try {
            ans = doGetAllNodes_moreException(userInfo, request, ask_gson);
        } catch (SQLException e) {
            e.printStackTrace();
        }
        return ans;
    }

    private String doGetAllNodes_moreException(AgmUserInfo userInfo, HttpServletRequest request, Gson ask_gson)
    throws IOException, SQLException {
        String tree_method = request.getParameter("tree_method");
        String tree_args = request.getParameter("tree_args");
        String parent = request.getParameter("parent");
        // tree_args is a JSON object in the request and only its doctype entry is used, e.g.
        // {"doctype":"Account"} selects Account/get_all_nodes.sql.
        Map tree_args_as_map = (Map)Global_Vars.gson.fromJson(tree_args, Object.class);
        String doctype = (String)tree_args_as_map.get("doctype");
        final String PREFIX = doctype + "/";

        String sql = FileUtils.readFileToString(XTask_GetChildren.resolveInside(ErpNext_Vars.FILESTORE_SQL_TREE, ErpNext_Vars.FILESTORE_SQL_TREE + PREFIX + "get_all_nodes.sql"), StandardCharsets.UTF_8);

        ErpNext_Organization org = ErpNext_Vars.companies.get(userInfo.getSchemaName());
        sql = sql.replace("${USER-SCHEMA}", userInfo.getSchemaName());
        sql = sql.replace("${COMPANY-CURRENCY}", org.company_currency);
        if (ErpNext_Vars.debug_tree_sql) {
            System.out.println("----- Get All Nodes SQL ------");
            System.out.println(sql);
            System.out.println("----- Get All Nodes SQL | End ------");
        }

        DbHandle handle = Erp_Database.Instance.acquireDb(null);
        try (PreparedStatement stmt = handle.getConnection().prepareStatement(sql)) {
            // parent is bound at position 1 even when the request has none, in which case SQL NULL
            // is sent.
            stmt.setObject(1, parent);

            stmt.execute();

            ResultSet rs = stmt.getResultSet();

            // Keyed by TreePath in row order, and each child is appended to its parent's data
            // list, so every parent row must come earlier in the result than its children; e.g.
            // rows A (no ParentPath) then A/B (ParentPath A) give A.data = [A/B]. Rows with a null
            // ParentPath are roots and are only stored.
            Map<String, Object> dict = new LinkedHashMap();
            while (rs.next()) {
                Map<String, Object> treeNode = getTreeNodeFromRS(rs);
                String treePath = (String)treeNode.get("-TreePath");
                String parentPath = (String)treeNode.get("-ParentPath");
                if (parentPath != null) {
                    Map<String, Object> parentNode = (Map)dict.get(parentPath);
                    List data = (List)parentNode.get("data");
                    if (data == null) {
                        data = new ArrayList();
                        parentNode.put("data", data);
                    }
                    data.add(treeNode);
                }

                // A later row with a TreePath already seen replaces the earlier entry here, though
                // the earlier node stays in its parent's data list.
                dict.put(treePath, treeNode);
            }

            // Flattens in row order: each node with children adds one group to message, and leaves
            // add nothing.
            List<Map> message = new ArrayList();
            for (Object e : dict.values()) {
                postGetTreeNode((Map)e, message);
            }

            Map map = new LinkedHashMap();
            map.put("message", message);
            if (ask_gson == null)
                ask_gson = Global_Vars.gson;
            return ask_gson.toJson(map);
        }
        finally {
            Erp_Database.Instance.releaseDb(handle);
        }

    }

    /**
     * Reads the eight named columns that the get_all_nodes query must supply, and a missing column
     * raises SQLException; getInt and getDouble return 0 for SQL NULL, so expandable and balance
     * are never null.
     */
    private Map<String, Object> getTreeNodeFromRS(ResultSet rs) throws SQLException {
        Map<String, Object> ans = new LinkedHashMap();
        // SELECT TreePath, ParentPath, value, parent, ...
        String TreePath = rs.getString("TreePath");
        String ParentPath = rs.getString("ParentPath");
        String value = rs.getString("value");
        String parent = rs.getString("parent");
        String account_currency = rs.getString("account_currency");
        String company_currency = rs.getString("company_currency");
        Integer expandable = rs.getInt("expandable");
        Double balance = rs.getDouble("balance");

        // The dash-prefixed keys carry the path links only while the tree is being built;
        // postGetTreeNode removes them.
        ans.put("-TreePath", TreePath);
        ans.put("-ParentPath", ParentPath);
        ans.put("value", value);
        ans.put("parent", parent);
        ans.put("account_currency", account_currency);
        ans.put("company_currency", company_currency);
        ans.put("expandable", expandable);
        ans.put("balance", balance);

        return ans;
    }

    /**
     * For a node A with children B and C this appends
     * {"parent":"A","data":[{"value":"B","parent":"A",...},{"value":"C","parent":"A",...}]}; each
     * child entry is a fresh map holding only six fields, so grandchildren are not nested but
     * appear in their own group.
     */
    private void postGetTreeNode(Map<String, Object> node, List<Map> message) {
        // The keys are removed from the node itself, which is the same object held in dict and in
        // its parent's data list.
        node.remove("-TreePath");
        node.remove("-ParentPath");
        List<Map<String, Object>> data = (List<Map<String, Object>>)node.get("data");
        if (data == null) {
            return;
        }
        Map e = new LinkedHashMap();
        message.add(e);

        String parent = (String)node.get("value");
        e.put("parent", parent);
        List<Map<String, Object>> e_data = new ArrayList();
        e.put("data", e_data);

        for (Map<String, Object> x : data) {
            Map<String, Object> y = new LinkedHashMap();
            y.put("value", x.get("value"));
            y.put("parent", parent);
            y.put("account_currency", x.get("account_currency"));
            y.put("company_currency", x.get("company_currency"));
            y.put("expandable", x.get("expandable"));
            y.put("balance", x.get("balance"));

            e_data.add(y);
        }
    }

    /**
     * Single shared instance; the class keeps no per-request state.
     */
    public static Py_Frappe_Desk_TreeView Instance = new Py_Frappe_Desk_TreeView();
}
