/*
 * Loads Schematron schemas stored as JCR nodes and applies them to XML supplied as a string.
 * getSchematronResource reads the node's binary data at a path and wraps it in a
 * SchematronResourcePure. isSchematronFileValid checks only the schema itself. getValidations
 * parses the XML with getDomElement, runs the schema and turns each failed assert into an
 * AssertionClass. There is no shared state: each call reads the schema node again.
 */
package com.adobe.fmdita.schematron;

import com.adobe.fmdita.common.NodeUtils;
import com.adobe.fmdita.ditacore.DitaDoc;
import com.adobe.fmdita.profiles.DomParser;
import com.helger.schematron.ISchematronResource;
import com.helger.schematron.pure.SchematronResourcePure;

import java.io.ByteArrayInputStream;
import java.io.IOException;
import java.io.InputStream;
import java.nio.charset.StandardCharsets;
import java.util.ArrayList;
import java.util.List;

import javax.jcr.Node;
import javax.jcr.PathNotFoundException;
import javax.jcr.RepositoryException;
import javax.jcr.Session;
import javax.xml.parsers.ParserConfigurationException;
import javax.xml.transform.dom.DOMSource;

import org.apache.felix.scr.annotations.Component;
import org.apache.felix.scr.annotations.Service;
import org.oclc.purl.dsdl.svrl.FailedAssert;
import org.oclc.purl.dsdl.svrl.SchematronOutputType;
import org.w3c.dom.Document;
import org.w3c.dom.Element;
import org.xml.sax.SAXException;

@Component
@Service(SchematronService.class)

public class SchematronService {

  public boolean isSchematronFileValid(Session session, String schematronPath) throws RepositoryException {
    ISchematronResource aResSchematron = getSchematronResource(session, schematronPath);
    // A schema path with no node is reported as invalid instead of throwing.
    return aResSchematron == null ? false : aResSchematron.isValidSchematron();
  }
  
  public List<AssertionClass> getValidations(Session session, String schematronPath, String xml) throws Exception {
    ISchematronResource aResSchematron = getSchematronResource(session, schematronPath);
    Element element = getDomElement(xml);
    // XML that cannot be parsed yields null, which callers treat as a bad input file, not as an
    // empty result.
    if ( element == null )
      return null;

    // Validate a text source in DOM
    DOMSource dom = new DOMSource(element);
    SchematronOutputType validationOutput = aResSchematron.applySchematronValidationToSVRL(dom);

    // Collect only the failed assertions from the SVRL output
    List<Object> failedAsserts = validationOutput.getActivePatternAndFiredRuleAndFailedAssert();
    List<AssertionClass> errors = new ArrayList<AssertionClass>();
    for(Object object : failedAsserts ) {
      // The SVRL list mixes active patterns, fired rules and failures. Only FailedAssert entries
      // are kept, so input that meets every assert returns an empty list, not null.
      if(object instanceof FailedAssert) {
        FailedAssert failedAssert  = ((FailedAssert)object);
        
        AssertionClass assertion = new AssertionClass(  failedAssert.getTest() , failedAssert.getText() , failedAssert.getLocation() );
        errors.add( assertion );
      }
      
    }
    return errors;
  }

  /**
   * Only PathNotFoundException is turned into null; any other RepositoryException reaches the
   * caller.
   */
  public ISchematronResource getSchematronResource(Session session, String schematronPath) throws RepositoryException {
    try {
      Node node = session.getNode(schematronPath);
      final InputStream streamSchematron = NodeUtils.getJcrData(node);
      return SchematronResourcePure.fromInputStream(streamSchematron);
    } catch (PathNotFoundException e) {
      return null;
    }
  }
  
  /**
   * The string is encoded as UTF-8 and parsed with a non-validating DomParser, so a DOCTYPE does
   * not trigger DTD validation. IO, SAX and parser-configuration failures return null, but xml
   * itself must not be null.
   */
  public Element getDomElement(String xml) {
    try {
      InputStream inStream = new ByteArrayInputStream(xml.getBytes(StandardCharsets.UTF_8));
      DomParser domParser = new DomParser();
      domParser.setNonValidating();
      DitaDoc doc = new DitaDoc(inStream, domParser);
      Document document = doc.getDocument();
      return document.getDocumentElement();
    } catch (IOException | SAXException | ParserConfigurationException e) {
      return null;
    }
  }

}
