/*
 * Serves GET requests, choosing a handler from the "operation" parameter and a template kind from
 * the "type" parameter. Handlers read templates through TemplatesConfig, using either a
 * service-user session opened by ClosableState or the requester's own session, and print JSON
 * built with one shared Gson instance. The lookups turn a template path into an ID, list a
 * folder's templates with a fallback to the root location, search templates by name or title, and
 * list map editor templates from /libs and /apps. Every handler except getMapTemplates catches its
 * errors and replies 400 with TECHNICAL_ERROR.
 */
package com.adobe.fmdita.rest.templates;

import com.adobe.dxml.common.dto.error.DxmlApiError;
import com.adobe.dxml.common.dto.error.DxmlErrorCodes;
import com.adobe.fmdita.common.ClosableState;
import com.adobe.fmdita.common.PathUtils;
import com.adobe.fmdita.common.ResponseUtils;
import com.adobe.fmdita.templates.DitaTemplates;
import com.adobe.fmdita.templates.TemplatesConfig;
import com.day.cq.wcm.api.Template;
import com.google.gson.Gson;

import java.io.IOException;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.Collections;
import java.util.HashMap;
import java.util.List;
import java.util.Map;
import java.util.ResourceBundle;
import java.util.stream.Collectors;

import javax.jcr.Node;
import javax.jcr.NodeIterator;
import javax.jcr.Session;
import javax.jcr.query.Query;
import javax.jcr.query.QueryManager;
import javax.jcr.query.QueryResult;
import javax.servlet.http.HttpServletResponse;

import org.apache.commons.io.FilenameUtils;
import org.apache.commons.lang3.StringUtils;
import org.apache.felix.scr.annotations.Reference;
import org.apache.felix.scr.annotations.sling.SlingServlet;
import org.apache.sling.api.SlingHttpServletRequest;
import org.apache.sling.api.SlingHttpServletResponse;
import org.apache.sling.api.resource.Resource;
import org.apache.sling.api.resource.ResourceResolver;
import org.apache.sling.api.servlets.SlingAllMethodsServlet;
import org.apache.sling.jcr.api.SlingRepository;
import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

/**
 * Registered for GET only on a fixed path; metatype=false means no configuration metatype is
 * generated.
 */
@SlingServlet(
        paths = "/bin/fmdita/templates",
        methods = "GET",
        metatype = false

)
public class TemplatesServlet extends SlingAllMethodsServlet {

    static final long serialVersionUID = 1232323343244L;
    public static final String TEMPLATES = "templates";
    public static final String TITLE = "title";
    /**
     * Serves both as the name of the search request parameter and as a key in each entry of the
     * returned list.
     */
    public static final String VALUE = "value";
    @Reference
    protected SlingRepository repository;
    @Reference
    private TemplatesConfig templatesConfig;
    /**
     * Gson instances are thread-safe, so one static instance is shared across concurrent requests.
     */
    private static final Gson GSON = new Gson();

    protected static final Logger LOG = LoggerFactory.getLogger(com.adobe.fmdita.rest.templates.TemplatesServlet.class);


    /**
     * Used, together with the location below, by getDefaultTemplateMap.
     */
    public static final String BASIC_PDF_TEMPLATE_NAME = "Basic";
    public static final String DEFAULT_BASIC_PDF_TEMPLATE_LOCATION = "/libs/fmdita/pdf/Basic";

    /**
     * An operation that is missing or matches none of the branches falls through. Nothing is
     * written, and the response keeps the container's default status.
     */
    @Override
    protected void doGet(SlingHttpServletRequest request, SlingHttpServletResponse response) throws IOException {


        String operation = request.getParameter("operation");
        // The type is resolved up front, even for operations that ignore it, such as
        // GETTEMPLATELOCATION and GETMAPTEMPLATES.
        final DitaTemplates.Type type = getType(request.getParameter("type"));
        ResourceResolver resolver = request.getResourceResolver();

        // The comparison uses the constant's exact upper-case name, so "GETTEMPLATES" matches but
        // "gettemplates" does not.
        if (Operations.GETTEMPLATES.toString().equals(operation)) {
            getTemplates(request, response, type);
        } else if (Operations.GETTEMPLATEID.toString().equals(operation)) {
            getTemplateID(request, response, type);
        } else if (Operations.GETTEMPLATELOCATION.toString().equals(operation)) {
            getRootTemplateLocation(response);
        } else if(Operations.GETTEMPLATESLIST.toString().equals(operation)){
            getTemplateList(request,response,resolver,type);
        } else if (Operations.GETMAPTEMPLATES.toString().equals(operation)) {
            getMapTemplates(request, response, resolver);
        }

    }

    /**
     * Matches the type parameter case-insensitively. Blank or unrecognised values fall back to
     * PDF, so "Topic" gives TOPIC and "docx" gives PDF.
     */
    private DitaTemplates.Type getType(String type) {
        if(org.apache.commons.lang3.StringUtils.isBlank(type)) {
            return DitaTemplates.Type.PDF;
        }

        if(type.equalsIgnoreCase("map")) {
            return DitaTemplates.Type.MAP;
        }

        if(type.equalsIgnoreCase("topic")) {
            return DitaTemplates.Type.TOPIC;
        }

        if(type.equalsIgnoreCase("system_pdf")) {
            return DitaTemplates.Type.SYSTEM_PDF;
        }

        if(type.equalsIgnoreCase("all_pdf")) {
            return DitaTemplates.Type.ALL_PDF;
        }

        return DitaTemplates.Type.PDF;
    }

    /**
     * Replies with {"templateLocation": path}, read from a static TemplatesConfig method, so no
     * session is opened.
     */
    private void getRootTemplateLocation(SlingHttpServletResponse response) {
        try {
            String path = TemplatesConfig.getRootTemplateLocation();
            Map<String, Object> res = new HashMap<>();
            response.setStatus(SlingHttpServletResponse.SC_OK);
            res.put("templateLocation", path);
            response.setContentType("application/json;charset=utf-8");
            response.getWriter().print(GSON.toJson(res));
        } catch (Exception ex) {
            DxmlApiError error = new DxmlApiError(DxmlErrorCodes.TECHNICAL_ERROR, ex.getMessage());
            LOG.warn("Error: Failed to get Template location", ex);
            ResponseUtils.updateStatusOfResponse(response, HttpServletResponse.SC_BAD_REQUEST, error.toString(), "application/json;charset=utf-8");
        }
    }

    /**
     * Turns the repository path in the "path" parameter into a template ID relative to the
     * template location of the given type, written with backslash separators. The reply holds that
     * ID plus the full template map for the type.
     */
    private void getTemplateID(SlingHttpServletRequest request, SlingHttpServletResponse response, DitaTemplates.Type type) {

        // Logs in as the fmdita-serviceuser service user. Try-with-resources closes the session
        // when the block exits, before any catch block runs.
        try (final ClosableState loggedInState = new ClosableState("fmdita-serviceuser", repository, null)) {
            Session session = loggedInState.getSession();
            String path = request.getParameter("path");
            // getNode throws for a path this session cannot reach, which ends in the catch as a
            // 400.
            Node topicNode = session.getNode(path);
            // If the relative path comes back as x/y.dita, separatorsToWindows turns it into
            // x\y.dita.
            String id = FilenameUtils.separatorsToWindows(PathUtils.getRelativePath(TemplatesConfig.getTemplateLocation(type), topicNode.getPath()));
            Map<String, Object> res = new HashMap();
            response.setStatus(SlingHttpServletResponse.SC_OK);

            res.put("templateId", id);
            res.put(TEMPLATES, templatesConfig.getAllTemplates(session, type));
            response.setContentType("application/json;charset=utf-8");
            response.getWriter().print(GSON.toJson(res));
        } catch (Exception ex) {
            DxmlApiError error = new DxmlApiError(DxmlErrorCodes.TECHNICAL_ERROR, ex.getMessage());
            LOG.warn("Error: Failed to get Template Id", ex);
            ResponseUtils.updateStatusOfResponse(response, HttpServletResponse.SC_BAD_REQUEST, error.toString(), "application/json;charset=utf-8");
        }
    }

    /**
     * Lists the templates below the "folderpath" parameter as [{title, path}], with each title
     * looked up in the resource bundle for the request's locale.
     */
    private void getTemplateList(SlingHttpServletRequest request, final SlingHttpServletResponse response, ResourceResolver resolver, final DitaTemplates.Type type) {
        ResourceBundle resBundle = request.getResourceBundle(request.getLocale());
        try (ClosableState loggedInState = new ClosableState("fmdita-serviceuser", repository, null)) {

            Session session = loggedInState.getSession();
            String path = request.getParameter("folderpath");

            // A missing parameter returns early with 400 and INVALID_REQUEST_PARAMS. The
            // try-with-resources still closes the service session.
            if (path == null) {
                DxmlApiError error = new DxmlApiError(DxmlErrorCodes.INVALID_REQUEST_PARAMS, "folder path is null");
                LOG.warn("Error: {}", error);
                ResponseUtils.updateStatusOfResponse(response, SlingHttpServletResponse.SC_BAD_REQUEST, error.toString(), "application/json;charset=utf-8");
                return; //should always return in case folder path is null.
            }
            Resource resource = resolver.getResource(path);
            List<DitaTemplates> templates = TemplatesConfig.getTemplates(resource, session, type);
            // The fallback is tried only once. If the root location also has no templates, an
            // empty JSON array is sent with status 200.
            if (templates.isEmpty()) {
                //If templates are not found in the starting location, fallback to the root location of templates
                resource = resolver.getResource(TemplatesConfig.getTemplateLocation(type));
                templates = TemplatesConfig.getTemplates(resource, session, type);
            }

            List<Map<String, String>> templatesArr = new ArrayList<>();
            for (DitaTemplates template : templates) {
                HashMap<String, String> ob = new HashMap<>();
                ob.put("title", resBundle.getString(template.getTitle()));
                ob.put("path", template.getPath());
                templatesArr.add(ob);
            }

            response.setStatus(SlingHttpServletResponse.SC_OK);
            response.setContentType("application/json;charset=utf-8");
            response.getWriter().print(GSON.toJson(templatesArr));
        } catch (Exception e) {
            DxmlApiError error = new DxmlApiError(DxmlErrorCodes.TECHNICAL_ERROR, e.getMessage());
            LOG.warn("Error: Failed to get templates ", e);
            ResponseUtils.updateStatusOfResponse(response, SlingHttpServletResponse.SC_BAD_REQUEST, error.toString(), "application/json;charset=utf-8");
        }
    }

    /**
     * Gathers map editor templates from the /libs location and then the /apps location, sorts them
     * by ranking, and prints [{title, path}]. It uses the requester's resolver rather than the
     * service user. It has no catch, so an IOException reaches doGet's caller.
     */
    private void getMapTemplates(SlingHttpServletRequest request, SlingHttpServletResponse response, ResourceResolver resolver) throws IOException {
        ArrayList<Template> children = new ArrayList<>();

        final Resource root = resolver.getResource("/libs/fmdita/ditamapeditor/core/templates");
        final Resource apps_root = resolver.getResource("/apps/fmdita/ditamapeditor/core/templates");
        ResourceBundle resBundle = request.getResourceBundle(request.getLocale());

        if (root != null) {
            for (Resource child : root.getChildren()) {
                children.add(child.adaptTo(Template.class));
            }
        }

        if (apps_root != null) {
            for (Resource child : apps_root.getChildren()) {
                children.add(child.adaptTo(Template.class));
            }
        }

        List<Template> templates = children;

        // Sorts by ascending ranking. When either ranking of a compared pair is null, the first is
        // placed before the second.
        Collections.sort(templates, (o1, o2) -> {
            if (o1.getRanking() == null || o2.getRanking() == null) {
                return -1;
            } else {
                return o1.getRanking().compareTo(o2.getRanking());
            }
        });

        List<Map<String, String>> templatesArr = new ArrayList<>();
        for (Template template : templates) {
            HashMap<String, String> ob = new HashMap<>();
            ob.put("title", resBundle.getString(template.getTitle()));
            ob.put("path", template.getPath());
            templatesArr.add(ob);
        }


        response.setStatus(SlingHttpServletResponse.SC_OK);
        response.setContentType("application/json;charset=utf-8");
        response.getWriter().print(GSON.toJson(templatesArr));
    }


    /**
     * The three PDF kinds are delegated to getPDFTemplates. Other kinds are found by a JCR-SQL2
     * query over assets below the type's template location, matching names that start with the
     * "value" parameter and end with one of the type's extensions.
     */
    private void getTemplates(SlingHttpServletRequest request, SlingHttpServletResponse response, final DitaTemplates.Type type) {
        if(Arrays.asList(DitaTemplates.Type.PDF, DitaTemplates.Type.SYSTEM_PDF, DitaTemplates.Type.ALL_PDF).contains(type)) {
            getPDFTemplates(request, response, type);
            return;
        }

        Session session = null;
        try (final ClosableState loggedInState = new ClosableState("fmdita-serviceuser", repository, null)) {
            session = loggedInState.getSession();
            String value = request.getParameter(VALUE);
            // quotes doubled so the value stays inside its JCR-SQL2 string literal
            final String escapedValue = value != null ? value.replace("'", "''") : null;
            String folderpath = TemplatesConfig.getTemplateLocation(type);
            QueryManager queryManager = session.getWorkspace().getQueryManager();
            // With value "ab" and extensions ".dita" and ".xml", this gives "Name() LIKE
            // 'ab%.dita' OR Name() LIKE 'ab%.xml'".
            String like = TemplatesConfig.getExtensions(type).stream().map(ext -> "Name() LIKE '" + escapedValue + "%" + ext + "'").collect(Collectors.joining(" OR "));
            like = like.trim();
            // The parentheses keep all OR terms under the AND, e.g. ISDESCENDANTNODE([/t]) AND
            // (Name() LIKE 'ab%.dita' OR ...), so the folder limit applies to every extension.
            String sqlStatement = "SELECT * FROM [dam:Asset] WHERE ISDESCENDANTNODE([" + folderpath + "]) AND (" + like + ")";
            Query query = queryManager.createQuery(sqlStatement, "JCR-SQL2");
            QueryResult result = query.execute();
            NodeIterator nodeIter = result.getNodes();


            ArrayList<HashMap<String, String>> list = new ArrayList<>();
            Map<String, Object> res = new HashMap();
            while (nodeIter.hasNext()) {
                HashMap<String, String> obj = new HashMap<>();
                Node topicNode = nodeIter.nextNode();
                // IDs here use forward slashes, whereas getTemplateID returns backslash-separated
                // IDs.
                String id = FilenameUtils.separatorsToUnix(PathUtils.getRelativePath(TemplatesConfig.getTemplateLocation(type), topicNode.getPath()));
                DitaTemplates template = TemplatesConfig.getTemplate(topicNode, type);
                // Nodes that TemplatesConfig does not return as a template of this type are left
                // out of the list.
                if (template == null) {
                    continue;
                }
                obj.put(VALUE, id);
                obj.put("content", template.getTitle());
                list.add(obj);
            }

            res.put("list", list);
            // The complete template map for the type is sent with the filtered list, so the client
            // gets both the matches and the full set.
            res.put(TEMPLATES, templatesConfig.getAllTemplates(session, type));


            response.setStatus(SlingHttpServletResponse.SC_OK);
            response.setContentType("application/json;charset=utf-8");
            response.getWriter().print(GSON.toJson(res));

        } catch (Exception ex) {
            DxmlApiError error = new DxmlApiError(DxmlErrorCodes.TECHNICAL_ERROR, ex.getMessage());
            LOG.warn("Error: Failed to get templates ", ex);
            ResponseUtils.updateStatusOfResponse(response, HttpServletResponse.SC_BAD_REQUEST, error.toString(), "application/json;charset=utf-8");
        }
    }



    /**
     * Uses the requester's own session rather than the service user. A null or empty "value" keeps
     * every template. Otherwise only titles containing the value, compared case-insensitively, are
     * kept, so "bas" keeps "Basic".
     */
    public void getPDFTemplates(SlingHttpServletRequest request, SlingHttpServletResponse response, DitaTemplates.Type type) {
        try {
            String searchTerm = request.getParameter("value");
            Session session = request.getResourceResolver().adaptTo(Session.class);
            ArrayList<Map<String, String>> list = new ArrayList<>();
            Map<String, Object> res = new HashMap();

            // Each value in this map is read below through its "title" and "id" keys.
            final Map<String, Map<String, String>> allTemplates = templatesConfig.getAllTemplates(session, type);
            Map<String, Map<String, String>> filteredTemplate = allTemplates;
            if(searchTerm != null && !searchTerm.isEmpty()) {
                filteredTemplate = allTemplates.entrySet().stream()
                                .filter(e -> e.getValue().get(TITLE).toLowerCase().contains(searchTerm.toLowerCase()))
                                .collect(Collectors.toMap(Map.Entry::getKey, Map.Entry::getValue));
            }
            // The filtered map itself goes out under "templates", and the list built from it goes
            // out under "list".
            res.put(TEMPLATES, filteredTemplate);

            for(final Map.Entry<String,  Map<String, String>> entry: filteredTemplate.entrySet()) {
                final Map<String, String> template = filteredTemplate.get(entry.getKey());
                HashMap<String, String> obj = new HashMap<>();
                obj.put(VALUE, template.get("id"));
                obj.put("content", template.get(TITLE));
                list.add(obj);
            }

            // Sorts by lower-cased title, so "basic" comes before "Custom" whatever the letter
            // case.
            list.sort((o1, o2) -> o1.get("content").toLowerCase().compareTo(o2.get("content").toLowerCase()));

            res.put("list", list);
            response.setStatus(SlingHttpServletResponse.SC_OK);
            response.setContentType("application/json;charset=utf-8");
            response.getWriter().print(GSON.toJson(res));
        } catch(Exception ex) {
            DxmlApiError error = new DxmlApiError(DxmlErrorCodes.TECHNICAL_ERROR, ex.getMessage());
            LOG.warn("Error: Failed to get templates ", ex);
            ResponseUtils.updateStatusOfResponse(response, HttpServletResponse.SC_BAD_REQUEST, error.toString(), "application/json;charset=utf-8");
        }
    }

    /**
     * Returns a new map each call: path /libs/fmdita/pdf/Basic with title Basic.
     */
    protected Map<String, String> getDefaultTemplateMap() {
        HashMap<String, String> defaultPDFTemplateMap = new HashMap<>();
        defaultPDFTemplateMap.put("path", DEFAULT_BASIC_PDF_TEMPLATE_LOCATION);
        defaultPDFTemplateMap.put("title", BASIC_PDF_TEMPLATE_NAME);
        return defaultPDFTemplateMap;
    }

    /**
     * Setter the component runtime uses to inject the repository.
     */
    protected void bindRepository(SlingRepository repository) {
        this.repository = repository;
    }

    /**
     * Clears the field only when the repository being removed is the one held, so the unbind of an
     * older binding cannot wipe a newer one.
     */
    protected void unbindRepository(SlingRepository repository) {
        if (this.repository == repository) {
            this.repository = null;
        }

    }

    /**
     * Setter the component runtime uses to inject the TemplatesConfig service.
     */
    protected void bindTemplatesConfig(TemplatesConfig TemplatesConfig) {
        this.templatesConfig = TemplatesConfig;
    }

    /**
     * Like unbindRepository, clears the field only when the instance being removed is the one
     * held.
     */
    protected void unbindTemplatesConfig(TemplatesConfig TemplatesConfig) {
        if (this.templatesConfig == TemplatesConfig) {
            this.templatesConfig = null;
        }

    }


}
