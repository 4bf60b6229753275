/*
 * Customizes the Customer doctype. At load, finalizeLoad registers contact and address
 * relationships under __onload, and createNewDoc_Finalize seeds a new document with an empty
 * contact_list, addr_list and dashboard_info. On a loaded result, getObjectFromDb_Finalize looks
 * at the first entry of mapJson's docs and adds an HTML display string to each address already in
 * its __onload.addr_list. It only edits entries that are already present. Each field is escaped
 * before the parts are joined with <br>.
 */
package com.telbetra.erpnext.doctypes.ext;

import com.telbetra.db.DbHandle;
import com.telbetra.erpnext.objects.AgmDocTypeLoad;
import com.telbetra.erpnext.objects.AgmDocType_Relationship;

import java.util.ArrayList;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;

public class AgmDocType_Ext_Customer extends AgmDocTypeLoad
{
   public AgmDocType_Ext_Customer(String module, String name, String tableName)
   {
      super(module, name, tableName);
   }

   public void finalizeLoad()
   {
      AgmDocType_Relationship relationship;

      relationship = new AgmDocType_Relationship("__onload", "contact_list", "Contact", "parent", null);
      addRelationship(relationship);

      relationship = new AgmDocType_Relationship("__onload", "addr_list", "Address", "parent", null);
      addRelationship(relationship);
   }

   @Override public void createNewDoc_Finalize(Map<String, Object> doc)
   {
      Map<String, Object> __onload = new LinkedHashMap<>();
      doc.put("__onload", __onload);
      
      List<Map<String, Object>> __onload_contact_list = new ArrayList<>();
      __onload.put("contact_list", __onload_contact_list);
      
      List<Map<String, Object>> __onload_addr_list = new ArrayList<>();
      __onload.put("addr_list", __onload_addr_list);
      
      Map<String, Object> __onload_dashboard_info = new LinkedHashMap<>();
      __onload.put("dashboard_info", __onload_dashboard_info);
      
      super.createNewDoc_Finalize(doc);
   }


   /**
    * Decorates only the first document of the result; handle and docname are not read here.
    */
   public void getObjectFromDb_Finalize(DbHandle handle, String docname, Map<String, Object> mapJson)
   {
      @SuppressWarnings("unchecked") List<Map<String, Object>> docs = (List<Map<String, Object>>)mapJson.get("docs");
      // An empty result list leaves mapJson unchanged.
      if( docs.size() == 0 )
         return;

      Map<String, Object> doc_0 = docs.get(0);
      
      Map<String, Object> __onload = (Map<String, Object>)doc_0.get("__onload");
      // With no __onload or no addr_list there is nothing to decorate, so the method stops without
      // error.
      if( __onload == null )
         return;
      
      @SuppressWarnings("unchecked") List<Map<String, Object>> __onload_addr_list = (List<Map<String, Object>>)__onload.get("addr_list");
      if( __onload_addr_list == null )
         return;
      
      for( Map<String, Object> doc : __onload_addr_list )
      {
         // Values are escaped before joining, so stored text containing < or & shows as text
         // rather than markup. A non-String value throws ClassCastException.
         String address_line1 = escapeHtml((String)doc.get("address_line1"));
         String address_line2 = escapeHtml((String)doc.get("address_line2"));
         String city = escapeHtml((String)doc.get("city"));
         String country = escapeHtml((String)doc.get("country"));
         String phone = escapeHtml((String)doc.get("phone"));
         
         // Example: address_line1 "12 Main St", city "Paris", phone "555", all others null, gives
         // "12 Main St<br>Paris<br>Phone: 555". A null address_line1 with a city gives a string
         // beginning with "<br>".
         String display = address_line1 != null ? address_line1 : "";
         if( address_line2 != null )
            display += "<br>" + address_line2;
         if( city != null )
            display += "<br>" + city;
         if( country != null )
            display += "<br>" + country;
         if( phone != null )
            display += "<br>Phone: " + phone;
         
         doc.put("display", display);
      }
   }

   /**
    * Replaces each of & < > " ' with its entity reference, copies other characters unchanged and
    * returns null for null. For example, "A&B <x>" becomes "A&amp;B &lt;x&gt;". The builder starts
    * at the input length and grows as entities lengthen the output.
    */
   private static String escapeHtml(String s)
   {
      if( s == null )
         return null;
      StringBuilder sb = new StringBuilder(s.length());
      for( int i = 0; i < s.length(); i++ )
      {
         char c = s.charAt(i);
         switch( c )
         {
            case '&': sb.append("&amp;"); break;
            case '<': sb.append("&lt;"); break;
            case '>': sb.append("&gt;"); break;
            case '"': sb.append("&quot;"); break;
            case '\'': sb.append("&#39;"); break;
            default: sb.append(c);
         }
      }
      return sb.toString();
   }

}
