/*
 * Answers POST requests that ask for the version labels of many repository nodes at once. doPost
 * reads a JSON array of paths from the "json" parameter and turns it into a list with
 * JsonArrayUtil. It URL-decodes each entry, resolves UUID-style paths through BaselineUtils, and
 * collects that node's labels with getAllVersionLabels, which hands the lookup to NodeUtils. The
 * reply is a JSON object that maps each resolved path to its labels. Bad input, or any exception,
 * gives a 400 with a DxmlApiError body.
 */
package com.adobe.dxml.controller;

import com.adobe.dxml.common.dto.error.DxmlApiError;
import com.adobe.dxml.common.dto.error.DxmlErrorCodes;
import com.adobe.dxml.util.common.BaselineUtils;
import com.adobe.dxml.util.common.JsonArrayUtil;
import com.adobe.fmdita.common.NodeUtils;
import com.google.gson.Gson;

import java.io.IOException;
import java.net.URLDecoder;
import java.util.ArrayList;
import java.util.Collections;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

import javax.jcr.RepositoryException;
import javax.jcr.Session;
import javax.servlet.Servlet;
import javax.servlet.http.HttpServletResponse;

import org.apache.commons.lang3.StringUtils;
import org.apache.sling.api.SlingHttpServletRequest;
import org.apache.sling.api.SlingHttpServletResponse;
import org.apache.sling.api.servlets.SlingAllMethodsServlet;
import org.apache.sling.servlets.annotations.SlingServletPathsStrict;
import org.osgi.service.component.annotations.Activate;
import org.osgi.service.component.annotations.Component;
import org.osgi.service.component.annotations.Reference;
import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

@Component(service = { Servlet.class },property= {
		"service.description=Baseline all version label handler",
		"service.vendor=Adobe",})
@SlingServletPathsStrict(paths = { "/bin/dxml/baseline/topic-labels" }, methods = { "POST" })
public class BaselineAllLabelsController extends SlingAllMethodsServlet {


	private static final Logger log= LoggerFactory.getLogger(BaselineAllLabelsController.class);
	// Set in activate, so it stays null until the component is activated.
	private transient Gson gson;
	
	@Reference
	transient JsonArrayUtil jsonArrayUtil;
	
	@Reference
	transient BaselineUtils baselineUtils;
    
    @Activate
    public void activate() {
        gson = new Gson();
    }
    @Override
    protected void doPost(SlingHttpServletRequest request, SlingHttpServletResponse response) throws IOException{
        try{
        	DxmlApiError dxmlApiError = null;
            String paths = request.getParameter("json");
            log.debug("get labels for all {} ",paths);
            // A blank parameter records an error, but parsing is still attempted; if parsing
            // throws as well, its error replaces this one. In both cases the check below sends a
            // 400.
            if (StringUtils.isBlank(paths)){
            	dxmlApiError = new DxmlApiError(DxmlErrorCodes.INVALID_REQUEST_PARAMS, "inputs paths are invalid");
            }
            Session session = request.getResourceResolver().adaptTo(Session.class);
            List<String> listOfPaths = new ArrayList<>();
            try {
            	listOfPaths = jsonArrayUtil.convertJsonArrayStringToArrayList(paths);
            } catch(Exception e) {
            	dxmlApiError = new DxmlApiError(DxmlErrorCodes.INVALID_REQUEST_PARAMS, "inputs paths are invalid "+e.getMessage());
            }
            if (dxmlApiError != null) {
            	log.info("Invalid request parameters {}", dxmlApiError);
            	response.setStatus(HttpServletResponse.SC_BAD_REQUEST);
                response.getWriter().write(dxmlApiError.toString());
                return;
           }
            Map<String, List<String> > output = new HashMap<> ();
            for(String path: listOfPaths){
            	log.debug("get labels for {} ",path);
                // Decoding comes before UUID resolution, and the resolved path becomes the map
                // key, so keys can differ from the strings the client sent. Two entries that
                // resolve to the same node share one key, and the later result overwrites the
                // earlier one.
                path = baselineUtils.convertUUIDPathToPath(URLDecoder.decode(path,"UTF-8"), session);
                if(session.nodeExists(path)){
                	log.debug("getting labels for {} ", path);
                	// False is passed for toSort, so no sorting is requested; nodes that do not
                	// exist still get a key, with an empty list.
                	output.put(path, getAllVersionLabels(path, session,false));
                } else {
                	output.put(path, Collections.emptyList());
                }
            }
            response.setStatus(HttpServletResponse.SC_OK);
            response.setContentType("application/json;charset=utf-8");
            response.getWriter().write(gson.toJson(output));
        }catch (RepositoryException repoEx){
            log.error("Repository exception at BaselineAllLabelsController",repoEx);
            response.setStatus(HttpServletResponse.SC_BAD_REQUEST);
            DxmlApiError dxmlApiError = new DxmlApiError(DxmlErrorCodes.TECHNICAL_ERROR, "Error in fetching baseline labels info");
            response.getWriter().write(dxmlApiError.toString());
        }catch (Exception e){
            log.error("Some exception occurred at BaselineAllLabelsController",e);
            response.setStatus(HttpServletResponse.SC_BAD_REQUEST);
            DxmlApiError dxmlApiError = new DxmlApiError(DxmlErrorCodes.CODE_ERROR, "Error in fetching baseline labels info");
            response.getWriter().write(dxmlApiError.toString());
        }

    }

    // Thin wrapper around NodeUtils that logs the failing path at debug level and rethrows. The
    // rethrow lets the repository handler in doPost write the error reply.
    public List<String> getAllVersionLabels(String path, Session session,boolean toSort) throws RepositoryException {
        List<String> labels = new ArrayList<>();
        try {
            labels = NodeUtils.getAllVersionLabels(path,session,toSort);
        } catch (RepositoryException e) {
            log.debug("error occured while getting labels for path  {}" , path);
            throw e;
        }
        return labels;
    }
}
