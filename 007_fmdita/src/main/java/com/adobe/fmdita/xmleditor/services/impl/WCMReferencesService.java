/*
 * Fetches references for a set of paths by sending a GET to a DAM references endpoint through
 * executeWCMCommand from BaseWCMService, with the caller's ResourceResolver. The raw response
 * bytes are returned without any parsing. The class is registered as the OSGi service for
 * WCMReferencesApi.
 */
package com.adobe.fmdita.xmleditor.services.impl;

import com.adobe.aem.guides.service.request.InternalServerRequestProvider;
import com.adobe.fmdita.xmleditor.services.BaseWCMService;
import com.adobe.fmdita.xmleditor.services.api.WCMReferencesApi;

import java.util.HashMap;
import java.util.Map;

import org.apache.felix.scr.annotations.Component;
import org.apache.felix.scr.annotations.Properties;
import org.apache.felix.scr.annotations.Property;
import org.apache.felix.scr.annotations.Service;
import org.apache.sling.api.resource.ResourceResolver;

@Component
@Service(WCMReferencesApi.class)
@Properties({
  @Property(name = "service.description", value = "WCM References servlet apis"),
  @Property(name = "service.vendor", value = "Adobe"),
})
public class WCMReferencesService extends BaseWCMService implements WCMReferencesApi {
    private static final String WCM_REFERENCES_ENDPOINT = "/libs/dam/remoteassets/content/allreferences";
    private static final String PATHS = "paths";
    private static final String REF_MODE = "refMode";

    @Override
    public byte[] getAemReferences(String[] paths, ResourceResolver resourceResolver) throws InternalServerRequestProvider.RequestException {
        Map<String, Object> params = new HashMap<>();
        params.put(PATHS, paths);
        // refMode is fixed to all for every request, and the paths array is stored whole under a
        // single key.
        params.put(REF_MODE, "all");
        return executeWCMCommand(params, "GET", resourceResolver, WCM_REFERENCES_ENDPOINT);
    }
}
