/*
 * Handles "runserverobj" commands by dispatching on the request's "method" parameter to a few HR
 * handlers. Each branch parses the "docs" parameter from JSON into a Map with gson, fills a
 * response map and sends it as JSON. The SQL text for the handlers is read from files once, in the
 * constructor, into package-private fields. Each handler takes a database handle from
 * Erp_Database, runs prepared statements with positional parameters and releases the handle in a
 * finally block. A SQLException is rethrown wrapped in an IOException.
 */
package com.telbetra.erpnext.py;

import com.telbetra.core.Global_Vars;
import com.telbetra.db.DbHandle;
import com.telbetra.erpnext.ERP_Utils;
import com.telbetra.erpnext.ErpNext_Vars;
import com.telbetra.erpnext.Erp_Database;
import com.telbetra.erpnext.Erp_Langs;
import com.telbetra.web.AgmCmd;
import com.telbetra.web.AgmUserInfo;

import java.io.File;
import java.io.IOException;
import java.math.BigDecimal;
import java.sql.PreparedStatement;
import java.sql.ResultSet;
import java.sql.SQLException;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;

import javax.servlet.ServletException;
import javax.servlet.http.HttpServletRequest;
import javax.servlet.http.HttpServletResponse;

import org.apache.commons.io.FileUtils;

public class Py_Default extends AgmCmd
{

    /**
     * A response is produced only for cmd "runserverobj" with one of the four method names; the
     * result of sendResponseJson is returned. Any other cmd or method returns false. The handlers'
     * int status is ignored, so the 417 case is also sent through sendResponseJson, with the error
     * carried in the map.
     */
    public boolean doGet(AgmUserInfo login, String cmd, HttpServletRequest request, HttpServletResponse response)
            throws ServletException, IOException
    {
        if ("runserverobj".equals(cmd))
        {
            System.out.println("--- cmd => " + cmd);
            
            String method = request.getParameter("method");
            System.out.println("--- method => " + method);
            
            if ("get_emp_and_leave_details".equals(method))
            {
                String docs = request.getParameter("docs");

                // Parsing into Object.class makes gson return a map for a JSON object and a Double
                // for every JSON number, which is why __islocal is later cast to Double.
                Map docs_as_map = (Map)Global_Vars.gson.fromJson(docs, Object.class);
                
                Map rsp = new LinkedHashMap();

                getEmpAndLeaveDetails(docs_as_map, rsp);
                
                String json = Global_Vars.gson.toJson(rsp);

                return sendResponseJson(response, json);
            }
            else if ("create_sal_slip".equals(method))
            {
                String docs = request.getParameter("docs");

                Map docs_as_map = (Map)Global_Vars.gson.fromJson(docs, Object.class);
                
                Map rsp = new LinkedHashMap();

                createSalSlip(login, docs_as_map, rsp);
                
                String json = Global_Vars.gson.toJson(rsp);

                return sendResponseJson(response, json);                
            }
            else if ("get_last_purchase_rate".equals(method))
            {
                String docs = request.getParameter("docs");

                Map docs_as_map = (Map)Global_Vars.gson.fromJson(docs, Object.class);

                Map ans = new LinkedHashMap();

                // The answer is always {"message":1000.0}, whatever the request holds.
                ans.put("message", 1000.0);

                String json = Global_Vars.gson.toJson(ans);

                return sendResponseJson(response, json);
            }
            else if ("get_weekly_off_dates".equals(method))
            {
                String docs = request.getParameter("docs");
                
                Map docs_as_map = (Map)Global_Vars.gson.fromJson(docs, Object.class);
                
                Map rsp = new LinkedHashMap();

                getWeeklyOffDates(login, docs_as_map, rsp);
                
                String json = Global_Vars.gson.toJson(rsp);

                return sendResponseJson(response, json);                
            }
        }
            
        return false;
    }

    @Override
    public boolean doPost(AgmUserInfo login, String cmd, HttpServletRequest request, HttpServletResponse response)
            throws ServletException, IOException
    {
        // No POST command is handled; this always returns false.
        return false;
    }

    /**
     * Reads the six SQL files under FILESTORE_SQL + "hr/" in order. If one read throws, the stack
     * trace is printed and that field and all fields after it stay null.
     */
    private Py_Default()
    {
        try
        {
            sql_get_emp_and_leave_details_1 = FileUtils.readFileToString(new File(ErpNext_Vars.FILESTORE_SQL + "hr/get-emp-and-leave-details-1.sql"), "UTF-8");
            sql_get_emp_and_leave_details_2 = FileUtils.readFileToString(new File(ErpNext_Vars.FILESTORE_SQL + "hr/get-emp-and-leave-details-2.sql"), "UTF-8");
            sql_create_sal_slip_1 = FileUtils.readFileToString(new File(ErpNext_Vars.FILESTORE_SQL + "hr/create-sal-slip-1.sql"), "UTF-8");
            sql_create_sal_slip_2 = FileUtils.readFileToString(new File(ErpNext_Vars.FILESTORE_SQL + "hr/create-sal-slip-2.sql"), "UTF-8");
            sql_create_sal_slip_3 = FileUtils.readFileToString(new File(ErpNext_Vars.FILESTORE_SQL + "hr/create-sal-slip-3.sql"), "UTF-8");
            sql_get_weekly_off_dates = FileUtils.readFileToString(new File(ErpNext_Vars.FILESTORE_SQL + "hr/get-weekly-off-dates.sql"), "UTF-8");
        }
        catch (IOException e)
        {
            e.printStackTrace();
        }
    }
    
    /**
     * Runs two queries. The first selects salary-slip header rows by employee_name,
     * payroll_frequency and posting_date. For each header, the second loads that row's
     * salary_structure components and appends them to its earnings or deductions list, adjusting
     * gross_pay. Returns 417 when payroll_frequency is missing or empty, otherwise 200.
     */
    protected int getEmpAndLeaveDetails(Map req_docs, Map rsp) throws IOException
    {
        String payroll_frequency = (String)req_docs.get("payroll_frequency");
        System.out.println("--- payroll_frequency: " + payroll_frequency);
        
        // Missing or empty frequency: no database access. "exc" is set to an empty string, and
        // "_server_messages" holds a JSON string (itself encoded again in the final response) with
        // one red-indicator message.
        if (payroll_frequency == null || payroll_frequency.length() == 0)
        {
            rsp.put("exc", "");
            List server_messages = new ArrayList();
            Map server_message = new LinkedHashMap();
            server_message.put("message", "Please set Payroll Frequency first");
            server_message.put("indicator", "red");
            server_messages.add(server_message);
            rsp.put("_server_messages" , Global_Vars.gson.toJson(server_messages));
            return HttpServletResponse.SC_EXPECTATION_FAILED; // 417
        }
        else
        {
            String name = (String)req_docs.get("name");
            String posting_date = (String)req_docs.get("posting_date");

            // The cast to Double matches how gson decodes numbers; the value is null when the key
            // is absent, and it is copied onto every component row.
            Double __islocal = (Double)req_docs.get("__islocal");

            DbHandle handle = Erp_Database.Instance.acquireDb(null);

            try
            {
                boolean hasResult;
                List<Map> docs = new ArrayList();

                PreparedStatement stmt = handle.getConnection().prepareStatement(sql_get_emp_and_leave_details_1);
                stmt.setObject(1, req_docs.get("employee_name"));
                stmt.setObject(2, payroll_frequency);
                stmt.setObject(3, posting_date);
                hasResult = stmt.execute();
                if (hasResult)
                {
                    ResultSet rs = stmt.getResultSet();

                    // Tells getRows which columns to handle as dates.
                    Map<String, String> datatypes = new HashMap();
                    datatypes.put("start_date", "date");
                    datatypes.put("end_date", "date");
                    datatypes.put("posting_date", "date");

                    ERP_Utils.getRows(rs, docs, datatypes);
                    rs.close();

                    // Each header row becomes a draft Salary Slip doc. Its empty earnings and
                    // deductions lists are created here so the component rows from the second
                    // query can be appended to them by parentfield.
                    for (Map row: docs)
                    {
                        row.put("doctype", "Salary Slip");
                        row.put("name", name);
                        row.put("status", "Draft");
                        row.put("__islocal", 1);
                        row.put("timesheets", new ArrayList());
                        row.put("earnings", new ArrayList());
                        row.put("deductions", new ArrayList());
                        Map __onload = new LinkedHashMap();
                        __onload.put("load_after_mapping", true);
                        row.put("__onload", __onload);
                    }

                    rsp.put("docs", docs);
                }
                stmt.close();

                // If the first statement produced no result set, docs is empty, this loop does
                // nothing and rsp gets no "docs" key.
                for (Map doc: docs)
                {
                    String salary_structure = (String)doc.get("salary_structure");

                    stmt = handle.getConnection().prepareStatement(sql_get_emp_and_leave_details_2);
                    stmt.setObject(1, salary_structure);
                    hasResult = stmt.execute();
                    if (hasResult)
                    {
                        ResultSet rs = stmt.getResultSet();

                        List<Map> rows = new ArrayList();

                        ERP_Utils.getRows(rs, rows, null);
                        rs.close();

                        // gross_pay from the first query is the starting total, and components are
                        // applied on top of it. For example, 1000 with an earning of 200 and a
                        // deduction of 50 gives 1150.
                        BigDecimal gross_pay = (BigDecimal)doc.get("gross_pay");

                        for (Map row: rows)
                        {
                            BigDecimal amount = (BigDecimal)row.get("amount");

                            row.put("__islocal", __islocal);

                            String parentfield = (String)row.get("parentfield");

                            // parentfield names which of the lists created above receives the row;
                            // only "earnings" and "deductions" are accepted.
                            List in_parent = (List)doc.get(parentfield);

                            in_parent.add(row);

                            if ("earnings".equals(parentfield))
                            {
                                gross_pay = gross_pay.add(amount);
                            }
                            else if ("deductions".equals(parentfield))
                            {
                                gross_pay = gross_pay.subtract(amount);
                            }
                            else
                            {
                                // AssertionError is an Error, not a SQLException, so the catch
                                // below does not wrap it; the finally block still releases the
                                // handle.
                                throw new AssertionError();
                            }
                        }

                        doc.put("gross_pay", gross_pay);
                    }

                    stmt.close();
                }
            }
            catch (SQLException exc)
            {
                throw new IOException(exc);
            }
            finally
            {
                // Runs after success, after a wrapped SQLException and after an Error, so the
                // handle is always returned.
                Erp_Database.Instance.releaseDb(handle);
            }

            return HttpServletResponse.SC_OK; // 200    
        }
    }
    
    /**
     * Runs three statements in a fixed order on one handle. The first is bound to the filter
     * fields from the request, and its rows are read but not used. The second is bound to the
     * user's ERP name, and the third takes no parameters; both add the first column of every row
     * to ids. The request doc is echoed back as the only doc, and a message listing the ids is
     * added.
     */
    protected int createSalSlip(AgmUserInfo login, Map req_docs, Map rsp) throws IOException
    {
        String payroll_frequency = (String)req_docs.get("payroll_frequency");
        String company = (String)req_docs.get("company");
        String branch = (String)req_docs.get("branch");
        String department = (String)req_docs.get("department");
        String designation = (String)req_docs.get("designation");
        String posting_date = (String)req_docs.get("posting_date");
        
        // The request map itself is echoed back in rsp below, so these two keys are removed from
        // it first.
        req_docs.remove("__last_sync_on");
        req_docs.remove("__unsaved");
        
        List<String> ids = new ArrayList();
        
        DbHandle handle = Erp_Database.Instance.acquireDb(null);
        
        try
        {
            boolean hasResult;
            
            System.out.println("--- sql : " + sql_create_sal_slip_1);
            PreparedStatement stmt = handle.getConnection().prepareStatement(sql_create_sal_slip_1);
            stmt.setObject(1, payroll_frequency);
            stmt.setObject(2, company);
            stmt.setObject(3, branch);
            stmt.setObject(4, department);
            stmt.setObject(5, designation);
            stmt.setObject(6, posting_date);
            hasResult = stmt.execute();
            if (hasResult)
            {
                ResultSet rs = stmt.getResultSet();
                // Rows are drained without being read; only whether a result set exists matters
                // here.
                while (rs.next())
                {
                }
                rs.close();
            }
            stmt.close();
            
            System.out.println("--- sql : " + sql_create_sal_slip_2);
            stmt = handle.getConnection().prepareStatement(sql_create_sal_slip_2);
            stmt.setObject(1, login.getErpName());
            hasResult = stmt.execute();
            if (hasResult)
            {
                ResultSet rs = stmt.getResultSet();
                while (rs.next())
                {
                    String name = rs.getString(1);
                    ids.add(name);
                }
            }
            stmt.close();

            System.out.println("--- sql : " + sql_create_sal_slip_3);
            stmt = handle.getConnection().prepareStatement(sql_create_sal_slip_3);
            hasResult = stmt.execute();
            if (hasResult)
            {
                ResultSet rs = stmt.getResultSet();
                while (rs.next())
                {
                    String name = rs.getString(1);
                    ids.add(name);
                }
            }
            stmt.close();
        }
        catch (SQLException exc)
        {
            throw new IOException(exc);
        }
        finally
        {
            Erp_Database.Instance.releaseDb(handle);
        }
        
        List<Map> docs = new ArrayList();
        docs.add(req_docs);
        rsp.put("docs", docs);
        
        // With ids, the message is a translated bold heading followed by one link per id; for an
        // id X the link is <br><a href="#Form/Salary Slip/X">X</a>. With no ids, a single
        // translated paragraph is sent instead.
        if (ids.size() != 0)
        {
            StringBuffer sb = new StringBuffer();
            sb.append("<b>" + Erp_Langs.get(null, "Salary Slip Created") + "</b><br>");
            final String href = "<a href=\"#Form/Salary Slip/{0}\">{0}</a>";
            for (String id: ids)
            {
                sb.append("<br>" + href.replace("{0}", id));
            }
            rsp.put("message", sb.toString());
        }
        else
        {
            rsp.put("message", "<p>" + Erp_Langs.get(null, "No employee for the above selected criteria OR salary slip already created") + "</p>");
        }
        
        return HttpServletResponse.SC_OK; // 200
    }
    
    /**
     * Builds an unsaved Holiday List doc from the request fields, then fills its holidays list
     * with one row per result row of a query bound to weekly_off, from_date and to_date. Each
     * holiday row points back to the list through parent = name and parentfield "holidays".
     */
    protected int getWeeklyOffDates(AgmUserInfo login, Map req_docs, Map rsp) throws IOException
    {
        DbHandle handle;
        String weekly_off = (String)req_docs.get("weekly_off");
        String from_date = (String)req_docs.get("from_date");
        String to_date = (String)req_docs.get("to_date");
        String name = (String)req_docs.get("name");
        String holiday_list_name = (String)req_docs.get("holiday_list_name");

        List docs = new ArrayList();
        // rsp holds these same list and map objects, so rows added below appear in the response
        // without being put again.
        rsp.put("docs", docs);

        Map holidayListDoc = new LinkedHashMap();
        docs.add(holidayListDoc);

        holidayListDoc.put("__islocal", 1);
        holidayListDoc.put("docstatus", 0);
        holidayListDoc.put("name", name);
        holidayListDoc.put("owner", login.getErpName());
        holidayListDoc.put("doctype", "Holiday List");
        holidayListDoc.put("weekly_off", weekly_off);
        holidayListDoc.put("idx", 0);
        holidayListDoc.put("holiday_list_name", holiday_list_name);
        holidayListDoc.put("from_date", from_date);
        holidayListDoc.put("to_date", to_date);

        List<Map> holidays = new ArrayList();
        holidayListDoc.put("holidays", holidays);

        handle = Erp_Database.Instance.acquireDb(null);
        try
        {
            System.out.println("--- sql : " + sql_get_weekly_off_dates);

            PreparedStatement stmt = handle.getConnection().prepareStatement(sql_get_weekly_off_dates);
            stmt.setObject(1, weekly_off);
            stmt.setObject(2, from_date);
            stmt.setObject(3, to_date);
            boolean hasResult = stmt.execute();
            if (hasResult)
            {
                ResultSet rs = stmt.getResultSet();

                while (rs.next())
                {
                    Map row = new LinkedHashMap();
                    row.put("__islocal", 1);
                    row.put("docstatus", 0);
                    row.put("doctype", "Holiday");
                    // Columns are read by label, so the SQL must return idx, holiday_date and
                    // description.
                    row.put("idx", rs.getInt("idx"));
                    row.put("holiday_date", rs.getString("holiday_date"));
                    row.put("description", rs.getString("description"));
                    row.put("parenttype", "Holiday List");
                    row.put("parent", name);
                    row.put("parentfield", "holidays");
                    holidays.add(row);
                }
            }
            stmt.close();
        }
        catch (SQLException exc)
        {
            throw new IOException(exc);
        }
        finally
        {
            Erp_Database.Instance.releaseDb(handle);
        }
        
        return HttpServletResponse.SC_OK; // 200
    }
    
    /**
     * SQL text loaded by the constructor; a field is null if its file, or an earlier one, failed
     * to load.
     */
    String sql_get_emp_and_leave_details_1;
    String sql_get_emp_and_leave_details_2;
    String sql_create_sal_slip_1;
    String sql_create_sal_slip_2;
    String sql_create_sal_slip_3;
    String sql_get_weekly_off_dates;

    /**
     * The single instance is created at class load, which is when the SQL files are read.
     */
    public static Py_Default Instance = new Py_Default();
}
