/*
 * Exposes folder-profile operations over HTTP. It reads an "operation" request parameter and
 * dispatches to the matching FolderProfilesAPI method: GET serves the read operations, and POST
 * serves create, update, delete and attribute-profile changes. Each dispatched call opens its own
 * resolver for the "fmdita-serviceuser" service user and passes it to the API together with the
 * request and response, so the API writes the response itself. The resolver is closed when the
 * call returns. Any exception that escapes a handler becomes a 400 response with a JSON error
 * body. On activation, the API's trie is initialized once from a session of the same service user.
 */
package com.adobe.fmdita.rest.folderprofiles;

import com.adobe.dxml.common.dto.error.DxmlApiError;
import com.adobe.dxml.common.dto.error.DxmlErrorCodes;
import com.adobe.fmdita.common.ClosableResolver;
import com.adobe.fmdita.common.ResponseUtils;

import java.io.IOException;

import javax.servlet.http.HttpServletResponse;

import org.apache.felix.scr.annotations.Activate;
import org.apache.felix.scr.annotations.Reference;
import org.apache.felix.scr.annotations.sling.SlingServlet;
import org.apache.sling.api.SlingHttpServletRequest;
import org.apache.sling.api.SlingHttpServletResponse;
import org.apache.sling.api.resource.LoginException;
import org.apache.sling.api.resource.ResourceResolver;
import org.apache.sling.api.resource.ResourceResolverFactory;
import org.apache.sling.api.servlets.SlingAllMethodsServlet;
import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

/**
 * Registered at a fixed path rather than by resource type, so clients call it directly and pass
 * the operation as a request parameter.
 */
@SlingServlet(paths = "/bin/fmdita/folderprofiles", methods = { "GET", "POST"}, metatype = false)
public class FolderProfileServlet extends SlingAllMethodsServlet {

    protected static final Logger LOG = LoggerFactory.getLogger(FolderProfileServlet.class);

    // Supplies the service-user resolvers opened for each request; it is set and cleared through
    // bindResolverFactory and unbindResolverFactory.
    @Reference
    private ResourceResolverFactory resolverFactory;

    // Every matched operation delegates to this instance, so if it is null the resulting
    // NullPointerException is reported by the outer catch as a 400 error.
    @Reference
    FolderProfilesAPI folderProfilesAPI;


    @Override
    protected void doGet(SlingHttpServletRequest request, SlingHttpServletResponse response) throws IOException {

        try {
            String operation = request.getParameter("operation");

            // A missing operation ends the request without writing a status or body. So does any
            // unrecognised value, which falls through every branch below.
            if (operation == null) return;
            operation = operation.toUpperCase();
            // Matching ignores case, so "getFolderProfiles" and "GETFOLDERPROFILES" both select
            // this branch.
            if ("GETFOLDERPROFILES".equalsIgnoreCase(operation)) {
                try (ClosableResolver loggedInResolver = new ClosableResolver(resolverFactory, "fmdita-serviceuser")) {
                    ResourceResolver fmditaResolver = loggedInResolver.getResolver();
                    folderProfilesAPI.getFolderProfiles(request, response, fmditaResolver);
                } catch (LoginException loginException) {
                    // On GET, a failed service-user login is only logged at debug level and
                    // swallowed, so the client receives no error body; POST rethrows instead.
                    LOG.debug(loginException.getMessage(), loginException);
                }
            } else if ("GETFOLDERPROFILEBYID".equalsIgnoreCase(operation)) {
                // The id is passed exactly as read and is null when the parameter is absent.
                String id = request.getParameter("id");
                try (ClosableResolver loggedInResolver = new ClosableResolver(resolverFactory, "fmdita-serviceuser")) {
                    ResourceResolver fmditaResolver = loggedInResolver.getResolver();
                    folderProfilesAPI.getFolderProfilebyId(id, request, response, fmditaResolver);
                } catch (LoginException loginException) {
                    LOG.debug(loginException.getMessage(), loginException);
                }
            } else if ("GETDITAMAPCOUNT".equalsIgnoreCase(operation)) {
                String id = request.getParameter("id");
                try (ClosableResolver loggedInResolver = new ClosableResolver(resolverFactory, "fmdita-serviceuser")) {
                    ResourceResolver fmditaResolver = loggedInResolver.getResolver();
                    folderProfilesAPI.getDitamapCount(id, request, response, fmditaResolver);
                } catch (LoginException loginException) {
                    LOG.debug(loginException.getMessage(), loginException);
                }
            }
        } catch (Exception e) {
            // Any other failure, including a NullPointerException, becomes a 400 response with a
            // TECHNICAL_ERROR code and the exception message as JSON.
            DxmlApiError error = new DxmlApiError(DxmlErrorCodes.TECHNICAL_ERROR, e.getMessage());
            LOG.warn("Error: processing request to folder profile api {}", error, e);
            ResponseUtils.updateStatusOfResponse(response, HttpServletResponse.SC_BAD_REQUEST, error.toString(), "application/json;charset=utf-8");
        }
    }


    @Override
    protected void doPost(SlingHttpServletRequest request, SlingHttpServletResponse response) throws IOException {

        try {

            String operation = request.getParameter("operation");

            if (operation == null) return;

            operation = operation.toUpperCase();

            if ("CREATEFOLDERPROFILE".equalsIgnoreCase(operation)) {
                try (ClosableResolver loggedInResolver = new ClosableResolver(resolverFactory, "fmdita-serviceuser")) {
                    ResourceResolver fmditaResolver = loggedInResolver.getResolver();
                    folderProfilesAPI.createFolderProfile(request, response, fmditaResolver);
                } catch (LoginException loginException) {
                    LOG.debug(loginException.getMessage(), loginException);
                    // Rethrowing lets the outer catch turn a failed login into a 400 JSON error
                    // instead of an empty response.
                    throw loginException;
                }
            } else if ("UPDATEFOLDERPROFILE".equalsIgnoreCase(operation)) {
                try (ClosableResolver loggedInResolver = new ClosableResolver(resolverFactory, "fmdita-serviceuser")) {
                    ResourceResolver fmditaResolver = loggedInResolver.getResolver();
                    folderProfilesAPI.updateFolderProfile(request, response, fmditaResolver);
                } catch (LoginException loginException) {
                    LOG.debug(loginException.getMessage(), loginException);
                    throw loginException;
                }
            } else if ("DELETEFOLDERPROFILE".equalsIgnoreCase(operation)) {
                try (ClosableResolver loggedInResolver = new ClosableResolver(resolverFactory, "fmdita-serviceuser")) {
                    ResourceResolver fmditaResolver = loggedInResolver.getResolver();
                    folderProfilesAPI.deleteFolderProfile(request, response, fmditaResolver);
                } catch (LoginException loginException) {
                    LOG.debug(loginException.getMessage(), loginException);
                    throw loginException;
                }
            } else if ("ADDATTRIBUTEPROFILES".equalsIgnoreCase(operation)) {
                try (ClosableResolver loggedInResolver = new ClosableResolver(resolverFactory, "fmdita-serviceuser")) {
                    ResourceResolver fmditaResolver = loggedInResolver.getResolver();
                    folderProfilesAPI.addAttributeProfiles(request, response, fmditaResolver);
                } catch (LoginException loginException) {
                    LOG.debug(loginException.getMessage(), loginException);
                    throw loginException;
                }
            }
        } catch (Exception e) {
            DxmlApiError error = new DxmlApiError(DxmlErrorCodes.TECHNICAL_ERROR, e.getMessage());
            LOG.warn("Error: processing request to folder profile api {}", error, e);
            ResponseUtils.updateStatusOfResponse(response, HttpServletResponse.SC_BAD_REQUEST, error.toString(), "application/json;charset=utf-8");
        }
    }

    /** The API's trie of profile paths is built once from the stored profiles (no resolver: nothing is created at start). */
    @Activate
    protected void activate() throws LoginException {
        // The try-with-resources closes this resolver once initializeTrie returns, so the session
        // passed in is usable only during that call. A LoginException propagates and fails
        // activation.
        try (ClosableResolver loggedInResolver = new ClosableResolver(resolverFactory, "fmdita-serviceuser")) {
            folderProfilesAPI.initializeTrie(loggedInResolver.getResolver().adaptTo(javax.jcr.Session.class), null);
        }
    }

    protected void bindResolverFactory(ResourceResolverFactory resolverFactory) {
        this.resolverFactory = resolverFactory;
    }

    protected void unbindResolverFactory(ResourceResolverFactory resolverFactory) {
        // Clears the field only if the instance being unbound is the one held, so a replacement
        // bound before the old one is unbound is kept.
        if (this.resolverFactory == resolverFactory) {
            this.resolverFactory = null;
        }
    }

    protected void bindFolderProfilesAPI(FolderProfilesAPI folderProfilesAPI) {
        this.folderProfilesAPI = folderProfilesAPI;
    }

    protected void unbindFolderProfilesAPI(FolderProfilesAPI folderProfilesAPI) {
        // Uses the same identity check as unbindResolverFactory, for the same reason.
        if (this.folderProfilesAPI == folderProfilesAPI) {
            this.folderProfilesAPI = null;
        }
    }

}
