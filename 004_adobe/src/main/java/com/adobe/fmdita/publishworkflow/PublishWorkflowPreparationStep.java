/*
 * Prepares a DITA map publish run inside a Granite workflow. For output generation or partial
 * publish, it finds or creates an output job and loads the named preset from the repository. It
 * then resolves the preset's target path, site name and file name patterns, creates the target
 * location, and records the preset and inputs in the workflow metadata. handleExecution drives the
 * flow and calls prepareOutput, which reads back the job handleExecution made current in the
 * OutputJobManager. The preset left under pwg-preset is then persisted with storeSerializable
 * under the workflow job id.
 */
package com.adobe.fmdita.publishworkflow;

import com.adobe.fmdita.common.PageUtils;
import com.adobe.fmdita.common.PathUtils;
import com.adobe.fmdita.common.PublishOutputType;
import com.adobe.fmdita.common.RenditionMapping;
import com.adobe.fmdita.output.IncrementalPublishFilelist;
import com.adobe.fmdita.output.OutputJob;
import com.adobe.fmdita.output.OutputJobManager;
import com.adobe.fmdita.output.OutputType;
import com.adobe.fmdita.output.Preset;
import com.adobe.fmdita.patternresolver.ResolverRegistry;
import com.adobe.fmdita.service.PublishWorkflowConfiguration;
import com.adobe.granite.workflow.WorkflowException;
import com.adobe.granite.workflow.WorkflowSession;
import com.adobe.granite.workflow.metadata.MetaDataMap;
import com.adobe.guides.core.exception.JobCancelledException;
import com.day.cq.commons.jcr.JcrUtil;

import java.text.MessageFormat;
import java.util.HashMap;
import java.util.Map;
import java.util.UUID;

import javax.jcr.Node;
import javax.jcr.RepositoryException;
import javax.jcr.Session;

import org.apache.commons.io.FilenameUtils;
import org.apache.commons.lang.StringUtils;
import org.apache.felix.scr.annotations.Component;
import org.apache.felix.scr.annotations.Properties;
import org.apache.felix.scr.annotations.Property;
import org.apache.felix.scr.annotations.Reference;
import org.apache.felix.scr.annotations.Service;
import org.apache.sling.api.resource.ResourceResolver;
import org.apache.sling.api.resource.ResourceResolverFactory;
import org.apache.sling.jcr.api.SlingRepository;
import org.json.JSONException;
import org.osgi.framework.Constants;

@Component(metatype = true, immediate = true)
@Service
@Properties({
		@Property(name = Constants.SERVICE_DESCRIPTION,
				value = "DXML: Publish Preparation from DITAMAP"),
		@Property(name = Constants.SERVICE_VENDOR, value = "Adobe"),
		@Property(name = "process.label",
				value = "DXML: Publish Preparation from DITAMAP") })
public class PublishWorkflowPreparationStep extends PublishWorkflowStepBase
{
	@Reference
	private ResourceResolverFactory resolverFactory;

	@Reference
	protected SlingRepository repository;

	@Reference
	private OutputJobManager outputJobManager;

	@Reference
	private PublishWorkflowConfiguration publishWorkflowConfiguration;

	// Returns at once when this step was already handled. Otherwise it records the start time and
	// initialises rendition mapping for the session. It prepares output only for GENERATEOUTPUT
	// and PARTIAL_PUBLISH; any other operation just stores whatever pwg-preset the map already
	// holds. A JSONException from reading workflow data goes to handleException.
	@Override
	protected void handleExecution(ResourceResolver resourceResolver, Session session,
			WorkflowSession workflowSession, PublishOutputType opCode, String sourcePath, Preset output,
			String initiator, MetaDataMap metaDataMap, PageUtils pageUtils, String jobId, boolean alreadyHandled)
			throws WorkflowException
	{
    if (alreadyHandled)
    {
      log.debug("Ignore because this step: '{}' was already handled", getGenerationName());
      return;
    }    long startTime = System.currentTimeMillis();
    // Stored as epoch milliseconds under pwg-startTime.
    metaDataMap.put("pwg-startTime", startTime);
		RenditionMapping.initializeMap(session);
		try
		{
			IncrementalPublishFilelist fileList = null;
			if (metaDataMap != null
					&& (opCode == PublishOutputType.GENERATEOUTPUT || opCode == PublishOutputType.PARTIAL_PUBLISH))
			{
				// Only partial publish carries an incremental file list; for full generation
				// fileList stays null and is still written to pwg-fileList.
				if (opCode == PublishOutputType.PARTIAL_PUBLISH)
				{
					fileList = WorkflowUtils.populateIncrementalPublishFileList(metaDataMap);
				}
				String outputName = metaDataMap.get("outputName", String.class);
				String outputHistoryPath = metaDataMap.get("outputHistoryPath", String.class);
				String jobIdString = PathUtils.getNodeName(outputHistoryPath);

				// The history node name doubles as the job id; a missing name or one containing an
				// underscore, such as "run_2", is replaced by a fresh random UUID, so that run
				// gets a new job.
				if (StringUtils.isEmpty(jobIdString) || jobIdString.contains("_"))
				{
					jobIdString = UUID.randomUUID().toString();
				}
				OutputJob job = outputJobManager.getJob(jobIdString);
				if (job == null)
				{
					job = outputJobManager.createNewOutputJob(jobIdString, sourcePath);
				}
				else
				{
					// prepareOutput fetches the job with getCurrentJob, so an existing job must be
					// made current here before that call.
					outputJobManager.setCurrentJob(job);
					log.debug("Job already existed, use it now");
				}
				if (prepareOutput(session, metaDataMap, sourcePath, outputName, initiator, outputHistoryPath,
						pageUtils, opCode, fileList) == null)
				{
					// The warning is skipped for a cancelled job, so cancellation is not logged as
					// a failed operation.
					if (!job.isCancelled())
					{
						log.warn("Error: Operation {} failed for output {}. For source {}", new Object[]
						{ opCode, outputName, sourcePath });
					}
				}
			}
			// Write out the output object.
			storeSerializable(resourceResolver, jobId, "pwg-preset", metaDataMap.get("pwg-preset"));
		}
		catch (JSONException e)
		{
			handleException(metaDataMap, "Failed to read workflow JSon data", e, repository, output);
		}
	}

	// These getters hand the injected services to the base class; each may be null after its
	// unbind method has run.
	@Override
	protected SlingRepository getSlingRepository()
	{
		return repository;
	}

	@Override
	protected ResourceResolverFactory getResolverFactory()
	{
		return resolverFactory;
	}

	@Override
	protected String getGenerationName()
	{
		return "preparation";
	}

	@Override
	protected OutputJobManager getOutputJobManager()
	{
		return outputJobManager;
	}

	@Override
	protected PublishWorkflowConfiguration getPublishWorkflowConfiguration()
	{
		return publishWorkflowConfiguration;
	}

	// This step holds nothing to release, so cleanup reports success without doing any work.
	@Override
	public boolean cleanUp(Session session, String jobId)
	{
		return true;
	}

	// Loads the preset for the run, resolves its paths, creates the target and records everything
	// in the workflow metadata; every exception is caught and logged here, so the caller sees no
	// thrown failure.
	private String prepareOutput(Session session, MetaDataMap metaDataMap, String sourcePath, String outputName,
			String initiator, String outputHistoryPath, PageUtils pageUtils, PublishOutputType opCode,
			IncrementalPublishFilelist fileList)
	{
		Preset output = null;
		long startTime = System.currentTimeMillis();
		// Clears any pwg-success value left in the map before this preparation begins.
		metaDataMap.remove("pwg-success");
		try
		{
			Map<String, String> context = new HashMap<String, String>();
			String nodejs = metaDataMap.get("nodejs", String.class);
			Node outputNode = Preset.getPresetNode(sourcePath, session, outputName);
			output = Preset.getFromNode(outputNode);
			String templatePath = metaDataMap.get("templatePath", String.class);
			// Any non-null nodejs value switches PDF generation to the nodejs generator with the
			// template path from metadata, which may itself be null.
			if (nodejs != null)
			{
				output.pdfGenerator = "nodejs";
				output.templatePath = templatePath;
			}
			// Fills context, including the title given to the job below, and must run before the
			// pattern resolves that read it.
			WorkflowUtils.prepareContextInfo(context, sourcePath, output, session, log);
			// The resolved target path is normalised and given forward slashes; for example
			// "/content/out/./a/../b" becomes "/content/out/b". FilenameUtils.normalize yields
			// null for a path that climbs above its root.
			output.targetPath = FilenameUtils.separatorsToUnix(
					FilenameUtils.normalize(ResolverRegistry.defaultInstance().resolve(output.targetPath, context, session)));
			output.setOutputHistoryPath(outputHistoryPath);
			// Marks the history node as Waiting before the job details are filled in.
			WorkflowUtils.setOutputStatusPropertyAndSave(repository, log, output.outputHistoryPath, "outputStatus",
					"Waiting");
			OutputJob job = outputJobManager.getCurrentJob();
			job.setMap(sourcePath);
			job.setMapTitle(context.get("title"));
			job.setPreset(output);
			job.setStartTime(startTime);
			job.setInitiator(initiator);
			// AEM site output gets its target created as a page path through pageUtils; every
			// other output type gets sling:OrderedFolder nodes, saved straight away.
			if (output.outputType == OutputType.AEMSITE)
			{
				pageUtils.createPath(output.targetPath, "", "", false);
				// The site name is resolved only for site output and only when set; an empty value
				// is left as it is.
				if (!output.siteName.isEmpty())
				{
					output.siteName = FilenameUtils.separatorsToUnix(
							FilenameUtils.normalize(ResolverRegistry.defaultInstance().resolve(output.siteName, context, session)));
				}
			}
			else
			{
				JcrUtil.createPath(output.targetPath, "sling:OrderedFolder", session);
				session.save();
			}
			// An empty file name is kept as it is; otherwise it is resolved and normalised like
			// the target path.
			if (!output.fileName.isEmpty())
			{
				output.fileName = FilenameUtils.separatorsToUnix(FilenameUtils
						.normalize(ResolverRegistry.defaultInstance().resolve(output.fileName, context, session)));
			}
			// These keys carry the operation, source, resolved preset and file list;
			// handleExecution persists pwg-preset once this method returns.
			metaDataMap.put("pwg-operation", opCode);
			metaDataMap.put("pwg-sourcePath", sourcePath);
			metaDataMap.put("pwg-preset", output);
			metaDataMap.put("pwg-fileList", fileList);

			return null;
		}
		catch (JobCancelledException e)
		{
			try
			{
				// On cancellation the history node still gets a generatedTime stamp in epoch
				// milliseconds, saved through the same session.
				session.getNode(output.outputHistoryPath).setProperty("generatedTime", System.currentTimeMillis());
				session.save();
			}
			catch (RepositoryException e1)
			{
				// A failure to write the stamp is only logged, and the method still returns
				// normally.
				String logMsg = MessageFormat.format("Failed setting {0} on output history node. ", "generatedTime");
				log.warn("Error: {}", logMsg, e1);
			}
			return null;
		}
		catch (Exception e)
		{
			log.warn("Error: PublishWorkflowStep.generateOutput(): Args: {}, {}", new Object[]
			{ sourcePath, outputName, e });
		}
		return null;
	}

	protected void bindResolverFactory(ResourceResolverFactory resolverFactory)
	{
		this.resolverFactory = resolverFactory;
	}

	// Clears the reference only when the unbound instance is the one held, so unbinding a replaced
	// service cannot null out its successor; the other unbind methods follow the same rule.
	protected void unbindResolverFactory(ResourceResolverFactory resolverFactory)
	{
		if (this.resolverFactory == resolverFactory)
		{
			this.resolverFactory = null;
		}
	}

	protected void bindRepository(SlingRepository repository)
	{
		this.repository = repository;
	}

	protected void unbindRepository(SlingRepository repository)
	{
		if (this.repository == repository)
		{
			this.repository = null;
		}
	}

	protected void bindOutputJobManager(OutputJobManager outputJobManager)
	{
		this.outputJobManager = outputJobManager;
	}

	protected void unbindOutputJobManager(OutputJobManager outputJobManager)
	{
		if (this.outputJobManager == outputJobManager)
		{
			this.outputJobManager = null;
		}
	}

	protected void bindPublishWorkflowConfiguration(PublishWorkflowConfiguration publishWorkflowConfiguration)
	{
		this.publishWorkflowConfiguration = publishWorkflowConfiguration;
	}

	protected void unbindPublishWorkflowConfiguration(PublishWorkflowConfiguration publishWorkflowConfiguration)
	{
		if (this.publishWorkflowConfiguration == publishWorkflowConfiguration)
		{
			this.publishWorkflowConfiguration = null;
		}
	}
}
