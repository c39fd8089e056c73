/*
 * Handles POST /bin/guides/v1/file/tag, which adds metadata tags to a file. The Guides servlet
 * base binds the request to FileMetadataTagRequestDto and supplies the resource resolver. saveTag
 * passes both to the injected tag service, which returns the tag IDs it could not accept. An empty
 * list means success with no payload; otherwise the IDs come back in a 400 error.
 */
package com.adobe.fmdita.xmleditor.core.servlets;

import com.adobe.dxml.common.dto.error.DxmlApiError;
import com.adobe.dxml.common.dto.error.DxmlDataApiError;
import com.adobe.dxml.common.dto.error.DxmlErrorCodes;
import com.adobe.fmdita.xmleditor.dto.FileMetadataTagRequestDto;
import com.adobe.fmdita.xmleditor.services.FileMetadataTagService;
import com.adobe.guides.api.GuidesServletBase;
import com.adobe.guides.api.annotations.Post;
import com.adobe.guides.api.dto.GuidesResponse;
import com.adobe.guides.core.exception.GuidesException;

import java.util.List;

import javax.jcr.RepositoryException;
import javax.servlet.Servlet;
import javax.servlet.http.HttpServletResponse;

import org.apache.sling.api.resource.ResourceResolver;
import org.osgi.service.component.annotations.Component;
import org.osgi.service.component.annotations.Reference;

@Component(service = Servlet.class,
        property = { "service.description = Guides servlet to add metadata tags",
                "sling.servlet.paths=/bin/guides/v1/file/tag",
                "sling.servlet.paths.strict=true",
                "sling.servlet.methods=POST" })
public class FileMetadataServlet extends GuidesServletBase {

    @Reference
    private FileMetadataTagService fileMetadataTagService;

    @Post
    public GuidesResponse saveTag(FileMetadataTagRequestDto requestDto, ResourceResolver resourceResolver) {
        try {
            List<String> failedTagIds = fileMetadataTagService.validateAndSaveTagsToFile(resourceResolver, requestDto);
            if (failedTagIds.isEmpty()) {
                return GuidesResponse.success(null);
            }
            // Rejected IDs travel as the data part of the error; for example ["x","y"] gives an
            // INVALID_TAG_ID error with status 400.
            return GuidesResponse.error(new DxmlDataApiError(DxmlErrorCodes.INVALID_TAG_ID, "Invalid tag IDs", failedTagIds), HttpServletResponse.SC_BAD_REQUEST);
        } catch (GuidesException e) {
            // A GuidesException becomes PATH_NOT_FOUND with its own message and status 400.
            return GuidesResponse.error(new DxmlApiError(DxmlErrorCodes.PATH_NOT_FOUND, e.getMessage()), HttpServletResponse.SC_BAD_REQUEST);
        } catch (RepositoryException e) {
            // A repository failure gets a fixed message and status 500 and is not logged here;
            // unchecked exceptions are not caught in this method.
            return GuidesResponse.error(new DxmlApiError(DxmlErrorCodes.TECHNICAL_ERROR, "Error occurred while saving metadata tags"), HttpServletResponse.SC_INTERNAL_SERVER_ERROR);
        }
    }
}
