// The host stand-in's workflow engine, for both workflow APIs the code uses. A model is a repository node (the path
// given, or its jcr:content/model) whose step nodes, in order, under its "nodes" child or else directly below it,
// name a process by PROCESS (a process.label, or a class name) with PROCESS_ARGS, either as their own properties or
// on a "metaData" child. Starting a model on a payload runs the WorkflowProcess services of those steps one after
// the other on a thread, with a session of their own, saving after each step. Instances are kept, each with a node at
// its id holding its status (RUNNING, COMPLETED, or ABORTED when a step is missing or fails), and the host's workflow
// events are posted (com/day/cq/workflow/event with EventType WorkflowStarted/WorkflowCompleted/WorkflowAborted and
// WorkflowInstanceId).
package host;

import java.text.SimpleDateFormat;
import java.util.ArrayList;
import java.util.Date;
import java.util.HashMap;
import java.util.List;
import java.util.Map;
import java.util.concurrent.ConcurrentHashMap;
import java.util.concurrent.ExecutorService;
import java.util.concurrent.Executors;
import java.util.concurrent.atomic.AtomicInteger;
import javax.jcr.Node;
import javax.jcr.NodeIterator;
import javax.jcr.Property;
import javax.jcr.PropertyIterator;
import javax.jcr.Session;
import org.apache.jackrabbit.commons.JcrUtils;
import org.apache.sling.api.resource.ResourceResolver;
import org.apache.sling.api.resource.ResourceResolverFactory;
import org.apache.sling.api.wrappers.ValueMapDecorator;
import org.osgi.framework.BundleContext;
import org.osgi.framework.ServiceReference;
import org.osgi.service.event.Event;
import org.osgi.service.event.EventAdmin;
import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

class HostWorkflows implements com.day.cq.workflow.WorkflowService {

    static final String TOPIC = "com/day/cq/workflow/event";
    private static final Logger log = LoggerFactory.getLogger(HostWorkflows.class);

    private final BundleContext context;
    private final Map<String, Instance> instances = new ConcurrentHashMap<>();
    private final AtomicInteger counter = new AtomicInteger();
    private final ExecutorService pool = Executors.newFixedThreadPool(2, r -> {
        Thread t = new Thread(r, "host-workflow");
        t.setDaemon(true);
        return t;
    });

    HostWorkflows(BundleContext context) {
        this.context = context;
    }

    @Override
    public com.day.cq.workflow.WorkflowSession getWorkflowSession(Session session) {
        return new HostWorkflowSession(this, session, null);
    }

    ResourceResolverFactory resolverFactory() {
        return context.getService(context.getServiceReference(ResourceResolverFactory.class));
    }

    Instance instance(String id) {
        return id == null ? null : instances.get(id);
    }

    /** The model at that path: its steps read from the repository. */
    Model model(Session session, String id) throws Exception {
        if (id == null || !session.nodeExists(id)) {
            return null;
        }
        Node node = session.getNode(id);
        if (node.hasNode("jcr:content/model")) {
            node = node.getNode("jcr:content/model");
        }
        Model model = new Model(id);
        NodeIterator steps = node.hasNode("nodes") ? node.getNode("nodes").getNodes() : node.getNodes();
        while (steps.hasNext()) {
            Node step = steps.nextNode();
            Node meta = step.hasNode("metaData") ? step.getNode("metaData") : step;
            // Steps without a PROCESS are dropped, so participant, split and other non-process
            // steps neither run nor wait here as they do in AEM.
            if (meta.hasProperty("PROCESS")) {
                MetaData args = new MetaData();
                for (PropertyIterator it = meta.getProperties(); it.hasNext();) {
                    Property p = it.nextProperty();
                    if (p.isMultiple()) {
                        String[] values = new String[p.getValues().length];
                        for (int i = 0; i < values.length; i++) {
                            values[i] = p.getValues()[i].getString();
                        }
                        args.put(p.getName(), values);
                    } else {
                        args.put(p.getName(), p.getString());
                    }
                }
                model.steps.add(args);
            }
        }
        return model;
    }

    /** Keeps the instance, then runs its steps on a thread with a resolver of its own. */
    Instance start(Model model, Data data, String initiator) {
        String name = model.id.replaceAll("/jcr:content/model$", "");
        name = name.substring(name.lastIndexOf('/') + 1);
        String id = "/var/workflow/instances/" + new SimpleDateFormat("yyyy-MM-dd").format(new Date()) + "/"
                + name + "_" + counter.incrementAndGet();
        Instance instance = new Instance(id, model, data, initiator);
        instances.put(id, instance);
        store(instance);
        event("WorkflowStarted", id);
        // Steps run on one of two daemon threads in this JVM rather than as AEM's queued jobs;
        // close() interrupts any still running.
        pool.execute(() -> run(instance));
        return instance;
    }

    private void run(Instance instance) {
        try (ResourceResolver resolver = resolverFactory().getServiceResourceResolver(null)) {
            Session session = resolver.adaptTo(Session.class);
            HostWorkflowSession wfSession = new HostWorkflowSession(this, session, resolver);
            for (MetaData step : instance.model.steps) {
                String label = step.get("PROCESS", String.class);
                Object process = process(label);
                if (process == null) {
                    throw new IllegalStateException("no workflow process " + label);
                }
                Item item = new Item(instance);
                if (process instanceof com.adobe.granite.workflow.exec.WorkflowProcess) {
                    ((com.adobe.granite.workflow.exec.WorkflowProcess) process).execute(item, wfSession, step);
                } else {
                    ((com.day.cq.workflow.exec.WorkflowProcess) process).execute(item, wfSession, step);
                }
                if (session.isLive() && session.hasPendingChanges()) {
                    session.save();
                }
            }
            instance.state = "COMPLETED";
            store(instance);
            event("WorkflowCompleted", instance.id);
        } catch (Throwable e) {
            log.error("workflow {} aborted", instance.id, e);
            // A step that throws aborts the instance at once; AEM retries a failing process step
            // before giving up.
            instance.state = "ABORTED";
            store(instance);
            event("WorkflowAborted", instance.id);
        }
    }

    /** The instance's node at its id, with its status, as the host keeps it. */
    private synchronized void store(Instance instance) {
        try (ResourceResolver resolver = resolverFactory().getServiceResourceResolver(null)) {
            Session session = resolver.adaptTo(Session.class);
            JcrUtils.getOrCreateByPath(instance.id, "sling:Folder", "nt:unstructured", session, false).setProperty("status", instance.state);
            session.save();
        } catch (Exception e) {
            log.error("workflow instance {} not stored", instance.id, e);
        }
    }

    /** The process service of either API whose process.label, or else class name, is the step's PROCESS. */
    private Object process(String label) throws Exception {
        Object byClass = null;
        for (Class<?> type : List.of(com.adobe.granite.workflow.exec.WorkflowProcess.class,
                com.day.cq.workflow.exec.WorkflowProcess.class)) {
            for (ServiceReference<?> ref : context.getServiceReferences(type, null)) {
                Object service = context.getService(ref);
                if (label.equals(String.valueOf(ref.getProperty("process.label")))) {
                    return service;
                }
                if (label.equals(service.getClass().getName())) {
                    byClass = service;
                }
            }
        }
        return byClass;
    }

    private void event(String type, String id) {
        ServiceReference<EventAdmin> ref = context.getServiceReference(EventAdmin.class);
        Map<String, Object> props = new HashMap<>();
        props.put("EventType", type);
        props.put("WorkflowInstanceId", id);
        context.getService(ref).postEvent(new Event(TOPIC, props));
    }

    void close() {
        pool.shutdownNow();
    }

    /** A model: its id and, in order, each step's metadata (PROCESS, PROCESS_ARGS, ...). */
    static final class Model implements com.day.cq.workflow.model.WorkflowModel,
            com.adobe.granite.workflow.model.WorkflowModel {
        final String id;
        final List<MetaData> steps = new ArrayList<>();

        Model(String id) {
            this.id = id;
        }
    }

    /** Metadata of a workflow or a step, its values converted on reading as a ValueMap converts them. */
    static final class MetaData extends ConcurrentHashMap<String, Object> implements
            com.day.cq.workflow.metadata.MetaDataMap, com.adobe.granite.workflow.metadata.MetaDataMap {

        @Override
        public <T> T get(String name, Class<T> type) {
            return new ValueMapDecorator(this).get(name, type);
        }

        @Override
        public <T> T get(String name, T defaultValue) {
            return new ValueMapDecorator(this).get(name, defaultValue);
        }

        @Override
        public Object put(String key, Object value) {
            return value == null ? remove(key) : super.put(key, value);
        }
    }

    /** The payload of a workflow and its metadata. */
    static final class Data implements com.day.cq.workflow.exec.WorkflowData,
            com.adobe.granite.workflow.exec.WorkflowData {
        private final String payloadType;
        private final Object payload;
        private final MetaData metaData = new MetaData();

        Data(String payloadType, Object payload) {
            this.payloadType = payloadType;
            this.payload = payload;
        }

        @Override
        public Object getPayload() {
            return payload;
        }

        @Override
        public String getPayloadType() {
            return payloadType;
        }

        @Override
        public MetaData getMetaDataMap() {
            return metaData;
        }
    }

    /** A started workflow. */
    static final class Instance implements com.day.cq.workflow.exec.Workflow, com.adobe.granite.workflow.exec.Workflow {
        final String id;
        final Model model;
        final Data data;
        final String initiator;
        volatile String state = "RUNNING";

        Instance(String id, Model model, Data data, String initiator) {
            this.id = id;
            this.model = model;
            this.data = data;
            this.initiator = initiator;
        }

        @Override
        public String getId() {
            return id;
        }

        @Override
        public String getInitiator() {
            return initiator;
        }

        @Override
        public Data getWorkflowData() {
            return data;
        }

        String getState() {
            return state;
        }
    }

    /** The step being run. */
    static final class Item implements com.day.cq.workflow.exec.WorkItem, com.adobe.granite.workflow.exec.WorkItem {
        private final Instance instance;

        Item(Instance instance) {
            this.instance = instance;
        }

        @Override
        public Instance getWorkflow() {
            return instance;
        }

        @Override
        public Data getWorkflowData() {
            return instance.data;
        }
    }
}
