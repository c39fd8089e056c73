/*
 * Exposes a single POST endpoint that checks a ServiceNow login for the submitted profile details
 * by delegating to ServicenowAuthService with the caller's JCR session. A true result becomes an
 * empty success response; false becomes an invalid-details error with HTTP 401. Repository, IO,
 * JSON and crypto exceptions from the service are not caught here and propagate to the base
 * servlet.
 */
package com.adobe.fmdita.thirdparty.publishprofiles.servlets;

import com.adobe.dxml.common.dto.error.DxmlApiError;
import com.adobe.dxml.common.dto.error.DxmlErrorCodes;
import com.adobe.granite.crypto.CryptoException;
import com.adobe.guides.api.GuidesServletBase;
import com.adobe.guides.api.annotations.Post;
import com.adobe.guides.api.dto.GuidesResponse;
import com.adobe.guides.dto.PublishProfileDto;
import com.adobe.guides.service.ServicenowAuthService;

import java.io.IOException;

import javax.jcr.RepositoryException;
import javax.jcr.Session;
import javax.servlet.Servlet;
import javax.servlet.http.HttpServletResponse;

import org.apache.sling.api.resource.ResourceResolver;
import org.json.JSONException;
import org.osgi.service.component.annotations.Component;
import org.osgi.service.component.annotations.Reference;
import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

@Component(
        service = Servlet.class,
        property = {
                "service.description = Guides ServiceNow Auth Servlet",
                "sling.servlet.paths=/bin/guides/v1/thirdparty/servicenow/login",
                "sling.servlet.paths.strict=true",
                "sling.servlet.methods=POST"
        }
)
public class ServicenowAuthServlet extends GuidesServletBase {

    protected final Logger log = LoggerFactory.getLogger(this.getClass());

    @Reference
    private ServicenowAuthService servicenowAuthService;

    @Post
    public GuidesResponse loginToServiceNow(PublishProfileDto publishProfileDto, ResourceResolver resourceResolver) throws RepositoryException, IOException, JSONException, CryptoException {
        Session session = resourceResolver.adaptTo(Session.class);
        // The session is adapted from the caller's resolver, so the service acts with that user's
        // repository access.
        Boolean  isLoginSuccessful =  servicenowAuthService.loginToServiceNow(session ,publishProfileDto);
        if(isLoginSuccessful){
            return GuidesResponse.success(null);
        }else{
            return GuidesResponse.error(new DxmlApiError(DxmlErrorCodes.INVALID_REQUEST_PARAMS, "InValid Details"),
                    HttpServletResponse.SC_UNAUTHORIZED);
        }
    }

}
