/*
 * Runs a workflow step that splits a DITA file into stored components, but only when the
 * "component.translation" setting is on. It logs in as the service user and passes the payload
 * path to BreakXml. It then saves the session. Any failure is logged and swallowed. The bind and
 * unbind methods keep the two service references current.
 */
package com.adobe.fmdita;

import com.adobe.fmdita.common.BreakXml;
import com.adobe.fmdita.common.ClosableState;
import com.adobe.fmdita.service.ConfigManagerUtil;
import com.adobe.granite.workflow.WorkflowSession;
import com.adobe.granite.workflow.exec.WorkItem;
import com.adobe.granite.workflow.exec.WorkflowProcess;
import com.adobe.granite.workflow.metadata.MetaDataMap;

import javax.jcr.Session;

import org.apache.felix.scr.annotations.Component;
import org.apache.felix.scr.annotations.Properties;
import org.apache.felix.scr.annotations.Property;
import org.apache.felix.scr.annotations.Reference;
import org.apache.felix.scr.annotations.Service;
import org.apache.sling.commons.osgi.PropertiesUtil;
import org.apache.sling.jcr.api.SlingRepository;
import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

@Component
@Service
@Properties({ @Property(name = "service.description", value = "Break a DITA file into components"), @Property(name ="service.vendor", value ="Adobe"), @Property(name = "process.label", value = "Disintegrate XML")})
public class BreakXMLWorkflow implements WorkflowProcess
{
    protected final Logger log = LoggerFactory.getLogger(getClass());
    @Reference
    protected SlingRepository repository;
    
    @Reference
    ConfigManagerUtil configManager ;
    
    @Override
    public void execute(WorkItem item, WorkflowSession wfSession, MetaDataMap metaDataMap)
    {
        // The try-with-resources closes the service-user login after the step, including when an
        // exception is thrown.
        try (ClosableState loggedInState = new ClosableState("fmdita-serviceuser", repository, null))
        {
            final Session session = loggedInState.getSession();
            
            // PropertiesUtil.toBoolean falls back to true when the setting is null or cannot be
            // converted, so a missing setting leaves splitting enabled.
            boolean componentTranslationEnabled =PropertiesUtil.toBoolean(configManager.getConfig("component.translation"),true);
            if (componentTranslationEnabled)
            {
                // The workflow payload is used directly as the repository path of the DITA file.
                String srcUrl = item.getWorkflowData().getPayload().toString();
                BreakXml bxml = new BreakXml();
                bxml.process(srcUrl, session);
                // Changes made by BreakXml are persisted here in a single save, and only after
                // processing finished without an exception.
                session.save();
            }
        }
        catch (Exception e)
        {
            // Every exception, including a failed login, is only logged, so the work item is not
            // marked as failed.
            log.error("Exception while breaking dita into XML components", e);
        }
    }
    
    protected void bindRepository(SlingRepository repository)
    {
        this.repository = repository;
    }
    
    // The field is cleared only when the instance being unbound is the one currently held, so a
    // late unbind of an old reference cannot null out a newer one.
    protected void unbindRepository(SlingRepository repository)
    {
        if (this.repository == repository)
        {
            this.repository = null;
        }
    }
    
    protected void bindConfigManager(ConfigManagerUtil configManager)
    {
        this.configManager = configManager;
    }
    
    // Same identity check as for the repository reference.
    protected void unbindConfigManager(ConfigManagerUtil configManager)
    {
        if (this.configManager == configManager)
        {
            this.configManager = null;
        }
    }
    
}
