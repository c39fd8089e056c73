/*
 * Queues parent-maps indexing jobs with the Sling JobManager and reports their state as
 * ParentMapsIndexUpgradeDto. Both create methods return STARTED with the new job id at once; the
 * work runs asynchronously in the executor registered for the topic, and callers poll
 * getUpgradeJobStatus with that id.
 */
package com.adobe.fmdita.update.replace;

import java.util.HashMap;
import java.util.Map;
import java.util.Set;

import org.apache.felix.scr.annotations.Component;
import org.apache.felix.scr.annotations.Properties;
import org.apache.felix.scr.annotations.Property;
import org.apache.felix.scr.annotations.Reference;
import org.apache.felix.scr.annotations.Service;
import org.apache.sling.event.jobs.Job;
import org.apache.sling.event.jobs.JobManager;

@Component
@Service(ParentMapsIndexUpgradeService.class)
@Properties({
        @Property(name = "service.description", value = "Find Replace Upgrade Service"),
        @Property(name = "service.vendor", value = "Adobe")
})
public class ParentMapsIndexUpgradeService {
    // Must match the job.topics property of ParentMapsIndexUpgradeJob, which reads the paths and
    // root properties set below.
    static final String topic = "com/adobe/dxml/parentMapsIndexUpgrade";
    static final String migrationTopic = "com/adobe/dxml/parentMapsIndexUpgrade/migration";
    @Reference
    private JobManager jobManager;

    public ParentMapsIndexUpgradeDto createUpgradeJob(String root, Set<String> paths) {
        Map<String, Object> props = new HashMap<>();
        props.put("paths", paths);
        props.put("root", root);
        Job job = jobManager.addJob(topic, props);
        return new ParentMapsIndexUpgradeDto(ParentMapsIndexUpgradeDto.Status.STARTED, job.getId(), null);
    }

    // Same as createUpgradeJob but on the migration topic, and the job also carries
    // excludedFolders.
    public ParentMapsIndexUpgradeDto createUpgradeJobForMigration(String root, Set<String> paths, Set<String> excludedFolders) {
        Map<String, Object> props = new HashMap<>();
        props.put("paths", paths);
        props.put("root", root);
        props.put("excludedFolders", excludedFolders);
        Job job = jobManager.addJob(migrationTopic, props);
        return new ParentMapsIndexUpgradeDto(ParentMapsIndexUpgradeDto.Status.STARTED, job.getId(), null);
    }

    public ParentMapsIndexUpgradeDto getUpgradeJobStatus(String jobId) {
        Job job = jobManager.getJobById(jobId);
        ParentMapsIndexUpgradeDto.Status status;
        String message = "";
        if (job != null) {
            Job.JobState jobState = job.getJobState();
            // ACTIVE, QUEUED and STOPPED count as still running and leave the message empty;
            // ERROR, DROPPED and GIVEN_UP map to FAILED, and any other state, such as SUCCEEDED,
            // maps to SUCCEEDED, both with the job's result message.
            if (jobState.equals(Job.JobState.ACTIVE) || jobState.equals(Job.JobState.QUEUED) || jobState.equals(Job.JobState.STOPPED)) {
                status = ParentMapsIndexUpgradeDto.Status.IN_PROGRESS;
            } else if (jobState.equals(Job.JobState.ERROR) || jobState.equals(Job.JobState.DROPPED) || jobState.equals(Job.JobState.GIVEN_UP)) {
                status = ParentMapsIndexUpgradeDto.Status.FAILED;
                message = job.getResultMessage();
            } else {
                status = ParentMapsIndexUpgradeDto.Status.SUCCEEDED;
                message = job.getResultMessage();
            }
        } else {
            // An id unknown to the JobManager, such as a mistyped one, is reported as FAILED
            // rather than raised as an error.
            status = ParentMapsIndexUpgradeDto.Status.FAILED;
            message = "Job not found";
        }
        return new ParentMapsIndexUpgradeDto(status, jobId, message);
    }

    protected void bindJobManager(JobManager jobManager) {
        this.jobManager = jobManager;
    }

    // Clears the reference only if it is the instance being unbound.
    protected void unbindJobManager(JobManager jobManager) {
        if (this.jobManager == jobManager) {
            this.jobManager = null;
        }
    }
}
