package com.adobe.fmdita.schematron;

import com.adobe.fmdita.common.NodeUtils;

import java.io.InputStream;

import javax.jcr.Node;
import javax.jcr.Session;

public class SchematronParser {

  /**
   * Always returns false: both the success path and the exception path end with false, and inFile
   * is never read.
   */
  public static boolean isValid(Session session, String schematronPath, InputStream inFile) {

    try {
      Node node = session.getNode(schematronPath);

      NodeUtils.getJcrData(node);
    } catch (Exception e) {
      return false;
    }
    return false;
  }

}
