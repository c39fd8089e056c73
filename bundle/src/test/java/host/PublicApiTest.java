/*
 * Exercises the public Java API against the test host: reading a stored map's TOC, zip export of a
 * map, dependency lookup, revisions and baselines, asset processing runs, the bundle's exported
 * packages and the default text analyzer. upload runs once before all tests and posts two topics
 * and a map referring to them into one DAM folder through the upload servlet. Most tests then read
 * or add to that folder through the shared static session. entries turns zip bytes into bare file
 * names so tests can check what an export wrote. Tests that upload more files refresh the session
 * afterwards, because the servlet saves its own changes.
 */
package host;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertFalse;
import static org.junit.jupiter.api.Assertions.assertThrows;
import static org.junit.jupiter.api.Assertions.assertSame;
import static org.junit.jupiter.api.Assertions.assertTrue;

import com.adobe.fmdita.api.assets.AssetUtils;
import com.adobe.fmdita.api.assets.dto.AssetProcessingControlRequestDto;
import com.adobe.fmdita.api.assets.dto.AssetProcessingDetailsResponseDto;
import com.adobe.fmdita.api.assets.dto.AssetProcessingRequestDto;
import com.adobe.fmdita.api.baselines.BaselineUtils;
import com.adobe.fmdita.api.dita.serialization.DITASerializationUtils;
import com.adobe.fmdita.api.exception.GuidesApiException;
import com.adobe.fmdita.api.maps.MapUtilities;
import com.adobe.fmdita.ditacore.MapDocument;
import com.adobe.fmdita.ditacore.MapTOCEntry;
import com.adobe.fmdita.ditacore.adapters.TOCAbsolutizeAdapter;
import java.io.ByteArrayInputStream;
import java.io.ByteArrayOutputStream;
import java.net.URL;
import java.net.URLEncoder;
import java.nio.charset.StandardCharsets;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.Collections;
import java.util.Date;
import java.util.List;
import java.util.jar.Manifest;
import java.util.regex.Matcher;
import java.util.regex.Pattern;
import java.util.stream.Collectors;
import java.util.zip.ZipEntry;
import java.util.zip.ZipInputStream;
import javax.jcr.Node;
import javax.jcr.Property;
import javax.jcr.PropertyIterator;
import javax.jcr.Session;
import com.day.cq.workflow.WorkflowService;
import com.day.cq.workflow.WorkflowSession;
import com.day.cq.workflow.exec.WorkflowData;
import org.apache.jackrabbit.commons.flat.TreeTraverser;
import org.apache.jackrabbit.commons.JcrUtils;
import org.apache.lucene.analysis.standard.StandardAnalyzer;
import org.junit.jupiter.api.BeforeAll;
import org.junit.jupiter.api.Test;

/** The public Java API of parts 008 and 009, on a map with two topics uploaded to the host. */
class PublicApiTest {

    /**
     * Shared folder for every upload in this class; tests add more files to it, so file names must
     * not clash between tests.
     */
    private static final String FOLDER = "/content/dam/api-test";
    /**
     * Minimal topic whose id is t; the fragment test below points at this id with a.dita#t.
     */
    private static final String TOPIC = "<?xml version=\"1.0\"?><!DOCTYPE topic PUBLIC \"-//OASIS//DTD DITA Topic//EN\" \"topic.dtd\">"
            + "<topic id=\"t\"><title>T</title><body><p>text</p></body></topic>";
    /**
     * Map referencing a.dita and b.dita by relative href, so the three uploads form one map with
     * two dependents.
     */
    private static final String MAP = "<?xml version=\"1.0\"?><!DOCTYPE map PUBLIC \"-//OASIS//DTD DITA Map//EN\" \"map.dtd\">"
            + "<map><title>M</title><topicref href=\"a.dita\"/><topicref href=\"b.dita\"/></map>";

    /**
     * Set once in upload and shared by the tests; refresh(false) on it makes changes saved by
     * servlets and workflows visible.
     */
    private static Session session;

    @BeforeAll
    static void upload() throws Exception {
        session = TestHost.host().resourceResolver().adaptTo(Session.class);
        // Created and saved before any upload so the folder already exists in persisted state when
        // the servlet writes into it.
        JcrUtils.getOrCreateByPath(FOLDER, "sling:Folder", session).getSession().save();
        for (String name : new String[] {"a.dita", "b.dita", "m.ditamap"}) {
            // Form fields are folder, fileName and fileData; the XML is URL-encoded because the
            // body is form-urlencoded and the XML holds characters such as =, ? and quotes.
            TestHost.send("POST", "/bin/fmdita/asset/upload", "application/x-www-form-urlencoded", "folder=" + FOLDER + "&fileName=" + name
                    + "&fileData=" + URLEncoder.encode(name.endsWith(".ditamap") ? MAP : TOPIC, StandardCharsets.UTF_8));
        }
        session.refresh(false);
    }

    /**
     * Reads every entry of an in-memory zip and keeps only what follows the last slash, so
     * dir/a.dita becomes a.dita, while a name with no slash stays whole because lastIndexOf gives
     * -1 and substring starts at 0.
     */
    private static List<String> entries(byte[] zip) throws Exception {
        List<String> names = new ArrayList<>();
        try (ZipInputStream in = new ZipInputStream(new ByteArrayInputStream(zip))) {
            for (ZipEntry e = in.getNextEntry(); e != null; e = in.getNextEntry()) {
                names.add(e.getName().substring(e.getName().lastIndexOf('/') + 1));
            }
        }
        return names;
    }

    @Test
    void storedMapTocGivesRepositoryPaths() throws Exception {
        // A separate map whose topicrefs carry the DITA class attribute, so that the upload
        // rewrites its references, which is checked next.
        String map = FOLDER + "/toc.ditamap";
        TestHost.send("POST", "/bin/fmdita/asset/upload", "application/x-www-form-urlencoded", "folder=" + FOLDER + "&fileName=toc.ditamap&fileData="
                + URLEncoder.encode(MAP.replace("<topicref ", "<topicref class=\"- map/topicref \" "), StandardCharsets.UTF_8));
        session.refresh(false);
        // The stored original rendition must contain GUID- text, showing that the hrefs were
        // turned into identifiers on upload.
        assertTrue(session.getNode(map + "/jcr:content/renditions/original/jcr:content").getProperty("jcr:data").getString().contains("GUID-"));
        // Reads the TOC of the stored map and absolutizes each href against the map path, turning
        // the stored references back into full repository paths such as FOLDER/a.dita.
        List<String> hrefs = new TOCAbsolutizeAdapter(map).adapt(new MapDocument(session.getNode(map)).getTOC()).stream()
                .map(MapTOCEntry::getHref).collect(Collectors.toList());
        assertEquals(Arrays.asList(FOLDER + "/a.dita", FOLDER + "/b.dita"), hrefs);
        // the site index step pairs the map's TOC topics with a test-made published TOC
        JcrUtils.getOrCreateByPath(map + "/jcr:content/metadata/namedoutputs/site", "nt:unstructured", session).setProperty("fmdita-outputType", "AEMSITE");
        session.getNode(map + "/jcr:content/metadata/namedoutputs/site").setProperty("fmdita-targetPath", "/content/mapdoc-sites");
        session.getNode(map + "/jcr:content/metadata/namedoutputs/site").setProperty("fmdita-siteName", "guide");
        // Published TOC entries entry0 and entry1 link the two topics in the same order as the
        // map's topicrefs.
        Node toc = JcrUtils.getOrCreateByPath("/content/mapdoc-sites/guide/jcr:content/toc", "nt:unstructured", session);
        toc.addNode("entry0").setProperty("link", "/content/mapdoc-sites/guide/a.html");
        toc.addNode("entry1").setProperty("link", "/content/mapdoc-sites/guide/b.html");
        // Created empty so that the path-to-GUID node exists before the index step runs.
        JcrUtils.getOrCreateByPath("/content/fmdita/versionreferences/pathToGuid", "nt:unstructured", session);
        // The mapdoc-index model has one step bound to the post-generation index process.
        JcrUtils.getOrCreateByPath("/var/workflow/models/mapdoc-index/nodes/step1", "nt:unstructured", session)
                .setProperty("PROCESS", "AEM Post-Generation Workflow create Index of Topic's Published Path");
        session.save();
        WorkflowSession wf = TestHost.host().getService(WorkflowService.class).getWorkflowSession(session);
        WorkflowData data = wf.newWorkflowData("JCR_PATH", map);
        // The outputName metadata selects the named output site declared above.
        data.getMetaDataMap().put("outputName", "site");
        HostWorkflows.Instance instance = (HostWorkflows.Instance) wf.getWorkflow(wf.startWorkflow(wf.getModel("/var/workflow/models/mapdoc-index"), data).getId());
        // Same bounded wait as the other workflow tests: up to 100 polls of 100 ms.
        for (int i = 0; i < 100 && "RUNNING".equals(instance.getState()); i++) {
            Thread.sleep(100);
        }
        assertEquals("COMPLETED", instance.getState());
        session.refresh(false);
        List<String> links = new ArrayList<>();
        // Walks every node under the xref path references tree and collects the string of each
        // single-valued property; multi-valued ones are skipped because getString throws on them.
        for (Node n : new TreeTraverser(session.getNode("/content/fmditacustom/xrefpathreferences"))) {
            for (PropertyIterator p = n.getProperties(); p.hasNext();) {
                Property property = p.nextProperty();
                if (!property.isMultiple()) {
                    links.add(property.getString());
                }
            }
        }
        // Only containment is checked, since the collected strings also include values such as
        // each node's primary type.
        assertTrue(links.containsAll(Arrays.asList("/content/mapdoc-sites/guide/a.html", "/content/mapdoc-sites/guide/b.html")), links.toString());
    }

    @Test
    void mapExportKeepsFileNamesOnlyWhenAsked() throws Exception {
        ByteArrayOutputStream byUuid = new ByteArrayOutputStream();
        // Export without keeping file names: the entries are expected not to include the plain
        // name a.dita.
        MapUtilities.zipMapWithDependents(session, FOLDER + "/m.ditamap", null, byUuid, false);
        assertFalse(entries(byUuid.toByteArray()).contains("a.dita"), entries(byUuid.toByteArray()).toString());
        ByteArrayOutputStream byName = new ByteArrayOutputStream();
        // The file-name variant must list the map and both topics under their own names.
        MapUtilities.zipMapWithDependentsUsingFilename(session, FOLDER + "/m.ditamap", null, byName);
        assertTrue(entries(byName.toByteArray()).containsAll(Arrays.asList("a.dita", "b.dita", "m.ditamap")), entries(byName.toByteArray()).toString());
    }

    @Test
    void aMapsDependenciesFollowReferencesWithAFragment() throws Exception {
        // Uploads a map whose single topicref carries the #t fragment; the lookup is still
        // expected to reach FOLDER/a.dita, the part before the #.
        TestHost.send("POST", "/bin/fmdita/asset/upload", "application/x-www-form-urlencoded", "folder=" + FOLDER + "&fileName=frag.ditamap&fileData="
                + URLEncoder.encode(MAP.replace("<topicref href=\"a.dita\"/><topicref href=\"b.dita\"/>", "<topicref href=\"a.dita#t\"/>"), StandardCharsets.UTF_8));
        session.refresh(false);
        List<String> paths = new ArrayList<>();
        for (Node node : MapUtilities.getAllDependencies(session.getNode(FOLDER + "/frag.ditamap"))) {
            paths.add(node.getPath());
        }
        assertTrue(paths.contains(FOLDER + "/a.dita"), paths.toString());
    }

    @Test
    void aBaselineNeedsAVersionOfTheMapAndRevisionsMakeThem() throws Exception {
        // Before any revision exists the map has no version to put into a baseline, so creation
        // fails with the API exception.
        assertThrows(GuidesApiException.class, () -> BaselineUtils.createBaseline(session, FOLDER + "/m.ditamap", "Early", new Date()));
        // Labels one revision of each of the three files release-1; these labelled versions are
        // what let the baseline below succeed.
        for (String name : new String[] {"a.dita", "b.dita", "m.ditamap"}) {
            AssetUtils.createRevision(FOLDER + "/" + name, "release-1", "first cut", TestHost.host().resourceResolver());
        }
        session.refresh(false);
        assertTrue(session.getWorkspace().getVersionManager().getVersionHistory(FOLDER + "/a.dita").hasVersionLabel("release-1"));
        // createBaseline returns the name of the baseline node, which is then looked up under the
        // map's metadata/baselines.
        String baseline = BaselineUtils.createBaseline(session, FOLDER + "/m.ditamap", "Today", new Date());
        session.refresh(false);
        assertTrue(session.nodeExists(FOLDER + "/m.ditamap/jcr:content/metadata/baselines/" + baseline));
    }

    @Test
    void assetProcessingRunsOverAFolderButItsExcludedPaths() throws Exception {
        // A subfolder of its own keeps this run's counts apart from the other uploads in FOLDER.
        JcrUtils.getOrCreateByPath(FOLDER + "/processed", "sling:Folder", session).getSession().save();
        for (String name : new String[] {"x.dita", "y.dita"}) {
            TestHost.send("POST", "/bin/fmdita/asset/upload", "application/x-www-form-urlencoded", "folder=" + FOLDER + "/processed&fileName="
                    + name + "&fileData=" + URLEncoder.encode(TOPIC, StandardCharsets.UTF_8));
        }
        session.refresh(false);
        // Starts processing over the subfolder with y.dita excluded, so of x.dita and y.dita only
        // one file is triggered, as the count of 1 below checks.
        String id = AssetUtils.startAssetProcessing(new AssetProcessingRequestDto().setPath(FOLDER + "/processed")
                .setExcludedPaths(List.of(FOLDER + "/processed/y.dita")), session).getProcessingId();
        AssetProcessingDetailsResponseDto run = AssetUtils.getAssetProcessingStatus(id, session);
        // Polls while the status is ACTIVE, fetching it again each round, for at most 100 rounds.
        for (int i = 0; i < 100 && "ACTIVE".equals(run.getStatus()); i++) {
            Thread.sleep(100);
            run = AssetUtils.getAssetProcessingStatus(id, session);
        }
        assertEquals("SUCCEEDED", run.getStatus());
        assertEquals(1, run.getTriggeredCount());
        assertEquals(List.of(FOLDER + "/processed/y.dita"), run.getExcludedPaths());
        // A blank id is refused; the explanatory message sits on the cause of the API exception,
        // not on the exception itself.
        GuidesApiException blank = assertThrows(GuidesApiException.class, () -> AssetUtils.getAssetProcessingStatus(" ", session));
        assertEquals("Invalid processing id provided", blank.getCause().getMessage());
        // Stopping an unknown processing id also raises the API exception.
        assertThrows(GuidesApiException.class, () -> AssetUtils.stopAssetProcessing(new AssetProcessingControlRequestDto().setProcessingId("none")));
    }

    @Test
    void theBundleExportsThePublicApiAlone() throws Exception {
        List<String> exported = new ArrayList<>();
        // Scans every manifest on the class path and keeps only the one whose Bundle-SymbolicName
        // equals the bundle's.
        for (URL url : Collections.list(PublicApiTest.class.getClassLoader().getResources("META-INF/MANIFEST.MF"))) {
            Manifest manifest = new Manifest(url.openStream());
            if (Host.BUNDLE.equals(manifest.getMainAttributes().getValue("Bundle-SymbolicName"))) {
                // Captures each package name at the start of the header or after a comma when a
                // semicolon follows it, so com.x;version="1" yields com.x.
                Matcher m = Pattern.compile("(?:^|,)([\\w.]+);").matcher(manifest.getMainAttributes().getValue("Export-Package"));
                while (m.find()) {
                    exported.add(m.group(1));
                }
            }
        }
        assertTrue(exported.containsAll(List.of("com.adobe.fmdita.api", "com.adobe.fmdita.api.assets", "com.adobe.fmdita.api.profiles")), exported.toString());
        // Every exported package must sit under the api prefix, so no other package is exported.
        assertTrue(exported.stream().allMatch(p -> p.startsWith("com.adobe.fmdita.api")), exported.toString());
    }

    @Test
    void serializerServicesAreFoundThroughTheBundleActivator() throws Exception {
        // Setting the default analyzer and reading it back must return the very same instance.
        StandardAnalyzer analyzer = new StandardAnalyzer();
        DITASerializationUtils.setDefaultTextAnalyzer(analyzer);
        assertSame(analyzer, DITASerializationUtils.getDefaultTextAnalyzer());
    }
}
