/*
 * Holds the state of a chunked translation sync job: a temporary folder for translation files,
 * lists of assets keyed by string that are to be added to a project, the chunk size, how many
 * chunks are done, and whether WCM workflows were started. It extends JobModel, reports that it is
 * not encrypted, and gives the repository path where its state is stored, creating that path's
 * missing nodes on first use. Each setter returns this, so values can be set in one chained call.
 */
package com.adobe.fmdita.translationv2.dto;

import com.adobe.guides.utils.dto.JobModel;

import java.util.List;
import java.util.Map;

import javax.jcr.RepositoryException;
import javax.jcr.Session;

public class TranslationSyncJobModel extends JobModel {
    private String tempTranslationFileFolder;
    private Map<String, List<String>> assetsToBeAddedToProject;
    private int chunkSize;
    /**
     * Count of chunks already handled, which lets a run resume past them; combined with chunkSize,
     * e.g. 3 chunks of 50 means 150 items were processed.
     */
    private int alreadyProcessedChunks;
    private boolean wcmWorkflowsTriggered;

    @Override
    public boolean isEncrypted() {
        return false;
    }

    @Override
    public String prepareAndFetchJobPersistenceNode(Session session) throws RepositoryException {
        if (!session.nodeExists("/var/dxml/temp/translation")) {
            session.getNode("/var/dxml/temp").addNode("translation");
        }

        if (!session.nodeExists("/var/dxml/temp/translation/state")) {
            session.getNode("/var/dxml/temp/translation").addNode("state");
            session.save();
        }

        return "/var/dxml/temp/translation/state";
    }

    public int getChunkSize() {
        return chunkSize;
    }

    public TranslationSyncJobModel setChunkSize(int chunkSize) {
        this.chunkSize = chunkSize;
        return this;
    }

    public int getAlreadyProcessedChunks() {
        return alreadyProcessedChunks;
    }

    public TranslationSyncJobModel setAlreadyProcessedChunks(int alreadyProcessedChunks) {
        this.alreadyProcessedChunks = alreadyProcessedChunks;
        return this;
    }

    public String getTempTranslationFileFolder() {
        return tempTranslationFileFolder;
    }

    public TranslationSyncJobModel setTempTranslationFileFolder(String tempTranslationFileFolder) {
        this.tempTranslationFileFolder = tempTranslationFileFolder;
        return this;
    }

    public Map<String, List<String>> getAssetsToBeAddedToProject() {
        return assetsToBeAddedToProject;
    }

    public TranslationSyncJobModel setAssetsToBeAddedToProject(Map<String, List<String>> assetsToBeAddedToProject) {
        this.assetsToBeAddedToProject = assetsToBeAddedToProject;
        return this;
    }

    public boolean isWcmWorkflowsTriggered() {
        return wcmWorkflowsTriggered;
    }

    public TranslationSyncJobModel setWcmWorkflowsTriggered(boolean wcmWorkflowsTriggered) {
        this.wcmWorkflowsTriggered = wcmWorkflowsTriggered;
        return this;
    }
}
