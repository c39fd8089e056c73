/*
 * Handles POST requests whose JSON body holds a "data" array of map publish requests. Gson turns
 * the array into request DTOs, and each DTO goes to the injected publish service with a JCR
 * session and a workflow session, both taken from the request's resource resolver. Results are
 * gathered in a map keyed by preset name, and that map is written as JSON only if every item
 * succeeds. The first item that has a blank field, fails, or returns a 409 conflict ends the
 * request with an error, although earlier items have already been published. A JSON parse failure
 * answers 400 and any other exception answers 500.
 */
package com.adobe.fmdita.rest.output;

import com.adobe.dxml.common.dto.error.DxmlApiError;
import com.adobe.dxml.common.dto.error.DxmlErrorCodes;
import com.adobe.fmdita.common.PathUtils;
import com.adobe.fmdita.common.ResponseUtils;
import com.adobe.fmdita.rest.dto.GenerateOutputDto;
import com.adobe.fmdita.rest.dto.OutputGenerationRequestDTO;
import com.day.cq.workflow.WorkflowService;
import com.day.cq.workflow.WorkflowSession;
import com.google.gson.Gson;
import com.google.gson.JsonArray;
import com.google.gson.JsonObject;
import com.google.gson.JsonSyntaxException;
import com.google.gson.reflect.TypeToken;

import java.io.IOException;
import java.util.HashMap;
import java.util.Iterator;
import java.util.List;
import java.util.Map;

import javax.jcr.Session;
import javax.servlet.Servlet;
import javax.servlet.ServletException;

import org.apache.commons.lang.StringUtils;
import org.apache.sling.api.SlingHttpServletRequest;
import org.apache.sling.api.SlingHttpServletResponse;
import org.apache.sling.api.servlets.SlingAllMethodsServlet;
import org.osgi.service.component.annotations.Component;
import org.osgi.service.component.annotations.Reference;
import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

/**
 * Registers this class as a Sling servlet bound only to POST on a single fixed path.
 */
@Component(service = {Servlet.class}, property = {"service.description=Preset generation API", "sling.servlet.paths=/bin/guides/v1/publish", "sling.servlet.methods=POST"})
public class GuidesPublishOutputController extends SlingAllMethodsServlet {
    @Reference
    private PublishOutputService publishOutputService;
    @Reference
    WorkflowService workflowService;
    private final Gson gson = new Gson();
    private static final Logger log = LoggerFactory.getLogger(GuidesPublishOutputController.class);

    public GuidesPublishOutputController() {
    }

    protected void doPost(SlingHttpServletRequest request, SlingHttpServletResponse response) throws ServletException, IOException {
        try {
            // Joins the body's lines without separators, so line breaks are removed before the
            // text is parsed.
            String requestJson = request.getReader().lines().reduce("", String::concat);
            response.setContentType("application/json;charset=utf-8");
            // Malformed JSON throws JsonSyntaxException here or below, and the first catch turns
            // it into a 400 response.
            JsonArray inputData = this.gson.fromJson(requestJson, JsonObject.class).getAsJsonArray("data");
            // Keyed by preset name, so if two items share a preset name, only the later result
            // appears in the response.
            Map<String, GenerateOutputDto> responseData = new HashMap();
            List<OutputGenerationRequestDTO> dtos = this.gson.fromJson(inputData, (new TypeToken<List<OutputGenerationRequestDTO>>() {
            }).getType());
            // Both sessions come from the caller's resolver, so publishing runs with the
            // requesting user's repository session.
            Session session = request.getResourceResolver().adaptTo(Session.class);
            WorkflowSession wfSession = this.workflowService.getWorkflowSession(session);
            Iterator iterator = dtos.iterator();

            // Runs only once: the inner loop drains the iterator and the write below then returns.
            while(true) {
                while(iterator.hasNext()) {
                    OutputGenerationRequestDTO inputDTO = (OutputGenerationRequestDTO)iterator.next();
                    // Every item needs a non-blank map path and preset name; the first item
                    // missing either ends the request with 400 at the else branch.
                    if (!StringUtils.isBlank(inputDTO.getMapPath()) && !StringUtils.isBlank(inputDTO.getPresetName())) {
                        GenerateOutputDto outputDto = this.publishOutputService.publish(inputDTO, session, wfSession);
                        // A 409 from the service produces a JSON body that names the map node and
                        // the preset, instead of the generic error format.
                        if (outputDto.getStatusCode() == 409) {
                            response.setContentType("application/json;charset=utf-8");
                            Map<String, String> errorData = new HashMap();
                            errorData.put("MAP", PathUtils.getNodeName(inputDTO.getMapPath()));
                            errorData.put("OUTPUT_NAME", inputDTO.getPresetName());
                            response.getWriter().println(this.gson.toJson(errorData));
                            response.setStatus(409);
                            return;
                        }

                        // Any other failure reports the service's own error message with 400.
                        if (!outputDto.getSuccess()) {
                            ResponseUtils.updateStatusOfResponse(response, 400, outputDto.getErrorMessage(), "application/json;charset=utf-8");
                            return;
                        }

                        responseData.put(inputDTO.getPresetName(), outputDto);
                    } else {
                        ResponseUtils.updateStatusOfResponse(response, 400, "Invalid request parameters", "application/json;charset=utf-8");
                        return;
                    }
                }

                // Reached only when every item succeeded; an empty data array yields "{}".
                response.getWriter().println(this.gson.toJson(responseData));
                return;
            }
        } catch (JsonSyntaxException e) {
            DxmlApiError dxmlApiError = new DxmlApiError(DxmlErrorCodes.INVALID_REQUEST_PARAMS, e.getMessage());
            log.error("Parsing error in GuidesPublishOutputController:", e);
            ResponseUtils.updateStatusOfResponse(response, 400, dxmlApiError.toString(), "application/json;charset=utf-8");
        } catch (Exception e) {
            // Any other exception, including one thrown by the publish service, becomes a 500 with
            // the technical error code.
            DxmlApiError dxmlApiError = new DxmlApiError(DxmlErrorCodes.TECHNICAL_ERROR, e.getMessage());
            log.error("Error in GuidesPublishOutputController:", e);
            ResponseUtils.updateStatusOfResponse(response, 500, dxmlApiError.toString(), "application/json;charset=utf-8");
        }

    }
}
