// The host stand-in's own services: what the host gives the bundle and no served package can run outside it.
package host;

import java.util.function.Function;
import org.apache.sling.api.resource.Resource;
import org.apache.sling.api.resource.ResourceResolver;
import javax.jcr.Session;
import org.apache.http.osgi.services.HttpClientBuilderFactory;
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
        HostFrameworkUtil.use(host);
        // query, content and delivery services
        host.registerService(com.day.cq.search.QueryBuilder.class, new HostQueryBuilder(host));
        host.registerService(com.day.cq.replication.Replicator.class, new HostReplicator());
        host.registerAdapter(ResourceResolver.class, com.day.cq.dam.api.AssetManager.class,
                (Function<ResourceResolver, com.day.cq.dam.api.AssetManager>) HostAssets.Manager::new);
        host.registerAdapter(Resource.class, com.day.cq.dam.api.Asset.class,
                (Function<Resource, com.day.cq.dam.api.Asset>) HostAssets::asset);
        host.registerAdapter(Resource.class, com.adobe.granite.asset.api.Asset.class,
                (Function<Resource, com.adobe.granite.asset.api.Asset>) r -> (HostAssets.HostAsset) HostAssets.asset(r));
        host.registerAdapter(ResourceResolver.class, com.adobe.granite.asset.api.AssetVersionManager.class,
                (Function<ResourceResolver, com.adobe.granite.asset.api.AssetVersionManager>) HostAssets.Versions::new);
        host.registerService(com.day.cq.dam.api.checkout.AssetCheckoutService.class, new HostAssetCheckout());
        host.registerService(com.adobe.granite.workflow.exec.WorkflowProcess.class, HostAssets::update, "process.label", "Host Asset Update");
        host.registerAdapter(ResourceResolver.class, com.day.cq.tagging.TagManager.class,
                (Function<ResourceResolver, com.day.cq.tagging.TagManager>) HostTags::new);
        host.registerService(com.day.cq.tagging.JcrTagManagerFactory.class, HostTags.FACTORY);
        host.registerAdapter(ResourceResolver.class, com.day.cq.wcm.api.PageManager.class,
                (Function<ResourceResolver, com.day.cq.wcm.api.PageManager>) HostPages::new);
        host.registerAdapter(Resource.class, com.day.cq.wcm.api.Page.class,
                (Function<Resource, com.day.cq.wcm.api.Page>) HostPages::page);
        host.registerAdapter(Resource.class, com.day.cq.wcm.api.Template.class,
                (Function<Resource, com.day.cq.wcm.api.Template>) HostPages::template);
        host.registerService(com.day.cq.wcm.api.PageManagerFactory.class, HostPages.FACTORY);
        host.registerAdapter(ResourceResolver.class, org.apache.jackrabbit.api.security.user.UserManager.class,
                (Function<ResourceResolver, org.apache.jackrabbit.api.security.user.UserManager>) HostUsers::userManager);
        host.registerAdapter(ResourceResolver.class, org.apache.jackrabbit.api.security.user.Authorizable.class,
                (Function<ResourceResolver, org.apache.jackrabbit.api.security.user.Authorizable>) HostUsers::user);
        host.registerAdapter(ResourceResolver.class, com.adobe.granite.security.user.UserPropertiesManager.class,
                (Function<ResourceResolver, com.adobe.granite.security.user.UserPropertiesManager>) HostUsers::new);
        host.registerAdapter(ResourceResolver.class, com.adobe.granite.taskmanagement.TaskManager.class,
                (Function<ResourceResolver, com.adobe.granite.taskmanagement.TaskManager>) HostTasks::new);
        host.registerService(com.day.cq.mailer.MessageGatewayService.class, new HostMailer());
        try {
            host.registerService(com.adobe.granite.crypto.CryptoSupport.class,
                    new HostCrypto(java.nio.file.Path.of("target", "host-crypto.key")));
        } catch (Exception e) {
            throw new IllegalStateException("no crypto key: " + e.getMessage(), e);
        }
        HostProductInfo productInfo = new HostProductInfo();
        host.registerService(com.adobe.granite.license.ProductInfoProvider.class, productInfo);
        host.registerService(com.adobe.granite.license.ProductInfoService.class, productInfo);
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
        HostProjects.register(host);
        host.registerService(com.adobe.granite.translation.api.TranslationConfig.class, new HostTranslationConfig());
        // a configuration (e.g. /conf/site) lists the children of its item paths (cloudconfigs/translation/translationcfg)
        host.registerAdapter(Resource.class, com.adobe.granite.confmgr.Conf.class,
                (Function<Resource, com.adobe.granite.confmgr.Conf>) conf -> item -> conf.getChild(item) == null
                        ? new java.util.ArrayList<>() : java.util.stream.StreamSupport.stream(conf.getChild(item).getChildren().spliterator(), false)
                        .collect(java.util.stream.Collectors.toList()));
        HostComponentFactories.register(host);
        KnowledgeBaseServer.start();
        host.registerService(CrmServer.class, CrmServer.start());
        HostWcmCommands.register(host);
        HostWorkflowInstances.register(host);
        AiIndexServer.register(host);
        ImsServer.register(host);
        FmpsServer.register(host);
        HostDocView.register(host);
        HostRenderers.register(host);
        HostGroups.register(host);
        HostReferences.register(host);
    }
}
