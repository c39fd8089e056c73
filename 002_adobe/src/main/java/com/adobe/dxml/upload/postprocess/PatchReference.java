/*
 * Accepts a POST that lists repository file paths, hands reference patching for them to a
 * background executor and answers at once. doPost reads the repeated file parameter and the
 * calling user's ID from the request session. It then submits a PatchingTask built from the paths,
 * the resolver factory and that ID, and the task opens its own resolver when it runs. The bind and
 * unbind methods keep the two injected services current.
 */
package com.adobe.dxml.upload.postprocess;

import java.io.IOException;
import java.util.concurrent.ExecutorService;

import javax.jcr.Session;

import org.apache.felix.scr.annotations.Reference;
import org.apache.felix.scr.annotations.sling.SlingServlet;
import org.apache.sling.api.SlingHttpServletRequest;
import org.apache.sling.api.SlingHttpServletResponse;
import org.apache.sling.api.resource.ResourceResolver;
import org.apache.sling.api.resource.ResourceResolverFactory;
import org.apache.sling.api.servlets.SlingAllMethodsServlet;
import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

@SlingServlet(paths = {"/bin/dxml/rereference"})
public class PatchReference extends SlingAllMethodsServlet {
    private static final Logger log = LoggerFactory.getLogger(PatchReference.class);

    @Reference
    ExecutorService executorService;

    @Reference
    protected ResourceResolverFactory resolverFactory;

    @Override
    protected void doPost(SlingHttpServletRequest request, SlingHttpServletResponse response) throws IOException {
        String[] files = request.getParameterValues("file");
        ResourceResolver resolver = request.getResourceResolver();
        Session session = resolver.adaptTo(Session.class);
        // A missing file parameter (null) or an empty array gets 400, and no task is submitted.
        if (files != null && files.length > 0) {
            log.debug("Starting a new thread and patching references");
            // Only the user ID is passed into the task, not the request session. The 200 below is
            // sent as soon as the task is queued, before any patching runs, so patching failures
            // appear only in the log.
            executorService.submit(new PatchingTask(files, resolverFactory, session.getUserID()));
            response.setStatus(SlingHttpServletResponse.SC_OK);
        } else {
            response.setStatus(SlingHttpServletResponse.SC_BAD_REQUEST);
        }

    }

   
    protected void bindExecutorService(ExecutorService executorService) {
        this.executorService = executorService;
    }

  
    // Clears the field only when the service being removed is the one held, so removing an older
    // instance does not drop a newer binding.
    protected void unbindExecutorService(ExecutorService service) {
        if (this.executorService == service) {
            this.executorService = null;
        }
    }

  
    protected void bindResolverFactory(ResourceResolverFactory resolverFactory) {
        this.resolverFactory = resolverFactory;
    }

  
    // Same rule as unbindExecutorService, applied to the resolver factory.
    protected void unbindResolverFactory(ResourceResolverFactory factory) {
        if (this.resolverFactory == factory) {
            this.resolverFactory = null;
        }
    }
}
