/*
 * Listens for OSGi events on DAM original-rendition content and add/remove-path events, and sets
 * up the post-processing machinery they feed. activate copies configuration and this component's
 * boolean properties into ReferenceManagement and PostProcessTasks, and creates the repository
 * nodes under /var/dxml that post-processing uses. initThreads starts workers that take
 * PostProcess items from a shared queue; deinitThreads and deactivate stop them by aborting each
 * task, waking waiters on the queue monitor and joining. getNewCommand packages a path and topic
 * with the injected services into a Command, and a synchronized set of path prefixes lets callers
 * skip paths.
 */
package com.adobe.fmdita.postprocess;

import com.adobe.fmdita.common.ClosableResolver;
import com.adobe.fmdita.common.Environment;
import com.adobe.fmdita.service.ConfigManagerUtil;
import com.adobe.fmdita.service.TopologyUpdateProvider;
import com.adobe.fmdita.uuid.concrete.DefaultDualMapDataStore;
import com.adobe.fmdita.uuid.concrete.ParentMapsIndexedReferenceCache;
import com.adobe.fmdita.uuid.concrete.ReferenceStoreJcrImpl;
import com.day.cq.workflow.WorkflowService;

import java.util.ArrayDeque;
import java.util.HashSet;
import java.util.Map;
import java.util.Set;

import javax.jcr.Node;
import javax.jcr.Session;

import org.apache.felix.scr.annotations.Activate;
import org.apache.felix.scr.annotations.Component;
import org.apache.felix.scr.annotations.Deactivate;
import org.apache.felix.scr.annotations.Properties;
import org.apache.felix.scr.annotations.Property;
import org.apache.felix.scr.annotations.Reference;
import org.apache.felix.scr.annotations.Service;
import org.apache.jackrabbit.commons.JcrUtils;
import org.apache.sling.api.resource.ResourceResolver;
import org.apache.sling.api.resource.ResourceResolverFactory;
import org.apache.sling.commons.mime.MimeTypeService;
import org.apache.sling.commons.osgi.PropertiesUtil;
import org.osgi.service.event.Event;
import org.osgi.service.event.EventAdmin;
import org.osgi.service.event.EventHandler;

/**
 * The event.filter admits events whose path fits the DAM original rendition jcr:content pattern,
 * or whose purpose is addremovepath, the same value as EVENT_PURPOSE_ADD_REMOVE.
 */
@Component(immediate = true, metatype = true)
@Service
@Properties(@Property(name = "event.filter", value = "(|(path=/content/dam/*/jcr:content/renditions/original/jcr:content)(purpose=addremovepath))"))
public class PostProcessObservation extends PostProcessObservationBase implements EventHandler {
	public static final String ADD_IGNORE_PATH = "com/adobe/fmdita/postprocess/add/ignored/path";
	public static final String REMOVE_IGNORE_PATH = "com/adobe/fmdita/postprocess/remove/ignored/path";
	public static final String EVENT_PURPOSE_KEY = "purpose";
	public static final String EVENT_PURPOSE_ADD_REMOVE = "addremovepath";
	/**
	 * Shared with every PostProcessService worker; the deque object is also the monitor that
	 * deinitThreads and deactivate notify to wake waiting workers.
	 */
	private final ArrayDeque<PostProcess> queue = new ArrayDeque<PostProcess>();

	/**
	 * These six property keys are read in activate and cast to Boolean; each boolValue is the
	 * default offered in the component configuration. This PP_TIMESTAMP is only a key string,
	 * separate from ReferenceManagement.PP_TIMESTAMP.
	 */
	@Property(boolValue = false, label = "Dynamic Post Processing", description = "Post Process files on demand if they have not been post processed already")
	private final static String DYNAMIC_POSTPROCESSING = "dynamic.postprocessing";

	@Property(boolValue = false, label = "Dynamic Outrefs", description = "Parse DITA files to fetch outrefs if post processing data is not available")
	private final static String DYNAMIC_OUTREFS = "dynamic.outrefs";

	@Property(boolValue = true, label = "Version Creation", description = "Enable creation of 1.0 version for uploaded DITA files")
	private final static String VERSION_CREATION = "version.creation";

	@Property(boolValue = true, label = "DAM Update Asset", description = "Call DAM Update Asset on uploaded DITA files")
	private final static String DAM_UPDATE_ASSET = "dam.update.asset";

	@Property(boolValue = true, label = "Postprocess timestamp verification", description = "Verify postprocessing timestamp to validate postprocessing data")
	private final static String PP_TIMESTAMP = "timestamp.postprocessing";

	@Property(boolValue = false, label = "Set ditamaps updated on topic updates", description = "Set/update 'contentLastModified' property on ditamaps when referenced content is updated.")
	private final static String SET_MAPS_UPDATED = "postprocessing.setmapsupdated";

	@Reference
	protected ResourceResolverFactory resolverFactory;
	@Reference
	ConfigManagerUtil cfgMgr;
	@Reference
	EventAdmin eventAdmin;
	@Reference
	WorkflowService wfservice;
	@Reference
	MimeTypeService mimeTypeService;
	@Reference
	TopologyUpdateProvider topology;

	private boolean moveOldOnDuplicateUuid;
	private boolean isParentMapsProcessingEnabled;
	/**
	 * Holds one slot per worker and is passed to each PostProcessService together with the queue.
	 */
	private String[] processing;
	private int threadpool_size;
	private Thread[] threads;
	private PostProcessService[] tasks;
	private Set<String> ignoredPaths;

	@Activate
	public void activate(final Map<String, Object> properties) {
		// The service-user resolver is closed when the block ends either way. On an exception the
		// static settings already applied stay applied, while nodes created before the failure are
		// not saved, since session.save comes last.
		try (ClosableResolver cResolver = new ClosableResolver(this.resolverFactory, "fmdita-serviceuser")) {
			isEnabled = PropertiesUtil.toBoolean(cfgMgr.getConfig("postprocess.enablelaunchers"), true);
			moveOldOnDuplicateUuid = PropertiesUtil.toBoolean(cfgMgr.getConfig("uuid.duplicate.move.old"), false);
			// Stored inverted: the config key disables parent-map processing, the field enables
			// it, and an absent key leaves it enabled.
			isParentMapsProcessingEnabled = !PropertiesUtil
					.toBoolean(cfgMgr.getConfig("disable.guidesparentmaps.processing"), false);

			ReferenceManagement.setEventAdmin(eventAdmin);
			ReferenceManagement.setValidateEvents((Boolean) properties.get(DYNAMIC_POSTPROCESSING));
			ReferenceManagement.setParseIfNoReference((Boolean) properties.get(DYNAMIC_OUTREFS));
			ReferenceManagement.setDAMUpdateAsset((Boolean) properties.get(DAM_UPDATE_ASSET));
			ReferenceManagement.setVersionCreation((Boolean) properties.get(VERSION_CREATION));
			ReferenceManagement.setPostprocessTimestamp((Boolean) properties.get(PP_TIMESTAMP));
			PostProcessTasks.setShouldUpdateMaps((Boolean) properties.get(SET_MAPS_UPDATED));
			ResourceResolver adminresolver = cResolver.getResolver();
			Session session = adminresolver.adaptTo(Session.class);
			// Requires /var/dxml to exist; getNode throws otherwise, which ends activation through
			// the catch.
			Node rootNode = session.getNode("/var/dxml");

			JcrUtils.getOrAddNode(rootNode, "reviews", "nt:unstructured");
			JcrUtils.getOrAddNode(rootNode, "translationMap", "nt:unstructured");
			// Must come after reviews is created above, because it looks that node up by absolute
			// path.
			JcrUtils.getOrAddNode(session.getNode("/var/dxml/reviews"), "paths", "nt:unstructured");
			JcrUtils.getOrAddNode(rootNode, "smartsuggest", "nt:unstructured");

			// In UUID mode the UUID stores initialise from the session; otherwise the path-based
			// references and parent-map folders are created instead.
			if (Environment.isUUID()) {
				DefaultDualMapDataStore.init(session);
				ReferenceStoreJcrImpl.init(session);
				ParentMapsIndexedReferenceCache.init(session);
			} else {
				JcrUtils.getOrAddNode(rootNode, "references", "nt:unstructured");
				JcrUtils.getOrAddNode(rootNode, "parent-maps", "nt:unstructured");
				JcrUtils.getOrAddNode(rootNode, "direct-parent-maps", "nt:unstructured");
			}
			session.save();
			// Assigned only after a successful save and replaced on each activation, so ignored
			// paths do not carry over a reactivation.
			ignoredPaths = new HashSet<>();
		} catch (Exception e) {
			log.warn("Error: Unable to start post processing service due to ", e);
		}
	}

	@Override
	public void initThreads() {
		// The pool size is fixed at one, so a single thread named "PThread0" drains the queue.
		threadpool_size = 1;
		this.processing = new String[threadpool_size];
		this.threads = new Thread[threadpool_size];
		this.tasks = new PostProcessService[threadpool_size];
		for (int i = 0; i < threadpool_size; i++) {
			this.tasks[i] = new PostProcessService(i, queue, processing);
			this.threads[i] = new Thread(tasks[i], "PThread" + i);
			this.threads[i].start();
		}
	}

	@Override
	public void deinitThreads() {
		// Every task is aborted first, then the queue monitor is notified so a worker blocked in
		// wait on it wakes up, and only then is each thread joined.
		for (int i = 0; i < threadpool_size; i++) {
			try {
				this.tasks[i].abort();
			} catch (Exception e) {
				log.warn("Error: Current thread was interruped", e);
			}
		}
		synchronized (this.queue) {
			this.queue.notifyAll();
		}
		for (int i = 0; i < threadpool_size; i++) {
			try {
				this.threads[i].join();
			} catch (Exception e) {
				log.warn("Error: Current thread was interruped", e);
			}
		}
	}

	public WorkflowService getWfService() {
		return wfservice;
	}

	public Boolean getMovelOldOnDuplicateUUid() {
		return moveOldOnDuplicateUuid;
	}

	public Boolean isParentMapsProcessingEnabled() {
		return this.isParentMapsProcessingEnabled;
	}

	public MimeTypeService getMimeTypeService() {
		return mimeTypeService;
	}

	public ResourceResolverFactory getResolverFactory() {
		return resolverFactory;
	}

	/**
	 * Builds a fresh Command each call, with the event topic as its operation; flags and services
	 * are read at call time, so they reflect the latest activation and bindings.
	 */
	public Command getNewCommand(String path, String topic, String userid, String resourceType) {
		return new Command().setPayload(path).setOperation(topic).setResourceResolverFactory(getResolverFactory())
				.setWorkflowService(getWfService()).setMoveOldOnDuplicateUuid(getMovelOldOnDuplicateUUid())
				.setParentMapsProcessingEnabled(isParentMapsProcessingEnabled()).setMimeTypeService(getMimeTypeService())
				.setUserid(userid).setResourceType(resourceType);
	}

	public String extractInfoFromEvent(Event event, String param) {
		return (String) event.getProperty(param);
	}

	@Override
	public void handleEvent(final Event event) {
	}

	@Deactivate
	public void deactivate(final Map<String, Object> properties) {
		deinitThreads();
		// Runs after deinitThreads has already notified the queue and joined the workers.
		synchronized (queue) {
			queue.notifyAll();
		}
	}

	boolean isPathIgnored(String path) {
		// Matches by string prefix: once "/content/dam/x" is added, "/content/dam/x/a.dita" counts
		// as ignored.
		return ignoredPaths.stream().anyMatch(t -> (path.startsWith(t)));
	}

	synchronized void removeIgnoredPath(String path) {
		log.debug("Removing ignore path : {}", path);
		// Removal needs the exact string that was added, not a path under it.
		ignoredPaths.remove(path);
	}

	synchronized void addIgnoredPath(String path) {
		log.debug("Adding ignore path : {}", path);
		// Adding a path already present has no effect, because ignoredPaths is a set.
		ignoredPaths.add(path);
	}

	/**
	 * Rewrites the glob of the two DAM update-asset launcher configs where they exist, so they no
	 * longer match paths containing .dita, .ditamap or .xml or a /subassets segment, but still
	 * match other original renditions under /content/dam.
	 */
	public void disableDamUpdateAsset(Session session) {
		String[] names = new String[] { "update_asset_create", "update_asset_mod" };
		try {
			Node root = session.getNode("/libs/settings/workflow/launcher/config");
			for (int i = 0; i < names.length; i++) {
				if (root.hasNode(names[i])) {
					root.getNode(names[i]).setProperty("glob",
							"/content/dam(?!.*\\.dita|.*\\.ditamap|.*\\.xml)(/((?!/subassets).)*/)renditions/original");
				}
			}
			session.save();
		} catch (Exception e) {
			try {
				// Discards this session's unsaved changes so it is not left holding a partly
				// edited launcher config.
				session.refresh(false);
			} catch (Exception e1) {
				log.warn("Exception : {}", e1.getMessage());
			}
			log.warn("Error: Unable to disable dam update asset workflows", e);
		}
	}

	/**
	 * Each unbind below clears its field only when it still holds the instance being unbound, so a
	 * replacement bound first is kept.
	 */
	protected void bindResolverFactory(ResourceResolverFactory resolverFactory) {
		this.resolverFactory = resolverFactory;
	}

	protected void unbindResolverFactory(ResourceResolverFactory resolverFactory) {
		if (this.resolverFactory == resolverFactory) {
			this.resolverFactory = null;
		}
	}

	protected void bindCfgMgr(ConfigManagerUtil cfgMgr) {
		this.cfgMgr = cfgMgr;
	}

	protected void unbindCfgMgr(ConfigManagerUtil cfgMgr) {
		if (this.cfgMgr == cfgMgr) {
			this.cfgMgr = null;
		}
	}

	protected void bindEventAdmin(EventAdmin eventAdmin) {
		this.eventAdmin = eventAdmin;
	}

	protected void unbindEventAdmin(EventAdmin eventAdmin) {
		if (this.eventAdmin == eventAdmin) {
			this.eventAdmin = null;
		}
	}

	protected void bindWfservice(WorkflowService wfservice) {
		this.wfservice = wfservice;
	}

	protected void unbindWfservice(WorkflowService wfservice) {
		if (this.wfservice == wfservice) {
			this.wfservice = null;
		}
	}

	protected void bindMimeTypeService(MimeTypeService mimeTypeService) {
		this.mimeTypeService = mimeTypeService;
	}

	protected void unbindMimeTypeService(MimeTypeService mimeTypeService) {
		if (this.mimeTypeService == mimeTypeService) {
			this.mimeTypeService = null;
		}
	}

	protected void bindTopology(TopologyUpdateProvider topology) {
		this.topology = topology;
	}

	protected void unbindTopology(TopologyUpdateProvider topology) {
		if (this.topology == topology) {
			this.topology = null;
		}
	}
}
