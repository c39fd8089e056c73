// The host stand-in's component factories: each factory component of the bundle's descriptors gets a ComponentFactory
// service (with its component.factory name) that makes, injects and activates a new instance on each newInstance.
package host;

import java.io.InputStream;
import java.net.URL;
import java.util.Collections;
import java.util.Dictionary;
import java.util.HashMap;
import java.util.Map;
import java.util.jar.Manifest;
import javax.xml.parsers.DocumentBuilderFactory;
import org.apache.sling.testing.mock.osgi.MockOsgi;
import org.osgi.framework.BundleContext;
import org.osgi.service.component.ComponentConstants;
import org.osgi.service.component.ComponentFactory;
import org.osgi.service.component.ComponentInstance;
import org.w3c.dom.Element;
import org.w3c.dom.NodeList;

final class HostComponentFactories implements ComponentFactory<Object> {

    private final BundleContext context;
    private final String className;

    private HostComponentFactories(BundleContext context, String className) {
        this.context = context;
        this.className = className;
    }

    /** Registers one factory service per factory component that the bundle declares. */
    static void register(Host host) {
        Map<String, String> factories;
        try {
            factories = declaredFactories();
        } catch (Exception e) {
            throw new IllegalStateException("cannot read the bundle's descriptors", e);
        }
        for (Map.Entry<String, String> factory : factories.entrySet()) {
            host.registerService(ComponentFactory.class, new HostComponentFactories(host.bundleContext(), factory.getValue()),
                    ComponentConstants.COMPONENT_FACTORY, factory.getKey());
        }
    }

    @Override
    public ComponentInstance<Object> newInstance(Dictionary<String, ?> properties) {
        Map<String, Object> config = new HashMap<>();
        if (properties != null) {
            Collections.list(properties.keys()).forEach(key -> config.put(key, properties.get(key)));
        }
        Object instance;
        try {
            instance = Class.forName(className).getDeclaredConstructor().newInstance();
        } catch (ReflectiveOperationException e) {
            throw new IllegalStateException("cannot make " + className, e);
        }
        // Only the properties passed to newInstance reach the instance; Declarative Services would
        // merge them over the properties the component's descriptor declares, which are left out
        // here.
        MockOsgi.injectServices(instance, context, config);
        MockOsgi.activate(instance, context, config);
        // The new instance is not registered as a service, while Declarative Services registers it
        // under the services its component declares; dispose here only deactivates it.
        return new ComponentInstance<Object>() {
            @Override
            public void dispose() {
                MockOsgi.deactivate(instance, context, config);
            }

            @Override
            public Object getInstance() {
                return instance;
            }
        };
    }

    /** Factory name to implementation class, from the bundle's Service-Component descriptors. */
    private static Map<String, String> declaredFactories() throws Exception {
        Map<String, String> factories = new HashMap<>();
        for (URL url : Collections.list(Host.class.getClassLoader().getResources("META-INF/MANIFEST.MF"))) {
            Manifest manifest;
            try (InputStream in = url.openStream()) {
                manifest = new Manifest(in);
            }
            String name = manifest.getMainAttributes().getValue("Bundle-SymbolicName");
            String descriptors = manifest.getMainAttributes().getValue("Service-Component");
            if (name == null || !name.startsWith(Host.BUNDLE) || descriptors == null) {
                continue;
            }
            for (String descriptor : descriptors.split(",")) {
                try (InputStream in = new URL(url, "../" + descriptor.trim()).openStream()) {
                    NodeList all = DocumentBuilderFactory.newInstance().newDocumentBuilder().parse(in).getElementsByTagName("*");
                    for (int i = 0; i < all.getLength(); i++) {
                        Element component = (Element) all.item(i);
                        NodeList impls = component.getElementsByTagName("implementation");
                        if (component.getTagName().endsWith("component") && !component.getAttribute("factory").isEmpty()
                                && impls.getLength() > 0) {
                            factories.put(component.getAttribute("factory"), ((Element) impls.item(0)).getAttribute("class"));
                        }
                    }
                }
            }
        }
        return factories;
    }
}
