/*
 * Handles three GET actions on a single DITA topic, picked by the `operation` parameter: starting
 * a PDF-generation workflow, polling a workflow's status, and downloading a generated PDF. `doGet`
 * decodes and checks the source path, resolves the Operation enum and hands off to one handler
 * with the request's JCR session. The generate handler answers with the workflow ID and a log file
 * path under a new output history node. The beacon handler reads a workflow node's status and, on
 * completion, a failure flag from the parent of a given log file path. The download handler
 * streams a temporary PDF from a fixed folder and then deletes it.
 */
package com.adobe.fmdita.rest;

import com.adobe.dxml.common.dto.error.DxmlApiError;
import com.adobe.dxml.common.dto.error.DxmlErrorCodes;
import com.adobe.fmdita.common.FileUtils;
import com.adobe.fmdita.common.NodeUtils;
import com.adobe.fmdita.common.PathUtils;
import com.adobe.fmdita.common.ResponseUtils;
import com.adobe.fmdita.ditamaputils.PublishUtils;
import com.adobe.fmdita.folderprofiles.FolderProfileService;
import com.adobe.fmdita.service.AEMVars;
import com.day.cq.workflow.WorkflowException;
import com.day.cq.workflow.WorkflowService;
import com.day.cq.workflow.WorkflowSession;
import com.day.cq.workflow.exec.Workflow;
import com.day.cq.workflow.exec.WorkflowData;
import com.day.cq.workflow.model.WorkflowModel;

import java.io.IOException;
import java.io.InputStream;
import java.net.URLDecoder;
import java.util.Arrays;
import java.util.HashMap;
import java.util.Map;

import javax.jcr.Node;
import javax.jcr.RepositoryException;
import javax.jcr.Session;
import javax.servlet.ServletException;

import org.apache.commons.io.IOUtils;
import org.apache.commons.lang.StringUtils;
import org.apache.felix.scr.annotations.Reference;
import org.apache.felix.scr.annotations.sling.SlingServlet;
import org.apache.sling.api.SlingHttpServletRequest;
import org.apache.sling.api.SlingHttpServletResponse;
import org.apache.sling.api.resource.ResourceResolver;
import org.apache.sling.api.servlets.SlingAllMethodsServlet;
import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

/**
 * The Class TopicPublish.
 */
@SlingServlet(
        paths = "/bin/fmdita/topicpublish",
        methods = { "GET" }, metatype = false)
public class TopicPublish extends SlingAllMethodsServlet {

    // Name of the request parameter that selects the action. It is also reused as the workflow
    // metadata key that is set to GENERATEOUTPUT when the PDF workflow starts.
    public static final String OPERATION = "operation";
    // Used both as the property read from the workflow node and as the key in the beacon's JSON
    // reply.
    public static final String STATUS = "status";
    /** The log. */
    protected final Logger log = LoggerFactory.getLogger(getClass());

    @Reference
    private WorkflowService workflowService;

    @Reference
    AEMVars aemVars;

    @Reference
    private PublishUtils publishUtils;

    @Override
    protected void doGet(SlingHttpServletRequest request, SlingHttpServletResponse response)
            throws ServletException, IOException {
        try {
            String src = request.getParameter("source");
            // A null parameter becomes an empty string, so the emptiness check below rejects it.
            src = (src != null ? URLDecoder.decode(src, "UTF-8") : "");
            if (StringUtils.isEmpty(src)) {
                log.warn("Error: while generating topic PDF : Empty source!");
                ResponseUtils.sendErrorResponse(response, "Empty source!");
                return;
            }

            ResourceResolver resourceResolver = request.getResourceResolver();
            Session session = resourceResolver.adaptTo(Session.class);
            WorkflowSession wfSession = workflowService.getWorkflowSession(session);

            String operation = (request.getParameter(OPERATION) != null) ? request.getParameter(OPERATION) : "";
            // Upper-casing lets the parameter match the enum constant names without regard to
            // case. A missing parameter becomes an empty string, which `valueOf` rejects with
            // IllegalArgumentException.
            operation = operation.toUpperCase();

            Operation operationType = null;
            try {
                operationType = Operation.valueOf(operation);
            } catch (IllegalArgumentException e) {
                log.warn("Error: while generating topic PDF : ", e);
                ResponseUtils.sendErrorResponse(response, e.getMessage());
                return;
            }

            // Only these three constants are handled. Any other valid Operation name matches no
            // branch, and the method returns without writing a body.
            if ((Operation.TOPICPUBLISHBEACON == operationType) && StringUtils.isNotEmpty(src)) {
                handleOperaionTopicPublishBeacon(response, session, src, request.getParameter(
                        "workflowId"), request.getParameter("logFilePath"));
            } else if ((Operation.DOWNLOADTOPICPDF == operationType) && StringUtils.isNotEmpty(src)) {
                handleOperationDownloadTopicPdf(response, session, src);
            } else if (Operation.GENERATETOPICPDF == operationType && StringUtils.isNotEmpty(src)) {
                handleGenerateTopicPDF(response, src, resourceResolver, session, wfSession, request.getParameter
                        ("transType"), request.getParameter("commandLineArgs"));
            }
        } catch (Exception e) {
            // Exceptions that escape the handlers end here with status 400. One example is the
            // IllegalStateException the beacon handler throws for an unknown status, which its own
            // catch does not cover.
            DxmlApiError error = new DxmlApiError(DxmlErrorCodes.TECHNICAL_ERROR, e.getMessage());
            log.warn("Error: {}", error, e);
            ResponseUtils.updateStatusOfResponse(response, 400, error.toString(), "application/json;charset=utf-8");
        }
    }

    private void handleGenerateTopicPDF(SlingHttpServletResponse response, String src,
                                        ResourceResolver resourceResolver, Session session,
                                        WorkflowSession wfSession, String customTransType,
                                        String commandLineArgs) {
        try {
            // Rejects paths that are not topics. The exception is caught by the generic catch
            // below and sent as an error response.
            if (!FileUtils.isDitaTopicExtension(src)) {
                throw new IllegalArgumentException("Invalid format!");
            }

            // The root map is looked up through FolderProfileService only when a wrapper map is
            // required; otherwise it stays null.
            Boolean wrapReq = publishUtils.ifDummyMapWrapRequired(src, session);
            String rootMapPath = null;
            if (wrapReq) {
                rootMapPath = FolderProfileService.getRootMapGivenPath(session, src);
            }
            // The topic is wrapped only when wrapping is required and a root map was found.
            // Otherwise the topic path itself becomes the workflow payload.
            String filePath = wrapReq && StringUtils.isNotEmpty(rootMapPath) ? publishUtils.wrapTopicInMap(src,
                    rootMapPath, session, resourceResolver) : src;
            WorkflowModel wfModel = wfSession.getModel(aemVars.getWorkflowModel("/models/publishditamap"));
            WorkflowData wfData = wfSession.newWorkflowData("JCR_PATH", filePath);
            wfData.getMetaDataMap().put(OPERATION, "GENERATEOUTPUT");
            wfData.getMetaDataMap().put("outputName", "pdf");
            // The output preset is built from the original topic path `src`, even when `filePath`
            // points to a wrapper map.
            wfData.getMetaDataMap().put("preset", PublishUtils.gson.toJson(publishUtils
                    .getTopicPdfOutputPreset
                            (src, customTransType, commandLineArgs)));
            // The history node is created for the payload path before the workflow starts, so its
            // path can go into the metadata and back to the caller.
            String outputHistoryPath = publishUtils.createOutputHistoryNodeForTopic(filePath);
            wfData.getMetaDataMap().put("outputHistoryPath", outputHistoryPath);
            Workflow wf = wfSession.startWorkflow(wfModel, wfData);

            response.setContentType("application/json;charset=utf-8");
            response.setStatus(200);
            Map<String, String> responseMap = new HashMap<>();
            responseMap.put("ID", wf.getId());
            // The log file path is the history node path plus `/logs.txt`, so `/h/out` becomes
            // `/h/out/logs.txt`. The beacon handler reads the parent of such a path, `/h/out`, for
            // the failure flag.
            responseMap.put("LOG_FILE", new StringBuilder().append(outputHistoryPath).append("/logs.txt").toString());
            response.getWriter().println(PublishUtils.gson.toJson(responseMap));
        } catch (WorkflowException | RepositoryException e) {
            log.warn("Error: while generating topic PDF : ", e);
            ResponseUtils.sendErrorResponse(response, e.getMessage());
        } catch (Exception ex) {
            log.warn("Error: while generating topic PDF : ", ex);
            ResponseUtils.sendErrorResponse(response, ex.getMessage());
        }
    }

    private void handleOperaionTopicPublishBeacon(SlingHttpServletResponse response, Session session,
                                                  String src, String workFlowNodePath, String logFilePath) {
        try {
            // `workFlowNodePath` comes from the `workflowId` parameter and is read as a JCR node
            // path. A missing node throws RepositoryException, which this method's catch answers.
            Node publishWorkflowNode = session.getNode(workFlowNodePath);
            // The status is upper-cased and mapped to four lowercase replies: RUNNING gives
            // running; SUSPENDED, ABORTED and STALE give aborted; COMPLETED gives error or
            // completed.
            String status = publishWorkflowNode.getProperty(STATUS).getString().toUpperCase();
            Map<String, String> statusResponse = new HashMap<>();
            if (Arrays.asList("RUNNING").contains(status)) {
                statusResponse.put(STATUS, "running");
            } else if (Arrays.asList("SUSPENDED", "ABORTED", "STALE").contains(status)) {
                statusResponse.put(STATUS, "aborted");
                log.error("Topic PDF publish workflow failed, STATUS : {} , filePath : {} ", status, src);
            } else if (Arrays.asList("COMPLETED").contains(status)) {
                // For a completed workflow, the `ditaotFaliure` flag on the log file's parent node
                // decides between error and completed. A missing property throws
                // RepositoryException.
                Node metaDataNode = session.getNode(PathUtils.getNodeParentPath(logFilePath));
                Boolean ditaOtError = metaDataNode.getProperty("ditaotFaliure").getBoolean();
                if (ditaOtError) {
                    statusResponse.put(STATUS, "error");
                } else {
                    statusResponse.put(STATUS, "completed");
                }
            } else {
                // This is neither a RepositoryException nor an IOException, so it skips this
                // method's catch and reaches `doGet`'s, which replies with 400.
                throw new IllegalStateException("Unsupported status found!");
            }

            response.setContentType("application/json;charset=utf-8");
            response.getWriter().print(PublishUtils.gson.toJson(statusResponse));
        } catch (RepositoryException | IOException ex) {
            log.warn("Error: while generating topic PDF :  ", ex);
            ResponseUtils.sendErrorResponse(response, ex.getMessage());
        }
    }

    private void handleOperationDownloadTopicPdf(SlingHttpServletResponse response, Session session, String src) {
        try {
            String name = PathUtils.getNodeName(src);
            // The PDF is looked up under a fixed temporary folder, using the topic's node name
            // with its extension changed to pdf.
            String pdfFilePath = new StringBuilder().append("/var/dxml/temp-topic-pdfs/").append(PathUtils.changeExtension(name, "pdf")).toString();

            // The content type is set before the body is written, because headers cannot change
            // once output is committed.
            response.setContentType("application/pdf");
            InputStream pdfInputStream = getInputStreamFromPath(pdfFilePath, session);
            IOUtils.copy(pdfInputStream, response.getOutputStream());
            pdfInputStream.close();
            response.getOutputStream().flush();

            // The temporary PDF node is removed only after the stream was copied and flushed, so
            // after a successful download the file no longer exists in the folder.
            NodeUtils.deleteNode(session, pdfFilePath, true);
        } catch (Exception ex) {
            log.warn("Error: while generating topic PDF :  ", ex);
            ResponseUtils.sendErrorResponse(response, ex.getMessage());
        }
    }

    // A package-private instance method around the static PathUtils call, so a subclass in the
    // same package can supply a different stream.
    InputStream getInputStreamFromPath(String pdfFilePath, Session session) {
        return PathUtils.getInputStreamFromPath(pdfFilePath, session);
    }

    protected void bindWorkflowService(WorkflowService workflowService) {
        this.workflowService = workflowService;
    }

    // Clears the reference only when the departing service is the one held, so a newer binding
    // survives a late unbind.
    protected void unbindWorkflowService(WorkflowService workflowService) {
        if (this.workflowService == workflowService) {
            this.workflowService = null;
        }

    }

    protected void bindAemVars(AEMVars aemVars) {
        this.aemVars = aemVars;
    }

    protected void unbindAemVars(AEMVars aemVars) {
        if (this.aemVars == aemVars) {
            this.aemVars = null;
        }

    }

    protected void bindPublishUtils(PublishUtils publishUtils) {
        this.publishUtils = publishUtils;
    }

    protected void unbindPublishUtils(PublishUtils publishUtils) {
        if (this.publishUtils == publishUtils) {
            this.publishUtils = null;
        }
    }
}
