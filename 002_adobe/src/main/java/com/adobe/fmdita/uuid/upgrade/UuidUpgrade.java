package com.adobe.fmdita.uuid.upgrade;

import com.adobe.fmdita.baselines.Baseline;
import com.adobe.fmdita.baselines.BaselineRef;
import com.adobe.fmdita.common.FileUtils;
import com.adobe.fmdita.common.NodeUtils;
import com.adobe.fmdita.ditacore.DitaDoc;
import com.adobe.fmdita.importutil.ImportServletUtils;
import com.adobe.fmdita.postprocess.BTree;
import com.adobe.fmdita.postprocess.PostProcess;
import com.adobe.fmdita.postprocess.version.PostProcessVersion;
import com.adobe.fmdita.uuid.COR;
import com.adobe.fmdita.uuid.CORPostProcessPOJO;
import com.adobe.fmdita.uuid.Reference;
import com.adobe.fmdita.uuid.ReferenceFactory;
import com.adobe.fmdita.uuid.UuidUtils;
import com.adobe.fmdita.uuid.concrete.CORChain;
import com.adobe.fmdita.uuid.concrete.CORDcFormatUpdator;
import com.adobe.fmdita.uuid.concrete.CORDitaMetadata;
import com.adobe.fmdita.uuid.concrete.CORParsing;
import com.adobe.fmdita.uuid.concrete.CORReferenceCache;
import com.adobe.fmdita.uuid.concrete.CORSave;
import com.adobe.fmdita.uuid.concrete.CORSerialization;
import com.adobe.fmdita.uuid.concrete.CORSerializeSearch;
import com.adobe.fmdita.uuid.concrete.CORUuidGeneration;
import com.adobe.fmdita.uuid.concrete.CorPeerLinkUpdater;
import com.adobe.fmdita.uuid.concrete.JcrInputStreamReader;
import com.adobe.fmdita.uuid.concrete.JcrInputStreamWriter;
import com.adobe.guides.core.exception.ApplicationException;
import com.adobe.guides.core.exception.DitaException;
import com.day.cq.commons.jcr.JcrUtil;

import java.io.IOException;
import java.io.InputStream;
import java.io.PrintWriter;
import java.io.UnsupportedEncodingException;
import java.text.SimpleDateFormat;
import java.util.ArrayList;
import java.util.Calendar;
import java.util.Date;
import java.util.HashMap;
import java.util.HashSet;
import java.util.List;
import java.util.stream.Collectors;

import javax.jcr.Binary;
import javax.jcr.Node;
import javax.jcr.NodeIterator;
import javax.jcr.Property;
import javax.jcr.PropertyIterator;
import javax.jcr.RepositoryException;
import javax.jcr.Session;
import javax.jcr.query.Query;
import javax.jcr.query.QueryManager;
import javax.jcr.query.QueryResult;
import javax.jcr.version.Version;
import javax.jcr.version.VersionHistory;
import javax.jcr.version.VersionIterator;
import javax.jcr.version.VersionManager;

import org.apache.commons.lang.StringUtils;
import org.apache.jackrabbit.commons.JcrUtils;
import org.apache.jackrabbit.util.Text;
import org.apache.sling.api.resource.ResourceResolver;
import org.apache.tika.io.IOUtils;
import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;
import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

/**
 * Upgrades the assets under a root folder, their versions, baselines and reviews to uuid based references.
 *
 */
public class UuidUpgrade {

    private static final String FM_UPGRADE_STATUS = "fmUpgradeStatus";
    public static final String VERSION_JSON = "versionJson";

    // Depending upon the starling build the respective review paths are set
    protected static String REVIEWS_DATA_PATH;
    protected static String REVIEWS_PATHS_PATH;
    protected static String REVIEWS_PATH;

    public static final String VAR_DXML = "/content";
    private static final String TEMP_FOLDER = "versions";
    private static final String REVIEW_BACKUP_NODE = "reviews_backup";
    private static final String BACKUP_FOLDER = "backup";
    private static final String UPGRADE_BACKUP_FOLDER = "uuid-upgrade";
    private static final String LOGS_FOLDER = "logs";

    // The path where all the versions are restored and parsed
    private static final String TEMP_STORE = String.format("%s/%s/%s", VAR_DXML, UPGRADE_BACKUP_FOLDER, TEMP_FOLDER);

    // The path where all working copy backups are stored
    private static final String BACKUP_STORE = String.format("%s/%s/%s", VAR_DXML, UPGRADE_BACKUP_FOLDER, BACKUP_FOLDER);

    // The path where a copy of the reviews folder is stored
    private static final String REVIEW_BACKUP = String.format("%s/%s/%s", VAR_DXML, UPGRADE_BACKUP_FOLDER, REVIEW_BACKUP_NODE);

    // The path where the log file is written
    private static final String LOGS_STORE = String.format("%s/%s/%s", VAR_DXML, UPGRADE_BACKUP_FOLDER, LOGS_FOLDER);

    private String logFile;
    private final boolean doReviews;
    private final boolean doBaselines;
    private final PrintWriter writer;
    private final Logger log = LoggerFactory.getLogger(getClass());
    private final long processLevel;
    private final boolean ignoreImageVersions;
    private final String starlingBuild;
    private String rootFolder;
    private Session session;
    private ResourceResolver resolver;
    private final HashMap<String, String> pathUuidMapping;

    // HashSet of file paths passed
    private final HashSet<String> passed;

    // HashSet of file paths failed
    private final HashSet<String> failed;

    // HashSet of file paths passed with errors for other versions
    private final HashSet<String> passedWithErrors;

    // The current path being processed
    private String currentPath;

    // StringBuffer to accumulate all summary
    private StringBuffer logWriter;

    /**
     * @param path             The root folder to be upgraded
     * @param doReviews        true if Reviews are to be processed
     * @param doBaselines      true if Baseline are to processed
     * @param starlingBuild    The target build version {3.8, 3.8.5, 4.0}
     * @param processLevel     Assets whose upgrade status is at least this level are skipped
     * @param ignoreImageVersions Ignore image versions
     * @param resolver    The resource resolver
     * @param writer      The printwriter to write messages
     */
    public UuidUpgrade(String path, boolean doReviews, boolean doBaselines, String starlingBuild, long processLevel, boolean ignoreImageVersions, ResourceResolver resolver, PrintWriter writer) {
        this.rootFolder = path;
        this.resolver = resolver;
        this.session = resolver.adaptTo(Session.class);
        this.processLevel = processLevel;
        this.starlingBuild = starlingBuild;
        this.doReviews = doReviews;
        this.doBaselines = doBaselines;
        this.writer = writer;
        this.passed = new HashSet<>();
        this.failed = new HashSet<>();
        this.passedWithErrors = new HashSet<>();
        this.pathUuidMapping = new HashMap<>();
        this.ignoreImageVersions = ignoreImageVersions;
    }

    /**
     * Initialize internal paths
     *
     * @throws RepositoryException
     * @throws UnsupportedEncodingException
     */
    private void setUp() throws RepositoryException, UnsupportedEncodingException {

        // Reset all the paths
        if (session.nodeExists(TEMP_STORE)) {
            // Version copies and working copy backups left by an earlier, interrupted run are
            // dropped. The review backup is kept, so it always holds the reviews as they were
            // before the first run.
            session.getNode(TEMP_STORE).remove();
        }

        if (session.nodeExists(BACKUP_STORE)) {
            session.getNode(BACKUP_STORE).remove();
        }

        // This must run before the review paths are used below. An unrecognised build value leaves
        // the review paths unset, and the review copy then fails.
        setBuildVars();

        // Set up the upgrade root
        Node uuidFolder = JcrUtils.getOrAddNode(session.getNode(VAR_DXML), UPGRADE_BACKUP_FOLDER, "sling:Folder");

        // Set up the folder to restore versions
        JcrUtils.getOrAddNode(uuidFolder, TEMP_FOLDER, "sling:Folder");

        // Set up the folder to backup wc
        JcrUtils.getOrAddNode(uuidFolder, BACKUP_FOLDER, "sling:Folder");

        // Set up the folder for logs
        JcrUtils.getOrAddNode(uuidFolder, LOGS_FOLDER, "sling:Folder");

        // Setup the log file
        setUpLogFile();

        session.save();

        // Backup reviews
        if (!session.nodeExists(REVIEW_BACKUP)) {
            // The review tree is copied only once, on the first run. Later runs must not overwrite
            // it, because the reviews may already have been converted to uuids by then.
            session.getWorkspace().copy(REVIEWS_PATH, REVIEW_BACKUP);
        }

        // Turn off override processing for the duration of the upgrade
        PostProcess.overrideProcessing = false;
    }

    private void setUpLogFile() throws RepositoryException, UnsupportedEncodingException {
        logWriter = new StringBuffer();

        // Create a new log file to write to
        String logsName = new SimpleDateFormat("yyyyMMdd_HHmmss").format(Calendar.getInstance().getTime());
        Node logsFolderNode = session.getNode(LOGS_STORE);
        Node fileNode = logsFolderNode.addNode(logsName, "nt:file");
        logFile = fileNode.getPath();
        fileNode.addNode("jcr:content", "nt:resource");

        // Intial write of the log file
        updateLogFile();
    }

    /**
     * Set vars depeding on the starling build
     */
    private void setBuildVars(){
        switch (starlingBuild){
            case "4.0":
                REVIEWS_DATA_PATH = "/var/dxml/reviews/data";
                REVIEWS_PATHS_PATH = "/var/dxml/reviews/paths";
                REVIEWS_PATH = "/var/dxml/reviews";
                PostProcessVersionUUIDUpgrade.VERSION_REFERENCES_PATH = "/var/dxml/versionreferences";
                break;
            case "3.8.5":
            case "3.8":
                REVIEWS_DATA_PATH = "/content/fmdita/reviews/data";
                REVIEWS_PATHS_PATH = "/content/fmdita/reviews/paths";
                REVIEWS_PATH = "/content/fmdita/reviews";
                PostProcessVersionUUIDUpgrade.VERSION_REFERENCES_PATH = "/content/fmdita/versionreferences";
                break;
        }
    }

    /**
     * Log summary
     */
    private void deinit() {
        printSummary();
        PostProcess.overrideProcessing = true;
        updateLogFile();
    }

    private void updateLogFile(){
        // The whole accumulated log is rewritten each time, not appended. Failures are only
        // logged, so a log write error never stops the upgrade.
        InputStream inputStream = IOUtils.toInputStream(logWriter);
        try{
            Node resNode = session.getNode(logFile).getNode("jcr:content");
            Binary binary = session.getValueFactory().createBinary(inputStream);
            resNode.setProperty("jcr:data", binary);
            session.save();

        } catch (RepositoryException e) {
            log.error("Error in updating log file", e);
        } finally {
            try {
                inputStream.close();
            } catch (IOException e) {
                log.error("Error in updating log file", e);
            }
        }
    }
    /**
     * Start the conversion process
     */

    public void execute() {

        try {
            setUp();
            say(String.format("Root folder %s Baselines %s Reviews %s Build %s ProcessLevel %s IgnoreImageVersion %s", rootFolder, doBaselines, doReviews, starlingBuild, processLevel, ignoreImageVersions), null, 1);

            String q = String.format("SELECT * FROM [dam:Asset] AS s WHERE ISDESCENDANTNODE([%s])", rootFolder);
            QueryManager qm = session.getWorkspace().getQueryManager();
            Query query = qm.createQuery(q, "JCR-SQL2");

            QueryResult res = query.execute();
            NodeIterator nodes = res.getNodes();

            while (nodes.hasNext()) {
                Node node = nodes.nextNode();
                process(node);
            }

            // currentPath is cleared so that errors during review processing are not counted
            // against the last asset.
            currentPath = null;
            if (doReviews) {
                processReviews();
            }
        } catch (Exception e) {
            say("Error during execution", e, 2);
        } finally {
            // The summary and the log are written even when setUp or the query fails. If setUp
            // failed before setUpLogFile ran, logWriter is still null here.
            deinit();
        }
    }

    /**
     * Summary of passed, passedWithErrors and failed
     */
    private void printSummary() {
        say("\n\n", null, -1);

        say("List of files upgrade with errors", null, 1);
        passedWithErrors.stream().forEach(e -> say(e, null, 1));

        say("\n\n", null, -1);

        say("List of files failed", null, 1);
        failed.stream().forEach(e -> say(e, null, 1));

        say("\n\n", null, -1);

        say(String.format("No. of files upgraded successfully %s", passed.size()), null, 1);
        say(String.format("No. of files upgraded with errors %s", passedWithErrors.size()), null, 1);
        say(String.format("No. of files failed to upgrade %s", failed.size()), null, 1);

        say("\n\n", null, -1);

        say("DONE", null, 1);
    }

    /**
     * @param node Node for which add uuid. if it doesn't exists
     * @return The uuid for the node
     * @throws Exception
     */
    private String addUuidIfNotPresent(Node node) throws Exception {
        // The mixin is added first, so nodes that were never versioned still get a version
        // history. process reads that history right after this call.
        ImportServletUtils.getInstance().addVersionableMixin(node, session);

        VersionManager vm = node.getSession().getWorkspace().getVersionManager();
        String path = node.getPath();


        String uuid = UuidUtils.getUUIDFromNode(node);
        if (uuid == null) {
            say("No uuid found", null, 0);
            if (!vm.isCheckedOut(path)) {
                vm.checkout(path);
            }
            // This pojo carries no reference, so CORUuidGeneration generates a new uuid. The uuid
            // is read back from the node after CORSave.
            CORPostProcessPOJO pojo = new CORPostProcessPOJO(0, path, null, resolver.adaptTo(Session.class), resolver, null);
            COR<CORPostProcessPOJO> start = new CORUuidGeneration();
            start.setNextCOR(new CORSave());
            CORChain chain = new CORChain(pojo, start);
            chain.execute();
            uuid = UuidUtils.getUUIDFromNode(node);
            if (!pathUuidMapping.containsKey(path)) {
                pathUuidMapping.put(path, uuid);
            }
            say(String.format("Adding uuid %s = %s", node.getPath(), uuid), null, 1);
        } else {
            say(String.format("Uuid found %s", uuid), null, 0);

        }

        return uuid;
    }

    /**
     * Check if there are any unsupported version numbers
     *
     * @param vh The version history to be processed
     * @return
     * @throws RepositoryException
     * @throws DitaException
     */
    private boolean checkVersionHierarchyForUnsupportedVersions(VersionHistory vh) throws RepositoryException, DitaException {

        VersionIterator versionIterator = vh.getAllVersions();
        while (versionIterator.hasNext()) {
            Version version = versionIterator.nextVersion();

            // Only version names starting with "1" (such as 1.0 and 1.1) count as supported. Any
            // other name turns off version rebuilding for the whole asset.
            if (!version.getName().startsWith("1") && !version.getName().equals("jcr:rootVersion")) {
                say(String.format("Unsupported version %s found. Ignoring version processing", version.getName()), null, 2);
                return false;
            }
        }
        return true;
    }


    /**
     *
     * @param node Node to process
     * @throws RepositoryException
     */
    public void process(Node node) throws RepositoryException {
        VHNode vhNode = null;
        Reference uuid_ref = null;
        VersionHistory vh = null;
        VersionManager vm = null;
        boolean restoreFailed = false;
        try {
            say("\n\n", null, -1);
            String path = node.getPath();
            currentPath = path;
            say(String.format("Processing %s", path), null, 1);

            // Check if node is already processed
            if (checkIfIProcessed(node)) {
                say(String.format("%s is already processed", path), null, 1);
                return;
            }

            // If node doesnt have binary ignore
            if (!session.nodeExists(path + "/jcr:content/renditions/original/jcr:content") || path.contains("jcr:content")) {
                say(String.format("Ignoring %s since it doesn't have binary", path), null, 1);
                return;
            }

            vm = session.getWorkspace().getVersionManager();

            // Add uuid if not present for the current working node
            String uuid = addUuidIfNotPresent(node);

            // Build a Reference object from the uuid
            uuid_ref = ReferenceFactory.getInstance().getReference(null, uuid);

            // Get the node version history
            vh = vm.getVersionHistory(path);

            // Working copy backup path for the current working node
            String backupWCPath = BACKUP_STORE + "/" + node.getName();

            // Get base version name
            String baseVersionName = vm.getBaseVersion(path).getName();
            say(String.format("Base version %s", baseVersionName), null, 0);

            // Check for unsupported version numbers
            boolean continueProcessingVersions = checkVersionHierarchyForUnsupportedVersions(vh);

            // Only invoked if we are processing versions
            if (continueProcessingVersions && !baseVersionName.equals("jcr:rootVersion") && (!ignoreImageVersions || FileUtils.isDitaAsset(path))) {

                say(String.format("Versions found. Backing up WC to %s", backupWCPath), null, 0);
                // This backup of the working copy is taken before populateVHNode restores old
                // versions into the node. Both the success path and the rollback path copy it back
                // afterwards.
                session.getWorkspace().copy(node.getPath(), backupWCPath);
                say(String.format("Backed up WC at %s", backupWCPath), null, 0);

                say("Populating VH graph", null, 0);
                // Populate the version history graph in a recursive manner
                // First, populate the VHNode grpah i.e. reach every version and back it up in the temp store
                vhNode = populateVHNode(vh.getRootVersion(), node, null, vm);
                say("Populated VH graph", null, 0);


                if (!vm.isCheckedOut(path)) {
                    vm.checkout(path);
                }

                // Remove all versions
                say("Removing versions", null, 0);
                removeVersions(vh, node);
                say("Versions Removed", null, 0);

                say("Processing VH graph", null, 0);
                // Processing the VHNode graph and populating the binaries to be processed and replace the old state of the version
                processVHNodes(vhNode, node, uuid_ref, vm, false);

                // Checkout the current working node
                if (!vm.isCheckedOut(path)) {
                    vm.checkout(path);
                }
                say("VH graph processed", null, 0);

                // Restore the 'original base version'
                say(String.format("Restoring base version %s", baseVersionName), null, 0);
                // Restoring the original base version makes the restored versions' state the
                // checked-out state again; the working copy is then overwritten from the backup
                // taken before any version was touched.
                vm.restore(path, baseVersionName, true);
                say(String.format("Base version %s restored", baseVersionName),null, 0);

                // Checkout the current working node
                if (!vm.isCheckedOut(path)) {
                    vm.checkout(path);
                }

                // Restore the working copy
                say(String.format("Restoring working copy from %s", backupWCPath), null, 0);

                node.getNode("jcr:content").remove();
                JcrUtil.copy(session.getNode(backupWCPath).getNode("jcr:content"), node, "jcr:content");
                session.save();


                say("Restored working copy", null, 0);

            }

            // Process working copy
            say("Postprocessing WC", null, 1);
            postprocessNode(node, uuid_ref);
            say("Postprocessed WC", null, 1);

            if (FileUtils.isDitaAsset(path)) {
                say("Postprocessing all versions", null, 0);
                PostProcessVersion postProcessVersion = new PostProcessVersion(path, null, null, session);
                postProcessVersion.run();
                say("Postprocessed all versions", null, 0);
            }

            if (doBaselines){
                processBaseline(node);
            }

            // A path lands in passedWithErrors whenever say logs at level 2 while it is
            // currentPath, even when the upgrade went on. Status 1 marks a partial upgrade and
            // status 2 marks a clean one. checkIfIProcessed compares these values against
            // processLevel.
            if (passedWithErrors.contains(path)) {
                node.getNode("jcr:content").setProperty(FM_UPGRADE_STATUS, 1l);
            } else {
                passed.add(path);
                node.getNode("jcr:content").setProperty(FM_UPGRADE_STATUS, 2l);
            }
            session.save();

            say(String.format("Processed %s", node.getPath()), null, 1);
        } catch (Exception e) {
            // Unsaved changes from the failed step are discarded before the rollback starts. This
            // way restore and the status write do not save a half-changed node.
            session.refresh(false);
            // If an exception happened while backing up, restore the state to original
            String path = node.getPath();

            say(String.format("Unable to convert %s", path), e, 2);

            boolean restoreStatus = false;

            // vhNode is set only once every version has been backed up. When it is null, the
            // versions were never removed, so only the working copy is copied back from its backup
            // when one was taken.
            if (vhNode != null) {
                restoreStatus = restore(vhNode, node, uuid_ref, vm, vh);
            } else {
                restoreStatus = true;
                String backupWCPath = BACKUP_STORE + "/" + node.getName();
                if (session.nodeExists(backupWCPath)) {
                    try {
                        if (vm != null && !vm.isCheckedOut(path)) {
                            vm.checkout(path);
                        }
                        node.getNode("jcr:content").remove();
                        JcrUtil.copy(session.getNode(backupWCPath).getNode("jcr:content"), node, "jcr:content");
                        session.save();
                        say(String.format("Restored working copy of %s from %s", path, backupWCPath), null, 0);
                    } catch (Exception re) {
                        session.refresh(false);
                        restoreStatus = false;
                        say(String.format("Unable to restore working copy of %s", path), re, 2);
                    }
                }
                say(String.format("Ignring restore of %s due to null vhNode", path), null, 2);
            }

            if (vm != null) {
                if (!vm.isCheckedOut(path)) {
                    vm.checkout(path);
                }
            }

            passedWithErrors.remove(path);
            failed.add(path);
            if (uuid_ref != null) {
                node.getNode("jcr:content").setProperty("fmUuid", uuid_ref.toString());
            }
            // Status 0 means the rollback succeeded, or that nothing needed rolling back. Status
            // -1 means the rollback failed. Both values are below the usual processLevel, so
            // checkIfIProcessed will let the node be retried.
            node.getNode("jcr:content").setProperty(FM_UPGRADE_STATUS, restoreStatus? 0l : -1l);
            session.save();
            // After a failed rollback the backups are the only copies of the asset as it was, so
            // they are kept and the upgrade stops before another asset reuses their paths. The
            // asset stays listed as failed only.
            if (!restoreStatus) {
                restoreFailed = true;
                currentPath = null;
                throw new RepositoryException(String.format("Unable to restore %s, its backups are kept under %s and %s", path, BACKUP_STORE, TEMP_STORE));
            }

        } finally {
            // The working copy backup and the version copies for this node are cleared after every
            // asset that passed, failed or was rolled back. This is safe because each path includes
            // the node name and is rebuilt for the next asset.
            session.refresh(false);
            if (!restoreFailed) {
                cleanUp(BACKUP_STORE);
                cleanUp(TEMP_STORE);
            }
        }
    }

    /**
     * Check if it is already processed
     */
    private boolean checkIfIProcessed(Node node) throws RepositoryException{
        Node jcrContent = node.getNode("jcr:content");
        // A status greater than or equal to processLevel skips the asset. For example, a
        // processLevel of 2 reprocesses assets with status 1, 0 or -1. A processLevel of 1
        // reprocesses only those with status 0 or -1.
        if (jcrContent.hasProperty(FM_UPGRADE_STATUS) && jcrContent.getProperty(FM_UPGRADE_STATUS).getLong() >= processLevel){
            return true;
        } else {
            return false;
        }
    }

    /**
     * Remove nodes present at root
     *
     * @param path The root path
     * @throws RepositoryException
     */
    private void cleanUp(String path) throws RepositoryException {
        NodeIterator iter = session.getNode(path).getNodes();

        while (iter.hasNext()) {
            iter.nextNode().remove();
        }

        session.save();
    }

    /**
     * Restore the node and its versions to the original state from the backups.
     *
     * @param vhNode   The root Version History Node
     * @param baseNode The working copy
     * @param uuid     The uuid to be applied
     * @param vm       The version manager
     * @param vh       The version history of the working copy
     * @return
     * @throws RepositoryException
     */
    private boolean restore(VHNode vhNode, Node baseNode, Reference uuid, VersionManager vm, VersionHistory vh) throws RepositoryException {
        // Rollback removes the versions already rebuilt and checks them in again from the
        // untouched backup copies. It only stamps fmUuid, without postprocessing, so the uuid is
        // kept.
        try {
            String path = baseNode.getPath();

            // Remove versions
            removeVersions(vh, baseNode);

            // Restore versiosn
            processVHNodes(vhNode, baseNode, uuid, vm, true);

            if (!vm.isCheckedOut(path)) {
                vm.checkout(path);
            }

            // Copy the backed up working copy back to the original
            String backupWCPath = BACKUP_STORE + "/" + baseNode.getName();
            say(String.format("Restoring working copy from %s", backupWCPath), null, 0);
            baseNode.getNode("jcr:content").remove();
            JcrUtil.copy(session.getNode(backupWCPath).getNode("jcr:content"), baseNode, "jcr:content");
            session.save();
            say("Restored working copy", null, 0);

            say(String.format("Reverted path %s to original state", baseNode.getPath()), null, 2);
            return true;
        } catch (Exception e) {
            session.refresh(false);
            say(String.format("Unable to restore %s to original state", baseNode.getPath()), e, 2);
        }

        return false;
    }

    /**
     * @param vhNode    VHNode to post process
     * @param baseNode  The working copy
     * @param uuid      The uuid to be appended
     * @param vm        The Version manager
     * @param restore   If this method is invoked to restore the postprocessing
     * @throws Exception
     */
    private void processVHNodes(VHNode vhNode, Node baseNode, Reference uuid, VersionManager vm, boolean restore) throws Exception {
        // jcr:rootVersion has no content to rebuild. Only its successors are processed.
        if (!vhNode.name.equals("jcr:rootVersion")) {

            say(String.format("Processing vhnode version %s", vhNode.name), null, 1);

            String path = baseNode.getPath();
            VersionHistory vh = vm.getVersionHistory(path);

            // A version whose parent is not the root version must be checked in on top of its
            // parent, so the working node is first restored to the parent's new version. Siblings
            // then branch from the same parent. The names line up only if the checked-in versions
            // get the same names as the removed ones.
            if (vhNode.parent != null && !vhNode.parent.name.equals("jcr:rootVersion")) {
                // Temporary restore version to the parent of the version
                if (!vm.getBaseVersion(path).getName().equals(vhNode.parent.name)) {
                    say(String.format("Restoring to version %s due to difference in parent version %s", vhNode.parent.name, vm.getBaseVersion(path).getName()), null, 0);
                    vm.restore(path, vhNode.parent.name, true);
                    say(String.format("Restored to version %s", vhNode.parent.name), null, 0);
                }
            }

            if (!vm.isCheckedOut(path)) {
                vm.checkout(path);
            }

            // During a rollback the untouched backup copy is used instead of the postprocessed
            // temp copy. The backup copy is still keyed by the old version name.
            String backupPath = restore ? getBackupPath(vhNode.name, baseNode) : vhNode.path;

            say(String.format("Copying version backup from %s", backupPath), null, 0);
            Node jcrVHNode = session.getNode(backupPath);
            baseNode.getNode("jcr:content").remove();
            JcrUtil.copy(jcrVHNode.getNode("jcr:content"), baseNode, "jcr:content");
            session.save();
            say("Copied version backup", null, 0);

            if (!restore) {
                say("Postprocessing version", null, 0);
                // Process the version
                postprocessNode(baseNode, uuid);
                say("Postprocessed version", null, 0);

                if (doBaselines){
                    processBaseline(baseNode);
                }
            } else {
                baseNode.getNode("jcr:content").setProperty("fmUuid", uuid.toString());
                session.save();
            }

            // Create a new version
            Version currVer = vm.checkin(path);
            say(String.format("Version %s created", currVer.getName()), null, 0);
            vm.checkout(path);

            say("Adding back version labels", null, 0);
            // Add back all the version labels
            for (String label : vhNode.versionLabels) {
                    // The third argument moves a label that is already on another version onto
                    // this one instead of failing.
                    vh.addVersionLabel(vhNode.name, label, true);
            }
            say("Version labels added", null, 0);

            say(String.format("Processed vhnode version %s", vhNode.name), null, 1);
        }


        // Process the children
        for (VHNode sVHNode : vhNode.successors) {
            processVHNodes(sVHNode, baseNode, uuid, vm, restore);
        }
    }

    /**
     * Perform the postprocessing chain; for dita assets this includes parsing, peer link update, metadata, reference cache and serialization.
     * @param baseNode The node to postprocess
     * @param uuid     The uuid to use for postprocessing
     * @throws RepositoryException
     */
    private void postprocessNode(Node baseNode, Reference uuid) throws RepositoryException {
        String path = baseNode.getPath();
        CORPostProcessPOJO pojo = new CORPostProcessPOJO(0, path, uuid, resolver.adaptTo(Session.class), resolver, null);
        COR<CORPostProcessPOJO> start = new CORUuidGeneration();

        if (FileUtils.isDitaAsset(path)) {
            // Each call to setNextCOR returns the link it was given, so the steps run in the order
            // written. CORSave runs after generation, after serialization and at the end, so later
            // steps read the content already saved.
            start
    							.setNextCOR(new CORSave())
    							.setNextCOR(new CORParsing())
    							.setNextCOR(new CorPeerLinkUpdater())
    							.setNextCOR(new CORDitaMetadata())
    							.setNextCOR(new CORReferenceCache())
    							.setNextCOR(new CORSerialization())
    							.setNextCOR(new CORSave())
    							.setNextCOR(new CORSerializeSearch())
    							.setNextCOR(new CORDcFormatUpdator())
    							.setNextCOR(new CORSave());
        } else {
            start.setNextCOR(new CORSave());
        }

        CORChain chain = new CORChain(pojo, start);

        // Postprocessing failures are logged, which marks the asset as passed with errors, and are
        // not rethrown. The version is still checked in and process still finishes.
        try {
            chain.execute();
        } catch (Exception e) {
            session.refresh(false);
            say(String.format("Unable to postprocess node %s", baseNode.getPath()), e, 2);
        }
    }

    /**
     *
     * @param vh    The version history to remove
     * @param node  The working node
     * @throws RepositoryException
     */
    public static void removeVersions(VersionHistory vh, Node node) throws RepositoryException {
        VersionIterator iter = vh.getAllVersions();
        VersionManager vm = node.getSession().getWorkspace().getVersionManager();
        if (!vm.isCheckedOut(node.getPath())) {
            vm.checkout(node.getPath());
        }
        // Removing mix:versionable first means no version in the history is still referenced by
        // the node. Versions can only be removed once nothing references them. The mixin is added
        // back afterwards so that checkin works again.
        node.removeMixin("mix:versionable");
        node.getSession().save();

        // The names are collected up front because the loop below changes the history while
        // removing versions. Only jcr:rootVersion is kept.
        List<String> names = new ArrayList<>();

        while (iter.hasNext()) {
            names.add(iter.nextVersion().getName());
        }

        for (String name : names) {
            if (!name.equals("jcr:rootVersion")) {
                vh.removeVersion(name);
            }
        }
        node.addMixin("mix:versionable");
        node.getSession().save();
    }


    /**
     *
     * @param ver       The version for which the vhnode has to be populated
     * @param baseNode  The working copy
     * @param parent    The parentVHNode
     * @param vm        The version manager
     * @return
     * @throws RepositoryException
     */
    private VHNode populateVHNode(Version ver, Node baseNode, VHNode parent, VersionManager vm) throws RepositoryException {
        VHNode vhNode = new VHNode();
        String path = baseNode.getPath();

        vhNode.parent = parent;
        vhNode.name = ver.getName();
        say(String.format("Version %s found with parent %s", vhNode.name, vhNode.parent == null ? "jcr:rootVersion" : vhNode.parent.name), null, 0);
        vhNode.createdAt = ver.getCreated().getTime();
        vhNode.versionLabels = vm.getVersionHistory(path).getVersionLabels(ver);

        Version[] versions = ver.getSuccessors();
        List<VHNode> successors = new ArrayList<>();

        // This is a depth-first walk: every descendant is restored and backed up before this
        // version. The working node ends up holding whichever version was restored last, not the
        // base version.
        for (Version version : versions) {
            successors.add(populateVHNode(version, baseNode, vhNode, vm));
        }

        // Successors are kept in creation order, so processVHNodes checks versions back in in the
        // order they were first created. Sibling branches therefore get new version names in the
        // same order.
        vhNode.successors = successors
                .stream()
                .sorted((o1, o2) -> o1.createdAt.compareTo(o2.createdAt))
                .collect(Collectors.toList());


        if (!vhNode.name.equals("jcr:rootVersion")) {
            // Each version is restored into the working node and then copied out. Both copies come
            // from the same restored state, so the temp copy (to be postprocessed) and the backup
            // copy (used to roll back) start out identical.
            vm.restore(ver, true);
            if (!vm.isCheckedOut(path)) {
                vm.checkout(path);
            }

            vhNode.path = getVersionPath(ver, baseNode);
            session.getWorkspace().copy(path, vhNode.path);

            String backupVersionPath = getBackupPath(vhNode.name, baseNode);
            session.getWorkspace().copy(path, backupVersionPath);

            if (FileUtils.isDitaAsset(path)) {
                // For dita assets the temp copy's binary is replaced with the output of
                // getNonUUIDBinary, so postprocessing starts from the version's path-based
                // content. The backup copy keeps the raw restored state.
                JcrInputStreamWriter writer = new JcrInputStreamWriter(session.getNode(vhNode.path));
                InputStream is = getNonUUIDBinary(ver, baseNode, vhNode);
                writer.write(is);
                writer.commit();
            }
            say(String.format("Version %s backed up at %s", vhNode.name, vhNode.path), null, 0);
        }
        return vhNode;
    }

    /**
     * Convert the review paths BTree and the review data nodes from paths to uuids
     *
     * @throws RepositoryException
     * @throws JSONException
     */
    public void processReviews() throws RepositoryException, JSONException, ApplicationException {
        Node reviewRoot = session.getNode(REVIEWS_PATH);

        say("Processing reviews", null, 1);


        if (session.nodeExists(REVIEWS_PATHS_PATH)) {

            // The new paths tree is built beside the old one under a unique name. The old tree is
            // removed only after every entry has been copied, and the new tree is then moved into
            // its place.
            Node reviewPathsRootBackup = JcrUtils.getOrAddNode(reviewRoot, NodeUtils.getUniqueNodeName(reviewRoot, "paths"));
            Node reviewPathsRoot = session.getNode(REVIEWS_PATHS_PATH);

            BTree btree = new BTree(reviewPathsRootBackup);

            say("Processing Review BTree paths", null, 0);
            processReviewPathsBtree(reviewPathsRoot, btree);
            say("Processed Review BTree paths", null, 0);
            reviewPathsRoot.remove();
            session.save();

            session.getWorkspace().move(reviewPathsRootBackup.getPath(), REVIEWS_PATHS_PATH);

        }

        if (session.nodeExists(REVIEWS_DATA_PATH)) {
            say("Processing Review BTree data", null, 0);
            Node reviewDataRoot = session.getNode(REVIEWS_DATA_PATH);
            processReviewDataNode(reviewDataRoot);
            say("Processed Review BTree data", null, 0);

            // Move reviews from the old location to /var/dxml/reviews
            if(!REVIEWS_PATH.equals("/var/dxml/reviews")){
                say("Moving review node from old to new path",null, 0);
                session.getNode("/var/dxml/reviews").remove();
                session.save();

                session.getWorkspace().move(REVIEWS_PATH, "/var/dxml/reviews");
                session.save();
                say("Moved review node from old to new path",null, 0);

            }
        }
        say("Processed reviews", null, 1);
    }


    /**
     * Recursively process review data nodes
     *
     * @param node The review node from where to begin processing
     * @throws RepositoryException
     * @throws JSONException
     */
    private void processReviewDataNode(Node node) throws RepositoryException, JSONException {
        // A node with both users and events children is treated as a single review. Any other node
        // is treated as a folder and walked recursively.
        if (node.hasNode("users") && node.hasNode("events")) {
            say(String.format("Processing review at %s", node.getPath()), null, 1);

            if (node.hasProperty("ditamap")) {
                say("Converting ditamap path", null, 0);
                String uuid = getUuid(node.getProperty("ditamap").getString());
                node.setProperty("ditamap", uuid);
            }

            if (node.hasProperty("orgTopics")) {
                say("Converting origTopics", null, 0);
                // Blank entries are left unchanged. Each entry is written back with a trailing
                // "|", for example "a|b" becomes "<uuidA>|<uuidB>|".
                String[] origTopics = StringUtils.split(node.getProperty("orgTopics").getString(), "\\|");
                for (int i = 0; i < origTopics.length; i++) {
                    if (!StringUtils.isBlank(origTopics[i])) {
                        origTopics[i] = getUuid(origTopics[i]);
                    }
                }
                StringBuilder sb = new StringBuilder();
                for (int i = 0; i < origTopics.length; i++) {
                    sb.append(origTopics[i]).append("|");
                }
                node.setProperty("orgTopics", sb.toString());
            }

            if (node.hasProperty(VERSION_JSON)) {
                say("Converting versionJson", null, 0);

                JSONArray versionData = new JSONArray(node.getProperty(VERSION_JSON).getString());

                for (int i = 0; i < versionData.length(); i++) {
                    JSONObject jsonObject = new JSONObject(versionData.get(i).toString());
                    String path = jsonObject.getString("path");
                    jsonObject.put("path", getUuid(path));
                    versionData.put(i, jsonObject);
                }

                node.setProperty(VERSION_JSON, versionData.toString());
            }

            say("Converting events path", null, 0);
            Node events = node.getNode("events");
            NodeIterator iter2 = events.getNodes();
            while (iter2.hasNext()) {
                Node eventNode = iter2.nextNode();
                String path = eventNode.getProperty("topicPath").getString();
                eventNode.setProperty("topicPath", getUuid(path));
            }
        } else {
            NodeIterator iter2 = node.getNodes();
            while (iter2.hasNext()) {
                processReviewDataNode(iter2.nextNode());
            }
        }
        session.save();
    }

    /**
     * Recuresively processed the review paths btree
     *
     * @param node  Root node of the review paths BTree
     * @param btree The same review paths BTree into which the processed propertes will be inserted
     * @throws RepositoryException
     * @throws ApplicationException
     */
    private void processReviewPathsBtree(Node node, BTree btree) throws RepositoryException, ApplicationException {

        PropertyIterator iter = node.getProperties();

        while (iter.hasNext()) {
            Property prop = iter.nextProperty();
            // Protected properties such as jcr:primaryType are not review paths. Every other
            // property name is an escaped asset path.
            if (prop.getDefinition().isProtected()) {
                continue;
            }

            String path = Text.unescapeIllegalJcrChars(prop.getName());
            say(String.format("Converting path %s", path), null, 0);
            String uuid = getUuid(path);
            // The key changes from the path to its uuid, while the value stays the same. Paths
            // without a uuid are kept as they are, because getUuid falls back to the path.
            btree.addProperty(uuid, prop.getValue());
        }

        NodeIterator iter2 = node.getNodes();
        while (iter2.hasNext()) {
            processReviewPathsBtree(iter2.nextNode(), btree);
        }
    }

    /**
     * Process the baseline Node identified by path
     *
     * @param node Node for which the baseline metadata is to be processed
     */
    public void processBaseline(Node node) throws RepositoryException {

        String path = node.getPath();
        String baselineRootPath = path + "/jcr:content/metadata/baselines/";

        if (!FileUtils.isDitaAsset(path)) {
            return;
        }

        if (!session.nodeExists(baselineRootPath)) {
            say(String.format("No baselines found for %s", path), null, 1);
            return;
        }

        say(String.format("Processing Baseline for %s", node.getPath()), null, 1);
        Node baselineRootNode = session.getNode(baselineRootPath);
        NodeIterator blIterator = baselineRootNode.getNodes();

        while (blIterator.hasNext()) {
            Node baselineNode = blIterator.nextNode();

            say(String.format("Processing Baseline %s", baselineNode.getPath()), null, 0);

            Baseline baseline = Baseline.getFromNode(baselineNode, session);

            say("Converting directrefs", null, 0);
            processbaselineRefs(baseline.directRefs);

            say("Converting indirectrefs", null, 0);
            processbaselineRefs(baseline.indirectRefs);

            // This marks the baseline as using uuid references.
            baseline.schemaVersion = "4.0";
            baseline.saveToNode(baselineNode, session);
            session.save();
        }

        say(String.format("Processed Baseline for %s", node.getPath()), null, 1);
    }

    /**
     * For the list of baseline refs in baseline -- direct and indirect replace coPathUUID w/ the newer guid and update whereused and parentmap paths
     * @param refs  BaselineRefs to covert
     * @throws RepositoryException
     */
    private void processbaselineRefs(List<BaselineRef> refs) throws RepositoryException {
        for (BaselineRef ref : refs) {

            say("Converting coPathUUID", null, 1);
            // The stored coPathUUID is first mapped back to a path, and the uuid is then looked up
            // from that path. If the mapping fails, the stored coPath is used instead.
            String coPath = PostProcessVersionUUIDUpgrade.getPathFromGUID(ref.coPathUUID, session);
            if (coPath == null) {
                coPath = ref.coPath;
                say(String.format("Unable to get pre-uuid for path during baseline upgrading %s", ref.coPathUUID), null, 2);
            }
            ref.coPathUUID = getUuid(coPath);

            // getUuid returns the path itself rather than null, so this check never fires for it.
            if (ref.coPathUUID == null) {
                say(String.format("Unable to get uuid for path during baseline upgrading %s", coPath), null, 2);
            }

            if (ref.whereUsed != null) {
                List<String> collections = new ArrayList<>();
                convertBaselineParams(ref.whereUsed, collections);
                ref.whereUsed = collections;
            }

            if (ref.parentMap != null) {
                List<String> collections = new ArrayList<>();
                convertBaselineParams(ref.parentMap, collections);
                ref.parentMap = collections;
            }
        }
    }

    /**
     * Convert the param paths to uuids
     *
     * @param param Params
     * @param collections   Collection
     * @throws RepositoryException
     */
    private void convertBaselineParams(List<String> param, List<String> collections) throws RepositoryException {
        // Entries are converted in order and never dropped. An entry without a uuid keeps its
        // path, because getUuid falls back to the path.
        for (String whereUsed : param) {
            String uuid = getUuid(whereUsed);
            if (uuid == null) {
                say(String.format("Unable to get uuid for path during baseline upgrading %s", whereUsed), null, 2);
            }
            collections.add(uuid);
        }
    }

    /**
     * Return a non uuid binary
     *
     * @param ver       The version for which it is required
     * @param baseNode  The working copy
     * @param vhNode    The VHNode entry
     * @return
     * @throws RepositoryException
     */
    private InputStream getNonUUIDBinary(Version ver, Node baseNode, VHNode vhNode) throws RepositoryException {
        try {

            say("Using nonUUID binary for dita asset", null, 0);
            DitaDoc ditaDoc = new DitaDoc(ver.getFrozenNode(), baseNode);
            // The frozen version content is serialized with the uuid version mapping applied. If
            // that fails, the raw frozen binary is returned. If both fail, null is passed to the
            // writer.
            return PostProcessVersionUUIDUpgrade.applyUUIDVersionMapping(ditaDoc, ver).serialize();
        } catch (Exception e) {
            try {
                say(String.format("Unable to apply uuid version mapping binary %s %s", ver.getPath(), baseNode.getPath()), e, 2);
                return new JcrInputStreamReader(ver.getFrozenNode()).read();
            } catch (Exception e1) {
                say(String.format("Unable to get binary %s %s", ver.getPath(), baseNode.getPath()), e, 2);
            }
        }

        return null;
    }

    /**
     * Return the path in the temp store for the given version name and path in the DAM
     *
     * @param ver       The version whose version path is required
     * @param baseNode  The working copy
     * @return
     * @throws RepositoryException
     */
    private String getVersionPath(Version ver, Node baseNode) throws RepositoryException {
        // The key is the node name joined to the version name, for example "a.dita_1.2". Two
        // assets with the same file name would share these paths, but cleanUp runs between assets.
        return TEMP_STORE + "/" + baseNode.getName() + "_" + ver.getName();
    }

    /**
     *  Return the path in the working copy backup store
     *
     * @param name      Version label of the version
     * @param baseNode  The working copy
     * @return
     * @throws RepositoryException
     */
    private String getBackupPath(String name, Node baseNode) throws RepositoryException {
        return BACKUP_STORE + "/" + baseNode.getName() + "_" + name;
    }

    /**
     * Return the uuid for the given path
     *
     * @param path The path for which the uuid is required
     * @return
     */
    private String getUuid(String path) {
        // If no uuid is found, the path is returned unchanged and logged as an error. That error
        // marks the current asset as passed with errors.
        String uuid = UuidUtils.getUUIDAndStore(path, session);

        if (uuid == null) {
            say(String.format("Unable to get uuid for path %s", path), null, 2);
            return path;
        }

        if (!pathUuidMapping.containsKey(path)) {
            pathUuidMapping.put(path, uuid);
        }
        return uuid;
    }

    /**
     * Utility method to write messages to the PrintWriter
     *
     * @param msg   Message
     * @param e     Any exception
     * @param level 0 for debug, 1 for info and 2 for error
     */
    private void say(String msg, Exception e, int level) {

        // Level -1, or any other level not listed, prints the message with no prefix. It is only
        // used for blank separator lines.
        switch (level) {
            case 0:
                msg = String.format("[DEBUG] %s", msg);
                if (e != null) {
                    log.debug(msg, e);
                    msg += " " + e.getMessage();
                }
                break;
            case 1:
                msg = String.format("[INFO] %s", msg);
                if (e != null) {
                    log.info(msg, e);
                    msg += " " + e.getMessage();
                }
                break;
            case 2:
                msg = String.format("[ERROR] %s", msg);
                if (e != null) {
                    log.error(msg, e);
                    msg += " " + e.getMessage();
                }
                // Every error-level message marks the current asset as partial. This applies even
                // when the error came from a step that recovered.
                if (currentPath != null) {
                    passedWithErrors.add(currentPath);
                }
                break;
        }

        writer.println(msg);
        writer.flush();
        logWriter.append(msg);
        logWriter.append("\n\n");
    }

    // Simple class to store into memory the version history graph
    static class VHNode {
        String name;
        Date createdAt;
        String path;
        VHNode parent;
        String[] versionLabels;
        List<VHNode> successors;

        VHNode() {
            successors = new ArrayList<>();
        }
    }

    static class State {
        int totalAssets;
        HashMap<String, String> pathMsgMap;
        List<String> succeeded = new ArrayList<>();
        List<String> partiallySucceeded = new ArrayList<>();
        List<String> failed = new ArrayList<>();
    }

}
