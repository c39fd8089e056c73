/*
 * Drives the endpoints for folder profiles, presets, cross-map settings, reports, script jobs,
 * templates, knowledge-base pages and content fragments over HTTP through TestHost.send. Results
 * are checked both in the responses and in the JCR. Helpers build minimal map assets (map) and
 * URL-encoded form bodies (form). Other helpers poll a status endpoint (poll) or a Sling job
 * (runJob) until it settles, because several endpoints answer STARTED or SCHEDULED and finish
 * their work in the background. Each test takes a freshly refreshed session from session() so it
 * sees what the request handlers saved.
 */
package host;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertFalse;
import static org.junit.jupiter.api.Assertions.assertNotEquals;
import static org.junit.jupiter.api.Assertions.assertTrue;

import java.io.ByteArrayInputStream;
import java.net.URLEncoder;
import java.net.http.HttpResponse;
import java.nio.charset.StandardCharsets;
import javax.jcr.Node;
import javax.jcr.Session;
import org.apache.commons.io.IOUtils;
import org.apache.jackrabbit.commons.JcrUtils;
import java.util.Map;
import org.apache.sling.event.jobs.Job;
import org.apache.sling.event.jobs.JobManager;
import org.json.JSONArray;
import org.json.JSONObject;
import org.junit.jupiter.api.AfterAll;
import org.junit.jupiter.api.Test;

/** Part 003's folder profiles, output presets, cross-map settings and CSV reports, over HTTP on the host stand-in. */
class ProfilesPresetsReportsTest {

    private static final String FORM = "application/x-www-form-urlencoded";
    private static final String JSON = "application/json";

    /** Listing profiles makes the global profile; other classes' tests expect none. */
    @AfterAll
    static void removeGlobalProfile() throws Exception {
        // The node is removed only when present, and the removal is saved so that test classes run
        // later on the same host no longer find it.
        Session session = session();
        if (session.nodeExists("/var/dxml/folderprofiles/global-profile")) {
            session.getNode("/var/dxml/folderprofiles/global-profile").remove();
            session.save();
        }
    }

    /**
     * refresh(false) discards unsaved changes in this session and picks up saves made by the
     * handlers, so reads after an HTTP call see their effect.
     */
    private static Session session() throws Exception {
        Session session = TestHost.host().resourceResolver().adaptTo(Session.class);
        session.refresh(false);
        return session;
    }

    /**
     * Builds a minimal dam:Asset at path, with jcr:content, an empty metadata node and an original
     * rendition holding a one-topicref map, reusing any nodes that already exist. With autoSave
     * false nothing is saved here, so each caller saves. It is also used for .dita paths, which
     * then hold the same map XML.
     */
    private static void map(Session session, String path) throws Exception {
        Node asset = JcrUtils.getOrCreateByPath(path, "sling:Folder", "dam:Asset", session, false);
        Node content = JcrUtils.getOrCreateByPath(asset, "jcr:content", false, null, "dam:AssetContent", false);
        JcrUtils.getOrCreateByPath(content, "metadata", false, null, "nt:unstructured", false);
        JcrUtils.putFile(JcrUtils.getOrCreateByPath(content, "renditions", false, null, "sling:Folder", false), "original",
                "application/xml", new ByteArrayInputStream("<map><topicref href=\"a.dita\"/></map>".getBytes(StandardCharsets.UTF_8)));
    }

    /**
     * Takes alternating names and values and URL-encodes only the values, so form("a", "x y", "b",
     * "1") gives a=x+y&b=1. An odd number of arguments throws ArrayIndexOutOfBoundsException when
     * the loop reaches the last name.
     */
    private static String form(String... pairs) {
        StringBuilder out = new StringBuilder();
        for (int i = 0; i < pairs.length; i += 2) {
            out.append(i == 0 ? "" : "&").append(pairs[i]).append('=').append(URLEncoder.encode(pairs[i + 1], StandardCharsets.UTF_8));
        }
        return out.toString();
    }

    /**
     * Sends the GET up to 50 times, 100 ms apart, stopping once the key equals until. It returns
     * the last answer even if it never matched, so callers assert on it and the failure shows the
     * real status. With 50 tries it waits at most about 5 s.
     */
    private static JSONObject poll(String pathAndQuery, String key, String until) throws Exception {
        JSONObject answer = null;
        for (int i = 0; i < 50; i++) {
            answer = new JSONObject(TestHost.send("GET", pathAndQuery, null, null).body());
            if (until.equals(answer.optString(key))) {
                break;
            }
            Thread.sleep(100);
        }
        return answer;
    }

    @Test
    void crossMapSettingsAreWrittenAndReadBack() throws Exception {
        String settings = "{\"useLatest\":true,\"crossMapItems\":[{\"topicUUID\":\"GUID-1\",\"mapUUID\":\"GUID-M1\",\"preset\":\"pdf\"},"
                + "{\"topicUUID\":\"GUID-2\",\"mapUUID\":\"GUID-M2\",\"preset\":\"site\"}]}";
        // The settings travel as JSON inside the settingData form field, stored under the path
        // given as settingID.
        assertEquals(200, TestHost.send("POST", "/bin/fmdita/crossmap", FORM,
                form("settingID", "/var/dxml/crossmapsettings/t1.xml", "settingData", settings)).statusCode());
        JSONObject read = new JSONObject(TestHost.send("GET", "/bin/fmdita/crossmap?settingID=/var/dxml/crossmapsettings/t1.xml", null, null).body());
        assertTrue(read.getBoolean("useLatest"));
        assertEquals(2, read.getJSONArray("crossMapItems").length());
        assertEquals("GUID-M2", read.getJSONArray("crossMapItems").getJSONObject(1).getString("mapUUID"));
        // A post that carries only a settingID, with no settingData, is rejected with 400.
        assertEquals(400, TestHost.send("POST", "/bin/fmdita/crossmap", FORM, "settingID=/var/dxml/crossmapsettings/t2.xml").statusCode());
    }

    @Test
    void folderProfilesAreMadeListedCountedAndDeleted() throws Exception {
        Session session = session();
        map(session, "/content/dam/fpt1/a.ditamap");
        map(session, "/content/dam/fpt1/sub/b.ditamap");
        JcrUtils.getOrCreateByPath("/content/dam/fpt2", "sling:Folder", session);
        session.save();
        String api = "/bin/fmdita/folderprofiles";
        // createfolderprofile answers with the plain text true rather than JSON, hence the trim
        // before comparing.
        assertEquals("true", TestHost.send("POST", api, FORM, form("operation", "createfolderprofile",
                "profile", "{\"id\":\"fpt-one\",\"name\":\"Test One\",\"paths\":[\"/content/dam/fpt1\"]}")).body().trim());
        assertEquals("true", TestHost.send("POST", api, FORM, form("operation", "createfolderprofile",
                "profile", "{\"id\":\"fpt-two\",\"name\":\"Test Two\",\"paths\":[\"/content/dam/fpt2\"]}")).body().trim());
        // A profile whose paths array is empty is rejected with 400 and a message asking for a
        // folder path.
        HttpResponse<String> noPath = TestHost.send("POST", api, FORM, form("operation", "createfolderprofile",
                "profile", "{\"id\":\"fpt-3\",\"name\":\"Test Three\",\"paths\":[]}"));
        assertEquals(400, noPath.statusCode());
        assertTrue(noPath.body().contains("atleast one folder path"), noPath.body());

        String list = TestHost.send("GET", api + "?operation=getfolderprofiles", null, null).body();
        assertTrue(list.contains("\"Test One\"") && list.contains("\"Test Two\"") && list.contains("global-profile"), list);
        // The count includes maps in subfolders: a.ditamap and sub/b.ditamap under
        // /content/dam/fpt1 give 2.
        assertEquals(2, new JSONObject(TestHost.send("GET", api + "?operation=getditamapcount&id=fpt-one", null, null).body()).getInt("count"));
        // duplicateProfileId makes fpt-copy from fpt-one under its own id, name and path. The
        // groupId comparison below shows that the copy gets a separate admin group.
        assertEquals("true", TestHost.send("POST", api, FORM, form("operation", "createfolderprofile", "duplicateProfileId", "fpt-one",
                "profile", "{\"id\":\"fpt-copy\",\"name\":\"Test Copy\",\"paths\":[\"/content/dam/fpt3\"]}")).body().trim());
        session.refresh(false);
        assertNotEquals(session.getNode("/var/dxml/folderprofiles/fpt-one").getProperty("groupId").getString(),
                session.getNode("/var/dxml/folderprofiles/fpt-copy").getProperty("groupId").getString(), "a copied profile has its own admin group");
        assertEquals("true", TestHost.send("POST", api, FORM, "operation=deletefolderprofile&id=fpt-two").body().trim());
        // Once the profile is deleted, looking it up by id answers 400.
        assertEquals(400, TestHost.send("GET", api + "?operation=getfolderprofilebyid&id=fpt-two", null, null).statusCode());
    }

    @Test
    void presetsOfAProfileAreAppliedToItsMaps() throws Exception {
        Session session = session();
        map(session, "/content/dam/fpa/a.ditamap");
        session.save();
        TestHost.send("POST", "/bin/fmdita/folderprofiles", FORM, form("operation", "createfolderprofile",
                "profile", "{\"id\":\"fpa\",\"name\":\"Apply\",\"paths\":[\"/content/dam/fpa\"]}"));
        session.refresh(false);
        // presets.json is written straight onto the profile node as the list of presets that the
        // apply request selects from by outputName.
        JcrUtils.putFile(session.getNode("/var/dxml/folderprofiles/fpa"), "presets.json", JSON, new ByteArrayInputStream(
                "[{\"outputName\":\"pdfout\",\"outputTitle\":\"PDF\",\"outputType\":\"PDF\"},{\"outputName\":\"htmlout\",\"outputTitle\":\"HTML\",\"outputType\":\"HTML5\"}]"
                        .getBytes(StandardCharsets.UTF_8)));
        session.save();
        // Applying presets runs as a job: the answer carries status STARTED and a jobId, and
        // applypresetstatus is then polled with that id until it reports FINISHED.
        JSONObject started = new JSONObject(TestHost.send("POST", "/bin/guides/v1/folderprofiles", JSON,
                "{\"id\":\"fpa\",\"presets\":\"pdfout,htmlout\",\"overwrite\":\"true\"}").body());
        assertEquals("STARTED", started.getString("status"));
        assertEquals("FINISHED", poll("/bin/guides/v1/applypresetstatus?jobId=" + started.getString("jobId"), "status", "FINISHED").getString("status"));
        session.refresh(false);
        Node outputs = session.getNode("/content/dam/fpa/a.ditamap/jcr:content/metadata/namedoutputs");
        // Both presets named in the request now exist as nodes under the map's namedoutputs.
        assertTrue(outputs.hasNode("pdfout") && outputs.hasNode("htmlout"));
        // a title that none of the profile's presets has gives no preset
        assertEquals(0, new JSONObject(TestHost.send("GET", "/bin/guides/v1/preset?mapPath=/libs/fmdita/folderprofiles/folderprofiles.html/fpa"
                + "&presetName=EPUB", null, null).body()).length());
        // An empty presets string is rejected with 400.
        assertEquals(400, TestHost.send("POST", "/bin/guides/v1/folderprofiles", JSON, "{\"id\":\"fpa\",\"presets\":\"\"}").statusCode());
    }

    @Test
    void presetsOfAMapAreMadeSavedListedAndDeleted() throws Exception {
        Session session = session();
        map(session, "/content/dam/pre/a.ditamap");
        session.save();
        String api = "/bin/guides/v1/preset";
        String map = "/content/dam/pre/a.ditamap";
        // The answer's presetName comes from the title: My PDF gives mypdf and My Site gives
        // mysite.
        assertEquals("mypdf", new JSONObject(TestHost.send("POST", api, JSON,
                "{\"mapPath\":\"" + map + "\",\"presetTitle\":\"My PDF\",\"presetType\":\"PDF\"}").body()).getString("presetName"));
        assertEquals("mysite", new JSONObject(TestHost.send("POST", api, JSON,
                "{\"mapPath\":\"" + map + "\",\"presetTitle\":\"My Site\",\"presetType\":\"AEMSITE\"}").body()).getString("presetName"));
        // An empty presetTitle is rejected with 400.
        assertEquals(400, TestHost.send("POST", api, JSON, "{\"mapPath\":\"" + map + "\",\"presetTitle\":\"\",\"presetType\":\"PDF\"}").statusCode());

        // This is a read-modify-write: the whole preset is fetched, its targetPath changed, and
        // the object sent back by PUT together with the map path.
        JSONObject preset = new JSONObject(TestHost.send("GET", api + "?mapPath=" + map + "&presetName=mypdf", null, null).body());
        preset.put("targetPath", "/content/dam/out/pdf2");
        assertEquals(200, TestHost.send("PUT", api, JSON, new JSONObject().put("mapPath", map).put("preset", preset).toString()).statusCode());
        assertEquals("/content/dam/out/pdf2", new JSONObject(TestHost.send("GET", api + "?mapPath=" + map + "&presetName=mypdf", null, null).body())
                .getString("targetPath"));
        assertEquals(200, TestHost.send("DELETE", api + "?mapPath=" + map + "&presetName=mysite", null, null).statusCode());
        // After mysite is deleted, only mypdf is listed. Deleting mysite a second time answers
        // 400.
        JSONArray listed = new JSONObject(TestHost.send("GET", api + "/list?mapPath=" + map, null, null).body()).getJSONArray("presets");
        assertEquals(1, listed.length());
        assertEquals(400, TestHost.send("DELETE", api + "?mapPath=" + map + "&presetName=mysite", null, null).statusCode());
    }

    @Test
    void csvReportJobWritesAReportAndTellsItsStatus() throws Exception {
        Session session = session();
        map(session, "/content/dam/rpt/a.ditamap");
        session.save();
        // The report runs as a job. Its status is polled until SUCCEED, and the final answer's
        // filePath names the stored CSV node.
        JSONObject started = new JSONObject(TestHost.send("POST", "/bin/fmdita/ditamap/report", FORM, "ditamapPath=/content/dam/rpt/a.ditamap").body());
        assertEquals("STARTED", started.getString("status"));
        JSONObject done = poll("/bin/fmdita/ditamap/report/status?jobId=" + started.getString("jobId"), "status", "SUCCEED");
        assertEquals("SUCCEED", done.getString("status"), done.toString());
        session.refresh(false);
        Node report = session.getNode(done.getString("filePath"));
        assertEquals("text/csv", report.getProperty("jcr:mimeType").getString());
        String csv = IOUtils.toString(report.getProperty("jcr:data").getBinary().getStream(), StandardCharsets.UTF_8);
        assertTrue(csv.startsWith("Topic Title,File Name,File Location,Author"), csv);
        // An unknown job id answers with status MISSING in the JSON body.
        assertEquals("MISSING", new JSONObject(TestHost.send("GET", "/bin/guides/job/status?jobId=nope", null, null).body()).getString("status"));
    }

    @Test
    void configApiAndStartScript() throws Exception {
        // componentconfig returns the settings object for the named api, and an unknown api name
        // gives 400.
        assertTrue(new JSONObject(TestHost.send("GET", "/bin/fmdita/componentconfig?api=outputjobmanager", null, null).body())
                .has("output.allow.cancellation"));
        assertEquals(400, TestHost.send("GET", "/bin/fmdita/componentconfig?api=bogus", null, null).statusCode());
        // Starting a script job answers SCHEDULED with a lock node path. The loop waits up to
        // about 5 s for that node to disappear, and it must be gone afterwards.
        JSONObject started = new JSONObject(TestHost.send("POST", "/bin/guides/script/start", FORM, "jobType=translation-map-upgrade").body());
        assertEquals("SCHEDULED", started.getString("status"));
        assertFalse(started.getString("lockNodePath").isEmpty());
        for (int i = 0; i < 50 && session().nodeExists(started.getString("lockNodePath")); i++) {
            Thread.sleep(100); // the job releases its lock when it ends
            session().refresh(false);
        }
        assertFalse(session().nodeExists(started.getString("lockNodePath")));
        // An unknown job type is answered with an error msg, while an empty jobType gives 400.
        assertEquals("Invalid Job Type!", new JSONObject(TestHost.send("POST", "/bin/guides/script/start", FORM, "jobType=bogus").body()).getString("msg"));
        assertEquals(400, TestHost.send("POST", "/bin/guides/script/start", FORM, "jobType=").statusCode());
        assertEquals("/content/dam/dita-templates", new JSONObject(TestHost.send("GET", "/bin/fmdita/templates?operation=GETTEMPLATELOCATION",
                null, null).body()).getString("templateLocation"));
        // The template source is a folder whose jcr:content has a title. Posting sourcePath and
        // templateTitle copies it into dita-templates/pdf under that title, here pdf/Copy.
        Node source = JcrUtils.getOrCreateByPath("/content/dam/tplsrc/jcr:content", "sling:Folder", "nt:unstructured", session(), false);
        source.setProperty("title", "Src");
        source.getSession().save();
        String copy = "{\"sourcePath\":\"/content/dam/tplsrc\",\"templateTitle\":\"Copy\"}";
        assertEquals(200, TestHost.send("POST", "/bin/guides/v1/templates", JSON, copy).statusCode());
        assertTrue(session().nodeExists("/content/dam/dita-templates/pdf/Copy"));
    }

    /**
     * Adds a job and re-reads it by id every 100 ms while it is QUEUED or ACTIVE, up to 50 times.
     * It returns the last read, which may still be unfinished, so callers assert its state and
     * pass the result message for context.
     */
    private static Job runJob(String topic, Map<String, Object> props) throws Exception {
        JobManager jobs = TestHost.host().getService(JobManager.class);
        String id = jobs.addJob(topic, props).getId();
        Job job = jobs.getJobById(id);
        for (int i = 0; i < 50 && (job.getJobState() == Job.JobState.QUEUED || job.getJobState() == Job.JobState.ACTIVE); i++) {
            Thread.sleep(100);
            job = jobs.getJobById(id);
        }
        return job;
    }

    @Test
    void baselineJobsAnswerWithTheBaselineOrFailWithTheMapPath() throws Exception {
        Session session = session();
        map(session, "/content/dam/blj/a.ditamap");
        map(session, "/content/dam/blj/t1.dita");
        map(session, "/content/dam/blj/t2.dita");
        // The baseline keeps its references as a JSON binary in baselineObj: t1 at version 1.0, t2
        // at version 1.1, and no indirect refs.
        Node baseline = JcrUtils.getOrCreateByPath("/content/dam/blj/a.ditamap/jcr:content/metadata/baselines/b1", "nt:unstructured", session);
        baseline.setProperty("baselineObj", session.getValueFactory().createBinary(new ByteArrayInputStream(("{\"name\":\"b1\",\"directRefs\":["
                + "{\"coPath\":\"/content/dam/blj/t1.dita\",\"activeVersion\":\"1.0\"},{\"coPath\":\"/content/dam/blj/t2.dita\",\"activeVersion\":\"1.1\"}],"
                + "\"indirectRefs\":[]}").getBytes(StandardCharsets.UTF_8))));
        session.save();
        // With includeVersion true, baselinetopics answers a JSON object mapping each topic path
        // to its version, so t2.dita maps to 1.1.
        Job topics = runJob("com/adobe/dxml/baselinetopics", Map.of("ditamap", "/content/dam/blj/a.ditamap", "baseline", "b1", "includeVersion", "true", "userId", "admin"));
        assertEquals(Job.JobState.SUCCEEDED, topics.getJobState(), topics.getResultMessage());
        JSONObject versions = new JSONObject(topics.getResultMessage());
        assertEquals("1.1", versions.getString("/content/dam/blj/t2.dita"));
        // getbaselinejob answers with the baseline content, checked here through t2's
        // activeVersion of 1.1.
        Job refresh = runJob("com/adobe/dxml/getbaselinejob", Map.of("ditamap", "/content/dam/blj/a.ditamap", "baseline", "b1", "userId", "admin"));
        assertEquals(Job.JobState.SUCCEEDED, refresh.getJobState(), refresh.getResultMessage());
        assertTrue(refresh.getResultMessage().contains("\"activeVersion\":\"1.1\""), refresh.getResultMessage());
        // An unknown baseline name makes the job end in a state other than SUCCEEDED, with the map
        // path as its result message.
        Job none = runJob("com/adobe/dxml/baselinetopics", Map.of("ditamap", "/content/dam/blj/a.ditamap", "baseline", "nope", "includeVersion", "false", "userId", "admin"));
        assertTrue(none.getJobState() != Job.JobState.SUCCEEDED);
        assertEquals("/content/dam/blj/a.ditamap", none.getResultMessage());
    }

    @Test
    void knowledgeBasePagesAreMadeListedAndDeleted() throws Exception {
        Session session = session();
        // The page template is created as a cq:Template node, and /content/kbp is the parent that
        // the pages are made under.
        JcrUtils.getOrCreateByPath("/conf/kbp/settings/wcm/templates/page", "sling:Folder", "cq:Template", session, false);
        JcrUtils.getOrCreateByPath("/content/kbp", "sling:Folder", session);
        session.save();
        for (String name : new String[] {"p1", "p2"}) {
            String json = "{\"page\":{\"path\":\"/content/kbp\",\"name\":\"" + name + "\",\"title\":\"Page " + name
                    + "\",\"template\":\"/conf/kbp/settings/wcm/templates/page\",\"content\":[]}}";
            // A multipart body with boundary b and a single json part describing one page. A 201
            // answer means the page was made.
            String body = "--b\r\nContent-Disposition: form-data; name=\"json\"; filename=\"page.json\"\r\nContent-Type: application/json\r\n\r\n"
                    + json + "\r\n--b--\r\n";
            HttpResponse<String> made = TestHost.send("POST", "/bin/dxml/pages", "multipart/form-data; boundary=b", body);
            assertEquals(201, made.statusCode(), made.body());
        }
        String pages = "/bin/dxml/pages?path=/content/kbp&template=/conf/kbp/settings/wcm/templates/page";
        // The listing filters by both path and template: p1 and p2 give 2, then 1 once p2 is
        // deleted. A repeated delete of p2 gives 400.
        assertEquals(2, new JSONObject(TestHost.send("GET", pages, null, null).body()).getJSONArray("pages").length());
        assertEquals(200, TestHost.send("DELETE", "/bin/dxml/pages?path=/content/kbp/p2", null, null).statusCode());
        assertEquals(1, new JSONObject(TestHost.send("GET", pages, null, null).body()).getJSONArray("pages").length());
        assertEquals(400, TestHost.send("DELETE", "/bin/dxml/pages?path=/content/kbp/p2", null, null).statusCode());
        // content for a template with no token component is not written, and the page is not reported as made
        String json = "{\"page\":{\"path\":\"/content/kbp\",\"name\":\"p3\",\"title\":\"Page p3\",\"template\":"
                + "\"/conf/kbp/settings/wcm/templates/page\",\"content\":[{\"type\":\"core/text\",\"attrs\":{\"text\":\"Hi\"}}]}}";
        assertEquals(412, TestHost.send("POST", "/bin/dxml/pages", "multipart/form-data; boundary=b",
                "--b\r\nContent-Disposition: form-data; name=\"json\"; filename=\"page.json\"\r\nContent-Type: application/json\r\n\r\n"
                        + json + "\r\n--b--\r\n").statusCode());
    }

    @Test
    void contentFragmentModelsOfAFolderAndTheirFields() throws Exception {
        Session session = session();
        // cq:conf on the folder's jcr:content points at /conf/cft, where the article model lives.
        // Each model field is a dialog item carrying a name and a metaType.
        JcrUtils.getOrCreateByPath("/content/dam/cft/jcr:content", "nt:unstructured", session).setProperty("cq:conf", "/conf/cft");
        for (String field : new String[] {"title", "body"}) {
            Node item = JcrUtils.getOrCreateByPath("/conf/cft/settings/dam/cfm/models/article/jcr:content/model/cq:dialog/content/items/" + field,
                    "nt:unstructured", session);
            item.setProperty("name", field);
            item.setProperty("metaType", "text-single");
        }
        map(session, "/content/dam/cft/t.dita");
        session.save();
        String api = "/bin/guides/v1/topic/contentfragment";
        // The folder's models list holds only article, and that model's answer lists both of its
        // fields.
        assertEquals("[\"article\"]", TestHost.send("GET", api + "/models?path=/content/dam/cft", null, null).body().trim());
        assertEquals(2, new JSONArray(TestHost.send("GET", api + "/model?cfmodel=article&cfpath=/content/dam/cft", null, null).body()).length());
        // A cfModel that matches no model is rejected with 400 and a message about the model path.
        HttpResponse<String> noModel = TestHost.send("POST", api, JSON, "{\"name\":\"c\",\"title\":\"C\",\"cfModel\":\"none\","
                + "\"topicPath\":\"/content/dam/cft/t.dita\",\"cfCreationPath\":\"/content/dam/cft\",\"content\":{}}");
        assertEquals(400, noModel.statusCode());
        assertTrue(noModel.body().contains("Content fragment model path is invalid"), noModel.body());
        // topic/output/list needs a topic parameter. With filter cf and no fragment made yet,
        // contentFragments is an empty array.
        assertEquals(400, TestHost.send("GET", "/bin/guides/v1/topic/output/list", null, null).statusCode());
        HttpResponse<String> outputs = TestHost.send("GET", "/bin/guides/v1/topic/output/list?topic=/content/dam/cft/t.dita&filter=cf", null, null);
        assertEquals("[]", new JSONObject(outputs.body()).getJSONArray("contentFragments").toString(), outputs.body());
        // the content map is optional: a fragment is made without it
        HttpResponse<String> noContent = TestHost.send("POST", api, JSON, "{\"name\":\"c\",\"title\":\"C\",\"cfModel\":\"article\","
                + "\"topicPath\":\"/content/dam/cft/t.dita\",\"cfCreationPath\":\"/content/dam/cft\"}");
        // The fragment is created at cfCreationPath followed by name, here /content/dam/cft/c.
        assertEquals("/content/dam/cft/c", new JSONObject(noContent.body()).getString("createdCfPath"), noContent.body());
    }
}
