package host;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertTrue;

import com.day.cq.workflow.WorkflowService;
import com.day.cq.workflow.WorkflowSession;
import com.day.cq.workflow.exec.WorkflowData;
import java.io.ByteArrayInputStream;
import java.nio.charset.StandardCharsets;
import java.util.Map;
import java.util.function.BooleanSupplier;
import javax.jcr.Node;
import javax.jcr.Session;
import org.apache.jackrabbit.commons.JcrUtils;
import org.apache.sling.event.jobs.Job;
import org.apache.sling.event.jobs.JobManager;
import org.apache.sling.event.jobs.consumer.JobExecutor;
import org.junit.jupiter.api.AfterAll;
import org.junit.jupiter.api.BeforeAll;
import org.junit.jupiter.api.Test;

/** A job added to a topic runs its executor; a workflow started on a payload runs the bundle's process step. */
class HostJobsTest {

    private static Host host;

    @BeforeAll
    static void start() throws Exception {
        host = Host.start();
    }

    @AfterAll
    static void stop() {
        host.close();
    }

    @Test
    void jobRunsItsExecutorAndReadsBackSucceeded() throws Exception {
        host.registerService(JobExecutor.class, (job, context) -> {
            context.log("echo {0}", job.getProperty("text"));
            return context.result().message("echo " + job.getProperty("text")).succeeded();
        }, JobExecutor.PROPERTY_TOPICS, "host/test/*");
        JobManager jobs = host.getService(JobManager.class);

        String id = jobs.addJob("host/test/echo", Map.of("text", "hello")).getId();

        waitFor(() -> jobs.getJobById(id).getJobState() == Job.JobState.SUCCEEDED);
        assertEquals("echo hello", jobs.getJobById(id).getResultMessage());
        assertEquals(1, jobs.findJobs(JobManager.QueryType.SUCCEEDED, "host/test/echo", -1, Map.of("text", "hello")).size());
    }

    @Test
    void workflowRunsItsProcessStep() throws Exception {
        Session session = host.resourceResolver().adaptTo(Session.class);
        Node category = JcrUtils.getOrCreateByPath("/var/dxml/logs/error", "nt:unstructured", session);
        category.setProperty("name", "error");
        category.setProperty("color", "red");
        category.setProperty("regex", "ERROR");
        Node original = JcrUtils.getOrCreateByPath("/var/test/output/logs.txt/jcr:content/renditions/original/jcr:content",
                "nt:unstructured", session);
        original.setProperty("jcr:data", session.getValueFactory()
                .createBinary(new ByteArrayInputStream("ERROR one\nfine\n".getBytes(StandardCharsets.UTF_8))));
        JcrUtils.getOrCreateByPath("/var/workflow/models/logs-to-html/nodes/step1/metaData", "nt:unstructured", session)
                .setProperty("PROCESS", "Generate HTML string from logs");
        session.save();

        WorkflowSession wfSession = host.getService(WorkflowService.class).getWorkflowSession(session);
        WorkflowData data = wfSession.newWorkflowData("JCR_PATH", "/var/test/output");
        data.getMetaDataMap().put("outputHistoryPath", "/var/test/output");
        String id = wfSession.startWorkflow(wfSession.getModel("/var/workflow/models/logs-to-html"), data).getId();

        HostWorkflows.Instance instance = (HostWorkflows.Instance) wfSession.getWorkflow(id);
        waitFor(() -> !"RUNNING".equals(instance.getState()));
        assertEquals("COMPLETED", instance.getState());
        session.refresh(false);
        Node log = session.getNode("/var/test/output/logs.txt/jcr:content");
        assertTrue(log.hasProperty("log2htmlStr"), "the step wrote the log as HTML");
    }

    private static void waitFor(BooleanSupplier condition) throws InterruptedException {
        for (int i = 0; i < 100 && !condition.getAsBoolean(); i++) {
            Thread.sleep(100);
        }
    }
}
