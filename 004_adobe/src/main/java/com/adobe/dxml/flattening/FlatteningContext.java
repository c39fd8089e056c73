/*
 * Carries the state of one flattening render: the internal request provider, the enabled flag from
 * configuration, whether flattening is requested, and whether a flattening pass is already
 * running. doRendering sends an internal request for a resource with the flatten selector and html
 * extension, and puts this object into a request attribute so the flattening filter can read and
 * change the same flags and deletion list. After that request returns, each resource the filter
 * registered is deleted through the resource's resolver. Callers must call setFlattening(true)
 * before doRendering, or it returns without doing anything.
 */
package com.adobe.dxml.flattening;

import com.adobe.aem.guides.service.request.InternalServerRequestProvider;
import com.adobe.guides.core.exception.GuidesException;

import java.nio.charset.Charset;
import java.util.ArrayList;
import java.util.List;

import javax.servlet.http.HttpServletResponse;

import org.apache.sling.api.resource.PersistenceException;
import org.apache.sling.api.resource.Resource;
import org.slf4j.Logger;

/**
 * Helper object to update to combine code for flattening/rendering.
 */
public class FlatteningContext {

    private InternalServerRequestProvider internalServerRequestProvider;
    private boolean enabled;
    /**
     * Set by callers; doRendering goes ahead only when both this and enabled are true.
     */
    private boolean flattening;
    /**
     * Set by the filter around one flattening pass, so nested component renders inside that pass
     * are not flattened again.
     */
    private boolean flatteningActive;
    /**
     * Filled by the filter during the internal request and read by doRendering once that request
     * has returned.
     */
    private List<Resource> resourceDeletionList = new ArrayList<>();

    public static FlatteningContext create(InternalServerRequestProvider internalServerRequestProvider, boolean enabled) {
        return new FlatteningContext(internalServerRequestProvider, enabled);
    }

    public FlatteningContext(InternalServerRequestProvider internalServerRequestProvider, boolean enabled) {
        this.internalServerRequestProvider = internalServerRequestProvider;
        this.enabled = enabled;
    }

    public InternalServerRequestProvider getInternalServerRequestProvider() {
        return internalServerRequestProvider;
    }

    public boolean isEnabled() {
        return enabled;
    }

    public boolean isFlattening() {
        return flattening;
    }

    public FlatteningContext setFlattening(boolean flattening) {
        this.flattening = flattening;
        return this;
    }

    /**
     * Null is ignored and duplicates are kept; returns this so calls can be chained.
     */
    public FlatteningContext registerResourceForDeletion(Resource resourceToBeDeleted) {
        if (resourceToBeDeleted != null) {
            resourceDeletionList.add(resourceToBeDeleted);
        }
        return this;
    }

    public List<Resource> getResourceDeletionList() {
        return resourceDeletionList;
    }

    public boolean isFlatteningActive() {
        return flatteningActive;
    }

    public FlatteningContext setFlatteningActive(boolean flatteningActive) {
        this.flatteningActive = flatteningActive;
        return this;
    }
    public void doRendering(Resource resource, Logger log) {
        // A disabled configuration or flattening that was not requested makes this a no-op, with
        // no request and no deletions.
        if(!enabled || !flattening) {
            return;
        }
        try {
            // Passing this object as an attribute is how the filter gets the shared flags and
            // deletion list; the body is encoded in the JVM default charset.
            internalServerRequestProvider.create().withResource(resource).withSelectors(FlattenConstants.DXML_FLATTEN_SELECTOR).withExtension(FlattenConstants.DXML_FILTER_EXTENSION).withCharacterEncoding(Charset.defaultCharset().name()).withAttribute(FlattenConstants.FLATTENING_CONTEXT_ATTRIBUTE_NAME, this).withAcceptableResponse(HttpServletResponse.SC_OK).verify().call();
            // Deletion runs only after the whole render has finished, so children are not removed
            // while they are still being rendered. A failed delete is logged and the loop goes on,
            // and no commit is made here.
            for (Resource resourceToBeDeleted : getResourceDeletionList()) {
                try {
                    resource.getResourceResolver().delete(resourceToBeDeleted);
                } catch (PersistenceException e) {
                    log.warn("Failed to delete flattened resource: " + resourceToBeDeleted, e);
                }
            }
        } catch (InternalServerRequestProvider.RequestException e) {
            // Every failure, whether a request error, an unchecked exception or a checked one,
            // reaches the caller as a GuidesException with the cause attached.
            throw new GuidesException("Internal Rendering Failed", e);
        } catch (RuntimeException e) {
            throw new GuidesException("Flattening of topic failed (RTE)", e);
        } catch (Exception e) {
            throw new GuidesException("Flattening of topic failed (Exception)", e);
        }
    }
}
