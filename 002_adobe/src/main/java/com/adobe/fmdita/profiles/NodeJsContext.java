package com.adobe.fmdita.profiles;

import com.adobe.fmdita.common.MiscUtils;
import com.adobe.fmdita.common.NodeUrlUtil;
import com.adobe.guides.core.exception.NodeJsExtractException;
import com.adobe.guides.core.utils.PublishUtils;
import com.fasterxml.jackson.annotation.JsonIgnore;

import java.io.BufferedReader;
import java.io.File;
import java.io.IOException;
import java.io.InputStream;
import java.nio.charset.Charset;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.nio.file.Paths;
import java.util.Objects;

import javax.jcr.Node;
import javax.jcr.RepositoryException;
import javax.jcr.Session;

import org.apache.commons.io.FileUtils;
import org.apache.commons.io.FilenameUtils;
import org.apache.commons.io.IOUtils;
import org.apache.jackrabbit.JcrConstants;
import org.apache.jackrabbit.commons.JcrUtils;
import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

/**
 * Class which represents the NodeJS container.
 */
public class NodeJsContext {


    /**
     * The logger.
     */
    private static final Logger log = LoggerFactory.getLogger(NodeJsContext.class);

    /**
     * The Constant DITAMAP_TEMP_FOLDER_PREFIX.
     */
    public static final String DITAMAP_TEMP_FOLDER_PREFIX = "ditamaps";

    /**
     * The Constant NODEJS_TEMPFOLDER_PREFIX.
     */
    public static final String NODEJS_TEMPFOLDER_PREFIX = "nodejs-";

    /**
     * The Constant NODEJS.
     */
    public static final String NODEJS = "nodejs";

    /**
     * The Constant TIMEOUT.
     */
    public static final String TIMEOUT = "timeout";

    /**
     * The Constant PDFARGS.
     */
    public static final String PDFARGS = "pdfArgs";

    /**
     * The Constant NODEZIP.
     */
    public static final String NODEZIP = "nodezip";

    /**
     * The Constant NODEZIPS.
     */
    public static final String NODEZIPS = "nodezips";

    /**
     * The Constant BUILDFOLDER.
     */
    public static final String BUILDFOLDER = "buildfolder";

    /**
     * The Constant STATICZIP.
     */
    public static final String STATICZIP = "staticzip";

    /**
     * The Constant NODEMODULESZIP.
     */
    public static final String NODEMODULESZIP = "nodemoduleszip";

    /**
     * The Constant NODE_MODULES_DARWIN_AARCH64_ZIP.
     */
    public static final String NODE_MODULES_DARWIN_AARCH64_ZIP = "nodemoduledarwinaarch64zip";

    /**
     * The Constant NODE_MODULES_LINUX_AARCH64_ZIP.
     */
    public static final String NODE_MODULES_LINUX_AARCH64_ZIP = "nodemoduleslinuxaarch64zip";

    /**
     * The Constant NODEMODULESLINUXZIP.
     */
    public static final String NODEMODULESLINUXZIP = "nodemoduleslinuxzip";

    /**
     * The Constant NODE_MODULES_CENTOS_ZIP.
     */
    public static final String NODE_MODULES_CENTOS_ZIP = "nodemodulescentoszip";

    /**
     * The Constant NODEMODULESWINZIP.
     */
    public static final String NODEMODULESWINZIP = "nodemoduleswinzip";

    /**
     * The Constant ERRORS.
     */
    public static final String ERRORS = "errors";

    /**
     * The Constant NODEEXTRACTPATH.
     */
    public static final String NODEEXTRACTPATH = "nodeExtractPath";

    /**
     * The Constant NODE_WIN_ZIP.
     */
    public static final String NODE_WIN_ZIP = "node-win.zip";

    /**
     * The Constant NODE_WIN_BIN.
     */
    public static final String NODE_WIN_BIN = "node-win/node";

    /**
     * The Constant NODE_WIN_NPM.
     */
    public static final String NODE_WIN_NPM = "node-win/node_modules/npm/bin/npm-cli.js";

    /**
     * The Constant NODE_DARWIN_ZIP.
     */
    public static final String NODE_DARWIN_ZIP = "node-darwin.zip";

    /**
     * The Constant NODE_DARWIN_AARCH64_ZIP.
     */
    public static final String NODE_DARWIN_AARCH64_ZIP = "node-darwin-aarch64.zip";

    /**
     * The Constant NODE_DARWIN_BIN.
     */
    public static final String NODE_DARWIN_BIN = "node-darwin/bin/node";

    /**
     * The Constant NODE_DARWIN_NPM.
     */
    public static final String NODE_DARWIN_NPM = "node-darwin/lib/node_modules/npm/bin/npm-cli.js";

    /**
     * The Constant NODE_LINUX_ZIP.
     */
    public static final String NODE_LINUX_ZIP = "node-linux.zip";

    /**
     * The Constant NODE_LINUX_BIN.
     */
    public static final String NODE_LINUX_BIN = "node-linux/bin/node";

    /**
     * The Constant NODE_LINUX_NPM.
     */
    public static final String NODE_LINUX_NPM = "node-linux/lib/node_modules/npm/bin/npm-cli.js";

    /**
     * The Constant NODE_LINUX_AARCH64_ZIP.
     */
    public static final String NODE_LINUX_AARCH64_ZIP = "node-linux-aarch64.zip";

    /**
     * The Constant NODE_LINUX_AARCH64_BIN.
     */
    public static final String NODE_LINUX_AARCH64_BIN = "node-linux-aarch64/bin/node";

    /**
     * The Constant NODE_LINUX_AARCH64_NPM.
     */
    public static final String NODE_LINUX_AARCH64_NPM = "node-linux-aarch64/lib/node_modules/npm/bin/npm-cli.js";

    /**
     * The Constant BUILD.
     */
    public static final String BUILD = "build";

    /**
     * The Constant BUILD_JS.
     */
    public static final String BUILD_JS = "build/publish_server/publish_server.js";

    /**
     * The Constant NODE_MODULES.
     */
    public static final String NODE_MODULES = "node_modules";

    /**
     * The Constant OS_ARCH.
     */
    public static final String OS_ARCH = "os.arch";

    /**
     * The Constant OS_NAME.
     */
    public static final String OS_NAME = "os.name";

    /**
     * The Constant AARCH_64.
     */
    public static final String AARCH_64 = "aarch64";

    /** Logger */
    private static final Logger LOG = LoggerFactory.getLogger(NodeJsContext.class);

    /** Constant value for windows */
    public static final String WINDOWS = "windows";

    /** Constant value for mac */
    public static final String MAC = "mac";

    /** Constant value for linux */
    public static final String LINUX = "linux";

    /**
     * The timeout to be used by NodeJs.
     */
    private long timeout;


    /**
     * The temp path.
     */
    private String tempPath = null;

    /**
     * The path NodeJs is extracted to.
     */
    private String nodeExtractPath = null;

    /**
     * The path of the node binary.
     */
    private String nodeBinaryPath = null;

    /**
     * The path of the publish server script.
     */
    private String buildJsPath = null;

    /**
     * The path of the npm script.
     */
    private String npmJsPath = null;

    private String nodeZips;

    private String nodeZip;

    private String buildFolder;

    private String staticZip;

    private String nodeModulesZip;

    private String nodeModulesAarch64Zip;

    private String nodeModulesLinuxZip;

    private String nodeModulesLinuxAarch64Zip;

    private String nodeModulesCentosZip;

    private String nodeModulesWinZip;

    /**
     * The build errors.
     */
    public String errors = "";

    private String pdfArgs;

    private Integer hashCode;

    /**
     * The dependency count, set to 1 when execution starts.
     */
    public int dependencyCount = -1;

    /**
     * true if NodeJs 'build' is successful.
     */
    public boolean isBuilt = false;


    public long getTimeout() {
        return timeout;
    }

    /**
     * Gets the temp path.
     *
     * @return the temp path
     */
    public String getTempPath() {
        return tempPath;
    }

    /**
     * Gets the extract path.
     *
     * @return the extract path
     */
    public String getNodeExtractPath() {
        return nodeExtractPath;
    }

    /**
     * Get the node path.
     *
     * @return nodeBinaryPath the node Binary Path.
     */
    public String getNodeBinaryPath() {
        return nodeBinaryPath;
    }

    /**
     * Get the BuildJs path.
     *
     * @return the BuildJs path
     */
    public String getBuildJsPath() {
        return buildJsPath;
    }

    /**
     * Get the Npm path.
     *
     * @return the Npm path
     */
    public String getNpmJsPath() {
        return npmJsPath;
    }

    /**
     * @return the nodeZips
     */
    public String getNodeZips() {
        return nodeZips;
    }

    /**
     * @return the nodeZip
     */
    public String getNodeZip() {
        return nodeZip;
    }

    /**
     * @return the buildFolder
     */
    public String getBuildFolder() {
        return buildFolder;
    }

    /**
     * @return the staticZip
     */
    public String getStaticZip() {
        return staticZip;
    }

    /**
     * @return the nodeModulesZip
     */
    public String getNodeModulesZip() {
        return nodeModulesZip;
    }

    /**
     * @return the nodeModulesAarch64Zip
     */
    public String getNodeModulesAarch64Zip() {
        return nodeModulesAarch64Zip;
    }

    /**
     * @return the nodeModulesLinuxZip
     */
    public String getNodeModulesLinuxZip() {
        return nodeModulesLinuxZip;
    }

    /**
     * @return the nodeModulesLinuxAarch64Zip
     */
    public String getNodeModulesLinuxAarch64Zip() {
        return nodeModulesLinuxAarch64Zip;
    }

    /**
     * @return the nodeModulesCentOsZip
     */
    public String getNodeModulesCentosZip() {
        return nodeModulesCentosZip;
    }

    /**
     * Set the nodeBinaryPath.
     */
    public void setNodeBinaryPath(String path) {
        this.nodeBinaryPath = path;
    }


    /**
     * Set the buildJsPath.
     */
    public void setBuildJsPath(String path) {
        this.buildJsPath = path;
    }

    /**
     * Set the nodeExtractPath.
     */
    public void setNodeExtractPath(String path) {
        this.nodeExtractPath = path;
    }

    /**
     * Set the tempPath.
     */
    public void setTempPath(String path) {
        this.tempPath = path;
    }

    /**
     * Sets the timeout.
     *
     * @param timeo the new timeout
     */
    public void setTimeout(long timeo) {
        timeout = timeo;
    }

    /**
     * @return the nodeModulesWinZip
     */
    public String getNodeModulesWinZip() {
        return nodeModulesWinZip;
    }

    /**
     * @param nodeModulesWinZip the nodeModulesWinZip to set
     */
    public void setNodeModulesWinZip(String nodeModulesWinZip) {
        this.nodeModulesWinZip = nodeModulesWinZip;
    }


    public Integer hash() {
        if (hashCode == null) {
            // The hash is computed once and cached; setters called later do not reset it, so it
            // keeps describing the values at the first call.
            hashCode = Objects.hash(timeout, pdfArgs, nodeExtractPath, nodeBinaryPath, buildJsPath, npmJsPath, nodeZips,
                    nodeZip, buildFolder, staticZip, nodeModulesZip, nodeModulesAarch64Zip, nodeModulesLinuxZip,
                    nodeModulesWinZip, nodeModulesCentosZip, nodeModulesLinuxAarch64Zip);
        }
        return hashCode;
    }

    /**
     * The helper is excluded from JSON serialization so that only the configuration values are
     * written out.
     */
    @JsonIgnore
    private NativePdfStaticResourcesUtil nativePdfStaticResourcesUtil = new NativePdfStaticResourcesUtil();

    /**
     * Builds from the provided node's property values.
     *
     * @param node the node.
     *
     * @throws RepositoryException when a property of <code>node</code> cannot be read.
     */
    public void buildFromNode(Node node) throws RepositoryException {
        this.timeout = node.getProperty(TIMEOUT).getLong();
        this.pdfArgs = node.getProperty(PDFARGS).getString();
        this.nodeZips = node.getProperty(NODEZIPS).getString();
        this.buildFolder = node.getProperty(BUILDFOLDER).getString();
        this.staticZip = node.getProperty(STATICZIP).getString();
        this.nodeModulesZip = node.getProperty(NODEMODULESZIP).getString();
        this.nodeModulesAarch64Zip = node.getProperty(NODE_MODULES_DARWIN_AARCH64_ZIP).getString();
        this.nodeModulesLinuxAarch64Zip = node.getProperty(NODE_MODULES_LINUX_AARCH64_ZIP).getString();
        this.nodeModulesLinuxZip = node.getProperty(NODEMODULESLINUXZIP).getString();
        this.nodeModulesCentosZip = node.getProperty(NODE_MODULES_CENTOS_ZIP).getString();
        this.nodeModulesWinZip = node.getProperty(NODEMODULESWINZIP).getString();
        this.errors = node.getProperty(ERRORS).getString();
        // nodeExtractPath is the only optional property; any other missing property makes
        // getProperty throw PathNotFoundException.
        if (node.hasProperty(NODEEXTRACTPATH)) {
            this.nodeExtractPath = node.getProperty(NODEEXTRACTPATH).getString();
        }
    }

    /**
     * Serialized this NodeJsContext to the provided node.
     *
     * @param root the root to serialize from.
     *
     * @throws RepositoryException when an error occurs while adding node properties.
     */
    void serializeToNode(Node root) throws RepositoryException {
        Node node = JcrUtils.getOrAddNode(root, NODEJS);
        node.setProperty(TIMEOUT, this.timeout);
        node.setProperty(PDFARGS, this.pdfArgs);
        node.setProperty(NODEZIPS, this.nodeZips);
        node.setProperty(NODEZIP, this.nodeZip);
        node.setProperty(BUILDFOLDER, this.buildFolder);
        node.setProperty(STATICZIP, this.staticZip);
        node.setProperty(NODEMODULESZIP, this.nodeModulesZip);
        node.setProperty(NODE_MODULES_DARWIN_AARCH64_ZIP, this.nodeModulesAarch64Zip);
        node.setProperty(NODE_MODULES_LINUX_AARCH64_ZIP, this.nodeModulesLinuxAarch64Zip);
        node.setProperty(NODEMODULESLINUXZIP, this.nodeModulesLinuxZip);
        node.setProperty(NODE_MODULES_CENTOS_ZIP, this.nodeModulesCentosZip);
        node.setProperty(NODEMODULESWINZIP, this.nodeModulesWinZip);
        // Writing a null nodeExtractPath, for example after cleanUp, removes the property, and
        // that is why buildFromNode treats it as optional.
        node.setProperty(NODEEXTRACTPATH, this.nodeExtractPath);
        node.setProperty(ERRORS, this.errors);
        node.getSession().save();
    }

    /**
     * Removes the extracted NodeJs directory and resets the extract path.
     */
    public void cleanUp() {
        // Clearing the path after deletion means a second call does nothing.
        if ((nodeExtractPath != null) && (!nodeExtractPath.trim().isEmpty())) {
            ProfileUtils.cleanUp(nodeExtractPath);
            nodeExtractPath = null;
        }
    }

    /**
     * unzips the nodejs build and publish_server code, extracts the node_modules and install.
     */
    public void execute(String root, String profileId, Session session) {

        // Marks one pending dependency before any work starts; it stays 1 even when extraction
        // fails, so callers must check isBuilt rather than this count to know the outcome.
        dependencyCount = 1;
        try {
            // System.getProperty returns null when os.name is unset, which would throw here and
            // end up in the catch below as a recorded error.
            String osName = System.getProperty(OS_NAME).toLowerCase();
            String osArch = System.getProperty(OS_ARCH).toLowerCase();

            // A blank or whitespace-only temp path is treated like an unset one and replaced with
            // "<root>/ditamaps".
            if ((tempPath == null) || (tempPath.trim().isEmpty())) {
                tempPath = FilenameUtils.concat(root, NodeJsContext.DITAMAP_TEMP_FOLDER_PREFIX);
            }

            // The prefix already ends in "-", so a profile id of "p1" gives the directory name
            // "nodejs--p1".
            String nodeDirName = NODEJS_TEMPFOLDER_PREFIX;
            nodeDirName += "-" + profileId;
            String extractPath = Paths.get(root).resolve(nodeDirName).toString();
            File tempObj = new File(extractPath);

            //This just to make sure nodejs path is clean before extracting nodejs
            if (tempObj.exists()) {
                FileUtils.deleteDirectory(tempObj);
            }

            tempObj.mkdirs();
            // nodeExtractPath must be set before the extract steps below, because each of them
            // builds its paths from it.
            nodeExtractPath = extractPath;

            // This order matters: extractNodejs sets nodeBinaryPath and npmJsPath, and
            // installNodeModules in extractNodeModules needs both of them.
            extractNodejs(osName, osArch, session);
            extractBuildFolder(session);

            // This local variable hides the field of the same name; the field keeps the
            // publish_server.js path set by extractBuildFolder.
            String buildJsPath = FilenameUtils.concat(this.getNodeExtractPath(), NodeJsContext.BUILD);

            // The static zip and the EJS files go into the build folder that extractBuildFolder
            // has just recreated, so they must come after it.
            extractZip(session, staticZip, buildJsPath);
            nativePdfStaticResourcesUtil.copyEjsFiles(session, buildJsPath);

            extractNodeModules(osName, osArch,session);

            // Any os.name that does not start with "windows" gets the execute bit on the node
            // binary, so that the extracted file can be launched.
            if (!osName.startsWith(WINDOWS)) {
                //for linux and mac
                MiscUtils.setExecPermission(this.getNodeBinaryPath());
            }

            isBuilt = true;
        } catch (Exception e) {
            log.error("Failed to execute NodeJsContext", e);
            this.errors += e;
            LOG.error(this.errors);

        }
    }

    /**
     * Extracts the packaged node_modules based on the osName.
     *
     * @param osName
     */
    private void extractNodeModules(String osName, String osArch, Session session) {
        log.info("Extracting nodeModules for osName and osArch: {} {}", osName, osArch);

        // The branch order has to match setNodePathsBasedOnOsAndArchType, so the node_modules
        // chosen are built for the same node binary that was extracted.
        if (osName.startsWith("windows")) {
            extractZip(session, nodeModulesWinZip, nodeExtractPath);
        } else if (osName.startsWith("mac")) {
            if (AARCH_64.equals(osArch)) {
                extractZip(session, nodeModulesAarch64Zip, nodeExtractPath);
            } else {
                // Only Intel macs run npm install after unzipping, so that native packages such as
                // fsevents are rebuilt for the machine.
                extractZip(session, nodeModulesZip, nodeExtractPath);
                //Installing to get arch specific binary files like fsevents
                installNodeModules();
            }
        } else if (osName.startsWith("linux") && isLinuxDistributionRhelOrCentos("/etc/os-release")) {
            extractZip(session, nodeModulesCentosZip, nodeExtractPath);
        } else {
            if (AARCH_64.equals(osArch)) {
                extractZip(session, nodeModulesLinuxAarch64Zip, nodeExtractPath);
            } else {
                // Unlike the other zips, the generic Linux zip is unpacked into
                // "<extract>/node_modules" and not into the extract root.
                extractZip(session, nodeModulesLinuxZip, FilenameUtils.concat(nodeExtractPath, NODE_MODULES));
            }
        }
    }

    /**
     * @return true if the os-release file names rhel or centos as distribution id
     */
    public boolean isLinuxDistributionRhelOrCentos(String fileName) {
        boolean rhelOrCentos = false;
        File f = new File(fileName);
        // A missing os-release file returns false, so such hosts fall through to the generic Linux
        // modules.
        if ((f.exists())) {
            BufferedReader br;
            try {
                // The reader opened here is never closed on any path.
                br = Files.newBufferedReader(Paths.get(fileName), Charset.defaultCharset());
                String osName = readPlatformNameFromOsRelease(br);
                // The match is exact and case-sensitive, so a value such as "RHEL" or one with a
                // trailing space does not count.
                if (((osName.equals("rhel")) || (osName.equals("centos")))) {
                    rhelOrCentos = true;
                }
            } catch (IOException e) {
                LOG.error("Error occurred during fetching os requirements",e);
                return false;
            }
        }
        return rhelOrCentos;
    }

    /**
     * Reads the last ID entry of an os-release file, or an empty string if there is none.
     *
     * @param br reader over the os-release content
     * @throws IOException
     */
    public String readPlatformNameFromOsRelease(BufferedReader br) throws IOException {
        String line;
        String distribId = null;
        // Every ID= line overwrites the last one, so the final match wins. Lines like
        // "VERSION_ID=" do not start with "ID=" and are skipped.
        while ((line = br.readLine()) != null) {
            if (line.startsWith("ID=")) {
                // replace removes every "ID=" and every double quote in the line, so ID="rhel"
                // becomes rhel.
                distribId = line.replace("ID=", "").replace("\"", "");
            }
        }
        if (distribId != null) {
            return distribId;
        } else {
            return "";
        }
    }

    /**
     * extract node js into the node extract path.
     */
    public void extractNodejs(String osName, String osArch, Session session) throws NodeJsExtractException {
        String diskNodejsDirectory = this.nodeExtractPath;

        PublishUtils publishUtils = PublishUtils.getInstance();
        diskNodejsDirectory = publishUtils.expandEnvironmentVars(diskNodejsDirectory, null);
        diskNodejsDirectory = publishUtils.expandSystemProperties(diskNodejsDirectory);

        // The paths are built from the expanded directory, the same one the unzip below uses.
        setNodePathsBasedOnOsAndArchType(osName, osArch, diskNodejsDirectory);

        try {
            File tempObj = new File(diskNodejsDirectory);
            // The directory was already recreated in execute; it is cleared again here because
            // this method is public and may be called on its own.
            if (tempObj.exists()) {
                FileUtils.deleteDirectory(tempObj);
            }
            tempObj.mkdirs();

            // nodeZip must be set by setNodePathsBasedOnOsAndArchType above before this lookup
            // runs.
            Node node = session.getNode(NodeUrlUtil.appendJCRContent(this.nodeZip));
            try (InputStream input = node.getProperty(JcrConstants.JCR_DATA).getBinary().getStream()) {
                MiscUtils.unZip(input, diskNodejsDirectory);
            }
        } catch (Exception e) {
            log.error("Failed to extract NodeJs to {}", diskNodejsDirectory, e);
            throw new NodeJsExtractException(String.format("Failed to extract NodeJs to %s due to %s", diskNodejsDirectory, e));
        }
    }

    /**
     * @param osName
     * @param osArch
     * @param diskNodejsDirectory
     */
    private void setNodePathsBasedOnOsAndArchType(String osName, String osArch, String diskNodejsDirectory) {
        if (osName.startsWith(WINDOWS)) {
            // nodeZips is the repository folder that holds the per-platform NodeJs archives, and
            // the file name chosen here depends on OS and architecture.
            nodeZip = NodeUrlUtil.appendPath(nodeZips, NODE_WIN_ZIP);
            nodeBinaryPath = FilenameUtils.concat(diskNodejsDirectory, NODE_WIN_BIN);
            npmJsPath = FilenameUtils.concat(diskNodejsDirectory, NODE_WIN_NPM);

        } else if (osName.startsWith(MAC)) {

            if (AARCH_64.equals(osArch)) {
                nodeZip = NodeUrlUtil.appendPath(nodeZips, NODE_DARWIN_AARCH64_ZIP);
            } else {
                nodeZip = NodeUrlUtil.appendPath(nodeZips, NODE_DARWIN_ZIP);
            }
            // Both Darwin archives use the same node-darwin layout inside, so the binary and npm
            // paths do not depend on the architecture.
            nodeBinaryPath = FilenameUtils.concat(diskNodejsDirectory, NODE_DARWIN_BIN);
            npmJsPath = FilenameUtils.concat(diskNodejsDirectory, NODE_DARWIN_NPM);

        } else {

            if (AARCH_64.equals(osArch)) {
                nodeZip = NodeUrlUtil.appendPath(nodeZips, NODE_LINUX_AARCH64_ZIP);
                nodeBinaryPath = FilenameUtils.concat(diskNodejsDirectory, NODE_LINUX_AARCH64_BIN);
                npmJsPath = FilenameUtils.concat(diskNodejsDirectory, NODE_LINUX_AARCH64_NPM);
            } else {
                nodeZip = NodeUrlUtil.appendPath(nodeZips, NODE_LINUX_ZIP);
                nodeBinaryPath = FilenameUtils.concat(diskNodejsDirectory, NODE_LINUX_BIN);
                npmJsPath = FilenameUtils.concat(diskNodejsDirectory, NODE_LINUX_NPM);
            }
        }
    }

    /**
     * Copies the build folder from the repository to disk.
     */
    public void extractBuildFolder(Session session) throws NodeJsExtractException {

        try {
            Node node = session.getNode(buildFolder);
            String buildDirectory = FilenameUtils.concat(nodeExtractPath, BUILD);

            File tempObj = new File(buildDirectory);
            //Let's make sure we have a clean build directory before extracting
            if (tempObj.exists()) {
                FileUtils.deleteDirectory(tempObj);
            }
            tempObj.mkdirs();

            // The build tree is copied node by node from the repository instead of being unzipped
            // like the other archives.
            com.adobe.fmdita.common.FileUtils.copyDirToDisk(buildFolder, node, buildDirectory);

            // buildJsPath is set only after the copy succeeds, so a failed copy leaves the old
            // value in place.
            buildJsPath = FilenameUtils.concat(nodeExtractPath, BUILD_JS);
        } catch (Exception e) {
            throw new NodeJsExtractException(String.format("Failed to extract build to %s due to %s", nodeExtractPath, e));
        }
    }


    /**
     *
     * @param session JCR session
     * @param nodePath source path of the zip
     * @param outputFolder target folder
     */
    public void extractZip(Session session, String nodePath, String outputFolder)
    {
        try {
            log.info("Extracting file from {}", nodePath);
            Node node = session.getNode(NodeUrlUtil.appendJCRContent(nodePath));
            try (InputStream input = node.getProperty(JcrConstants.JCR_DATA).getBinary().getStream()) {
               MiscUtils.unZip(input, outputFolder);
            }
        }
        catch (Exception e)
        {
        // The message always says node_modules, even though this method also extracts the static
        // zip.
        throw new NodeJsExtractException(String.format("Failed to extract node_modules to %s due to %s", nodePath, e));
        }
     }
     
    /**
     * Install the node modules so that plattform specific dependencies can be setup.
     */
    public int installNodeModules() throws NodeJsExtractException {
        try {
            MiscUtils.setExecPermission(nodeBinaryPath);
            // The command is passed as separate arguments, so paths containing spaces stay intact.
            Process proc = Runtime.getRuntime().exec(new String[] {nodeBinaryPath, npmJsPath, "--prefix",
                    nodeExtractPath, "install", "--scripts-prepend-node-path"});

            // stderr is drained on a separate thread while stdout is read, so neither pipe buffer
            // can fill and block the process before it exits.
            final String[] errorHolder = new String[1];
            Thread errorReader = new Thread(() -> {
                try {
                    errorHolder[0] = IOUtils.toString(proc.getErrorStream(), StandardCharsets.UTF_8.toString());
                } catch (IOException e) {
                    errorHolder[0] = e.toString();
                }
            });
            errorReader.start();
            String input = IOUtils.toString(proc.getInputStream(), StandardCharsets.UTF_8.toString());
            errorReader.join();
            String error = errorHolder[0];
            proc.waitFor();

            LOG.info("npm install stdout: ");
            LOG.info(input);

            if (error != null && error.length() > 0) {
                LOG.error("npm install stderr: ");
                LOG.error(error);
            }

            // A non-zero exit code is returned but not thrown, and the only caller ignores it.
            return proc.exitValue();
        } catch (Exception e) {
            throw new NodeJsExtractException(String.format("Failed to npm install %s due to %s", nodeExtractPath, e));
        }
    }
}
