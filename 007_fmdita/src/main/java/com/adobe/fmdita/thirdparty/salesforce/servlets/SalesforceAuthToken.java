/*
 * Trades the authorization code that SalesforceAuthCallback stored in the session for a Salesforce
 * access token. doGet gathers the address, client id, secret and redirect URI from the query and
 * pulls the code from the session. It checks them through SfAuthTokenData and hands them to
 * SfAuthTokenServices, which returns the provider's raw JSON reply. Only the access_token field of
 * that reply is passed back to the caller; an empty reply, an error field or any other shape
 * becomes a 400 with its own message. The service reference is set and cleared by the bind and
 * unbind methods.
 */
package com.adobe.fmdita.thirdparty.salesforce.servlets;

import com.adobe.dxml.common.dto.error.DxmlApiError;
import com.adobe.dxml.common.dto.error.DxmlErrorCodes;
import com.adobe.fmdita.common.ResponseUtils;
import com.adobe.fmdita.thirdparty.salesforce.dto.SfAuthTokenData;
import com.adobe.fmdita.thirdparty.salesforce.services.SfAuthTokenServices;
import com.google.gson.Gson;
import com.google.gson.GsonBuilder;

import java.util.HashMap;
import java.util.Map;

import javax.servlet.http.HttpServletResponse;

import org.apache.felix.scr.annotations.Reference;
import org.apache.felix.scr.annotations.sling.SlingServlet;
import org.apache.sling.api.SlingHttpServletRequest;
import org.apache.sling.api.SlingHttpServletResponse;
import org.apache.sling.api.SlingServletException;
import org.apache.sling.api.servlets.SlingSafeMethodsServlet;
import org.json.JSONObject;
import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

@SlingServlet(
        paths = "/bin/dxml/thirdparty/salesforce/token",
        methods = "GET",
        metatype = false)
public class SalesforceAuthToken extends SlingSafeMethodsServlet {
    /**
     * JSON key read from the provider reply and also used as the single key of the reply sent
     * back.
     */
    public final static String ACCESS_TOKEN = "access_token";
    protected final Logger log = LoggerFactory.getLogger(this.getClass());

    @Reference
    SfAuthTokenServices sfAuthTokenServices;

    @Override
    public void doGet(SlingHttpServletRequest request, SlingHttpServletResponse response)
            throws SlingServletException {
        try {
            String address = request.getParameter("address");
            String clientId = request.getParameter("clientId");
            String redirectUri = request.getParameter("redirectUri");
            String clientSecret = request.getParameter("clientSecret");
            // getSession(false) does not create a session, so the code is only found when the
            // callback ran earlier in the same session.
            String code = (String) request.getSession(false).getAttribute("auth_code");

            // The code is removed before anything else, so it is read at most once: a repeated
            // request finds no code, even if this one fails later.
            request.getSession().removeAttribute("auth_code");
            SfAuthTokenData servletData = new SfAuthTokenData(address, clientId, clientSecret,
                    code, redirectUri);
            if (servletData.paramsInvalid()) {
                log.warn("Error while getting credentials");
                DxmlApiError error = new DxmlApiError(
                        DxmlErrorCodes.INVALID_REQUEST_PARAMS,
                        "Empty Credentials");
                ResponseUtils.sendErrorResponse(response, error.toString(), HttpServletResponse.SC_BAD_REQUEST);
                return;
            }
            servletData.removeEndingSlash();
            String result = sfAuthTokenServices.fetchSalesforceResources(servletData);
            // the result carries the access token, so only its arrival is logged
            log.debug("Result for sf received");
            // An empty reply from the service is reported as a wrong or Lightning address, not as
            // a credentials error.
            if (result.isEmpty()) {
                log.warn("Error while getting access token");
                DxmlApiError error = new DxmlApiError(
                        DxmlErrorCodes.INVALID_REQUEST_PARAMS,
                        "Incorrect or Lightning URL Used");
                ResponseUtils.sendErrorResponse(response, error.toString(), HttpServletResponse.SC_BAD_REQUEST);
                return;
            }
            JSONObject json = new JSONObject(result);
            if (json.has(ACCESS_TOKEN)) {
                String access_token = json.getString(ACCESS_TOKEN);
                Map<String, String> responseData = new HashMap<>();
                responseData.put(ACCESS_TOKEN, access_token);
                Gson gson = new GsonBuilder().disableHtmlEscaping().create();
                String reply = gson.toJson(responseData);
                ResponseUtils.sendSuccessResponse(response, reply);
                return;
            } else if (json.has("error")) {
                log.warn("Error while getting credentials");
                DxmlApiError error = new DxmlApiError(
                        DxmlErrorCodes.INVALID_REQUEST_PARAMS,
                        "Credentials received are not correct");
                ResponseUtils.sendErrorResponse(response, error.toString(), HttpServletResponse.SC_BAD_REQUEST);
                return;
            } else {
                log.warn("Error occurred");
                DxmlApiError error = new DxmlApiError(
                        DxmlErrorCodes.INVALID_REQUEST_PARAMS,
                        "Some error occurred");
                ResponseUtils.sendErrorResponse(response, error.toString(), HttpServletResponse.SC_BAD_REQUEST);
                return;
            }
        } catch (Exception e) {
            // Any exception, including a failure to parse the reply as JSON, ends as a 400
            // carrying the exception message.
            DxmlApiError error = new DxmlApiError(
                    DxmlErrorCodes.TECHNICAL_ERROR,
                    e.getMessage());
            log.warn("Error: {}", error, e);
            ResponseUtils.updateStatusOfResponse(response, HttpServletResponse.SC_BAD_REQUEST, error.toString(),
                    "application/json;charset=utf-8");
            return;
        }
    }

    protected void bindSfAuthTokenServices(SfAuthTokenServices sfAuthTokenServices) {
        this.sfAuthTokenServices = sfAuthTokenServices;
    }

    protected void unbindSfAuthTokenServices(SfAuthTokenServices services) {
        // Clearing only when the departing instance is the one held keeps a newer binding from
        // being wiped by an older unbind.
        if (this.sfAuthTokenServices == services) {
            this.sfAuthTokenServices = null;
        }
    }
}
