// The host stand-in's default behaviour for paths that no servlet serves, in its plainest form:
// GET of a node as JSON or of a file's (or a node's own jcr:data) content; POST creating folders, files and properties.
package host;

import java.io.InputStream;
import java.util.Map;
import javax.jcr.Node;
import javax.jcr.Property;
import javax.jcr.PropertyIterator;
import javax.jcr.PropertyType;
import javax.jcr.Session;
import javax.jcr.Value;
import org.apache.jackrabbit.commons.JcrUtils;
import org.apache.sling.api.SlingHttpServletRequest;
import org.apache.sling.api.SlingHttpServletResponse;
import org.apache.sling.api.request.RequestParameter;
import org.apache.sling.api.resource.Resource;
import org.apache.sling.api.resource.ResourceUtil;
import org.json.JSONArray;
import org.json.JSONObject;

final class DefaultHandler {

    private DefaultHandler() {
    }

    static void serve(SlingHttpServletRequest request, SlingHttpServletResponse response) throws Exception {
        String method = request.getMethod();
        if ("GET".equals(method) || "HEAD".equals(method)) {
            get(request, response);
        } else if ("POST".equals(method)) {
            post(request, response);
        } else {
            response.sendError(405);
        }
    }

    private static void get(SlingHttpServletRequest request, SlingHttpServletResponse response) throws Exception {
        Resource resource = request.getResource();
        Node node = resource.adaptTo(Node.class);
        if (node == null) {
            response.sendError(404, "No resource at " + request.getRequestPathInfo().getResourcePath());
            return;
        }
        if ((node.isNodeType("nt:file") || node.hasProperty("jcr:data")) && request.getRequestPathInfo().getExtension() == null) {
            // A file, or a node holding its own data, is streamed.
            Node content = node.isNodeType("nt:file") ? node.getNode("jcr:content") : node;
            response.setContentType(content.hasProperty("jcr:mimeType") ? content.getProperty("jcr:mimeType").getString()
                    : "application/octet-stream");
            try (InputStream in = content.getProperty("jcr:data").getBinary().getStream()) {
                in.transferTo(response.getOutputStream());
            }
            return;
        }
        String[] selectors = request.getRequestPathInfo().getSelectors();
        int depth = selectors.length == 0 ? 0 : "infinity".equals(selectors[0]) ? Integer.MAX_VALUE : Integer.parseInt(selectors[0]);
        response.setContentType("application/json");
        response.setCharacterEncoding("UTF-8");
        response.getWriter().write(json(node, depth).toString(2));
    }

    private static JSONObject json(Node node, int depth) throws Exception {
        JSONObject json = new JSONObject();
        for (PropertyIterator it = node.getProperties(); it.hasNext();) {
            Property property = it.nextProperty();
            // Binary properties are left out here, while the host's JSON rendering lists each as
            // ":name" with its length.
            if (property.getType() == PropertyType.BINARY) {
                continue;
            }
            if (property.isMultiple()) {
                JSONArray values = new JSONArray();
                for (Value value : property.getValues()) {
                    values.put(value.getString());
                }
                json.put(property.getName(), values);
            } else {
                // Every value is written as a string, while the host's rendering writes numbers
                // and booleans as JSON numbers and booleans.
                json.put(property.getName(), property.getString());
            }
        }
        if (depth > 0) {
            for (Node child : JcrUtils.getChildNodes(node)) {
                json.put(child.getName(), json(child, depth - 1));
            }
        }
        return json;
    }

    private static void post(SlingHttpServletRequest request, SlingHttpServletResponse response) throws Exception {
        Session session = request.getResourceResolver().adaptTo(Session.class);
        // as on the host, a POST to a path that doesn't exist yet names the node with its dots ("a.ditamap")
        String path = ResourceUtil.isNonExistingResource(request.getResource()) ? request.getPathInfo()
                : request.getRequestPathInfo().getResourcePath();
        boolean created = !session.nodeExists(path);
        String type = request.getParameter("jcr:primaryType");
        Node node = JcrUtils.getOrCreateByPath(path, false, "sling:Folder", type == null ? "sling:Folder" : type,
                session, false);
        for (Map.Entry<String, RequestParameter[]> entry : request.getRequestParameterMap().entrySet()) {
            String name = entry.getKey();
            RequestParameter[] values = entry.getValue();
            // Parameters with "@" suffixes, such as type hints and deletes, are skipped here
            // instead of being applied as on the host.
            if (name.startsWith(":") || name.contains("@") || "jcr:primaryType".equals(name)) {
                continue;
            }
            if ("jcr:mixinTypes".equals(name)) {
                for (RequestParameter mixin : values) {
                    node.addMixin(mixin.getString());
                }
                continue;
            }
            if (!values[0].isFormField()) {
                String fileName = values[0].getFileName();
                try (InputStream in = values[0].getInputStream()) {
                    JcrUtils.putFile(node, "*".equals(name) ? fileName : name, values[0].getContentType() == null
                            ? "application/octet-stream" : values[0].getContentType(), in);
                }
            } else if (values.length == 1) {
                node.setProperty(name, values[0].getString());
            } else {
                String[] strings = new String[values.length];
                for (int i = 0; i < values.length; i++) {
                    strings[i] = values[i].getString();
                }
                node.setProperty(name, strings);
            }
        }
        session.save();
        response.setStatus(created ? 201 : 200);
        response.setContentType("application/json");
        // The reply is a small JSON object, while the host's POST servlet sends an HTML status
        // page unless JSON is asked for.
        response.getWriter().write(new JSONObject().put("path", node.getPath()).toString());
    }
}
