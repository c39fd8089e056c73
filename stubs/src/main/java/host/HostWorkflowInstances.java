// The host stand-in's workflow instances over HTTP, as the host offers them: POST /etc/workflow/instances with
// model (path of a model) and payload (a repository path) starts the model on the payload; GET with id gives the
// instance's state.
package host;

import java.io.IOException;
import javax.jcr.Session;
import javax.servlet.Servlet;
import org.apache.sling.api.SlingHttpServletRequest;
import org.apache.sling.api.SlingHttpServletResponse;
import org.apache.sling.api.servlets.SlingAllMethodsServlet;
import org.json.JSONObject;

final class HostWorkflowInstances extends SlingAllMethodsServlet {

    private final HostWorkflows workflows;

    private HostWorkflowInstances(HostWorkflows workflows) {
        this.workflows = workflows;
    }

    static void register(Host host) {
        HostWorkflows workflows = (HostWorkflows) host.getService(com.day.cq.workflow.WorkflowService.class);
        host.registerService(Servlet.class, new HostWorkflowInstances(workflows), "sling.servlet.paths",
                "/etc/workflow/instances");
    }

    @Override
    protected void doPost(SlingHttpServletRequest request, SlingHttpServletResponse response) throws IOException {
        Session session = request.getResourceResolver().adaptTo(Session.class);
        String payload = request.getParameter("payload");
        try {
            HostWorkflowSession wf = (HostWorkflowSession) workflows.getWorkflowSession(session);
            HostWorkflows.Model model = wf.getModel(request.getParameter("model"));
            if (model == null || payload == null || payload.isEmpty()) {
                answer(response, 400, new JSONObject().put("error", "model and payload are required"));
                return;
            }
            // The request's payloadType parameter is ignored here and every payload is typed
            // JCR_PATH, unlike the host's instances servlet, which takes the payload type from
            // that parameter.
            String id = wf.startWorkflow((com.day.cq.workflow.model.WorkflowModel) model,
                    (com.day.cq.workflow.exec.WorkflowData) wf.newWorkflowData("JCR_PATH", payload)).getId();
            response.setHeader("Location", id);
            answer(response, 201, new JSONObject().put("id", id).put("state", workflows.instance(id).getState()));
        } catch (Exception e) {
            answer(response, 500, new JSONObject().put("error", String.valueOf(e.getMessage())));
        }
    }

    @Override
    protected void doGet(SlingHttpServletRequest request, SlingHttpServletResponse response) throws IOException {
        HostWorkflows.Instance instance = workflows.instance(request.getParameter("id"));
        if (instance == null) {
            answer(response, 404, new JSONObject().put("error", "no such instance"));
            return;
        }
        answer(response, 200, new JSONObject().put("id", instance.getId()).put("state", instance.getState()));
    }

    private static void answer(SlingHttpServletResponse response, int status, JSONObject body) throws IOException {
        response.setStatus(status);
        response.setContentType("application/json;charset=utf-8");
        response.getWriter().write(body.toString());
    }
}
