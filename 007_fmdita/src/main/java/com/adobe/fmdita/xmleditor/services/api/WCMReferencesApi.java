/*
 * Declares a lookup of references for several paths at once that returns the raw response bytes.
 */
package com.adobe.fmdita.xmleditor.services.api;

import com.adobe.aem.guides.service.request.InternalServerRequestProvider;

import org.apache.sling.api.resource.ResourceResolver;

public interface WCMReferencesApi {

    byte[] getAemReferences(String[] paths, ResourceResolver resourceResolver) throws InternalServerRequestProvider.RequestException;
}
