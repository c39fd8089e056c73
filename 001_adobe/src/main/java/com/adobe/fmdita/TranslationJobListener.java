/*
 * Runs as a workflow step on a translation job entry node whose JCR path is the workflow payload.
 * activate opens a long-lived service-user session and reads the component-translation switch;
 * deactivate logs that session out. Each execute call opens its own short-lived session and finds
 * the project node above the job entry. It does nothing when the project auto-approves
 * translation. Otherwise, if the switch is on, it either marks DITA file assets as not needing
 * translation or registers a MergeXMLListener on the long-lived session to watch the entry for
 * property changes.
 */
package com.adobe.fmdita;

import com.adobe.fmdita.common.ClosableState;
import com.adobe.fmdita.common.XmlGlobals;
import com.adobe.fmdita.service.ConfigManagerUtil;
import com.adobe.granite.workflow.WorkflowSession;
import com.adobe.granite.workflow.exec.WorkItem;
import com.adobe.granite.workflow.exec.WorkflowProcess;
import com.adobe.granite.workflow.metadata.MetaDataMap;

import javax.jcr.Node;
import javax.jcr.PropertyType;
import javax.jcr.Session;
import javax.jcr.observation.Event;

import org.apache.commons.io.FilenameUtils;
import org.apache.felix.scr.annotations.Activate;
import org.apache.felix.scr.annotations.Component;
import org.apache.felix.scr.annotations.Deactivate;
import org.apache.felix.scr.annotations.Property;
import org.apache.felix.scr.annotations.Reference;
import org.apache.felix.scr.annotations.Service;
import org.apache.sling.commons.osgi.PropertiesUtil;
import org.apache.sling.jcr.api.SlingRepository;
import org.osgi.framework.Constants;
import org.osgi.service.component.ComponentContext;
import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

@Component
@Service
@org.apache.felix.scr.annotations.Properties({
@Property(name = Constants.SERVICE_DESCRIPTION,
value = "Process a translation job entry."),
@Property(name = Constants.SERVICE_VENDOR, value = "Adobe"),
@Property(name = "process.label", value = "Process Translation Job Entry") })
public class TranslationJobListener implements WorkflowProcess {

    // Per-instance logger named after the runtime class, so a subclass logs under its own name.
    protected final Logger log = LoggerFactory.getLogger(this.getClass());
    // Long-lived session opened in activate and shared by every execute call for registering
    // observation listeners; it stays null if activate failed.
    Session session = null;

    @Reference
    ConfigManagerUtil configManager;
    // Set once in activate; while false, execute never changes job entries or adds listeners.
    private boolean component_translation;
    // Configuration key looked up through ConfigManagerUtil in activate.
    private final String DITA_TRANSLATION_WORKFLOW = "component.translation";

    @Reference
    protected SlingRepository repository;

    @Activate
    protected void activate(ComponentContext ctx) {
        // The service-user session is kept in the field for the listeners, so its state stays
        // open; deactivate logs it out.
        try {
            ClosableState cs = new ClosableState("fmdita-serviceuser", repository, null); // NOSONAR
            session = cs.getSession();
            // PropertiesUtil.toBoolean falls back to true when the configuration value is null, so
            // the feature is on unless it is configured otherwise.
            component_translation = PropertiesUtil.toBoolean(
                    configManager.getConfig(DITA_TRANSLATION_WORKFLOW), true);
        } catch (Exception ex) {
            // Failures are only logged, so the component still activates, possibly with no session
            // and the flag left false.
            log.error("Can not initalize the TranslationJobListener {}", ex.getMessage());
        }
    }

    @Deactivate
    protected void deactivate(ComponentContext ctx) {
        // The null check covers an activate call that failed before the session was assigned.
        if (session != null) {
            session.logout();
        }
    }

    @Override
    public void execute(WorkItem item, WorkflowSession workflowSession, MetaDataMap mmap) {
        // Declared outside the try-with-resources; the session belongs to cs and is released when
        // that block closes.
        Session temp_session = null;
        try (ClosableState cs = new ClosableState("fmdita-serviceuser", repository, null)) {
            temp_session = cs.getSession();
            // The payload is taken as the absolute JCR path of the job entry node.
            String src_url = item.getWorkflowData().getPayload().toString();
            // refresh(true) keeps pending changes and brings in the latest saved repository state
            // before the entry is read.
            temp_session.refresh(true);
            Node jobEntry = temp_session.getNode(src_url);
            // The project node is the path before "/dashboard/gadgets/", e.g.
            // "/content/projects/p1/dashboard/gadgets/x/entry" gives "/content/projects/p1". If
            // the marker is absent, indexOf returns -1, substring throws, and the outer catch logs
            // it.
            Node projectNode = temp_session.getNode(src_url.substring(0, src_url.indexOf("/dashboard/gadgets/")));

            boolean autoApproveTranslation = false;
            if (projectNode.hasProperty("translationAutomaticApproveEnable")) {
                // The setting is accepted as a STRING or a BOOLEAN property, and any other
                // type counts as false.
                if (projectNode.getProperty("translationAutomaticApproveEnable").getType() == PropertyType.STRING) {
                    // Boolean.valueOf is true only for the text "true" in any letter case; any
                    // other text gives false.
                    autoApproveTranslation = Boolean.valueOf(projectNode.getProperty("translationAutomaticApproveEnable").getString());
                } else if (projectNode.getProperty("translationAutomaticApproveEnable").getType() == PropertyType.BOOLEAN) {
                    autoApproveTranslation = projectNode.getProperty("translationAutomaticApproveEnable").getBoolean();
                }
            }
            // Auto-approved projects are left untouched: no flag is set and no listener is
            // registered.
            if (autoApproveTranslation) {
                return;
            }

            if (this.component_translation) {
                // Needs translationFileType ASSET in any case and a sourcePath whose extension is
                // in DITA_FILE_EXTENSIONS. If sourcePath is missing, getProperty throws and the
                // exception is only logged.
                if (jobEntry.hasProperty("translationFileType") && "ASSET".equalsIgnoreCase(jobEntry.getProperty("translationFileType").getString()) && XmlGlobals.DITA_FILE_EXTENSIONS.contains(FilenameUtils.getExtension(jobEntry.getProperty("sourcePath").getString()))) {
                    // DITA file assets are flagged as not requiring translation
                    jobEntry.setProperty("translationRequired", false);
                    // Saved on the short-lived session before try-with-resources closes it.
                    temp_session.save();
                } else if (jobEntry.hasProperty("translationFileType") && "ASSETMETADATA".equalsIgnoreCase(jobEntry.getProperty("translationFileType").getString())) {
                    // The listener goes on the long-lived session, not temp_session, so it
                    // outlives this call. Each metadata entry processed adds one more listener.
                    // noLocal=true skips changes made through that same session.
                    session.getWorkspace().getObservationManager().addEventListener(
                            new MergeXMLListener(repository, session),
                            Event.PROPERTY_CHANGED,
                            src_url, // absolute path of the job entry
                            true, // isDeep
                            null, // uuids filter
                            null, // nodeTypeNames filter (like nt:unstructured)
                            true // noLocal
                    );
                }
            }
        } catch (Exception ex) {
            // Every failure is logged rather than rethrown, so the workflow step never fails
            // because of this code.
            log.error(ex.toString());
        }
    }

    // Bind/unbind pairs for the @Reference fields. Unbind clears a field only when the departing
    // service is the one currently held, so a late unbind of an old instance can't erase its
    // replacement.
    protected void bindConfigManager(ConfigManagerUtil configManager) {
        this.configManager = configManager;
    }

    protected void unbindConfigManager(ConfigManagerUtil configManager) {
        if (this.configManager == configManager) {
            this.configManager = null;
        }
    }

    protected void bindRepository(SlingRepository repository) {
        this.repository = repository;
    }

    protected void unbindRepository(SlingRepository repository) {
        if (this.repository == repository) {
            this.repository = null;
        }
    }

}
