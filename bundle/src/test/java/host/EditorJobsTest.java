/*
 * Drives the editor back-end over HTTP through TestHost.send. A BeforeAll step creates a sub
 * folder and uploads four topics and a map into one DAM folder through the multipart upload
 * servlet. The tests then post forms, query strings or JSON and check status codes and JSON
 * bodies. Tests share those uploaded files and change some of them: t3 is copied, renamed to t4
 * and moved into sub, t5 is moved by a job, and t2 gains versions. Asynchronous work such as
 * replace-all, peer links, bulk metadata, post-processing and Sling jobs is followed by 100 ms
 * polling loops with fixed attempt limits. AfterAll posts a marker event and waits for it to
 * arrive.
 */
package host;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertFalse;
import static org.junit.jupiter.api.Assertions.assertTrue;

import java.net.URLEncoder;
import java.net.http.HttpResponse;
import java.nio.charset.StandardCharsets;
import java.util.Map;
import javax.jcr.Session;
import com.adobe.fmdita.xmleditor.dto.AssetMoveCopyDto;
import org.apache.jackrabbit.api.JackrabbitSession;
import org.apache.jackrabbit.api.security.user.User;
import org.apache.sling.event.jobs.Job;
import org.apache.sling.event.jobs.JobManager;
import org.json.JSONArray;
import org.json.JSONObject;
import org.junit.jupiter.api.AfterAll;
import org.junit.jupiter.api.BeforeAll;
import org.junit.jupiter.api.Test;

/** Editor back-end servlets on a map with two topics uploaded as assets, through the host stand-in. */
class EditorJobsTest {

    /**
     * Root folder for every file these tests create; many assertions compare returned paths with
     * strings built from it.
     */
    private static final String DIR = "/content/dam/editorjobs";
    private static final String FORM = "application/x-www-form-urlencoded";

    /**
     * Puts DITA class attributes on topic, title, body and p. body is inserted without escaping,
     * so callers can embed markup such as an xref.
     */
    private static String topic(String id, String title, String body) {
        return "<?xml version=\"1.0\" encoding=\"UTF-8\"?><topic id=\"" + id + "\" class=\"- topic/topic \"><title class=\"- topic/title \">"
                + title + "</title><body class=\"- topic/body \"><p class=\"- topic/p \">" + body + "</p></body></topic>";
    }

    /**
     * Builds a multipart body by hand with the parts folder, fileName and file. Parts are
     * separated by CRLF and the boundary, and the body ends with the boundary followed by "--".
     * The status is asserted to be 200, so a failed fixture upload stops the calling method at
     * once.
     */
    private static void upload(String folder, String name, String xml) throws Exception {
        String b = "----editorjobs";
        String body = "--" + b + "\r\nContent-Disposition: form-data; name=\"folder\"\r\n\r\n" + folder + "\r\n--" + b
                + "\r\nContent-Disposition: form-data; name=\"fileName\"\r\n\r\n" + name + "\r\n--" + b
                + "\r\nContent-Disposition: form-data; name=\"file\"; filename=\"" + name + "\"\r\nContent-Type: application/xml\r\n\r\n"
                + xml + "\r\n--" + b + "--\r\n";
        assertEquals(200, TestHost.send("POST", "/bin/fmdita/asset/upload", "multipart/form-data; boundary=" + b, body).statusCode());
    }

    private static HttpResponse<String> get(String pathAndQuery) throws Exception {
        return TestHost.send("GET", pathAndQuery, null, null);
    }

    private static HttpResponse<String> post(String path, String form) throws Exception {
        return TestHost.send("POST", path, FORM, form);
    }

    /**
     * Used for values holding characters that are not safe in a form or query, such as the '|'
     * path separator, quotes and braces of JSON. Plain paths are sent unencoded.
     */
    private static String enc(String value) {
        return URLEncoder.encode(value, StandardCharsets.UTF_8);
    }

    @BeforeAll
    static void assets() throws Exception {
        // Posting a primary type to a path creates a folder there; sub is the destination for the
        // move and move-job checks.
        post(DIR + "/sub", "jcr:primaryType=sling:Folder");
        // t1 links to t2, so t1 is a backward reference of t2.
        upload(DIR, "t1.dita", topic("t1", "Topic one", "Hello world <xref class=\"- topic/xref \" href=\"t2.dita\"/>"));
        upload(DIR, "t2.dita", topic("t2", "Topic two", "Hello again"));
        upload(DIR, "t3.dita", topic("t3", "Topic three", "Alone"));
        upload(DIR, "t5.dita", topic("t5", "Topic five", "Moved by a job"));
        // The map references t1 and t2 and adds a glossref with key g1. Because of this, deleting
        // t2 is refused and the glossary lookup finds g1.
        upload(DIR, "m.ditamap", "<?xml version=\"1.0\" encoding=\"UTF-8\"?><map class=\"- map/map \"><title class=\"- topic/title \">Map</title>"
                + "<topicref class=\"- map/topicref \" href=\"t1.dita\"/><topicref class=\"- map/topicref \" href=\"t2.dita\"/>"
                + "<glossref class=\"- map/topicref glossref-d/glossref \" keys=\"g1\" href=\"t2.dita\"/></map>");
    }

    /** Waits until the host has delivered the events these jobs caused, so that later tests start on a quiet host. */
    @AfterAll
    static void eventsDelivered() throws Exception {
        // The handler counts the latch down on the first event of its topic, so await returns as
        // soon as the marker is received.
        java.util.concurrent.CountDownLatch delivered = new java.util.concurrent.CountDownLatch(1);
        TestHost.host().registerService(org.osgi.service.event.EventHandler.class, (org.osgi.service.event.EventHandler) e -> delivered.countDown(),
                org.osgi.service.event.EventConstants.EVENT_TOPIC, "editorjobs/done");
        TestHost.host().getService(org.osgi.service.event.EventAdmin.class).postEvent(new org.osgi.service.event.Event("editorjobs/done", Map.of()));
        // The boolean result of await is ignored, so a timeout after 120 seconds ends the wait
        // without failing anything.
        delivered.await(120, java.util.concurrent.TimeUnit.SECONDS);
    }

    @Test
    void keySpaceFindsTheMapOfAFilesProject() throws Exception {
        // Stores a keyspace mapping from project ej to the map.
        assertEquals(200, post("/bin/keyspace", "operation=storemapping&project=ej&mapfile=" + DIR + "/m.ditamap").statusCode());
        // The mapfile here is a topic, not a map, and the last assertion shows that no keyspace
        // file results for ejtopic.
        post("/bin/keyspace", "operation=storemapping&project=ejtopic&mapfile=" + DIR + "/t1.dita");
        // a GET, such as a link followed from another site, stores nothing
        assertEquals(405, get("/bin/keyspace?operation=storemapping&project=ejget&mapfile=" + DIR + "/m.ditamap").statusCode());
        // Because the GET was refused, no keyspace node exists for ejget.
        assertEquals(404, get("/var/dxml/keyspace/ejget.json").statusCode());
        // Sets the assets of the ej keyspace to DIR, so files under DIR belong to a project whose
        // map is m.ditamap.
        post("/var/dxml/keyspace/ej", "assets=" + DIR);
        // For t1 under DIR, exactly one map comes back, the one stored for ej.
        JSONArray maps = new JSONObject(get("/bin/keyspace?operation=getmapfiles&filepath=" + DIR + "/t1.dita").body()).getJSONArray("mapFiles");
        assertEquals(DIR + "/m.ditamap", maps.getJSONObject(0).getString("mapFullPath"));
        assertEquals(1, maps.length());
        // A file outside every project's assets gets an empty mapFiles array.
        assertEquals(0, new JSONObject(get("/bin/keyspace?operation=getmapfiles&filepath=/content/dam/elsewhere/t1.dita").body())
                .getJSONArray("mapFiles").length());
        assertEquals(404, get("/var/dxml/keyspace/ejtopic.json").statusCode());
    }

    @Test
    void revisionsLocksAndVersionReads() throws Exception {
        // Paths are joined with '|' and encoded, and the servlet answers with the body "200". Both
        // topics get one revision labelled L1.
        assertEquals("200", post("/bin/referencelistener", "operation=createrevision&label=L1&comment=first&paths="
                + enc(DIR + "/t1.dita|" + DIR + "/t2.dita")).body());
        // A revision of a file that does not exist is answered with 500.
        assertEquals(500, post("/bin/referencelistener", "operation=createrevision&paths=" + DIR + "/none.dita").statusCode());
        JSONArray history = new JSONObject(get("/bin/referencelistener?operation=getVersionHistory&path=" + DIR + "/t1.dita").body())
                .getJSONArray("versionHistoryData");
        assertEquals("L1", history.getJSONObject(0).getJSONArray("labels").getString(0));

        // The same topic is given both as filePath and in files.
        String t1 = "filePath=" + DIR + "/t1.dita&files=" + DIR + "/t1.dita";
        assertTrue(post("/bin/fmdita/versioncontrol", "operation=lockfile&" + t1).body().contains("success"));
        assertTrue(post("/bin/fmdita/versioncontrol", "operation=lockstatus&" + t1).body().contains("\"status\":\"locked\""));
        // The lock is released again before the method continues.
        assertTrue(post("/bin/fmdita/versioncontrol", "operation=unlockfile&" + t1).body().contains("success"));
        // a path that does not exist is reported failed in the per-file results
        assertEquals("invalidPath", new JSONObject(post("/bin/fmdita/versioncontrol", "operation=lockfile&filePath=" + DIR + "/none.dita").body())
                .getJSONObject(DIR + "/none.dita").getString("error"));

        JSONObject details = new JSONObject(get("/bin/fmdita/xmleditor/assetversiondetails?source=" + DIR + "/t2.dita").body());
        // t2 has the single revision made above, which the next line shows is named 1.0.
        assertEquals(1, details.getInt("versionCount"));
        assertEquals("1.0", new JSONObject(get("/bin/fmdita/dita/dirtystatus?ditapath=" + DIR + "/t2.dita").body()).getString("currentVersion"));
        // The properties parameter is a JSON array of property paths and is encoded because of its
        // quotes and brackets.
        String props = "&properties=" + enc("[\"metadata/dc:title\"]");
        assertEquals("Topic one", new JSONObject(get("/bin/guides/v1/assetversionproperties?path=" + DIR + "/t1.dita&version=1.0" + props)
                .body()).getString("metadata/dc:title"));
        // This request has no version, and its properties value is not a JSON array; it is
        // answered with 400.
        assertEquals(400, get("/bin/guides/v1/assetversionproperties?path=" + DIR + "/t1.dita&properties=x").statusCode());

        // t2 gains a second version, and restoring it to 1.0 with upVersion=true writes a revert
        // log that the report below reads.
        post("/bin/referencelistener", "operation=createrevision&comment=second&paths=" + DIR + "/t2.dita");
        post("/bin/referencelistener", "operation=restoreVersion&upVersion=true&revertVerComment=back&version=1.0&path=" + DIR + "/t2.dita");
        // a restore to a version the file does not have fails with an error, not an empty 200
        assertEquals(400, post("/bin/referencelistener", "operation=restoreVersion&upVersion=false&version=9.9&path=" + DIR + "/t2.dita").statusCode());
        JSONArray reverts = new JSONArray(get("/bin/guides/v1/report/version-revert?folderPath=" + DIR).body());
        assertEquals("1.0", reverts.getJSONObject(0).getString("revertedToVersion"));
        // a folder whose name is only the start of the reverted file's folder name lists none of its reverts
        assertEquals(0, new JSONArray(get("/bin/guides/v1/report/version-revert?folderPath=/content/dam/editorjob").body()).length());
        // Without folderPath, the report request is answered with 400.
        assertEquals(400, get("/bin/guides/v1/report/version-revert").statusCode());
    }

    @Test
    void aLabelIsMovedOnlyForTheEntryThatAsksForIt() throws Exception {
        // l1 and l2 are new files so that their labels start empty.
        upload(DIR, "l1.dita", topic("l1", "Label one", "One"));
        upload(DIR, "l2.dita", topic("l2", "Label two", "Two"));
        // Both files get label kept on their first version, 1.0; the next line gives l2 version
        // 1.1.
        post("/bin/referencelistener", "operation=createrevision&label=kept&paths=" + enc(DIR + "/l1.dita|" + DIR + "/l2.dita"));
        post("/bin/referencelistener", "operation=createrevision&paths=" + DIR + "/l2.dita");
        // Only the l1 entry sets moveLabel, and it places label moved on l1's 1.0. The l2 entry
        // asks for kept on 1.1 without moveLabel.
        String list = "[{\"path\":\"" + DIR + "/l1.dita\",\"version\":\"1.0\",\"label\":\"moved\",\"moveLabel\":true},"
                + "{\"path\":\"" + DIR + "/l2.dita\",\"version\":\"1.1\",\"label\":\"kept\"}]";
        assertEquals(200, post("/bin/referencelistener", "operation=setlabel&versionData=false&topiclist=" + enc(list)).statusCode());
        Session session = TestHost.host().resourceResolver().adaptTo(Session.class);
        // refresh(false) picks up the version changes that the servlet saved in its own session.
        session.refresh(false);
        // kept still names version 1.0 of l2, so the entry without moveLabel did not move it.
        assertEquals("1.0", session.getWorkspace().getVersionManager().getVersionHistory(DIR + "/l2.dita").getVersionByLabel("kept").getName());
    }

    @Test
    void revertLogsOfAFolderComeAPageAtATimeWithinADay() throws Exception {
        // A folder of its own keeps other files' revert logs out of this query.
        post(DIR + "/reverts", "jcr:primaryType=sling:Folder");
        upload(DIR + "/reverts", "r.dita", topic("r", "Reverted", "One"));
        post("/bin/referencelistener", "operation=createrevision&comment=first&paths=" + DIR + "/reverts/r.dita");
        // Two restores on the same day give two revert logs.
        for (int i = 0; i < 2; i++) {
            post("/bin/referencelistener", "operation=restoreVersion&upVersion=true&revertVerComment=back&version=1.0&path=" + DIR + "/reverts/r.dita");
        }
        // nodesCount=1 asks for pages of a single log.
        String fetch = "/bin/referencelistener?operation=fetchRevertLogs&nodesCount=1&filePath=" + DIR + "/reverts";
        JSONObject first = new JSONObject(get(fetch).body());
        assertTrue(first.getBoolean("more"), "the day's second log is still to come");
        // The second page is asked for with the offset and referenceDate returned by the first;
        // referenceDate is encoded because it is a date string.
        JSONObject second = new JSONObject(get(fetch + "&offset=" + first.getInt("offset")
                + "&referenceDate=" + enc(first.getString("referenceDate"))).body());
        assertEquals(1, second.getJSONArray("logs").length());
    }

    @Test
    void assetChecksAndOperations() throws Exception {
        // The delete check lists m.ditamap among the files referencing t2.
        JSONObject refs = new JSONObject(get("/bin/guides/assets/delete/validate?path=" + DIR + "/t2.dita").body());
        assertTrue(refs.getJSONObject("fmditaReferences").toString().contains(DIR + "/m.ditamap"));
        // Deleting a file that is still referenced is refused with 412.
        assertEquals(412, post("/bin/guides/assets/delete", "path=" + DIR + "/t2.dita").statusCode());
        assertEquals(400, post("/bin/guides/assets/delete", "path=" + DIR + "/none.dita").statusCode());

        // the translation map of version 2, which the project's upgrade script makes on an installed host
        post("/var/dxml/translationMapV2", "jcr:primaryType=nt:unstructured");
        // t3 is not referenced by the map, and the move check allows it.
        assertTrue(new JSONObject(get("/bin/guides/assets/move/validate?path=" + DIR + "/t3.dita").body()).getBoolean("moveAllowed"));
        assertEquals(400, get("/bin/guides/assets/move/validate").statusCode());

        // Duplicating t3 leaves t3 in place and adds t3copy.
        assertEquals(DIR + "/t3copy.dita", new JSONObject(post("/bin/guides/assets/duplicate", "path=" + DIR + "/t3.dita&fileName=t3copy.dita").body())
                .getString("filePath"));
        // The rename turns t3 into t4, and the move then puts t4 into sub.
        JSONObject renamed = new JSONObject(post("/bin/guides/assets/rename", "path=" + DIR + "/t3.dita&fileName=t4.dita").body());
        assertEquals(DIR + "/t4.dita", renamed.getString("filePath"));
        JSONObject moved = new JSONObject(post("/bin/guides/assets/move", "path=" + DIR + "/t4.dita&destFilePath=" + DIR + "/sub&fileName=t4.dita").body());
        assertEquals(DIR + "/sub/t4.dita", moved.getString("filePath"));
        // Renaming t3 again, after it has become t4, is refused with 400.
        assertEquals(400, post("/bin/guides/assets/rename", "path=" + DIR + "/t3.dita&fileName=t5.dita").statusCode());

        // The docstate is set on the moved file at its new path.
        assertEquals("success", new JSONObject(post("/bin/fmdita/xmleditor/assetmarkapproved", "docstate=Approved&path=" + DIR + "/sub/t4.dita")
                .body()).getString("setdocstate"));
        // For a missing file the servlet still answers, and it sets errorstate to true.
        assertTrue(new JSONObject(post("/bin/fmdita/xmleditor/assetmarkapproved", "docstate=Approved&path=" + DIR + "/none.dita").body())
                .getBoolean("errorstate"));
    }

    @Test
    void folderProfileSnippetsAndUiConfig() throws Exception {
        // the global folder profile is made on first use; it is taken away again for the other tests
        try {
            assertTrue(get("/bin/fmdita/config?name=ALL_FP").body().contains("global-profile"));
            // Two snippets are posted separately; the listing must hold both, so the second does
            // not replace the first.
            post("/bin/fmdita/config/snippets", "id=global-profile&data=" + enc("{\"name\":\"Note\",\"value\":\"<note>x</note>\"}"));
            post("/bin/fmdita/config/snippets", "id=global-profile&data=" + enc("{\"name\":\"Tip\",\"value\":\"<note>y</note>\"}"));
            String snippets = get("/bin/fmdita/config/snippets?id=global-profile").body();
            assertTrue(snippets.contains("\"Note\"") && snippets.contains("\"Tip\""), snippets);
            // A snippets post without data is answered with 400.
            assertEquals(400, post("/bin/fmdita/config/snippets", "id=global-profile").statusCode());
            assertTrue(post("/bin/fmdita/config/ui_config", "id=global-profile&data=" + enc("{\"toolbar\":[]}")).body().contains("\"Success\":\"yes\""));
            assertTrue(get("/bin/fmdita/config?name=FP_XML_EDITOR_CONFIG&ID=global-profile&operation=FP_FETCH_WEB_CONFIG").body()
                    .contains("XML_EDITOR_SNIPPETS"));
            // a new folder profile given the global defaults lists its seven configs (the root map's reads "rootMap")
            post("/bin/fmdita/folderprofiles", "operation=createfolderprofile&profile=" + enc("{\"id\":\"editor-fp\",\"name\":\"Editor\",\"paths\":[\"" + DIR + "/sub\"]}"));
            get("/bin/fmdita/config?name=FP_XML_EDITOR_CONFIG&ID=editor-fp&operation=FP_CREATE_WEB_CONFIG");
            // editor-fp was created with the global defaults in the two requests above, and its
            // fetch lists seven configs.
            assertEquals(7, new JSONObject(get("/bin/fmdita/config?name=FP_XML_EDITOR_CONFIG&ID=editor-fp&operation=FP_FETCH_WEB_CONFIG").body())
                    .getJSONArray("configs").length());
            assertEquals(400, get("/bin/guides/v1/experiencefragment/mappings").statusCode());
            // The enumeration definitions for t1, read in the context of the map, include
            // audience.
            assertTrue(post("/bin/fmdita/xmleditor/enumdefs", "sourcePath=" + DIR + "/m.ditamap&filePath=" + DIR + "/t1.dita").body().contains("audience"));
        } finally {
            // The finally block runs even when an assertion fails. refresh(false) makes the
            // profile node saved by the servlet visible before it is removed directly through JCR.
            javax.jcr.Session session = TestHost.host().resourceResolver().adaptTo(javax.jcr.Session.class);
            session.refresh(false);
            session.getNode("/var/dxml/folderprofiles/global-profile").remove();
            session.save();
            // editor-fp is deleted through the servlet rather than through JCR.
            post("/bin/fmdita/folderprofiles", "operation=deletefolderprofile&id=editor-fp");
        }
    }

    @Test
    void readersOfFilesUsersAndSettings() throws Exception {
        JSONArray children = new JSONArray(get("/bin/guides/v1/children?path=" + DIR).body());
        // The children listing carries each file's title and DITA type, so it shows both the
        // topic's title and the map.
        assertTrue(children.toString().contains("\"title\":\"Topic one\"") && children.toString().contains("\"ditaType\":\"map\""));
        // File metadata is read through the original rendition's path. Asking for the bare asset
        // path of a missing file gives 400.
        assertTrue(get("/bin/fmdita/xmleditor/file/metadata?path=" + DIR + "/t1.dita/jcr:content/renditions/original").body().contains("Topic one"));
        assertEquals(400, get("/bin/fmdita/xmleditor/file/metadata?path=" + DIR + "/none.dita").statusCode());
        assertTrue(get("/bin/fmdita/xmleditor/asset/metadata?path=" + DIR + "/t2.dita").body().contains("dam:Asset"));
        assertEquals("admin", new JSONObject(get("/bin/dxml/xmleditor/userinfo?username=admin").body()).getString("displayName"));
        assertEquals(400, get("/bin/dxml/xmleditor/userinfo?username=nobody").statusCode());
        // A two-letter search term is answered with 400, while the three-letter term below is
        // searched.
        assertEquals(400, get("/bin/guides/v1/group/users?searchTerm=ad").statusCode());
        Session session = TestHost.host().resourceResolver().adaptTo(Session.class);
        // jdoe's given name starts with Adm, so the search for adm finds both admin and jdoe.
        User jdoe = ((JackrabbitSession) session).getUserManager().createUser("jdoe", "pw");
        jdoe.setProperty("profile/givenName", session.getValueFactory().createValue("Admiral"));
        session.save();
        JSONArray found = new JSONObject(get("/bin/guides/v1/group/users?searchTerm=adm").body()).getJSONArray("allUsers");
        assertEquals(2, found.length(), found.toString());
        // A term that matches no user gives an empty list, not an error.
        assertEquals(0, new JSONObject(get("/bin/guides/v1/group/users?searchTerm=zzq").body()).getJSONArray("allUsers").length());
        assertTrue(new JSONObject(get("/bin/dxml/config").body()).has("isuuid"));
    }

    @Test
    void replaceAllJobReplacesTheTextAndPeerLinkJobFindsThePeers() throws Exception {
        String folder = DIR + "/replace";
        post(folder, "jcr:primaryType=sling:Folder");
        upload(folder, "r1.dita", topic("r1", "One", "Hello world"));
        upload(folder, "r2.dita", topic("r2", "Two", "Hello again world"));
        // type PATH with exact false asks for every occurrence of world under the folder to be
        // replaced with earth.
        String json = "{\"path\":\"" + folder + "\",\"findtext\":\"world\",\"replacetext\":\"earth\",\"exact\":\"false\",\"type\":\"PATH\"}";
        JSONObject started = new JSONObject(post("/bin/guides/replace/all", "json=" + enc(json)).body());
        assertEquals(folder, started.getString("path"));
        String r2 = "";
        // The replace-all runs as a job, so r2 is re-read up to 100 times, 100 ms apart, until it
        // shows earth. r1 is then checked without waiting.
        for (int i = 0; i < 100 && !r2.contains("earth"); i++) {
            Thread.sleep(100);
            r2 = get(folder + "/r2.dita/jcr:content/renditions/original").body();
        }
        assertTrue(r2.contains("Hello again earth"), r2);
        assertTrue(get(folder + "/r1.dita/jcr:content/renditions/original").body().contains("Hello earth"));
        // The job lookup answers with the job id as a quoted JSON string; quotes and whitespace
        // are stripped before comparing it with the id returned at start.
        assertEquals(started.getString("jobId"), get("/bin/guides/replace/all/job?type=PATH&path=" + folder).body().replace("\"", "").trim());
        // A request without a path is answered with 400.
        assertEquals(400, post("/bin/guides/replace/all", "json=" + enc("{\"findtext\":\"world\"}")).statusCode());

        String peers = DIR + "/peers";
        post(peers, "jcr:primaryType=sling:Folder");
        upload(peers, "valve.dita", topic("valve", "Valve body", "Valve"));
        // pump links to valve with scope peer, and the map references only pump, so valve can only
        // be found as a peer.
        upload(peers, "pump.dita", topic("pump", "Pump", "See <xref class=\"- topic/xref \" scope=\"peer\" href=\"valve.dita\"/>"));
        upload(peers, "pm.ditamap", "<map class=\"- map/map \"><topicref class=\"- map/topicref \" href=\"pump.dita\"/></map>");
        JSONObject job = new JSONObject(get("/bin/guides/v1/map/peers?map=" + peers + "/pm.ditamap").body());
        assertEquals("STARTED", job.getString("status"));
        JSONObject done = job;
        // The status is polled until SUCCEEDED. If it never succeeds, reading data below fails the
        // method.
        for (int i = 0; i < 100 && !"SUCCEEDED".equals(done.getString("status")); i++) {
            Thread.sleep(100);
            done = new JSONObject(get("/bin/guides/v1/map/peers/status?jobid=" + job.getString("jobId")).body());
        }
        JSONObject peer = done.getJSONArray("data").getJSONObject(0);
        assertEquals(peers + "/valve.dita", peer.getString("path"));
        // The peer entry carries the peer's path and its topic title, not its file name.
        assertEquals("Valve body", peer.getString("title"));
        assertEquals(400, get("/bin/guides/v1/map/peers").statusCode());
    }

    @Test
    void bulkMetadataJobSetsTheDocstateOfEachFile() throws Exception {
        String input = "{\"filePaths\":[\"" + DIR + "/t1.dita\",\"" + DIR + "/m.ditamap\"],\"docstate\":\"Reviewed\"}";
        String job = new JSONObject(TestHost.send("POST", "/bin/guides/bulk-metadata", "application/json", input).body()).getString("jobID");
        JSONObject result = new JSONObject();
        // Polls up to 50 times, 100 ms apart, until the job result holds successfulFiles; both
        // files given must succeed.
        for (int i = 0; i < 50 && !result.has("successfulFiles"); i++) {
            Thread.sleep(100);
            result = new JSONObject(get("/bin/guides/bulk-metadata/job?jobID=" + enc(job)).body());
        }
        assertEquals(2, result.getJSONArray("successfulFiles").length(), result.toString());
        // the finished job is no longer a running one: a second request is taken
        assertTrue(new JSONObject(TestHost.send("POST", "/bin/guides/bulk-metadata", "application/json", input).body()).has("jobID"));
        // A request without filePaths is answered with 400.
        assertEquals(400, TestHost.send("POST", "/bin/guides/bulk-metadata", "application/json", "{\"docstate\":\"Reviewed\"}").statusCode());

        // fmUuid read from the asset's jcr:content lets the diff request name t1 as <uuid>.dita.
        // The response resolves it back to t1's path with the docstate the job set.
        String uuid = new JSONObject(get(DIR + "/t1.dita/jcr:content.json").body()).getString("fmUuid");
        JSONArray rows = new JSONArray(TestHost.send("POST", "/bin/guides/bulk-metadata/diff", "application/json",
                "{\"data\":[{\"path\":\"" + uuid + ".dita\",\"isDirect\":true}]}").body());
        assertEquals(DIR + "/t1.dita", rows.getJSONObject(0).getString("path"));
        assertEquals("Reviewed", rows.getJSONObject(0).getString("docstate"));
        // An empty body is answered with 400.
        assertEquals(400, TestHost.send("POST", "/bin/guides/bulk-metadata/diff", "application/json", "{}").statusCode());
    }

    @Test
    void workingCopyPropertiesAndPostProcessingReport() throws Exception {
        String query = "{\"assets\":[\"" + DIR + "/m.ditamap\",\"" + DIR + "/none.dita\"],\"query\":{\"inferredData\":[\"title\"]}}";
        JSONObject props = new JSONObject(TestHost.send("POST", "/bin/guides/v1/assets/properties", "application/json", query).body());
        // The map's title is inferred from its title element, Map. A path that does not exist is
        // reported with found=false instead of failing the request.
        assertEquals("Map", props.getJSONObject(DIR + "/m.ditamap").getJSONObject("inferredData").getString("title"));
        assertEquals(false, props.getJSONObject(DIR + "/none.dita").getBoolean("found"));
        assertEquals(400, TestHost.send("POST", "/bin/guides/v1/assets/properties", "application/json", "{\"assets\":[]}").statusCode());

        String run = "{\"paths\":[\"" + DIR + "/t2.dita\",\"" + DIR + "/m.ditamap\"]}";
        // 202 means the run was accepted and continues in the background.
        assertEquals(202, TestHost.send("POST", "/bin/guides/v1/report/post-processing", "application/json", run).statusCode());
        // the run ends once the asset update workflow has been through its files: they are no longer queued, and a new run is taken
        String queued = DIR + "/t2.dita";
        for (int i = 0; i < 100 && queued.contains(DIR + "/t2.dita"); i++) {
            Thread.sleep(100);
            queued = get("/bin/guides/v1/report/post-processing?reportType=QUEUED&folderPath=" + DIR).body();
        }
        assertFalse(queued.contains(DIR + "/t2.dita"), queued);
        assertEquals(202, TestHost.send("POST", "/bin/guides/v1/report/post-processing", "application/json", run).statusCode());
        // An unknown reportType is answered with 400.
        assertEquals(400, get("/bin/guides/v1/report/post-processing?reportType=bogus").statusCode());
    }

    @Test
    void assetMoveJobMovesTheAsset() throws Exception {
        JobManager jobs = TestHost.host().getService(JobManager.class);
        // The move job takes the DTO under assetMoveCopyDtoJson, with patchReferences false, so no
        // reference patching runs here.
        Job moved = run(jobs, new AssetMoveCopyDto.AssetMoveCopyDtoBuilder().setSrcPath(DIR + "/t5.dita").setDestParentPath(DIR + "/sub")
                .setDestFileName("t5.dita").build());
        assertEquals(Job.JobState.SUCCEEDED, moved.getJobState());
        assertEquals(200, get(DIR + "/sub/t5.dita.json").statusCode());

        com.adobe.fmdita.xmleditor.dto.AssetsOperationReferences refs = new com.adobe.fmdita.xmleditor.dto.AssetsOperationReferences();
        refs.setForwardRefs(java.util.List.of());
        refs.setBackwardRefs(java.util.List.of(DIR + "/t1.dita"));
        // The patch DTO names t1 as the only backward reference of the moved t5, and the patch
        // job's log file is expected to list t1.
        AssetMoveCopyDto patch = new AssetMoveCopyDto.AssetMoveCopyDtoBuilder().setSrcPath(DIR + "/t5.dita").setDestParentPath(DIR + "/sub")
                .setCreatedFilePath(DIR + "/sub/t5.dita").setReferences(refs).setOperationType(AssetMoveCopyDto.OPERATION_TYPE.MOVE).build();
        Job patched = finished(jobs, jobs.addJob("guides/patchReferences", Map.of("assetMoveCopyDtoJson", patch, "userId", "admin")));
        assertEquals(Job.JobState.SUCCEEDED, patched.getJobState());
        assertTrue(get("/var/dxml/temp/patchreferences/t5/logs.txt/jcr:content/renditions/original").body().contains(DIR + "/t1.dita"));
        // Moving a source that does not exist must end in any state other than SUCCEEDED.
        Job missing = run(jobs, new AssetMoveCopyDto.AssetMoveCopyDtoBuilder().setSrcPath(DIR + "/none.dita").setDestParentPath(DIR + "/sub")
                .setDestFileName("none.dita").build());
        assertTrue(missing.getJobState() != Job.JobState.SUCCEEDED);
    }

    private static Job run(JobManager jobs, AssetMoveCopyDto dto) throws Exception {
        return finished(jobs, jobs.addJob("guides/assetMove", Map.of("assetMoveCopyDtoJson", dto, "userId", "admin", "patchReferences", false)));
    }

    private static Job finished(JobManager jobs, Job job) throws Exception {
        // Polls up to 100 times, 100 ms apart, while the job is QUEUED or ACTIVE. It returns a
        // freshly fetched Job, so the caller sees the final state instead of the one at
        // submission.
        for (int i = 0; i < 100 && (jobs.getJobById(job.getId()).getJobState() == Job.JobState.QUEUED
                || jobs.getJobById(job.getId()).getJobState() == Job.JobState.ACTIVE); i++) {
            Thread.sleep(100);
        }
        return jobs.getJobById(job.getId());
    }

    @Test
    void mapsGiveGlossaryAndNewFilesComeFromTemplates() throws Exception {
        // files without class attributes take the grammar's DITA classes: a plain map's glossref, a plain template's title
        upload(DIR, "plain.dita", "<?xml version=\"1.0\"?><!DOCTYPE topic PUBLIC \"-//OASIS//DTD DITA Topic//EN\" \"topic.dtd\"><topic id=\"p\"><title>Plain</title></topic>");
        upload(DIR, "plain.ditamap", "<?xml version=\"1.0\"?><!DOCTYPE map PUBLIC \"-//OASIS//DTD DITA Map//EN\" \"map.dtd\">"
                + "<map><title>Plain</title><glossref keys=\"g2\" href=\"plain.dita\"/></map>");
        // g2 is found in the plain map through the class taken from the grammar; g1 is found in
        // m.ditamap through its explicit class.
        assertTrue(post("/bin/fmdita/xmleditor/glossaryspace", "sourcePath=" + DIR + "/plain.ditamap").body().contains("\"g2\""));
        assertTrue(post("/bin/fmdita/xmleditor/glossaryspace", "sourcePath=" + DIR + "/m.ditamap").body().contains("\"g1\""));
        assertEquals(400, post("/bin/fmdita/xmleditor/glossaryspace", "sourcePath=" + DIR + "/none.ditamap").statusCode());
        String map = "{\"name\":\"made.ditamap\",\"title\":\"Made\",\"parent\":\"" + DIR + "\",\"template\":\"" + DIR + "/m.ditamap\"}";
        // The new map is made from m.ditamap as a template. Its reference to t1 now points at
        // t1_1.dita, a copy of t1 made for it.
        assertEquals(201, TestHost.send("POST", "/bin/guides/v1/create/ditamap", "application/json", map).statusCode());
        assertTrue(get(DIR + "/made.ditamap/jcr:content/renditions/original").body().contains("href=\"t1_1.dita\""), "points at its copy of t1");
        // A template that does not exist is answered with 400.
        assertEquals(400, TestHost.send("POST", "/bin/guides/v1/create/ditamap", "application/json", map.replace("/m.ditamap", "/none.ditamap")).statusCode());
        JobManager jobs = TestHost.host().getService(JobManager.class);
        Map<String, Object> made = Map.of("name", "job.ditamap", "title", "By job", "parentPath", DIR, "templatePath", DIR + "/m.ditamap");
        // The job creates job.ditamap. Running the same job again does not succeed, because that
        // file now exists.
        assertEquals(Job.JobState.SUCCEEDED, finished(jobs, jobs.addJob("guides/createditamap", made)).getJobState());
        assertEquals(200, get(DIR + "/job.ditamap.json").statusCode());
        assertTrue(finished(jobs, jobs.addJob("guides/createditamap", made)).getJobState() != Job.JobState.SUCCEEDED);
        String page = "type=dita&name=made.dita&title=Made&parent=" + DIR + "&template=" + DIR + "/t1.dita";
        // Creating made.dita from t1 succeeds once; the same request then gets 409 because the
        // name is taken.
        assertEquals(201, post("/bin/fmdita/xmleditor/create", page).statusCode());
        assertEquals(409, post("/bin/fmdita/xmleditor/create", page).statusCode());
        assertEquals(201, post("/bin/fmdita/xmleditor/create", "type=topic&name=fresh.dita&title=Fresh&parent=" + DIR + "&template=" + DIR + "/plain.dita").statusCode());
        // The fresh topic takes the given title in place of the plain template's.
        assertTrue(get(DIR + "/fresh.dita/jcr:content/renditions/original").body().contains(">Fresh</title>"));
        // Paths are joined with commas, and the result for t1 and the map includes the docstate
        // Approved.
        assertTrue(post("/bin/guides/bulk-metadata/docstate-intersection", "paths=" + DIR + "/t1.dita," + DIR + "/m.ditamap").body().contains("Approved"));
    }
}
