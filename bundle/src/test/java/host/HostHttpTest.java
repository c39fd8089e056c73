/*
 * Sends real HTTP requests to the test host through TestHost.send. One test checks that an API
 * servlet answers a missing parameter with its own JSON error. The other creates nodes with form
 * POSTs, reads them back as JSON, and then asks a servlet about them with GET, POST and PUT.
 */
package host;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertTrue;

import java.net.http.HttpResponse;
import org.junit.jupiter.api.Test;

/** The host stand-in serves the bundle's servlets over HTTP, and its default POST and GET. */
class HostHttpTest {

    /**
     * The default POST takes the name=value pairs of this body as node properties, such as
     * jcr:primaryType and cq:template.
     */
    private static final String FORM = "application/x-www-form-urlencoded";

    @Test
    void apiServletAnswersAMissingParameterWithItsOwnError() throws Exception {
        HttpResponse<String> response = TestHost.send("GET", "/bin/guides/v1/language/resolver", null, null);
        assertEquals(400, response.statusCode());
        assertEquals("{\"errorCode\":\"DXML_MESSAGE_0005\",\"errorMessage\":\"Language locale missing\"}", response.body());
    }

    @Test
    void slingServletReadsContentMadeByTheDefaultPost() throws Exception {
        // A 201 here means the node was created. The second POST adds its jcr:content child with
        // the template property that the checks below depend on.
        assertEquals(201, TestHost.send("POST", "/content/http-test/proj", FORM, "jcr:primaryType=nt:unstructured").statusCode());
        TestHost.send("POST", "/content/http-test/proj/jcr:content", FORM,
                "jcr:primaryType=nt:unstructured&cq:template=/libs/fmdita/projects/templates/default");
        assertTrue(TestHost.send("GET", "/content/http-test/proj/jcr:content.json", null, null).body()
                .contains("\"cq:template\": \"/libs/fmdita/projects/templates/default\""));
        assertEquals("true", TestHost.send("GET", "/bin/fmdita/isDitaProject?item=/content/http-test/proj", null, null).body());
        assertEquals("true", TestHost.send("POST", "/bin/fmdita/isDitaProject?item=/content/http-test/proj", FORM, "").body());
        // The servlet answers both GET and POST the same way, but PUT is rejected with 405.
        assertEquals(405, TestHost.send("PUT", "/bin/fmdita/isDitaProject?item=/content/http-test/proj", FORM, "").statusCode());
        // A path with no node gives 400 and a body of false; trim allows trailing whitespace after
        // that word.
        HttpResponse<String> missing = TestHost.send("GET", "/bin/fmdita/isDitaProject?item=/content/http-test/none", null, null);
        assertEquals(400, missing.statusCode());
        assertEquals("false", missing.body().trim());
    }
}
