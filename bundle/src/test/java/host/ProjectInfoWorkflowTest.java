/*
 * Drives the project-info workflow model end to end on the test host and checks what it leaves
 * under /var/dxml/keyspace. The test builds two projects, one whose cq:template is the DITA
 * project template and one on a plain template, along with role groups and asset folders, and
 * saves them. It then calls run once per scenario. run starts the model with a JCR_PATH payload,
 * polls until the instance leaves RUNNING, and refreshes the session so later reads see what the
 * workflow saved. The order matters: the DITA project is recorded first, the plain project is
 * checked second, and the removal check runs last on the deleted project.
 */
package host;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertFalse;
import static org.junit.jupiter.api.Assertions.assertTrue;

import com.day.cq.workflow.WorkflowService;
import com.day.cq.workflow.WorkflowSession;
import java.util.Arrays;
import java.util.HashSet;
import javax.jcr.Node;
import javax.jcr.Session;
import javax.jcr.security.AccessControlList;
import org.apache.jackrabbit.api.JackrabbitSession;
import org.apache.jackrabbit.api.security.user.UserManager;
import org.apache.jackrabbit.commons.JcrUtils;
import org.junit.jupiter.api.Test;

/** The project-info process step records a DITA project's root map and assets under /var/dxml/keyspace. */
class ProjectInfoWorkflowTest {

    /**
     * Starts the project-info model on the payload path and blocks until it ends. The model is
     * looked up by path, so callers create its step node before the first call.
     */
    private static void run(Host host, Session session, String payload) throws Exception {
        WorkflowSession wf = host.getService(WorkflowService.class).getWorkflowSession(session);
        String id = wf.startWorkflow(wf.getModel("/var/workflow/models/project-info"),
                wf.newWorkflowData("JCR_PATH", payload)).getId();
        HostWorkflows.Instance instance = (HostWorkflows.Instance) wf.getWorkflow(id);
        // Polls at most 100 times at 100 ms each, so a workflow still RUNNING after about ten
        // seconds fails the assertion below instead of hanging the test.
        for (int i = 0; i < 100 && "RUNNING".equals(instance.getState()); i++) {
            Thread.sleep(100);
        }
        assertEquals("COMPLETED", instance.getState());
        // Drops this session's cached view and reloads saved state, so the keyspace reads below
        // see what the workflow wrote rather than stale nodes.
        session.refresh(false);
    }

    @Test
    void projectAssetsAreRecordedAndRemovedWithTheProject() throws Exception {
        Host host = TestHost.host();
        Session session = host.resourceResolver().adaptTo(Session.class);
        // Both template paths exist as nodes because each project's cq:template points at one of
        // them; only this one lies under the fmdita project templates path.
        JcrUtils.getOrCreateByPath("/libs/fmdita/projects/templates/dita-project/jcr:content", "nt:unstructured", session);
        JcrUtils.getOrCreateByPath("/apps/other/projects/templates/plain/jcr:content", "nt:unstructured", session);
        JcrUtils.getOrCreateByPath("/var/dxml", "sling:Folder", session);
        Node content = JcrUtils.getOrCreateByPath("/content/projects/manuals/jcr:content", "nt:unstructured", session);
        content.setProperty("cq:template", "/libs/fmdita/projects/templates/dita-project");
        // pathbrowser holds the project's root map, which is expected to reappear as the mapfile
        // property of the keyspace record.
        content.setProperty("pathbrowser", "/content/dam/manuals/root.ditamap");
        // Each gadget under dashboard/gadgets carries an assetPath; these two paths become the
        // space-separated assets property checked after the first run.
        JcrUtils.getOrCreateByPath(content, "dashboard/gadgets/asset1", false, null, "nt:unstructured", false)
                .setProperty("assetPath", "/content/dam/manuals");
        JcrUtils.getOrCreateByPath(content, "dashboard/gadgets/asset2", false, null, "nt:unstructured", false)
                .setProperty("assetPath", "/content/dam/shared");
        Node other = JcrUtils.getOrCreateByPath("/content/projects/plain/jcr:content", "nt:unstructured", session);
        other.setProperty("cq:template", "/apps/other/projects/templates/plain");
        // The plain project's gadget has no assetPath at all.
        JcrUtils.getOrCreateByPath(other, "dashboard/gadgets/asset1", false, null, "nt:unstructured", false);
        // Binds the model's single process step to the named process; run finds the model by its
        // path under /var/workflow/models.
        JcrUtils.getOrCreateByPath("/var/workflow/models/project-info/nodes/step1/metaData", "nt:unstructured", session)
                .setProperty("PROCESS", "Projects Assets Modified");
        UserManager users = ((JackrabbitSession) session).getUserManager();
        // Creates one group per role and names it in the project's role_<role> property, giving
        // manuals-publishers, manuals-authors and manuals-reviewers.
        for (String role : new String[] {"publishers", "authors", "reviewers"}) {
            users.createGroup("manuals-" + role);
            session.getNode("/content/projects/manuals").setProperty("role_" + role, "manuals-" + role);
        }
        JcrUtils.getOrCreateByPath("/content/dam/manuals", "sling:Folder", session);
        JcrUtils.getOrCreateByPath("/content/dam/shared", "sling:Folder", session);
        // One save before any run, so the workflow sees every node built above.
        session.save();

        // The payload is a path below the project's jcr:content, yet the record is keyed by the
        // project name, manuals, as the keyspace path below shows.
        run(host, session, "/content/projects/manuals/jcr:content/dashboard");
        // Takes the first access control policy on the project's asset folder and casts it to a
        // list so its entries can be searched by principal name.
        AccessControlList acl = (AccessControlList) session.getAccessControlManager().getPolicies("/content/dam/manuals")[0];
        assertTrue(Arrays.stream(acl.getAccessControlEntries()).anyMatch(e -> e.getPrincipal().getName().equals("manuals-publishers")),
                "the publishers get rights on the assets at the project's first run");
        Node recorded = session.getNode("/var/dxml/keyspace/manuals");
        assertEquals("/content/dam/manuals/root.ditamap", recorded.getProperty("mapfile").getString());
        assertEquals("/content/projects/manuals", recorded.getProperty("projectPath").getString());
        // Compared as sets because the order within assets is not fixed; splitting on a single
        // space yields the two folder paths.
        assertEquals(new HashSet<>(Arrays.asList("/content/dam/manuals", "/content/dam/shared")),
                new HashSet<>(Arrays.asList(recorded.getProperty("assets").getString().split(" "))));

        // A project on a non-DITA template runs to completion but leaves no keyspace record.
        run(host, session, "/content/projects/plain");
        assertFalse(session.nodeExists("/var/dxml/keyspace/plain"), "not a DITA project template");

        // The project is removed and saved before the run, so the step gets a payload path that no
        // longer exists and the earlier record must go.
        session.getNode("/content/projects/manuals").remove();
        session.save();
        run(host, session, "/content/projects/manuals");
        assertFalse(session.nodeExists("/var/dxml/keyspace/manuals"), "a deleted project's record goes");
    }
}
