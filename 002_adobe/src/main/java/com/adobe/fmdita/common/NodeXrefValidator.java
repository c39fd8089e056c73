package com.adobe.fmdita.common;

import com.adobe.fmdita.ditacore.DitaDoc;

import javax.xml.xpath.XPathConstants;
import javax.xml.xpath.XPathExpressionException;

import org.w3c.dom.NodeList;

public class NodeXrefValidator implements NodeValidator {

    @Override
    public NodeList getInvalidNodeDetails(DitaDoc ditaDoc) throws XPathExpressionException {
        // Flags xrefs to http or https targets that are not marked scope="external".
        return (NodeList) ditaDoc.query("//xref[(starts-with(@href, 'http://') or starts-with(@href, 'https://')) and not(@scope='external')]", XPathConstants.NODESET);
    }
}
