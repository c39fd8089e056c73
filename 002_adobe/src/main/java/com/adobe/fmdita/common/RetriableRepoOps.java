/*
 * Runs a repository commit callback up to retryCount times, pausing retryInterval milliseconds and
 * refreshing the shared JCR session between failed attempts. The first successful result comes
 * back wrapped, and an empty Optional means every attempt failed.
 */
package com.adobe.fmdita.common;

import com.adobe.guides.core.exception.GuidesException;

import java.util.Optional;

import javax.jcr.RepositoryException;
import javax.jcr.Session;

import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

public class RetriableRepoOps<T> {

    private static final Logger log = LoggerFactory.getLogger(RetriableRepoOps.class);

    private int retryCount = 3;

    private int retryInterval = 100; // in milliseconds

    private final Session session;

    public RetriableRepoOps(final Session session) {
        this.session = session;
    }

    public RetriableRepoOps(final int retryCount, final int retryInterval, final Session session) {
        this.retryCount = retryCount;
        this.retryInterval = retryInterval;
        this.session = session;
    }

    /**
     * A commit that returns null fails in Optional.of and is retried like any other exception. A
     * retryCount of zero or less returns empty without calling commit at all.
     */
    public Optional<T> commitWithRetry(RepoCommit<T> repoCommit) {
        for (int i = 0; i < retryCount; i++) {
            try {
                log.debug("trying {} time", (i + 1));
                T returnValue = repoCommit.commit();
                log.info("Successfully committed data in repository");
                return Optional.of(returnValue);
            } catch (Exception e) {
                log.warn("Error while retrying", e);
                try {
                    log.debug("sleeping for {} ms", retryInterval);
                    Thread.sleep(retryInterval);
                    // refresh(false) discards the session's pending changes so the next attempt
                    // starts from the latest persisted state.
                    session.refresh(false);
                } catch (InterruptedException ie) {
                    // Restore interrupted state...
                    log.error("Wait interrupted while waiting", ie);
                    // With the interrupt flag restored, later sleeps throw at once, so the
                    // remaining attempts run back to back without a refresh.
                    Thread.currentThread().interrupt();
                } catch (RepositoryException e1) {
                    throw new GuidesException("Error in getting latest changes from repository");
                }
            }
        }
        log.error("Unable to commit to repository");
        return Optional.empty();
    }
}
