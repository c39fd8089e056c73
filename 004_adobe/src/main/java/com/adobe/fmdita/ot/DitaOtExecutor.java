/*
 * Publishes a DITA map by copying the map, its ditavals and its dependencies from the JCR
 * repository into a per-run disk directory and running DITA-OT over them, either as a local
 * process or by sending the command to an offload server. execute drives the flow:
 * initDitaOtContext picks the DITA-OT context from the map's profile, calculateAllReferences
 * builds depMap and commonAncestor, extractDependencies writes the files to disk, and
 * triggerDitaOt runs DITA-OT for the output type and returns the output path. Each run blocks the
 * calling thread until the queued publish task sets a shared flag. It then sets processExitValue
 * and appends the task log and the DITA-OT error file to logBuffer. extractDependencies must run
 * before triggerDitaOt, because triggerDitaOt reads the disk paths that extractDependencies stores
 * in fields.
 */
package com.adobe.fmdita.ot;

import com.adobe.aem.guides.common.TransformerProvider;
import com.adobe.fmdita.common.Environment;
import com.adobe.fmdita.common.NodeUtils;
import com.adobe.fmdita.common.NodeXrefValidator;
import com.adobe.fmdita.common.PathUtils;
import com.adobe.fmdita.ditacore.DitaDoc;
import com.adobe.fmdita.ditacore.Key;
import com.adobe.fmdita.ditacore.MapDocument;
import com.adobe.fmdita.ditacore.Reference;
import com.adobe.fmdita.ditacore.adapters.SimpleKeySpaceAdapter;
import com.adobe.fmdita.link.LinkManager;
import com.adobe.fmdita.output.OutputJobManager;
import com.adobe.fmdita.output.OutputType;
import com.adobe.fmdita.output.Preset;
import com.adobe.fmdita.output.PresetProperties;
import com.adobe.fmdita.profiles.DitaOtContext;
import com.adobe.fmdita.profiles.DomParser;
import com.adobe.fmdita.profiles.Profile;
import com.adobe.fmdita.profiles.ProfileService;
import com.adobe.fmdita.publish.manager.DITAOTOffloadPublishProcess;
import com.adobe.fmdita.publish.manager.ExternalPublishProcess;
import com.adobe.fmdita.publish.manager.PublishThreadManager;
import com.adobe.fmdita.service.Job;
import com.adobe.fmdita.service.OSGIServiceUtil;
import com.adobe.fmdita.uuid.concrete.ResourceFactory;
import com.adobe.guides.core.common.Constants;
import com.adobe.guides.core.dto.DitaContextDto;
import com.adobe.guides.core.dto.DitaOtDetailsDto;
import com.adobe.guides.core.exception.ContentException;
import com.adobe.guides.core.exception.DitaException;
import com.adobe.guides.core.service.DitaOtService;
import com.google.common.annotations.VisibleForTesting;

import java.io.BufferedReader;
import java.io.ByteArrayInputStream;
import java.io.File;
import java.io.FileInputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.InputStreamReader;
import java.io.PrintWriter;
import java.io.StringWriter;
import java.io.UnsupportedEncodingException;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.nio.file.LinkOption;
import java.nio.file.Path;
import java.nio.file.Paths;
import java.nio.file.StandardCopyOption;
import java.text.MessageFormat;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.HashSet;
import java.util.List;
import java.util.Map;
import java.util.Objects;
import java.util.Set;
import java.util.StringJoiner;
import java.util.concurrent.TimeUnit;
import java.util.concurrent.atomic.AtomicBoolean;

import javax.annotation.Nullable;
import javax.jcr.Node;
import javax.jcr.RepositoryException;
import javax.jcr.Session;
import javax.xml.parsers.ParserConfigurationException;
import javax.xml.transform.OutputKeys;
import javax.xml.transform.Transformer;
import javax.xml.transform.TransformerFactory;
import javax.xml.transform.dom.DOMSource;
import javax.xml.transform.stream.StreamResult;
import javax.xml.xpath.XPathExpressionException;

import org.apache.commons.io.FileUtils;
import org.apache.commons.io.FilenameUtils;
import org.apache.commons.lang.StringUtils;
import org.apache.commons.lang.SystemUtils;
import org.apache.jackrabbit.util.Text;
import org.json.JSONObject;
import org.slf4j.Logger;
import org.slf4j.LoggerFactory;
import org.w3c.dom.Document;
import org.w3c.dom.DocumentType;
import org.w3c.dom.NamedNodeMap;
import org.w3c.dom.NodeList;
import org.xml.sax.SAXException;

/**
 * Repository-to-disk DITA-OT executor. Most state it uses (depMap, commonAncestor,
 * diskUniqueDirectory, logBuffer, processExitValue, executorJobInfo) is inherited and shared
 * between the steps, so the steps must run in the order execute uses.
 */
public class DitaOtExecutor extends BaseExecutor {
    /**
     * Path segment under slingHome. For offloaded runs, every occurrence of slingHome joined with
     * this segment is rewritten to the shared mount location, so the remote host can resolve the
     * paths.
     */
    private static final String PROFILES = "profiles";

    private final Logger log = LoggerFactory.getLogger(getClass());

    /**
     * Extra DITA-OT arguments appended to the command for most output types. The HTML5 branch of
     * triggerDitaOt appends to this field itself, so that addition stays in place for later calls
     * on the same instance.
     */
    private String ditaOtCmdArgs = null;

    /**
     * Unset until initDitaOtContext assigns it. runDitaOT, execute, triggerDitaOt and both launch
     * methods dereference it, so it must be set before any of them run.
     */
    private DitaOtContext ditaOtContext;

    /**
     * Builds the command list and the ProcessBuilder from a DitaOtDetailsDto. The default is the
     * shared instance, and tests swap it through setDitaOtService.
     */
    private DitaOtService ditaOtService = DitaOtService.getInstance();

    /**
     * Set to true by the constructors only when a non-empty offload context map is passed.
     * runDitaOT uses it to choose between the remote and the local path.
     */
    private Boolean offloadPublishingFlag;

    private String offloadDitaOtServerUrl;

    private String offloadDitaOtSharedFileLocation;

    /**
     * Name of the DITA-OT output folder under diskUniqueDirectory. When null, triggerDitaOt uses
     * "build-" plus the map's base name, so "/x/user.ditamap" gives "build-user".
     */
    private String buildDirectory;

    /**
     * When set, getOsCmdArgs passes it as -Ddita.temp.dir, and getDitaOtJobFile looks for .job.xml
     * here before it scans diskUniqueDirectory/temp.
     */
    private String tempDitaOtDirectory;

    /**
     * Joined disk paths of the copied ditavals, written by extractDependencies and read by
     * triggerDitaOt.
     */
    private String extractedDitaValPath;

    /**
     * Disk path of the copied map, written by extractDependencies and passed to DITA-OT by
     * triggerDitaOt.
     */
    private String extractedDitaMapPath;

    /**
     * Leaves every field at its default. Callers must supply the context, session and paths
     * through setters or initDitaOtContext before they publish.
     */
    public DitaOtExecutor() {
    }

    /**
     * Test hook that replaces the command-building service with a stub.
     */
    @VisibleForTesting
    void setDitaOtService(DitaOtService mockService) {
        ditaOtService = mockService;
    }

    /**
     * Instantiates a new dita ot executor.
     *
     * @param mapPathRepo repository path of dita-map
     * @param ditavalRepo repository path of dita-val as array of string
     * @param generateSplitPDF flag to generate split pdf
     * @param ptm publish thread manager
     * @param executionPath cq path
     * @param customTransName Custom transformation name
     * @param ditaOtCmdArgs Ditaot command arguments
     * @param useBaseLine whether found baseline or no
     * @param baseLineName name of baseline coming from parent class
     * @param propList propetiy list
     * @param offloadOtContext DITA-OT offloading context info
     * @param session repository session
     */
    public DitaOtExecutor(String mapPathRepo, String ditavalRepo[], Boolean generateSplitPDF, PublishThreadManager ptm,
            String executionPath, String customTransName, String ditaOtCmdArgs, Boolean useBaseLine,
            String baseLineName, Map<String, Object> propList, Map<String, String> offloadOtContext, Session session) {

        // The base class stores the repository paths, the thread manager, the baseline choice and
        // the session. The fields below then add the DITA-OT-specific setup.
        super(mapPathRepo, ditavalRepo, generateSplitPDF, ptm, executionPath, customTransName, useBaseLine,
                baseLineName,
                propList, session);
        this.ditaOtContext = null;
        this.job = null;
        this.ditaOtCmdArgs = ditaOtCmdArgs;
        // The current job comes from the OSGi OutputJobManager. When that service isn't available,
        // job stays null, and the later cancellation checks receive null.
        OutputJobManager outputJobManager = (OutputJobManager) OSGIServiceUtil.getService(DitaOtExecutor.class,
                OutputJobManager.class);
        if (outputJobManager != null) {
            this.job = outputJobManager.getCurrentJob();
        }
        this.offloadPublishingFlag = false;
        // Offloading is switched on by any non-empty map, even one without the expected keys.
        // Absent keys leave the URL or location null, and runDitaOT then treats that as a
        // misconfiguration.
        if (offloadOtContext != null && !offloadOtContext.isEmpty()) {
            this.offloadPublishingFlag = true;
            this.offloadDitaOtServerUrl = offloadOtContext.get("publishing.offloaditaotserverurl");
            this.offloadDitaOtSharedFileLocation = offloadOtContext.get("publishing.offloadditaotmntfileloc");
            // slingHome is replaced with the offload context value, because this prefix is what
            // runDitaOT rewrites to the shared mount location.
            this.slingHome = offloadOtContext.get("slinghome");
        }
    }

    /**
     * Instantiates a new dita ot executor.
     *
     * @param mapPathRepo repository path of dita-map
     * @param ptm publish thread manager
     * @param propList propetiy list
     * @param offloadOtContext DITA-OT offloading context info
     * @param session repository session
     * @param output fmconnectors Preset object
     */
    public DitaOtExecutor(String mapPathRepo, PublishThreadManager ptm, Map<String, Object> propList,
            Map<String, String> offloadOtContext, Session session, Preset output) {
        // Takes the command arguments and the metadata list from the preset instead of separate
        // parameters, and otherwise repeats the job lookup and offload setup of the other
        // constructor.
        super(mapPathRepo, ptm, propList, session, output);
        this.ditaOtContext = null;
        this.job = null;
        this.ditaOtCmdArgs = output.ditaOtCmdArgs;
        OutputJobManager outputJobManager = (OutputJobManager) OSGIServiceUtil.getService(DitaOtExecutor.class,
                OutputJobManager.class);
        if (outputJobManager != null) {
            this.job = outputJobManager.getCurrentJob();
        }
        this.offloadPublishingFlag = false;
        if (offloadOtContext != null && !offloadOtContext.isEmpty()) {
            this.offloadPublishingFlag = true;
            this.offloadDitaOtServerUrl = offloadOtContext.get("publishing.offloaditaotserverurl");
            this.offloadDitaOtSharedFileLocation = offloadOtContext.get("publishing.offloadditaotmntfileloc");
            this.slingHome = offloadOtContext.get("slinghome");
        }
        this.metadataList = output.metadataList;
    }

    /**
     * A non-null argument always replaces the current context. With null, the context is filled
     * only when it is still unset and a session exists, from the profile found for the map node.
     * If no profile is found or the repository throws, the context stays null and only a log line
     * records it.
     */
    public void initDitaOtContext(DitaOtContext ditaOtContext) {
        if (ditaOtContext != null) {
            this.ditaOtContext = ditaOtContext;
        } else {
            if (this.ditaOtContext == null && this.session != null) {
                try {
                    Node mapNode = this.session.getNode(ditaMapRepoPath);
                    if (mapNode != null) {
                        Profile profile = ProfileService.getProfileByPath(mapNode);
                        if (profile != null) {
                            this.ditaOtContext = profile.ditaot;
                        }
                    }

                } catch (RepositoryException e) {
                    log.error(String.format("Error in initializing dita ot context %s", e.getMessage()));
                }
            }
        }
    }

    /**
     * Copies each listed ditaval that exists in the repository into diskUniqueDirectory under its
     * own file name, and joins the disk paths with the OS path-list separator. For example,
     * ["/c/a.ditaval", "", "/c/b.ditaval"] with directory /tmp/d gives
     * "/tmp/d/a.ditaval:/tmp/d/b.ditaval" on Unix. It returns an empty string when nothing is
     * copied and null only when the array is null. Two ditavals with the same file name share one
     * disk file, and the later copy replaces the earlier one.
     */
    public String extractDitaVal(String ditaValRepoPaths[], String diskUniqueDirectory)
            throws IOException, RepositoryException {
        // DITA-OT takes several ditaval files as one path list, so the platform's list separator
        // is used: ";" on Windows and ":" elsewhere.
        final String delimiter = SystemUtils.IS_OS_WINDOWS ? ";" : ":";
        StringJoiner finalDiskDitaValPath = new StringJoiner(delimiter);
        if (ditaValRepoPaths != null) {
            for (final String ditaValPath : ditaValRepoPaths) {
                if (!StringUtils.isEmpty((ditaValPath)) && session.nodeExists(ditaValPath)) {
                    // Try-with-resources closes the repository stream even when the copy fails.
                    // The IOException still propagates to the caller.
                    try (InputStream inputStream = getInputStreamFromPath(ditaValPath, session)) {
                        String diskDitaValPath = FilenameUtils.concat(diskUniqueDirectory,
                                FilenameUtils.getName(ditaValPath));
                        Path path = Paths.get(diskDitaValPath);
                        Files.copy(inputStream, path, StandardCopyOption.REPLACE_EXISTING);
                        finalDiskDitaValPath.add(diskDitaValPath);

                    }

                }
            }
            return finalDiskDitaValPath.toString();
        }
        return null;
    }

    /**
     * Packs every run input into a DitaOtDetailsDto, then runs DITA-OT either on the offload
     * server or as a local process. The result is not returned: it lands in processExitValue and
     * logBuffer through the launch methods.
     */
    public void runDitaOT(String diskDitaOTDirectory, String diskDitaMapPath, String diskDitaValPath,
            String outputDir, String outputTypeStr, String ditaotargs) {

        // The caller passes the context's extract root, and the DITA-OT installation sits one
        // folder below it.
        diskDitaOTDirectory = FilenameUtils.concat(diskDitaOTDirectory, Constants.DITA_OT_DIR_NAME.label());
        String configPath;
        // The Ant command template is kept per OS in the repository under a "win" or "unix" child,
        // chosen by the os.name system property.
        if (System.getProperty(Constants.OS_NAME_SYSTEM_PROP.label()).startsWith(Constants.WINDOWS.label())) {
            configPath = FilenameUtils.concat("/libs/fmdita/output/dita-ot-config", "win");
        } else {
            configPath = FilenameUtils.concat("/libs/fmdita/output/dita-ot-config", "unix");
        }
        String osCmdArgs = getOsCmdArgs(
            FilenameUtils.concat(configPath, "antcmd")
        );
        // The error file is the one both launch methods read back into logBuffer after the run, so
        // it must match the errorFile given to the DTO.
        errorfile = diskUniqueDirectory.concat(File.separator + "error.txt");

        // Copies the environment variables, Ant script, build file and library list from the
        // profile's context, so the service can build the same command for local and offloaded
        // runs.
        DitaContextDto contextDto = new DitaContextDto();
        contextDto
            .setEnvVars(ditaOtContext.envVars)
            .setAntScript(ditaOtContext.antScript)
            .setBuildXML(ditaOtContext.buildXML)
            .setLibs(ditaOtContext.getLibs());

        // The "|" item separator matches the pipe-separated argument template from getOsCmdArgs.
        DitaOtDetailsDto dto = new DitaOtDetailsDto();
        dto
            .ditaOtContext(contextDto)
            .diskDitaOTDirectory(diskDitaOTDirectory)
            .diskDitaMapPath(diskDitaMapPath)
            .diskDitaValPath(diskDitaValPath)
            .outputDir(outputDir)
            .outputTypeStr(outputTypeStr)
            .ditaotargs(ditaotargs)
            .osCmdArgs(osCmdArgs)
            .errorFile(errorfile)
            .diskUniqueDirectory(diskUniqueDirectory)
            .outputPathFile("outputPath.txt")
            .itemSeparator("|");

        // Takes the offload branch whenever the flag is anything other than Boolean.FALSE.
        if (!Boolean.FALSE.equals(offloadPublishingFlag)) {
            log.info("Offload Server URL: {}", this.offloadDitaOtServerUrl);
            String cmdAndArgsStr = StringUtils.EMPTY;
            // Flattens the command into one pipe-terminated string. For example, ["ant", "-f",
            // "build.xml"] becomes "ant|-f|build.xml|".
            List<String> cmdAndArgs = ditaOtService.getCommandAndArgs(dto);
            for (String tmp : cmdAndArgs) {
                cmdAndArgsStr += (tmp + "|");
            }
            // Both the shared location and the server URL must be non-null and non-empty before
            // anything is sent.
            if (offloadDitaOtSharedFileLocation != null && !"".equals(offloadDitaOtSharedFileLocation)
                    && offloadDitaOtServerUrl != null && !"".equals(offloadDitaOtServerUrl)) {
                log.info("offloadDitaOtSharedFileLocation : {}     slingHome :{}", this.offloadDitaOtSharedFileLocation,
                        slingHome);
                // Rewrites the local profile root to the shared mount. For example, with slingHome
                // /opt/sling and location /mnt/ot, "/opt/sling/profiles/p1/x" becomes
                // "/mnt/ot/p1/x". Paths that don't start with that exact prefix are sent
                // unchanged.
                cmdAndArgsStr = cmdAndArgsStr.replace(FilenameUtils.concat(slingHome, PROFILES),
                        offloadDitaOtSharedFileLocation);
                Map<String, String> cmdAndArgsMap = new HashMap<>();
                cmdAndArgsMap.put("cmdAndArgs", cmdAndArgsStr);
                cmdAndArgsMap.put("diskditaotdir",
                        diskDitaOTDirectory.replace(FilenameUtils.concat(slingHome, PROFILES),
                                offloadDitaOtSharedFileLocation));
                cmdAndArgsMap.put("diskuniquedir",
                        diskUniqueDirectory.replace(FilenameUtils.concat(slingHome, PROFILES),
                                offloadDitaOtSharedFileLocation));
                // The timeout is configured in seconds and sent in milliseconds, so 600 becomes
                // "600000".
                cmdAndArgsMap.put("timeoutmillis",
                        Long.toString(TimeUnit.SECONDS.toMillis(ditaOtContext.timeout)));
                // Turns "NAME=value" entries into "NAME|value," pairs, splitting at the first '='.
                // For example, ["A=1", "B=x=y"] becomes "A|1,B|x=y,". Each entry must contain '=',
                // because the substring calls assume the index is found.
                String[] envVars = this.ditaOtContext.envVars;
                String otherEnvVars = StringUtils.EMPTY;
                if (envVars != null && envVars.length > 0) {
                    for (String envVar : envVars) {
                        int indexDelimiter = envVar.indexOf('=');
                        String key = envVar.substring(0, indexDelimiter);
                        String value = envVar.substring(indexDelimiter + 1);
                        otherEnvVars += (key + "|" + value + ",");
                    }
                }
                cmdAndArgsMap.put("otherEnvVars",
                        otherEnvVars.replace(FilenameUtils.concat(slingHome, PROFILES),
                                offloadDitaOtSharedFileLocation));
                // Blocks until the remote task reports completion.
                launchDitaOtOffloadedThread(cmdAndArgsMap, offloadDitaOtServerUrl);
            } else {
                // Misconfigured offloading runs nothing and leaves processExitValue as it was. The
                // explanation goes into logBuffer, and the extra detail lines are added only for
                // empty strings, not for null values.
                log.error(
                        "DITA-OT Offloading mis-configuration, DITA-OT offloading is set to true but disk location or offload server url not defined");
                logBuffer.append("Failed to run dita-ot, offloading configurations incorrect");
                logBuffer.append(System.lineSeparator());
                if ("".equals(offloadDitaOtSharedFileLocation)) {
                    logBuffer.append("Shared File location on Offloaded instance not defined in configuration");
                    logBuffer.append(System.lineSeparator());
                }
                if ("".equals(offloadDitaOtServerUrl)) {
                    logBuffer.append("Offload Server URL not defined in configuration");
                    logBuffer.append(System.lineSeparator());
                }
            }
        } else {
            // Local run: the service builds the process, and launchDitaOtThread queues it and
            // waits for it.
            launchDitaOtThread(ditaOtService.getDitaOtProcess(dto));
        }
    }

    /**
     * A null node list counts as valid. Any returned node makes the document invalid, and each
     * node adds one logBuffer line with its href, so each node must carry an href attribute.
     */
    @Override
    protected boolean validateDoc(DitaDoc ditaDoc, String docPath) throws XPathExpressionException {

        NodeXrefValidator nodeXrefValidator = new NodeXrefValidator();
        log.info("Validating Document located at : {}", docPath);
        NodeList docVsErrorNodes = nodeXrefValidator.getInvalidNodeDetails(ditaDoc);
        final boolean isValidDoc = docVsErrorNodes == null ? true : docVsErrorNodes.getLength() > 0 ? false : true;
        if (!isValidDoc) {
            log.warn("Document is invalid located at : {}", docPath);
            for (int i = 0; i < docVsErrorNodes.getLength(); i++) {
                org.w3c.dom.Node item = docVsErrorNodes.item(i);

                logBuffer.append("Missing external scope attribute in xref: "
                        + item.getAttributes().getNamedItem("href").getNodeValue()
                        + " in " + docPath);
                logBuffer.append(System.lineSeparator());
            }
        }
        return isValidDoc;
    }

    /**
     * Gets the command arguments with jcr node.The jcr node holds information as what are the commands to be run by DITA-OT
     *
     * @param antCmdFile arguments for dita-ot are saved in a jcr node
     * @return the o s cmd args
     */
    public String getOsCmdArgs(String antCmdFile) {
        String osCmdArgs = null;

        try {
            // On Windows FilenameUtils.concat produces backslashes, which are not valid in a JCR
            // path, so they are turned into "/" before the lookup.
            antCmdFile = FilenameUtils.separatorsToUnix(antCmdFile);
            // The child name is written in expanded-name form, with the JCR namespace URI in
            // braces, which JCR resolves to jcr:content.
            Node node = session.getNode(antCmdFile + "/" + "{http://www.jcp.org/jcr/1.0}content");
            osCmdArgs = node.getProperty("jcr:data").getString();
            if (tempDitaOtDirectory != null) {
                osCmdArgs += String.format("|-Ddita.temp.dir=%s", tempDitaOtDirectory);
            }

        } catch (RepositoryException e) {
            log.warn("Error in geting arguments from node. Will use the default arguments, {}", e.getMessage());
            // Fallback template whose %s slots are filled from the DTO by the service, in the
            // order of the pipe-separated items.
            osCmdArgs = "%s|-f|%s|-Dargs.input=%s|-Dtranstype=%s|-Ddita.dir=%s|-Dbasedir=%s|-Doutput.dir=%s|-Dclean.temp=\"no\"|-Dargs.debug=\"yes\"|-logfile|%s|-DoutputLocation=%s";
        }

        return osCmdArgs;
    }

    /**
     * Run process for dita ot offloading.
     *
     * @param reqCmdandArgs command and arguments to be send to Offloaded Instance
     * @param offloadDitaOtServerUrl Offloaded Server URL
     */
    public void launchDitaOtOffloadedThread(Map<String, String> reqCmdandArgs, String offloadDitaOtServerUrl) {
        final AtomicBoolean taskFeedback = new AtomicBoolean(false);

        long timeoutMillis = TimeUnit.SECONDS.toMillis(ditaOtContext.timeout);
        DITAOTOffloadPublishProcess process = new DITAOTOffloadPublishProcess(reqCmdandArgs,
                offloadDitaOtServerUrl, timeoutMillis, taskFeedback, outputHistoryPath, session);
        NodeUtils.setCurrentTimer(outputHistoryPath, session, "queueTime",
                System.currentTimeMillis());
        publishThreadManager.queuePublishTask(process);

        // Waits on the flag's monitor until the publish task sets the flag. The loop guards
        // against spurious wakeups. When interrupted, the thread keeps waiting, because the flag is
        // still false, and restores its interrupt status once the wait is over.
        boolean interrupted = false;
        synchronized (taskFeedback) {
            while (!taskFeedback.get()) {
                try {
                    log.info("waiting to complete offload processing for DITA-OT");
                    taskFeedback.wait();
                } catch (InterruptedException e) {
                    log.error(MessageFormat.format("Error running Offloaded DITA-OT processing: {0}", e));
                    interrupted = true;
                }
            }
        }
        if (interrupted) {
            Thread.currentThread().interrupt();
        }

        // Depending on whether process was overall successful or not
        boolean bSucc = process.success.get();

        // Only success or failure reaches the caller: processExitValue is 0 or -1, not DITA-OT's
        // own exit code.
        if (bSucc) {
            processExitValue = 0;
        } else {
            processExitValue = -1;
        }

        logBuffer.append(process.getLog());


        logBuffer.append("Reading dita-ot logs.");

        logBuffer.append(System.lineSeparator());

        // A missing or unreadable error file does not fail the run. A note and the stack trace go
        // into logBuffer instead.
        try (
                BufferedReader br = new BufferedReader(
                        new InputStreamReader(new FileInputStream(errorfile), StandardCharsets.UTF_8))) {
            String line = br.readLine();
            while (line != null) {
                logBuffer.append(line);
                logBuffer.append(System.lineSeparator());

                line = br.readLine();
            }
        } catch (final IOException ex) {
            logBuffer.append("Failed to read dita-ot log file from disk.");
            logBuffer.append(System.lineSeparator());
            final StringWriter exc = new StringWriter();
            ex.printStackTrace(new PrintWriter(exc));
            logBuffer.append(exc.toString());
        }

    }

    /**
     * Local counterpart of launchDitaOtOffloadedThread. It queues an ExternalPublishProcess for
     * the given ProcessBuilder with the context timeout, blocks until the task signals, sets
     * processExitValue to 0 or -1, and appends the task log and the error file to logBuffer.
     */
    public void launchDitaOtThread(ProcessBuilder pb) {
        final AtomicBoolean taskFeedback = new AtomicBoolean(false);

        long timeoutMillis = TimeUnit.SECONDS.toMillis(ditaOtContext.timeout);
        ExternalPublishProcess process = new ExternalPublishProcess(pb,
                timeoutMillis, taskFeedback, outputHistoryPath, session);
        NodeUtils.setCurrentTimer(outputHistoryPath, session, "queueTime",
                System.currentTimeMillis());
        publishThreadManager.queuePublishTask(process);

        // Same wait as the offloaded run: the loop absorbs spurious wakeups, and an interrupt is
        // recorded and re-asserted only after the flag is set.
        boolean interrupted = false;
        synchronized (taskFeedback) {
            while (!taskFeedback.get()) {
                try {
                    taskFeedback.wait();
                } catch (InterruptedException e) {
                    log.error(MessageFormat.format("Error running DITA-OT processing: {0}", e));
                    interrupted = true;
                }
            }
        }
        if (interrupted) {
            Thread.currentThread().interrupt();
        }

        // Depending on whether process was overall successful or not
        boolean bSucc = process.success.get();
        if (bSucc) {
            processExitValue = 0;
        } else {
            processExitValue = -1;
        }
        // Checks for job cancellation right after the process finishes, before any log is read
        // into logBuffer.
        Job.cancelIfRequired(job);

        logBuffer.append(process.getLog());


        logBuffer.append("Reading dita-ot logs.");

        logBuffer.append(System.lineSeparator());

        try (final BufferedReader br = new BufferedReader(
                new InputStreamReader(new FileInputStream(errorfile), StandardCharsets.UTF_8))) {
            String line = br.readLine();
            while (line != null) {
                logBuffer.append(line);
                logBuffer.append(System.lineSeparator());

                line = br.readLine();
            }
        } catch (final IOException ex) {
            logBuffer.append("Failed to read dita-ot log file from disk.");
            logBuffer.append(System.lineSeparator());
            final StringWriter exc = new StringWriter();
            ex.printStackTrace(new PrintWriter(exc));
            logBuffer.append(exc.toString());
        }

    }

    /**
     * Finds DITA-OT's .job.xml. It checks tempDitaOtDirectory first, then each subfolder of
     * diskUniqueDirectory/temp, for example temp/abc/.job.xml, and returns the first that exists.
     * Folder listing order is unspecified, so with several matches any of them may win. If nothing
     * exists, it returns the last candidate path anyway, and it returns null only when no temp
     * directory was set and the temp folder can't be listed.
     */
    String getDitaOtJobFile() {
        String jobXmlPath = null;
        if (tempDitaOtDirectory != null) {
            jobXmlPath = FilenameUtils.concat(tempDitaOtDirectory, ".job.xml");
            // NOFOLLOW_LINKS makes a symbolic link count as present if the link itself exists,
            // whatever it points to.
            if (Files.exists(Paths.get(jobXmlPath), LinkOption.NOFOLLOW_LINKS)) {
                return jobXmlPath;
            }
        }
        String tempOutputDir = FilenameUtils.concat(diskUniqueDirectory, "temp");
        File file = new File(tempOutputDir);
        String[] children = file.list();
        if (children == null) {
            return jobXmlPath;
        }
        for (String child : children) {
            String parentDir = FilenameUtils.concat(tempOutputDir, child);
            if ((new File(parentDir)).isDirectory()) {
                jobXmlPath = FilenameUtils.concat(parentDir, ".job.xml");
                if (Files.exists(Paths.get(jobXmlPath), LinkOption.NOFOLLOW_LINKS)) {
                    return jobXmlPath;
                }
            }
        }
        return jobXmlPath;

    }

    /**
     * Parses the job file into executorJobInfo. When DITA-OT reports more parent levels than the
     * repository layout implies, the extra leading segments are cut from the topic list. For
     * example, job upLevels 3 and argument 1 give a diff of 2: map "a/b/m.ditamap" yields
     * otPathDiff "a/b", topic "a/b/t/x.dita" becomes "t/x.dita", and topics without that prefix
     * are dropped. With a diff of zero or less, the list is left as parsed.
     */
    void setUpExecutorJobInfo(int upLevels) throws IOException {

        String jobXmlPath = getDitaOtJobFile();

        JobInfoParserImpl jobInfoParser = new JobInfoParserImpl();
        executorJobInfo = jobInfoParser.parseJobInfo(jobXmlPath);

        int upLevelsDiff = executorJobInfo.getUpLevels() - upLevels;
        if (upLevelsDiff > 0) {
            String otPathDiff = Paths.get(executorJobInfo.getMapFile()).subpath(0, upLevelsDiff).toString();
            List<String> topics = new ArrayList<>();
            for (String topicPath : executorJobInfo.getDitaFileList()) {
                if (topicPath.startsWith(otPathDiff)) {
                    Path topicPathObj = Paths.get(topicPath);
                    topics.add(topicPathObj.subpath(upLevelsDiff, topicPathObj.getNameCount()).toString());
                }
            }
            executorJobInfo.setDitaFileList(topics);
            executorJobInfo.setOtPathDiff(otPathDiff);
        }

    }

    /**
     * Full publish for one output type. It sets up the context and disk directory, calculates
     * dependencies, copies them to disk and runs DITA-OT. It returns the output path, or "" when a
     * checked exception is caught. A ContentException marks the job failed instead of only being
     * logged.
     */
    public String execute(OutputType outputType) {
        initDitaOtContext(null);
        // Relies on initDitaOtContext having produced a context, either set earlier or read from
        // the map's profile.
        String tempDirectory = ditaOtContext.tempPath;
        File tempObj = new File(tempDirectory);
        if (!tempObj.exists()) {
            new File(tempDirectory).mkdirs();
        }

        try {
            // A directory set earlier, for example by a caller that extracted files itself, is
            // reused. Otherwise a fresh directory with a "ditamap" prefix is created under the
            // context's temp path.
            if (diskUniqueDirectory == null) {
                diskUniqueDirectory = Files.createTempDirectory(Paths.get(tempDirectory), "ditamap").toString();
            }
            log.info("dependency calculation started");
            Set<String> imageList = calculateAllReferences(outputType, false);
            log.info("dependency calculation ended");
            log.info("dependency dumping starting");
            extractDependencies(outputType, imageList);
            log.info("dependency dumping ending");
            return triggerDitaOt(outputType);
        } catch (IOException | RepositoryException | ParserConfigurationException | SAXException | DitaException
                | XPathExpressionException e) {
            log.debug("exception ocurred", e);
            log.error(e.getMessage());
        } catch (ContentException e) {
            job.setFailed(true);
        }
        return "";

    }

    /**
     * Resets the cache, updates metadata, then copies the ditavals, the map and every depMap entry
     * to diskUniqueDirectory. depMap must already be filled by calculateAllReferences. The stored
     * map and ditaval paths are what triggerDitaOt later passes to DITA-OT.
     */
    public void extractDependencies(OutputType outputType, Set<String> imageList) throws RepositoryException,
            IOException {
        cache = null;
        ResourceFactory rf = ResourceFactory.getInstance(session);
        updateMetadata();
        extractedDitaValPath = extractDitaVal(ditaValRepoPath, diskUniqueDirectory);
        extractedDitaMapPath = extractFileToDisk(ditaMapRepoPath, diskUniqueDirectory, ditaMapRepoPath, false,
            outputType.toString(), rf);
        extractFilesToDisk(outputType, imageList, rf);
    }

    /**
     * Runs DITA-OT for the output type on the files that extractDependencies copied to disk, and
     * returns what that type produces: an output folder, a file path, the AEM site output file or
     * the post-process directory. An empty string means no usable output.
     */
    public String triggerDitaOt(OutputType outputType) throws RepositoryException, IOException {

        String diskDitaMapPath = extractedDitaMapPath;
        String diskDitaValPath = extractedDitaValPath;

        String outputDirectory;
        if (buildDirectory == null) {
            // default is build-ditaMapName
            outputDirectory = "build-" + FilenameUtils.getBaseName(ditaMapRepoPath);
        } else {
            outputDirectory = buildDirectory;
        }
        Map<OutputType, PresetProperties> presetsMap = outputpresets.getPresetsMap();
        // Uses the preset's DITA-OT transtype, or "xhtml" when no preset is registered for the
        // type.
        String outputTypeStr = presetsMap.containsKey(outputType)
            ? presetsMap.get(outputType).ditaotTransType
            : "xhtml";
        String diskDitaOTDirectory = ditaOtContext.extractPath;
        // Counts how many folders the map sits below the common ancestor. A relative path such as
        // guides/user.ditamap gives 1, and setUpExecutorJobInfo compares this with DITA-OT's own
        // count.
        String ditaMapRepoRelPath = ditaMapRepoPath.replace(commonAncestor, "");
        int upLevels = StringUtils.countMatches(ditaMapRepoRelPath, "/");

        // customTransName must not be null. When non-empty, for example "myhtml", the argument "
        // -Dtranstype=myhtml" is appended after the configured arguments.
        String customTranstypeArg = customTransName.isEmpty() ? "" : " -Dtranstype=" + customTransName;
        switch (outputType) {
            case HTML5:
                // When dependencies lie outside the map's folder, generate.copy.outer=3 is added
                // to the HTML5 arguments.
                if (isContentOutOfScope()) {
                    this.ditaOtCmdArgs = this.ditaOtCmdArgs + " " + "-Dgenerate.copy.outer=3 ";
                }
                runDitaOT(
                    diskDitaOTDirectory,
                    diskDitaMapPath,
                    diskDitaValPath,
                    outputDirectory,
                    outputTypeStr,
                    ditaOtCmdArgs + customTranstypeArg + this.propArgs
                );
                // An output location written by the run can override the output folder through a
                // "dir" entry. Otherwise the build folder under diskUniqueDirectory is used, and
                // "" is returned if that folder doesn't exist.
                Map<String, String> outputLocation = getoutputLocation(diskUniqueDirectory);
                String tempOutputDir;
                if (!outputLocation.isEmpty() && outputLocation.containsKey("dir")) {
                    tempOutputDir = outputLocation.get("dir");
                } else {
                    tempOutputDir = FilenameUtils.concat(diskUniqueDirectory, outputDirectory);
                }
                Path responsivePath = Paths.get(tempOutputDir);
                if (Files.exists(responsivePath)) {
                    return responsivePath.toString();
                } else {
                    return "";
                }
            case PDF:
                // PDF runs put the context's pdfArgs in front of the usual arguments.
                runDitaOT(
                    diskDitaOTDirectory,
                    diskDitaMapPath,
                    diskDitaValPath,
                    outputDirectory,
                    outputTypeStr,
                    ditaOtContext.pdfArgs + " " + ditaOtCmdArgs + customTranstypeArg + this.propArgs
                );
                outputLocation = getoutputLocation(diskUniqueDirectory);

                if (!outputLocation.isEmpty() && outputLocation.containsKey("dir")) {
                    tempOutputDir = outputLocation.get("dir");
                } else {
                    tempOutputDir = FilenameUtils.concat(diskUniqueDirectory, outputDirectory);
                }
                Path pdfPath;
                // The file name comes from a "file" entry of the output location, or else from the
                // map's base name plus the preset extension, so user.ditamap with ".pdf" gives
                // user.pdf. The fallback requires a preset for this output type.
                if (!outputLocation.isEmpty() && outputLocation.containsKey("file")) {
                    pdfPath = Paths.get(tempOutputDir, outputLocation.get("file"));
                } else {
                    pdfPath = Paths.get(tempOutputDir,
                            FilenameUtils.getBaseName(diskDitaMapPath) + presetsMap.get(outputType).extension);
                }
                return pdfPath.toString();
            // EPUB follows the PDF path without pdfArgs. The returned path is not checked for
            // existence.
            case EPUB:
                runDitaOT(
                    diskDitaOTDirectory,
                    diskDitaMapPath,
                    diskDitaValPath,
                    outputDirectory,
                    outputTypeStr,
                    ditaOtCmdArgs + customTranstypeArg + this.propArgs
                );
                outputLocation = getoutputLocation(diskUniqueDirectory);
                if (!outputLocation.isEmpty() && outputLocation.containsKey("dir")) {
                    tempOutputDir = outputLocation.get("dir");
                } else {
                    tempOutputDir = FilenameUtils.concat(diskUniqueDirectory, outputDirectory);
                }
                if (!outputLocation.isEmpty() && outputLocation.containsKey("file")) {
                    pdfPath = Paths.get(tempOutputDir, outputLocation.get("file"));
                } else {
                    pdfPath = Paths.get(tempOutputDir,
                            FilenameUtils.getBaseName(diskDitaMapPath) + presetsMap.get(outputType).extension);
                }
                return pdfPath.toString();
            case AEMSITE:
                // DITA-OT runs for the site only when a common ancestor was found, and then only
                // with the context's siteArgs, not ditaOtCmdArgs or propArgs. The page removals
                // below run in either case.
                if (commonAncestor.length() > 0) {
                    runDitaOT(
                        diskDitaOTDirectory,
                        diskDitaMapPath,
                        diskDitaValPath,
                        outputDirectory,
                        outputTypeStr,
                        ditaOtContext.siteArgs
                    );
                    // The job file must be read right after the site run, because the split-PDF
                    // step below uses its topic list.
                    setUpExecutorJobInfo(upLevels);
                    if (generateSplitPDF) {
                        String splitArgs = ditaOtContext.siteArgs;
                        // The second run drops these target names as whole words. For example,
                        // "build-init preprocess site" becomes "  site", and a word like
                        // preprocess.x stays intact because no word boundary precedes it inside a
                        // longer token.
                        String[] invalidParams = {"build-init", "preprocess"};
                        for (String invalidParam : invalidParams) {
                            splitArgs =
                                splitArgs.replaceAll("\\b" + invalidParam + "\\b", StringUtils.EMPTY);
                        }

                        splitArgs = splitArgs + " \"-Dsplitpdf=yes\"";
                        runDitaOT(
                            diskDitaOTDirectory,
                            diskDitaMapPath,
                            diskDitaValPath,
                            outputDirectory,
                            "pdfx",
                            splitArgs + this.propArgs
                        );
                        // Maps each topic to its generated PDF when that file exists. For example,
                        // topic "t/x.dita" maps to baseDir/t/x.pdf, and topics without a PDF are
                        // left out.
                        topicPDFMap = new HashMap<>();
                        String baseDir = FilenameUtils.concat(diskUniqueDirectory, outputDirectory);
                        executorJobInfo
                            .getDitaFileList()
                            .forEach(topic -> {
                                Path pdfPath1 = Paths.get(
                                        baseDir,
                                    FilenameUtils.removeExtension(topic) + ".pdf"
                                );
                                if (Files.exists(pdfPath1)) {
                                    topicPDFMap.put(topic, pdfPath1.toString());
                                }
                            });
                    }
                }
                // Topics used only as conref targets (not also as href targets) are removed from
                // the output list first, then key-definition targets nobody keyrefs, then
                // resource-only topics.
                List<String> conrefTargets = getConrefTargets();
                conrefTargets.removeAll(getHrefTargets());
                removeConrefPages(getOutputTopicsList(), getRepoBasePath(), conrefTargets);
                removeNonReferencedKeyDefTargets(getOutputTopicsList(), getRepoBasePath(), getDitaMapRepoPath(),
                        getKeyDefTargets(), getKeyRefTargets());
                removeResourceOnlyPages(getOutputTopicsList(), getRepoBasePath(), getDitaMapRepoPath(),
                        getResourceOnlyTargets());
                return getOutputFile();
            case CUSTOM:
            case JSON:
                // CUSTOM and JSON ignore the preset transtype and use customTransName. Their
                // output folder is resolved the same way as for HTML5.
                outputTypeStr = customTransName;
                runDitaOT(
                    diskDitaOTDirectory,
                    diskDitaMapPath,
                    diskDitaValPath,
                    outputDirectory,
                    outputTypeStr,
                    ditaOtCmdArgs + customTranstypeArg + this.propArgs
                );
                outputLocation = getoutputLocation(diskUniqueDirectory);
                if (!outputLocation.isEmpty() && outputLocation.containsKey("dir")) {
                    tempOutputDir = outputLocation.get("dir");
                } else {
                    tempOutputDir = FilenameUtils.concat(diskUniqueDirectory, outputDirectory);
                }
                Path outputPath = Paths.get(tempOutputDir);
                if (Files.exists(outputPath)) {
                    return outputPath.toString();
                } else {
                    return "";
                }
            case DITA:
                outputTypeStr = customTransName;
                // DITA output passes only the configured arguments and propArgs, with a leading
                // space and no transtype suffix.
                String ditaOtArgs = " " + ditaOtCmdArgs + this.propArgs;
                runDitaOT(
                    diskDitaOTDirectory,
                    diskDitaMapPath,
                    diskDitaValPath,
                    outputDirectory,
                    outputTypeStr,
                    ditaOtArgs
                );
                // A failed run returns "" before the job file is read, so executorJobInfo is not
                // refreshed.
                if (getExitValue() != 0) {
                    return "";
                }
                setUpExecutorJobInfo(upLevels);
                // After the job info is parsed, DOCTYPEs of the output maps are restored from
                // their sources, and the post-process directory recorded in the job file is
                // returned.
                fixDocTypes(FilenameUtils.concat(diskUniqueDirectory, outputDirectory));
                return executorJobInfo.getPostProcessDir();
            default:
                return "";
        }
    }

    /**
     * Parses a file without DTD validation, so the DITA doctypes need not be resolvable on disk.
     */
    Document loadXml(String ditaPath) throws ParserConfigurationException, SAXException, IOException {
        DomParser parser = new DomParser();
        parser.setNonValidating();
        return parser.parse(Files.newInputStream(Paths.get(ditaPath)));
    }

    @VisibleForTesting
    void fixDocType(String srcPath, String destPath) {

        try {
            Document srcDocument = loadXml(srcPath);
            Document destDocument = loadXml(destPath);
            DocumentType srcDocType = srcDocument.getDoctype();
            DocumentType destDocType = destDocument.getDoctype();
            if (srcDocType == null) {
                return;
            }

            if (destDocType != null &&
                    (destDocType.getSystemId().equals(srcDocType.getSystemId())
                            && destDocType.getPublicId().equals(srcDocType.getPublicId()))) {
                return;
            }

            TransformerFactory transformerFactory = TransformerProvider.newInstance();
            Transformer transformer = transformerFactory.newTransformer();
            transformer.setOutputProperty(OutputKeys.DOCTYPE_PUBLIC, srcDocType.getPublicId());
            transformer.setOutputProperty(OutputKeys.DOCTYPE_SYSTEM, srcDocType.getSystemId());
            DOMSource domSource = new DOMSource(destDocument);
            StreamResult streamResult = new StreamResult(new File(destPath));
            transformer.transform(domSource, streamResult);
        } catch (Exception e) {
            log.error("Error in fixing doc type from {} to {}", srcPath, destPath, e);
        }
    }

    String cleanSrcPath(String src) {
        boolean isWindows = System.getProperty("os.name").startsWith("Windows");
        src = src.replaceFirst(isWindows ? "^file:///" : "^file://", "");
        src = src.replaceFirst(isWindows ? "^file:/" : "^file:", "");
        return Paths.get(src).toString();
    }

    @VisibleForTesting
    void fixDocTypes(String outputDirectory) {
        try {
            log.info("Fixing doc types");
            String jobXmlPath = getDitaOtJobFile();
            if (StringUtils.isEmpty(jobXmlPath)) {
                log.warn(".job.xml file not was not found");
                return;
            }
            Document document = loadXml(jobXmlPath);
            NodeList files = document.getElementsByTagName("file");
            for (int i = 0; i < files.getLength(); i++) {
                org.w3c.dom.Node file = files.item(i);
                NamedNodeMap attrs = file.getAttributes();
                if (attrs != null
                        && "ditamap".equals(attrs.getNamedItem("format").getNodeValue())) {
                    String path = attrs.getNamedItem("path").getNodeValue();
                    String src = attrs.getNamedItem("src").getNodeValue();
                    src = cleanSrcPath(src);
                    String absoluteDestPath = FilenameUtils.concat(outputDirectory, path);
                    fixDocType(src, absoluteDestPath);
                }
            }
            log.info("Fixing doc types completed");
        } catch (Exception e) {
            log.error("Error in fixing doc types", e);
        }
    }

    /**
     * Writes {"assets": [...]} with the job's image list to assets-list.json in the given folder,
     * so executorJobInfo must already be parsed.
     */
    public void dumpAssetsList(String ouputDirectory) {

        String diskPath = FilenameUtils.concat(ouputDirectory, "assets-list.json");
        HashMap<String, List<String>> imageMap = new HashMap<>();
        imageMap.put("assets", executorJobInfo.getImageList());
        JSONObject json = new JSONObject(imageMap);
        String jsonString = json.toString();
        InputStream content = new ByteArrayInputStream(jsonString.getBytes(StandardCharsets.UTF_8));
        copyFileToDisk(content, diskPath);
    }

    /**
     * Removes, in place, each topic whose repository path is one of the conref targets. For
     * example, base "/content/docs" and topic "t/x.dita" give "/content/docs/t/x.dita".
     * Backslashes from concat on Windows are turned to "/" so the paths compare with repository
     * paths.
     */
    public static void removeConrefPages(
            List<String> listTopics,
            String baseRepoPath,
            List<String> conrefTargets
        ) {
        listTopics.removeIf(topicPath -> {
            String repoTopicPath = FilenameUtils.separatorsToUnix(
                    FilenameUtils.concat(baseRepoPath, topicPath)
                );
            return conrefTargets.contains(repoTopicPath);
        });
    }

    /**
     * Removes, in place, topics that appear only as resource-only references. References are
     * resolved against the map path and topics against the base path, and a logBuffer note is
     * written for each removed topic because links to it will break.
     */
    public void removeResourceOnlyPages(
            List<String> listTopics,
            String baseRepoPath,
            String ditaMapRepoPath,
            Set<String> resourceOnlyReferences
        ) {
        List<String> modifiedResourceOnlyReferences = new ArrayList<>();
        for (String element : resourceOnlyReferences) {
            String path = PathUtils.getAbsolutePath(ditaMapRepoPath, element);
            modifiedResourceOnlyReferences.add(path);
        }
        listTopics.removeIf(topicPath -> {
            String repoTopicPath = PathUtils.getAbsolutePath(baseRepoPath, topicPath);
            if (modifiedResourceOnlyReferences.contains(repoTopicPath)) {
                logBuffer.append(System.lineSeparator());
                logBuffer.append(
                        "Cross References for " +
                        repoTopicPath +
                        " will be broken because it is added as resource-only."
                    );
                logBuffer.append(System.lineSeparator());
            }
            return modifiedResourceOnlyReferences.contains(repoTopicPath);
        });
    }

    /**
     * Removes, in place, each topic that is a key-definition target but not a keyref target. Both
     * sets are resolved against the map path first. For example, a topic defined by a key that
     * nothing references is dropped, while one that some keyref points to stays.
     */
    public static void removeNonReferencedKeyDefTargets(
            List<String> listTopics,
            String baseRepoPath,
            String ditaMapRepoPath,
            Set<String> keyDefTargets,
            Set<String> keyRefTargets
        ) {
        Set<String> modifiedKeyDefTargets = new HashSet<>();
        Set<String> modifiedKeyRefTargets = new HashSet<>();
        for (String element : keyDefTargets) {
            String path = PathUtils.getAbsolutePath(ditaMapRepoPath, element);
            modifiedKeyDefTargets.add(path);
        }
        for (String element : keyRefTargets) {
            String path = PathUtils.getAbsolutePath(ditaMapRepoPath, element);
            modifiedKeyRefTargets.add(path);
        }
        listTopics.removeIf(t -> {
            String repoTopicPath = PathUtils.getAbsolutePath(baseRepoPath, t);
            if (
                modifiedKeyDefTargets.contains(repoTopicPath) &&
                !modifiedKeyRefTargets.contains(repoTopicPath)
            ) {
                return true;
            }
            return false;
        });
    }

    /**
     * getFullPath keeps the trailing separator, so "/c/docs/u.ditamap" gives "/c/docs/". The
     * result is true whenever commonAncestor differs from that folder, for example when
     * dependencies sit above the map's folder.
     */
    @VisibleForTesting
    boolean isContentOutOfScope() {
        String mapPath = FilenameUtils.getFullPath(ditaMapRepoPath);
        return !Objects.equals(commonAncestor, mapPath);
    }

    /**
     * Extracts into diskUniqueDirectory, which must be set.
     */
    void extractFilesToDisk(OutputType outputType, Set<String> imageList, ResourceFactory rf) {
        extractFilesToDisk(outputType, imageList, rf, diskUniqueDirectory);
    }

    /**
     * extract files to disk.
     *
     * @param outputType the output type
     * @param imageList the image list
     * @param rf the rf
     * @param diskRootPath disk path of the root
     */
    public void extractFilesToDisk(OutputType outputType, Set<String> imageList,
            ResourceFactory rf, String diskRootPath) {
        depMap
            .keySet()
            .forEach(nodePath -> {
                Job.cancelIfRequired(job);
                extractFileToDisk(
                    nodePath,
                    diskRootPath,
                    depMap.get(nodePath),
                    imageList.contains(nodePath),
                    outputType.toString(),
                    rf
                );
            });
    }

    /**
     * For each dependency whose resolved forward references include a path ending in "ditaval",
     * adds the full dependency tree of that file to depMap, and maps every path to itself. Paths
     * already collected from an earlier tree are skipped, to avoid walking the same subtree twice.
     */
    void addDependenciesForDitavalBranchFilteringDitaOt() throws RepositoryException,
            ParserConfigurationException, IOException, DitaException, SAXException {
        Set<String> newDepPaths = new HashSet<>();
        Map<String, Key> keySpace = getKeySpaceMap();
        SimpleKeySpaceAdapter keySpaceAdapter = new SimpleKeySpaceAdapter();
        Map<String, String> simpleKeySpace = keySpaceAdapter.adapt(keySpace);
        for (String depPath : depMap.keySet()) {
            if (newDepPaths.contains(depPath)) continue;
            Set<String> forwardRefs = getForwardRefs(depPath, simpleKeySpace);
            if (forwardRefs == null) {
                continue;
            }
            boolean isDitavalPresent = false;
            for (String forwardRef : forwardRefs) {
                if (forwardRef.endsWith("ditaval")) {
                    isDitavalPresent = true;
                    break;
                }
            }
            if (isDitavalPresent) {
                List<Node> deps = new ArrayList<>();
                getFullDependencies(depPath, deps, new HashSet<String>(), keySpace);
                for (Node dep : deps) {
                    newDepPaths.add(dep.getPath());
                }
            }
        }
        // depMap is written only after the loop, because adding keys to a HashMap while iterating
        // its keySet would throw ConcurrentModificationException.
        newDepPaths.addAll(depMap.keySet());
        for (String depPath : newDepPaths) {
            depMap.put(depPath, depPath);
        }
    }

    /**
     * Resolves the node's outgoing references through the simplified key space and the shared
     * cache. A null result means the caller skips this dependency.
     */
    @Nullable
    @VisibleForTesting
    Set<String> getForwardRefs(String depPath, Map<String, String> keySpace)
            throws RepositoryException,
            UnsupportedEncodingException {
        return LinkManager.getResolvedForwardRefs(
                session.getNode(depPath),
                keySpace,
                cache,
                false
            );
    }

    /**
     * Builds the key space from the map node, which requires the map to exist at ditaMapRepoPath.
     */
    @VisibleForTesting
    Map<String, Key> getKeySpaceMap()
            throws RepositoryException, SAXException, IOException, ParserConfigurationException,
            DitaException {
        Node ditamapNode = session.getNode(ditaMapRepoPath);
        MapDocument mapDoc = new MapDocument(ditamapNode);
        return mapDoc.getKeySpace();
    }

    /**
     * Fills depMap (repository path to the path content is read from), sets commonAncestor, and
     * returns the image list. It has three routes: a baseline supplies the map directly, partial
     * dependencies are extended with the map and ditaval-filtered branches, or a full traversal
     * runs. Content validation is asked for AEM site, HTML5 and native outputs.
     */
    public Set<String> calculateAllReferences(OutputType outputType, boolean isNativeOutput)
            throws RepositoryException,
            ParserConfigurationException, SAXException, IOException, DitaException,
            XPathExpressionException {
        boolean flag = true;
        depMap = new HashMap<>();
        referrerMap = new HashMap<>();
        Set<String> imageList = new HashSet<>();

        boolean checkContentValidation = outputType == OutputType.AEMSITE ||
                outputType == OutputType.HTML5 || isNativeOutput;

        List<Node> fullDepList;
        if (useBaseline) {
            // Baseline values may differ from their keys. The image pass below opens the node at
            // the value as the version and the key node as the source.
            depMap = getFullDependenciesUsingBaseline(baselineName, checkContentValidation);
            fullDepList = new ArrayList<>();

            for (String dep : depMap.keySet()) {
                fullDepList.add(session.getNode(dep));
            }
        } else {
            flag = false;
            fullDepList = new ArrayList<>();

            // A null partial list means none is available, so the full traversal runs instead. A
            // non-null list gets the map node added explicitly.
            List<Node> partialDepList = getPartialDependencies(checkContentValidation);
            if (partialDepList != null) {
                fullDepList = new ArrayList<>(partialDepList);
                fullDepList.add(session.getNode(ditaMapRepoPath));
                depMap.clear();
                for (Node dep : fullDepList) {
                    depMap.put(dep.getPath(), dep.getPath());
                }
                addDependenciesForDitavalBranchFilteringDitaOt();
            } else {
                // The full traversal also fills imageList, which the caller uses as image flags
                // during extraction.
                getFullDependencies(ditaMapRepoPath, fullDepList, imageList, checkContentValidation);
                for (Node dep : fullDepList) {
                    depMap.put(dep.getPath(), dep.getPath());
                }
            }
        }

        // For flattened HTML5 output with UUID storage, the map's own parent folder is the
        // ancestor, whatever the dependencies are.
        if (Environment.isUUID() && outputType == OutputType.HTML5 && flattenFiles) {
            commonAncestor = Text.getRelativeParent(ditaMapRepoPath, 1);
        } else {
            commonAncestor = findDeepestCommonAncestor(fullDepList);
        }

        processedMapInfo.setDependencies(depMap);
        processedMapInfo.setCommonAncestor(commonAncestor);
        processedMapInfo.setFullDependencyList(fullDepList);

        // Image references are resolved only on the baseline route. Documents that fail to load
        // are skipped without a log line.
        if (flag) {
            Set<String> imageConrefs = new HashSet<>();
            for (Node dep : fullDepList) {
                Node versionNode = session.getNode(depMap.get(dep.getPath()));
                DitaDoc ditaDoc;
                try {
                    Job.cancelIfRequired(job);
                    ditaDoc = new DitaDoc(versionNode, dep);

                } catch (Exception e) {
                    continue;
                }
                // Keeps elements whose DITA class contains "topic/image", so specializations of
                // image are included.
                List<Reference> imageRefs = ditaDoc.getReferences(
                        element -> element.getAttribute("class").contains("topic/image"),
                        false
                    );
                // The extra paths found while resolving image conrefs are added to depMap mapped
                // to themselves, so extraction copies them too.
                Set<String> imageConref = resolveImageRefs(dep, imageRefs, imageList);
                imageConrefs.addAll(imageConref);
            }
            for (String imageConref : imageConrefs) {
                depMap.put(imageConref, imageConref);
            }
        }
        processedMapInfo.setImageList(imageList);

        return imageList;
    }

    /**
     * Removes the temporary directory in which files on disk are present.
     */

    public void cleanUp() {
        try {
            File folder = new File(diskUniqueDirectory);
            if (folder.exists()) {
                FileUtils.deleteDirectory(folder);
            }
        } catch (IOException e) {
            log.error("Failed to cleanup in DitaOTExecutor {}", e.getMessage());
        }
    }

    /**
     * Needs the context to be set.
     */
    public String getDitaOtLocalExtractPath() {
        return this.ditaOtContext.extractPath;
    }

    public DitaOtContext getDitaOtContext() {
        return ditaOtContext;
    }

    public void setBuildDirectory(String buildDirectory) {
        this.buildDirectory = buildDirectory;
    }

    public String getTempDitaOtDirectory() {
        return tempDitaOtDirectory;
    }

    public void setTempDitaOtDirectory(String tempDitaOtDirectory) {
        this.tempDitaOtDirectory = tempDitaOtDirectory;
    }

    /**
     * Builds the preprocessing skips for native publishing. Each argument starts with a space so
     * the string can be appended directly. Every type skips conref, keyref, topicpull and
     * move-meta-entries. All types except NATIVE_AEMSITE also skip maplink, and PDF additionally
     * skips chunk, so PDF gets all six.
     */
    public static String getDefaultDitaOtArgsForNativePublishing(OutputType outputType) {
        String args = StringUtils.EMPTY;
        args += " -Dpreprocess.conref.skip=true";
        args += " -Dpreprocess.keyref.skip=true";
        args += " -Dpreprocess.topicpull.skip=true";
        args += " -Dpreprocess.move-meta-entries.skip=true";
        if (outputType != OutputType.NATIVE_AEMSITE) {
            args += " -Dpreprocess.maplink.skip=true";
        }
        if (outputType == OutputType.PDF) {
            args += " -Dpreprocess.chunk.skip=true";
        }

        return args;
    }
}
