/*
 * Tests post-processing of DITA content from end to end over HTTP. Files are uploaded with a
 * hand-built multipart POST to the import servlet, or created through AssetManager and pushed
 * through the asset-update workflow. The tests then poll the repository until the background jobs
 * have given each file a UUID, rewritten its links in UUID form, and recorded key spaces,
 * references and parent maps. After that, the link-manager, URL-resolver and broken-link servlets
 * are asked what was recorded. Each test uses its own folder under /content/dam, so all of them
 * share one host without reading each other's files.
 */
package host;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertFalse;
import static org.junit.jupiter.api.Assertions.assertNotNull;
import static org.junit.jupiter.api.Assertions.assertNull;
import static org.junit.jupiter.api.Assertions.assertTrue;

import com.adobe.fmdita.uuid.UuidUtils;
import com.day.cq.dam.api.Asset;
import com.day.cq.dam.api.AssetManager;
import java.io.ByteArrayInputStream;
import java.net.URLEncoder;
import java.net.http.HttpResponse;
import java.nio.charset.StandardCharsets;
import java.util.concurrent.Callable;
import javax.jcr.Node;
import javax.jcr.Session;
import org.apache.sling.api.resource.ResourceResolver;
import org.junit.jupiter.api.Test;

/** Uploaded DITA content gets its UUID and references; the link manager reads them, a move keeps them. */
class PostProcessJobsTest {

    /**
     * The multipart boundary must not appear inside any part's content, and none of the XML bodies
     * used here contains it.
     */
    private static final String BOUNDARY = "b0undary";
    /**
     * A topic with no links. It is the target of TOPIC1's xref and of the map's second topicref.
     */
    private static final String TOPIC2 = "<?xml version=\"1.0\"?><topic id=\"topic2\"><title>Two</title><body><p>x</p></body></topic>";
    /**
     * Links to topic2 by file name and element id. After import this href is expected to read
     * topic2's UUID followed by .dita#topic2.
     */
    private static final String TOPIC1 = "<?xml version=\"1.0\"?><topic id=\"topic1\"><title>One</title><body><p><xref href=\"topic2.dita#topic2\"/></p></body></topic>";
    /**
     * The map refers to both topics. That gives the map forward references to topic1 and topic2,
     * and gives each topic a backward reference to the map.
     */
    private static final String MAP = "<?xml version=\"1.0\"?><map id=\"map1\"><title>Map</title><topicref href=\"topic1.dita\"/><topicref href=\"topic2.dita\"/></map>";

    /**
     * Builds one multipart part. With a null file it is a plain form field; otherwise it is a file
     * part whose name and filename match, with an XML content type. Each part opens with
     * --boundary and ends with CRLF.
     */
    private static String part(String name, String file, String content) {
        return "--" + BOUNDARY + "\r\nContent-Disposition: form-data; name=\"" + name + "\""
                + (file == null ? "" : "; filename=\"" + file + "\"\r\nContent-Type: application/xml") + "\r\n\r\n" + content + "\r\n";
    }

    /**
     * Sends one multipart POST: the folder field comes first, then one file part per name and
     * content pair, then the closing --boundary-- line. The varargs must come in pairs, or the
     * loop reads past the end of the array.
     */
    private static HttpResponse<String> importFiles(String folder, String... nameAndContent) throws Exception {
        StringBuilder body = new StringBuilder(part("folder", null, folder));
        for (int i = 0; i < nameAndContent.length; i += 2) {
            body.append(part(nameAndContent[i], nameAndContent[i], nameAndContent[i + 1]));
        }
        return TestHost.send("POST", "/bin/fmdita/import", "multipart/form-data; boundary=" + BOUNDARY, body + "--" + BOUNDARY + "--\r\n");
    }

    /**
     * Builds a form body from name and value pairs and encodes only the values, so (operation,
     * getforwardrefs, items, a;b) becomes operation=getforwardrefs&items=a%3Bb. It then posts that
     * body to the link manager.
     */
    private static HttpResponse<String> links(String... params) throws Exception {
        StringBuilder form = new StringBuilder();
        for (int i = 0; i < params.length; i += 2) {
            form.append(i == 0 ? "" : "&").append(params[i]).append('=').append(URLEncoder.encode(params[i + 1], StandardCharsets.UTF_8));
        }
        return TestHost.send("POST", "/bin/linkmanager", "application/x-www-form-urlencoded", form.toString());
    }

    /**
     * Refreshing with false throws away pending changes and picks up what background jobs saved.
     * Every read and every poll in this class calls it again for that reason.
     */
    private static Session session() throws Exception {
        Session session = TestHost.host().resourceResolver().adaptTo(Session.class);
        session.refresh(false);
        return session;
    }

    /**
     * Reads the stored file text from the content node of the original rendition.
     */
    private static String data(String path) throws Exception {
        return session().getNode(path + "/jcr:content/renditions/original/jcr:content").getProperty("jcr:data").getString();
    }

    /**
     * Polls up to 600 times at 100 ms, about a minute, then asserts once more, so a timeout fails
     * the test instead of passing silently.
     */
    private static void await(Callable<Boolean> done) throws Exception {
        for (int i = 0; i < 600 && !done.call(); i++) {
            Thread.sleep(100);
        }
        assertTrue(done.call());
    }

    @Test
    void importedFilesGetUuidsAndTheirLinksAreRecorded() throws Exception {
        assertEquals(200, importFiles("/content/dam/pp1", "topic2.dita", TOPIC2, "topic1.dita", TOPIC1, "map1.ditamap", MAP,
                "page.xml", "<?xml version=\"1.0\"?><html><body><p>a<br/>b</p></body></html>").statusCode());
        Session session = session();
        // There is no polling here, so the import response is expected to arrive only after these
        // files were post-processed.
        String uuid1 = UuidUtils.getUUID("/content/dam/pp1/topic1.dita", session);
        String uuid2 = UuidUtils.getUUID("/content/dam/pp1/topic2.dita", session);
        assertNotNull(uuid1);
        // The xref now names topic2 by its UUID while keeping the .dita suffix and the #topic2
        // fragment.
        assertTrue(data("/content/dam/pp1/topic1.dita").contains("href=\"" + uuid2 + ".dita#topic2\""));
        assertTrue(data("/content/dam/pp1/map1.ditamap").contains(uuid1 + ".dita"));
        // a document whose root is html stays XML when post-processing writes it
        assertTrue(data("/content/dam/pp1/page.xml").contains("a<br/>b"), data("/content/dam/pp1/page.xml"));
        // a map without class attributes takes them from its grammar: the keydef gives the map's key space
        importFiles("/content/dam/pp1", "keys.ditamap", "<?xml version=\"1.0\"?><!DOCTYPE map PUBLIC \"-//OASIS//DTD DITA Map//EN\" \"map.dtd\">"
                + "<map><keydef keys=\"two\" href=\"topic2.dita\"/></map>");
        Node keys = session().getNode("/content/dam/pp1/keys.ditamap/jcr:content");
        // The key space maps each key to its target in UUID form; here the key two maps to
        // topic2's UUID followed by .dita.
        assertEquals("{\"two\":\"" + uuid2 + ".dita\"}", keys.getProperty("fmditaKeySpace").getString());
        // The first keydef reference value starts with a comma, followed by the target in UUID
        // form.
        assertEquals("," + uuid2 + ".dita", keys.getProperty("fmditaKeydefrefs").getValues()[0].getString());

        // Items are separated by semicolons. The answer lists each item's forward references: both
        // topics for the map, and topic2 alone for topic1.
        String forward = links("operation", "getforwardrefs", "items", "/content/dam/pp1/map1.ditamap;/content/dam/pp1/topic1.dita").body();
        assertTrue(forward.contains("\"forwardrefs\":[\"/content/dam/pp1/topic1.dita\",\"/content/dam/pp1/topic2.dita\"]"), forward);
        assertTrue(forward.contains("\"forwardrefs\":[\"/content/dam/pp1/topic2.dita\"]"), forward);
        // Backward references of topic2 include both the map and topic1, whose xref points at it.
        String backward = links("operation", "getbackwardrefs", "items", "/content/dam/pp1/topic2.dita").body();
        assertTrue(backward.contains("/content/dam/pp1/map1.ditamap") && backward.contains("/content/dam/pp1/topic1.dita"), backward);
        // no items: an empty answer
        assertEquals("{}", links("operation", "getforwardrefs", "items", "").body());
        // the asset update of the map writes the topics' parent-maps index
        startUpdateWorkflow("/content/dam/pp1/map1.ditamap");
        // The parent-maps index holds UUIDs rather than paths, so its value is compared with the
        // map's UUID.
        String mapUuid = UuidUtils.getUUID("/content/dam/pp1/map1.ditamap", session);
        // The workflow runs in the background, so the index is polled for rather than read once.
        await(() -> session().getNode("/content/dam/pp1/topic2.dita/jcr:content").hasProperty("guidesParentMaps")
                && session().getNode("/content/dam/pp1/topic2.dita/jcr:content").getProperty("guidesParentMaps").getValues()[0].getString().equals(mapUuid));
    }

    @Test
    void aBookmapIsTitledByItsMainBookTitle() throws Exception {
        // Every element carries its class attribute. The expected title is the mainbooktitle text,
        // not the shortdesc inside bookmeta.
        String bookmap = "<?xml version=\"1.0\"?><bookmap id=\"pump\" class=\"- map/map bookmap/bookmap \">"
                + "<booktitle class=\"- topic/title bookmap/booktitle \"><mainbooktitle class=\"- topic/ph bookmap/mainbooktitle \">Pump manual</mainbooktitle></booktitle>"
                + "<bookmeta class=\"- map/topicmeta bookmap/bookmeta \"><shortdesc class=\"- map/shortdesc \">Running the pump</shortdesc></bookmeta></bookmap>";
        assertEquals(200, importFiles("/content/dam/pp-book", "pump.ditamap", bookmap).statusCode());
        assertEquals("Pump manual", session().getProperty("/content/dam/pp-book/pump.ditamap/jcr:content/fmditaTitle").getString());
    }

    @Test
    void theBrokenLinkReportListsOnlyTheMissingTarget() throws Exception {
        String xref = "<xref class=\"- topic/xref \" href=\"";
        // Gives the existing xref a class attribute and adds a second xref to missing.dita, which
        // is never imported, so exactly one link can be broken.
        String topic = TOPIC1.replace("<xref href=\"", xref).replace("</p>", xref + "missing.dita\"/></p>");
        importFiles("/content/dam/pp7", "topic2.dita", TOPIC2, "topic1.dita", topic, "map1.ditamap", MAP);
        startUpdateWorkflow("/content/dam/pp7/map1.ditamap");
        // Waiting until both topics have parent maps makes sure the workflow's results are saved
        // before the report is requested.
        await(() -> session().getNode("/content/dam/pp7/topic1.dita/jcr:content").hasProperty("guidesParentMaps")
                && session().getNode("/content/dam/pp7/topic2.dita/jcr:content").hasProperty("guidesParentMaps"));
        String report = TestHost.send("GET", "/bin/guides/report/broken-links?path=/content/dam/pp7/map1.ditamap", null, null).body();
        // the map's topicrefs and the good xref resolve; the xref to the missing file (given a UUID on import) does not
        assertEquals(1, report.split("\"brokenLinkPath\"").length - 1, report);
        assertTrue(report.contains("\"brokenElement\":\"xref\"") && report.contains("\"filePath\":\"/content/dam/pp7/topic1.dita\""), report);
        // The report must not mention topic2's UUID, because the xref to topic2 resolved.
        assertFalse(report.contains(UuidUtils.getUUID("/content/dam/pp7/topic2.dita", session())), report);
    }

    @Test
    void aFileNamedAfterAUuidHeldElsewhereIsAConflict() throws Exception {
        importFiles("/content/dam/pp2", "topic2.dita", TOPIC2);
        String uuid = UuidUtils.getUUID("/content/dam/pp2/topic2.dita", session());
        // The file is named with the UUID another file already holds and is imported into a
        // different folder. It is refused with 409, the holder is named in otherpath, and the file
        // is not stored.
        HttpResponse<String> conflict = importFiles("/content/dam/pp2b", uuid + ".dita", TOPIC2);
        assertEquals(409, conflict.statusCode());
        assertTrue(conflict.body().contains("\"otherpath\":\"/content/dam/pp2/topic2.dita\""), conflict.body());
        assertFalse(session().nodeExists("/content/dam/pp2b/" + uuid + ".dita"));
    }

    @Test
    void theUrlResolverRedirectsAUuidToItsFile() throws Exception {
        importFiles("/content/dam/pp3", "map3.ditamap", MAP);
        String uuid = UuidUtils.getUUID("/content/dam/pp3/map3.ditamap", session());
        // A bare UUID redirects to the report page, with the file's path appended to it.
        HttpResponse<String> report = TestHost.send("GET", "/bin/fmdita/urlresolver?uuid=" + uuid, null, null);
        assertEquals(302, report.statusCode());
        assertEquals("/libs/fmdita/report/report.html/content/dam/pp3/map3.ditamap", report.headers().firstValue("Location").orElse(null));
        // With target=EDITOR and a UUID carrying the file suffix, the redirect opens the editor
        // page with the path as src.
        HttpResponse<String> editor = TestHost.send("GET", "/bin/fmdita/urlresolver?target=EDITOR&uuid=" + uuid + ".ditamap", null, null);
        assertEquals("/libs/fmdita/clientlibs/xmleditor/page.html?src=/content/dam/pp3/map3.ditamap", editor.headers().firstValue("Location").orElse(null));
        // A UUID that no file holds gives 404, and a request without a uuid parameter gives 432.
        assertEquals(404, TestHost.send("GET", "/bin/fmdita/urlresolver?uuid=GUID-00000000-0000-0000-0000-00000000dead", null, null).statusCode());
        assertEquals(432, TestHost.send("GET", "/bin/fmdita/urlresolver", null, null).statusCode());
    }

    @Test
    void anAsyncMoveIsPickedUpAtTheDestinationAndTheLinksFollow() throws Exception {
        importFiles("/content/dam/pp4", "topic2.dita", TOPIC2, "topic1.dita", TOPIC1, "map1.ditamap", MAP);
        // The destination folder must exist before the move command is sent.
        session().getNode("/content/dam").addNode("pp4b", "sling:Folder").getSession().save();
        String map = UuidUtils.getUUID("/content/dam/pp4/map1.ditamap", session());
        // Marks topic2 as moving, with the map as its backward reference, before the move itself;
        // the mark is a property on the source's content node.
        links("operation", "addasyncmoveprop", "srcPath", "/content/dam/pp4/topic2.dita", "destPath", "/content/dam/pp4b",
                "destNames", "/content/dam/pp4b/topic2.dita", "forwardRefs", "", "backwardRefs", map, "allassets", "/content/dam/pp4/topic2.dita");
        assertTrue(session().getNode("/content/dam/pp4/topic2.dita/jcr:content").hasProperty("fmaisasyncmove"));
        // The move takes the node and its mark to the new folder. When the mark disappears there,
        // the post-move processing has run.
        TestHost.send("POST", "/bin/wcmcommand", "application/x-www-form-urlencoded",
                "cmd=movePage&srcPath=/content/dam/pp4/topic2.dita&destParentPath=/content/dam/pp4b");
        await(() -> !session().getNode("/content/dam/pp4b/topic2.dita/jcr:content").hasProperty("fmaisasyncmove"));
        // the moved file keeps its stamp in sync, and the map's link now reads the new path
        assertTrue(UuidUtils.checkIfPostProcessInSync(session().getNode("/content/dam/pp4b/topic2.dita")));
        String forward = links("operation", "getforwardrefs", "items", "/content/dam/pp4/map1.ditamap").body();
        assertTrue(forward.contains("/content/dam/pp4b/topic2.dita"), forward);
        // a blank source marks nothing
        links("operation", "addasyncmoveprop", "srcPath", "", "destPath", "/content/dam/pp4b", "destNames", "", "forwardRefs", "",
                "backwardRefs", "", "allassets", "");
        // topic1 was never named in a move, so it must stay unmarked after the blank call.
        assertFalse(session().getNode("/content/dam/pp4/topic1.dita/jcr:content").hasProperty("fmaisasyncmove"));
    }

    /**
     * Starts the asset-update model with the asset's original rendition as payload and returns the
     * response body. One caller checks that this body mentions update_asset.
     */
    private static String startUpdateWorkflow(String asset) throws Exception {
        return TestHost.send("POST", "/etc/workflow/instances", "application/x-www-form-urlencoded",
                "model=/var/workflow/models/dam/update_asset&payload=" + asset + "/jcr:content/renditions/original").body();
    }

    @Test
    void theAssetUpdateWorkflowHandsAnAssetToThePostProcessingJob() throws Exception {
        ResourceResolver resolver = TestHost.host().resourceResolver();
        AssetManager assets = resolver.adaptTo(AssetManager.class);
        // Files made through createAsset skip the import servlet, so they have no UUID until the
        // workflow processes them, as the null check below shows.
        assets.createAsset("/content/dam/pp5/topic5.dita", new ByteArrayInputStream(TOPIC2.getBytes(StandardCharsets.UTF_8)), "application/xml", true);
        assets.createAsset("/content/dam/pp5/skip.dita", new ByteArrayInputStream(TOPIC2.getBytes(StandardCharsets.UTF_8)), "application/xml", true);
        Node skip = session().getNode("/content/dam/pp5/skip.dita/jcr:content");
        // The flag is saved on the content node before the workflow starts. The job is expected to
        // remove it and leave the file unprocessed.
        skip.setProperty("guidesSkipNextPostProcessing", true);
        skip.getSession().save();
        assertNull(UuidUtils.getUUID("/content/dam/pp5/topic5.dita", session()));

        assertTrue(startUpdateWorkflow("/content/dam/pp5/topic5.dita").contains("update_asset"));
        startUpdateWorkflow("/content/dam/pp5/skip.dita");
        await(() -> UuidUtils.getUUID("/content/dam/pp5/topic5.dita", session()) != null);
        // Waiting for the flag to go, rather than for a UUID, shows that the job reached this
        // file.
        await(() -> !session().getNode("/content/dam/pp5/skip.dita/jcr:content").hasProperty("guidesSkipNextPostProcessing"));
        // the skip flag works once: that file was left alone
        assertNull(UuidUtils.getUUID("/content/dam/pp5/skip.dita", session()));
        // a payload ending with "/" names the asset too: the host's step and the post-processing step both take it
        assets.createAsset("/content/dam/pp5/slash.dita", new ByteArrayInputStream(TOPIC1.getBytes(StandardCharsets.UTF_8)), "application/xml", true);
        // The 201 shows that the instance was created from this payload.
        assertEquals(201, TestHost.send("POST", "/etc/workflow/instances", "application/x-www-form-urlencoded",
                "model=/var/workflow/models/dam/update_asset&payload=/content/dam/pp5/slash.dita/").statusCode());
        await(() -> UuidUtils.getUUID("/content/dam/pp5/slash.dita", session()) != null);
        // so does a payload naming the original rendition's content node
        assets.createAsset("/content/dam/pp5/content.dita", new ByteArrayInputStream(TOPIC1.getBytes(StandardCharsets.UTF_8)), "application/xml", true);
        assertEquals(201, TestHost.send("POST", "/etc/workflow/instances", "application/x-www-form-urlencoded",
                "model=/var/workflow/models/dam/update_asset&payload=/content/dam/pp5/content.dita/jcr:content/renditions/original/jcr:content").statusCode());
        await(() -> UuidUtils.getUUID("/content/dam/pp5/content.dita", session()) != null);
        // an image gets no version, and its post-processing still runs to its last step
        assets.createAsset("/content/dam/pp5/pic.png", new ByteArrayInputStream(new byte[] {1, 2, 3}), "image/png", true);
        startUpdateWorkflow("/content/dam/pp5/pic.png");
        // Once this sync check turns true, the last post-processing step has run.
        await(() -> UuidUtils.checkIfPostProcessAfterCreateInSync(session().getNode("/content/dam/pp5/pic.png")));
    }

    @Test
    void aVersionOfAnAssetIsNotAnotherHolderOfItsUuid() throws Exception {
        importFiles("/content/dam/pp6", "topic6.dita", TOPIC2);
        Session session = session();
        String uuid = UuidUtils.getUUID("/content/dam/pp6/topic6.dita", session);
        // A revision of the file must not count as a second holder of its UUID, so the lookup
        // still returns one result.
        TestHost.host().resourceResolver().getResource("/content/dam/pp6/topic6.dita").adaptTo(Asset.class).createRevision("", "v1");
        assertEquals(1, UuidUtils.lookupByUUID(uuid, session().getWorkspace().getQueryManager()).size());
        // post-processing the versioned file again keeps it where it is (and records the new version's links)
        com.adobe.fmdita.uuid.concrete.UuidReference ref = new com.adobe.fmdita.uuid.concrete.UuidReference(uuid);
        // Counts the references recorded for this UUID in the version reference cache before the
        // rerun, so the wait below can look for that count to grow.
        int recorded = new com.adobe.fmdita.uuid.concrete.VersionReferenceCache(session).getReferences(ref).map.size();
        startUpdateWorkflow("/content/dam/pp6/topic6.dita");
        // A new cache is built on each poll with a refreshed session, so it reads what the job
        // saved.
        await(() -> new com.adobe.fmdita.uuid.concrete.VersionReferenceCache(session()).getReferences(ref).map.size() > recorded);
        // After reprocessing, the file must still be at its original path.
        assertTrue(session().nodeExists("/content/dam/pp6/topic6.dita"));
    }

    @Test
    void theObserversSetUpTheirStoresOnActivation() throws Exception {
        Session session = session();
        // These stores exist as soon as the observers are activated with the host; no test writes
        // them first.
        assertTrue(session.nodeExists("/var/dxml/reviews/paths"));
        assertTrue(session.nodeExists("/var/dxml/smartsuggest"));
        assertTrue(session.nodeExists("/var/dxml/btree/version-references-v2"));
    }
}
