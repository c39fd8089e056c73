/*
 * Starts the broken-link upgrade by adding a job on the topic that BrokenLinkPostProcessJob
 * consumes, and reports the job as started. The job runs asynchronously, so the returned DTO
 * carries only the new job id; progress is read later through ParentMapsIndexUpgradeService.
 */
package com.adobe.fmdita.update.brokenLinks;

import com.adobe.fmdita.update.replace.ParentMapsIndexUpgradeDto;

import java.util.HashMap;
import java.util.Map;

import org.apache.felix.scr.annotations.Component;
import org.apache.felix.scr.annotations.Properties;
import org.apache.felix.scr.annotations.Property;
import org.apache.felix.scr.annotations.Reference;
import org.apache.felix.scr.annotations.Service;
import org.apache.sling.event.jobs.Job;
import org.apache.sling.event.jobs.JobManager;

@Component
@Service(BrokenLinkPostProcessService.class)
@Properties({@Property(name = "service.description", value = "Service for adding new post processing fields"),
        @Property(name = "service.vendor", value = "Adobe")})
public class BrokenLinkPostProcessService {
    @Reference
    private JobManager jobManager;

    public ParentMapsIndexUpgradeDto createUpgradeJob() {
        final Map<String, Object> props = new HashMap<>();
        // The job carries no properties; the executor finds its assets by query instead.
        final Job job = jobManager.addJob("com/adobe/dxml/brokenLinkUpgrade", props);

        // STARTED is reported as soon as the job is queued, before any asset has been processed.
        return new ParentMapsIndexUpgradeDto(ParentMapsIndexUpgradeDto.Status.STARTED, job.getId(), null);
    }

    protected void bindJobManager(final JobManager paramJobManager) {
        this.jobManager = paramJobManager;
    }

    protected void unbindJobManager(final JobManager paramJobManager) {
        if (this.jobManager == paramJobManager) {
            this.jobManager = null;
        }
    }
}
