// Host side of content packages: a `.content.xml` (document view, as in content packages) under content/jcr_root
// gives the node of its folder its properties and child nodes. Values: `{Type}value` (Boolean, Long, Double, Date,
// String), `[a,b]` for several (`\,` a comma inside one; a leading `\[` a single value that starts with `[`); the
// file node itself is removed once applied.
package host;

import java.io.InputStream;
import java.util.ArrayList;
import java.util.List;
import javax.jcr.Node;
import javax.jcr.NodeIterator;
import javax.jcr.PropertyType;
import javax.jcr.RepositoryException;
import javax.jcr.Session;
import javax.jcr.Value;
import javax.jcr.ValueFactory;
import javax.jcr.query.Query;
import javax.xml.parsers.DocumentBuilderFactory;
import org.w3c.dom.Attr;
import org.w3c.dom.Element;
import org.w3c.dom.NamedNodeMap;

final class HostDocView {

    private HostDocView() {
    }

    static void register(Host host) {
        try {
            Session session = host.resourceResolver().adaptTo(Session.class);
            NodeIterator files = session.getWorkspace().getQueryManager()
                    .createQuery("SELECT * FROM [nt:file] WHERE NAME() = '.content.xml'", Query.JCR_SQL2).execute().getNodes();
            List<Node> all = new ArrayList<>();
            files.forEachRemaining(n -> all.add((Node) n));
            for (Node file : all) {
                DocumentBuilderFactory factory = DocumentBuilderFactory.newInstance();
                factory.setNamespaceAware(false);
                Element root;
                try (InputStream in = file.getNode("jcr:content").getProperty("jcr:data").getBinary().getStream()) {
                    root = factory.newDocumentBuilder().parse(in).getDocumentElement();
                }
                Node target = file.getParent();
                file.remove();
                apply(root, target, session.getValueFactory());
            }
            session.save();
        } catch (Exception e) {
            throw new IllegalStateException("Content (.content.xml) not imported", e);
        }
    }

    private static void apply(Element element, Node node, ValueFactory values) throws RepositoryException {
        NamedNodeMap attrs = element.getAttributes();
        for (int i = 0; i < attrs.getLength(); i++) {
            Attr attr = (Attr) attrs.item(i);
            String name = attr.getName();
            // Every element's jcr:mixinTypes and the folder node's own jcr:primaryType are
            // skipped, so no mixins are added and no type is changed, unlike a FileVault import,
            // which applies both.
            if (name.startsWith("xmlns") || name.equals("jcr:primaryType") || name.equals("jcr:mixinTypes")) {
                continue;
            }
            String text = attr.getValue();
            int type = PropertyType.STRING;
            if (text.startsWith("{") && text.indexOf('}') > 0) {
                type = PropertyType.valueFromName(text.substring(1, text.indexOf('}')));
                text = text.substring(text.indexOf('}') + 1);
            }
            if (text.startsWith("\\[")) {
                node.setProperty(name, values.createValue(text.substring(1), type));
            } else if (text.startsWith("[") && text.endsWith("]")) {
                String inner = text.substring(1, text.length() - 1);
                String[] parts = inner.isEmpty() ? new String[0] : inner.split("(?<!\\\\),");
                Value[] vals = new Value[parts.length];
                for (int j = 0; j < parts.length; j++) {
                    vals[j] = values.createValue(parts[j].replace("\\,", ","), type);
                }
                node.setProperty(name, vals);
            } else {
                node.setProperty(name, values.createValue(text, type));
            }
        }
        for (org.w3c.dom.Node child = element.getFirstChild(); child != null; child = child.getNextSibling()) {
            if (child instanceof Element) {
                Element e = (Element) child;
                String type = e.getAttribute("jcr:primaryType");
                // Tag names are used as written, without the ISO 9075 unescaping (such as _x003a_)
                // that FileVault applies to document-view element names.
                Node childNode = node.hasNode(e.getTagName()) ? node.getNode(e.getTagName())
                        : node.addNode(e.getTagName(), type.isEmpty() ? "nt:unstructured" : type);
                apply(e, childNode, values);
            }
        }
    }
}
