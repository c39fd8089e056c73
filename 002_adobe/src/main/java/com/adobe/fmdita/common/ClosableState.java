package com.adobe.fmdita.common;

import com.google.errorprone.annotations.MustBeClosed;

import javax.jcr.RepositoryException;
import javax.jcr.Session;

import org.apache.sling.jcr.api.SlingRepository;

/**
 * Holds a repository session logged in as the given service user (subservice name) in the given
 * workspace (null for the default one) and logs it out in close().
 */
public class ClosableState implements AutoCloseable {

    private final Session session;

    @MustBeClosed
    public ClosableState(String serviceUser, SlingRepository repository, String workspace) throws RepositoryException {
        // A null workspace logs into the default one; a failed login throws before any session
        // exists, so there is nothing to close.
        session = repository.loginService(serviceUser, workspace);
    }

    public Session getSession() {
        return session;
    }

    @Override
    public void close() {
        session.logout();
    }
}
