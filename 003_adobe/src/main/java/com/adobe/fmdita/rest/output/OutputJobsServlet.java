/*
 * Serves one Sling path that reports and cancels output jobs through the injected
 * OutputJobManager. GET collects the jobs from getAllJobs that are still running and returns them
 * as JSON under "jobs", using OutputJobTypeAdapter to serialize each job. POST with operation
 * CANCELOUTPUTJOB first checks the manager's "output.allow.cancellation" config, then marks the
 * job with the given jobid for cancellation and records the requesting user. Both handlers turn an
 * unexpected exception into a 400 response carrying a TECHNICAL_ERROR body. The manager reference
 * is set and cleared by the bind and unbind methods at the end.
 */
package com.adobe.fmdita.rest.output;

import com.adobe.dxml.common.dto.error.DxmlApiError;
import com.adobe.dxml.common.dto.error.DxmlErrorCodes;
import com.adobe.fmdita.common.ResponseUtils;
import com.adobe.fmdita.output.OutputJob;
import com.adobe.fmdita.output.OutputJobManager;
import com.adobe.fmdita.rest.Operation;
import com.google.gson.Gson;
import com.google.gson.GsonBuilder;

import java.io.IOException;
import java.io.PrintWriter;
import java.util.Collection;
import java.util.HashMap;
import java.util.List;
import java.util.Map;
import java.util.stream.Collectors;

import javax.jcr.Session;
import javax.servlet.ServletException;
import javax.servlet.http.HttpServletResponse;

import org.apache.commons.lang.StringUtils;
import org.apache.felix.scr.annotations.Reference;
import org.apache.felix.scr.annotations.sling.SlingServlet;
import org.apache.sling.api.SlingHttpServletRequest;
import org.apache.sling.api.SlingHttpServletResponse;
import org.apache.sling.api.servlets.SlingAllMethodsServlet;
import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

/**
 * <code>OutputJobsServlet</code> provides a REST endpoint for fetching all the
 * output jobs which are currently active and for cancelling an output job
 */
@SlingServlet(paths = { "/bin/fmdita/output/jobs" }, methods = { "GET",  "POST" }, metatype = false)

public class OutputJobsServlet extends SlingAllMethodsServlet{
    // Sent as the content type of the GET body and of every error body written through
    // ResponseUtils.
    private static final String CONTENT_TYPE_JSON = "application/json;charset=utf-8";

    private static final Logger LOG = LoggerFactory.getLogger(OutputJobsServlet.class);

    // Key of the single entry in the POST response JSON, for example {"response":"ACCEPTED"}.
    public static final String RESPONSE = "response";

    // Set by bindOutputJobManager and cleared by unbindOutputJobManager; both handlers call it on
    // every request.
    @Reference
    private OutputJobManager outputJobManager;

    /**
     * @see org.apache.sling.api.servlets.SlingAllMethodsServlet#doGet(org.apache.sling.api.SlingHttpServletRequest,
     *      org.apache.sling.api.SlingHttpServletResponse)
     */
    @Override
    protected void doGet(final SlingHttpServletRequest request,
            final SlingHttpServletResponse response) {
        try {
            @SuppressWarnings("unchecked")
            final Collection<OutputJob> jobs = outputJobManager.getAllJobs()
                    .stream()
                    .filter(job -> {
                        // Keeps only running jobs. A job with isDone() true is dropped, and so is
                        // a failed one. The null check comes first so that no status method is
                        // called on a null entry.
                        if (job == null || job.isDone() || job.isCancelled() || job.isFailed()) {
                            return false;
                        }
                        return true;
                    })
                    .collect(Collectors.toList());

            // Gives the response the shape {"jobs":[...]}, so an empty filter result still yields
            // {"jobs":[]}.
            final Map<String, List<OutputJob>> responseMap = new HashMap<String, List<OutputJob>>();
            // Custom type adapter for serializing the job DTO
            final GsonBuilder gsonBuilder = new GsonBuilder()
                    .registerTypeAdapter(OutputJob.class,
                            new OutputJobTypeAdapter());
            final Gson gson = gsonBuilder.create();
            final List<OutputJob> activeJobsList = jobs
                    .stream()
                    .collect(Collectors.toList());

            responseMap.put("jobs", activeJobsList);

            // Gson finds the registered adapter by the OutputJob element type, so each job is
            // written in the adapter's format rather than by reflection.
            final String result = gson.toJson(responseMap);

            // Send response with code & create content
            response.setStatus(HttpServletResponse.SC_OK);
            response.setContentType(CONTENT_TYPE_JSON);

            final PrintWriter responseWriter = response.getWriter();
            responseWriter.println(result);

        } catch (final Exception ex) {
            // Any failure in this block, whether from the manager, from serialization or from the
            // writer, ends as a 400 whose body holds the exception message.
            final DxmlApiError error = new DxmlApiError(
                    DxmlErrorCodes.TECHNICAL_ERROR, ex.getMessage());
            LOG.warn("Error: GET /bin/fmdita/output/jobs failed due to:  {}",
                    error, ex);

            ResponseUtils
                    .updateStatusOfResponse(response,
                            HttpServletResponse.SC_BAD_REQUEST,
                            error.toString(), CONTENT_TYPE_JSON);
        }
    }

    /**
     * Post method
     *
     * @see org.apache.sling.api.servlets.SlingAllMethodsServlet#doPost(org.apache.sling.api.SlingHttpServletRequest,
     *      org.apache.sling.api.SlingHttpServletResponse)
     */
    @Override
    protected void doPost(final SlingHttpServletRequest request,
            final SlingHttpServletResponse response) throws ServletException,
            IOException {
        try {
            // Check for param operation
            final String operation = request.getParameter("operation");

            // A missing or blank operation returns at once, with no status or body set by this
            // method.
            if (null == operation || operation.trim().length() == 0) {
                return;
            }
            // valueOf matches enum names exactly, including case. An unknown name throws
            // IllegalArgumentException outside the inner try, so it ends in the outer catch as a
            // TECHNICAL_ERROR.
            final Operation opCode = Operation.valueOf(operation);
            switch (opCode) {
            // Operation is to cancel Output Job
            case CANCELOUTPUTJOB:
                /** check output.allow.cancellation **/
                final boolean cancelAllowed= (Boolean) outputJobManager
                        .getConfig("output.allow.cancellation");
                // The config value is cast to Boolean and unboxed. When cancellation is off, the
                // request gets a 400 and the job is left untouched.
                if (!cancelAllowed) {
                    final DxmlApiError error = new DxmlApiError(
                            DxmlErrorCodes.TECHNICAL_ERROR,
                            "Job cancellation is disabled");
                    LOG.warn("Error: Job cancellation is disabled:  {}", error);
                    ResponseUtils
                            .updateStatusOfResponse(response,
                                    HttpServletResponse.SC_BAD_REQUEST,
                                    error.toString(), CONTENT_TYPE_JSON);
                    break;
                }
                final String jobIdStr = request.getParameter("jobid");
                // A blank jobid ends the request silently, just as a blank operation does.
                if (StringUtils.isBlank(jobIdStr)) {
                    break;
                }
                // This inner try maps an IllegalArgumentException raised while looking up or
                // cancelling the job to INVALID_REQUEST_PARAMS, naming the given id in the error.
                try {
                    final Map<String, String> responseMap = new HashMap<String, String>();
                    OutputJob opJob = outputJobManager.getJob(jobIdStr);
					// When the manager has no job with this id, cancelNullJobs receives the
					// sourcePath parameter, the request's JCR session, the id and the user. The
					// response map stays empty in this case, so the body is {}.
					if(opJob == null) {
					    String sourcePath= request.getParameter("sourcePath");
                        Session session= request.getResourceResolver().adaptTo(Session.class);
                        outputJobManager.cancelNullJobs(sourcePath,session,jobIdStr,request.getRemoteUser());
					}else {
                    // A job that is already finished or cancelled is reported as such and is not
                    // touched again.
                    if (opJob.isCancelled() || opJob.isDone()) {
                        responseMap.put(RESPONSE, "ALREADY_CANCELLED_DONE");
                    } else {
                        // The request is accepted either way. The response only tells the caller
                        // whether the job declares itself cancellable.
                        if (!opJob.isCancellable()) {
                            responseMap.put(RESPONSE, "ACCEPTED_WHEN_NONCANCELLABLE");
                        } else {
                            responseMap.put(RESPONSE, "ACCEPTED");
                        }
                        // Only the first request for a job calls cancelJob, records the user and
                        // updates the tracker. Later requests get the same status string without
                        // cancelling again.
                        if (!opJob.isCancellationRequested()) {
                            opJob.cancelJob();
                            opJob.setCancelledBy(request.getRemoteUser());
                            outputJobManager.updateJobTracker(opJob);
                        }
                    }
                }
                    final Gson gson = new Gson();
                    response.getWriter().write(gson.toJson(responseMap));
                    response.setStatus(SlingHttpServletResponse.SC_OK);
                } catch (IllegalArgumentException e) {
                    final DxmlApiError error = new DxmlApiError(
                            DxmlErrorCodes.INVALID_REQUEST_PARAMS,
                            new StringBuilder("Invalid jobId ")
                                    .append(jobIdStr).toString());
                    LOG.warn("Error:  {}", error);
                    ResponseUtils
                            .updateStatusOfResponse(response,
                                    HttpServletResponse.SC_BAD_REQUEST,
                                    error.toString(), CONTENT_TYPE_JSON);
                    break;
                }
                break;
            default:
                break;
            }
        } catch (final Exception ex) {
            final DxmlApiError error = new DxmlApiError(
                    DxmlErrorCodes.TECHNICAL_ERROR, ex.getMessage());
            LOG.warn("Error: GET /bin/fmdita/output/jobs failed due to:  {}",
                    error, ex);
            ResponseUtils
                    .updateStatusOfResponse(response,
                            HttpServletResponse.SC_BAD_REQUEST,
                            error.toString(), CONTENT_TYPE_JSON);
        }
    }

    /**
     * bind method for output job manager
     *
     * @param outputJobManager
     */
    protected void bindOutputJobManager(final OutputJobManager outputJobManager) {
        this.outputJobManager = outputJobManager;
    }

    /**
     * unbind method for output job manager
     *
     * @param manager
     */
    protected void unbindOutputJobManager(final OutputJobManager manager) {
        // Clears the field only when the manager being unbound is the current one, so a late
        // unbind of an old instance does not drop a newer binding.
        if (this.outputJobManager == manager) {
            this.outputJobManager = null;
        }
    }
}
