/*
 * Keeps every citation in one XML file at /var/dxml/citations/citation.xml and exposes read, add,
 * replace and delete over it. Reads load the file through a service resolver, convert the XML to
 * JSON with org.json's XML class, and return each citation keyed by its id. Writes turn the
 * incoming JSON object into a single citation XML element and pass it, with the same file path, to
 * CitationCrudService, which performs the edit. After an add or replace the stored entry is read
 * back by id. Write failures come back inside CitationsOperationDto, while read failures are
 * thrown.
 */
package com.adobe.dxml.citation.services.impl;

import com.adobe.aem.guides.utils.JsonUtils;
import com.adobe.dxml.citation.services.api.CitationCrudService;
import com.adobe.dxml.citation.services.api.CitationService;
import com.adobe.dxml.citation.services.dto.CitationsOperationDto;
import com.adobe.dxml.common.dto.error.DxmlErrorCodes;
import com.adobe.fmdita.common.ClosableResolver;
import com.adobe.fmdita.common.ClosableResourceFactory;
import com.adobe.guides.utils.core.exception.CitationCrudException;

import java.io.IOException;
import java.nio.charset.StandardCharsets;
import java.util.HashMap;
import java.util.List;
import java.util.Map;
import java.util.stream.Collectors;

import javax.jcr.Node;
import javax.jcr.RepositoryException;
import javax.jcr.Session;

import org.apache.commons.io.IOUtils;
import org.apache.sling.api.resource.LoginException;
import org.apache.sling.api.resource.ResourceResolver;
import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;
import org.json.XML;
import org.osgi.service.component.annotations.Component;
import org.osgi.service.component.annotations.Reference;
import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

@Component(service = CitationService.class,
        property = {
                "service.description=" + "Citation Service",
                "service.vendor=" + "Adobe",
        }
)
public class CitationServiceImpl implements CitationService {

    // Does the actual edits on the XML file; this class only supplies the path and the payload.
    @Reference
    CitationCrudService citationCrudService;

    @Reference
    private JsonUtils jsonUtils;

    @Reference
    ClosableResourceFactory closableResourceFactory;

    public static final String CITATION_FILE_NAME = "citation.xml";
    public static final String CITATION_PATH = "/var/dxml/citations/";

    // Folder that holds the template copy of the citation file; CitationServlet copies it into
    // CITATION_PATH when the file is absent.
    public static final String CITATION_TEMPLATE_FILE = "/libs/fmdita/resources/";
    // Root and child element names, which XML.toJSONObject turns into these JSON keys.
    public static final String CITATIONS_KEY_NAME = "citations";
    public static final String CITATION_KEY_NAME = "citation";

    Logger logger = LoggerFactory.getLogger(CitationServiceImpl.class);

    // The whole file is read and parsed on every call. Citations are keyed by their "id" value, so
    // a later duplicate id replaces an earlier one, and a citation without an id is stored under
    // the null key.
    @Override
    public Map<String, Object> getAllCitations() throws RepositoryException, JSONException, IOException, LoginException {
        String path = getPath();

        String xmlString = getXmlString(path);

        Map<String, Object> citations = new HashMap<>();

        // A lone citation element becomes a JSONObject and repeated ones a JSONArray, so the shape
        // has to be checked before iterating.
        JSONObject jsonObject = XML.toJSONObject(xmlString);
        if (hasCitations(jsonObject)) {
            JSONArray citationArray = getAllCitation(jsonObject);
            for (int i = 0; i < citationArray.length(); i++) {
                JSONObject citation = citationArray.getJSONObject(i);
                // The JSONObject is serialised and parsed again so that JSON utils produce a plain
                // HashMap for the result.
                Map citationData = jsonUtils.getObjectFromJsonString(citation.toString(), HashMap.class);
                citations.put((String) citationData.get("id"), citationData);
            }
            return citations;
        } else {
            return citations;
        }
    }

    // Caller must first confirm hasCitations. One citation element is wrapped in a one-element
    // array; two or more are returned as the parsed array.
    private JSONArray getAllCitation(JSONObject jsonObject) throws JSONException {
        JSONArray citationArray = null;
        Class citationClass = jsonObject.getJSONObject(CITATIONS_KEY_NAME).get(CITATION_KEY_NAME).getClass();
        if (citationClass == JSONObject.class) {
            citationArray = new JSONArray();
            citationArray.put(jsonObject.getJSONObject(CITATIONS_KEY_NAME).getJSONObject(CITATION_KEY_NAME));
        } else {
            citationArray = jsonObject.getJSONObject(CITATIONS_KEY_NAME).getJSONArray(CITATION_KEY_NAME);
        }
        return citationArray;
    }

    // Returns false when the root holds no child elements or "citation" holds plain text. A
    // document with no "citations" key makes get throw JSONException instead of returning false.
    private boolean hasCitations(JSONObject jsonObject) throws JSONException {
        if (jsonObject == null) {
            return false;
        }
        if (jsonObject.get(CITATIONS_KEY_NAME).getClass() != JSONObject.class) {
            return false;
        }
        Class citationClass = jsonObject.getJSONObject(CITATIONS_KEY_NAME).get(CITATION_KEY_NAME).getClass();
        if (!(citationClass == JSONArray.class || citationClass == JSONObject.class)) {
            return false;
        }
        return true;
    }

    @Override
    public CitationsOperationDto addCitation(String jsonString) {
        try {
            String path = getPath();
            String xmlString = convertJsonStringToXmlString(jsonString);
            String id = citationCrudService.addEntry(path, xmlString);
            Map<String, Object> citation = citationCrudService.getEntry(path, id);
            return new CitationsOperationDto(citation);
        } catch (JSONException e) {
            logger.error("Error while converting json to xml", e);
            return new CitationsOperationDto(DxmlErrorCodes.TECHNICAL_ERROR, null, null);
        } catch (CitationCrudException e) {
            logger.error("Error while adding citation", e);
            return new CitationsOperationDto(e.getErrorCode(), e.getField(), e.getCitationId());
        }
    }

    @Override
    public CitationsOperationDto replaceCitation(String jsonString) {
        try {
            String path = getPath();
            String xmlString = convertJsonStringToXmlString(jsonString);
            String id = citationCrudService.replaceEntry(path, xmlString);
            Map<String, Object> citation = citationCrudService.getEntry(path, id);
            return new CitationsOperationDto(citation);
        } catch (JSONException e) {
            logger.error("Error while converting json to xml", e);
            return new CitationsOperationDto(DxmlErrorCodes.TECHNICAL_ERROR, null, null);
        } catch (CitationCrudException e) {
            logger.error("Error while replacing citation", e);
            return new CitationsOperationDto(e.getErrorCode(), e.getField(), e.getCitationId());
        }
    }

    @Override
    public CitationsOperationDto deleteCitation(String citationId) {
        try {
            String path = getPath();
            citationCrudService.deleteEntry(path, citationId);
            return new CitationsOperationDto(null);
        } catch (CitationCrudException e) {
            logger.error("Error while deleting citation", e);
            return new CitationsOperationDto(e.getErrorCode(), e.getField(), e.getCitationId());
        }
    }

    @Override
    public List<CitationsOperationDto> addCitations(List<String> jsonStringList) {
        return jsonStringList.stream()
                .map(jsonString -> addCitation(jsonString))
                .collect(Collectors.toList());
    }

    // append stores the object under "citation" in a JSONArray, and XML.toString writes each array
    // item as a citation element. For example, {"id":"c1"} becomes
    // <citation><id>c1</id></citation>.
    private String convertJsonStringToXmlString(String jsonString) throws JSONException {
        JSONObject jsonObject = new JSONObject(jsonString);
        JSONObject citationWrapperJson = new JSONObject();
        citationWrapperJson.append(CITATION_KEY_NAME, jsonObject);
        return XML.toString(citationWrapperJson);
    }

    // The resolver is closed by try-with-resources once the read ends. The path must be an
    // nt:file-style node whose jcr:content/jcr:data holds the file, which is decoded as UTF-8. A
    // missing node surfaces as a RepositoryException.
    private String getXmlString(String path) throws RepositoryException, LoginException, IOException {
        try (ClosableResolver loggedInResolver = closableResourceFactory.getResolver("fmdita-serviceuser")) {
            ResourceResolver resolver = loggedInResolver.getResolver();
            Session session = resolver.adaptTo(Session.class);
            Node node = session.getNode(path);
            Node fileNode = node.getNode("jcr:content");
            return IOUtils.toString(fileNode.getProperty("jcr:data").getBinary().getStream(), StandardCharsets.UTF_8);
        }
    }

    private String getPath() {
        return CITATION_PATH + CITATION_FILE_NAME;
    }
}
