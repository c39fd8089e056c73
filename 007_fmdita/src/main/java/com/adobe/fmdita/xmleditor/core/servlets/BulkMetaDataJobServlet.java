/*
 * Serves a GET endpoint that looks up the result of a bulk metadata job by its jobID parameter and
 * writes it as JSON. A blank jobID is rejected with 400 before the service is called. Repository
 * and other failures from the lookup become 500 responses carrying a DxmlApiError, and are logged.
 */
package com.adobe.fmdita.xmleditor.core.servlets;

import com.adobe.dxml.common.dto.error.DxmlApiError;
import com.adobe.dxml.common.dto.error.DxmlErrorCodes;
import com.adobe.fmdita.xmleditor.dto.BulkMetaDataJobResultDTO;
import com.adobe.fmdita.xmleditor.services.BulkMetaDataService;
import com.google.gson.Gson;

import java.io.IOException;

import javax.annotation.Nonnull;
import javax.jcr.RepositoryException;
import javax.servlet.ServletException;

import org.apache.commons.lang.StringUtils;
import org.apache.felix.scr.annotations.Reference;
import org.apache.felix.scr.annotations.sling.SlingServlet;
import org.apache.sling.api.SlingHttpServletRequest;
import org.apache.sling.api.SlingHttpServletResponse;
import org.apache.sling.api.servlets.SlingSafeMethodsServlet;
import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

@SlingServlet(paths = "/bin/guides/bulk-metadata/job", methods = { "GET"}, metatype = false)
public class BulkMetaDataJobServlet extends SlingSafeMethodsServlet {
  private static final Logger LOG = LoggerFactory.getLogger(BulkMetaDataJobServlet.class);
  // Shared by all requests to this servlet; transient keeps it out of serialization.
  private transient final Gson gson = new Gson();

  @Reference
  private BulkMetaDataService bulkMetaDataService;

  @Override
  protected void doGet(@Nonnull SlingHttpServletRequest request, @Nonnull SlingHttpServletResponse response)
      throws ServletException, IOException {
    // Validation sits outside the try, so only the service lookup and its output are covered by
    // the handlers below.
    final String jobID = request.getParameter("jobID");
    response.setContentType("application/json;charset=utf-8");
    // If jobID parameter is empty, respond with a bad request error
    if(StringUtils.isBlank(jobID)){
      DxmlApiError apiError = new DxmlApiError(DxmlErrorCodes.INVALID_REQUEST_PARAMS,"JobID cannot be empty");
      // println writes the error's text form followed by a line break.
      response.getWriter().println(apiError);
      response.setStatus(400);
      return;
    }
    try {
      // Whatever DTO the service returns is serialized as is, a null one included, which Gson
      // writes as null.
      BulkMetaDataJobResultDTO dto = bulkMetaDataService.getJobResult(jobID);
      response.getWriter().write(gson.toJson(dto));
    } catch (RepositoryException e) {
      DxmlApiError apiError = new DxmlApiError(DxmlErrorCodes.TECHNICAL_ERROR, "Could not retrieve result due to repository error");
      response.getWriter().println(apiError);
      response.setStatus(500);
      LOG.error("RepositoryException while fetching bulk metadata job ressult",e);
    } catch (Exception e) {
      DxmlApiError apiError = new DxmlApiError(DxmlErrorCodes.TECHNICAL_ERROR, "Could not retrieve result due to some error");
      response.getWriter().println(apiError);
      response.setStatus(500);
      LOG.error("RunTime Exception while fetching bulk metadata job result",e);
    }

  }






  // Called by the component runtime to inject the service; unbind below clears it only when that
  // same instance leaves.
  protected void bindBulkMetaDataService(BulkMetaDataService bulkMetaDataService) {
    this.bulkMetaDataService = bulkMetaDataService;
  }


  protected void unbindBulkMetaDataService(BulkMetaDataService service) {
    if(bulkMetaDataService == service) {
      bulkMetaDataService = null;
    }
  }

}
