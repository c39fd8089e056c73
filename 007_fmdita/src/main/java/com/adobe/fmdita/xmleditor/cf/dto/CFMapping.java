/*
 * Holds a name and a list of string-to-string maps, read through getters only.
 */
package com.adobe.fmdita.xmleditor.cf.dto;

import java.util.List;
import java.util.Map;

public class CFMapping {

  private String name;
  private List<Map<String, String>> mapping;

  public List<Map<String, String>> getMapping() {
    return mapping;
  }

  public String getName() {
    return name;
  }

}
