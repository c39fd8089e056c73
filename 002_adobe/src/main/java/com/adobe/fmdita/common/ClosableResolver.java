package com.adobe.fmdita.common;

import com.google.errorprone.annotations.MustBeClosed;

import java.util.Collections;

import org.apache.sling.api.resource.LoginException;
import org.apache.sling.api.resource.ResourceResolver;
import org.apache.sling.api.resource.ResourceResolverFactory;

/**
 * Holds a resource resolver logged in as the given service user (subservice name) and closes it
 * in close(), so it can be used with try-with-resources.
 */
public class ClosableResolver implements AutoCloseable {

    protected final ResourceResolver resolver;

    @MustBeClosed
    public ClosableResolver(ResourceResolverFactory factory, String serviceUser) throws LoginException {
        // The subservice name picks the service user mapping; a missing mapping throws
        // LoginException. The Object cast makes the map a Map<String, Object>, as the factory
        // expects.
        resolver = factory.getServiceResourceResolver(
                Collections.singletonMap(ResourceResolverFactory.SUBSERVICE, (Object) serviceUser));
    }

    public ResourceResolver getResolver() {
        return resolver;
    }

    @Override
    public void close() {
        resolver.close();
    }
}
