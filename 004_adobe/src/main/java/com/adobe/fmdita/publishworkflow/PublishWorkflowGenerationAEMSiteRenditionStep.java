/*
 * Workflow step that turns a flattened DITA map and its topics into site pages in the JCR
 * repository. generateContent rebuilds the preset, the site output context, the publish context
 * and the publish output from workflow metadata or from data stored under the job id. It restores
 * the local temp directory from a repository zip when that directory is gone, then hands over to
 * renderTopics. renderTopics uploads per-topic PDFs, fills the shared SiteOutputContext and runs
 * either the partial path or the full path. Helpers pass state through SiteOutputContext fields
 * such as topicRelPath, topicOrigRelPath, parentMapPath and pageIdentifier, so the order of calls
 * matters.
 */
package com.adobe.fmdita.publishworkflow;

import com.adobe.aem.guides.service.request.InternalServerRequestProvider;
import com.adobe.dxml.flattening.FlatteningConfiguration;
import com.adobe.dxml.flattening.FlatteningContext;
import com.adobe.fmdita.assets.AssetManagerFacade;
import com.adobe.fmdita.assets.AssetMgrFacadeFactory;
import com.adobe.fmdita.common.ACLUtils;
import com.adobe.fmdita.common.ClosableResolver;
import com.adobe.fmdita.common.ClosableState;
import com.adobe.fmdita.common.ConversionConfigs;
import com.adobe.fmdita.common.DomUtils;
import com.adobe.fmdita.common.MiscUtils;
import com.adobe.fmdita.common.NodeUtils;
import com.adobe.fmdita.common.PageUtils;
import com.adobe.fmdita.common.Pair;
import com.adobe.fmdita.common.PathUtils;
import com.adobe.fmdita.common.PublishOutputType;
import com.adobe.fmdita.common.SanitizeNodeName;
import com.adobe.fmdita.ditacore.DitaDoc;
import com.adobe.fmdita.ditacore.DitaElement;
import com.adobe.fmdita.ditacore.MapDocument;
import com.adobe.fmdita.ditacore.MapTOCEntry;
import com.adobe.fmdita.folderprofiles.FolderProfile;
import com.adobe.fmdita.folderprofiles.FolderProfileService;
import com.adobe.fmdita.output.GenerationData;
import com.adobe.fmdita.output.GenerationDataStore;
import com.adobe.fmdita.output.GenerationMapper;
import com.adobe.fmdita.output.OutputJob;
import com.adobe.fmdita.output.OutputJobManager;
import com.adobe.fmdita.output.OutputType;
import com.adobe.fmdita.output.PageOverwriteStrategy;
import com.adobe.fmdita.output.Preset;
import com.adobe.fmdita.output.SiteNodeUtils;
import com.adobe.fmdita.output.helpers.ComponentData;
import com.adobe.fmdita.profiles.ProfileService;
import com.adobe.fmdita.publish.manager.PublishThreadManager;
import com.adobe.fmdita.resolver.Schema2JsonUtil;
import com.adobe.fmdita.service.BatchOperation;
import com.adobe.fmdita.service.BatchProcess;
import com.adobe.fmdita.service.ConfigManagerUtil;
import com.adobe.fmdita.service.Job;
import com.adobe.fmdita.service.PublishWorkflowConfiguration;
import com.adobe.fmdita.uuid.ReferenceFactory;
import com.adobe.fmdita.uuid.UuidUtils;
import com.adobe.granite.workflow.WorkflowException;
import com.adobe.granite.workflow.metadata.MetaDataMap;
import com.adobe.guides.core.exception.ApplicationException;
import com.adobe.guides.core.exception.GuidesException;
import com.adobe.guides.core.exception.JobCancelledException;
import com.day.cq.commons.jcr.JcrUtil;
import com.day.cq.tagging.JcrTagManagerFactory;
import com.day.cq.tagging.Tag;
import com.day.cq.tagging.TagManager;
import com.day.cq.wcm.api.Page;
import com.day.cq.wcm.api.WCMException;

import java.io.File;
import java.io.FileInputStream;
import java.io.IOException;
import java.io.InputStream;
import java.nio.file.Files;
import java.nio.file.Path;
import java.nio.file.Paths;
import java.text.MessageFormat;
import java.util.ArrayList;
import java.util.Calendar;
import java.util.HashMap;
import java.util.List;
import java.util.Map;
import java.util.Set;
import java.util.concurrent.atomic.AtomicLong;
import java.util.stream.Collectors;

import javax.jcr.Node;
import javax.jcr.NodeIterator;
import javax.jcr.PathNotFoundException;
import javax.jcr.RepositoryException;
import javax.jcr.Session;
import javax.jcr.query.Query;
import javax.jcr.query.QueryManager;
import javax.jcr.query.QueryResult;
import javax.xml.parsers.ParserConfigurationException;

import org.apache.commons.collections4.ListValuedMap;
import org.apache.commons.collections4.MapIterator;
import org.apache.commons.collections4.multimap.ArrayListValuedHashMap;
import org.apache.commons.io.FileUtils;
import org.apache.commons.io.FilenameUtils;
import org.apache.commons.lang.StringUtils;
import org.apache.felix.scr.annotations.Activate;
import org.apache.felix.scr.annotations.Component;
import org.apache.felix.scr.annotations.Properties;
import org.apache.felix.scr.annotations.Property;
import org.apache.felix.scr.annotations.Reference;
import org.apache.felix.scr.annotations.Service;
import org.apache.jackrabbit.commons.JcrUtils;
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
import org.w3c.dom.Document;
import org.w3c.dom.Element;
import org.w3c.dom.NodeList;
import org.xml.sax.SAXException;

/**
 * Registered as an immediate OSGi service, so activate runs as soon as its references are bound.
 * The process.label value is the name under which the workflow engine offers this process step.
 * The class inherits the job and serialization helpers it calls (loadSerializable,
 * storeSerializable, getPropListSplit, getFailureParameterInt, logTiming, log) from
 * PublishWorkflowGenerationStepBase.
 */
@Component(metatype = true, immediate = true)
@Service
@Properties({
        @Property(name = "service.description", value = "DXML: Generate AEM Site from DITAMAP - Rendition"),
        @Property(name = "service.vendor", value = "Adobe"),
        @Property(name = "process.label", value = "DXML: Generate AEM Site from DITAMAP - Rendition") })
public class PublishWorkflowGenerationAEMSiteRenditionStep extends PublishWorkflowGenerationStepBase {

    public static final String CQ_LAST_MODIFIED = "cq:lastModified";
    public static final String CQ_LAST_MODIFIED_BY = "cq:lastModifiedBy";
    public static final String HTML_EXTN = ".html";
    // Used in two ways. It is the name of the child node that holds the search component on the
    // search page. It is also the property that is set to "no" on head nodes and TOC entry nodes
    // to keep them out of search.
    public static final String SEARCH = "search";
    // Template given to createPage for TOC entries that have a title but no href. It is also
    // passed to createPath when createPagesFromEntries makes sure the parent path of topic pages
    // exists.
    public static final String PATH_TO_REDIRECT_TEMPLATE = "/path/to/redirect/template";
    // The references below are injected by the OSGi runtime. The bind and unbind methods at the
    // end of the class assign each one and clear it again.
    @Reference
    protected SlingRepository repository;
    @Reference
    protected PublishThreadManager publishThreadManager;
    @Reference
    ConfigManagerUtil cfgMgr;
    @Reference
    JcrTagManagerFactory tmf;
    @Reference
    Schema2JsonUtil schema2Json;
    @Reference
    SiteNodeUtils siteNodeUtils;
    @Reference
    GenerationDataStore generationDataStore;
    @Reference
    BatchProcess batchProcess;
    @Reference
    FlatteningConfiguration flatteningConfiguration;
    @Reference
    InternalServerRequestProvider internalServerRequestProvider;
    @Reference
    SanitizeNodeName sanitizeNodeName;
    @Reference
    AssetMgrFacadeFactory assetManagerFactory;
    @Reference
    private ResourceResolverFactory resolverFactory;
    @Reference
    private OutputJobManager outputJobManager;
    @Reference
    private DitaTopicParser parser;
    @Reference
    private PublishWorkflowConfiguration publishWorkflowConfiguration;
    @Reference
    private PubWfUtils pubWfUtils;

    // Extra element mapping taken from the "output.mapping" setting. In activate it is handed to
    // parser.initialize together with the default elementmapping.xml, and it stays an empty string
    // when the setting is absent.
    private String ovrElemMapping;

    // When true, topic pages get their titles from the topic document in the repository, and
    // createPageName asks SanitizeNodeName to name pages by title. When false, the file name is
    // used. The default is true.
    private boolean useTopicTitles;

    // Holds the offload server URL, the mount location and sling.home. It is created only in
    // activate and only when enableDitaOtOffloading is true; otherwise it stays null.
    private Map<String, String> offloadingContext;
    private boolean enableDitaOtOffloading;
    private String offloadInstanceUrl;
    private String mountFileLocation;

    // Checkpoint interval for publishDITATopicList, read from "aemsite.pagelimit" with a default
    // of 500. Every time the running topic counter is a multiple of it, pending page changes are
    // committed and the processed-topic map is stored for the job. A value of 0 or less turns
    // checkpoints off.
    private int aemSitePageLimit;

    // Passed as the last argument to every pageUtils.createPage call in this class.
    private boolean noVersionOnDeletion;

    // Reads all settings first and then, as the service user, prepares shared state: the pattern
    // resolver, the conversion configs, the topic parser, the folder profile configs and the
    // /var/dxml/basicHtml folder. Any exception is turned into a WorkflowException, so the
    // component does not activate when this setup fails.
    @Activate
    protected void activate(ComponentContext ctx) throws WorkflowException {
        ovrElemMapping = PropertiesUtil.toString(cfgMgr.getConfig("output.mapping"), "");
        aemSitePageLimit = PropertiesUtil.toInteger(cfgMgr.getConfig("aemsite.pagelimit"), 500);
        useTopicTitles = PropertiesUtil.toBoolean(cfgMgr.getConfig("aemsite.pagetitle"), true);
        noVersionOnDeletion = PropertiesUtil.toBoolean(cfgMgr.getConfig("no.version.creation.on.deletion"), false);
        log.debug("AEM Site Page Limit: '{}'", aemSitePageLimit);

        enableDitaOtOffloading = PropertiesUtil.toBoolean(cfgMgr.getConfig("publishing.useditaotoffloading"), false);
        offloadInstanceUrl = PropertiesUtil.toString(cfgMgr.getConfig("publishing.offloaditaotserverurl"), "");
        mountFileLocation = PropertiesUtil.toString(cfgMgr.getConfig("publishing.offloadditaotmntfileloc"), "");
        // sling.home is read every time but is kept only inside offloadingContext, which exists
        // only when offloading is enabled.
        String slingHome = ctx.getBundleContext().getProperty("sling.home");
        if(enableDitaOtOffloading) {
            offloadingContext = new HashMap<>();
            offloadingContext.put("publishing.offloaditaotserverurl", offloadInstanceUrl);
            offloadingContext.put("publishing.offloadditaotmntfileloc", mountFileLocation);
            offloadingContext.put("slinghome", slingHome);
        }

        try {
            // Both resources log in as "fmdita-serviceuser" and are closed when the block ends.
            // The state's session is used for folder profiles and the new folder, and the resolver
            // is used for configs and the parser.
            try (ClosableState loggedInState = new ClosableState("fmdita-serviceuser", repository, null);
                 ClosableResolver loggedInResolver = new ClosableResolver(resolverFactory,
                         "fmdita-serviceuser")) {
                ResourceResolver resolver = loggedInResolver.getResolver();
                pubWfUtils.registerPatternResolver();

                ConversionConfigs.initializeAllConfigs(resolver);
                // The parser is initialized here, once per activation. It has to be ready before
                // publishDITATopic calls moveXMLToComponents for any topic.
                parser.initialize("/libs/fmdita/config/elementmapping.xml", ovrElemMapping,
                        resolver.adaptTo(Session.class));

                Session session = loggedInState.getSession();
                // Folder profiles are read with the service session and resolver, and their
                // configs are updated before any publish runs.
                List<FolderProfile> profiles = FolderProfileService.getFolderProfiles(session, resolver);
                FolderProfileService.updateConfigForFolderProfiles(session, profiles);

                //Create intermediate node where temp files will be stored
                JcrUtils.getOrCreateByPath("/var/dxml/basicHtml", "nt:folder", session);
                // Without this save, the folder created by getOrCreateByPath would stay transient
                // and be discarded when the session is closed at the end of the try block.
                session.save();
            }
        }catch(Exception e) {
            // The message names the folder creation, but the same catch also covers failures of
            // config, parser and folder-profile setup.
            log.error("Failed to create folder hierarchy for storing temp basic html files");
            throw new WorkflowException("AEM Site Publish failed", e);
        }
    }

    // Returns null unless the preset is an AEMSITE preset and the source path ends with
    // ".ditamap". Each input is looked up first in the workflow metadata and then in data stored
    // under the job id, using the same "pwg-..." key in both places. This lets the step continue
    // even when the metadata does not carry the objects.
    @Override
    protected PublishOutput generateContent(ResourceResolver resourceResolver, Session session, String sourcePath,
                                            Preset output, MetaDataMap metaDataMap, PageUtils pageUtils, String jobId, final String initiator) throws WorkflowException {
        // HOSTNAME is read from the environment to record which machine ran the rendition. It logs
        // as null when the variable is not set.
        log.info("Running AEM Site rendition step to publish {} on {}", sourcePath, System.getenv("HOSTNAME"));
        long startTime = System.nanoTime();
        log.debug("Start Generate Content, source path: '{}'", sourcePath);

        PublishOutput answer = null;

        if(output == null) {
            log.info("Preset is null. Will fetch it from context");
            // A null preset argument is replaced by the Preset stored under jobId with the key
            // "pwg-preset". A GuidesException follows if that lookup also gives nothing.
            output = loadSerializable(resourceResolver, jobId, "pwg-preset", Preset.class);
        }

        if(output == null) {
            throw new GuidesException("Failed to obtain preset from memory or stored data");
        }

        if (output.outputType == OutputType.AEMSITE) {
            if (sourcePath.endsWith(".ditamap")) {
                // Lets a cancelled job stop here, before any temp files are restored or pages are
                // touched.
                Job.cancelIfRequired(outputJobManager.getCurrentJob());

                SiteOutputContext siteOutputContext = metaDataMap.get("pwg-siteOutput", SiteOutputContext.class);
                if(siteOutputContext == null) {
                    siteOutputContext = loadSerializable(resourceResolver, jobId, "pwg-siteOutput", SiteOutputContext.class);
                }
                if(siteOutputContext == null) {
                    throw new GuidesException("Failed to obtain Site Output Context");
                }

                // temporaryOutputDirectory is a local disk path. When it does not exist on this
                // machine, the files are unpacked from the repository node
                // /var/dxml/temp/<jobId>.zip. For example, job id "j1" reads /var/dxml/temp/j1.zip
                // and unzips it into that directory.
                Path tempDirPath = Paths.get(siteOutputContext.temporaryOutputDirectory);
                if(!Files.exists(tempDirPath)) {
                    //Restore the local temp files from the zip stored in the repository
                    try {
                        log.info("local files missing. Restoring files from repo");
                        Node zipNode = session.getNode("/var/dxml/temp/" + jobId + ".zip");
                        InputStream is = NodeUtils.getJcrData(zipNode);
                        MiscUtils.unZip(is, tempDirPath.toString());
                    }catch(Exception e) {
                        // Any failure while reading or unzipping the stored archive stops the step
                        // with a WorkflowException, because renderTopics needs the flattened map
                        // and the topics on disk.
                        throw new WorkflowException("Failed to restore local disk temp files");
                    }
                }

                PublishContext publishContext = metaDataMap.get("pwg-publishContext", PublishContext.class);
                if(publishContext == null) {
                    // A context read back from storage gets its GenerationMapper again from
                    // GenerationMapFactory, chosen by the preset's output type and name. A context
                    // taken from the metadata map keeps the mapper it already carries.
                    publishContext = loadSerializable(resourceResolver, jobId, "pwg-publishContext", PublishContext.class);
                    GenerationMapper generationMapper = GenerationMapFactory.getMapper(output.outputType,
                            output.outputName);
                    publishContext.setGenerationMapper(generationMapper);
                }

                PublishOutput publishOutput = metaDataMap.get("pwg-publishOutput", PublishOutput.class);
                if(publishOutput == null) {
                    publishOutput = loadSerializable(resourceResolver, jobId, "pwg-publishOutput", PublishOutput.class);
                }

                // propList holds the map-level metadata that createLandingPage writes onto the
                // landing page. It is reused from siteOutputContext when present and otherwise
                // rebuilt by getPropListSplit.
                Map<String, Object> propList = null;
                if(siteOutputContext.propList != null) {
                    log.info("propList available in siteOutputContext, reusing same");
                    propList = siteOutputContext.propList;
                }else {
                    propList = getPropListSplit(session, output,  metaDataMap, publishContext, outputJobManager);
                    log.info("propList missing in siteOutputContext, regenerated");
                }

                // answer receives the PublishOutput returned by renderTopics. The same object also
                // carries success, logs and the published path.
                answer = renderTopics(resourceResolver, session, output, pageUtils,
                        siteOutputContext, publishContext, publishOutput, propList, jobId);
            }
        }
        long durationInNano = System.nanoTime() - startTime;
        double durationInMillis = durationInNano / 1000000;
        log.debug("-----------------------\nEnded Generate Content, time: {}ms\n-----------------------", durationInMillis);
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

    // Besides naming this generation, the same "aemsite-rendition" string is used in
    // publishDITATopicList as the key for the forced-failure parameter.
    @Override
    protected String getGenerationName() {
        return "aemsite-rendition";
    }

    @Override
    protected PublishWorkflowConfiguration getPublishWorkflowConfiguration() {
        return publishWorkflowConfiguration;
    }

    // Builds the site for one map. It loads the map and the template, uploads per-topic PDFs,
    // fills the site output context and runs partial or full publish. Afterwards it commits,
    // re-enables cancelling and records the published path. Cancellation and WorkflowException
    // propagate and keep the temp files. Other exceptions are recorded in publishOutput with
    // success false, and the method still returns publishOutput.
    private PublishOutput renderTopics(ResourceResolver resourceResolver, Session session, Preset preset,
                                       PageUtils pageUtils, SiteOutputContext siteOutputContext,
                                       PublishContext publishContext, PublishOutput publishOutput, Map<String, Object> propList, String jobId) throws WorkflowException {
        long startTime = System.nanoTime();
        log.debug("Start Render Topics, source path: '{}'", publishContext.sourcePath);
        // Temp files are kept when the job is cancelled or fails with a workflow exception.
        boolean readyForClean = true;
        // readyForClean starts true and is cleared only in the cancel and WorkflowException
        // handlers. Those two cases leave the temp directory on disk so the topics can be
        // processed again.
        try {
            // The flattened map on disk is parsed with the parser of the profile that applies to
            // the source path in the repository.
            MapDocument ditaMapObj = new MapDocument(siteOutputContext.ditaMapAbsPath,
                    ProfileService.getProfileByPath(publishContext.sourcePath, session).schema.getParser());
            Map<String, String> topicRepoPDFMap = new HashMap<>();
            AssetManagerFacade assetMgr = assetManagerFactory.getAssetMgrFacade(resourceResolver);
            // This template copy is used only by handleAssets, which needs the PDF type and
            // source-path property names. The site context loads its own copy a few lines below.
            OutputTemplate template = OutputTemplate.loadFromNode(publishContext.templatePath, session);

            // PDFs are uploaded only when the context has a disk PDF map and an asset manager
            // could be obtained. Otherwise topicRepoPDFMap stays empty.
            if (null != siteOutputContext.topicPDFMap && null != assetMgr) {
                handleAssets(siteOutputContext.topicPDFMap, publishContext, topicRepoPDFMap, template,
                        siteOutputContext.baseRepoPath, session, assetMgr);
            }
            // Saves the uploaded PDF assets and their properties before any page is created.
            session.save();

            // populate site output context
            siteOutputContext.targetRoot = publishContext.targetPath;
            siteOutputContext.overwriteStrategy = publishContext.overwriteStrategy;
            siteOutputContext.topicPageMap = new ArrayListValuedHashMap<String, String>();
            siteOutputContext.template = OutputTemplate.loadFromNode(publishContext.templatePath, session);
            // An empty map title falls back to the site name from the publish context.
            siteOutputContext.siteTitle = ditaMapObj.getTitle().isEmpty() ? publishContext.siteName
                    : ditaMapObj.getTitle();
            // The search and landing paths are blanked when the template has no page template for
            // them. createSearchPage, createLandingPage and setPageProperties then skip those
            // pages and properties.
            siteOutputContext.searchPagePath = siteOutputContext.template.searchPageTemplate.isEmpty() ? ""
                    : publishContext.searchPagePath;
            siteOutputContext.landingPagePath = siteOutputContext.template.landingPageTemplate.isEmpty() ? ""
                    : publishContext.landingPagePath;
            // From here on, topicPDFMap maps each topic to its repository PDF path instead of its
            // disk path. publishDITATopic writes these values into the pdfPathProp of each topic
            // page.
            siteOutputContext.topicPDFMap = topicRepoPDFMap;
            siteOutputContext.defaultContainerIDMap = new HashMap<String, String>();
            siteOutputContext.parentMapPath = publishContext.sourcePath;
            siteOutputContext.setRootMapUUID(UuidUtils.getUUID(publishContext.sourcePath, session));
            siteOutputContext.setPublishReferenceMapper(preset.getPublishReferenceMapper());
            siteOutputContext.setSourcePath(publishContext.sourcePath);
            siteOutputContext.metadataList = publishContext.metadataList;
            siteOutputContext.passDITAMapMetadata = preset.passDITAMapMetadata;
            siteOutputContext.setPreset(preset);

            // With a landing page, both the search page and all topic pages move under the landing
            // page. For example, landing "/content/site/home" and search "/content/x/search" give
            // search "/content/site/home/search" and targetRoot "/content/site/home".
            if (!siteOutputContext.landingPagePath.isEmpty()) {
                String landingPath = siteOutputContext.landingPagePath;
                String searchPage = FilenameUtils.getName(siteOutputContext.searchPagePath);
                siteOutputContext.searchPagePath = FilenameUtils.separatorsToUnix(FilenameUtils.concat(landingPath, searchPage));
                siteOutputContext.targetRoot = landingPath;
            }

            // Every cq:Page under targetRoot before publishing. Page creation removes each page it
            // reuses or creates from this list, so after a full publish the list holds the orphan
            // candidates for deleteOrphanPages. A partial publish scans it to rebuild
            // topicPageMap.
            List<String> existingPages = new ArrayList<String>();
            if (session.nodeExists(siteOutputContext.targetRoot)) {
                Node targetNode = session.getNode(siteOutputContext.targetRoot);
                MiscUtils.getAllNodes(existingPages, targetNode, session, "cq:Page");
            }
            siteOutputContext.existingPages = existingPages;

            // A partial publish regenerates only the listed topics on their existing pages. Any
            // other output type rebuilds the whole site.
            if (publishContext.publishSettings.outputType == PublishOutputType.PARTIAL_PUBLISH) {
                handlePartialPublish(publishOutput, siteOutputContext, siteOutputContext.listTopics,
                        siteOutputContext.ditaMapAbsPath, ditaMapObj, pageUtils, session, jobId);

            } else {
                handleFullPublish(publishOutput, siteOutputContext, publishContext, siteOutputContext.listTopics,
                        ditaMapObj, propList, siteOutputContext.conrefTargets, pageUtils, session, jobId);

            }
            // Pending page changes from the chosen branch are committed through the resolver and
            // the JCR session is saved.
            pageUtils.commit();
            session.save();
            // Both publish branches mark the job as not cancellable while they write pages. This
            // turns cancelling back on once the writes are committed.
            OutputJob currentJob = outputJobManager.getCurrentJob();
            if (currentJob != null) {
                currentJob.setCancellable(true);
            }
            publishOutput.setSuccess(true);
            // Without a landing page template, the published path is the first page in
            // topicPageMap that still resolves to a Page, in the map's iteration order. Otherwise
            // it is the landing page. Both get ".html?wcmmode=disabled" appended.
            if (siteOutputContext.template.landingPageTemplate.isEmpty()) {
                MapIterator<String, String> iter = siteOutputContext.topicPageMap.mapIterator();
                while (iter.hasNext()) {
                    iter.next();
                    String path = iter.getValue();
                    Page page = pageUtils.getResourceResolver().getResource(path).adaptTo(Page.class);
                    if (page != null) {
                        publishOutput.setPublishedPath(page.getPath() + HTML_EXTN + "?wcmmode=disabled");
                        break;
                    }
                }
            } else
                publishOutput.setPublishedPath(publishContext.landingPagePath + HTML_EXTN + "?wcmmode=disabled");
        } catch (JobCancelledException e) {
            //keep temp files in the cancel flow
            readyForClean = false;
            // Rethrown so the workflow sees the cancellation, with the temp files kept.
            throw e;
        } catch (WorkflowException e) {
            readyForClean = false;
            throw e;
        } catch (Exception e) {
            // Any other failure is logged and stored on publishOutput with success false. The
            // method then returns normally, so the caller reads the failure from the output
            // object.
            String logMsg = MessageFormat.format("PublishWorkflowStep.publishDITAMap(): {0}.", e.getMessage());
            log.error(logMsg, e);
            publishOutput.setSuccess(false);
            publishOutput.appendException(e);
        } finally {
            // A forced failure raises a WorkflowException, which keeps the temp files
            // so the topics can be processed again.
            // Only deletion of temp files is allowed from here on.
            if (null != publishContext.retainTempFiles && publishContext.retainTempFiles) {
                // Runs inside finally, so the temp directory is zipped whenever retainTempFiles is
                // set, even after a failure. The null check is needed because the flag is a
                // Boolean object.
                pubWfUtils.zipTemporaryFiles(siteOutputContext.getSourcePath(), preset,
                        siteOutputContext.temporaryOutputDirectory, publishOutput);
            }
            // The temp directory is deleted only when cleaning is requested and the run did not
            // end in cancellation or a WorkflowException. A failed delete is only logged.
            if (publishContext.cleanTempFiles &&  readyForClean) {
                File folder = new File(siteOutputContext.temporaryOutputDirectory);
                if (folder.exists()) {
                    try {
                        FileUtils.deleteDirectory(folder);
                    } catch (IOException e) {
                        log.error("Failed to cleanup in Temporary Output Directory: " + e.getMessage(), e);
                    }
                }
            }
        }
        long durationInNano = System.nanoTime() - startTime;
        double durationInMillis = durationInNano / 1000000;
        perfLogger.debug("-----------------------\nEnded Render Topics, time: {}ms\n-----------------------", durationInMillis);
        return publishOutput;
    }

    // Uploads each topic's PDF from disk as a repository asset and records topic → repository path
    // in topicRepoPDFMap. A missing PDF file raises an IOException that stops the loop and ends up
    // in renderTopics' generic catch. A RepositoryException affects only that one topic.
    private void handleAssets(Map<String, String> topicPDFMap, PublishContext publishContext,
                              Map<String, String> topicRepoPDFMap, OutputTemplate template, String inputDir, Session session,
                              AssetManagerFacade assetManager) throws IOException {
        Set<String> topics = topicPDFMap.keySet();
        for (String topic : topics) {
            String pdf = topicPDFMap.get(topic);
            Job.cancelIfRequired(outputJobManager.getCurrentJob());
            // Entries with an empty topic key or an empty PDF path are skipped.
            if (!topic.isEmpty() && !pdf.isEmpty()) {
                try (InputStream stream = new FileInputStream(pdf);) {
                    // The topic PDF is stored under the topic's relative path with a .pdf extension.
                    String pdfRelativePath = FilenameUtils.removeExtension(topic) + ".pdf";
                    // The PDF keeps the topic's relative folder under splitPDFDirectory. For
                    // example, topic "guide/intro.dita" with directory "/content/dam/pdfs" gives
                    // "/content/dam/pdfs/guide/intro.pdf".
                    String pdfRepoPath = FilenameUtils.concat(publishContext.splitPDFDirectory, pdfRelativePath);
                    pdfRepoPath = FilenameUtils.separatorsToUnix(pdfRepoPath);
                    assetManager.createAsset(pdfRepoPath, stream, "application/pdf", true);
                    // The mapping is recorded right after createAsset, before the property writes,
                    // so a later repository error for this topic still leaves its path in the map.
                    topicRepoPDFMap.put(topic, pdfRepoPath);
                    Node pdfNode = session.getNode(pdfRepoPath + "/" + "jcr:content");
                    if (null != pdfNode) {
                        // Each template property name may be empty, which means the template does
                        // not want that property. The source path written is the disk-relative
                        // topic joined to the repository base path.
                        if (!"".equals(template.pdfTypeProp))
                            pdfNode.setProperty(template.pdfTypeProp, "Topic");
                        if (!"".equals(template.sourcePathProp))
                            pdfNode.setProperty(template.sourcePathProp,
                                    FilenameUtils.concat(inputDir, topic));
                    }
                } catch (RepositoryException e) {

                    log.info("Failed to upload single topic PDF for: {}", topic);
                }
            }
        }
    }

    // Regenerates only the listed topics. It finds their pages by query, patches the matching TOC
    // nodes, adds every existing page that has a source path to topicPageMap, and then republishes
    // content for the listed topics. Every failure is wrapped in an ApplicationException.
    private void handlePartialPublish(PublishOutput publishOutput, SiteOutputContext context,
                                      List<String> listTopics, String flattenedDitaMap, MapDocument ditaMapObj, PageUtils pageUtils,
                                      Session session, String jobId) throws ApplicationException {
        try {
            long startTime = System.nanoTime();
            log.debug("Start Partial Publish, site title: '{}'", context.siteTitle);
            // The count is taken before filterListTopics runs, so the log shows the number of
            // topics requested.
            publishOutput.appendLog(MessageFormat.format("\n\nStarting regeneration for {0} topic(s):\n", listTopics.size()));
            WorkflowUtils.filterListTopics(listTopics, context);
            // Must run before the TOC patch, because patchTOCOnRegenerate decides which TOC nodes
            // to update from the pages this query puts into topicPageMap.
            findPublishedPages(listTopics, context, publishOutput, session);
            OutputJob currentJob = outputJobManager.getCurrentJob();
            if (currentJob != null) {
                currentJob.setCancellable(false);
            }
            // Patching needs a TOC node name in the template and an existing TOC node from an
            // earlier full publish. Without one, only page content is regenerated.
            if (context.template.tocNode.isEmpty() == false
                    && session.nodeExists(context.targetRoot + "/" + context.template.tocNode)) {
                publishOutput.appendLog("\n\nPatching TOC:\n");
                TOCGenerationContext tocContext = new TOCGenerationContext();
                tocContext.rootNode = session.getNode(context.targetRoot + "/" + context.template.tocNode);
                tocContext.ditaMapFile = flattenedDitaMap;
                tocContext.topicPageMap = context.topicPageMap;
                tocContext.ditaTopicsBaseDir = context.baseDiskPath;
                patchTOCOnRegenerate(ditaMapObj.getTOC(), tocContext, publishOutput);
            }
            publishOutput.setSiteGenType(PublishOutputType.PARTIAL_PUBLISH.toString());
            // Adds pages found by source path after the query results. The same page can appear
            // twice in a topic's list, and publishDITATopic skips repeated pages.
            populateTopicPageMapForPartialPublish(context, publishOutput, session);
            publishDITATopicList(session, listTopics, context, pageUtils, jobId);
            pageUtils.commit();
            // refresh(true) keeps this session's pending changes and picks up the changes
            // committed through pageUtils' resolver.
            session.refresh(true);
            publishOutput.setTopicPageMap(context.topicPageMap);
            if (currentJob != null) {
                currentJob.setCancellable(true);
            }
            long durationInNano = System.nanoTime() - startTime;
            double durationInMillis = durationInNano / 1000000;
            perfLogger.debug("-----------------------\nEnded Partial Publish, time: {}ms\n-----------------------", durationInMillis);
        } catch (Exception e) {
            throw new ApplicationException("Failed to handle partial publish", e);
        }
    }

    // Rebuilds the whole site in a fixed order. It creates the landing and search pages, then a
    // page per TOC entry, then a page for each remaining topic. After that it fills content,
    // commits, rebuilds the TOC node and optionally deletes orphans. Each step reads context
    // fields written by the one before, such as newPageMap, topicPageMap and existingPages.
    private void handleFullPublish(PublishOutput publishOutput, SiteOutputContext context,
                                   PublishContext publishContext, List<String> listTopics, MapDocument ditaMapObj,
                                   Map<String, Object> propList, List<String> conrefTargets, PageUtils pageUtils, Session session, String jobId) throws Exception {
        long startTime = System.nanoTime();
        log.debug("Start Full Publish, site title: '{}'", context.siteTitle);
        OutputJob currentJob = outputJobManager.getCurrentJob();
        if (currentJob != null) {
            currentJob.setCancellable(false);
        }
        createLandingPage(context, pageUtils, propList);
        createSearchPage(context, pageUtils);


        // The search page counts as a page of this run, so it is taken off the orphan candidate
        // list.
        WorkflowUtils.removePagefromList(context.existingPages, context.searchPagePath);
        // newPageMap collects every page path created in this run. createPageName and
        // createPagesFromEntries check it to keep page names unique.
        context.newPageMap = new HashMap<String, String>();
        // A null filteredList makes createPagesFromEntries create pages for every matching TOC
        // entry.
        createPagesFromEntries(context.targetRoot, ditaMapObj.getTOC(), null, context, pageUtils,
                context.referrerMap, publishContext);
        // Cleared so the topic pages below do not inherit the original href of the last TOC entry.
        // setPageProperties reads topicOrigRelPath when it sets sourcePath.
        context.topicOrigRelPath = null;
        logTiming(startTime, "Create Pages from Entries");
        for (String topic : listTopics) {
            Job.cancelIfRequired(currentJob);
            // Only topics that no TOC entry mapped get a page here, placed directly under
            // targetRoot. For an unknown key the multimap returns an empty list.
            if (context.topicPageMap.get(FilenameUtils.separatorsToUnix(topic)).isEmpty()) {
                String topicRepoPath = FilenameUtils.concat(context.baseRepoPath, topic);
                topicRepoPath = FilenameUtils.separatorsToUnix(topicRepoPath);
                String fileName = PathUtils.getNodeNameWithoutExtension(topic);
                String fileTitle = fileName;
                // The title is read from the repository copy of the topic.
                if (useTopicTitles) {
                    // The title is read from the repository copy of the topic. Any repository,
                    // parser or IO failure keeps the file name as the title.
                    try {
                        com.adobe.fmdita.uuid.Reference topicRepoPathRef = ReferenceFactory.getInstance()
                                .getReference(null, topicRepoPath);
                        Node topicRepoPathNode = topicRepoPathRef.getNode(session);
                        if (topicRepoPathNode == null) {
                            throw new PathNotFoundException("Unable to find topicRepoPath " + topicRepoPath);
                        }
                        DitaDoc doc = new DitaDoc(topicRepoPathNode);
                        fileTitle = doc.getTitle();
                        fileName = fileTitle;
                    } catch (RepositoryException | ParserConfigurationException | SAXException | IOException e) {
                        log.warn(MessageFormat.format(
                                "PublishWorkflowStep.publishDitamap(): Unable to parse repo path {0} due to {1}. Fallback to using filename as title",
                                topic, e.getMessage()));
                    }
                }
                // The name is made unique against the pages under targetRoot and newPageMap. A
                // title that clashes with a TOC-entry page therefore gets a different node name.
                String uniquePageName = createPageName(fileTitle, topicRepoPath, context.targetRoot, context);
                String pagePath = FilenameUtils
                        .separatorsToUnix(FilenameUtils.concat(context.targetRoot, uniquePageName));
                log.info("Creating '{}' page for '{}' with filename '{}'", uniquePageName, fileTitle, fileName);

                Page createdPage = pageUtils.createPage(context.targetRoot, uniquePageName,
                        context.template.topicPageTemplate, fileTitle, context.overwriteStrategy, false,noVersionOnDeletion);
                if (createdPage != null) {
                    // Order matters here. addPageMap registers the page, then pageIdentifier and
                    // parentMapPath are set on the context, and only then does setPageProperties
                    // read them.
                    context.newPageMap.put(pagePath, pagePath);
                    context.topicRelPath = FilenameUtils.separatorsToUnix(topic);

                    addPageMap(context.topicRelPath, createdPage.getPath(), createdPage.getTitle(), publishContext.getGenerationMapper(), context, session);
                    context.pageIdentifier = getIdentifierForAPage(context.topicRelPath, context.baseRepoPath, session);
                    context.parentMapPath = WorkflowUtils.getParentMaps(context.referrerMap, topicRepoPath);
                    WorkflowUtils.removePagefromList(context.existingPages, createdPage.getPath());
                    setPageProperties(createdPage, context, null);
                } else {
                    log.error("PublishWorkflowStep.publishDITATopicList(): Couldn't create cqPage for {} ", topic);
                }
                logTiming(startTime, "Handling Topic: " + topic);
            }
        }
        logTiming(startTime, "Handling Topics");
        publishOutput.setSiteGenType(PublishOutputType.GENERATEOUTPUT.toString());
        publishOutput.setTopicPageMap(context.topicPageMap);
        // Content is published only after every page exists, so links and shadow pages created
        // above are in topicPageMap.
        publishDITATopicList(session, listTopics, context, pageUtils, jobId);
        logTiming(startTime, "Publish DITA Topic List");
        pageUtils.commit();
        session.refresh(true);
        // The generation data collected in the mapper is committed unless the preset enables the
        // V1 cross-map setting.
        if(!context.getPreset().isV1CrossMapSettingEnabled()) {
            generationDataStore.commitData(publishContext.sourcePath, publishContext.getGenerationMapper());
        }
        logTiming(startTime, "Commit Changes");

        Node targetRootNode = session.getNode(context.targetRoot);

        if(!context.template.tocNode.isEmpty()) {
            TOCGenerationContext tocContext = new TOCGenerationContext();
            // The old TOC node is removed and built again, so entries for topics dropped from the
            // map do not remain.
            if (targetRootNode.hasNode(context.template.tocNode)) {
                session.removeItem(context.targetRoot + "/" + context.template.tocNode);
            }
            // rootNode and subTreeRootNode both start at the new TOC node. publishDITAMapTOC moves
            // subTreeRootNode down to each entry so that child entries nest under their parent.
            tocContext.rootNode = tocContext.subTreeRootNode = JcrUtil.createPath(targetRootNode, context.template.tocNode,
                    false, "nt:unstructured", "nt:unstructured", session, false);
            tocContext.showTOC = publishContext.generateTOC;
            tocContext.ditaMapFile = context.ditaMapAbsPath;
            tocContext.ditaTopicsBaseDir = context.baseDiskPath;
            // basePath on the TOC root gives the site root that the TOC links belong to.
            tocContext.rootNode.setProperty("basePath", context.targetRoot);
            if (context.template.serializedMap) {
                tocContext.rootNode.setProperty("serializedMap", ditaMapObj.getSerialized());
            }
            tocContext.topicPageMap = context.topicPageMap;
            publishDITAMapTOC(ditaMapObj.getTOC(), tocContext);
            // Copies each linked page's ACL onto its TOC node, so TOC entries carry the
            // permissions of the pages they point to.
            setTOCPermissions(tocContext.rootNode, context.targetRoot, session);
            logTiming(startTime, "Handled Dita Map TOC");
        }
        if (publishContext.deleteorphanpages) {
            // Orphan deletion runs on a cloned resolver, so its batch commits are separate from
            // the main resolver. try-with-resources closes the clone afterwards.
            try (ResourceResolver clonedResolver = pageUtils.getResourceResolver().clone(null)) {
                PageUtils pageUtilsClone = new PageUtils(clonedResolver);
                deleteOrphanPages(context, pageUtilsClone, context.referrerMap, publishOutput, conrefTargets);
            }
        }
        logTiming(startTime, "Full Publish");
    }

    // Produces a page name in two steps. SanitizeNodeName first picks a name from the title or the
    // href according to useTopicTitles. It is then made valid and unique under parentPath, with
    // newPageMap counted as taken.
    String createPageName(String title, String href, String parentPath, SiteOutputContext siteContext) {
        String pageName = sanitizeNodeName.getPageNameBySetting(title, href, useTopicTitles);
        return sanitizeNodeName.getUniqueValidNodeName(pageName, parentPath, siteContext.newPageMap);
    }

    // Resolves the relative source path against baseRepoPath and returns that node's UUID through
    // getUUIDWrapper. Separators are made Unix-style first so Windows-style relative paths resolve
    // the same way.
    public String getIdentifierForAPage(String relSourcePath, String baseRepoPath, Session session) {
        String uuid = "";
        relSourcePath = FilenameUtils.separatorsToUnix(relSourcePath);
        String absPath = PathUtils.getAbsolutePath(baseRepoPath, relSourcePath);
        uuid = getUUIDWrapper(absPath, session);
        return uuid;
    }

    public String getUUIDWrapper(String absPath, Session session) {
        return UuidUtils.getUUID(absPath, session);
    }

    // Publishes content for each topic while keeping a per-job record of topics already done. A
    // rerun of the same job skips them, and the counter continues from the stored count. Failed
    // topics still advance the counter but are not recorded, so a later run tries them again.
    private void publishDITATopicList(Session session, List<String> listTopics, SiteOutputContext context,
                                      PageUtils pageUtils, String jobId) throws PersistenceException, WorkflowException {
        long startTime = System.nanoTime();
        // Topics already processed in an earlier run of this job are skipped.
        Map<String, Boolean> processedTopics = loadSerializable(pageUtils.getResourceResolver(), jobId,
                "pwg-processedTopics", Map.class);
        // counter starts at the stored number of topics, so both checkpoints and the forced
        // failure count across runs. For example, 1000 stored topics with a limit of 500 make the
        // next checkpoint fall at the 500th new topic, when counter reaches 1500.
        int counter = 0;
        if(processedTopics == null){
            processedTopics = new HashMap<String, Boolean>();
        }else {
            //if already present, adjust the counter
            log.info("Already processed topics as loaded from repo are {}", processedTopics.size());
            counter = processedTopics.size();
        }
        TagManager tmg = PubWfUtils.getTagManager(pageUtils,tmf);
        // A positive failure parameter is moved forward by the number already processed, so it
        // counts new topics only. For example, stored 1000 and parameter 5 give 1005, which fails
        // on the fifth new topic. Zero or a negative value never matches, because counter is at
        // least 1 when compared.
        int failureOn = getFailureParameterInt(jobId,"aemsite-rendition");
        if(failureOn > 0) {
            failureOn += counter;
        }
        for (String topic : listTopics) {
            // Empty topic entries are skipped and do not advance the counter.
            if (topic.length() > 0) {
                if (!processedTopics.containsKey(topic)) {
                    counter++;
                    context.topicRelPath = topic;
                    try {
                        publishDITATopic(session, context, pageUtils, tmg);
                        processedTopics.put(topic, true);
                    }catch(Exception e) {
                        //The failed topic is not marked as processed; the remaining topics are still published.
                        log.warn("Publish Dita Topic failed", e);
                    }
                    // The check comes after the topic is processed and before the checkpoint, so
                    // topics since the last checkpoint are not stored. The WorkflowException then
                    // keeps the temp files in renderTopics.
                    if(counter == failureOn) {
                        log.debug("DXML Test: Fail the rendition on purpose. counter: '{}'", counter);
                        throw new WorkflowException("Forced failure in publish topics, counter: " + counter);
                    }
                    if (aemSitePageLimit > 0 && (counter%aemSitePageLimit == 0)) {
                        log.info("Savings processed topic details. Process topic count: {}", processedTopics.size());
                        pageUtils.commit();
                        // Progress is stored only at these checkpoints. After an interruption, the
                        // topics processed since the last stored multiple are published again.
                        storeSerializable(pageUtils.getResourceResolver(), jobId, "pwg-processedTopics", processedTopics);
                    }
                    logTiming(startTime, "Published Topic: " + topic);
                } else {
                    log.info("topic {} already published. Skipping...", topic);
                }
            }
        }
    }

    // Fills every page mapped to opContext.topicRelPath with the topic's content. It loads the DOM
    // from disk or from the repository and finds the container id. It then copies tags, metadata
    // and modification stamps to each page, and finally rebuilds the head and content nodes
    // through the parser. All failures become an ApplicationException, which publishDITATopicList
    // logs before moving on.
    private void publishDITATopic(Session session, SiteOutputContext opContext, PageUtils pageUtils, TagManager tmg) throws ApplicationException {
        try {
            Job.cancelIfRequired(outputJobManager.getCurrentJob());
            List<String> targetPages = opContext.topicPageMap
                    .get(FilenameUtils.separatorsToUnix(opContext.topicRelPath));
            // A topic without pages is logged and skipped. This happens, for example, for topics
            // dropped by filtering or not found by the partial-publish query.
            if (targetPages.isEmpty()) {
                log.warn("PublishWorkflowStep.publishDITATopic(): No cqPages to publish for topic {}", opContext.topicRelPath);
                return;
            }
            String repoTopicPath = FilenameUtils.concat(opContext.baseRepoPath, opContext.topicRelPath);
            repoTopicPath = FilenameUtils.separatorsToUnix(repoTopicPath);
            Document doc;
            String repoPath;
            // When generating from disk, repoPath is the repository folder that matches the
            // topic's disk folder. For example, baseDiskPath "/tmp/out" and topic "a/b.dita#s1"
            // read "/tmp/out/a/b.dita", and repoPath becomes baseRepoPath joined with the relative
            // folder "a".
            if (opContext.generatingFromDisk) {
                // the doc is read from disk; repoPath is the matching folder in the repository
                String diskTopicPath = FilenameUtils.concat(opContext.baseDiskPath, opContext.topicRelPath);
                diskTopicPath = PathUtils.getURLWithoutBookmark(diskTopicPath);
                String relDiskPath = PathUtils.getRelativePath(opContext.baseDiskPath, FilenameUtils.getFullPath(diskTopicPath));
                relDiskPath = FilenameUtils.separatorsToUnix(relDiskPath);
                repoPath = FilenameUtils.separatorsToUnix(FilenameUtils.concat(opContext.baseRepoPath, relDiskPath));
                doc = DomUtils.getDocumentFromDiskPath(diskTopicPath, repoPath, session, true);
                if (doc != null) {
                    doc.setDocumentURI(diskTopicPath);
                }
            } else {
                // remove bookmark to build doc from repo
                repoTopicPath = PathUtils.getURLWithoutBookmark(repoTopicPath);
                // When reading from the repository, repoPath is the topic path itself without its
                // bookmark. getDtdInfo uses repoPath as the node for schema lookup.
                repoPath = repoTopicPath;
                doc = DomUtils.getDocumentFromRepoPath(repoTopicPath, session, true);
                if (doc != null) {
                    doc.setDocumentURI(repoTopicPath);
                }
            }

            // A topic whose XML could not be loaded is skipped without an exception.
            if (doc == null) {
                log.warn("Failed to process XML topic in PublishWorkflowStep::publishDITATopic");
                return;
            }
            // Merges adjacent text nodes so the parser sees each text run as a single node.
            doc.getDocumentElement().normalize();
            // Fetch Container ID
            if (!opContext.defaultContainerIDMap.containsKey(doc.getDocumentURI())) {
                // The container id is the root element's id. A "dita" wrapper root has no id of
                // its own, so the id of its first element child is used instead.
                String containerID = null;
                Element root = doc.getDocumentElement();
                if (root.hasAttribute("id")) {
                    containerID = root.getAttribute("id");
                }
                if (containerID == null && root.getNodeName().equals("dita")) {
                    org.w3c.dom.Node child = root.getFirstChild();
                    while (child != null && child.getNodeType() != org.w3c.dom.Node.ELEMENT_NODE) {
                        child = child.getNextSibling();
                    }
                    if (child != null) {
                        if (((Element) child).hasAttribute("id"))
                            containerID = ((Element) child).getAttribute("id");
                    }
                }
                // An empty value is stored instead of null so the lookup is not repeated for this document.
                opContext.defaultContainerIDMap.put(doc.getDocumentURI(), containerID == null ? "" : containerID);
            }

            ResourceResolver resolver = pageUtils.getResourceResolver();
            Resource topicResource = resolver.getResource(repoTopicPath);

            // Tags come from the topic's jcr:content/metadata and are copied to every page of the
            // topic. When the topic resource is not in the repository, tags stay null and nothing
            // is set.
            Tag[] tags = null;

            if(topicResource != null) {
                tags = tmg.getTags(topicResource.getChild("jcr:content").getChild("metadata"));
            }


            HashMap<String, Object> propListTopic = null;
            HashMap<String, Object> propListMap = null;

            // Metadata values are read once per topic, not once per page. With a baseline, the
            // topic and map paths are swapped for their DepMap entries, and a path with no entry
            // is kept unchanged. The semicolons in the source path are removed before the map
            // lookup.
            if (opContext.metadataList != null) {
                String topicPath = repoTopicPath;
                String mapPath = opContext.getSourcePath().replace(";", "");
                if (opContext.getPreset().useBaseline) {
                    topicPath = opContext.DepMap.getOrDefault(topicPath, topicPath);
                    propListMap = WorkflowUtils.getPropList(outputJobManager, log, opContext.DepMap.getOrDefault(mapPath, mapPath), opContext.metadataList, session);
                }
                else propListMap = WorkflowUtils.getPropList(outputJobManager, log, mapPath, opContext.metadataList, session);
                // When the topic path is not a repository node, its path is taken from the parsed
                // document instead.
                if (session.nodeExists(topicPath)) {
                    propListTopic = WorkflowUtils.getPropList(outputJobManager, log, topicPath, opContext.metadataList, session);
                }
                else {
                    // the topic is not in the repo, so its path is taken from the doc
                    String absTopicPath = WorkflowUtils.getTopicPathFromDoc(doc, opContext, log);
                    propListTopic = WorkflowUtils.getPropList(outputJobManager, log, absTopicPath, opContext.metadataList, session);
                }

            }

            // Records the pages already filled for this topic. The same page can occur twice in
            // targetPages after a partial publish adds it from both the query and the
            // existing-page scan.
            Map<String, Boolean> publishedPages = new HashMap<>();

            for (String _targetPage : targetPages) {
                Job.cancelIfRequired(outputJobManager.getCurrentJob());
                Resource targetPageResource = pageUtils.getResourceResolver().getResource(_targetPage);
                Page targetPage = pageUtils.getResourceResolver().getResource(_targetPage).adaptTo(Page.class);
                if(publishedPages.containsKey(_targetPage))
                    continue;
                if (targetPage == null) {
                    log.error("PublishWorkflowStep::publishDITATopic: Could not publish page {}", _targetPage);
                    continue;
                }

                Node jcrContentNode = targetPage.getContentResource().adaptTo(Node.class);
                Node rootNode = jcrContentNode.getParent();

                if(tags != null)
                tmg.setTags(targetPage.getContentResource(), tags, false);

                //adding cq:LastModified and cqLastModifiedBy
                jcrContentNode.setProperty(CQ_LAST_MODIFIED, Calendar.getInstance());
                // The modified-by value is the user of the JCR session passed in, not the user of
                // pageUtils' resolver.
                jcrContentNode.setProperty(CQ_LAST_MODIFIED_BY, session.getUserID());

                //metadata processing
                if(opContext.metadataList != null) {
                    for (String propName : opContext.metadataList) {
                        // For each metadata property the topic's value wins. The map's value is
                        // used only when passDITAMapMetadata is set and the topic has no value for
                        // it.
                        if (opContext.passDITAMapMetadata && propListTopic.get(propName) == null)
                            NodeUtils.setNodeProperty(jcrContentNode, propName, propListMap.get(propName));
                        else
                            NodeUtils.setNodeProperty(jcrContentNode, propName, propListTopic.get(propName));
                    }
                }

                // The page is marked before the shadow check, so a shadow page listed twice is
                // also handled once.
                publishedPages.put(_targetPage, true);
                // Shadow pages get tags, metadata and timestamps but no content, because their
                // shadowRoot property points to the first page of the same topic.
                if (jcrContentNode.hasProperty("shadowRoot")) {
                    continue;
                }
                // The parser reads targetPath to know which page it is filling.
                opContext.targetPath = targetPage.getPath();
                // Set PDF path on cqPage
                if (null != opContext.topicPDFMap && !"".equals(opContext.template.pdfPathProp)) {
                    // The PDF path comes from the repository map built in renderTopics, looked up
                    // by topicRelPath.
                    jcrContentNode.setProperty(opContext.template.pdfPathProp,
                            opContext.topicPDFMap.get(opContext.topicRelPath));
                }
                Session pageSession = pageUtils.getResourceResolver().adaptTo(Session.class);
                // The content node is created if missing and then emptied, so republishing
                // replaces the old components instead of adding to them.
                Node ditaContentNode = JcrUtil.createPath(rootNode, opContext.template.topicContentNode, false,
                        "nt:unstructured", "nt:unstructured", pageSession, false);
                NodeUtils.removeChildren(ditaContentNode);
                opContext.parNode = ditaContentNode;
                // The head node is removed and created again each time, so no properties remain
                // from an earlier publish. It is marked with search "no" when searchAttrbList
                // holds topicRelPath; setPageProperties fills that list from TOC entries excluded
                // from search.
                if (!opContext.template.topicHeadNode.isEmpty()) {
                    String headNodeAbsPath = FilenameUtils.concat(rootNode.getPath(), opContext.template.topicHeadNode);
                    headNodeAbsPath = FilenameUtils.separatorsToUnix(headNodeAbsPath);
                    if (pageSession.itemExists(headNodeAbsPath)) {
                        pageSession.removeItem(headNodeAbsPath);
                    }
                    Node ditaHeadNode = JcrUtil.createPath(rootNode, opContext.template.topicHeadNode, false,
                            "nt:unstructured", "nt:unstructured", pageSession, false);
                    ditaHeadNode.setProperty("sling:resourceType",
                            "fmdita/components/dita/head");
                    if(opContext.getSearchAttrbList().contains(opContext.topicRelPath))
                        ditaHeadNode.setProperty(SEARCH,"no");
                    opContext.headNode = ditaHeadNode;
                }

                // May be null when the schema lookup fails. It is passed to the parser as it is.
                JSONObject xsdJSON = getDtdInfo(doc, repoPath, opContext, session);

                // Parsing content
                CachedXPathAPI xPath = new CachedXPathAPI();
                // A new XPath helper and NodeList cache are made for each page, so cached lookups
                // do not carry over between pages.
                Map<String, NodeList> nodeListCache = new HashMap<String, NodeList>();
                FlatteningContext flatteningContext = FlatteningContext.create(internalServerRequestProvider,
                                                                               flatteningConfiguration.isEnabled());
                parser.moveXMLToComponents(opContext.parNode, doc.getDocumentElement(), opContext,
                        ComponentData.PublishType.Para, xsdJSON, xPath, nodeListCache, pageUtils.getResourceResolver(),
                        flatteningContext);
                // Flattening is rendered against the page resource only after moveXMLToComponents
                // has written the components.
                flatteningContext.doRendering(targetPageResource, log);
            }

        } catch (Exception e) {
            throw new ApplicationException("Failed to publish Dita Topic", e);
        }
    }

    // Finds the topic's public and system ids and returns a JSON object keyed by element "name"
    // from the schema JSON. Results are cached in the context per id pair, so each doctype is
    // converted once per run. Failures are only logged; the result can then be null or partly
    // filled, and that object is not cached.
    private JSONObject getDtdInfo(Document doc, String repoPath, SiteOutputContext opContext, Session session) {
        JSONObject xsdJSON = null;
        String publicID = null, systemID = null;

        // Read the doctype ids of the topic
        try {

            if (doc.getDoctype() != null) {
                publicID = doc.getDoctype().getPublicId();
                systemID = doc.getDoctype().getSystemId();
            } else {
                // Without a DOCTYPE, the ids are looked for among top-level nodes named
                // "doctype-public" and "doctype-system". The scan stops once both are found.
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

            // Look in cache
            String key = publicID + systemID;
            // The key is the plain concatenation of the two ids. For example, "P" and "S" give
            // "PS", and two null ids give "nullnull" by Java string concatenation.
            if (opContext.getXsdJSONCache().containsKey(key)) {
                xsdJSON = (JSONObject) opContext.getXsdJSONCache().get(key);
                return xsdJSON;
            }

            // The schema is resolved with repoPath as the context node, so for disk topics this is
            // the repository folder computed in publishDITATopic.
            String jsonXSDData = schema2Json.getSchemaJSON(publicID, systemID, session.getNode(repoPath));
            JSONArray xsdJSONArray = new JSONArray(jsonXSDData);
            xsdJSON = new JSONObject();
            int len = xsdJSONArray.length();
            for (int i = 0; i < len; i++) {
                JSONObject curObject = xsdJSONArray.getJSONObject(i);
                xsdJSON.put(curObject.getString("name"), curObject);
            }
            // Add curSchema to cache
            opContext.getXsdJSONCache().put(key, xsdJSON);
        } catch (Exception e) {
            log.warn(e.getMessage());
        }
        return xsdJSON;
    }

    // Runs one JCR-SQL2 query per topic. The query finds the pages under targetRoot whose
    // source-path or effective-source-path property equals the topic's repository path, and adds
    // each match to topicPageMap under the Unix-style relative topic path. A failed query is
    // logged and the remaining topics continue.
    private void findPublishedPages(List<String> listTopics, SiteOutputContext context, PublishOutput pubOutput,
                                    Session session) throws RepositoryException {
        ListValuedMap<String, String> topicPageMap = context.topicPageMap;
        QueryManager queryMgr = session.getWorkspace().getQueryManager();
        // In MessageFormat a doubled quote gives one literal quote, so ''{0}'' turns into '...'
        // around the inserted value. {2} is used twice because both properties are compared with
        // the same topic path.
        String statement = "SELECT * FROM [cq:Page] AS p WHERE ISDESCENDANTNODE(p, ''{0}'') AND ([jcr:content/{1}]=''{2}'' OR [jcr:content/{3}]=''{2}'')";
        listTopics.forEach(t -> {
            String repoTopicPath = FilenameUtils.separatorsToUnix(FilenameUtils.concat(context.baseRepoPath, t));
            // quotes in the literal values are doubled to keep them inside the string literals
            String prepared = MessageFormat.format(statement, context.targetRoot.replace("'", "''"),
                    context.template.sourcePathProp, repoTopicPath.replace("'", "''"),
                    context.template.effectiveSourcePathProp);
            // The values were escaped by doubling their quotes, which JCR-SQL2 reads as one quote.
            // For example, "/content/o'neil" is sent as '/content/o''neil'. The two property names
            // are inserted without escaping.
            try {
                Query query = queryMgr.createQuery(prepared, "JCR-SQL2");
                QueryResult result = query.execute();
                NodeIterator iter = result.getNodes();
                pubOutput.appendLog(MessageFormat.format("\nFinding pages for topic {0}\n", repoTopicPath));
                int total = 0;
                while (iter.hasNext()) {
                    String pagePath = iter.nextNode().getPath();
                    topicPageMap.put(FilenameUtils.separatorsToUnix(t), pagePath);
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

    // Walks the whole map TOC. It turns each entry's href into the topic path relative to the
    // topic base directory and patches the TOC nodes that link to pages of that topic.
    private void patchTOCOnRegenerate(List<MapTOCEntry> listEntries, TOCGenerationContext tocContext,
                                      PublishOutput pubOutput) {
        // Go through each MapTOCEntry in the list.
        listEntries.forEach(e -> {
            Job.cancelIfRequired(outputJobManager.getCurrentJob());
            // search for repo path for source path.
            String href = PathUtils.getURLWithoutBookmark(e.getHref());
            // Removing the extension and joining ".." gives the map's own folder. For example,
            // "/tmp/out/maps/guide.ditamap" gives "/tmp/out/maps/", href "t/a.dita" becomes
            // "/tmp/out/maps/t/a.dita", and with base "/tmp/out" the lookup key is
            // "maps/t/a.dita".
            String mapBaseDir = FilenameUtils.concat(FilenameUtils.removeExtension(tocContext.ditaMapFile), "..");
            href = FilenameUtils.concat(mapBaseDir, href);
            href = FilenameUtils.separatorsToUnix(PathUtils.getRelativePath(tocContext.ditaTopicsBaseDir, href));
            List<String> pages = tocContext.topicPageMap.get(href);
            if (pages != null && pages.isEmpty() == false) {
                // if anything found, pass to patchEntries along with pages, and tocContext for
                // patching.
                try {
                    // Each matching entry starts a walk over the whole TOC subtree from the root,
                    // so the work grows with the number of entries times the number of TOC nodes.
                    patchEntries(e, pages, tocContext.rootNode, pubOutput);
                } catch (RepositoryException ex) {
                    log.error("Exception while patching TOC. {}", ex.getMessage());
                    log.debug("Exception while patching TOC.", ex);
                }
            }
            // if entry has entries, recurse.
            if (e.getEntries() != null && e.getEntries().isEmpty() == false) {
                patchTOCOnRegenerate(e.getEntries(), tocContext, pubOutput);
            }
        });
    }

    // Searches the TOC subtree depth-first. A node whose link, without extension and bookmark, is
    // one of the topic's pages, and whose bookmark equals the entry's bookmark, gets the entry's
    // title and TOC meta properties.
    private void patchEntries(MapTOCEntry entry, List<String> pagePaths, Node tocRoot, PublishOutput pubOutput)
            throws RepositoryException {
        if (tocRoot == null) {
            return;
        }

        // if node has property link, need to check if it matches the pages encountered
        // earlier.
        if (tocRoot.hasProperty("link")) {
            String link = tocRoot.getProperty("link").getString();
            String linkBookmark = PathUtils.getBookmark(link, true);
            // For example, link "/content/site/a.html#s1" becomes "/content/site/a" with bookmark
            // "#s1" kept aside. It matches only if the entry's href also ends in the same
            // bookmark, or if neither has one.
            link = PathUtils.getURLWithoutBookmark(FilenameUtils.removeExtension(link));
            if (pagePaths.contains(link)) {
                // if matches, check for bookmark matching.
                // if matches, patch the node.
                if (StringUtils.equals(PathUtils.getBookmark(entry.getHref(), true), linkBookmark)) {
                    pubOutput.appendLog(MessageFormat.format("\nUpdating {0}", tocRoot.getPath()));
                    // An empty entry title falls back to the base name of the link.
                    tocRoot.setProperty("title",
                            entry.getTitle().isEmpty() ? FilenameUtils.getBaseName(link) : entry.getTitle());
                    WorkflowUtils.setTOCMetaProps(tocRoot, entry);
                }
            }
        }

        // recurse into children.
        NodeIterator children = tocRoot.getNodes();
        // Cancellation is checked on each child, so a long TOC walk can stop midway.
        while (children.hasNext()) {
            Job.cancelIfRequired(outputJobManager.getCurrentJob());
            patchEntries(entry, pagePaths, children.nextNode(), pubOutput);
        }
    }

    // Adds to topicPageMap every existing page whose content has the template's source-path
    // property, keyed by that path relative to baseRepoPath. For example, "/content/dita/a/b.dita"
    // with base "/content/dita" maps "a/b.dita" to the page. A repository error stops the scan but
    // keeps the entries added so far.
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
                        String relPath = FilenameUtils.separatorsToUnix(PathUtils.getRelativePath(context.baseRepoPath, sourcePath));
                        context.topicPageMap.put(relPath, pagePath);
                    }
                }
            }
            pubOutput.appendLog(MessageFormat.format("Found {0} existing published pages.\n", total));
        } catch (RepositoryException ex) {
            String message = MessageFormat.format("Failed getting existing published pages for map {0}\n", context.targetRoot);
            log.error(message, ex);
            pubOutput.appendLog(message + "\n");
        }
    }

    // Creates the landing page from the map itself. topicRelPath and parentMapPath point at the
    // map, so setPageProperties writes the map as the source. The method also copies the map's
    // tags and writes the propList metadata. Errors are only logged, and full publish continues
    // without the extra properties.
    private void createLandingPage(SiteOutputContext opContext, PageUtils pageUtils, Map<String, Object> propList ) {
        if (opContext.template.landingPageTemplate.isEmpty() || opContext.landingPagePath.isEmpty())
            return;

        try {
            String parentPath = PathUtils.getNodeParentPath(opContext.landingPagePath);
            String pageName = PathUtils.getNodeName(opContext.landingPagePath);
            log.info("Creating '{}' landing page at '{}'", pageName, parentPath);
            Page page = pageUtils.createPage(parentPath, pageName, opContext.template.landingPageTemplate,
                    opContext.siteTitle, opContext.overwriteStrategy, false, noVersionOnDeletion);
            String ditaMapRelPath = PathUtils.getRelativePath(opContext.baseDiskPath, opContext.ditaMapAbsPath);
            String ditaMapRepoPath = FilenameUtils
                    .separatorsToUnix(FilenameUtils.concat(opContext.baseRepoPath, ditaMapRelPath));
            // These shared context fields now describe the map. The TOC and topic passes that
            // follow overwrite them before each of their own pages.
            opContext.topicRelPath = ditaMapRelPath;
            opContext.parentMapPath = ditaMapRepoPath;


            Node jcrContent = page.getContentResource().adaptTo(Node.class);
            if (null != jcrContent) {
                // A non-blank pageIdentifier is what makes setPageProperties add the UUID and
                // preset properties to the landing page.
                opContext.pageIdentifier = getIdentifierForAPage(ditaMapRelPath, opContext.baseRepoPath,
                        jcrContent.getSession());
            }
            setPageProperties(page, opContext, null);
            ResourceResolver resolver = pageUtils.getResourceResolver();
            TagManager tmg = PubWfUtils.getTagManager(pageUtils,tmf);

            // Tags are copied only when the map node resolves through the resolver. The map's
            // metadata child is expected to exist in that case.
            Resource mapResource = resolver.getResource(opContext.parentMapPath);
            if(mapResource != null) {
                Tag[] tags = tmg.getTags(mapResource.getChild("jcr:content").getChild("metadata"));
                if(tags != null)
                tmg.setTags(page.getContentResource(), tags, false);
            }

            if(jcrContent != null){
                jcrContent.setProperty(CQ_LAST_MODIFIED, Calendar.getInstance());
                jcrContent.setProperty(CQ_LAST_MODIFIED_BY, resolver.getUserID());
                // Each map-level metadata entry from generateContent becomes a property on the
                // landing page content.
                if(propList != null) {
                    for (String propName : propList.keySet()) {
                        NodeUtils.setNodeProperty(jcrContent, propName, propList.get(propName));
                    }
                }
            }
        } catch (Exception e) {
            log.error("PublishWorkflowStep.createLandingPage() failed with error: {}", e.getMessage());
            log.error("PublishWorkflowStep.createLandingPage() failed with error", e);
        }
    }

    void setRootMapUUIDProp(Page page, String rootMapUUID) {
        Node jcrContentNode = page.getContentResource().adaptTo(Node.class);
        setPropIfNotEmpty(jcrContentNode, "rootMapUUID", rootMapUUID);
    }

    // Writes the site properties onto a page's jcr:content. These are the search, index and base
    // paths, the site title, the source paths, the TOC path, the mapParent and the UUID and preset
    // ids. Each template property with an empty name is skipped. When entry is not null, its
    // attributes, audience, product and platform values and its exclude-from-search flag are
    // applied too.
    private void setPageProperties(Page page, SiteOutputContext opContext, MapTOCEntry entry)
            throws RepositoryException {
        Node jcrContentNode = page.getContentResource().adaptTo(Node.class);
        if (jcrContentNode == null) {
            log.error("PublishWorkflowStep.setPageProperties: Failed to get content node for page {}", page.getPath());
            return;
        }
        // The effective source path always follows topicRelPath. sourcePath follows
        // topicOrigRelPath when that is set. For example, base "/content/dita", rel "a/b.dita" and
        // orig "a/o.dita" give sourcePath "/content/dita/a/o.dita" and effective
        // "/content/dita/a/b.dita".
        String topicSourcePath = FilenameUtils.concat(opContext.baseRepoPath, opContext.topicRelPath);
        String topicEffectiveSourcePath = FilenameUtils.separatorsToUnix(topicSourcePath);
        if (StringUtils.isNotBlank(opContext.topicOrigRelPath)) {
            topicSourcePath = FilenameUtils.concat(opContext.baseRepoPath, opContext.topicOrigRelPath);
        }
        topicSourcePath = FilenameUtils.separatorsToUnix(topicSourcePath);

        // The root map UUID and the topic UUID properties are written only when a search page
        // exists and the template names a search path property.
        if (!"".equals(opContext.searchPagePath) && !"".equals(opContext.template.searchPathProp)) {
            jcrContentNode.setProperty(opContext.template.searchPathProp, opContext.searchPagePath + HTML_EXTN);
            setRootMapUUIDProp(page, opContext.getRootMapUUID());

            if (!StringUtils.isBlank(opContext.pageIdentifier)) {
                String topicUUID = UuidUtils.getUUID(topicSourcePath, jcrContentNode.getSession());
                jcrContentNode.setProperty("fmUuidOfSource", topicUUID);
                jcrContentNode.setProperty("topicUUID", topicUUID);
                jcrContentNode.setProperty("preset", opContext.getContextID());
                jcrContentNode.setProperty("presetid", opContext.getPreset().getOutputName());
            }
        }

        // mapParent holds the parent maps found for this topic and falls back to the source map
        // path when none were found.
        setPropIfNotEmpty(jcrContentNode, "mapParent",
                !opContext.parentMapPath.isEmpty() ? opContext.parentMapPath : opContext.getSourcePath());
        NodeUtils.setNodePropertiesUsingNamedNodeMap(jcrContentNode, entry);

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

        if (null != entry && StringUtils.isNotBlank(entry.getAudience()))
            jcrContentNode.setProperty("audience", entry.getAudience());

        if (null != entry && StringUtils.isNotBlank(entry.getProduct()))
            jcrContentNode.setProperty("product", entry.getProduct());

        if (null != entry && StringUtils.isNotBlank(entry.getPlatform()))
            jcrContentNode.setProperty("platform", entry.getPlatform());

        // The href is collected so that publishDITATopic can mark the head node of the matching
        // topic with search "no".
        if (null != entry && entry.getExcludeFromSearch()) {
            opContext.searchAttrbList.add(entry.getHref());
        }
    }

    // Only the empty string is skipped; a null value is passed on to NodeUtils.setNodeProperty.
    public void setPropIfNotEmpty(Node jcrContentNode, String prop, String propVal) {
        if (!"".equals(propVal)) {
            NodeUtils.setNodeProperty(jcrContentNode, prop, propVal);
        }
    }

    // Creates or overwrites the search page with the title "Search" and the site's paths. It adds
    // or reuses a "search" child that uses the search component, limited to the folder that holds
    // the search page. Any failure is only logged as a warning.
    private void createSearchPage(SiteOutputContext opContext, PageUtils pageUtils) {
        if (opContext.template.searchPageTemplate.isEmpty() || opContext.searchPagePath.isEmpty())
            return;
        String target = PathUtils.getNodeParentPath(opContext.searchPagePath);
        String pageName = PathUtils.getNodeName(opContext.searchPagePath);
        // Only the last segment is sanitized; the parent path is used as computed in renderTopics.
        pageName = sanitizeNodeName.getValidNodeName(pageName);
        try {
            log.info("Creating search page '{}' for {} with '{}' source", pageName, opContext.siteTitle,
                    opContext.getSourcePath());
            Page page = pageUtils.createPage(target, pageName, opContext.template.searchPageTemplate, "Search",
                    opContext.overwriteStrategy, false, noVersionOnDeletion);
            Node jcrContent = page.getContentResource().adaptTo(Node.class);
            if (!opContext.landingPagePath.isEmpty())
                jcrContent.setProperty("indexPath", opContext.landingPagePath + HTML_EXTN);
            jcrContent.setProperty("searchPath", opContext.searchPagePath + HTML_EXTN);
            jcrContent.setProperty("basePath", opContext.targetRoot);
            jcrContent.setProperty("siteTitle", opContext.siteTitle);
            jcrContent.setProperty("tocPath", opContext.template.tocNode);
            jcrContent.setProperty(CQ_LAST_MODIFIED, Calendar.getInstance());
            jcrContent.setProperty(CQ_LAST_MODIFIED_BY, jcrContent.getSession().getUserID());
            Node search;
            if (jcrContent.hasNode(SEARCH))
                search = jcrContent.getNode(SEARCH);
            else
                search = jcrContent.addNode(SEARCH, "nt:unstructured");

            search.setProperty("sling:resourceType", "foundation/components/search");
            search.setProperty("searchIn", target);
        } catch (Exception e) {
            String logMsg = MessageFormat.format("PublishWorkflowStep.createSearchPage(): {0}", e.getMessage());
            log.warn(logMsg);
        }
    }

    // Walks the TOC depth-first and mirrors it as a page tree. Local DITA entries with no href
    // become title pages, and relative hrefs become topic pages or shadow pages. Entries with any
    // other format, scope or an absolute href create no page, but their children are still placed
    // under a path built from the entry.
    private void createPagesFromEntries(String rootPath, List<MapTOCEntry> entries, List<String> filteredList,
                                        SiteOutputContext siteContext, PageUtils pageUtils, Map<String, String> referrerMap,
                                        PublishContext context)
            throws RepositoryException, WCMException {
        if (rootPath == null || entries == null || siteContext == null) {
            return;
        }
        for (MapTOCEntry entry : entries) {
            int indexOfEntry = entries.indexOf(entry);
            Page createdPage = null;
            String pageName = "";
            Job.cancelIfRequired(outputJobManager.getCurrentJob());

            if (entry.getFormat().equals("dita") && (entry.getScope().equals("local") || entry.getScope().equals(""))) {
                String href = PathUtils.getURLWithoutBookmark(entry.getHref());
                String origHref = PathUtils.getURLWithoutBookmark(entry.getOriginalHref());
                if (href == null || href.isEmpty()) {
                    if (entry.getTitle() != null && !entry.getTitle().isEmpty()) {
                        pageName = sanitizeNodeName.getValidNodeName(entry.getTitle()) + "_" + indexOfEntry;
                    }
                    if (pageName.isEmpty()) {
                        pageName = "page_" + indexOfEntry;
                    }
                    pageName = createPageName(entry.getTitle(), entry.getHref(), rootPath, siteContext);
                    // Under the system-defined naming setting, a name that came out as just the
                    // separator is rebuilt from the entry's child entries.
                    if ( sanitizeNodeName.getUseSystemDefinedPageNameConfig()
                            && pageName.equals(sanitizeNodeName.getSeparator())) {
                         pageName = sanitizeNodeName.getValidNodeNameBasedOnChildEntries(pageName, entry, useTopicTitles);
                    }

                    String pagePath = FilenameUtils.separatorsToUnix(FilenameUtils.concat(rootPath, pageName));
                    log.info("Creating '{}'page for '{}' TOC item", pageName, entry.getTitle());
                    // A title page already created in this run at the same path is reused rather
                    // than created again.
                    if (siteContext.newPageMap.get(pagePath) == null) {
                        createdPage = pageUtils.createPage(rootPath, pageName, PATH_TO_REDIRECT_TEMPLATE,
                                entry.getTitle(), siteContext.overwriteStrategy, false, noVersionOnDeletion);
                        // Title pages get the source map as mapParent, which the orphan checks
                        // read later.
                        setParentMapProp(createdPage,context.sourcePath);
                        siteContext.newPageMap.put(createdPage.getPath(), createdPage.getPath());
                    } else {
                        createdPage = pageUtils.getResourceResolver().getResource(siteContext.newPageMap.get(pagePath))
                                .adaptTo(Page.class);
                    }
                    WorkflowUtils.removePagefromList(siteContext.existingPages, createdPage.getPath());
                } else if (!PathUtils.isAbsolutePath(href) && !PathUtils.isAbsoluteURL(href)) {
                    href = FilenameUtils.separatorsToUnix(href);
                    // A null filteredList accepts every href. Otherwise only listed hrefs get
                    // pages.
                    if (filteredList == null || filteredList.contains(href)) {
                        // Makes sure rootPath exists. For children of an entry that created no
                        // page, rootPath is a path that no page was made for.
                        pageUtils.createPath(rootPath, PATH_TO_REDIRECT_TEMPLATE,
                                PATH_TO_REDIRECT_TEMPLATE, false);
                        pageName = createPageName(entry.getTitle(), href, rootPath, siteContext);
                        int salt = 0;
                        String uniquePageName = pageName;
                        String pagePath = FilenameUtils
                                .separatorsToUnix(FilenameUtils.concat(rootPath, uniquePageName));
                        // If the name is taken in this run, numbers are appended to the base name
                        // until it is free. For example, "intro" is tried, then "intro0", then
                        // "intro1".
                        while (siteContext.newPageMap.get(pagePath) != null) {
                            Job.cancelIfRequired(outputJobManager.getCurrentJob());
                            uniquePageName = pageName + salt;
                            pagePath = FilenameUtils.separatorsToUnix(FilenameUtils.concat(rootPath, uniquePageName));
                            salt++;
                        }
                        String absTopicPath = FilenameUtils
                                .concat(FilenameUtils.getFullPath(siteContext.ditaMapAbsPath), href);
                        String relTopicPath = PathUtils.getRelativePath(siteContext.baseDiskPath, absTopicPath);
                        // topicOrigRelPath is left on the shared context for setPageProperties,
                        // which uses it as the page's sourcePath.
                        if (StringUtils.isNotBlank(origHref)) {
                            String absOrigTopicPath = FilenameUtils
                                    .concat(FilenameUtils.getFullPath(siteContext.ditaMapAbsPath), origHref);
                            String relOrigTopicPath = PathUtils.getRelativePath(siteContext.baseDiskPath,
                                    absOrigTopicPath);
                            // topicOrigRelPath is kept on the shared context and read by
                            // setPageProperties for this page.
                            siteContext.topicOrigRelPath = relOrigTopicPath;
                        } else {
                            siteContext.topicOrigRelPath = null;
                        }
                        log.info("Creating '{}' page with title '{}'.", uniquePageName, entry.getTitle());
                        // A topic that already has a page from an earlier entry gets a shadow page
                        // pointing to its first page, provided the template has a shadow template.
                        // publishDITATopic leaves shadow pages without content.
                        if (!siteContext.topicPageMap.get(FilenameUtils.separatorsToUnix(relTopicPath)).isEmpty()
                                && !siteContext.template.shadowPageTemplate.isEmpty()) {
                            String shadowRoot = siteContext.topicPageMap.get(FilenameUtils.separatorsToUnix(relTopicPath)).get(0);
                            createdPage = pageUtils.createPage(rootPath, uniquePageName,
                                    siteContext.template.shadowPageTemplate, entry.getTitle(),
                                    siteContext.overwriteStrategy, false, noVersionOnDeletion);
                            createdPage.getContentResource().adaptTo(Node.class)
                                    .setProperty("shadowRoot", shadowRoot);
                        } else {
                            createdPage = pageUtils.createPage(rootPath, uniquePageName,
                                    siteContext.template.topicPageTemplate, entry.getTitle(),
                                    siteContext.overwriteStrategy, false, noVersionOnDeletion);
                        }
                        Node jcrPageNode = createdPage.getContentResource().adaptTo(Node.class);
                        // Stores path data for the page from rootPath and the href, with the
                        // generation context id and the preset's output name.
                        siteNodeUtils.setPathDataInPage(jcrPageNode, rootPath, href,
                                context.getGenerationMapper().getContextID(), siteContext.getPreset().getOutputName());
                        siteContext.newPageMap.put(createdPage.getPath(), createdPage.getPath());
                        WorkflowUtils.removePagefromList(siteContext.existingPages, createdPage.getPath());
                        // Registers the page in the generation mapper and topicPageMap before
                        // setPageProperties. A topic referenced by several entries thus builds up
                        // a list whose first page acts as its shadow root and TOC target.
                        addPageMap(relTopicPath, createdPage.getPath(), createdPage.getTitle(), context.getGenerationMapper(), siteContext, jcrPageNode.getSession());
                        siteContext.topicRelPath = relTopicPath;
                        String topicRepoPath = FilenameUtils
                                .separatorsToUnix(FilenameUtils.concat(siteContext.baseRepoPath, siteContext.topicRelPath));
                        siteContext.parentMapPath = WorkflowUtils.getParentMaps(referrerMap, topicRepoPath);
                        setPageProperties(createdPage, siteContext, entry);
                    }
                }
            }
            // Children nest under the page just created. Without a page, they go under rootPath
            // joined with the node name of the href without its extension, or with "page_<index>"
            // when there is no href.
            String newRoot = createdPage == null ? "" : createdPage.getPath();
            if (newRoot.isEmpty()) {
                newRoot = entry.getHref() != null ? PathUtils.getNodeNameWithoutExtension(entry.getHref())
                        : "page_" + indexOfEntry;
                newRoot = FilenameUtils.separatorsToUnix(FilenameUtils.concat(rootPath, newRoot));
            }
            createPagesFromEntries(newRoot, entry.getEntries(), filteredList, siteContext, pageUtils, referrerMap, context);
        }
        return;
    }

    void setParentMapProp(Page page, String parentMap) {
        Node jcrContentNode = page.getContentResource().adaptTo(Node.class);
        setPropIfNotEmpty(jcrContentNode, "mapParent", parentMap);
    }

    // Records one page for a topic in two places. The generation mapper is keyed by the topic's
    // repository UUID, and topicPageMap is keyed by the Unix-style relative path. topicPageMap
    // keeps every page added, in order.
    private void addPageMap(String relSourcePath, String sitePath, String siteTitle, GenerationMapper genMapper, SiteOutputContext siteContext, Session session) {
        relSourcePath = FilenameUtils.separatorsToUnix(relSourcePath);
        String absPath = PathUtils.getAbsolutePath(siteContext.baseRepoPath, relSourcePath);
        String uuid = UuidUtils.getUUID(absPath, session);
        genMapper.add(uuid, new GenerationData(uuid, sitePath, siteTitle));
        siteContext.topicPageMap.put(relSourcePath, sitePath);
    }


    // Writes one "entry" node per TOC entry under the current subtree root and recurses into
    // children. Each entry gets a fresh context copy, so moving subTreeRootNode down to an entry
    // does not affect its siblings.
    private void publishDITAMapTOC(List<MapTOCEntry> listEntries, TOCGenerationContext _tocContext) throws Exception {
        if (_tocContext == null)
            return;

        for (MapTOCEntry entry : listEntries) {
            TOCGenerationContext tocContext = new TOCGenerationContext();
            tocContext.showTOC = _tocContext.showTOC;
            tocContext.rootNode = _tocContext.rootNode;
            tocContext.subTreeRootNode = _tocContext.subTreeRootNode;
            tocContext.ditaMapFile = _tocContext.ditaMapFile;
            tocContext.ditaTopicsBaseDir = _tocContext.ditaTopicsBaseDir;
            tocContext.topicPageMap = _tocContext.topicPageMap;

            String entryName = "entry";

            // The node is created with the session of the TOC subtree root.
            Node entryNode = JcrUtil.createUniqueNode(tocContext.subTreeRootNode, entryName, "nt:unstructured",
                    tocContext.subTreeRootNode.getSession());

            // Entry attributes are copied first, and the named values below are set only when not
            // blank.
            NodeUtils.setNodePropertiesUsingNamedNodeMap(entryNode, entry);
            if (entry.getScope().isEmpty() == false)
                entryNode.setProperty("scope", entry.getScope());
            if (StringUtils.isNotBlank(entry.getLocalName()))
                entryNode.setProperty("localName", entry.getLocalName());
            if (StringUtils.isNotBlank(entry.getAudience()))
                entryNode.setProperty("audience", entry.getAudience());
            if (StringUtils.isNotBlank(entry.getProduct()))
                entryNode.setProperty("product", entry.getProduct());
            if (StringUtils.isNotBlank(entry.getPlatform()))
                entryNode.setProperty("platform", entry.getPlatform());
            if (StringUtils.isNotBlank(entry.getDeliveryTarget()))
                entryNode.setProperty("deliveryTarget", entry.getDeliveryTarget());

            // If href is missing, use the href of the first descendent with a link.
            if (entry.getHref() == null || entry.getHref().trim().isEmpty()) {
                // An entry without an href borrows the href of the first descendant with a link,
                // found depth-first. The entry object itself is changed, and an empty string is
                // used when none is found.
                MapTOCEntry descendent = WorkflowUtils.getDescendentWithLinkDFS(entry);
                entry.setHref(descendent != null ? descendent.getHref().trim() : "");
            }

            String link = PathUtils.getURLWithoutBookmark(entry.getHref().trim());
            String bookmark = PathUtils.getBookmark(entry.getHref(), true);
            // External entries and absolute paths or URLs keep their link as written. Relative
            // hrefs are resolved to the topic path relative to the base directory, the same way as
            // in patchTOCOnRegenerate.
            if (!"".equals(link) && !entry.getScope().equals("external")) {
                if (!(PathUtils.isAbsoluteURL(link) || PathUtils.isAbsolutePath(link))) {
                    String mapBaseDir = FilenameUtils.concat(FilenameUtils.removeExtension(tocContext.ditaMapFile),
                            "..");
                    link = FilenameUtils.concat(mapBaseDir, link);
                    link = FilenameUtils.separatorsToUnix(PathUtils.getRelativePath(tocContext.ditaTopicsBaseDir, link));
                    if (entry.getFormat().equals("dita") || entry.getFormat().equals("ditamap")) {
                        // For DITA and map entries, the link becomes the topic's first page. The
                        // extension is then changed to .html, giving for example
                        // "/content/site/intro.html". With no page, the relative topic path gets
                        // .html instead.
                        List<String> pages = _tocContext.topicPageMap.get(link);
                        if (pages.size() > 0) {
                            link = pages.get(0);
                        }
                        link = PathUtils.changeExtension(link, HTML_EXTN);
                    }
                }
            }
            // The bookmark removed earlier is added back after the page link.
            if (bookmark != null) {
                link += bookmark;
            }
            entryNode.setProperty("link", link);
            entryNode.setProperty("title",
                    entry.getTitle().isEmpty() ? FilenameUtils.getBaseName(link) : entry.getTitle());
            // Children of this entry are created under its own node, which gives the nesting of
            // the TOC.
            tocContext.subTreeRootNode = entryNode;
            WorkflowUtils.setTOCMetaProps(entryNode, entry);
            if (entry.getExcludeFromTOC())
                entryNode.setProperty("toc", "no");
            if (entry.getExcludeFromSearch())
                entryNode.setProperty(SEARCH, "no");

            // Elements the map parser did not interpret are copied below the entry node so they
            // are not lost.
            dumpRawElementsInToc(entryNode, entry.getUnparsedElements());
            if (entry.getEntries() != null && entry.getEntries().size() > 0) {
                publishDITAMapTOC(entry.getEntries(), tocContext);
            }
        }
    }

    // Copies unparsed elements as nodes, recursively. Each node's name is made unique among its
    // siblings, attributes become properties and the text goes into "#text". A repository error on
    // one element is logged and the other elements are still written.
    private void dumpRawElementsInToc(Node tocEntryNode, List<DitaElement> elements) {
        elements.forEach(element -> {
            try {
                Node node1;
                String nodeName = NodeUtils.getUniqueNodeName(tocEntryNode, element.name);
                node1 = tocEntryNode.addNode(nodeName, "nt:unstructured");
                Set<Map.Entry<String, String>> entries = element.attrs.entrySet();
                for (Map.Entry<String, String> entry : entries) {
                    node1.setProperty(entry.getKey(), entry.getValue());

                }
                node1.setProperty("#text", element.text);
                dumpRawElementsInToc(node1, element.children);
            } catch (RepositoryException e) {
                try {
                    String logMsg = MessageFormat.format("PublishWorkflowStep.dumpRawElementsInToc(): {0}. Args: {1}",
                            e.getMessage(), tocEntryNode.getPath());
                    log.warn(logMsg);
                } catch (RepositoryException ex) {
                    log.warn("PublishWorkflowStep.dumpRawElementsInToc() failed: {}", ex.getMessage());
                }
            }
        });
    }

    // Walks the TOC tree and copies each linked page's ACL onto its TOC node. It returns true only
    // when every copy and every child walk succeeded, combining results with &=. A repository
    // error on a node is logged and returns false for that branch.
    private boolean setTOCPermissions(Node tocRootNode, String targetRoot, Session session) {
        if (tocRootNode == null) {
            return false;
        }

        boolean bRetVal = true;
        String tocNodePath = "TOC node";
        try {
            tocNodePath = tocRootNode.getPath();
            if (tocRootNode.hasProperty("link")) {
                String link = tocRootNode.getProperty("link").getString();
                String baseLink = PathUtils.getURLWithoutBookmark(link);
                // Removing the extension and bookmark gives the page path. For example,
                // "/content/site/a.html#s" becomes "/content/site/a". FilenameUtils.concat returns
                // an absolute second argument as it is, while a relative link is resolved under
                // targetRoot.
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
                    bRetVal &= setTOCPermissions(child, targetRoot, session);
                }
            }
        } catch (RepositoryException e) {
            String logMsg = MessageFormat.format("PublishWorkflowStep.setTOCPermissions(): {0}. Args: {1}",
                    e.getMessage(), tocNodePath);
            log.warn(logMsg);
            return false;
        }
        return bRetVal;
    }

    // Runs only with the ReuseExisting overwrite strategy. Pages left in existingPages are the
    // ones this run neither created nor reused. Those that match any of the three checks are
    // deleted in batches of 500.
    private void deleteOrphanPages(SiteOutputContext context, PageUtils pageUtils,
                                   Map<String, String> referrerMap, PublishOutput pubOutput,
                                   List<String> conrefTargets) {
        if (!PageOverwriteStrategy.ReuseExisting.equals(context.getPreset().overwriteStrategy)) return;

        List<String> orphanPages = context.existingPages.stream()
                .filter(pagePath -> isOrphanPageWithMergedOption(pagePath, pageUtils, context.getPreset().isOrphanWithMergedOutput())
                        || isOrphanPage(pagePath, pageUtils, referrerMap)
                        || isOrphanConrefPage(pagePath, pageUtils, conrefTargets))
                .collect(Collectors.toList());

        this.batchProcess.runBatchJob(WorkflowUtils.getDeleteCandidates(orphanPages),
                getBatchDelete(pageUtils, pubOutput), 500L);
    }

    // True for any page that has mapParent or sourcePath on its content, but only when the
    // preset's merged-output orphan option is on.
    @Deprecated
    boolean isOrphanPageWithMergedOption(final String pagePath, final PageUtils pageUtils,
                                         final boolean isOrphanPageWithMergedOption) {
        try {
            if (!isOrphanPageWithMergedOption) return false;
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
            if (jcrContentNode == null) return false;
            if (!jcrContentNode.hasProperty("mapParent") && !jcrContentNode.hasProperty("sourcePath")) {
                return false;
            }
            return true;
        } catch (RepositoryException e) {
            log.error("Error fetching `{}` - page properties to check orphan status with {}, ", pagePath,
                    e.getMessage());
            log.debug("Error fetching - page properties to check orphan status ", e);
            return false;
        }
    }

    // True when any of the ';'-separated mapParent paths is a key or a value of referrerMap. Pages
    // without mapParent, and any exception, give false.
    @Deprecated
    private boolean isOrphanPage(final String pagePath, final PageUtils pageUtils,
                                 final Map<String, String> referrerMap) {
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
            if (jcrContentNode != null && jcrContentNode.hasProperty("mapParent")) {
                String parentRepoPath = jcrContentNode.getProperty("mapParent").getString();
                String[] refs = parentRepoPath.split(";");
                for (int i = 0; i < refs.length; i++) {
                    if (referrerMap.containsKey(refs[i])
                            || referrerMap.containsValue(refs[i])) {
                        return true;
                    }
                }
                return false;
            }
            return false;
        } catch (Exception e) {
            log.debug("exception occurred while checking is orphan page ", e);
            return false;
        }
    }

    // True when the page's sourcePath is one of the conref targets. Pages without sourcePath, and
    // any exception, give false.
    @Deprecated
    private boolean isOrphanConrefPage(final String pagePath, final PageUtils pageUtils, final List<String> conrefTargetPages) {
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
            if (jcrContentNode == null) return false;
            if (!jcrContentNode.hasProperty("sourcePath")) return false;
            String pageSourcePath = jcrContentNode.getProperty("sourcePath").getString();
            if (!conrefTargetPages.contains(pageSourcePath)) return false;
            return true;
        } catch (Exception e) {
            log.debug("Could not delete orphan pages", e);
            return false;
        }
    }

    // Each item pairs a page path with a flag. Only pairs whose flag is Boolean.FALSE are deleted,
    // but every pair is logged as deleted. afterBatch commits the pending deletions, and a false
    // return from either method reports that step's failure to the batch runner.
    BatchOperation<Pair<String, Boolean>> getBatchDelete(PageUtils pageUtils, PublishOutput pubOutput) {
        // An AtomicLong is used because the anonymous class cannot change a local variable; it
        // counts how many batch commits have run.
        AtomicLong numCommits = new AtomicLong(0);
        return new BatchOperation<Pair<String, Boolean>>() {
            @Override
            public boolean processItem(Pair<String, Boolean> pageData) {
                try {
                    if (Boolean.FALSE.equals(pageData.getValue())) {
                        pageUtils.deletePage(pageData.getKey(), false);
                    }
                    pubOutput.appendLog(String.format("Deleting Orphan Page %s.", pageData.getKey()));
                    return true;
                } catch (WCMException e) {
                    log.error("Could not delete orphan pages {}", e.getMessage());
                    log.error("Could not delete orphan pages", e);
                    return false;
                }
            }

            public boolean afterBatch(int done) {
                try {
                    pageUtils.commit();
                    log.debug("Commited {} times orphan page deletion changes till now.", numCommits.incrementAndGet());
                    return true;
                } catch (PersistenceException e) {
                    log.error("Failed commit page changes during orphan page {}", e.getMessage());
                    log.error("Failed commit page changes during orphan page", e);
                    return false;
                }
            }
        };
    }

    // Reports success without doing anything; temp file handling for this step takes place in
    // renderTopics.
    @Override
    public boolean cleanUp(Session session, String jobIdString) {
        return true;
    }

    protected void bindRepository(SlingRepository repository) {
        this.repository = repository;
    }

    // The field is cleared only when the service being unbound is the one currently held, so a
    // late unbind of a replaced service does not null out its successor. The other unbind methods
    // below follow the same rule.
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

    protected void bindCfgMgr(ConfigManagerUtil cfgMgr) {
        this.cfgMgr = cfgMgr;
    }

    protected void unbindCfgMgr(ConfigManagerUtil util) {
        if (this.cfgMgr == util) {
            this.cfgMgr = null;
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

    protected void bindSchema2Json(Schema2JsonUtil schema2Json) {
        this.schema2Json = schema2Json;
    }

    protected void unbindSchema2Json(Schema2JsonUtil util) {
        if (this.schema2Json == util) {
            this.schema2Json = null;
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

    protected void bindGenerationDataStore(GenerationDataStore generationDataStore) {
        this.generationDataStore = generationDataStore;
    }

    protected void unbindGenerationDataStore(GenerationDataStore store) {
        if (this.generationDataStore == store) {
            this.generationDataStore = null;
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

    protected void bindSanitizeNodeName(SanitizeNodeName sanitizeNodeName) {
        this.sanitizeNodeName = sanitizeNodeName;
    }

    protected void unbindSanitizeNodeName(SanitizeNodeName name) {
        if (this.sanitizeNodeName == name) {
            this.sanitizeNodeName = null;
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

    protected void bindResolverFactory(ResourceResolverFactory resolverFactory) {
        this.resolverFactory = resolverFactory;
    }

    protected void unbindResolverFactory(ResourceResolverFactory factory) {
        if (this.resolverFactory == factory) {
            this.resolverFactory = null;
        }
    }

    // outputJobManager supplies the current job that every cancellation check and every
    // setCancellable call in this class works on.
    protected void bindOutputJobManager(OutputJobManager outputJobManager) {
        this.outputJobManager = outputJobManager;
    }

    protected void unbindOutputJobManager(OutputJobManager manager) {
        if (this.outputJobManager == manager) {
            this.outputJobManager = null;
        }
    }

    // The parser bound here is the one that activate initializes with the element mappings.
    protected void bindParser(DitaTopicParser parser) {
        this.parser = parser;
    }

    protected void unbindParser(DitaTopicParser parser) {
        if (this.parser == parser) {
            this.parser = null;
        }
    }

    protected void bindPublishWorkflowConfiguration(PublishWorkflowConfiguration publishWorkflowConfiguration) {
        this.publishWorkflowConfiguration = publishWorkflowConfiguration;
    }

    protected void unbindPublishWorkflowConfiguration(PublishWorkflowConfiguration configuration) {
        if (this.publishWorkflowConfiguration == configuration) {
            this.publishWorkflowConfiguration = null;
        }
    }

    // pubWfUtils is used in activate to register the pattern resolver and in renderTopics to zip
    // retained temp files.
    protected void bindPubWfUtils(PubWfUtils pubWfUtils) {
        this.pubWfUtils = pubWfUtils;
    }

    protected void unbindPubWfUtils(PubWfUtils utils) {
        if (this.pubWfUtils == utils) {
            this.pubWfUtils = null;
        }
    }
}
