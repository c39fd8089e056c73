// Stand-in for the outside sign-in (IMS) service: a plain server on 127.0.0.1 whose token endpoint
// (/ims/token/v3) issues bearer tokens for the client it was configured with, by client credentials, authorization
// code or refresh token. The host points the bundle's settings (ims_url and the client's id and secret) at it.
package host;

import com.sun.net.httpserver.HttpExchange;
import com.sun.net.httpserver.HttpServer;
import java.io.IOException;
import java.io.OutputStream;
import java.net.InetSocketAddress;
import java.net.URLDecoder;
import java.nio.charset.StandardCharsets;
import java.util.HashMap;
import java.util.Hashtable;
import java.util.Map;
import java.util.Set;
import java.util.UUID;
import java.util.concurrent.ConcurrentHashMap;
import org.json.JSONObject;
import org.osgi.service.cm.Configuration;
import org.osgi.service.cm.ConfigurationAdmin;

public final class ImsServer {

    public static final String CLIENT_ID = "dita-cms-client";
    public static final String CLIENT_SECRET = "dita-cms-secret";
    public static final String AUTH_CODE = "dita-cms-code";
    static final long EXPIRES_IN = 86400;
    /** Tokens issued and not replaced since. */
    public static final Set<String> ACCESS_TOKENS = ConcurrentHashMap.newKeySet();
    private static final Set<String> REFRESH_TOKENS = ConcurrentHashMap.newKeySet();
    private static HttpServer server;

    private ImsServer() {
    }

    public static synchronized String url() throws IOException {
        if (server == null) {
            server = HttpServer.create(new InetSocketAddress("127.0.0.1", 0), 0);
            server.createContext("/ims/token/v3", ImsServer::token);
            server.setExecutor(null);
            server.start();
        }
        return "http://127.0.0.1:" + server.getAddress().getPort();
    }

    private static void token(HttpExchange exchange) throws IOException {
        JSONObject answer = new JSONObject();
        int status = 200;
        if (!"POST".equals(exchange.getRequestMethod())) {
            status = 405;
            answer.put("error", "method_not_allowed");
        } else {
            Map<String, String> form = form(new String(exchange.getRequestBody().readAllBytes(), StandardCharsets.UTF_8));
            String grant = form.getOrDefault("grant_type", "");
            // Scope and redirect_uri are ignored; only the client's id and secret are checked.
            boolean client = CLIENT_ID.equals(form.get("client_id")) && CLIENT_SECRET.equals(form.get("client_secret"));
            boolean granted = client && ("client_credentials".equals(grant)
                    || ("authorization_code".equals(grant) && AUTH_CODE.equals(form.get("code")))
                    || ("refresh_token".equals(grant) && REFRESH_TOKENS.remove(form.getOrDefault("refresh_token", ""))));
            if (!granted) {
                status = 400;
                answer.put("error", client ? "invalid_grant" : "invalid_client");
            } else {
                String access = UUID.randomUUID().toString();
                ACCESS_TOKENS.add(access);
                // expires_in is only reported: nothing here ever expires or removes an access
                // token.
                answer.put("access_token", access).put("token_type", "bearer").put("expires_in", EXPIRES_IN);
                if (!"client_credentials".equals(grant)) {
                    String refresh = UUID.randomUUID().toString();
                    REFRESH_TOKENS.add(refresh);
                    answer.put("refresh_token", refresh);
                }
            }
        }
        byte[] body = answer.toString().getBytes(StandardCharsets.UTF_8);
        exchange.getResponseHeaders().add("Content-Type", "application/json");
        exchange.sendResponseHeaders(status, body.length);
        try (OutputStream out = exchange.getResponseBody()) {
            out.write(body);
        }
    }

    private static Map<String, String> form(String body) {
        Map<String, String> form = new HashMap<>();
        for (String pair : body.split("&")) {
            int eq = pair.indexOf('=');
            if (eq > 0) {
                form.put(URLDecoder.decode(pair.substring(0, eq), StandardCharsets.UTF_8),
                        URLDecoder.decode(pair.substring(eq + 1), StandardCharsets.UTF_8));
            }
        }
        return form;
    }

    /** Points the sign-in settings of the bundle (user and service account) at this server. */
    static void register(Host host) {
        try {
            ConfigurationAdmin admin = host.getService(ConfigurationAdmin.class);
            Hashtable<String, Object> user = new Hashtable<>();
            user.put("ims.url", url());
            user.put("api.key", CLIENT_ID);
            user.put("client.secret", CLIENT_SECRET);
            user.put("scopes", new String[] {"openid", "profile"});
            admin.getConfiguration("com.adobe.aem.guides.eventing.ImsConfigurator").update(user);
            Hashtable<String, Object> service = new Hashtable<>();
            service.put("ims.url", url());
            service.put("client.id", CLIENT_ID);
            service.put("client.secret", CLIENT_SECRET);
            service.put("auth.code", AUTH_CODE);
            Configuration config = admin.getConfiguration("com.adobe.fmdita.ims.service.ImsOauthServiceAccountHeadersImpl");
            config.update(service);
        } catch (IOException e) {
            throw new IllegalStateException("Sign-in stand-in not started", e);
        }
    }
}
