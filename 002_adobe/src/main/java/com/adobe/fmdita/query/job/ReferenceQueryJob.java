/*
 * Runs the queued "guides/deleteReferences" Sling jobs. It reads the semicolon-joined item string,
 * URL-decodes and splits it, and asks the service for the reference report using a service-user
 * session. The report is serialized to JSON as the job's result message, which
 * getReferenceJobStatus later parses back into ReferenceInformation. Any exception is recorded as
 * the result message and the job is marked failed.
 */
package com.adobe.fmdita.query.job;

import com.adobe.aem.guides.utils.JsonUtils;
import com.adobe.fmdita.common.ClosableResolver;
import com.adobe.fmdita.common.ClosableResourceFactory;
import com.adobe.fmdita.query.dto.ReferenceInformation;
import com.adobe.fmdita.query.service.ReferenceQueryService;

import java.net.URLDecoder;

import javax.jcr.Session;

import org.apache.sling.api.resource.ResourceResolver;
import org.apache.sling.event.jobs.Job;
import org.apache.sling.event.jobs.consumer.JobExecutionContext;
import org.apache.sling.event.jobs.consumer.JobExecutionResult;
import org.apache.sling.event.jobs.consumer.JobExecutor;
import org.osgi.framework.ServiceException;
import org.osgi.service.component.annotations.Component;
import org.osgi.service.component.annotations.Reference;
import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

@Component (service = JobExecutor.class, property = "job.topics=guides/deleteReferences")
public class ReferenceQueryJob implements JobExecutor {

    private final Logger log = LoggerFactory.getLogger(ReferenceQueryJob.class);

    @Reference
    private ClosableResourceFactory closableResourceFactory;

    @Reference
    private ReferenceQueryService referenceQueryService;

    @Override
    public JobExecutionResult process(Job job, JobExecutionContext context) {
        // Used only in the log line, so a missing value is replaced by an empty string.
        String userId = job.getProperty("userId", String.class);
        if (userId == null) {
            userId = "";
        }
        // Try-with-resources closes the service resolver after the report is built, on the error
        // paths too.
        try (final ClosableResolver serviceResolver = closableResourceFactory.getResolver("fmdita-serviceuser");) {
            ResourceResolver resourceResolver = serviceResolver.getResolver();
            Session session = resourceResolver.adaptTo(Session.class);
            log.info("Received request to get safe delete report for user {} ", userId);
            String itemString = job.getProperty("itemString", String.class);
            // Example: "a;%2Fb" decodes to "a;/b" and splits to ["a", "/b"]. An empty string
            // splits to [""], a path the service filters out, which gives an empty report.
            itemString = URLDecoder.decode(itemString, "UTF-8");
            String[] items = itemString.split(";");
            ReferenceInformation referenceInformation = null;
            referenceInformation = referenceQueryService.getFileReferenceDetailsForDeleteOperation(items, session);
            // This JSON string is the only place the report is kept; the status endpoint
            // deserializes it.
            return context.result().message(JsonUtils.getInstance().getJson(referenceInformation)).succeeded();
        }
        catch (ServiceException e) {
            // The service wraps repository errors in ServiceException, so walk failures land here
            // and fail the job with the exception's message.
            log.info("Error from service while generating reference data", e);
            return context.result().message(e.getMessage()).failed();
        }
        catch (Exception e) {
            log.error("Reference job failed for delete operation", e);
            return context.result().message(e.getMessage()).failed();
        }
    }
}
