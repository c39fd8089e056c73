package com.adobe.dxml.service;

import com.adobe.dxml.dto.BaselineAsyncJobResultDto;
import com.adobe.dxml.dto.BaselineListInfoDto;
import com.adobe.dxml.enums.BaselineStates;
import com.adobe.dxml.util.BaselineNotificationUtils;
import com.adobe.dxml.util.common.BaselineUtils;
import com.adobe.fmdita.common.NodeUrlUtil;

import java.util.ArrayList;
import java.util.List;

import javax.jcr.Node;
import javax.jcr.NodeIterator;
import javax.jcr.RepositoryException;
import javax.jcr.Session;

import org.osgi.service.component.annotations.Component;
import org.osgi.service.component.annotations.Reference;
import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

@Component(service = BaselineListService.class, property = {
        "service.description=Baseline list handler",
        "service.vendor=Adobe"
})
public class BaselineListService {

    @Reference
    BaselineAsyncJobStatusService statusService;

    @Reference
    BaselineUtils baselineUtils;

    @Reference
    BaselineDynamicService baselineDynamicService;

    private static final Logger log = LoggerFactory.getLogger(BaselineListService.class);


    /**
     * Gets a list of baselines from a given source path. This method takes a source path
     * and a filter as input. It retrieves baseline information under the
     * specified path and returns a list of BaselineListInfoDto objects. Unless the filter
     * is ALL, the method filters the baselines based on their status.
     *
     * @param sourcePath      The source path from which to retrieve the baseline list.
     * @param filter          The filter to apply based on the baseline status.
     * @param addCreateCriteria Accepts and add createCriteria in response if true.
     * @return A list of BaselineListInfoDto objects representing the baseline
     *         information.
     * @throws RepositoryException If there is an error while accessing the repository.
     */
    public List<BaselineListInfoDto> getBaselineList(String sourcePath, BaselineStates filter, boolean addCreateCriteria, Session session) throws RepositoryException {
        Node baselineNode;
        NodeIterator iterator;
        Node tempNode;
        // Use the specified sourcePath for constructing the baseline path
        String baselinesNodePath = NodeUrlUtil.appendPath(sourcePath, "jcr:content/metadata/baselines/");
        // Prepare the list that will be returned
        List<BaselineListInfoDto> baselines = new ArrayList<>();

        // If baseline node exists then init iterator else return empty list
        if (session.nodeExists(baselinesNodePath)) {
            baselineNode = session.getNode(baselinesNodePath);
            // getNodes returns every child of the baselines node. Each child is read as one
            // baseline, so any child there must have the title property read below.
            iterator = baselineNode.getNodes();
        } else {
            // A missing baselines node is treated as "no baselines", not as an error, so callers
            // get an empty list for any path without baselines.
            log.debug("Baseline node does not exits for {}", sourcePath);
            return baselines;
        }

        // With the iterator, go through every node to get the information
        // about the baseline and add to the baseline list to return
        while (iterator.hasNext()) {
            tempNode = iterator.nextNode();

            // Fetch baseline status
            BaselineAsyncJobResultDto baselineStatus = statusService.getStatusOfBaselineForANode(tempNode, session, null);

            // Apply filter criteria based on the baseline status
            if (filter != BaselineStates.ALL) {
                // skip nodes that don't meet the filter criteria
                if (getBaselineStateFromJobStatus(baselineStatus.getStatus()) != filter) {
                    // Under COMPLETED only SUCCESS passes, and under PROCESSING only PENDING
                    // passes. Under FAILED every other job status passes.
                    log.debug("Filter criteria doesn't match for {}", sourcePath);
                    continue;
                }
            }

            // Get name and title from baseline node
            BaselineListInfoDto dto = getBaselineBasicInfo(tempNode);
            // Any job status other than SUCCESS or PENDING is reported as FAILED, so a baseline
            // whose job is still in an unmapped state shows as failed in the list.
            dto.setStatus(getBaselineStateFromJobStatus(baselineStatus.getStatus()).toString());

            if(baselineStatus.getErrorDetails() != null) {
                // Only the error code is copied into the message. Other error details are not
                // exposed in the list.
                dto.setMessage(baselineStatus.getErrorDetails().getCode());
            }

            if (addCreateCriteria) {
                // The selector is copied only on request, so listing responses stay small by
                // default.
                dto.setCreationCriteria(baselineStatus.getBaselineCreationSelector());
            }

            // This costs one extra repository lookup per listed baseline. A RepositoryException
            // from that lookup is swallowed and reported as non-dynamic, so it never aborts the
            // listing.
            dto.setDynamicBaseline(isBaselineDynamic(sourcePath, dto.getName(), session));

            baselines.add(dto);
        }
        return baselines;
    }

    /**
     * Retrieves basic information about a baseline node.
     * This method takes a baseline node as input and extracts its name and title properties.
     * The extracted name and title are stored in a BaselineListInfoDto object, which is returned.
     *
     * @param baselineNode The baseline node from which to retrieve the basic information.
     * @return A BaselineListInfoDto object containing the name and title of the baseline node.
     * @throws RepositoryException If there is an error while accessing the repository.
     */
    public BaselineListInfoDto getBaselineBasicInfo(Node baselineNode) throws RepositoryException {
        BaselineListInfoDto baseline = new BaselineListInfoDto();
        String name = baselineNode.getName();
        // The baseline node must carry fmdita-baselineTitle. If one child lacks it, the lookup
        // throws and the whole list call fails instead of skipping that child.
        String title = baselineNode.getProperty("fmdita-baselineTitle").getString();
        baseline.setName(name);
        baseline.setTitle(title);
        return baseline;
    }

    /**
     * Determines whether a baseline is dynamic.
     * This method checks if a baseline exists and is dynamic based on the provided source path and baseline name.
     * It delegates the check to the baselineDynamicService and handles potential RepositoryException.
     *
     * @param sourcePath   The source path from which to retrieve the baseline.
     * @param baselineName The name of the baseline to check.
     * @return True if the baseline exists and is dynamic, false otherwise.
     */
    public boolean isBaselineDynamic(String sourcePath, String baselineName, Session session) {
        try {
            if (!this.baselineDynamicService.doesBaselineExistAndIsDynamic(sourcePath, baselineName, session)) {
                // Both a missing baseline and a non-dynamic one yield false. Callers cannot tell
                // these two cases apart.
                return false;
            }
        } catch (RepositoryException e) {
            // The exception is the last argument with no matching placeholder, so SLF4J logs it
            // with its stack trace instead of formatting it into the message.
            log.warn("Could not get dynamic baseline: {} for map with name {} with exception", sourcePath, baselineName, e);
            return false;
        }
        return true;
    }

    /**
     * Converts a Baseline job status to a Baseline state.
     * This method maps the provided Baseline job status to the corresponding Baseline state.
     * If the status is SUCCESS, it returns COMPLETED. If the status is PENDING, it returns PROCESSING.
     * Otherwise, it returns FAILED.
     *
     * @param status The Baseline job status to convert.
     * @return The corresponding Baseline state.
     */
    public BaselineStates getBaselineStateFromJobStatus(BaselineNotificationUtils.Status status) {
        if (status == BaselineNotificationUtils.Status.SUCCESS) {
            return BaselineStates.COMPLETED;
        } else if (status == BaselineNotificationUtils.Status.PENDING) {
            return BaselineStates.PROCESSING;
        }
        // This also catches null and every status other than SUCCESS and PENDING.
        return BaselineStates.FAILED;
    }


    // Reads exactly one baseline, found by name, and returns a list of zero or one entries. Unlike
    // getBaselineList it ignores filter and never sets the dynamic flag, so those fields stay at
    // the DTO defaults.
    public List<BaselineListInfoDto> getBaselineListForABaselineName(String sourcePath, BaselineStates filter,
                                                                     boolean addCreateCriteria, Session session, String baselineName) throws RepositoryException {
        Node baselineNode;
        String baselinesNodePath = baselineUtils.getBaselineNodePath(sourcePath, baselineName);
        // Prepare the list that will be returned
        List<BaselineListInfoDto> baselines = new ArrayList<>();

        // If baseline node exists then fetch it else return empty list
        if (session.nodeExists(baselinesNodePath)) {
            baselineNode = session.getNode(baselinesNodePath);
        } else {
            // This log line names only the source path, not the baseline that was looked up.
            log.debug("Baseline node does not exits for {}", sourcePath);
            return baselines;
        }

            // Fetch baseline status
            BaselineAsyncJobResultDto baselineStatus = statusService.getStatusOfBaselineForANode(baselineNode, session, null);

            // Get name and title from baseline node
            BaselineListInfoDto dto = getBaselineBasicInfo(baselineNode);
            dto.setStatus(getBaselineStateFromJobStatus(baselineStatus.getStatus()).toString());

            if (baselineStatus.getErrorDetails() != null) {
                dto.setMessage(baselineStatus.getErrorDetails().getCode());
            }

            if (addCreateCriteria) {
                dto.setCreationCriteria(baselineStatus.getBaselineCreationSelector());
            }

            // The entry is added without any status check, so a failed baseline is still returned
            // here.
            baselines.add(dto);

        return baselines;
    }

}
