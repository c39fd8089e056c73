// The host stand-in's own services: what the host gives the bundle and no served package can run outside it.
package host;

import java.util.function.Function;
import javax.jcr.Session;
import org.apache.http.osgi.services.HttpClientBuilderFactory;
import org.apache.sling.api.resource.ResourceResolver;
import org.apache.sling.api.resource.observation.ResourceChangeListener;
import org.apache.sling.commons.scheduler.Scheduler;
import org.apache.sling.engine.SlingRequestProcessor;
import org.apache.sling.event.jobs.JobManager;
import org.osgi.framework.Constants;
import org.osgi.service.event.EventAdmin;

final class HostServices {

    private HostServices() {
    }

    /** Registers the host's services before the bundle's components start. */
    static void register(Host host) {
        // jobs, scheduling, workflow, events
        HostEvents events = new HostEvents(host.bundleContext());
        host.registerService(EventAdmin.class, events, Constants.SERVICE_RANKING, Integer.MAX_VALUE);
        host.registerService(ResourceChangeListener.class, events, ResourceChangeListener.PATHS, "/");
        host.registerService(JobManager.class, new HostJobManager(host.bundleContext()));
        host.registerService(Scheduler.class, new HostScheduler(host.bundleContext()));
        HostWorkflows workflows = new HostWorkflows(host.bundleContext());
        host.registerService(com.day.cq.workflow.WorkflowService.class, workflows);
        Function<ResourceResolver, com.day.cq.workflow.WorkflowSession> olderApi =
                resolver -> new HostWorkflowSession(workflows, resolver.adaptTo(Session.class), resolver);
        Function<ResourceResolver, com.adobe.granite.workflow.WorkflowSession> newerApi =
                resolver -> new HostWorkflowSession(workflows, resolver.adaptTo(Session.class), resolver);
        host.registerAdapter(ResourceResolver.class, com.day.cq.workflow.WorkflowSession.class, olderApi);
        host.registerAdapter(ResourceResolver.class, com.adobe.granite.workflow.WorkflowSession.class, newerApi);
        host.registerService(SlingRequestProcessor.class, new HostRequestProcessor(host));
        host.registerService(HttpClientBuilderFactory.class, new HostHttpClients());
    }
}
