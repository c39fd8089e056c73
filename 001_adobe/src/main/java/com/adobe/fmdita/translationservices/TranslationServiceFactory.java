/*
 * OSGi component that chooses the TranslationService for a project from the project's version. V1
 * maps to the injected GuidesTranslationServiceV1 and V2 to GuidesTranslationServiceV2. For
 * existing projects the version is read from properties on the project folder node. For new
 * projects it comes from the legacy workflow configuration flag.
 */
package com.adobe.fmdita.translationservices;

import com.adobe.fmdita.TranslationUtils;
import com.adobe.fmdita.service.ConfigManagerUtil;
import com.adobe.fmdita.translationentities.TranslationProjectVersion;

import javax.jcr.Node;
import javax.jcr.RepositoryException;
import javax.jcr.Session;

import org.apache.sling.commons.osgi.PropertiesUtil;
import org.osgi.service.component.annotations.Component;
import org.osgi.service.component.annotations.Reference;

@Component(service = TranslationServiceFactory.class)
public class TranslationServiceFactory {

    @Reference
    private GuidesTranslationServiceV1 guidesTranslationServiceV1;

    @Reference
    private GuidesTranslationServiceV2 guidesTranslationServiceV2;

    @Reference
    private NonGuidesTranslationService nonGuidesTranslationService;

    @Reference
    private ConfigManagerUtil cfgMgr;

    @Reference
    private TranslationUtils translationUtils;


    /**
     * Finds the job's project folder through TranslationUtils, reads the version stored there and
     * maps it to a service.
     */
    public TranslationService getTranslationServiceForTranslationJob(String translationJobPath, Session session)
            throws RepositoryException {
        Node projectFolderNode = translationUtils.getProjectFolderNodeFromJob(translationJobPath, session);
        TranslationProjectVersion version = getTranslationProjectVersion(projectFolderNode);
        return getTranslationServiceForProjectVersion(version);
    }

    public TranslationService getTranslationServiceFromProjectFolderNode(Node projectFolderNode)
        throws RepositoryException {
        TranslationProjectVersion version = getTranslationProjectVersion(projectFolderNode);
        return getTranslationServiceForProjectVersion(version);
    }

    /**
     * For an "add_existing" project type whose folder already exists, the folder's stored version
     * is reused. Otherwise the legacy configuration decides the version.
     */
    public TranslationService getTranslationServiceForProjectCreation(Session session,
                                                                      String projectType,
                                                                      String projectFolderPath)
            throws RepositoryException {
        TranslationProjectVersion version =
                getSyncTranslationProjectVersion(session, projectType, projectFolderPath);
        return getTranslationServiceForProjectVersion(version);
    }

    public TranslationService getTranslationServiceForProjectVersion(TranslationProjectVersion version) {
        // V1 and any other value return the V1 service.
        switch (version) {
            case V1 : {return guidesTranslationServiceV1;}
            case V2 : {return guidesTranslationServiceV2;}
            default : return guidesTranslationServiceV1;
        }
    }

    TranslationProjectVersion getTranslationProjectVersion(Node projectFolderNode)
            throws RepositoryException {
        // Only a guidesTranslationProjectVersion of exactly "V2", case-sensitive, gives V2. Every
        // other case, including a folder with neither property, falls to V1.
        if (projectFolderNode.hasProperty("guidesTranslationProjectVersion") &&
                "V2"
                        .equals(projectFolderNode.getProperty("guidesTranslationProjectVersion").getString())) {
            return TranslationProjectVersion.V2;
        } else if (projectFolderNode.hasProperty("guidesBufferFoldersCreated") &&
           !projectFolderNode.hasProperty("guidesTranslationProjectVersion")) {
           return TranslationProjectVersion.V1;
        }
        return TranslationProjectVersion.V1;
    }

    TranslationProjectVersion getSyncTranslationProjectVersion(Session session, String projectType,
                                                            String projectFolderPath)
            throws RepositoryException {
        // "add_existing" is compared ignoring case; when the folder does not exist yet, the method
        // falls through to the configuration flag.
        if (projectType.equalsIgnoreCase("add_existing") && session.nodeExists(projectFolderPath)) {
            return getTranslationProjectVersion(session.getNode(projectFolderPath));
        }

        // A missing value defaults to false, so new projects get V2 unless the legacy flag is set
        // to true.
        boolean isTranslationLegacyEnabled = PropertiesUtil.toBoolean(
                cfgMgr.getConfig("translation.workflow.version.legacy"), false);

        return (isTranslationLegacyEnabled) ? TranslationProjectVersion.V1 :
                TranslationProjectVersion.V2;
    }

}
