/*
 * Runs a one-time script under a lock kept as repository nodes at /var/dxml/executor-locks/<job
 * value>/<timestamp>. run opens a service-user session and acquires or reuses a lock node.
 * markStart then moves that node from SCHEDULED to STARTED, the subclass's processScript runs, and
 * releaseLock removes the node. The static MUTEX serializes lock handling across every instance
 * and subclass in this JVM. The lockNodePath field ties the lock methods of one instance together.
 */
package com.adobe.dxml.common.executor;

import com.adobe.fmdita.common.ClosableResolver;
import com.adobe.guides.core.exception.ApplicationException;
import com.adobe.guides.core.exception.GuidesException;

import java.util.Optional;

import javax.jcr.RepositoryException;
import javax.jcr.Session;

import org.apache.commons.lang3.StringUtils;
import org.apache.jackrabbit.JcrConstants;
import org.apache.sling.api.resource.ResourceResolverFactory;
import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

public abstract class RunnableSynchronizedOTS implements Runnable {

    /**
     * These values are stored as strings in the lock node's "status" property. Only SCHEDULED and
     * STARTED count as active jobs in acquireLock.
     */
    public enum JobStatus {
        SCHEDULED,
        FAILED,
        STARTED,
        COMPLETED,
    }

    private final Logger log = LoggerFactory.getLogger(RunnableSynchronizedOTS.class);

    // To synchronize ALL thread instances
    private static final Object MUTEX = new Object();

    protected ExecutorJobType executorJobType;
    /**
     * A value of -1 means no limit on concurrent jobs of this type. A value of 0, or anything
     * below -1, makes acquireLock fail.
     */
    protected int maxAllowedInstances = 1;
    /**
     * A blank path means this instance holds no lock yet. acquireLock fills it in, and if it is
     * already set when run starts, that existing node is reused.
     */
    protected String lockNodePath = "";

    protected ResourceResolverFactory resourceResolverFactory;

    public static final String STATUS_PROPERTY = "status";

    /**
     * Package-private step that marks the held lock node STARTED. The lock must already exist and,
     * if it has a status, that status must be SCHEDULED.
     */
    void markStart(final Session session) throws RepositoryException, ApplicationException {
        synchronized (MUTEX) {
            // Discarding pending changes first means the checks below see only what is saved in
            // the repository.
            session.refresh(false);
            if (!session.nodeExists(lockNodePath)) {
                throw new ApplicationException("lock node not present! : " + lockNodePath);
            }

            // A node with no status property passes this check. A node in any state other than
            // SCHEDULED is refused, so the same lock cannot be started twice.
            if (session.getNode(lockNodePath).hasProperty(STATUS_PROPERTY)
                    && !session.getNode(lockNodePath)
                            .getProperty(STATUS_PROPERTY)
                            .getString()
                            .equals(JobStatus.SCHEDULED.toString())) {
                throw new ApplicationException("lock node is not in the scheduled state!");
            }

            log.info("Marking started on lock for node : {}", lockNodePath);
            session.getNode(lockNodePath).setProperty(STATUS_PROPERTY, JobStatus.STARTED.toString());
            session.save();
        }
    }

    /**
     * Returns the path of the created lock node if the lock was acquired, otherwise an empty
     * Optional. Caller is responsible to release the lock.
     */
    public Optional<String> acquireLock(
            final Session session,
            final ExecutorJobType executorJobType,
            final int maxAllowedInstances) {
        synchronized (MUTEX) {
            try {
                session.refresh(false);
                log.info("Acquiring lock for job : {}", executorJobType);

                // /var/dxml must already exist and is never created here. If it is missing, the
                // exception is caught below and the method returns empty.
                if (!session.nodeExists("/var/dxml")) {
                    throw new ApplicationException("/var/dxml node not present!");
                }

                var varDxml = session.getNode("/var/dxml");
                // The new "executor-locks" node is persisted together with the save at the next
                // step or the job node's save.
                if (!varDxml.hasNode("executor-locks")) {
                    varDxml.addNode("executor-locks");
                }

                if (!varDxml.getNode("executor-locks")
                        .hasNode(executorJobType.toString())) {
                    varDxml.getNode("executor-locks")
                            .addNode(executorJobType.toString());
                    session.save();
                }

                var jobParentNode =
                        varDxml.getNode("executor-locks")
                                .getNode(executorJobType.toString());

                // This validation runs only after the parent nodes have been created and saved, so
                // an invalid value still leaves those nodes in place.
                if ((maxAllowedInstances < -1) || (maxAllowedInstances == 0)) {
                    throw new ApplicationException("Invalid max allowed instance value");
                }

                // -1 allows any number of instances; otherwise count the active jobs
                if (maxAllowedInstances != -1) {
                    // Counts children whose status is STARTED or SCHEDULED and gives up as soon as
                    // the count reaches the limit. For example, with a limit of 1 and one STARTED
                    // child, the count becomes 1 and the method returns empty. A child with no
                    // status property makes getProperty throw, which also ends in empty.
                    var ni = jobParentNode.getNodes();
                    int i = 0;
                    while (ni.hasNext()) {
                        var n = ni.nextNode();
                        if (n.getProperty(STATUS_PROPERTY)
                                        .getString()
                                        .equals(JobStatus.STARTED.toString())
                                || n.getProperty(STATUS_PROPERTY)
                                        .getString()
                                        .equals(JobStatus.SCHEDULED.toString())) {
                            i++;
                        }

                        if (i >= maxAllowedInstances) {
                            return Optional.empty();
                        }
                    }
                }

                // The job node is named after the current time in milliseconds and starts in the
                // SCHEDULED state.
                var jobId = String.valueOf(System.currentTimeMillis());
                var jobNode =
                        jobParentNode.addNode(jobId, JcrConstants.NT_UNSTRUCTURED);
                jobNode.setProperty(STATUS_PROPERTY, JobStatus.SCHEDULED.toString());
                session.save();
                // Stores the path on this instance so that markStart and releaseLock act on the
                // same node. This means each instance handles one lock at a time.
                lockNodePath = jobNode.getPath();
                return Optional.of(jobNode.getPath());
            } catch (Exception ex) {
                // Every failure, including a missing /var/dxml and an invalid limit, is only
                // logged and leads to an empty result.
                log.error("Error while trying to fetch lock for executor : {}", executorJobType, ex);
            }
        }

        return Optional.empty();
    }

    /**
     * Returns true when the lock node is gone afterwards, whether it was removed here or was
     * already missing. Returns false only when the repository operation fails.
     */
    boolean releaseLock(final Session session, final boolean pass) {
        synchronized (MUTEX) {
            try {
                session.refresh(false);

                if (!session.nodeExists(lockNodePath)) {
                    log.warn("The lock is already released for lock node : {}", lockNodePath);
                    return true;
                }

                // The status is written just before the node is removed, and both changes go out
                // in one save. So no lock node or status is left behind for this job.
                var status = pass ? JobStatus.COMPLETED : JobStatus.FAILED;
                session.getNode(lockNodePath).setProperty(STATUS_PROPERTY, status.toString());
                log.info("Releasing lock for node : {}", lockNodePath);
                session.getNode(lockNodePath).remove();
                session.save();
                return true;
            } catch (Exception ex) {
                log.error("Error while trying to release lock node {}", lockNodePath, ex);
            }

            return false;
        }
    }

    /**
     * Tries the save up to five times. refresh(true) keeps this session's pending changes while
     * picking up others' saved changes. Failures wait 500 ms before the next attempt, and if all
     * five fail a GuidesException is thrown. An interrupt during the wait propagates as
     * InterruptedException.
     */
    protected void sessionSaveWithRetries(final Session session)
            throws InterruptedException, RepositoryException {
        for (int retries = 5; retries > 0; retries--) {
            try {
                session.refresh(true);
                session.save();
                return;
            } catch (Exception ex) {
                log.error("Session save failed, retrying .......", ex);
                session.refresh(true);
                Thread.sleep(500);
            }
        }

        throw new GuidesException("Session save failed after 5 retries");
    }

    @Override
    public void run() {
        log.info("Starting the thread to run OTS");
        // The resolver, and with it the session, is closed after the script finishes. Exceptions
        // are logged and not rethrown, so the executor never sees a failed run.
        try (var loggedInResolver =
                new ClosableResolver(this.resourceResolverFactory, "fmdita-serviceuser")) {
            var session = loggedInResolver.getResolver().adaptTo(Session.class);
            acquireLockAndTriggerScript(session);
        } catch (Exception ex) {
            log.error("Error while running OTS", ex);
        }

        log.info("Completed the thread of OTS");
    }

    private void acquireLockAndTriggerScript(final Session session) {
        // If lock is acquired, pass & fail states are managed
        var pass = false;
        Optional<String> lock = Optional.empty();
        try {
            // If the lock node path is already set, reuse it; markStart fails if the lock
            // is not in SCHEDULED state
            lock =
                    StringUtils.isBlank(lockNodePath)
                            ? acquireLock(session, executorJobType, maxAllowedInstances)
                            : Optional.of(lockNodePath);

            // When the job limit is reached or acquisition fails, this throws, the catch below
            // logs it, and processScript never runs.
            if (!lock.isPresent()) {
                log.error("Unable to acquire lock for executor : {}", executorJobType);
                throw new ApplicationException(
                        "Unable to acquire lock for executor : " + executorJobType);
            }

            markStart(session);
            pass = processScript(session);

        } catch (Exception e) {
            log.error("Error while running OTS", e);
        } finally {
            // The lock is released only when this run holds one, so a failed acquisition never
            // removes another job's lock node.
            if (lock.isPresent()) {
                releaseLock(session, pass);
            }
        }
    }

    /**
     * Process your script here. TRUE -> The script was executed without any exceptions and all
     * actions were performed.<br>
     * <br>
     * FALSE -> The script has failed. The EXECUTOR JOBS node will then be marked as FAILED.
     */
    protected abstract boolean processScript(final Session session);
}
