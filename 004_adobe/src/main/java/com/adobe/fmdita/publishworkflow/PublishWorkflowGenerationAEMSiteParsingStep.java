/*
 * Runs the parsing stage of publishing a DITA map as an AEM Site: it drives a DITA-OT run that
 * flattens the map to HTML on disk and passes the results on through the job. At activation it
 * reads configuration, prepares the DITA-OT conversion configs, the topic parser and the folder
 * profiles, and creates a repository folder for temporary HTML. For each job, generateContent
 * builds a publish context and a DitaOtExecutor and runs it through parseSource. It then gathers
 * the executor's results into a SiteOutputContext and saves that context, the publish context and
 * the preset both in the workflow metadata map and as serialized job data. The output folder is
 * zipped and stored under the job id in the repository. Configuration read in activate is kept in
 * fields and reused by each generateContent call.
 */
package com.adobe.fmdita.publishworkflow;

import com.adobe.fmdita.common.ClosableResolver;
import com.adobe.fmdita.common.ClosableState;
import com.adobe.fmdita.common.ConversionConfigs;
import com.adobe.fmdita.common.PageUtils;
import com.adobe.fmdita.common.PublishOutputType;
import com.adobe.fmdita.common.SanitizeNodeName;
import com.adobe.fmdita.folderprofiles.FolderProfile;
import com.adobe.fmdita.folderprofiles.FolderProfileService;
import com.adobe.fmdita.ot.DitaOtExecutor;
import com.adobe.fmdita.output.GenerationMapper;
import com.adobe.fmdita.output.IncrementalPublishFilelist;
import com.adobe.fmdita.output.OutputJobManager;
import com.adobe.fmdita.output.OutputType;
import com.adobe.fmdita.output.Preset;
import com.adobe.fmdita.output.SiteNodeUtils;
import com.adobe.fmdita.publish.manager.PublishThreadManager;
import com.adobe.fmdita.resolver.Schema2JsonUtil;
import com.adobe.fmdita.service.BatchProcess;
import com.adobe.fmdita.service.ConfigManagerUtil;
import com.adobe.fmdita.service.PublishWorkflowConfiguration;
import com.adobe.granite.workflow.WorkflowException;
import com.adobe.granite.workflow.metadata.MetaDataMap;
import com.adobe.guides.core.exception.GuidesException;
import com.adobe.guides.core.utils.ZipFileUtils;
import com.day.cq.tagging.JcrTagManagerFactory;

import java.io.File;
import java.io.FileInputStream;
import java.io.IOException;
import java.io.InputStream;
import java.nio.file.Files;
import java.nio.file.Paths;
import java.text.MessageFormat;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

import javax.jcr.Binary;
import javax.jcr.Node;
import javax.jcr.RepositoryException;
import javax.jcr.Session;

import org.apache.felix.scr.annotations.Activate;
import org.apache.felix.scr.annotations.Component;
import org.apache.felix.scr.annotations.Properties;
import org.apache.felix.scr.annotations.Property;
import org.apache.felix.scr.annotations.Reference;
import org.apache.felix.scr.annotations.Service;
import org.apache.jackrabbit.commons.JcrUtils;
import org.apache.sling.api.resource.ResourceResolver;
import org.apache.sling.api.resource.ResourceResolverFactory;
import org.apache.sling.commons.osgi.PropertiesUtil;
import org.apache.sling.jcr.api.SlingRepository;
import org.osgi.service.component.ComponentContext;

/**
 * Registered as an immediate service, so activate runs as soon as its references are bound;
 * process.label is the name under which the step is offered as a workflow process.
 */
@Component(metatype = true, immediate = true)
@Service
@Properties({ @Property(name = "service.description", value = "DXML: Generate AEM Site from DITAMAP - Parsing"),
		@Property(name = "service.vendor", value = "Adobe"),
		@Property(name = "process.label", value = "DXML: Generate AEM Site from DITAMAP - Parsing") })
public class PublishWorkflowGenerationAEMSiteParsingStep extends PublishWorkflowGenerationStepBase {

	// These service references are set and cleared through the bind and unbind pairs at the end of
	// the class.
	@Reference
	private ResourceResolverFactory resolverFactory;

	@Reference
	protected SlingRepository repository;

	@Reference
	private OutputJobManager outputJobManager;

	@Reference
	protected PublishThreadManager publishThreadManager;

	@Reference
	ConfigManagerUtil cfgMgr;

	@Reference
	JcrTagManagerFactory tmf;

	@Reference
	Schema2JsonUtil schema2Json;

	@Reference
	private DitaTopicParser parser;

	@Reference
	SiteNodeUtils siteNodeUtils;

	@Reference
	BatchProcess batchProcess;

	@Reference
	private PublishWorkflowConfiguration publishWorkflowConfiguration;

	@Reference
	SanitizeNodeName sanitizeNodeName;

	@Reference
	private PubWfUtils pubWfUtils;

	// Override element mapping handed to the topic parser on top of the default
	// elementmapping.xml; empty when not configured.
	private String ovrElemMapping;
	// Built only when offloading is enabled; otherwise it stays null, and null is what each
	// DitaOtExecutor receives.
	private Map<String, String> offloadingContext;
	private boolean enableDitaOtOffloading;
	private String offloadInstanceUrl;
	private String mountFileLocation;
	private int aemSitePageLimit;
	// Sling home directory from the bundle context, used to find the DITA-OT output folder under
	// profiles/ditamaps when zipping it.
	private String slingHome;

	@Activate
	protected void activate(ComponentContext ctx) throws WorkflowException {
		// Each setting falls back to a default when its config value is missing, for example an
		// empty mapping string or offloading turned off.
		ovrElemMapping = PropertiesUtil.toString(cfgMgr.getConfig("output.mapping"), "");

		aemSitePageLimit = PropertiesUtil.toInteger(cfgMgr.getConfig("aemsite.pagelimit"), 500);

		enableDitaOtOffloading = PropertiesUtil.toBoolean(cfgMgr.getConfig("publishing.useditaotoffloading"),
				false);

		offloadInstanceUrl = PropertiesUtil.toString(cfgMgr.getConfig("publishing.offloaditaotserverurl"), "");

		mountFileLocation = PropertiesUtil.toString(cfgMgr.getConfig("publishing.offloadditaotmntfileloc"), "");

		slingHome = ctx.getBundleContext().getProperty("sling.home");

		if (enableDitaOtOffloading) {
			// Collect all the required context required for offloading. This will be sent
			// to each offload instance.
			offloadingContext = new HashMap<String, String>();
			offloadingContext.put("publishing.offloaditaotserverurl", offloadInstanceUrl);
			offloadingContext.put("publishing.offloadditaotmntfileloc", mountFileLocation);
			offloadingContext.put("slinghome", slingHome);
		}

		// The session and the resolver are both opened as fmdita-serviceuser and are closed when
		// the try block ends, including on failure.
		try (ClosableState loggedInState = new ClosableState("fmdita-serviceuser", repository, null);
				ClosableResolver loggedInResolver = new ClosableResolver(resolverFactory, "fmdita-serviceuser")) {
			ResourceResolver resolver = loggedInResolver.getResolver();

			pubWfUtils.registerPatternResolver();

			// Create all the required dita-ot configurations for publishing in the
			// initialize method
			ConversionConfigs.initializeAllConfigs(resolver);

			// initialize the topic parser with the element mappings
			parser.initialize("/libs/fmdita/config/elementmapping.xml", ovrElemMapping,
					resolver.adaptTo(Session.class));

			// The session.save below persists the basicHtml folder created through this session.
			Session session = loggedInState.getSession();
			// create folder hierarchy for storing temp basic html files
			List<FolderProfile> profiles = FolderProfileService.getFolderProfiles(session, resolver);
			FolderProfileService.updateConfigForFolderProfiles(session, profiles);
			// getOrCreateByPath returns an existing node unchanged, so activating again does not
			// fail on the folder.
			JcrUtils.getOrCreateByPath("/var/dxml/basicHtml", "nt:folder", session);
			session.save();
		} catch (Exception e) {
			// Any failure fails activation with a WorkflowException, so the component does not
			// come up half initialised.
			log.warn("Error: Failed to create folder hierarchy for storing temp basic html files");
			throw new WorkflowException("AEM Site Publish failed", e);
		}
	}

	@Override
	protected PublishOutput generateContent(ResourceResolver resourceResolver, Session session, String sourcePath,
			Preset output, MetaDataMap metaDataMap, PageUtils pageUtils, String jobId, String initiator) throws WorkflowException {
		// HOSTNAME is read from the environment and logs as null when it is unset.
		log.info("Running AEM Site parsing step to publish {} on {}", sourcePath, System.getenv("HOSTNAME"));

		PublishOutput publishOutput = null;

		// load the serialized preset if none was passed in
		if (output == null) {
			// Falls back to the preset serialized for this job under pwg-preset, the same key this
			// step writes after a successful parse.
			output = loadSerializable(resourceResolver, jobId, "pwg-preset", Preset.class);
		}

		// Only AEM Site output from a .ditamap source is handled; anything else, such as a .dita
		// topic, returns null rather than an empty PublishOutput.
		if (!(output.outputType == OutputType.AEMSITE && sourcePath.endsWith(".ditamap"))) {
			return publishOutput;
		}

		// The file list is optional; here it is only logged, and it reaches the executor through
		// the publish context for partial publishing.
		IncrementalPublishFilelist fileList = (IncrementalPublishFilelist) metaDataMap
				.get("pwg-fileList", IncrementalPublishFilelist.class);
		if (fileList != null) {
			log.info("file list size is: {}", fileList.getMaps().size());
		} else {
			log.info("IncrementalPublishFilelist is null");
		}

		PublishOutputType opCode = metaDataMap.get("pwg-operation",
				PublishOutputType.class);
		log.info("PublishOutputType is {}", opCode);

		// Get the generation mapper for the input output
		GenerationMapper generationMapper = GenerationMapFactory.getMapper(output.outputType, output.outputName);

		// Extract some publishing settings.
		PublishContext publishContext = WorkflowUtils.preparePublishing(sourcePath, output, opCode, fileList,
				generationMapper, sanitizeNodeName);
		// propList goes to the executor and is also kept in the site output context.
		HashMap<String, Object> propList = getPropListSplit(session, output, metaDataMap, publishContext,
				outputJobManager);

		publishOutput = new PublishOutput();

		DitaOtExecutor ditaOtExecutor = null;
		SiteOutputContext siteOutputContext = null;
		// A failure while building the executor is recorded in publishOutput instead of thrown,
		// leaving ditaOtExecutor null so parsing is skipped and the failed output is returned.
		try {
			// create ditaOtExecutor
			ditaOtExecutor = createDitaOtExecutor(publishContext, repository, publishThreadManager, output, propList,
					offloadingContext, session);
			// Only partial publishes hand the incremental file list to the executor; other
			// operations leave its file list as created.
			if (publishContext.publishSettings.outputType == PublishOutputType.PARTIAL_PUBLISH) {
				ditaOtExecutor.setFileListForPublish(publishContext.fileList);
			}
		} catch (Exception e) {
			String logMsg = MessageFormat.format("PublishWorkflowStep.publishDITAMap(): {0}.", e.getMessage());
			log.warn("Error: {}", logMsg, e);

			publishOutput.setSuccess(false);
			publishOutput.appendException(e);
		}

		String flattenedDitaMap = null;
		// generate content
		if (ditaOtExecutor != null) {
			// parseSource returns the flattened map path, or null when execution threw.
			flattenedDitaMap = parseSource(ditaOtExecutor, publishOutput);

			// prepare siteOutputContext
			if (flattenedDitaMap != null && !flattenedDitaMap.isEmpty()) {
				siteOutputContext = createSiteOutputContext(ditaOtExecutor);
				siteOutputContext.ditaMapAbsPath = flattenedDitaMap;
				siteOutputContext.propList = propList;
				siteOutputContext.setContextID(publishContext.getGenerationMapper().getContextID());

				// update metadata map
				metaDataMap.put("pwg-publishContext", publishContext);
				metaDataMap.put("pwg-siteOutput", siteOutputContext);

				// save data to jcr
				storeSerializable(resourceResolver, jobId, "pwg-siteOutput", siteOutputContext);
				storeSerializable(resourceResolver, jobId, "pwg-publishContext", publishContext);
				storeSerializable(resourceResolver, jobId, "pwg-preset", output); // Needed to publish ditamap

				// store basic html files on jcr & delete disk copy
				storeFlattenedDitaMapFilesInRepo(flattenedDitaMap, slingHome, session, jobId);
			}
		}

		return publishOutput;
	}

	// Zips the DITA-OT output folder of this run and stores it as the nt:file
	// /var/dxml/temp/<jobId>.zip, then deletes only the zip from disk. IO and repository errors
	// are rethrown as GuidesException.
	void storeFlattenedDitaMapFilesInRepo(String flattenedDitaMap, String slingHome, Session session, String jobId) {
		try {
			log.info("Flattened ditaMap path is {}", flattenedDitaMap);
			String prefix = Paths.get(slingHome, "profiles", "ditamaps").toString();
			log.info("Value of prefix is {}", prefix);
			// Example: slingHome /sling and map /sling/profiles/ditamaps/ab12/out/m.ditamap give
			// ab12/out/m.ditamap here and ab12 after the next line, so
			// /sling/profiles/ditamaps/ab12 is zipped to ab12.zip beside it. The map must lie in a
			// subfolder of the prefix; with no separator after the folder name the next line
			// throws StringIndexOutOfBoundsException, which is not wrapped.
			String zipFileName = flattenedDitaMap.substring(flattenedDitaMap.indexOf(prefix) + prefix.length() + 1);
			zipFileName = zipFileName.substring(0, zipFileName.indexOf(File.separator));
			log.info("Zip name is {}", zipFileName);
			String absFolderPath = Paths.get(prefix, zipFileName).toString();
			String zipFileAbsPath = absFolderPath + ".zip";
			log.info("zipFileAbs Path is {}", zipFileAbsPath);
			ZipFileUtils zipFileUtils = new ZipFileUtils();
			zipFileUtils.zipDiskFolder(absFolderPath, zipFileAbsPath);
			// /var/dxml/temp must already exist, or getNode throws and the error is wrapped; the
			// stream is closed before the zip file is deleted.
			try (InputStream stream = new FileInputStream(zipFileAbsPath)) {
				Node tempNode = session.getNode("/var/dxml/temp");
				Node tempFile = tempNode.addNode(jobId + ".zip", "nt:file");
				Node jcrNode = tempFile.addNode("jcr:content", "nt:resource");
				Binary binary = session.getValueFactory().createBinary(stream);
				jcrNode.setProperty("jcr:data", binary);
				// Saving comes before the disk delete, so if the save throws, the zip file is left
				// in place.
				session.save();
			}
			Files.delete(Paths.get(zipFileAbsPath));
		} catch (IOException | RepositoryException e) {
			throw new GuidesException("Error in saving temp files to repo: ", e);
		}
	}

	// These overrides give the base class the services injected into this component.
	@Override
	protected SlingRepository getSlingRepository() {
		return repository;
	}

	@Override
	protected ResourceResolverFactory getResolverFactory() {
		return resolverFactory;
	}

	@Override
	protected OutputJobManager getOutputJobManager() {
		return outputJobManager;
	}

	@Override
	protected String getGenerationName() {
		// Fixed name that identifies this step to the base class.
		return "aemsite-parsing";
	}

	@Override
	protected PublishWorkflowConfiguration getPublishWorkflowConfiguration() {
		return publishWorkflowConfiguration;
	}

	// Passes the publish context settings, the preset's output history path and the offloading
	// context (null when offloading is off) to the executor; any exception propagates to
	// generateContent.
	private DitaOtExecutor createDitaOtExecutor(PublishContext publishContext, SlingRepository repository,
			PublishThreadManager publishThreadManager, Preset preset, HashMap<String, Object> propList,
			Map<String, String> offloadingContext, Session session) {
		return new DitaOtExecutor(publishContext.sourcePath, publishContext.ditaValPathList,
				publishContext.generateSplitPDF, publishThreadManager, preset.outputHistoryPath,
				publishContext.customTransName, publishContext.ditaOtCmdArgs, publishContext.useBaseline,
				publishContext.baselineName, propList, offloadingContext, session);
	}

	// Runs DITA-OT for AEM Site output. Success is true only when the exit value is 0, and the
	// executor's error text is copied into the output log before being cleared. Any exception
	// marks failure and leaves the result null.
	private String parseSource(DitaOtExecutor executor, PublishOutput publishOutput) {
		String answer = null;
		try {
			long startTime = System.nanoTime();
			answer = executor.execute(OutputType.AEMSITE);
			long stopTime = System.nanoTime();
			// Nanoseconds divided by 1_000_000 give milliseconds, for example 2_500_000_000 ns
			// logs 2500.
			log.debug("time take to publish using aemsite {}", (stopTime - startTime) / 1_000_000);
			publishOutput.appendLog(executor.getError());
			executor.clearErrors();

			publishOutput.setSuccess(executor.getExitValue() == 0);
		} catch (Exception e) {
			String logMsg = MessageFormat.format("PublishWorkflowStep.publishDITAMap(): {0}.", e.getMessage());
			log.warn("Error: {}", logMsg, e);

			publishOutput.setSuccess(false);
			publishOutput.appendException(e);
		}
		return answer;
	}

	// Copies the executor's results into a new context; conrefTargets is changed in place before
	// it is stored.
	private SiteOutputContext createSiteOutputContext(DitaOtExecutor executor) {
		SiteOutputContext answer = new SiteOutputContext();
		answer.baseDiskPath = executor.getOutputDirectory();
		answer.baseRepoPath = executor.getRepoBasePath();
		answer.listTopics = executor.getOutputTopicsList();
		answer.topicPDFMap = executor.getTopicPDFMap();
		answer.DepMap = executor.getDepMap();

		// Example: conref targets [a, b] and href targets [b] leave [a], so only a counts as a
		// conref-only topic that may be dropped from listTopics.
		List<String> conrefTargets = executor.getConrefTargets();
		List<String> hrefTargets = executor.getHrefTargets();

		// Keep only the topics that are conref targets and not href targets
		conrefTargets.removeAll(hrefTargets);

		// Filter out topics that only generates html output as part of conref target.
		WorkflowUtils.removeConrefPages(answer.listTopics, executor.getRepoBasePath(), conrefTargets);
		// conrefTargets now holds only conref-only topics; hrefTargets is stored unchanged.
		answer.conrefTargets = conrefTargets;
		answer.hrefTargets = hrefTargets;
		answer.temporaryOutputDirectory = executor.getTempOutputDirectoryPath();
		answer.userFiles = executor.getFileListForPublish();  // topics/images from filelist
		answer.referrerMap = executor.getReferrerMap();
		return answer;
	}

	// Not used by this step.
	@Deprecated
	boolean isOrphanPageWithMergedOption(String pagePath, PageUtils pageUtils, boolean isOrphanPageWithMergedOption) {
		// Returns true only when the flag is set and the page content node has a mapParent or
		// sourcePath property; a repository error is logged and yields false.
		try {
			if (!isOrphanPageWithMergedOption) {
				return false;
			}
			Node jcrContentNode = pageUtils.getPage(pagePath).getContentResource().adaptTo(Node.class);
			if (jcrContentNode.hasProperty("mapParent")
					|| jcrContentNode.hasProperty("sourcePath")) {
				return true;
			}
			return false;
		} catch (RepositoryException e) {
			log.info("Error: Error fetching `{}` - page properties to check orphan status with , ", pagePath, e);
			log.warn("Error: Is Orphaned Page With Merge Option failed", e);
			return false;
		}
	}

	// Does no cleanup and always reports success.
	@Override
	public boolean cleanUp(Session session, String jobIdString) {
		return true;
	}

	// Each bind method replaces the current reference with the newly bound service.
	protected void bindResolverFactory(ResourceResolverFactory resolverFactory) {
		this.resolverFactory = resolverFactory;
	}

	// Each unbind method clears the field only when it still holds the instance being unbound, so
	// unbinding an old service after a new one was bound keeps the new one.
	protected void unbindResolverFactory(ResourceResolverFactory resolverFactory) {
		if (this.resolverFactory == resolverFactory) {
			this.resolverFactory = null;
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

	protected void bindOutputJobManager(OutputJobManager outputJobManager) {
		this.outputJobManager = outputJobManager;
	}

	protected void unbindOutputJobManager(OutputJobManager outputJobManager) {
		if (this.outputJobManager == outputJobManager) {
			this.outputJobManager = null;
		}
	}

	protected void bindPublishThreadManager(PublishThreadManager publishThreadManager) {
		this.publishThreadManager = publishThreadManager;
	}

	protected void unbindPublishThreadManager(PublishThreadManager publishThreadManager) {
		if (this.publishThreadManager == publishThreadManager) {
			this.publishThreadManager = null;
		}
	}

	protected void bindCfgMgr(ConfigManagerUtil cfgMgr) {
		this.cfgMgr = cfgMgr;
	}

	protected void unbindCfgMgr(ConfigManagerUtil cfgMgr) {
		if (this.cfgMgr == cfgMgr) {
			this.cfgMgr = null;
		}
	}

	protected void bindTmf(JcrTagManagerFactory tmf) {
		this.tmf = tmf;
	}

	protected void unbindTmf(JcrTagManagerFactory tmf) {
		if (this.tmf == tmf) {
			this.tmf = null;
		}
	}

	protected void bindSchema2Json(Schema2JsonUtil schema2Json) {
		this.schema2Json = schema2Json;
	}

	protected void unbindSchema2Json(Schema2JsonUtil schema2Json) {
		if (this.schema2Json == schema2Json) {
			this.schema2Json = null;
		}
	}

	protected void bindParser(DitaTopicParser parser) {
		this.parser = parser;
	}

	protected void unbindParser(DitaTopicParser parser) {
		if (this.parser == parser) {
			this.parser = null;
		}
	}

	protected void bindSiteNodeUtils(SiteNodeUtils siteNodeUtils) {
		this.siteNodeUtils = siteNodeUtils;
	}

	protected void unbindSiteNodeUtils(SiteNodeUtils siteNodeUtils) {
		if (this.siteNodeUtils == siteNodeUtils) {
			this.siteNodeUtils = null;
		}
	}

	protected void bindBatchProcess(BatchProcess batchProcess) {
		this.batchProcess = batchProcess;
	}

	protected void unbindBatchProcess(BatchProcess batchProcess) {
		if (this.batchProcess == batchProcess) {
			this.batchProcess = null;
		}
	}

	protected void bindPublishWorkflowConfiguration(PublishWorkflowConfiguration publishWorkflowConfiguration) {
		this.publishWorkflowConfiguration = publishWorkflowConfiguration;
	}

	protected void unbindPublishWorkflowConfiguration(PublishWorkflowConfiguration publishWorkflowConfiguration) {
		if (this.publishWorkflowConfiguration == publishWorkflowConfiguration) {
			this.publishWorkflowConfiguration = null;
		}
	}

	protected void bindSanitizeNodeName(SanitizeNodeName sanitizeNodeName) {
		this.sanitizeNodeName = sanitizeNodeName;
	}

	protected void unbindSanitizeNodeName(SanitizeNodeName sanitizeNodeName) {
		if (this.sanitizeNodeName == sanitizeNodeName) {
			this.sanitizeNodeName = null;
		}
	}

	protected void bindPubWfUtils(PubWfUtils pubWfUtils) {
		this.pubWfUtils = pubWfUtils;
	}

	protected void unbindPubWfUtils(PubWfUtils pubWfUtils) {
		if (this.pubWfUtils == pubWfUtils) {
			this.pubWfUtils = null;
		}
	}

}
