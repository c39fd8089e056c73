/*
 * Stores a JobModel's state as JSON in a "data" property on a child node named by its execution
 * id, under a store node the model itself prepares and locates; the state can later be read back
 * or deleted. Encryption through CryptoSupport is applied on save and reversed on fetch whenever
 * isEncrypted is true, so that flag must not change between calls for one execution. The methods
 * without a session open a service-user resolver that try-with-resources closes, and they log
 * failures instead of throwing. Fetch and cleanup share getProcessNode to find the node.
 */
package com.adobe.guides.utils.service;

import com.adobe.aem.guides.utils.JsonUtils;
import com.adobe.fmdita.common.ClosableResolver;
import com.adobe.fmdita.common.ClosableResourceFactory;
import com.adobe.fmdita.common.RetriableRepoOps;
import com.adobe.granite.crypto.CryptoSupport;
import com.adobe.guides.core.exception.ApplicationException;
import com.adobe.guides.core.exception.GuidesException;
import com.adobe.guides.utils.dto.JobModel;

import java.util.Optional;

import javax.jcr.Node;
import javax.jcr.Session;

import org.apache.jackrabbit.commons.JcrUtils;
import org.osgi.service.component.annotations.Component;
import org.osgi.service.component.annotations.Reference;
import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

/**
 * This service is responsible for managing the lifecycle for retryable
 * sling-jobs. When a sling job is executed, the data in it can be encrypted
 * into JCR node. This service manages the creation and management of this node.
 */

@Component(service = JobResumeService.class)
public class JobResumeService {
    @Reference
    CryptoSupport cryptoSupport;

    @Reference
    JsonUtils jsonUtils;

    @Reference
    ClosableResourceFactory closableResourceFactory;

    private static final Logger logger = LoggerFactory.getLogger(JobResumeService.class);

    /**
     * Method with service user
     * 
     * @param jobModel
     */
    public void saveJobState(JobModel jobModel) {
        logger.info("Saving job state for step {}", jobModel.getClass().getName());
        String executionId = jobModel.getExecutionId();
        // Any exception, including the ApplicationException from the session overload, is logged
        // and swallowed here, so the caller cannot tell whether the save worked.
        try (ClosableResolver closableResolver = closableResourceFactory.getResolver("fmdita-serviceuser")) {
            Session session = closableResolver.getResolver().adaptTo(Session.class);
            saveJobState(session, jobModel);
        } catch (Exception e) {
            logger.error("Error in saving process state for executionId {}", executionId, e);
        }
    }

    /**
     * Method with session
     * 
     * @param session
     * @param jobModel
     * @throws ApplicationException
     */
    public void saveJobState(Session session, JobModel jobModel) throws ApplicationException {
        logger.info("Saving job state for step {}", jobModel.getClass().getName());
        // The lambda runs through RetriableRepoOps; if commitWithRetry yields no value,
        // orElseThrow raises ApplicationException.
        new RetriableRepoOps<>(session).commitWithRetry(() -> {
            try {
                String executionId = jobModel.getExecutionId();
                String tempStoreNodePath = jobModel.prepareAndFetchJobPersistenceNode(session);
                Node storeNode = session.getNode(tempStoreNodePath);
                // getOrAddNode reuses an existing node, so saving twice for one execution id
                // overwrites "data" instead of failing on a duplicate.
                Node executionNode = JcrUtils.getOrAddNode(storeNode, executionId, "nt:unstructured");
                // fetchSavedJobState must unprotect with the same isEncrypted result, or reading
                // the JSON fails.
                String json = jobModel.isEncrypted() ? cryptoSupport.protect(jsonUtils.getJson(jobModel))
                        : jsonUtils.getJson(jobModel);
                executionNode.setProperty("data", json);
            } catch (Exception e) {
                // Any failure while building the node or value is wrapped here, so session.save
                // below is skipped for this attempt.
                throw new GuidesException("Error while saving job state", e);
            }
            session.save();
            return true;
        }).orElseThrow(() -> new ApplicationException("Error while saving job state"));
    }

    /**
     * Method for fetching saved jobState
     * 
     * @param jobModel
     * @return data set JobModel
     */
    public Optional<JobModel> fetchSavedJobState(JobModel jobModel) {
        logger.info("Saving job state for executionId {}", jobModel.getExecutionId());
        try (ClosableResolver closableResolver = closableResourceFactory.getResolver("fmdita-serviceuser")) {
            Optional<Node> processNode = getProcessNode(jobModel, closableResolver.getResolver().adaptTo(Session.class));
            // Covers both a missing execution node and a failed lookup, since getProcessNode maps
            // errors to empty.
            if (!processNode.isPresent()) {
                return Optional.empty();
            }
            String data = jobModel.isEncrypted()
                    ? cryptoSupport.unprotect(processNode.get().getProperty("data").getString())
                    : processNode.get().getProperty("data").getString();
            // Deserializes into the runtime class of the given model; the argument only supplies
            // the class, execution id, store location and encryption flag.
            return Optional.of(jsonUtils.getObjectFromJsonString(data, jobModel.getClass()));
        } catch (Exception e) {
            logger.error("Error in fetching process state data for executionId {}", jobModel.getExecutionId(), e);
            // A missing "data" property, a decryption error or bad JSON all end here and look the
            // same to the caller as no saved state.
            return Optional.empty();
        }
    }

    /**
     * Clean up the process state saved from repository for current executionId
     * 
     * @param jobModel
     */
    public void cleanUpJobState(JobModel jobModel) {
        logger.info("Cleaning up saved job state for executionId {}", jobModel.getExecutionId());
        try (ClosableResolver closableResolver = closableResourceFactory.getResolver("fmdita-serviceuser")) {
            Session session = closableResolver.getResolver().adaptTo(Session.class);
            Optional<Node> processNode = getProcessNode(jobModel, session);
            // With no node there is nothing to remove, and no save is made.
            if (processNode.isPresent()) {
                processNode.get().remove();
                session.save();
            }
        } catch (Exception e) {
            logger.error("Error in cleaning process state node for executionId {}", jobModel.getExecutionId(), e);
        }

    }

    /**
     * Calls prepareAndFetchJobPersistenceNode just as a save does, then looks for the child named
     * by the execution id; any exception is logged and returned as empty.
     */
    private Optional<Node> getProcessNode(JobModel jobModel, Session session) {
        try {
            String jobPersistenceNodePath = jobModel.prepareAndFetchJobPersistenceNode(session);
            Node storeNode = session.getNode(jobPersistenceNodePath);
            return storeNode.hasNode(jobModel.getExecutionId()) ? Optional.of(storeNode.getNode(jobModel.getExecutionId()))
                    : Optional.empty();
        } catch (Exception e) {
            logger.error("Error in fetching process state node for executionId {}", jobModel.getExecutionId(), e);
            return Optional.empty();
        }
    }
}
