/*
 * Exposes as a service the enumeration definitions that SubjectSchemeDocument parses from a
 * subject scheme map node. Repository, I/O and XML parsing exceptions pass straight through to the
 * caller.
 */
package com.adobe.fmdita.xmleditor.services;

import com.adobe.fmdita.ditacore.EnumerationDef;
import com.adobe.fmdita.ditacore.SubjectSchemeDocument;
import com.adobe.guides.core.exception.DitaException;

import java.io.IOException;
import java.util.List;

import javax.jcr.Node;
import javax.jcr.RepositoryException;
import javax.xml.parsers.ParserConfigurationException;
import javax.xml.xpath.XPathExpressionException;

import org.apache.felix.scr.annotations.Component;
import org.apache.felix.scr.annotations.Service;
import org.xml.sax.SAXException;

@Component
@Service(value = SubjectSchemeDocumentService.class)
public class SubjectSchemeDocumentService {

    public List<EnumerationDef> getAllEnumerationDefinitions(Node mapNode) throws RepositoryException, IOException, ParserConfigurationException, DitaException, SAXException, XPathExpressionException {

        // A new document is built on every call, so nothing is cached between calls.
        SubjectSchemeDocument document = new SubjectSchemeDocument(mapNode);
        return document.getEnumerationDefinitions();
    }
}
