// The host stand-in runtime: an in-memory content repository (Oak) with the bundle's components registered,
// injected and activated through osgi-mock and sling-mock. It holds none of the project's own logic.
package host;

import java.io.IOException;
import java.io.InputStream;
import java.io.InputStreamReader;
import java.io.Reader;
import java.lang.reflect.Method;
import java.net.URI;
import java.net.URL;
import java.nio.charset.StandardCharsets;
import java.nio.file.FileSystem;
import java.nio.file.FileSystems;
import java.nio.file.Files;
import java.nio.file.Path;
import java.util.ArrayList;
import java.util.Collections;
import java.util.Enumeration;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;
import java.util.jar.Manifest;
import java.util.stream.Collectors;
import java.util.stream.Stream;
import javax.jcr.Node;
import javax.jcr.Session;
import javax.xml.parsers.DocumentBuilderFactory;
import org.apache.jackrabbit.commons.JcrUtils;
import org.apache.jackrabbit.commons.cnd.CndImporter;
import org.apache.sling.api.adapter.AdapterManager;
import org.apache.sling.api.adapter.SlingAdaptable;
import org.apache.sling.api.resource.ResourceResolverFactory;
import org.apache.sling.jcr.api.SlingRepository;
import org.apache.sling.testing.mock.osgi.HostBundleContext;
import org.apache.sling.testing.mock.osgi.MockBundle;
import org.apache.sling.testing.mock.osgi.MockOsgi;
import org.apache.sling.testing.mock.sling.NodeTypeMode;
import org.apache.sling.testing.mock.sling.ResourceResolverType;
import org.apache.sling.testing.mock.sling.context.SlingContextImpl;
import org.osgi.framework.BundleActivator;
import org.osgi.framework.BundleContext;
import org.slf4j.Logger;
import org.slf4j.LoggerFactory;
import org.w3c.dom.Element;
import org.w3c.dom.NodeList;

public class Host extends SlingContextImpl implements AutoCloseable {

    /** Bundle-SymbolicName of the bundle whose components are started. */
    public static final String BUNDLE = "com.adobe.fmdita";

    private static final Logger log = LoggerFactory.getLogger(Host.class);

    private final Map<String, Object> components = new LinkedHashMap<>();
    private final Map<String, String> failures = new LinkedHashMap<>();
    private final List<String> activators = new ArrayList<>();

    public static Host start() throws Exception {
        Host host = new Host();
        // the host's bundle bears the bundle's name before the resolver factory maps its service user to it
        HostBundleContext context = new HostBundleContext();
        ((MockBundle) context.getBundle()).setSymbolicName(BUNDLE);
        host.componentContext = MockOsgi.componentContext().bundleContext(context).build();
        host.setResourceResolverType(ResourceResolverType.JCR_OAK);
        host.setUp();
        host.boot();
        return host;
    }

    /** The resolver factory over the host's own repository (users under /home/users). */
    @Override
    protected ResourceResolverFactory newResourceResolverFactory() {
        try {
            Method setUp = Class.forName("org.apache.sling.testing.mock.sling.ResourceResolverFactoryInitializer")
                    .getMethod("setUp", SlingRepository.class, BundleContext.class, NodeTypeMode.class);
            setUp.setAccessible(true);
            SlingRepository repository = HostRepository.create();
            bundleContext().registerService(SlingRepository.class, repository, null);
            return (ResourceResolverFactory) setUp.invoke(null, repository, bundleContext(), NodeTypeMode.NODETYPES_REQUIRED);
        } catch (Exception e) {
            throw new IllegalStateException("repository did not start", e);
        }
    }

    private void boot() throws Exception {
        // the host's home folder on disk, which components read as "sling.home"
        if (System.getProperty("sling.home") == null) {
            System.setProperty("sling.home", Files.createTempDirectory("sling-home").toString());
        }
        // one adapter manager for every thread, as the host has (sling-mock's own looks adapters up per thread, and
        // a thread it did not set up, such as one of the bundle's own pools, got no adapters)
        SlingAdaptable.setAdapterManager(getService(AdapterManager.class));
        Session session = resourceResolver().adaptTo(Session.class);
        try (Reader cnd = new InputStreamReader(Host.class.getResourceAsStream("nodetypes.cnd"), StandardCharsets.UTF_8)) {
            CndImporter.registerNodeTypes(cnd, session, false);
        }
        // content package node types, as FileVault defines them
        try (Reader cnd = new InputStreamReader(Host.class.getResourceAsStream("/org/apache/jackrabbit/vault/packaging/impl/nodetypes.cnd"),
                StandardCharsets.UTF_8)) {
            CndImporter.registerNodeTypes(cnd, session, false);
        }
        importContent(session);
        session.save();
        HostServices.register(this);
        registerComponents();
    }

    /** Files under content/jcr_root on the class path become nt:file nodes at the same repository path. */
    private void importContent(Session session) throws Exception {
        Enumeration<URL> roots = Host.class.getClassLoader().getResources("content/jcr_root");
        for (URL url : Collections.list(roots)) {
            URI uri = url.toURI();
            FileSystem jar = "jar".equals(uri.getScheme()) ? FileSystems.newFileSystem(uri, Map.of()) : null;
            try {
                Path root = jar != null ? jar.getPath("content/jcr_root") : Path.of(uri);
                List<Path> files;
                try (Stream<Path> walk = Files.walk(root)) {
                    files = walk.filter(Files::isRegularFile).collect(Collectors.toList());
                }
                for (Path file : files) {
                    String path = "/" + root.relativize(file).toString().replace('\\', '/');
                    Node parent = JcrUtils.getOrCreateByPath(path.substring(0, path.lastIndexOf('/')), "sling:Folder", session);
                    try (InputStream in = Files.newInputStream(file)) {
                        JcrUtils.putFile(parent, file.getFileName().toString(), mimeType(path), in);
                    }
                }
            } finally {
                if (jar != null) {
                    jar.close();
                }
            }
        }
    }

    private static String mimeType(String path) {
        String type = java.net.URLConnection.guessContentTypeFromName(path);
        if (type == null && (path.endsWith(".xsl") || path.endsWith(".dita") || path.endsWith(".ditamap"))) {
            type = "application/xml";
        }
        return type == null ? "application/octet-stream" : type;
    }

    /**
     * Every component that the bundle's descriptors declare (its Service-Component header) is registered, injected
     * and activated; those whose mandatory references are not there yet are tried again after the others.
     */
    private void registerComponents() throws Exception {
        List<String> pending = new ArrayList<>(declaredComponents());
        for (String activator : activators) {
            ((BundleActivator) Class.forName(activator).getDeclaredConstructor().newInstance()).start(bundleContext());
        }
        boolean progress = true;
        // A component is retried only while the last round started some other one, and any still
        // pending then stays unstarted. A real OSGi runtime would instead activate it whenever its
        // references appear later.
        while (!pending.isEmpty() && progress) {
            progress = false;
            for (String className : new ArrayList<>(pending)) {
                try {
                    components.put(className, registerInjectActivateService(Class.forName(className)));
                    pending.remove(className);
                    failures.remove(className);
                    progress = true;
                } catch (Throwable e) {
                    Throwable root = e;
                    while (root.getCause() != null) {
                        root = root.getCause();
                    }
                    failures.put(className, root == e ? e.toString() : e + " <- " + root);
                }
            }
        }
        failures.forEach((name, why) -> log.warn("component {} not started: {}", name, why));
        log.info("{} components started, {} not", components.size(), failures.size());
    }

    /** The components that the bundle's descriptors declare; its Bundle-Activator, if any, is kept to be started first. */
    private List<String> declaredComponents() throws Exception {
        List<String> classes = new ArrayList<>();
        for (URL url : Collections.list(Host.class.getClassLoader().getResources("META-INF/MANIFEST.MF"))) {
            Manifest manifest;
            try (InputStream in = url.openStream()) {
                manifest = new Manifest(in);
            }
            String name = manifest.getMainAttributes().getValue("Bundle-SymbolicName");
            String descriptors = manifest.getMainAttributes().getValue("Service-Component");
            if (name == null || !name.startsWith(BUNDLE) || descriptors == null) {
                continue;
            }
            String activator = manifest.getMainAttributes().getValue("Bundle-Activator");
            if (activator != null) {
                activators.add(activator.trim());
            }
            for (String descriptor : descriptors.split(",")) {
                URL xml = new URL(url, "../" + descriptor.trim());
                try (InputStream in = xml.openStream()) {
                    NodeList impls = DocumentBuilderFactory.newInstance().newDocumentBuilder().parse(in)
                            .getElementsByTagName("implementation");
                    for (int i = 0; i < impls.getLength(); i++) {
                        classes.add(((Element) impls.item(i)).getAttribute("class"));
                    }
                }
            }
        }
        return classes;
    }

    /** The started component of that class, or null. */
    @SuppressWarnings("unchecked")
    public <T> T component(Class<T> type) {
        return (T) components.get(type.getName());
    }

    public Map<String, String> failures() {
        return failures;
    }

    public int started() {
        return components.size();
    }

    @Override
    public void close() {
        tearDown();
    }

    static String read(InputStream in) throws IOException {
        return new String(in.readAllBytes(), StandardCharsets.UTF_8);
    }
}
