// Stand-in for the outside knowledge-base services that the bundle's publish profiles call by URL: a small working
// replacement on 127.0.0.1 of a ticketing/knowledge table service (basic auth, table records, attachments) and of a
// CRM knowledge service (OAuth authorization-code sign-in, records under a bearer token). Data is kept in memory.
package host;

import com.sun.net.httpserver.HttpExchange;
import com.sun.net.httpserver.HttpServer;
import java.io.IOException;
import java.io.OutputStream;
import java.net.InetSocketAddress;
import java.net.URLDecoder;
import java.nio.charset.StandardCharsets;
import java.util.ArrayList;
import java.util.Base64;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;
import java.util.UUID;
import java.util.concurrent.ConcurrentHashMap;
import org.json.JSONArray;
import org.json.JSONObject;

public final class KnowledgeBaseServers implements AutoCloseable {

    /** Account of the table service, from -Dservicenow.user / -Dservicenow.password. */
    public static final String SN_USER = System.getProperty("servicenow.user", "kbadmin");
    public static final String SN_PASSWORD = System.getProperty("servicenow.password", "kbadmin-pw");
    /** The one connected app of the CRM service, from -Dsalesforce.clientId / -Dsalesforce.clientSecret. */
    public static final String SF_CLIENT_ID = System.getProperty("salesforce.clientId", "guides-app");
    public static final String SF_CLIENT_SECRET = System.getProperty("salesforce.clientSecret", "guides-app-secret");

    private static KnowledgeBaseServers running;

    private final HttpServer tableServer;
    private final HttpServer crmServer;
    /** table name -> sys_id -> record */
    private final Map<String, Map<String, JSONObject>> tables = new ConcurrentHashMap<>();
    private final Map<String, JSONObject> attachments = new ConcurrentHashMap<>();
    /** authorization code -> client id and redirect uri it was issued for */
    private final Map<String, String[]> codes = new ConcurrentHashMap<>();
    private final Map<String, String> tokens = new ConcurrentHashMap<>();
    /** sobject type -> id -> record */
    private final Map<String, Map<String, JSONObject>> sobjects = new ConcurrentHashMap<>();

    private KnowledgeBaseServers(int tablePort, int crmPort) throws IOException {
        tableServer = HttpServer.create(new InetSocketAddress("127.0.0.1", tablePort), 0);
        tableServer.createContext("/", e -> handle(e, this::table));
        tableServer.start();
        crmServer = HttpServer.create(new InetSocketAddress("127.0.0.1", crmPort), 0);
        crmServer.createContext("/", e -> handle(e, this::crm));
        crmServer.start();
    }

    /** Starts both services once per JVM (ports from -Dservicenow.port / -Dsalesforce.port, else free ones). */
    public static synchronized KnowledgeBaseServers start() throws IOException {
        if (running == null) {
            running = new KnowledgeBaseServers(Integer.getInteger("servicenow.port", 0),
                    Integer.getInteger("salesforce.port", 0));
            System.out.println("Knowledge-base stand-ins: table service on " + running.tableUrl() + " (user "
                    + SN_USER + "), CRM service on " + running.crmUrl() + " (client " + SF_CLIENT_ID + ")");
        }
        return running;
    }

    public String tableUrl() {
        return "http://127.0.0.1:" + tableServer.getAddress().getPort();
    }

    public String crmUrl() {
        return "http://127.0.0.1:" + crmServer.getAddress().getPort();
    }

    @Override
    public synchronized void close() {
        tableServer.stop(0);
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

    // ---- table service: /api/now/table/{table}[/{sys_id}], /api/now/attachment ----

    private Reply table(HttpExchange exchange, String path, Map<String, String> query, byte[] body) {
        if (!basicAuthOk(exchange.getRequestHeaders().getFirst("Authorization"))) {
            return new Reply(401, new JSONObject().put("error",
                    new JSONObject().put("message", "User Not Authenticated").put("detail", "Required to provide Auth information")));
        }
        String method = exchange.getRequestMethod();
        String[] parts = path.replaceAll("^/+|/+$", "").split("/");
        if (parts.length >= 3 && parts[0].equals("api") && parts[1].equals("now") && parts[2].equals("attachment")) {
            return attachment(method, parts, query, body);
        }
        if (parts.length < 4 || !parts[0].equals("api") || !parts[1].equals("now") || !parts[2].equals("table")) {
            return new Reply(400, new JSONObject().put("error", new JSONObject().put("message", "Invalid path " + path)));
        }
        Map<String, JSONObject> rows = tables.computeIfAbsent(parts[3], t -> new ConcurrentHashMap<>());
        String id = parts.length > 4 ? parts[4] : null;
        switch (method) {
        case "GET":
            if (id != null) {
                JSONObject row = rows.get(id);
                return row == null ? notFound() : new Reply(200, new JSONObject().put("result", row));
            }
            return new Reply(200, new JSONObject().put("result", matching(rows, query)));
        case "POST": {
            JSONObject row = new JSONObject(new String(body, StandardCharsets.UTF_8));
            row.put("sys_id", UUID.randomUUID().toString().replace("-", ""));
            rows.put(row.getString("sys_id"), row);
            return new Reply(201, new JSONObject().put("result", row));
        }
        case "PUT":
        case "PATCH": {
            JSONObject row = id == null ? null : rows.get(id);
            if (row == null) {
                return notFound();
            }
            JSONObject changes = new JSONObject(new String(body, StandardCharsets.UTF_8));
            for (String key : changes.keySet()) {
                if (!key.equals("sys_id")) {
                    row.put(key, changes.get(key));
                }
            }
            return new Reply(200, new JSONObject().put("result", row));
        }
        case "DELETE":
            return id != null && rows.remove(id) != null ? new Reply(204, null) : notFound();
        default:
            return new Reply(405, new JSONObject().put("error", new JSONObject().put("message", "Method not supported")));
        }
    }

    private Reply attachment(String method, String[] parts, Map<String, String> query, byte[] body) {
        if (method.equals("POST") && parts.length == 4 && parts[3].equals("file")) {
            if (!query.containsKey("table_name") || !query.containsKey("table_sys_id") || !query.containsKey("file_name")) {
                return new Reply(400, new JSONObject().put("error",
                        new JSONObject().put("message", "table_name, table_sys_id and file_name are required")));
            }
            JSONObject row = new JSONObject().put("sys_id", UUID.randomUUID().toString().replace("-", ""))
                    .put("table_name", query.get("table_name")).put("table_sys_id", query.get("table_sys_id"))
                    .put("file_name", query.get("file_name")).put("size_bytes", String.valueOf(body.length));
            attachments.put(row.getString("sys_id"), row);
            return new Reply(201, new JSONObject().put("result", row));
        }
        if (method.equals("GET") && parts.length == 3) {
            return new Reply(200, new JSONObject().put("result", matching(attachments, query)));
        }
        if (method.equals("DELETE") && parts.length == 4) {
            return attachments.remove(parts[3]) != null ? new Reply(204, null) : notFound();
        }
        return new Reply(400, new JSONObject().put("error", new JSONObject().put("message", "Invalid attachment request")));
    }

    /** Records whose fields equal every query parameter (sysparm_* settings aside). */
    private static JSONArray matching(Map<String, JSONObject> rows, Map<String, String> query) {
        JSONArray result = new JSONArray();
        for (JSONObject row : rows.values()) {
            boolean match = true;
            for (Map.Entry<String, String> q : query.entrySet()) {
                if (!q.getKey().startsWith("sysparm_") && !q.getValue().equals(String.valueOf(row.opt(q.getKey())))) {
                    match = false;
                }
            }
            if (match) {
                result.put(row);
            }
        }
        return result;
    }

    private static Reply notFound() {
        return new Reply(404, new JSONObject().put("error", new JSONObject().put("message", "No Record found")));
    }

    private static boolean basicAuthOk(String header) {
        if (header == null || !header.startsWith("Basic ")) {
            return false;
        }
        String pair = new String(Base64.getDecoder().decode(header.substring(6).trim()), StandardCharsets.UTF_8);
        return pair.equals(SN_USER + ":" + SN_PASSWORD);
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
        if (!"authorization_code".equals(form.get("grant_type"))) {
            return new Reply(400, new JSONObject().put("error", "unsupported_grant_type")
                    .put("error_description", "grant type not supported"));
        }
        if (!SF_CLIENT_ID.equals(form.get("client_id")) || !SF_CLIENT_SECRET.equals(form.get("client_secret"))) {
            return new Reply(400, new JSONObject().put("error", "invalid_client")
                    .put("error_description", "invalid client credentials"));
        }
        String[] issued = form.get("code") == null ? null : codes.remove(form.get("code"));
        if (issued == null || !issued[1].equals(form.get("redirect_uri"))) {
            return new Reply(400, new JSONObject().put("error", "invalid_grant")
                    .put("error_description", "authentication failure"));
        }
        String token = UUID.randomUUID().toString().replace("-", "");
        tokens.put(token, issued[0]);
        return new Reply(200, new JSONObject().put("access_token", token).put("instance_url", crmUrl())
                .put("token_type", "Bearer").put("issued_at", String.valueOf(System.currentTimeMillis())));
    }

    private Reply sobject(String method, String type, String id, byte[] body) {
        Map<String, JSONObject> rows = sobjects.computeIfAbsent(type, t -> new ConcurrentHashMap<>());
        switch (method) {
        case "GET":
            if (id == null) {
                List<JSONObject> recent = new ArrayList<>(rows.values());
                return new Reply(200, new JSONObject().put("recentItems", new JSONArray(recent)));
            }
            return rows.containsKey(id) ? new Reply(200, rows.get(id)) : crmNotFound();
        case "POST": {
            JSONObject row = new JSONObject(new String(body, StandardCharsets.UTF_8));
            String newId = UUID.randomUUID().toString().replace("-", "").substring(0, 18);
            row.put("Id", newId);
            rows.put(newId, row);
            return new Reply(201, new JSONObject().put("id", newId).put("success", true).put("errors", new JSONArray()));
        }
        case "PATCH":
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
