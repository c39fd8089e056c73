package host;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertTrue;

import java.io.InputStream;
import java.net.URLEncoder;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.nio.file.Path;
import javax.jcr.Node;
import javax.jcr.Session;
import org.apache.commons.io.IOUtils;
import org.apache.jackrabbit.commons.JcrUtils;
import org.json.JSONArray;
import org.json.JSONObject;
import org.junit.jupiter.api.Test;

/** A map's PDF preset published through the publish API runs the publish workflow, DITA-OT (a stand-in script) and stores the output. */
class PublishWorkflowTest {

    private static final String TOPIC = "<?xml version=\"1.0\"?>\n<!DOCTYPE topic PUBLIC \"-//OASIS//DTD DITA Topic//EN\" \"topic.dtd\">\n";

    @Test
    void pdfPresetIsPublished() throws Exception {
        Session session = TestHost.host().resourceResolver().adaptTo(Session.class);
        // renderer stand-in, set as the profile's DITA-OT script: writes <map>.<transtype> from the map's text
        Path script = Files.createTempFile("dita", ".sh");
        Files.writeString(script, "#!/bin/sh\nfor a in \"$@\"; do case \"$a\" in -Dargs.input=*) in=\"${a#*=}\";; -Doutput.dir=*) out=\"${a#*=}\";;"
                + " -Dtranstype=*) t=\"${a#*=}\";; -Dbasedir=*) b=\"${a#*=}\";; esac; done\ncase \"$out\" in /*) ;; *) out=\"$b/$out\";; esac\n"
                + "mkdir -p \"$out\" && n=$(basename \"$in\") && sed 's/<[^>]*>/ /g' \"$in\" > \"$out/${n%.*}.$t\"\n");
        script.toFile().setExecutable(true);
        JSONObject profile = new JSONArray(TestHost.send("GET", "/bin/fmdita/profiles?operation=getallprofiles", null, null).body()).getJSONObject(0);
        profile.getJSONObject("ditaot").put("antScript", script.toString());
        assertEquals(200, TestHost.send("POST", "/bin/fmdita/profiles", "application/x-www-form-urlencoded",
                "operation=updateprofile&mode=edit&data=" + URLEncoder.encode(profile.toString(), StandardCharsets.UTF_8)).statusCode());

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
}
