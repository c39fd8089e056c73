/*
 * Contract for turning a document's public and system ids, plus its repository node, into a JSON
 * description of the matching schema.
 */
package com.adobe.fmdita.resolver;

import com.adobe.guides.core.exception.ApplicationException;

import java.io.IOException;

import javax.jcr.Node;
import javax.jcr.RepositoryException;

import org.xml.sax.SAXException;

public interface Schema2JsonUtil {
	public String getSchemaJSON(String publicId, String systemId, Node contentNode) throws ApplicationException, RepositoryException, SAXException, IOException;
}
