/*
 * Calls REST servlets over HTTP on the test host and checks their JSON answers and status codes:
 * apply-preset job status, experience fragment templates, delete permission, knowledge-base page
 * templates, component mapper config, bulk activation collections, asynchronous export and the
 * roles API. Tests that need data first write and save the nodes a servlet reads through the
 * host's resolver session, then send requests through TestHost.send and parse the body with
 * org.json. Those fixtures sit under paths of their own, such as /conf/t3 or /content/dam/bac, so
 * the tests do not rely on one another's data.
 */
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

    /**
     * Resolver session of the shared host, used to write fixture nodes before a request.
     */
    private static Session session() throws Exception {
        return TestHost.host().resourceResolver().adaptTo(Session.class);
    }

    @Test
    void applyPresetStatusReadsTheJobNode() throws Exception {
        Session session = session();
        // Job nodes live under applypresets keyed by job id: t-done has status FINISHED, while
        // t-new has no status property.
        JcrUtils.getOrCreateByPath("/var/dxml/temp/folderprofiles/applypresets/t-done", "nt:unstructured", session)
                .setProperty("status", "FINISHED");
        JcrUtils.getOrCreateByPath("/var/dxml/temp/folderprofiles/applypresets/t-new", "nt:unstructured", session);
        session.save();
        JSONObject done = new JSONObject(TestHost.send("GET", "/bin/guides/v1/applypresetstatus?jobId=t-done", null, null).body());
        assertEquals("FINISHED", done.getString("status"));
        // A FINISHED status also carries the success message.
        assertEquals("Job completed successfully", done.getString("message"));
        JSONObject noStatus = new JSONObject(TestHost.send("GET", "/bin/guides/v1/applypresetstatus?jobId=t-new", null, null).body());
        // A job node without a status property yields a lookup-failure message.
        assertEquals("Failed to find job status", noStatus.getString("message"));
        JSONObject missing = new JSONObject(TestHost.send("GET", "/bin/guides/v1/applypresetstatus?jobId=nope", null, null).body());
        // An unknown job id reports FAILED in the body; leaving out jobId entirely gives 400.
        assertEquals("FAILED", missing.getString("status"));
        assertEquals(400, TestHost.send("GET", "/bin/guides/v1/applypresetstatus", null, null).statusCode());
    }

    @Test
    void experienceFragmentTemplatesFollowTheNearestAllowedList() throws Exception {
        Session session = session();
        // Two templates under /conf/t3 and one under /conf/t3other; each is a cq:Template whose
        // initial content points back at its own path.
        for (String path : new String[] {"/conf/t3/settings/wcm/templates/xf-a", "/conf/t3/settings/wcm/templates/xf-b",
                "/conf/t3other/settings/wcm/templates/xf-c"}) {
            JcrUtils.getOrCreateByPath(path, "sling:Folder", "cq:Template", session, false);
            JcrUtils.getOrCreateByPath(path + "/initial/jcr:content", "nt:unstructured", session).setProperty("cq:template", path);
        }
        Node site = JcrUtils.getOrCreateByPath("/content/experience-fragments/t3", "sling:Folder", session);
        // The pattern /conf/t3/.* matches the t3 templates but not /conf/t3other/..., since that
        // path has no slash right after t3.
        site.setProperty("cq:allowedTemplates", new String[] {"/conf/t3/.*"});
        JcrUtils.getOrCreateByPath("/content/experience-fragments/t3/en", "sling:Folder", session);
        session.save();

        // Asks for the en child, which has no allowed list of its own, so the list on its parent
        // t3 applies.
        HttpResponse<String> ok = TestHost.send("GET", "/bin/guides/v1/experiencefragment/templates?path=/content/experience-fragments/t3/en", null, null);
        JSONArray templates = new JSONArray(ok.body());
        // Exactly the two t3 templates come back.
        assertEquals(2, templates.length(), ok.body());
        assertTrue(ok.body().contains("/conf/t3/settings/wcm/templates/xf-a") && !ok.body().contains("xf-c"));

        HttpResponse<String> missing = TestHost.send("GET", "/bin/guides/v1/experiencefragment/templates?path=/content/experience-fragments/none", null, null);
        assertEquals(400, missing.statusCode());
        assertEquals("Experience fragment destination path does not exist", new JSONObject(missing.body()).getString("errorMessage"));
        // Without a path parameter the request is refused with 400.
        assertEquals(400, TestHost.send("GET", "/bin/guides/v1/experiencefragment/templates", null, null).statusCode());
    }

    @Test
    void deleteIsAllowedForAllByDefault() throws Exception {
        HttpResponse<String> answer = TestHost.send("GET", "/bin/fmdita/permissions/delete", null, null);
        assertEquals(200, answer.statusCode());
        // With no setting made beforehand, delete is reported as allowed.
        assertTrue(new JSONObject(answer.body()).getBoolean("isDeleteAllowed"));
    }

    @Test
    void knowledgeBaseTemplatesAreThoseWithAPageToken() throws Exception {
        Session session = session();
        String base = "/conf/kbt/settings/wcm/templates/";
        // Name and text pairs: article and home hold a $...$ page token, plain holds none and must
        // not be listed.
        String[][] templates = {{"article", "<div>$article.html$</div>"}, {"home", "$homepage.html$"}, {"plain", "no token"}};
        for (String[] t : templates) {
            JcrUtils.getOrCreateByPath(base + t[0], "sling:Folder", "cq:Template", session, false).setProperty("jcr:title", t[0]);
            JcrUtils.getOrCreateByPath(base + t[0] + "/structure/jcr:content/root/text", "nt:unstructured", session)
                    .setProperty("text", t[1]);
        }
        session.save();
        // Searching from the root finds the templates under /conf/kbt; the list carries their
        // tokens upper-cased as ARTICLE and HOMEPAGE.
        JSONObject found = new JSONObject(TestHost.send("GET", "/bin/dxml/templates?path=/", null, null).body());
        assertEquals("Template found", found.getJSONObject("status").getString("message"));
        String list = found.getJSONArray("templates").toString();
        assertTrue(list.contains(base + "article") && list.contains("ARTICLE"), list);
        assertTrue(list.contains("HOMEPAGE") && !list.contains(base + "plain"), list);
        HttpResponse<String> missing = TestHost.send("GET", "/bin/dxml/templates?path=/conf/nowhere", null, null);
        // A path that does not exist answers 412 with an explanatory message.
        assertEquals(412, missing.statusCode());
        assertTrue(missing.body().contains("Template path does not exist"));
    }

    @Test
    void componentMapperConfigIsFound() throws Exception {
        JSONObject answer = new JSONObject(TestHost.send("GET", "/bin/dxml/componentmapper/config", null, null).body());
        assertEquals(200, answer.getJSONObject("status").getInt("status"));
        // The config field is itself a JSON string, so it is parsed a second time to check for its
        // components key.
        assertTrue(new JSONObject(answer.getString("config")).has("components"));
    }

    @Test
    void bulkActivationCollectionsAreMadeListedAndFilled() throws Exception {
        String api = "/bin/dxml/bulkactivationcollections";
        HttpResponse<String> made = TestHost.send("POST", api, "application/json", "{\"title\":\"Rel One\"}");
        // Creation answers 201 and gives the new collection's path in Location, which is appended
        // to the maps selector URL below.
        assertEquals(201, made.statusCode());
        String collection = made.headers().firstValue("Location").orElseThrow();
        assertEquals(201, TestHost.send("POST", api, "application/json", "{\"title\":\"Rel Two\"}").statusCode());
        String list = TestHost.send("GET", api + ".json", null, null).body();
        assertTrue(list.contains("Rel One") && list.contains("Rel Two"), list);

        Session session = session();
        JcrUtils.getOrCreateByPath("/content/dam/bac/a.ditamap", "nt:unstructured", session);
        session.save();
        // Posts three entries: an existing map, a missing map and a blank string; the blank one is
        // dropped, leaving two.
        assertEquals(200, TestHost.send("POST", api + ".maps.json" + collection, "application/json",
                "[\"/content/dam/bac/a.ditamap\", \"/content/dam/bac/gone.ditamap\", \" \"]").statusCode());
        JSONArray maps = new JSONArray(TestHost.send("GET", api + ".maps.json" + collection, null, null).body());
        assertEquals(2, maps.length());
        // Entries keep the posted order, so index 0 is the existing map and index 1 the missing
        // one.
        assertTrue(maps.getJSONObject(0).getBoolean("exists"));
        assertEquals(false, maps.getJSONObject(1).getBoolean("exists"));

        // Truncated JSON is refused with 400.
        assertEquals(400, TestHost.send("POST", api, "application/json", "{\"title\":").statusCode());
    }

    @Test
    void asyncExportStartsAJobAndReportsIt() throws Exception {
        Session session = session();
        JcrUtils.getOrCreateByPath("/content/dam/export/a.ditamap", "nt:unstructured", session);
        session.save();
        JSONObject started = new JSONObject(TestHost.send("POST", "/bin/dxml/async-export",
                "application/x-www-form-urlencoded", "ditamap=/content/dam/export/a.ditamap&baseline=b1").body());
        assertEquals("STARTED", started.getString("status"));
        JSONObject status = new JSONObject(TestHost.send("GET", "/bin/dxml/async-export?jobId=" + started.getString("jobId"), null, null).body());
        // The job id is known right after the start, whatever state the job has reached.
        assertTrue(!"MISSING".equals(status.getString("status")), status.toString());
        // An unknown job id answers MISSING.
        assertEquals("MISSING", new JSONObject(TestHost.send("GET", "/bin/dxml/async-export?jobId=none", null, null).body()).getString("status"));
        // A map path that does not exist is refused with 400.
        assertEquals(400, TestHost.send("POST", "/bin/dxml/async-export", "application/x-www-form-urlencoded",
                "ditamap=/content/dam/export/none.ditamap").statusCode());
    }

    @Test
    void rolesOfTheCallerOnAssets() throws Exception {
        Session session = session();
        JcrUtils.getOrCreateByPath("/content/dam/roles/a.ditamap", "nt:unstructured", session);
        session.save();
        // assets is a semicolon-separated list, and the answer has one key per asset path, two
        // here.
        JSONObject roles = new JSONObject(TestHost.send("GET", "/bin/rolesapi?assets=/content/dam/roles;/content/dam/roles/a.ditamap", null, null).body());
        assertEquals(2, roles.length());
        assertTrue(roles.getJSONObject("/content/dam/roles").getBoolean("publishers"), "the administrator publishes");
        assertEquals("true", TestHost.send("GET", "/bin/rolesapi?operation=isAdministrator", null, null).body().trim());
        // privileges are also separated by semicolons, and the body is the bare boolean.
        assertEquals("true", TestHost.send("GET", "/bin/rolesapi?operation=hasPrivileges&path=/content/dam/roles&privileges=jcr:read;jcr:write", null, null).body());
        // For CRUDPermissions the paths are separated by a pipe, sent URL-encoded as %7C.
        JSONObject crud = new JSONObject(TestHost.send("GET", "/bin/rolesapi?operation=CRUDPermissions&paths=/content/dam/roles%7C/content/dam/roles/a.ditamap", null, null).body());
        assertTrue(crud.getJSONObject("/content/dam/roles/a.ditamap").getJSONObject("permissions").getBoolean("delete"));
        // hasPrivileges without a privileges parameter answers 404.
        assertEquals(404, TestHost.send("GET", "/bin/rolesapi?operation=hasPrivileges&path=/content/dam/roles", null, null).statusCode());
    }
}
