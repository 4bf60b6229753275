/*
 * Holds four strings, set once by the constructor and exposed as public final fields, so an
 * instance never changes after creation.
 */
package com.telbetra.erpnext.objects;

public class AgmJoin {
  public final String module;
  public final String doctype;
  public final String fieldname;
  public final String fieldtype;

  public AgmJoin(String module, String doctype, String fieldname, String fieldtype) {
    this.module = module;
    this.doctype = doctype;
    this.fieldname = fieldname;
    this.fieldtype = fieldtype;
  } // fin

} // fin AgmJoin
