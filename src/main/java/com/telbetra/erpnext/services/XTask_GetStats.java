/*
 * Answers every stats request with the same fixed JSON body, {"message":{"_usar_tags":[]}}. It
 * ignores the request and does not touch the database.
 */
package com.telbetra.erpnext.services;

import com.telbetra.core.Global_Vars;

import java.io.IOException;
import java.util.ArrayList;
import java.util.LinkedHashMap;
import java.util.Map;

import javax.servlet.http.HttpServletRequest;

public class XTask_GetStats {
	
	private XTask_GetStats()
	{
		
	}
		
  public String doGet(HttpServletRequest request) throws IOException {
    // Creo output
    Map rsp = new LinkedHashMap();
    Map message = new LinkedHashMap();
    message.put("_usar_tags", new ArrayList());
    rsp.put("message", message);
    
    return Global_Vars.gson.toJson(rsp);
  }
	
  public static XTask_GetStats Instance = new XTask_GetStats();
}
