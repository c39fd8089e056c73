/*
 * Contract for checks that query a DitaDoc and return the nodes failing the check.
 */
package com.adobe.fmdita.common;

import com.adobe.fmdita.ditacore.DitaDoc;

import javax.xml.xpath.XPathExpressionException;

import org.w3c.dom.NodeList;

public interface NodeValidator {
        NodeList getInvalidNodeDetails(DitaDoc ditaDoc) throws XPathExpressionException;
}
