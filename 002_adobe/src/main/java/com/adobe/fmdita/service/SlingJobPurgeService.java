/*
 * Removes the jobs of one queue that the job manager reports as cancelled or succeeded, then logs
 * how many went and for which user. The queue name and user are held per thread, so a caller must
 * call setQueueName and setUsername on the same thread before purgeCancelledJobs or
 * purgeFinishedJobs; the values stay on that thread until set again.
 */
package com.adobe.fmdita.service;

import org.apache.felix.scr.annotations.Component;
import org.apache.felix.scr.annotations.Reference;
import org.apache.felix.scr.annotations.Service;
import org.apache.sling.event.jobs.Job;
import org.apache.sling.event.jobs.JobManager;
import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

/**
 * Removes finished or cancelled jobs of one job queue (topic). The queue and the user asking are
 * set before each purge.
 */
@Component(immediate = true)
@Service(SlingJobPurgeService.class)
public class SlingJobPurgeService {

	private static final Logger log = LoggerFactory.getLogger(SlingJobPurgeService.class);

	@Reference
	private JobManager jobManager;

	/**
	 * Per-thread, so two callers purging different queues at the same time each read their own
	 * queue name.
	 */
	private final ThreadLocal<String> callerQueueName = new ThreadLocal<String>();
	private final ThreadLocal<String> callerUsername = new ThreadLocal<String>();

	public void setQueueName(String queueName) {
		callerQueueName.set(queueName);
	}

	public void setUsername(String username) {
		callerUsername.set(username);
	}

	public void purgeCancelledJobs() {
		purge(JobManager.QueryType.CANCELLED);
	}

	public void purgeFinishedJobs() {
		purge(JobManager.QueryType.SUCCEEDED);
	}

	private void purge(JobManager.QueryType type) {
		int removed = 0;
		String queueName = callerQueueName.get();
		String username = callerUsername.get();
		// A limit of -1 asks for all matching jobs rather than a capped number.
		for (Job job : jobManager.findJobs(type, queueName, -1)) {
			// Only removals the job manager confirms are counted: with 5 jobs found and 1 not
			// removable, the log reports 4.
			if (jobManager.removeJobById(job.getId())) {
				removed++;
			}
		}
		log.info("User {} purged {} {} jobs of {}", username, removed, type, queueName);
	}

	protected void bindJobManager(JobManager jobManager) {
		this.jobManager = jobManager;
	}

	protected void unbindJobManager(JobManager jobManager) {
		if (this.jobManager == jobManager) {
			this.jobManager = null;
		}
	}
}
