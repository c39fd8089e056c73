/*
 * Tests publishing of DITA maps and books through presets whose generator property is set to fmps,
 * and the html_to_dita workflow that turns basic HTML into topics. A one-time setup imports one
 * topic and a map that references it under DIR. Each publishing test writes a preset node under
 * the map's metadata, posts to the publish endpoint, and waits through
 * PublishWorkflowTest.finished for the run's record. It then checks the output path, the stored
 * rendition text or the failure flag. All tests share one static JCR session, so the tests that
 * wait on background workflows refresh it before reading what those workflows saved.
 */
package host;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertTrue;

import com.day.cq.dam.api.AssetManager;
import com.day.cq.workflow.WorkflowService;
import com.day.cq.workflow.WorkflowSession;
import com.day.cq.workflow.exec.WorkflowData;
import java.io.ByteArrayInputStream;
import java.io.InputStream;
import java.nio.charset.StandardCharsets;
import javax.jcr.Node;
import javax.jcr.Session;
import org.apache.commons.io.IOUtils;
import org.apache.jackrabbit.commons.JcrUtils;
import org.junit.jupiter.api.BeforeAll;
import org.junit.jupiter.api.Test;

/** Presets whose generator is the publishing server: the publish steps hand the map to it and record what comes back. */
class FmpsPublishingTest {

    /**
     * Every asset this class imports lives under DIR, while each preset writes to its own sibling
     * folder so that each result can be checked on its own.
     */
    private static final String DIR = "/content/dam/fmpstest";
    private static final String MAP = DIR + "/guide.ditamap";
    private static final String TOPIC = "<?xml version=\"1.0\"?>\n<!DOCTYPE topic PUBLIC \"-//OASIS//DTD DITA Topic//EN\" \"topic.dtd\">\n";
    /**
     * Set once in the BeforeAll method and shared by every test, so a node saved by one test is
     * visible to the others.
     */
    private static Session session;

    /**
     * Runs once before any test: the folder is created and saved first so the import can place
     * files in it, then the topic and a map referencing a.dita by relative href are imported. The
     * map title Server guide is what later appears in the output paths and the PDF text.
     */
    @BeforeAll
    static void map() throws Exception {
        session = TestHost.host().resourceResolver().adaptTo(Session.class);
        JcrUtils.getOrCreateByPath(DIR, "sling:Folder", session);
        session.save();
        PublishingConversionTest.importFiles(DIR,
                "a.dita", TOPIC + "<topic id=\"a\"><title>Install</title><body><p>Install it.</p></body></topic>",
                "guide.ditamap", "<?xml version=\"1.0\"?>\n<!DOCTYPE map PUBLIC \"-//OASIS//DTD DITA Map//EN\" \"map.dtd\">\n"
                        + "<map><title>Server guide</title><topicref href=\"a.dita\"/></map>");
    }

    /**
     * Creates or reuses the named preset node under the map's metadata/namedoutputs. The generator
     * argument is a property name, such as fmdita-pdfGenerator or fmdita-epubGenerator, and its
     * value is always fmps. The node is saved at once so the publish request can see it.
     */
    private static void preset(String preset, String type, String generator, String target) throws Exception {
        Node node = JcrUtils.getOrCreateByPath(MAP + "/jcr:content/metadata/namedoutputs/" + preset, "nt:unstructured", session);
        node.setProperty("fmdita-outputType", type);
        node.setProperty(generator, "fmps");
        node.setProperty("fmdita-targetPath", target);
        session.save();
    }

    private static void publish(String... presets) throws Exception {
        StringBuilder data = new StringBuilder();
        for (String preset : presets) {
            // Adds a comma before every entry but the first, so publish("a", "b") posts
            // {"data":[{...\"presetName\":\"a\"},{...\"presetName\":\"b\"}]}. Only the 200 answer
            // is checked here; the caller waits for the runs to finish separately.
            data.append(data.length() == 0 ? "" : ",").append("{\"mapPath\":\"" + MAP + "\",\"presetName\":\"" + preset + "\"}");
        }
        assertEquals(200, TestHost.send("POST", "/bin/guides/v1/publish", "application/json", "{\"data\":[" + data + "]}").statusCode());
    }

    /**
     * Reads the original rendition's binary of a DAM asset as UTF-8 text, and the stream is closed
     * by try-with-resources. If the asset or its rendition is absent, the getNode call throws and
     * the test fails.
     */
    private static String text(String asset) throws Exception {
        try (InputStream in = session.getNode(asset + "/jcr:content/renditions/original/jcr:content").getProperty("jcr:data")
                .getBinary().getStream()) {
            return IOUtils.toString(in, StandardCharsets.UTF_8);
        }
    }

    @Test
    void pdfComesBackFromTheServerAndAFailedRunIsRecorded() throws Exception {
        // The fmpsvalidation endpoint must report the server as valid before any preset relies on
        // it.
        assertTrue(TestHost.send("GET", "/bin/guides/fmpsvalidation", null, null).body().contains("\"valid\":true"));
        preset("fmpdf", "PDF", "fmdita-pdfGenerator", "/content/dam/fmpstest-out");
        preset("fmpdf2", "PDF", "fmdita-pdfGenerator", "/content/dam/fmpstest-out2");
        preset("fmepub", "EPUB", "fmdita-epubGenerator", "/content/dam/fmpstest-epub");
        // all at once: each run keeps its own server task
        publish("fmpdf", "fmpdf2", "fmepub");
        for (String target : new String[] {"/content/dam/fmpstest-out", "/content/dam/fmpstest-out2"}) {
            // Only the second target ends in 2, so /content/dam/fmpstest-out is paired with fmpdf
            // and /content/dam/fmpstest-out2 with fmpdf2.
            Node pdf = PublishWorkflowTest.finished(session, MAP, target.endsWith("2") ? "fmpdf2" : "fmpdf");
            // The output path is built from target, map title, output type and title plus .pdf,
            // for example /content/dam/fmpstest-out/Server guide/PDF/Server guide.pdf.
            assertEquals(target + "/Server guide/PDF/Server guide.pdf", pdf.getProperty("outputPath").getString());
            assertTrue(text(target + "/Server guide/PDF/Server guide.pdf").contains("Server guide"));
        }
        // the server fails a format it does not render: the run is recorded as failed, nothing is published
        assertEquals("true", PublishWorkflowTest.finished(session, MAP, "fmepub").getProperty("ditaotFaliure").getString());
        assertTrue(!session.nodeExists(MAP + "/jcr:content/metadata/namedoutputs/fmepub/fmdita-lastPublishedPath"));
    }

    @Test
    void theSplitWorkflowsServerStepPublishesThePdf() throws Throwable {
        // These are the step titles of the split publish workflow, in run order, and the third is
        // the server step. The next test passes the same list without it.
        String[] steps = {"DXML: Publish Preparation from DITAMAP", "DXML: Generate DITA OT from DITAMAP",
                "DXML: Generate FMPS from DITAMAP", "DXML: Publish Post Generation from DITAMAP"};
        // The preset write, the publish call and the checks all run inside withSplitSteps, so they
        // happen while a workflow made of exactly these steps is in effect.
        PublishWorkflowTest.withSplitSteps(session, steps, () -> {
            preset("fmsplit", "PDF", "fmdita-pdfGenerator", "/content/dam/fmpstest-split");
            publish("fmsplit");
            Node pdf = PublishWorkflowTest.finished(session, MAP, "fmsplit");
            assertEquals("/content/dam/fmpstest-split/Server guide/PDF/Server guide.pdf", pdf.getProperty("outputPath").getString());
            assertTrue(text("/content/dam/fmpstest-split/Server guide/PDF/Server guide.pdf").contains("Server guide"));
        });
    }

    @Test
    void aSplitWorkflowWithoutTheServerStepRecordsAFailedRun() throws Throwable {
        String[] steps = {"DXML: Publish Preparation from DITAMAP", "DXML: Generate DITA OT from DITAMAP",
                "DXML: Publish Post Generation from DITAMAP"};
        PublishWorkflowTest.withSplitSteps(session, steps, () -> {
            preset("fmnostep", "PDF", "fmdita-pdfGenerator", "/content/dam/fmpstest-nostep");
            publish("fmnostep");
            // no step generates the server's PDF: the run ends as failed instead of staying open
            assertEquals("true", PublishWorkflowTest.finished(session, MAP, "fmnostep").getProperty("ditaotFaliure").getString());
        });
    }

    @Test
    void ditaPresetOnABookGivesTopicsThroughBasicHtml() throws Exception {
        // A book whose two chapters are .fm files. Its DITA preset, unlike the presets above, sets
        // no generator property.
        String book = DIR + "/manual.book";
        PublishingConversionTest.importFiles(DIR, "manual.book",
                "<book><title>Pump manual</title><chapter href=\"install.fm\"/><chapter href=\"run.fm\"/></book>",
                "install.fm", "<title>Install the pump</title>Bolt it down.", "run.fm", "<title>Run the pump</title>Press start.");
        Node node = JcrUtils.getOrCreateByPath(book + "/jcr:content/metadata/namedoutputs/fmdita", "nt:unstructured", session);
        node.setProperty("fmdita-outputType", "DITA");
        node.setProperty("fmdita-targetPath", "/content/dam/fmpstest-dita");
        session.save();
        assertEquals(200, TestHost.send("POST", "/bin/guides/v1/publish", "application/json",
                "{\"data\":[{\"mapPath\":\"" + book + "\",\"presetName\":\"fmdita\"}]}").statusCode());
        // For a DITA preset the recorded outputPath is the target folder prefixed with
        // /assets.html, not a file path.
        assertEquals("/assets.html/content/dam/fmpstest-dita", PublishWorkflowTest.finished(session, book, "fmdita").getProperty("outputPath").getString());
        // the server's basic HTML pages converted by "Convert html to DITA": a map and a topic per page
        for (int i = 0; i < 100 && !session.nodeExists("/content/dam/fmpstest-dita/manual.ditamap"); i++) {
            Thread.sleep(100);
            session.refresh(false);
        }
        assertTrue(text("/content/dam/fmpstest-dita/manual.ditamap").contains("<topicref href=\"install.dita\""));
        assertTrue(text("/content/dam/fmpstest-dita/install.dita").contains("<p>Bolt it down.</p>"));
        assertTrue(text("/content/dam/fmpstest-dita/run.dita").contains("<title>Run the pump</title>"));
    }

    @Test
    void basicHtmlWithoutAnIndexPageStillGivesItsTopics() throws Exception {
        // Only install.html is created in the Basic HTML folder, with no index page, and the
        // html_to_dita model is then started directly on the parent folder.
        TestHost.host().resourceResolver().adaptTo(AssetManager.class).createAsset("/content/dam/fmpstest-noindex/Basic HTML/install.html",
                new ByteArrayInputStream("<html><head><title>Install the pump</title></head><body><h1>Install the pump</h1><p>Bolt it down.</p></body></html>"
                        .getBytes(StandardCharsets.UTF_8)), "text/html", true);
        WorkflowSession wf = TestHost.host().getService(WorkflowService.class).getWorkflowSession(session);
        // The JCR_PATH payload names the source folder, and destPath in the metadata map names the
        // folder that receives the topics.
        WorkflowData data = wf.newWorkflowData("JCR_PATH", "/content/dam/fmpstest-noindex");
        data.getMetaDataMap().put("destPath", "/content/dam/fmpstest-noindex-dita");
        wf.startWorkflow(wf.getModel("/etc/workflow/models/html_to_dita/jcr:content/model"), data);
        for (int i = 0; i < 100 && !session.nodeExists("/content/dam/fmpstest-noindex-dita/install.dita"); i++) {
            Thread.sleep(100);
            session.refresh(false);
        }
        assertTrue(text("/content/dam/fmpstest-noindex-dita/install.dita").contains("<p>Bolt it down.</p>"));
    }

    @Test
    void aConversionThatFailsFailsItsWorkflowAndLeavesTheOutputUnfinished() throws Exception {
        // A history node whose outputStatus starts as Post-Publishing. After the conversion fails,
        // the status must be unchanged.
        Node history = JcrUtils.getOrCreateByPath("/var/fmpstest/history", "nt:unstructured", session);
        history.setProperty("outputStatus", "Post-Publishing");
        session.save();
        WorkflowSession wf = TestHost.host().getService(WorkflowService.class).getWorkflowSession(session);
        // The payload folder fmpstest-gone is never created anywhere in this class, which is what
        // makes the conversion fail.
        WorkflowData data = wf.newWorkflowData("JCR_PATH", "/content/dam/fmpstest-gone");
        data.getMetaDataMap().put("destPath", "/content/dam/fmpstest-gone-dita");
        data.getMetaDataMap().put("outputHistoryPath", history.getPath());
        // The cast to HostWorkflows.Instance gives access to getState. The loop waits while the
        // state is RUNNING, for up to about 10 s, and the state must then be ABORTED.
        HostWorkflows.Instance instance = (HostWorkflows.Instance) wf.getWorkflow(
                wf.startWorkflow(wf.getModel("/etc/workflow/models/html_to_dita/jcr:content/model"), data).getId());
        for (int i = 0; i < 100 && "RUNNING".equals(instance.getState()); i++) {
            Thread.sleep(100);
        }
        assertEquals("ABORTED", instance.getState());
        // The session is refreshed before reading the history node, so a status saved by the
        // workflow would be seen.
        session.refresh(false);
        assertEquals("Post-Publishing", history.getProperty("outputStatus").getString());
    }
}
