/*
 * Serves a JSON REST API for bulk activation collections over GET and POST, keeping no state of
 * its own and handing all storage and lookup work to the injected BulkActivationCollectionManager.
 * Each request is classified into an Operation from its URL selectors by getOperation, and the
 * collection path comes from the URL suffix. A per-operation handler then either parses the
 * request body (POST) or writes the manager's result as JSON (GET). Each handler uses the
 * requesting user's own resource resolver. Body parse failures are answered inside the handler,
 * and any other exception reaching doGet or doPost becomes a 400 response carrying a DxmlApiError.
 */
package com.adobe.fmdita.rest.bulkactivation;

import com.adobe.dxml.common.dto.error.DxmlApiError;
import com.adobe.dxml.common.dto.error.DxmlErrorCodes;
import com.adobe.fmdita.common.ResponseUtils;
import com.adobe.fmdita.service.BulkActivationCollectionManager;
import com.adobe.guides.core.exception.ApplicationException;

import java.io.BufferedReader;
import java.io.IOException;
import java.io.InputStream;
import java.io.StringReader;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Map;
import java.util.Set;
import java.util.stream.Collectors;

import javax.json.Json;
import javax.json.JsonArray;
import javax.json.JsonObject;
import javax.json.JsonObjectBuilder;
import javax.json.JsonReader;
import javax.json.JsonString;
import javax.json.JsonValue;
import javax.json.JsonWriter;
import javax.json.stream.JsonParsingException;
import javax.servlet.ServletException;
import javax.servlet.ServletOutputStream;

import org.apache.commons.io.IOUtils;
import org.apache.commons.lang.StringUtils;
import org.apache.felix.scr.annotations.Reference;
import org.apache.felix.scr.annotations.sling.SlingServlet;
import org.apache.sling.api.SlingHttpServletRequest;
import org.apache.sling.api.SlingHttpServletResponse;
import org.apache.sling.api.resource.Resource;
import org.apache.sling.api.resource.ResourceResolver;
import org.apache.sling.api.resource.ResourceResolverFactory;
import org.apache.sling.api.resource.ValueMap;
import org.apache.sling.api.servlets.SlingAllMethodsServlet;
import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

/**
 * Registered on one fixed path with the json extension for GET and POST; which handler runs
 * depends only on the selectors that getOperation inspects.
 */
@SlingServlet(
        paths = "/bin/dxml/bulkactivationcollections",
        selectors = {"properties","maps","history","delete"},
        extensions = "json",
        methods = {"GET","POST"},
        metatype = false
)
public class BulkActivationCollectionsServlet extends SlingAllMethodsServlet {
    private static final long serialVersionUID = 2413516822431252867L;

    private static final Logger LOG = LoggerFactory.getLogger(BulkActivationCollectionsServlet.class);
    // Used for every error body and set on every GET response before its writer is obtained.
    private static final String CONTENT_TYPE = "application/json;charset=utf-8";

    // JSON key for a collection's title; json2Map stores it under jcr:title, and doGetProperties
    // reads jcr:title back out under this key.
    public static final String TITLE = "title";

    @Reference
    private ResourceResolverFactory resolverFactory;

    // Every read and write of collection data goes through this manager; handlers only translate
    // between HTTP and its calls.
    @Reference
    private BulkActivationCollectionManager bacManager;

    // Dispatches write operations. GET_LOG, AUDIT_LOG_INFO and QUICK_HISTORY have no POST handler,
    // so those selectors fall to the default branch and create a collection.
    protected void doPost(SlingHttpServletRequest request, SlingHttpServletResponse response) {
        try {
            Operation op = getOperation(request);
            // The suffix is null when the URL has none; it is passed through unchecked, and only
            // the collection-creating default ignores it.
            String collectionPath = request.getRequestPathInfo().getSuffix();
            LOG.debug("POST operation {} on path {}", op, collectionPath);

            switch (op) {
                case PROPERTIES:
                    doPostProperties(collectionPath, request, response);
                    break;
                case MAPS:
                    doPostMaps(collectionPath, request, response);
                    break;
                case HISTORY:
                    doAddHistoryEntry(collectionPath, request, response);
                    break;
                case DELETE_HISTORY:
                    doDeleteHistory(collectionPath, request, response);
                    break;
                case DELETE_COLLECTIONS:
                    doDeleteCollections(collectionPath, request, response);
                    break;
                default:
                    doPostCollection(request, response);
                    break;
            }
        } catch (Exception e) {
            // Runtime failures inside handlers, such as a missing title or a non-string array
            // element, land here and become 400 with TECHNICAL_ERROR; the message may be null.
            DxmlApiError error = new DxmlApiError(DxmlErrorCodes.TECHNICAL_ERROR, e.getMessage());
            LOG.warn("Error: processing request to bulk activation collection api {}", error, e);
            ResponseUtils.updateStatusOfResponse(response, 400, error.toString(), CONTENT_TYPE);
        }
    }

    @Override
    protected void doGet(SlingHttpServletRequest request, SlingHttpServletResponse response) throws ServletException, IOException {
        try {
            // The charset is set before any handler calls getWriter, because the servlet container
            // fixes the writer's encoding when the writer is created.
            response.setContentType(CONTENT_TYPE);

            Operation op = getOperation(request);
            String collectionPath = request.getRequestPathInfo().getSuffix();
            LOG.debug("GET operation {} on path {}", op, collectionPath);

            switch (op) {
                case PROPERTIES:
                    doGetProperties(collectionPath, request, response);
                    break;
                case MAPS:
                    doGetMaps(collectionPath, request, response);
                    break;
                case HISTORY:
                    doGetHistory(collectionPath, request, response);
                    break;
                case AUDIT_LOG_INFO:
                    doGetAuditLogInfo(collectionPath, request, response);
                    break;
                case QUICK_HISTORY:
                    doGetQuickHistory(collectionPath, request, response);
                    break;
                case GET_LOG:
                    doGetLog(collectionPath,request,response);
                    break;
                // With no recognised selector, or with a delete selector on GET, the request lists
                // all collections.
                default:
                    doGetCollections(request, response);
                    break;
            }

        } catch (Exception e) {
            DxmlApiError error = new DxmlApiError(DxmlErrorCodes.TECHNICAL_ERROR, e.getMessage());
            LOG.warn("Error: processing request to bulk activation collection api {}", error, e);
            ResponseUtils.updateStatusOfResponse(response, 400, error.toString(), CONTENT_TYPE);
        }
    }

    /**
     * set properties of given collection to supplied value.
     */
    private void doPostProperties(String path, SlingHttpServletRequest request, SlingHttpServletResponse response) {
        // Replaces the given collection's properties with the body's fields; on success the
        // response is left at the default status with no body.
        JsonObject input = null;
        try {
            input = getPostInput(request);
        } catch (JsonParsingException e) {
            String msg = "Error: Unable to parse JSON input.";
            DxmlApiError error = new DxmlApiError(DxmlErrorCodes.TECHNICAL_ERROR, msg);
            LOG.warn("Error:{}", error, e);
            ResponseUtils.updateStatusOfResponse(response, 400, error.toString(), CONTENT_TYPE);
            return;
        }

        // json2Map turns every value into a string and renames title to jcr:title before the
        // manager stores them.
        bacManager.setCollectionProperties(request.getResourceResolver(), path, json2Map(input), true);
    }

    // Expects a JSON array of history entry identifiers for the collection named by the suffix.
    private void doDeleteHistory(String path, SlingHttpServletRequest request, SlingHttpServletResponse response) {
        JsonArray input = null;
        try {
            input = getPostInputArray(request);
        } catch (JsonParsingException e) {
            String msg = "Error: Unable to parse JSON input.";
            DxmlApiError error = new DxmlApiError(DxmlErrorCodes.TECHNICAL_ERROR, msg);
            LOG.warn("Error:{}", error, e);
            ResponseUtils.updateStatusOfResponse(response, 400, error.toString(), CONTENT_TYPE);
            return;
        }
        // Each element is cast to JsonString, so a number or object throws ClassCastException,
        // which doPost turns into a 400; collecting into a set collapses duplicates, e.g.
        // ["a","a","b"] becomes {a, b}.
        Set<String> entries = input
                .stream()
                .map(j -> (JsonString) j)
                .map(js -> js.getString())
                .collect(Collectors.toSet());
        bacManager.doDeleteHistory(request.getResourceResolver(), path, entries, true);
    }

    /**
     * set Params For Every New History Entry
     */
    private Map<String, Object> setParamsForNewHistoryEntry(JsonObject input) throws ApplicationException {
        Map<String, Object> paramsForNewHistoryEntry = new HashMap<>();
        try {
            if (!input.containsKey("data")) {
                // without a data object, take the top-level entries whose values are strings
                input.keySet().forEach(
                        s -> {
                            if (input.get(s) instanceof JsonString) {
                                paramsForNewHistoryEntry.put(s, input.getString(s));
                            }
                        }
                );
                return paramsForNewHistoryEntry;
            } else {
                JsonObject data = input.getJsonObject("data");
                // Only the exact string preview selects preview; a missing key or any other value
                // leaves publish.
                String activationTarget = "publish";
                if (input.containsKey("activationTarget") && "preview".equals(input.getString("activationTarget"))) {
                    activationTarget = "preview";
                }
                paramsForNewHistoryEntry.put("activationTarget", activationTarget);
                // Data entries are added after the target, so a string named activationTarget
                // inside data overwrites the value chosen above.
                data.keySet().forEach(
                        s -> {
                            if (data.get(s) instanceof JsonString) {
                                paramsForNewHistoryEntry.put(s, data.getString(s));
                            }
                        }
                );
                return paramsForNewHistoryEntry;
            }
        } catch (Exception e) {
            LOG.warn("Error:{}", e);
            throw new ApplicationException("Error: Unable to set params for new history entry from request data", e);
        }
    }

    /**
     * add an entry to the collections history list
     */
    private void doAddHistoryEntry(String path, SlingHttpServletRequest request, SlingHttpServletResponse response) {

        try {
            JsonObject input = getPostInput(request);
            Map<String, Object> paramsForNewHistoryEntry = setParamsForNewHistoryEntry(input);

            String newPath = bacManager.doAddHistoryEntry(request.getResourceResolver(), path, paramsForNewHistoryEntry,true);
            // On success it answers 201 Created with the manager's path for the new history entry
            // as the Location header.
            response.setStatus(201);
            response.setHeader("Location", newPath);

        } catch (JsonParsingException e) {
            String msg = "Error: Unable to parse JSON input.";
            DxmlApiError error = new DxmlApiError(DxmlErrorCodes.INVALID_REQUEST_PARAMS, msg);
            LOG.warn("Error:{}", error, e);
            ResponseUtils.updateStatusOfResponse(response, 400, error.toString(), CONTENT_TYPE);
        } catch (ApplicationException e) {
            DxmlApiError error = new DxmlApiError(DxmlErrorCodes.TECHNICAL_ERROR, e.getMessage());
            LOG.warn("Error:{}", error, e);
            ResponseUtils.updateStatusOfResponse(response, 400, error.toString(), CONTENT_TYPE);
        } catch (Exception e) {
            DxmlApiError error = new DxmlApiError(DxmlErrorCodes.TECHNICAL_ERROR, e.getMessage());
            LOG.warn("Error:{}", error, e);
            ResponseUtils.updateStatusOfResponse(response, 500, error.toString(), CONTENT_TYPE);
        }
    }

    private void doGetQuickHistory(String path, SlingHttpServletRequest request, SlingHttpServletResponse response) throws IOException {
        // Closing the JsonWriter in try-with-resources also closes the response writer, so nothing
        // can be written after it.
        try (JsonWriter jsonWriter = Json.createWriter(response.getWriter())) {
            JsonObject result = bacManager.doGetQuickHistory(request.getResourceResolver(), path);
            jsonWriter.writeObject(result);
        }
    }

    // Streams the raw bytes of the resource at the suffix path instead of building JSON, read
    // through the requester's resolver, so a path that user cannot see counts as not found.
    private void doGetLog(String path, SlingHttpServletRequest request, SlingHttpServletResponse response) throws IOException {
        ServletOutputStream outputStream = response.getOutputStream();
        ResourceResolver resolver = request.getResourceResolver();
        Resource resource = resolver.getResource(path);
        // A missing resource is answered with PATH_NOT_FOUND and status 400, not 404.
        if (resource == null) {
            DxmlApiError error = new DxmlApiError(DxmlErrorCodes.PATH_NOT_FOUND, "Resource not found");
            LOG.warn("Error:{}", error);
            ResponseUtils.updateStatusOfResponse(response, 400, error.toString(), CONTENT_TYPE);
            return;
        }
        try (InputStream stream = resource.adaptTo(InputStream.class);) {
            IOUtils.copy(stream, outputStream);
        }
    }

    // Deletes every collection whose path is listed in the body array; the suffix is not
    // consulted.
    private void doDeleteCollections(String path, SlingHttpServletRequest request, SlingHttpServletResponse response) {
        JsonArray input = null;
        try {
            input = getPostInputArray(request);
        } catch (JsonParsingException e) {
            String msg = "Error: Unable to parse JSON input.";
            DxmlApiError error = new DxmlApiError(DxmlErrorCodes.TECHNICAL_ERROR, msg);
            LOG.warn("Error:{}", error, e);
            ResponseUtils.updateStatusOfResponse(response, 400, error.toString(), CONTENT_TYPE);
            return;
        }
        List<String> paths = new ArrayList<>();
        // Unlike doDeleteHistory, bad elements are skipped rather than failing the request, e.g.
        // ["/a", 5, " "] deletes only /a.
        input.forEach(v -> {
            String deletePath = null;
            if (v instanceof JsonString) {
                deletePath = ((JsonString) v).getString();
            }
            if (StringUtils.isBlank(deletePath)) {
                LOG.warn("missing path");
                // This return leaves only the lambda for the current element; the remaining
                // elements are still processed.
                return;
            }
            paths.add(deletePath);
        });
        bacManager.doDeleteCollections(request.getResourceResolver(), paths.stream().toArray(String[]::new), true);
    }

    /**
     * map the names supplied in the input to maps.
     */
    private void doPostMaps(String path, SlingHttpServletRequest request, SlingHttpServletResponse response) {
        JsonArray input = null;
        try {
            input = getPostInputArray(request);
        } catch (JsonParsingException e) {
            String msg = "Error: Unable to parse JSON input.";
            DxmlApiError error = new DxmlApiError(DxmlErrorCodes.TECHNICAL_ERROR, msg);
            LOG.warn("Error:{}", error, e);
            ResponseUtils.updateStatusOfResponse(response, 400, error.toString(), CONTENT_TYPE);
            return;
        }
        bacManager.doPostMaps(request.getResourceResolver(), path, input,true);
    }

    /**
     * post, create collection
     */
    private void doPostCollection(SlingHttpServletRequest request, SlingHttpServletResponse response) {
        JsonObject input = null;
        try {
            input = getPostInput(request);
        } catch (JsonParsingException e) {
            String msg = "Error: Unable to parse JSON input.";
            DxmlApiError error = new DxmlApiError(DxmlErrorCodes.INVALID_REQUEST_PARAMS, msg);
            LOG.warn("Error:{}", error, e);
            ResponseUtils.updateStatusOfResponse(response, 400, error.toString(), CONTENT_TYPE);
            return;
        }

        // A missing title makes getString throw NullPointerException, and a non-string title
        // throws ClassCastException; doPost reports either as 400.
        String title = input.getString(TITLE);
        // The title is also kept in the stored properties, renamed to jcr:title by json2Map.
        Map<String, Object> properties = json2Map(input);
        String path = bacManager.doPostCollection(request.getResourceResolver(), title, properties,true);
        response.setStatus(201);
        response.setHeader("Location", path);
    }

    /**
     * get properties of given collection.
     */
    private void doGetProperties(String path, SlingHttpServletRequest request, SlingHttpServletResponse response) throws IOException {

        try ( JsonWriter jsonWriter = Json.createWriter(response.getWriter())) {
            ValueMap props = bacManager.doGetProperties(request.getResourceResolver(), path);
            String title = props.get("jcr:title","");
            JsonObjectBuilder objectBuilder = Json.createObjectBuilder()
                    .add(TITLE,title)
                    .add("path",path);
            jsonWriter.writeObject(objectBuilder.build());
        }
    }

    /**
     * get Audit Log info of given collection.
     */
    private void doGetAuditLogInfo(String path, SlingHttpServletRequest request, SlingHttpServletResponse response) throws IOException {
        try (JsonWriter jsonWriter = Json.createWriter(response.getWriter())) {
            JsonObject jsonObject = bacManager.doGetAuditLogInfo(request.getResourceResolver(), path);
            jsonWriter.writeObject(jsonObject);
        }
    }

    // Writes the manager's array of maps for the collection unchanged.
    private void doGetMaps(String path, SlingHttpServletRequest request, SlingHttpServletResponse response) throws IOException {

        try (JsonWriter jsonWriter = Json.createWriter(response.getWriter())) {
            JsonArray json = bacManager.doGetMaps(request.getResourceResolver(), path);
            jsonWriter.writeArray(json);
        }
    }

    // Writes the collection's full history object; the quick selector routes to doGetQuickHistory
    // instead.
    private void doGetHistory(String path, SlingHttpServletRequest request, SlingHttpServletResponse response) throws IOException {
        try (JsonWriter jsonWriter = Json.createWriter(response.getWriter())) {
            JsonObject jsonObject = bacManager.doGetHistory(request.getResourceResolver(), path);
            jsonWriter.writeObject(jsonObject);
        }
    }

    /**
     * get list of all collections
     */
    private void doGetCollections(SlingHttpServletRequest request, SlingHttpServletResponse response) throws IOException {

        try (JsonWriter jsonWriter = Json.createWriter(response.getWriter())) {
            JsonArray jsonObject = bacManager.doGetCollections(request.getResourceResolver());
            jsonWriter.writeArray(jsonObject);
        }
    }

    // readObject throws JsonParsingException on malformed input, which every caller catches to
    // send its own 400.
    private JsonObject getPostInput(SlingHttpServletRequest request) {
        // read POST data
        final JsonReader reader = Json.createReader(new StringReader(readPostBody(request)));
        JsonObject json = reader.readObject();
        reader.close();
        return json;
    }

    // Same as getPostInput but for bodies that must be a top-level JSON array.
    private JsonArray getPostInputArray(SlingHttpServletRequest request) {
        // read POST data
        final JsonReader reader = Json.createReader(new StringReader(readPostBody(request)));
        JsonArray json = reader.readArray();
        reader.close();
        return json;
    }

    // Joins the body's lines without separators; valid JSON keeps its meaning because it never
    // needs a line break between tokens or inside a string.
    private String readPostBody(SlingHttpServletRequest request) {
        StringBuilder input = new StringBuilder("");
        try {
            final BufferedReader reader = request.getReader();
            String line = null;
            while ((line = reader.readLine()) != null) {
                input.append(line);
            }
        } catch (IOException e) {
            LOG.warn("Error: reading POST request input.", e);
        }
        LOG.debug("POST input {}", input);
        return input.toString();
    }

    // Flattens a JSON object into string properties: string values lose their quotes, and every
    // other value keeps its JSON text. For example, {"title":"T","n":5,"f":true,"o":{"k":1}}
    // becomes jcr:title=T, n=5, f=true, o={"k":1}, and a JSON null becomes the text null.
    private Map<String, Object> json2Map(JsonObject json) {
        Map<String, Object> response = new HashMap<>();

        for (String key : json.keySet()) {
            JsonValue val = json.get(key);
            String strVal = val.toString();

            JsonValue.ValueType valueType = val.getValueType();
            if (JsonValue.ValueType.STRING.equals(valueType)) {
                strVal = json.getString(key);
            }

            LOG.debug("Saving {} property: {}", key, strVal);
            if (key.equals(TITLE)) {
                response.put("jcr:title", strVal);
            } else {
                response.put(key, strVal);
            }
        }

        return response;
    }

    // Checks selectors in a fixed order and returns the first match, so properties wins over maps,
    // and both win over history. For example, history.delete on POST gives DELETE_HISTORY but on
    // GET gives HISTORY; a lone delete on POST gives DELETE_COLLECTIONS; and no selectors gives
    // COLLECTIONS.
    private Operation getOperation(SlingHttpServletRequest request) {
        String[] selectors = request.getRequestPathInfo().getSelectors();
        if (hasSelector("properties", selectors)) {
            return Operation.PROPERTIES;
        }
        if (hasSelector("maps", selectors)) {
            return Operation.MAPS;
        }
        if (hasSelector("log", selectors)) {
            return Operation.GET_LOG;
        }
        if (hasSelector("auditInfo", selectors)) {
            return Operation.AUDIT_LOG_INFO;
        }
        if (hasSelector("history", selectors)) {
            if( "POST".equalsIgnoreCase(request.getMethod())&&hasSelector("delete", selectors) ){
                return Operation.DELETE_HISTORY;
            }
            if( hasSelector("quick", selectors) ){
                return Operation.QUICK_HISTORY;
            }
            return Operation.HISTORY;
        }

        if( "POST".equalsIgnoreCase(request.getMethod())&&hasSelector("delete", selectors) ){
            return Operation.DELETE_COLLECTIONS;
        }

        return Operation.COLLECTIONS;
    }

    // Case-insensitive match; an empty selector array, as Sling supplies when the URL has none,
    // returns false.
    private boolean hasSelector(String testSelector, String[] selectors){
        for (String selector: selectors) {
            if( testSelector.equalsIgnoreCase(selector)) {
                return true;
            }
        }
        return false;
    }

    // Declarative Services bind and unbind callbacks for the referenced services.
    protected void bindResolverFactory(ResourceResolverFactory resolverFactory) {
        this.resolverFactory = resolverFactory;
    }

    protected void unbindResolverFactory(ResourceResolverFactory resolverFactory) {
        // Clearing only when the same instance is unbound keeps a replacement bound before the old
        // one's unbind from being lost.
        if (this.resolverFactory == resolverFactory) {
            this.resolverFactory = null;
        }
    }

    protected void bindBacManager(BulkActivationCollectionManager bacManager) {
        this.bacManager = bacManager;
    }

    protected void unbindBacManager(BulkActivationCollectionManager bacManager) {
        if (this.bacManager == bacManager) {
            this.bacManager = null;
        }
    }

    // Each value names one handler; doGet and doPost each route only the values they know, and
    // send the rest to their default branch.
    private enum Operation {
        COLLECTIONS,
        PROPERTIES,
        MAPS,
        HISTORY, AUDIT_LOG_INFO, QUICK_HISTORY, GET_LOG, DELETE_HISTORY, DELETE_COLLECTIONS;
    }
}
