package host;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertTrue;

import java.io.InputStream;
import java.net.URLEncoder;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.nio.file.Path;
import java.util.HashMap;
import java.util.Map;
import javax.jcr.Node;
import javax.jcr.NodeIterator;
import javax.jcr.Session;
import org.apache.commons.io.IOUtils;
import org.apache.jackrabbit.commons.JcrUtils;
import org.json.JSONArray;
import org.json.JSONObject;
import org.junit.jupiter.api.Test;

/** A map's PDF and site presets published through the publish API run the publish workflow and DITA-OT (a stand-in script): the PDF is stored, the site gets its topic pages. */
class PublishWorkflowTest {

    private static final String TOPIC = "<?xml version=\"1.0\"?>\n<!DOCTYPE topic PUBLIC \"-//OASIS//DTD DITA Topic//EN\" \"topic.dtd\">\n";

    @Test
    void pdfPresetIsPublished() throws Exception {
        Session session = TestHost.host().resourceResolver().adaptTo(Session.class);
        useRendererStandIn();
        JcrUtils.getOrCreateByPath("/content/dam/pubtest", "sling:Folder", session);
        session.save();
        PublishingConversionTest.importFiles("/content/dam/pubtest",
                "a.dita", TOPIC + "<topic id=\"a\"><title>Install</title><body><p>Install it.</p></body></topic>",
                "b.dita", TOPIC + "<topic id=\"b\"><title>Use</title><body><p>Use it.</p></body></topic>",
                "guide.ditamap", "<?xml version=\"1.0\"?>\n<!DOCTYPE map PUBLIC \"-//OASIS//DTD DITA Map//EN\" \"map.dtd\">\n"
                        + "<map><title>User guide</title><topicref href=\"a.dita\"/><topicref href=\"b.dita\"/></map>");
        Node preset = JcrUtils.getOrCreateByPath("/content/dam/pubtest/guide.ditamap/jcr:content/metadata/namedoutputs/pdf1", "nt:unstructured", session);
        preset.setProperty("fmdita-outputType", "PDF");
        preset.setProperty("fmdita-targetPath", "/content/dam/pubtest-out");
        session.save();

        String publish = "{\"data\":[{\"mapPath\":\"/content/dam/pubtest/guide.ditamap\",\"presetName\":\"%s\"}]}";
        assertEquals(200, TestHost.send("POST", "/bin/guides/v1/publish", "application/json", String.format(publish, "pdf1")).statusCode());
        String pdf = "/content/dam/pubtest-out/guide-ditamap.pdf/jcr:content/renditions/original/jcr:content";
        for (int i = 0; i < 150 && !session.nodeExists(pdf); i++) {
            Thread.sleep(100);
            session.refresh(false);
        }
        try (InputStream in = session.getNode(pdf).getProperty("jcr:data").getBinary().getStream()) {
            assertTrue(IOUtils.toString(in, StandardCharsets.UTF_8).contains("User guide"));
        }
        // a request without a preset name, and a preset the map does not have, are refused
        assertEquals(400, TestHost.send("POST", "/bin/guides/v1/publish", "application/json", String.format(publish, "")).statusCode());
        assertEquals(500, TestHost.send("POST", "/bin/guides/v1/publish", "application/json", String.format(publish, "none")).statusCode());
    }

    @Test
    void sitePresetMakesTopicPages() throws Exception {
        Session session = TestHost.host().resourceResolver().adaptTo(Session.class);
        useRendererStandIn();
        JcrUtils.getOrCreateByPath("/content/dam/sitetest/topics", "sling:Folder", session);
        session.save();
        PublishingConversionTest.importFiles("/content/dam/sitetest/topics",
                "a.dita", TOPIC + "<topic id=\"a\"><title>Install</title><body><p>Install it.</p></body></topic>",
                "b.dita", TOPIC + "<topic id=\"b\"><title>Use</title><body><p>Use it.</p></body></topic>");
        PublishingConversionTest.importFiles("/content/dam/sitetest", "guide.ditamap",
                "<?xml version=\"1.0\"?>\n<!DOCTYPE map PUBLIC \"-//OASIS//DTD DITA Map//EN\" \"map.dtd\">\n"
                        + "<map><title>Site guide</title><topicref href=\"topics/a.dita\"/><topicref href=\"topics/b.dita\"/></map>");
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
        assertEquals(200, TestHost.send("POST", "/bin/guides/v1/publish", "application/json", String.format(publish, "site1")).statusCode());
        assertEquals(200, TestHost.send("POST", "/bin/guides/v1/publish", "application/json", String.format(publish, "site2")).statusCode());
        String history = "/var/dxml/metadata/outputHistory/" + session.getNode("/content/dam/sitetest/guide.ditamap").getIdentifier();
        Map<String, Node> finished = new HashMap<>();
        for (int i = 0; i < 300 && finished.size() < 2; i++) {
            Thread.sleep(100);
            session.refresh(false);
            if (session.nodeExists(history)) {
                for (NodeIterator it = session.getNode(history).getNodes(); it.hasNext();) {
                    Node entry = it.nextNode();
                    if ("Finished".equals(entry.getProperty("outputStatus").getString())) {
                        finished.put(entry.getProperty("outputName").getString(), entry);
                    }
                }
            }
        }
        assertEquals("false", finished.get("site1").getProperty("ditaotFaliure").getString());
        String page = "/content/output/sites/sitetest/a/jcr:content/par";
        assertEquals("Install it.", session.getNode(page + "/p/_text").getProperty("text").getString());
        assertEquals("Install", session.getNode(page + "/title/_text").getProperty("text").getString());
        assertTrue(session.nodeExists("/content/output/sites/sitetest/b/jcr:content/par/p"));
        assertEquals("true", finished.get("site2").getProperty("ditaotFaliure").getString());
        assertTrue(!session.nodeExists("/content/output/sites/sitetest2/a"));
    }

    /**
     * Sets the profile's DITA-OT script to the renderer stand-in ditaot-standin.sh: it writes {@code <map>.<transtype>}
     * from the map's text and leaves DITA-OT's temp folder (map, topics, {@code .job.xml}).
     */
    static void useRendererStandIn() throws Exception {
        Path script = Files.createTempFile("dita", ".sh");
        try (InputStream in = PublishWorkflowTest.class.getResourceAsStream("ditaot-standin.sh")) {
            Files.copy(in, script, java.nio.file.StandardCopyOption.REPLACE_EXISTING);
        }
        script.toFile().setExecutable(true);
        JSONObject profile = new JSONArray(TestHost.send("GET", "/bin/fmdita/profiles?operation=getallprofiles", null, null).body()).getJSONObject(0);
        profile.getJSONObject("ditaot").put("antScript", script.toString());
        assertEquals(200, TestHost.send("POST", "/bin/fmdita/profiles", "application/x-www-form-urlencoded",
                "operation=updateprofile&mode=edit&data=" + URLEncoder.encode(profile.toString(), StandardCharsets.UTF_8)).statusCode());
    }
}
