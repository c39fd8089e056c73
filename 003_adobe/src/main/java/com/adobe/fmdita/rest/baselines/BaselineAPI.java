/*
 * Serves baseline requests for a map path whose baselines live as child nodes under
 * jcr:content/metadata/baselines: saving (create or update), reading one or all, listing,
 * creating, removing, and fetching a baseline's topics. Each handler adapts the request's resource
 * resolver to a JCR Session, reads and URL-decodes its parameters, delegates to BaselineUtils,
 * Baseline, MapUtilities or the async job service, and writes JSON. On failure the handlers answer
 * 400 with a DxmlApiError body. Read and topic requests either run synchronously or, with
 * isasync=true, start a background job or poll one by jobid. Every handler except the remove
 * handler logs its session out in a finally block.
 */
package com.adobe.fmdita.rest.baselines;

import com.adobe.dxml.common.dto.error.DxmlApiError;
import com.adobe.dxml.common.dto.error.DxmlErrorCodes;
import com.adobe.dxml.util.DynamicBaselineUtils;
import com.adobe.fmdita.baselines.Baseline;
import com.adobe.fmdita.baselines.BaselineUtils;
import com.adobe.fmdita.baselines.VersionSelector;
import com.adobe.fmdita.baselines.VersionSelectorFactory;
import com.adobe.fmdita.baselines.dto.BaselineNoVersionError;
import com.adobe.fmdita.common.NodeUtils;
import com.adobe.fmdita.common.ResponseUtils;
import com.adobe.fmdita.ditamaputils.MapUtilities;
import com.adobe.fmdita.rest.Operation;
import com.adobe.fmdita.rest.baselines.dto.BaselineAsyncJobDto;
import com.adobe.fmdita.rest.baselines.dto.BaselineAsyncJobDto.Status;
import com.adobe.fmdita.rest.baselines.service.BaselineAsyncJobService;
import com.adobe.fmdita.service.ConfigManagerUtil;
import com.adobe.fmdita.service.OSGIServiceUtil;
import com.adobe.guides.core.exception.ApplicationException;
import com.adobe.guides.core.exception.DxmlInvalidResourceException;
import com.adobe.guides.dto.AuditInfo;
import com.google.gson.Gson;

import java.io.IOException;
import java.net.URLDecoder;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

import javax.jcr.Node;
import javax.jcr.NodeIterator;
import javax.jcr.RepositoryException;
import javax.jcr.Session;
import javax.servlet.http.HttpServletResponse;

import org.apache.commons.lang.StringUtils;
import org.apache.jackrabbit.oak.commons.PropertiesUtil;
import org.apache.sling.api.SlingHttpServletRequest;
import org.apache.sling.api.SlingHttpServletResponse;
import org.apache.sling.api.resource.ResourceResolver;
import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

/**
 * BaselineAPI - handles baseline API calls
 *
 */
public class BaselineAPI {

    private static final Logger log = LoggerFactory.getLogger(BaselineAPI.class);
    /**
     * Shared Gson instance; it parses the posted baselineObj and serializes every JSON response
     * body. Gson holds no per-call state, so the static instance can serve concurrent requests.
     */
    private static final Gson gson = new Gson();
    public final static String SOURCE_PATH = "sourcePath";
    /**
     * Key under which handleCreateBaselineOperation returns the generated baseline name in its
     * JSON result.
     */
    public final static String BASELINE_NAME = "baselineName";

    /**
     * Looks up the auto-create-version setting from configuration and passes it to the
     * implementation. Callers that already know the flag can call the public implementation
     * directly.
     */
    public static void handleSaveBaselineOperation(final SlingHttpServletRequest request, final SlingHttpServletResponse response) throws RepositoryException {
        Boolean autoCreateConfig = getAutoCreateConfig();
        handleSaveBaselineOperationImpl(request, response, autoCreateConfig);
    }

    /**
     * Creates or updates one baseline. It takes the baseline either as a baselineObj JSON body or
     * from selector, name and title parameters resolved through a VersionSelector. With
     * createIfMissing=true it generates a fresh name and adds the node. Otherwise the named
     * baseline node must already exist, or the request fails with 400. The session is saved in
     * finally even after an error, so deletions done by cleanup are persisted too.
     */
    public static void handleSaveBaselineOperationImpl(final SlingHttpServletRequest request, final SlingHttpServletResponse response, Boolean autoCreateConfig)
            throws RepositoryException {
        ResourceResolver resourceResolver = request.getResourceResolver();
        Session session = resourceResolver.adaptTo(Session.class);
        // Both start empty so the catch blocks can always pass them to cleanup and the logs, even
        // when decoding fails before either is set.
        String sourcePath = "", name = "";
        boolean createIfMissing = false;
        try {
            // A missing sourcePath makes URLDecoder.decode throw NullPointerException. The generic
            // catch handles it, and cleanup then does nothing because createIfMissing is still
            // false.
            sourcePath = URLDecoder.decode(request.getParameter("sourcePath"), "UTF-8");
            String baselineJson = request.getParameter("baselineObj");
            String createIfMissingStr = request.getParameter("createIfMissing");
            String title = request.getParameter("title");
            // Only the exact lowercase string "true" turns creation on; "TRUE", "1" or an absent
            // parameter leave createIfMissing false.
            if (createIfMissingStr != null && !createIfMissingStr.isEmpty() && createIfMissingStr.equals("true")) {
                log.info("starting creation of baseline as it is not existing");
                createIfMissing = true;
            }

            Baseline baseline;
            // Always false on this path; it is handed unchanged to the version-selector builder.
            boolean isDynamic = false;
            if (baselineJson == null) {
                String selectorName = request.getParameter("selector");

                // ensure that we're adding a new baseline that isn't already there
                name = createIfMissing ? BaselineUtils.getNewBaselineName(sourcePath, title, session) : request.getParameter("name");

                // find version selector from the selector parameter
                VersionSelector selector = VersionSelectorFactory.getVersionSelector(selectorName, sourcePath, session);
                // Builds the Baseline from the versions chosen by the selector, passing the
                // auto-create flag through.
                baseline = BaselineUtils.createBaselineForVersionSelector(session, sourcePath, name, title, selector, autoCreateConfig, isDynamic,
                        resourceResolver);
            } else {
                // With a JSON body, the baseline's own title replaces the title parameter. When
                // creating, its name is swapped for a generated one, so a client-supplied name is
                // ignored.
                baseline = gson.fromJson(baselineJson, Baseline.class);
                title = baseline.baselineTitle;
                name = createIfMissing ? BaselineUtils.getNewBaselineName(sourcePath, title, session) : baseline.baselineName;
                baseline.baselineName = name;

            }

            // String.valueOf(4.0) yields "4.0", so every saved baseline is stamped with that
            // schema version, whatever the JSON carried.
            baseline.schemaVersion = String.valueOf(4.0);

            // check if update of existing baseline
            if (!createIfMissing && (name.length() == 0
                    || !session.nodeExists(sourcePath + "/jcr:content/metadata/baselines/" + baseline.baselineName))) {
                // This branch is reached only for updates with an empty name or a missing node.
                // For example, name "bl1" with no baselines/bl1 under sourcePath answers 400 with
                // "Baseline 'bl1' does not exist." and writes nothing.
                DxmlApiError error = new DxmlApiError(DxmlErrorCodes.TECHNICAL_ERROR, "Baseline '" + name + "' does not exist.");
                log.warn("Error:{}", error);
                ResponseUtils.updateStatusOfResponse(response, HttpServletResponse.SC_BAD_REQUEST, error.toString(), "application/json;charset=utf-8");
                return;
            }
            if (createIfMissing) {
                // Under the JCR contract, addNode with a relative path needs
                // jcr:content/metadata/baselines to exist already. If it does not, the exception
                // reaches the generic catch.
                Node mapNode = session.getNode(sourcePath);
                mapNode = mapNode.addNode("jcr:content/metadata/baselines/" + baseline.baselineName);
                // set title on baseline Node
                mapNode.setProperty("fmdita-baselineTitle", title);

                // Only newly created baselines get fresh audit data naming the current session
                // user as creator. Updates keep the posted audit info or load it from the node
                // below.
                AuditInfo ai = new AuditInfo();
                ai.setCreatedByAndCreatedDate(session.getUserID());
                baseline.auditInfo = ai;
            }
            // name and baseline.baselineName are equal on both paths, so this is either the node
            // just added or the existing node checked above.
            Node baselineNode = session.getNode(sourcePath + "/jcr:content/metadata/baselines/" + name);
            if (baseline.auditInfo == null) {
                baseline.auditInfo = AuditInfo.getAuditInfoFromNode(baselineNode);
            }
            // When saveToNode returns false, no body is written and no status is set here.
            if (baseline.saveToNode(baselineNode, session)) {
                response.setStatus(HttpServletResponse.SC_OK);
                response.getWriter().write(gson.toJson(baseline));
            }
        } catch (DxmlInvalidResourceException ex) {
            // The no-version error is serialized to JSON and nested inside the DxmlApiError
            // message, so clients receive it as an embedded JSON string.
            BaselineNoVersionError blError = new BaselineNoVersionError(ex.getMessage());
            DxmlApiError error = new DxmlApiError(DxmlErrorCodes.TECHNICAL_ERROR, gson.toJson(blError));
            log.warn("Error:{} Failed for {} with error {} ", Operation.SAVEBASELINE, sourcePath, error, ex);
            ResponseUtils.updateStatusOfResponse(response, HttpServletResponse.SC_BAD_REQUEST, error.toString(), "application/json;charset=utf-8");
            try {
                // Removes the node this request created. A failure here is only logged, because
                // the 400 response is already set.
                cleanup(session, name, sourcePath, createIfMissing);
            } catch (Exception ex1) {

                log.warn("Error : {} : Failed for path {} with error: ", Operation.SAVEBASELINE, sourcePath, ex1);

            }
        } catch (ApplicationException ditaException) {
            DxmlApiError error = new DxmlApiError(DxmlErrorCodes.TECHNICAL_ERROR, ditaException.getMessage());
            log.warn("Error:{} Failed for {} with error {} ", Operation.SAVEBASELINE, sourcePath, error, ditaException);
            ResponseUtils.updateStatusOfResponse(response, HttpServletResponse.SC_BAD_REQUEST, error.toString(), "application/json;charset=utf-8");
            try {
                cleanup(session, name, sourcePath, createIfMissing);
                // The raw exception message is also appended to the body after the error set by
                // updateStatusOfResponse.
                response.getWriter().write(ditaException.getMessage());
            } catch (IOException ex1) {
                log.warn("Error: {} : Failed for path {} with error: ", Operation.SAVEBASELINE, sourcePath, ex1);
            }
        } catch (Exception ex) {
            // Cleanup runs before the error response here and has no guard of its own, unlike the
            // two branches above.
            cleanup(session, name, sourcePath, createIfMissing);
            log.warn("Error: {} : Failed for path {} with error: ", Operation.SAVEBASELINE, sourcePath, ex);
            DxmlApiError error = new DxmlApiError(DxmlErrorCodes.TECHNICAL_ERROR, ex.getMessage());
            ResponseUtils.updateStatusOfResponse(response, HttpServletResponse.SC_BAD_REQUEST, error.toString(), "application/json;charset=utf-8");
        } finally {
            if (session != null) {
                // Saving in finally persists both a successful write and any cleanup deletion. A
                // RepositoryException from save leaves the method through its throws clause.
                session.save();
                session.logout();
            }
        }
    }

    /**
     * Deletes only a node created by the failing request. With createIfMissing false, an existing
     * baseline is left untouched on error.
     */
    static void cleanup(Session session, String name, String sourcePath, boolean createIfMissing) {
        if (createIfMissing) {
            NodeUtils.deleteNode(session, sourcePath + "/jcr:content/metadata/baselines/" + name, true);
        }
    }

    /**
     * Dispatches a read. Without isasync=true it runs synchronously. With a jobid it polls:
     * INPROGRESS answers 202, SUCCEED or FAILED answers 200, each with the job JSON, and any other
     * status writes nothing. Without a jobid it starts a refresh job and returns its descriptor
     * with 200.
     */
    public static void handleGetBaselineOperation(final SlingHttpServletRequest request, final SlingHttpServletResponse response) throws IOException {
        ResourceResolver resourceResolver = request.getResourceResolver();
        Session session = resourceResolver.adaptTo(Session.class);

        boolean isAsync = Boolean.FALSE;
        String jobid = "";

        try {
            // Only the exact value "true" selects the async path.
            isAsync = getBooleanRequestParameter(request.getParameter("isasync")).booleanValue();

            if (!isAsync) {
                handleGetBaselineOperationSync(request, response);
            } else {
                jobid = request.getParameter("jobid");
                BaselineAsyncJobDto jobstatus = null;
                response.setContentType("application/json;charset=utf-8");

                if (!StringUtils.isBlank(jobid)) {
                    jobstatus = getBaselineAsyncJobService().getJobStatus(jobid, session);

                    if (jobstatus.getStatus().equals(Status.INPROGRESS)) {
                        response.getWriter().print(gson.toJson(jobstatus));
                        response.setStatus(HttpServletResponse.SC_ACCEPTED);
                    } else if (jobstatus.getStatus().equals(Status.SUCCEED) || jobstatus.getStatus().equals(Status.FAILED)) {
                        response.getWriter().print(gson.toJson(jobstatus));
                        response.setStatus(HttpServletResponse.SC_OK);
                    }
                } else {
                    String sourcePath = "";
                    String baselineName = "";
                    String userid = "";

                    baselineName = request.getParameter("baselineName");
                    // Only sourcePath is URL-decoded; baselineName reaches the job as received.
                    sourcePath = URLDecoder.decode(request.getParameter("sourcePath"), "UTF-8");
                    // The job is attributed to the resolver's user id, since the work runs outside
                    // this request.
                    userid = request.getResourceResolver().getUserID();
                    jobstatus = getBaselineAsyncJobService().createBaselineRefreshJob(sourcePath, baselineName, userid);
                    response.getWriter().print(gson.toJson(jobstatus));
                    response.setStatus(HttpServletResponse.SC_OK);
                }

            }

        } // try
        catch (Exception ex) {
            // The client gets a fixed message; the exception details go only to the log.
            DxmlApiError error = new DxmlApiError(DxmlErrorCodes.TECHNICAL_ERROR, "Could not get object for baseline");
            log.warn("Error:", ex);
            ResponseUtils.updateStatusOfResponse(response, HttpServletResponse.SC_BAD_REQUEST, error.toString(), "application/json;charset=utf-8");
        } finally {
            if (session != null) {
                session.logout();
            }
        }
    }

    /**
     * Reads one baseline synchronously through the job service, passing false and the session's
     * user id. A non-blank result is written as JSON with 200, and the method returns true. A
     * blank result returns false without writing a status or body. An exception yields 400 with
     * its message and false.
     */
    public static boolean handleGetBaselineOperationSync(final SlingHttpServletRequest request, final SlingHttpServletResponse response)
            throws IOException {
        ResourceResolver resourceResolver = request.getResourceResolver();
        Session session = resourceResolver.adaptTo(Session.class);
        String sourcePath = "";
        String baselineName = "";
        // Boxed flag, unboxed at the single return after finally has logged the session out.
        Boolean retVal = Boolean.FALSE;

        try {
            baselineName = request.getParameter("baselineName");
            sourcePath = URLDecoder.decode(request.getParameter("sourcePath"), "UTF-8");

            String responseContent = getBaselineAsyncJobService().getBaselineOperation(session, sourcePath, baselineName, false,
                    session.getUserID());

            if (!StringUtils.isBlank(responseContent)) {
                retVal = Boolean.TRUE;
                response.setContentType("application/json;charset=utf-8");
                response.getWriter().print(responseContent);
                response.setStatus(HttpServletResponse.SC_OK);
            } else {
                retVal = Boolean.FALSE;
            }
        } // try
        catch (Exception ex) {
            DxmlApiError error = new DxmlApiError(DxmlErrorCodes.TECHNICAL_ERROR, ex.getMessage());
            log.warn("Error:", ex);
            ResponseUtils.updateStatusOfResponse(response, HttpServletResponse.SC_BAD_REQUEST, error.toString(), "application/json;charset=utf-8");
            retVal = Boolean.FALSE;
        } finally {
            if (session != null) {
                session.logout();
            }
        }
        return retVal.booleanValue();

    }

    /**
     * Reads every child of the map's baselines node into a JSON array. A child that fails to load
     * is logged and skipped, so one bad baseline does not fail the whole list. A map with no
     * baselines node returns "[]" with 200. No content type is set here, unlike the list handler.
     */
    public static boolean handleGetAllBaselinesOperation(final SlingHttpServletRequest request, final SlingHttpServletResponse response)
            throws IOException {
        ResourceResolver resourceResolver = request.getResourceResolver();
        Session session = resourceResolver.adaptTo(Session.class);
        String sourcePath = "";
        Boolean retVal = Boolean.FALSE;

        try {
            sourcePath = URLDecoder.decode(request.getParameter("sourcePath"), "UTF-8");
            String baselinesNodePath = sourcePath + "/jcr:content/metadata/baselines/";
            List baselines = new ArrayList();
            if (session.nodeExists(baselinesNodePath)) {
                Node BaselinesNode = session.getNode(baselinesNodePath);
                NodeIterator blIterator = BaselinesNode.getNodes();
                while (blIterator.hasNext()) {
                    Node baselineNode = blIterator.nextNode();
                    try {
                        // getFromNode is the same loader for every child, so all listed entries
                        // share the shape of a single-baseline read.
                        baselines.add(Baseline.getFromNode(baselineNode, session));
                    } catch (Exception e) {
                        log.warn(Operation.GETALLBASELINES.toString() + ": Failed trying to read baseline '" + baselineNode.getName() + "'", e);
                    }
                }
            }
            // An IOException while writing only makes the method return false; no error response
            // is attempted, since the writer itself failed.
            try {
                response.getWriter().print(gson.toJson(baselines));
                response.setStatus(HttpServletResponse.SC_OK);
                retVal = Boolean.TRUE;
            } catch (IOException ioEx) {
                retVal = Boolean.FALSE;
            }
        } // try
        catch (Exception ex) {
            DxmlApiError error = new DxmlApiError(DxmlErrorCodes.TECHNICAL_ERROR, ex.getMessage());
            log.warn("Error:", ex);
            ResponseUtils.updateStatusOfResponse(response, HttpServletResponse.SC_BAD_REQUEST, error.toString(), "application/json;charset=utf-8");
            retVal = Boolean.FALSE;
        } finally {
            if (session != null) {
                session.logout();
            }
        }

        return retVal.booleanValue();
    }

    /**
     * Returns the list built by MapUtilities.getBaselineList as JSON. Only RepositoryException and
     * IOException are caught. Any other exception, such as a NullPointerException from a missing
     * sourcePath, propagates after finally logs the session out.
     */
    public static boolean handleGetBaselineListOperation(final SlingHttpServletRequest request, final SlingHttpServletResponse response)
            throws IOException {
        Session session = request.getResourceResolver().adaptTo(Session.class);
        Boolean retVal = Boolean.FALSE;
        try {
            String sourcePath = URLDecoder.decode(request.getParameter("sourcePath"), "UTF-8");

            List baselines = MapUtilities.getBaselineList(session, sourcePath);
            response.setContentType("application/json;charset=utf-8");
            response.getWriter().println(gson.toJson(baselines));
            response.setStatus(HttpServletResponse.SC_OK);
            retVal = Boolean.TRUE;
        } catch (RepositoryException | IOException ex) {
            DxmlApiError error = new DxmlApiError(DxmlErrorCodes.TECHNICAL_ERROR, ex.getMessage());
            log.warn("Error:", ex);
            ResponseUtils.updateStatusOfResponse(response, HttpServletResponse.SC_BAD_REQUEST, error.toString(), "application/json;charset=utf-8");
            retVal = Boolean.FALSE;
        } finally {
            if (session != null) {
                session.logout();
            }
        }

        return retVal.booleanValue();
    }

    /**
     * Creates a baseline with a generated name from sourcePath and baselineTitle and returns
     * {"baselineName": name}. Here sourcePath is used as received, without the URL decoding the
     * other handlers apply. The body goes through the output stream, not the writer.
     */
    public static boolean handleCreateBaselineOperation(final SlingHttpServletRequest request, SlingHttpServletResponse response) {
        ResourceResolver resourceResolver = request.getResourceResolver();
        Session session = resourceResolver.adaptTo(Session.class);
        String sourcePath = request.getParameter("sourcePath");
        String baselineTitle = request.getParameter("baselineTitle");

        try {
            Map<String, Object> result = new HashMap<>();
            String baselineName = BaselineUtils.createBaseline(sourcePath, baselineTitle, session);
            result.put(BASELINE_NAME, baselineName);
            response.getOutputStream().print(gson.toJson(result));
            response.setStatus(HttpServletResponse.SC_OK);
            // The save comes after the body is printed. A failing save therefore drops into the
            // catch branch, which sets a 400 status.
            session.save();
            return true;
        } catch (Exception ex) {
            log.warn("Error: {}: Failed for {}. with error: {}", Operation.CREATEBASELINE, sourcePath, ex.getMessage());
            DxmlApiError error = new DxmlApiError(DxmlErrorCodes.TECHNICAL_ERROR, ex.getMessage());
            ResponseUtils.updateStatusOfResponse(response, HttpServletResponse.SC_BAD_REQUEST, error.toString(), "application/json;charset=utf-8");
        } finally {
            if (session != null) {
                session.logout();
            }
        }
        return false;
    }

    /**
     * Removes one or more baselines named in a "|"-delimited list. For "bl1|bl2| ", bl1 and bl2
     * are removed and the blank entry is skipped. A missing name makes getNode throw before save,
     * so earlier removals in the same call stay unsaved. Success returns true without setting a
     * status or writing a body. The session is not logged out here.
     */
    public static boolean handleRemoveBaselineOperation(final SlingHttpServletRequest request, SlingHttpServletResponse response)
            throws RepositoryException {
        Session session = request.getResourceResolver().adaptTo(Session.class);
        String sourcePath = "";
        Node baselineNode = null;
        try {
            sourcePath = URLDecoder.decode(request.getParameter("sourcePath"), "UTF-8");
            String baselineName = request.getParameter("baselineName"); // "|" delimited
            // A missing baselineName becomes "", which splits into one blank entry. Nothing is
            // removed, and the method still saves and returns true.
            baselineName = baselineName == null ? "" : URLDecoder.decode(baselineName, "UTF-8");
            // The bar is escaped because split takes a regular expression, in which an unescaped
            // "|" means alternation.
            for (String blName : baselineName.split("\\|")) {
                if (blName.trim().length() > 0) {
                    baselineNode = session.getNode(sourcePath + "/jcr:content/metadata/baselines/" + blName);
                    baselineNode.remove();
                }
            }
            session.save();
            return true;
        } catch (Exception ex) {
            log.warn("{}: Failed for {}. with error: {}", Operation.REMOVEBASELINE, sourcePath, ex.getMessage());
            DxmlApiError error = new DxmlApiError(DxmlErrorCodes.TECHNICAL_ERROR, ex.getMessage());
            log.warn("Error:", ex);
            ResponseUtils.updateStatusOfResponse(response, HttpServletResponse.SC_BAD_REQUEST, error.toString(), "application/json;charset=utf-8");
            return false;
        }
    }

    /**
     * Returns the DynamicBaselineUtils singleton.
     */
    public static DynamicBaselineUtils getDynamicBaselineUtils() {
        return DynamicBaselineUtils.getInstance();
    }

    /**
     * Every sync and async read or topic path in this class reaches the job service through this
     * accessor.
     */
    public static BaselineAsyncJobService getBaselineAsyncJobService() {
        return BaselineAsyncJobService.getInstance();
    }

    /**
     * Returns TRUE only for the exact string "true". Null, blank, "True" or "yes" all yield FALSE,
     * and the result is never null.
     */
    public static Boolean getBooleanRequestParameter(String requestParam) {
        if (!StringUtils.isBlank(requestParam) && requestParam.equals("true")) {
            return Boolean.TRUE;
        } else {
            return Boolean.FALSE;
        }

    }

    /**
     * Same dispatch as handleGetBaselineOperation, but for a baseline's topic list. Polling by
     * jobid behaves identically. Starting a job uses createBaselineTopicJob with the map path,
     * baseline name, includeVersion and the resolver's user id.
     */
    public static void handleGetBaselineTopicsOperation(final SlingHttpServletRequest request, final SlingHttpServletResponse response)
            throws IOException {
        ResourceResolver resourceResolver = request.getResourceResolver();
        Session session = resourceResolver.adaptTo(Session.class);

        boolean isAsync = Boolean.FALSE;
        String jobid = "";

        try {
            isAsync = getBooleanRequestParameter(request.getParameter("isasync")).booleanValue();

            if (!isAsync) {
                handleGetBaselineTopicsOperationSync(request, response);
            } else {
                jobid = request.getParameter("jobid");
                BaselineAsyncJobDto jobstatus = null;
                response.setContentType("application/json;charset=utf-8");

                if (!StringUtils.isBlank(jobid)) {
                    jobstatus = getBaselineAsyncJobService().getJobStatus(jobid, session);
                    if (jobstatus.getStatus().equals(Status.INPROGRESS)) {
                        response.getWriter().print(gson.toJson(jobstatus));
                        response.setStatus(HttpServletResponse.SC_ACCEPTED);
                    } else if (jobstatus.getStatus().equals(Status.SUCCEED) || jobstatus.getStatus().equals(Status.FAILED)) {
                        response.getWriter().print(gson.toJson(jobstatus));
                        response.setStatus(HttpServletResponse.SC_OK);
                    }
                } else {
                    String sourcePath = "";
                    String baselineName = "";
                    String includeVersion = "";
                    String userid = "";

                    // This endpoint's parameters are named baseline and ditamap, not baselineName
                    // and sourcePath as in the read handler.
                    baselineName = request.getParameter("baseline");
                    includeVersion = request.getParameter("includeVersion");
                    sourcePath = URLDecoder.decode(request.getParameter("ditamap"), "UTF-8");
                    userid = request.getResourceResolver().getUserID();
                    jobstatus = getBaselineAsyncJobService().createBaselineTopicJob(sourcePath, baselineName, includeVersion, userid);
                    response.getWriter().print(gson.toJson(jobstatus));
                    response.setStatus(HttpServletResponse.SC_OK);
                }

            }

        } // try
        catch (Exception ex) {
            DxmlApiError error = new DxmlApiError(DxmlErrorCodes.TECHNICAL_ERROR, "Could not get topic list for baseline");
            log.warn("Error:", ex);
            ResponseUtils.updateStatusOfResponse(response, HttpServletResponse.SC_BAD_REQUEST, error.toString(), "application/json;charset=utf-8");
        } finally {
            if (session != null) {
                session.logout();
            }
        }
    }

    /**
     * Fetches the topic list synchronously. A non-blank JSON result is written with 200. A blank
     * result answers 400 with a plain-text message saying every topic must use a persisted
     * version. Exceptions answer 400 with a fixed JSON error.
     */
    public static void handleGetBaselineTopicsOperationSync(final SlingHttpServletRequest request, final SlingHttpServletResponse response)
            throws IOException {
        ResourceResolver resourceResolver = request.getResourceResolver();
        Session session = resourceResolver.adaptTo(Session.class);
        // sourcePath is path to ditamap
        String sourcePath = "";
        String baselineName = "";
        String includeVersion = "";

        try {
            baselineName = request.getParameter("baseline");
            includeVersion = request.getParameter("includeVersion");
            sourcePath = URLDecoder.decode(request.getParameter("ditamap"), "UTF-8");

            // includeVersion is passed as the raw parameter string, possibly null, and the job
            // service interprets it. The false flag matches the synchronous read call.
            String responseJson = getBaselineAsyncJobService().getBaselineTopics(session, sourcePath, includeVersion, baselineName, false);

            if (!StringUtils.isBlank(responseJson)) {
                // baseline is valid for persisted version
                response.setContentType("application/json;charset=utf-8");
                response.getWriter().print(responseJson);
                response.setStatus(HttpServletResponse.SC_OK);
            } else {
                response.setStatus(HttpServletResponse.SC_BAD_REQUEST);
                response.getWriter().print("Baseline not valid for translation. All topics must use a persisted version.");
            }
        } catch (Exception ex) {
            DxmlApiError error = new DxmlApiError(DxmlErrorCodes.TECHNICAL_ERROR, "Could not get topic list for baseline");
            log.warn("Error:", ex);
            ResponseUtils.updateStatusOfResponse(response, HttpServletResponse.SC_BAD_REQUEST, error.toString(), "application/json;charset=utf-8");
        } finally {
            if (session != null) {
                session.logout();
            }
        }
    }

    /**
     * Static and reassigned on every getAutoCreateConfig call, so it only holds the most recently
     * looked-up configuration service.
     */
    private static ConfigManagerUtil cfgMgr;

    /**
     * Fetches the configuration service each time and reads the "fm2dita.auocreateversion" key.
     * PropertiesUtil.toBoolean falls back to false when the value is absent, so auto-creation is
     * off unless configured.
     */
    private static Boolean getAutoCreateConfig() {
        cfgMgr = OSGIServiceUtil.getService(BaselineUtils.class, ConfigManagerUtil.class);

        return PropertiesUtil.toBoolean(cfgMgr.getConfig("fm2dita.auocreateversion"), false);
    }
}
