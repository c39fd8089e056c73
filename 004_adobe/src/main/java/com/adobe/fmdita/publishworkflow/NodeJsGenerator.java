/*
 * Publishes a DITA map as a PDF or a native AEM site through a Node.js pipeline.
 * generateOutputFromNodejs opens the resolvers and builds an NodeJsExecutor, then calls setUp. It
 * then calls extractDependencies, which runs DITA-OT normalization through normalizeDitaFiles
 * unless the run is STP. Next it runs the node process and hands the result to processPDFOutput or
 * processNativeAEMSiteOutput. The preset held in output is read at every step and is written back
 * with the last published path and audit details. Failures are reported through the PublishOutput
 * success flag and log instead of being thrown to the caller.
 */
package com.adobe.fmdita.publishworkflow;

import com.adobe.dxml.article.publish.dto.NativeAemSitePublishingContextDto;
import com.adobe.dxml.article.publish.service.NativeAemSitePublishing;
import com.adobe.fmdita.assets.AssetManagerFacade;
import com.adobe.fmdita.assets.AssetMgrFacadeFactory;
import com.adobe.fmdita.baselines.BaselineUtils;
import com.adobe.fmdita.common.ClosableUserResolver;
import com.adobe.fmdita.common.Environment;
import com.adobe.fmdita.common.FileUtils;
import com.adobe.fmdita.common.MiscUtils;
import com.adobe.fmdita.common.NodeUtils;
import com.adobe.fmdita.common.PathUtils;
import com.adobe.fmdita.common.SanitizeNodeName;
import com.adobe.fmdita.ditamaputils.PublishUtils;
import com.adobe.fmdita.ot.DitaOtExecutor;
import com.adobe.fmdita.ot.NodeJsExecutor;
import com.adobe.fmdita.ot.ProcessedMapInfo;
import com.adobe.fmdita.output.IncrementalPublishFilelist;
import com.adobe.fmdita.output.OutputJobManager;
import com.adobe.fmdita.output.OutputPresets;
import com.adobe.fmdita.output.OutputType;
import com.adobe.fmdita.output.Preset;
import com.adobe.fmdita.output.PresetProperties;
import com.adobe.fmdita.output.dto.MultipleFilesPayloadDTO;
import com.adobe.fmdita.publish.manager.PublishThreadManager;
import com.adobe.fmdita.resolver.Schema2JsonUtil;
import com.adobe.fmdita.service.Job;
import com.adobe.fmdita.service.OSGIServiceUtil;
import com.adobe.fmdita.uuid.UuidUtils;
import com.adobe.guides.core.dto.NodeJsDto;
import com.adobe.guides.core.dto.PresetDto;
import com.adobe.guides.core.dto.StpConditionsBaseDto;
import com.adobe.guides.core.exception.ContentException;
import com.adobe.guides.core.exception.DitaException;
import com.adobe.guides.core.exception.GuidesException;
import com.adobe.guides.pdf.PdfReactorMain;
import com.day.cq.dam.api.Asset;

import java.io.File;
import java.io.FileInputStream;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.nio.file.Files;
import java.nio.file.Paths;
import java.text.MessageFormat;
import java.util.Date;
import java.util.HashMap;
import java.util.List;
import java.util.Map;
import java.util.Objects;
import java.util.Optional;
import java.util.Set;
import java.util.stream.Collectors;

import javax.jcr.Binary;
import javax.jcr.Node;
import javax.jcr.RepositoryException;
import javax.jcr.Session;
import javax.jcr.Value;
import javax.jcr.ValueFactory;
import javax.xml.parsers.ParserConfigurationException;
import javax.xml.xpath.XPathExpressionException;

import org.apache.commons.io.FilenameUtils;
import org.apache.commons.lang.StringUtils;
import org.apache.jackrabbit.util.Text;
import org.apache.sling.api.resource.Resource;
import org.apache.sling.api.resource.ResourceResolver;
import org.apache.sling.api.resource.ResourceResolverFactory;
import org.apache.sling.jcr.api.SlingRepository;
import org.slf4j.Logger;
import org.xml.sax.SAXException;

public class NodeJsGenerator {

    /**
     * MIME type passed to both asset creation and rendition replacement for every uploaded PDF.
     */
    public static final String CONTENT_TYPE_PDF = "application/pdf";

    /**
     * Repository path of the map being published; it feeds the property list, both executors, the
     * temp-zip folder name and the native site root map path.
     */
    String sourcePath;

    /**
     * Preset that drives the whole run; besides being read, its lastPublishedPath and audit
     * details are written at the end of a successful PDF or site publish.
     */
    Preset output;
    OutputPresets outputpresets;
    SlingRepository repository;
    ResourceResolverFactory resolverFactory;
    OutputJobManager outputJobManager;
    Logger log;
    PublishThreadManager publishThreadManager;

    SanitizeNodeName sanitizeNodeName;

    AssetMgrFacadeFactory assetManagerFactory;
    PublishUtils publishUtils;

    /**
     * Handed unchanged to NodeJsExecutor.extractFilesAndDependenciesOnDisk.
     */
    String nodejsOptions;

    /**
     * When true, processPDFOutput never stores the temp-files zip, even if the preset asks to
     * retain temp files.
     */
    boolean singleTopicPdf;

    /**
     * Only stores the collaborators; nothing is validated, so a null here surfaces later at first
     * use.
     */
    NodeJsGenerator(String sourcePath, Preset output, OutputPresets outputpresets, SlingRepository repository,
            ResourceResolverFactory resolverFactory, OutputJobManager outputJobManager, Logger log,
            PublishThreadManager publishThreadManager, SanitizeNodeName sanitizeNodeName,
            AssetMgrFacadeFactory assetManagerFactory, PublishUtils publishUtils, String nodejsOptions,
            boolean singleTopicPdf) {
        super();
        this.sourcePath = sourcePath;
        this.output = output;
        this.outputpresets = outputpresets;
        this.repository = repository;
        this.resolverFactory = resolverFactory;
        this.outputJobManager = outputJobManager;
        this.log = log;
        this.publishThreadManager = publishThreadManager;
        this.sanitizeNodeName = sanitizeNodeName;
        this.assetManagerFactory = assetManagerFactory;
        this.publishUtils = publishUtils;
        this.nodejsOptions = nodejsOptions;
        this.singleTopicPdf = singleTopicPdf;
    }

    /**
     * Creates zip file with the contents of the node js temp files directory
     * @param nodeJsDto
     * @param zipFilePath
     */
    private void createZipOfNodeJSOutputDir(NodeJsDto nodeJsDto, String zipFilePath) {
        // The zip is written straight to the given disk path, and any IOException from opening the
        // file or zipping becomes an unchecked GuidesException, so processPDFOutput needs no
        // checked handling for it.
        try (FileOutputStream fos = new FileOutputStream(zipFilePath)) {
            MiscUtils.zipFiles(Paths.get(nodeJsDto.getTempFilesDir()), fos, null);
        }
        catch (IOException e) {
            throw new GuidesException("Unable to create a zip of node js output directory");
        }
    }

    /**
     * Returns object of {@link DitaOtExecutor}
     * @param input
     * @param ditaValPaths
     * @param propList
     * @param session
     * @return
     */
    DitaOtExecutor getDitaOtExecutorInstance(String input, String[] ditaValPaths, Map<String, Object> propList,
            Session session) {
        // Passed empty; nothing is put into it before the executor is built.
        Map<String, String> offloadContext = new HashMap<>();
        // Starts from the default arguments for the preset's output type and appends the preset's
        // own arguments after one space, so defaults D and preset "-v" give "D -v"; an empty
        // preset value leaves the defaults alone.
        String ditaOtArgs = DitaOtExecutor.getDefaultDitaOtArgsForNativePublishing(output.outputType);
        if (StringUtils.isNotEmpty(output.ditaOtCmdArgs)) {
            ditaOtArgs = new StringBuilder(String.valueOf(ditaOtArgs)).append(" ").append(output.ditaOtCmdArgs).toString();
        }
        return new DitaOtExecutor(input, ditaValPaths, output.generateSplitPDF, publishThreadManager, "", "dita",
                ditaOtArgs, output.getUseBaseline(), output.getBaselineName(), propList, offloadContext, session);
    }

    /**
     * Returns processed map information after running DITAOT and extracting the dependencies
     * @param input
     * @param session
     * @param propList
     * @param output
     * @param nodejsExecutor
     * @param pubOutput
     * @return
     * @throws RepositoryException
     * @throws XPathExpressionException
     * @throws ParserConfigurationException
     * @throws IOException
     * @throws DitaException
     * @throws SAXException
     */
    ProcessedMapInfo normalizeDitaFiles(String input, Session session, Map<String, Object> propList, Preset output,
            NodeJsExecutor nodejsExecutor, PublishOutput pubOutput) throws RepositoryException,
            XPathExpressionException, ParserConfigurationException, IOException, DitaException, SAXException {
        // A preset with no ditaval paths yields an empty array, so the DITA-OT executor never
        // receives null.
        Optional<String[]> ditaValPathsResult = nodejsExecutor.getDitaValRepoPaths(output);
        String[] ditaValPaths = ditaValPathsResult.orElseGet(() -> new String[0]);
        // The build directory is expressed relative to the project contents directory rather than
        // as an absolute disk path.
        String ditaOtOutputDir = PathUtils.getRelativePath(nodejsExecutor.getTempOutputDirectoryPath(),
                nodejsExecutor.getProjectContentsDir());

        List<String> topicSelectedToPublish = output.getTopicsSelectedToPublish();
        // DITA-OT temp files go under PDFProject/ditaot inside the temp output directory; the same
        // path is stored on the returned map info.
        String tempDitaOtFilesDirectory = FilenameUtils.concat(nodejsExecutor.getTempOutputDirectoryPath(),
                "PDFProject/ditaot");

        boolean isDitaOtEnabled = nodejsExecutor.isDitaOtEnabled(output);

        DitaOtExecutor ditaOtExecutor = getDitaOtExecutorInstance(input, ditaValPaths, propList, session);

        // Only a non-empty topic selection turns on incremental publishing; a null or empty list
        // leaves the executor publishing the whole map.
        if (topicSelectedToPublish != null && topicSelectedToPublish.size() > 0) {
            ditaOtExecutor
                    .setFileListForPublish(new IncrementalPublishFilelist().setTopics(output.getTopicsSelectedToPublish()));
        }

        // With DITA-OT enabled the executor writes into the temp output directory; otherwise it
        // works directly in the project contents directory.
        ditaOtExecutor.setTempOutputDirectoryPath(
                isDitaOtEnabled ? nodejsExecutor.getTempOutputDirectoryPath() : nodejsExecutor.getProjectContentsDir());

        ditaOtExecutor.setBuildDirectory(ditaOtOutputDir);
        ditaOtExecutor.setTempDitaOtDirectory(tempDitaOtFilesDirectory);
        // Fetched before reference calculation; this same object is returned at the end with its
        // DITA-OT temp directory set.
        ProcessedMapInfo processedMapInfo = ditaOtExecutor.getProcessedMapInfo();

        Set<String> imageList = null;
        try {
            // The flag is true only when pdfGenerator equals "nodejs"; Objects.equals makes a null
            // generator simply false instead of throwing.
            imageList = ditaOtExecutor.calculateAllReferences(output.outputType, Objects.equals(output.pdfGenerator, "nodejs"));
        }
        catch (ContentException e) {
            pubOutput.appendLog(ditaOtExecutor.getError());
            log.error(ditaOtExecutor.getError());
            throw e;
        }
        ditaOtExecutor.extractDependencies(output.outputType, imageList);

        // Order matters: the context is initialised, DITA output is triggered, and only a zero
        // exit value lets the asset list be dumped; a non-zero exit records the errors and returns
        // null, which extractDependencies treats as a failed step.
        if (isDitaOtEnabled) {
            ditaOtExecutor.initDitaOtContext(null);
            ditaOtExecutor.triggerDitaOt(OutputType.DITA);
            if (ditaOtExecutor.getExitValue() != 0) {
                pubOutput.appendLog(ditaOtExecutor.getError());
                ditaOtExecutor.clearErrors();
                return null;
            }
            ditaOtExecutor.dumpAssetsList(nodejsExecutor.getTempOutputDirectoryPath());
        }

        // Error text is appended even on success so warnings reach the publish log, then cleared
        // so a later appendLog on the same executor does not repeat it.
        pubOutput.appendLog(ditaOtExecutor.getError());
        ditaOtExecutor.clearErrors();
        processedMapInfo.setDitaOtTempDirectory(tempDitaOtFilesDirectory);

        return processedMapInfo;
    }

    /**
     * Returns object of {@link NodeJsExecutor}
     * @param sourcePath
     * @param publishThreadManager
     * @param propList
     * @param session
     * @param output
     * @param schema2Json
     * @param references
     * @return
     */
    NodeJsExecutor getNodeJsExecutorInstance(String sourcePath, PublishThreadManager publishThreadManager,
            Map<String, Object> propList, Session session, Preset output, Schema2JsonUtil schema2Json,
            MultipleFilesPayloadDTO references) {
        // Thin factory around the NodeJsExecutor constructor, passing every argument through
        // unchanged.
        return new NodeJsExecutor(sourcePath, publishThreadManager, propList, session, output, schema2Json, references);
    }

    /**
     * Extracts dependencies for DITA topic
     * @param nodejsExecutor
     * @param propList
     * @param session
     * @param pubOutput
     * @return
     * @throws RepositoryException
     * @throws XPathExpressionException
     * @throws ParserConfigurationException
     * @throws IOException
     * @throws DitaException
     * @throws SAXException
     */
    NodeJsDto extractDependencies(NodeJsExecutor nodejsExecutor, Map<String, Object> propList, Session session,
            PublishOutput pubOutput) throws RepositoryException, XPathExpressionException,
            ParserConfigurationException, IOException, DitaException, SAXException {

        log.info("[NativeAEMSitePublishing] started dependency gathering");
        boolean ditaOtStepFailed = false;
        ProcessedMapInfo processedMapInfo = null;
        // The DITA-OT step is skipped when either the executor or the preset reports STP;
        // processedMapInfo then stays null and is still handed to the executor.
        if (!nodejsExecutor.getIsStp() && !output.getIsStp()) {
            processedMapInfo = normalizeDitaFiles(sourcePath, session, propList, output, nodejsExecutor, pubOutput);
            ditaOtStepFailed = processedMapInfo == null;
        }

        NodeJsDto nodeJsDto = null;
        // On a DITA-OT failure no files are extracted and null is returned;
        // generateOutputFromNodejs reads that null as failed dependency gathering.
        if (!ditaOtStepFailed) {
            nodejsExecutor.setProcessedMapInfo(processedMapInfo);
            nodeJsDto = nodejsExecutor.extractFilesAndDependenciesOnDisk(output, nodejsOptions);
        }
        log.info("[NativeAEMSitePublishing] ended dependency gathering at");
        return nodeJsDto;
    }

    /**
     * This Function generates output preset type from Nodejs.
     * @param references MultipleFilesPayloadDTO
     * @param schema2Json Schema2JsonUtil
     * @param initiator String
     * @return pubOutput PublishOutput
     */
    public PublishOutput generateOutputFromNodejs(MultipleFilesPayloadDTO references, Schema2JsonUtil schema2Json,
            String initiator) {
        // Only output types present in the presets map are processed; any other type goes to the
        // unknown-preset branch at the end.
        Map<OutputType, PresetProperties> presetsMap = outputpresets.getPresetsMap();
        PublishOutput pubOutput = new PublishOutput();
        Date outputStartingTime = new Date(System.currentTimeMillis());
        log.error("[NativeAEMSitePublishing] started generateOutputFromNodejs");
        if (presetsMap.containsKey(output.outputType)) {
            InputStream stream = null;
            NodeJsExecutor nodejsExecutor = null;
            // Try-with-resources closes both resolvers after the run, including on exceptions. The
            // resolver from getResolver supplies the session for reads, the property list and the
            // executors; the user resolver for the initiator supplies userSession, which does the
            // writes and is saved at the end.
            try (ClosableUserResolver closableUserResolver = new ClosableUserResolver(resolverFactory, "fmdita-serviceuser",
                    initiator);) {
                // A missing user resolver throws here and is caught below, so the run ends with
                // success false and the message logged.
                ResourceResolver userResolver = closableUserResolver.getUserResolver()
                        .orElseThrow(() -> new GuidesException("Error in getting user resolver"));
                Session userSession = userResolver.adaptTo(Session.class), session = closableUserResolver
                        .getResolver().adaptTo(Session.class);

                Map<String, Object> propList = WorkflowUtils.getPropList(outputJobManager, log, sourcePath, output.metadataList,
                        session);

                nodejsExecutor = getNodeJsExecutorInstance(sourcePath, publishThreadManager, propList, session, output,
                        schema2Json, references);
                log.error("[NativeAEMSitePublishing] started dependency gathering");
                // setUp must run before extractDependencies, which expects the executor's
                // directories to be in place.
                nodejsExecutor.setUp(output);
                NodeJsDto nodeJsDto = extractDependencies(nodejsExecutor, propList, session, pubOutput);
                boolean dependencyGatheringFailed = nodeJsDto == null;

                String diskFilePath = null;
                Map<String, String> allRefsVersionPathUsingBaseline = null;
                if (!dependencyGatheringFailed) {
                    // The baseline version map is built only for baseline publishing; otherwise it
                    // stays null when handed to native site publishing.
                    if (output.useBaseline)
                        allRefsVersionPathUsingBaseline = BaselineUtils
                                .getAllRefsVersionPathUsingBaseline(nodejsExecutor.getDitaMapRepoPath(),
                                        output.baselineName, session);
                    log.error("[NativeAEMSitePublishing] ended dependency gathering");
                    log.error("[NativeAEMSitePublishing] started node process");
                    // The returned disk path is the node process result that the PDF or site step
                    // consumes next.
                    diskFilePath = nodejsExecutor.executeNodeProcess(nodeJsDto, output);
                    log.error("[NativeAEMSitePublishing] ended node process");
                    pubOutput.appendLog(nodejsExecutor.getError());
                    nodejsExecutor.clearErrors();
                }
                // When dependency gathering failed the exit value is not consulted because of
                // short-circuit evaluation; either failure skips upload and marks the output
                // unsuccessful.
                if (dependencyGatheringFailed || nodejsExecutor.getExitValue() != 0) {
                    pubOutput.setSuccess(false);
                }
                else {
                    if (output.outputType == OutputType.PDF) {
                        processPDFOutput(nodeJsDto, diskFilePath, references, pubOutput, userResolver, session);
                    } else if (output.outputType == OutputType.NATIVE_AEMSITE) {
                        processNativeAEMSiteOutput(nodejsExecutor, diskFilePath, pubOutput, userResolver, session,
                                allRefsVersionPathUsingBaseline);
                    }
                }
                // Runs on both the success and failure branches, but only if no exception was
                // thrown before it.
                userSession.save();
            } catch (Exception e) {
                // Any exception ends the run without propagating: the message is logged, added to
                // the publish log, the exception attached and success set to false.
                String logMsg = MessageFormat.format("PublishWorkflowStep.generateOutputFromNodejs(): {0}", e.getMessage());
                log.error(logMsg);
                pubOutput.setSuccess(false);
                pubOutput.appendLog(logMsg);
                pubOutput.appendException(e);
            } finally {
                // Executor cleanup runs whether or not the run failed and honours the preset's
                // cleanTempFiles flag; it is skipped only when the executor was never created.
                if(nodejsExecutor != null) {
                    nodejsExecutor.cleanUp(output.cleanTempFiles);
                }
                MiscUtils.silentCloseInputStream(stream);
            }
        } else {
            // The message prints the pdfGenerator value, with the text "null" when it is unset.
            String errorMsg = new StringBuilder("Unknown preset type : ")
                    .append(output.pdfGenerator == null ? "null" : output.pdfGenerator).toString();
            log.error(errorMsg);
            pubOutput.setSuccess(false);
            pubOutput.appendLog(errorMsg);
        }
        log.error("[NativeAEMSitePublishing] ended generateOutputFromNodejs");
        return pubOutput;
    }

    /**
     * Processes native pdf end to end output. It converts the html to pdf, uploads it to AEM and maintains versions for final
     * pdf.
     * @param nodeJsDto
     * @param diskFilePath
     * @param references
     * @param pubOutput
     * @param userResolver
     * @param session
     * @throws Exception
     */
    void processPDFOutput(NodeJsDto nodeJsDto, String diskFilePath, MultipleFilesPayloadDTO references,
            PublishOutput pubOutput, ResourceResolver userResolver, Session session) throws Exception {
        InputStream stream = null;
        // Repository folder under which the retained temp-files zips are stored, one subfolder per
        // map and output.
        String filePath = null, tempZipPath = null, nativePdfBasePath = "/var/dxml/temp/nativepdf";
        Session userSession = userResolver.adaptTo(Session.class);

        // Create output dir
        new File(nodeJsDto.getOutputDir()).mkdirs();
        convertHtmlToPdf(nodeJsDto, diskFilePath);

        File folder = new File(nodeJsDto.getOutputDir());
        File[] files = folder.listFiles();

        // listFiles returns null when the directory is missing or cannot be read, so that case
        // fails loudly instead of publishing nothing.
        if (files == null) {
            throw new GuidesException("No files found in the output directory");
        }

        for (File file : files) {
            // Each generated file is mapped to its repository path; the published path is
            // overwritten per file, so the last file's path is the one kept.
            filePath = getFilePath(file.getPath(), references);
            pubOutput.setPublishedPath(filePath);
            // With versioning off, the existing node is deleted first so the upload creates a new
            // asset instead of versioning the old one.
            if(!output.enableVersioning) {
                /* Without versioning the existing asset is replaced */
                NodeUtils.deleteNode(userSession, filePath, true);
            }

            if (output.outputType == OutputType.PDF) {
                // A fresh stream per file, always closed in the finally block even when the upload
                // throws.
                stream = new FileInputStream(file);
                try {
                    uploadPdf(userResolver, filePath, stream);
                } finally {
                    MiscUtils.silentCloseInputStream(stream);
                }
            }
        }

        // The zip is stored only when all three hold: not a single-topic PDF, retainTempFiles set,
        // and the temp files directory still on disk.
        if (!this.singleTopicPdf && output.retainTempFiles && Files.exists(Paths.get(nodeJsDto.getTempFilesDir()))) {
            String diskZipPath = nodeJsDto.getTempFilesDir() + ".zip";
            createZipOfNodeJSOutputDir(nodeJsDto, diskZipPath);

            String folderPathName = getFolderPathName(sourcePath, userSession) + "_" + output.outputTitle;
            tempZipPath = nativePdfBasePath + "/" + folderPathName;
            String savePath = tempZipPath + "/" + FilenameUtils.getBaseName(output.fileName) + ".zip";

            // Runs before the folder is deleted because it reads the folder's outputHistoryLink to
            // find the previous history entry whose zip path must be cleared.
            removeTempFilePathFromPreviousOutputHistory(userSession, tempZipPath);

            // Delete the existing temp zip folder
            NodeUtils.deleteNode(userSession, tempZipPath, true);

            try (InputStream tempZipStream = Files.newInputStream(Paths.get(diskZipPath))) {
                // Create temp zip folder
                userSession.getNode(nativePdfBasePath).addNode(folderPathName, "sling:Folder");

                // Builds the standard nt:file with an nt:resource jcr:content child, which
                // receives the binary below.
                userSession.getNode(tempZipPath).addNode(FilenameUtils.getBaseName(output.fileName) + ".zip", "nt:file")
                        .addNode("jcr:content", "nt:resource");

                // Link the temp zip folder to the current output history entry
                userSession.getNode(tempZipPath).setProperty("outputHistoryLink", output.outputHistoryPath);

                ValueFactory factory = userSession.getValueFactory();

                Binary binary = factory.createBinary(tempZipStream);
                Value value = factory.createValue(binary);

                // Set temp zip file as value to jcr:data
                userSession.getNode(savePath).getNode("jcr:content").setProperty("jcr:data", value);

                pubOutput.setTempFileZipRepoPath(savePath);
                // Saved here so the zip and the history link are persisted together as part of
                // this step.
                userSession.save();
            }
        }
        // For split PDFs the last published path is the folder holding the generated files.
        output.lastPublishedPath = output.generateSplitPDF ? Paths.get(filePath).getParent().toString() : filePath;
        // Audit details are written with the session from the non-user resolver, not the user
        // session used for uploads.
        output.updateLastPublishingAuditDetails(session);
        pubOutput.setSuccess(true);
    }

    /**
     * Processes native aem end to end output. It generates output for nativeaemsite type and maintain version/baseline for it.
     * @param nodeJsExecutor
     * @param diskFilePath
     * @param pubOutput
     * @param userResolver
     * @param session
     * @param allRefsVersionPathUsingBaseline
     * @throws Exception
     */
    void processNativeAEMSiteOutput(NodeJsExecutor nodeJsExecutor, String diskFilePath, PublishOutput pubOutput,
            ResourceResolver userResolver, Session session, Map<String, String> allRefsVersionPathUsingBaseline) throws Exception {
        Session userSession = userResolver.adaptTo(Session.class);
        // Each STP condition is cast to StpConditionsBaseDto; an element of any other type throws
        // ClassCastException, which the caller records as a failed run.
        List<StpConditionsBaseDto> conditionsBaseDtos = output.getStpConditions().stream().map(StpConditionsBaseDto.class::cast).collect(
                Collectors.toList());

        // Bundles the preset's site settings with run data: the repository base path as common
        // ancestor, the map path as root, the node output directory, and the assets-list.json path
        // in the temp output directory as existing resources.
        NativeAemSitePublishingContextDto nativeAemSitePublishingContextDto = new NativeAemSitePublishingContextDto()
                .setPresetDto(new PresetDto().setTargetPath(output.targetPath).setFolderTemplatePath(output.folderTemplatePath)
                        .setPageTemplatePath(output.pageTemplatePath).setSearchpageTemplatePath(output.searchpageTemplatePath)
                        .setHomepageTemplatePath(output.homepageTemplatePath).setConversationalSearchEnabled(output.enableConversationalSearch)
                        .setOutputName(output.outputName).setIsStp(output.getIsStp()).setOutputTitle(output.outputTitle)
                        .setTopicsSelectedToPublish(output.getTopicsSelectedToPublish()).setMetadataList(output.metadataList)
                        .setPassDITAMapMetadata(output.passDITAMapMetadata).setUseBaseline(output.useBaseline)
                        .setCreatePagenameUsing(output.createPagenameUsing).setDitaValPathList(output.ditaValPathList)
                        .setDeleteorphanpages(output.deleteorphanpages).setDeleteOrphanPagesWithRootMap(output.isDeleteOrphanPagesWithRootMap())
                        .setStpConditions(conditionsBaseDtos).setPresetPublishContextDto(output.getPublishContext())
                        .setEnableV1CrossMap(output.isV1CrossMapSettingEnabled()))
                .setCommonAncestor(nodeJsExecutor.getRepoBasePath()).setRootMapPath(sourcePath).setDirectoryPath(diskFilePath)
                .setAllRefsVersionPathUsingBaseline(allRefsVersionPathUsingBaseline)
                .setExistingResources(FilenameUtils.concat(nodeJsExecutor.getTempOutputDirectoryPath(), "assets-list.json"));

        // The publishing service is looked up from OSGi on each call rather than held as a field.
        NativeAemSitePublishing nativeAemSitePublishing = OSGIServiceUtil.getService(NodeJsGenerator.class, NativeAemSitePublishing.class);
        // In the STP branch the published path is the bare target path, and neither asset upload
        // nor the audit update runs.
        if (output.getIsStp()) {
            nativeAemSitePublishing.stpPublishSelectedTopics(userResolver, nativeAemSitePublishingContextDto);
            output.lastPublishedPath = output.targetPath;
            pubOutput.setPublishedPath(output.targetPath);
        }
        else {
            log.error("[NativeAEMSitePublishing] started page creation");
            // Page creation returns the resources to upload, keyed by string, and uploadAssets
            // then receives them together with the callback below.
            Map<String, Set<String>> resources = nativeAemSitePublishing.publishSelectedTopics(userResolver,
                    nativeAemSitePublishingContextDto);
            log.error("[NativeAEMSitePublishing] ended page creation");
            // The callback writes each asset through the user's asset manager; a failed upload is
            // only logged, so one bad asset does not fail the whole publish.
            nativeAemSitePublishing.uploadAssets(userResolver, nativeAemSitePublishingContextDto, resources, ((inputStream, path, mimeType) -> {
                try {
                    AssetManagerFacade assetMgr = assetManagerFactory.getAssetMgrFacade(userResolver);
                    assetMgr.createAsset(path, inputStream, mimeType, true);
                    log.info("Uploaded assets to {}", path);
                }
                catch (Exception e) {
                    log.error("Error in uploading asset to AEM {}", path, e);
                }
            }));
            output.updateLastPublishingAuditDetails(session);
            // A target path /content/site/guide becomes /content/site/guide.html?wcmmode=disabled,
            // with any backslashes turned into forward slashes.
            String outputPath = FilenameUtils.separatorsToUnix(output.targetPath + ".html?wcmmode=disabled");
            pubOutput.setPublishedPath(outputPath);
            output.lastPublishedPath = outputPath;
        }

        pubOutput.setSuccess(true);
    }

    /**
     * Removes temp file path property from previous output for nativePDF
     * @param session
     * @param repoNativePdfTempPath
     */
    private void removeTempFilePathFromPreviousOutputHistory(Session session, String repoNativePdfTempPath) {
        try {
            // Nothing happens when the folder does not exist. If the linked history node is gone,
            // getNode throws and the error is only logged. The removal is not saved here; it is
            // persisted by the later save in processPDFOutput.
            if (session.nodeExists(repoNativePdfTempPath)) {
                Node node = session.getNode(repoNativePdfTempPath), previousOutputNode;
                if (node.hasProperty("outputHistoryLink")) {
                    previousOutputNode = session.getNode(node.getProperty("outputHistoryLink").getString());
                    previousOutputNode.getProperty("outputTempFilesZipPath").remove();
                }
            }
        }
        catch (RepositoryException e) {
            log.error("Error in removing tempfilePath from output history");
        }
    }

    /**
     * In UUID mode the name is the map's UUID with any extension removed; otherwise it is the
     * escaped map title.
     */
    private String getFolderPathName(String mapPath, Session session) {
        if (Environment.isUUID()) {
            return FilenameUtils.removeExtension(UuidUtils.getUUID(mapPath, session));
        }
        else {
            return getMapTitle(mapPath, session);
        }
    }

    private String getMapTitle(String sourcePath, Session session) {
        try {
            // A missing map gives an empty title, so the temp folder name becomes just "_"
            // followed by the output title.
            if (!session.nodeExists(sourcePath)) {
                return "";
            }
            Node node = session.getNode(sourcePath);
            String mapTitle = FileUtils.getDocumentTitle(node);
            log.debug("retrieved map title as {} to be used in nodejs publishing", mapTitle);
            // Illegal JCR characters are escaped so the title can be used as a node name under the
            // temp zip folder.
            return Text.escapeIllegalJcrChars(mapTitle);
        }
        catch (RepositoryException e) {
            log.error(" error in fetching map title ");
            String logMsg = MessageFormat.format("PublishWorkflowStep.generateOutputfromFMPS(): {0}", e.getMessage());
            log.error(logMsg);
        }
        // Reached only after a repository error, which is logged; the empty result then flows into
        // the folder name like a missing map.
        return "";
    }

    /**
     * Converts html to pdf for output preset type native PDF.
     * @param nodeJsDto NodeJsDto
     * @param diskFilePath String
     */
    private void convertHtmlToPdf(NodeJsDto nodeJsDto, String diskFilePath) {
        // The config files read by PdfReactorMain sit in a config subfolder of the temp files
        // directory; a null listing means the folder is missing or unreadable.
        File configFolder = new File(Paths.get(nodeJsDto.getTempFilesDir(), "config").toString());
        File[] files = configFolder.listFiles();

        if (files == null) {
            throw new GuidesException("No config files found in the config folder");
        }

        PdfReactorMain pdfReactorMain = new PdfReactorMain();
        // With exactly one config, the PDF is written to the node process's disk path and no
        // per-config names are used.
        if (files.length == 1) {
            pdfReactorMain.generate(files[0].getPath(), diskFilePath);
            return;
        }

        for (File configFile : files) {
            // With several configs, each PDF is named after its config file: a config named part1
            // with any extension yields <outputDir>/part1.pdf.
            String targetFilePathWithoutExtension = Paths.get(nodeJsDto.getOutputDir(), FilenameUtils.removeExtension(FilenameUtils.getName(configFile.getPath()))).toString();
            pdfReactorMain.generate(
                    configFile.getPath(),
                    targetFilePathWithoutExtension + ".pdf"
            );
        }
    }

    /**
     * Retrieve the filepath of diskFile path.
     * @param diskFilePath String
     * @param references MultipleFilesPayloadDTO
     * @return String
     */
    public String getFilePath(String diskFilePath, MultipleFilesPayloadDTO references) {
        String filePath;

        // An empty or null disk path maps to an empty repository path.
        if (StringUtils.isEmpty(diskFilePath)) {
            return "";
        }

        // The temp PDF folder is used when references carry topics; with null references or no
        // topics, the preset's target path is used instead.
        String path = "/var/dxml/temp/pdf";
        if (references == null || references.getTopics().isEmpty()) {
            path = output.targetPath;
        }
        // For target /content/dam/out and disk path C:\tmp\a.pdf, getName gives a.pdf and the
        // result is /content/dam/out/a.pdf; normalize removes doubled separators and dot segments,
        // and separatorsToUnix undoes any backslashes it produces.
        String fileName = FilenameUtils.getName(diskFilePath);
        filePath = FilenameUtils.normalize(path + "/" + fileName);
        return FilenameUtils.separatorsToUnix(filePath);
    }

    /**
     * This function upload a diskfile to resource path.
     * @param resourceResolver ResourceResolver
     * @param filePath String
     * @param stream InputStream
     * @throws Exception
     */
    public void uploadPdf(ResourceResolver resourceResolver, String filePath, InputStream stream) throws Exception {
        AssetManagerFacade assetMgr = assetManagerFactory.getAssetMgrFacade(resourceResolver);
        Resource resource = resourceResolver.getResource(filePath);
        // The current job is checked for cancellation after the lookup but before any asset is
        // written.
        Job.cancelIfRequired(outputJobManager.getCurrentJob());

        // Only PDF output is written; for any other type this method uploads nothing.
        if (output.outputType == OutputType.PDF) {
            generateOutputFromNodejsPdf(resource, stream, assetMgr, filePath);
        }
    }

    /**
     * Generate output for nodejs for pdf type.
     * @param resource Resource
     * @param stream InputStream
     * @param assetMgr AssetManagerFacade
     * @param filePath String
     * @throws Exception
     */
    public Asset generateOutputFromNodejsPdf(Resource resource, InputStream stream,
            AssetManagerFacade assetMgr, String filePath) throws Exception {
        Asset asset = null;
        // With versioning on and an existing asset, the PDF replaces its original rendition and
        // null is returned; in every other case a new asset is created at filePath and returned.
        if (output.enableVersioning) {
            if (resource != null) {
                publishUtils.createOriginalRenditionFromStream(resource, stream, CONTENT_TYPE_PDF);
            }
            else {
                log.info("Resource for source path is null {} so creating a new asset.", sourcePath);
                asset = assetMgr.createAsset(filePath, stream, CONTENT_TYPE_PDF, true);
            }
        }
        else {
            asset = assetMgr.createAsset(filePath, stream, CONTENT_TYPE_PDF, true);
        }
        return asset;
    }

}
