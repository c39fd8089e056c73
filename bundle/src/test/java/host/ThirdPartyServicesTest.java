package host;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertTrue;

import java.net.CookieManager;
import java.net.URI;
import java.net.URLEncoder;
import java.net.http.HttpClient;
import java.net.http.HttpRequest;
import java.net.http.HttpResponse;
import java.nio.charset.StandardCharsets;
import java.util.Base64;
import org.json.JSONObject;
import org.junit.jupiter.api.Test;

/** Sign-in to the CRM knowledge service and calls through the wrapper API, on the host's knowledge-base stand-ins. */
class ThirdPartyServicesTest {

    private static final String ADMIN = "Basic " + Base64.getEncoder().encodeToString("admin:admin".getBytes(StandardCharsets.UTF_8));

    /**
     * JUnit creates a new test instance per method, so each test gets its own cookie store.
     * Cookies set along the followed redirects are sent on its later calls.
     */
    private final HttpClient browser = HttpClient.newBuilder().cookieHandler(new CookieManager())
            .followRedirects(HttpClient.Redirect.ALWAYS).build();

    private static String enc(String s) {
        return URLEncoder.encode(s, StandardCharsets.UTF_8);
    }

    private HttpResponse<String> get(String url) throws Exception {
        return browser.send(HttpRequest.newBuilder(URI.create(url)).header("Authorization", ADMIN).build(),
                HttpResponse.BodyHandlers.ofString());
    }

    private HttpResponse<String> form(String url, String form) throws Exception {
        return browser.send(HttpRequest.newBuilder(URI.create(url)).header("Authorization", ADMIN)
                .header("Content-Type", "application/x-www-form-urlencoded")
                .POST(HttpRequest.BodyPublishers.ofString(form)).build(), HttpResponse.BodyHandlers.ofString());
    }

    /**
     * The authorize request is followed through the redirect to the host callback, which must
     * answer 200. Only then is the token requested with the given secret.
     */
    private String signIn(String crm, String host, String secret) throws Exception {
        String callback = host + "/bin/dxml/thirdparty/callback/salesforce";
        HttpResponse<String> back = get(crm + "/services/oauth2/authorize?response_type=code&client_id="
                + CrmServer.SF_CLIENT_ID + "&redirect_uri=" + enc(callback));
        assertEquals(200, back.statusCode(), back.body());
        // The CRM address is passed with a trailing "/".
        return get(host + "/bin/dxml/thirdparty/salesforce/token?address=" + enc(crm + "/") + "&clientId="
                + CrmServer.SF_CLIENT_ID + "&clientSecret=" + enc(secret) + "&redirectUri=" + enc(callback)).body();
    }

    @Test
    void signInGivesATokenOnceForEachCode() throws Exception {
        String crm = TestHost.host().getService(CrmServer.class).crmUrl();
        String host = "http://127.0.0.1:" + TestHost.port();
        String answer = signIn(crm, host, CrmServer.SF_CLIENT_SECRET);
        assertTrue(new JSONObject(answer).getString("access_token").length() > 10, answer);

        // Repeating the token request in the same cookie session, with placeholder credentials,
        // must yield 400 "Empty Credentials" and no second token.
        HttpResponse<String> again = get(host + "/bin/dxml/thirdparty/salesforce/token?address=" + enc(crm)
                + "&clientId=x&clientSecret=y&redirectUri=z");
        assertEquals(400, again.statusCode());
        assertTrue(again.body().contains("Empty Credentials"), again.body());
    }

    @Test
    void wrongSecretIsRefused() throws Exception {
        String crm = TestHost.host().getService(CrmServer.class).crmUrl();
        String answer = signIn(crm, "http://127.0.0.1:" + TestHost.port(), "not-the-secret");
        // Only the message is checked for a wrong secret, not the status code.
        assertTrue(answer.contains("Credentials received are not correct"), answer);
    }

    @Test
    void wrapperApiCreatesAndReadsRecordsWithTheToken() throws Exception {
        String crm = TestHost.host().getService(CrmServer.class).crmUrl();
        String host = "http://127.0.0.1:" + TestHost.port();
        String token = new JSONObject(signIn(crm, host, CrmServer.SF_CLIENT_SECRET)).getString("access_token");
        // The headers for the target call are sent as a JSON string inside one form field.
        String headers = new JSONObject().put("Authorization", "Bearer " + token).put("Content-Type", "application/json").toString();
        String objects = crm + "/services/data/v58.0/sobjects/Knowledge__kav";

        // The wrapper passes on the url, method, headers and data given, and returns the created
        // record's id.
        HttpResponse<String> made = form(host + "/bin/dxml/thirdparty/api", "url=" + enc(objects) + "&method=POST&headers="
                + enc(headers) + "&data=" + enc("{\"Title\":\"First topic\"}"));
        assertEquals(200, made.statusCode(), made.body());
        String id = new JSONObject(made.body()).getString("id");

        HttpResponse<String> read = form(host + "/bin/dxml/thirdparty/api", "url=" + enc(objects + "/" + id)
                + "&method=GET&headers=" + enc(headers));
        assertEquals("First topic", new JSONObject(read.body()).getString("Title"));

        // Headers without an Authorization entry are refused with 400 before any call is made.
        HttpResponse<String> noAuth = form(host + "/bin/dxml/thirdparty/api", "url=" + enc(objects)
                + "&method=GET&headers=" + enc("{\"Accept\":\"application/json\"}"));
        assertEquals(400, noAuth.statusCode());
        assertTrue(noAuth.body().contains("Empty Authorization token"), noAuth.body());
    }
}
