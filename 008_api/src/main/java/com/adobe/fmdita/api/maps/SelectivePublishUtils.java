/*
 * Starts selective output generation for a map through the PublishOutputService and
 * WorkflowService, which are looked up through OSGIServiceUtil on each call. The service's status
 * code becomes a SelectivePublishResponse. Access goes through a lazily created shared instance,
 * and the two lookup methods are package-visible so tests can override them.
 */
package com.adobe.fmdita.api.maps;

import com.adobe.fmdita.api.exception.GuidesApiException;
import com.adobe.fmdita.api.maps.dto.SelectivePublishResponse;
import com.adobe.fmdita.rest.dto.GenerateOutputDto;
import com.adobe.fmdita.rest.dto.OutputGenerationRequestDTO;
import com.adobe.fmdita.rest.output.PublishOutputService;
import com.adobe.fmdita.service.OSGIServiceUtil;
import com.day.cq.workflow.WorkflowService;
import com.day.cq.workflow.WorkflowSession;

import java.util.List;

import javax.jcr.Session;

import org.apache.commons.lang.StringUtils;
import org.jetbrains.annotations.VisibleForTesting;
import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

public class SelectivePublishUtils {

    private static SelectivePublishUtils instance;
    private static final Logger log = LoggerFactory.getLogger(SelectivePublishUtils.class);

    private SelectivePublishUtils() {

    }

    /**
     * Creates the instance on first call and returns that same object on every later call.
     */
    public static SelectivePublishUtils getInstance() {
        if (instance == null) {
            instance = new SelectivePublishUtils();
        }
        return instance;
    }

    
    @VisibleForTesting
    PublishOutputService getPublishUtils() {
        return OSGIServiceUtil.getService(com.adobe.fmdita.api.maps.PublishUtils.class, PublishOutputService.class);
    }

    @VisibleForTesting
    WorkflowService getWfService() {
        return OSGIServiceUtil.getService(com.adobe.fmdita.api.maps.PublishUtils.class, WorkflowService.class);
    }
    
    /**
     * @param session    Session object
     * @param sourcePath path of map resource
     * @param outputName name of the output to generate
     * @param payload    List of file paths to be published
     * @return SelectivePublishResponse response bean
     * @throws GuidesApiException if the publish or workflow service is unavailable
     */
    public SelectivePublishResponse generateOutput(Session session, String sourcePath, String outputName, List<String> payload)
            throws GuidesApiException {
        log.info("[AEM GUIDES][JAVA API] generateOutput called");
        PublishOutputService publishUtils = getPublishUtils() ;
        WorkflowService workflowService = getWfService() ;
        // The request is built before the services are checked; the payload list is passed along
        // as given.
        OutputGenerationRequestDTO input = new OutputGenerationRequestDTO(outputName, sourcePath,"nodejs","" ,payload);
        if (publishUtils != null && workflowService != null) {
            WorkflowSession wfSession = workflowService.getWorkflowSession(session);
            GenerateOutputDto serviceResp = publishUtils.publish(input, session, wfSession);
            SelectivePublishResponse resp = new SelectivePublishResponse(serviceResp);
            // Any status other than 200 marks the response failed and fills in a default message
            // only if the service gave none. For example, a 500 with an empty message ends up as
            // "Failed to start output generation".
            if (serviceResp.getStatusCode() != 200) {
                resp.setSuccess(false);
                if (StringUtils.isEmpty(resp.getMessage())) {
                    resp.setMessage("Failed to start output generation");
                }
            }
            // A 409 passes the check above first; this then overrides its message, so a conflict
            // always reports that generation is already in progress.
            if (serviceResp.getStatusCode() == 409) {
                resp.setSuccess(false);
                resp.setMessage("Output generation already in progress");
            }
            return resp;
        } else {
            // Reached when either service lookup returned null; nothing is published in that case.
            throw new GuidesApiException("Unable to generate output");
        }
    }

}
