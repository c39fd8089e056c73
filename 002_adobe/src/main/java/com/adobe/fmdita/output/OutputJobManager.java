package com.adobe.fmdita.output;

import java.util.ArrayList;
import java.util.Collection;
import java.util.Map;
import java.util.UUID;
import java.util.concurrent.ConcurrentHashMap;

import javax.jcr.Node;
import javax.jcr.RepositoryException;
import javax.jcr.Session;

import org.apache.felix.scr.annotations.Activate;
import org.apache.felix.scr.annotations.Component;
import org.apache.felix.scr.annotations.Modified;
import org.apache.felix.scr.annotations.Property;
import org.apache.felix.scr.annotations.Service;
import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

import com.adobe.fmdita.common.ComponentBase;

/**
 * Tracks the output jobs running on this instance, by id, and the job the current thread works on.
 * Its settings (e.g. whether users may cancel outputs) are read with getConfig/getValues.
 */
@Component(immediate = true, metatype = true, label = "Output Job Manager")
@Service(OutputJobManager.class)
public class OutputJobManager {

	private static final Logger log = LoggerFactory.getLogger(OutputJobManager.class);
	private static final String OUTPUT_HISTORY_ROOT = "/var/dxml/metadata/outputHistory/";

	@Property(boolValue = true)
	static final String ALLOW_CANCELLATION = "output.allow.cancellation";

	/**
	 * Volatile, and activate swaps in a fully built object, so readers see either the old or the
	 * new settings and never a partly built one.
	 */
	private volatile ComponentBase base = new ComponentBase();
	/**
	 * Keyed by the UUID string; it is read and written from many request threads.
	 */
	private final Map<String, OutputJob> jobs = new ConcurrentHashMap<>();
	/**
	 * Per thread. Pooled threads keep their job until resetCurrentJob removes it.
	 */
	private final ThreadLocal<OutputJob> currentJob = new ThreadLocal<>();

	@Activate
	@Modified
	protected void activate(Map<String, Object> properties) {
		ComponentBase next = new ComponentBase();
		next.init(java.util.Arrays.asList(ALLOW_CANCELLATION));
		// A missing setting defaults to true, the same default as the @Property.
		next.setValue(ALLOW_CANCELLATION, properties == null ? Boolean.TRUE
				: properties.getOrDefault(ALLOW_CANCELLATION, Boolean.TRUE));
		base = next;
	}

	/** @return the configured value, or null when it is not set */
	public Object getConfig(String key) {
		return base.getConfig(key);
	}

	public Map<String, Object> getValues() {
		return base.getValues();
	}

	/** Creates a job, tracks it and makes it the current thread's job. */
	public OutputJob createNewOutputJob(String jobId, String sourcePath) {
		// Ids that are not UUIDs are turned into the same UUID each time, so getJob finds the job
		// again by that id.
		OutputJob job = new OutputJob(toUuid(jobId), sourcePath);
		jobs.put(job.getJobId().toString(), job);
		currentJob.set(job);
		return job;
	}

	public OutputJob getJob(String jobId) {
		// The same conversion as createNewOutputJob; a null id gives null.
		return jobId == null ? null : jobs.get(toUuid(jobId).toString());
	}

	public OutputJob getJob(UUID jobId) {
		return jobId == null ? null : jobs.get(jobId.toString());
	}

	public Collection<OutputJob> getAllJobs() {
		// A copy, so callers can iterate while jobs are added or removed.
		return new ArrayList<>(jobs.values());
	}

	/** Stores the job's latest state; finished jobs stop being tracked. */
	public void updateJobTracker(OutputJob job) {
		String id = job.getJobId().toString();
		// Finished jobs are removed; otherwise the map would keep every job ever run.
		if (job.isDone() || job.isCancelled() || job.isFailed()) {
			jobs.remove(id);
		} else {
			jobs.put(id, job);
		}
	}

	public OutputJob getCurrentJob() {
		return currentJob.get();
	}

	public void setCurrentJob(OutputJob job) {
		currentJob.set(job);
	}

	/** Ends the current thread's job: it stops being tracked once done, failed or cancelled. */
	public void resetCurrentJob() {
		OutputJob job = currentJob.get();
		if (job != null) {
			updateJobTracker(job);
		}
		// Cleared even when no job was set, so the thread starts clean next time.
		currentJob.remove();
	}

	/**
	 * Cancels an output that no running job tracks (e.g. left over from a restart) by marking its
	 * history node cancelled.
	 */
	public void cancelNullJobs(String sourcePath, Session session, String jobId, String user) {
		try {
			// Example: "/var/dxml/metadata/outputHistory/" + map node identifier + "/" + jobId. A
			// missing source path throws and is only logged.
			String historyPath = OUTPUT_HISTORY_ROOT + session.getNode(sourcePath).getIdentifier() + "/" + jobId;
			if (session.nodeExists(historyPath)) {
				Node historyNode = session.getNode(historyPath);
				Preset.setOutputHistoryStatus(historyNode, "Cancelled", false);
				historyNode.setProperty("cancelledBy", user);
				session.save();
			}
		} catch (RepositoryException e) {
			log.warn("Failed to cancel output {} of {}", jobId, sourcePath, e);
		}
	}

	private static UUID toUuid(String jobId) {
		try {
			return UUID.fromString(jobId);
		} catch (IllegalArgumentException e) {
			// Name-based UUID, which is deterministic: the same string always gives the same UUID.
			// A null id throws NullPointerException, which this catch does not handle.
			return UUID.nameUUIDFromBytes(jobId.getBytes(java.nio.charset.StandardCharsets.UTF_8));
		}
	}
}
