/*
 * Exposes a broken-link report over GET and a broken-link update over POST, both delegating to an
 * injected BrokenLinkService and writing JSON. GET checks that the path parameter is non-blank and
 * names an existing node before asking the service for report entries. POST parses the request
 * body into an update input and returns the service's update result. Failures are written as the
 * text of a DxmlApiError with a 400, 404 or 500 status, and the bind and unbind methods let the
 * component runtime set and clear the service reference.
 */
package com.adobe.fmdita.xmleditor.core.servlets;

import com.adobe.dxml.common.dto.error.DxmlApiError;
import com.adobe.dxml.common.dto.error.DxmlErrorCodes;
import com.adobe.fmdita.xmleditor.dto.BrokenLinkReportDTO;
import com.adobe.fmdita.xmleditor.dto.BrokenLinkUpdateInputDTO;
import com.adobe.fmdita.xmleditor.dto.BrokenLinkUpdateResultDTO;
import com.adobe.fmdita.xmleditor.services.BrokenLinkService;
import com.google.gson.Gson;
import com.google.gson.reflect.TypeToken;

import java.io.IOException;
import java.lang.reflect.Type;
import java.util.List;
import java.util.stream.Collectors;

import javax.annotation.Nonnull;
import javax.jcr.RepositoryException;
import javax.jcr.Session;
import javax.servlet.ServletException;
import javax.xml.parsers.ParserConfigurationException;

import org.apache.commons.lang.StringUtils;
import org.apache.felix.scr.annotations.Reference;
import org.apache.felix.scr.annotations.sling.SlingServlet;
import org.apache.sling.api.SlingHttpServletRequest;
import org.apache.sling.api.SlingHttpServletResponse;
import org.apache.sling.api.servlets.SlingAllMethodsServlet;
import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

@SlingServlet(paths = "/bin/guides/report/broken-links", methods = "GET,POST", metatype = false)
public class BrokenLinkReportServlet extends SlingAllMethodsServlet {

  private static final Logger log = LoggerFactory.getLogger(BrokenLinkReportServlet.class);

  /**
   * One Gson instance serves every request; Gson is thread-safe, and transient keeps it out of the
   * servlet's serialized form.
   */
  private transient final Gson gson = new Gson();
  @Reference
  BrokenLinkService service;

  @Override
  protected void doGet(@Nonnull SlingHttpServletRequest request,
                       @Nonnull SlingHttpServletResponse response) throws ServletException, IOException {
    try {
      // Set before any branch, so error bodies as well as reports go out as UTF-8 JSON.
      response.setContentType("application/json;charset=utf-8");
      final String path = request.getParameter("path");
      if(StringUtils.isBlank(path)){
        DxmlApiError apiError = new DxmlApiError(DxmlErrorCodes.INVALID_REQUEST_PARAMS,"Path cannot be empty");
        response.getWriter().print(apiError);
        response.setStatus(400);
        return;
      }
      Session session = request.getResourceResolver().adaptTo(Session.class);
      // nodeExists can throw RepositoryException, which lands in the first catch as a 500.
      if (!session.nodeExists(path)) {
        DxmlApiError apiError = new DxmlApiError(DxmlErrorCodes.PATH_NOT_FOUND, "File does not exist");
        response.getWriter().print(apiError);
        response.setStatus(404);
        return;
      }
      List<BrokenLinkReportDTO> dto = service.getBrokenLinkDTO(path,session);
      response.getWriter().write(gson.toJson(dto));
    } catch (RepositoryException e) {
      log.error("Repository exception occurred at BrokenLinkReportServlet", e);
      DxmlApiError apiError = new DxmlApiError(DxmlErrorCodes.TECHNICAL_ERROR, "Internal server error while processing request");
      response.getWriter().print(apiError);
      response.setStatus(500);
    } catch (Exception e) {
      log.error("Generic exception occurred at BrokenLinkReportServlet", e);
      DxmlApiError apiError = new DxmlApiError(DxmlErrorCodes.TECHNICAL_ERROR, "Internal server error while processing");
      response.getWriter().print(apiError);
      response.setStatus(500);
    }
  }

  @Override
  protected void doPost(@Nonnull SlingHttpServletRequest request, @Nonnull SlingHttpServletResponse response)
      throws ServletException, IOException {
    // The body is read outside the try, so a read failure propagates as IOException instead of a
    // JSON error; lines are joined without a separator, which leaves valid JSON intact because
    // line breaks between tokens are only whitespace.
    String requestData = request.getReader().lines().collect(Collectors.joining());
    response.setContentType("application/json;charset=utf-8");
    try {
      Type inputType = new TypeToken<BrokenLinkUpdateInputDTO>() {
      }.getType();
      // An empty body makes Gson return null, and that null is passed on to the service unchanged.
      BrokenLinkUpdateInputDTO inputDTO = gson.fromJson(requestData, inputType);
      Session session = request.getResourceResolver().adaptTo(Session.class);
      BrokenLinkUpdateResultDTO dto = service.updateBrokenLink(inputDTO,session);
      response.getWriter().write(gson.toJson(dto));
    } catch (ParserConfigurationException e) {
      log.error("Parser Configuration Exception", e);
      DxmlApiError apiError = new DxmlApiError(DxmlErrorCodes.TECHNICAL_ERROR, "Parsing error while updating broken link");
      response.getWriter().print(apiError);
      response.setStatus(500);
    } catch (RepositoryException e) {
      log.error("Repository Exception", e);
      DxmlApiError apiError = new DxmlApiError(DxmlErrorCodes.TECHNICAL_ERROR, "Data error while updating broken link");
      response.getWriter().print(apiError);
      response.setStatus(500);
    } catch (Exception e){
      log.error("Exception while updating broken links", e);
      DxmlApiError apiError = new DxmlApiError(DxmlErrorCodes.TECHNICAL_ERROR, "Internal server error while processing");
      response.getWriter().print(apiError);
      response.setStatus(500);
    }
  }

  protected void bindService(BrokenLinkService service) {
    this.service = service;
  }

  /**
   * Clears the field only when the departing service is the bound one, so unbinding an old
   * instance after a new one is bound leaves the new one in place.
   */
  protected void unbindService(BrokenLinkService service) {
    if(this.service == service) {
      this.service = null;
    }
  }
}
