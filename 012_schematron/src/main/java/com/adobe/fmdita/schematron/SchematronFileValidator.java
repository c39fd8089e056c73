/*
 * Handles POST requests that ask whether a stored Schematron schema is itself well formed. The
 * servlet reads the repository path from the "file" parameter and gets a JCR session from the
 * request's resource resolver. It passes both to the injected SchematronService and answers with a
 * one-key JSON object. An empty path or any exception is answered with status 400 and a
 * technical-error body instead.
 */
package com.adobe.fmdita.schematron;

import com.adobe.dxml.common.dto.error.DxmlApiError;
import com.adobe.dxml.common.dto.error.DxmlErrorCodes;
import com.adobe.fmdita.common.ResponseUtils;
import com.adobe.fmdita.ditamaputils.PublishUtils;

import java.io.IOException;
import java.util.HashMap;
import java.util.Map;

import javax.jcr.Session;

import org.apache.commons.lang3.StringUtils;
import org.apache.felix.scr.annotations.Reference;
import org.apache.felix.scr.annotations.sling.SlingServlet;
import org.apache.sling.api.SlingHttpServletRequest;
import org.apache.sling.api.SlingHttpServletResponse;
import org.apache.sling.api.SlingServletException;
import org.apache.sling.api.resource.ResourceResolver;
import org.apache.sling.api.servlets.HttpConstants;
import org.apache.sling.api.servlets.SlingAllMethodsServlet;
import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

@SlingServlet(paths = "/bin/dxml/schematron/validate", methods = HttpConstants.METHOD_POST, metatype = false)
public class SchematronFileValidator extends SlingAllMethodsServlet {

  protected final Logger log = LoggerFactory.getLogger(getClass());

  @Reference
  protected SchematronService schematronService;

  public void doPost(final SlingHttpServletRequest request, final SlingHttpServletResponse response)
      throws SlingServletException, IOException {

    try {
      response.setContentType("application/json;charset=utf-8");

      String filePath = request.getParameter("file");
      ResourceResolver resourceResolver = request.getResourceResolver();
      Session session = resourceResolver.adaptTo(Session.class);
      // A missing or empty "file" parameter is rejected here, before the service or the repository
      // is touched.
      if (StringUtils.isEmpty(filePath)) {
        DxmlApiError error = new DxmlApiError(DxmlErrorCodes.TECHNICAL_ERROR, "Empty file path!");
        log.info("Error: while getting user data , empty path!");
        ResponseUtils.updateStatusOfResponse(response, 400, error.toString(), "application/json;charset=utf-8");
        return;
      }
      // A path with no node gives false rather than an error, because getSchematronResource
      // returns null on PathNotFoundException; other repository failures go to the catch below.
      boolean isValidSchema = schematronService.isSchematronFileValid(session, filePath);
      Map<String, Boolean> responseValue = new HashMap<>();
      // For a readable, correct schema, the body sent is {"valid":true}.
      responseValue.put("valid", isValidSchema);
      ResponseUtils.sendSuccessResponse(response, PublishUtils.gson.toJson(responseValue));

    } catch (Exception e) {
      // Any failure lands here, including a null session or an unbound service, and the
      // exception's message, which may be null, becomes the error text.
      DxmlApiError error = new DxmlApiError(DxmlErrorCodes.TECHNICAL_ERROR, e.getMessage());
      log.warn("Error: {}", error, e);
      ResponseUtils.updateStatusOfResponse(response, 400, error.toString(), "application/json;charset=utf-8");

    }

  }

  protected void bindSchematronService(SchematronService schematronService) {
    this.schematronService = schematronService;
  }

  /**
   * The field is cleared only when the departing service is the bound one, so an unbind that
   * arrives after a replacement was bound leaves the new service in place.
   */
  protected void unbindSchematronService(SchematronService service) {
    if (this.schematronService == service) {
      this.schematronService = null;
    }
  }
}
