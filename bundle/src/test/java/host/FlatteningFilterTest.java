/*
 * Drives the flattening Filter taken from the host's service registry, using a
 * MockSlingHttpServletRequest whose resource is a paragraph node marked for flattening. The
 * FlatteningConfigurationService is switched on and off through modified(). After each filter
 * call, the node's ValueMap shows whether the chain's output was stored on it. The host and
 * repository are shared, so each test ends by reverting the resolver and switching flattening off
 * again, which keeps the node and setting clean for the next test.
 */
package host;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertFalse;

import com.adobe.dxml.flattening.FlattenConstants;
import com.adobe.dxml.flattening.FlatteningConfiguration;
import com.adobe.dxml.flattening.FlatteningConfigurationService;
import com.adobe.dxml.flattening.FlatteningContext;
import java.util.Collections;
import javax.jcr.Node;
import javax.jcr.Session;
import javax.servlet.Filter;
import javax.servlet.FilterChain;
import org.apache.jackrabbit.commons.JcrUtils;
import org.apache.sling.api.resource.ValueMap;
import org.apache.sling.testing.mock.sling.servlet.MockSlingHttpServletRequest;
import org.apache.sling.testing.mock.sling.servlet.MockSlingHttpServletResponse;
import org.junit.jupiter.api.Test;

/** The flattening filter, as registered on the host, stores a marked component's rendering on it once enabled. */
class FlatteningFilterTest {

    @Test
    void markedComponentIsFlattenedOnlyWhenEnabled() throws Exception {
        Host host = TestHost.host();
        Node node = markedComponent(host);
        // The child node exists so that flattening has one child to hand to the context for
        // deletion.
        node.addNode("text", "nt:unstructured");
        node.getSession().save();

        // The filter is found by its selector property, and the first match is used.
        Filter filter = host.getServices(Filter.class, "(sling.filter.selectors=" + FlattenConstants.DXML_FLATTEN_SELECTOR + ")")[0];
        // The cast reaches modified(), which replaces the configuration with the given map.
        FlatteningConfigurationService config = (FlatteningConfigurationService) host.getService(FlatteningConfiguration.class);
        // The rest of the chain writes a fixed fragment, and that fragment is what the filter
        // should store.
        FilterChain render = (req, resp) -> resp.getWriter().write("<p>flat</p>");

        config.modified(Collections.singletonMap(FlattenConstants.FLATTENING_ENABLED_PROPERTY_NAME, false));
        // Flattening is off and the request has no context attribute, so the node must get no
        // flattened property.
        filter.doFilter(request(host, null), new MockSlingHttpServletResponse(), render);
        assertFalse(host.resourceResolver().getResource(node.getPath()).getValueMap().containsKey("flattened"));

        config.modified(Collections.singletonMap(FlattenConstants.FLATTENING_ENABLED_PROPERTY_NAME, true));
        // The context travels on the request. After the filter runs, it holds the resources queued
        // for deletion.
        FlatteningContext context = FlatteningContext.create(null, true);
        filter.doFilter(request(host, context), new MockSlingHttpServletResponse(), render);
        ValueMap props = host.resourceResolver().getResource(node.getPath()).getValueMap();
        assertEquals("<p>flat</p>", props.get("flattened", String.class));
        // After flattening, the node's resource type is replaced with the flattened type.
        assertEquals(FlattenConstants.DXML_FLATTENED_RESOURCE_TYPE, props.get("sling:resourceType", String.class));
        assertEquals(1, context.getResourceDeletionList().size(), "children are left for the context to remove");
        // revert discards the resolver's pending changes, including the filter's writes, so later
        // tests see the node unflattened.
        host.resourceResolver().revert();
        config.modified(Collections.singletonMap(FlattenConstants.FLATTENING_ENABLED_PROPERTY_NAME, false));
    }

    @Test
    void aCharacterPrintedAloneIsStoredWhole() throws Exception {
        Host host = TestHost.host();
        Node node = markedComponent(host);
        node.getSession().save();

        Filter filter = host.getServices(Filter.class, "(sling.filter.selectors=" + FlattenConstants.DXML_FLATTEN_SELECTOR + ")")[0];
        FlatteningConfigurationService config = (FlatteningConfigurationService) host.getService(FlatteningConfiguration.class);
        config.modified(Collections.singletonMap(FlattenConstants.FLATTENING_ENABLED_PROPERTY_NAME, true));
        try {
            MockSlingHttpServletResponse response = new MockSlingHttpServletResponse();
            // UTF-8 is set so the euro sign, which lies outside single-byte Latin-1, can be
            // captured intact.
            response.setCharacterEncoding("UTF-8");
            // print(char) writes one character on its own. The stored value must be exactly that
            // character.
            filter.doFilter(request(host, FlatteningContext.create(null, true)), response, (req, resp) -> resp.getWriter().print('\u20ac'));
            assertEquals("\u20ac", host.resourceResolver().getResource(node.getPath()).getValueMap().get("flattened", String.class));
        } finally {
            host.resourceResolver().revert();
            config.modified(Collections.singletonMap(FlattenConstants.FLATTENING_ENABLED_PROPERTY_NAME, false));
        }
    }

    /** The paragraph component that is marked for flattening, unsaved. */
    private static Node markedComponent(Host host) throws Exception {
        Session session = host.resourceResolver().adaptTo(Session.class);
        // Fixed path: both tests reuse this node, which is why each one reverts afterwards.
        Node node = JcrUtils.getOrCreateByPath("/content/flat/page/jcr:content/par/p", "nt:unstructured", session);
        node.setProperty(FlattenConstants.DXML_FLATTEN_PROPERTY_NAME, FlattenConstants.DXML_FLATTEN_FLAG);
        node.setProperty("sling:resourceType", "fmdita/components/dita/p");
        return node;
    }

    /**
     * A null context leaves the attribute unset, as the disabled run needs.
     */
    private static MockSlingHttpServletRequest request(Host host, FlatteningContext context) {
        MockSlingHttpServletRequest request = new MockSlingHttpServletRequest(host.resourceResolver(), host.bundleContext());
        request.setResource(host.resourceResolver().getResource("/content/flat/page/jcr:content/par/p"));
        if (context != null) {
            request.setAttribute(FlattenConstants.FLATTENING_CONTEXT_ATTRIBUTE_NAME, context);
        }
        return request;
    }
}
