/*
 * Builds the status answer for one apply-preset job by reading the status property of the node
 * named by the job id under the apply-preset temp folder. The job id is echoed back in every case.
 */
package com.adobe.fmdita.rest.folderprofiles.service;

import com.adobe.fmdita.rest.folderprofiles.dto.ApplyPresetResponseDto;
import com.adobe.guides.core.common.Status;

import javax.jcr.Node;
import javax.jcr.RepositoryException;
import javax.jcr.Session;

import org.apache.commons.lang3.StringUtils;
import org.osgi.service.component.annotations.Component;

@Component(service = ApplyPresetService.class)
public class ApplyPresetService {
    public ApplyPresetResponseDto getApplyPresetStatus(String jobId, Session session) throws RepositoryException {
        ApplyPresetResponseDto applyPresetResponseDto = new ApplyPresetResponseDto();
        applyPresetResponseDto.setJobId(jobId);
        // The job id is appended to the folder path as given; if no node exists there, the answer
        // is FAILED with "Failed to find job".
        if (session.nodeExists("/var/dxml/temp/folderprofiles/applypresets/" + jobId)) {
            Node node = session.getNode("/var/dxml/temp/folderprofiles/applypresets/" + jobId);
            if (node.hasProperty("status")) {
                String status = node.getProperty("status").getString();
                applyPresetResponseDto.setStatus(status);
                // FINISHED and EXECUTING each get a fixed message; any other stored status is
                // passed through with no message set.
                if (StringUtils.equals(status, Status.FINISHED.toString())) {
                    applyPresetResponseDto.setMessage("Job completed successfully");
                    applyPresetResponseDto.setStatus(Status.FINISHED.toString());
                } else if (StringUtils.equals(status, Status.EXECUTING.toString())) {
                    applyPresetResponseDto.setMessage("Job in progress");
                    applyPresetResponseDto.setStatus(Status.EXECUTING.toString());
                }
            } else {
                // A job node without a status property is reported as FAILED.
                applyPresetResponseDto.setMessage("Failed to find job status");
                applyPresetResponseDto.setStatus(Status.FAILED.toString());
            }
        } else {
            applyPresetResponseDto.setMessage("Failed to find job");
            applyPresetResponseDto.setStatus(Status.FAILED.toString());

        }
        return applyPresetResponseDto;
    }
}
