/*
 * Immutable carrier for the state of an asynchronous baseline job: a status, the job id, and an
 * optional error message or result string. BaselineAsyncJobService fills it with STARTED and only
 * an id when a job is queued, and with the mapped state when a job is polled by id.
 */
package com.adobe.fmdita.rest.baselines.dto;

public class BaselineAsyncJobDto {
        private final Status status;
        private final String jobId;
        private final String errorMessage;
        private final String result;

        /**
         * MISSING is what a poll reports when the job manager returns no job for the id.
         */
        public enum Status {
                STARTED,
                FAILED,
                INPROGRESS,
                SUCCEED,
                MISSING,
                DELETED
        }

        public BaselineAsyncJobDto(Status status, String jobId, String errorMessage, String result) {
                this.status = status;
                this.jobId = jobId;
                this.errorMessage = errorMessage;
                this.result = result;
        }

        public Status getStatus() {
                return status;
        }

        public String getJobId() {
                return jobId;
        }

        public String getErrorMessage() {
                return errorMessage;
        }

        public String getResult() {
                return result;
        }
}
