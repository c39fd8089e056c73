package com.adobe.fmdita.service;

import java.io.Serializable;
import java.util.Date;
import java.util.Map;
import java.util.UUID;

import org.apache.felix.scr.annotations.Component;
import org.apache.felix.scr.annotations.Reference;
import org.apache.felix.scr.annotations.Service;
import org.apache.sling.commons.scheduler.Job;
import org.apache.sling.commons.scheduler.ScheduleOptions;
import org.apache.sling.commons.scheduler.Scheduler;
import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

/**
 * Schedules jobs on the host's scheduler under generated ids.
 */
@Component(immediate = true)
@Service(JobScheduler.class)
public class JobScheduler {

	private static final Logger log = LoggerFactory.getLogger(JobScheduler.class);

	@Reference
	private Scheduler scheduler;

	/**
	 * Runs the job first at fireDate, then every period seconds, times times in all (-1: no end).
	 *
	 * @return id of the scheduled job, or null when it could not be scheduled
	 */
	public String Schedule(Job job, Map<String, Serializable> config, Date fireDate, String name, String group,
			int times, long period) {
		// The random part keeps ids unique, so the same name and group scheduled twice gives two
		// jobs.
		String jobId = group + "." + name + "." + UUID.randomUUID();
		// canRunConcurrently(false): a run that falls due while the previous one is still going
		// does not start beside it.
		ScheduleOptions options = scheduler.AT(fireDate, times, period).name(jobId).config(config).canRunConcurrently(false);
		if (!scheduler.schedule(job, options)) {
			log.warn("Unable to schedule job {}", jobId);
			return null;
		}
		return jobId;
	}

	/** @return whether a job with the id was scheduled and is now removed */
	public boolean Unschedule(String jobId) {
		// A null id returns false without asking the scheduler.
		return jobId != null && scheduler.unschedule(jobId);
	}

	protected void bindScheduler(Scheduler scheduler) {
		this.scheduler = scheduler;
	}

	protected void unbindScheduler(Scheduler scheduler) {
		if (this.scheduler == scheduler) {
			this.scheduler = null;
		}
	}
}
