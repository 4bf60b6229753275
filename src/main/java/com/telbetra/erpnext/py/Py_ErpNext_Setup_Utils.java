/*
 * Answers the exchange-rate command with a fixed rate, the same way for GET and POST. Each handler
 * checks the command name, builds a one-entry map under "message", serializes it with the shared
 * Gson instance and passes it to sendResponseJson. Any other command returns false.
 */
package com.telbetra.erpnext.py;

import com.telbetra.core.Global_Vars;
import com.telbetra.web.AgmCmd;
import com.telbetra.web.AgmUserInfo;

import java.io.IOException;
import java.util.LinkedHashMap;
import java.util.Map;

import javax.servlet.ServletException;
import javax.servlet.http.HttpServletRequest;
import javax.servlet.http.HttpServletResponse;

@SuppressWarnings("serial")
public
class Py_ErpNext_Setup_Utils extends AgmCmd {

    @Override
    public
    boolean doGet( AgmUserInfo login , String cmd , HttpServletRequest request , HttpServletResponse response )
            throws ServletException , IOException {

        if ("erpnext.setup.utils.get_exchange_rate".equals(cmd)) {
            String from_currency = request.getParameter("from_currency") ;
            String to_currency   = request.getParameter("to_currency") ;
            String transaction_date = request.getParameter("transaction_date") ;

            Map<String, Object> ans = new LinkedHashMap<String, Object>() ;
            // The cast binds to 1 before the division, so the division runs in double and gives
            // about 0.0000833; without the cast, integer 1/12000 would be 0.
            ans.put("message", (double) 1/12000 ) ;
            String json = Global_Vars.gson.toJson(ans) ;
            return sendResponseJson( response , json ) ;
        }

        return false;
    }

    @Override
    public
    boolean doPost( AgmUserInfo login , String cmd , HttpServletRequest request , HttpServletResponse response )
            throws ServletException , IOException {

        // This gives the same answer as doGet, so a change to the rate must be made in both
        // handlers.
        if ("erpnext.setup.utils.get_exchange_rate".equals(cmd)) {
            String from_currency = request.getParameter("from_currency") ;
            String to_currency   = request.getParameter("to_currency") ;
            String transaction_date = request.getParameter("transaction_date") ;

            Map<String, Object> ans = new LinkedHashMap<String, Object>() ;
            ans.put("message", (double) 1/12000 ) ;
            String json = Global_Vars.gson.toJson(ans) ;
            return sendResponseJson( response , json ) ;
        }

        return false;
    }

    private Py_ErpNext_Setup_Utils() {
    }
    /**
     * This is the single shared instance; the private constructor keeps other code from creating
     * more.
     */
    static public Py_ErpNext_Setup_Utils Instance = new Py_ErpNext_Setup_Utils() ;
}
