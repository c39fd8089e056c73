// Stand-in for a host API (commons API: JCR helpers), written from this project's callers.
package com.day.cq.commons.jcr;

import java.io.InputStream;
import java.math.BigDecimal;
import java.util.Calendar;
import java.util.Date;
import javax.jcr.Binary;
import javax.jcr.Node;
import javax.jcr.NodeIterator;
import javax.jcr.Property;
import javax.jcr.PropertyIterator;
import javax.jcr.RepositoryException;
import javax.jcr.Session;
import javax.jcr.Value;
import javax.jcr.ValueFactory;
import javax.jcr.nodetype.NodeType;

public class JcrUtil {

    private JcrUtil() {
    }

    /** Creates every missing node of an absolute path, all of nodeType; returns the last node. */
    public static Node createPath(String absolutePath, String nodeType, Session session) throws RepositoryException {
        return createPath(absolutePath, false, nodeType, nodeType, session, false);
    }

    /** Creates missing intermediate nodes as intermediateNodeType and a missing leaf as nodeType. */
    public static Node createPath(String absolutePath, String intermediateNodeType, String nodeType, Session session,
            boolean autoSave) throws RepositoryException {
        return createPath(absolutePath, false, intermediateNodeType, nodeType, session, autoSave);
    }

    /** As above; with createUniqueLeaf the leaf always is a new node, its name made unique. */
    public static Node createPath(String absolutePath, boolean createUniqueLeaf, String intermediateNodeType,
            String nodeType, Session session, boolean autoSave) throws RepositoryException {
        if (absolutePath == null || absolutePath.isEmpty() || "/".equals(absolutePath)) {
            return session.getRootNode();
        }
        if (!createUniqueLeaf && session.nodeExists(absolutePath)) {
            return session.getNode(absolutePath);
        }
        String relPath = absolutePath.startsWith("/") ? absolutePath.substring(1) : absolutePath;
        return createPath(session.getRootNode(), relPath, createUniqueLeaf, intermediateNodeType, nodeType, session,
                autoSave);
    }

    /** Creates every missing node of a path relative to parentNode; returns the last node. */
    public static Node createPath(Node parentNode, String relativePath, boolean createUniqueLeaf,
            String intermediateNodeType, String nodeType, Session session, boolean autoSave)
            throws RepositoryException {
        Node node = parentNode;
        String[] names = relativePath.split("/");
        int last = names.length - 1;
        while (last >= 0 && names[last].isEmpty()) {
            last--;
        }
        for (int i = 0; i <= last; i++) {
            String name = names[i];
            if (name.isEmpty() || ".".equals(name)) {
                continue;
            }
            boolean leaf = i == last;
            String type = leaf ? nodeType : intermediateNodeType;
            if (leaf && createUniqueLeaf) {
                node = addNode(node, createUniqueName(node, name), type);
            } else if (node.hasNode(name)) {
                node = node.getNode(name);
            } else {
                node = addNode(node, name, type);
            }
        }
        if (autoSave) {
            session.save();
        }
        return node;
    }

    /** Copies src with all its properties and descendants below destParent, named name (src's name if null). */
    public static Node copy(Node src, Node destParent, String name) throws RepositoryException {
        if (name == null || name.isEmpty()) {
            name = src.getName();
        }
        Node copy = destParent.addNode(name, src.getPrimaryNodeType().getName());
        for (NodeType mixin : src.getMixinNodeTypes()) {
            copy.addMixin(mixin.getName());
        }
        for (PropertyIterator props = src.getProperties(); props.hasNext();) {
            Property prop = props.nextProperty();
            if (prop.getDefinition().isProtected()) {
                continue;
            }
            if (prop.isMultiple()) {
                copy.setProperty(prop.getName(), prop.getValues(), prop.getType());
            } else {
                copy.setProperty(prop.getName(), prop.getValue(), prop.getType());
            }
        }
        for (NodeIterator children = src.getNodes(); children.hasNext();) {
            Node child = children.nextNode();
            if (!child.getDefinition().isProtected()) {
                copy(child, copy, child.getName());
            }
        }
        return copy;
    }

    /** Adds a child of nodeType named nodeName, or nodeName with a number added when that name is taken. */
    public static Node createUniqueNode(Node parent, String nodeName, String nodeType, Session session)
            throws RepositoryException {
        return addNode(parent, createUniqueName(parent, nodeName), nodeType);
    }

    /** A legal JCR name made from name, not yet used by a child of parent. */
    public static String createValidChildName(Node parent, String name) throws RepositoryException {
        return createUniqueName(parent, createValidName(name));
    }

    /** name with every character other than letters, digits, "_", "-" and "." replaced by "_". */
    private static String createValidName(String name) {
        if (name == null || name.isEmpty()) {
            return "_";
        }
        StringBuilder valid = new StringBuilder(name.length());
        for (int i = 0; i < name.length(); i++) {
            char ch = name.charAt(i);
            valid.append(Character.isLetterOrDigit(ch) || ch == '_' || ch == '-' || ch == '.' ? ch : '_');
        }
        String result = valid.toString();
        return ".".equals(result) || "..".equals(result) ? result.replace('.', '_') : result;
    }

    /** A repository value holding the given object, typed after its class (String for others). */
    public static Value createValue(Object value, Session session) throws RepositoryException {
        ValueFactory factory = session.getValueFactory();
        if (value instanceof Value) {
            return (Value) value;
        } else if (value instanceof Calendar) {
            return factory.createValue((Calendar) value);
        } else if (value instanceof Date) {
            Calendar cal = Calendar.getInstance();
            cal.setTime((Date) value);
            return factory.createValue(cal);
        } else if (value instanceof Boolean) {
            return factory.createValue((Boolean) value);
        } else if (value instanceof Long || value instanceof Integer || value instanceof Short || value instanceof Byte) {
            return factory.createValue(((Number) value).longValue());
        } else if (value instanceof Double || value instanceof Float) {
            return factory.createValue(((Number) value).doubleValue());
        } else if (value instanceof BigDecimal) {
            return factory.createValue((BigDecimal) value);
        } else if (value instanceof InputStream) {
            return factory.createValue(factory.createBinary((InputStream) value));
        } else if (value instanceof Binary) {
            return factory.createValue((Binary) value);
        } else if (value instanceof Node) {
            return factory.createValue((Node) value);
        }
        return factory.createValue(String.valueOf(value));
    }

    /** Sets a property from any object: null removes it, an array gives a multi-valued property. */
    public static void setProperty(Node node, String propertyName, Object propertyValue) throws RepositoryException {
        if (propertyValue == null) {
            if (node.hasProperty(propertyName)) {
                node.getProperty(propertyName).remove();
            }
        } else if (propertyValue.getClass().isArray()) {
            int length = java.lang.reflect.Array.getLength(propertyValue);
            Value[] values = new Value[length];
            for (int i = 0; i < length; i++) {
                values[i] = createValue(java.lang.reflect.Array.get(propertyValue, i), node.getSession());
            }
            node.setProperty(propertyName, values);
        } else {
            node.setProperty(propertyName, createValue(propertyValue, node.getSession()));
        }
    }

    private static Node addNode(Node parent, String name, String nodeType) throws RepositoryException {
        return nodeType == null ? parent.addNode(name) : parent.addNode(name, nodeType);
    }

    private static String createUniqueName(Node parent, String name) throws RepositoryException {
        if (!parent.hasNode(name)) {
            return name;
        }
        int i = 0;
        while (parent.hasNode(name + i)) {
            i++;
        }
        return name + i;
    }
}
