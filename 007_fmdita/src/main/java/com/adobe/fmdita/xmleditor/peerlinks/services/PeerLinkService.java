/*
 * Answers status requests for peer-link jobs by reading the node that a GetPeerLinksProcess job
 * writes under /var/dxml/temp/peer and turning it into a JobStatusResponseDto.
 * checkJobStatusForPeerLinks validates the job id, reads the stored status and passes the DTO to
 * one handler per case, and each handler sets status, message and data together.
 */
package com.adobe.fmdita.xmleditor.peerlinks.services;

import com.adobe.aem.guides.utils.JsonUtils;
import com.adobe.fmdita.common.ReferenceType;
import com.adobe.fmdita.reports.visitors.PeerVisitor;
import com.adobe.fmdita.uuid.UuidUtils;
import com.adobe.fmdita.xmleditor.peerlinks.dto.JobStatusResponseDto;
import com.fasterxml.jackson.core.type.TypeReference;

import java.io.IOException;
import java.io.InputStream;
import java.nio.charset.StandardCharsets;
import java.util.List;

import javax.jcr.Node;
import javax.jcr.RepositoryException;
import javax.jcr.Session;

import org.apache.commons.io.IOUtils;
import org.osgi.service.component.annotations.Component;

@Component(
        service = PeerLinkService.class,
        property = {
                "service.description=Peer link service clas used to hanle peer link servlet",
                "service.vendor=Adobe" })
public class PeerLinkService {
    // Property name shared with GetPeerLinksProcess, which writes the job's JSON result under it.
    public static final String CONTENT = "content";
    public static final String JOB_FAILED = "Job failed";

    public enum JobStatusEnum {
        STARTED, INPROGRESS, SUCCEEDED, ERROR
    }

    public JobStatusResponseDto checkJobStatusForPeerLinks(Session session, String jobId)
            throws RepositoryException, IOException {
        JobStatusResponseDto jobStatusResponseDto = new JobStatusResponseDto();
        jobStatusResponseDto.setJobId(jobId);
        // The id is appended to a path, so only a single non-empty segment is accepted. For
        // example, "a/b" or ".." is answered with "Failed to find job" without reading the
        // repository.
        if (!isSingleSegment(jobId) || !session.nodeExists("/var/dxml/temp/peer/" + jobId)) {
            return createErrorResponse(jobStatusResponseDto, "Failed to find job");
        }

        Node node = session.getNode("/var/dxml/temp/peer/" + jobId);
        if (!node.hasProperty("status")) {
            return createErrorResponse(jobStatusResponseDto, "Failed to find job status");
        }

        String status = node.getProperty("status").getString();
        jobStatusResponseDto.setStatus(status);

        // A stored SUCCEEDED or ERROR is handled explicitly; any other value, such as INPROGRESS,
        // is reported as in progress.
        switch (status) {
            case "SUCCEEDED":
                handleSuccessStatus(node, jobStatusResponseDto);
                break;
            case "ERROR":
                handleErrorStatus(jobStatusResponseDto);
                break;
            default:
                handleInProgressStatus(jobStatusResponseDto);
                break;
        }

        return jobStatusResponseDto;
    }

    private static boolean isSingleSegment(String jobId) {
        return jobId != null && !jobId.isEmpty() && jobId.indexOf('/') < 0
                && !".".equals(jobId) && !"..".equals(jobId);
    }

    private JobStatusResponseDto createErrorResponse(JobStatusResponseDto dto, String message) {
        dto.setMessage(message);
        dto.setStatus(JobStatusEnum.ERROR.toString());
        dto.setData(null);
        return dto;
    }

    // A SUCCEEDED node without content is turned into ERROR with "Job failed"; otherwise the UTF-8
    // content is parsed as a JSON list of PeerData.
    private void handleSuccessStatus(Node node, JobStatusResponseDto dto) throws RepositoryException, IOException {
        if (node.hasProperty(CONTENT)) {
            InputStream contentBinary = node.getProperty(CONTENT).getBinary().getStream();
            String content = IOUtils.toString(contentBinary, StandardCharsets.UTF_8.name());
            dto.setMessage("Job completed successfully");
            dto.setData((List<PeerVisitor.PeerData>) JsonUtils.getInstance()
                    .getObjectFromJsonString(content, new TypeReference<List<PeerVisitor.PeerData>>() {
                    }));
        } else {
            dto.setStatus(JobStatusEnum.ERROR.toString());
            dto.setMessage(JOB_FAILED);
            dto.setData(null);
        }
    }

    // The stored error content is not read here, so the client gets the fixed JOB_FAILED message.
    private void handleErrorStatus(JobStatusResponseDto dto) {
        dto.setStatus(JobStatusEnum.ERROR.toString());
        dto.setMessage(JOB_FAILED);
        dto.setData(null);
    }

    private void handleInProgressStatus(JobStatusResponseDto dto) {
        dto.setStatus(JobStatusEnum.INPROGRESS.toString());
        dto.setMessage("Job in progress");
        dto.setData(null);
    }

    // UUID references are resolved to a repository path through UuidUtils; any other type is taken
    // to be a path already.
    public String getAssetPath(ReferenceType type, String asset, Session session) {
		return (type == ReferenceType.UUID) ? UuidUtils.getPathFromUUID(asset, session) : asset;
	}
}
