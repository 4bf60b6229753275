/*
 * Handles the desk tag commands: listing the tags that match typed text, attaching a tag to a
 * document and detaching it, each by running a SQL template read from the SQL file store. The
 * private constructor loads the three templates once, when the singleton Instance is created, so
 * every request shares the same text. Each operation resolves the doctype, replaces the table-name
 * placeholders with names built from the caller's schema, binds parameters according to the active
 * dialect, and runs the statement on a pooled handle that is released in a finally block. doGet
 * serves add and remove, doPost also serves get_tags, and any other command returns false.
 */
package com.telbetra.erpnext.py;

import com.telbetra.core.Global_Vars;
import com.telbetra.db.DbDialectMSSQL;
import com.telbetra.db.DbDialectPostgreSQL;
import com.telbetra.db.DbHandle;
import com.telbetra.erpnext.ErpNext_Doctypes;
import com.telbetra.erpnext.ErpNext_Vars;
import com.telbetra.erpnext.Erp_Database;
import com.telbetra.erpnext.FSQL;
import com.telbetra.erpnext.objects.AgmDocType;
import com.telbetra.web.AgmCmd;
import com.telbetra.web.AgmUserInfo;

import java.io.File;
import java.io.IOException;
import java.nio.charset.StandardCharsets;
import java.sql.PreparedStatement;
import java.sql.ResultSet;
import java.sql.SQLException;
import java.util.ArrayList;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;
import java.util.regex.Matcher;
import java.util.regex.Pattern;

import javax.servlet.ServletException;
import javax.servlet.http.HttpServletRequest;
import javax.servlet.http.HttpServletResponse;

import org.apache.commons.io.FileUtils;

public class Py_Frappe_Desk_Tags
extends AgmCmd {

    /**
     * Raw template text for the tag lookup; it stays null if its file cannot be read, because the
     * constructor only prints the IOException.
     */
    String tsql_tag_get = null;
    String tsql_tag_add = null;
    String tsql_tag_delete = null;
    /**
     * Reads the templates in the order get, add, delete; a failure on one file skips the later
     * reads, so those fields stay null as well.
     */
    private Py_Frappe_Desk_Tags() {
        try {
            String dir = ErpNext_Vars.FILESTORE_SQL;
            tsql_tag_get = FileUtils.readFileToString(new File(dir + "tag-get.sql"), StandardCharsets.UTF_8);
            tsql_tag_add = FileUtils.readFileToString(new File(dir + "tag-add.sql"), StandardCharsets.UTF_8);
            tsql_tag_delete = FileUtils.readFileToString(new File(dir + "tag-delete.sql"), StandardCharsets.UTF_8);
        } catch (IOException e) {e.printStackTrace();}
    }

    public boolean doGet(AgmUserInfo login, String cmd
    , HttpServletRequest request, HttpServletResponse response)
    throws ServletException, IOException {

        String rsp_json;
        // An unknown doctype throws AssertionError, which is an Error rather than an SQLException,
        // so it is not caught here and leaves doGet; a SQL failure instead leaves rsp_json null
        // when it reaches sendResponseJson.
        if ("frappe.desk.tags.add_tag".equals(cmd)) {
            String doctype = request.getParameter("dt");
            String docname = request.getParameter("dn");
            String tag = request.getParameter("tag");
            rsp_json = null;
            try {
                addTag_throwException(login, doctype, docname, tag);
                Map rsp_map = new LinkedHashMap();
                // On success the tag itself is echoed back as the message, e.g. tag "urgent"
                // yields {"message":"urgent"}.
                rsp_map.put("message", tag);
                rsp_json = Global_Vars.gson.toJson(rsp_map);
            } catch (SQLException e) {
                e.printStackTrace();
            }
            return sendResponseJson(response, rsp_json);
        }
        if ("frappe.desk.tags.remove_tag".equals(cmd)) {
            String doctype = request.getParameter("dt");
            String docname = request.getParameter("dn");
            String tag = request.getParameter("tag");
            rsp_json = null;
            try {
                removeTag_throwException(login, doctype, docname, tag);
                // Removal answers with an empty JSON object; the update count is not reported to
                // the client.
                rsp_json = "{}";
            } catch (SQLException e) {
                e.printStackTrace();
            }
            return sendResponseJson(response, rsp_json);
        }

        return false;
    }

    public boolean doPost(AgmUserInfo login, String cmd
    , HttpServletRequest request, HttpServletResponse response)
    throws ServletException, IOException {

        String rsp_json;
        // The add_tag and remove_tag branches below repeat those of doGet unchanged, so both HTTP
        // methods behave the same for them; get_tags is served only here.
        if ("frappe.desk.tags.get_tags".equals(cmd)) {
            String doctype = request.getParameter("doctype");
            String txt = request.getParameter("txt");

            // Text without a wildcard becomes a prefix match, e.g. "urg" becomes "urg%"; text that
            // already contains % is passed as written.
            if (! txt.contains("%"))
                txt += "%";

            rsp_json = null;
            try {
                Map ans = new LinkedHashMap();
                List<String> message = new ArrayList();
                getTag_throwException(login, doctype, txt, message);
                // With no matching rows the message key is left out, so the client gets {} rather
                // than an empty list.
                if (message.size() > 0) {
                    ans.put("message", message);
                }
                rsp_json = Global_Vars.gson.toJson(ans);
            } catch (SQLException e) {
                e.printStackTrace();
            }
            return sendResponseJson(response, rsp_json);
        }
        if ("frappe.desk.tags.add_tag".equals(cmd)) {
            String doctype = request.getParameter("dt");
            String docname = request.getParameter("dn");
            String tag = request.getParameter("tag");
            rsp_json = null;
            try {
                addTag_throwException(login, doctype, docname, tag);
                Map rsp_map = new LinkedHashMap();
                rsp_map.put("message", tag);
                rsp_json = Global_Vars.gson.toJson(rsp_map);
            } catch (SQLException e) {
                e.printStackTrace();
            }
            return sendResponseJson(response, rsp_json);
        }
        if ("frappe.desk.tags.remove_tag".equals(cmd)) {
            String doctype = request.getParameter("dt");
            String docname = request.getParameter("dn");
            String tag = request.getParameter("tag");
            rsp_json = null;
            try {
                removeTag_throwException(login, doctype, docname, tag);
                rsp_json = "{}";
            } catch (SQLException e) {
                e.printStackTrace();
            }
            return sendResponseJson(response, rsp_json);
        }

        return false;
    }

    /**
     * Replaces only ${TABLE_NAME_TAGS} in the tag-get template, binds the search text as the sole
     * parameter at position 1, and appends the first column of every returned row to ans.
     */
    public void getTag_throwException(AgmUserInfo login, String doctypeName, String tag, List<String> ans) throws SQLException
    {
        AgmDocType doctype = ErpNext_Doctypes.Instance.getDoctype(doctypeName);
        if (doctype == null)
            throw new AssertionError("Unknown DocType=" + doctypeName);


        // The pattern asks getTableNameFormat for a quoted schema-qualified name with a _Tags
        // suffix on the table, using the schema taken from login.
        String sql = tsql_tag_get.replace("${TABLE_NAME_TAGS}", doctype.getTableNameFormat("\"${sn}\".\"${tn}_Tags\"", login.getSchemaName()));
        System.out.println("--- sql : " + sql);
        DbHandle handle = Erp_Database.Instance.acquireDb(null);
        try {
            PreparedStatement stmt = handle.getConnection().prepareStatement(sql);
            stmt.setObject(1, tag);

            boolean hasResult = stmt.execute();

            if (hasResult) {
                ResultSet rs = stmt.getResultSet();
                while (rs.next()) {
                    ans.add(rs.getString(1));
                }
                rs.close();
            }

            stmt.close();
        }
        finally {
            Erp_Database.Instance.releaseDb(handle);
        }

    }

    /**
     * Runs the tag-add template for one document and discards any result, so a caller learns of
     * failure only through SQLException or, for an unknown doctype, AssertionError.
     */
    public void addTag_throwException(AgmUserInfo login, String doctype, String docname, String tag) throws SQLException
    {
        AgmDocType agmDocType = ErpNext_Doctypes.Instance.getDoctype(doctype);
        if (agmDocType == null)
            throw new AssertionError("Unknown DocType=" + doctype);


        // Two placeholders are filled: ${TABLE_NAME} with the document table from
        // getTableNameFormat with no pattern, and ${TABLE_NAME_TAGS} with its _Tags companion.
        String sql = tsql_tag_add.replace("${TABLE_NAME}", agmDocType.getTableNameFormat(null, login.getSchemaName()));
        sql = sql.replace("${TABLE_NAME_TAGS}", agmDocType.getTableNameFormat("\"${sn}\".\"${tn}_Tags\"", login.getSchemaName()));
        List<String> params = new ArrayList();
        // For PostgreSQL the template's @name and @tag markers become ? in the order they appear,
        // and params records the matching value for each, so "@name ... @tag ... @name" binds
        // docname, tag and docname to positions 1, 2 and 3.
        if (FSQL.Instance.getDialect() == DbDialectPostgreSQL.Instance) {
            Matcher m = Pattern.compile("@name|@tag").matcher(sql);
            while (m.find())
                params.add("@name".equals(m.group()) ? docname : tag);
            sql = m.replaceAll("?");
        }

        System.out.println("--- sql : " + sql);
        DbHandle handle = Erp_Database.Instance.acquireDb(null);
        try {
            PreparedStatement stmt = handle.getConnection().prepareStatement(sql);

            // For MSSQL the markers stay in the text and positions 1 and 2 are bound to docname
            // and tag directly; for any other dialect nothing is bound here and params is empty.
            if (FSQL.Instance.getDialect() == DbDialectMSSQL.Instance) {
                stmt.setObject(1, docname);
                stmt.setObject(2, tag);
            }
            for (int i = 0; i < params.size(); i++)
                stmt.setObject(i + 1, params.get(i));

            // execute returns true when the first result is a result set and false when it is an
            // update count, which is then printed instead.
            boolean hasResult = stmt.execute();

            if (hasResult) {
                ResultSet rs = stmt.getResultSet();
                while (rs.next()) {
                    // rows are only drained
                }
                rs.close();
            }
            else {
                System.out.println("--- getUpdateCount() => " + stmt.getUpdateCount());
            }

            stmt.close();
        }
        finally {
            Erp_Database.Instance.releaseDb(handle);
        }

    }

    /**
     * Mirrors addTag_throwException using the tag-delete template: the same placeholder
     * replacement, the same dialect-dependent binding of docname and tag, and the results are
     * discarded in the same way.
     */
    public void removeTag_throwException(AgmUserInfo login, String doctypeName, String docname, String tag) throws SQLException
    {
        AgmDocType doctype = ErpNext_Doctypes.Instance.getDoctype(doctypeName);
        if (doctype == null)
            throw new AssertionError("Unknown DocType=" + doctypeName);


        String sql = tsql_tag_delete.replace("${TABLE_NAME}", doctype.getTableNameFormat(null, login.getSchemaName()));
        sql = sql.replace("${TABLE_NAME_TAGS}", doctype.getTableNameFormat("\"${sn}\".\"${tn}_Tags\"", login.getSchemaName()));
        List<String> params = new ArrayList();
        if (FSQL.Instance.getDialect() == DbDialectPostgreSQL.Instance) {
            Matcher m = Pattern.compile("@name|@tag").matcher(sql);
            while (m.find())
                params.add("@name".equals(m.group()) ? docname : tag);
            sql = m.replaceAll("?");
        }

        System.out.println("--- sql : " + sql);
        DbHandle handle = Erp_Database.Instance.acquireDb(null);
        try {
            PreparedStatement stmt = handle.getConnection().prepareStatement(sql);

            if (FSQL.Instance.getDialect() == DbDialectMSSQL.Instance) {
                stmt.setObject(1, docname);
                stmt.setObject(2, tag);
            }
            for (int i = 0; i < params.size(); i++)
                stmt.setObject(i + 1, params.get(i));
            boolean hasResult = stmt.execute();

            if (hasResult) {
                ResultSet rs = stmt.getResultSet();
                while (rs.next()) {
                    // rows are only drained
                }
                rs.close();
            }
            else {
                System.out.println("--- getUpdateCount() => " + stmt.getUpdateCount());
            }

            stmt.close();
        }
        finally {
            Erp_Database.Instance.releaseDb(handle);
        }

    }

    /**
     * Created eagerly at class initialization, which is when the SQL templates are read from disk.
     */
    public static Py_Frappe_Desk_Tags Instance = new Py_Frappe_Desk_Tags();
}
