/*
 * Picks a schema converter for a document. The DITA profile found for the node supplies a catalog
 * resolver, and the public and system ids are resolved through it. The URI suffix then selects the
 * xsd2json or dtd2json SchemaUtil, bound through OSGi target filters.
 */
package com.adobe.fmdita.resolver;

import com.adobe.fmdita.profiles.CatalogResolver;
import com.adobe.fmdita.profiles.ProfileService;
import com.adobe.guides.core.exception.ApplicationException;

import java.io.IOException;

import javax.jcr.Node;
import javax.jcr.RepositoryException;

import org.osgi.service.component.annotations.Component;
import org.osgi.service.component.annotations.Reference;
import org.xml.sax.SAXException;

@Component(service = Schema2JsonUtil.class, immediate = true)
public class Schema2Json implements Schema2JsonUtil {

	@Reference(target = "(type=xsd2json)")
	SchemaUtil xsdSchemaUtil;

	@Reference(target = "(type=dtd2json)")
	SchemaUtil dtdSchemaUtil;

	@Override
	public String getSchemaJSON(String publicId, String systemId, Node path)
			throws ApplicationException, RepositoryException, SAXException, IOException {

		CatalogResolver catalogResolver = (CatalogResolver) ProfileService.getProfileByPath(path).schema
				.getResolver();
		String resolvedUri = catalogResolver.resolveURI(publicId, systemId);
		if (resolvedUri.endsWith("dtd")) {
			return dtdSchemaUtil.getJSON(resolvedUri, catalogResolver);
		} else if (resolvedUri.endsWith("xsd")) {
			return xsdSchemaUtil.getJSON(resolvedUri, catalogResolver);
		}

		// A URI ending in neither suffix gives null, which the servlet reports as "No elements
		// found."
		return null;
	}

}
