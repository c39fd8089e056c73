/*
 * Serves create, list, update and delete of publish profiles at one strict Sling path, dispatching
 * by HTTP verb through the base servlet's annotations. Each handler adapts the request's resource
 * resolver to a JCR session and passes it with the request data to PublishProfileService, which
 * does the storage work. Validation lives on PublishProfileDto, and every error this servlet
 * builds itself is returned with HTTP status 401.
 */
package com.adobe.fmdita.thirdparty.publishprofiles.servlets;

import com.adobe.dxml.common.dto.error.DxmlApiError;
import com.adobe.dxml.common.dto.error.DxmlErrorCodes;
import com.adobe.granite.crypto.CryptoException;
import com.adobe.guides.api.GuidesServletBase;
import com.adobe.guides.api.annotations.Delete;
import com.adobe.guides.api.annotations.Get;
import com.adobe.guides.api.annotations.Post;
import com.adobe.guides.api.annotations.Put;
import com.adobe.guides.api.dto.GuidesResponse;
import com.adobe.guides.dto.PublishProfileDto;
import com.adobe.guides.service.PublishProfileService;
import com.adobe.guides.service.ServicenowAuthService;

import java.io.IOException;
import java.util.List;
import java.util.Map;

import javax.jcr.RepositoryException;
import javax.jcr.Session;
import javax.servlet.Servlet;
import javax.servlet.http.HttpServletResponse;

import org.apache.sling.api.resource.ResourceResolver;
import org.osgi.service.component.annotations.Component;
import org.osgi.service.component.annotations.Reference;
import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

@Component(
        service = Servlet.class,
        property = {
                "service.description = Guides Publish Profile Servlet",
                "sling.servlet.paths=/bin/guides/v1/thirdparty/profile",
                "sling.servlet.paths.strict=true",
                "sling.servlet.methods=POST",
                "sling.servlet.methods=GET",
                "sling.servlet.methods=PUT",
                "sling.servlet.methods=DELETE"
        }
)
public class PublishProfileServlet extends GuidesServletBase {

    protected final Logger log = LoggerFactory.getLogger(this.getClass());

    @Reference
    private ServicenowAuthService servicenowAuthService;

    @Reference
    private PublishProfileService publishProfileService;

    // Validates the profile before saving and returns the new profile's id on success. Repository
    // failures pass their own message to the caller, while encryption failures are replaced by a
    // fixed message so no crypto detail leaks.
    private GuidesResponse saveHandler(PublishProfileDto publishProfileDto, Session session) {
        if (publishProfileDto.areParamsInvalid()) {
            return GuidesResponse.error(new DxmlApiError(DxmlErrorCodes.INVALID_REQUEST_PARAMS, "Invalid Details"),
                    HttpServletResponse.SC_UNAUTHORIZED);
        } else {
            try {
                String publishProfileId = publishProfileService.savePublishProfile(session, publishProfileDto);
                return GuidesResponse.success(publishProfileId);
            } catch (RepositoryException e) {
                return GuidesResponse.error(new DxmlApiError(DxmlErrorCodes.TECHNICAL_ERROR, e.getMessage()), HttpServletResponse.SC_UNAUTHORIZED);
            } catch (CryptoException e) {
                return GuidesResponse.error(new DxmlApiError(DxmlErrorCodes.TECHNICAL_ERROR, "Failed to encrypt profile data"), HttpServletResponse.SC_UNAUTHORIZED);
            }
        }
    }

    // Uses the update-specific validity check, not the one used on create. Repository and IO
    // failures become error responses, but a CryptoException is not caught here and propagates to
    // the caller.
    private GuidesResponse handleUpdatePublishProfile(PublishProfileDto publishProfileDto, Session session) throws CryptoException {
        if (publishProfileDto.areParamsInvalidForUpdate()) {
            return GuidesResponse.error(new DxmlApiError(DxmlErrorCodes.INVALID_REQUEST_PARAMS, "Invalid Details"),
                    HttpServletResponse.SC_UNAUTHORIZED);
        } else {
            try {
                publishProfileService.updatePublishProfileDetails(session, publishProfileDto);
                return GuidesResponse.success(null);
            } catch (RepositoryException | IOException e) {
                return GuidesResponse.error(new DxmlApiError(DxmlErrorCodes.TECHNICAL_ERROR, e.getMessage()), HttpServletResponse.SC_UNAUTHORIZED);
            }
        }
    }

    @Post
    public GuidesResponse savePublishProfile(PublishProfileDto publishProfileDto, ResourceResolver resourceResolver) {
        // The session comes from the caller's resolver, so the save runs with that user's
        // repository rights.
        Session session = resourceResolver.adaptTo(Session.class);
        return saveHandler(publishProfileDto, session);
    }

    // With no query parameters it lists all profiles; with profileType it filters by that
    // parameter's first value only. Any other parameter set without profileType leaves the list
    // null, which is still returned as a success.
    @Get
    public GuidesResponse getPublishProfiles(Map<String, String[]> parameterMap, ResourceResolver resourceResolver) throws RepositoryException, IOException {
        Session session = resourceResolver.adaptTo(Session.class);
        List<PublishProfileDto> list = null;
        if (parameterMap.isEmpty()) {
            list = publishProfileService.getAllPublishProfiles(session);
        } else if (parameterMap.containsKey("profileType")) {
            list = publishProfileService.getAllPublishProfilesByType(session, parameterMap.get("profileType")[0]);
        }
        return GuidesResponse.success(list);
    }


    // Declares CryptoException because the update handler lets it escape.
    @Put
    public GuidesResponse updatePublishProfile(PublishProfileDto publishProfileDto, ResourceResolver resourceResolver) throws CryptoException {
        Session session = resourceResolver.adaptTo(Session.class);
        return handleUpdatePublishProfile(publishProfileDto, session);
    }

    // Deletes a profile only when both profileType and profileId are present; only the first value
    // of each parameter is read.
    @Delete
    public GuidesResponse deletePublishProfile(Map<String, String[]> parameterMap, ResourceResolver resourceResolver) throws RepositoryException, IOException {
        Session session = resourceResolver.adaptTo(Session.class);
        String profileType;
        String profileID;
        if (parameterMap.containsKey("profileType") && parameterMap.containsKey("profileId")) {
            profileType = parameterMap.get("profileType")[0];
            profileID = parameterMap.get("profileId")[0];
            // The type match is case-sensitive, so only "github" and "servicenow" reach the
            // service; "GitHub" or any other value gets the invalid-parameters error.
            switch (profileType) {
                case "github":
                case "servicenow":
                    publishProfileService.deletePublishProfile(session, profileID, profileType);
                    return GuidesResponse.success(null);
                default:
                    return GuidesResponse.error(new DxmlApiError(DxmlErrorCodes.INVALID_REQUEST_PARAMS, "Invalid Publish Profile type Or profile ID"),
                            HttpServletResponse.SC_UNAUTHORIZED);
            }
        } else {
            return GuidesResponse.error(new DxmlApiError(DxmlErrorCodes.INVALID_REQUEST_PARAMS, "Invalid Publish Profile type Or profile ID"),
                    HttpServletResponse.SC_UNAUTHORIZED);
        }
    }

}
