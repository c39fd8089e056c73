package com.adobe.fmdita.schematron;

import com.adobe.fmdita.common.NodeUtils;
import com.helger.schematron.pure.SchematronResourcePure;

import java.io.InputStream;

import javax.jcr.Node;
import javax.jcr.Session;
import javax.xml.transform.stream.StreamSource;

public class SchematronParser {

  /**
   * Whether inFile passes the schematron at schematronPath; false when either can't be read.
   */
  public static boolean isValid(Session session, String schematronPath, InputStream inFile) {

    try {
      Node node = session.getNode(schematronPath);

      return SchematronResourcePure.fromInputStream(NodeUtils.getJcrData(node)).getSchematronValidity(new StreamSource(inFile)).isValid();
    } catch (Exception e) {
      return false;
    }
  }

}
