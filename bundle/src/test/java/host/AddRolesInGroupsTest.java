package host;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertFalse;
import static org.junit.jupiter.api.Assertions.assertTrue;

import com.day.cq.workflow.WorkflowService;
import com.day.cq.workflow.WorkflowSession;
import java.util.function.BooleanSupplier;
import javax.jcr.Node;
import javax.jcr.Session;
import org.apache.jackrabbit.api.JackrabbitSession;
import org.apache.jackrabbit.api.security.user.Group;
import org.apache.jackrabbit.api.security.user.UserManager;
import org.apache.jackrabbit.commons.JcrUtils;
import org.junit.jupiter.api.Test;

/** The add-roles step puts a DITA project's role groups into the global groups. */
class AddRolesInGroupsTest {

    @Test
    void projectRoleGroupsJoinTheGlobalGroups() throws Exception {
        Host host = TestHost.host();
        Session session = host.resourceResolver().adaptTo(Session.class);
        UserManager users = ((JackrabbitSession) session).getUserManager();
        for (String id : new String[] {"p1-reviewers", "p1-publishers", "p1-authors", "p1-owner", "p1-editor"}) {
            if (users.getAuthorizable(id) == null) {
                users.createGroup(id);
            }
        }
        Node dita = project(session, "/content/projects/p1", "/apps/fmdita/projects/templates/dita-project", "p1");
        Node other = project(session, "/content/projects/p2", "/libs/cq/core/content/projects/templates/default", "p1");
        other.setProperty("role_editor", "p1-reviewers");
        JcrUtils.getOrCreateByPath("/var/workflow/models/add-roles/nodes/step1/metaData", "nt:unstructured", session)
                .setProperty("PROCESS", "Add Default Roles In Groups");
        session.save();

        run(host, session, dita.getPath());
        run(host, session, other.getPath());

        session.refresh(false);
        assertTrue(((Group) users.getAuthorizable("reviewers")).isDeclaredMember(users.getAuthorizable("p1-reviewers")));
        assertTrue(((Group) users.getAuthorizable("publishers")).isDeclaredMember(users.getAuthorizable("p1-owner")));
        assertTrue(((Group) users.getAuthorizable("authors")).isDeclaredMember(users.getAuthorizable("p1-editor")));
        assertFalse(((Group) users.getAuthorizable("authors")).isDeclaredMember(users.getAuthorizable("p1-reviewers")),
                "a project of another template is left alone");
    }

    private static Node project(Session session, String path, String template, String prefix) throws Exception {
        Node project = JcrUtils.getOrCreateByPath(path, "sling:Folder", session);
        JcrUtils.getOrCreateByPath(path + "/jcr:content", "nt:unstructured", session).setProperty("cq:template", template);
        for (String role : new String[] {"reviewers", "publishers", "authors", "owner", "editor"}) {
            project.setProperty("role_" + role, prefix + "-" + role);
        }
        return project;
    }

    private static void run(Host host, Session session, String payload) throws Exception {
        WorkflowSession wfSession = host.getService(WorkflowService.class).getWorkflowSession(session);
        String id = wfSession.startWorkflow(wfSession.getModel("/var/workflow/models/add-roles"),
                wfSession.newWorkflowData("JCR_PATH", payload)).getId();
        HostWorkflows.Instance instance = (HostWorkflows.Instance) wfSession.getWorkflow(id);
        waitFor(() -> !"RUNNING".equals(instance.getState()));
        assertEquals("COMPLETED", instance.getState());
    }

    private static void waitFor(BooleanSupplier condition) throws InterruptedException {
        for (int i = 0; i < 100 && !condition.getAsBoolean(); i++) {
            Thread.sleep(100);
        }
    }
}
