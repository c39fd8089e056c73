/*
 * Ends the browser leg of a Salesforce authorization. The provider's redirect arrives here with a
 * code parameter, which is kept in the caller's HTTP session under auth_code so that
 * SalesforceAuthToken can later read it and trade it for an access token. A missing code gets a
 * 400 error. On success the reply is a small HTML page whose script closes the window that loaded
 * it.
 */
package com.adobe.fmdita.thirdparty.salesforce.servlets;

import com.adobe.dxml.common.dto.error.DxmlApiError;
import com.adobe.dxml.common.dto.error.DxmlErrorCodes;
import com.adobe.fmdita.common.ResponseUtils;

import java.io.PrintWriter;

import javax.servlet.http.HttpServletResponse;
import javax.servlet.http.HttpSession;

import org.apache.commons.lang.StringUtils;
import org.apache.felix.scr.annotations.sling.SlingServlet;
import org.apache.sling.api.SlingHttpServletRequest;
import org.apache.sling.api.SlingHttpServletResponse;
import org.apache.sling.api.SlingServletException;
import org.apache.sling.api.servlets.SlingSafeMethodsServlet;
import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

@SlingServlet(
        paths = "/bin/dxml/thirdparty/callback/salesforce",
        methods = "GET",
        metatype = false)
public class SalesforceAuthCallback extends SlingSafeMethodsServlet {

    protected final Logger log = LoggerFactory.getLogger(this.getClass());

    @Override
    public void doGet(SlingHttpServletRequest request, SlingHttpServletResponse response)
            throws SlingServletException {
        try {
            String code = request.getParameter("code");
            // StringUtils.isEmpty treats both an absent parameter (null) and an empty value as
            // missing, so neither reaches the session.
            if (StringUtils.isEmpty(code)) {
                log.warn("Error while receiving authorization code ");
                DxmlApiError error = new DxmlApiError(
                        DxmlErrorCodes.INVALID_REQUEST_PARAMS,
                        "Authorization code not received!");
                ResponseUtils.sendErrorResponse(response, error.toString(), HttpServletResponse.SC_BAD_REQUEST);
                return;
            }
            // Passing true creates a session when none exists; the token servlet reads the same
            // attribute name, so both must agree on auth_code.
            HttpSession sess = request.getSession(true);
            sess.setAttribute("auth_code", code);
            String reply = "<script type='text/javascript'>window.close();</script>";
            response.setContentType("text/html");
            response.setStatus(HttpServletResponse.SC_OK);
            PrintWriter out = response.getWriter();
            out.println(reply);
        } catch (Exception e) {
            // Any failure, including one while writing the HTML reply, becomes a 400 with a
            // TECHNICAL_ERROR JSON body carrying the exception message.
            DxmlApiError error = new DxmlApiError(DxmlErrorCodes.TECHNICAL_ERROR, e.getMessage());
            log.warn("Error: {}", error, e);
            ResponseUtils.updateStatusOfResponse(response, HttpServletResponse.SC_BAD_REQUEST, error.toString(),
                    "application/json;charset=utf-8");
        }
    }
}
