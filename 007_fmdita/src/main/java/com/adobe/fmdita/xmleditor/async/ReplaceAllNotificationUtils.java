/*
 * Turns a replace-all job's outcome into notification text for the user. getJobStatus maps a Sling
 * job state onto the Status enum. getDetailsForStatus builds a ReplaceAllNotificationDto holding a
 * title, a per-path message with counts and a per-source message for that status. The three
 * convenience getters each call getDetailsForStatus and return one field of the result, passing an
 * empty payload or zero counts where the field they read does not use them.
 */
package com.adobe.fmdita.xmleditor.async;

import com.adobe.fmdita.xmleditor.dto.ReplaceAllNotificationDto;

import java.util.Arrays;
import java.util.Optional;

import org.apache.sling.event.jobs.Job;

public class ReplaceAllNotificationUtils {

    /**
     * Outcome codes for a replace-all job; each constant carries a string identical to its own
     * name.
     */
    public static enum Status {
        SUCCESS("SUCCESS"), FAILURE("FAILURE"), CANCELLED("CANCELLED"), PENDING("PENDING"), MISSING("MISSING"), INVALID("INVALID");

        String status;

        Status(String status) {
            this.status = status;
        }

        /**
         * Looks up a constant by an exact, case-sensitive match on its string, so "success" or
         * null yields an empty Optional rather than an exception.
         */
        public static Optional<Status> get(String status) {
            return Arrays.stream(Status.values()).filter(env -> env.status.equals(status)).findFirst();
        }

        public String getStatus() {
            return status;
        }
    }

    /**
     * Only the title is read, so the payload and counts passed down are placeholders; the title is
     * the DTO's own operationName field followed by a suffix such as " - Success".
     */
    public static String getNotificationTitle(String operationName, Status status) {
        ReplaceAllNotificationDto replaceAllNotificationDto = getDetailsForStatus(status, "", 0l, 0l, 0);
        return replaceAllNotificationDto.operationTitle;
    }

    public static String getNotificationMessage(Status status, String payload, Long totalOccurencesFound, Long totalOccurencesReplaced, int fileReplaced) {
        ReplaceAllNotificationDto replaceAllNotificationDto = getDetailsForStatus(status, payload, totalOccurencesFound, totalOccurencesReplaced, fileReplaced);
        return replaceAllNotificationDto.operationMessage;
    }

    public static String getNotificationMessage(String sourcePath, Status status) {
        ReplaceAllNotificationDto replaceAllNotificationDto = getDetailsForStatus(status, sourcePath, 0l, 0l, 0);
        return replaceAllNotificationDto.sourceOperationMessage;
    }

    /**
     * SUCCESS, PENDING and CANCELLED each get their own wording; every other value, including
     * FAILURE, MISSING, INVALID and null, falls through to the failed wording. Example for SUCCESS
     * with payload /content/a, found 10, replaced 7 and files 3: "... for path /content/a with 7
     * occurrences updated in 3 files out of total 10 files."
     */
    public static ReplaceAllNotificationDto getDetailsForStatus(Status status, String payload, Long totalOccurencesFound, Long totalOccurencesReplaced, int fileReplaced) {

        ReplaceAllNotificationDto replaceAllNotificationDto = new ReplaceAllNotificationDto();
        if (Status.SUCCESS == status) {

            replaceAllNotificationDto.status = status;
            replaceAllNotificationDto.operationTitle = replaceAllNotificationDto.operationName + " - Success";
            replaceAllNotificationDto.operationMessage = String.format("Replace All operation successfully completed for path %s with %d occurrences updated in %d files out of total %d files.", payload, totalOccurencesReplaced, fileReplaced, totalOccurencesFound);
            replaceAllNotificationDto.sourceOperationMessage = String.format("source: \"%s\" has completed successfully.", payload);

        } else if (Status.PENDING == status) {

            replaceAllNotificationDto.status = status;
            replaceAllNotificationDto.operationTitle = replaceAllNotificationDto.operationName + " - Pending/Running";
            replaceAllNotificationDto.operationMessage = String.format("Replace All operation for path %s is currently in progress.", payload);
            replaceAllNotificationDto.sourceOperationMessage = String.format("Source: \"%s\" is pending/running.", payload);

        } else if (Status.CANCELLED == status) {

            replaceAllNotificationDto.status = status;
            replaceAllNotificationDto.operationTitle = replaceAllNotificationDto.operationName + " - Cancelled";
            replaceAllNotificationDto.operationMessage = String.format("Replace All operation aborted for path %s. %d occurrences updated in %d files out of %d files before abort operation was completed.", payload, totalOccurencesReplaced, fileReplaced, totalOccurencesFound);
            replaceAllNotificationDto.sourceOperationMessage = String.format("source: \"%s\" has been cancelled.", payload);

        } else {

            replaceAllNotificationDto.status = status;
            replaceAllNotificationDto.operationTitle = replaceAllNotificationDto.operationName + " - Failed";
            replaceAllNotificationDto.operationMessage = String.format("Replace All operation failed for path %s.%d occurrences updated in %d files out of %d files before operation failed.", payload, totalOccurencesReplaced, fileReplaced, totalOccurencesFound);
            replaceAllNotificationDto.sourceOperationMessage = String.format("source: \"%s\" has failed.", payload);

        }
        return replaceAllNotificationDto;
    }

    /**
     * ACTIVE and QUEUED both count as PENDING, SUCCEEDED as SUCCESS and STOPPED as CANCELLED; any
     * other state, such as ERROR or GIVEN_UP, is reported as FAILURE.
     */
    public static Status getJobStatus(Job jobId) {
        Job.JobState jobstate = jobId.getJobState();
        if (jobstate.equals(Job.JobState.ACTIVE) || jobstate.equals(Job.JobState.QUEUED)) {
            return Status.PENDING;
        } else if (jobstate.equals(Job.JobState.SUCCEEDED)) {
            return Status.SUCCESS;
        } else if (jobstate.equals(Job.JobState.STOPPED)) {
            return Status.CANCELLED;
        }
        return Status.FAILURE;
    }

}
