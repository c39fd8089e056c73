/*
 * Tests editor HTTP endpoints and one background job against repository content that each test
 * builds itself. Every test takes a JCR session from the shared TestHost, writes nodes, and saves.
 * It then calls an endpoint through TestHost.send and checks the JSON body or the status code. The
 * asset helper builds the dam:Asset with jcr:content shape that the endpoints read. The host and
 * its repository are shared, so most tests work under their own folder, and the condattr test puts
 * back the file it replaces. Where a required parameter is dropped, the tests expect a 400 answer.
 */
package host;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertFalse;
import static org.junit.jupiter.api.Assertions.assertTrue;

import java.io.ByteArrayInputStream;
import java.net.http.HttpResponse;
import java.nio.charset.StandardCharsets;
import java.util.Map;
import javax.jcr.Node;
import javax.jcr.Session;
import org.apache.jackrabbit.commons.JcrUtils;
import org.apache.sling.event.jobs.Job;
import org.apache.sling.event.jobs.JobManager;
import org.json.JSONObject;
import org.junit.jupiter.api.Test;

/** Editor back-end servlets and jobs that read plain repository content, through the host stand-in. */
class EditorServletsTest {

    private static Session session() throws Exception {
        // Adapts the host's resource resolver, so content saved through this session is what the
        // servlets later read.
        return TestHost.host().resourceResolver().adaptTo(Session.class);
    }

    private static Node asset(Session session, String path) throws Exception {
        // Creates missing ancestors as sling:Folder and the leaf as dam:Asset without saving,
        // because the last argument is false. A path that already exists returns the existing
        // node, so calling this twice is harmless.
        Node asset = JcrUtils.getOrCreateByPath(path, "sling:Folder", "dam:Asset", session, false);
        // Relative form: adds jcr:content of type dam:AssetContent under the asset, reusing it if
        // present, without saving. Callers save once after all their nodes and properties are set.
        JcrUtils.getOrCreateByPath(asset, "jcr:content", false, null, "dam:AssetContent", false);
        return asset;
    }

    @Test
    void folderQueryTellsWhetherAFolderHoldsCheckedOutAssets() throws Exception {
        Session session = session();
        // Only the asset under locked carries cq:drivelock, so locked holds one checked-out asset
        // and free holds none.
        asset(session, "/content/dam/fq/locked/a").getNode("jcr:content").setProperty("cq:drivelock", "admin");
        asset(session, "/content/dam/fq/free/b");
        session.save();

        // The two folders are joined by a pipe, percent-encoded as %7C. The answer is true because
        // one of them, locked, contains a drivelock asset.
        String both = TestHost.send("GET", "/bin/fmdita/folderquery?query=cqdrivelock&folders=/content/dam/fq/locked%7C/content/dam/fq/free", null, null).body();
        assertTrue(new JSONObject(both).getBoolean("cqdrivelock"), both);
        String free = TestHost.send("GET", "/bin/fmdita/folderquery?query=cqdrivelock&folders=/content/dam/fq/free", null, null).body();
        assertFalse(new JSONObject(free).getBoolean("cqdrivelock"), free);
        // Without the folders parameter the servlet answers 400 rather than false.
        assertEquals(400, TestHost.send("GET", "/bin/fmdita/folderquery?query=cqdrivelock", null, null).statusCode());
    }

    @Test
    void renditionsListsRenditionsAndChecksum() throws Exception {
        Session session = session();
        Node content = asset(session, "/content/dam/rend/logo").getNode("jcr:content");
        // dam:sha1 on jcr:content/metadata is the value expected back as checksum.
        JcrUtils.getOrCreateByPath(content, "metadata", false, null, "nt:unstructured", false).setProperty("dam:sha1", "abc123");
        Node renditions = JcrUtils.getOrCreateByPath(content, "renditions", false, null, "sling:Folder", false);
        // putFile adds nt:file children under renditions. Two files are added, original included,
        // so the list has length 2.
        JcrUtils.putFile(renditions, "original", "image/png", new ByteArrayInputStream(new byte[] { 1 }));
        JcrUtils.putFile(renditions, "web.png", "image/png", new ByteArrayInputStream(new byte[] { 2 }));
        session.save();

        JSONObject answer = new JSONObject(TestHost.send("GET", "/bin/fmdita/xmleditor/rendition?path=/content/dam/rend/logo", null, null).body());
        assertEquals(2, answer.getJSONArray("renditions").length());
        assertEquals("abc123", answer.getString("checksum"));
        // A path with no asset still gives a JSON body with an empty renditions array. Only a
        // missing path parameter gives 400.
        JSONObject missing = new JSONObject(TestHost.send("GET", "/bin/fmdita/xmleditor/rendition?path=/content/dam/rend/none", null, null).body());
        assertEquals(0, missing.getJSONArray("renditions").length());
        assertEquals(400, TestHost.send("GET", "/bin/fmdita/xmleditor/rendition", null, null).statusCode());
    }

    @Test
    void languageFileComesFromTheOverlayFirst() throws Exception {
        Session session = session();
        // The same file name is placed under /apps and /libs with different values, and the
        // servlet must return the /apps one.
        Node apps = JcrUtils.getOrCreateByPath("/apps/fmdita/clientlibs/clientlibs/xmleditor/intl", "sling:Folder", session);
        JcrUtils.putFile(apps, "de.json", "application/json",
                new ByteArrayInputStream("{\"save\":\"Speichern\"}".getBytes(StandardCharsets.UTF_8)));
        Node libs = JcrUtils.getOrCreateByPath("/libs/fmdita/clientlibs/clientlibs/xmleditor/intl", "sling:Folder", session);
        JcrUtils.putFile(libs, "de.json", "application/json",
                new ByteArrayInputStream("{\"save\":\"Sichern\"}".getBytes(StandardCharsets.UTF_8)));
        // nl.json exists only under /libs and is empty, so the request for nl must fail with 400,
        // just like a request with no lang parameter.
        JcrUtils.putFile(libs, "nl.json", "application/json", new ByteArrayInputStream(new byte[0]));
        session.save();

        HttpResponse<String> de = TestHost.send("GET", "/bin/guides/v1/language/resolver?lang=de", null, null);
        assertEquals("Speichern", new JSONObject(de.body()).getString("save"));
        assertEquals(400, TestHost.send("GET", "/bin/guides/v1/language/resolver?lang=nl", null, null).statusCode());
        assertEquals(400, TestHost.send("GET", "/bin/guides/v1/language/resolver", null, null).statusCode());
    }

    @Test
    void deleteCleanupJobDeletesTheHiddenPaths() throws Exception {
        Session session = session();
        // .hidden-a and .hidden-b are the paths handed to the job. kept is a sibling that must
        // survive it.
        asset(session, "/content/dam/cleanup/.hidden-a");
        asset(session, "/content/dam/cleanup/.hidden-b");
        asset(session, "/content/dam/cleanup/kept");
        session.save();

        JobManager jobs = TestHost.host().getService(JobManager.class);
        // hiddenPaths is one string holding a JSON array, not a Java list.
        Job job = jobs.addJob("guides/asset/delete/postcleanup",
                Map.of("hiddenPaths", "[\"/content/dam/cleanup/.hidden-a\",\"/content/dam/cleanup/.hidden-b\"]"));
        // Jobs run asynchronously, so this polls every 100 ms for at most 100 rounds (about 10
        // seconds) until the state is SUCCEEDED.
        for (int i = 0; i < 100 && jobs.getJobById(job.getId()).getJobState() != Job.JobState.SUCCEEDED; i++) {
            Thread.sleep(100);
        }
        assertEquals(Job.JobState.SUCCEEDED, jobs.getJobById(job.getId()).getJobState());
        // refresh(false) discards this session's pending changes and reloads its view, so the
        // job's deletions can be seen.
        session.refresh(false);
        assertFalse(session.nodeExists("/content/dam/cleanup/.hidden-a"));
        assertFalse(session.nodeExists("/content/dam/cleanup/.hidden-b"));
        assertTrue(session.nodeExists("/content/dam/cleanup/kept"));

        // A path that does not exist should leave the job in some state other than SUCCEEDED.
        Job bad = jobs.addJob("guides/asset/delete/postcleanup", Map.of("hiddenPaths", "[\"/content/dam/cleanup/none\"]"));
        // Waits while the job is QUEUED or ACTIVE, with the same 100-round cap on both conditions.
        // Any other state ends the loop at once.
        for (int i = 0; i < 100 && jobs.getJobById(bad.getId()).getJobState() == Job.JobState.QUEUED
                || i < 100 && jobs.getJobById(bad.getId()).getJobState() == Job.JobState.ACTIVE; i++) {
            Thread.sleep(100);
        }
        // Only SUCCEEDED is excluded. Any other end state passes, and so does a job still queued
        // or active when the cap runs out.
        assertFalse(jobs.getJobById(bad.getId()).getJobState() == Job.JobState.SUCCEEDED);
    }

    @Test
    void conditionalAttributesComeFromTheCsvFile() throws Exception {
        Session session = session();
        Node config = JcrUtils.getOrCreateByPath("/libs/fmdita/config", "sling:Folder", session);
        // Reads the existing condattr.csv in full so that the finally block can write it back.
        // null means there was no file, and nothing is restored.
        byte[] original = config.hasNode("condattr.csv")
                ? config.getNode("condattr.csv/jcr:content").getProperty("jcr:data").getBinary().getStream().readAllBytes() : null;
        // Rows: platform twice with a value, a line starting with #, and product with no value.
        // Expected result: platform maps to an array of 2, product to an empty array, and the #
        // line gives no key.
        JcrUtils.putFile(config, "condattr.csv", "text/csv", new ByteArrayInputStream(
                "platform,linux\nplatform,mac\n# note\nproduct\n".getBytes(StandardCharsets.UTF_8)));
        session.save();
        try {
            // The body is trimmed before parsing to drop any whitespace around the JSON.
            JSONObject attrs = new JSONObject(TestHost.send("GET", "/bin/fmdita/xmleditor/condattr", null, null).body().trim());
            assertEquals(2, attrs.getJSONArray("platform").length());
            assertEquals(0, attrs.getJSONArray("product").length());
            assertFalse(attrs.has("# note"));

            // Once the file is removed and saved, the servlet has nothing to read and answers 400.
            config.getNode("condattr.csv").remove();
            session.save();
            assertEquals(400, TestHost.send("GET", "/bin/fmdita/xmleditor/condattr", null, null).statusCode());
        } finally {
            if (original != null) {
                JcrUtils.putFile(config, "condattr.csv", "text/csv", new ByteArrayInputStream(original));
                session.save();
            }
        }
    }

    @Test
    void versionLabelsOfOneVersion() throws Exception {
        Session session = session();
        Node topic = asset(session, "/content/dam/versions/topic");
        // Versioning works on saved state, so the mixin is saved before the first checkpoint.
        topic.addMixin("mix:versionable");
        session.save();
        javax.jcr.version.VersionManager versions = session.getWorkspace().getVersionManager();
        // checkpoint checks the node in and out again, creating a new version each time. The
        // version names are read from the repository, not assumed.
        String first = versions.checkpoint(topic.getPath()).getName();
        String second = versions.checkpoint(topic.getPath()).getName();
        javax.jcr.version.VersionHistory history = versions.getVersionHistory(topic.getPath());
        // first gets two labels and second gets one. The false argument refuses to move a label
        // that already sits on another version.
        history.addVersionLabel(first, "Draft", false);
        history.addVersionLabel(first, "Reviewed", false);
        history.addVersionLabel(second, "Final", false);

        // Asks for first only, so the labels object holds Draft and Reviewed. Each key is a label
        // and its value is the same label.
        JSONObject one = new JSONObject(TestHost.send("GET", "/bin/fmdita/xmleditor/assetversionlabels?path=/content/dam/versions/topic&fileVersion=" + first, null, null).body());
        assertEquals(2, one.getJSONObject("labels").length());
        assertEquals("Draft", one.getJSONObject("labels").getString("Draft"));
        // A version name that is not in the history gives an empty labels object rather than an
        // error.
        JSONObject none = new JSONObject(TestHost.send("GET", "/bin/fmdita/xmleditor/assetversionlabels?path=/content/dam/versions/topic&fileVersion=9.9", null, null).body());
        assertEquals(0, none.getJSONObject("labels").length());
        assertEquals(400, TestHost.send("GET", "/bin/fmdita/xmleditor/assetversionlabels?path=/content/dam/versions/topic", null, null).statusCode());
    }

    @Test
    void fileTagsAreSavedOnlyWhenAllResolve() throws Exception {
        Session session = session();
        // Creates the filetags node and its two children, which the tag IDs filetags:red and
        // filetags:blue below refer to.
        for (String tag : new String[] { "filetags", "filetags/red", "filetags/blue" }) {
            JcrUtils.getOrCreateByPath("/content/cq:tags/" + tag, "cq:Tag", session);
        }
        Node content = asset(session, "/content/dam/tagged/topic").getNode("jcr:content");
        // The metadata node must exist, because cq:tags is read back from it.
        JcrUtils.getOrCreateByPath(content, "metadata", false, null, "nt:unstructured", false);
        session.save();

        String ok = "{\"filePath\":\"/content/dam/tagged/topic\",\"tags\":[\"filetags:red\",\"filetags:blue\"]}";
        assertEquals(200, TestHost.send("POST", "/bin/guides/v1/file/tag", "application/json", ok).statusCode());
        session.refresh(false);
        // Both tags resolve, so both values are stored on cq:tags.
        assertEquals(2, session.getNode("/content/dam/tagged/topic/jcr:content/metadata").getProperty("cq:tags").getValues().length);

        // green has no tag node, so the request is refused, and the body must name the ID that did
        // not resolve.
        String bad = "{\"filePath\":\"/content/dam/tagged/topic\",\"tags\":[\"filetags:green\"]}";
        HttpResponse<String> refused = TestHost.send("POST", "/bin/guides/v1/file/tag", "application/json", bad);
        assertEquals(400, refused.statusCode());
        assertTrue(refused.body().contains("filetags:green"), refused.body());
        String missing = "{\"filePath\":\"/content/dam/tagged/none\",\"tags\":[\"filetags:red\"]}";
        // A filePath with no asset behind it is refused with 400 as well.
        assertEquals(400, TestHost.send("POST", "/bin/guides/v1/file/tag", "application/json", missing).statusCode());
    }
}
