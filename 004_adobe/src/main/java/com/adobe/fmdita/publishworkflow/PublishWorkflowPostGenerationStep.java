/*
 * Finishes one publishing job after its output has been generated. It reads the generation result
 * from the workflow metadata, or from the repository when the metadata lacks it, and works out
 * timings. It then records PDF links on the map, notifies the initiator and stores the output
 * metadata. Last, it chooses the job's next stage: mark it cancelled, start a post-publish
 * workflow, start an HTML-to-DITA conversion workflow, or mark it finished. Each branch works on
 * the current job of OutputJobManager and on the output history node. The base class drives
 * handleExecution, and the getters below hand it this component's injected services.
 */
package com.adobe.fmdita.publishworkflow;

import com.adobe.fmdita.common.ClosableResolver;
import com.adobe.fmdita.common.NodeUtils;
import com.adobe.fmdita.common.PageUtils;
import com.adobe.fmdita.common.PathUtils;
import com.adobe.fmdita.common.PublishOutputType;
import com.adobe.fmdita.output.OutputJob;
import com.adobe.fmdita.output.OutputJobManager;
import com.adobe.fmdita.output.OutputType;
import com.adobe.fmdita.output.Preset;
import com.adobe.fmdita.service.AEMVars;
import com.adobe.fmdita.service.ConfigManagerUtil;
import com.adobe.fmdita.service.PublishWorkflowConfiguration;
import com.adobe.granite.taskmanagement.Task;
import com.adobe.granite.taskmanagement.TaskManager;
import com.adobe.granite.workflow.WorkflowException;
import com.adobe.granite.workflow.WorkflowSession;
import com.adobe.granite.workflow.exec.WorkflowData;
import com.adobe.granite.workflow.metadata.MetaDataMap;
import com.adobe.granite.workflow.model.WorkflowModel;
import com.google.gson.Gson;
import com.google.gson.GsonBuilder;

import java.text.MessageFormat;
import java.util.Calendar;
import java.util.HashMap;

import javax.jcr.Node;
import javax.jcr.RepositoryException;
import javax.jcr.Session;

import org.apache.commons.io.FilenameUtils;
import org.apache.felix.scr.annotations.Component;
import org.apache.felix.scr.annotations.Properties;
import org.apache.felix.scr.annotations.Property;
import org.apache.felix.scr.annotations.Reference;
import org.apache.felix.scr.annotations.Service;
import org.apache.jackrabbit.JcrConstants;
import org.apache.sling.api.resource.ResourceResolver;
import org.apache.sling.api.resource.ResourceResolverFactory;
import org.apache.sling.commons.osgi.PropertiesUtil;
import org.apache.sling.jcr.api.SlingRepository;
import org.osgi.framework.Constants;

@SuppressWarnings("restriction")
@Component(metatype = true, immediate = true)
@Service
@Properties({
    @Property(name = Constants.SERVICE_DESCRIPTION, value = "DXML: Publish Post Generation from DITAMAP"),
    @Property(name = Constants.SERVICE_VENDOR, value = "Adobe"),
    @Property(name = "process.label", value = "DXML: Publish Post Generation from DITAMAP") })
public class PublishWorkflowPostGenerationStep extends PublishWorkflowStepBase {
	
	// Used only to serialize the AEM Site topic-to-page map for partial publishing; serializeNulls
	// keeps null values as explicit JSON entries.
	private static final Gson GSON = new GsonBuilder() 
            .serializeNulls() 
            .enableComplexMapKeySerialization() 
            .create();
	@Reference
	protected SlingRepository repository;
	
	@Reference
	ConfigManagerUtil cfgMgr;
	
	@Reference
	AEMVars aemVars;
	
	@Reference
	private ResourceResolverFactory resolverFactory;
	
	@Reference
	private OutputJobManager outputJobManager;
	
	@Reference
	private PublishWorkflowConfiguration publishWorkflowConfiguration;

	@Override
	protected void handleExecution(ResourceResolver resourceResolver, Session session, WorkflowSession workflowSession,
	       PublishOutputType opCode, String sourcePath, Preset output, String initiator, MetaDataMap metaDataMap,
	       PageUtils pageUtils, String jobId, boolean alreadyHandled) throws WorkflowException {
	  // alreadyHandled is decided by the base class; returning here skips every write,
	  // notification and job-state change.
	  if(alreadyHandled) {
	    log.debug("Ignore because this step: '{}' was already handled", getGenerationName());
	    return;
	  }
      // The job is fetched before any early return so that the finally block below can check
      // cancellation and update or reset this same job.
      final OutputJob job = outputJobManager.getCurrentJob();
      if (isWorkflowStepHandled(resourceResolver, jobId, "post-generation")) {
        return;
      }
      
	  // A missing success flag defaults to true. An unsuccessful generation returns here: its step
	  // already recorded the cancellation or failure. A missing output continues below so that the
	  // history status is updated and the job is reset.
	  boolean successful = metaDataMap.get("pwg-success", true);
	  // The metadata map is tried first; the repository copy stored under the job ID is the
	  // fallback when the workflow metadata does not carry the object.
	  PublishOutput publishOutput = metaDataMap.get("pwg-publishOutput", PublishOutput.class);
	  if(publishOutput == null) {
	    log.info("PublishOutput is null. Will fetch it from repo");
        publishOutput = loadSerializable(resourceResolver, jobId, "pwg-publishOutput", PublishOutput.class);
	  }
	  
	  
      if (!successful) {
		return;
	  }
      if (publishOutput == null) {
		log.info("Generation produced no publish output");
		publishOutput = new PublishOutput();
		publishOutput.appendLog("Unknown error. Check server logs for details");
	  }
      
      // 0 means the metadata had no start time; it is replaced by the history node's execution
      // time further down.
      long startTime = metaDataMap.get("pwg-startTime", 0L);
      long endTime = System.currentTimeMillis();
      
      long executionStartTime = 0;
      long queueStartTime = 0;
      String outputHistoryPath = output.outputHistoryPath;
      // If executionTime is missing, both times stay 0; if only queueTime is missing, the catch
      // sets the two equal. Either way queuedTime below becomes 0.
      try {
    	  executionStartTime = session.getNode(outputHistoryPath).getProperty("executionTime").getLong();
          queueStartTime = session.getNode(outputHistoryPath).getProperty("queueTime").getLong();
      }catch(RepositoryException e) {
    	  queueStartTime = executionStartTime;
      }
      log.info("Start time from metadata {}", startTime);
      
      
      // Fall back to the execution time from the history node
	  startTime = startTime!=0 ? startTime : executionStartTime;
	  
	  log.info("Final updated start time {}", startTime);
      long queuedTime = executionStartTime - queueStartTime;
      
      // Queue wait is removed from the generation time, e.g. start 1000, end 9000, executionTime
      // 3000, queueTime 1000 gives queuedTime 2000 and generatedTime 6000.
      long generatedTime = endTime - startTime - queuedTime;

      try {
		if (output.outputType == OutputType.PDF && sourcePath.endsWith(".ditamap") && publishOutput.isSuccess()) {
			// Two PDF outputs of one map can end at once: each sets pdfPath on the map from the
			// latest state, one after the other (the same lock as PublishWorkflowStep's), so that
			// neither save conflicts.
			synchronized (PublishWorkflowStep.class) {
				// Refreshing with keepChanges true pulls in saves made by other sessions while
				// keeping this session's pending changes, so pdfPath is written on top of the
				// latest map state.
				session.refresh(true);
				Node ditaMapNode = session.getNode(sourcePath + "/" + JcrConstants.JCR_CONTENT);
				ditaMapNode.setProperty("pdfPath", publishOutput.getPublishedPath());

				// The published PDF must already have a jcr:content child; if it does not, a
				// RepositoryException leaves this block and goes to handleException.
				Node pdfNode = session.getNode(publishOutput.getPublishedPath() + "/" + JcrConstants.JCR_CONTENT);
				pdfNode.setProperty("pdfType", "Map");
				pdfNode.setProperty("sourcePath", sourcePath);

				// Metadata values chosen in the preset are copied from the source map onto the PDF
				// node; a null list means nothing is copied.
				HashMap<String, Object> propList = WorkflowUtils.getPropList(this.outputJobManager, log, sourcePath,
						output.metadataList, session);
				if (propList != null) {
					for (String propName : propList.keySet()) {
						NodeUtils.setNodeProperty(pdfNode, propName, propList.get(propName));
					}
				}
				session.save();
			}
		}

		String targetPath = null;
		// publishOutput is known to be non-null here because of the earlier check, so the else
		// branch runs only when isSuccess() is false.
		if (publishOutput != null && publishOutput.isSuccess()) {
			// The notification task points the initiator at the published output path.
			targetPath = publishOutput.getPublishedPath();
			createNotificationTask("Output Notification", "Output Generation Complete", targetPath, initiator);
			
			// The generation time is set before the metadata is stored so that the stored record
			// carries the queue-adjusted duration.
			publishOutput.setGenerationTime(generatedTime);
			storeGeneratedOutputMetadata(sourcePath, publishOutput, output);

			// Set publish metadata in preset
			if (output.useNamedOutputMetadata) {
				log.info("Updating publishing details in preset");
				// Preset.getPresetNode locates the named output preset under the source path, and
				// the last-published fields are written there.
				Node outputNode = Preset.getPresetNode(sourcePath, session, output.outputName);

				outputNode.setProperty("fmdita-lastPublished", Calendar.getInstance());
				outputNode.setProperty("fmdita-lastPublishedPath", targetPath);
			}
			
			// This single save persists the preset properties set above.
			session.save();
			
		} else {
			if(publishOutput == null) {
				publishOutput = new PublishOutput();
				publishOutput.appendLog("Unknown error. Check server logs for details");
			}
			
			publishOutput.setGenerationTime(generatedTime);
			
			// With no published path to show, the failure notification points at the DAM root.
			targetPath = "/content/dam";
			createNotificationTask("Output Notification", "Output Generation Failed", targetPath, initiator);
			storeGeneratedOutputMetadata(sourcePath, publishOutput, output);
		}
      } catch (RepositoryException e) {
		// Any repository error in the block above is passed to handleException; the finally block
		// still runs, so the job and its history status are updated regardless.
		handleException(metaDataMap, "Failed to write to Node", e, repository, output);
      } finally {
		// Cancellation is checked first, so a cancelled job never starts a post-publish or
		// conversion workflow even when one is configured.
		if (job != null && job.isCancelled()) {
			log.info("Publishing has been cancelled. Updating output history node");
			WorkflowUtils.setOutputStatusPropertyAndSave(repository, log, output.outputHistoryPath, "outputStatus","Cancelled");
			String cancelledBy = (job != null) ? job.getCancelledBy() : "";
			WorkflowUtils.setOutputStatusPropertyAndSave(repository, log, output.outputHistoryPath, "cancelledBy",cancelledBy);
			outputJobManager.resetCurrentJob();
		} else if (output.performPostPublish && !"".equals(output.postPublishWorkflow)) {
			WorkflowUtils.setOutputStatusPropertyAndSave(repository, log, output.outputHistoryPath, "outputStatus", "Post-Publishing");
			// Start post-publishing workflow
			try {
				log.info("Starting post process workflow");
				// The post-publish workflow gets the source map as its payload, and the metadata
				// below passes on what it needs about this output.
				WorkflowModel wfModel = workflowSession.getModel(output.postPublishWorkflow);
				WorkflowData wfData = workflowSession.newWorkflowData("JCR_PATH", sourcePath);
				wfData.getMetaDataMap().put("outputName", output.outputName);
				wfData.getMetaDataMap().put("generatedPath", publishOutput.getPublishedPath());
				wfData.getMetaDataMap().put("outputType", output.outputType);
				wfData.getMetaDataMap().put("outputTitle", output.outputTitle);
				wfData.getMetaDataMap().put("outputHistoryPath", output.outputHistoryPath);
				wfData.getMetaDataMap().put("isSuccess", publishOutput.isSuccess());
				// The log path is the history path plus logs.txt with forward slashes, e.g.
				// /var/history/x gives /var/history/x/logs.txt.
				wfData.getMetaDataMap().put("logPath", FilenameUtils.separatorsToUnix(FilenameUtils.concat(output.outputHistoryPath, "logs.txt")));
				wfData.getMetaDataMap().put("generatedTime", publishOutput.getGenerationTime());
				wfData.getMetaDataMap().put("initiator", initiator);
				if(job != null) {
					wfData.getMetaDataMap().put("jobId", job.getJobId().toString());
				}
				// Site generation type is always passed for AEM Site output; the serialized
				// topic-to-page map is added only for partial publishing.
				if(output.outputType == OutputType.AEMSITE) {
					if(PublishOutputType.PARTIAL_PUBLISH.toString().equals(publishOutput.getSiteGenType())) {
						wfData.getMetaDataMap().put("aemSiteTopicPageMap", GSON.toJson(publishOutput.getTopicPageMap().asMap()));
					}
					wfData.getMetaDataMap().put("aemSiteGenType", publishOutput.getSiteGenType());
				}
				// After the workflow starts the job is neither marked done nor reset here; only a
				// failure to start resets it.
				workflowSession.startWorkflow(wfModel, wfData);				
			} catch(WorkflowException ex) {
				String logMsg = MessageFormat.format("PublishWorkflowStep.generateOutput(): Failed to start post publish workflow. {0}", ex.getMessage());
				log.info(logMsg, ex);
				// Mark workflow as failed
				if(job != null) {
					job.setFailed(true);
					outputJobManager.resetCurrentJob();
				}
			}
		} else if (output.outputType == OutputType.DITA) {
			// Start workflow for HTML to DITA conversion
			try {
				// The conversion workflow's payload is the generated HTML location, and destPath
				// and topicType tell it where and as what to write DITA.
				WorkflowModel wfModel = workflowSession.getModel(aemVars.getWorkflowModel("/models/html_to_dita"));
				WorkflowData wfData = workflowSession.newWorkflowData("JCR_PATH", publishOutput.getPublishedPath());
				wfData.getMetaDataMap().put("destPath",output.targetPath);
				wfData.getMetaDataMap().put("outputHistoryPath", output.outputHistoryPath);
				wfData.getMetaDataMap().put("topicType", output.topicType);
				if(job != null)
					wfData.getMetaDataMap().put("jobId", job.getJobId().toString());
				// Published path is switched to the DITA target folder after the payload has been
				// built from the generated path.
				publishOutput.setPublishedPath(output.targetPath);
				String fName = PathUtils.getNodeName(sourcePath);
				String dmName= PathUtils.changeExtension(fName, ".ditamap");
				wfData.getMetaDataMap().put("dmName", dmName);
				Node hNode = session.getNode(output.outputHistoryPath);
				hNode.setProperty("outputPath", "/assets.html"+output.targetPath);
				// The history change is saved before the workflow starts, so a save failure means
				// no conversion workflow is started.
				session.save();						
				workflowSession.startWorkflow(wfModel, wfData);
			} catch (WorkflowException | RepositoryException ex) {
				String logMsg = MessageFormat.format("PublishWorkflowStep.generateOutput(): Failed to start post publish workflow for conversion to DITA. {0}", ex.getMessage());
				log.info(logMsg, ex);
				// Mark workflow as failed
				if(job != null) 
					job.setFailed(true);
				outputJobManager.resetCurrentJob();
			}
		}else {
			// Plain outputs with no follow-up workflow end here: the history says Finished, the
			// job is marked done and the current job slot is freed.
			WorkflowUtils.setOutputStatusPropertyAndSave(repository,log, output.outputHistoryPath, "outputStatus", "Finished");
			log.info("Marked output history node as finished");				
			if(job != null) {
				job.setDone(true);
			}
			outputJobManager.resetCurrentJob();
		}
		// Unlike generatedTime, this performance figure includes time spent queued, e.g. 8000 ms
		// for the numbers in the example above.
		long perfLogTime = endTime - startTime;
		log.info(MessageFormat.format("Time taken to generate output \"{0}\": {1}ms", output.outputName, perfLogTime));
		perfLogger.info("PUBLISH : {} ms", perfLogTime);
	  }
	}
	
	@Override
	protected SlingRepository getSlingRepository() {
	  return repository;
	}

	@Override
	protected ResourceResolverFactory getResolverFactory() {
	  return resolverFactory;
	}

	@Override
	protected String getGenerationName() {
	  return "post-generation";
	}

	@Override
	protected OutputJobManager getOutputJobManager() {
	  return outputJobManager;
	}

	@Override
	protected PublishWorkflowConfiguration getPublishWorkflowConfiguration() {
	  return publishWorkflowConfiguration;
	}
	
	// Deletes the job's temporary folder and its ZIP file.
	@Override
	public boolean cleanUp(Session session, String jobIdString) {
		
		// Clean up the temp folder and the ZIP file of the job
		String tempPath = "/var/dxml/temp/" + jobIdString;
		String tempPathZip = "/var/dxml/temp/" + jobIdString + ".zip";
		// Because of short-circuit evaluation the ZIP is not deleted when deleting the folder
		// fails; true means both deletions succeeded.
		if (NodeUtils.deleteNode(session, tempPath, true) && NodeUtils.deleteNode(session, tempPathZip, true)) {
			return true;
		} else {
			return false;
		}
	}

	/**
	 * Create a notification task for the initiator
	 * 
	 * @param name        Name of the task
	 * @param description Description of task
	 * @param contentPath Path of published output
	 * @param assignee    Initiator of the publishing job
	 */
	private void createNotificationTask(final String name, final String description, final String contentPath,
			final String assignee) {
		// Don't create notification task if notifications are disabled
		boolean sendNotification = PropertiesUtil.toBoolean(cfgMgr.getConfig("output.notification"), true);
		// A missing output.notification setting counts as true, so notifications are on unless
		// turned off explicitly.
		if (!sendNotification) {
			return;
		}

		// Tasks are created with a service-user resolver that try-with-resources closes; the
		// initiator is only the assignee.
		try (ClosableResolver loggedInResolver = new ClosableResolver(resolverFactory, "fmdita-serviceuser");) {
			ResourceResolver resolver = loggedInResolver.getResolver();
			TaskManager tM = resolver.adaptTo(TaskManager.class);
			Task t = tM.createTask(tM.getTaskManagerFactory().newTask("publish-notification"));
			t.setName(name);
			t.setDescription(description);
			t.setContentPath(contentPath);
			t.setCurrentAssignee(assignee);
			tM.saveTask(t);
		} catch (Exception e) {
			String logMsg = MessageFormat.format("PublishWorkflowStep.createNotificationTask(): {0}. Args: {1}",
					e.getMessage(), contentPath);
			log.warn("Error: {}", logMsg, e);
		}

	}

	// OSGi bind and unbind methods for the injected references; each unbind clears its field only
	// if it still holds that same instance.
	protected void bindRepository(SlingRepository repository) {
		this.repository = repository;
	}
	
	protected void unbindRepository(SlingRepository repository) {
		// The identity check keeps a late unbind of a replaced service from clearing the newer
		// reference.
		if(this.repository == repository) {
			this.repository = null;
		}
	}
	
	protected void bindCfgMgr(ConfigManagerUtil cfgMgr) {
		this.cfgMgr = cfgMgr;
	}
	
	protected void unbindCfgMgr(ConfigManagerUtil cfgMgr) {
		if(this.cfgMgr == cfgMgr) {
			this.cfgMgr = null;
		}
	}
	
	protected void bindAemVars(AEMVars aemVars) {
		this.aemVars = aemVars;
	}
	
	protected void unbindAemVars(AEMVars aemVars) {
		if(this.aemVars == aemVars) {
			this.aemVars = null;
		}
	}
	
	protected void bindResolverFactory(ResourceResolverFactory resolverFactory) {
		this.resolverFactory = resolverFactory;
	}
	
	protected void unbindResolverFactory(ResourceResolverFactory resolverFactory) {
		if(this.resolverFactory == resolverFactory) {
			this.resolverFactory = null;
		}
	}
	
	protected void bindOutputJobManager(OutputJobManager outputJobManager) {
		this.outputJobManager = outputJobManager;
	}
	
	protected void unbindOutputJobManager(OutputJobManager outputJobManager) {
		if(this.outputJobManager == outputJobManager) {
			this.outputJobManager = null;
		}
	}
	
	protected void bindPublishWorkflowConfiguration(PublishWorkflowConfiguration publishWorkflowConfiguration) {
		this.publishWorkflowConfiguration = publishWorkflowConfiguration;
	}
	
	protected void unbindPublishWorkflowConfiguration(PublishWorkflowConfiguration publishWorkflowConfiguration) {
		if(this.publishWorkflowConfiguration == publishWorkflowConfiguration) {
			this.publishWorkflowConfiguration = null;
		}
	}

}
