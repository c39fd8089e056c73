// The host stand-in's reading of valueless component properties: declarative services give an empty list
// where the descriptor names a property with no value; the mock registration needs it handed over.
package host;

import java.io.InputStream;
import java.net.URL;
import java.util.Collections;
import java.util.HashMap;
import java.util.Map;
import java.util.jar.Manifest;
import javax.xml.parsers.DocumentBuilderFactory;
import org.w3c.dom.Element;
import org.w3c.dom.NodeList;

/**
 * A component property declared with no value (an empty list, e.g. {@code @Property(value = {}, cardinality = ...)})
 * is an empty String array in a real host's declarative services; the mock registration leaves it out. These are
 * handed to the registration of each component as its configuration.
 */
final class HostEmptyProperties {

    private static Map<String, Map<String, Object>> byClass;

    private HostEmptyProperties() {
    }

    static synchronized Map<String, Object> of(String className) throws Exception {
        if (byClass == null) {
            byClass = new HashMap<>();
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
                        Element root = DocumentBuilderFactory.newInstance().newDocumentBuilder().parse(in).getDocumentElement();
                        NodeList impl = root.getElementsByTagName("implementation");
                        NodeList props = root.getElementsByTagName("property");
                        Map<String, Object> empty = new HashMap<>();
                        for (int i = 0; i < props.getLength(); i++) {
                            Element p = (Element) props.item(i);
                            if (!p.hasAttribute("value") && p.getTextContent().trim().isEmpty()) {
                                empty.put(p.getAttribute("name"), new String[0]);
                            }
                        }
                        if (impl.getLength() > 0 && !empty.isEmpty()) {
                            byClass.put(((Element) impl.item(0)).getAttribute("class"), empty);
                        }
                    }
                }
            }
        }
        return byClass.getOrDefault(className, Collections.emptyMap());
    }
}
