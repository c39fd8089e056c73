// The host stand-in's HTTP sessions: kept across requests by a cookie, as the host's servlet container keeps them.
package host;

import com.sun.net.httpserver.HttpExchange;
import java.util.Map;
import java.util.concurrent.ConcurrentHashMap;
import javax.servlet.http.HttpSession;
import org.apache.sling.api.resource.ResourceResolver;
import org.apache.sling.servlethelpers.MockHttpSession;
import org.apache.sling.testing.mock.sling.servlet.MockSlingHttpServletRequest;
import org.osgi.framework.BundleContext;

final class HttpSessions {

    static final String COOKIE = "JSESSIONID";

    /**
     * Sessions here are never timed out or removed, unlike a container's.
     */
    private static final Map<String, MockHttpSession> SESSIONS = new ConcurrentHashMap<>();

    private HttpSessions() {
    }

    /**
     * A request whose session is the one its cookie names (a session made during the request is sent as a cookie), and
     * whose protocol is the request line's.
     */
    static MockSlingHttpServletRequest request(ResourceResolver resolver, BundleContext context, HttpExchange exchange) {
        String id = cookie(exchange.getRequestHeaders().getFirst("Cookie"));
        return new MockSlingHttpServletRequest(resolver, context) {
            // as a container gives it: HttpServlet answers a method the servlet lacks with 405 on HTTP/1.1
            @Override
            public String getProtocol() {
                return exchange.getProtocol();
            }

            @Override
            public HttpSession getSession(boolean create) {
                MockHttpSession known = id == null ? null : SESSIONS.get(id);
                if (known != null && !known.isInvalidated()) {
                    known.setNew(false);
                    return known;
                }
                HttpSession made = super.getSession(create);
                if (made instanceof MockHttpSession && !SESSIONS.containsKey(made.getId())) {
                    SESSIONS.put(made.getId(), (MockHttpSession) made);
                    exchange.getResponseHeaders().add("Set-Cookie", COOKIE + "=" + made.getId() + "; Path=/; HttpOnly");
                }
                return made;
            }
        };
    }

    private static String cookie(String header) {
        if (header == null) {
            return null;
        }
        for (String part : header.split(";")) {
            String[] kv = part.trim().split("=", 2);
            if (kv.length == 2 && kv[0].equals(COOKIE)) {
                return kv[1];
            }
        }
        return null;
    }
}
