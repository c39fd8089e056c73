// The host stand-in's HTTP side: each request on 127.0.0.1 goes to the servlet registered for its path (then its
// resource type), as Sling resolves them, with Sling request and response objects built from the HTTP request.
// Paths that no servlet serves get the host's default GET and POST in their plainest form.
package host;

import com.sun.net.httpserver.HttpExchange;
import com.sun.net.httpserver.HttpServer;
import java.io.IOException;
import java.io.OutputStream;
import java.net.InetSocketAddress;
import java.net.URLDecoder;
import java.nio.charset.StandardCharsets;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.Base64;
import java.util.Collection;
import java.util.Collections;
import java.util.IdentityHashMap;
import java.util.List;
import java.util.Set;
import java.util.concurrent.Executors;
import javax.servlet.Servlet;
import javax.servlet.ServletConfig;
import javax.servlet.ServletContext;
import org.apache.sling.api.SlingHttpServletRequest;
import org.apache.sling.api.SlingHttpServletResponse;
import org.apache.sling.api.resource.NonExistingResource;
import org.apache.sling.api.resource.Resource;
import org.apache.sling.api.resource.ResourceResolver;
import org.apache.sling.api.resource.ResourceResolverFactory;
import org.apache.sling.testing.mock.sling.servlet.MockRequestPathInfo;
import org.apache.sling.testing.mock.sling.servlet.MockSlingHttpServletRequest;
import org.apache.sling.testing.mock.sling.servlet.MockSlingHttpServletResponse;
import org.osgi.framework.ServiceReference;
import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

public class HttpFrontEnd implements AutoCloseable {

    private static final Logger log = LoggerFactory.getLogger(HttpFrontEnd.class);

    private final Host host;
    private final HttpServer server;
    // one set for every front end of the JVM (HTTP and the request processor), so a servlet is initialised once
    private static final Set<Servlet> initialised = Collections.newSetFromMap(new IdentityHashMap<>());

    public HttpFrontEnd(Host host, int port) throws IOException {
        this.host = host;
        server = HttpServer.create(new InetSocketAddress("127.0.0.1", port), 0);
        server.createContext("/", this::exchange);
        server.setExecutor(Executors.newFixedThreadPool(4));
        server.start();
    }

    /** Servlet resolution alone, with no HTTP server: for the host's request processor. */
    HttpFrontEnd(Host host) {
        this.host = host;
        server = null;
    }

    public int port() {
        return server.getAddress().getPort();
    }

    @Override
    public void close() {
        if (server != null) {
            server.stop(0);
        }
    }

    private void exchange(HttpExchange exchange) throws IOException {
        try {
            MockSlingHttpServletResponse response = new MockSlingHttpServletResponse();
            // Requests are served one at a time under the host's lock, whereas a servlet container
            // serves them concurrently.
            synchronized (host) {
                // each request gets its own resolver and session, as on the host: a servlet that logs its session out ends only that one
                ResourceResolver resolver = host.getService(ResourceResolverFactory.class).getServiceResourceResolver(null);
                MockSlingHttpServletRequest request = request(exchange, resolver);
                try {
                    // what a servlet leaves unsaved is dropped with its resolver, as on the host
                    serve(request, response);
                } catch (Exception e) {
                    log.error("request {} {} failed", exchange.getRequestMethod(), exchange.getRequestURI(), e);
                    if (resolver.isLive()) {
                        resolver.revert();
                    }
                    response.setStatus(500);
                    response.getWriter().write(String.valueOf(e));
                } finally {
                    resolver.close();
                    host.resourceResolver().refresh();
                }
            }
            byte[] body = response.getOutput();
            if (body.length == 0 && response.getOutputAsString() != null) {
                body = response.getOutputAsString().getBytes(StandardCharsets.UTF_8);
            }
            for (String name : response.getHeaderNames()) {
                exchange.getResponseHeaders().put(name, new ArrayList<>(response.getHeaders(name)));
            }
            if (response.getContentType() != null) {
                exchange.getResponseHeaders().set("Content-Type", response.getContentType());
            }
            exchange.sendResponseHeaders(response.getStatus(), body.length == 0 ? -1 : body.length);
            if (body.length > 0) {
                try (OutputStream out = exchange.getResponseBody()) {
                    out.write(body);
                }
            }
        } catch (Exception e) {
            log.error("request failed", e);
        } finally {
            exchange.close();
        }
    }

    /** A Sling request built from the HTTP request: path, parameters, multipart files, body and basic-auth user. */
    private MockSlingHttpServletRequest request(HttpExchange exchange, ResourceResolver resolver) throws IOException {
        MockSlingHttpServletRequest request = HttpSessions.request(resolver, host.bundleContext(), exchange);
        String path = exchange.getRequestURI().getPath();
        request.setMethod(exchange.getRequestMethod());
        request.setPathInfo(path);
        request.setServerName("127.0.0.1");
        request.setServerPort(port());
        exchange.getRequestHeaders().forEach((name, values) -> values.forEach(v -> request.addHeader(name, v)));
        String query = exchange.getRequestURI().getRawQuery();
        if (query != null) {
            request.setQueryString(query); // also parses the query's parameters
        }
        String auth = exchange.getRequestHeaders().getFirst("Authorization");
        if (auth != null && auth.startsWith("Basic ")) {
            String user = new String(Base64.getDecoder().decode(auth.substring(6).trim()), StandardCharsets.UTF_8);
            // Only the user name is taken: the password is never checked, and the request runs
            // under a service resolver whatever the user. The host authenticates the credentials
            // and gives the user's own session.
            request.setRemoteUser(user.split(":", 2)[0]);
            request.setAuthType("BASIC");
        }
        byte[] body = exchange.getRequestBody().readAllBytes();
        String contentType = exchange.getRequestHeaders().getFirst("Content-Type");
        if (contentType != null) {
            request.setContentType(contentType);
        }
        // the charset the Content-Type names, as a container gives it; none named: ISO-8859-1, which Sling's
        // parameter support sets when it reads the parameters
        request.setCharacterEncoding(contentType != null && contentType.toLowerCase(java.util.Locale.ROOT).contains("charset=")
                ? contentType.replaceAll("(?i).*charset=\"?([^;\\s\"]+).*", "$1") : "ISO-8859-1");
        if (contentType != null && contentType.startsWith("application/x-www-form-urlencoded")) {
            addForm(request, new String(body, StandardCharsets.UTF_8));
        } else if (contentType != null && contentType.startsWith("multipart/form-data")) {
            Multipart.parse(contentType, body).forEach(part -> part.addTo(request));
        }
        // Both the parsed form parameters and the raw body stay readable here. In a servlet
        // container, reading the parameters of a urlencoded POST consumes the body.
        request.setContent(body);
        resolve(request, resolver, path);
        return request;
    }

    private static void addForm(MockSlingHttpServletRequest request, String form) {
        for (String pair : form.split("&")) {
            if (!pair.isEmpty()) {
                String[] kv = pair.split("=", 2);
                request.addRequestParameter(decode(kv[0]), kv.length > 1 ? decode(kv[1]) : "");
            }
        }
    }

    private static String decode(String s) {
        return URLDecoder.decode(s, StandardCharsets.UTF_8);
    }

    /**
     * Splits the path as Sling does: the longest part ending before a dot (or the whole path) that is a servlet path
     * or an existing resource is the resource path; the rest gives selectors and extension up to the next slash,
     * and what follows is the suffix. With no match, the resource is a non-existing one at the path less its dots.
     */
    private void resolve(MockSlingHttpServletRequest request, ResourceResolver resolver, String path) {
        MockRequestPathInfo info = (MockRequestPathInfo) request.getRequestPathInfo();
        int lastSlash = path.lastIndexOf('/');
        int firstDot = path.indexOf('.', lastSlash + 1);
        String resourcePath = firstDot < 0 ? path : path.substring(0, firstDot);
        String rest = firstDot < 0 ? "" : path.substring(firstDot);
        for (int end = path.length(); end > 0; end = path.lastIndexOf('.', end - 1)) {
            String candidate = path.substring(0, end);
            if (servletForPath(candidate) != null || resolver.getResource(candidate) != null) {
                resourcePath = candidate;
                rest = path.substring(end);
                break;
            }
        }
        int slash = rest.indexOf('/');
        String dotted = slash < 0 ? rest : rest.substring(0, slash);
        List<String> names = new ArrayList<>(Arrays.asList(dotted.split("\\.")));
        names.removeIf(String::isEmpty);
        info.setResourcePath(resourcePath);
        info.setExtension(names.isEmpty() ? null : names.remove(names.size() - 1));
        info.setSelectorString(names.isEmpty() ? null : String.join(".", names));
        info.setSuffix(slash < 0 ? null : rest.substring(slash));
        Resource resource = resolver.getResource(resourcePath);
        request.setResource(resource != null ? resource : new NonExistingResource(resolver, resourcePath));
    }

    private Servlet servletForPath(String path) {
        for (ServiceReference<Servlet> ref : servlets()) {
            if (values(ref.getProperty("sling.servlet.paths")).contains(path)) {
                return host.bundleContext().getService(ref);
            }
        }
        return null;
    }

    private Servlet servletForType(SlingHttpServletRequest request) {
        Resource resource = request.getResource();
        String type = resource.getResourceType();
        String method = request.getMethod();
        String extension = request.getRequestPathInfo().getExtension();
        List<String> selectors = Arrays.asList(request.getRequestPathInfo().getSelectors());
        for (ServiceReference<Servlet> ref : servlets()) {
            List<String> methods = values(ref.getProperty("sling.servlet.methods"));
            List<String> extensions = values(ref.getProperty("sling.servlet.extensions"));
            List<String> wanted = values(ref.getProperty("sling.servlet.selectors"));
            if (values(ref.getProperty("sling.servlet.resourceTypes")).contains(type)
                    && (methods.isEmpty() ? "GET".equals(method) || "HEAD".equals(method) : methods.contains(method))
                    && (extensions.isEmpty() || extensions.contains(extension))
                    && selectors.containsAll(wanted)) {
                return host.bundleContext().getService(ref);
            }
        }
        return null;
    }

    private Collection<ServiceReference<Servlet>> servlets() {
        try {
            return host.bundleContext().getServiceReferences(Servlet.class, null);
        } catch (Exception e) {
            throw new IllegalStateException(e);
        }
    }

    private static List<String> values(Object property) {
        if (property == null) {
            return List.of();
        }
        if (property instanceof String[]) {
            List<String> list = new ArrayList<>();
            for (String value : (String[]) property) {
                list.addAll(Arrays.asList(value.split(",")));
            }
            list.replaceAll(String::trim);
            return list;
        }
        List<String> list = new ArrayList<>(Arrays.asList(property.toString().split(",")));
        list.replaceAll(String::trim);
        return list;
    }

    void serve(SlingHttpServletRequest request, SlingHttpServletResponse response) throws Exception {
        Servlet servlet = servletForPath(request.getRequestPathInfo().getResourcePath());
        if (servlet == null) {
            servlet = servletForType(request);
        }
        if (servlet == null) {
            DefaultHandler.serve(request, response);
            return;
        }
        synchronized (initialised) {
            if (initialised.add(servlet)) {
                servlet.init(config(servlet));
            }
        }
        servlet.service(request, response);
    }

    private static ServletConfig config(Servlet servlet) {
        return new ServletConfig() {
            @Override
            public String getServletName() {
                return servlet.getClass().getName();
            }

            @Override
            public ServletContext getServletContext() {
                // No servlet context is given, unlike a servlet container, which always supplies
                // one.
                return null;
            }

            @Override
            public String getInitParameter(String name) {
                return null;
            }

            @Override
            public java.util.Enumeration<String> getInitParameterNames() {
                return Collections.emptyEnumeration();
            }
        };
    }
}
