/*
 * Contract for a converter that reads the schema at an already resolved URI and returns its
 * elements as JSON.
 */
package com.adobe.fmdita.resolver;

import com.adobe.guides.core.exception.ApplicationException;

import java.io.IOException;

import org.apache.xerces.util.XMLCatalogResolver;

public interface SchemaUtil {
	public String getJSON(String resolvedUri, XMLCatalogResolver resolver) throws ApplicationException, IOException;

}
