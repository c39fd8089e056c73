package host;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertTrue;

import java.net.http.HttpResponse;
import javax.jcr.Node;
import javax.jcr.Session;
import org.apache.jackrabbit.commons.JcrUtils;
import org.json.JSONArray;
import org.json.JSONObject;
import org.junit.jupiter.api.Test;

/** Part 003's REST servlets, called over HTTP on the host stand-in. */
class RestApisTest {

    private static Session session() throws Exception {
        return TestHost.host().resourceResolver().adaptTo(Session.class);
    }

    @Test
    void applyPresetStatusReadsTheJobNode() throws Exception {
        Session session = session();
        JcrUtils.getOrCreateByPath("/var/dxml/temp/folderprofiles/applypresets/t-done", "nt:unstructured", session)
                .setProperty("status", "FINISHED");
        JcrUtils.getOrCreateByPath("/var/dxml/temp/folderprofiles/applypresets/t-new", "nt:unstructured", session);
        session.save();
        JSONObject done = new JSONObject(TestHost.send("GET", "/bin/guides/v1/applypresetstatus?jobId=t-done", null, null).body());
        assertEquals("FINISHED", done.getString("status"));
        assertEquals("Job completed successfully", done.getString("message"));
        JSONObject noStatus = new JSONObject(TestHost.send("GET", "/bin/guides/v1/applypresetstatus?jobId=t-new", null, null).body());
        assertEquals("Failed to find job status", noStatus.getString("message"));
        JSONObject missing = new JSONObject(TestHost.send("GET", "/bin/guides/v1/applypresetstatus?jobId=nope", null, null).body());
        assertEquals("FAILED", missing.getString("status"));
        assertEquals(400, TestHost.send("GET", "/bin/guides/v1/applypresetstatus", null, null).statusCode());
    }

    @Test
    void experienceFragmentTemplatesFollowTheNearestAllowedList() throws Exception {
        Session session = session();
        for (String path : new String[] {"/conf/t3/settings/wcm/templates/xf-a", "/conf/t3/settings/wcm/templates/xf-b",
                "/conf/t3other/settings/wcm/templates/xf-c"}) {
            JcrUtils.getOrCreateByPath(path, "sling:Folder", "cq:Template", session, false);
            JcrUtils.getOrCreateByPath(path + "/initial/jcr:content", "nt:unstructured", session).setProperty("cq:template", path);
        }
        Node site = JcrUtils.getOrCreateByPath("/content/experience-fragments/t3", "sling:Folder", session);
        site.setProperty("cq:allowedTemplates", new String[] {"/conf/t3/.*"});
        JcrUtils.getOrCreateByPath("/content/experience-fragments/t3/en", "sling:Folder", session);
        session.save();

        HttpResponse<String> ok = TestHost.send("GET", "/bin/guides/v1/experiencefragment/templates?path=/content/experience-fragments/t3/en", null, null);
        JSONArray templates = new JSONArray(ok.body());
        assertEquals(2, templates.length(), ok.body());
        assertTrue(ok.body().contains("/conf/t3/settings/wcm/templates/xf-a") && !ok.body().contains("xf-c"));

        HttpResponse<String> missing = TestHost.send("GET", "/bin/guides/v1/experiencefragment/templates?path=/content/experience-fragments/none", null, null);
        assertEquals(400, missing.statusCode());
        assertEquals("Experience fragment destination path does not exist", new JSONObject(missing.body()).getString("errorMessage"));
        assertEquals(400, TestHost.send("GET", "/bin/guides/v1/experiencefragment/templates", null, null).statusCode());
    }

    @Test
    void deleteIsAllowedForAllByDefault() throws Exception {
        HttpResponse<String> answer = TestHost.send("GET", "/bin/fmdita/permissions/delete", null, null);
        assertEquals(200, answer.statusCode());
        assertTrue(new JSONObject(answer.body()).getBoolean("isDeleteAllowed"));
    }

    @Test
    void publishingServerIsInvalidWithoutSettings() throws Exception {
        HttpResponse<String> answer = TestHost.send("GET", "/bin/guides/fmpsvalidation", null, null);
        assertEquals(200, answer.statusCode());
        assertEquals(false, new JSONObject(answer.body()).getBoolean("valid"));
    }
}
