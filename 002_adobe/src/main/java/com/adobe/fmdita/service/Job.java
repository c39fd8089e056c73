package com.adobe.fmdita.service;

import java.util.UUID;

import com.adobe.guides.core.exception.JobCancelledException;

/**
 * A long running job that a user may cancel. Work checks {@link #cancelIfRequired(Job)} between steps.
 */
public class Job {

	private final UUID jobId;
	/**
	 * Starts cancellable; while false, a cancel request waits instead of being dropped.
	 */
	private volatile boolean cancellable = true;
	private volatile boolean cancellationRequested;
	private volatile boolean cancelled;
	private volatile boolean done;
	private volatile boolean failed;
	private volatile String cancelledBy = "";

	public Job(UUID jobId) {
		this.jobId = jobId;
	}

	/** Throws when cancellation of the job was asked for while it is cancellable; a null job is never cancelled. */
	public static void cancelIfRequired(Job job) {
		// A request made while not cancellable stays pending and fires at the first check after
		// cancellable is true again.
		if (job != null && job.cancellationRequested && job.cancellable) {
			// Set only here, in the checking thread, before the exception unwinds the work.
			job.cancelled = true;
			throw new JobCancelledException();
		}
	}

	/** Asks the job to stop at its next check. */
	public void cancelJob() {
		// Does not stop anything by itself; nothing happens until the work calls cancelIfRequired.
		cancellationRequested = true;
	}

	public UUID getJobId() {
		return jobId;
	}

	public boolean isCancellable() {
		return cancellable;
	}

	public void setCancellable(boolean cancellable) {
		this.cancellable = cancellable;
	}

	public boolean isCancellationRequested() {
		return cancellationRequested;
	}

	public boolean isCancelled() {
		return cancelled;
	}

	public boolean isDone() {
		return done;
	}

	public void setDone(boolean done) {
		this.done = done;
	}

	public boolean isFailed() {
		return failed;
	}

	public void setFailed(boolean failed) {
		this.failed = failed;
	}

	public String getCancelledBy() {
		return cancelledBy;
	}

	public void setCancelledBy(String cancelledBy) {
		this.cancelledBy = cancelledBy;
	}
}
