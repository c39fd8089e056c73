/*
 * Serves profile reads and writes at a fixed Sling path. On activation it opens a service-user
 * state, reads the sling.home bundle property and hands both, with the repository, to
 * ProfileService.init. Each request opens its own state in a try-with-resources, so the state is
 * closed when the handler ends. A GET with operation getallprofiles returns the profiles as JSON,
 * and a POST with operation updateprofile passes mode and data to ProfileService.updateProfile.
 * Any exception in either handler is logged and turned into a 432 response that carries a
 * technical-error body.
 */
package com.adobe.fmdita.profiles;

import com.adobe.dxml.common.dto.error.DxmlApiError;
import com.adobe.dxml.common.dto.error.DxmlErrorCodes;
import com.adobe.fmdita.common.ClosableState;
import com.adobe.fmdita.common.ResponseUtils;

import java.io.IOException;

import javax.jcr.Session;
import javax.servlet.http.HttpServletResponse;

import org.apache.felix.scr.annotations.Activate;
import org.apache.felix.scr.annotations.Reference;
import org.apache.felix.scr.annotations.sling.SlingServlet;
import org.apache.sling.api.SlingHttpServletRequest;
import org.apache.sling.api.SlingHttpServletResponse;
import org.apache.sling.api.servlets.SlingAllMethodsServlet;
import org.apache.sling.jcr.api.SlingRepository;
import org.osgi.service.component.ComponentContext;
import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

@SlingServlet(paths = "/bin/fmdita/profiles", methods = "GET,POST")
public class ProfileServlet extends SlingAllMethodsServlet {
    private static final Logger log = LoggerFactory.getLogger(ProfileServlet.class);

    @Reference
    private SlingRepository repository;

    @Activate
    public void activate(ComponentContext ctx) {
        // Failures here, including a failing init, are only logged and not rethrown, so activation
        // completes even when ProfileService was not initialised.
        try (ClosableState state = new ClosableState("fmdita-serviceuser", repository, null))
        {
            Session session = state.getSession();
            String slingHome = ctx.getBundleContext().getProperty("sling.home");
            // The session comes from a state that is closed at the end of this block, right after
            // init returns.
            ProfileService.init(slingHome, session, repository);
        }
        catch (Exception e) {
            log.error("Error: unable to activate profile servlet ", e);
        }
    }

    protected void doGet(SlingHttpServletRequest req, SlingHttpServletResponse response) throws IOException {
        try (ClosableState state = new ClosableState("fmdita-serviceuser", repository, null))
        {
            String operation = req.getParameter("operation");
            Session session = state.getSession();
            String responseString = null;

            // Any other operation value, including a missing one, falls through with no body
            // written and the default status left unchanged.
            if ("getallprofiles".equals(operation)) {
                responseString = ProfileService.getProfilesAsString(session);
                response.setStatus(HttpServletResponse.SC_OK);
                response.setContentType("application/json;charset=utf-8");
                response.getWriter().write(responseString);
            }
        }
        catch (Exception e) {
            DxmlApiError apiError = new DxmlApiError(DxmlErrorCodes.TECHNICAL_ERROR, "Error in getting profile");
            log.error("Error: Unable to execute perform get operation in get for profile servlet {}", apiError, e);
            // The body is the DxmlApiError text rather than the exception message, and the status
            // is 432 rather than a standard 5xx code.
            ResponseUtils.updateStatusOfResponse(response,
                    432,
                    apiError.toString(),
                    "application/json;charset=utf-8");
        }
    }

    protected void doPost(SlingHttpServletRequest req, SlingHttpServletResponse response) throws IOException {
        try (ClosableState state = new ClosableState("fmdita-serviceuser", repository, null))
        {
            String operation = req.getParameter("operation");

            // Only updateprofile is handled here; any other operation returns an empty response,
            // as in doGet.
            if ("updateprofile".equals(operation)) {
                String responseString = null;
                String mode = req.getParameter("mode");
                String data = req.getParameter("data");
                // The update uses the session adapted from the caller's resource resolver, not the
                // service-user state, so the write goes through the requesting user's session.
                Session userSession = req.getResourceResolver().adaptTo(Session.class);
                responseString = ProfileService.updateProfile(mode, data, userSession);
                response.setStatus(HttpServletResponse.SC_OK);
                response.setContentType("application/json;charset=utf-8");
                response.getWriter().write(responseString);
            }
        }
        catch (Exception e) {
            DxmlApiError apiError = new DxmlApiError(DxmlErrorCodes.TECHNICAL_ERROR, "Error in updating profile");
            log.error("Error: Unable to execute perform post operation in profile servlet {}", apiError, e);
            ResponseUtils.updateStatusOfResponse(response,
                    432,
                    apiError.toString(),
                    "application/json;charset=utf-8");
        }
    }

}
