// Stand-in for the outside AI service that smart-suggestion indexing tells about each document indexed or dropped:
// a plain server on 127.0.0.1 that answers every POST with 200 and keeps the documents it was told about, by uuid.
// The host points the bundle's setting (ai.service.url) at it.
package host;

import com.sun.net.httpserver.HttpServer;
import java.io.IOException;
import java.net.InetSocketAddress;
import java.nio.charset.StandardCharsets;
import java.util.Map;
import java.util.concurrent.ConcurrentHashMap;
import org.json.JSONObject;
import org.osgi.service.cm.Configuration;
import org.osgi.service.cm.ConfigurationAdmin;

public final class AiIndexServer {

    /** uuid -> path of the documents indexed and not dropped since. */
    public static final Map<String, String> INDEXED = new ConcurrentHashMap<>();
    private static HttpServer server;

    private AiIndexServer() {
    }

    public static synchronized String url() throws IOException {
        if (server == null) {
            server = HttpServer.create(new InetSocketAddress("127.0.0.1", 0), 0);
            server.createContext("/index", exchange -> {
                int status = 405;
                if ("POST".equals(exchange.getRequestMethod())) {
                    JSONObject body = new JSONObject(new String(exchange.getRequestBody().readAllBytes(), StandardCharsets.UTF_8));
                    if ("delete".equals(body.optString("action"))) {
                        INDEXED.remove(body.optString("uuid"));
                    } else {
                        INDEXED.put(body.optString("uuid"), body.optString("path"));
                    }
                    status = 200;
                }
                exchange.sendResponseHeaders(status, -1);
                exchange.close();
            });
            server.setExecutor(null);
            server.start();
        }
        return "http://127.0.0.1:" + server.getAddress().getPort() + "/index";
    }

    /** Points the indexing component's setting at this server. */
    static void register(Host host) {
        try {
            ConfigurationAdmin admin = host.getService(ConfigurationAdmin.class);
            Configuration config = admin.getConfiguration("com.adobe.fmdita.service.TextAndTagCommands");
            java.util.Hashtable<String, Object> props = new java.util.Hashtable<>();
            props.put("ai.service.url", url());
            config.update(props);
        } catch (IOException e) {
            throw new IllegalStateException("AI service stand-in not started", e);
        }
    }
}
