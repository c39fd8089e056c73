package host;

import static org.junit.jupiter.api.Assertions.assertEquals;

import java.io.ByteArrayInputStream;
import java.net.URLEncoder;
import java.nio.charset.StandardCharsets;
import javax.jcr.Node;
import javax.jcr.Session;
import org.apache.jackrabbit.commons.JcrUtils;
import org.json.JSONArray;
import org.json.JSONObject;
import org.junit.jupiter.api.BeforeAll;
import org.junit.jupiter.api.Test;

/** The schematron servlets of part 012: a schema file's validity, and the failed assertions of a document. */
class SchematronServletsTest {

    private static final String FORM = "application/x-www-form-urlencoded";

    /**
     * The schemas are written once for the class. rules.sch asserts that a topic has a shortdesc
     * and a title shorter than 12 characters ("<" is escaped as &lt;). broken.sch is not XML.
     */
    @BeforeAll
    static void schemas() throws Exception {
        Session session = TestHost.host().resourceResolver().adaptTo(Session.class);
        Node folder = JcrUtils.getOrCreateByPath("/content/dam/schematron-test", "sling:Folder", session);
        String rules = "<schema xmlns=\"http://purl.oclc.org/dsdl/schematron\"><pattern><rule context=\"topic\">"
                + "<assert test=\"shortdesc\">A topic needs a short description.</assert>"
                + "<assert test=\"string-length(title) &lt; 12\">The title is too long.</assert></rule></pattern></schema>";
        JcrUtils.putFile(folder, "rules.sch", "application/xml", new ByteArrayInputStream(rules.getBytes(StandardCharsets.UTF_8)));
        JcrUtils.putFile(folder, "broken.sch", "application/xml", new ByteArrayInputStream("not a schema".getBytes(StandardCharsets.UTF_8)));
        session.save();
    }

    private static String validate(String xml) throws Exception {
        // The xml value is URL-encoded because it contains "<", "=" and quotes.
        return TestHost.send("POST", "/bin/dxml/schematron", FORM, "schema=/content/dam/schematron-test/rules.sch&xml="
                + URLEncoder.encode(xml, StandardCharsets.UTF_8)).body();
    }

    @Test
    void schemaFileValidity() throws Exception {
        String servlet = "/bin/dxml/schematron/validate";
        assertEquals(true, new JSONObject(TestHost.send("POST", servlet, FORM, "file=/content/dam/schematron-test/rules.sch").body()).getBoolean("valid"));
        // Both an unparsable schema and a missing file give valid false rather than an error
        // status. Only an empty file parameter gives 400.
        assertEquals(false, new JSONObject(TestHost.send("POST", servlet, FORM, "file=/content/dam/schematron-test/broken.sch").body()).getBoolean("valid"));
        assertEquals(false, new JSONObject(TestHost.send("POST", servlet, FORM, "file=/content/dam/schematron-test/none.sch").body()).getBoolean("valid"));
        assertEquals(400, TestHost.send("POST", servlet, FORM, "file=").statusCode());
    }

    @Test
    void failedAssertionsOfADocument() throws Exception {
        // "A much longer title" is 19 characters and the topic has no shortdesc, so both asserts
        // fail. The title failure comes second, at the /topic location.
        JSONArray failed = new JSONObject(validate("<topic id=\"t\"><title>A much longer title</title></topic>")).getJSONArray("validations");
        assertEquals(2, failed.length());
        assertEquals("The title is too long.", failed.getJSONObject(1).getString("text"));
        assertEquals("/topic", failed.getJSONObject(1).getString("location"));
        // A 5-character title plus a shortdesc passes both asserts.
        assertEquals(0, new JSONObject(validate("<topic id=\"t\"><title>Short</title><shortdesc>s</shortdesc></topic>"))
                .getJSONArray("validations").length());
        // Markup that does not parse, and an empty xml value, are both answered with 400.
        assertEquals(400, TestHost.send("POST", "/bin/dxml/schematron", FORM, "schema=/content/dam/schematron-test/rules.sch&xml=not+xml").statusCode());
        assertEquals(400, TestHost.send("POST", "/bin/dxml/schematron", FORM, "schema=/content/dam/schematron-test/rules.sch&xml=").statusCode());
    }

    private static String fileAgainstRules(String xml) throws Exception {
        // The schema path travels as the "path" field next to the uploaded file. The servlet
        // answers with a bare "true" or "false".
        String body = "--b\r\nContent-Disposition: form-data; name=\"path\"\r\n\r\n/content/dam/schematron-test/rules.sch\r\n"
                + "--b\r\nContent-Disposition: form-data; name=\"file\"; filename=\"t.dita\"\r\nContent-Type: application/xml\r\n\r\n"
                + xml + "\r\n--b--\r\n";
        return TestHost.send("POST", "/bin/fmdita/schematron", "multipart/form-data; boundary=b", body).body();
    }

    @Test
    void uploadedFileAgainstASchema() throws Exception {
        assertEquals("true", fileAgainstRules("<topic id=\"t\"><title>Short</title><shortdesc>s</shortdesc></topic>"));
        assertEquals("false", fileAgainstRules("<topic id=\"t\"><title>Short</title></topic>"));
        // a topic's usual DOCTYPE: its DTD is not fetched
        assertEquals("true", fileAgainstRules("<!DOCTYPE topic PUBLIC \"-//OASIS//DTD DITA Topic//EN\" \"topic.dtd\">"
                + "<topic id=\"t\"><title>Short</title><shortdesc>s</shortdesc></topic>"));
    }
}
