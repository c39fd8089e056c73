/*
 * Turns a workflow payload, a DITA map or topic path, into a published output as described by a
 * preset, and records the result on an output history node. execute reads the operation, preset
 * and history path from the workflow metadata, registers an OutputJob with OutputJobManager and
 * calls generateOutput. generateOutput resolves target paths, then hands off to one of four
 * generators: an AEM site built from DitaOtExecutor output, an FMPS task queued on
 * PublishThreadManager, a DitaOtExecutor run whose files are uploaded, or a NodeJsGenerator;
 * afterwards it stores logs, timing and status, raises a notification task and may start a
 * follow-on workflow. For site output, publishDITAMap fills one SiteOutputContext that page
 * creation, topic conversion, TOC building, permission copying and orphan deletion all read and
 * change in turn, so their call order matters. Long loops check the current job between steps, so
 * a cancellation surfaces as JobCancelledException.
 */
package com.adobe.fmdita.publishworkflow;

import com.adobe.aem.guides.service.request.InternalServerRequestProvider;
import com.adobe.dxml.flattening.FlatteningConfiguration;
import com.adobe.dxml.flattening.FlatteningContext;
import com.adobe.fmdita.assets.AssetManagerFacade;
import com.adobe.fmdita.assets.AssetMgrFacadeFactory;
import com.adobe.fmdita.common.ACLUtils;
import com.adobe.fmdita.common.ClosableResolver;
import com.adobe.fmdita.common.ClosableResourceFactory;
import com.adobe.fmdita.common.ClosableState;
import com.adobe.fmdita.common.ClosableUserResolver;
import com.adobe.fmdita.common.ConversionConfigs;
import com.adobe.fmdita.common.DomUtils;
import com.adobe.fmdita.common.DxmlUtilityService;
import com.adobe.fmdita.common.MiscUtils;
import com.adobe.fmdita.common.NodeUtils;
import com.adobe.fmdita.common.PageUtils;
import com.adobe.fmdita.common.Pair;
import com.adobe.fmdita.common.PathUtils;
import com.adobe.fmdita.common.PublishOutputType;
import com.adobe.fmdita.common.RenditionMapping;
import com.adobe.fmdita.common.SanitizeNodeName;
import com.adobe.fmdita.common.UtilConstants;
import com.adobe.fmdita.ditacore.DitaDoc;
import com.adobe.fmdita.ditacore.DitaElement;
import com.adobe.fmdita.ditacore.MapDocument;
import com.adobe.fmdita.ditacore.MapTOCEntry;
import com.adobe.fmdita.ditamaputils.PublishUtils;
import com.adobe.fmdita.fmps.TaskDataFactory;
import com.adobe.fmdita.folderprofiles.FolderProfile;
import com.adobe.fmdita.folderprofiles.FolderProfileService;
import com.adobe.fmdita.folderprofiles.FolderProfileUpgrade;
import com.adobe.fmdita.ot.DitaOtExecutor;
import com.adobe.fmdita.output.Defaults;
import com.adobe.fmdita.output.FMPSTaskData;
import com.adobe.fmdita.output.GenerationData;
import com.adobe.fmdita.output.GenerationDataStore;
import com.adobe.fmdita.output.GenerationMapper;
import com.adobe.fmdita.output.IncrementalPublishFilelist;
import com.adobe.fmdita.output.OutputJob;
import com.adobe.fmdita.output.OutputJobManager;
import com.adobe.fmdita.output.OutputPresets;
import com.adobe.fmdita.output.OutputType;
import com.adobe.fmdita.output.PageOverwriteStrategy;
import com.adobe.fmdita.output.Preset;
import com.adobe.fmdita.output.PresetProperties;
import com.adobe.fmdita.output.SiteNodeUtils;
import com.adobe.fmdita.output.dto.MultipleFilesPayloadDTO;
import com.adobe.fmdita.output.helpers.ComponentData;
import com.adobe.fmdita.patternresolver.ResolverRegistry;
import com.adobe.fmdita.profiles.ProfileService;
import com.adobe.fmdita.publish.manager.PublishThreadManager;
import com.adobe.fmdita.resolver.Schema2JsonUtil;
import com.adobe.fmdita.service.AEMVars;
import com.adobe.fmdita.service.BatchOperation;
import com.adobe.fmdita.service.BatchProcess;
import com.adobe.fmdita.service.ConfigManagerUtil;
import com.adobe.fmdita.service.Job;
import com.adobe.fmdita.service.OutputHistoryPurge;
import com.adobe.fmdita.uuid.ReferenceFactory;
import com.adobe.fmdita.uuid.UuidUtils;
import com.adobe.granite.taskmanagement.Task;
import com.adobe.granite.taskmanagement.TaskManager;
import com.adobe.granite.workflow.WorkflowException;
import com.adobe.granite.workflow.WorkflowSession;
import com.adobe.granite.workflow.exec.WorkItem;
import com.adobe.granite.workflow.exec.WorkflowData;
import com.adobe.granite.workflow.exec.WorkflowProcess;
import com.adobe.granite.workflow.metadata.MetaDataMap;
import com.adobe.granite.workflow.model.WorkflowModel;
import com.adobe.guides.core.exception.ApplicationException;
import com.adobe.guides.core.exception.GuidesException;
import com.adobe.guides.core.exception.JobCancelledException;
import com.adobe.model.XmlToJsonDto;
import com.day.cq.commons.jcr.JcrUtil;
import com.day.cq.dam.api.Asset;
import com.day.cq.tagging.JcrTagManagerFactory;
import com.day.cq.tagging.Tag;
import com.day.cq.tagging.TagManager;
import com.day.cq.wcm.api.Page;
import com.day.cq.wcm.api.WCMException;
import com.google.gson.Gson;
import com.google.gson.GsonBuilder;

import java.io.ByteArrayInputStream;
import java.io.ByteArrayOutputStream;
import java.io.FileInputStream;
import java.io.FileNotFoundException;
import java.io.IOException;
import java.io.InputStream;
import java.text.MessageFormat;
import java.util.ArrayList;
import java.util.Calendar;
import java.util.HashMap;
import java.util.List;
import java.util.Map;
import java.util.Set;
import java.util.UUID;
import java.util.concurrent.atomic.AtomicBoolean;
import java.util.concurrent.atomic.AtomicLong;
import java.util.stream.Collectors;

import javax.jcr.Node;
import javax.jcr.NodeIterator;
import javax.jcr.PathNotFoundException;
import javax.jcr.RepositoryException;
import javax.jcr.Session;
import javax.jcr.ValueFactory;
import javax.jcr.nodetype.NodeType;
import javax.jcr.query.Query;
import javax.jcr.query.QueryManager;
import javax.jcr.query.QueryResult;
import javax.xml.parsers.ParserConfigurationException;

import lombok.SneakyThrows;

import org.apache.commons.collections4.ListValuedMap;
import org.apache.commons.collections4.MapIterator;
import org.apache.commons.collections4.multimap.ArrayListValuedHashMap;
import org.apache.commons.io.FilenameUtils;
import org.apache.commons.lang.StringUtils;
import org.apache.commons.lang.exception.ExceptionUtils;
import org.apache.felix.scr.annotations.Activate;
import org.apache.felix.scr.annotations.Component;
import org.apache.felix.scr.annotations.Deactivate;
import org.apache.felix.scr.annotations.Properties;
import org.apache.felix.scr.annotations.Property;
import org.apache.felix.scr.annotations.Reference;
import org.apache.felix.scr.annotations.Service;
import org.apache.jackrabbit.commons.JcrUtils;
import org.apache.sling.api.resource.LoginException;
import org.apache.sling.api.resource.PersistenceException;
import org.apache.sling.api.resource.Resource;
import org.apache.sling.api.resource.ResourceResolver;
import org.apache.sling.api.resource.ResourceResolverFactory;
import org.apache.sling.commons.osgi.PropertiesUtil;
import org.apache.sling.jcr.api.SlingRepository;
import org.apache.xpath.CachedXPathAPI;
import org.json.JSONArray;
import org.json.JSONObject;
import org.osgi.service.component.ComponentContext;
import org.slf4j.Logger;
import org.slf4j.LoggerFactory;
import org.slf4j.MDC;
import org.w3c.dom.Document;
import org.w3c.dom.Element;
import org.w3c.dom.NodeList;
import org.xml.sax.SAXException;

@Component(metatype = true)
@Service
@Properties(value = {
		@Property(name = "service.description", value = "Publish a DITAMAP node."),
		@Property(name = "service.vendor", value = "Adobe"),
		@Property(name = "process.label", value = "Publish DITAMAP") })
public class PublishWorkflowStep implements WorkflowProcess {

	public static final String HTML_EXTN = ".html";
	public static final String CONTENT_TYPE_PDF = "application/pdf";
	public static final String CQ_LAST_MODIFIED = "cq:lastModified";
	public static final String CQ_LAST_MODIFIED_BY = "cq:lastModifiedBy";
	// Template path used for pages made from TOC entries that have no href, and for the
	// intermediate pages that pageUtils.createPath builds above topic pages in
	// createPagesFromEntries.
	public static final String PATH_TO_REDIRECT_TEMPLATE = "/path/to/redirect/template";
	// Name of the child node under a search page's content node that carries the search component
	// settings.
	public static final String SEARCH = "search";
	// Generator name compared with the preset's pdfGenerator; execute also writes it into the
	// preset when the workflow metadata carries a nodejs entry.
	public static final String NODEJS = "nodejs";
	// Generator name compared with the preset's pdfGenerator, responsiveGenerator and
	// epubGenerator to route a request to generateOutputfromDITAOT.
	public static final String DITAOT = "ditaot";

	// Config key for an extra element mapping passed to the topic parser together with the
	// built-in elementmapping.xml during activate.
	private static final String OVERRIDE_ELEMENT_MAPPING = "output.mapping";
	// Config key for how many topics publishDITATopicList converts between intermediate PageUtils
	// commits; activate falls back to 500 when it is unset.
	private static final String AEM_SITE_PAGE_LIMIT = "aemsite.pagelimit";
	// Config key for the FMPS version; the value "2017" and the isFMPS2020OrGreater check choose
	// file names, target paths and which old output is deleted before an FMPS run.
	private static final String FMPS_VERSION = "fmps.version";
	private static final String MIME_TYPE_ZIP = "application/zip";
	// Page property holding one or more parent map paths separated by semicolons;
	// setPageProperties writes it and isOrphanPage splits and checks it.
	private static final String PARENT_MAP_PATH = "mapParent";
	// Page property naming the source file a page was built from; isOrphanConrefPage and
	// isOrphanPageWithMergedOption read it.
	private static final String SOURCE_PATH = "sourcePath";
	// Config key that turns notification tasks on or off; createNotificationTask treats a missing
	// value as on.
	private static final String OUTPUT_NOTIFICATION = "output.notification";

	// Serialises nulls and maps with complex keys; used to write the topic-to-page multimap into
	// the metadata of the post-publish workflow.
	private static final Gson GSON = new GsonBuilder().serializeNulls().enableComplexMapKeySerialization().create();
	// Payload type for the workflows started from the finally block of generateOutput.
	static String TYPE_JCR_PATH = "JCR_PATH";

	protected final Logger log = LoggerFactory.getLogger(getClass());
	// Receives one "PUBLISH : n ms" line per generation, separate from the class logger.
	protected final Logger perfLogger = LoggerFactory.getLogger("com.adobe.fmdita.perf");
	@Reference
	protected SlingRepository repository;

	@Reference
	protected PublishThreadManager publishThreadManager;

	@Reference
	JcrTagManagerFactory tmf;
	@Reference
	ConfigManagerUtil cfgMgr;
	@Reference
	Schema2JsonUtil schema2Json;
	@Reference
	OutputHistoryPurge outputHistoryPurge;
	@Reference
	TaskDataFactory taskDataFactory;
	@Reference
	AEMVars aemVars;
	@Reference
	PublishUtils publishUtils;
	@Reference
	GenerationDataStore generationDataStore;
	@Reference
	SiteNodeUtils siteNodeUtils;
	@Reference
	BatchProcess batchProcess;
	@Reference
	FlatteningConfiguration flatteningConfiguration;
	@Reference
	InternalServerRequestProvider internalServerRequestProvider;
	@Reference
	FolderProfileUpgrade folderProfileUpgrade;
	@Reference
	FMPSUtils fmpsUtils;
	@Reference
	AssetMgrFacadeFactory assetManagerFactory;
	@Reference
	PubWfUtils pubWfUtils;
	// Built locally rather than injected and distinct from the fmpsUtils field of this package's
	// FMPSUtils type; it is used here only for the isFMPS2020OrGreater check.
	com.adobe.fmdita.fmps.FMPSUtils utils = new com.adobe.fmdita.fmps.FMPSUtils();

	@Reference
	private ResourceResolverFactory resolverFactory;
	@Reference
	private ClosableResourceFactory closableResourceFactory;
	@Reference
	private DxmlUtilityService dxmlUtilityService;
	@Reference
	private DitaTopicParser parser;
	@Reference
	private SanitizeNodeName sanitizeNodeName;
	@Reference
	private OutputJobManager outputJobManager;
	@Reference
	private XmlToJsonUtils xmlToJsonUtils;

	// Maps each output type to its PresetProperties, including the file extension; a preset whose
	// type has no entry is rejected by the FMPS and DITA-OT paths with "Unknown preset type".
	private final OutputPresets outputpresets = new OutputPresets();
	// When true, page names and titles come from topic titles rather than file names; read by
	// createPageName, createPagesFromEntries and handleFullPublish.
	private boolean useTopicTitles;
	private String slingHome;
	private String fmpsVersion;
	private String ovrElemMapping;
	private int aemSitePageLimit;
	private boolean enableDitaOtOffloading;
	private String offloadInstanceUrl;
	private String mountFileLocation;
	// Passed as the last argument of every PageUtils.createPage call in this class; read from
	// no.version.creation.on.deletion in activate.
	private boolean noVersionOnDeletion;
	// Built only when offloading is enabled; otherwise it stays null and is passed as-is to every
	// DitaOtExecutor.
	private Map<String, String> offloadingContext;

	// Reads configuration into fields, then logs in as the service user to register pattern
	// resolvers, load conversion configs, initialise the topic parser, refresh folder-profile
	// config, ensure the basicHtml folder and upgrade preset JSON, saving once at the end.
	// Repository errors are only logged, while any other exception is rethrown as
	// ApplicationException and fails activation.
	@Activate
	@SneakyThrows
	protected void activate(ComponentContext ctx) throws ApplicationException {
		fmpsVersion = PropertiesUtil.toString(cfgMgr.getConfig(FMPS_VERSION), "");
		ovrElemMapping = PropertiesUtil.toString(cfgMgr.getConfig(OVERRIDE_ELEMENT_MAPPING), "");
		useTopicTitles = PropertiesUtil.toBoolean(cfgMgr.getConfig("aemsite.pagetitle"), true);
		slingHome = ctx.getBundleContext().getProperty("sling.home");
		aemSitePageLimit = PropertiesUtil.toInteger(cfgMgr.getConfig(AEM_SITE_PAGE_LIMIT), 500);

		enableDitaOtOffloading = PropertiesUtil.toBoolean(cfgMgr.getConfig("publishing.useditaotoffloading"), false);
		offloadInstanceUrl = PropertiesUtil.toString(cfgMgr.getConfig("publishing.offloaditaotserverurl"), "");
		mountFileLocation = PropertiesUtil.toString(cfgMgr.getConfig("publishing.offloadditaotmntfileloc"), "");
		noVersionOnDeletion = PropertiesUtil.toBoolean(cfgMgr.getConfig("no.version.creation.on.deletion"), false);
		// The offloading context is built from the URL, mount location and sling home read just
		// above, so those reads must come first.
		if (enableDitaOtOffloading) {

			offloadingContext = new HashMap<>();
			offloadingContext.put("publishing.offloaditaotserverurl", offloadInstanceUrl);
			offloadingContext.put("publishing.offloadditaotmntfileloc", mountFileLocation);
			offloadingContext.put("slinghome", slingHome);
		}

		// Defaults.slingHome is static and shared, so it is set here before any publish can read
		// it.
		Defaults.slingHome = slingHome;
		try (ClosableState loggedInState = new ClosableState("fmdita-serviceuser", repository, null);
				ClosableResolver loggedInResolver = new ClosableResolver(resolverFactory, "fmdita-serviceuser")) {
			ResourceResolver resolver = loggedInResolver.getResolver();
			pubWfUtils.registerPatternResolver();
			ConversionConfigs.initializeAllConfigs(resolver);
			// The parser gets the built-in mapping plus the override string from config, using the
			// service resolver's session.
			parser.initialize("/libs/fmdita/config/elementmapping.xml", ovrElemMapping,
					resolver.adaptTo(Session.class));
			Session session = loggedInState.getSession();
			List<FolderProfile> profiles = FolderProfileService.getFolderProfiles(session, resolver);
			FolderProfileService.updateConfigForFolderProfiles(session,profiles);
			// generateOutputfromFMPS writes DITA-type output under /var/dxml/basicHtml, so the
			// folder is created here before any publish needs it.
			JcrUtils.getOrCreateByPath("/var/dxml/basicHtml", "nt:folder", session);
			folderProfileUpgrade.updatePresetsJsonOnUpgrade(session, profiles);

			// One save commits the basicHtml folder and the folder-profile and preset updates
			// together.
			session.save();
		} catch (RepositoryException ex) {
			log.error("Failed to create folder hierarchy for storing temp basic html files", ex);
		}catch(Exception ex) {
			throw new ApplicationException("Failed to create folder hierarchy for storing temp basic html files", ex);
		}
	}

	@Deactivate
	protected void deactivate() {
		// Only the parser reference is cleared; other injected fields are cleared by their unbind
		// methods.
		parser = null;
	}

	// Gets the mapper that collects topic UUID to generated page data; generateOutput passes the
	// preset's output name as the context ID.
	private GenerationMapper initGeneration(OutputType type, String contextID) {
		return GenerationMapFactory.getMapper(type, contextID);
	}

	// Runs one publish request. Only GENERATEOUTPUT and PARTIAL_PUBLISH do work; other or
	// unreadable operations skip generation. Every exception is caught and logged here, so a
	// failed publish does not fail the workflow item.
	@Override
	@SneakyThrows
	public void execute(WorkItem item, WorkflowSession wfSession, MetaDataMap args) throws WorkflowException {
		PageUtils pageUtils = null;
		try (ClosableState loggedInState = new ClosableState("fmdita-serviceuser", repository, null);
				ClosableResolver loggedInResolver = new ClosableResolver(resolverFactory, "fmdita-serviceuser")) {
			Session session = loggedInState.getSession();
			WorkflowData workflowData = item.getWorkflowData();

			// The rendition mapping is reloaded with the service session on every execution,
			// before any generator runs.
			RenditionMapping.initializeMap(session);

			if (workflowData != null && workflowData.getMetaDataMap() != null) {

				MetaDataMap metaDataMap = workflowData.getMetaDataMap();
				// Putting the correlation ID into the MDC tags every log line this thread writes
				// during the publish.
				MDC.put("x-dxml-correlation-id", metaDataMap.get("x-dxml-correlation-id", String.class));

				String operationStr = metaDataMap.get("operation", String.class);
				String initiator = item.getWorkflow().getInitiator();
				PublishOutputType opCode = null;

				String outputName = metaDataMap.get("outputName", String.class);
				String sourcePath = workflowData.getPayload().toString();

				Preset output;
				// A preset serialised into the metadata wins; otherwise the preset is looked up by
				// source path and output name, so one request can carry ad hoc settings without a
				// stored preset.
				if (metaDataMap.containsKey("preset")) {
					output = PublishUtils.gson.fromJson(metaDataMap.get("preset", String.class), Preset.class);
				} else {
					output = new Preset();
					output = Preset.getPreset(sourcePath,session,outputName);
				}
				String nodejs = metaDataMap.get(NODEJS, String.class);
				String templatePath = metaDataMap.get("templatePath", String.class);

				// A nodejs entry in the metadata forces the NodeJS PDF generator and the given
				// template, whatever the stored preset says.
				if (nodejs != null) {
					output.pdfGenerator = NODEJS;
					output.templatePath = templatePath;
				}

				// A null operation throws on toUpperCase and an unknown one throws in valueOf;
				// both are caught, leaving opCode null so no generation happens.
				try {
					String operationUpper = operationStr.toUpperCase();
					opCode = PublishOutputType.valueOf(operationUpper);
				} catch (Exception ex) {
					log.warn("Exception : {}", ex.getMessage());
				}

				ResourceResolver resolver = loggedInResolver.getResolver();
				pageUtils = new PageUtils(resolver);

				if (opCode == PublishOutputType.GENERATEOUTPUT || opCode == PublishOutputType.PARTIAL_PUBLISH) {
					IncrementalPublishFilelist fileList = null;
					if (opCode == PublishOutputType.PARTIAL_PUBLISH) {
						// A partial publish limits work to the file list read from the metadata; a
						// full publish keeps it null.
						fileList = WorkflowUtils.populateIncrementalPublishFileList(metaDataMap);
					}
					String outputHistoryPath = metaDataMap.get("outputHistoryPath", String.class);
					// The job ID is the last segment of the history path, for example "abc-123"
					// from ".../history/abc-123"; an empty segment or one containing "_" is
					// replaced by a random UUID.
					String jobIdString = PathUtils.getNodeName(outputHistoryPath);
					if (StringUtils.isEmpty(jobIdString) || jobIdString.contains("_")) {
						jobIdString = UUID.randomUUID().toString();
					}
					// generateOutput and its helpers read the job through
					// outputJobManager.getCurrentJob(), so it is created before generation starts.
					OutputJob job = outputJobManager.createNewOutputJob(jobIdString, sourcePath);

					String result = generateOutput(sourcePath, outputName, initiator, outputHistoryPath, wfSession,
							pageUtils, opCode, fileList, output, item);
					// A null result means failure, cancellation or an exception; a cancelled job
					// is not reported as an error.
					if (result == null && !job.isCancelled()) {
						log.error("Operation {} failed for output {} . For source {}",
								new Object[] { opCode, outputName, sourcePath });
					}
					outputJobManager.updateJobTracker(job);

					// The STP completion event is sent after both success and failure.
					emitEventForPublishingCompletion(session, output, metaDataMap);

				}
			}
		} catch (Exception e) {
			log.error("PublishWorkflowStep.execute() failed with error: {}.", e.getMessage());
			log.error("PublishWorkflowStep-Failure", e);
		}
	}

	void emitEventForPublishingCompletion(Session session, Preset output, MetaDataMap metaDataMap) {
		// Only STP presets raise the event, tagged with the generationId from the workflow
		// metadata.
		if (output.getIsStp()) {
			String generationId = metaDataMap.get("generationId", String.class);
			publishUtils.emitEventForSTP(session, output, generationId);
		}
	}

	// Returns the published path on success and null on failure, cancellation or exception. The
	// outer try logs in once; the inner try runs generation and records results, and its finally
	// block sets the final status and may start a follow-on workflow on every path, including the
	// successful return.
	@SneakyThrows
	private String generateOutput(String sourcePath, String outputName, String initiator, String outputHistoryPath,
			WorkflowSession wfSession, PageUtils pageUtils, PublishOutputType opCode,
			IncrementalPublishFilelist fileList, Preset payloadPreset, WorkItem item) {
		Preset output = payloadPreset;
		boolean singleTopicPdf = false;

		PublishOutput publishOutput = null;
		GenerationMapper generationMapper = null;
		// startTime feeds the generation time stored on the history node and the perf log line.
		long startTime = System.currentTimeMillis();
		long endTime = 0;
		long executionStartTime = 0;

		log.info("Starting '{}' output generation for '{}' at {}",
				new Object[] { outputName, sourcePath, startTime });
		try (ClosableState loggedInState = new ClosableState("fmdita-serviceuser", repository, null);) {
			Session session = loggedInState.getSession();
			try {
				generationMapper = initGeneration(output.outputType, output.outputName);
				// The context map carries values such as the map title that the pattern resolver
				// substitutes into target path, site name and file name.
				Map<String, String> context = pubWfUtils.prepareContextInfo(sourcePath, output, session);
				// The target path is pattern-resolved, normalised and forced to forward slashes;
				// for example "/content/dam/out/../pdf" becomes "/content/dam/pdf".
				output.targetPath = FilenameUtils
						.separatorsToUnix(FilenameUtils.normalize(ResolverRegistry.defaultInstance()
								.resolve(output.targetPath, context, session)));
				output.setOutputHistoryPath(outputHistoryPath);
				// The history node shows Waiting until a generator switches it to Executing.
				WorkflowUtils.setOutputStatusPropertyAndSave(repository, log, output.outputHistoryPath, "outputStatus",
						"Waiting");
				
				// The job tracker gets map, title, preset, start time and initiator before
				// generation, so a running job can be displayed.
				OutputJob job = outputJobManager.getCurrentJob();
				job.setMap(sourcePath);
				job.setMapTitle(context.get("title"));
				job.setPreset(output);
				job.setStartTime(startTime);
				job.setInitiator(initiator);
				outputJobManager.updateJobTracker(job);

				// Site output needs the target as a page path, built through PageUtils; other
				// types get a sling:OrderedFolder tree saved at once.
				if (output.outputType == OutputType.AEMSITE) {
					pageUtils.createPath(output.targetPath, "", "", false);
					log.info("Creating '{}' target output '{}' for {}",
							new Object[] { output.targetPath, outputName, sourcePath });
					if (!output.siteName.isEmpty()) {
						output.siteName = FilenameUtils.separatorsToUnix(FilenameUtils
								.normalize(ResolverRegistry.defaultInstance().resolve(output.siteName, context, session)));
					}
				} else {
					JcrUtil.createPath(output.targetPath, "sling:OrderedFolder", session);
					session.save();
				}

				// An empty file name stays empty so the generators fall back to their own naming.
				if (!output.fileName.isEmpty()) {
					output.fileName = FilenameUtils.separatorsToUnix(FilenameUtils
							.normalize(ResolverRegistry.defaultInstance().resolve(output.fileName, context, session)));
				}

				// Branches are tried in order: AEM site for .ditamap sources only, then FMPS when
				// publishUtils says so, then DITA-OT generators or CUSTOM and JSON types, then
				// NodeJS or native site output. When none match, publishOutput stays null and is
				// reported as an unknown error below.
				if (output.outputType == OutputType.AEMSITE && sourcePath.endsWith(".ditamap")) {
					publishOutput = generateAEMSite(sourcePath, output, pageUtils, opCode, fileList, generationMapper);
				} else if (publishUtils.shouldGenerateUsingFmps(sourcePath, output)) {
					publishOutput = generateOutputfromFMPS(sourcePath, output, initiator);
				} else if (output.pdfGenerator.equals(DITAOT) || output.responsiveGenerator.equals(DITAOT)
						|| output.epubGenerator.equals(DITAOT) || output.outputType == OutputType.CUSTOM
						|| output.outputType == OutputType.JSON) {
					publishOutput = generateOutputfromDITAOT(sourcePath, output, initiator);
				} else if (output.pdfGenerator.equals(NODEJS) || output.outputType == OutputType.NATIVE_AEMSITE) {
					WorkflowData workflowData = item.getWorkflowData();
					MetaDataMap metaDataMap = workflowData.getMetaDataMap();
					// The html-pdf-references entry holds a JSON list of files for the NodeJS
					// generator.
					String html_pdf_references = metaDataMap.get("html-pdf-references", String.class);

					MultipleFilesPayloadDTO references = WorkflowUtils.gson.fromJson(html_pdf_references,
							MultipleFilesPayloadDTO.class);

					// single topic based output flag
					singleTopicPdf = metaDataMap.get("singleTopicPdf", false);
					NodeJsGenerator pdfgen = new NodeJsGenerator(sourcePath, output, outputpresets, repository,
							resolverFactory, outputJobManager, log, publishThreadManager, sanitizeNodeName,
							assetManagerFactory, publishUtils,
							PropertiesUtil.toString(cfgMgr.getConfig("native.pdf.node.opts"), ""), singleTopicPdf);
					publishOutput = pdfgen.generateOutputFromNodejs(references, schema2Json, initiator);
				}
				if(publishOutput!=null) {
					log.info(publishOutput.getErrorLog());}
				// For map PDFs the map's content node points at the new PDF, and the PDF node is
				// marked as a map PDF with its source and metadata.
				if (output.outputType == OutputType.PDF && sourcePath.endsWith(".ditamap") && publishOutput.isSuccess()) {
					// Two PDF outputs of one map can end at once: each sets pdfPath on the map from the
					// latest state, one after the other, so that neither save conflicts.
					synchronized (PublishWorkflowStep.class) {
						// refresh(true) brings in changes saved by other sessions while keeping
						// this session's pending ones, so the save inside the lock starts from the
						// latest state.
						session.refresh(true);
						Node ditaMapNode = session.getNode(sourcePath + "/" + "jcr:content");
						ditaMapNode.setProperty("pdfPath", publishOutput.getPublishedPath());
						Node pdfNode = session
								.getNode(publishOutput.getPublishedPath() + "/" + "jcr:content");
						pdfNode.setProperty("pdfType", "Map");
						pdfNode.setProperty("sourcePath", sourcePath);
						// Metadata properties listed in the preset are read from the map and
						// copied onto the PDF's content node.
						HashMap<String, Object> propList = WorkflowUtils.getPropList(outputJobManager, log, sourcePath,
								output.metadataList, session);
						for (String propName : propList.keySet()) {
							NodeUtils.setNodeProperty(pdfNode, propName, propList.get(propName));
						}
						session.save();
					}
				}
				endTime = System.currentTimeMillis();
				long queueStartTime;
				try {
					// Both stamps come from the history node; if executionTime is missing,
					// executionStartTime stays 0.
					executionStartTime = session.getNode(outputHistoryPath).getProperty("executionTime").getLong();
					queueStartTime = session.getNode(outputHistoryPath).getProperty("queueTime").getLong();
				} catch (RepositoryException timeEx) {
					// Without recorded timestamps no queue time is deducted.
					queueStartTime = executionStartTime;
				}
				// Generation time is wall time minus the time spent queued; for example start
				// 1000, end 9000, queueTime 2000 and executionTime 5000 give 8000 − 3000 = 5000
				// ms.
				long generatedTime = (endTime - startTime) - (executionStartTime - queueStartTime);
				String targetPath = null;
				// On success the initiator gets a completion task pointing at the output, and the
				// history node gets path, time and log.
				if (publishOutput != null && publishOutput.isSuccess()) {
					targetPath = publishOutput.getPublishedPath();
					createNotificationTask("Output Notification", "Output Generation Complete", targetPath, initiator);
					publishOutput.setGenerationTime(generatedTime);
					storeGeneratedOutputMetadata(sourcePath, publishOutput, initiator, output, outputHistoryPath);
					// For non-STP presets the preset's repository node also records when and where
					// it was last published.
					if (!output.getIsStp()) {
						Node outputNode = session.getNode(output.getRepoPath());
						if (outputNode != null) {
							outputNode.setProperty("fmdita-lastPublished", Calendar.getInstance());
							outputNode.setProperty("fmdita-lastPublishedPath", targetPath);
						}
					}
					session.save();
				} else {
					// A missing output object is replaced so the failure still gets a log entry, a
					// generation time and a failure task pointing at /content/dam.
					if (publishOutput == null) {
						publishOutput = new PublishOutput();
						publishOutput.appendLog("Unknown error. Check server logs for details");
					}
					publishOutput.setGenerationTime(generatedTime);
					createNotificationTask("Output Notification", "Output Generation Failed", "/content/dam",
							initiator);
					storeGeneratedOutputMetadata(sourcePath, publishOutput, initiator, output, outputHistoryPath);
				}
				return targetPath;
			} catch (JobCancelledException jce) {
				// A cancelled job still records its completion time on the output history node.
				try {
					session.getNode(output.outputHistoryPath).setProperty("generatedTime", System.currentTimeMillis());
					session.save();
				} catch (RepositoryException ex) {
					log.error("Failed setting {} on output history node. {}",
							new Object[] { "generatedTime", jce.getMessage(), ex });
				}
			} catch (Exception ex) {
				log.error("PublishWorkflowStep.generateOutput(): {}, Args: {}, {}",
						new Object[] { ex.getMessage(), sourcePath, outputName, ex });
			} finally {
				// Guarantees the follow-on workflow below has an output object to read, even when
				// generation threw early.
				if (publishOutput == null) {
					publishOutput = new PublishOutput();
				}
				OutputJob job = outputJobManager.getCurrentJob();
				// A job that was not cancelled either starts the configured post-publish workflow,
				// starts the DITA conversion workflow for DITA output, or is marked Finished; a
				// cancelled job is marked Cancelled with who cancelled it.
				if (!job.isCancelled()) {
					if (output.performPostPublish && !"".equals(output.postPublishWorkflow)) {
						WorkflowUtils.setOutputStatusPropertyAndSave(repository, log, output.outputHistoryPath,
								"outputStatus", "Post-Publishing");
						try {
							WorkflowModel wfModel = wfSession.getModel(output.postPublishWorkflow);
							// The follow-on workflow's payload is the source path, and its
							// metadata carries the output's path, type, title, history path,
							// success flag, log path, time, initiator and job ID.
							WorkflowData wfData = wfSession.newWorkflowData(TYPE_JCR_PATH, sourcePath);
							wfData.getMetaDataMap().put("outputName", output.outputName);
							// publishOutput is set to an empty output above if an exception occurred
							// before it was assigned.
							wfData.getMetaDataMap().put("generatedPath", publishOutput.getPublishedPath());
							wfData.getMetaDataMap().put("outputType", output.outputType);
							wfData.getMetaDataMap().put("outputTitle", output.outputTitle);
							wfData.getMetaDataMap().put("outputHistoryPath", output.outputHistoryPath);
							wfData.getMetaDataMap().put("isSuccess", publishOutput.isSuccess());
							wfData.getMetaDataMap().put("logPath",
									FilenameUtils.separatorsToUnix(
											FilenameUtils.concat(output.outputHistoryPath, "logs.txt")));
							wfData.getMetaDataMap().put("generatedTime", publishOutput.getGenerationTime());
							wfData.getMetaDataMap().put("initiator", initiator);
							wfData.getMetaDataMap().put("jobId", job.getJobId().toString());
							// Site output also reports whether it was a full or partial
							// generation, and a partial one passes its topic-to-page map as JSON.
							if (output.outputType == OutputType.AEMSITE) {
								if (PublishOutputType.PARTIAL_PUBLISH.toString()
										.equals(publishOutput.getSiteGenType())) {
									wfData.getMetaDataMap().put("aemSiteTopicPageMap",
											GSON.toJson(publishOutput.getTopicPageMap().asMap()));
								}
								wfData.getMetaDataMap().put("aemSiteGenType", publishOutput.getSiteGenType());
							}
							log.info("Starting '{}' post publish workflow for '{}' with source '{}'",
									new Object[] { output.postPublishWorkflow, output.outputName, sourcePath });
							wfSession.startWorkflow(wfModel, wfData);
						} catch (WorkflowException ex) {
							log.info("PublishWorkflowStep.generateOutput(): Failed to start post publish workflow. {}",
									ex.getMessage(), ex);
							// If the workflow cannot start, the job is marked failed and released
							// instead of marked done.
							job.setFailed(true);
							outputJobManager.resetCurrentJob();
						}
					} else if (output.outputType == OutputType.DITA) {
						try {
							WorkflowModel wfModel = wfSession
									.getModel(aemVars.getWorkflowModel("/models/html_to_dita"));
							WorkflowData wfData = wfSession.newWorkflowData(TYPE_JCR_PATH,
									publishOutput.getPublishedPath());
							wfData.getMetaDataMap().put("destPath", output.targetPath);
							wfData.getMetaDataMap().put("outputHistoryPath", output.outputHistoryPath);
							wfData.getMetaDataMap().put("topicType", output.topicType);
							wfData.getMetaDataMap().put("jobId", job.getJobId().toString());
							// After conversion starts, the reported output path becomes the target
							// folder rather than the intermediate HTML.
							publishOutput.setPublishedPath(output.targetPath);
							String fName = PathUtils.getNodeName(sourcePath);
							String dmName = PathUtils.changeExtension(fName, ".ditamap");
							wfData.getMetaDataMap().put("dmName", dmName);

							// The history node links to the asset view of the target folder.
							session.getNode(outputHistoryPath).setProperty("outputPath",
									"/assets.html" + output.targetPath);

							session.save();
							wfSession.startWorkflow(wfModel, wfData);
						} catch (WorkflowException | RepositoryException ex) {
							log.info(
									"PublishWorkflowStep.generateOutput(): Failed to start post publish workflow for conversion to DITA. {}",
									ex.getMessage(), ex);
							job.setFailed(true);
							outputJobManager.resetCurrentJob();
						}
					} else {
						// With no follow-on work the job ends here as Finished and done.
						WorkflowUtils.setOutputStatusPropertyAndSave(repository, log, output.outputHistoryPath,
								"outputStatus", "Finished");
						job.setDone(true);
						outputJobManager.resetCurrentJob();
					}
				} else {
					WorkflowUtils.setOutputStatusPropertyAndSave(repository, log, output.outputHistoryPath,
							"outputStatus", "Cancelled");
					WorkflowUtils.setOutputStatusPropertyAndSave(repository, log, output.outputHistoryPath, "cancelledBy",
							job.getCancelledBy());
					outputJobManager.resetCurrentJob();
				}
				// Uses endTime taken right after generation, so the time spent starting follow-on
				// workflows is not counted.
				long perfLogTime = endTime - startTime;
				log.info(MessageFormat.format("Time taken to generate output \"{0}\": {1}ms", outputName, perfLogTime));
				perfLogger.info("PUBLISH : {} ms", perfLogTime);
				// Runs on every path to remove the dummy source folder and aged temporary topic
				// PDFs.
				cleanUpDummyDataForTopicPDF(sourcePath, output.targetPath, session);
			}
		} catch (RepositoryException e) {
			// Reached when the service login itself fails; generation never starts.
			log.error("Failed to login ", e);
		}
		return null;
	}

	@SneakyThrows
	private void createNotificationTask(String name, String description, String contentPath, String assignee) {
		boolean sendNotification = PropertiesUtil.toBoolean(cfgMgr.getConfig(OUTPUT_NOTIFICATION), true);
		if (!sendNotification) {
			return;
		}
		try (ClosableResolver loggedInResolver = new ClosableResolver(resolverFactory, "fmdita-serviceuser")) {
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
			log.error(logMsg);
		}

	}

	@SneakyThrows
	private void storeGeneratedOutputMetadata(String sourcePath, PublishOutput generatedOutput, String initiator,
			Preset output, String outputHistoryPath) {
		String outputPath = generatedOutput.getPublishedPath();

		try (ClosableState loggedInState = new ClosableState("fmdita-serviceuser", repository, null);) {
			Session session = loggedInState.getSession();
			Node publishOutput = session.getNode(outputHistoryPath);
			publishOutput.setProperty("outputPath", outputPath);
			publishOutput.setProperty("generatedTime", System.currentTimeMillis());
			publishOutput.setProperty("generatedIn", generatedOutput.getGenerationTime());
			// The log is stored as a DAM asset (asset, content, renditions, original, resource) so
			// it can be opened like any other asset.
			Node logNode = publishOutput.addNode("logs.txt", "dam:Asset");
			Node jcrNode = logNode.addNode("jcr:content", "dam:AssetContent");
			Node renditionsNode = jcrNode.addNode("renditions", "nt:folder");
			Node originalNode = renditionsNode.addNode("original", "nt:file");
			Node fileNode = originalNode.addNode("jcr:content", "nt:resource");

			ValueFactory factory = session.getValueFactory();
			fileNode.setProperty("jcr:data", factory.createValue(generatedOutput.getErrorLog()));
			fileNode.setProperty("jcr:mimeType", "text/plain");
			publishOutput.setProperty("ditaotLogFile", logNode.getPath());
			publishOutput.setProperty("ditaotFaliure", !generatedOutput.isSuccess());

			// The path of the zipped temporary files is recorded only when the generator retained
			// them.
			if (StringUtils.isNotEmpty(generatedOutput.getTempFileZipRepoPath())) {
				publishOutput.setProperty("outputTempFilesZipPath", generatedOutput.getTempFileZipRepoPath());
			}

			String outputTitle = null;

			// Site output is titled by its site name, or by the map's file name without extension
			// when the site name is blank.
			if (output.outputType == OutputType.AEMSITE) {
				if (output.siteName.trim().length() == 0) {
					outputTitle = PathUtils.getNodeNameWithoutExtension(PathUtils.getNodeName(sourcePath));
				} else {
					outputTitle = output.siteName;
				}
			} else if (output.outputType == OutputType.PDF) {
				outputTitle = PathUtils.getURLWithoutQueryParams(outputPath);
				outputTitle = PathUtils.getNodeName(outputPath);
			} else {
				outputTitle = PathUtils.getURLWithoutQueryParams(outputPath);
				outputTitle = PathUtils.getNodeNameWithoutExtension(outputTitle);
			}

			publishOutput.setProperty("outputTitle", outputTitle);

			session.save();
			log.info(generatedOutput.getErrorLog());
		} catch (Exception ex) {
			String logMsg = MessageFormat.format("PublishWorkflowStep.storeGeneratedOutputMetadata(): {0}. Args: {1}",
					ex.getMessage(), sourcePath);
			log.error(logMsg);
		}
	}

	public String getMapTitle(String sourcePath) {
		// Delegates to the injected FMPSUtils; used when a 2020-or-later FMPS run has no user file
		// name.
		return fmpsUtils.getMapTitle(sourcePath);
	}

	// For FMPS 2020 or later, returns the sanitised user file name, else the map title, else an
	// empty string; for older versions it returns the given file name unchanged.
	public String createOutputFileNameForFMPS(String filename, String pdfFileName, String sourcePath) {
		if (utils.isFMPS2020OrGreater(fmpsVersion)) {
			if (!StringUtils.isBlank(pdfFileName)) {
				String sanitizedPdfFileName = dxmlUtilityService.sanitiseNodeNameAsPerTheConfig(pdfFileName);
				log.debug("using user entered file name in fmps publishing as input filename {}",
						sanitizedPdfFileName);
				return sanitizedPdfFileName;

			} else {
				String mapTitle = getMapTitle(sourcePath);
				if (!StringUtils.isBlank(mapTitle)) {
					log.debug("using maptitle in fmps publishing as input filename {}", mapTitle);
					return mapTitle;
				} else {
					return "";
				}
			}

		} else {
			return filename;
		}
	}

	// With an empty pdfFileName, the source node name has dots and spaces replaced by the
	// configured separator; for example "My Guide.ditamap" with separator "_" and ext ".pdf" gives
	// "My_Guide_ditamap.pdf". Otherwise ext is appended to pdfFileName.
	public String getFileNameFromPdfFileName(String sourcePath, String pdfFileName, String ext) {
		String fileName;
		if ((pdfFileName.isEmpty()) || (pdfFileName.length() == 0))
			fileName = PathUtils.getNodeName(sourcePath).replace(".", sanitizeNodeName.getSeparator())
					.replace(" ", sanitizeNodeName.getSeparator()) + ext;
		else
			fileName = pdfFileName + ext;

		return fileName;
	}

	// Builds the path where FMPS leaves a PDF: a folder named after the file, then a "PDF" folder,
	// then the file plus ext. FMPS 2020 or later names these after the publish file name; older
	// versions use the source's base name, "guide" for "/x/guide.ditamap".
	public String createPublishedPathForPDF(String filePath, String sourcePath, String pdfPublishFileName, String ext) {
		if (utils.isFMPS2020OrGreater(fmpsVersion)) {
			String pdfPath = PathUtils.appendPath(filePath, pdfPublishFileName);
			pdfPath = PathUtils.appendPath(pdfPath, "PDF");
			pdfPath = PathUtils.appendPath(pdfPath, pdfPublishFileName);
			pdfPath = pdfPath + ext;
			log.debug("Setting published output path for fmps 2020 or above as {}", pdfPath);
			return pdfPath;
		}
		String pdfPath = PathUtils.appendPath(filePath, FilenameUtils.getBaseName(sourcePath));
		pdfPath = PathUtils.appendPath(pdfPath, "PDF");
		pdfPath = PathUtils.appendPath(pdfPath, FilenameUtils.getBaseName(sourcePath));
		pdfPath = pdfPath + ext;
		log.debug("Setting published output path for fmps as {}", pdfPath);
		return pdfPath;
	}

	@SneakyThrows
	private PublishOutput generateOutputfromFMPS(String sourcePath, Preset output, String initiator) {
		Map<OutputType, PresetProperties> presetsMap = outputpresets.getPresetsMap();
		PublishOutput pubOutput = new PublishOutput();
		if (presetsMap.containsKey(output.outputType)) {
			String fileName = getFileNameFromPdfFileName(sourcePath, output.fileName,
					presetsMap.get(output.outputType).extension);
			String pdfPublishFileName = createOutputFileNameForFMPS(fileName, output.fileName, sourcePath);
			String filePath = output.targetPath;
			String tempFilePath = filePath;
			// For HTML5 the published path is the target plus the map name, while FMPS writes to
			// /var/dxml/html5/<uuid>/<map name> so that runs do not share a folder.
			if (output.outputType == OutputType.HTML5) {
				filePath = filePath + "/" + PathUtils.getNodeNameWithoutExtension(sourcePath);
				tempFilePath = FilenameUtils.separatorsToUnix(
						FilenameUtils.concat("/var/dxml/html5", UUID.randomUUID().toString()));
				tempFilePath = FilenameUtils.separatorsToUnix(
						FilenameUtils.concat(tempFilePath, PathUtils.getNodeNameWithoutExtension(sourcePath)));
			} else {
				// FMPS 2017 writes to a path that includes the file name itself.
				if (fmpsVersion.equals("2017"))
					filePath = FilenameUtils.separatorsToUnix(FilenameUtils.normalize(filePath + "/" + fileName));
			}
			// DITA-type output goes under /var/dxml/basicHtml, the folder activate creates, before
			// conversion to DITA.
			if (output.outputType == OutputType.DITA)
				filePath = FilenameUtils
						.separatorsToUnix(FilenameUtils.normalize("/var/dxml/basicHtml/" + fileName));
			// The published path is stored before filePath is switched to the temp folder, so the
			// zip later lands beside the real target.
			pubOutput.setPublishedPath(filePath);
			if (output.outputType == OutputType.HTML5) {
				filePath = tempFilePath;
			}
			try (ClosableUserResolver closableUserResolver = closableResourceFactory
					.getUserResolver("fmdita-serviceuser", initiator);) {
				ResourceResolver userResolver = closableUserResolver.getUserResolver()
						.orElseThrow(() -> new GuidesException("Error in getting user resolver"));
				Session userSession = userResolver.adaptTo(Session.class);
				AtomicBoolean taskFeedback = new AtomicBoolean(false);

				// Execution start is stamped on the history node; generateOutput later subtracts
				// queue time using it.
				NodeUtils.setCurrentTimer(output.outputHistoryPath, userSession, "executionTime",
						System.currentTimeMillis());
				WorkflowUtils.setOutputStatusPropertyAndSave(repository, log, output.outputHistoryPath, "outputStatus",
						"Executing");

				// Previous output is removed for FMPS 2017, and for newer versions unless the
				// output is PDF.
				if (fmpsVersion.equals("2017") || (!fmpsVersion.equals("2017") && output.outputType != OutputType.PDF))
					NodeUtils.deleteNode(userSession, filePath, true);
				// HTML5 clears the old published folder and prepares both the published parent and
				// the temp folder before FMPS runs.
				if (output.outputType == OutputType.HTML5) {
					String htmlPath = pubOutput.getPublishedPath();
					NodeUtils.deleteNode(userSession, htmlPath, true);
					htmlPath = PathUtils.getNodeParentPath(htmlPath);
					NodeUtils.PrepareFolders(userSession, htmlPath, true);
					NodeUtils.PrepareFolders(userSession, filePath, true);
					userSession.save();
				}
				// Blocks until the FMPS task reports back; the key is the process's failure code
				// and the value its log text.
				Pair<Integer, String> processResult = runFMPS(sourcePath, filePath, output, pdfPublishFileName);
				pubOutput.appendLog(processResult.getValue());
				// Exit code 0 is success; only then are type-specific published paths computed.
				if (processResult.getKey().equals(0)) {
					if (output.outputType == OutputType.PDF)
						pubOutput.setPublishedPath(createPublishedPathForPDF(filePath, sourcePath, pdfPublishFileName,
								presetsMap.get(output.outputType).extension));
					if (output.outputType == OutputType.HTML5) {
						pubOutput.setPublishedPath(zipFolderData(sourcePath, filePath, pubOutput.getPublishedPath(),
								userSession, outputJobManager.getCurrentJob(), userResolver));
					}
					if (output.outputType == OutputType.EPUB)
						pubOutput.setPublishedPath(filePath + "/" + FilenameUtils.getBaseName(sourcePath) + "/ePub/"
								+ FilenameUtils.getBaseName(sourcePath) + presetsMap.get(output.outputType).extension);
					pubOutput.setSuccess(true);
				} else {
					pubOutput.setSuccess(false);
				}
				// A cancelled job throws JobCancelledException here, before the session is saved.
				Job.cancelIfRequired(outputJobManager.getCurrentJob());
				userSession.save();
			} catch (RepositoryException | IOException | LoginException ex) {
				String logMsg = MessageFormat.format("PublishWorkflowStep.generateOutputfromFMPS(): {0}",
						ex.getMessage());
				log.error(logMsg);
				pubOutput.setSuccess(false);
				pubOutput.appendException(ex);
			}
		} else {
			String errorMsg = "Unknown preset type : " + output.pdfGenerator;
			log.error(errorMsg);
			pubOutput.setSuccess(false);
			pubOutput.appendLog(errorMsg);
		}
		return pubOutput;
	}

	// Queues an FmpsPublishProcess and waits on taskFeedback's monitor until the flag turns true;
	// the flag is handed to the process, the only other holder shown. The task is dequeued in
	// finally whether or not the wait ends normally.
	Pair<Integer, String> runFMPS(String sourcePath, String filePath, Preset output, String fileName) {

		AtomicBoolean taskFeedback = new AtomicBoolean(false);
		Job job = outputJobManager.getCurrentJob();
		FMPSTaskData fmpsTaskData = taskDataFactory.createGenerationTaskData(sourcePath, filePath, output,
				fileName);

		FmpsPublishProcess process = new FmpsPublishProcess(fmpsTaskData, taskFeedback, job);
		publishThreadManager.queueFMPSTask(process, sourcePath);
		try {
			synchronized (taskFeedback) {
				while (!taskFeedback.get()) {
					try {
						taskFeedback.wait();
					} catch (InterruptedException e) {
						Thread.currentThread().interrupt();
					}
				}
			}
		} finally {
			publishThreadManager.dequeueFMPSTask(sourcePath);
		}

		return new Pair<>(process.faliure(), process.getlogs());
	}

	@SneakyThrows
	PublishOutput generateOutputfromDITAOT(String sourcePath, Preset output, String initiator) {
		Map<OutputType, PresetProperties> presetsMap = outputpresets.getPresetsMap();
		PublishOutput pubOutput = new PublishOutput();
		if (presetsMap.containsKey(output.outputType)) {
			String fileName = pubWfUtils.getFinalFileName(sourcePath, output, presetsMap);
			String filePath = FilenameUtils
					.separatorsToUnix(FilenameUtils.normalize(output.targetPath + "/" + fileName));
			pubOutput.setPublishedPath(filePath);
			InputStream stream = null;
			DitaOtExecutor ditaExecutor = null;
			// JSON output is written into the target folder itself rather than to a named file.
			if (output.outputType == OutputType.JSON) {
				filePath = FilenameUtils.separatorsToUnix(FilenameUtils.normalize(output.targetPath));
			}
			try (ClosableUserResolver closableUserResolver = closableResourceFactory
					.getUserResolver("fmdita-serviceuser", initiator);) {
				ResourceResolver userResolver = closableUserResolver.getUserResolver()
						.orElseThrow(() -> new GuidesException("Error in getting user resolver"));
				Session userSession = userResolver.adaptTo(Session.class);
				// Two sessions are used: userSession from the initiator's resolver saves the
				// result, while session from getResolver() deletes old output and drives the
				// executor.
				Session session = closableUserResolver.getResolver().adaptTo(Session.class);
				// Without versioning the old output is deleted first; with versioning it is kept
				// so a new rendition can be added to it.
				if (!output.enableVersioning)
					NodeUtils.deleteNode(session, filePath, true);
				HashMap<String, Object> propList = WorkflowUtils.getPropList(outputJobManager, log, sourcePath,
						output.metadataList, session);

				ditaExecutor = new DitaOtExecutor(sourcePath, publishThreadManager, propList, offloadingContext, session,
						output);
				long startTime = System.nanoTime();
				String diskFilePath = ditaExecutor.execute(output.outputType);
				long stopTime = System.nanoTime();
				log.debug("time take to publish using publish workflow step {}", ((stopTime - startTime) / 1000000));
				pubOutput.appendLog(ditaExecutor.getError());
				ditaExecutor.clearErrors();
				// A nonzero exit fails the output, but the executor's error text has already been
				// added to the log.
				int processExitValue = ditaExecutor.getExitValue();
				if (processExitValue != 0) {
					pubOutput.setSuccess(false);
				} else if (output.outputType == OutputType.PDF || output.outputType == OutputType.EPUB) {
					stream = new FileInputStream(diskFilePath);
					AssetManagerFacade assetMgr = assetManagerFactory.getAssetMgrFacade(userResolver);
					Resource resource = userResolver.getResource(filePath);

					// Cancellation is checked after the disk file is opened and before the upload.
					Job.cancelIfRequired(outputJobManager.getCurrentJob());
					if (output.outputType == OutputType.PDF) {
						generateOutputFromDITAOTPDF(sourcePath, output, resource, stream, assetMgr, filePath);
					} else if (output.outputType == OutputType.EPUB) {
						assetMgr.createAsset(filePath, stream, "application/epub+zip", true);
					}
					pubOutput.setSuccess(true);
				} else if (output.outputType == OutputType.JSON) {
					if (!diskFilePath.isEmpty()) {
						XmlToJsonDto xmlToJsonDto = new XmlToJsonDto(filePath, diskFilePath, outputJobManager,
								userResolver, assetManagerFactory, ditaExecutor.getDepMap(),
								ditaExecutor.getDitaMapRepoPath(), output.metadataList, output.fileName,
								ditaExecutor.getRepoBasePath());
						pubWfUtils.processJsonOutputDitaOT(diskFilePath, xmlToJsonDto);
						pubOutput.setSuccess(true);
					}
				} else if (output.outputType == OutputType.HTML5 || output.outputType == OutputType.CUSTOM) {
					if (!diskFilePath.isEmpty()) {
						WorkflowUtils.zipDiskFiles(filePath, diskFilePath, userSession,
								outputJobManager.getCurrentJob(), userResolver, assetManagerFactory);
						pubOutput.setSuccess(true);
					}
				}
				userSession.save();

			} catch (Exception ex) {
				String logMsg = MessageFormat.format("PublishWorkflowStep.generateOutputfromDITAOT(): {0}",
						ex.getMessage());
				log.error(logMsg);
				pubOutput.setSuccess(false);
				pubOutput.appendLog(logMsg);
			} finally {
				if (ditaExecutor != null) {
					if (output.retainTempFiles) {
						pubWfUtils.zipTemporaryFiles(sourcePath, output, ditaExecutor.getTempOutputDirectoryPath(),
								pubOutput);
					}
					ditaExecutor.cleanUp();
				}
				MiscUtils.silentCloseInputStream(stream);
			}

		} else {
			String errorMsg = "Unknown preset type : " + output.pdfGenerator;
			log.error(errorMsg);
			pubOutput.setSuccess(false);
			pubOutput.appendLog(errorMsg);
		}
		return pubOutput;
	}

	// With versioning and an existing asset, the PDF becomes its new original rendition and null
	// is returned; with versioning and no asset, or without versioning, a new asset is created and
	// returned.
	Asset generateOutputFromDITAOTPDF(String sourcePath, Preset output, Resource resource, InputStream stream,
			AssetManagerFacade assetMgr, String filePath) throws Exception {
		Asset asset = null;
		if (output.enableVersioning) {
			if (resource != null) {
				publishUtils.createOriginalRenditionFromStream(resource, stream, "application/pdf");
			} else {
				log.info("Resource for source path is null {} so creating a new asset.", sourcePath);
				asset = assetMgr.createAsset(filePath, stream, "application/pdf", true);
			}
			return asset;
		} else {
			return assetMgr.createAsset(filePath, stream, "application/pdf", true);
		}
	}

	// Deletes the source's parent folder when its name starts with "dummy-", and, when the output
	// lies under /var/dxml/temp-topic-pdfs, removes children of that folder older than
	// TOPIC_PDF_CLEANUP_THRESHOLD_IN_MS by their jcr:created date.
	private void cleanUpDummyDataForTopicPDF(String sourcePath, String filePath, Session session)
			throws RepositoryException {
		String parentPath = PathUtils.getNodeParentPath(sourcePath);
		String parentFolder = PathUtils.getNodeName(parentPath);

		if (parentFolder.startsWith("dummy-")) {
			NodeUtils.deleteNode(session, parentPath, true);
		}

		// Remove temporary topic PDFs older than the cleanup threshold.
		if (filePath.contains("/var/dxml/temp-topic-pdfs")) {
			Node tempPdfPath = session.getNode("/var/dxml/temp-topic-pdfs");

			NodeIterator nodes = tempPdfPath.getNodes();
			while (nodes.hasNext()) {
				Node curNode = nodes.nextNode();
				Calendar createdOn = curNode.getProperty("jcr:created").getDate();
				Long timeCreated = createdOn.getTimeInMillis();
				Long rightNow = Calendar.getInstance().getTimeInMillis();

				if (rightNow - timeCreated > UtilConstants.TOPIC_PDF_CLEANUP_THRESHOLD_IN_MS) {
					curNode.remove();
				}
			}
			session.save();
		}

	}

	// Collects zip entry paths for the files and assets under jcrNode, recursing into folders; for
	// example folder "a" holding "b.html" gives "a/b.html". Other node types are skipped, and a
	// node that cannot be read is logged and skipped.
	private void getNodeData(Node jcrNode, ArrayList<String> fileList, String zipRootPath) throws RepositoryException {
		NodeIterator iter = jcrNode.getNodes();
		iter.forEachRemaining(item -> {
			String nodeRepoPath = "";
			try {
				Node curNode = (Node) item;
				NodeType nodeType = curNode.getPrimaryNodeType();
				String nodePath = FilenameUtils.separatorsToUnix(FilenameUtils.concat(zipRootPath, curNode.getName()));
				nodeRepoPath = curNode.getPath();
				if (nodeType.isNodeType("nt:file") || nodeType.isNodeType("dam:Asset")) {
					fileList.add(nodePath);
				} else if (nodeType.isNodeType("nt:folder")
						|| nodeType.isNodeType("sling:OrderedFolder")) {
					getNodeData(curNode, fileList, nodePath + "/");
				}
			} catch (RepositoryException ex) {
				log.error("Unable to read node {}", nodeRepoPath, ex);
			}

		});
	}

	// Zips the FMPS HTML5 temp folder in memory, removes the temp tree, and stores the zip as an
	// asset beside outputPath under a name from fmpsUtils, returning the new path.
	private String zipFolderData(String sourcefile, String folderPath, String outputPath, Session session, Job job,
			ResourceResolver resolver) throws IOException, RepositoryException {
		// refresh(true) picks up files saved by other sessions while FMPS ran.
		session.refresh(true);
		Node folderNode = session.getNode(folderPath);
		ArrayList<String> fileList = new ArrayList<>();
		getNodeData(folderNode, fileList, "");

		ByteArrayOutputStream baos = new ByteArrayOutputStream();
		MiscUtils.zipFiles(fileList, baos, name -> {
			// A leading slash is stripped because FilenameUtils.concat returns an absolute second
			// argument unchanged, which would lose folderPath.
			String path = (FilenameUtils.getPrefix(name).equals("/") ? name.substring(1) : name);
			String fullPath = FilenameUtils.separatorsToUnix(FilenameUtils.concat(folderPath, path));
			try {
				return NodeUtils.getJcrData(session.getNode(fullPath));
			} catch (RepositoryException e) {
				log.error("Unable to read {}.", fullPath, e);
			}
			// null is returned to the zipper for an entry whose data cannot be read.
			return null;
		}, job);

		ByteArrayInputStream bais = new ByteArrayInputStream(baos.toByteArray());
		Node tempParent = folderNode.getParent();
		log.debug("Zip folder data {} output path {}", folderNode.getName(), fmpsVersion);
		String nodeName = fmpsUtils.createOutputZipFileNameForHTML(FilenameUtils.getBaseName(sourcefile), sourcefile,
				fmpsVersion);
		log.debug("nodename after sanitization {}", nodeName);
		String parent = PathUtils.getNodeParentPath(outputPath);
		outputPath = PathUtils.appendPath(parent, nodeName);
		log.debug("updated outputpath {}", outputPath);
		// Removes the parent of the temp folder, the /var/dxml/html5/<uuid> folder when called
		// from the FMPS path; this must follow zipping because the bytes are already in memory.
		tempParent.remove();
		AssetManagerFacade assetMgr = assetManagerFactory.getAssetMgrFacade(resolver);
		assetMgr.createAsset(outputPath, bais, MIME_TYPE_ZIP, true);
		session.save();
		return outputPath;
	}

	private PublishOutput generateAEMSite(String sourcePath, Preset output, PageUtils pageUtils,
			PublishOutputType opCode, IncrementalPublishFilelist fileList, GenerationMapper generationMapper) {
		// Builds a PublishContext from the preset, operation and file list, then builds the site
		// through publishDITAMap.
		PublishContext context = WorkflowUtils.preparePublishing(sourcePath, output, opCode, fileList, generationMapper,
				sanitizeNodeName);
		return publishDITAMap(context, output.outputHistoryPath, pageUtils, output);
	}

	@SneakyThrows
	PublishOutput publishDITAMap(PublishContext publishContext, String outputHistoryPath, PageUtils pageUtils,
			Preset preset) {
		DitaOtExecutor executor = null;
		PublishOutput publishOutput = new PublishOutput();
		try (ClosableState loggedInState = closableResourceFactory.getState("fmdita-serviceuser", null);) {
			try (ClosableResolver loggedInResolver = closableResourceFactory.getResolver("fmdita-serviceuser");) {
				Session session = loggedInState.getSession();
				ResourceResolver resourceResolver = loggedInResolver.getResolver();
				HashMap<String, Object> propList = null;
				// With a baseline, metadata is read from the baseline's versions of the files.
				if (publishContext.useBaseline) {

					propList = WorkflowUtils.getPropListWithBaseline(outputJobManager, log, publishContext.sourcePath,
							publishContext.metadataList, session, publishContext.baselineName);
				} else {
					propList = WorkflowUtils.getPropList(outputJobManager, log, publishContext.sourcePath,
							publishContext.metadataList, session);
				}

				executor = new DitaOtExecutor(publishContext.sourcePath, publishContext.ditaValPathList,
						publishContext.generateSplitPDF, publishThreadManager, outputHistoryPath,
						publishContext.customTransName, publishContext.ditaOtCmdArgs, publishContext.useBaseline,
						publishContext.baselineName, propList, offloadingContext, session);
				// A partial publish limits the executor to the listed files.
				if (publishContext.publishSettings.outputType == PublishOutputType.PARTIAL_PUBLISH) {
					executor.setFileListForPublish(publishContext.fileList);
				}
				long startTime = System.nanoTime();
				String flattenedDitaMap = executor.execute(OutputType.AEMSITE);
				long stopTime = System.nanoTime();
				log.debug("time take to publish using publishditamap {}", ((stopTime - startTime) / 1000000));
				publishOutput.appendLog(executor.getError());
				executor.clearErrors();
				
				// On a nonzero exit the method returns the log at once; the finally block still
				// zips and cleans temp files.
				publishOutput.setSuccess(executor.getExitValue() == 0);
				if (executor.getExitValue() != 0) {
					return publishOutput;
				}

				String outputDir = executor.getOutputDirectory();

				String inputDir = executor.getRepoBasePath();
				Map<String, String> referrerMap = executor.getReferrerMap();


				List<String> listTopics = executor.getOutputTopicsList();
				List<String> conrefTargets = executor.getConrefTargets();

				// The flattened map is parsed with the parser of the folder profile that owns the
				// source map.
				MapDocument ditaMapObj = new MapDocument(flattenedDitaMap,
						ProfileService.getProfileByPath(publishContext.sourcePath, session).schema.getParser());
				Map<String, String> topicRepoPDFMap = new HashMap<>();
				Map<String, String> topicPDFMap = executor.getTopicPDFMap();
				AssetManagerFacade assetMgr = assetManagerFactory.getAssetMgrFacade(resourceResolver);

				// A missing template falls back to the default site design.
				if (publishContext.templatePath == null || publishContext.templatePath.isEmpty()) {
					publishContext.templatePath = Defaults.getDefaultAEMSiteDesign();
				}
				OutputTemplate template = OutputTemplate.loadFromNode(publishContext.templatePath, session);

				// Split topic PDFs are uploaded only when the executor produced any and an asset
				// manager is available.
				if (topicPDFMap != null && assetMgr != null) {
					this.handleAssets(topicPDFMap, publishContext, topicRepoPDFMap, template,
							executor.getRepoBasePath(), session, assetMgr);
				}
				session.save();

				SiteOutputContext context = new SiteOutputContext();
				context.setContextID(publishContext.getGenerationMapper().getContextID());
				context.DepMap = executor.getDepMap();
				context.ditaMapAbsPath = flattenedDitaMap;
				context.baseDiskPath = outputDir;
				context.baseRepoPath = inputDir;
				context.targetRoot = publishContext.targetPath;
				context.overwriteStrategy = publishContext.overwriteStrategy;
				context.topicPageMap = new ArrayListValuedHashMap<>();
				context.template = OutputTemplate.loadFromNode(publishContext.templatePath, session);

				// The site title is the map's title, or the preset's site name when the map has
				// none.
				context.siteTitle = ditaMapObj.getTitle().isEmpty() ? publishContext.siteName : ditaMapObj.getTitle();
				// Search and landing page paths are kept only when the template defines the
				// matching page template.
				context.searchPagePath = context.template.searchPageTemplate.isEmpty() ? ""
						: publishContext.searchPagePath;
				context.landingPagePath = context.template.landingPageTemplate.isEmpty() ? ""
						: publishContext.landingPagePath;
				context.topicPDFMap = topicRepoPDFMap;
				context.defaultContainerIDMap = new HashMap<>();
				context.parentMapPath = publishContext.sourcePath;
				context.setPublishReferenceMapper(preset.getPublishReferenceMapper());
				context.setSourcePath(publishContext.sourcePath);
				context.metadataList = publishContext.metadataList;
				context.passDITAMapMetadata = preset.passDITAMapMetadata;
				context.setPreset(preset);
				context.temporaryOutputDirectory = executor.getTempOutputDirectoryPath();
				context.referrerMap = referrerMap;

				context.userFiles = executor.getFileListForPublish();

				// With a landing page, the search page moves under it and the landing page becomes
				// the target root; for example landing "/content/site/home" and search
				// "/content/site/search" give "/content/site/home/search".
				if (!context.landingPagePath.isEmpty()) {
					String landingPath = context.landingPagePath;
					String searchPage = FilenameUtils.getName(context.searchPagePath);
					context.searchPagePath = FilenameUtils.separatorsToUnix(FilenameUtils.concat(landingPath, searchPage));
					context.targetRoot = landingPath;
				}
				// All cq:Page nodes already under the target root; pages re-created in this run
				// are removed from the list, and what is left is checked for orphan deletion.
				List<String> existingPages = new ArrayList<>();
				if (session.nodeExists(context.targetRoot)) {
					Node targetNode = session.getNode(context.targetRoot);
					MiscUtils.getAllNodes(existingPages, targetNode, session, "cq:Page");
				}
				context.existingPages = existingPages;

				context.setRootMapUUID(UuidUtils.getUUID(publishContext.sourcePath, session));

				if (publishContext.publishSettings.outputType == PublishOutputType.PARTIAL_PUBLISH) {
					handlePartialPublish(publishOutput, executor, context, listTopics, flattenedDitaMap, ditaMapObj,
							pageUtils, session);
				} else {
					handleFullPublish(publishOutput, context, publishContext, listTopics, ditaMapObj, propList,
							conrefTargets, pageUtils, session);
				}
				// Pages are committed and the session saved before the job is marked cancellable
				// again.
				pageUtils.commit();
				session.save();
				outputJobManager.getCurrentJob().setCancellable(true);

				publishOutput.setSuccess(true);

				// Without a landing page template, the reported URL is the first topic page the
				// map iterator yields that adapts to a Page, in hash order rather than TOC order;
				// with one, it is the landing page, such as
				// "/content/site/home.html?wcmmode=disabled".
				if (context.template.landingPageTemplate.isEmpty()) {
					MapIterator<String, String> iter = context.topicPageMap.mapIterator();
					while (iter.hasNext()) {
						iter.next();
						Page page = pageUtils.getResourceResolver().getResource(iter.getValue()).adaptTo(Page.class);
						if (page != null) {
							publishOutput.setPublishedPath(page.getPath() + ".html?wcmmode=disabled");
							break;
						}
					}
				} else {
					publishOutput.setPublishedPath(publishContext.landingPagePath + HTML_EXTN + "?wcmmode=disabled");
				}
			}
		} catch (JobCancelledException e) {
			// Cancellation is passed up so generateOutput can stamp the history node.
			throw e;
		} catch (Exception e) {
			if (executor != null) {
				publishOutput.appendLog(executor.getError());
			}
			String logMsg = MessageFormat.format("PublishWorkflowStep.publishDITAMap(): {0}",
					ExceptionUtils.getStackTrace(e));
			log.error(logMsg);
			publishOutput.setSuccess(false);
			publishOutput.appendLog(logMsg);
		} finally {
			// Temp files are zipped only when retainTempFiles is set, then removed in every case
			// where the executor was created.
			if (executor != null) {
				if (publishContext.retainTempFiles != null && publishContext.retainTempFiles) {
					pubWfUtils.zipTemporaryFiles(publishContext.sourcePath, preset,
							executor.getTempOutputDirectoryPath(), publishOutput);
				}
				executor.cleanUp();
			}
		}
		return publishOutput;
	}

	@SneakyThrows
	private void handleAssets(Map<String, String> topicPDFMap, PublishContext publishContext,
			Map<String, String> topicRepoPDFMap, OutputTemplate template, String inputDir, Session session,
			AssetManagerFacade assetMgr) {
		Set<String> topics = topicPDFMap.keySet();
		for (String topic : topics) {
			String pdf = topicPDFMap.get(topic);
			// Cancellation is checked before each topic's upload.
			Job.cancelIfRequired(outputJobManager.getCurrentJob());
			if (!topic.isEmpty() && !pdf.isEmpty()) {
				try (InputStream stream = new FileInputStream(pdf)) {
					String pdfRelativePath = FilenameUtils.removeExtension(topic) + ".pdf";
					String pdfRepoPath = FilenameUtils.concat(publishContext.splitPDFDirectory, pdfRelativePath);
					pdfRepoPath = FilenameUtils.separatorsToUnix(pdfRepoPath);
					assetMgr.createAsset(pdfRepoPath, stream, CONTENT_TYPE_PDF, true);
					topicRepoPDFMap.put(topic, pdfRepoPath);

					Node pdfNode = session.getNode(pdfRepoPath + "/" + "jcr:content");
					if (pdfNode != null) {
						if (!"".equals(template.pdfTypeProp)) {
							pdfNode.setProperty(template.pdfTypeProp, "Topic");
						}
						if (!"".equals(template.sourcePathProp)) {
							pdfNode.setProperty(template.sourcePathProp, FilenameUtils.concat(inputDir, topic));
						}
					}
				} catch (RepositoryException | FileNotFoundException e) {
					log.info("Failed to upload single topic PDF for: {}", topic);
				} catch (IOException e) {
					log.error("Failed to close the stream", e);
				}
			}
		}
	}

	// Walks the TOC tree and copies to each node the ACL of the page its link points at, so TOC
	// entries follow page permissions. Returns the AND of all copy results, and false for a null
	// node or on a repository error.
	private boolean setTOCPermissions(Node tocRootNode, String targetRoot, Session session) {
		if (null == tocRootNode) {
			return false;
		}
		boolean bRetVal = true;
		String tocNodePath = "TOC node";
		try {
			tocNodePath = tocRootNode.getPath();
			if (tocRootNode.hasProperty("link")) {
				String link = tocRootNode.getProperty("link").getString();
				// The link loses its bookmark and extension and is joined to targetRoot to name
				// the page whose ACL is copied.
				String baseLink = PathUtils.getURLWithoutBookmark(link);
				baseLink = PathUtils.changeExtension(baseLink, "");
				if (!baseLink.equals("")) {
					baseLink = FilenameUtils.concat(targetRoot, baseLink);
					baseLink = FilenameUtils.separatorsToUnix(baseLink);
					bRetVal &= ACLUtils.copyACL(baseLink, tocNodePath, session);
				}
			}
			if (tocRootNode.hasNodes()) {
				NodeIterator children = tocRootNode.getNodes();
				while (children.hasNext()) {
					Node child = children.nextNode();
					bRetVal &= this.setTOCPermissions(child, targetRoot, session);
				}
			}
		} catch (RepositoryException e) {
			String logMsg = MessageFormat.format("PublishWorkflowStep.setTOCPermissions():  Args: {0}", tocNodePath);
			log.warn("Error: {}", logMsg, e);
			return false;
		}
		return bRetVal;
	}

	// Creates the landing page from the template and sets context fields to the map itself, which
	// createSearchPage reads next. The page gets the map's tags, last-modified data and metadata;
	// errors are logged and do not stop the publish.
	private void createLandingPage(SiteOutputContext opContext, PageUtils pageUtils, Map<String, Object> propList) {
		if (opContext.template.landingPageTemplate.isEmpty() || opContext.landingPagePath.isEmpty()) {
			return;
		}

		try {
			String parentPath = PathUtils.getNodeParentPath(opContext.landingPagePath);
			String pageName = PathUtils.getNodeName(opContext.landingPagePath);
			pageName = sanitizeNodeName.getValidNodeName(pageName);

			Page page = pageUtils.createPage(parentPath, pageName, opContext.template.landingPageTemplate,
					opContext.siteTitle, opContext.overwriteStrategy, false, noVersionOnDeletion);

			String ditaMapRelPath = PathUtils.getRelativePath(opContext.baseDiskPath, opContext.ditaMapAbsPath);
			String ditaMapRepoPath = FilenameUtils
					.separatorsToUnix(FilenameUtils.concat(opContext.baseRepoPath, ditaMapRelPath));

			// These context fields now describe the map; createSearchPage uses topicRelPath for
			// its fmUuidOfSource.
			opContext.topicRelPath = ditaMapRelPath;
			opContext.parentMapPath = ditaMapRepoPath;

			Node jcrContent = page.getContentResource().adaptTo(Node.class);
			if (jcrContent != null) {
				opContext.pageIdentifier = getIdentifierForAPage(ditaMapRelPath, opContext.baseRepoPath,
						jcrContent.getSession());
			}

			setPageProperties(page, opContext, null);
			ResourceResolver resolver = pageUtils.getResourceResolver();
			TagManager tmg = PubWfUtils.getTagManager(pageUtils, tmf);
			Resource mapResource = resolver.getResource(ditaMapRepoPath);
			if (mapResource != null) {
				Tag[] tags = tmg.getTags(mapResource.getChild("jcr:content").getChild("metadata"));
				if (tags != null) {
					tmg.setTags(page.getContentResource(), tags, false);
				}
			}
			if (jcrContent != null) {
				jcrContent.setProperty(CQ_LAST_MODIFIED, Calendar.getInstance());
				jcrContent.setProperty(CQ_LAST_MODIFIED_BY, resolver.getUserID());
				if (propList != null) {
					for (String propName : propList.keySet()) {
						NodeUtils.setNodeProperty(jcrContent, propName, propList.get(propName));
					}
				}
			}
		} catch (Exception e) {
			log.error("PublishWorkflowStep.createLandingPage() failed with error: {}", e.getMessage());
		}
	}

	private void publishDITATopicList(Session session, List<String> listTopics, SiteOutputContext context,
			PageUtils pageUtils) throws ApplicationException {
		// Converts each distinct, non-empty topic, setting context.topicRelPath before each
		// publishDITATopic call, which reads it. With a page limit of 500, PageUtils commits after
		// the 500th, 1000th and so on; a limit of 0 or less disables these intermediate commits.
		Map<String, Boolean> processedTopics = new HashMap<>();
		TagManager tmg = PubWfUtils.getTagManager(pageUtils, tmf);
		try {
			int counter = 0;
			for (String topic : listTopics) {
				if (topic.length() > 0 && !processedTopics.containsKey(topic)) {
					counter++;
					context.topicRelPath = topic;
					processedTopics.put(topic, true);
					publishDITATopic(session, context, pageUtils, tmg);
					if (aemSitePageLimit > 0 && counter % aemSitePageLimit == 0) {
						pageUtils.commit();
					}
				}
			}
		} catch (Exception e) {
			throw new ApplicationException("Failed to publish Dita topic list", e);
		}
	}

	/**
	 * Creates pages from TOC entries.
	 */

	private void createPagesFromEntries(String rootPath, List<MapTOCEntry> entries, List<String> filteredList,
			SiteOutputContext siteContext, PageUtils pageUtils, Map<String, String> referrerMap,
			PublishContext context) throws RepositoryException, WCMException {
		// Recursion stops at a null root, entry list or context.
		if (rootPath == null || entries == null || siteContext == null) {
			return;
		}

		for (MapTOCEntry entry : entries) {
			// indexOf returns the first equal entry's position and is used only to name a fallback
			// root "page<separator><index>".
			int indexOfEntry = entries.indexOf(entry);
			Page createdPage = null;
			Job.cancelIfRequired(outputJobManager.getCurrentJob());
			// Only DITA-format entries with local or empty scope create pages; the recursion below
			// still runs for the others.
			if (entry.getFormat().equals("dita") && (entry.getScope().equals("local") || entry.getScope().equals(""))) {
				String href = PathUtils.getURLWithoutBookmark(entry.getHref());

				String origHref = PathUtils.getURLWithoutBookmark(entry.getOriginalHref());

				// Entries with no href get a redirect-template page named from the title.
				if (href == null || href.isEmpty()) {
					// entry with only attributes and no href.
					String uniquePageName = createPageName(entry.getTitle(), entry.getHref(), rootPath, siteContext);
					// When the title-based name collapses to the bare separator and system-defined
					// naming is on, the name is taken from child entries instead.
					if (sanitizeNodeName.getUseSystemDefinedPageNameConfig()
							&& uniquePageName.equals(sanitizeNodeName.getSeparator())) {
						uniquePageName = sanitizeNodeName.getValidNodeNameBasedOnChildEntries(uniquePageName, entry,
								useTopicTitles);
					}
					createdPage = pageUtils.createPage(rootPath, uniquePageName, PATH_TO_REDIRECT_TEMPLATE,
							entry.getTitle(), siteContext.overwriteStrategy, false, noVersionOnDeletion);
					siteContext.newPageMap.put(createdPage.getPath(), createdPage.getPath());
					WorkflowUtils.removePagefromList(siteContext.existingPages, createdPage.getPath());
				} else if (!PathUtils.isAbsolutePath(href) && !PathUtils.isAbsoluteURL(href)) {
					href = FilenameUtils.separatorsToUnix(href);
					// A null filteredList, as handleFullPublish passes, lets every entry through.
					if (filteredList == null || filteredList.contains(href)) {
						pageUtils.createPath(rootPath, PATH_TO_REDIRECT_TEMPLATE, PATH_TO_REDIRECT_TEMPLATE, false);
						String uniquePageName = createPageName(entry.getTitle(), href, rootPath, siteContext);
						// The href is resolved against the flattened map's folder, then made
						// relative to baseDiskPath; that relative path is the topicPageMap key.
						String absTopicPath = FilenameUtils
								.concat(FilenameUtils.getFullPath(siteContext.ditaMapAbsPath), href);
						String relTopicPath = PathUtils.getRelativePath(siteContext.baseDiskPath, absTopicPath);

						// The original href, when present, becomes topicOrigRelPath, which
						// setPageProperties uses as the page's source path.
						if (StringUtils.isNotBlank(origHref)) {
							String absOrigTopicPath = FilenameUtils
									.concat(FilenameUtils.getFullPath(siteContext.ditaMapAbsPath), origHref);
							String relOrigTopicPath = PathUtils.getRelativePath(siteContext.baseDiskPath,
									absOrigTopicPath);
							siteContext.topicOrigRelPath = relOrigTopicPath;
						}
						// A topic that already has a page gets a shadow page pointing at its first
						// page when the template defines one.
						if (!siteContext.topicPageMap.get(FilenameUtils.separatorsToUnix(relTopicPath)).isEmpty()
								&& !siteContext.template.shadowPageTemplate.isEmpty()) {
							
							String shadowRoot = siteContext.topicPageMap.get(FilenameUtils.separatorsToUnix(relTopicPath)).get(0);
							createdPage = pageUtils.createPage(rootPath, uniquePageName,
									siteContext.template.shadowPageTemplate, entry.getTitle(),
									siteContext.overwriteStrategy, false , noVersionOnDeletion);
							Node jcrPageNode = createdPage.getContentResource().adaptTo(Node.class);
							jcrPageNode.setProperty("shadowRoot", shadowRoot);
						} else {						
							createdPage = pageUtils.createPage(rootPath, uniquePageName,
									siteContext.template.topicPageTemplate, entry.getTitle(),
									siteContext.overwriteStrategy, false, noVersionOnDeletion);
						}
						Node jcrPageNode = createdPage.getContentResource().adaptTo(Node.class);
						siteNodeUtils.setPathDataInPage(jcrPageNode, rootPath, href,
								context.getGenerationMapper().getContextID(),siteContext.getPreset().getOutputName());
						siteContext.newPageMap.put(createdPage.getPath(), createdPage.getPath());
						WorkflowUtils.removePagefromList(siteContext.existingPages, createdPage.getPath());
						// The page's identifier is the UUID of the topic file in the repository;
						// addPageMap also records the page in the generation mapper and in
						// topicPageMap.
						siteContext.pageIdentifier = getIdentifierForAPage(relTopicPath, siteContext.baseRepoPath,
								jcrPageNode.getSession());
						addPageMap(relTopicPath, createdPage.getPath(), createdPage.getTitle(),
								context.getGenerationMapper(), siteContext, jcrPageNode.getSession());

						siteContext.topicRelPath = relTopicPath;

						String topicRepoPath = FilenameUtils
								.separatorsToUnix(FilenameUtils.concat(siteContext.baseRepoPath, siteContext.topicRelPath));
						
						// Parent maps come from the referrer map for the topic's repository path.
						siteContext.parentMapPath = WorkflowUtils.getParentMaps(referrerMap, topicRepoPath);
						setPageProperties(createdPage, siteContext, entry);
					}
				}
			}

			// Children go under the created page; with no page they go under rootPath plus the
			// href's name without extension, or "page<separator><index>" when there is no href.
			String newRoot = (createdPage == null) ? "" : createdPage.getPath();
			if (newRoot.isEmpty()) {
				newRoot = (entry.getHref() != null) ? PathUtils.getNodeNameWithoutExtension(entry.getHref())
						: "page" + sanitizeNodeName.getSeparator() + indexOfEntry;
				newRoot = FilenameUtils.separatorsToUnix(FilenameUtils.concat(rootPath, newRoot));
			}
			createPagesFromEntries(newRoot, entry.getEntries(), filteredList, siteContext, pageUtils, referrerMap, context);
		}
	}

	// The name comes from the title or the href depending on useTopicTitles, then is made unique
	// under parentPath, also against names already in newPageMap for this run.
	String createPageName(String title, String href, String parentPath, SiteOutputContext siteContext) {
		String pageName = sanitizeNodeName.getPageNameBySetting(title, href, useTopicTitles);
		return sanitizeNodeName.getUniqueValidNodeName(pageName, parentPath, siteContext.newPageMap);
	}

	public String getUUIDWrapper(String absPath,Session session) {
		return UuidUtils.getUUID(absPath, session);
	}

	// Returns the UUID of the repository file at baseRepoPath joined with relSourcePath.
	public String getIdentifierForAPage(String relSourcePath, String baseRepoPath, Session session) {
		String uuid = "";
		relSourcePath = FilenameUtils.separatorsToUnix(relSourcePath);
		String absPath = PathUtils.getAbsolutePath(baseRepoPath, relSourcePath);
		uuid=getUUIDWrapper(absPath, session);
		return uuid;
	}

	// Registers a generated page twice: by UUID in the generation mapper, and by relative source
	// path in topicPageMap, where one topic can hold several pages.
	private void addPageMap(String relSourcePath, String sitePath, String siteTitle, GenerationMapper genMapper,
			SiteOutputContext siteContext, Session session) {
		relSourcePath = FilenameUtils.separatorsToUnix(relSourcePath);
		String absPath = PathUtils.getAbsolutePath(siteContext.baseRepoPath, relSourcePath);
		String uuid = UuidUtils.getUUID(absPath, session);
		genMapper.add(uuid, new GenerationData(uuid, sitePath, siteTitle));
		siteContext.topicPageMap.put(relSourcePath, sitePath);
	}

	// Writes one uniquely named "entry" node per TOC entry under subTreeRootNode with attributes,
	// conditions, a link to the published page and a title, then recurses with the new node as the
	// subtree root.
	private void publishDITAMapTOC(List<MapTOCEntry> listEntries, TOCGenerationContext _tocContext) throws Exception {
		if (_tocContext == null) {
			return;
		}
		for (MapTOCEntry entry : listEntries) {
			// A fresh context per entry keeps the parent's subTreeRootNode unchanged for later
			// siblings.
			TOCGenerationContext tocContext = new TOCGenerationContext();
			tocContext.showTOC = _tocContext.showTOC;
			tocContext.rootNode = _tocContext.rootNode;
			tocContext.subTreeRootNode = _tocContext.subTreeRootNode;
			tocContext.ditaMapFile = _tocContext.ditaMapFile;
			tocContext.ditaTopicsBaseDir = _tocContext.ditaTopicsBaseDir;
			tocContext.topicPageMap = _tocContext.topicPageMap;
			String entryName = "entry";

			Node entryNode = JcrUtil.createUniqueNode(tocContext.subTreeRootNode, entryName,
					"nt:unstructured", tocContext.subTreeRootNode.getSession());

			NodeUtils.setNodePropertiesUsingNamedNodeMap(entryNode, entry);

			if (!entry.getScope().isEmpty())
				entryNode.setProperty("scope", entry.getScope());
			if (!entry.getLocalName().isEmpty())
				entryNode.setProperty("localName", entry.getLocalName());
			if (StringUtils.isNotBlank(entry.getAudience())) {
				entryNode.setProperty("audience", entry.getAudience());
			}
			if (StringUtils.isNotBlank(entry.getProduct())) {
				entryNode.setProperty("product", entry.getProduct());
			}
			if (StringUtils.isNotBlank(entry.getPlatform())) {
				entryNode.setProperty("platform", entry.getPlatform());
			}
			if (StringUtils.isNotBlank(entry.getDeliveryTarget())) {
				entryNode.setProperty("deliveryTarget", entry.getDeliveryTarget());
			}

			// An entry without href borrows the href of its first descendant that has one, found
			// depth first; the entry itself is changed.
			if (entry.getHref() == null || entry.getHref().trim().isEmpty()) {
				MapTOCEntry descendent = WorkflowUtils.getDescendentWithLinkDFS(entry);
				entry.setHref((descendent != null) ? descendent.getHref().trim() : "");
			}

			String link = PathUtils.getURLWithoutBookmark(entry.getHref().trim());
			String bookmark = PathUtils.getBookmark(entry.getHref(), true);

			if (!("".equals(link)) && !entry.getScope().equals("external") && !PathUtils.isAbsoluteURL(link)
					&& !PathUtils.isAbsolutePath(link)) {
				// Dropping the map's extension and appending ".." yields the map's folder; for
				// example map "/tmp/out/guide.ditamap", link "topics/a.dita" and base "/tmp/out"
				// give key "topics/a.dita", and a page "/content/site/a" turns the link into
				// "/content/site/a.html".
				String mapBaseDir = FilenameUtils.concat(FilenameUtils.removeExtension(tocContext.ditaMapFile), "..");
				link = FilenameUtils.concat(mapBaseDir, link);
				link = FilenameUtils.separatorsToUnix(PathUtils.getRelativePath(tocContext.ditaTopicsBaseDir, link));
				if (entry.getFormat().equals("dita") || entry.getFormat().equals("ditamap")) {

					List<String> pages = _tocContext.topicPageMap.get(link);
					if (pages.size() > 0) {
						link = pages.get(0);
					}
					link = PathUtils.changeExtension(link, HTML_EXTN);
				}
			}
			// The bookmark is added back after the path was rewritten.
			if (bookmark != null) {
				link = link + bookmark;
			}
			entryNode.setProperty("link", link);
			// A blank title falls back to the link's base name.
			entryNode.setProperty("title", entry.getTitle().isEmpty() ? FilenameUtils.getBaseName(link) : entry.getTitle());
			tocContext.subTreeRootNode = entryNode;

			WorkflowUtils.setTOCMetaProps(entryNode, entry);
			if (entry.getExcludeFromTOC()) {
				entryNode.setProperty("toc", "no");
			}
			if (entry.getExcludeFromSearch()) {
				entryNode.setProperty("search", "no");
			}

			dumpRawElementsInToc(entryNode, entry.getUnparsedElements());

			if ( entry.getEntries()!=null && entry.getEntries().size() > 0) {
				publishDITAMapTOC(entry.getEntries(), tocContext);
			}
		}
	}

	// Copies unparsed map elements under a TOC node: each becomes a uniquely named child with its
	// attributes as properties and its text in "#text", recursing into its children. A failed
	// element is logged and skipped.
	private void dumpRawElementsInToc(Node tocEntryNode, List<DitaElement> elements) {
		elements.forEach(element -> {
			try {
				String nodeName = NodeUtils.getUniqueNodeName(tocEntryNode, element.name);
				Node childNode = tocEntryNode.addNode(nodeName, "nt:unstructured");
				Set<Map.Entry<String, String>> entries = element.attrs.entrySet();
				for (Map.Entry<String, String> entry : entries) {
					childNode.setProperty(entry.getKey(), entry.getValue());
				}
				childNode.setProperty("#text", element.text);
				dumpRawElementsInToc(childNode, element.children);
			} catch (RepositoryException e) {
				try {
					String logMsg = MessageFormat.format(
							"PublishWorkflowStep.dumpRawElementsInToc():  Args: {0}", tocEntryNode.getPath());
					log.warn("Error: {}", logMsg, e);
				} catch (RepositoryException ex) {
					log.warn("Error: PublishWorkflowStep.dumpRawElementsInToc() failed: ", ex);
				}
			}
		});
	}

	private void createSearchPage(SiteOutputContext opContext, PageUtils pageUtils) {
		// Creates the search page when both template and path are set, linking it to the landing
		// page, TOC and site root. fmUuidOfSource uses the topicRelPath set by createLandingPage;
		// errors are logged only.
		if (opContext.template.searchPageTemplate.isEmpty() || opContext.searchPagePath.isEmpty()) {
			return;
		}
		String target = PathUtils.getNodeParentPath(opContext.searchPagePath);
		String pageName = PathUtils.getNodeName(opContext.searchPagePath);
		pageName = sanitizeNodeName.getValidNodeName(pageName);
		try {
			Page page = pageUtils.createPage(target, pageName, opContext.template.searchPageTemplate, "Search",
					opContext.overwriteStrategy, false, noVersionOnDeletion);

			Node jcrContent = (page.getContentResource().adaptTo(Node.class));
			if (jcrContent == null) {
				return;
			}
			if (!opContext.landingPagePath.isEmpty()) {
				jcrContent.setProperty("indexPath", opContext.landingPagePath + HTML_EXTN);
			}
			jcrContent.setProperty("fmUuidOfSource",getIdentifierForAPage(opContext.topicRelPath, opContext.baseRepoPath,jcrContent.getSession()));
			jcrContent.setProperty("searchPath", opContext.searchPagePath + HTML_EXTN);
			jcrContent.setProperty("basePath", opContext.targetRoot);
			jcrContent.setProperty("siteTitle", opContext.siteTitle);
			jcrContent.setProperty("tocPath", opContext.template.tocNode);
			jcrContent.setProperty(CQ_LAST_MODIFIED, Calendar.getInstance());
			jcrContent.setProperty(CQ_LAST_MODIFIED_BY, jcrContent.getSession().getUserID());

			Node search;
			// An existing search node is reused so a re-run overwrites its settings.
			if (jcrContent.hasNode(SEARCH)) {
				search = jcrContent.getNode(SEARCH);
			} else {
				search = jcrContent.addNode(SEARCH, "nt:unstructured");
			}
			search.setProperty("sling:resourceType", "foundation/components/search");
			search.setProperty("searchIn", target);

		} catch (Exception e) {
			String logMsg = "PublishWorkflowStep.createSearchPage()";
			log.warn("Error: {}", logMsg, e);
		}
	}

	// Writes rootMapUUID on the page's content node unless the value is an empty string.
	void setRootMapUUIDProp(Page page, String rootMapUUID) {
		Node jcrContentNode = page.getContentResource().adaptTo(Node.class);
		setPropIfNotEmpty(jcrContentNode, "rootMapUUID", rootMapUUID);
	}

	private void publishDITATopic(Session session, SiteOutputContext opContext, PageUtils pageUtils, TagManager tmg)
			throws ApplicationException {
		try {
			Job.cancelIfRequired(outputJobManager.getCurrentJob());
			List<String> targetPages = opContext.topicPageMap
					.get(FilenameUtils.separatorsToUnix(opContext.topicRelPath));
			if (targetPages.isEmpty()) {
				log.warn("PublishWorkflowStep.publishDITATopic(): No cqPages to publish for topic {}", opContext.topicRelPath);
				return;
			}

			String repoTopicPath = FilenameUtils.concat(opContext.baseRepoPath, opContext.topicRelPath);
			repoTopicPath = FilenameUtils.separatorsToUnix(repoTopicPath);
			Document doc;
			String repoPath;
			// From disk, the flattened topic is read and resolved against the matching repository
			// folder; otherwise it is read from the repository by path.
			if (opContext.generatingFromDisk) {
				String diskTopicPath = FilenameUtils.concat(opContext.baseDiskPath, opContext.topicRelPath);
				diskTopicPath = PathUtils.getURLWithoutBookmark(diskTopicPath);
				String relDiskPath = FilenameUtils
						.separatorsToUnix(PathUtils.getRelativePath(opContext.baseDiskPath, FilenameUtils.getFullPath(diskTopicPath)));
				repoPath = FilenameUtils.separatorsToUnix(FilenameUtils.concat(opContext.baseRepoPath, relDiskPath));
				doc = DomUtils.getDocumentFromDiskPath(diskTopicPath, repoPath, session, true);
				if (doc != null) {
					doc.setDocumentURI(diskTopicPath);
				}
			} else {
				repoTopicPath = PathUtils.getURLWithoutBookmark(repoTopicPath);
				repoPath = repoTopicPath;
				doc = DomUtils.getDocumentFromRepoPath(repoTopicPath, session, true);
				if (doc != null) {
					doc.setDocumentURI(repoTopicPath);
				}
			}

			if (doc == null) {
				log.warn("Failed to process XML topic in PublishWorkflowStep::publishDITATopic");
				return;
			}
			doc.getDocumentElement().normalize();

			// One container ID per document URI: the root's id, or for a "dita" wrapper the id of
			// its first element child; for example <dita><topic id="t1"> gives "t1", and "" when
			// neither has one.
			if (!opContext.defaultContainerIDMap.containsKey(doc.getDocumentURI())) {
				Element root = doc.getDocumentElement();
				String containerID = null;
				if (root.hasAttribute("id")) {
					containerID = root.getAttribute("id");
				}
				if (containerID == null && root.getNodeName().equals("dita")) {
					org.w3c.dom.Node child = root.getFirstChild();
					while (child != null) {
						if (child.getNodeType() == org.w3c.dom.Node.ELEMENT_NODE) {
							break;
						}
						child = child.getNextSibling();
					}
					if (child != null && ((Element) child).hasAttribute("id")) {
						containerID = ((Element) child).getAttribute("id");
					}
				}
				opContext.defaultContainerIDMap.put(doc.getDocumentURI(), (containerID == null) ? "" : containerID);
			}
			ResourceResolver resolver = pageUtils.getResourceResolver();
			Resource topicResource = resolver.getResource(repoTopicPath);
			Tag[] tags = null;
			// Tags come from the topic's metadata node, when the topic exists in the repository.
			if (topicResource != null) {
				tags = tmg.getTags(topicResource.getChild("jcr:content").getChild("metadata"));
			}
			HashMap<String, Object> propListTopic = null;
			HashMap<String, Object> propListMap = null;

			// Properties need to be set with cq:pages
			if (opContext.metadataList != null) {

				// source of topic is repopath
				// source of map is SourcePath by default
				String topicPath = repoTopicPath;
				// Semicolons are removed from the source path before it is used as a repository
				// path.
				String mapPath = opContext.getSourcePath().replace(";", "");

				if (opContext.getPreset().useBaseline) {
					// with a baseline, paths are taken from the dependency map where present
					topicPath = opContext.DepMap.getOrDefault(topicPath, repoTopicPath);

					mapPath = opContext.DepMap.getOrDefault(mapPath, mapPath);
					propListMap = WorkflowUtils.getPropList(outputJobManager, log, mapPath, opContext.metadataList,
							session);
				} else {
					propListMap = WorkflowUtils.getPropList(outputJobManager, log, mapPath, opContext.metadataList,
							session);

				}

				// When the topic path is not a node, the path is recovered from the document.
				if (session.nodeExists(topicPath)) {
					propListTopic = WorkflowUtils.getPropList(outputJobManager, log, topicPath, opContext.metadataList,
							session);
				} else {
					String absTopicPath = WorkflowUtils.getTopicPathFromDoc(doc, opContext, log);
					propListTopic = WorkflowUtils.getPropList(outputJobManager, log, absTopicPath,
							opContext.metadataList, session);
				}
			}
			Map<String, Boolean> publishedPages = new HashMap<>();
			for (String _targetPage : targetPages) {

				log.info("Start Handling Topic Page: '{}'", _targetPage);
				Job.cancelIfRequired(outputJobManager.getCurrentJob());

				Resource targetPageResource = pageUtils.getResourceResolver().getResource(_targetPage);

				Page targetPage = null;
				try {
					// A missing resource makes adaptTo throw NullPointerException, which this
					// catch also turns into a skipped page.
					targetPage = targetPageResource.adaptTo(Page.class);
				} catch (RuntimeException e) {
					log.error("Failed to adapt to a Page Resource: " + _targetPage, e);
					continue;
				}

				// A page listed twice is converted once.
				if (publishedPages.containsKey(_targetPage)) {
					continue;
				} else if (targetPage == null) {
					log.error("PublishWorkflowStep::publishDITATopic: Could not publish page {}", _targetPage);
					continue;
				}
				Node jcrContentNode = targetPage.getContentResource().adaptTo(Node.class);
				Node rootNode = jcrContentNode.getParent();
				if (tags != null) {
					tmg.setTags(targetPage.getContentResource(), tags, false);
				}
				jcrContentNode.setProperty(CQ_LAST_MODIFIED, Calendar.getInstance());
				jcrContentNode.setProperty(CQ_LAST_MODIFIED_BY, session.getUserID());

				// Set all the meta data.
				if (opContext.metadataList != null) {
					// With passDITAMapMetadata, a property the topic lacks takes the map's value;
					// otherwise the topic's value, possibly null, is written.
					for (String propName : opContext.metadataList) {
						if ((opContext.passDITAMapMetadata)
								&& !(propListTopic.get(propName) != null)) {
							NodeUtils.setNodeProperty(jcrContentNode, propName, propListMap.get(propName));
						} else {
							NodeUtils.setNodeProperty(jcrContentNode, propName, propListTopic.get(propName));
						}
					}
				}

				publishedPages.put(_targetPage, true);
				// Shadow pages should not have content.
				if (jcrContentNode.hasProperty("shadowRoot")) {
					continue;
				}
				opContext.targetPath = targetPage.getPath();

				if (opContext.topicPDFMap != null && !"".equals(opContext.template.pdfPathProp)) {
					jcrContentNode.setProperty(opContext.template.pdfPathProp,
							opContext.topicPDFMap.get(opContext.topicRelPath));
				}

				Session pageSession = pageUtils.getResourceResolver().adaptTo(Session.class);
				// The content node is created if missing and emptied, so re-publishing replaces
				// old components instead of adding to them.
				Node ditaContentNode = JcrUtil.createPath(rootNode, opContext.template.topicContentNode, false,
						"nt:unstructured", "nt:unstructured", pageSession, false);

				NodeUtils.removeChildren(ditaContentNode);
				opContext.parNode = ditaContentNode;

				// The head node is removed and recreated so no stale settings remain.
				if (!opContext.template.topicHeadNode.isEmpty()) {
					String headNodeAbsPath = FilenameUtils.concat(rootNode.getPath(), opContext.template.topicHeadNode);
					headNodeAbsPath = FilenameUtils.separatorsToUnix(headNodeAbsPath);
					if (pageSession.itemExists(headNodeAbsPath)) {
						pageSession.removeItem(headNodeAbsPath);
					}
					Node ditaHeadNode = JcrUtil.createPath(rootNode, opContext.template.topicHeadNode, false,
							"nt:unstructured", "nt:unstructured", pageSession, false);
					ditaHeadNode.setProperty("sling:resourceType", "fmdita/components/dita/head");
					// Topics whose TOC entry set excludeFromSearch, recorded by setPageProperties,
					// get search="no" on their head node.
					if (opContext.getSearchAttrbList().contains(opContext.topicRelPath)) {
						ditaHeadNode.setProperty("search", "no");
					}
					opContext.headNode = ditaHeadNode;
				}
				JSONObject xsdJSON = getDtdInfo(doc, repoPath, opContext, session);
				CachedXPathAPI xPath = new CachedXPathAPI();

				Map<String, NodeList> nodeListCache = new HashMap<>();
				FlatteningContext flatteningContext = FlatteningContext.create(internalServerRequestProvider,
						flatteningConfiguration.isEnabled());
				// Parses the topic into components under parNode, using the schema JSON and a
				// flattening context that is rendered right after.
				parser.moveXMLToComponents(opContext.parNode,doc.getDocumentElement(), opContext, ComponentData.PublishType.Para, xsdJSON,
						xPath, nodeListCache, pageUtils.getResourceResolver(),flatteningContext);
				// Do Flattening Rendering.
				flatteningContext.doRendering(targetPageResource, log);
			}
		} catch (Exception e) {
			throw new ApplicationException("Failed to publish Dita Topic", e);
		}
	}

	// Looks up schema JSON for the topic's document type, keyed by public plus system ID and
	// cached on the context, so topics of one type are fetched once. Without a doctype both IDs
	// may stay null, giving the key "nullnull". Returns null after logging on failure.
	private JSONObject getDtdInfo(Document doc, String repoPath, SiteOutputContext opContext, Session session) {
		JSONObject xsdJSON = null;
		String publicID = null;
		String systemID = null;
		try {
			if (doc.getDoctype() != null) {
				publicID = doc.getDoctype().getPublicId();
				systemID = doc.getDoctype().getSystemId();
			} else {
				// Without a DOCTYPE, the IDs are taken from top-level nodes named doctype-public
				// and doctype-system.
				org.w3c.dom.Node node = doc.getFirstChild();
				while (node != null && (publicID == null || systemID == null)) {
					if (node.getNodeName().equalsIgnoreCase("doctype-public")) {
						publicID = node.getNodeValue();
					} else if (node.getNodeName().equalsIgnoreCase("doctype-system")) {
						systemID = node.getNodeValue();
					}
					node = node.getNextSibling();
				}
			}
			String key = publicID + systemID;

			if (opContext.getXsdJSONCache().containsKey(key)) {
				return opContext.getXsdJSONCache().get(key);
			}

			String jsonXSDData = schema2Json.getSchemaJSON(publicID, systemID, session.getNode(repoPath));
			JSONArray xsdJSONArray = new JSONArray(jsonXSDData);
			xsdJSON = new JSONObject();

			int len = xsdJSONArray.length();
			for (int i = 0; i < len; i++) {
				JSONObject curObject = xsdJSONArray.getJSONObject(i);
				// Elements are indexed by their "name" so the parser can look up a definition
				// directly.
				xsdJSON.put(curObject.getString("name"), curObject);
			}
			opContext.getXsdJSONCache().put(key, xsdJSON);
		} catch (Exception e) {
			log.warn("Error: ", e);
		}
		return xsdJSON;
	}

	// Skips only the empty string; a null value is still passed to NodeUtils.setNodeProperty.
	void setPropIfNotEmpty(Node jcrContentNode, String prop, String propVal) {
		if (!("".equals(propVal))) {
			NodeUtils.setNodeProperty(jcrContentNode, prop, propVal);
		}
	}

	// Writes the parent map property unless the value is an empty string.
	void setParentMapProp(Page page, String parentMap) {
		Node jcrContentNode = page.getContentResource().adaptTo(Node.class);
		setPropIfNotEmpty(jcrContentNode, PARENT_MAP_PATH, parentMap);
	}

	/**
	 * Sets the publishing properties on the content node of a cq:Page.
	 */
	private void setPageProperties(Page page, SiteOutputContext opContext, MapTOCEntry entry)
			throws RepositoryException {
		// Writes publishing properties from the context and TOC entry onto a page's content node;
		// the template decides which property names are set, and an empty name in the template
		// skips that property.
		Node jcrContentNode = page.getContentResource().adaptTo(Node.class);
		if (jcrContentNode == null) {
			log.error("PublishWorkflowStep.setPageProperties: Failed to get content node for page {}", page.getPath());
			return;
		}
		// The effective source path comes from topicRelPath; the source path uses topicOrigRelPath
		// instead when it is set.
		String topicSourcePath = FilenameUtils.concat(opContext.baseRepoPath, opContext.topicRelPath);
		String topicEffectiveSourcePath = FilenameUtils.separatorsToUnix(topicSourcePath);

		if (StringUtils.isNotBlank(opContext.topicOrigRelPath)) {
			topicSourcePath = FilenameUtils.concat(opContext.baseRepoPath, opContext.topicOrigRelPath);
		}
		topicSourcePath = FilenameUtils.separatorsToUnix(topicSourcePath);
		NodeUtils.setNodePropertiesUsingNamedNodeMap(jcrContentNode, entry);

		// Search path, root map UUID and identifiers are written only when both a search page and
		// the template's search property exist.
		if (!"".equals(opContext.searchPagePath) && !"".equals(opContext.template.searchPathProp)) {
			jcrContentNode.setProperty(opContext.template.searchPathProp, opContext.searchPagePath + HTML_EXTN);
			
			setRootMapUUIDProp(page, opContext.getRootMapUUID());
			if (!StringUtils.isBlank(opContext.pageIdentifier)) {
				jcrContentNode.setProperty("fmUuidOfSource", opContext.pageIdentifier);
				jcrContentNode.setProperty("topicUUID", opContext.pageIdentifier);
				jcrContentNode.setProperty("preset", opContext.getContextID());
				jcrContentNode.setProperty("presetid", opContext.getPreset().getOutputName());
			}
		}

		// Without parent maps from the referrer map, the source map path is used.
		setPropIfNotEmpty(jcrContentNode, PARENT_MAP_PATH, (!opContext.parentMapPath.isEmpty()) ? opContext.parentMapPath : opContext.getSourcePath());
		if (!"".equals(opContext.landingPagePath) && !"".equals(opContext.template.indexPathProp)) {
			jcrContentNode.setProperty(opContext.template.indexPathProp, opContext.landingPagePath + HTML_EXTN);
		}

		if (!"".equals(opContext.template.basePathProp)) {
			jcrContentNode.setProperty(opContext.template.basePathProp, opContext.targetRoot);
		}

		if (!"".equals(opContext.template.siteTitleProp)) {
			jcrContentNode.setProperty(opContext.template.siteTitleProp, opContext.siteTitle);
		}

		if (!"".equals(opContext.template.sourcePathProp)) {
			jcrContentNode.setProperty(opContext.template.sourcePathProp, topicSourcePath);
		}

		if (!"".equals(opContext.template.effectiveSourcePathProp)) {
			jcrContentNode.setProperty(opContext.template.effectiveSourcePathProp, topicEffectiveSourcePath);
		}

		if (!"".equals(opContext.template.tocPathProp)) {
			jcrContentNode.setProperty(opContext.template.tocPathProp, opContext.template.tocNode);
		}

		if (entry != null && StringUtils.isNotBlank(entry.getAudience())) {
			jcrContentNode.setProperty("audience", entry.getAudience());
		}

		if (entry != null && StringUtils.isNotBlank(entry.getProduct())) {
			jcrContentNode.setProperty("product", entry.getProduct());
		}

		if (entry != null && StringUtils.isNotBlank(entry.getPlatform())) {
			jcrContentNode.setProperty("platform", entry.getPlatform());
		}

		// Hrefs excluded from search are collected; publishDITATopic checks this list when it
		// builds each page's head node.
		if (entry != null && entry.getExcludeFromSearch()) {
			opContext.searchAttrbList.add(entry.getHref());
		}
	}

	/**
	 * Delete pages for resource which do not exist in the map.
	 * 
	 * @param context
	 * @param pageUtils
	 * @param referrerMap
	 * @param pubOutput
	 * @param conrefTargets
	 */
	private void deleteOrphanPages(SiteOutputContext context, PageUtils pageUtils, Map<String, String> referrerMap,
			PublishOutput pubOutput, List<String> conrefTargets) {
		// Runs only under the ReuseExisting overwrite strategy; other strategies keep every
		// leftover page.
		if (!PageOverwriteStrategy.ReuseExisting.equals(context.getPreset().overwriteStrategy)) {
			return;
		}
		// A leftover page is a candidate when any one of the three checks accepts it.
		List<String> orphanPages = context.existingPages.stream()
				.filter(pagePath -> isOrphanPageWithMergedOption(pagePath, pageUtils, context.getPreset().isOrphanWithMergedOutput())
						|| isOrphanPage(pagePath, pageUtils, referrerMap)
						|| isOrphanConrefPage(pagePath, pageUtils, conrefTargets))
				.collect(Collectors.toList());

		// Candidates are processed in batches of 500, with a commit after each batch.
		batchProcess.runBatchJob(WorkflowUtils.getDeleteCandidates(orphanPages),
				getBatchDelete(pageUtils, pubOutput), 500);

	}

	// Builds the batch operation: processItem deletes pages flagged false and logs every
	// candidate, returning false on a WCM error; afterBatch commits PageUtils and counts commits.
	BatchOperation<Pair<String, Boolean>> getBatchDelete(PageUtils pageUtils, PublishOutput pubOutput) {
		AtomicLong numCommits = new AtomicLong(0);
		BatchOperation<Pair<String, Boolean>> operation = new BatchOperation<Pair<String, Boolean>>() {

			@Override
			public boolean processItem(Pair<String, Boolean> page) {
				try {
					// Only pages flagged false are deleted; every candidate is logged.
					if (Boolean.FALSE.equals(page.getValue())) {
						pageUtils.deletePage(page.getKey(), false);
					}
					pubOutput.appendLog(String.format("Deleting Orphan Page %s.", page.getKey()));
					return true;
				} catch (WCMException e) {
					log.error("Could not delete orphan pages {}", e.getMessage());
					return false;
				}
			}

			public boolean afterBatch(int done) {
				try {
					pageUtils.commit();
					log.debug("Commited {} times orphan page deletion changes till now.",
							numCommits.incrementAndGet());
				} catch (PersistenceException e) {
					log.error("Failed commit page changes during orphan page {}", e.getMessage());
					return false;
				}
				return true;
			}

		};
		return operation;
	}

	@Deprecated
	private boolean isOrphanPage(String pagePath, PageUtils pageUtils, Map<String, String> referrerMap) {

		try {
			Page page = pageUtils.getPage(pagePath);
			if (page == null) {
				log.debug("could not get page {} ", pagePath);
				return false;
			}

			Resource resource = page.getContentResource();
			if (resource == null) {
				log.debug("could not get resource {} ", pagePath);
				return false;
			}

			Node jcrContentNode = resource.adaptTo(Node.class);

			if (jcrContentNode != null && jcrContentNode.hasProperty(PARENT_MAP_PATH)) {
				String parentRepoPath = jcrContentNode.getProperty(PARENT_MAP_PATH).getString();
				String[] refs = parentRepoPath.split(";");

				for (int i = 0; i < refs.length; i++) {
					// The page property holds semicolon-separated parent map paths.
					if (referrerMap.containsKey(refs[i]) || referrerMap.containsValue(refs[i])) {
						return true;
					}
				}
				return false;
			}

		} catch (Exception e) {
			log.debug("exception occurred while checking is orphan page ", e);
		}

		return false;
	}

	@Deprecated
	private boolean isOrphanConrefPage(String pagePath, PageUtils pageUtils, List<String> conrefTargetPages) {

		try {
			Page page = pageUtils.getPage(pagePath);
			if (page == null) {
				log.debug("could not get page {} ", pagePath);
				return false;
			}

			Resource resource = page.getContentResource();
			if (resource == null) {
				log.debug("could not get resource {} ", pagePath);
				return false;
			}

			Node jcrContentNode = resource.adaptTo(Node.class);

			// page not generated by source file.
			if ((jcrContentNode == null) || !jcrContentNode.hasProperty(SOURCE_PATH)) {
				return false;
			}

			String pageSourcePath = jcrContentNode.getProperty(SOURCE_PATH).getString();
			if (!conrefTargetPages.contains(pageSourcePath)) {
				return false;
			}
			return true;
		} catch (Exception e) {
			log.debug("exception occurred while checking is orphan page ", e);
		}

		return false;
	}

	@Deprecated
	boolean isOrphanPageWithMergedOption(String pagePath, PageUtils pageUtils, boolean isOrphanPageWithMergedOption) {

		try {
			if (!isOrphanPageWithMergedOption) {
				return false;
			}

			Page page = pageUtils.getPage(pagePath);
			if (page == null) {
				log.debug("could not get page {} ", pagePath);
				return false;
			}

			Resource resource = page.getContentResource();
			if (resource == null) {
				log.debug("could not get resource {} ", pagePath);
				return false;
			}

			Node jcrContentNode = resource.adaptTo(Node.class);
			if (null == jcrContentNode) {
				return false;
			} else if (!jcrContentNode.hasProperty(PARENT_MAP_PATH) && !jcrContentNode.hasProperty(SOURCE_PATH)) {
				return false;
			}
			return true;

		} catch (RepositoryException e) {
			log.error("Error fetching `{}` - page properties to check orphan status with {}, ",pagePath ,e.getMessage());
			log.debug("Error fetching `{}` - page properties to check orphan status with , ", pagePath , e);
		}
		return false;
	}

	// Adds existing pages to topicPageMap keyed by their source path relative to baseRepoPath, and
	// logs the count. One try covers the loop, so the first repository error ends the scan.
	private void populateTopicPageMapForPartialPublish(SiteOutputContext context, PublishOutput pubOutput,
			Session session) {
		try {
			int total = 0;
			pubOutput.appendLog(MessageFormat.format("\nFinding existing pages\n", new Object[0]));
			for (String page : context.existingPages) {
				Node node = session.getNode(page);
				String pagePath = page;
				if (node.hasNode("jcr:content")) {
					Node jcrContent = node.getNode("jcr:content");
					if (jcrContent.hasProperty(context.template.sourcePathProp)) {
						total++;
						String sourcePath = jcrContent.getProperty(context.template.sourcePathProp).getString();
						String relPath = FilenameUtils
								.separatorsToUnix(PathUtils.getRelativePath(context.baseRepoPath, sourcePath));
						context.topicPageMap.put(relPath, pagePath);
					}
				}
			}
			pubOutput.appendLog(MessageFormat.format("Found {0} existing published pages.\n", total));
		} catch (RepositoryException ex) {
			String message = MessageFormat.format("Failed getting existing published pages for map {0}\n",
					context.targetRoot);
			log.error(message, ex);
			pubOutput.appendLog(message + "\n");
		}
	}

	// Queries for pages under the target root whose source or effective source property equals
	// each topic's repository path, adding hits to topicPageMap. A failed query is logged for that
	// topic and the next one continues.
	private void findPublishedPages(List<String> listTopics, SiteOutputContext context, PublishOutput pubOutput,
			Session session) throws RepositoryException {
		ListValuedMap<String, String> topicPageMap = context.topicPageMap;
		QueryManager queryMgr = session.getWorkspace().getQueryManager();
		// In MessageFormat, '' produces one literal quote; for example root "/content/site" and
		// path "/content/dam/t/a.dita" give ISDESCENDANTNODE(p, '/content/site') AND
		// ([jcr:content/sourcePath]='/content/dam/t/a.dita' OR ...), with the template's property
		// names in place.
		String statement = "SELECT * FROM [" + "cq:Page" + "] AS p WHERE"
				+ " ISDESCENDANTNODE(p, ''{0}'') AND " + "([jcr:content/{1}]=''{2}'' OR "
				+ "[jcr:content/{3}]=''{2}'')";

		listTopics.forEach(topic -> {
			String repoTopicPath = FilenameUtils.separatorsToUnix(FilenameUtils.concat(context.baseRepoPath, topic));
			// Quotes in path literals are doubled for JCR-SQL2.
			String prepared = MessageFormat.format(statement, StringUtils.replace(context.targetRoot, "'", "''"),
					context.template.sourcePathProp, StringUtils.replace(repoTopicPath, "'", "''"),
					context.template.effectiveSourcePathProp);
			try {
				Query query = queryMgr.createQuery(prepared, "JCR-SQL2");
				QueryResult result = query.execute();
				NodeIterator iter = result.getNodes();

				pubOutput.appendLog(MessageFormat.format("\nFinding pages for topic {0}\n", repoTopicPath));
				int total = 0;
				while (iter.hasNext()) {

					String pagePath = iter.nextNode().getPath();
					topicPageMap.put(FilenameUtils.separatorsToUnix(topic), pagePath);
					pubOutput.appendLog(pagePath + "\n");
					total++;
				}
				pubOutput.appendLog(MessageFormat.format("Found {0} published pages.\n", total));
			} catch (RepositoryException ex) {
				String message = MessageFormat.format("Failed getting published pages for topic {0}\n", repoTopicPath);
				log.error(message);
				log.debug(message, ex);
				pubOutput.appendLog(message + "\n");
			}
		});
	}

	// For each TOC entry, computes the topicPageMap key the same way publishDITAMapTOC does and,
	// when pages exist, updates matching TOC nodes; then recurses into child entries.
	private void patchTOCOnRegenerate(List<MapTOCEntry> listEntries, TOCGenerationContext tocContext,
			PublishOutput pubOutput) {
		listEntries.forEach(entry -> {
			Job.cancelIfRequired(outputJobManager.getCurrentJob());
			String href = PathUtils.getURLWithoutBookmark(entry.getHref());
			String mapBaseDir = FilenameUtils.concat(FilenameUtils.removeExtension(tocContext.ditaMapFile), "..");
			href = FilenameUtils.concat(mapBaseDir, href);
			href = FilenameUtils.separatorsToUnix(PathUtils.getRelativePath(tocContext.ditaTopicsBaseDir, href));
			List<String> pages = tocContext.topicPageMap.get(href);
			if (pages != null && !pages.isEmpty()) {
				try {
					patchEntries(entry, pages, tocContext.rootNode, pubOutput);
				} catch (RepositoryException ex) {
					log.error("Exception while patching TOC. {}", ex.getMessage());
					log.debug("Exception while patching TOC.", ex);
				}
			}

			if (entry.getEntries() != null && !entry.getEntries().isEmpty()) {
				patchTOCOnRegenerate(entry.getEntries(), tocContext, pubOutput);
			}
		});
	}

	// Walks the whole TOC subtree under tocRoot and updates title and metadata on nodes whose
	// link, without extension and bookmark, is one of the pages and whose bookmark equals the
	// entry's; for example "/content/site/a.html" is matched as "/content/site/a".
	private void patchEntries(MapTOCEntry entry, List<String> pagePaths, Node tocRoot, PublishOutput pubOutput)
			throws RepositoryException {
		if (tocRoot == null) {
			return;
		}
		if (tocRoot.hasProperty("link")) {
			String link = tocRoot.getProperty("link").getString();
			String linkBookmark = PathUtils.getBookmark(link, true);
			link = PathUtils.getURLWithoutBookmark(FilenameUtils.removeExtension(link));
			if (pagePaths.contains(link) && StringUtils.equals(PathUtils.getBookmark(entry.getHref(), true), linkBookmark)) {
				pubOutput.appendLog(MessageFormat.format("\nUpdating {0}", tocRoot.getPath()));
				tocRoot.setProperty("title",
						entry.getTitle().isEmpty() ? FilenameUtils.getBaseName(link) : entry.getTitle());
				WorkflowUtils.setTOCMetaProps(tocRoot, entry);
			}
		}
		NodeIterator children = tocRoot.getNodes();
		while (children.hasNext()) {
			Job.cancelIfRequired(outputJobManager.getCurrentJob());
			this.patchEntries(entry, pagePaths, children.nextNode(), pubOutput);
		}
	}

	// Regenerates only the listed topics: filters them, finds their pages by query, patches the
	// TOC if it exists, adds existing pages to the map, converts the topics, commits and
	// refreshes. Any failure becomes ApplicationException.
	private void handlePartialPublish(PublishOutput publishOutput, DitaOtExecutor executor, SiteOutputContext context,
			List<String> listTopics, String flattenedDitaMap, MapDocument ditaMapObj, PageUtils pageUtils,
			Session session) throws ApplicationException {
		try {
			publishOutput.appendLog(
					MessageFormat.format("\n\nStarting regeneration for {0} topic(s):\n", listTopics.size()));
			WorkflowUtils.filterListTopics(listTopics, context);
			findPublishedPages(listTopics, context, publishOutput, session);
			// The job is marked not cancellable while pages and TOC are written, and cancellable
			// again once the map is recorded.
			outputJobManager.getCurrentJob().setCancellable(false);
			if (!context.template.tocNode.isEmpty() && session
					.nodeExists(context.targetRoot + "/" + context.template.tocNode)) {
				publishOutput.appendLog(MessageFormat.format("\n\nPatching TOC:\n", new Object[0]));
				TOCGenerationContext tocContext = new TOCGenerationContext();
				tocContext.rootNode = session.getNode(context.targetRoot + "/" + context.template.tocNode);
				tocContext.ditaMapFile = flattenedDitaMap;
				tocContext.topicPageMap = context.topicPageMap;
				tocContext.ditaTopicsBaseDir = context.baseDiskPath;
				this.patchTOCOnRegenerate(ditaMapObj.getTOC(), tocContext, publishOutput);
			}
			publishOutput.setSiteGenType(PublishOutputType.PARTIAL_PUBLISH.toString());
			populateTopicPageMapForPartialPublish(context, publishOutput, session);
			this.publishDITATopicList(session, listTopics, context, pageUtils);
			pageUtils.commit();
			session.refresh(true);
			publishOutput.setTopicPageMap(context.topicPageMap);
			outputJobManager.getCurrentJob().setCancellable(true);
		} catch (Exception e) {
			throw new ApplicationException("Failed to handle Partial Publish", e);
		}
	}

	// Rebuilds the whole site: landing and search pages, pages for TOC entries and then for topics
	// still without a page, topic content, generation data, a fresh TOC with copied permissions,
	// and optionally orphan deletion.
	private void handleFullPublish(PublishOutput pubOutput, SiteOutputContext context, PublishContext publishMeta,
			List<String> listTopics, MapDocument ditaMapObj, Map<String, Object> propList, List<String> conrefTargets,
			PageUtils pageUtils, Session session) throws Exception {
		outputJobManager.getCurrentJob().setCancellable(false);
		this.createLandingPage(context, pageUtils, propList);
		this.createSearchPage(context, pageUtils);
		// The search page is re-created, so it is taken off the leftover list to keep it from
		// being deleted as an orphan.
		WorkflowUtils.removePagefromList(context.existingPages, context.searchPagePath);
		// A fresh newPageMap makes page-name uniqueness apply to this run's pages.
		context.newPageMap = new HashMap<>();
		this.createPagesFromEntries(context.targetRoot, ditaMapObj.getTOC(), null, context, pageUtils, context.referrerMap,
				publishMeta);
		for (String topic : listTopics) {
			Job.cancelIfRequired(outputJobManager.getCurrentJob());
			// Topics that already got a page from the TOC pass are skipped; the rest get pages
			// directly under the target root.
			if (!context.topicPageMap.get(FilenameUtils.separatorsToUnix(topic)).isEmpty()) {
				// We have a topic page.
				continue;
			}
			String topicRepoPath = FilenameUtils.separatorsToUnix(FilenameUtils.concat(context.baseRepoPath, topic));
			String fileName = PathUtils.getNodeNameWithoutExtension(topic);
			String fileTitle = fileName;
			if (useTopicTitles) {
				// A PathNotFoundException is a RepositoryException, so a missing topic node also
				// falls back to the file name as title.
				try {
					com.adobe.fmdita.uuid.Reference topicRepoPathRef = ReferenceFactory.getInstance().getReference(null, topicRepoPath);
					Node topicRepoPathNode = topicRepoPathRef.getNode(session);
					if (topicRepoPathNode == null) {
						throw new PathNotFoundException("Unable to find topicRepoPath " + topicRepoPath);
					} else {
						DitaDoc doc = new DitaDoc(topicRepoPathNode);
						fileTitle = doc.getTitle();
						fileName = fileTitle;
					}
				} catch (RepositoryException | ParserConfigurationException | SAXException | IOException e) {
					log.warn(MessageFormat.format(
							"Error: PublishWorkflowStep.publishDitamap(): Unable to parse repo path {0}. Fallback to using filename as title",
							topic),
							e);
				}
			}
			fileName = sanitizeNodeName.getValidNodeName(fileName);
			String uniquePageName = createPageName(fileTitle, topicRepoPath, context.targetRoot, context);
			String pagePath = FilenameUtils.separatorsToUnix(FilenameUtils.concat(context.targetRoot, uniquePageName));

			log.info("Creating '{}' page for '{}' with filename '{}'",
					new Object[] { uniquePageName, fileTitle, fileName });
			Page createdPage = pageUtils.createPage(context.targetRoot, uniquePageName,
					context.template.topicPageTemplate, fileTitle, context.overwriteStrategy, false , noVersionOnDeletion);

			// A page that cannot be created is logged and its topic gets no page.
			if (createdPage != null) {
				context.newPageMap.put(pagePath, pagePath);
				context.topicRelPath = FilenameUtils.separatorsToUnix(topic);
				addPageMap(context.topicRelPath, createdPage.getPath(), createdPage.getTitle(),
						publishMeta.getGenerationMapper(), context, session);
				context.pageIdentifier = getIdentifierForAPage(context.topicRelPath, context.baseRepoPath,session);

				context.parentMapPath = WorkflowUtils.getParentMaps(context.referrerMap, topicRepoPath);
				WorkflowUtils.removePagefromList(context.existingPages, createdPage.getPath());
				setPageProperties(createdPage, context, null);
			} else {
				log.error(
						"PublishWorkflowStep.publishDITATopicList(): Couldn't create cqPage for {} with title '{}'",
						topic, fileTitle);
			}
		}
		pubOutput.setSiteGenType(PublishOutputType.GENERATEOUTPUT.toString());
		pubOutput.setTopicPageMap(context.topicPageMap);
		// Topic content is converted only after every page exists, so topicPageMap is complete
		// when shadow and topic pages are filled.
		this.publishDITATopicList(session, listTopics, context, pageUtils);
		pageUtils.commit();
		session.refresh(true);

		// Generation data is committed unless the preset has the V1 cross-map setting enabled.
		if (!context.getPreset().isV1CrossMapSettingEnabled()) {
			generationDataStore.commitData(publishMeta.sourcePath, publishMeta.getGenerationMapper());
		}
		Node targetRootNode = session.getNode(context.targetRoot);
		if (!context.template.tocNode.isEmpty()) {
			TOCGenerationContext tocContext = new TOCGenerationContext();
			// The TOC is rebuilt from scratch: an existing TOC node is removed before a new one is
			// created.
			if (targetRootNode.hasNode(context.template.tocNode)) {
				session.removeItem(context.targetRoot + "/" + context.template.tocNode);
			}
			tocContext.rootNode = tocContext.subTreeRootNode = JcrUtil.createPath(targetRootNode,
					context.template.tocNode, false, "nt:unstructured", "nt:unstructured",
					session, false);

			tocContext.showTOC = publishMeta.generateTOC;
			tocContext.ditaMapFile = context.ditaMapAbsPath;
			tocContext.ditaTopicsBaseDir = context.baseDiskPath;
			tocContext.rootNode.setProperty("basePath", context.targetRoot);
			if (context.template.serializedMap == true)
				tocContext.rootNode.setProperty("serializedMap", ditaMapObj.getSerialized());
			tocContext.topicPageMap = context.topicPageMap;
			this.publishDITAMapTOC(ditaMapObj.getTOC(), tocContext);
			// Permissions are copied after the TOC tree is complete.
			this.setTOCPermissions(tocContext.rootNode, context.targetRoot, session);
		}

		if (publishMeta.deleteorphanpages == true) {
			// Orphan deletion uses a cloned resolver with its own PageUtils, so its batch commits
			// go through that clone, which the try block closes.
			try (ResourceResolver clonedResolver = pageUtils.getResourceResolver().clone(null)) {
				PageUtils pageUtilsClone = new PageUtils(clonedResolver);
				deleteOrphanPages(context, pageUtilsClone, context.referrerMap, pubOutput, conrefTargets);
			}
		}
	}

	// Each bind sets its field; the matching unbind clears it only if the departing service is the
	// one held, so a replacement bound first is not lost.
	protected void bindRepository(SlingRepository repository) {
		this.repository = repository;
	}

	// The repository field is used for every service login in this class; after unbinding it is
	// null.
	protected void unbindRepository(SlingRepository repository) {
		if (this.repository == repository) {
			this.repository = null;
		}
	}

	protected void bindPublishThreadManager(PublishThreadManager publishThreadManager) {
		this.publishThreadManager = publishThreadManager;
	}

	protected void unbindPublishThreadManager(PublishThreadManager manager) {
		if (this.publishThreadManager == manager) {
			this.publishThreadManager = null;
		}

	}

	protected void bindTmf(JcrTagManagerFactory tmf) {
		this.tmf = tmf;
	}

	protected void unbindTmf(JcrTagManagerFactory factory) {
		if (this.tmf == factory) {
			this.tmf = null;
		}
	}

	protected void bindCfgMgr(ConfigManagerUtil cfgMgr) {
		this.cfgMgr = cfgMgr;
	}

	protected void unbindCfgMgr(ConfigManagerUtil util) {
		if (this.cfgMgr == util) {
			this.cfgMgr = null;
		}
	}

	protected void bindSchema2Json(Schema2JsonUtil schema2Json) {
		this.schema2Json = schema2Json;
	}

	protected void unbindSchema2Json(Schema2JsonUtil util) {
		if (this.schema2Json == util) {
			this.schema2Json = null;
		}
	}

	protected void bindOutputHistoryPurge(OutputHistoryPurge outputHistoryPurge) {
		this.outputHistoryPurge = outputHistoryPurge;
	}

	protected void unbindOutputHistoryPurge(OutputHistoryPurge purge) {
		if (this.outputHistoryPurge == purge) {
			this.outputHistoryPurge = null;
		}
	}

	protected void bindTaskDataFactory(TaskDataFactory taskDataFactory) {
		this.taskDataFactory = taskDataFactory;
	}

	protected void unbindTaskDataFactory(TaskDataFactory factory) {
		if (this.taskDataFactory == factory) {
			this.taskDataFactory = null;
		}
	}

	protected void bindAemVars(AEMVars aemVars) {
		this.aemVars = aemVars;
	}

	protected void unbindAemVars(AEMVars vars) {
		if (this.aemVars == vars) {
			this.aemVars = null;
		}
	}

	protected void bindPublishUtils(PublishUtils publishUtils) {
		this.publishUtils = publishUtils;
	}

	protected void unbindPublishUtils(PublishUtils utils) {
		if (this.publishUtils == utils) {
			this.publishUtils = null;
		}
	}

	protected void bindGenerationDataStore(GenerationDataStore generationDataStore) {
		this.generationDataStore = generationDataStore;
	}

	protected void unbindGenerationDataStore(GenerationDataStore store) {
		if (this.generationDataStore == store) {
			this.generationDataStore = null;
		}
	}

	protected void bindSiteNodeUtils(SiteNodeUtils siteNodeUtils) {
		this.siteNodeUtils = siteNodeUtils;
	}

	protected void unbindSiteNodeUtils(SiteNodeUtils utils) {
		if (this.siteNodeUtils == utils) {
			this.siteNodeUtils = null;
		}
	}

	protected void bindBatchProcess(BatchProcess batchProcess) {
		this.batchProcess = batchProcess;
	}

	protected void unbindBatchProcess(BatchProcess process) {
		if (this.batchProcess == process) {
			this.batchProcess = null;
		}
	}

	protected void bindFlatteningConfiguration(FlatteningConfiguration flatteningConfiguration) {
		this.flatteningConfiguration = flatteningConfiguration;
	}

	protected void unbindFlatteningConfiguration(FlatteningConfiguration configuration) {
		if (this.flatteningConfiguration == configuration) {
			this.flatteningConfiguration = null;
		}
	}

	protected void bindInternalServerRequestProvider(InternalServerRequestProvider internalServerRequestProvider) {
		this.internalServerRequestProvider = internalServerRequestProvider;
	}

	protected void unbindInternalServerRequestProvider(InternalServerRequestProvider provider) {
		if (this.internalServerRequestProvider == provider) {
			this.internalServerRequestProvider = null;
		}
	}

	protected void bindFolderProfileUpgrade(com.adobe.fmdita.folderprofiles.FolderProfileUpgrade folderProfileUpgrade) {
		this.folderProfileUpgrade = folderProfileUpgrade;
	}

	protected void unbindFolderProfileUpgrade(com.adobe.fmdita.folderprofiles.FolderProfileUpgrade upgrade) {
		if (this.folderProfileUpgrade == upgrade) {
			this.folderProfileUpgrade = null;
		}
	}

	protected void bindFmpsUtils(FMPSUtils fmpsUtils) {
		this.fmpsUtils = fmpsUtils;
	}

	protected void unbindFmpsUtils(FMPSUtils utils) {
		if (this.fmpsUtils == utils) {
			this.fmpsUtils = null;
		}
	}

	protected void bindAssetManagerFactory(AssetMgrFacadeFactory assetManagerFactory) {
		this.assetManagerFactory = assetManagerFactory;
	}

	protected void unbindAssetManagerFactory(AssetMgrFacadeFactory factory) {
		if (this.assetManagerFactory == factory) {
			this.assetManagerFactory = null;
		}
	}

	protected void bindPubWfUtils(PubWfUtils pubWfUtils) {
		this.pubWfUtils = pubWfUtils;
	}

	protected void unbindPubWfUtils(PubWfUtils utils) {
		if (this.pubWfUtils == utils) {
			this.pubWfUtils = null;
		}
	}

	protected void bindResolverFactory(ResourceResolverFactory resolverFactory) {
		this.resolverFactory = resolverFactory;
	}

	protected void unbindResolverFactory(ResourceResolverFactory factory) {
		if (this.resolverFactory == factory) {
			this.resolverFactory = null;
		}
	}

	protected void bindClosableResourceFactory(ClosableResourceFactory closableResourceFactory) {
		this.closableResourceFactory = closableResourceFactory;
	}

	protected void unbindClosableResourceFactory(ClosableResourceFactory factory) {
		if (this.closableResourceFactory == factory) {
			this.closableResourceFactory = null;
		}
	}

	protected void bindDxmlUtilityService(DxmlUtilityService dxmlUtilityService) {
		this.dxmlUtilityService = dxmlUtilityService;
	}

	protected void unbindDxmlUtilityService(DxmlUtilityService service) {
		if (this.dxmlUtilityService == service) {
			this.dxmlUtilityService = null;
		}
	}

	// The parser is also cleared by deactivate.
	protected void bindParser(DitaTopicParser parser) {
		this.parser = parser;
	}

	protected void unbindParser(DitaTopicParser parser) {
		if (this.parser == parser) {
			this.parser = null;
		}
	}

	protected void bindSanitizeNodeName(SanitizeNodeName sanitizeNodeName) {
		this.sanitizeNodeName = sanitizeNodeName;
	}

	protected void unbindSanitizeNodeName(SanitizeNodeName name) {
		if (this.sanitizeNodeName == name) {
			this.sanitizeNodeName = null;
		}
	}

	// The job manager tracks the current job that every generator and page loop reads.
	protected void bindOutputJobManager(OutputJobManager outputJobManager) {
		this.outputJobManager = outputJobManager;
	}

	protected void unbindOutputJobManager(OutputJobManager manager) {
		if (this.outputJobManager == manager) {
			this.outputJobManager = null;
		}
	}

	protected void bindXmlToJsonUtils(XmlToJsonUtils xmlToJsonUtils) {
		this.xmlToJsonUtils = xmlToJsonUtils;
	}

	// Clears the XML-to-JSON helper only if it is the one currently held.
	protected void unbindXmlToJsonUtils(XmlToJsonUtils utils) {
		if (this.xmlToJsonUtils == utils) {
			this.xmlToJsonUtils = null;
		}
	}

}
