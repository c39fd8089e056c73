// The host stand-in's page and asset commands that the bundle calls over the host's request processor:
// /bin/wcmcommand (deletePage, copyPage, movePage, answering with an HTML status page whose "Message" element holds
// the resulting path), /bin/wcm/heavymove (how many pages refer to a path) and
// /libs/dam/remoteassets/content/allreferences (local references, remote ones and activation state).
// Written from this project's callers.
package host;

import java.io.IOException;
import java.util.ArrayList;
import java.util.LinkedHashSet;
import java.util.List;
import java.util.Set;
import javax.jcr.Node;
import javax.jcr.NodeIterator;
import javax.jcr.Property;
import javax.jcr.PropertyIterator;
import javax.jcr.PropertyType;
import javax.jcr.RepositoryException;
import javax.jcr.Session;
import javax.jcr.Value;
import javax.servlet.Servlet;
import org.apache.commons.lang3.StringEscapeUtils;
import org.apache.sling.api.SlingHttpServletRequest;
import org.apache.sling.api.SlingHttpServletResponse;
import org.apache.sling.api.servlets.SlingAllMethodsServlet;
import org.json.JSONArray;
import org.json.JSONObject;

final class HostWcmCommands {

    /** Where referring content is looked for. */
    static final String CONTENT = "/content";

    private HostWcmCommands() {
    }

    static void register(Host host) {
        host.registerService(Servlet.class, new Command(), "sling.servlet.paths", "/bin/wcmcommand");
        host.registerService(Servlet.class, new HeavyMove(), "sling.servlet.paths", "/bin/wcm/heavymove");
        host.registerService(Servlet.class, new References(), "sling.servlet.paths",
                "/libs/dam/remoteassets/content/allreferences");
    }

    private static Session session(SlingHttpServletRequest request) {
        return request.getResourceResolver().adaptTo(Session.class);
    }

    private static void status(SlingHttpServletResponse response, int status, String message) throws IOException {
        response.setStatus(status);
        response.setContentType("text/html;charset=utf-8");
        response.getWriter().write("<html><body><div id=\"Status\">" + status + "</div><div id=\"Message\">"
                + StringEscapeUtils.escapeHtml4(message) + "</div></body></html>");
    }

    static final class Command extends SlingAllMethodsServlet {

        @Override
        protected void doPost(SlingHttpServletRequest request, SlingHttpServletResponse response) throws IOException {
            String cmd = request.getParameter("cmd");
            try {
                if ("deletePage".equals(cmd)) {
                    delete(request, response);
                } else if ("copyPage".equals(cmd) || "movePage".equals(cmd)) {
                    copyOrMove(request, response, "movePage".equals(cmd));
                } else {
                    status(response, 400, "Unknown command: " + cmd);
                }
            } catch (RepositoryException e) {
                status(response, 500, String.valueOf(e.getMessage()));
            }
        }

        private void delete(SlingHttpServletRequest request, SlingHttpServletResponse response)
                throws IOException, RepositoryException {
            Session session = session(request);
            String[] paths = request.getParameterValues("path");
            if (paths == null || paths.length == 0) {
                status(response, 400, "No path given");
                return;
            }
            boolean force = Boolean.parseBoolean(request.getParameter("force"));
            for (String path : paths) {
                if (!session.nodeExists(path)) {
                    status(response, 404, "Not found: " + path);
                    return;
                }
                String lock = lockOwner(session.getNode(path));
                if (lock != null && !force && !lock.equals(session.getUserID())) {
                    status(response, 412, path + " is checked out by " + lock);
                    return;
                }
            }
            for (String path : paths) {
                session.removeItem(path);
            }
            session.save();
            status(response, 200, "Deleted " + String.join(", ", paths));
        }

        private void copyOrMove(SlingHttpServletRequest request, SlingHttpServletResponse response, boolean move)
                throws IOException, RepositoryException {
            Session session = session(request);
            String src = request.getParameter("srcPath");
            String parent = request.getParameter("destParentPath");
            if (src == null || parent == null || !session.nodeExists(src) || !session.nodeExists(parent)) {
                status(response, 404, "Source or destination not found: " + src + " -> " + parent);
                return;
            }
            String name = request.getParameter("destName");
            if (name == null || name.isEmpty()) {
                name = src.substring(src.lastIndexOf('/') + 1);
            }
            String dest = (parent.endsWith("/") ? parent : parent + "/") + name;
            if (session.nodeExists(dest)) {
                status(response, 409, "Destination exists: " + dest);
                return;
            }
            if (move) {
                session.move(src, dest);
                String[] adjust = request.getParameterValues("adjust");
                if (adjust != null) {
                    for (String referrer : adjust) {
                        if (session.nodeExists(referrer)) {
                            rewrite(session.getNode(referrer), src, dest);
                        }
                    }
                }
                session.save();
            } else {
                session.save();
                session.getWorkspace().copy(src, dest);
            }
            status(response, 200, dest);
        }

        /** String properties of the subtree that name the old path (or a path below it) get the new one. */
        private static void rewrite(Node node, String from, String to) throws RepositoryException {
            for (PropertyIterator it = node.getProperties(); it.hasNext();) {
                Property p = it.nextProperty();
                if (p.getType() != PropertyType.STRING || p.getDefinition().isProtected()) {
                    continue;
                }
                if (p.isMultiple()) {
                    Value[] values = p.getValues();
                    String[] changed = new String[values.length];
                    boolean any = false;
                    for (int i = 0; i < values.length; i++) {
                        changed[i] = replaced(values[i].getString(), from, to);
                        any |= !changed[i].equals(values[i].getString());
                    }
                    if (any) {
                        p.setValue(changed);
                    }
                } else if (!replaced(p.getString(), from, to).equals(p.getString())) {
                    p.setValue(replaced(p.getString(), from, to));
                }
            }
            for (NodeIterator it = node.getNodes(); it.hasNext();) {
                rewrite(it.nextNode(), from, to);
            }
        }

        private static String replaced(String value, String from, String to) {
            return refersTo(value, from) ? to + value.substring(from.length()) : value;
        }
    }

    static boolean refersTo(String value, String path) {
        return value.startsWith(path) && (value.length() == path.length() || "/#?.".indexOf(value.charAt(path.length())) >= 0);
    }

    /** The checkout owner of an asset or page, if any. */
    static String lockOwner(Node node) throws RepositoryException {
        if (node.hasNode("jcr:content") && node.getNode("jcr:content").hasProperty("cq:drivelock")) {
            return node.getNode("jcr:content").getProperty("cq:drivelock").getString();
        }
        return null;
    }

    /** Pages and assets under /content (other than the path itself) with a string property naming the path. */
    static Set<String> referrers(Session session, String path) throws RepositoryException {
        Set<String> found = new LinkedHashSet<>();
        if (session.nodeExists(CONTENT)) {
            collect(session.getNode(CONTENT), path, found);
        }
        return found;
    }

    private static void collect(Node node, String path, Set<String> found) throws RepositoryException {
        if (node.getPath().equals(path) || node.getPath().startsWith(path + "/")) {
            return;
        }
        for (PropertyIterator it = node.getProperties(); it.hasNext();) {
            Property p = it.nextProperty();
            if (p.getType() != PropertyType.STRING) {
                continue;
            }
            for (Value v : p.isMultiple() ? p.getValues() : new Value[] { p.getValue() }) {
                if (refersTo(v.getString(), path)) {
                    found.add(owner(node).getPath());
                }
            }
        }
        for (NodeIterator it = node.getNodes(); it.hasNext();) {
            collect(it.nextNode(), path, found);
        }
    }

    /** The page or asset a node belongs to (itself when none). */
    private static Node owner(Node node) throws RepositoryException {
        for (Node n = node; n.getDepth() > 0; n = n.getParent()) {
            if (n.isNodeType("cq:Page") || n.isNodeType("dam:Asset")) {
                return n;
            }
        }
        return node;
    }

    static final class HeavyMove extends SlingAllMethodsServlet {

        @Override
        protected void doGet(SlingHttpServletRequest request, SlingHttpServletResponse response) throws IOException {
            String path = request.getParameter("path");
            response.setContentType("application/json;charset=utf-8");
            try {
                if (path == null || !session(request).nodeExists(path)) {
                    response.setStatus(404);
                    response.getWriter().write(new JSONObject().put("error", "Not found: " + path).toString());
                    return;
                }
                int pages = referrers(session(request), path).size();
                response.getWriter().write(new JSONObject().put("totalPages", pages).toString());
            } catch (RepositoryException e) {
                response.setStatus(500);
                response.getWriter().write(new JSONObject().put("error", String.valueOf(e.getMessage())).toString());
            }
        }
    }

    static final class References extends SlingAllMethodsServlet {

        @Override
        protected void doGet(SlingHttpServletRequest request, SlingHttpServletResponse response) throws IOException {
            String[] paths = request.getParameterValues("paths");
            response.setContentType("application/json;charset=utf-8");
            try {
                Session session = session(request);
                List<String> local = new ArrayList<>();
                boolean activated = false;
                for (String path : paths == null ? new String[0] : paths) {
                    local.addAll(referrers(session, path));
                    if (session.nodeExists(path + "/jcr:content")) {
                        Node content = session.getNode(path + "/jcr:content");
                        activated |= content.hasProperty("cq:lastReplicationAction")
                                && "Activate".equals(content.getProperty("cq:lastReplicationAction").getString());
                    }
                }
                // Remote references are always reported with a count of 0, where the host counts
                // those held by connected remote sites.
                response.getWriter().write(new JSONObject()
                        .put("local-references", new JSONArray(local))
                        .put("remote-references", new JSONObject().put("count", 0))
                        .put("activations", new JSONObject().put("found", activated)).toString());
            } catch (RepositoryException e) {
                response.setStatus(500);
                response.getWriter().write(new JSONObject().put("error", String.valueOf(e.getMessage())).toString());
            }
        }
    }
}
