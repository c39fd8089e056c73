package host;

import java.net.URI;
import java.net.http.HttpClient;
import java.net.http.HttpRequest;
import java.net.http.HttpResponse;
import java.nio.charset.StandardCharsets;
import java.util.Base64;

/** The host stand-in with the bundle loaded, started once for the whole test run and shared by the tests. */
final class TestHost {

    /**
     * Both fields are set together, once, inside host(). Every accessor calls host() first so that
     * http is never null.
     */
    private static Host host;
    private static HttpFrontEnd http;

    private TestHost() {
    }

    /**
     * synchronized so that tests running in parallel start only one host.
     */
    static synchronized Host host() throws Exception {
        if (host == null) {
            host = Host.start();
            // Port 0 lets the system pick a free port, and port() reports the one actually bound.
            http = new HttpFrontEnd(host, 0);
        }
        return host;
    }

    /** Port of the running host's HTTP front end. */
    static int port() throws Exception {
        host();
        return http.port();
    }

    /** Sends a request to the running host as the admin user; body null for none. */
    static HttpResponse<String> send(String method, String pathAndQuery, String contentType, String body) throws Exception {
        host();
        // Every request goes to loopback with Basic auth as admin. A new HttpClient per call means
        // no cookies carry over between calls.
        HttpRequest.Builder request = HttpRequest.newBuilder(URI.create("http://127.0.0.1:" + http.port() + pathAndQuery))
                .header("Authorization", "Basic " + Base64.getEncoder().encodeToString("admin:admin".getBytes(StandardCharsets.UTF_8)))
                .method(method, body == null ? HttpRequest.BodyPublishers.noBody() : HttpRequest.BodyPublishers.ofString(body));
        if (contentType != null) {
            request.header("Content-Type", contentType);
        }
        return HttpClient.newHttpClient().send(request.build(), HttpResponse.BodyHandlers.ofString());
    }
}
