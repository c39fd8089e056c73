/*
 * Reads a topic-label job's status back from its temporary node under /var/dxml/temp/topiclabels.
 * fetchStatus maps the job id to a node path, answers MISSING when that node is absent or holds no
 * job id, and otherwise turns the stored properties into a BlStatusReponseDto. Plain properties
 * are read as strings defaulting to empty; those in FetchTopicLabelsProcess.BINARY_PROPERTIES are
 * read as binary and replaced by the default message when empty. Any error during lookup or
 * reading surfaces as a GuidesException.
 */
package com.adobe.dxml.service;

import com.adobe.dxml.dto.BlStatusReponseDto;
import com.adobe.dxml.util.BaselineNotificationUtils;
import com.adobe.fmdita.common.NodeUtils;
import com.adobe.guides.core.exception.GuidesException;

import java.util.Arrays;
import java.util.HashMap;
import java.util.Map;

import javax.jcr.Node;
import javax.jcr.RepositoryException;
import javax.jcr.Session;

import org.apache.commons.lang3.StringUtils;
import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

public class TempNodeJobStatusFetcher {

    private static final Logger log = LoggerFactory.getLogger(TempNodeJobStatusFetcher.class);

    public BlStatusReponseDto fetchStatus(String jobId, Session session) {
        log.debug("Inside TempNodeJobStatusFetcher for Job ID: {}", jobId);

        try {
            Node validNode = lookUpByJobIdForTopicLabels(jobId, session);
            // An absent node is reported as MISSING with the caller's job id, not as an error.
            if (validNode == null) {
                return new BlStatusReponseDto()
                        .setJobStatus(BaselineNotificationUtils.Status.MISSING.getStatus())
                        .setJobId(jobId);
            }
            Map<String, String> properties = readStatusPropertiesFromNode(validNode);
            BlStatusReponseDto response = BlStatusReponseDto.convertMapToResponse(properties);
            // A node that exists but has no stored job id is treated the same as an absent one.
            if (!StringUtils.isEmpty(response.getJobId())) {
                return response;}
            else{
                return new BlStatusReponseDto()
                        .setStatus(BaselineNotificationUtils.Status.MISSING)
                        .setJobId(jobId);
            }

        } catch (Exception e) {
            // This also catches the IllegalArgumentException from createPathFromJobId, so a
            // malformed job id surfaces as a GuidesException rather than MISSING.
            log.warn("Failed to fetch status from /var/dxml/temp nodes");
            throw new GuidesException("Failed to fetch status from /var/dxml/temp nodes");
        }
    }

    public  Map<String, String> readStatusPropertiesFromNode(Node node) {
        try {

            Map<String, String> properties = readPropertiesFromNode(node);

            // Iterates the writer's own list so the binary keys read here match those written; an
            // empty or absent value falls back to the default message string.
            for (String binaryProperty : FetchTopicLabelsProcess.BINARY_PROPERTIES) {
                String binaryString = NodeUtils.readBinaryPropertyAsString(node, binaryProperty);
                if (StringUtils.isEmpty(binaryString)) {
                    binaryString = BlStatusReponseDto.getDefaultMessageString();
                }
                properties.put(binaryProperty, binaryString);
            }

            return properties;

        } catch (Exception e) {
            throw new GuidesException(
                    "Failed to read properties for node "
                            + node, e
            );
        }
    }

    /**
     * Reads properties from a node into a map.
     *
     * @param node        The JCR node.
     * @return The map of properties.
     */

    public  Map<String, String> readPropertiesFromNode(Node node) {

        // Each key is read with an empty-string default, so an unset property yields "" and
        // fetchStatus treats a node without a job id as MISSING.
        Map<String, String> properties = new HashMap<>();

        properties.put("dxml-baseline-job-id", NodeUtils.getOptimizedStringProperty(node, "dxml-baseline-job-id", ""));
        properties.put("dxml-baseline-job-status", NodeUtils.getOptimizedStringProperty(node, "dxml-baseline-job-status", ""));
        properties.put("dxml-baseline-job-type", NodeUtils.getOptimizedStringProperty(node, "dxml-baseline-job-type", ""));
        properties.put("dxml-baseline-job-user", NodeUtils.getOptimizedStringProperty(node, "dxml-baseline-job-user", ""));
        return properties;
    }

    /**
     * Looks up a node by JobId.
     * @param jobId   The job ID.
     * @param session The JCR session.
     * @return The node, or null if not found.
     * @throws RepositoryException If a repository error occurs.
     */
    public Node lookUpByJobIdForTopicLabels(String jobId, Session session) throws RepositoryException {
        String path = createPathFromJobId(jobId);
        if (!session.nodeExists(path)) {
            return null;
        }
        return session.getNode(path);
    }

    /**
     * Create path for the Node storing the info for Topic Labels,
     * built from the first five "/"-separated fields of the job ID.
     */

    public String createPathFromJobId(String jobId) {
        // Keeps only the first five segments: "p1/p2/p3/p4/p5/x" maps to
        // /var/dxml/temp/topiclabels/p1/p2/p3/p4/p5, dropping "x". split discards trailing empty
        // strings, so "a/b/c/d/" has four fields and is rejected, while a leading "/" adds an
        // empty first field that counts toward the five.
        String[] jobIdFields = jobId.split("/");
        if (jobIdFields.length < 5) {
            throw new IllegalArgumentException("Invalid jobId format: " + jobId);
        }
        String[] pathFields = Arrays.copyOf(jobIdFields, 5);
        for (String field : pathFields) {
            // Rejecting "." and ".." segments keeps the built path beneath the topiclabels base.
            if (".".equals(field) || "..".equals(field)) {
                throw new IllegalArgumentException("Invalid jobId format: " + jobId);
            }
        }
        return "/var/dxml/temp/topiclabels/" + String.join("/", pathFields);
    }

}
