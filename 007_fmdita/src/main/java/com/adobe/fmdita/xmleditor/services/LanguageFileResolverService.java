/*
 * Loads the XML editor's interface strings for one language from a JSON file in the repository and
 * returns them as a map. The path is built from the language code, and the file's jcr:content
 * binary is read as text and parsed by JsonUtils. A missing resource, node, content or data, or
 * blank text, yields null. Any exception during reading or parsing is rethrown as GuidesException.
 */
package com.adobe.fmdita.xmleditor.services;

import com.adobe.aem.guides.utils.JsonUtils;
import com.adobe.fmdita.common.XUtils;
import com.adobe.guides.core.exception.GuidesException;

import java.io.InputStream;
import java.util.HashMap;

import javax.jcr.Node;
import javax.jcr.RepositoryException;

import org.apache.commons.lang.StringUtils;
import org.apache.sling.api.resource.Resource;
import org.apache.sling.api.resource.ResourceResolver;
import org.osgi.service.component.annotations.Component;
import org.osgi.service.component.annotations.Reference;

@Component(service = LanguageFileResolverService.class)
public class LanguageFileResolverService {

    @Reference
    private JsonUtils jsonUtils;

    /**
     * 
     * @param resourceResolver     servlet request's resourceResolver
     * @param language un prefixed language string in lowercase
     * @return language file content as hashmap
     */
	public HashMap resolveLanguageFile(ResourceResolver resourceResolver, String language) {
		// For example "fr" gives "fmdita/clientlibs/clientlibs/xmleditor/intl/fr.json". The path
		// is relative, so the resolver looks it up under its search paths.
		String filePath = new StringBuilder("fmdita/clientlibs/clientlibs/xmleditor/intl/").append(language).append(".json").toString();
		try {
			InputStream is = getLanguageFileInputStream(resourceResolver, filePath);
			
			if(is == null) {
				return null;
			}
			
			String jsonString = XUtils.convertStreamToString(is);
			
			if(!StringUtils.isNotBlank(jsonString)) {
				is.close();
				return null;
			}
		
			return (HashMap) jsonUtils.getObjectFromJsonString(jsonString, HashMap.class);
			
		} catch (Exception e) {
			// This also covers JSON parse errors and the PathNotFoundException that getNode throws
			// when jcr:content is absent.
			throw new GuidesException("Error in reading language file", e);
		}	
	}

	/**
	 * 
	 * @param filePath path to language json file
	 * @throws RepositoryException
	 */
	InputStream getLanguageFileInputStream(ResourceResolver resourceResolver, String filePath) throws RepositoryException {

		Resource res = resourceResolver.getResource(filePath);

		if (res == null) {
			return null;
		}

		Node node = res.adaptTo(Node.class);

		if (node == null) {
			return null;
		}

		Node contentNode = node.getNode("jcr:content");

		if (contentNode != null && contentNode.hasProperty("jcr:data")) {
			return contentNode.getProperty("jcr:data").getBinary().getStream();
		}

		return null;
	}

}
