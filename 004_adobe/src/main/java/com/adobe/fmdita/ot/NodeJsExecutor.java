/*
 * Builds an on-disk project for an external Node.js publishing build, runs that build and collects
 * its log. setUp must come first: it takes the Node.js settings from the default profile, creates
 * a unique temporary directory, unpacks the project zip into it and derives every project
 * subdirectory and the preset parser from it. extractFilesAndDependenciesOnDisk then copies the
 * template, ditavals, language variables, citation, component mapping, variables and XMP file, and
 * writes the preset. It fills a NodeJsDto through one of three paths: a whole map, a single-topic
 * selection or a multiple-file payload. executeNodeProcess queues the build and blocks until it
 * ends, and cleanUp removes the directory. The inherited fields depMap, referrerMap,
 * commonAncestor and cache are shared state; each extraction path overwrites them before its files
 * are written.
 */
package com.adobe.fmdita.ot;

import com.adobe.aem.guides.publish.nativeaemsite.config.ComponentMappingConfig;
import com.adobe.fmdita.common.MiscUtils;
import com.adobe.fmdita.common.NodeUrlUtil;
import com.adobe.fmdita.common.NodeUtils;
import com.adobe.fmdita.common.PathUtils;
import com.adobe.fmdita.ditacore.DitaDoc;
import com.adobe.fmdita.ditacore.Key;
import com.adobe.fmdita.ditacore.MapDocument;
import com.adobe.fmdita.ditacore.Reference;
import com.adobe.fmdita.ditamaputils.MapUtilities;
import com.adobe.fmdita.ditamaputils.PublishUtils;
import com.adobe.fmdita.folderprofiles.FolderProfile;
import com.adobe.fmdita.folderprofiles.FolderProfileService;
import com.adobe.fmdita.output.NativePresetParser;
import com.adobe.fmdita.output.OutputJobManager;
import com.adobe.fmdita.output.OutputType;
import com.adobe.fmdita.output.Preset;
import com.adobe.fmdita.output.StpConditions;
import com.adobe.fmdita.output.dto.MultipleFilesPayloadDTO;
import com.adobe.fmdita.output.dto.TopicsDTO;
import com.adobe.fmdita.profiles.NodeJsContext;
import com.adobe.fmdita.profiles.Profile;
import com.adobe.fmdita.profiles.ProfileService;
import com.adobe.fmdita.publish.manager.ExternalPublishProcess;
import com.adobe.fmdita.publish.manager.PublishThreadManager;
import com.adobe.fmdita.resolver.Schema2JsonUtil;
import com.adobe.fmdita.service.Job;
import com.adobe.fmdita.service.OSGIServiceUtil;
import com.adobe.fmdita.uuid.ReferenceFactory;
import com.adobe.fmdita.uuid.concrete.JcrResource;
import com.adobe.fmdita.uuid.concrete.ResourceFactory;
import com.adobe.fmdita.variables.service.UserVariablesService;
import com.adobe.fmdita.visitors.DependencyVisitor;
import com.adobe.fmdita.xmltranslation.dto.LanguageVariablesDumpDto;
import com.adobe.fmdita.xmltranslation.service.TranslationLanguageVariableService;
import com.adobe.guides.core.dto.DitaMetadataDto;
import com.adobe.guides.core.dto.DitaMetadataPropertyDto;
import com.adobe.guides.core.dto.NodeJsDto;
import com.adobe.guides.core.exception.GuidesException;
import com.adobe.guides.core.exception.NodeJsExtractException;
import com.adobe.guides.core.service.MetadataManager;
import com.adobe.guides.core.service.NodeJsService;
import com.adobe.guides.css.CssParser;
import com.adobe.guides.html.HTMLParser;
import com.google.common.annotations.VisibleForTesting;
import com.google.gson.Gson;

import java.io.ByteArrayInputStream;
import java.io.File;
import java.io.FileInputStream;
import java.io.IOException;
import java.io.InputStream;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.nio.file.Path;
import java.nio.file.Paths;
import java.nio.file.StandardCopyOption;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.HashSet;
import java.util.List;
import java.util.Map;
import java.util.Optional;
import java.util.Set;
import java.util.concurrent.TimeUnit;
import java.util.concurrent.atomic.AtomicBoolean;
import java.util.stream.Collectors;

import javax.jcr.Node;
import javax.jcr.PathNotFoundException;
import javax.jcr.Property;
import javax.jcr.PropertyIterator;
import javax.jcr.RepositoryException;
import javax.jcr.Session;

import org.apache.commons.io.FileUtils;
import org.apache.commons.io.FilenameUtils;
import org.apache.commons.io.IOUtils;
import org.apache.commons.lang.StringUtils;
import org.json.JSONObject;
import org.slf4j.Logger;
import org.slf4j.LoggerFactory;
import org.w3c.dom.Document;

/**
 * Extends BaseExecutor, which supplies the session, the map path, the dependency maps, the log
 * buffer and the file-extraction helpers used here. One instance serves one publishing run,
 * because setUp fixes all directories for that run.
 */
public class NodeJsExecutor extends BaseExecutor {

    /**
     * Serves two purposes. It is the DOCTYPE public identifier written into the generated
     * single-topic ditamap, and it is the key under which dumpDtdRulesForStp stores that map's
     * rules, so the DTD catalog has an entry for the generated map.
     */
    private static final String FAKE_DITAMAP_KEY = "Guides-STP-temp-map/dtd/STP-temp-map.dtd";
    /**
     * Repository node whose jcr:content binary holds the ready-made rules JSON stored under
     * FAKE_DITAMAP_KEY.
     */
    private static final String FAKE_DITAMAP_DTD_RULES_JSON_PATH = "/libs/fmdita/config/StpDitamapDtd.json";
    private static final Logger log = LoggerFactory.getLogger(NodeJsExecutor.class);
    /**
     * Zip unpacked into each run's unique directory by extractRhpj. Every path that setUp derives
     * assumes the PDFProject folder layout it produces.
     */
    public static final String NODE_ZIP_PATH = "/libs/fmdita/node_resources/PDFProject.zip";
    /**
     * Converts a document's public and system identifiers into schema JSON in extractDtdRules.
     */
    public Schema2JsonUtil schema2Json;
    /**
     * Stays null until initNodeJsContext finds a nodejs section in the default profile. setUp,
     * launchNodeJsThread and getNodeJsDtoForPublishing read the temp path, timeout and binary
     * paths from it.
     */
    private NodeJsContext nodeJsContext;

    private NodeJsService nodeJsService;
    /**
     * setUp sets this directory and every other project directory field below under
     * diskUniqueDirectory, so they are null before setUp has run.
     */
    private String projectContentsDir;
    /**
     * Receives the baseline copy of the dependencies when a diff output is requested.
     */
    private String secondaryProjectContentsDir;
    private String projectConditionDir;
    private String projectPresetsDir;
    private String projectTemplatesDir;
    private String projectLngvarFilesDir;
    private String citationFileDir;
    private String componentMappingDir;
    private String variableSetFileDir;
    private String rhpjPath;
    /**
     * Resolved from the map path in the constructor. extractComponentMappingFile replaces it with
     * the global profile when no folder profile matched.
     */
    private FolderProfile folderProfile;

    /**
     * Directory for storing the XMP file
     */
    private String projectXMPDir;

    /**
     * Created in setUp. extractFilesAndDependenciesOnDisk sets its target preset path before any
     * helper computes a path relative to that preset file.
     */
    private NativePresetParser presetParser;

    /**
     * When this payload has topics, getIsStp returns true and getNodeJsDtoForPublishing writes the
     * payload's files instead of resolving map dependencies.
     */
    private MultipleFilesPayloadDTO multipleFilesPayloadDTO;

    /**
     * The OutputJobManager is looked up through OSGi. When that service is absent, job stays null
     * and the Job.cancelIfRequired checks run with a null job.
     */
    public NodeJsExecutor(String mapPath, PublishThreadManager publishThreadManager, Map<String, Object> propList,
            Session session, Preset output, Schema2JsonUtil schema2Json,
            MultipleFilesPayloadDTO multipleFilesPayloadDTO) {
        super(mapPath, publishThreadManager, propList, session, output);
        this.folderProfile = FolderProfileService.getProfileByPath(mapPath, session);
        job = null;
        this.nodeJsContext = null;
        this.schema2Json = schema2Json;
        this.metadataList = output.metadataList;
        this.nodeJsService = new NodeJsService();
        this.multipleFilesPayloadDTO = multipleFilesPayloadDTO;
        OutputJobManager outputJobManager = (OutputJobManager) OSGIServiceUtil
                .getService(NodeJsExecutor.class, OutputJobManager.class);
        if (outputJobManager != null) {
            this.job = outputJobManager.getCurrentJob();
        }
    }

    /**
     * provides access to the project contents directory on disk
     */
    public String getProjectContentsDir() {
        return this.projectContentsDir;
    }

    /**
     * getNode throws a RepositoryException when the map path does not exist; initNodeJsContext
     * catches and logs it, leaving the context null. The settings themselves come from the default
     * profile, not from the map.
     */
    private void doInitNodeJsContext() throws RepositoryException {
        if (this.nodeJsContext == null && this.session != null) {
            Node mapNode = this.session.getNode(this.ditaMapRepoPath);
            if (mapNode != null) {
                setNodeJSContext();
            }
        } else if (this.nodeJsContext != null) {
            log.info("NodeJsContext already initialized");
        }
    }

    /**
     * Takes the nodejs section of ProfileService.DEFAULT_PROFILE, whatever map is being published.
     * It does nothing without a session or when a context is already set, and it only logs when
     * the profile or its nodejs section is missing.
     */
    private void setNodeJSContext() {
        if (this.nodeJsContext == null && this.session != null) {
            Profile profile = ProfileService.DEFAULT_PROFILE;
            if (profile != null) {
                if (profile.nodejs != null) {
                    log.info("Default Profile found. Setting nodejsContext");
                    this.nodeJsContext = profile.nodejs;
                } else {
                    log.error("NodeJsContext is null in the default profile");
                }
            } else {
                log.info("Default Profile not found");
            }
        } else if (this.nodeJsContext != null) {
            log.info("NodeJsContext already initialized");
        }
    }

    /**
     * A single-topic run skips the map-node lookup and reads the default profile directly.
     * Repository failures are logged here and not rethrown.
     */
    public void initNodeJsContext() {
        try {
            if (this.isStp) {
                setNodeJSContext();
            } else {
                doInitNodeJsContext();
            }
        } catch (RepositoryException e) {
            log.error("Error in initializing node js context", e);
        }

    }

    /**
     * Checks if a condition preset is to be used for publishing
     * 
     * @param preset
     * @return
     */
    private boolean isConditionPresetUsed(Preset preset) {
        // Case-insensitive match on "condition_preset" or "preset". Callers must ensure the mode
        // is not null, because equalsIgnoreCase is called on it.
        if (preset.getConditionMode().equalsIgnoreCase("condition_preset")
                || preset.getConditionMode().equalsIgnoreCase("preset")) {
            return true;
        }
        return false;
    }

    /**
     * Checks if ditaval file is to be used for publishing
     * 
     * @param preset
     * @return
     */
    private boolean isDitavalFileUsed(Preset preset) {
        // Case-insensitive match on "ditaval" or "path", the modes that name ditaval files
        // directly.
        if (preset.getConditionMode().equalsIgnoreCase("ditaval") || preset.getConditionMode().equalsIgnoreCase("path")) {
            return true;
        }
        return false;
    }

    /**
     * Returns empty when the condition mode is empty or "none", or when a preset list is used but
     * unset. Otherwise it returns an array that can hold null entries. Mode
     * matching ignores case.
     */
    public Optional<String[]> getDitaValRepoPaths(Preset preset) throws RepositoryException {
        // The empty check comes first, so the two mode tests below never see a null mode from this
        // method.
        if (StringUtils.isEmpty(preset.getConditionMode()) || preset.getConditionMode().equalsIgnoreCase("none")) {
            return Optional.empty();
        }

        // A single slot that is filled only in the one-path cases. A mode matching neither family
        // leaves it as [null], which extractDitaVal skips as an empty entry.
        String[] ditaValRepoPaths = new String[1];

        if (isConditionPresetUsed(preset)) {
            if (!StringUtils.isEmpty(preset.getConditionPreset())) {
                // A named condition preset is resolved against the map into one ditaval repo path.
                ditaValRepoPaths[0] = MapUtilities.getDitavalFromConditionalPreset(this.session, this.ditaMapRepoPath,
                        preset.getConditionPreset());
            } else {
                // This list can be null, in which case Optional.ofNullable below yields empty.
                ditaValRepoPaths = preset.ditaValPathList;
            }
        } else if (isDitavalFileUsed(preset)) {
            // A non-empty path list wins over the single path. For example, mode "ditaval" with no
            // list and a ditaValPath of /content/a.ditaval returns ["/content/a.ditaval"].
            if (preset.ditaValPathList != null && preset.ditaValPathList.length > 0) {
                ditaValRepoPaths = preset.ditaValPathList;
            } else if (!StringUtils.isEmpty(preset.getDitaValPath())) {
                ditaValRepoPaths[0] = preset.getDitaValPath();
            }
        }
        return Optional.ofNullable(ditaValRepoPaths);

    }

    /**
     * extracts dita val info from the preset and dumps content onto the temp folder
     * on disk
     * 
     * @param preset
     */
    @VisibleForTesting
    void extractDitaVal(Preset preset, String projectConditionDir, NativePresetParser presetParser)
            throws IOException, RepositoryException {
        // An empty Optional, including an unset preset list, becomes an empty array.
        String[] ditaValRepoPaths = getDitaValRepoPaths(preset).orElseGet(() -> {
            return new String[0];
        });
        // For a single-topic preset in condition-preset mode, the ditaval is generated from the
        // preset's StpConditions and written as stp-ditaval.ditaval. The return then skips the
        // repo-path copying even if paths were resolved above.
        if (preset.getIsStp() && this.isConditionPresetUsed(preset)) {
            List<StpConditions> stpConditions = preset.getStpConditions();
            try (InputStream inputStream = PublishUtils.getInstance()
                    .createConditionPresetDitavalFromStpConditions(stpConditions)) {
                if (inputStream != null) {
                    String diskDitaValPath = FilenameUtils.concat(projectConditionDir, "stp-ditaval.ditaval");
                    copyDitavalStreamToDisk(inputStream, presetParser, diskDitaValPath);
                }
            }
            return;
        }
        if (ditaValRepoPaths.length == 0) {
            return;
        }
        String[] repoPaths = ditaValRepoPaths;
        int length = ditaValRepoPaths.length;

        // Entries that are empty or name no existing node are skipped. Each file keeps its own
        // name on disk, so two repo ditavals with the same file name land on one disk path and the
        // later copy replaces the earlier.
        for (int i = 0; i < length; i++) {
            String ditaValRepoPath = repoPaths[i];
            if (!StringUtils.isEmpty(ditaValRepoPath) && session.nodeExists(ditaValRepoPath)) {
                try (InputStream inputStream = getInputStreamFromPath(ditaValRepoPath, session)) {
                    String diskDitaValPath = FilenameUtils.concat(projectConditionDir,
                            FilenameUtils.getName(ditaValRepoPath));
                    copyDitavalStreamToDisk(inputStream, presetParser, diskDitaValPath);
                }
            }
        }

    }

    /**
     * The copy replaces any existing file. The stored ditaValPath is relative to the folder of the
     * target preset file, so the preset in publish/presets refers up and across to the condition
     * folder. conditionMode is forced to "ditaval", because the build reads the copied file even
     * when a condition preset was chosen.
     */
    private void copyDitavalStreamToDisk(InputStream inputStream, NativePresetParser presetParser,
            String diskDitaValPath) throws IOException {
        java.nio.file.Path path = Paths.get(diskDitaValPath);
        Files.copy(inputStream, path, StandardCopyOption.REPLACE_EXISTING);
        String relDitavalPath = PathUtils.getRelativePath(FilenameUtils.getFullPathNoEndSeparator(presetParser.getTargetPresetPath()), diskDitaValPath);
        presetParser.setPathContent("ditaValPath", relDitavalPath);
        presetParser.setTextContent("conditionMode", "ditaval");
    }

    /**
     * Queues the node process and waits until it has finished
     * 
     * @param pb
     */
    @VisibleForTesting
    ExternalPublishProcess launchNodeJsThread(ProcessBuilder pb) {
        // Set true by the queued task when the process ends; it is also the monitor the task
        // notifies.
        AtomicBoolean taskFeedback = new AtomicBoolean(false);
        // The profile timeout is in seconds; for example, 600 becomes 600000 milliseconds for
        // ExternalPublishProcess.
        long timeoutMillis = TimeUnit.SECONDS.toMillis(nodeJsContext.getTimeout());
        ExternalPublishProcess process = new ExternalPublishProcess(pb, timeoutMillis, taskFeedback, outputHistoryPath,
                session);
        // The queue time is recorded on the output history node before queuing, so it marks when
        // the wait starts.
        NodeUtils.setCurrentTimer(outputHistoryPath, this.session, "queueTime", System.currentTimeMillis());
        publishThreadManager.queuePublishTask(process);
        // The queued task is expected to set taskFeedback and notify on it; the loop re-checks the
        // flag so spurious wakeups do not end the wait early. An interrupt is logged and the
        // interrupt flag restored once the wait ends, and the loop keeps waiting until the flag is set.
        boolean interrupted = false;
        synchronized (taskFeedback) {
            while (!taskFeedback.get()) {
                try {
                    taskFeedback.wait();
                } catch (InterruptedException e) {
                    log.error("Error running nodejs processing", e);
                    interrupted = true;
                }
            }
        }
        if (interrupted) {
            Thread.currentThread().interrupt();
        }
        // The inherited processExitValue is reduced to 0 on success or -1 on failure; the real
        // exit code is not kept.
        boolean bSucc = process.success.get();
        if (bSucc) {
            processExitValue = 0;
        } else {
            processExitValue = -1;
        }
        // Runs after the wait, so a cancel requested during the build is acted on only once the
        // process has finished.
        Job.cancelIfRequired(this.job);
        return process;
    }

    @VisibleForTesting
    void collectLog(ExternalPublishProcess process, NodeJsDto nodeJsDto) {
        String logString = "";
        try (InputStream is = new FileInputStream(nodeJsDto.getLogFilePath())) {
            logString = IOUtils.toString(is, "UTF-8");
        } catch (Exception e) {
            logString = process.getLog();
        }
        log.info(logString);
        logBuffer.append(logString);
    }

    /**
     * @param nodeExtractPath
     * @throws NodeJsExtractException
     */
    @VisibleForTesting
    void extractRhpj(String nodeExtractPath) throws NodeJsExtractException {
        String diskNodejsDirectory = nodeExtractPath;
        try {
            //get the zip file content
            File tempObj = new File(diskNodejsDirectory);
            if (tempObj.exists()) {
                FileUtils.deleteDirectory(tempObj);
            }
            tempObj.mkdirs();
            // The zip content is the jcr:data binary of the file's jcr:content child.
            Node node = this.session.getNode(NodeUrlUtil.appendJCRContent(NODE_ZIP_PATH));
            try (InputStream input = node.getProperty("jcr:data").getBinary().getStream()) {
                MiscUtils.unZip(input, diskNodejsDirectory);
            }
        } catch (Exception e) {
            throw new NodeJsExtractException("Failed to extract RHPJ in " + diskNodejsDirectory, e);
        }
    }

    /**
     * @param templatePath
     * @param templatesDirectory
     * @param presetParser
     * @throws NodeJsExtractException
     */
    @VisibleForTesting
    void extractTemplate(String templatePath, String templatesDirectory, NativePresetParser presetParser)
            throws NodeJsExtractException {
        try {
            String tplName = FilenameUtils.getName(templatePath);
            // From here on templatePath holds the folder path, which is also what the failure
            // message reports.
            templatePath = PathUtils.getNodeParentPath(templatePath);
            String relTplPath;
            if (this.session.nodeExists(templatePath)) {

                Node templateNode = this.session.getNode(templatePath);
                // Files referenced by the folder's layout files can live outside the template
                // folder, so they are collected first to find one root that covers them all.
                List<String> dependencies = computeTemplateDependencies(templatePath);

                List<String> allFiles = new ArrayList<>(dependencies);
                allFiles.add(FilenameUtils.separatorsToUnix(FilenameUtils.concat(templatePath, tplName)));

                /* find deepest common ancestor with all dependencies */
                String commonAncesstor = findDeepestCommonAncestorWithPaths(allFiles);

                /* create template directory in templates directory */
                String relativeTemplateDirToCommonAncesstor = PathUtils.getRelativePath(commonAncesstor, templatePath);

                //If template is directly in root folder then in relative path it will be empty, so creating template dir using tpl name.
                if (StringUtils.isEmpty(relativeTemplateDirToCommonAncesstor)) {
                    // An empty relative path means the template folder is itself the ancestor, so
                    // its base name becomes the folder created under templatesDirectory.
                    relativeTemplateDirToCommonAncesstor = FilenameUtils.getBaseName(templatePath);
                }
                String targetTemplateDirectory = Paths
                        .get(templatesDirectory, relativeTemplateDirToCommonAncesstor).toString();
                String targetTplPath = Paths.get(targetTemplateDirectory, tplName).toString();
                relTplPath = PathUtils.getRelativePath(FilenameUtils.getFullPathNoEndSeparator(presetParser.getTargetPresetPath()), targetTplPath);

                // Any earlier copy of this template folder is removed before the fresh copy.
                File tempObj = new File(targetTemplateDirectory);
                if (tempObj.exists()) {
                    FileUtils.deleteDirectory(tempObj);
                }
                tempObj.mkdirs();

                /* add template */
                //copy templatePath to targetTemplateDirectory
                com.adobe.fmdita.common.FileUtils.copyDirToDisk(templatePath, templateNode, targetTemplateDirectory);

                // copy each dependency below the templates directory
                for (String dependency : dependencies) {
                    String relativePath = PathUtils.getRelativePath(commonAncesstor, dependency);
                    String targetFilePath = Paths.get(templatesDirectory, relativePath).toString();
                    try {
                        com.adobe.fmdita.common.FileUtils.copyFileToDisk(dependency, this.session.getNode(dependency),
                                 targetFilePath);
                    } catch (PathNotFoundException e) {
                        // A missing dependency does not fail the extraction
                        log.error("Failed to copy dependency " + dependency + ", does not exist", e);
                    }
                }
                // The preset refers to the tpl file through a path relative to the preset file's
                // folder, computed above from targetTplPath.
                presetParser.setPathContent("template", relTplPath);
            }
        } catch (Exception e) {
            throw new NodeJsExtractException("Failed to extract template " + templatePath, e);
        }

    }

    /**
     * Collects the files (e.g. stylesheets) referred by the layout (plt) files
     * found in the template folder.
     * 
     * @param templatePath template folder repo path within AEM
     * @return a list of dependencies referred by the parsed plt files
     *
     */
    @VisibleForTesting
    List<String> computeTemplateDependencies(String templatePath) {
        List<String> layouts = com.adobe.fmdita.common.FileUtils.findFilesWithExtension(templatePath, ".plt", this.session);

        DependencyVisitor dependencyVisitor = new DependencyVisitor();
        dependencyVisitor.setHtmlParser(HTMLParser.getInstance()).setCssParser(CssParser.getInstance());
        for (String layout : layouts) {
            dependencyVisitor.visit(layout, this.session);
        }
        return dependencyVisitor.getDependencies();
    }

    /**
     * Copies the XMP File to Temp disk folder
     * 
     * @param xmpPath
     * @param diskUniqueDirectory
     * @param presetParser
     */
    private void extractXmpFilePath(String xmpPath, String diskUniqueDirectory, NativePresetParser presetParser) throws RepositoryException {
        if (!StringUtils.isEmpty(xmpPath) && session.nodeExists(xmpPath)) {
            try (InputStream is = getInputStreamFromPath(xmpPath, session)) {
                String diskXMPFilePath = FilenameUtils.concat(diskUniqueDirectory, FilenameUtils.getName(xmpPath));
                File xmpObj = new File(diskUniqueDirectory);
                if (xmpObj.exists()) {
                    FileUtils.deleteDirectory(xmpObj);
                }
                xmpObj.mkdirs();
                java.nio.file.Path path = Paths.get(diskXMPFilePath);
                Files.copy(is, path);
                String relXMPPath = PathUtils.getRelativePath(FilenameUtils.getFullPathNoEndSeparator(presetParser.getTargetPresetPath()), diskXMPFilePath);
                presetParser.setPathContent("xmpFilePath", relXMPPath);
            } catch (IOException e) {
                log.error("Error in setting xml file details in preset", e);
            }
        }
    }

    /**
     * Writes all language variables as a JSON file on disk
     * 
     * @param languageVariableDiskFolderPath
     * @throws IOException
     */
    private void extractLanguageVariableFile(String languageVariableDiskFolderPath) throws IOException {
        // Dumps the union of all language variables in the repository, not only those used by the
        // map, into all_lngvar.json in a freshly emptied folder.
        LanguageVariablesDumpDto languageVariablesDumpDto = TranslationLanguageVariableService.getInstance()
                .getAllLanguageVariablesUnionDumpDto(this.session);
        String lngVarsJSON = PublishUtils.gson.toJson(languageVariablesDumpDto);
        try (InputStream is = new ByteArrayInputStream(lngVarsJSON.getBytes(StandardCharsets.UTF_8))) {
            File lngVarDiskFolder = new File(languageVariableDiskFolderPath);
            if (lngVarDiskFolder.exists()) {
                FileUtils.deleteDirectory(lngVarDiskFolder);
            }
            lngVarDiskFolder.mkdirs();
            java.nio.file.Path path = Paths.get(languageVariableDiskFolderPath, "all_lngvar.json");
            Files.copy(is, path);
        }
    }

    /**
     * The configured path is used only when it is set and exists; otherwise the default path is
     * tried. If neither exists, the method warns and returns. Unlike the other extract methods,
     * the target folder is not emptied, because it is the shared settings folder that also
     * receives guides_topic_titles.json. A copy onto an existing file fails and is logged.
     */
    private void extractComponentMappingFile(String componentMappingFolderPath) throws RepositoryException {
        ComponentMappingConfig componentMappingConfig = new ComponentMappingConfig();
        if (folderProfile == null) {
            log.warn("FolderProfile for mapPath {} is not available defaulting to global profile ", this.ditaMapRepoPath);
            folderProfile = FolderProfileService.getGlobalProfile(this.session);
        }
        componentMappingConfig.setValues(null,folderProfile.getId(), this.session);
        String componentMappingPath = (!StringUtils.isEmpty(componentMappingConfig.getPath()) && this.session.nodeExists(componentMappingConfig.getPath())) ? componentMappingConfig.getPath() : componentMappingConfig.getDefaultPath();
        if (!this.session.nodeExists(componentMappingPath)) {
            log.warn("Component mapping  file not present at {}", componentMappingPath);
            return;
        }
        try (InputStream is = this.session.getNode(componentMappingPath).getNode("jcr:content").getProperty("jcr:data")
                .getBinary().getStream()) {
            File componentMappingDiskFolder = new File(componentMappingFolderPath);
            if (!componentMappingDiskFolder.exists()) {
                componentMappingDiskFolder.mkdirs();
            }
            java.nio.file.Path path = Paths.get(componentMappingFolderPath, componentMappingConfig.getFileName());
            Files.copy(is, path);
        } catch (Exception e) {
            log.error("Failed to extract component mapping file file due to {}", e.getMessage(), e);
        }
    }

    /**
     * Reads a fixed repository citation file and writes it as Default.bibxml in a freshly emptied
     * folder. A missing file only produces a warning, and copy failures are logged rather than
     * thrown.
     */
    private void extractCitationFile(String citationDiskFolderPath) throws RepositoryException {
        String citationRepoNodePath = "/var/dxml/citations/citation.xml";
        if (!this.session.nodeExists(citationRepoNodePath)) {
            log.warn("Citation file not present at {}", citationRepoNodePath);
            return;
        }
        try (InputStream is = this.session.getNode(citationRepoNodePath).getNode("jcr:content")
                .getProperty("jcr:data").getBinary().getStream()) {
            File citationDiskFolder = new File(citationDiskFolderPath);
            if (citationDiskFolder.exists()) {
                FileUtils.deleteDirectory(citationDiskFolder);
            }
            citationDiskFolder.mkdirs();
            java.nio.file.Path path = Paths.get(citationDiskFolderPath, "Default.bibxml");
            Files.copy(is, path);
        } catch (Exception e) {
            log.error("Failed to extract citation file due to {}", e.getMessage(), e);
        }
    }

    /**
     * Gets the DTD rules for the dependencies topics/ditamaps and caches them as an
     * xsdJSONCache map.
     * 
     * @param dep
     * @param xsdJSONCache
     * @param versionNode
     */
    private void extractDtdRules(Node dep, Map<String, String> xsdJSONCache, Node versionNode) {
        // The cache key is publicID followed by systemID, so documents sharing a schema are
        // converted once. When the parser exposes no DOCTYPE, top-level nodes named doctype-public
        // and doctype-system supply the identifiers. A missing identifier joins as the text
        // "null", so documents with neither share the key "nullnull". Any failure is logged, and
        // the caller moves on to the next dependency.
        try {
            String publicID = null;
            String systemID = null;
            DitaDoc ditaDoc = new DitaDoc(versionNode, dep);
            Document doc = ditaDoc.getDocument();
            if (doc.getDoctype() != null) {
                publicID = doc.getDoctype().getPublicId();
                systemID = doc.getDoctype().getSystemId();
            } else {
                for (org.w3c.dom.Node node = doc.getFirstChild(); node != null
                        && (publicID == null || systemID == null); node = node.getNextSibling()) {
                    if (node.getNodeName().equalsIgnoreCase("doctype-public")) {
                        publicID = node.getNodeValue();
                    } else if (node.getNodeName().equalsIgnoreCase("doctype-system")) {
                        systemID = node.getNodeValue();
                    }
                }
            }
            String key = publicID + systemID;
            if (xsdJSONCache.containsKey(key)) {
                return;
            }
            String jsonXSDData = schema2Json.getSchemaJSON(publicID, systemID, versionNode);
            xsdJSONCache.put(key, jsonXSDData);
        } catch (Exception e) {
            log.warn("Error: ", e);
        }
    }

    /**
     * Initializes Image List to keep track of all the images in dependency list.
     * 
     * @param flag        Flag indicates if images are required to be copied(true) or
     *                    not(false).
     * @param fullDepList Full Dependency List containing all the dependencies.
     * @param imageList   Image List which consists of all the images in the
     *                    dependency list.
     */
    @VisibleForTesting
    void updateImageList(boolean flag, List<Node> fullDepList, Set<String> imageList) {
        // Does nothing when flag is false. Each dependency is parsed from the node version that
        // depMap names for it, and every element whose class contains topic/image adds its
        // reference, resolved against the dependency. Because the try surrounds the whole loop,
        // one failure ends the scan for the remaining dependencies.
        try {
            if (flag) {
                for (Node dep : fullDepList) {
                    Node versionNode = session.getNode(depMap.get(dep.getPath()));
                    Job.cancelIfRequired(job);
                    DitaDoc ditaDoc = getDitaDoc(dep, versionNode);
                    // Documents that cannot be parsed contribute no images instead of stopping the
                    // scan.
                    if (ditaDoc == null)
                        continue;
                    List<Reference> imageRefs = ditaDoc.getReferences(e -> e.getAttribute("class").contains("topic/image"), false);
                    for (Reference ref : imageRefs) {
                        imageList.add(PathUtils.getResolvedRelativePath(dep, ref.getValue()));
                    }
                }
            }
        } catch (Exception e) {
            log.error(e.getMessage());
        }
    }

    /**
     * This method returns the DitaDoc document if created, otherwise null.
     * 
     * @param dep
     * @param versionNode
     * @return
     */
    private DitaDoc getDitaDoc(Node dep, Node versionNode) {
        // Returns null when parsing fails, and the exception is discarded.
        try {
            DitaDoc ditaDoc = new DitaDoc(versionNode, dep);
            return ditaDoc;
        } catch (Exception e) {
            return null;
        }
    }

    /**
     * Writes a JSON object mapping each dependency's disk path to its title into
     * PDFProject/settings/guides_topic_titles.json under rootFolder.
     */
    void dumpTitleMap(HashMap<String, String> pathToTitleMap, String rootFolder) {
        String diskPath = FilenameUtils.concat(rootFolder, "PDFProject/settings/guides_topic_titles.json");
        JSONObject pathToTitleJson = new JSONObject(pathToTitleMap);
        String pathToTitleData = pathToTitleJson.toString();
        InputStream content = new ByteArrayInputStream(pathToTitleData.getBytes(StandardCharsets.UTF_8));
        copyFileToDisk(content, diskPath);
    }

    /**
     * depMap must already hold an entry for every dependency's path, because that entry names the
     * version node read for its DOCTYPE. The cancel check runs once per dependency.
     */
    private Map<String, String> collectDTD(List<Node> fullDepList) throws RepositoryException {
        Map<String, String> xsdJSONCache = new HashMap<>();
        for (Node dep : fullDepList) {
            Node versionNode = this.session.getNode(this.depMap.get(dep.getPath()));
            Job.cancelIfRequired(this.job);
            this.extractDtdRules(dep, xsdJSONCache, versionNode);
        }
        return xsdJSONCache;
    }

    /**
     * Adds the prepared rules for the generated single-topic ditamap under FAKE_DITAMAP_KEY, so
     * the catalog covers the map written by extractStpDitamap. The rules node is reached through
     * the expanded-name form of jcr:content. Any failure is logged, and no DTD files are written.
     */
    private void dumpDtdRulesForStp(List<Node> fullDepList, String projectContentsDir) {
        try {
            Map<String, String> xsdJSONCache = collectDTD(fullDepList);
            String dtdRules = session.getNode(FAKE_DITAMAP_DTD_RULES_JSON_PATH)
                    .getNode("{http://www.jcp.org/jcr/1.0}content")
                    .getProperty("jcr:data")
                    .getString();
            xsdJSONCache.put(FAKE_DITAMAP_KEY, dtdRules);
            writeDTDToDisk(xsdJSONCache, projectContentsDir);
        } catch (Exception e) {
            log.error(e.getMessage());
        }

    }

    /**
     * Entries are numbered from 1 in HashMap iteration order. For example, two schemas become
     * dtd/1.json and dtd/2.json, and dtd/catalog.json maps each cache key to "1" or "2". Numbers
     * can differ between runs, so only the catalog ties a key to its file.
     */
    private void writeDTDToDisk(Map<String, String> xsdJSONCache, String projectContentsDir) {
        Map<String, String> catalog = new HashMap<>();
        int counter = 1;
        for (Map.Entry<String, String> entry : xsdJSONCache.entrySet()) {
            final String key = entry.getKey();
            String xsdJSON = entry.getValue();
            catalog.put(key, String.valueOf(counter));
            String diskPath = FilenameUtils.concat(projectContentsDir, "dtd/" + counter + ".json");
            InputStream content = new ByteArrayInputStream(xsdJSON.getBytes(StandardCharsets.UTF_8));
            copyFileToDisk(content, diskPath);
            counter++;
        }
        JSONObject catalogJson = new JSONObject(catalog);
        String diskPath = FilenameUtils.concat(projectContentsDir, "dtd/catalog.json");
        String catalogData = catalogJson.toString();
        InputStream content = new ByteArrayInputStream(catalogData.getBytes(StandardCharsets.UTF_8));
        copyFileToDisk(content, diskPath);
    }

    /**
     * Dumps DTD rules of all the dependencies on disk. Extracts the DTD of all the
     * dependent XMLs in fullDepList and puts it in projectContentsDir.
     * 
     * @param fullDepList        List containing all the dependencies.
     * @param projectContentsDir Location where the JSON file as generated is to be put.
     */
    void dumpDtdRules(List<Node> fullDepList, String projectContentsDir) {
        // Failures are logged and swallowed, so publishing continues without DTD files.
        try {
            Map<String, String> xsdJSONCache = collectDTD(fullDepList);
            writeDTDToDisk(xsdJSONCache, projectContentsDir);
        } catch (Exception e) {
            log.error(e.getMessage());
        }
    }

    /**
     * Computes CommonAncestor of all the dependencies.
     * 
     * @param outputType
     * @param fullDepList List of all the dependencies.
     */
    @VisibleForTesting
    void updateCommonAncestor(OutputType outputType, List<Node> fullDepList) {
        // On failure the inherited commonAncestor keeps its previous value, and later relative
        // paths are computed against it.
        try {
            commonAncestor = findDeepestCommonAncestor(fullDepList);
        } catch (Exception e) {
            log.error(e.getMessage());
        }
    }

    /**
     * Dependencies are gathered from the first selected topic only. depMap maps each path to
     * itself, because the current node is the content to publish. Metadata and DTD rules are
     * written first; every dependency is then copied under projectContentsDir, with the image flag
     * taken from imageList as filled by getFullDependencies.
     */
    void extractStpDependencies(Preset output, String projectContentsDir, OutputType outputType) throws RepositoryException {
        Set<String> imageList = new HashSet<>();
        List<Node> fullDepList = new ArrayList<>();
        depMap = new HashMap<>();
        referrerMap = new HashMap<>();
        this.getFullDependencies(output.getTopicsSelectedToPublish().get(0), fullDepList, imageList, null, false);
        for (Node dep : fullDepList) {
            depMap.put(dep.getPath(), dep.getPath());
        }

        updateCommonAncestor(outputType, fullDepList);
        /**
         * Metadata Part
         */
        List<DitaMetadataDto> metadataList = new ArrayList<>();
        for (Node dep : fullDepList) {
            DitaMetadataDto metadataDto = extractMetadata(this.session, dep.getPath());
            metadataList.add(metadataDto);
        }
        String metadataXmlPath = this.getTempOutputDirectoryPath() + "/PDFProject/contents";
        new MetadataManager().createMetadataFile(metadataXmlPath, this.commonAncestor, metadataList, false);
        // Passing false leaves imageList as getFullDependencies built it.
        updateImageList(false, fullDepList, imageList);
        dumpDtdRulesForStp(fullDepList, projectContentsDir);
        // Cleared after the metadata and DTD passes, before the file copies.
        cache = null;
        ResourceFactory rf = ResourceFactory.getInstance(session);
        depMap.keySet().forEach((nodePath) -> {
            Job.cancelIfRequired(this.job);
            extractFileToDisk(nodePath, projectContentsDir, depMap.get(nodePath), imageList.contains(nodePath),
                    outputType.toString(), rf);
        });
    }

    /**
     * Extracts dependencies for a ditamap.
     * 
     * @param nodeJsPreset       Instance of preset
     * @param projectContentsDir Contains complete address of the folder /
     *                           where the dependencies will be copied.
     * @param outputType         Instance of OutputType.
     */
    @VisibleForTesting
    void extractDependencies(Preset nodeJsPreset, String projectContentsDir, OutputType outputType) {
        // Relies on processedMapInfo, prepared elsewhere, for the dependency list, the version map
        // and the common ancestor. This method copies no content files. It writes the title map
        // keyed by disk path, the metadata file and the DTD rules, and any failure is logged and
        // swallowed.
        try {
            HashMap<String, String> projectTitleMap = new HashMap<>();
            List<Node> fullDepList = this.processedMapInfo.getFullDependencyList();
            referrerMap = new HashMap<>();
            depMap = this.processedMapInfo.getDependencies();
            commonAncestor = this.processedMapInfo.getCommonAncestor();
            
            List<DitaMetadataDto> metadataList = new ArrayList<>();
            for (Node dep : fullDepList) {
                projectTitleMap.put(getDiskPath(dep.getPath(), projectContentsDir, outputType.toString()), MiscUtils.getTitle(dep));
                DitaMetadataDto metadataDto = extractMetadata(this.session, dep.getPath());
                metadataList.add(metadataDto);
            }
            String metadataXmlPath = this.getTempOutputDirectoryPath() + "/PDFProject/contents";
            new MetadataManager().createMetadataFile(metadataXmlPath, this.commonAncestor, metadataList, false);
            dumpDtdRules(fullDepList, projectContentsDir);
            dumpTitleMap(projectTitleMap, diskUniqueDirectory);
            cache = null;
        } catch (Exception e) {
            log.error(e.getMessage());
        }
    }

    @VisibleForTesting
    DitaMetadataDto extractMetadata(Session session, String path) throws RepositoryException {
        // Throws PathNotFoundException when the node has no jcr:content/metadata child. The file
        // name is set only when the metadata node has properties, so an empty one yields a DTO
        // without a file name.
        Node metadataNode = session.getNode(path).getNode("jcr:content/metadata");
        DitaMetadataDto metadataDto = new DitaMetadataDto();
        if (metadataNode.hasProperties()) {
            metadataDto
                    .setMetadataProperties(extractMetadataValues(path, metadataNode))
                    .setFileName(path);
        }
        return metadataDto;
    }

    /**
     * Parse Metadata Node properties and values as available in repo.
     *
     * @param sourcePath
     * @param metadataNode
     * @return
     */
    private List<DitaMetadataPropertyDto> extractMetadataValues(String sourcePath, Node metadataNode) {
        // Multi-valued properties are flattened into one string by getAllValuesForProperty and
        // flagged as arrays; single values use their string form. A repository failure part-way
        // returns the properties collected so far.
        List<DitaMetadataPropertyDto> result = new ArrayList<>();
        try {
            PropertyIterator propIter = metadataNode.getProperties();
            while (propIter.hasNext()) {
                Property property = propIter.nextProperty();
                String propName = property.getName();
                if (property.isMultiple()) {
                    String strValue = getAllValuesForProperty(property);
                    result.add(new DitaMetadataPropertyDto()
                            .setPropertyName(propName)
                            .setPropertyValue(strValue)
                            .setArray(true));
                } else {
                    result.add(new DitaMetadataPropertyDto()
                            .setPropertyName(propName)
                            .setPropertyValue(property.getValue().getString())
                            .setArray(false));
                }
            }
        } catch (RepositoryException ex) {
            log.error("Failed while reading properties list for " + sourcePath, ex);
        }
        return result;
    }

    /**
     * Concatenates one topicref per selected topic, so an empty selection gives an empty string
     * and a map with no topicrefs. For example, with commonAncestor /c/ the topic /c/a/t.dita
     * yields href a/t.dita.
     */
    String getTopicRefString(List<String> selectedTopicsForPublishing) {
        String res = "";
        for (int i = 0; i < selectedTopicsForPublishing.size(); i++) {
            // commonAncestor is matched as literal text, and its first occurrence is removed. The result is the topic
            // path relative to the common ancestor, which is also the root of the contents
            // directory.
            String topicPath = StringUtils.replaceOnce(selectedTopicsForPublishing.get(i), this.commonAncestor, "");
            res += "  <topicref href=\"" + topicPath + "\" type=\"topic\">\n </topicref>\n";
        }
        return res;
    }


    @VisibleForTesting
    String extractStpDitamap(List<String> selectedTopicsForPublishing, String projectContentsDir, OutputType outputType) {
        // The DOCTYPE carries FAKE_DITAMAP_KEY as its public identifier, the same string
        // dumpDtdRulesForStp stores as a catalog key. The map is written as ditamap.ditamap in the
        // contents root. Because Files.copy is called without replace, an existing file makes it
        // fail; that failure is logged, and the path is returned anyway.
        String ditaMapContent = "<?xml version=\"1.0\" encoding=\"UTF-8\"?>\n" +
                "<!DOCTYPE map PUBLIC \"" +
                FAKE_DITAMAP_KEY +
                "\">\n" +
                "<map>\n" +
                getTopicRefString(selectedTopicsForPublishing) +
                "</map>";

        String ditamapPath = FilenameUtils.concat(projectContentsDir, "ditamap.ditamap");
        try {
            Files.copy(new ByteArrayInputStream(ditaMapContent.getBytes(StandardCharsets.UTF_8)),
                    Paths.get(ditamapPath));
        } catch (IOException e) {
            log.error("Failed to dump temporary ditamap as node dependency", e);
        }
        return ditamapPath;
    }

    /**
     * Writes the key space of the ditamap to disk and returns the disk path of
     * the ditamap.
     * 
     * @param projectContentsDir
     * @param output
     * @return
     */
    @VisibleForTesting
    String extractDitamap(String projectContentsDir, Preset output) {
        // The key space is read from the copy of the map in processedMapInfo's source directory,
        // not from the repository. Each key is rebuilt so that its defining map points into
        // projectContentsDir. The result is written to dtd/keyspace.json, and the disk map path is
        // returned even when that fails.
        OutputType outputType = output.outputType;
        ResourceFactory rf = ResourceFactory.getInstance(session);
        JcrResource res = (JcrResource) ReferenceFactory.getInstance().getReference(null, ditaMapRepoPath)
                .accept(rf);
        String diskMapPath = getDiskPath(ditaMapRepoPath, projectContentsDir, outputType.toString());
        try {
            // A map path that does not resolve to a JcrResource skips the key space, so no
            // keyspace.json is written.
            if (res != null) {
                String sourceMapPath = getDiskPath(this.ditaMapRepoPath, processedMapInfo.getDitaSourceDirectory(),
                        outputType.toString());
                MapDocument mapDocument = new MapDocument(sourceMapPath,
                        ProfileService.getProfileByPath(ditaMapRepoPath, session).schema.getParser());
                Map<String, Key> result = mapDocument.getKeySpace();
                for (Map.Entry<String, Key> entry : result.entrySet()) {
                    String href = entry.getValue().getHref();
                    String ditaMapPath = entry.getValue().getDitamap();
                    String content = entry.getValue().getContent();
                    String scope = entry.getValue().getScope();

                    // An absolute href is made relative to its defining map's folder. For example,
                    // /s/topics/a.dita defined in /s/maps/m.ditamap becomes ../topics/a.dita.
                    if (PathUtils.isAbsoluteLocalPath(href)) {
                        Path ditamapParent = Paths.get(ditaMapPath).getParent();
                        href = PathUtils.getRelativePath(ditamapParent.toString(), href);
                    }

                    // The defining map keeps its position relative to the source directory, so
                    // nested maps stay nested under projectContentsDir.
                    String ditaMapRelativePath = PathUtils.getRelativePath(this.processedMapInfo.getDitaSourceDirectory(), ditaMapPath);
                    Key newKey = new Key(FilenameUtils.concat(projectContentsDir, ditaMapRelativePath), href, content,
                            scope);
                    entry.setValue(newKey);
                }
                Gson gson = new Gson();
                String diskPath = FilenameUtils.concat(projectContentsDir, "dtd/keyspace.json");
                InputStream content = new ByteArrayInputStream(gson.toJson(result).getBytes(StandardCharsets.UTF_8));
                copyFileToDisk(content, diskPath);
            }
        } catch (Exception e) {
            log.error("Unable to getkeys", e);
        }
        return diskMapPath;
    }

    /**
     * The order matters: the context must exist before its temp path is read, the unique directory
     * must exist before the zip is unpacked into it, and the subdirectory fields follow from that
     * directory. createTempDirectory with the prefix "ditamap" gives each run its own folder under
     * the shared temp path.
     */
    public void setUp(Preset preset) throws IOException {
        this.initNodeJsContext();
        String tempDirectory = nodeJsContext.getTempPath();
        File tempObj = new File(tempDirectory);
        if (!tempObj.exists()) {
        new File(tempDirectory).mkdirs();
        }
        diskUniqueDirectory = Files.createTempDirectory(Paths.get(tempDirectory), "ditamap").toString();
        extractRhpj(diskUniqueDirectory);
        projectContentsDir = FilenameUtils.concat(diskUniqueDirectory, "PDFProject/contents");
        secondaryProjectContentsDir = FilenameUtils.concat(diskUniqueDirectory, "PDFProject/secondary-contents");
        projectConditionDir = FilenameUtils.concat(diskUniqueDirectory, "PDFProject/condition");
        projectPresetsDir = FilenameUtils.concat(diskUniqueDirectory, "PDFProject/publish/presets");
        projectTemplatesDir = FilenameUtils.concat(diskUniqueDirectory, "PDFProject/publish/templates");
        projectLngvarFilesDir = FilenameUtils.concat(diskUniqueDirectory, "PDFProject/publish/languages");
        citationFileDir = FilenameUtils.concat(diskUniqueDirectory, "PDFProject/citation");
        componentMappingDir = FilenameUtils.concat(diskUniqueDirectory, "PDFProject/settings");
        variableSetFileDir = FilenameUtils.concat(diskUniqueDirectory, "PDFProject/variable");
        rhpjPath = FilenameUtils.concat(diskUniqueDirectory, "PDFProject/PDFProject.rhpj");
        projectXMPDir = FilenameUtils.concat(diskUniqueDirectory, "PDFProject/xmp");
        presetParser = NativePresetParser.getInstance(preset);
        // Lets the parser fill preset details from the map and the session before the extract
        // helpers add paths to it.
        presetParser.enrichPresetInfo(ditaMapRepoPath, getIsStp(), session);
    }

    public NodeJsDto extractFilesAndDependenciesOnDisk(Preset output, String nodeJsOptions) {
        OutputType outputType = output.outputType;
        String buildDirectory;
        // A map build folder is named after the map's base name. A single-topic build gets a
        // random UUID, so concurrent single-topic runs never share an output folder.
        if(!output.getIsStp()) {
            buildDirectory = "build-" + FilenameUtils.getBaseName(ditaMapRepoPath);
        } else {
            String folderName = java.util.UUID.randomUUID().toString();
            buildDirectory = "build-STP-" + folderName;
        }
        try {
            String tempFileDirectory = Paths.get(diskUniqueDirectory, "temp-files").toString();
            buildDirectory = FilenameUtils.concat(diskUniqueDirectory, buildDirectory);

            // Must come before the extract calls, because each of them stores paths relative to
            // this preset file's folder.
            presetParser.setTargetPresetPath(FilenameUtils.concat(projectPresetsDir, output.getOutputTitle() + ".preset"));
            /*Extract templates */
            if (!StringUtils.isEmpty(output.getTemplatePath())) {
                extractTemplate(output.getTemplatePath(), projectTemplatesDir, presetParser);
            } else {
                /* Fall back to the default template */
                extractTemplate("/libs/fmdita/pdf/Basic/pdf.tpl", projectTemplatesDir, presetParser);
            }
            /* Copy ditaval file */
            extractDitaVal(output, projectConditionDir, presetParser);
            extractLanguageVariableFile(projectLngvarFilesDir);
            extractCitationFile(citationFileDir);
            extractComponentMappingFile(componentMappingDir);
            UserVariablesService userVariablesService = UserVariablesService.getInstance();
            userVariablesService.copyVariableSetFile(variableSetFileDir, projectContentsDir, log, session);
            /* The XMP file is only extracted for PDF output */
            if (outputType == OutputType.PDF) {
                extractXmpFilePath(output.getXmpFilePath(), projectXMPDir, presetParser);
            }
            // The output type is checked only after the shared files are extracted, so an
            // unsupported type still writes them before failing. Every failure in this method
            // surfaces as a GuidesException.
            if(outputType != OutputType.PDF && outputType != OutputType.FRANKLIN && outputType != OutputType.NATIVE_AEMSITE && outputType != OutputType.SERVICENOW
            ) {
                throw new GuidesException("Unsupported output type");
            }
            // Written only after all helpers have added their paths, so the file holds the
            // template, ditaval and XMP entries.
            presetParser.writePreset();
            return getNodeJsDtoForPublishing(output, nodeJsOptions, this.getIsStp(), buildDirectory, tempFileDirectory);
        } catch (Exception e) {
            throw new GuidesException("Error in extracting dependencies", e);
        }
    }

    /**
     * isSingleTopicPublishing is getIsStp(), so it is true for a multiple-file payload. That case
     * skips map dependencies, copies the payload files under their common ancestor, writes the TOC
     * and leaves the disk map path empty. Otherwise a single-topic preset gets a generated map and
     * a plain map gets its own, plus an optional baseline copy for the diff.
     */
    private NodeJsDto getNodeJsDtoForPublishing(Preset output, String nodeJsOptions, boolean isSingleTopicPublishing, String buildDirectory, String tempFileDirectory) throws RepositoryException {
        OutputType outputType = output.outputType;
        String logFilePath = FilenameUtils.concat(tempFileDirectory, "output.log");
        NodeJsDto nodeJsDto = new NodeJsDto().setDiskNodeJsDirectory(nodeJsContext.getNodeExtractPath()).setOutputDir(buildDirectory).setTempFilesDir(tempFileDirectory)
                .setPresetName(output.getOutputTitle()).setRhpjPath(rhpjPath).setLogFilePath(logFilePath)
                .setNodeBinaryPath(nodeJsContext.getNodeBinaryPath()).setBuildJsPath(nodeJsContext.getBuildJsPath())
                .setDitaOtOutputDir(this.projectContentsDir)
                .setDitaOtEnabled(isDitaOtEnabled(output));
        if(processedMapInfo != null) {
            nodeJsDto.setDitaOtTempFilesDir(processedMapInfo.getDitaOtTempDirectory());
        }
        if (!isSingleTopicPublishing){
            String diskDitaMapPath;
            String secondaryDitaMapDiskPath = null;
            if(output.getIsStp()){
                this.extractStpDependencies(output, projectContentsDir, outputType);
                diskDitaMapPath = extractStpDitamap(output.getTopicsSelectedToPublish(), projectContentsDir, outputType);
            } else {
                extractDependencies(output, projectContentsDir, outputType);
                diskDitaMapPath = extractDitamap(projectContentsDir, output);
                // Runs after extractDependencies and extractDitamap, because it overwrites depMap,
                // referrerMap and commonAncestor with the baseline's values.
                secondaryDitaMapDiskPath = extractDependenciesForVersionDiff(output, this.secondaryProjectContentsDir, outputType);
            }
            return nodeJsDto.setDiskDitaMapPath(diskDitaMapPath).setSecondaryDitaMapDiskPath(secondaryDitaMapDiskPath).setNodeJsOptions(nodeJsOptions);
        } else {
            if(this.multipleFilesPayloadDTO.getReferences() == null) {
                this.multipleFilesPayloadDTO.setReferences(new ArrayList<>());
            }
            List<String> htmlToPDFReferences = new ArrayList<>(this.multipleFilesPayloadDTO.getReferences());
            htmlToPDFReferences.addAll(this.multipleFilesPayloadDTO.getTopics().stream().map(TopicsDTO::getPath).collect(Collectors.toList()));
            // The ancestor covers both references and topics, so every payload file gets a path
            // inside projectContentsDir.
            this.commonAncestor = findDeepestCommonAncestorWithPaths(htmlToPDFReferences);
            dumpResources(this.multipleFilesPayloadDTO, this.projectContentsDir, ResourceFactory.getInstance(session));
            String projectTOCDir = FilenameUtils.concat(diskUniqueDirectory, "PDFProject/toc/Default.toc");
            // The TOC path is passed as both repo path and root. Its full disk path is used as
            // given, so the TOC lands at PDFProject/toc/Default.toc; nothing is written when the
            // payload TOC is empty.
            dumpFileToDisk(projectTOCDir, projectTOCDir, this.multipleFilesPayloadDTO.getToc());
            return nodeJsDto.setDiskDitaMapPath("");
        }
    }

    /**
     * Blocks until the queued build ends, and returns the expected output file path whether or not
     * the build succeeded. The inherited processExitValue tells callers which happened.
     */
    public String executeNodeProcess(NodeJsDto nodeJsDto, Preset preset) {
        ProcessBuilder nodeJsProcess = nodeJsService.getNodeJsProcess(nodeJsDto);
        ExternalPublishProcess process = launchNodeJsThread(nodeJsProcess);
        collectLog(process, nodeJsDto);
        return FilenameUtils.concat(nodeJsDto.getOutputDir(), preset.fileName);
    }

    /**
     * Returns null unless a diff output is requested. It resolves dependencies from the preset's
     * baseline, copies every one under secondaryProjectContentsDir and returns the disk path of
     * the map's own copy. That path is null when the map is not among them or when any failure
     * occurs, which is logged.
     */
    private String extractDependenciesForVersionDiff(Preset nodeJsPreset, String secondaryProjectContentsDir, OutputType outputType) {
        if(!nodeJsPreset.isCreateDiffOutput()) {
            return null;
        }
        String secondaryDitamapDiskpath = null;
        try {
            boolean flag = true;
            List<Node> fullDepList = new ArrayList<>();
            // Replaces the shared maps, so this must run after the primary extraction has used
            // them.
            depMap = new HashMap<>();
            referrerMap = new HashMap<>();
            Set<String> imageList = new HashSet<>();
            boolean checkContentValidation = false;
            depMap = this.getFullDependenciesUsingBaseline(nodeJsPreset.getDiffBaseline(), checkContentValidation);
            for (String dep : depMap.keySet()) {
                fullDepList.add(session.getNode(dep));
            }
            updateCommonAncestor(outputType, fullDepList);
            updateMetadata();
            updateImageList(flag, fullDepList, imageList);
            cache = null;
            ResourceFactory rf = ResourceFactory.getInstance(session);
            for (String nodePath : depMap.keySet()) {
                Job.cancelIfRequired(this.job);
                String fileDiskPath = extractFileToDisk(nodePath, secondaryProjectContentsDir, depMap.get(nodePath), imageList.contains(nodePath),
                        outputType.toString(), rf);
                if(nodePath.equals(this.ditaMapRepoPath)) {
                    secondaryDitamapDiskpath = fileDiskPath;
                }
            }
            return secondaryDitamapDiskpath;
        } catch (Exception e) {
            log.error(e.getMessage());
        }
        return secondaryDitamapDiskpath;
    }

    /**
     * Cleanup temp directory in which dependencies were copied
     * @param removeTemp
     */
    public void cleanUp(boolean removeTemp) {
        // Deletes the whole unique directory, including the build output, only when removeTemp is
        // true. A failure is logged and not thrown.
        try {
            if(! removeTemp) {
                return;
            }
            File folder = new File(this.diskUniqueDirectory);
            if(folder.exists()) {
                FileUtils.deleteDirectory(folder);
            }
        } catch (IOException e) {
            log.error("Failed to cleanup in NodeJsExecutor", e);
        }
    }


    /**
     * References are copied from the repository under their own paths, with no image flag and the
     * output type "pdf". Topics are written from the content in the payload instead of being read
     * from the repository. Both lists are placed relative to commonAncestor, which must be set
     * first.
     */
    private void dumpResources(MultipleFilesPayloadDTO multipleFilesPayloadDTO, String projectContentsDir, ResourceFactory rf) {
        multipleFilesPayloadDTO.getReferences().forEach((nodePath) -> {
            Job.cancelIfRequired(this.job);
            extractFileToDisk(nodePath, projectContentsDir, nodePath, false,
                    "pdf", rf);
        });

        multipleFilesPayloadDTO.getTopics().forEach((nodePath) -> {
            Job.cancelIfRequired(this.job);
            dumpFileToDisk(nodePath.getPath(), projectContentsDir, nodePath.getContent());
        });
    }

    /**
     * Empty content writes nothing and returns null. The disk path is the repo path with the first
     * occurrence of commonAncestor removed, joined to diskRootPath.
     */
    private String dumpFileToDisk(String repoPath, String diskRootPath, String contentString) {
        if(StringUtils.isEmpty(contentString)) {
            return null;
        }
        InputStream content = new ByteArrayInputStream(contentString.getBytes(StandardCharsets.UTF_8));
        String diskPath = FilenameUtils.concat(diskRootPath, StringUtils.replaceOnce(repoPath, this.commonAncestor, ""));
        return copyFileToDisk(content, diskPath);
    }

    @VisibleForTesting
    NodeJsExecutor setNodeJsService(NodeJsService nodeJsService) {
        this.nodeJsService = nodeJsService;
        return this;
    }

    /**
     * True only for a plain map run: the preset is not single-topic, no diff output is requested
     * and there is no multiple-file payload.
     */
    public boolean isDitaOtEnabled (Preset preset) {
        if(!preset.getIsStp() && !preset.isCreateDiffOutput() && !this.getIsStp()) {
            return true;
        }
        return false;
    }

    /**
     * Unlike the inherited isStp field, this is true only when a multiple-file payload with at
     * least one topic was passed in.
     */
    public boolean getIsStp(){
        if(this.multipleFilesPayloadDTO != null && !this.multipleFilesPayloadDTO.getTopics().isEmpty()){
            return true;
        }
        return false;
    }

}
