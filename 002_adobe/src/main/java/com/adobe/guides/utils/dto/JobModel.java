package com.adobe.guides.utils.dto;

import javax.jcr.RepositoryException;
import javax.jcr.Session;

/**
 * State of a resumable job, serialised to JSON and stored under a node named by its execution id.
 */
public abstract class JobModel {
    protected String executionId;

    /**
     *
     * @return execution Id
     */
    public String getExecutionId() {
        return executionId;
    }

    /**
     *
     * @param executionId
     * @return JobModel
     */
    public JobModel setExecutionId(String executionId) {
        this.executionId = executionId;
        return this;
    }

    /**
     * Location of persisted process data node
     *
     * @param session
     * @return path to this node
     */
    public abstract String prepareAndFetchJobPersistenceNode(Session session) throws RepositoryException;

    /**
     * @return is the jobModel data is supposed to be encrypted
     */
    public abstract boolean isEncrypted();
}
