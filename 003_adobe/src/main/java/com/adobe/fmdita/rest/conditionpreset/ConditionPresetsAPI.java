/*
 * Static handlers for requests that save, read, list, create and remove condition presets, each
 * stored as a child node at <sourcePath>/jcr:content/metadata/conditionpresets/<name>. Each
 * handler adapts the request's resource resolver to a JCR Session, reads sourcePath (URL-decoded
 * everywhere except create), does the repository work, and returns whether it succeeded. Failures
 * write a DxmlApiError body with status 400 through ResponseUtils. Converting between preset nodes
 * and objects is left to ConditionPreset, and the list call delegates to MapUtilities. Save,
 * create and remove persist their changes with session.save().
 */
package com.adobe.fmdita.rest.conditionpreset;

import com.adobe.dxml.common.dto.error.DxmlApiError;
import com.adobe.dxml.common.dto.error.DxmlErrorCodes;
import com.adobe.fmdita.common.ResponseUtils;
import com.adobe.fmdita.conditionpreset.ConditionPreset;
import com.adobe.fmdita.ditamaputils.MapUtilities;
import com.adobe.fmdita.rest.Operation;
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

import org.apache.sling.api.SlingHttpServletRequest;
import org.apache.sling.api.SlingHttpServletResponse;
import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

public class ConditionPresetsAPI {

    /**
     * One Gson is shared by all handlers; Gson is thread-safe, so concurrent requests can use it.
     */
    private static final Gson gson = new Gson();
    public static final String SOURCE_PATH = "sourcePath";
    /**
     * The constant is appended directly to sourcePath, and its trailing slash lets a preset name
     * follow; for example, "/content/m.ditamap" plus this plus "p1" gives
     * "/content/m.ditamap/jcr:content/metadata/conditionpresets/p1". Create also splits it on "/"
     * to build the folder chain.
     */
    public static final String JCR_CONTENT_METADATA_CONDITIONPRESETS = "/jcr:content/metadata/conditionpresets/";
    public static final String CP_NAME = "cpName";

    protected static final Logger log = LoggerFactory.getLogger(ConditionPresetsAPI.class.getName());

    //Handle "Save ConditionPreset" call
    public static boolean handleSaveConditionPresetOperation(SlingHttpServletRequest request, SlingHttpServletResponse response) throws RepositoryException {
        Session session = request.getResourceResolver().adaptTo(Session.class);
        String sourcePath = "";
        Node cpNode = null;
        try {
            sourcePath = URLDecoder.decode(request.getParameter(SOURCE_PATH), "UTF-8");
            String json = request.getParameter("cpObj");

            ConditionPreset cp = gson.fromJson(json, ConditionPreset.class);
            // If cpObj is absent, fromJson returns null and reading cpName throws, so the request
            // ends in the catch block below with a technical error.
            if (cp.cpName.length() == 0 || !session.nodeExists(sourcePath + JCR_CONTENT_METADATA_CONDITIONPRESETS + cp.cpName)) {
                response.sendError(HttpServletResponse.SC_BAD_REQUEST, "Condition Preset '" + cp.cpName + "' does not exist.");
                DxmlApiError error = new DxmlApiError(
                                DxmlErrorCodes.PATH_NOT_FOUND, "Condition Preset '" + cp.cpName + "' does not exist.");
                log.warn("Error: {}" , error);
                
                ResponseUtils.updateStatusOfResponse(response, HttpServletResponse.SC_BAD_REQUEST, error.toString(), "application/json;charset=utf-8");
                return false;
            }

            cpNode = session.getNode(sourcePath + JCR_CONTENT_METADATA_CONDITIONPRESETS + cp.cpName);

            // A false from saveToNode returns false without this method setting any status or
            // error body.
            if (!cp.saveToNode(cpNode, session, request.getResourceResolver())) {
                return false;
            }

            response.setStatus(HttpServletResponse.SC_OK);
        } catch (Exception ex) {
            DxmlApiError error = new DxmlApiError(
                            DxmlErrorCodes.TECHNICAL_ERROR, Operation.SAVECP.toString() + ": Failed for " + sourcePath + ". with error: " + ex.getMessage());
            log.warn("Error: {}" , error);
            
            ResponseUtils.updateStatusOfResponse(response, HttpServletResponse.SC_BAD_REQUEST, error.toString(), "application/json;charset=utf-8");
            return false;
        } finally {
            if (session != null) {
                session.save();
                session.logout();
            }
        }

        return true;
    }

    //Handle "Get ConditionPreset" call
    public static boolean handleGetConditionPresetOperation(SlingHttpServletRequest request, SlingHttpServletResponse response) throws IOException {
        Session session = request.getResourceResolver().adaptTo(Session.class);
        String sourcePath = "";
        String cpName = "";
        Node cpNode = null;
        Boolean retVal = false;

        try {
            cpName = request.getParameter(CP_NAME);
            sourcePath = URLDecoder.decode(request.getParameter(SOURCE_PATH), "UTF-8");
            String publishConfigPath = sourcePath + JCR_CONTENT_METADATA_CONDITIONPRESETS
                    + cpName;

            if (cpName.trim().length() > 0 && session.nodeExists(publishConfigPath)) {
                cpNode = session.getNode(publishConfigPath);
                ConditionPreset cp = ConditionPreset.getFromNode(cpNode, session);
                try {
                    response.getOutputStream().println(gson.toJson(cp));
                    response.setStatus(HttpServletResponse.SC_OK);
                    retVal = true;
                } catch (IOException ex_op) {
                    retVal = false;
                }
            }
        } catch (Exception e) {
            DxmlApiError error = new DxmlApiError(
                            DxmlErrorCodes.TECHNICAL_ERROR, e.getMessage());
            log.warn("Error: {}" , error, e);
            
            ResponseUtils.updateStatusOfResponse(response, HttpServletResponse.SC_BAD_REQUEST, error.toString(), "application/json;charset=utf-8");
            retVal = false;
        } finally {
            if (session != null) {
                session.logout();
            }
        }

        return retVal;
    }

    //Handle Get Condition Preset List call
    public static boolean handleGetConditionPresetListOperation(SlingHttpServletRequest request, SlingHttpServletResponse response) throws IOException {
        Session session = request.getResourceResolver().adaptTo(Session.class);
        Boolean retVal = false;
        
        try {
        	String sourcePath = URLDecoder.decode(request.getParameter(SOURCE_PATH), "UTF-8");
        	List<HashMap<String,String>> cps = MapUtilities.getConditionalPresetList(session, sourcePath);
        	
        	response.getOutputStream().println(gson.toJson(cps));
            response.setStatus(HttpServletResponse.SC_OK);
            retVal = true;
        } catch (RepositoryException | IOException ex) {
            DxmlApiError error = new DxmlApiError(
                            DxmlErrorCodes.TECHNICAL_ERROR, ex.getMessage());
            log.warn("Error: {}" , error, ex);
            
            ResponseUtils.updateStatusOfResponse(response, HttpServletResponse.SC_BAD_REQUEST, error.toString(), "application/json;charset=utf-8");
            retVal = false;
        } finally {
            if (session != null) {
                session.logout();
            }
        }

        return retVal;
    }
    
    
    //Get all ConditionPresets
     public static boolean handleGetAllConditionPresetsOperation(SlingHttpServletRequest request, SlingHttpServletResponse response) throws IOException {
        Session session = request.getResourceResolver().adaptTo(Session.class);
        String sourcePath = "";
        Boolean retVal = false;

        try {
            sourcePath = URLDecoder.decode(request.getParameter(SOURCE_PATH), "UTF-8");
            String cpsNodePath = sourcePath + JCR_CONTENT_METADATA_CONDITIONPRESETS;
            List<ConditionPreset> cps = new ArrayList<ConditionPreset>();

            if (session.nodeExists(cpsNodePath)) {
                Node cpsNode = session.getNode(cpsNodePath);
                NodeIterator blIterator = cpsNode.getNodes();
                while (blIterator.hasNext()) {
                    Node cpNode = blIterator.nextNode();
                    try {
                        cps.add(ConditionPreset.getFromNode(cpNode, session));
                    } catch (Exception e) {
                        log.warn("{}: Failed trying to read condition preset '{}'", Operation.GETALLCPS, cpNode.getName());
                    }
                }
            }

            try {
            	// The content type has to be set before the first print, because headers can no
            	// longer change once the body is committed.
            	response.setContentType("application/json;charset=utf-8");
                response.getOutputStream().println(gson.toJson(cps));
                response.setStatus(HttpServletResponse.SC_OK);
                retVal = true;
            } catch (IOException ex_op) {
                retVal = false;
            }
        } catch (Exception e) {
            DxmlApiError error = new DxmlApiError(
                            DxmlErrorCodes.TECHNICAL_ERROR, e.getMessage());
            log.warn("Error: {}" , error, e);
            
            ResponseUtils.updateStatusOfResponse(response, HttpServletResponse.SC_BAD_REQUEST, error.toString(), "application/json;charset=utf-8");
            retVal = false;
        } finally {
            if (session != null) {
                session.logout();
            }
        }

        return retVal;
    }

    //Handle "Create ConditionPreset" call
    public static boolean handleCreateConditionPresetOperation(SlingHttpServletRequest request, SlingHttpServletResponse response) {
        Session session = request.getResourceResolver().adaptTo(Session.class);
        String cpTitle = "";
        String cpName = "";
        String sourcePath = "";
        Map<String, Object> result = new HashMap<String, Object>();
        Node publishConfig = null;

        try {
            sourcePath = request.getParameter(SOURCE_PATH);
            cpTitle = request.getParameter("cpTitle");
            cpName = cpTitle.replace(" ", "").replace(":", "").replace("\\", "").replace("/", "").replace("\"", "").replace("'", "").toLowerCase();
            publishConfig = session.getNode(sourcePath);
            // Splitting gives "", "jcr:content", "metadata" and "conditionpresets". The blank
            // first part is skipped, and each remaining level is reused if it exists or added if
            // not, so the first preset under a map creates the whole chain.
            String[] pathParts = JCR_CONTENT_METADATA_CONDITIONPRESETS.split("/");


            for (String pathPart : pathParts) {
                if (pathPart.trim().length() > 0) {
                    publishConfig = publishConfig.hasNode(pathPart) ? publishConfig
                            .getNode(pathPart) : publishConfig.addNode(pathPart);
                }
            }

            // The loop tries the base name, then base1, base2 and so on. If "mypreseta" and
            // "mypreseta1" exist, it stops at "mypreseta2" with suffix 3. Once suffix reaches
            // 1000, the request is rejected as an invalid name.
            int suffix = 1;
            String newName = cpName;
            while (publishConfig.hasNode(newName) && suffix < 1000) {
                newName = cpName + Integer.toString(suffix++);
            }
            if (suffix == 1000) {
                DxmlApiError error = new DxmlApiError(
                                DxmlErrorCodes.INVALID_REQUEST_PARAMS, "Invalid Name");
                log.warn("Error: {}" , error);
                
                ResponseUtils.updateStatusOfResponse(response, HttpServletResponse.SC_BAD_REQUEST, error.toString(), "application/json;charset=utf-8");
                return false;
            } else {
                cpName = newName;
            }

            publishConfig = publishConfig.addNode(cpName);
            publishConfig.setProperty("fmdita-cpTitle", cpTitle);

            result.put(CP_NAME, cpName);
            response.getOutputStream().print(gson.toJson(result));
            response.setStatus(HttpServletResponse.SC_OK);
            // Nothing is persisted before this line; if an exception is thrown earlier, logout in
            // finally discards the unsaved nodes.
            session.save();
            return true;
        } catch (Exception ex) {
            DxmlApiError error = new DxmlApiError(
                            DxmlErrorCodes.TECHNICAL_ERROR, Operation.CREATECP.toString() + ": Failed for " + sourcePath + ". with error: " + ex.getMessage());
            log.warn("Error: {}" , error, ex);
            
            ResponseUtils.updateStatusOfResponse(response, HttpServletResponse.SC_BAD_REQUEST, error.toString(), "application/json;charset=utf-8");
            return false;
        } finally {
            if (session != null) {
                session.logout();
            }
        }
    }

    

     //Handle "Remove ConditionPreset" call
     public static boolean handleRemoveConditionPresetOperation(SlingHttpServletRequest request, SlingHttpServletResponse response) throws RepositoryException {
        Session session = request.getResourceResolver().adaptTo(Session.class);
        String sourcePath = "";
        Node cpNode = null;
        try {
            sourcePath = URLDecoder.decode(request.getParameter(SOURCE_PATH), "UTF-8");
            String cpNames = request.getParameter(CP_NAME);
            // A missing cpName becomes "", which splits into one blank segment, so nothing is
            // removed and the save commits no change.
            cpNames = (cpNames == null) ? "" : URLDecoder.decode(cpNames, "UTF-8");

            // split takes a regular expression, so the pipe must be escaped to be matched
            // literally.
            for (String cpName : cpNames.split("\\|")) {
                if (cpName.trim().length() > 0) {
                    cpNode = session.getNode(sourcePath + JCR_CONTENT_METADATA_CONDITIONPRESETS + cpName);
                    cpNode.remove();
                }
            }

            session.save();
        } catch (Exception ex) {
        	  DxmlApiError error = new DxmlApiError(
                          DxmlErrorCodes.TECHNICAL_ERROR, Operation.REMOVECP.toString() + ": Failed for " + sourcePath + ". with error: " + ex.getMessage());
        	  log.warn("Error: {}" , error, ex);
        	  
        	  ResponseUtils.updateStatusOfResponse(response, HttpServletResponse.SC_BAD_REQUEST, error.toString(), "application/json;charset=utf-8");
        	  return false;
        }

        return true;
    }

}
