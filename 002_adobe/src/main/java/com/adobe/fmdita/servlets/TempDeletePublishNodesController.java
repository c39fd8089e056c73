/*
 * Deletes job nodes under /var/dxml and /var/dxml/temp. Children are listed through a resolver
 * logged in as the fmdita-serviceuser service user, but each deletion goes through the JCR session
 * of the calling request, so the caller's own rights decide what is removed. The ids of children
 * that fail to delete are gathered from both locations. Any failure yields status 500, a failed
 * service login 400, and full success 200.
 */
package com.adobe.fmdita.servlets;

import com.adobe.fmdita.common.ClosableResolver;
import com.adobe.fmdita.common.NodeUtils;
import com.adobe.guides.core.exception.ApplicationException;

import java.util.ArrayList;
import java.util.List;

import javax.jcr.Session;
import javax.servlet.http.HttpServletResponse;

import org.apache.felix.scr.annotations.Reference;
import org.apache.felix.scr.annotations.sling.SlingServlet;
import org.apache.sling.api.SlingHttpServletRequest;
import org.apache.sling.api.SlingHttpServletResponse;
import org.apache.sling.api.resource.LoginException;
import org.apache.sling.api.resource.Resource;
import org.apache.sling.api.resource.ResourceResolver;
import org.apache.sling.api.resource.ResourceResolverFactory;
import org.apache.sling.api.resource.ValueMap;
import org.apache.sling.api.servlets.SlingAllMethodsServlet;
import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

/**
 * API to clean temp nodes through the "fmdita" service user
 * */
@SlingServlet(paths = {"/bin/fmdita/deleteTempNodes"}, methods = {"POST,GET"}, metatype = false)
public class TempDeletePublishNodesController extends SlingAllMethodsServlet {
    private final Logger logger = LoggerFactory.getLogger(TempDeletePublishNodesController.class);

    @Reference
    private ResourceResolverFactory resolverFactory;

    protected void doPost(final SlingHttpServletRequest request, final SlingHttpServletResponse response) {
        Session session = request.getResourceResolver().adaptTo(Session.class);
        cleanTempPublishNodes(session, response);
    }
    public void cleanTempPublishNodes(Session session, final SlingHttpServletResponse response) {
        // try-with-resources closes the service resolver on every exit, including the
        // ApplicationException thrown for failed deletions.
        try (ClosableResolver loggedInResolver = new ClosableResolver(resolverFactory,"fmdita-serviceuser")) {
            ResourceResolver resourceResolver = loggedInResolver.getResolver();
            // cleanResource returns a new mutable list, so the second location's failures can be
            // appended to it.
            List<String> failedJobIdList = cleanResource(resourceResolver,"/var/dxml",session);
            failedJobIdList.addAll(cleanResource(resourceResolver,"/var/dxml/temp",session));
            if (!failedJobIdList.isEmpty()) {
                logger.debug("Failed to delete {}", String.join(", ",failedJobIdList));
                // The general handler below catches this exception, so any failed deletion becomes
                // a 500 and the ids appear only in the logs.
                throw new ApplicationException("Failed to delete "+String.join(", ",failedJobIdList));
            }
            response.setStatus(HttpServletResponse.SC_OK);
        } catch (LoginException e) {
            logger.warn("Exception during delete temp Nodes", e);
            response.setStatus(HttpServletResponse.SC_BAD_REQUEST);
        } catch (Exception e) {
            logger.error("Exception during delete temp Nodes", e);
            response.setStatus(HttpServletResponse.SC_INTERNAL_SERVER_ERROR);
        }
    }

    public List<String> cleanResource(ResourceResolver resourceResolver, String path, Session session) {
        List<String> failedJobIds = new ArrayList<>();
        // A missing location gives an empty list rather than an error.
        Resource fmDitaVar = resourceResolver.getResource(path);
        if (fmDitaVar != null) {
            logger.debug("resource name: {}", fmDitaVar.getName());

            Iterable<Resource> childrenIterable = fmDitaVar.getChildren();
            for (Resource childTempResource : childrenIterable) {
                logger.debug("resource name: {}", childTempResource.getName());
                ValueMap properties = childTempResource.getValueMap();
                // Only children carrying a workflow-states property are deleted; other children,
                // including a temp child without that property, are left in place.
                if (properties.containsKey("workflow-states")) {
                    // A false result from cleanUp counts as a failure, and the child's name is
                    // recorded as the job id.
                    if (!cleanUp(session, childTempResource.getName(), path)) {
                        logger.debug("delete failed for job id {}", childTempResource.getName());
                        failedJobIds.add(childTempResource.getName());
                    }
                }
            }
        }
        return failedJobIds;
    }
    public static boolean cleanUp(Session session, String jobIdString,String location) {
        // The node path is the location plus the child name, so location /var/dxml/temp and id
        // job1 give /var/dxml/temp/job1; the result of NodeUtils.deleteNode is returned unchanged.
        String tempPath = location + '/' + jobIdString;
        return NodeUtils.deleteNode(session, tempPath, true);
    }
    protected void bindResolverFactory(final ResourceResolverFactory resolverFactory) {
        this.resolverFactory = resolverFactory;
    }

    protected void unbindResolverFactory(final ResourceResolverFactory resolverFactory) {
        // Clearing only the matching instance keeps a newly bound factory in place.
        if (this.resolverFactory == resolverFactory) {
            this.resolverFactory = null;
        }
    }
}
