/*
 * Drives the citations endpoint. POST takes one or more form-encoded citations parameters, each
 * holding one JSON object; PUT and DELETE take query parameters, and GET lists the citations. The
 * tests use distinct ids, so the stored citations they share do not collide.
 */
package host;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertTrue;

import java.net.URLEncoder;
import java.net.http.HttpResponse;
import java.nio.charset.StandardCharsets;
import org.junit.jupiter.api.Test;

/** The citations API: citations kept in one XML file, unique fields checked, errors per entry. */
class CitationsApiTest {

    private static final String API = "/bin/guides/v1/citations";
    private static final String FORM = "application/x-www-form-urlencoded";

    /**
     * URL-encodes the JSON, so the same helper serves both a form body and a query string.
     */
    private static String param(String name, String json) {
        return name + "=" + URLEncoder.encode(json, StandardCharsets.UTF_8);
    }

    @Test
    void citationsAreAddedReplacedListedAndDeleted() throws Exception {
        // Two citations parameters in one POST add both entries, and the response echoes each one.
        HttpResponse<String> added = TestHost.send("POST", API, FORM,
                param("citations", "{\"id\":\"t1\",\"title\":\"One\",\"isbn\":\"9001\"}") + "&"
                        + param("citations", "{\"id\":\"t2\",\"title\":\"Two\",\"doi\":\"10.9/two\"}"));
        assertEquals(200, added.statusCode());
        assertTrue(added.body().contains("\"id\":\"t1\"") && added.body().contains("\"id\":\"t2\""));

        // PUT replaces the citation with the matching id; the new title is checked in the
        // response.
        HttpResponse<String> replaced = TestHost.send("PUT", API + "?" + param("citation", "{\"id\":\"t2\",\"title\":\"Two again\"}"), null, null);
        assertTrue(replaced.body().contains("\"title\":\"Two again\""));
        assertTrue(TestHost.send("DELETE", API + "?citationId=t1", null, null).body().startsWith("{\"success\":true"));

        String all = TestHost.send("GET", API, null, null).body();
        // GET returns an object keyed by citation id, so t2 remains and the deleted t1 is gone.
        assertTrue(all.contains("\"t2\":{") && !all.contains("\"t1\":{"));
    }

    @Test
    void uniqueFieldsAndUnknownIdsAreReportedPerEntry() throws Exception {
        TestHost.send("POST", API, FORM, param("citations", "{\"id\":\"u1\",\"isbn\":\"777\"}"));
        // u1 already holds isbn 777, so u2 fails only its own entry. The citation is null, the
        // code is RESOURCE_EXISTS and the error field is isbn.
        String clash = TestHost.send("POST", API, FORM, param("citations", "{\"id\":\"u2\",\"isbn\":\"777\"}")).body();
        assertEquals("[{\"success\":false,\"citation\":null,\"errorCode\":\"RESOURCE_EXISTS\",\"errorField\":\"isbn\",\"citationId\":\"u2\"}]", clash);
        // Reusing an existing id is reported in the same way, with errorField id.
        String sameId = TestHost.send("POST", API, FORM, param("citations", "{\"id\":\"u1\"}")).body();
        assertTrue(sameId.contains("\"errorField\":\"id\""));
        assertTrue(TestHost.send("DELETE", API + "?citationId=none", null, null).body().contains("RESOURCE_DOES_NOT_EXISTS"));
        assertTrue(TestHost.send("PUT", API + "?" + param("citation", "{\"id\":\"none\"}"), null, null).body().contains("RESOURCE_DOES_NOT_EXISTS"));
    }

    @Test
    void emptyOrMalformedRequestsAreRejected() throws Exception {
        // An empty body is refused as a whole with status 400 and code DXML_MESSAGE_0005.
        HttpResponse<String> empty = TestHost.send("POST", API, FORM, "");
        assertEquals(400, empty.statusCode());
        assertEquals("{\"errorCode\":\"DXML_MESSAGE_0005\",\"errorMessage\":\"json string is empty\"}", empty.body());
        // One valid entry next to one that is not JSON still fails the whole request with status
        // 400.
        assertEquals(400, TestHost.send("POST", API, FORM, param("citations", "{\"id\":\"ok\"}") + "&citations=nope").statusCode());
        assertEquals("{\"errorCode\":\"DXML_MESSAGE_0005\",\"errorMessage\":\"citationId is empty\"}",
                TestHost.send("DELETE", API, null, null).body());
    }
}
