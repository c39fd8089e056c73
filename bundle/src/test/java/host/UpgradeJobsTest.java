/*
 * Exercises the upgrade servlets, an upgrade workflow and two asynchronous upgrade jobs against
 * the running test host. Each test builds its data with oldBaselines, in a folder of its own. That
 * helper uploads a map and two topics through the upload servlet, makes each one versionable, and
 * writes two baselines in the old child-node layout. The baseline-modification servlet is then
 * called twice, in order: first to convert the structure, then with operation=moveMapDependents,
 * which runs on the converted baselines. The workflow test and the job tests poll for completion,
 * the job tests through the shared helper finished.
 */
package host;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertFalse;
import static org.junit.jupiter.api.Assertions.assertTrue;

import com.day.cq.workflow.WorkflowService;
import com.day.cq.workflow.WorkflowSession;
import java.net.URLEncoder;
import java.net.http.HttpResponse;
import java.nio.charset.StandardCharsets;
import java.util.HashMap;
import java.util.Map;
import javax.jcr.Node;
import javax.jcr.Session;
import org.apache.jackrabbit.commons.JcrUtils;
import org.json.JSONObject;
import org.junit.jupiter.api.Test;

/** The upgrade jobs of part 005: baseline structure and map dependents, parent-maps index, broken-link post-processing. */
class UpgradeJobsTest {

    /**
     * Content type for the form bodies, which the tests build by hand.
     */
    private static final String FORM = "application/x-www-form-urlencoded";

    /**
     * Minimal topic with a doctype, uploaded as both a.dita and b.dita.
     */
    private static final String TOPIC = "<?xml version=\"1.0\"?><!DOCTYPE topic PUBLIC \"-//OASIS//DTD DITA Topic//EN\" \"topic.dtd\">"
            + "<topic id=\"t\"><title>T</title><body><p>text</p></body></topic>";
    /**
     * The map refers to both topics by relative href, and is uploaded last in the loop.
     */
    private static final String MAP = "<?xml version=\"1.0\"?><!DOCTYPE map PUBLIC \"-//OASIS//DTD DITA Map//EN\" \"map.dtd\">"
            + "<map><title>M</title><topicref href=\"a.dita\"/><topicref href=\"b.dita\"/></map>";

    /** A map with two topics uploaded and versioned, and two baselines of the map in the old layout (a child node per reference). */
    private static Session oldBaselines(String folder) throws Exception {
        // Servlets write through their own sessions, so this session is refreshed before it reads
        // what they saved.
        Session session = TestHost.host().resourceResolver().adaptTo(Session.class);
        // The upload servlet rejects a folder that does not exist (see UploadJobsTest), so the
        // folder is created and saved first.
        JcrUtils.getOrCreateByPath(folder, "sling:Folder", session).getSession().save();
        Map<String, String> uuids = new HashMap<>();
        for (String name : new String[] {"a.dita", "b.dita", "m.ditamap"}) {
            TestHost.send("POST", "/bin/fmdita/asset/upload", FORM, "folder=" + folder + "&fileName=" + name + "&fileData="
                    + URLEncoder.encode(name.endsWith(".ditamap") ? MAP : TOPIC, StandardCharsets.UTF_8));
            // refresh(false) drops pending local changes and brings in the asset the servlet just
            // saved, so getNode can find it.
            session.refresh(false);
            // Each asset's fmUuid is kept by file name and later written into its baseline entries
            // as ref_GUID.
            uuids.put(name, session.getNode(folder + "/" + name + "/jcr:content").getProperty("fmUuid").getString());
            // The mixin must be saved before checkpoint, which checks the node in and out again,
            // leaving a version while the node stays editable.
            session.getNode(folder + "/" + name).addMixin("mix:versionable");
            session.save();
            session.getWorkspace().getVersionManager().checkpoint(folder + "/" + name);
        }
        // Two baselines, which is why the tests expect ModifiedBaselinesCount of 2.
        for (String baseline : new String[] {"one", "two"}) {
            Node node = JcrUtils.getOrCreateByPath(folder + "/m.ditamap/jcr:content/metadata/baselines/" + baseline, "nt:unstructured", session);
            node.setProperty("fmdita-baselineTitle", "Baseline " + baseline);
            node.addNode("indirectRefs", "nt:unstructured");
            Node direct = node.addNode("directRefs", "nt:unstructured");
            for (String name : new String[] {"m.ditamap", "a.dita", "b.dita"}) {
                // The map goes under directRefs and the topics under indirectRefs; node names
                // replace '.' with '_', so a.dita becomes a_dita.
                Node ref = (name.endsWith(".ditamap") ? direct : node.getNode("indirectRefs")).addNode(name.replace('.', '_'), "nt:unstructured");
                ref.setProperty("title", name);
                ref.setProperty("kind", "topic");
                ref.setProperty("activeVersion", "1.0");
                ref.setProperty("selectedVersion", "1.0");
                ref.setProperty("versionPath", folder + "/" + name);
                ref.setProperty("checkedOutPath", folder + "/" + name);
                ref.setProperty("ref_GUID", uuids.get(name));
                // Every entry gets the same refs and whereUsed arrays; they are fixture values,
                // not a computed link graph.
                ref.setProperty("refs", new String[] {folder + "/b.dita"});
                ref.setProperty("whereUsed", new String[] {folder + "/m.ditamap"});
            }
        }
        // A single save persists both baselines together.
        session.save();
        return session;
    }

    @Test
    void baselineModificationServletRewritesOldBaselinesAndMovesMapDependents() throws Exception {
        Session session = oldBaselines("/content/dam/upgrade-servlet");
        HttpResponse<String> structure = TestHost.send("GET", "/bin/fmdita/baselineModification?rootPath=/content/dam/upgrade-servlet", null, null);
        JSONObject result = new JSONObject(structure.body());
        assertEquals(2, result.getInt("ModifiedBaselinesCount"), structure.body());
        session.refresh(false);
        Node one = session.getNode("/content/dam/upgrade-servlet/m.ditamap/jcr:content/metadata/baselines/one");
        assertTrue(one.hasProperty("baselineObj"));
        // Conversion adds baselineObj and also removes the old child nodes.
        assertFalse(one.hasNode("directRefs"), "the old child nodes go once converted");

        // This second pass works on the baselines that the first call converted, so the two calls
        // must run in this order.
        JSONObject moved = new JSONObject(TestHost.send("GET",
                "/bin/fmdita/baselineModification?rootPath=/content/dam/upgrade-servlet&operation=moveMapDependents", null, null).body());
        assertEquals(2, moved.getInt("ModifiedBaselinesCount"));
        // After the move, the baseline read endpoint lists three direct references: the map plus
        // its two topics, which were indirect before.
        assertEquals(3, new JSONObject(TestHost.send("GET", "/bin/dxml/baseline?path=/content/dam/upgrade-servlet/m.ditamap&baselineName=one",
                null, null).body()).getJSONArray("directRefs").length(), "the map's topics move to its direct references");
        // A root with no maps touches nothing, so modified plus failed must add up to 0.
        JSONObject none = new JSONObject(TestHost.send("GET", "/bin/fmdita/baselineModification?rootPath=/content/dam/no-maps", null, null).body());
        assertEquals(0, none.getInt("ModifiedBaselinesCount") + none.getInt("FailedBaselinesCount"));
    }

    @Test
    void baselineUpgradeWorkflowConvertsTheBaselinesOfThePayload() throws Exception {
        Host host = TestHost.host();
        Session session = oldBaselines("/content/dam/upgrade-workflow");
        // The workflow model is written straight into the repository as a node with one step whose
        // PROCESS and PROCESS_ARGS properties name the process and its argument.
        JcrUtils.getOrCreateByPath("/var/workflow/models/baseline-upgrade/nodes/step1", "nt:unstructured", session)
                .setProperty("PROCESS", "Baseline Upgrade Workflow");
        session.getNode("/var/workflow/models/baseline-upgrade/nodes/step1").setProperty("PROCESS_ARGS", "baselinestructure");
        session.save();
        WorkflowSession wf = host.getService(WorkflowService.class).getWorkflowSession(session);
        // The payload is the folder path given as JCR_PATH; the instance is fetched again by id
        // and cast so the test can read its state.
        HostWorkflows.Instance instance = (HostWorkflows.Instance) wf.getWorkflow(wf.startWorkflow(
                wf.getModel("/var/workflow/models/baseline-upgrade"), wf.newWorkflowData("JCR_PATH", "/content/dam/upgrade-workflow")).getId());
        // Polls at most 100 times, 100 ms apart (about 10 s), while the state is RUNNING; a run
        // that never finishes then fails the assertion below.
        for (int i = 0; i < 100 && "RUNNING".equals(instance.getState()); i++) {
            Thread.sleep(100);
        }
        assertEquals("COMPLETED", instance.getState());
        session.refresh(false);
        // Baseline two is converted too, so the workflow handles every baseline under the payload,
        // not just the first.
        assertTrue(session.getNode("/content/dam/upgrade-workflow/m.ditamap/jcr:content/metadata/baselines/two").hasProperty("baselineObj"));
    }

    /**
     * Polls the job's status by jobId until it reads SUCCEEDED or 100 tries pass, and returns the
     * last status either way so the caller's assertion shows it; if the start response already
     * says SUCCEEDED, no GET is sent.
     */
    private static JSONObject finished(String servlet, JSONObject started) throws Exception {
        JSONObject status = started;
        for (int i = 0; i < 100 && !"SUCCEEDED".equals(status.optString("status")); i++) {
            Thread.sleep(100);
            status = new JSONObject(TestHost.send("GET", servlet + "?jobId=" + started.getString("jobId"), null, null).body());
        }
        return status;
    }

    @Test
    void parentMapsIndexUpgradeJobNamesThePathsItCouldNotIndex() throws Exception {
        // Only the uploaded map matters here; the baselines are a side effect of the shared
        // fixture.
        oldBaselines("/content/dam/upgrade-index");
        String servlet = "/bin/guides/map-find/indexing";
        // With root, the job indexes everything under the folder and reports plain success.
        JSONObject all = finished(servlet, new JSONObject(TestHost.send("POST", servlet, FORM, "root=/content/dam/upgrade-index").body()));
        assertEquals("Job finished successfully", all.getString("message"));
        // paths repeats for each map; only the absent gone.ditamap is listed as failed, not the
        // existing map.
        JSONObject some = finished(servlet, new JSONObject(TestHost.send("POST", servlet, FORM,
                "paths=/content/dam/upgrade-index/m.ditamap&paths=/content/dam/upgrade-index/gone.ditamap").body()));
        assertEquals("Job completed. Failed to update: [/content/dam/upgrade-index/gone.ditamap]", some.getString("message"));
    }

    @Test
    void brokenLinkUpgradeRunsAsAJobAndAnUnknownJobIsNotFound() throws Exception {
        String servlet = "/bin/guides/reports/upgrade";
        // The POST has no body; the job starts and answers with status STARTED and a jobId.
        JSONObject started = new JSONObject(TestHost.send("POST", servlet, null, null).body());
        assertEquals("STARTED", started.getString("status"));
        assertEquals("SUCCEEDED", finished(servlet, started).getString("status"));
        // An unknown jobId answers with a FAILED status and a message, not a job.
        JSONObject unknown = new JSONObject(TestHost.send("GET", servlet + "?jobId=none", null, null).body());
        assertEquals("FAILED", unknown.getString("status"));
        assertEquals("Job not found", unknown.getString("message"));
    }
}
