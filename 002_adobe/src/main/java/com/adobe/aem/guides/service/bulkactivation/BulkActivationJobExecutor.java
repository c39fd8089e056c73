/*
 * Runs queued jobs on the guides/bulkReplicate topic. It rebuilds options from four job properties
 * and opens a user resolver keyed by a fixed service-user name and the job's user. It then hands
 * the session, options and replicator to BulkActivationService. The job succeeds or fails by the
 * boolean the service returns. Any exception, including a missing resolver, is logged and turned
 * into a failed result carrying the exception's message.
 */
package com.adobe.aem.guides.service.bulkactivation;

import com.adobe.fmdita.common.ClosableResourceFactory;
import com.adobe.fmdita.common.ClosableUserResolver;
import com.adobe.guides.core.exception.GuidesException;
import com.day.cq.replication.Replicator;

import java.util.HashMap;
import java.util.Map;
import java.util.Objects;

import javax.jcr.Session;

import org.apache.sling.api.resource.ResourceResolver;
import org.apache.sling.event.jobs.Job;
import org.apache.sling.event.jobs.consumer.JobExecutionContext;
import org.apache.sling.event.jobs.consumer.JobExecutionResult;
import org.apache.sling.event.jobs.consumer.JobExecutor;
import org.osgi.service.component.annotations.Component;
import org.osgi.service.component.annotations.Reference;
import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

@Component(service = JobExecutor.class, property = {JobExecutor.PROPERTY_TOPICS + "=guides/bulkReplicate"})
public class BulkActivationJobExecutor implements JobExecutor {

    private static final Logger log = LoggerFactory.getLogger(BulkActivationJobExecutor.class);

    @Reference
    private ClosableResourceFactory closableResourceFactory;

    @Reference
    private Replicator replicator;
    
    @Reference
    private BulkActivationService bulkActivationService;

    @Override
    public JobExecutionResult process(Job job, JobExecutionContext context) {
        int progress = 0;
        // Progress starts at zero steps with an ETA of -1; later calls add 2 and then 3.
        context.initProgress(progress, -1);
        printMessage(context, "Bulk Activation job initialized");

        JobExecutionResult result = null;
        BulkActivationJobOptions jobProperties = new BulkActivationJobOptions(getPropertiesFromJob(job));
        
        // try-with-resources closes the resolver on every exit, including when the service throws.
        try (ClosableUserResolver loggedInResolver = closableResourceFactory.getUserResolver("fmdita-serviceuser", jobProperties.getUser())) {
            context.incrementProgressCount(2);
            printMessage(context, "Starting bulk activation execution");

            ResourceResolver resolver = loggedInResolver.getUserResolver()
                    .orElseThrow(() -> new GuidesException("Error in getting user resolver"));
            Session session = resolver.adaptTo(Session.class);
            // The job ID is only known here, after the options were built, so it is set before the
            // service writes it into the log.
            jobProperties.setJobId(job.getId());
            boolean isSuccess = bulkActivationService.startReplicationForPath(jobProperties, session,replicator);
            // The session is saved whether the replication reported success or failure.
            session.save();
            
            context.incrementProgressCount(3);
            
            if(!isSuccess) {
            	result = context.result().message("Bulk Activation failed").failed();	
            }else {
            	result = context.result().message("Bulk Activation succeeded").succeeded();
            }
            
            context.log("Job finished.");

        } catch (Exception e) {
            context.log("Bulk Activation failed");
            log.error("Error: Bulk Activation Failed", e);
            // A failed result is still returned, not thrown, so the job manager sees the
            // exception's message as the outcome.
            result = context.result().message(e.getMessage()).failed();
        }
        return result;
    }
    

    // Only these four properties are copied. Missing ones are left out so that they are defaulted
    // later by BulkActivationJobOptions.
    public Map<String, Object> getPropertiesFromJob(Job job) {
        Map<String, Object> jobProperties = new HashMap<>();
        jobProperties.put("user", job.getProperty("user", String.class));
        jobProperties.put("jsonStr", job.getProperty("jsonStr", String.class));
        jobProperties.put("trackProgress", job.getProperty("trackProgress", String.class));
        jobProperties.put("activationTarget", job.getProperty("activationTarget", String.class));
        // Dropping nulls lets BulkActivationJobOptions apply its defaults, so a job with no
        // activationTarget ends up with "publish".
        jobProperties.values().removeIf(Objects::isNull);
        return jobProperties;
    }

    public void printMessage(JobExecutionContext context, String message) {
        // Each message goes both to the job's own log and to the debug logger.
        context.log(message);
        log.debug(message);
    }

}
