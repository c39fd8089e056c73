/*
 * Carries the state of a peer-link job back to the client: the job id, a status string, a message
 * and, once finished, the list of peer data. Each setter returns this so calls can be chained, as
 * the servlet does when building its STARTED reply.
 */
package com.adobe.fmdita.xmleditor.peerlinks.dto;

import com.adobe.fmdita.reports.visitors.PeerVisitor;

import java.util.List;

public class JobStatusResponseDto {

    private String jobId;
    private String message;
    private String status;
    private List<PeerVisitor.PeerData> data;

    public List<PeerVisitor.PeerData> getData() {
        return data;
    }

    public JobStatusResponseDto setData(List<PeerVisitor.PeerData> data) {
        this.data = data;
        return this;
    }

    public String getJobId() {
        return jobId;
    }

    public JobStatusResponseDto setJobId(String jobId) {
        this.jobId = jobId;
        return this;
    }

    public String getMessage() {
        return message;
    }

    public JobStatusResponseDto setMessage(String message) {
        this.message = message;
        return this;
    }

    public String getStatus() {
        return status;
    }

    public JobStatusResponseDto setStatus(String status) {
        this.status = status;
        return this;
    }
}
