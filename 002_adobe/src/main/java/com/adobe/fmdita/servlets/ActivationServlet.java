/*
 * Starts a bulk activation job from a POST whose raw body and parameters are passed to the
 * injected BulkActivationService, and answers with JSON naming the job. doPost reads the body, the
 * optional trackProgress path and the activation target, asks the service for a job id, and writes
 * either a response object holding that id and path or a DxmlApiError with status 400. The bind
 * and unbind methods set and clear the one shared service field that every request reads.
 */
package com.adobe.fmdita.servlets;

import com.adobe.aem.guides.service.bulkactivation.BulkActivationService;
import com.adobe.aem.guides.service.bulkactivation.dto.BulkActivationResponseDto;
import com.adobe.aem.guides.utils.JsonUtils;
import com.adobe.dxml.common.dto.error.DxmlApiError;
import com.adobe.dxml.common.dto.error.DxmlErrorCodes;

import java.io.IOException;
import java.nio.charset.StandardCharsets;

import javax.jcr.Session;
import javax.servlet.http.HttpServletResponse;

import org.apache.commons.io.IOUtils;
import org.apache.commons.lang3.StringUtils;
import org.apache.felix.scr.annotations.Reference;
import org.apache.felix.scr.annotations.sling.SlingServlet;
import org.apache.sling.api.SlingHttpServletRequest;
import org.apache.sling.api.SlingHttpServletResponse;
import org.apache.sling.api.request.RequestParameter;
import org.apache.sling.api.resource.ResourceResolver;
import org.apache.sling.api.servlets.SlingAllMethodsServlet;
import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

/**
 * Bulk activate asset content to base agent like publish
 *
 */
@SlingServlet(paths = "/bin/fmdita/activate", methods = {"GET"}, metatype = false)
public class ActivationServlet extends SlingAllMethodsServlet {
    
    public static final Logger log = LoggerFactory.getLogger(ActivationServlet.class);


    @Reference
    private BulkActivationService bulkActivationService;

    // Any failure inside the try, including a failed body read, ends in a 400 with a serialized
    // DxmlApiError instead of propagating; only an IOException raised while writing the error
    // itself escapes to the caller.
    protected void doPost(SlingHttpServletRequest request,
                          SlingHttpServletResponse response) throws IOException {

        try {
          ResourceResolver rr = request.getResourceResolver();
          Session session = rr.adaptTo(Session.class);
          // A null input stream gives an empty body, so the service always receives a non-null
          // string.
          String reqBody = request.getInputStream() != null ? IOUtils.toString(request.getInputStream(),
              StandardCharsets.UTF_8.name()) : "";
          RequestParameter trackProgress = request.getRequestParameter("trackProgress");
          // Without a trackProgress parameter the path is an empty string rather than null, and
          // the same value is echoed back in the success response.
          String progressPath = trackProgress != null ? trackProgress.getString(StandardCharsets.UTF_8.name()) : "";
          String activationTargetInReqParam = request.getParameter("activationTarget");
          // Only a supplied activationTarget goes through getValidAgent; when the parameter is
          // absent the target is the literal publish.
          String activationTarget = activationTargetInReqParam == null ? "publish" : bulkActivationService
              .getValidAgent(activationTargetInReqParam);
          String jobId = bulkActivationService.startBulkActivationJob(session, reqBody, progressPath, activationTarget);
          // isNotEmpty rejects both a null and an empty id, so either result from the service is
          // reported as a technical error with status 400.
          if (StringUtils.isNotEmpty(jobId)) {
            BulkActivationResponseDto bulkActivationResponseDto = new BulkActivationResponseDto();
            bulkActivationResponseDto.setJobid(jobId).setTrackProgress(progressPath);
            response.getWriter().println(JsonUtils.getInstance().getJson(bulkActivationResponseDto));
            response.setContentType("application/json;charset=utf-8");
            response.setStatus(HttpServletResponse.SC_OK);
          } else {
            DxmlApiError error = new DxmlApiError(DxmlErrorCodes.TECHNICAL_ERROR,"CRX Activation error. No Job Id recevied");
            log.warn("CRX Activation error. No Job Id recevied", error);
            response.setStatus(HttpServletResponse.SC_BAD_REQUEST);
            response.getWriter().write(error.toString());
          }
        } catch (IllegalArgumentException e) {
          DxmlApiError error = new DxmlApiError(DxmlErrorCodes.INVALID_REQUEST_PARAMS, e.getMessage());
          log.warn(e.getMessage(), error, e);
          response.setStatus(HttpServletResponse.SC_BAD_REQUEST);
          response.getWriter().write(error.toString());
        } catch (Exception e) {
          // All other failures get a fixed message, so the exception details appear only in the
          // log.
          DxmlApiError error = new DxmlApiError(DxmlErrorCodes.TECHNICAL_ERROR,"CRX Activation error");
          log.warn("CRX Activation error {}", error, e);
          response.setStatus(HttpServletResponse.SC_BAD_REQUEST);
          response.getWriter().write(error.toString());
        }
    }

  /**
   * Set bulkActivationService
   *
   * @param bulkActivationService
   */
  protected void bindBulkActivationService(final
                                           BulkActivationService bulkActivationService) {
    this.bulkActivationService = bulkActivationService;
  }

  /**
   * Unset bulkActivationService
   *
   * @param bulkActivationService
   */
  protected void unbindBulkActivationService(
      final BulkActivationService bulkActivationService) {
    // Clearing only when the instances match keeps a newer binding from being wiped when an older
    // service is unbound after it.
    if (this.bulkActivationService == bulkActivationService) {
      this.bulkActivationService = null;
    }
  }
}
