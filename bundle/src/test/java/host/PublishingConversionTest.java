/*
 * Covers four publishing paths through the host: site generation data stored per map and resolved
 * by topic id, the cross-map link rewriter in the rewriter pipeline, the HTML import conversion
 * workflow, and purging output history by job id. Each test takes the host from TestHost and the
 * session from its resolver, and reads back what services or servlets saved after refresh(false).
 * importFiles is shared: it builds a multipart body with a folder field and one part per file and
 * posts it to the import servlet. The conversion test then polls each file's job record, found
 * through ConversionJobTest.entries, until it leaves Queued or Active.
 */
package host;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertTrue;

import com.adobe.fmdita.output.GenerationData;
import com.adobe.fmdita.output.GenerationDataStore;
import com.adobe.fmdita.output.GenerationMapper;
import java.io.StringReader;
import java.io.StringWriter;
import java.util.LinkedHashMap;
import java.util.Map;
import java.util.stream.Stream;
import javax.jcr.Node;
import javax.jcr.NodeIterator;
import javax.jcr.Session;
import javax.xml.parsers.SAXParserFactory;
import javax.xml.transform.sax.SAXTransformerFactory;
import javax.xml.transform.sax.TransformerHandler;
import javax.xml.transform.stream.StreamResult;
import org.apache.jackrabbit.commons.JcrUtils;
import org.apache.sling.rewriter.Transformer;
import org.apache.sling.rewriter.TransformerFactory;
import org.junit.jupiter.api.Test;
import org.xml.sax.InputSource;
import org.xml.sax.XMLReader;

/** Site generation data and the HTML conversion workflow, through the host. */
class PublishingConversionTest {

    @Test
    void generatedSitePathsResolveByTopicUuidAndPatchCrossMapLinks() throws Exception {
        Host host = TestHost.host();
        Session session = host.resourceResolver().adaptTo(Session.class);
        // The map carries fmUuid GUID-map1.ditamap; the three-argument lookup below passes
        // GUID-map1 as its map id.
        Node map = JcrUtils.getOrCreateByPath("/content/dam/gen/site.ditamap/jcr:content", "nt:unstructured", session);
        map.setProperty("fmUuid", "GUID-map1.ditamap");
        session.save();
        Map<String, GenerationData> items = new LinkedHashMap<>();
        items.put("GUID-t1", new GenerationData("GUID-t1", "/content/site/en/one", "One"));
        items.put("GUID-t2", new GenerationData("GUID-t2", "/content/site/en/two", "Two"));
        // In-memory mapper: add reports true only for a key not yet present, fetch streams the two
        // entries in insertion order, and the context id is preset1.
        GenerationMapper mapper = new GenerationMapper() {
            public boolean add(String key, GenerationData value) {
                return items.put(key, value) == null;
            }

            public Stream<Map.Entry<String, GenerationData>> fetch() {
                return items.entrySet().stream();
            }

            public String getContextID() {
                return "preset1";
            }
        };

        GenerationDataStore store = host.getService(GenerationDataStore.class);
        // Stores the mapper's entries for the map path; true means the commit succeeded.
        assertTrue(store.commitData("/content/dam/gen/site.ditamap", mapper));
        session.refresh(false);
        assertEquals("/content/site/en/two", store.resolvePath(session, "GUID-t2"));
        assertEquals("One", store.resolveTitle(session, "GUID-t1"));
        // Lookup narrowed to a map id and a context; preset1 matches getContextID above.
        assertEquals("/content/site/en/one", store.resolvePath(session, "GUID-t1", "GUID-map1", "preset1"));
        // a topic never generated resolves to nothing
        assertEquals("", store.resolvePath(session, "GUID-none"));

        // cross-map links: peer anchors get the generated page and its title, other anchors pass through
        Transformer patcher = host.getServices(TransformerFactory.class, "(pipeline.type=fmdita-crossmap-link-writer)")[0]
                .createTransformer();
        // The rewriter's output goes to an identity TransformerHandler that serialises its SAX
        // events into the StringWriter.
        TransformerHandler out = ((SAXTransformerFactory) SAXTransformerFactory.newInstance()).newTransformerHandler();
        StringWriter html = new StringWriter();
        out.setResult(new StreamResult(html));
        patcher.setContentHandler(out);
        SAXParserFactory parsers = SAXParserFactory.newInstance();
        // Namespace-aware parsing so the rewriter receives local names and attributes in the form
        // a SAX pipeline expects.
        parsers.setNamespaceAware(true);
        XMLReader reader = parsers.newSAXParser().getXMLReader();
        reader.setContentHandler(patcher);
        // The first anchor is a peer link to uuid GUID-t2 with data-linktext set, so its href
        // becomes the generated page plus .html and its text the stored title Two; the second is
        // local and must come out unchanged.
        reader.parse(new InputSource(new StringReader("<div><a href=\"GUID-t2\" data-scope=\"peer\" data-uuid=\"GUID-t2\" "
                + "data-linktext=\"1\"></a><a href=\"x.html\" data-scope=\"local\">keep</a></div>")));
        patcher.dispose();
        assertTrue(html.toString().contains("href=\"/content/site/en/two.html\">Two</a>"), html.toString());
        assertTrue(html.toString().contains("<a href=\"x.html\" data-scope=\"local\">keep</a>"), html.toString());
    }

    @Test
    void importedHtmlRunsTheXsltConversionWorkflow() throws Exception {
        Host host = TestHost.host();
        Session session = host.resourceResolver().adaptTo(Session.class);
        JcrUtils.getOrCreateByPath("/content/dam/htmlFiles/pc", "sling:Folder", session);
        session.save();
        // Two HTML files in one upload, each given as a name followed by its content.
        importFiles("/content/dam/htmlFiles/pc", "one.html", "<html><body><h1>one</h1><p>Text</p></body></html>",
                "two.html", "<html><body><h1>two</h1><p>Text</p></body></html>");

        for (String name : new String[] {"one", "two"}) {
            String status = null;
            // Keeps waiting while the file has no job entry yet or its status is Queued or Active,
            // for at most 100 rounds of 100 ms.
            for (int i = 0; i < 100 && (status == null || "Queued".equals(status) || "Active".equals(status)); i++) {
                Thread.sleep(100);
                session.refresh(false);
                // Lists the job records for this file path and reads the status of the first one
                // only.
                NodeIterator it = ConversionJobTest.entries(session, "/content/dam/htmlFiles/pc/" + name + ".html");
                status = it.hasNext() ? it.nextNode().getProperty("status").getString() : null;
            }
            assertEquals("Success", status, name);
        }
    }

    @Test
    void outputHistoryIsPurgedByJobId() throws Exception {
        Session session = TestHost.host().resourceResolver().adaptTo(Session.class);
        // The map folder is made referenceable so that getIdentifier below returns the id naming
        // its history node.
        Node map = JcrUtils.getOrCreateByPath("/content/dam/purge/guide", "sling:Folder", session);
        map.addMixin("mix:referenceable");
        session.save();
        // Output history is kept per map under its node identifier, with one child node per job
        // id.
        String history = "/var/dxml/metadata/outputHistory/" + map.getIdentifier();
        for (String job : new String[] {"job1", "job2", "job3"}) {
            JcrUtils.getOrCreateByPath(history + "/" + job, "nt:unstructured", session);
        }
        session.save();

        // Names job1, job2 and an empty jobid; job3 is not named, so it has to survive.
        String body = TestHost.send("DELETE", "/bin/fmdita/outputhistory?map=%2Fcontent%2Fdam%2Fpurge%2Fguide&jobid=job1&jobid=job2&jobid=",
                null, null).body();
        // The body lists the history paths that were deleted.
        assertTrue(body.contains(history + "/job1") && body.contains(history + "/job2"), body);
        session.refresh(false);
        assertTrue(!session.nodeExists(history + "/job1") && !session.nodeExists(history + "/job2") && session.nodeExists(history + "/job3"));
        // an unknown map is refused
        assertEquals(400, TestHost.send("DELETE", "/bin/fmdita/outputhistory?map=%2Fcontent%2Fdam%2Fnone&jobid=job3", null, null).statusCode());
        // The refused request deletes nothing, so job3 is still there.
        assertTrue(session.nodeExists(history + "/job3"));
    }

    /** Adds files (name, content pairs) to a folder as the import servlet does for an upload. */
    static void importFiles(String folder, String... files) throws Exception {
        // Fixed boundary; multipart framing needs it to appear in no field or file content, which
        // holds for the contents sent here.
        String boundary = "b0undary";
        StringBuilder body = new StringBuilder("--" + boundary + "\r\nContent-Disposition: form-data; name=\"folder\"\r\n\r\n" + folder + "\r\n");
        // files holds name, content pairs, so the loop steps by two; the count must be even or
        // files[i + 1] reads past the end.
        for (int i = 0; i < files.length; i += 2) {
            body.append("--").append(boundary).append("\r\nContent-Disposition: form-data; name=\"").append(files[i])
                    .append("\"; filename=\"").append(files[i]).append("\"\r\n\r\n").append(files[i + 1]).append("\r\n");
        }
        // The closing boundary carries two trailing dashes, ending the multipart body.
        body.append("--").append(boundary).append("--\r\n");
        assertEquals(200, TestHost.send("POST", "/bin/fmdita/import", "multipart/form-data; boundary=" + boundary, body.toString()).statusCode());
    }
}
