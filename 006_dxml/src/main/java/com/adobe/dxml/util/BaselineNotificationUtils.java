/*
 * Builds notification titles and message texts for baseline operations and asynchronous jobs,
 * keyed by a Status enum. getJobStatus maps a Sling Job's state onto a Status, and that Status
 * then picks the wording in getNotificationTitle and the getNotificationMessage overloads. The
 * class holds no state, so its helpers can be called in any order.
 */
package com.adobe.dxml.util;

import java.util.Arrays;
import java.util.Optional;

import org.apache.commons.lang3.StringUtils;
import org.apache.sling.event.jobs.Job;

public class BaselineNotificationUtils {

	/**
	 * Status values used for baseline notifications.
	 */
	public static enum Status {
		SUCCESS("SUCCESS"), FAILURE("FAILURE"), CANCELLED("CANCELLED"), PENDING("PENDING"), MISSING(
				"MISSING"), INVALID("INVALID");

		/**
		 * Text that get() matches against; for every constant it equals the constant's own name.
		 */
		String status;

		Status(String status) {
			this.status = status;
		}

		public static Optional<Status> get(String status) {
			// Matching is exact and case-sensitive, so "success" or null yields an empty Optional
			// rather than an exception.
			return Arrays.stream(Status.values()).filter(env -> env.status.equals(status)).findFirst();
		}

		public String getStatus() {
			return this.status;
		}
	}

	/**
	 * Returns the notification title
	 * 
	 * @param operationName
	 * @param status
	 * @return
	 */
	public static String getNotificationTitle(String operationName, Status status) {
		// Any status other than SUCCESS, PENDING or CANCELLED falls through to the "Failed" title,
		// including FAILURE, MISSING, INVALID and null; e.g. ("Publish", MISSING) gives "Publish -
		// Failed".
		if (Status.SUCCESS == status) {
			return operationName + " - Success";
		} else if (Status.PENDING == status) {
			return operationName + " - Pending/Running";
		} else if (Status.CANCELLED == status) {
			return operationName + " - Cancelled";
		} else {
			return operationName + " - Failed";
		}
	}

	/**
	 * Returns the notification message
	 * 
	 * @param operationName
	 * @param status
	 * @param JobId
	 * @return
	 */
	public static String getNotificationMessage(String operationName, Status status, String JobId) {
		// As with the title, MISSING, INVALID and null statuses all produce the failed message.
		if (Status.SUCCESS == status) {
			return String.format("Async Job with ID:%s has completed successfully.", JobId);
		} else if (Status.PENDING == status) {
			return String.format("Async Job with ID:%s is pending/running.", JobId);
		} else if (Status.CANCELLED == status) {
			return String.format("Async Job with ID:%s has been cancelled.", JobId);
		} else {
			return String.format("Async Job with ID:%s has failed.", JobId);
		}
	}

	/**
	 * Returns the notification message
	 * 
	 * @param sourcePath
	 * @param status
	 * @return
	 */
	public static String getNotificationMessage(String sourcePath, Status status) {
		if (Status.SUCCESS == status) {
			return String.format("source: \"%s\" has completed successfully.", sourcePath);
		} else if (Status.PENDING == status) {
			return String.format("Source: \"%s\" is pending/running.", sourcePath);
		} else if (Status.CANCELLED == status) {
			return String.format("source: \"%s\" has been cancelled.", sourcePath);
		} else {
			return String.format("source: \"%s\" has failed.", sourcePath);
		}
	}

	/**
	 * Returns the notification message
	 * 
	 * @param sourcePath
	 * @param status
	 * @return
	 */
	public static String getNotificationMessage(String sourcePath, Status status, String baselineTitle,
			String baselineName) {

		// A title that is null, empty or only whitespace falls back to the name, e.g. title "  "
		// with name "b1" prints Baseline: "b1".
		String baselineNameOrTitle = StringUtils.isBlank(baselineTitle) ? baselineName
				: baselineTitle;

		// Calling toString() on the status means a null status throws NullPointerException; %n
		// inserts the platform line separator.
		return String.format("Map: \"%s\" %nBaseline: \"%s\" %nStatus : \"%s\" %n", sourcePath, baselineNameOrTitle,
				status.toString());
	}

	/**
	 * Returns the notification message
	 * 
	 * @param sourcePath
	 * @param status
	 * @return
	 */
	public static String getNotificationMessage(String sourcePath, Status status, String label, String labelOperation,
			String baselinename) {
		// Unlike the overload above, the baseline name is used exactly as given, with no fallback
		// from a title.
		return String.format(
				"Map: \"%s\" %nBaseline: \"%s\" %nStatus : \"%s\" %nLabel : \"%s\" %nOperation : \"%s\" %n", sourcePath,
				baselinename, status.toString(), label, labelOperation);
	}

	/**
	 * Check JobState and return Status.
	 * 
	 * @param jobId
	 * @return
	 */
	public static Status getJobStatus(Job jobId) {
		Job.JobState jobstate = jobId.getJobState();

		// Queued and running jobs both report PENDING, so callers cannot tell them apart.
		if (jobstate.equals(Job.JobState.ACTIVE) || jobstate.equals(Job.JobState.QUEUED)) {
			return Status.PENDING;
		} else if (jobstate.equals(Job.JobState.SUCCEEDED)) {
			return Status.SUCCESS;
		} else if (jobstate.equals(Job.JobState.STOPPED)) {
			return Status.CANCELLED;
		} else {
			// Every remaining job state, such as ERROR, GIVEN_UP or DROPPED, is reported as
			// FAILURE.
			return Status.FAILURE;
		}

	}

}
