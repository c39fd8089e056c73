/*
 * Records and reports the output-generation history of a source node (a map) under
 * /var/dxml/metadata/outputHistory, in one folder per map named by the map's repository
 * identifier. Each history entry is a child node, and writers serialize on a per-key lock held in
 * the shared keyBasedLock field. generateOutputHistoryNode and addOutputHistory create entries
 * through addHistoryNode, and the first retries on save conflicts. checkAndRemoveMapParents
 * deletes emptied map folders. readGeneratedOutputMetadata turns the entries into queued and
 * finished lists, and it may first repair an entry whose cloud job has stopped.
 */
package com.adobe.fmdita.publishworkflow;

import com.adobe.fmdita.common.KeyBasedLock;
import com.adobe.fmdita.common.NodeHolder;
import com.adobe.fmdita.common.NodeUrlUtil;
import com.adobe.fmdita.common.NodeUtils;
import com.adobe.fmdita.common.Pair;
import com.adobe.fmdita.common.State;
import com.adobe.fmdita.output.OutputJobManager;
import com.adobe.fmdita.service.Job;
import com.adobe.fmdita.service.OutputHistory;
import com.adobe.guides.core.common.Status;
import com.google.common.annotations.VisibleForTesting;

import java.time.Clock;
import java.util.ArrayList;
import java.util.Collections;
import java.util.HashMap;
import java.util.List;
import java.util.Map;
import java.util.UUID;

import javax.jcr.InvalidItemStateException;
import javax.jcr.Node;
import javax.jcr.NodeIterator;
import javax.jcr.RepositoryException;
import javax.jcr.Session;
import javax.jcr.nodetype.ConstraintViolationException;

import org.apache.commons.io.FilenameUtils;
import org.apache.commons.lang.StringUtils;
import org.apache.felix.scr.annotations.Component;
import org.apache.felix.scr.annotations.Properties;
import org.apache.felix.scr.annotations.Property;
import org.apache.felix.scr.annotations.Reference;
import org.apache.felix.scr.annotations.Service;
import org.apache.sling.event.jobs.JobManager;
import org.osgi.framework.Constants;
import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

@Component(
        metatype = true)
@Service
@Properties({
        @Property(
                name = Constants.SERVICE_DESCRIPTION,
                value = "Manipulate Output history data"),
        @Property(
                name = Constants.SERVICE_VENDOR,
                value = "Adobe"),
        @Property(
                name = "process.label",
                value = "Output history interface")
})
public class OutputHistoryImpl implements OutputHistory {
    // Random key generated once per class load; checkAndRemoveMapParents locks it before any
    // per-parent key, so removal passes in one instance run one at a time.
    private static String uuid = UUID.randomUUID().toString();
    protected final Logger log = LoggerFactory.getLogger(OutputHistoryImpl.class);
    // Per-key lock shared by the methods that add history nodes and remove map folders; the keys
    // are map GUIDs, parent names and the class-wide uuid.
    final KeyBasedLock keyBasedLock = new KeyBasedLock();
    @Reference
    OutputJobManager outputJobManager;
    @Reference
    JobManager jobManager;

    // Loops up to 50 attempts and stops early once an attempt reports success; for example, two
    // save conflicts followed by a clean save give a retryCount of 3 and return the new node. A
    // RepositoryException that tryCreatingHistory does not absorb ends the loop at once, and the
    // method returns null with a warning.
    public NodeHolder generateOutputHistoryNode(String sourcePath, State state) {
        int retryCount = 0;
        // The key starts as false so the loop body runs at least once.
        Pair<Boolean, NodeHolder> result = new Pair<>(false, null);
        try {
            while (!Boolean.TRUE.equals(result.getKey()) && retryCount < 50) {
                result = tryCreatingHistory(state, sourcePath);
                retryCount = retryCount + 1;
            }
        } catch (RepositoryException e) {
            log.info("Error: Failed to create output history node : ", e);
        }
        if (result.getValue() == null) {
            log.warn("Error: Unable to create output history node within {} retries", 50);
        }
        return result.getValue();

    }

    // Returns (true, node) on success and (false, null) after a save conflict, which asks the
    // caller to retry. After an interrupt it returns (true, null), which stops the retry loop
    // without a node.
    Pair<Boolean, NodeHolder> tryCreatingHistory(State state, String sourcePath) throws RepositoryException {
        //initial status of the session save
        Pair<Boolean, NodeHolder> result = new Pair<>(true, null);

        try {
            //Getting uid for the map Node to be used in path of output history nodes creation.
            String mapUUID = state.getJCRNode(sourcePath).getIdentifier();
            // A fresh random UUID becomes the child node's name, so each attempt adds a distinct
            // entry.
            String outputHistoryNodeId = UUID.randomUUID().toString();
            result.setValue(addHistoryNode(state, mapUUID, outputHistoryNodeId));
        } catch (InvalidItemStateException | ConstraintViolationException e) {
            //Incase if Session Save Fails . Refresh the Session and try again
            log.info("Error: Session save failed . Retrying...", e);
            result.setKey(false);
            // Passing false discards the failed pending changes, so the next attempt starts from
            // the persisted state.
            state.refresh(false);
        } catch (InterruptedException e) {
            log.info("Error: Interrupted while creating output history node : ", e);
            // Restores the interrupt flag that was cleared when InterruptedException was thrown,
            // so callers can still see it.
            Thread.currentThread().interrupt();
        }
        return result;
    }

    // Unlike generateOutputHistoryNode, this makes no retry: the caller supplies the map GUID and
    // child name, and any RepositoryException yields null.
    public NodeHolder addOutputHistory(State state, String mapPathGuid, String childName) throws InterruptedException {
        try {
            return addHistoryNode(state, mapPathGuid, childName);
        } catch (RepositoryException e) {
            log.warn("Error: in adding output history for map guid {} and name {}",
                    new Object[]{mapPathGuid, childName, e});
        }
        return null;
    }

    // Creates <root>/<mapPathGuid>/<childName> and saves it while holding the lock for
    // mapPathGuid. The map folder is created as an ordered folder if it does not exist yet. Save
    // conflicts propagate as exceptions.
    NodeHolder addHistoryNode(State state, String mapPathGuid, String childName)
            throws InterruptedException, RepositoryException {
        try {
            keyBasedLock.getLockForKey(mapPathGuid);
            // Refreshes while keeping pending changes, so the folder check sees nodes that other
            // sessions saved before this thread got the lock.
            state.refresh(true);
            String path = NodeUrlUtil.appendPath("/var/dxml/metadata/outputHistory", mapPathGuid);
            NodeHolder parent = state.getOrAddNode(path, "sling:OrderedFolder",
                    "nt:unstructured");
            NodeHolder node = parent.addNode(childName, "nt:unstructured");
            state.save();
            return node;
        } finally {
            // The lock is released in finally, so an exception in refresh, node creation or save
            // does not leave the key held.
            keyBasedLock.releaseLockForKey(mapPathGuid);
        }
    }

    @Override
    public boolean removeOutputHistory(State state, NodeHolder mapParentNode, NodeHolder historyNode)
            throws RepositoryException {
        // Removes only the history node. Nothing is saved here, so the change persists only when
        // the caller saves the session.
        historyNode.remove();
        return true;
    }

    // Takes the class-wide key and then each parent's name as a key. It then refreshes and removes
    // every parent that has no children left, saving once at the end. Every lock taken is released
    // in finally, whether the pass succeeds or fails.
    @Override
    public boolean checkAndRemoveMapParents(State state, List<NodeHolder> mapParentNodes)
            throws InterruptedException {
        List<String> names = new ArrayList<>();
        try {
            keyBasedLock.getLockForKey(uuid);
            for (NodeHolder mapParent : mapParentNodes) {
                String name = mapParent.getName();
                // The name is recorded before its lock is requested, so finally releases every key
                // this loop may have acquired.
                names.add(name);
                keyBasedLock.getLockForKey(name);
            }
            state.refresh(true);
            for (NodeHolder mapParent : mapParentNodes) {
                if (!mapParent.hasNodes()) {
                    mapParent.remove();
                }
            }
            state.save();
            return true;
        } catch (RepositoryException e) {
            log.warn("Error: in removing output history nodes ", e);
            return true;
        } finally {
            keyBasedLock.releaseLockForKey(uuid);
            names.forEach(keyBasedLock::releaseLockForKey);
        }
    }

    // Looks up the source node's identifier and then walks that map's history folder. A missing
    // source or history folder raises RepositoryException, which is logged, and the method returns
    // whatever lists it collected so far.
    public Map<String, Object> readGeneratedOutputMetadata(String sourcePath, Session session, int outputHistoryLimit) {

        Map<String, Object> metadata = new HashMap<>();
        List<Map<String, Object>> queuedOutputs = new ArrayList<>();
        List<Map<String, Object>> finishedOutputs = new ArrayList<>();

        try {
            String uuID = session.getNode(sourcePath).getIdentifier();
            String historyNodePath = "/var/dxml/metadata/outputHistory/" + uuID;
            Node publishHistory = session.getNode(historyNodePath);
            NodeIterator outputNodes = publishHistory.getNodes();
            while (outputNodes.hasNext()) {
                Node outputNode = outputNodes.nextNode();
                if (null != outputNode) {
                    Map<String, Object> output = new HashMap<>();
                    String outputId = outputNode.getName();
                    if (outputId != null) {
                        // Child names must be UUID strings here; any other name makes
                        // UUID.fromString throw IllegalArgumentException, which this method does
                        // not catch.
                        UUID jobId = UUID.fromString(outputId);
                        Job opJob = outputJobManager.getJob(jobId);
                        output.put("jobId", outputId);
                        // Cancellation flags are added only while the output job manager still
                        // knows the job.
                        if (opJob != null) {
                            output.put("isCancellable", opJob.isCancellable());
                            output.put("isCancelQueued", opJob.isCancellationRequested());
                        }
                    }
                    String outputType = NodeUtils.getStringProperty(outputNode, "outputType", null);
                    if (outputType != null) {
                        output.put("outputType", outputType);
                    }
                    String outputPath = NodeUtils.getStringProperty(outputNode, "outputPath", null);
                    if ("JSON".equals(outputType)) {
                        // JSON outputs are placed under /assets.html and normalized; for example,
                        // "out/../site" becomes "/assets.html/site".
                        outputPath = FilenameUtils.separatorsToUnix(FilenameUtils.normalize("/assets.html/" + outputPath));
                    }
                    if (outputPath != null) {
                        output.put("outputPath", outputPath);
                    }
                    String tempFilesZipRepoPath = NodeUtils
                            .getStringProperty(outputNode, "outputTempFilesZipPath", "");
                    if (StringUtils.isNotEmpty(tempFilesZipRepoPath)) {
                        output.put("outputTempFilesZipPath", tempFilesZipRepoPath);
                    }
                    String ditaOTLogFile = NodeUtils.getStringProperty(outputNode, "ditaotLogFile", null);
                    if (ditaOTLogFile != null) {
                        output.put("ditaotLogFile", ditaOTLogFile);
                    }
                    String initiator = NodeUtils.getStringProperty(outputNode, "initiator", null);
                    if (initiator != null) {
                        output.put("initiator", initiator);
                    }
                    String outputTitle = NodeUtils.getStringProperty(outputNode, "outputTitle", null);
                    if (outputTitle != null) {
                        output.put("outputTitle", outputTitle);
                    }
                    String outputName = NodeUtils.getStringProperty(outputNode, "outputName", null);
                    if (outputName != null) {
                        output.put("outputName", outputName);
                    }
                    Long generatedIn = NodeUtils.getLongProperty(outputNode, "generatedIn", null);
                    if (generatedIn != null) {
                        output.put("generatedIn", generatedIn);
                    }
                    String outputSetting = NodeUtils.getStringProperty(outputNode, "outputSetting", null);
                    if (outputSetting != null) {
                        output.put("outputSetting", outputSetting);
                    }
                    Boolean errorsExist = NodeUtils.getBooleanProperty(outputNode, "errorsExist", false);
                    output.put("errorsExist", errorsExist);

                    String outputStatus = NodeUtils.getStringProperty(outputNode, "outputStatus", null);
                    String cloudJobId = NodeUtils.getStringProperty(outputNode, "cloudPublishJobId", null);
                    long startTime = NodeUtils.getLongProperty(outputNode, "executionTime", 0L);
                    //Checking logic for elapsed time a output node will spend in Executing state
                    //beyond which we will check for its status in cloud
                    final long startTimeLimit = 300000;
                    long currentTime = getClockInstance().millis();
                    // Entries without a cloud job id or a recorded start time skip the staleness
                    // check.
                    if (StringUtils.isNotEmpty(cloudJobId) && startTime != 0) {
                        long diffTime = currentTime - startTime;
                        // Only an entry still "Executing" more than 300000 ms (five minutes) after
                        // its start is checked against the job. For example, a start of 1000 and a
                        // current time of 302000 give 301000, which triggers the check.
                        if (diffTime > startTimeLimit && StringUtils.equals(outputStatus, "Executing")) {
                            outputStatus = getOutputStatusBasedOnJobStatus(cloudJobId, outputNode, session);
                        }
                    }

                    output.put("outputStatus", outputStatus);
                    Long generatedTime = NodeUtils.getLongProperty(outputNode, "generatedTime", null);
                    if (generatedTime != null) {
                        output.put("generatedTime", generatedTime);
                    }

                    boolean ditaOTFailure = NodeUtils.getBooleanProperty(outputNode, "ditaotFaliure", false);
                    output.put("ditaotFaliure", ditaOTFailure);

                    String cancelledBy = NodeUtils.getStringProperty(outputNode, "cancelledBy", "");
                    output.put("cancelledBy", cancelledBy);

                    // Executing, Waiting and Post-Publishing entries go to the queued list with
                    // their elapsed time. Finished and Cancelled entries go to the finished list
                    // only if they carry generatedTime. Entries with any other status, or with
                    // none, are left out.
                    if ("Executing".equals(outputStatus) || "Waiting".equals(outputStatus) || "Post-Publishing"
                            .equals(outputStatus)) {
                        if (startTime != 0) {
                            output.put("elapsedTime", currentTime - startTime);
                        }
                        queuedOutputs.add(output);
                    } else if ("Finished".equals(outputStatus) || "Cancelled".equals(outputStatus)) {
                        if (output.get("generatedTime") != null) {
                            finishedOutputs.add(output);
                        }
                    }
                }

            }
        } catch (RepositoryException e) {
            log.info("Failed to read outputHistory. {}", e.getMessage());
        }

        // Sorts newest first by generatedTime. Every finished entry has that value, so the
        // Long.MAX_VALUE default is never reached.
        Collections.sort(finishedOutputs,
                (o1, o2) -> ((Long) o2.getOrDefault("generatedTime", Long.MAX_VALUE)).compareTo(
                        (Long) o1.getOrDefault("generatedTime", Long.MAX_VALUE)));
        // A limit of 3 keeps the three newest finished outputs, and a limit of zero or less
        // returns none. The queued list is never trimmed.
        if (outputHistoryLimit > 0) {
            if (finishedOutputs.size() > outputHistoryLimit) {
                finishedOutputs = finishedOutputs.subList(0, outputHistoryLimit);
            }
        } else {
            finishedOutputs.clear();
        }

        metadata.put("outputs", finishedOutputs);
        metadata.put("queuedOutputs", queuedOutputs);
        return metadata;
    }

    // Re-reads the stored status first and returns Finished or Post-Publishing unchanged. If the
    // job is active or queued, it reports executing. Otherwise, when the job is gone or in any
    // other state, it marks the node finished with a DITA-OT failure and the current time, and
    // saves the session.
    private String getOutputStatusBasedOnJobStatus(String cloudJobId, Node outputNode, Session session)
            throws RepositoryException {
        org.apache.sling.event.jobs.Job cloudPublishJob = jobManager.getJobById(cloudJobId);
        String currentOutputStatus = NodeUtils.getStringProperty(outputNode, "outputStatus", null);
        if (StringUtils.equals(currentOutputStatus, "Finished") || StringUtils
                .equals(currentOutputStatus, "Post-Publishing")) {
            return currentOutputStatus;
        } else {
            if (cloudPublishJob != null && (
                    cloudPublishJob.getJobState() == org.apache.sling.event.jobs.Job.JobState.ACTIVE
                            || cloudPublishJob.getJobState() == org.apache.sling.event.jobs.Job.JobState.QUEUED)) {
                return Status.EXECUTING.toString();
            } else {
                // This write makes later reads see a Finished entry with generatedTime set, so the
                // entry moves into the finished list without further job lookups.
                NodeUtils.setNodeProperty(outputNode, "generatedTime", getClockInstance().millis());
                NodeUtils.setNodeProperty(outputNode, "ditaotFaliure", true);
                NodeUtils.setNodeProperty(outputNode, "outputStatus", Status.FINISHED.toString());
                session.save();
                return Status.FINISHED.toString();
            }
        }
    }

    // Single time source for the staleness check and the repaired generatedTime; a subclass can
    // return a fixed clock to make both deterministic.
    @VisibleForTesting public Clock getClockInstance() {
        return Clock.systemUTC();
    }

    protected void bindOutputJobManager(OutputJobManager outputJobManager) {
        this.outputJobManager = outputJobManager;
    }

    protected void unbindOutputJobManager(OutputJobManager manager) {
        // The field is cleared only if it still holds the manager being unbound, so a replacement
        // bound earlier is kept.
        if (this.outputJobManager == manager) {
            this.outputJobManager = null;
        }
    }

    protected void bindJobManager(JobManager jobManager) {
        this.jobManager = jobManager;
    }

    // The same identity check as for the output job manager keeps a newer job manager from being
    // dropped by a late unbind.
    protected void unbindJobManager(JobManager manager) {
        if (this.jobManager == manager) {
            this.jobManager = null;
        }
    }

}
