// Stand-in for the publishing server that renders maps (a renderer): a plain server on 127.0.0.1 answering the task API
// that the publishing code calls (sign-in, file uploads, tasks, queue, run status, logs). A scheduled task is rendered at
// once: the input file is read from the repository (as the server reads it through its repository connector) and the
// document renderer stand-in writes a one-page PDF of its text to <output folder>/<name>/PDF/<name>.pdf; basic HTML is
// <output folder>/<name>/Basic HTML/: index.html (a list of links) and a page per file the input references (href),
// else one page of the input's text. Other output formats fail. The host points the bundle's settings (fmps.url, fmps.user, fmps.password, aem.serverurl) at it.
package host;

import com.day.cq.dam.api.AssetManager;
import com.sun.net.httpserver.HttpExchange;
import com.sun.net.httpserver.HttpServer;
import java.io.ByteArrayInputStream;
import java.io.IOException;
import java.io.InputStream;
import java.net.InetSocketAddress;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.nio.file.Path;
import java.util.ArrayList;
import java.util.Base64;
import java.util.Hashtable;
import java.util.List;
import java.util.Map;
import java.util.UUID;
import java.util.concurrent.ConcurrentHashMap;
import java.util.regex.Matcher;
import java.util.regex.Pattern;
import javax.jcr.Session;
import org.apache.commons.io.FilenameUtils;
import org.apache.commons.io.IOUtils;
import org.apache.sling.api.resource.ResourceResolver;
import org.apache.sling.api.resource.ResourceResolverFactory;
import org.json.JSONArray;
import org.json.JSONObject;
import org.osgi.service.cm.ConfigurationAdmin;

final class FmpsServer {

    static final String USER = "fmps";
    static final String PASSWORD = "fmps-secret";

    private final Host host;
    private final String token = UUID.randomUUID().toString();
    private final Map<String, JSONObject> tasks = new ConcurrentHashMap<>();
    /** run guid -> run id, run id -> [result, log] */
    private final Map<String, String> runIds = new ConcurrentHashMap<>();
    private final Map<String, String[]> runs = new ConcurrentHashMap<>();

    private FmpsServer(Host host) {
        this.host = host;
    }

    /** Starts the server and points the configuration manager's publishing-server settings at it. */
    static void register(Host host) {
        try {
            HttpServer server = HttpServer.create(new InetSocketAddress("127.0.0.1", 0), 0);
            server.createContext("/", new FmpsServer(host)::handle);
            server.start();
            Hashtable<String, Object> settings = new Hashtable<>();
            settings.put("fmps.url", "http://127.0.0.1:" + server.getAddress().getPort());
            settings.put("fmps.user", USER);
            settings.put("fmps.password", PASSWORD);
            settings.put("aem.serverurl", "http://127.0.0.1:" + System.getProperty("host.port", "4502"));
            host.getService(ConfigurationAdmin.class).getConfiguration("com.adobe.fmdita.service.ConfigManagerUtil").update(settings);
        } catch (IOException e) {
            throw new IllegalStateException("publishing-server stand-in not started", e);
        }
    }

    private void handle(HttpExchange exchange) throws IOException {
        String path = exchange.getRequestURI().getPath();
        String method = exchange.getRequestMethod();
        Object answer;
        int status = 200;
        try {
            if (path.equals("/ping") || path.equals("/v16/connParams")) {
                answer = new JSONObject().put("serverAuth", "login");
            } else if (path.equals("/v16/auth/login")) {
                String basic = "Basic " + Base64.getEncoder().encodeToString((USER + ":" + PASSWORD).getBytes(StandardCharsets.UTF_8));
                boolean ok = basic.equals(exchange.getRequestHeaders().getFirst("Authorization"));
                status = ok ? 200 : 401;
                answer = ok ? "\"" + token + "\"" : new JSONObject().put("message", "Invalid credentials");
            } else if (!token.equals(exchange.getRequestHeaders().getFirst("X-Access-Token"))) {
                status = 401;
                answer = new JSONObject().put("message", "Not signed in");
            } else if (path.endsWith("/upload")) {
                IOUtils.toByteArray(exchange.getRequestBody());
                answer = new JSONObject().put("_id", UUID.randomUUID().toString());
            } else if (path.equals("/v16/tasks") && method.equals("POST")) {
                String id = UUID.randomUUID().toString();
                tasks.put(id, new JSONObject(IOUtils.toString(exchange.getRequestBody(), StandardCharsets.UTF_8)));
                answer = new JSONObject().put("_id", id);
            } else if (path.startsWith("/v16/tasks")) {
                answer = new JSONObject().put("message", "deleted");
            } else if (path.startsWith("/v16/queue/scheduleTask/")) {
                String guid = UUID.randomUUID().toString();
                String runId = UUID.randomUUID().toString();
                runs.put(runId, render(tasks.get(path.substring(path.lastIndexOf('/') + 1))));
                runIds.put(guid, runId);
                answer = new JSONObject().put("data", new JSONObject().put("lastRunIdInformation", guid));
            } else if (path.startsWith("/v16/queue/task/lastrunguid/")) {
                String runId = runIds.get(path.substring(path.lastIndexOf('/') + 1));
                status = runId == null ? 404 : 200;
                answer = runId == null ? new JSONObject().put("message", "Guid is present but no run").put("statusCode", 404)
                        : new JSONObject().put("runid", runId);
            } else if (path.startsWith("/v16/queue/stopTask")) {
                answer = new JSONObject().put("message", "stopped");
            } else if (path.startsWith("/v16/queue/")) {
                String[] run = runs.get(path.substring(path.lastIndexOf('/') + 1));
                JSONObject output = new JSONObject().put("outputResult", run == null ? "FAILURE" : run[0]);
                answer = new JSONObject().put("status", "COMPLETED").put("taskstatuss", new JSONObject()
                        .put("jobstatuss", new JSONArray().put(new JSONObject().put("outputstatuss", new JSONArray().put(output)))));
            } else if (path.startsWith("/v16/logs/finished/")) {
                answer = "true";
            } else if (path.startsWith("/v16/logs/task/run/")) {
                String[] run = runs.get(path.substring(path.lastIndexOf('/') + 1));
                answer = run == null ? "" : run[1];
            } else {
                status = 404;
                answer = new JSONObject().put("message", "no such endpoint " + path);
            }
        } catch (Exception e) {
            status = 500;
            answer = new JSONObject().put("message", String.valueOf(e.getMessage()));
        }
        byte[] body = answer.toString().getBytes(StandardCharsets.UTF_8);
        exchange.sendResponseHeaders(status, body.length);
        exchange.getResponseBody().write(body);
        exchange.close();
    }

    /** Renders a task's first job: {result, log}. */
    private String[] render(JSONObject task) throws Exception {
        JSONObject job = task.getJSONObject("FMServerTask").getJSONArray("Jobs").getJSONObject(0);
        String input = job.getJSONObject("Input").getString("InputFile");
        JSONObject output = job.getJSONArray("Outputs").getJSONObject(0);
        boolean html = "Basic HTML".equals(output.optString("OutputFormat"));
        if (!html && !"PDF".equals(output.optString("OutputFormat"))) {
            return new String[] {"FAILURE", "Output format " + output.optString("OutputFormat") + " is not rendered here"};
        }
        ResourceResolverFactory factory = host.getService(ResourceResolverFactory.class);
        try (ResourceResolver resolver = factory.getServiceResourceResolver(null)) {
            Session session = resolver.adaptTo(Session.class);
            if (!session.nodeExists(input + "/jcr:content/renditions/original/jcr:content")) {
                return new String[] {"FAILURE", "Input file " + input + " not found"};
            }
            if (html) {
                return basicHtml(resolver, input, output.getString("OutputFile") + "/" + FilenameUtils.getBaseName(input) + "/Basic HTML");
            }
            String name = output.optString("PublishedFileName", FilenameUtils.getBaseName(input));
            String target = output.getString("OutputFile") + "/" + name + "/PDF/" + name + ".pdf";
            Path dir = Files.createTempDirectory("fmps");
            Files.writeString(dir.resolve("input.xml"), read(session, input));
            Files.writeString(dir.resolve("config.json"), new JSONObject().put("document", "input.xml").toString());
            // the document renderer stand-in of the bundle
            Class<?> renderer = Class.forName("com.adobe.guides.pdf.PdfReactorMain");
            renderer.getMethod("generate", String.class, String.class).invoke(renderer.getDeclaredConstructor().newInstance(),
                    dir.resolve("config.json").toString(), dir.resolve("out.pdf").toString());
            resolver.adaptTo(AssetManager.class).createAsset(target,
                    new ByteArrayInputStream(Files.readAllBytes(dir.resolve("out.pdf"))), "application/pdf", true);
            return new String[] {"SUCCESS", "Published " + input + " to " + target};
        }
    }

    private String[] basicHtml(ResourceResolver resolver, String input, String folder) throws Exception {
        Session session = resolver.adaptTo(Session.class);
        String text = read(session, input);
        List<String> files = new ArrayList<>();
        Matcher href = Pattern.compile("href=\"([^\"#]+)").matcher(text);
        while (href.find()) {
            files.add(FilenameUtils.separatorsToUnix(FilenameUtils.normalize(FilenameUtils.getFullPath(input) + href.group(1), true)));
        }
        if (files.isEmpty()) {
            files.add(input);
        }
        StringBuilder list = new StringBuilder();
        for (String file : files) {
            String page = read(session, file);
            String name = FilenameUtils.getBaseName(file) + ".html";
            String title = title(page, file);
            list.append("<li><a href=\"").append(name).append("\">").append(title).append("</a></li>");
            write(resolver, folder + "/" + name, "<html><head><title>" + title + "</title></head><body><h1>"
                    + title + "</h1><p>" + escape(page.replaceAll("(?s)<title>.*?</title>|<[^>]*>", " ")) + "</p></body></html>");
        }
        write(resolver, folder + "/index.html", "<html><head><title>" + title(text, input) + "</title></head><body><ul>" + list + "</ul></body></html>");
        return new String[] {"SUCCESS", "Published " + input + " to " + folder + " (" + files.size() + " pages)"};
    }

    private static String read(Session session, String path) throws Exception {
        try (InputStream in = session.getNode(path + "/jcr:content/renditions/original/jcr:content").getProperty("jcr:data").getBinary().getStream()) {
            return IOUtils.toString(in, StandardCharsets.UTF_8);
        }
    }

    private static String title(String text, String path) {
        Matcher title = Pattern.compile("(?s)<title>(.*?)</title>").matcher(text);
        return title.find() ? escape(title.group(1).replaceAll("<[^>]*>", "")) : FilenameUtils.getBaseName(path);
    }

    private static String escape(String text) {
        return text.replaceAll("\\s+", " ").trim().replace("&", "&amp;").replace("<", "&lt;");
    }

    private static void write(ResourceResolver resolver, String path, String html) {
        resolver.adaptTo(AssetManager.class).createAsset(path, new ByteArrayInputStream(html.getBytes(StandardCharsets.UTF_8)), "text/html", true);
    }
}
