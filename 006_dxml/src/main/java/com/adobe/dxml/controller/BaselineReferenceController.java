/*
 * Handles POST requests that read a JSON body from the "json" request parameter, resolve a version
 * selector for each listed source path, and return the references found for each path as JSON.
 * doPost validates the body through getListOfPaths, hands the resulting list and a shared
 * errorFiles list to BaselineReferenceService, then formats the service's answer with
 * getResultObject. errorFiles is filled at two stages: entries added while parsing abort the
 * request with 400, and entries added by the service turn a normal 200 into 206 partial content.
 * Each exception type is turned into a DxmlApiError body, with 400 for the known types and 500 for
 * the rest.
 */
package com.adobe.dxml.controller;

import com.adobe.dxml.Dao.BaselineReferenceDao;
import com.adobe.dxml.common.dto.error.DxmlApiError;
import com.adobe.dxml.common.dto.error.DxmlErrorCodes;
import com.adobe.dxml.dto.BaselineReferenceDto;
import com.adobe.dxml.service.BaselineReferenceService;
import com.adobe.dxml.util.common.BaselineUtils;
import com.adobe.fmdita.baselines.VersionSelector;
import com.adobe.fmdita.common.Environment;
import com.adobe.guides.core.exception.ApplicationException;
import com.adobe.guides.core.exception.DxmlInvalidResourceException;

import java.io.IOException;
import java.io.UnsupportedEncodingException;
import java.net.URLDecoder;
import java.util.ArrayList;
import java.util.List;

import javax.jcr.Node;
import javax.jcr.RepositoryException;
import javax.jcr.Session;
import javax.servlet.Servlet;

import org.apache.commons.lang3.StringUtils;
import org.apache.sling.api.SlingHttpServletRequest;
import org.apache.sling.api.SlingHttpServletResponse;
import org.apache.sling.api.servlets.SlingAllMethodsServlet;
import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;
import org.osgi.framework.Constants;
import org.osgi.service.component.annotations.Component;
import org.osgi.service.component.annotations.Reference;
import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

/**
 * Servlet that returns DXML Content references for a given list of source paths
 * filtered based on the selector
 */
@Component(service = Servlet.class,
        property = {
                Constants.SERVICE_DESCRIPTION + "=DXML Baseline References Api",
                "sling.servlet.paths=" + "/bin/dxml/baseline/references",
                "sling.servlet.methods=POST"
        })
public class 
BaselineReferenceController extends SlingAllMethodsServlet {
    private static final long serialVersionUID = 1L;

    @Reference
    private BaselineReferenceService baselineReferenceService;

    // Supplies the default latest-selector string and the UUID-to-path conversion used by
    // getListOfPaths.
    @Reference
    private BaselineUtils baselineUtils;
    // Key used both for the input array of source paths and for the output array of per-path
    // results.
    public static final String PATHS = "paths";
    private final Logger log = LoggerFactory.getLogger(BaselineReferenceController.class);
    @Override
    protected void doPost(final SlingHttpServletRequest request, final SlingHttpServletResponse response) throws IOException {
        // Acts as a single-slot error flag: once set, the later steps are skipped and it is
        // written out as a 400.
        DxmlApiError dxmlApiError =null;
        response.setContentType("application/json;charset=utf-8");
        try {
            // One JCR session is reused for path conversion, selector lookup and resolving
            // reference nodes.
            Session session = request.getResourceResolver().adaptTo(Session.class);
            List<String> errorFiles = new ArrayList<>();
            String json = request.getParameter("json");
            if(StringUtils.isBlank(json)) {
                dxmlApiError = new DxmlApiError(DxmlErrorCodes.INVALID_REQUEST_PARAMS, "source ditamap path is invalid");
            }

            List<BaselineReferenceDao> baselineReferenceDaoList = new ArrayList<>();
            if(dxmlApiError ==null) {
                // getListOfPaths throws JSONException when "selector" or "paths" is missing, which
                // is caught below and answered with 400.
                baselineReferenceDaoList = getListOfPaths(json,errorFiles,session);
                // A single rejected entry fails the whole request. For example, paths
                // ["/a.ditamap", null] yields errorFiles [""] and a 400, even though the first
                // path was valid.
                if(errorFiles.size() >0 ){
                    dxmlApiError = new DxmlApiError(DxmlErrorCodes.INVALID_REQUEST_PARAMS, "source ditamap path is invalid for one or more files");
                }
            }
            if(dxmlApiError !=null) {
                log.info("Invalid request parameters {}", dxmlApiError);
                response.setStatus(400);
                response.getWriter().write(dxmlApiError.toString());
                return;
            }
            // The body is parsed a second time only to read the optional workingCopyRefs flag,
            // which defaults to false when absent.
            JSONObject obj = new JSONObject(json);
            boolean workingCopyRefs = obj.optBoolean("workingCopyRefs", false);
            // errorFiles is empty at this point, because any earlier entry already returned 400.
            // The same list is passed on, so any entry present afterwards was added by the
            // service.
            List<BaselineReferenceDto> baselineReferenceDtoList = baselineReferenceService.getReferencesForPaths(baselineReferenceDaoList,errorFiles,session,request.getResourceResolver(), workingCopyRefs);
            JSONObject resultObject = getResultObject(baselineReferenceDtoList,session,errorFiles);
            // A non-empty errorFiles still returns the references that were found, together with
            // an "errors" array, under status 206.
            if(errorFiles.size() >0 ){
                log.info(" Partial content is available {} ",resultObject);
                response.setContentType("application/json;charset=utf-8");
                response.setStatus(206);
                response.getWriter().println(resultObject.toString());
            }
            else{
                response.setContentType("application/json;charset=utf-8");
                response.setStatus(200);
                response.getWriter().println(resultObject.toString());
            }


        }
        catch(NumberFormatException e){
            // Any NumberFormatException raised while selectors and references are built is
            // reported as a badly formatted selector date.
            dxmlApiError = new DxmlApiError(DxmlErrorCodes.INVALID_REQUEST_PARAMS, "The date provided in the selector is in incorrect format");
            log.warn("The date provided in the selector is in incorrect format {} ", dxmlApiError, e);
            response.setStatus(400);
            response.getWriter().write(dxmlApiError.toString());
        }
        catch (DxmlInvalidResourceException e) {
            dxmlApiError = new DxmlApiError(DxmlErrorCodes.TECHNICAL_ERROR, "Error in fetching baseline references " + e.getMessage());
            log.warn("Error in fetching baseline references  {} ", dxmlApiError, e);
            response.setStatus(400);
            response.getWriter().write(dxmlApiError.toString());
        }
        catch (UnsupportedEncodingException e) {
            dxmlApiError = new DxmlApiError(DxmlErrorCodes.CODE_ERROR, "Error while decoding source path");
            log.warn("Error while decoding source path {} ", dxmlApiError, e);
            response.setStatus(400);
            response.getWriter().write(dxmlApiError.toString());
        }
        catch (JSONException e) {
            dxmlApiError = new DxmlApiError(DxmlErrorCodes.CODE_ERROR, "Error while converting references to JSON");
            log.warn("Error while converting references to JSON {} ", dxmlApiError, e);
            response.setStatus(400);
            response.getWriter().write(dxmlApiError.toString());
        }
        catch (ApplicationException e) {
            dxmlApiError = new DxmlApiError(DxmlErrorCodes.TECHNICAL_ERROR, "Error in fetching baseline references");
            log.warn("Error in fetching baseline references {} ", dxmlApiError, e);
            response.setStatus(400);
            response.getWriter().write(dxmlApiError.toString());
        }
        catch (Exception e) {
            // This catch-all is the only branch that answers with 500; the more specific catches
            // above all answer 400.
            dxmlApiError = new DxmlApiError(DxmlErrorCodes.TECHNICAL_ERROR, "Error in fetching baseline references");
            log.warn("Error in fetching baseline references {} ", dxmlApiError, e);
            response.setStatus(500);
            response.getWriter().write(dxmlApiError.toString());
        }
    }
    // Builds {"paths":[...]} with one object per DTO in list order, holding path, activeversion
    // and selectedversion. It adds uuid only when Environment.isUUID() is true, and adds "errors"
    // only when errorFiles is non-empty.
    public JSONObject getResultObject(List<BaselineReferenceDto> baselineDto, Session session,List<String> errorFiles) throws JSONException { //NOSONAR
        JSONObject resultObject = new JSONObject();
        JSONArray paths = new JSONArray();
        for(int i = 0 ;i < baselineDto.size(); i++){
            BaselineReferenceDto currentDto = baselineDto.get(i);
            JSONObject currentObject = new JSONObject();
            currentObject.put("path",currentDto.getSourcePath());
            currentObject.put("activeversion",currentDto.getActiveVersion());
            currentObject.put("selectedversion",currentDto.getSelectedVersion());
            if(Environment.isUUID()) {
                currentObject.put("uuid", currentDto.getUuid());
            }
            JSONArray refs = new JSONArray();
            // The "refs" key is omitted entirely when the DTO has no ref list, rather than being
            // written as an empty array.
            if(currentDto.getRefs()!=null){
                currentDto.getRefs().stream().forEach(ref -> {
                    // Each reference is resolved to a node through the session. Refs with no node
                    // are dropped, and path-read failures are logged and skipped, so the output
                    // array can be shorter than getRefs().
                    Node node = ref.getNode(session);
                    if(node != null) {
                        try {
                            refs.put(node.getPath());
                        } catch (RepositoryException e) {
                            log.warn(e.getMessage());
                        }
                    }

                });
                currentObject.put("refs",refs);
            }
            paths.put(currentObject);

        }

        resultObject.put(PATHS,paths);
        if(errorFiles.size() >0){
            JSONArray errors = new JSONArray();
            for(int i = 0 ;i<errorFiles.size();i++){
                errors.put(errorFiles.get(i));
            }
            resultObject.put("errors",errors);
        }
        return resultObject;
    }

    // Returns one BaselineReferenceDao per usable entry of "paths", in input order, and records
    // each unusable entry in errorFiles. A blank json returns an empty list.
    public List<BaselineReferenceDao> getListOfPaths(String json,List<String> errorFiles,Session session) throws JSONException, UnsupportedEncodingException {
        List<BaselineReferenceDao> paths = new ArrayList<>();
        if (!StringUtils.isBlank(json)) {
            JSONObject obj = new JSONObject(json);
            String selector = obj.getString("selector");
            // A blank selector is replaced by the latest-baseline selector string, and that same
            // selector string is then applied to every path.
            if(StringUtils.isBlank(selector)){
                log.info("Using Default baseline(Latest) selector as input selector is empty ");
                selector = baselineUtils.getBaselineLatestSelectorString();
            }

            JSONArray pathsToProcess = obj.getJSONArray(PATHS);
            for (int i = 0; i < pathsToProcess.length(); i++) {
                // A JSON null entry has no string to report, so it is recorded in errorFiles as an
                // empty string.
                if (!JSONObject.NULL.equals(pathsToProcess.get(i))) {
                    String currentPath = pathsToProcess.getString(i);
                    if (StringUtils.isBlank(currentPath)) {
                        log.debug("source ditamap path is invalid as it blank or null");
                        errorFiles.add(currentPath);
                    } else {
                        //decode again if it is UUID
                        currentPath = baselineUtils.convertUUIDPathToPath(URLDecoder.decode(currentPath, "UTF-8"), session);
                        // currentPath has been URL-decoded as UTF-8 and converted from UUID form
                        // to a repository path. A decoding failure surfaces in doPost as
                        // UnsupportedEncodingException.
                        BaselineReferenceDao baselineReferenceDao =  new BaselineReferenceDao(currentPath,selector);
                        // A non-null selector string is resolved separately for each path, since
                        // resolution receives the source path. A null string falls back to the
                        // latest version selector.
                        VersionSelector versionSelecotr = selector!=null ? baselineReferenceService.getVersionSelector(baselineReferenceDao.getSelectorString(),baselineReferenceDao.getSourcePath(),session): baselineReferenceService.getLatestVersionSelector(session);
                        baselineReferenceDao.setSelector(versionSelecotr);
                        paths.add(baselineReferenceDao);
                    }
                } else {
                    log.debug("source ditamap path is invalid as it blank or null");
                    errorFiles.add("");
                }
            }
            return paths;
        }
        return paths;
    }
}
