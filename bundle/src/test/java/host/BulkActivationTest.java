/*
 * Checks bulk activation end to end through activate(). It posts JSON rules together with the path
 * of a progress node, then polls that node's jcr:data log until a closing line appears. The tests
 * then assert on particular log lines, and also map activation targets to agents.
 */
package host;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertTrue;

import java.net.http.HttpResponse;
import javax.jcr.Node;
import javax.jcr.Session;
import org.apache.commons.io.IOUtils;
import org.apache.jackrabbit.commons.JcrUtils;
import org.json.JSONObject;
import org.junit.jupiter.api.Test;

/** Bulk activation: the servlet queues a job, the executor packages the rules' paths and replicates, the listener's lines land in the progress node. */
class BulkActivationTest {

    /**
     * When target is null, the activationTarget parameter is left out. The progress node must
     * already exist, because getNode is called on it right after the request is queued.
     */
    private static String activate(String progress, String body, String target) throws Exception {
        HttpResponse<String> queued = TestHost.send("POST", "/bin/fmdita/activate?trackProgress=" + progress
                + (target == null ? "" : "&activationTarget=" + target), "application/json", body);
        assertEquals(200, queued.statusCode(), queued.body());
        assertEquals(progress, new JSONObject(queued.body()).getString("trackProgress"));
        Session session = TestHost.host().resourceResolver().adaptTo(Session.class);
        Node node = session.getNode(progress);
        String log = "";
        // Polling stops on "Bulk Activation", which the failure line contains, or on "Removed
        // temporary packages", or after 100 tries at 100 ms. jcr:data may be absent until the
        // first line is written, hence the empty default.
        for (int i = 0; i < 100 && !log.contains("Bulk Activation") && !log.contains("Removed temporary packages"); i++) {
            Thread.sleep(100);
            session.refresh(false);
            log = node.hasProperty("jcr:data") ? IOUtils.toString(node.getProperty("jcr:data").getBinary().getStream(), "UTF-8") : "";
        }
        // Status is Successful in both the passing and the failing run below, so the outcome is
        // read from the log instead.
        assertEquals("Successful", node.getProperty("status").getString());
        return log;
    }

    @Test
    void rulesArePackagedAndReplicated() throws Exception {
        Session session = TestHost.host().resourceResolver().adaptTo(Session.class);
        JcrUtils.getOrCreateByPath("/content/dam/activate/one", "sling:Folder", "nt:unstructured", session, false);
        JcrUtils.getOrCreateByPath("/content/dam/activate/two", "sling:Folder", "nt:unstructured", session, false);
        JcrUtils.getOrCreateByPath("/var/activate-progress/a", "nt:unstructured", session);
        JcrUtils.getOrCreateByPath("/var/activate-progress/b", "nt:unstructured", session);
        session.save();

        // The second rule's mode "merge" shows up in the log as Import Mode MERGE.
        String log = activate("/var/activate-progress/a", "{\"activate\":true,\"rules\":[{\"rootPath\":\"/content/dam/activate/one\"},"
                + "{\"rootPath\":\"/content/dam/activate/two\",\"mode\":\"merge\"}]}", "publish");
        assertTrue(log.contains("Adding root path /content/dam/activate/one") && log.contains("Import Mode MERGE"), log);
        assertTrue(log.contains("Guides BulkPublish Finished for Agent Id: publish , Is Bulk publish success for Agent Id ? true"), log);
        assertTrue(log.contains("Replication complete") && log.contains("Removed temporary packages"), log);

        // A body with no rules array logs the JSON lookup error and then a FAILURE line.
        String failed = activate("/var/activate-progress/b", "{\"activate\":true}", null);
        assertTrue(failed.contains("Error : JSONObject[\"rules\"] not found.") && failed.contains("Bulk Activation : FAILURE"), failed);
    }

    @Test
    void targetIsPublishOnPremise() throws Exception {
        com.adobe.aem.guides.service.bulkactivation.BulkActivationService service =
                TestHost.host().component(com.adobe.aem.guides.service.bulkactivation.BulkActivationService.class);
        // Both "preview" and the capitalised "Publish" resolve to the publish agent.
        assertEquals("publish", service.getValidAgent("preview"));
        assertEquals("publish", service.getValidAgent("Publish"));
    }
}
