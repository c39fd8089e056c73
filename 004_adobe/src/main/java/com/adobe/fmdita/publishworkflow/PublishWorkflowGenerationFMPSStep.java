/*
 * Generates publishing output by handing a DITA map to FMPS whenever `publishUtils` says the
 * source and preset should go through FMPS. `generateContent` delegates to
 * `generateOutputfromFMPS`. That method computes the published and working paths, marks the output
 * history as executing, and clears or prepares the folders. It then builds task data, queues an
 * `FmpsPublishProcess` on the publish thread manager and blocks on a shared `AtomicBoolean` until
 * the task sets it true. After that it derives the final published path for the output type. HTML5
 * output is written under a per-run folder in `/var/dxml/html5`, then zipped into an asset beside
 * the published path by `zipFolderData` and `getNodeData`. The FMPS version, read once at
 * activation, chooses between the older naming and path layout and the 2020-or-newer one.
 */
package com.adobe.fmdita.publishworkflow;

import com.adobe.fmdita.assets.AssetManagerFacade;
import com.adobe.fmdita.assets.AssetMgrFacadeFactory;
import com.adobe.fmdita.common.ClosableResourceFactory;
import com.adobe.fmdita.common.ClosableUserResolver;
import com.adobe.fmdita.common.DxmlUtilityService;
import com.adobe.fmdita.common.MiscUtils;
import com.adobe.fmdita.common.NodeUtils;
import com.adobe.fmdita.common.PageUtils;
import com.adobe.fmdita.common.PathUtils;
import com.adobe.fmdita.common.SanitizeNodeName;
import com.adobe.fmdita.ditamaputils.PublishUtils;
import com.adobe.fmdita.fmps.TaskDataFactory;
import com.adobe.fmdita.output.FMPSTaskData;
import com.adobe.fmdita.output.OutputJobManager;
import com.adobe.fmdita.output.OutputPresets;
import com.adobe.fmdita.output.OutputType;
import com.adobe.fmdita.output.Preset;
import com.adobe.fmdita.output.PresetProperties;
import com.adobe.fmdita.publish.manager.PublishThreadManager;
import com.adobe.fmdita.service.ConfigManagerUtil;
import com.adobe.fmdita.service.FMPSApi;
import com.adobe.fmdita.service.FMPSApiFactory;
import com.adobe.fmdita.service.Job;
import com.adobe.fmdita.service.PublishWorkflowConfiguration;
import com.adobe.granite.workflow.metadata.MetaDataMap;
import com.adobe.guides.core.exception.GuidesException;

import java.io.ByteArrayInputStream;
import java.io.ByteArrayOutputStream;
import java.io.IOException;
import java.text.MessageFormat;
import java.util.ArrayList;
import java.util.Map;
import java.util.UUID;
import java.util.concurrent.atomic.AtomicBoolean;

import javax.jcr.Node;
import javax.jcr.NodeIterator;
import javax.jcr.RepositoryException;
import javax.jcr.Session;
import javax.jcr.nodetype.NodeType;

import lombok.SneakyThrows;
import org.apache.commons.io.FilenameUtils;
import org.apache.commons.lang.StringUtils;
import org.apache.felix.scr.annotations.Activate;
import org.apache.felix.scr.annotations.Component;
import org.apache.felix.scr.annotations.Properties;
import org.apache.felix.scr.annotations.Property;
import org.apache.felix.scr.annotations.Reference;
import org.apache.felix.scr.annotations.Service;
import org.apache.sling.api.resource.LoginException;
import org.apache.sling.api.resource.ResourceResolver;
import org.apache.sling.api.resource.ResourceResolverFactory;
import org.apache.sling.commons.osgi.PropertiesUtil;
import org.apache.sling.jcr.api.SlingRepository;
import org.osgi.service.component.ComponentContext;

@Component(metatype = true)
@Service
@Properties({
        // `process.label` is the name the Granite workflow engine shows for this process step.
        // Here it matches the description.
        @Property(name = "service.description", value = "DXML: Generate FMPS from DITAMAP"),
        @Property(name = "service.vendor", value = "Adobe"),
        @Property(name = "process.label", value = "DXML: Generate FMPS from DITAMAP")
})
public class PublishWorkflowGenerationFMPSStep extends PublishWorkflowGenerationStepBase {

    // Returned by `getSlingRepository` and passed to `WorkflowUtils` when the output status is
    // written.
    @Reference
    protected SlingRepository repository;

    @Reference
    ConfigManagerUtil cfgMgr;

    @Reference
    private OutputJobManager outputJobManager;

    @Reference
    private SanitizeNodeName sanitizeNodeName;

    // Used only in `activate` to create `fmpsAPI`. A factory bound later does not replace an API
    // instance that was already created.
    @Reference
    FMPSApiFactory fmpsAPIFactory;

    FMPSApi fmpsAPI;

    @Reference
    protected PublishThreadManager publishThreadManager;

    @Reference
    private ResourceResolverFactory resolverFactory;

    @Reference
    private ClosableResourceFactory closableResourceFactory;

    @Reference
    private PublishWorkflowConfiguration publishWorkflowConfiguration;

    @Reference
    TaskDataFactory taskDataFactory;

    @Reference
    AssetMgrFacadeFactory assetManagerFactory;

    @Reference
    private DxmlUtilityService dxmlUtilityService;

    // The injected helper that supplies the map title and the HTML5 zip file name. It is a
    // different class from the `utils` field below.
    @Reference
    private FMPSUtils fmpsUtils;

    @Reference
    private PublishUtils publishUtils;

   // Maps each supported output type to its preset properties, whose `extension` is appended to
   // generated names. An output type missing from this map is rejected as an unknown preset.
   private OutputPresets outputpresets = new OutputPresets();

    // Read from the `fmps.version` configuration, with an empty default. It is compared with
    // `"2017"` and also passed to `isFMPS2020OrGreater`, so both an empty value and `"2017"`
    // select the older behaviour in the version checks.
    private String fmpsVersion;

    // Locally created helper, used only for the `isFMPS2020OrGreater` version test.
    com.adobe.fmdita.fmps.FMPSUtils utils = new com.adobe.fmdita.fmps.FMPSUtils();

    // Runs when the component is activated. Both values it sets stay fixed until the component is
    // activated again, so a change to the version configuration needs a reactivation.
    @Activate
    protected void activate(ComponentContext ctx) {
        this.fmpsAPI = fmpsAPIFactory.createFmpsApi();
        this.fmpsVersion = PropertiesUtil.toString(cfgMgr.getConfig("fmps.version"), "");
    }

    // Returns null when `publishUtils` decides this source and preset are not published through
    // FMPS. Only the source path, preset and initiator are used.
    @Override
    protected PublishOutput generateContent(ResourceResolver resourceResolver, Session session, String sourcePath, final Preset output,
                                            MetaDataMap metaDataMap, PageUtils pageUtils, String jobId, String initiator) {
        PublishOutput answer = null;
        if (publishUtils.shouldGenerateUsingFmps(sourcePath, output)) {
            answer = generateOutputfromFMPS(sourcePath, output, initiator);
        }
        return answer;
    }



    @Override
    protected SlingRepository getSlingRepository() {
        return this.repository;
    }

    @Override
    protected ResourceResolverFactory getResolverFactory() {
        return this.resolverFactory;
    }

    @Override
    protected OutputJobManager getOutputJobManager() {
        return outputJobManager;
    }

    @Override
    protected String getGenerationName() {
        return "fmps";
    }

    @Override
    protected PublishWorkflowConfiguration getPublishWorkflowConfiguration() {
        return this.publishWorkflowConfiguration;
    }

    public String getMapTitle(String sourcePath) {
        return fmpsUtils.getMapTitle(sourcePath);
    }


    // Picks the name FMPS should give the output. For FMPS 2020 or newer, a non-blank user-entered
    // PDF name wins after sanitising; otherwise a non-blank map title is used, and an empty string
    // is returned if both are blank. For older versions the precomputed `filename` is returned
    // unchanged. Example: with `pdfFileName` `"My Guide"` the sanitised form of `"My Guide"` is
    // returned; with a blank `pdfFileName` and map title `"User Guide"`, `"User Guide"` is
    // returned.
    public String createOutputFileNameForFMPS(String filename, String pdfFileName,String sourcePath) {

        if(utils.isFMPS2020OrGreater(fmpsVersion)){
            if(!StringUtils.isBlank(pdfFileName)){
                String sanitizedPdfFileName = dxmlUtilityService.sanitiseNodeNameAsPerTheConfig(pdfFileName);
                log.debug("using user entered file name in fmps publishing as input filename {}",sanitizedPdfFileName);
                return sanitizedPdfFileName;
            }
            String mapTitle = getMapTitle(sourcePath);
            if(!StringUtils.isBlank(mapTitle)){
                log.debug("using maptitle in fmps publishing as input filename {}",mapTitle);
                return mapTitle;
            }
            return "";
        }
        else {
            return filename;
        }
    }

    // Builds the PDF path as `filePath`, then a name folder, then a `PDF` folder, then the name
    // again with `ext` appended directly with no separator. For 2020 or newer the name is
    // `pdfPublishFileName`. For older versions it is the base name of the source, so
    // `/content/dam/maps/guide.ditamap` with `".pdf"` ends in `guide/PDF/guide.pdf`.
    public String createPublishedPathForPDF(String filePath,String sourcePath,String pdfPublishFileName,String ext){

        if(utils.isFMPS2020OrGreater(fmpsVersion)){
            String pdfPath = PathUtils.appendPath(filePath,pdfPublishFileName);
            pdfPath = PathUtils.appendPath(pdfPath, "PDF");
            pdfPath = PathUtils.appendPath(pdfPath, pdfPublishFileName);
            pdfPath = pdfPath + ext;
            log.debug("Setting published output path for fmps 2020 or above as {}",pdfPath);
            return pdfPath;
        }
        else {
            String pdfPath = PathUtils.appendPath(filePath, FilenameUtils.getBaseName(sourcePath));
            pdfPath = PathUtils.appendPath(pdfPath, "PDF");
            pdfPath = PathUtils.appendPath(pdfPath, FilenameUtils.getBaseName(sourcePath));
            pdfPath = pdfPath + ext;
            log.debug("Setting published output path for fmps as {}", pdfPath);
            return pdfPath;
        }
    }

    // Exceptions other than the three caught below, such as the `GuidesException` raised when no
    // user resolver is available, propagate to the caller instead of being reported in the
    // returned output.
    @SneakyThrows
    private PublishOutput generateOutputfromFMPS(String sourcePath, Preset output, String initiator) {
        log.debug("generating output via FMPS {}", sourcePath);
        Map<OutputType, PresetProperties> presetsMap = outputpresets.getPresetsMap();
        final PublishOutput pubOutput = new PublishOutput();

        if (presetsMap.containsKey(output.outputType)) {
            // `fileName` comes from the user's PDF file name or the source, with the preset's
            // extension. Only the 2017 path layout and pre-2020 FMPS naming use it.
            String fileName = WorkflowUtils.getFileNameFromPdfFileName(sourcePath, output.fileName, presetsMap.get(output.outputType).extension, sanitizeNodeName);
            String pdfPublishFileName = createOutputFileNameForFMPS(fileName, output.fileName, sourcePath);

            // `filePath` starts as the published location and `tempFilePath` as the place FMPS
            // writes to. They differ only for HTML5.
            String filePath = output.targetPath;
            String tempFilePath = filePath;
            // For HTML5 the published folder is the target plus the source node name without
            // extension, so `/content/out` with `guide.ditamap` becomes `/content/out/guide`. FMPS
            // instead writes to `/var/dxml/html5/<random UUID>/guide`, and the UUID keeps
            // concurrent runs apart.
            if (output.outputType == OutputType.HTML5) {
                filePath = filePath + "/" + PathUtils.getNodeNameWithoutExtension(sourcePath);
                tempFilePath = FilenameUtils.separatorsToUnix(FilenameUtils.concat("/var/dxml/html5", UUID.randomUUID().toString()));
                tempFilePath = FilenameUtils.separatorsToUnix(FilenameUtils.concat(tempFilePath, PathUtils.getNodeNameWithoutExtension(sourcePath)));
            } else {
                // Only with version `"2017"` does a non-HTML5 output get its own subfolder named
                // after `fileName`, normalised to forward slashes.
                if(fmpsVersion.equals("2017")) {
                    filePath = FilenameUtils.separatorsToUnix(FilenameUtils.normalize(filePath + "/" + fileName));
                }
            }
            // The published path is recorded before `filePath` is switched to the temporary
            // folder. The zip step later needs both paths.
            pubOutput.setPublishedPath(filePath);
            if (output.outputType == OutputType.HTML5) {
                filePath = tempFilePath;
            }
            // Runs the work through the service user on behalf of the initiator.
            // Try-with-resources closes the resolver on every exit.
            try (ClosableUserResolver closableUserResolver = closableResourceFactory.getUserResolver(
                    "fmdita-serviceuser", initiator)) {
                ResourceResolver userResolver = closableUserResolver.getUserResolver().
                        orElseThrow(() -> new GuidesException("Error in getting user resolver"));
                final Session userSession = userResolver.adaptTo(Session.class);
                AtomicBoolean taskFeedback = new AtomicBoolean(false);
                // Records the start time and sets the status to `"Executing"` before the long FMPS
                // wait, so the status is visible while the task runs.
                NodeUtils.setCurrentTimer(output.outputHistoryPath, userSession, "executionTime", System.currentTimeMillis());
                WorkflowUtils.setOutputStatusPropertyAndSave(repository, log, output.outputHistoryPath, "outputStatus", "Executing");
                // Clears the previous output folder first. For PDF on anything other than version
                // `"2017"`, the existing folder is kept.
                if (fmpsVersion.equals("2017") || output.outputType!=OutputType.PDF) {
                NodeUtils.deleteNode(userSession, filePath, true);
                }
                // Removes the old published HTML5 folder and creates both its parent and the
                // temporary FMPS folder. The session is saved before queuing so those folder
                // changes are persisted before the task runs.
                if (output.outputType == OutputType.HTML5) {
                    String htmlPath = pubOutput.getPublishedPath();
                    NodeUtils.deleteNode(userSession, htmlPath, true);
                    htmlPath = PathUtils.getNodeParentPath(htmlPath);
                    NodeUtils.PrepareFolders(userSession, htmlPath, true);
                    NodeUtils.PrepareFolders(userSession, filePath, true);
                    userSession.save();
                }
                // Kept so the run can be cancelled via `Job.cancelIfRequired` once the task has
                // finished.
                Job job = outputJobManager.getCurrentJob();
                FMPSTaskData fmpsTaskData =null;
                // FMPS 2020 and newer pass the computed output file name to the task data; older
                // versions pass null.
                if(utils.isFMPS2020OrGreater(fmpsVersion))
                {
                    fmpsTaskData = taskDataFactory.createGenerationTaskData(sourcePath, filePath, output,pdfPublishFileName);
                }else {
                     fmpsTaskData = taskDataFactory.createGenerationTaskData(sourcePath, filePath, output, null);
                }
                // The process receives `taskFeedback` and is expected to set it true when it ends.
                FmpsPublishProcess process = new FmpsPublishProcess(fmpsTaskData, taskFeedback, job);
                // queue the task and wait until it reports completion
                this.publishThreadManager.queueFMPSTask(process, sourcePath);
                // The loop ends only when the flag is true. An interrupt is logged and waiting
                // resumes, so an interrupt alone never ends the wait. The `finally` dequeues the
                // source even if waiting throws.
                try {
                    synchronized (taskFeedback) {
                        while (!taskFeedback.get()) {
                            try {
                                taskFeedback.wait();
                            } catch (InterruptedException e) {
                                log.warn("Exception : {}", e.getMessage());
                            }
                        }
                    }
                } finally {
                    this.publishThreadManager.dequeueFMPSTask(sourcePath);
                }
                pubOutput.appendLog(process.getlogs());
                // A failure code of 0 means success. Any other value marks the output as failed
                // and leaves the published path as computed before the run.
                int processFailureCode = process.faliure();
                if (processFailureCode == 0) {
                    // For PDF, the published path is replaced by the file path built from
                    // `filePath`.
                    if (output.outputType == OutputType.PDF) {
                        pubOutput.setPublishedPath(createPublishedPathForPDF(filePath,sourcePath,pdfPublishFileName,presetsMap.get(output.outputType).extension));
                    }

                    // For HTML5, the temporary folder is zipped into an asset, and the asset's
                    // path becomes the published path.
                    if (output.outputType == OutputType.HTML5) {
                        log.debug("Zip folder data {} output path {}",filePath,pubOutput.getPublishedPath());
                        pubOutput.setPublishedPath(zipFolderData(sourcePath, filePath, pubOutput.getPublishedPath(), userSession, this.outputJobManager.getCurrentJob() ,  userResolver));
                    }
                    // For EPUB, the path follows FMPS's layout:
                    // `filePath/<base>/ePub/<base><ext>`. For example, `guide.ditamap` with
                    // `".epub"` gives `.../guide/ePub/guide.epub`.
                    if (output.outputType == OutputType.EPUB) {
                        pubOutput.setPublishedPath(filePath + "/" + FilenameUtils.getBaseName(sourcePath) + "/ePub/" +
                                FilenameUtils.getBaseName(sourcePath) + presetsMap.get(output.outputType).extension);
                    }

                    pubOutput.setSuccess(true);
                } else {
                    pubOutput.setSuccess(false);
                }
                // Runs after the result is set, and may cancel the job if a cancel was requested.
                // The final save persists the pending session changes.
                Job.cancelIfRequired(job);
                userSession.save();
            } catch (RepositoryException | IOException | LoginException e) {
                String logMsg = MessageFormat.format("PublishWorkflowStep.generateOutputfromFMPS(): {0}", e.getMessage());
                log.warn("Error: {}", logMsg, e);
                pubOutput.setSuccess(false);
                pubOutput.appendException(e);
            }
        } else {
            // The message names the preset's `pdfGenerator`, or `"null"` when it has none,
            // although the failed check was on the output type.
            String errorMsg = "Unknown preset type : " + (output.pdfGenerator != null ? output.pdfGenerator
                    : "null");
            log.warn("Error: {}", errorMsg);
            pubOutput.setSuccess(false);
            pubOutput.appendLog(errorMsg);
        }

        return pubOutput;
    }



    // Zips every file under `folderPath` in memory and stores the result as a `.zip` asset next to
    // `outputPath`. It then deletes the per-run temporary parent and returns the new asset's path.
    // `refresh(true)` keeps this session's pending changes while picking up content the FMPS task
    // saved meanwhile.
    private String zipFolderData(String sourcefile, String folderPath, String outputPath, Session session, Job job,  ResourceResolver resolver) throws IOException, RepositoryException {

        session.refresh(true);
        Node folderNode = session.getNode(folderPath);
        ArrayList<String> fileList = new ArrayList<>();
        getNodeData(folderNode, fileList,"");
        ByteArrayOutputStream baos = new ByteArrayOutputStream();
        // Each relative entry path is resolved back under `folderPath` to read its binary. A read
        // failure is logged and yields null for that entry.
        MiscUtils.zipFiles(fileList, baos, t -> {
            // A leading `/` is stripped because `FilenameUtils.concat` returns an absolute second
            // argument on its own, which would drop `folderPath`.
            String path = FilenameUtils.getPrefix(t).equals("/") ? t.substring(1) : t;
            String fullPath = FilenameUtils.separatorsToUnix(FilenameUtils.concat(folderPath,path));
            try {
                return NodeUtils.getJcrData(session.getNode(fullPath));
            } catch (RepositoryException e) {
                log.info("Error: Unable to read {}.", fullPath, e);
            }
            return null;
        }, job);

        ByteArrayInputStream bais = new ByteArrayInputStream(baos.toByteArray());
        // The zip is placed in the parent of the published folder. For example,
        // `/content/out/guide` puts it in `/content/out`.
        Node parent = session.getNode(PathUtils.getNodeParentPath(outputPath));

        log.debug("Zip folder data {} output path {}",folderNode.getName(),fmpsVersion);

        String nodeName = fmpsUtils.createOutputZipFileNameForHTML(folderNode.getName(),sourcefile,fmpsVersion);

        log.debug("nodename after sanitization {}",nodeName);

        // `folderNode` is `/var/dxml/html5/<uuid>/<name>`, so removing its parent discards the
        // whole per-run folder. The removal is persisted by the following saves.
        Node tempParent = folderNode.getParent();
        tempParent.remove();
        // An existing node with the same name is replaced only if it is an `nt:file`. A node of
        // any other type is left in place.
        if (parent.hasNode(nodeName) && parent.getNode(nodeName).getPrimaryNodeType().isNodeType("nt:file")) {
            parent.getNode(nodeName).remove();
            session.save();
        }

        AssetManagerFacade assetMgr = assetManagerFactory.getAssetMgrFacade(resolver);
         // Creates the asset with the `application/zip` MIME type.
         assetMgr.createAsset(parent.getPath() + "/" + nodeName, bais, "application/zip", true);
        session.save();
        return PathUtils.appendPath(parent.getPath(),nodeName);
    }

    // Walks `jcrNode` recursively and appends the path of each `dam:Asset` or `nt:file`, relative
    // to the zip root. `sling:OrderedFolder` and `nt:folder` children are descended into with
    // `"name/"` as the new root, and other node types are skipped. For example, a folder holding
    // `index.html` and `css/style.css` yields `["index.html", "css/style.css"]`. A child that
    // cannot be read is logged and skipped without stopping the walk.
    private void getNodeData(Node jcrNode, ArrayList<String> fileList, String zipRootPath) throws RepositoryException {
        NodeIterator iter = jcrNode.getNodes();
                iter.forEachRemaining(t -> {
                    String nodeRepoPath = "";
                    try {
                        Node curNode = (Node) t;
                        NodeType nodeType = curNode.getPrimaryNodeType();
                        String nodePath = FilenameUtils.separatorsToUnix(FilenameUtils.concat(zipRootPath, curNode.getName()));
                        nodeRepoPath = curNode.getPath();
                        if (nodeType.isNodeType("dam:Asset") || nodeType.isNodeType("nt:file")) {
                            fileList.add(nodePath);
                        } else if(nodeType.isNodeType("sling:OrderedFolder") || nodeType.isNodeType("nt:folder")) {
                            getNodeData((Node) t, fileList, nodePath + "/");
                        }
                    } catch (RepositoryException ex) {
                        log.warn("Error: Unable to read node {}", nodeRepoPath, ex);
                    }
                });
    }

    // Reports success without doing anything, because the HTML5 temporary folder is already
    // removed in `zipFolderData`.
    @Override
    public boolean cleanUp(Session session, String jobIdString) {
        return true;
    }

    // Bind and unbind methods set and clear the reference fields for the OSGi component runtime.
    protected void bindRepository(SlingRepository repository) {
        this.repository = repository;
    }

    // Each unbind method clears its field only if the instance being removed is the one currently
    // held. An unbind that arrives after a replacement has been bound therefore leaves the newer
    // service in place.
    protected void unbindRepository(SlingRepository repository) {
        if (this.repository == repository) {
            this.repository = null;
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

    protected void bindOutputJobManager(OutputJobManager outputJobManager) {
        this.outputJobManager = outputJobManager;
    }

    protected void unbindOutputJobManager(OutputJobManager outputJobManager) {
        if (this.outputJobManager == outputJobManager) {
            this.outputJobManager = null;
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

    // Rebinding the factory does not recreate `fmpsAPI`, which is only built in `activate`.
    protected void bindFmpsAPIFactory(FMPSApiFactory fmpsAPIFactory) {
        this.fmpsAPIFactory = fmpsAPIFactory;
    }

    protected void unbindFmpsAPIFactory(FMPSApiFactory fmpsAPIFactory) {
        if (this.fmpsAPIFactory == fmpsAPIFactory) {
            this.fmpsAPIFactory = null;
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

    protected void bindResolverFactory(ResourceResolverFactory resolverFactory) {
        this.resolverFactory = resolverFactory;
    }

    protected void unbindResolverFactory(ResourceResolverFactory resolverFactory) {
        if (this.resolverFactory == resolverFactory) {
            this.resolverFactory = null;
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

    protected void bindPublishWorkflowConfiguration(PublishWorkflowConfiguration publishWorkflowConfiguration) {
        this.publishWorkflowConfiguration = publishWorkflowConfiguration;
    }

    protected void unbindPublishWorkflowConfiguration(PublishWorkflowConfiguration publishWorkflowConfiguration) {
        if (this.publishWorkflowConfiguration == publishWorkflowConfiguration) {
            this.publishWorkflowConfiguration = null;
        }
    }

    protected void bindTaskDataFactory(TaskDataFactory taskDataFactory) {
        this.taskDataFactory = taskDataFactory;
    }

    protected void unbindTaskDataFactory(TaskDataFactory taskDataFactory) {
        if (this.taskDataFactory == taskDataFactory) {
            this.taskDataFactory = null;
        }
    }

    protected void bindAssetManagerFactory(AssetMgrFacadeFactory assetManagerFactory) {
        this.assetManagerFactory = assetManagerFactory;
    }

    protected void unbindAssetManagerFactory(AssetMgrFacadeFactory assetManagerFactory) {
        if (this.assetManagerFactory == assetManagerFactory) {
            this.assetManagerFactory = null;
        }
    }

    protected void bindDxmlUtilityService(DxmlUtilityService dxmlUtilityService) {
        this.dxmlUtilityService = dxmlUtilityService;
    }

    protected void unbindDxmlUtilityService(DxmlUtilityService dxmlUtilityService) {
        if (this.dxmlUtilityService == dxmlUtilityService) {
            this.dxmlUtilityService = null;
        }
    }

    // This is the injected FMPS helper that supplies map titles and zip names. It is not the
    // `utils` instance used for version checks.
    protected void bindFmpsUtils(FMPSUtils fmpsUtils) {
        this.fmpsUtils = fmpsUtils;
    }

    protected void unbindFmpsUtils(FMPSUtils fmpsUtils) {
        if (this.fmpsUtils == fmpsUtils) {
            this.fmpsUtils = null;
        }
    }

    protected void bindPublishUtils(PublishUtils publishUtils) {
        this.publishUtils = publishUtils;
    }

    protected void unbindPublishUtils(PublishUtils publishUtils) {
        if (this.publishUtils == publishUtils) {
            this.publishUtils = null;
        }
    }
}
