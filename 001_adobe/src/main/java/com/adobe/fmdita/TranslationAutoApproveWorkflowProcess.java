/*
 * Runs a workflow step on a translation job path under a service-user resolver, and returns early
 * when the job node does not exist. If the project has auto-approval enabled and the job's
 * translationStatus is APPROVED in any letter case, the project's translation service
 * auto-approves the job. Whatever the approval outcome, V1 translation services then run project
 * cleanup while holding this component's monitor. Exceptions are logged together with the thread
 * id rather than rethrown.
 */
package com.adobe.fmdita;

import com.adobe.fmdita.common.ClosableResolver;
import com.adobe.fmdita.service.ConfigManagerUtil;
import com.adobe.fmdita.translationentities.TranslationProjectVersion;
import com.adobe.fmdita.translationservices.TranslationService;
import com.adobe.fmdita.translationservices.TranslationServiceFactory;
import com.adobe.granite.workflow.WorkflowSession;
import com.adobe.granite.workflow.exec.WorkItem;
import com.adobe.granite.workflow.exec.WorkflowProcess;
import com.adobe.granite.workflow.metadata.MetaDataMap;

import javax.jcr.Node;
import javax.jcr.PropertyType;
import javax.jcr.RepositoryException;
import javax.jcr.Session;

import org.apache.sling.api.resource.ResourceResolver;
import org.apache.sling.api.resource.ResourceResolverFactory;
import org.apache.sling.event.jobs.JobManager;
import org.osgi.service.component.annotations.Component;
import org.osgi.service.component.annotations.Reference;
import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

/**
 * Workflow process that auto approves a translation job, if enabled on its project, and cleans up the
 * translation project afterwards.
 */
@Component(service = WorkflowProcess.class, property = { "service.description=Process a translation output after received from translation agency.",
    "service.vendor=Adobe", "process.label=Process Translation Output and Auto Approve it" })
public class TranslationAutoApproveWorkflowProcess implements WorkflowProcess
{	
	@Reference
	private ResourceResolverFactory resolverFactory;
	
    protected final Logger log = LoggerFactory.getLogger(this.getClass());
    
    @Reference
    ConfigManagerUtil configManager;
    
    @Reference
    TranslationUtils translationUtils;
    
    @Reference
    JobManager slingJobManager;
    
    @Reference
    TranslationServiceFactory translationServiceFactory;
    
    public static final String DITA_TRANSLATION_WORKFLOW = "component.translation";
    
    @Override
    public void execute(WorkItem item, WorkflowSession wfSession, MetaDataMap metaDataMap) 
    {
        try (ClosableResolver loggedInResolver = new ClosableResolver(resolverFactory, "fmdita-serviceuser"))
        {
        	ResourceResolver resolver = loggedInResolver.getResolver();
            // The session is adapted from the resolver and becomes unusable when the
            // try-with-resources closes the resolver.
            final Session session = resolver.adaptTo(Session.class);

            String translationJobPath = item.getWorkflowData().getPayload().toString();
            
            if (!session.nodeExists(translationJobPath)) {
	            log.warn("Translation Project node doesn't exist for path {} with Thread ID : {}", translationJobPath, Thread.currentThread().getId());
	            return;
            }
            
            Node translationJobNode = session.getNode(translationJobPath);
            log.info("Translation Job Triggered for {}", translationJobNode.getPath());

            // Reading the flag can throw, for example when the derived project node is missing,
            // which ends the step through the catch before any approval or cleanup.
            boolean autoApproveTranslation = isAutoApproveTranslation(translationJobNode, session);
							
            Node projectFolderNode = translationUtils.getProjectFolderNodeFromJob(translationJobPath, session);
            TranslationService translationService = translationServiceFactory.getTranslationServiceFromProjectFolderNode(projectFolderNode);

			if (autoApproveTranslation) {
				// A job with no translationStatus is never auto-approved.
				if (translationJobNode.hasProperty("translationStatus") && "APPROVED".equalsIgnoreCase(translationJobNode.getProperty ("translationStatus").getString())) {
		            translationService.autoApproveTranslationProjectJob(resolver, translationJobPath);
				} 
			}
			
			// Cleanup depends only on the service version, not on whether auto-approval ran.
			if (translationService.getVersion().equals(TranslationProjectVersion.V1)) {
				// Holding this component's monitor means concurrent executions through this
				// instance run cleanup one at a time.
				synchronized(this){
					translationService.translationProjectCleanup(resolver, translationJobPath, slingJobManager);
				}		
			}
                            
		} catch (Exception e) {
            // The thread id is logged so this failure can be matched with the earlier log lines
            // that include it.
            log.info("[AutoApprove] Thread ID is : {}", Thread.currentThread().getId());
            log.error("Exception while approving translation", e);
		}
            
    }

	// The project path comes from removing "/dashboard/gadgets/<job name>" from the job path, so
	// /content/projects/p1/dashboard/gadgets/job1 gives /content/projects/p1. If the job is not
	// under that segment, the path is unchanged and the flag is read from the job node itself.
	private boolean isAutoApproveTranslation(Node translationJobNode, Session session) throws RepositoryException 
	{
		boolean autoApproveTranslation = false;
		
		// Get the Projects Node
		String projectNodePath = translationJobNode.getPath().replace("/dashboard/gadgets/" + translationJobNode.getName(), "");
		Node projectNode = session.getNode(projectNodePath);
		
		// The translationStatus is logged as null when the job has none.
		log.info(" Translation Project node {} for job {} is having Translation Status as - {} with Thread ID : {}", projectNode.getPath(), translationJobNode.getPath(), translationJobNode.hasProperty("translationStatus") ? translationJobNode.getProperty("translationStatus").getString() : null, Thread.currentThread().getId());
		
		if (projectNode.hasProperty("translationAutomaticApproveEnable"))
		{
		    // A STRING value counts as true only for "true" in any case, and a BOOLEAN value is
		    // used as it is. Any other property type leaves auto-approval off.
		    if (projectNode.getProperty("translationAutomaticApproveEnable").getType() == PropertyType.STRING)
		    {
		        autoApproveTranslation = Boolean.valueOf(projectNode.getProperty("translationAutomaticApproveEnable").getString());
		    }
		    else if (projectNode.getProperty("translationAutomaticApproveEnable").getType() == PropertyType.BOOLEAN)
		    {
                autoApproveTranslation = projectNode.getProperty("translationAutomaticApproveEnable").getBoolean();
            }
		}
		
		return autoApproveTranslation;
	}
}
