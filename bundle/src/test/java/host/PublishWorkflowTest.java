/*
 * Drives end-to-end publishing against the embedded test host. Each test writes DITA topics and a
 * map into the repository through one JCR session and adds output presets as nodes under the map's
 * namedoutputs metadata. It then starts publishing over HTTP with TestHost.send, or through the
 * Java API, and polls the repository or a status endpoint until the asynchronous run leaves its
 * output. The finished helper waits for a map's output history entry to reach Finished, and
 * withSplitSteps swaps the publish model's step nodes for the length of one body. Tests that make
 * the global folder profile delete it afterwards.
 */
package host;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertTrue;

import com.adobe.fmdita.api.topic.Publishing;
import com.adobe.fmdita.api.topic.dto.StpResponse;
import com.adobe.fmdita.publish.manager.DITAOTOffloadPublishProcess;
import com.sun.net.httpserver.HttpServer;
import com.day.cq.workflow.WorkflowService;
import com.day.cq.workflow.WorkflowSession;
import com.day.cq.workflow.exec.WorkflowData;
import java.io.InputStream;
import java.net.InetSocketAddress;
import java.net.URLDecoder;
import java.net.URLEncoder;
import java.nio.charset.StandardCharsets;
import java.util.HashMap;
import java.util.LinkedHashMap;
import java.util.Map;
import java.util.concurrent.atomic.AtomicBoolean;
import javax.jcr.Node;
import javax.jcr.NodeIterator;
import javax.jcr.Session;
import org.apache.commons.io.IOUtils;
import org.apache.jackrabbit.commons.JcrUtils;
import org.json.JSONArray;
import org.json.JSONObject;
import org.junit.jupiter.api.Test;
import org.junit.jupiter.api.function.Executable;

/** A map's presets published through the publish API run the publish workflow with renderer stand-in scripts: DITA-OT's PDF is stored, the site gets its topic pages, the Node.js PDF is stored. */
class PublishWorkflowTest {

    /**
     * Prefix holding the XML declaration and topic DOCTYPE; each test appends a topic element, so
     * every imported .dita file is a typed DITA topic.
     */
    private static final String TOPIC = "<?xml version=\"1.0\"?>\n<!DOCTYPE topic PUBLIC \"-//OASIS//DTD DITA Topic//EN\" \"topic.dtd\">\n";

    @Test
    void pdfPresetIsPublished() throws Exception {
        // One session serves both setup and assertions; what it saves is what the publish servlets
        // and workflow later read.
        Session session = TestHost.host().resourceResolver().adaptTo(Session.class);
        // The folder is created and saved before importFiles writes under it, so the imported
        // assets have an existing parent.
        JcrUtils.getOrCreateByPath("/content/dam/pubtest", "sling:Folder", session);
        session.save();
        PublishingConversionTest.importFiles("/content/dam/pubtest",
                "a.dita", TOPIC + "<topic id=\"a\"><title>Install</title><body><p>Install it.</p></body></topic>",
                "b.dita", TOPIC + "<topic id=\"b\"><title>Use</title><body><p>Use it.</p></body></topic>",
                "guide.ditamap", "<?xml version=\"1.0\"?>\n<!DOCTYPE map PUBLIC \"-//OASIS//DTD DITA Map//EN\" \"map.dtd\">\n"
                        + "<map><title>User guide</title><topicref href=\"a.dita\"/><topicref href=\"b.dita\"/></map>");
        // The node name pdf1 is what the request's presetName selects; outputType PDF and
        // targetPath decide the kind of output and where the asset lands.
        Node preset = JcrUtils.getOrCreateByPath("/content/dam/pubtest/guide.ditamap/jcr:content/metadata/namedoutputs/pdf1", "nt:unstructured", session);
        preset.setProperty("fmdita-outputType", "PDF");
        preset.setProperty("fmdita-targetPath", "/content/dam/pubtest-out");
        session.save();

        // JSON body template whose %s takes the preset name, so the accepted request and both
        // refused ones differ only in that value.
        String publish = "{\"data\":[{\"mapPath\":\"/content/dam/pubtest/guide.ditamap\",\"presetName\":\"%s\"}]}";
        assertEquals(200, TestHost.send("POST", "/bin/guides/v1/publish", "application/json", String.format(publish, "pdf1")).statusCode());
        // Expected asset name: the map file guide.ditamap becomes guide-ditamap.pdf under the
        // preset's targetPath.
        String pdf = "/content/dam/pubtest-out/guide-ditamap.pdf/jcr:content/renditions/original/jcr:content";
        // Polls up to 150 × 100 ms = 15 s; refresh(false) drops the session's cached state so
        // nodes saved by the run become visible. On timeout, getNode below throws and fails the
        // test.
        for (int i = 0; i < 150 && !session.nodeExists(pdf); i++) {
            Thread.sleep(100);
            session.refresh(false);
        }
        // The map title in the stored PDF's text shows the map itself was rendered, not just an
        // empty file.
        try (InputStream in = session.getNode(pdf).getProperty("jcr:data").getBinary().getStream()) {
            assertTrue(IOUtils.toString(in, StandardCharsets.UTF_8).contains("User guide"));
        }
        // a request without a preset name, and a preset the map does not have, are refused
        assertEquals(400, TestHost.send("POST", "/bin/guides/v1/publish", "application/json", String.format(publish, "")).statusCode());
        // An empty presetName gets 400, while a well-formed name that the map has no preset for
        // gets 500.
        assertEquals(500, TestHost.send("POST", "/bin/guides/v1/publish", "application/json", String.format(publish, "none")).statusCode());

        // a topic's PDF (no key reference, so no wrapping map): the beacon reads the status of its workflow instance's node
        String topicPdf = "/bin/fmdita/topicpublish?source=/content/dam/pubtest/a.dita&operation=";
        // The generatetopicpdf reply is JSON carrying LOG_FILE and ID; both are needed to build
        // the beacon URL, with ID appended as workflowId.
        JSONObject started = new JSONObject(TestHost.send("GET", topicPdf + "generatetopicpdf", null, null).body());
        String beacon = topicPdf + "topicpublishbeacon&logFilePath=" + started.getString("LOG_FILE") + "&workflowId=";
        String status = "running";
        // Loops while the beacon says "running", for up to 15 s; any other status ends it early,
        // and the assertion then demands exactly "completed".
        for (int i = 0; i < 150 && status.equals("running"); i++) {
            Thread.sleep(100);
            status = new JSONObject(TestHost.send("GET", beacon + started.getString("ID"), null, null).body()).getString("status");
        }
        assertEquals("completed", status);
        // downloadtopicpdf returns the generated output; the body is passed as the assertion
        // message so a failure shows what came back.
        String topicText = TestHost.send("GET", topicPdf + "downloadtopicpdf", null, null).body();
        assertTrue(topicText.contains("Install it."), topicText);
        // A workflowId naming no instance is answered with 400 rather than a status.
        assertEquals(400, TestHost.send("GET", beacon + "/var/workflow/instances/none", null, null).statusCode());
    }

    @Test
    void sitePresetMakesTopicPages() throws Exception {
        Session session = TestHost.host().resourceResolver().adaptTo(Session.class);
        // Topics sit in a subfolder and the map one level up, so the map's hrefs are relative
        // paths such as topics/a.dita.
        JcrUtils.getOrCreateByPath("/content/dam/sitetest/topics", "sling:Folder", session);
        session.save();
        PublishingConversionTest.importFiles("/content/dam/sitetest/topics",
                "a.dita", TOPIC + "<topic id=\"a\"><title>Install</title><body><p>Install it.</p></body></topic>",
                "b.dita", TOPIC + "<topic id=\"b\"><title>Use</title><body><p>Use it.</p></body></topic>");
        PublishingConversionTest.importFiles("/content/dam/sitetest", "guide.ditamap",
                "<?xml version=\"1.0\"?>\n<!DOCTYPE map PUBLIC \"-//OASIS//DTD DITA Map//EN\" \"map.dtd\">\n"
                        + "<map><title>Site guide</title><topicref href=\"topics/a.dita\"/><topicref href=\"topics/b.dita\"/></map>");
        // Two presets on one map: site1 uses the default template, site2 names a template path
        // that does not exist so its run must fail.
        Node outputs = JcrUtils.getOrCreateByPath("/content/dam/sitetest/guide.ditamap/jcr:content/metadata/namedoutputs", "nt:unstructured", session);
        Node site = outputs.addNode("site1", "nt:unstructured");
        site.setProperty("fmdita-outputType", "AEMSITE");
        site.setProperty("fmdita-targetPath", "/content/output/sites/sitetest");
        // a site design that does not exist
        Node broken = outputs.addNode("site2", "nt:unstructured");
        broken.setProperty("fmdita-outputType", "AEMSITE");
        broken.setProperty("fmdita-targetPath", "/content/output/sites/sitetest2");
        broken.setProperty("fmdita-templatePath", "/libs/fmdita/config/templates/none");
        session.save();

        String publish = "{\"data\":[{\"mapPath\":\"/content/dam/sitetest/guide.ditamap\",\"presetName\":\"%s\"}]}";
        // Both requests return 200; a failed run shows only later in its output history entry, not
        // in the HTTP reply.
        assertEquals(200, TestHost.send("POST", "/bin/guides/v1/publish", "application/json", String.format(publish, "site1")).statusCode());
        assertEquals(200, TestHost.send("POST", "/bin/guides/v1/publish", "application/json", String.format(publish, "site2")).statusCode());
        // finished blocks until site1's entry is Finished; ditaotFaliure "false" marks a run
        // without failure.
        assertEquals("false", finished(session, "/content/dam/sitetest/guide.ditamap", "site1").getProperty("ditaotFaliure").getString());
        // pages are named and titled by each topicref's navtitle, which DITA-OT's preprocessing takes from the topic
        assertEquals("Install", session.getNode("/content/output/sites/sitetest/install/jcr:content").getProperty("jcr:title").getString());
        // Each page keeps one child per element under par, each holding its text in a _text node's
        // text property.
        String page = "/content/output/sites/sitetest/install/jcr:content/par";
        assertEquals("Install it.", session.getNode(page + "/p/_text").getProperty("text").getString());
        // The topic's title element becomes its own title node on the page, separate from the
        // page's jcr:title.
        assertEquals("Install", session.getNode(page + "/title/_text").getProperty("text").getString());
        assertTrue(session.nodeExists("/content/output/sites/sitetest/use/jcr:content/par/p"));
        Node failed = finished(session, "/content/dam/sitetest/guide.ditamap", "site2");
        // The same property is "true" for the run whose template path does not exist.
        assertEquals("true", failed.getProperty("ditaotFaliure").getString());
        // The failed run leaves no page at site2's target.
        assertTrue(!session.nodeExists("/content/output/sites/sitetest2/install"));
        // the model's log step after "Publish DITAMAP": the failed run's log (an exception) as HTML, errorsExist in the map's output status
        for (int i = 0; i < 100 && !failed.hasProperty("errorsExist"); i++) {
            Thread.sleep(100);
            session.refresh(false);
        }
        // log2htmlStr holds the run log rendered as HTML; the Exception div shows the failure was
        // logged.
        assertTrue(failed.getNode("logs.txt/jcr:content").getProperty("log2htmlStr").getString().contains("<div class='Exception on'>"));
        // The output status endpoint reports one object per preset of the map.
        String status = TestHost.send("GET", "/bin/guides/v1/output/status?mapPath=/content/dam/sitetest/guide.ditamap", null, null).body();
        // The [^}]* keeps each match inside one JSON object, so every outputName is paired with
        // its own errorsExist, not a neighbour's.
        assertTrue(status.matches(".*\"outputName\":\"site2\"[^}]*\"errorsExist\":true.*")
                && status.matches(".*\"outputName\":\"site1\"[^}]*\"errorsExist\":false.*"), status);
    }

    @Test
    void splitWorkflowsSiteStepsMakeThePages() throws Throwable {
        Session session = TestHost.host().resourceResolver().adaptTo(Session.class);
        JcrUtils.getOrCreateByPath("/content/dam/splitsite", "sling:Folder", session);
        session.save();
        PublishingConversionTest.importFiles("/content/dam/splitsite",
                "a.dita", TOPIC + "<topic id=\"a\"><title>Install</title><body><p>Split install.</p></body></topic>",
                "guide.ditamap", "<?xml version=\"1.0\"?>\n<!DOCTYPE map PUBLIC \"-//OASIS//DTD DITA Map//EN\" \"map.dtd\">\n"
                        + "<map><title>Split guide</title><topicref href=\"a.dita\"/></map>");
        Node site = JcrUtils.getOrCreateByPath("/content/dam/splitsite/guide.ditamap/jcr:content/metadata/namedoutputs/site1", "nt:unstructured", session);
        site.setProperty("fmdita-outputType", "AEMSITE");
        site.setProperty("fmdita-targetPath", "/content/output/sites/splitsite");
        // One PROCESS name per step; withSplitSteps makes nodes s0 to s4 from them in this order.
        String[] steps = {"DXML: Publish Preparation from DITAMAP", "DXML: Generate DITA OT from DITAMAP",
                "DXML: Generate AEM Site from DITAMAP - Parsing", "DXML: Generate AEM Site from DITAMAP - Rendition",
                "DXML: Publish Post Generation from DITAMAP"};
        // The body runs while the model holds only these steps; the original steps are put back
        // even if an assertion throws.
        withSplitSteps(session, steps, () -> {
            assertEquals(200, TestHost.send("POST", "/bin/guides/v1/publish", "application/json",
                    "{\"data\":[{\"mapPath\":\"/content/dam/splitsite/guide.ditamap\",\"presetName\":\"site1\"}]}").statusCode());
            String text = "/content/output/sites/splitsite/install/jcr:content/par/p/_text";
            // Waits up to 300 × 100 ms = 30 s, twice the single-model wait, for the page text
            // node.
            for (int i = 0; i < 300 && !session.nodeExists(text); i++) {
                Thread.sleep(100);
                session.refresh(false);
            }
            assertEquals("Split install.", session.getNode(text).getProperty("text").getString());
        });
    }

    @Test
    void nodeJsPdfPresetIsPublished() throws Exception {
        Session session = TestHost.host().resourceResolver().adaptTo(Session.class);
        JcrUtils.getOrCreateByPath("/content/dam/nodetest", "sling:Folder", session);
        session.save();

        PublishingConversionTest.importFiles("/content/dam/nodetest",
                "a.dita", TOPIC + "<topic id=\"a\"><title>Install</title><body><p>Install it.</p></body></topic>",
                "guide.ditamap", "<?xml version=\"1.0\"?>\n<!DOCTYPE map PUBLIC \"-//OASIS//DTD DITA Map//EN\" \"map.dtd\">\n"
                        + "<map><title>Node guide</title><topicref href=\"a.dita\"/></map>");
        Node outputs = JcrUtils.getOrCreateByPath("/content/dam/nodetest/guide.ditamap/jcr:content/metadata/namedoutputs", "nt:unstructured", session);
        Node pdf = outputs.addNode("npdf", "nt:unstructured");
        pdf.setProperty("fmdita-outputType", "PDF");
        // pdfGenerator nodejs picks the Node.js renderer, and pdfFileName gives the asset name
        // guide.pdf used in the output path below.
        pdf.setProperty("fmdita-pdfGenerator", "nodejs");
        pdf.setProperty("fmdita-pdfFileName", "guide.pdf");
        pdf.setProperty("fmdita-targetPath", "/content/dam/nodetest-out");
        session.save();

        // the run reads the global folder profile (made on first use; other classes' tests expect none, so it goes again)
        TestHost.send("GET", "/bin/fmdita/config?name=ALL_FP", null, null);
        // try/finally removes the folder profile made by the config call whatever the outcome.
        try {
            assertEquals(200, TestHost.send("POST", "/bin/guides/v1/publish", "application/json",
                    "{\"data\":[{\"mapPath\":\"/content/dam/nodetest/guide.ditamap\",\"presetName\":\"npdf\"}]}").statusCode());
            String out = "/content/dam/nodetest-out/guide.pdf/jcr:content/renditions/original/jcr:content";
            for (int i = 0; i < 300 && !session.nodeExists(out); i++) {
                Thread.sleep(100);
                session.refresh(false);
            }
            try (InputStream in = session.getNode(out).getProperty("jcr:data").getBinary().getStream()) {
                // US_ASCII decoding is enough to find the %PDF header and the ASCII title and body
                // text among binary bytes.
                String text = IOUtils.toString(in, StandardCharsets.US_ASCII);
                assertTrue(text.startsWith("%PDF") && text.contains("Node guide") && text.contains("Install it."), text);
            }
        } finally {
            // Refresh first so the profile saved by the config request is visible before checking
            // for it.
            session.refresh(false);
            if (session.nodeExists("/var/dxml/folderprofiles/global-profile")) {
                session.getNode("/var/dxml/folderprofiles/global-profile").remove();
                session.save();
            }
        }
    }

    @Test
    void nativeSitePresetMakesPagesWithComponents() throws Exception {
        Session session = TestHost.host().resourceResolver().adaptTo(Session.class);
        // a page template whose initial content holds the token component, and the site's category page as target
        Node text = JcrUtils.getOrCreateByPath("/conf/nativetest/topic/initial/jcr:content/root/text", "nt:unstructured", session);
        text.setProperty("text", "$topic.content$");
        // The template and its content node are retyped after creation to cq:Template and
        // cq:PageContent.
        session.getNode("/conf/nativetest/topic").setPrimaryType("cq:Template");
        session.getNode("/conf/nativetest/topic/initial/jcr:content").setPrimaryType("cq:PageContent");
        // The target docs is a cq:Page whose content has id category-page; the site navigation is
        // later written onto this jcr:content.
        JcrUtils.getOrCreateByPath("/content/nativetest/en/docs", "cq:Page", session).addNode("jcr:content", "cq:PageContent")
                .setProperty("id", "category-page");
        JcrUtils.getOrCreateByPath("/content/dam/nativetest/topics", "sling:Folder", session);
        session.save();
        // pic.png is imported beside the topics so a.dita's image reference resolves to an asset.
        PublishingConversionTest.importFiles("/content/dam/nativetest/topics",
                "a.dita", TOPIC + "<topic id=\"a\"><title>Install</title><body><p>Fit it.</p><p><image href=\"pic.png\"/></p>"
                        + "<p>See <xref href=\"b.dita\"/>.</p></body></topic>",
                "b.dita", TOPIC + "<topic id=\"b\"><title>Run</title><body><p>Start it.</p></body></topic>",
                "pic.png", "picture");
        PublishingConversionTest.importFiles("/content/dam/nativetest", "guide.ditamap",
                "<?xml version=\"1.0\"?>\n<!DOCTYPE map PUBLIC \"-//OASIS//DTD DITA Map//EN\" \"map.dtd\">\n"
                        + "<map><title>Native guide</title><topicref href=\"topics/a.dita\"/><topicref href=\"topics/b.dita\"/></map>");
        Node outputs = JcrUtils.getOrCreateByPath("/content/dam/nativetest/guide.ditamap/jcr:content/metadata/namedoutputs", "nt:unstructured", session);
        // native1 targets a page of a site and names the template built above.
        Node site = outputs.addNode("native1", "nt:unstructured");
        site.setProperty("fmdita-outputType", "NATIVE_AEMSITE");
        site.setProperty("fmdita-targetPath", "/content/nativetest/en/docs");
        site.setProperty("fmdita-pageTemplatePath", "/conf/nativetest/topic");
        // a target that is no page of a site
        Node broken = outputs.addNode("native2", "nt:unstructured");
        broken.setProperty("fmdita-outputType", "NATIVE_AEMSITE");
        // This target path lies outside the site's page tree, so native2 is expected to finish
        // with a failure.
        broken.setProperty("fmdita-targetPath", "/content/nativetest-folder/out");
        broken.setProperty("fmdita-pageTemplatePath", "/conf/nativetest/topic");
        session.save();

        // Makes the global folder profile the native run reads; the finally block removes it.
        TestHost.send("GET", "/bin/fmdita/config?name=ALL_FP", null, null);
        try {
            String publish = "{\"data\":[{\"mapPath\":\"/content/dam/nativetest/guide.ditamap\",\"presetName\":\"%s\"}]}";
            assertEquals(200, TestHost.send("POST", "/bin/guides/v1/publish", "application/json", String.format(publish, "native1")).statusCode());
            assertEquals(200, TestHost.send("POST", "/bin/guides/v1/publish", "application/json", String.format(publish, "native2")).statusCode());
            // The first preset's history entry must finish without failure before any of its pages
            // are checked.
            assertEquals("false", finished(session, "/content/dam/nativetest/guide.ditamap", "native1").getProperty("ditaotFaliure").getString());
            String page = "/content/nativetest/en/docs/a/jcr:content";
            assertEquals("Install", session.getNode(page).getProperty("jcr:title").getString());
            String html = session.getNode(page + "/root/injected-container/text-1").getProperty("text").getString();
            // Worked case: the xref to b.dita becomes a link to sibling page
            // /content/nativetest/en/docs/b.html, and the image is stored under page a as
            // a/pic.png.
            assertTrue(html.contains("Fit it.") && html.contains("/content/nativetest/en/docs/b.html")
                    && html.contains("/content/nativetest/en/docs/a/pic.png"), html);
            // The image is written as an asset node with jcr:content under page a.
            assertTrue(session.nodeExists("/content/nativetest/en/docs/a/pic.png/jcr:content"));
            assertEquals("Run", session.getNode("/content/nativetest/en/docs/b/jcr:content").getProperty("jcr:title").getString());
            // the site's navigation (pages a, b) on its category page
            try (InputStream in = session.getNode("/content/nativetest/en/docs/jcr:content").getProperty("guides-navigation").getBinary().getStream()) {
                String toc = IOUtils.toString(in, StandardCharsets.UTF_8);
                assertTrue(toc.contains("/content/nativetest/en/docs/a") && toc.contains("/content/nativetest/en/docs/b"), toc);
            }
            assertEquals("true", finished(session, "/content/dam/nativetest/guide.ditamap", "native2").getProperty("ditaotFaliure").getString());

            // one topic published on its own (single-topic API) gets its page under the target; an unknown topic is refused
            JSONArray stp = new JSONArray(TestHost.send("POST", "/bin/guides/v1/topic/publish/aemsite", "application/json",
                    "{\"data\":[{\"topicPath\":\"/content/dam/nativetest/topics/b.dita\",\"outputName\":\"run page\",\"outputTitle\":\"Run it\","
                            + "\"targetPath\":\"/content/nativetest/en/docs\",\"pageTemplatePath\":\"/conf/nativetest/topic\"},"
                            + "{\"topicPath\":\"/content/dam/nativetest/none.dita\",\"outputName\":\"x\",\"outputTitle\":\"X\","
                            + "\"targetPath\":\"/content/nativetest/en/docs\",\"pageTemplatePath\":\"/conf/nativetest/topic\"}]}").body());
            assertEquals(400, stp.getJSONObject(1).getInt("statusCode"));
            // generationId is URL-encoded so any reserved characters in it cannot break the query
            // string.
            String status = "/bin/guides/v1/topic/publish/status?generationID=" + URLEncoder.encode(stp.getJSONObject(0).getString("generationId"), StandardCharsets.UTF_8);
            // Polls up to 30 s for SUCCESS without asserting; a run that never finished fails at
            // the page lookup below.
            for (int i = 0; i < 300 && !TestHost.send("GET", status, null, null).body().contains("SUCCESS"); i++) {
                Thread.sleep(100);
            }
            session.refresh(false);
            // Worked case: outputName "run page" yields the page name run-page, and outputTitle
            // "Run it" becomes its jcr:title.
            String stpPage = "/content/nativetest/en/docs/run-page/jcr:content";
            assertEquals("Run it", session.getNode(stpPage).getProperty("jcr:title").getString());
            // Jsoup reduces the stored HTML to its text, so markup around the paragraph does not
            // affect the comparison.
            assertEquals("Start it.", org.jsoup.Jsoup.parse(session.getNode(stpPage + "/root/injected-container/text-1").getProperty("text").getString()).text());
            // the same through the public API, whose answer the caller reads
            StpResponse api = Publishing.generateAemSitePage(session, "/content/dam/nativetest/topics/a.dita", "api page", "Api",
                    "/content/nativetest/en/docs", "/conf/nativetest/topic");
            // The error message is the assertion message, so a refusal shows its reason.
            assertEquals(200, api.getStatusCode(), api.getErrorMessage());
            String apiStatus = "/bin/guides/v1/topic/publish/status?generationID=" + URLEncoder.encode(api.getGenerationID(), StandardCharsets.UTF_8);
            for (int i = 0; i < 300 && !TestHost.send("GET", apiStatus, null, null).body().contains("SUCCESS"); i++) {
                Thread.sleep(100);
            }
            // This loop's result is asserted directly, since no page is read for this run.
            assertTrue(TestHost.send("GET", apiStatus, null, null).body().contains("SUCCESS"));
        } finally {
            session.refresh(false);
            if (session.nodeExists("/var/dxml/folderprofiles/global-profile")) {
                session.getNode("/var/dxml/folderprofiles/global-profile").remove();
                session.save();
            }
        }
    }

    @Test
    void offloadedDitaOtRunSendsEachArgumentAsItsOwnParameter() throws Exception {
        Session session = TestHost.host().resourceResolver().adaptTo(Session.class);
        // The output history node the offload process is given as its log location.
        String history = JcrUtils.getOrCreateByPath("/var/dxml/metadata/outputHistory/offloadtest/run1", "nt:unstructured", session).getPath();
        session.save();
        Map<String, String> received = new HashMap<>();
        // Port 0 lets the system choose a free port, read back through getAddress().getPort() for
        // the URL.
        HttpServer server = HttpServer.create(new InetSocketAddress("127.0.0.1", 0), 0);
        server.createContext("/offload", exchange -> {
            // Splits the raw query on & and each pair on its first =, decoding both sides; a pair
            // without = is stored with an empty value.
            for (String pair : exchange.getRequestURI().getRawQuery().split("&")) {
                String[] kv = pair.split("=", 2);
                received.put(URLDecoder.decode(kv[0], StandardCharsets.UTF_8), kv.length > 1 ? URLDecoder.decode(kv[1], StandardCharsets.UTF_8) : "");
            }
            // Replies with success "true", which the process reports through its success flag.
            byte[] body = "{\"success\":\"true\",\"message\":\"\"}".getBytes(StandardCharsets.UTF_8);
            exchange.sendResponseHeaders(200, body.length);
            exchange.getResponseBody().write(body);
            exchange.close();
        });
        server.start();
        try {
            // cmdAndArgs joins command and arguments with |; receiving it unchanged shows it was
            // sent as one parameter rather than split. Map equality ignores entry order.
            Map<String, String> args = new LinkedHashMap<>();
            args.put("cmdAndArgs", "ant|-f|build.xml|");
            args.put("timeoutmillis", "60000");
            // Built with the argument map, the local server's URL, a 60000 ms timeout, a fresh
            // AtomicBoolean, the history path and the session.
            DITAOTOffloadPublishProcess process = new DITAOTOffloadPublishProcess(args,
                    "http://127.0.0.1:" + server.getAddress().getPort() + "/offload", 60000, new AtomicBoolean(), history, session);
            // run() is called on the test thread, so the request has finished and received is
            // filled before the assertions.
            process.run();
            // The process log is the assertion message, so a failed offload shows why.
            assertTrue(process.success.get(), process.getLog());
            assertEquals(args, received);
        } finally {
            // stop(0) closes the server at once, without waiting for open exchanges.
            server.stop(0);
        }
    }

    @Test
    void xrefToAnotherPublicationLinksTheReferencedTopicOnly() throws Exception {
        Session session = TestHost.host().resourceResolver().adaptTo(Session.class);
        String dam = "/content/dam/xrefpatch";
        // Both maps get an aemsite preset; the patch step reads these targetPath values to build
        // the link into the other publication.
        JcrUtils.getOrCreateByPath(dam + "/m.ditamap/jcr:content/metadata/namedoutputs/aemsite", "nt:unstructured", session)
                .setProperty("fmdita-targetPath", "/content/xrefpatch/m");
        JcrUtils.getOrCreateByPath(dam + "/base.ditamap/jcr:content/metadata/namedoutputs/aemsite", "nt:unstructured", session)
                .setProperty("fmdita-targetPath", "/content/xrefpatch/base");
        // the base map's TOC has mytopic.dita besides the linked topic.dita
        JcrUtils.getOrCreateByPath(dam + "/base.ditamap/jcr:content/toc/topicref", "nt:unstructured", session).setProperty("dita_href", "topics/mytopic.dita");
        JcrUtils.getOrCreateByPath(dam + "/base.ditamap/jcr:content/toc/topicref_0", "nt:unstructured", session).setProperty("dita_href", "topics/topic.dita");
        // A link component on a page of map m's output, pointing at a topic that belongs to the
        // base map, with scope peer and format dita.
        Node link = JcrUtils.getOrCreateByPath("/content/xrefpatch/m/page/jcr:content/link", "nt:unstructured", session);
        link.setProperty("sling:resourceType", "fmdita/components/dita/link");
        link.setProperty("scope", "peer");
        link.setProperty("format", "dita");
        link.setProperty("mapbase", dam + "/base.ditamap");
        link.setProperty("link", dam + "/topics/topic.dita");
        // A one-step model whose PROCESS names the XREF patch step, so only that step runs.
        JcrUtils.getOrCreateByPath("/var/workflow/models/xref-patch/nodes/step1", "nt:unstructured", session)
                .setProperty("PROCESS", "Patch XREF to external publication for AEM Sites Output");
        session.save();
        WorkflowSession wf = TestHost.host().getService(WorkflowService.class).getWorkflowSession(session);
        // The payload is map m's path; outputName in the metadata chooses which of its presets the
        // step handles.
        WorkflowData data = wf.newWorkflowData("JCR_PATH", dam + "/m.ditamap");
        data.getMetaDataMap().put("outputName", "aemsite");
        // The instance is cast to HostWorkflows.Instance to poll its state, waiting up to 10 s
        // while it is RUNNING.
        HostWorkflows.Instance instance = (HostWorkflows.Instance) wf.getWorkflow(wf.startWorkflow(wf.getModel("/var/workflow/models/xref-patch"), data).getId());
        for (int i = 0; i < 100 && "RUNNING".equals(instance.getState()); i++) {
            Thread.sleep(100);
        }
        session.refresh(false);
        // Worked case: base's target /content/xrefpatch/base, then base_ditamap from base.ditamap,
        // then topic.html from topics/topic.dita.
        assertEquals("/content/xrefpatch/base/base_ditamap/topic.html", link.getProperty("link").getString());
    }

    /** The map's output history entry of the output once it reached "Finished" (60 s at most). */
    static Node finished(Session session, String mapPath, String output) throws Exception {
        // History entries live under a node named by the map's identifier, not its path.
        String history = "/var/dxml/metadata/outputHistory/" + session.getNode(mapPath).getIdentifier();
        // 600 tries × 100 ms give the 60 s limit; each try refreshes so entries saved by the run
        // appear.
        for (int i = 0; i < 600; i++) {
            session.refresh(false);
            if (session.nodeExists(history)) {
                for (NodeIterator it = session.getNode(history).getNodes(); it.hasNext();) {
                    Node entry = it.nextNode();
                    // Entries lacking outputName or outputStatus are skipped; the first entry
                    // matching both is returned.
                    if (entry.hasProperty("outputName") && output.equals(entry.getProperty("outputName").getString())
                            && entry.hasProperty("outputStatus") && "Finished".equals(entry.getProperty("outputStatus").getString())) {
                        return entry;
                    }
                }
            }
            Thread.sleep(100);
        }
        // AssertionError makes a run that never finishes fail the test rather than return null.
        throw new AssertionError(output + " did not finish");
    }

    /** Runs body with the publish model's steps replaced by the given steps of the split workflow, put back (in their order) afterwards. */
    static void withSplitSteps(Session session, String[] steps, Executable body) throws Throwable {
        String model = "/etc/workflow/models/publishditamap/jcr:content/model/nodes";
        // The whole nodes subtree is moved aside rather than deleted, so the original steps come
        // back unchanged.
        session.move(model, "/tmp-publish-steps");
        for (int i = 0; i < steps.length; i++) {
            // Nodes s0, s1 and so on, in array order, each with a metaData child holding the
            // step's PROCESS name.
            JcrUtils.getOrCreateByPath(model + "/s" + i + "/metaData", "nt:unstructured", session).setProperty("PROCESS", steps[i]);
        }
        // Saving makes the replaced steps visible to workflow runs started inside body.
        session.save();
        try {
            body.execute();
        } finally {
            // The temporary steps are removed first, because move needs its destination path to be
            // free.
            session.getNode(model).remove();
            session.move("/tmp-publish-steps", model);
            // Saving persists the restored model so later tests run the original steps.
            session.save();
        }
    }
}
