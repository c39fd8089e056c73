/*
 * Runs one apply-presets job: it records a status node for the job, asks FolderProfilesAPI to
 * update the profile's output presets, then records the outcome. The setters must supply the
 * resolver, profile id, preset names, overwrite value and process id before run is called, because
 * run reads only those fields. The status moves from EXECUTING to FINISHED, or to FAILED when any
 * exception occurs.
 */
package com.adobe.fmdita.rest.folderprofiles.job;

import com.adobe.fmdita.common.NodeUtils;
import com.adobe.fmdita.rest.folderprofiles.FolderProfilesAPI;
import com.adobe.guides.core.common.Status;

import javax.jcr.Node;
import javax.jcr.RepositoryException;
import javax.jcr.Session;

import org.apache.sling.api.resource.ResourceResolver;
import org.osgi.service.component.annotations.Component;
import org.osgi.service.component.annotations.Reference;
import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

/**
 * Instances come from an OSGi component factory, so each job gets its own object with its own
 * field values.
 */
@Component(factory = "ApplyPresetProcessFactory")
public class ApplyPresetsProcess implements Runnable{
    private String profileId;
    private ResourceResolver resolver;
    private String presetNames;
    private String overwrite;
    private String processId;
    @Reference
    FolderProfilesAPI folderProfilesAPI;

    private static final Logger log = LoggerFactory.getLogger(ApplyPresetsProcess.class);


    public void run() {
        Session session = null;
        try {
            // An unset resolver throws here; session then stays null, so the catch below cannot
            // record FAILED and the job leaves no status node.
            session = resolver.adaptTo(Session.class);
            saveJobStatusInTempNode(processId, Status.EXECUTING.toString(), session);
            folderProfilesAPI.updateOutputPresets(profileId, presetNames, overwrite, session);
            // The session.save inside this status write also persists any changes that the API
            // call left pending in this session.
            saveJobStatusInTempNode(processId, Status.FINISHED.toString(), session);
        } catch (Exception e) {
            log.error("Error occurred while saving data in node ", e);
            if (session != null) {
                try {
                    saveJobStatusInTempNode(processId, Status.FAILED.toString(), session);
                } catch (RepositoryException ee) {
                    log.error("Error while setting job status", ee);
                }
            }
        }
    }

    private void saveJobStatusInTempNode(String processId, String status, Session session) throws RepositoryException {
        String nodePath = "/var/dxml/temp/folderprofiles/applypresets/" + processId;
        Node node;
        if (!session.nodeExists(nodePath)) {
            NodeUtils.prepareFolders(session, nodePath, "nt:unstructured");
            node = session.getNode(nodePath);
            // The creation time is written only when the node is first made, so later status
            // writes keep the original timestamp.
            node.setProperty("created", System.currentTimeMillis());
        } else {
            node = session.getNode(nodePath);
        }
        // Each call overwrites the previous status on the node for this processId.
        node.setProperty("status", status);
        session.save();
    }

    public void setResolver(ResourceResolver resolver) {
        this.resolver= resolver;
    }

    public void setProfileId(String profileId) {
        this.profileId = profileId;
    }

    public void setPresetNames(String presetNames) {
        this.presetNames = presetNames;
    }

    public void setOverwrite(String overwrite) {
        this.overwrite = overwrite;
    }

    public void setProcessId(String processId) {
        this.processId = processId;
    }
}
