// The host stand-in's event delivery: an EventAdmin that hands each event to the EventHandler services whose
// event.topics match its topic ("a/b/*" matching anything below a/b, "*" everything; none: nothing) and whose
// event.filter, if any, matches its properties; posted events go out in order on one thread. (osgi-mock's own
// EventAdmin ignores event.filter, so this one is registered above it.) It also turns repository changes, which
// Sling's JCR resource provider already reports to ResourceChangeListeners, into the resource events
// (org/apache/sling/api/resource/Resource/ADDED, CHANGED, REMOVED with path, userid, resourceType) that the host posts.
package host;

import java.util.Collection;
import java.util.HashMap;
import java.util.List;
import java.util.Map;
import java.util.concurrent.ExecutorService;
import java.util.concurrent.Executors;
import org.apache.sling.api.SlingConstants;
import org.apache.sling.api.resource.Resource;
import org.apache.sling.api.resource.ResourceResolver;
import org.apache.sling.api.resource.ResourceResolverFactory;
import org.apache.sling.api.resource.observation.ResourceChange;
import org.apache.sling.api.resource.observation.ResourceChangeListener;
import org.osgi.framework.BundleContext;
import org.osgi.framework.FrameworkUtil;
import org.osgi.framework.ServiceReference;
import org.osgi.service.event.Event;
import org.osgi.service.event.EventAdmin;
import org.osgi.service.event.EventConstants;
import org.osgi.service.event.EventHandler;
import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

class HostEvents implements EventAdmin, ResourceChangeListener {

    private static final Logger log = LoggerFactory.getLogger(HostEvents.class);

    private final BundleContext context;
    private final ExecutorService queue;

    HostEvents(BundleContext context) {
        this.context = context;
        // Events from every posting thread share one queue and one order, where the EventAdmin
        // spec orders them only per posting thread.
        this.queue = Executors.newSingleThreadExecutor(r -> {
            Thread t = new Thread(r, "host-events");
            t.setDaemon(true);
            return t;
        });
    }

    @Override
    public void postEvent(Event event) {
        queue.execute(() -> sendEvent(event));
    }

    @Override
    public void sendEvent(Event event) {
        Collection<ServiceReference<EventHandler>> handlers;
        try {
            handlers = context.getServiceReferences(EventHandler.class, null);
        } catch (Exception e) {
            throw new IllegalStateException(e);
        }
        for (ServiceReference<EventHandler> ref : handlers) {
            if (wants(ref, event)) {
                try {
                    // No time limit applies to a handler, unlike Felix's EventAdmin, which stops
                    // delivering to handlers that overrun its timeout.
                    context.getService(ref).handleEvent(event);
                } catch (Throwable e) {
                    log.error("event handler {} failed on {}", ref.getProperty("component.name"), event.getTopic(), e);
                }
            }
        }
    }

    private static boolean wants(ServiceReference<EventHandler> ref, Event event) {
        boolean topic = HostJobManager.strings(ref.getProperty(EventConstants.EVENT_TOPIC)).stream()
                .anyMatch(t -> t.equals("*") || t.equals(event.getTopic())
                        || t.endsWith("/*") && event.getTopic().startsWith(t.substring(0, t.length() - 1)));
        Object filter = ref.getProperty(EventConstants.EVENT_FILTER);
        if (!topic || filter == null || filter.toString().trim().isEmpty()) {
            return topic;
        }
        try {
            return event.matches(FrameworkUtil.createFilter(filter.toString()));
        } catch (Exception e) {
            log.warn("bad event.filter {} of {}", filter, ref.getProperty("component.name"));
            return false;
        }
    }

    /** Repository changes become resource events, as the host posts them. */
    @Override
    public void onChange(List<ResourceChange> changes) {
        ResourceResolverFactory factory = context.getService(context.getServiceReference(ResourceResolverFactory.class));
        try (ResourceResolver resolver = factory.getServiceResourceResolver(null)) {
            for (ResourceChange change : changes) {
                String topic = change.getType() == ResourceChange.ChangeType.ADDED ? SlingConstants.TOPIC_RESOURCE_ADDED
                        : change.getType() == ResourceChange.ChangeType.REMOVED ? SlingConstants.TOPIC_RESOURCE_REMOVED
                        : change.getType() == ResourceChange.ChangeType.CHANGED ? SlingConstants.TOPIC_RESOURCE_CHANGED : null;
                if (topic == null) {
                    continue;
                }
                Map<String, Object> props = new HashMap<>();
                props.put(SlingConstants.PROPERTY_PATH, change.getPath());
                if (change.getUserId() != null) {
                    props.put(SlingConstants.PROPERTY_USERID, change.getUserId());
                }
                Resource resource = resolver.getResource(change.getPath());
                if (resource != null) {
                    props.put(SlingConstants.PROPERTY_RESOURCE_TYPE, resource.getResourceType());
                }
                postEvent(new Event(topic, props));
            }
        } catch (Exception e) {
            log.error("resource events not posted", e);
        }
    }

    void close() {
        queue.shutdownNow();
    }
}
