// Stand-in for the outside CRM knowledge service that the bundle signs in to and calls by URL: a small working
// replacement on 127.0.0.1 (OAuth authorization-code sign-in for one connected app, records under a bearer token),
// data kept in memory. Started with the host together with the table-service stand-in (KnowledgeBaseServer).
package host;

import com.sun.net.httpserver.HttpExchange;
import com.sun.net.httpserver.HttpServer;
import java.io.IOException;
import java.io.OutputStream;
import java.net.InetSocketAddress;
import java.net.URLDecoder;
import java.nio.charset.StandardCharsets;
import java.util.ArrayList;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;
import java.util.UUID;
import java.util.concurrent.ConcurrentHashMap;
import org.json.JSONArray;
import org.json.JSONObject;

public final class CrmServer implements AutoCloseable {

    /** The one connected app of the CRM service, from -Dsalesforce.clientId / -Dsalesforce.clientSecret. */
    public static final String SF_CLIENT_ID = System.getProperty("salesforce.clientId", "guides-app");
    public static final String SF_CLIENT_SECRET = System.getProperty("salesforce.clientSecret", "guides-app-secret");

    private static CrmServer running;

    private final HttpServer crmServer;
    /** authorization code -> client id and redirect uri it was issued for */
    private final Map<String, String[]> codes = new ConcurrentHashMap<>();
    private final Map<String, String> tokens = new ConcurrentHashMap<>();
    /** sobject type -> id -> record */
    private final Map<String, Map<String, JSONObject>> sobjects = new ConcurrentHashMap<>();

    private CrmServer(int crmPort) throws IOException {
        crmServer = HttpServer.create(new InetSocketAddress("127.0.0.1", crmPort), 0);
        crmServer.createContext("/", e -> handle(e, this::crm));
        crmServer.start();
    }

    /** Starts this service and the table service once per JVM (port from -Dsalesforce.port, else a free one). */
    public static synchronized CrmServer start() {
        if (running == null) {
            try {
                KnowledgeBaseServer.start();
                running = new CrmServer(Integer.getInteger("salesforce.port", 0));
            } catch (IOException e) {
                throw new java.io.UncheckedIOException(e);
            }
            System.out.println("Knowledge-base stand-ins: table service on " + KnowledgeBaseServer.url()
                    + ", CRM service on " + running.crmUrl() + " (client " + SF_CLIENT_ID + ")");
        }
        return running;
    }

    public String crmUrl() {
        return "http://127.0.0.1:" + crmServer.getAddress().getPort();
    }

    @Override
    public synchronized void close() {
        crmServer.stop(0);
        running = null;
    }

    private interface Handler {
        Reply serve(HttpExchange exchange, String path, Map<String, String> query, byte[] body) throws Exception;
    }

    private static final class Reply {
        final int status;
        final String body;
        final String location;

        Reply(int status, Object body) {
            this(status, body, null);
        }

        Reply(int status, Object body, String location) {
            this.status = status;
            this.body = body == null ? null : body.toString();
            this.location = location;
        }
    }

    private static void handle(HttpExchange exchange, Handler handler) throws IOException {
        try {
            byte[] body = exchange.getRequestBody().readAllBytes();
            Reply reply;
            try {
                reply = handler.serve(exchange, exchange.getRequestURI().getPath(),
                        form(exchange.getRequestURI().getRawQuery()), body);
            } catch (Exception e) {
                reply = new Reply(400, new JSONObject().put("error", new JSONObject().put("message", String.valueOf(e))));
            }
            if (reply.location != null) {
                exchange.getResponseHeaders().set("Location", reply.location);
            }
            byte[] out = reply.body == null ? new byte[0] : reply.body.getBytes(StandardCharsets.UTF_8);
            exchange.getResponseHeaders().set("Content-Type", "application/json;charset=utf-8");
            exchange.sendResponseHeaders(reply.status, out.length == 0 ? -1 : out.length);
            if (out.length > 0) {
                try (OutputStream os = exchange.getResponseBody()) {
                    os.write(out);
                }
            }
        } finally {
            exchange.close();
        }
    }

    static Map<String, String> form(String raw) {
        Map<String, String> map = new LinkedHashMap<>();
        if (raw == null || raw.isEmpty()) {
            return map;
        }
        for (String pair : raw.split("&")) {
            int eq = pair.indexOf('=');
            String key = URLDecoder.decode(eq < 0 ? pair : pair.substring(0, eq), StandardCharsets.UTF_8);
            map.put(key, eq < 0 ? "" : URLDecoder.decode(pair.substring(eq + 1), StandardCharsets.UTF_8));
        }
        return map;
    }

    // ---- CRM service: /services/oauth2/authorize, /services/oauth2/token, /services/data/{v}/sobjects/... ----

    private Reply crm(HttpExchange exchange, String path, Map<String, String> query, byte[] body) {
        String method = exchange.getRequestMethod();
        if (path.equals("/services/oauth2/authorize") && method.equals("GET")) {
            String redirect = query.get("redirect_uri");
            if (!SF_CLIENT_ID.equals(query.get("client_id")) || redirect == null || redirect.isEmpty()) {
                return new Reply(400, new JSONObject().put("error", "invalid_client_id")
                        .put("error_description", "client identifier invalid"));
            }
            String code = UUID.randomUUID().toString();
            codes.put(code, new String[] { SF_CLIENT_ID, redirect });
            // The code is issued and the browser redirected at once, with no sign-in page, any
            // non-empty redirect_uri accepted and response_type not checked; the CRM service shows
            // its login page and takes only the connected app's registered callback URL.
            return new Reply(302, null, redirect + (redirect.contains("?") ? "&" : "?") + "code=" + code);
        }
        if (path.equals("/services/oauth2/token") && method.equals("POST")) {
            return token(form(new String(body, StandardCharsets.UTF_8)));
        }
        String[] parts = path.replaceAll("^/+|/+$", "").split("/");
        if (parts.length >= 5 && parts[0].equals("services") && parts[1].equals("data") && parts[3].equals("sobjects")) {
            String auth = exchange.getRequestHeaders().getFirst("Authorization");
            if (auth == null || !auth.startsWith("Bearer ") || !tokens.containsKey(auth.substring(7).trim())) {
                return new Reply(401, new JSONArray().put(new JSONObject().put("errorCode", "INVALID_SESSION_ID")
                        .put("message", "Session expired or invalid")));
            }
            return sobject(method, parts[4], parts.length > 5 ? parts[5] : null, body);
        }
        return new Reply(404, new JSONArray().put(new JSONObject().put("errorCode", "NOT_FOUND")
                .put("message", "The requested resource does not exist")));
    }

    private Reply token(Map<String, String> form) {
        // Only the authorization-code grant is accepted here, while the CRM service also takes
        // refresh-token and other grants.
        if (!"authorization_code".equals(form.get("grant_type"))) {
            return new Reply(400, new JSONObject().put("error", "unsupported_grant_type")
                    .put("error_description", "grant type not supported"));
        }
        if (!SF_CLIENT_ID.equals(form.get("client_id")) || !SF_CLIENT_SECRET.equals(form.get("client_secret"))) {
            return new Reply(400, new JSONObject().put("error", "invalid_client")
                    .put("error_description", "invalid client credentials"));
        }
        // A code here lasts until it is redeemed, while the CRM service's codes expire after a
        // short time.
        String[] issued = form.get("code") == null ? null : codes.remove(form.get("code"));
        if (issued == null || !issued[1].equals(form.get("redirect_uri"))) {
            return new Reply(400, new JSONObject().put("error", "invalid_grant")
                    .put("error_description", "authentication failure"));
        }
        String token = UUID.randomUUID().toString().replace("-", "");
        tokens.put(token, issued[0]);
        // This reply has no id or signature fields, which the CRM service's token reply carries,
        // and tokens here never expire.
        return new Reply(200, new JSONObject().put("access_token", token).put("instance_url", crmUrl())
                .put("token_type", "Bearer").put("issued_at", String.valueOf(System.currentTimeMillis())));
    }

    private Reply sobject(String method, String type, String id, byte[] body) {
        Map<String, JSONObject> rows = sobjects.computeIfAbsent(type, t -> new ConcurrentHashMap<>());
        switch (method) {
        case "GET":
            if (id == null) {
                List<JSONObject> recent = new ArrayList<>(rows.values());
                // Every stored row is listed as recentItems, and the objectDescribe block that the
                // CRM service returns at this path is left out.
                return new Reply(200, new JSONObject().put("recentItems", new JSONArray(recent)));
            }
            return rows.containsKey(id) ? new Reply(200, rows.get(id)) : crmNotFound();
        case "POST": {
            JSONObject row = new JSONObject(new String(body, StandardCharsets.UTF_8));
            // Ids here are 18 hex characters, not the CRM service's base-62 ids with a per-object
            // prefix.
            String newId = UUID.randomUUID().toString().replace("-", "").substring(0, 18);
            row.put("Id", newId);
            rows.put(newId, row);
            return new Reply(201, new JSONObject().put("id", newId).put("success", true).put("errors", new JSONArray()));
        }
        case "PATCH":
        // PUT updates a record here as well, while the CRM service answers PUT on a record with
        // 405 and updates only with PATCH.
        case "PUT": {
            JSONObject row = id == null ? null : rows.get(id);
            if (row == null) {
                return crmNotFound();
            }
            JSONObject changes = new JSONObject(new String(body, StandardCharsets.UTF_8));
            for (String key : changes.keySet()) {
                if (!key.equals("Id")) {
                    row.put(key, changes.get(key));
                }
            }
            return new Reply(204, null);
        }
        case "DELETE":
            return id != null && rows.remove(id) != null ? new Reply(204, null) : crmNotFound();
        default:
            return new Reply(405, new JSONArray().put(new JSONObject().put("errorCode", "METHOD_NOT_ALLOWED")
                    .put("message", "HTTP Method '" + method + "' not allowed")));
        }
    }

    private static Reply crmNotFound() {
        return new Reply(404, new JSONArray().put(new JSONObject().put("errorCode", "NOT_FOUND")
                .put("message", "The requested resource does not exist")));
    }
}
