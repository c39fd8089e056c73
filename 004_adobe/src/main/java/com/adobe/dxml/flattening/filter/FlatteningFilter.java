/*
 * A component-scope filter for requests with the flatten selector. When flattening is enabled in
 * configuration, the requested resource has its flatten property set to flatten or
 * flatten-inherited, and no flattening pass is active in the shared context, it renders the
 * resource through a buffering wrapper. It then stores the captured output in the flattened
 * property, sets the resource type to the flattened component, and registers every child of the
 * resource with the context for later deletion. In any other case the request goes on unchanged.
 * The FlatteningContext comes from the request attribute set by FlatteningContext.doRendering.
 */
package com.adobe.dxml.flattening.filter;

import com.adobe.dxml.flattening.FlattenConstants;
import com.adobe.dxml.flattening.FlatteningConfiguration;
import com.adobe.dxml.flattening.FlatteningContext;
import com.adobe.guides.core.exception.GuidesException;

import java.io.ByteArrayInputStream;
import java.io.IOException;

import javax.servlet.Filter;
import javax.servlet.FilterChain;
import javax.servlet.FilterConfig;
import javax.servlet.ServletException;
import javax.servlet.ServletRequest;
import javax.servlet.ServletResponse;

import org.apache.felix.scr.annotations.Component;
import org.apache.felix.scr.annotations.Properties;
import org.apache.felix.scr.annotations.Property;
import org.apache.felix.scr.annotations.Reference;
import org.apache.felix.scr.annotations.Service;
import org.apache.sling.api.SlingHttpServletRequest;
import org.apache.sling.api.SlingHttpServletResponse;
import org.apache.sling.api.resource.ModifiableValueMap;
import org.apache.sling.api.resource.Resource;
import org.osgi.framework.Constants;
import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

@Component(name = FlattenConstants.DXML_FILTER_NAME, immediate = true, metatype = false)
@Service(Filter.class)
@Properties({
    @Property(name = Constants.SERVICE_DESCRIPTION, value = FlattenConstants.DXML_FILTER_NAME),
    @Property(name = Constants.SERVICE_VENDOR, value = "Adobe"),
    @Property(name = "sling.filter.scope", value = "COMPONENT"),
    @Property(name = "sling.filter.selectors", value = FlattenConstants.DXML_FLATTEN_SELECTOR),
})
public class FlatteningFilter implements Filter {

    private final Logger log = LoggerFactory.getLogger(getClass());

    @Reference
    private FlatteningConfiguration flatteningConfiguration;

    @Override
    public void init(FilterConfig filterConfig) throws ServletException {
        // nothing to initialize
    }

    @Override
    public void doFilter(ServletRequest request, ServletResponse response, FilterChain filterChain) throws IOException, ServletException {
        // With flattening disabled the request passes through without touching the resource or the
        // context attribute.
        if (!flatteningConfiguration.isEnabled()) {
            filterChain.doFilter(request, response);
            return;
        }
        try {
            boolean doFlatten = false;
            SlingHttpServletRequest slingHttpServletRequest = (SlingHttpServletRequest) request;
            SlingHttpServletResponse slingHttpServletResponse = (SlingHttpServletResponse) response;
            Resource res = slingHttpServletRequest.getResource();
            // Null when the resource cannot be changed through a value map; then the filter passes
            // the request through.
            ModifiableValueMap properties = res.adaptTo(ModifiableValueMap.class);
            FlatteningContext flatteningContext = (FlatteningContext) request.getAttribute(FlattenConstants.FLATTENING_CONTEXT_ATTRIBUTE_NAME);

            if (properties != null) {
                // Only the resource's own property is read. The default "none" matches neither
                // flag, so a resource without the property is not flattened.
                String flatten = properties.get(FlattenConstants.DXML_FLATTEN_PROPERTY_NAME, "none");
                boolean isFlattenCandidate = FlattenConstants.DXML_FLATTEN_FLAG.equals(flatten) || FlattenConstants.DXML_FLATTEN_INHERITED_FLAG.equals(flatten);
                // Included child components come back through this filter with the same context
                // while the outer render runs; because the flag is set, they pass through, and
                // only the outermost candidate stores output.
                if (isFlattenCandidate && !flatteningContext.isFlatteningActive()) {
                    doFlatten = true;
                }
            }
            if (doFlatten) {
                try {
                    // Set before rendering so nested requests see it. The finally block clears it
                    // even when rendering fails, so a later sibling can still be flattened.
                    flatteningContext.setFlatteningActive(true);
                    ContentBufferResponseWrapper wrapper = new ContentBufferResponseWrapper(slingHttpServletResponse);
                    filterChain.doFilter(request, wrapper);
                    // More than 1048576 bytes are stored as a binary stream, and anything at or
                    // below that as a decoded string. For example, 2,000,000 bytes become binary,
                    // while exactly 1048576 bytes become a string.
                    if (wrapper.getBufferedContentLength() > FlattenConstants.BYTE_ARRAY_LENGTH_PROPERTY_THRESHOLD) {
                        updateProperties(properties, wrapper);
                    } else {
                        properties.put(FlattenConstants.DXML_FLATTENED_PROPERTY_NAME, wrapper.getBufferedContent());
                    }
                    // Changing sling:resourceType makes Sling render this resource with the
                    // flattened component from now on.
                    properties.put("sling:resourceType", FlattenConstants.DXML_FLATTENED_RESOURCE_TYPE);
                    // Children are only registered here; FlatteningContext.doRendering deletes
                    // them after the whole internal request has finished.
                    for (Resource child : res.getChildren()) {
                        flatteningContext.registerResourceForDeletion(child);
                    }
                } finally {
                    flatteningContext.setFlatteningActive(false);
                }
            }  else {
                filterChain.doFilter(request, response);
            }
        } catch (RuntimeException e) {
            // IOException, ServletException and unchecked exceptions all reach the caller as a
            // GuidesException.
            throw new GuidesException("Flattening Filter failed", e);
        } catch (Exception e) {
            throw new GuidesException("Flattening Filter errored", e);
        }
    }

    // Stores the raw buffered bytes rather than a decoded string. Closing a ByteArrayInputStream
    // has no effect, so the value map can still read the stream after the try block.
    private void updateProperties(ModifiableValueMap properties, ContentBufferResponseWrapper wrapper) throws IOException {
        int length = wrapper.getBufferedContentLength();
        try (ByteArrayInputStream inputStream = new ByteArrayInputStream(wrapper.getBufferedRawContent(), 0, length)) {
            properties.put(FlattenConstants.DXML_FLATTENED_PROPERTY_NAME, inputStream);
        }
    }

    @Override
    public void destroy() {
        // no destruction needed
    }

    protected void bindFlatteningConfiguration(FlatteningConfiguration flatteningConfiguration) {
        this.flatteningConfiguration = flatteningConfiguration;
    }

    // The field is cleared only when it still holds this exact instance, so a newer binding is not
    // lost.
    protected void unbindFlatteningConfiguration(FlatteningConfiguration configuration) {
        if (flatteningConfiguration == configuration) {
            flatteningConfiguration = null;
        }
    }

}
