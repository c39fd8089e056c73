/*
 * Finishes an asset delete in the background by consuming guides/asset/delete/postcleanup jobs. It
 * deletes the paths those jobs list through WCMCommandApi under a service-user resolver. The paths
 * arrive as a JSON array string in the hiddenPaths job property, and any exception marks the job
 * failed after logging.
 */
package com.adobe.fmdita.xmleditor.services;

import com.adobe.fmdita.common.ClosableResolver;
import com.adobe.fmdita.common.ClosableResourceFactory;
import com.adobe.fmdita.xmleditor.services.api.WCMCommandApi;
import com.google.gson.Gson;

import org.apache.felix.scr.annotations.Component;
import org.apache.felix.scr.annotations.Property;
import org.apache.felix.scr.annotations.Reference;
import org.apache.felix.scr.annotations.Service;
import org.apache.sling.api.resource.ResourceResolver;
import org.apache.sling.event.jobs.Job;
import org.apache.sling.event.jobs.consumer.JobExecutionContext;
import org.apache.sling.event.jobs.consumer.JobExecutionResult;
import org.apache.sling.event.jobs.consumer.JobExecutor;
import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

@Component
@Service(value={JobExecutor.class})
@Property(name = "job.topics",
        value = {
                "guides/asset/delete/postcleanup"
        })
public class DeletePostCleanupJob implements JobExecutor {

    // -- Inject Dependency Services
    @Reference
    WCMCommandApi wcmCommandApi;

    @Reference
    private ClosableResourceFactory closableResourceFactory;

    // -- internal attributes

    private static final Logger log = LoggerFactory.getLogger(DeletePostCleanupJob.class);

    @Override
    public JobExecutionResult process(Job job, JobExecutionContext jobExecutionContext) {
        // Declared outside the try so the catch block can log the parsed paths. It stays null if
        // the error came before or during parsing.
        String[] hiddenPaths = null;
        String hiddenPathsJsonString = "";
        try (ClosableResolver closableResolver = closableResourceFactory.getResolver("fmdita-serviceuser")) {
            hiddenPathsJsonString = job.getProperty("hiddenPaths", String.class);
            // Gson turns a value such as ["/a","/b"] into a two-element array, and a missing
            // property leaves hiddenPaths null.
            hiddenPaths = new Gson().fromJson(hiddenPathsJsonString, String[].class);
            ResourceResolver resourceResolver = closableResolver.getResolver();
            wcmCommandApi.delete(hiddenPaths, true, resourceResolver);
            return jobExecutionContext.result().succeeded();
        } catch (Exception e) {
            log.error("Failed to Perform Delete Post Cleanup for hiddenPaths {}, error: {}", hiddenPaths, e.getMessage());
        }
        // Reached only after the try block threw, since the success path returns inside it.
        return jobExecutionContext.result().failed();
    }

    protected void bindWcmCommandApi(WCMCommandApi wcmCommandApi) {
        this.wcmCommandApi = wcmCommandApi;
    }

    // Clears the field only if it still holds the instance being unbound. An unbind for an old
    // service that arrives after a replacement was bound therefore leaves the replacement in
    // place.
    protected void unbindWcmCommandApi(WCMCommandApi wcmCommandApi) {
        if (this.wcmCommandApi == wcmCommandApi) {
            this.wcmCommandApi = null;
        }
    }

    protected void bindClosableResourceFactory(ClosableResourceFactory closableResourceFactory) {
        this.closableResourceFactory = closableResourceFactory;
    }

    protected void unbindClosableResourceFactory(ClosableResourceFactory closableResourceFactory) {
        if (this.closableResourceFactory == closableResourceFactory) {
            this.closableResourceFactory = null;
        }
    }
}
