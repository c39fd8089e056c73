/*
 * Stores a plain-text log as the original rendition under an output node, and builds a one-step
 * workflow model whose step names the log-to-HTML process. It then starts that model with the
 * output path as payload and polls until the instance leaves RUNNING. Finally it checks that the
 * step saved the log as HTML on the log's content node, marked the ERROR line, and set errorsExist
 * on the output node.
 */
package host;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertTrue;

import com.day.cq.workflow.WorkflowService;
import com.day.cq.workflow.WorkflowSession;
import com.day.cq.workflow.exec.WorkflowData;
import java.io.ByteArrayInputStream;
import java.nio.charset.StandardCharsets;
import java.util.function.BooleanSupplier;
import javax.jcr.Node;
import javax.jcr.Session;
import org.apache.jackrabbit.commons.JcrUtils;
import org.junit.jupiter.api.Test;

/** The log-to-HTML process step runs when a workflow model naming it is started on an output's payload, with the shipped log categories. */
class LogToHtmlWorkflowTest {

    @Test
    void workflowRunsItsProcessStep() throws Exception {
        Host host = TestHost.host();
        Session session = host.resourceResolver().adaptTo(Session.class);
        Node original = JcrUtils.getOrCreateByPath("/var/test/output/logs.txt/jcr:content/renditions/original/jcr:content",
                "nt:unstructured", session);
        original.setProperty("jcr:data", session.getValueFactory()
                .createBinary(new ByteArrayInputStream("ERROR one\nfine\n".getBytes(StandardCharsets.UTF_8))));
        // The model is kept as a node tree, and the step's metaData PROCESS value is the process
        // title that the workflow host resolves to run.
        JcrUtils.getOrCreateByPath("/var/workflow/models/logs-to-html/nodes/step1/metaData", "nt:unstructured", session)
                .setProperty("PROCESS", "Generate HTML string from logs");
        // Saved before the start because the workflow runs in the background, as the polling below
        // shows, and must see both the log and the model.
        session.save();

        WorkflowSession wfSession = host.getService(WorkflowService.class).getWorkflowSession(session);
        WorkflowData data = wfSession.newWorkflowData("JCR_PATH", "/var/test/output");
        // The payload and the outputHistoryPath metadata both name the output node whose
        // errorsExist flag is checked at the end.
        data.getMetaDataMap().put("outputHistoryPath", "/var/test/output");
        String id = wfSession.startWorkflow(wfSession.getModel("/var/workflow/models/logs-to-html"), data).getId();

        HostWorkflows.Instance instance = (HostWorkflows.Instance) wfSession.getWorkflow(id);
        waitFor(() -> !"RUNNING".equals(instance.getState()));
        assertEquals("COMPLETED", instance.getState());
        // Passing false drops local changes and reloads, so this session sees what the workflow
        // saved.
        session.refresh(false);
        Node log = session.getNode("/var/test/output/logs.txt/jcr:content");
        assertTrue(log.hasProperty("log2htmlStr"), "the step wrote the log as HTML");
        // the shipped log categories (/var/dxml/logs): the error line is marked and counts as an error
        assertTrue(log.getProperty("log2htmlStr").getString().contains("<div class='Error on'>ERROR one</div>"));
        assertTrue(session.getNode("/var/test/output").getProperty("errorsExist").getBoolean());
    }

    /**
     * Polls up to 100 times at 100 ms, about ten seconds, and returns quietly on timeout. The
     * state assertion after it then reports the failure.
     */
    private static void waitFor(BooleanSupplier condition) throws InterruptedException {
        for (int i = 0; i < 100 && !condition.getAsBoolean(); i++) {
            Thread.sleep(100);
        }
    }
}
