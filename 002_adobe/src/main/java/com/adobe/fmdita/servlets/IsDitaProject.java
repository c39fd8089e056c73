/*
 * Answers whether a repository item was created from a template under /apps or /libs
 * fmdita/projects/templates, writing true or false as plain text. It reads the item parameter,
 * loads that path's jcr:content node and tests its cq:template property against a pattern. Any
 * failure along that path yields status 400 with a text body built from the error object.
 */
package com.adobe.fmdita.servlets;

import com.adobe.dxml.common.dto.error.DxmlApiErrorBool;
import com.adobe.dxml.common.dto.error.DxmlErrorCodes;

import com.adobe.fmdita.common.ResponseUtils;

import java.io.IOException;
import java.util.regex.Pattern;

import javax.jcr.Node;
import javax.jcr.Property;
import javax.jcr.Session;
import javax.servlet.http.HttpServletResponse;

import org.apache.felix.scr.annotations.Reference;
import org.apache.felix.scr.annotations.sling.SlingServlet;
import org.apache.sling.api.SlingHttpServletRequest;
import org.apache.sling.api.SlingHttpServletResponse;
import org.apache.sling.api.servlets.SlingAllMethodsServlet;
import org.apache.sling.jcr.api.SlingRepository;
import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

@SlingServlet(paths={"/bin/fmdita/isDitaProject"},methods = { "POST" }, metatype=false)
public class IsDitaProject extends SlingAllMethodsServlet {

    protected final Logger log = LoggerFactory.getLogger(getClass());

    @Reference
    protected SlingRepository repository;

    // The annotation declares POST, which is answered the same way as GET.
    @Override
    protected void doPost(SlingHttpServletRequest req, SlingHttpServletResponse resp) throws IOException {
        doGet(req, resp);
    }

    // Overrides doGet; methods other than GET and POST are not handled by this
    // class.
    @Override
    protected void doGet(SlingHttpServletRequest req, SlingHttpServletResponse resp) throws IOException {
        boolean isDitaProject = false;

        try {
            String path = req.getParameter("item");
            Session session = req.getResourceResolver().adaptTo(Session.class);
            // A missing item parameter makes this the string null/jcr:content, since concatenation
            // turns null into text.
            String jsonPath = path + "/" + "jcr:content";
            Node contentNode = session.getNode(jsonPath);
            Property templateProp = contentNode.getProperty("cq:template");
            String template = templateProp.getString();
            // Pattern.matches needs the whole string to match:
            // /apps/fmdita/projects/templates/book gives true, while
            // /conf/fmdita/projects/templates/book or /libs/fmdita/projects/templates without a
            // trailing slash gives false.
            isDitaProject = Pattern.matches("/(apps|libs)/fmdita/projects/templates/.*",template);
            session.save();
            resp.getWriter().print(isDitaProject);
        }
        catch(Exception e) {
            // The flag passed here is still false for any failure before the match is made, such
            // as a missing node or a missing cq:template property.
            DxmlApiErrorBool error = new DxmlApiErrorBool(DxmlErrorCodes.TECHNICAL_ERROR, isDitaProject);
            log.warn("Error: Unable to check whether is dita project {}", error, e);
            ResponseUtils.updateStatusOfResponse(resp, HttpServletResponse.SC_BAD_REQUEST, error.getResponseFlag() ? "true" : "false", "text/plain;charset=utf-8");
        }
    }

    /**
     * Set sling repository
     *
     * @param repository
     */
    protected void bindRepository(final SlingRepository repository){
        this.repository = repository;
    }

    /**
     * Unset repository
     *
     * @param repository
     */
    protected void unbindRepository(final SlingRepository repository) {
        if(this.repository == repository) {
            this.repository = null;
        }
    }
}
