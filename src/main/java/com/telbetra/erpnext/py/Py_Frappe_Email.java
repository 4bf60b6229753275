/*
 * Answers two email commands with fixed JSON written straight to the servlet response: the contact
 * list always holds the same three entries, and the make command reports a newly generated name
 * with an empty emails_not_sent_to. Both GET and POST route through doGetOrPost, which returns
 * true once it has written a reply and false for any other command.
 */
package com.telbetra.erpnext.py;

import com.telbetra.core.Global_Vars;
import com.telbetra.web.AgmCmd;
import com.telbetra.web.AgmUserInfo;

import java.io.IOException;
import java.util.ArrayList;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;
import java.util.UUID;

import javax.servlet.ServletException;
import javax.servlet.http.HttpServletRequest;
import javax.servlet.http.HttpServletResponse;

public class Py_Frappe_Email
extends AgmCmd {

    private Py_Frappe_Email() {
    }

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

    private boolean doGetOrPost(AgmUserInfo login, String cmd
    , HttpServletRequest request, HttpServletResponse response)
    throws ServletException, IOException {

        String rsp_json;
        if ("frappe.email.get_contact_list".equals(cmd)) {
            System.out.println("--- cmd => " + cmd);
            String doctype = request.getParameter("doctype");
            String fieldname = request.getParameter("fieldname");
            String txt = request.getParameter("txt");

            Map rsp = new LinkedHashMap();
            List message = new ArrayList();
            message.add("admin@example.com");
            message.add("contact@mail.example");
            message.add("guest@example.com");
            rsp.put("message", message);
            rsp_json = Global_Vars.gson.toJson(rsp);

            // Sets a JSON content type with UTF-8 and status 200, then writes the encoded bytes
            // directly instead of calling sendResponseJson.
            response.setContentType("application/json");
            response.setCharacterEncoding("UTF-8");
            response.setStatus(HttpServletResponse.SC_OK);
            byte[] bytes = rsp_json.getBytes("UTF8");
            response.getOutputStream().write(bytes, 0, bytes.length);
            return true;
        }

        if ("frappe.core.doctype.communication.email.make".equals(cmd)) {
            System.out.println("--- cmd => " + cmd);
            // A random UUID serves as the reported name, so each call returns a different one.
            UUID uuid = UUID.randomUUID();

            Map rsp = new LinkedHashMap();
            Map message = new LinkedHashMap();
            message.put("emails_not_sent_to", "");
            message.put("name", uuid.toString());
            rsp.put("message", message);
            rsp_json = Global_Vars.gson.toJson(rsp);

            response.setContentType("application/json");
            response.setCharacterEncoding("UTF-8");
            response.setStatus(HttpServletResponse.SC_OK);
            byte[] bytes = rsp_json.getBytes("UTF8");
            response.getOutputStream().write(bytes, 0, bytes.length);
            return true;
        }

        return false;
    }

    /**
     * Single shared instance, created at class initialization.
     */
    public static Py_Frappe_Email Instance = new Py_Frappe_Email();
}
