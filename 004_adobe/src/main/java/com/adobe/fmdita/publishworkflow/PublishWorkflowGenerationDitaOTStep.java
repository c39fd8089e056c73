/*
 * Runs DITA-OT publishing as a workflow step for presets that ask for it, and stores what it
 * produces in the repository. generateContent sends a matching preset to generateOutputfromDITAOT.
 * That method builds the published path, runs a DitaOtExecutor under the initiating user's
 * resolver, and stores the result by output type: PDF and EPUB become assets, JSON goes through
 * PubWfUtils, and HTML5 and CUSTOM are zipped from disk. Offloading settings read in activate are
 * shared with every executor through offloadingContext. The getters hand the injected services to
 * the base class, and each bind/unbind pair tracks one OSGi reference.
 */
package com.adobe.fmdita.publishworkflow;

import com.adobe.fmdita.assets.AssetManagerFacade;
import com.adobe.fmdita.assets.AssetMgrFacadeFactory;
import com.adobe.fmdita.common.ClosableResourceFactory;
import com.adobe.fmdita.common.ClosableUserResolver;
import com.adobe.fmdita.common.MiscUtils;
import com.adobe.fmdita.common.NodeUtils;
import com.adobe.fmdita.common.PageUtils;
import com.adobe.fmdita.common.PathUtils;
import com.adobe.fmdita.ditamaputils.PublishUtils;
import com.adobe.fmdita.ot.DitaOtExecutor;
import com.adobe.fmdita.output.OutputJobManager;
import com.adobe.fmdita.output.OutputPresets;
import com.adobe.fmdita.output.OutputType;
import com.adobe.fmdita.output.Preset;
import com.adobe.fmdita.output.PresetProperties;
import com.adobe.fmdita.publish.manager.PublishThreadManager;
import com.adobe.fmdita.service.ConfigManagerUtil;
import com.adobe.fmdita.service.Job;
import com.adobe.fmdita.service.PublishWorkflowConfiguration;
import com.adobe.granite.workflow.metadata.MetaDataMap;
import com.adobe.guides.core.exception.GuidesException;
import com.adobe.model.XmlToJsonDto;

import java.io.FileInputStream;
import java.io.InputStream;
import java.text.MessageFormat;
import java.util.HashMap;
import java.util.Map;

import javax.jcr.Session;

import lombok.SneakyThrows;

import org.apache.commons.io.FilenameUtils;
import org.apache.felix.scr.annotations.Activate;
import org.apache.felix.scr.annotations.Component;
import org.apache.felix.scr.annotations.Properties;
import org.apache.felix.scr.annotations.Property;
import org.apache.felix.scr.annotations.Reference;
import org.apache.felix.scr.annotations.Service;
import org.apache.sling.api.resource.Resource;
import org.apache.sling.api.resource.ResourceResolver;
import org.apache.sling.api.resource.ResourceResolverFactory;
import org.apache.sling.commons.osgi.PropertiesUtil;
import org.apache.sling.jcr.api.SlingRepository;
import org.osgi.framework.Constants;
import org.osgi.service.component.ComponentContext;

/**
 * The process.label property is the name under which this step is offered as a workflow process.
 */
@Component(metatype = true)
@Service
@Properties({ @Property(name = Constants.SERVICE_DESCRIPTION, value = "DXML: Generate DITA OT from DITAMAP"),
		@Property(name = Constants.SERVICE_VENDOR, value = "Adobe"),
		@Property(name = "process.label", value = "DXML: Generate DITA OT from DITAMAP") })
public class PublishWorkflowGenerationDitaOTStep extends PublishWorkflowGenerationStepBase {

	@Reference
	protected SlingRepository repository;

	@Reference
	private ResourceResolverFactory resolverFactory;

	@Reference
	protected PublishThreadManager publishThreadManager;

	@Reference
	private OutputJobManager outputJobManager;

	@Reference
	private ClosableResourceFactory closableResourceFactory;

	@Reference
	PublishUtils publishUtils;

	@Reference
	ConfigManagerUtil cfgMgr;

	@Reference
	AssetMgrFacadeFactory assetManagerFactory;

	@Reference
	private PublishWorkflowConfiguration publishWorkflowConfiguration;

	@Reference
	PubWfUtils pubWfUtils;

	// Its presets map decides which output types are supported and supplies the file extension
	// appended to each published file name.
	private OutputPresets outputpresets = new OutputPresets();

	// Compared with the preset's pdf, responsive and epub generator fields to decide whether this
	// step handles the preset.
	public static final String DITAOT = "ditaot";

	/**
	 * The context object that stores output-offloading parameters
	 */
	private Map<String, String> offloadingContext;

	/**
	 * The flag that turns on/off output-offloading for DITA-OT
	 */
	private boolean enableDitaOtOffloading;

	/**
	 * The endpoint for the server which has all the DITA-OT tooling for output
	 * generation
	 */
	private String offloadInstanceUrl;

	/**
	 * The mounted file location used for offloaded DITA-OT output.
	 */
	private String mountFileLocation;

	// Content type for PDF assets and for PDF renditions on versioned assets.
	public static final String CONTENT_TYPE_PDF = "application/pdf";

	// Reads its settings through cfgMgr, so that reference must be bound first. Missing keys fall
	// back to false or an empty string. When offloading is off, offloadingContext stays null, and
	// that null is what each DitaOtExecutor receives.
	@Activate
	protected void activate(final ComponentContext ctx) {
		enableDitaOtOffloading = PropertiesUtil.toBoolean(cfgMgr.getConfig("publishing.useditaotoffloading"), false);
		offloadInstanceUrl = PropertiesUtil.toString(cfgMgr.getConfig("publishing.offloaditaotserverurl"), "");
		mountFileLocation = PropertiesUtil.toString(cfgMgr.getConfig("publishing.offloadditaotmntfileloc"), "");
		// Read every time but only stored when offloading is enabled, under the key "slinghome".
		final String slingHome = ctx.getBundleContext().getProperty("sling.home");

		if (enableDitaOtOffloading) {
			offloadingContext = new HashMap<>();
			offloadingContext.put("publishing.offloaditaotserverurl", offloadInstanceUrl);
			offloadingContext.put("publishing.offloadditaotmntfileloc", mountFileLocation);
			offloadingContext.put("slinghome", slingHome);
		}
	}

	// Returns null when the preset matches none of the conditions, for example an HTML5 preset
	// whose responsive generator is something other than "ditaot". The generator fields are
	// dereferenced, so they must be non-null. session, metaDataMap, pageUtils and jobId are not
	// used here.
	@Override
	protected PublishOutput generateContent(ResourceResolver resourceResolver, Session session, String sourcePath,
			Preset output,
			MetaDataMap metaDataMap, PageUtils pageUtils, String jobId, String initiator)
	{

		PublishOutput answer = null;
		if (output.pdfGenerator.equals(DITAOT) || output.responsiveGenerator.equals(DITAOT)
				|| output.epubGenerator.equals(DITAOT) || output.outputType == OutputType.CUSTOM
				|| output.outputType == OutputType.JSON) {
			answer = generateOutputfromDITAOT(sourcePath, output, initiator);
		}
		return answer;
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
	protected OutputJobManager getOutputJobManager() {
		return outputJobManager;
	}

	// Name this step reports to the base class for the kind of generation it performs.
	@Override
	protected String getGenerationName() {
		return "dita-ot";
	}

	@Override
	protected PublishWorkflowConfiguration getPublishWorkflowConfiguration() {
		return publishWorkflowConfiguration;
	}

	// With versioning on and an asset already at the path, the PDF becomes that asset's original
	// rendition, so earlier versions are kept. Otherwise, or when no resource exists, a new asset
	// is created at publishedPath.
	private void generateOutputfromDITAOTPDF(final String sourcePath, final Preset output, final Resource resource,
			final InputStream inStream, final AssetManagerFacade assetManager, final String publishedPath)
			throws Exception {
		if (output.enableVersioning) {
			if (resource != null) {
				publishUtils.createOriginalRenditionFromStream(resource, inStream,
						CONTENT_TYPE_PDF);
			} else {
				log.info("Resource for source path is null {} so creating a new asset", sourcePath);
				assetManager.createAsset(publishedPath, inStream, CONTENT_TYPE_PDF, true);
			}
		} else {
			assetManager.createAsset(publishedPath, inStream, CONTENT_TYPE_PDF, true);
		}
	}

	// @SneakyThrows lets checked exceptions raised outside the inner try escape without a throws
	// clause.
	@SneakyThrows
	private PublishOutput generateOutputfromDITAOT(String sourcePath, Preset output, String initiator) {
		final Map<OutputType, PresetProperties> presetsMap = this.outputpresets.getPresetsMap();
		PublishOutput pubOutput = new PublishOutput();
		String publishedPath = null;
		// Output types missing from the presets map fall through to the "Unknown preset type"
		// branch and produce a failed result.
		if (presetsMap.containsKey(output.outputType)) {
			String fileName;
			// Without a preset file name, dots in the node name become dashes. For example, node
			// "guide.ditamap" with extension ".pdf" gives "guide-ditamap.pdf", and target
			// "/content/out" then gives "/content/out/guide-ditamap.pdf".
			if (output.fileName.isEmpty()) {
				fileName = new StringBuilder(String.valueOf(PathUtils.getNodeName(sourcePath).replace(".", "-")))
						.append(presetsMap.get(output.outputType).extension).toString();
			} else {
				fileName = new StringBuilder(String.valueOf(output.fileName))
						.append(presetsMap.get(output.outputType).extension).toString();
			}
			publishedPath = new StringBuilder(String.valueOf(output.targetPath)).append("/").append(fileName)
					.toString();
			// normalize collapses duplicate separators and "." or ".." segments, and it returns
			// null if ".." would climb above the root. separatorsToUnix turns any backslashes into
			// forward slashes.
			publishedPath = FilenameUtils.separatorsToUnix(FilenameUtils.normalize(publishedPath));
			// Recorded before the JSON override below, so a JSON result reports the file path
			// while content is written under the target folder.
			pubOutput.setPublishedPath(publishedPath);
			// JSON output is written to the target path itself
			if (output.outputType == OutputType.JSON) {
				publishedPath = FilenameUtils.separatorsToUnix(FilenameUtils.normalize(output.targetPath));
			}
			InputStream inStream = null;
			DitaOtExecutor ditaExecutor = null;
			// try-with-resources closes both resolvers. The initiator's resolver reads the source
			// and writes the assets, while the handler's other resolver supplies the session used
			// to delete old output and read metadata.
			try (ClosableUserResolver userResolverHandler = this.closableResourceFactory
					.getUserResolver("fmdita-serviceuser", initiator)) {
				ResourceResolver userResolver = userResolverHandler.getUserResolver()
						.orElseThrow(() -> new GuidesException("Error in getting user resolver"));

				Session srcSession = userResolver.adaptTo(Session.class);
				Session destinationSession = userResolverHandler.getResolver().adaptTo(Session.class);

				// Without versioning, old output at publishedPath is removed first. With
				// versioning it is kept so a PDF can be attached as a new rendition.
				if (output.enableVersioning == false) {
					NodeUtils.deleteNode(destinationSession, publishedPath, true);
				}
				// Collects the properties named in the preset's metadata list for the source, and
				// passes them to the executor.
				HashMap<String, Object> propList = WorkflowUtils.getPropList(outputJobManager, log, sourcePath,
						output.metadataList, destinationSession);

				ditaExecutor = new DitaOtExecutor(sourcePath, this.publishThreadManager, propList, offloadingContext,
						destinationSession, output);

				// The nanosecond difference divided by 1,000,000 is logged in milliseconds, so
				// 2,500,000,000 ns logs as 2500.
				long startTime = System.nanoTime();
				String ditaOutputPath = ditaExecutor.execute(output.outputType);
				long stopTime = System.nanoTime();
				log.debug("time take to publish using ditaot {} {}", sourcePath, (stopTime - startTime) / 1000000);
				// Executor errors are copied into the result before the exit check, so they are
				// kept even when the run failed, and are then cleared on the executor.
				pubOutput.appendLog(ditaExecutor.getError());
				ditaExecutor.clearErrors();
				final int processExitValue = ditaExecutor.getExitValue();
				// A nonzero exit value marks failure and nothing is stored, but srcSession.save
				// below still runs.
				if (processExitValue != 0) {
					pubOutput.setSuccess(false);
				} else if (output.outputType == OutputType.PDF || output.outputType == OutputType.EPUB) {
					// The file stream is closed in the finally block rather than here, so it stays
					// open through the asset creation below.
					inStream = new FileInputStream(ditaOutputPath);
					AssetManagerFacade assetManager = this.assetManagerFactory.getAssetMgrFacade(userResolver);
					Resource resource = userResolver.getResource(publishedPath);
					// Check job cancellation once generation is done
					Job.cancelIfRequired(outputJobManager.getCurrentJob());

					if (output.outputType == OutputType.PDF) {
						generateOutputfromDITAOTPDF(sourcePath, output, resource, inStream, assetManager, publishedPath);
					} else if (output.outputType == OutputType.EPUB) {
						final String epubContentType = "application/epub+zip";
						assetManager.createAsset(publishedPath, inStream, epubContentType, true);
					}
					pubOutput.setSuccess(true);
				} else if (output.outputType == OutputType.JSON) {
					// An empty output path leaves success not set to true for JSON, and the same
					// holds for HTML5 and CUSTOM below.
					if (!ditaOutputPath.isEmpty()) {
						XmlToJsonDto xmlToJsonDto = new XmlToJsonDto(publishedPath, ditaOutputPath, outputJobManager,
								userResolver, assetManagerFactory, ditaExecutor.getDepMap(),
								ditaExecutor.getDitaMapRepoPath(),
								output.metadataList, output.fileName, ditaExecutor.getRepoBasePath());
						pubWfUtils.processJsonOutputDitaOT(ditaOutputPath, xmlToJsonDto);
						pubOutput.setSuccess(true);
					}
				} else if (output.outputType == OutputType.HTML5 || output.outputType == OutputType.CUSTOM) {
					if (!ditaOutputPath.isEmpty()) {
						// Zips the generated files on disk into the repository at publishedPath,
						// with the current job passed along.
						WorkflowUtils.zipDiskFiles(publishedPath, ditaOutputPath, srcSession,
								outputJobManager.getCurrentJob(), userResolver, assetManagerFactory);
						pubOutput.setSuccess(true);
					}
				}
				// Only the initiator's session is saved here, and no explicit save is made on
				// destinationSession in this method.
				srcSession.save();
			} catch (Exception e) {
				// Any failure, including a missing user resolver or a cancelled job, is logged
				// with its stack trace and recorded in the result as a failure with the exception
				// attached.
				String logMsg = MessageFormat.format("PublishWorkflowStep.generateOutputfromDITAOT(): {0}",
						new Object[] { e.getMessage() });
				this.log.warn("Error: {}", logMsg, e);
				pubOutput.setSuccess(false);
				pubOutput.appendException(e);
			} finally {
				// The executor is null if the failure happened before it was built. Otherwise
				// temporary files are zipped, when the preset asks to retain them, before cleanUp
				// runs.
				if (ditaExecutor != null) {
					if (output.retainTempFiles) {
						pubWfUtils.zipTemporaryFiles(sourcePath, output, ditaExecutor.getTempOutputDirectoryPath(),
								pubOutput);
					}
					ditaExecutor.cleanUp();
				}
				MiscUtils.silentCloseInputStream(inStream);
			}
		} else {
			// The message names pdfGenerator whatever the output type was, printing "null" when
			// that field is unset.
			String logMsg = new StringBuilder("Unknown preset type : ")
					.append(output.pdfGenerator == null ? "null" : output.pdfGenerator).toString();
			this.log.warn("Error: {}", logMsg);
			pubOutput.setSuccess(false);
			pubOutput.appendLog(logMsg);
		}
		return pubOutput;
	}

	// No per-job cleanup is done here; it always reports success.
	@Override
	public boolean cleanUp(Session session, String jobId) {
		return true;
	}

	protected void bindRepository(SlingRepository _repository) {
		repository = _repository;
	}

	// Clears the field only if it still holds the instance being unbound, so a late unbind of a
	// replaced service does not wipe out its successor. Every unbind method below follows the same
	// rule.
	protected void unbindRepository(SlingRepository _repository) {
		if (repository == _repository) {
			repository = null;
		}
	}

	protected void bindResolverFactory(ResourceResolverFactory _resolverFactory) {
		resolverFactory = _resolverFactory;
	}

	protected void unbindResolverFactory(ResourceResolverFactory _resolverFactory) {
		if (resolverFactory == _resolverFactory) {
			resolverFactory = null;
		}
	}

	protected void bindPublishThreadManager(PublishThreadManager _publishThreadManager) {
		publishThreadManager = _publishThreadManager;
	}

	protected void unbindPublishThreadManager(PublishThreadManager _publishThreadManager) {
		if (publishThreadManager == _publishThreadManager) {
			publishThreadManager = null;
		}
	}

	protected void bindOutputJobManager(OutputJobManager _outputJobManager) {
		outputJobManager = _outputJobManager;
	}

	protected void unbindOutputJobManager(OutputJobManager _outputJobManager) {
		if (outputJobManager == _outputJobManager) {
			outputJobManager = null;
		}
	}

	protected void bindClosableResourceFactory(ClosableResourceFactory closableResourceFactory) {
		this.closableResourceFactory = closableResourceFactory;
	}

	protected void unbindClosableResourceFactory(ClosableResourceFactory closableResourceFactory) {
		if (this.closableResourceFactory == closableResourceFactory) {
			this.closableResourceFactory = null;
		}
	}

	protected void bindPublishUtils(PublishUtils _publishUtils) {
		publishUtils = _publishUtils;
	}

	protected void unbindPublishUtils(PublishUtils _publishUtils) {
		if (publishUtils == _publishUtils) {
			publishUtils = null;
		}
	}

	// The bound instance is used in activate to read the offloading settings.
	protected void bindCfgMgr(ConfigManagerUtil _cfgMgr) {
		cfgMgr = _cfgMgr;
	}

	protected void unbindCfgMgr(ConfigManagerUtil _cfgMgr) {
		if (cfgMgr == _cfgMgr) {
			cfgMgr = null;
		}
	}

	protected void bindAssetManagerFactory(AssetMgrFacadeFactory _assetManagerFactory) {
		assetManagerFactory = _assetManagerFactory;
	}

	protected void unbindAssetManagerFactory(AssetMgrFacadeFactory _assetManagerFactory) {
		if (assetManagerFactory == _assetManagerFactory) {
			assetManagerFactory = null;
		}
	}

	protected void bindPublishWorkflowConfiguration(PublishWorkflowConfiguration _publishWorkflowConfiguration) {
		publishWorkflowConfiguration = _publishWorkflowConfiguration;
	}

	protected void unbindPublishWorkflowConfiguration(PublishWorkflowConfiguration _publishWorkflowConfiguration) {

		if (publishWorkflowConfiguration == _publishWorkflowConfiguration) {
			publishWorkflowConfiguration = null;
		}
	}

	protected void bindPubWfUtils(PubWfUtils _pubWfUtils) {
		pubWfUtils = _pubWfUtils;
	}

	// Clearing this reference means JSON output and the zipping of retained temporary files have
	// no helper until another instance is bound.
	protected void unbindPubWfUtils(PubWfUtils _pubWfUtils) {
		if (pubWfUtils == _pubWfUtils) {
			pubWfUtils = null;
		}
	}
}
