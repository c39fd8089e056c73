package com.adobe.dxml.service;

import com.adobe.dxml.dto.BaselineAsyncJobResultDto;
import com.adobe.dxml.util.common.BaselineUtils;
import com.adobe.fmdita.baselines.Baseline;
import com.adobe.guides.core.exception.DxmlInvalidResourceException;
import com.adobe.guides.core.exception.DxmlResourceNotFoundException;
import com.adobe.guides.dto.AuditInfo;

import javax.jcr.Node;
import javax.jcr.RepositoryException;
import javax.jcr.Session;

import org.osgi.service.component.annotations.Component;
import org.osgi.service.component.annotations.Reference;
import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

/**
 * Provides helper functions for duplicating a baseline.
 */
@Component(
    service = BaselineDuplicateService.class,
    property = {
            "service.description=Baseline duplicate handler",
            "service.vendor=Adobe"
    })
public class BaselineDuplicateService {

    private final static Logger log = LoggerFactory.getLogger(BaselineDuplicateService.class);

    @Reference
    BaselineUtils utils;

    @Reference
    BaselineAsyncJobStatusService statusService;

    public BaselineDuplicateService() {
        // not intended for manual call
    }

    /**
     * Get the name of saved baseline
     * @param sourcePath source path of the map for which the baseline needs to be duplicated
     * @param baselineNameToDuplicate baseline name to duplicate
     * @param baselineTitle title for the newly duplicated baseline
     * @param session session from caller
     * @return the baseline name saved
     * @throws RepositoryException
     * @throws DxmlInvalidResourceException
     */
    public String duplicateBaseline(String sourcePath, String baselineNameToDuplicate, String baselineTitle, Session session)
            throws RepositoryException, DxmlInvalidResourceException {
        // The map itself must exist before any baseline lookup; a missing map is reported as not
        // found rather than as an invalid request.
        if (!session.nodeExists(sourcePath)) {
            throw new DxmlResourceNotFoundException(sourcePath, "Baseline","Could not find the map to duplicate");
        }

        String baselinePath = utils.getBaselineNodePath(sourcePath, baselineNameToDuplicate);
        // The source baseline is resolved from the map path and its name, so a name that exists
        // under a different map still fails here.
        if (!session.nodeExists(baselinePath)) {
            log.debug("Baseline to duplicate doesn't exist on path {}", baselinePath);
            throw new DxmlResourceNotFoundException(sourcePath, "Baseline","Could not find the node to duplicate");
        }

        Node baselineNode = session.getNode(baselinePath);

        AuditInfo auditInfo = new AuditInfo(session.getUserID());

        // The new name is derived from the requested title, not copied from the source baseline,
        // so the duplicate gets its own node next to the original.
        String baselineName = utils.getNewBaselineName(sourcePath, baselineTitle, session);

        // get baseline object
        Baseline baseline = utils.getBaselineAfterAdjusting(baselineNode, session, false);
        // Name and title are overwritten on the loaded copy so the saved node carries the new
        // identity while keeping the source content.
        baseline.setBaselineName(baselineName);
        baseline.setBaselineTitle(baselineTitle);

        // Status is built from the source node before the new node exists; it is then relabelled
        // with the new name and flagged as a duplicate.
        BaselineAsyncJobResultDto baselineStatus = getBaselineStatus(baselineNode, session, sourcePath, baselineName);
        baselineStatus.setDuplicate(true);

        Node baselineRootNode = session.getNode(utils.getBaselineRootNodeUnderMap(sourcePath));
        // addNode is called on the baseline root; a name clash with an existing child would
        // surface here as a repository exception.
        Node newBaselineNode = baselineRootNode.addNode(baselineName);

        baseline.auditInfo = auditInfo;

        // Returns null when the save reports failure; the status update below still runs in that
        // case.
        String baselineNameSaved = saveBaselineNode(newBaselineNode, session, baseline, baselineName, session.getUserID());

        // store the duplicate's status for the status handler
        if (statusService.setBaselineJobDetails(baselineStatus, session)) {
            log.info(" successfully updated the status of the baseline {} under map {} ", baselineName, sourcePath);
        } else {
            log.info(" failed to update the status of the baseline {} under map {}", baselineName, sourcePath);
        }

        return baselineNameSaved;
    }

    /**
     * Get baseline status object for baseline being duplicated
     * @param baselineNode
     * @param session
     * @param sourcePath
     * @param baselineName
     * @return
     */
    public BaselineAsyncJobResultDto getBaselineStatus(Node baselineNode, Session session, String sourcePath, String baselineName) {
        // Copies the source baseline's status, then clears the job-specific fields so the
        // duplicate is not tied to the original job or user.
        BaselineAsyncJobResultDto baselineStatus = statusService.getStatusOfBaselineForANode(baselineNode, session, null);

        baselineStatus.setJobId("");

        // Error details may be absent; only clear the baseline reference when they are present.
        if (baselineStatus.getErrorDetails() != null) {
            baselineStatus.getErrorDetails().setBaseline("");
        }

        // duplicated baseline name
        baselineStatus.setBaselineName(baselineName);

        // update the source path
        baselineStatus.setSourcePath(sourcePath);

        // update the file path
        baselineStatus.setFilePath(sourcePath);

        // This is not a create reference baseline
        baselineStatus.setBaselineJobType("");
        baselineStatus.setUserId("");

        return baselineStatus;
    }

    /**
     * Save baseline node to jcr
     * @param newBaselineNode node to save the baseline to
     * @param session caller session
     * @param baseline baseline object
     * @param baselineName baseline name to save
     * @param user user id
     * @return
     * @throws RepositoryException
     */
    public String saveBaselineNode(Node newBaselineNode, Session session, Baseline baseline, String baselineName, String user) throws RepositoryException {
        // Returns the name only when saveToNode reports success, otherwise null.
        if (baseline.saveToNode(newBaselineNode, session, user, false)) {
            return baselineName;
        } else {
            return null;
        }
    }
}
