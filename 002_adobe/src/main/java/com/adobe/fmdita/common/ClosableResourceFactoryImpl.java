/*
 * OSGi component that hands out a new ClosableResolver, ClosableState or ClosableUserResolver on
 * each call, built from the injected ResourceResolverFactory or SlingRepository. @MustBeClosed
 * asks callers to close each result, for example in try-with-resources.
 */
package com.adobe.fmdita.common;

import com.google.errorprone.annotations.MustBeClosed;

import javax.jcr.RepositoryException;

import org.apache.felix.scr.annotations.Component;
import org.apache.felix.scr.annotations.Reference;
import org.apache.felix.scr.annotations.Service;
import org.apache.sling.api.resource.LoginException;
import org.apache.sling.api.resource.ResourceResolverFactory;
import org.apache.sling.jcr.api.SlingRepository;

@Component
@Service
public class ClosableResourceFactoryImpl implements ClosableResourceFactory {

    @Reference
    private ResourceResolverFactory resourceResolverFactory;

    @Reference
    private SlingRepository slingRepository;

    /**
     * Returns a closable resource resolver for the given user.
     *
     * @param userName System user to be used for retrieving resource resolver.
     * @return ClosableResolver
     */
    @Override
    @MustBeClosed
    public ClosableResolver getResolver(String userName) throws LoginException {
        // Each call constructs a fresh wrapper for the given user; the constructor may throw
        // LoginException.
        return new ClosableResolver(resourceResolverFactory, userName);
    }

    @Override
    @MustBeClosed
    public ClosableState getState(String user, String workspace) throws RepositoryException {
        return new ClosableState(user, slingRepository, workspace);
    }

    @Override
    @MustBeClosed
    public ClosableUserResolver getUserResolver(String serviceUser, String user) throws LoginException, RepositoryException {
        return new ClosableUserResolver(resourceResolverFactory, serviceUser, user);
    }

    /**
     * These bind and unbind methods let the component runtime set and clear the two references.
     */
    protected void bindResourceResolverFactory(ResourceResolverFactory resourceResolverFactory) {
        this.resourceResolverFactory = resourceResolverFactory;
    }

    /**
     * Clears the reference only when the same instance is unbound, so an unbind that arrives after
     * a newer bind keeps the newer factory.
     */
    protected void unbindResourceResolverFactory(ResourceResolverFactory resourceResolverFactory) {
        if (this.resourceResolverFactory == resourceResolverFactory) {
            this.resourceResolverFactory = null;
        }
    }

    protected void bindSlingRepository(SlingRepository slingRepository) {
        this.slingRepository = slingRepository;
    }

    protected void unbindSlingRepository(SlingRepository slingRepository) {
        if (this.slingRepository == slingRepository) {
            this.slingRepository = null;
        }
    }
}
