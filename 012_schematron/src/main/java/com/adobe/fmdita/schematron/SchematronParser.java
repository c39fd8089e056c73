package com.adobe.fmdita.schematron;

import com.adobe.fmdita.common.NodeUtils;
import com.adobe.fmdita.ditacore.DitaDoc;
import com.adobe.fmdita.profiles.DomParser;
import com.helger.schematron.pure.SchematronResourcePure;

import java.io.InputStream;

import javax.jcr.Node;
import javax.jcr.Session;
import javax.xml.transform.dom.DOMSource;

public class SchematronParser {

  /**
   * Whether inFile passes the schematron at schematronPath; false when either can't be read. The
   * file is parsed as SchematronService parses a document, without loading its external DTD.
   */
  public static boolean isValid(Session session, String schematronPath, InputStream inFile) {

    try {
      Node node = session.getNode(schematronPath);

      DomParser domParser = new DomParser();
      domParser.setNonValidating();
      DOMSource dom = new DOMSource(new DitaDoc(inFile, domParser).getDocument().getDocumentElement());
      return SchematronResourcePure.fromInputStream(NodeUtils.getJcrData(node)).getSchematronValidity(dom).isValid();
    } catch (Exception e) {
      return false;
    }
  }

}
