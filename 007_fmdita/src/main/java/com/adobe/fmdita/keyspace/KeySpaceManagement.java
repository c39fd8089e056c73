/*
 * Serves two operations on one servlet path, chosen by the "operation" request parameter: listing
 * the map files under a given path as JSON, and recording which ditamap a project's key space
 * uses. POST is forwarded to doGet, so both HTTP methods share one handler, and the storing branch
 * checks the real method itself. All repository reads and writes go through the requesting user's
 * own JCR session. Any exception that escapes the handler becomes a JSON error body with status
 * 404.
 */
package com.adobe.fmdita.keyspace;

import com.adobe.dxml.common.dto.error.DxmlApiError;
import com.adobe.dxml.common.dto.error.DxmlErrorCodes;
import com.adobe.fmdita.common.ResponseUtils;
import com.adobe.fmdita.keyspaceutils.KeySpaceUtils;
import com.google.gson.JsonArray;
import com.google.gson.JsonObject;

import java.io.IOException;

import javax.jcr.ItemExistsException;
import javax.jcr.Node;
import javax.jcr.PathNotFoundException;
import javax.jcr.RepositoryException;
import javax.jcr.Session;
import javax.servlet.http.HttpServletResponse;

import org.apache.felix.scr.annotations.Reference;
import org.apache.felix.scr.annotations.sling.SlingServlet;
import org.apache.sling.api.SlingHttpServletRequest;
import org.apache.sling.api.SlingHttpServletResponse;
import org.apache.sling.api.resource.ResourceResolverFactory;
import org.apache.sling.api.servlets.SlingAllMethodsServlet;
import org.apache.sling.jcr.api.SlingRepository;
import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

/**
 * Lists the map files under a path and stores the root map chosen for a project key space.
 */
@SlingServlet(methods = {"GET", "POST"} , paths = "/bin/keyspace", metatype = false)
public class KeySpaceManagement extends SlingAllMethodsServlet {

    private static final long serialVersionUID = -5678348482265851794L;
    protected final Logger log = LoggerFactory.getLogger(this.getClass());

    @Reference
    private ResourceResolverFactory resolverFactory;
    @Reference
    protected SlingRepository repository;
    
    private final Logger logger = LoggerFactory.getLogger(this.getClass());
    
    @Override
    protected void doGet(SlingHttpServletRequest request, SlingHttpServletResponse response) throws IOException {

    	try {
    		Session session = request.getResourceResolver().adaptTo(Session.class);
    		String operation = request.getParameter("operation");
    		
    		response.setContentType("UTF-8");
    		// If the lookup throws RepositoryException, the error is only logged, and the reply is
    		// still 200 with an empty list, e.g. {"mapFiles":[]}.
    		if(operation.equals("getmapfiles")) {
    			JsonObject res = new JsonObject();
    			JsonArray resTemp = new JsonArray();
    			try{
	    			String filepath = request.getParameter("filepath");    			  			
	    			resTemp = KeySpaceUtils.getMapFiles(filepath, session);
    			}
		    	catch(RepositoryException e) {
		    		
		    		logger.debug("unable to get map files for filepath : ", e);
					logger.warn("unable to get map files for filepath due to :{} ", e.getMessage());   
		    	}
		    	res.add("mapFiles", resTemp);
                response.setStatus(HttpServletResponse.SC_OK);
                response.setContentType("application/json;charset=utf-8");
                response.getWriter().write(res.toString());
    		}
    		// This is a separate if, not an else-if, but a single operation value can match only
    		// one of the two branches.
    		if(operation.equals("storemapping")) {
    			// storing changes the repository, so it is taken by POST only
    			if(!"POST".equals(request.getMethod())) {
    				response.sendError(HttpServletResponse.SC_METHOD_NOT_ALLOWED);
    				return;
    			}
      			String projectName = request.getParameter("project");
	            String mapfile = request.getParameter("mapfile");
	            // Only values ending in ".ditamap" are stored; any other value leaves the branch
	            // without setting a status or writing a body.
	            if(mapfile.endsWith(".ditamap")) {
	            	try {
	            		Node projects = null;
		            	try {
		            		// The keyspace folder is created as sling:Folder on first use; if
		            		// /var/dxml itself is missing, that getNode throws
		            		// PathNotFoundException, which is caught and logged further down.
		            		projects = session.getNode("/var/dxml/keyspace");
		            	}
		            	catch (PathNotFoundException e) {
		            		projects = session.getNode("/var/dxml").addNode("keyspace","sling:Folder");
		            	}
		            	Node addedProject = null;
		            	// When addNode raises ItemExistsException for a name already present, the
		            	// existing project node is fetched instead, so a repeated store overwrites
		            	// that project's mapfile property.
		            	try {
		            		addedProject = projects.addNode(projectName, "{http://www.jcp.org/jcr/nt/1.0}unstructured");
		            	}
		            	catch (ItemExistsException itemExistsException) {
		            		addedProject = projects.getNode(projectName);
		            	}
		            	addedProject.setProperty("mapfile", mapfile);
		            	response.setStatus(HttpServletResponse.SC_OK);
		            	// Nothing added or changed in this branch is persisted until save runs.
		            	session.save();
	                }
	            	catch (PathNotFoundException e) {
	                	logger.warn("Could not find Key Space: due to {} ", e.getMessage());
	                	logger.debug("Could not find Key Space", e);
	                }
	            	catch (RepositoryException e) {
	            		logger.warn("Could not handle Key Space: due to {} ", e.getMessage());
	            		logger.debug("Could not handle Key Space", e);
	                } 
	            }
    		}
    	}
    	catch(Exception e) {
    		final DxmlApiError error = new DxmlApiError(DxmlErrorCodes.TECHNICAL_ERROR, e.getMessage());
	        logger.warn("could not handle get request for keyspace : {}, {}", error, e.getMessage());
	        logger.debug("could not handle get request for keyspace : {}", error, e);
	        ResponseUtils.updateStatusOfResponse(response, HttpServletResponse.SC_NOT_FOUND,
	        		error.toString(), "application/json;charset=utf-8");
    	}
	}

    @Override
    protected void doPost(SlingHttpServletRequest request, SlingHttpServletResponse response) throws IOException {
    	// Both methods run the same handler, and the storing branch rejects everything except
    	// POST.
    	doGet(request, response);
    }
      
    protected void bindResolverFactory(final ResourceResolverFactory resolverFactory) {
        this.resolverFactory = resolverFactory;
    }

    protected void unbindResolverFactory(final ResourceResolverFactory factory) {
        // The field is cleared only when the instance being unbound is the one currently held, so
        // a late unbind of an older service does not wipe a newer binding.
        if (this.resolverFactory == factory) {
            this.resolverFactory = null;
        }
    }
    
    protected void bindRepository(SlingRepository repository) {
        this.repository = repository;
    }

    protected void unbindRepository(SlingRepository repository) {
        if (this.repository == repository) {
            this.repository = null;
        }
    }
}
