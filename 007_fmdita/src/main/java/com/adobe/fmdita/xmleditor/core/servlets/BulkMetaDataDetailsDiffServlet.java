/*
 * Handles POST requests that compare metadata across a batch of files. The JSON body must hold a
 * data array, mapped to BulkMetadataDiffInputDTO entries, and may hold a mapPath string. The
 * service first converts UUIDs in those entries to paths using the JCR session, then builds the
 * detail list that is returned as JSON with status 200. Any exception becomes a 500 written
 * through ResponseUtils.
 */
package com.adobe.fmdita.xmleditor.core.servlets;

import com.adobe.dxml.common.dto.error.DxmlApiError;
import com.adobe.dxml.common.dto.error.DxmlErrorCodes;
import com.adobe.fmdita.common.ResponseUtils;
import com.adobe.fmdita.xmleditor.dto.BulkMetaDataDetailsDTO;
import com.adobe.fmdita.xmleditor.dto.BulkMetadataDiffInputDTO;
import com.adobe.fmdita.xmleditor.services.BulkMetaDataService;
import com.google.gson.Gson;
import com.google.gson.JsonArray;
import com.google.gson.JsonObject;
import com.google.gson.reflect.TypeToken;

import java.io.IOException;
import java.util.ArrayList;
import java.util.List;
import java.util.stream.Collectors;

import javax.annotation.Nonnull;
import javax.jcr.Session;
import javax.servlet.ServletException;

import org.apache.commons.lang.StringUtils;
import org.apache.felix.scr.annotations.Reference;
import org.apache.felix.scr.annotations.sling.SlingServlet;
import org.apache.sling.api.SlingHttpServletRequest;
import org.apache.sling.api.SlingHttpServletResponse;
import org.apache.sling.api.servlets.SlingAllMethodsServlet;
import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

@SlingServlet(paths = "/bin/guides/bulk-metadata/diff", methods = { "POST" }, metatype = false)
public class BulkMetaDataDetailsDiffServlet extends SlingAllMethodsServlet {

  private Gson gson = new Gson();

  private static final Logger log = LoggerFactory.getLogger(DocstateIntersectionServlet.class);

  @Reference
  private BulkMetaDataService bulkMetaDataService;

  @Override
  protected void doPost(@Nonnull SlingHttpServletRequest request, @Nonnull SlingHttpServletResponse response)
      throws ServletException, IOException {
    try {
      String requestData = request.getReader().lines().collect(Collectors.joining());
      response.setContentType("application/json;charset=utf-8");
      JsonObject jsonObject = null;
      // Gson yields null for an empty body; the blank test in the next condition runs first, so
      // has is not called on that null.
      jsonObject = new Gson().fromJson(requestData, JsonObject.class);
      // A missing data key gets the same 400 and message as an empty body.
      if (StringUtils.isBlank(requestData) || !jsonObject.has("data")) {
        DxmlApiError error = new DxmlApiError(DxmlErrorCodes.INVALID_REQUEST_PARAMS, "Path is empty");
        ResponseUtils.updateStatusOfResponse(response, 400, error.toString(), "application/json;charset=utf-8");
        return;
      }
      // If data is present but not an array, this cast fails and the request ends in the generic
      // 500 branch.
      JsonArray dataArray = jsonObject.getAsJsonArray("data");
      // An absent mapPath reaches the service as an empty string, not null.
      String mapPath = "";
      if(jsonObject.has("mapPath")) {
        mapPath = jsonObject.get("mapPath").getAsString();
      }

      List<BulkMetadataDiffInputDTO> inputDTO = gson.fromJson(dataArray, new TypeToken<ArrayList<BulkMetadataDiffInputDTO>>() {
      }.getType());
      // Runs before the details are built, and the details call then receives the same input list.
      bulkMetaDataService.convertUUIDToPath(inputDTO, request.getResourceResolver().adaptTo(Session.class));
      List<BulkMetaDataDetailsDTO> result = bulkMetaDataService.getBulkMetaDataDetailsDTO(inputDTO,request.getResourceResolver(), mapPath);
      response.getWriter().print(gson.toJson(result));
      response.setStatus(200);
    } catch (Exception e){
      log.error("Exception occurred at BulkMetaDataDetailsDiffServlet",e);
      DxmlApiError error = new DxmlApiError(DxmlErrorCodes.TECHNICAL_ERROR, "Some exception occurred");
      ResponseUtils.updateStatusOfResponse(response, 500, error.toString(), "application/json;charset=utf-8");
    }

  }

  protected void bindBulkMetaDataService(BulkMetaDataService bulkMetaDataService) {
    this.bulkMetaDataService = bulkMetaDataService;
  }

  // Clears the reference only if it is still the instance being unbound.
  protected void unbindBulkMetaDataService(BulkMetaDataService service) {
    if (bulkMetaDataService == service) {
      bulkMetaDataService = null;
    }
  }
}
