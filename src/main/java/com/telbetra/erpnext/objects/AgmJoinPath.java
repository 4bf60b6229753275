/*
 * Pairs fixed source and target doctype strings with a settable name and a list of AgmJoin
 * entries.
 */
package com.telbetra.erpnext.objects;

import java.util.ArrayList;
import java.util.List;

public class AgmJoinPath {
  public final String fromDoctype;
  public final String toDoctype;
  
  public String name;
  
  /**
   * The reference is final but the list starts empty and callers add entries.
   */
  public final List<AgmJoin> joins = new ArrayList<>();
  
  public AgmJoinPath(String fromDoctype, String toDoctype) {
    this.fromDoctype = fromDoctype;
    this.toDoctype = toDoctype;
  }
  
}
