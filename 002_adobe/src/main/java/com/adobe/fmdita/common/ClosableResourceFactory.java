package com.adobe.fmdita.common;

import javax.jcr.RepositoryException;

import org.apache.sling.api.resource.LoginException;

/**
 * Used to create closable resources
 */
public interface ClosableResourceFactory {

    /**
     * Get closable resolver
     * Use with try-with-resource
     */
    ClosableResolver getResolver(String userName) throws LoginException;

    /**
     * Get closable state
     * Use with try-with-resource
     */
    ClosableState getState(String user, String workspace) throws RepositoryException;

    /**
     * Get UserResolver
     */
    ClosableUserResolver getUserResolver(String serviceUser, String user) throws LoginException, RepositoryException;
}
