/*
 * Helpers for reading, writing and versioning nodes in a JCR repository, mostly static and working
 * on a caller's Node, Session or ResourceResolver. The typed getters return a caller-supplied
 * default instead of throwing. The setters choose between single and multi-valued properties.
 * Folder helpers create missing path segments one level at a time and save the session after each
 * level. The versioning helpers read version histories, labels and frozen nodes, and one of them
 * produces a first real version for a newly imported asset. A document-id status is stored on
 * jcr:content as a value with an optional "|"-separated suffix, written by one private helper and
 * parsed by getDocIdUpdateStatus.
 */
package com.adobe.fmdita.common;

import com.adobe.fmdita.assets.AssetManagerFacade;
import com.adobe.fmdita.ditacore.MapTOCEntry;
import com.adobe.fmdita.importutil.ImportServletUtils;
import com.adobe.fmdita.postprocess.BTree;
import com.adobe.fmdita.service.ConfigManagerUtil;
import com.adobe.fmdita.service.OSGIServiceUtil;
import com.adobe.fmdita.uuid.UuidUtils;
import com.adobe.guides.core.exception.ApplicationException;
import com.day.cq.commons.jcr.JcrUtil;
import com.day.cq.dam.api.Asset;
import com.day.cq.dam.api.Revision;
import com.day.cq.wcm.api.PageManager;
import com.day.cq.wcm.api.WCMException;

import java.io.ByteArrayInputStream;
import java.io.IOException;
import java.io.InputStream;
import java.lang.reflect.Array;
import java.nio.charset.StandardCharsets;
import java.nio.file.Paths;
import java.text.SimpleDateFormat;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.Calendar;
import java.util.Collection;
import java.util.Date;
import java.util.Iterator;
import java.util.List;
import java.util.Map;
import java.util.UUID;

import javax.jcr.Binary;
import javax.jcr.Node;
import javax.jcr.NodeIterator;
import javax.jcr.PathNotFoundException;
import javax.jcr.Property;
import javax.jcr.PropertyType;
import javax.jcr.RepositoryException;
import javax.jcr.Session;
import javax.jcr.Value;
import javax.jcr.ValueFactory;
import javax.jcr.nodetype.NodeType;
import javax.jcr.security.AccessControlManager;
import javax.jcr.version.Version;
import javax.jcr.version.VersionHistory;
import javax.jcr.version.VersionIterator;
import javax.jcr.version.VersionManager;

import org.apache.commons.io.FilenameUtils;
import org.apache.commons.io.IOUtils;
import org.apache.commons.lang.StringUtils;
import org.apache.jackrabbit.util.Text;
import org.apache.sling.api.resource.Resource;
import org.apache.sling.api.resource.ResourceResolver;
import org.apache.sling.api.resource.ValueMap;
import org.apache.tika.mime.MediaType;
import org.json.JSONArray;
import org.json.JSONObject;
import org.osgi.service.component.annotations.Component;
import org.slf4j.Logger;
import org.slf4j.LoggerFactory;
import org.w3c.dom.NamedNodeMap;

/**
 * Registered as a component so that an instance can be obtained, but only copyChildren and
 * copyNode need one. Every other member is static and keeps no state between calls.
 */
@Component(service=NodeUtils.class)
public class NodeUtils
{
    /**
     * Leading slash included so that the constant can be appended straight onto an asset path, as
     * enableDocIdUpdate does with path + JCR_CONTENT.
     */
    public static final String JCR_CONTENT = "/jcr:content";
    public static final String FILE_METADATA_NODE = "/metadata";
    public static final String DAM_SIZE_PROP = "dam:size";
    public static final String CONTENT_DAM_NODE  = "/content/dam";
    /**
     * Expanded JCR privilege names; hasCheckinCheckoutPermission requires every one of them on a
     * path before it reports true.
     */
    public static final String[] permissionsRequired =
    { "{http://www.jcp.org/jcr/1.0}addChildNodes",
            "{http://www.jcp.org/jcr/1.0}versionManagement",
            "{http://www.jcp.org/jcr/1.0}modifyProperties" };
    private static ConfigManagerUtil cfgMgr;
    protected static final Logger LOG = LoggerFactory.getLogger(NodeUtils.class);

    public NodeUtils()
    {
    }

    /**
     * Looks for the property on jcr:content of currNode, then on jcr:content of each ancestor in
     * turn, up to the root at depth 0, where it returns null. Example: if
     * /content/dam/a/b.xml/jcr:content lacks the property but /content/dam/a/jcr:content has it,
     * the second lookup returns that property. A node without jcr:content only logs a warning and
     * the walk continues upward.
     */
    public static Property getInheritedJCRContentProperty(Node currNode, String propertyName)
            throws RepositoryException
    {
        Node currNodeJcrContent = null;
        Property prop = null;
        try
        {
            // Read failures, including a missing child, are logged and swallowed so that the
            // search can go on to the parent.
            currNodeJcrContent = currNode.getNode("jcr:content");
        }
        catch (Exception ex)
        {
            LOG.warn("Exception : {}", ex.getMessage());
        }
        if (currNodeJcrContent != null)
        {
            prop = getNodeProperty(currNodeJcrContent, propertyName);
        }
        if (prop != null)
        {
            return prop;
        }

        int currDepth = currNode.getDepth();

        // Depth 0 is the root node, which has no parent, so the recursion stops here.
        if (currDepth == 0)
        {
            return null;
        }
        else
        {
            return getInheritedJCRContentProperty(currNode.getParent(), propertyName);
        }
    }

    
    

    /**
     * True when the resource type is either the plain or the smart collection type; every other
     * resource gives false.
     */
    public static boolean nodeIsCollection(Resource resource)
    {
        if (!resource.isResourceType("dam/collection") && !resource.isResourceType("dam/smartcollection"))
        {
            return false;
        }
        else
        {
            return true;
        }
    }

    /**
     * Checks existence through the session first, so a missing path gives false instead of
     * reaching the type check. NodeType.isNodeType also matches subtypes of dam:Asset.
     */
    public static boolean isNodeDamAsset(String resPath, ResourceResolver resolver) throws RepositoryException
    {
        Session session = resolver.adaptTo(Session.class);
        if (session.nodeExists(resPath))
        {
            Node node = resolver.resolve(resPath).adaptTo(Node.class);
            NodeType  nodeType = node.getPrimaryNodeType();
            if (nodeType.isNodeType("dam:Asset"))
            {
                return true;
            }
        }
        return false;
    }

    /**
     * Same existence-then-type check as isNodeDamAsset, but against nt:file, so subtypes of
     * nt:file also count.
     */
    public static boolean isNodeNTFile(String resPath, ResourceResolver resolver) throws RepositoryException
    {
        Session session = resolver.adaptTo(Session.class);
        if (session.nodeExists(resPath))
        {
            Node node = resolver.resolve(resPath).adaptTo(Node.class);
            NodeType  nodeType = node.getPrimaryNodeType();
            if (nodeType.isNodeType("nt:file"))
            {
                return true;
            }
        }
        return false;
    }
    
    /**
     * Null gives false; otherwise the primary type must be, or extend, one of the three folder
     * types.
     */
    public static boolean isNodeFolder(Node node) throws RepositoryException
    {        
        if(node != null)
        {
            NodeType nodeType = node.getPrimaryNodeType();
            if(nodeType.isNodeType("nt:folder") || nodeType.isNodeType("sling:Folder") || nodeType.isNodeType("sling:OrderedFolder"))
                return true;
        }
        return false;
    }

    /**
     * Returns the version with the latest jcr:created date, found by a linear scan of every
     * version in the history, the root version included. On equal dates the earlier version in
     * iteration order is kept, because only a strictly later date replaces v1.
     */
    public static Version getBaseVersion(VersionHistory vh) throws RepositoryException
    {
        VersionIterator iter = vh.getAllVersions();
        Version v1 = iter.nextVersion();
        while (iter.hasNext())
        {
            Calendar d1 = v1.getProperty("jcr:created").getDate();
            Version v2 = iter.nextVersion();
            Calendar d2 = v2.getProperty("jcr:created").getDate();
            if (d1.compareTo(d2) < 0)
                v1 = v2;
        }
        return v1;
    }

    /**
     * Copies a Value into a node property using the setter that matches its type, so BOOLEAN, DATE
     * and the others keep their JCR type. Types without a case fall back to the string form from
     * toString(). Failures are logged and not rethrown, so callers cannot tell whether the write
     * happened.
     */
    public static void setProperty(Node node, String name, Value value)
    {
        try {
            switch (value.getType()) {
                case PropertyType.BINARY:
                    node.setProperty(name, value.getBinary());
                    break;
                case PropertyType.BOOLEAN:
                    node.setProperty(name, value.getBoolean());
                    break;
                case PropertyType.DATE:
                    node.setProperty(name, value.getDate());
                    break;
                case PropertyType.DOUBLE:
                    node.setProperty(name, value.getDouble());
                    break;
                case PropertyType.LONG:
                    node.setProperty(name, value.getLong());
                    break;
                case PropertyType.STRING:
                    node.setProperty(name, value.getString());
                    break;
                default:
                    node.setProperty(name, value.toString());
            }
        }
        catch (Exception ex){
            LOG.error("Error setting property {} :: {}", name, ex.getMessage());
        }
    }

    /**
     * Any failure, including a missing property, becomes null. The typed getters below depend on
     * this: calling a method on the null result throws, and they catch that and return their
     * default.
     */
    public static Property getNodeProperty(Node node, String propertyName)
    {
        try
        {
            return node.getProperty(propertyName);
        }
        catch (Exception e)
        {
            return null;
        }
    }
    /*
     * Getter for a node property.
     * Returns null when the property is missing or cannot be read.
     */
    public static Property getPropertyIfExists(Node node, String propertyName)
    {
        try
        {
            if(!node.hasProperty(propertyName)){
                return null;
            }
            return node.getProperty(propertyName);
        }
        catch (Exception e)
        {
            return null;
        }
    }
    /**
     * Two or more values produce a multi-valued property typed after the first element. Exactly
     * one value produces a single-valued property, not a one-element array. A null or empty array
     * writes nothing. Repository errors are logged, not thrown.
     */
    public static void setNodeProperty(Node jcrContent, String propName, Value[] propList)
    {
        try
        {
            if(propList != null && propList.length > 1){
                jcrContent.setProperty(propName, propList, propList[0].getType());
            }else if (propList !=null && propList.length ==1){
                jcrContent.setProperty(propName, propList[0], propList[0].getType());
            }
        }catch(RepositoryException e){
            LOG.error("Error caught: {}", e.getMessage());
        }
    }
    /**
     * Sets node property with given value.
     *
     * @param node
     * @param propName
     * @param propVal  Can be of any type, including an array, String etc.
     * @return true if property is set successfully. False otherwise.
     */
    public static boolean setNodeProperty(Node node, String propName, Object propVal)
    {
        try
        {
            // Remove existing property, if any.
            node.setProperty(propName, (Value) null);
            if (propVal == null)
            {
                // Just return if value is null (and clean up if we removed a property).
                return true;
            }
            // Arrays are detected reflectively, so primitive arrays such as int[] work as well as
            // Object arrays. Each element is used as-is when already a Value, otherwise converted
            // by JcrUtil.createValue with the node's session.
            boolean isArray = propVal.getClass().isArray();
            if (isArray)
            {
                int length = Array.getLength(propVal);
                Value[] setValues = new Value[length];
                for (int i=0; i<length; ++i)
                {
                    Object value = Array.get(propVal, i);
                    setValues[i] = value instanceof Value ? (Value) value : JcrUtil.createValue(value, node.getSession());
                }
                node.setProperty(propName, setValues);
                return true;
            }
            node.setProperty(propName, propVal instanceof Value ? (Value)propVal : JcrUtil.createValue(propVal, node.getSession()));

            return true;
        } catch (RepositoryException e) {
            LOG.error("Error caught: {}", e.getMessage());
            return false;
        }
    }

    /**
     * Returns true only when a property was present and removed. The removal is pending until the
     * caller saves the session.
     */
    public static boolean removePropertyIfExists(Node node, String property) throws RepositoryException
    {
        if (node.hasProperty(property))
        {
            node.getProperty(property).remove();
            return true;
        }
        return false;
    }
    
    /**
     *  Removes properties included in the given string list
     * @param contentNode
     * @param properties
     * @throws RepositoryException
     */
    public static void removeAssetProperties(Node contentNode, String[] properties) throws RepositoryException
    {
        if( contentNode == null || properties == null)
            return;
        
        for(String prop : properties)
        { 
            boolean removed = removePropertyIfExists(contentNode, prop);
            if (removed)
                LOG.debug("Property {} removed from node {}",prop,contentNode.getPath());
            
        }
    }

    /**
     * Returns the property's string form. A missing property or any read error yields defVal,
     * because the null from getNodeProperty throws inside the try.
     */
    public static String getStringProperty(Node node, String propertyName, String defVal)
    {
        try
        {
            Property prop = getNodeProperty(node, propertyName);
            return prop.getString();
        }
        catch (Exception e)
        {
            return defVal;
        }
    }
    /**
     * BINARY properties are read in full as UTF-8 text, STRING properties through getString, and
     * any other property type returns defVal. A null property, an IOException while streaming or a
     * RepositoryException also give defVal.
     */
    public static String getOptimizedStringProperty(Property property, String defVal) {
        try {
            if (property == null) {
                return defVal;
            }
            try {
                if (property.getType() == PropertyType.BINARY) {
                    // try-with-resources closes the binary stream whether or not reading succeeds.
                    try(InputStream stream = property.getBinary().getStream()) {
                        return IOUtils.toString(stream, StandardCharsets.UTF_8);
                    }
                    catch (IOException ex) {
                        LOG.error(ex.getMessage());
                        LOG.debug(ex.getMessage(), ex);
                    }
                } else if (property.getType() == PropertyType.STRING) {
                    return property.getString();
                }
            } catch (RepositoryException ex) {
                LOG.error(ex.getMessage());
                LOG.debug(ex.getMessage(), ex);
                return defVal;
            }
        }catch (Throwable throwable) {
            throw throwable;
        }
        return defVal;
    }
    /**
     * Combines the lookup with the typed read, so a missing property gives defVal.
     */
    public static String getOptimizedStringProperty(Node node, String propertyName, String defVal) {
        Property prop = getNodeProperty(node, propertyName);
        return getOptimizedStringProperty(prop, defVal);
    }

    /**
     * Converts every value of a multi-valued property to its string form, in order. A missing
     * property, or a single-valued one whose getValues throws, returns defVal.
     */
    public static String[] getStringArrayProperty(Node node, String propertyName, String[] defVal)
    {
        Property prop = getNodeProperty(node, propertyName);
        try
        {
            Value[] values = prop.getValues();
            List<String> stringList = new ArrayList<String>();
            String[] strings = {};
            for (Value v : values)
            {
                stringList.add(v.getString());
            }
            strings = stringList.toArray(strings);
            return strings;
        }
        catch (Exception e)
        {
            return defVal;
        }
    }

    /**
     * Missing property or a value that cannot be converted to boolean returns defVal. The same
     * pattern is used by the long, double and date getters below.
     */
    public static Boolean getBooleanProperty(Node node, String propertyName, Boolean defVal)
    {
        Property prop = getNodeProperty(node, propertyName);
        try
        {
            return prop.getBoolean();
        }
        catch (Exception e)
        {
            return defVal;
        }
    }

    public static Long getLongProperty(Node node, String propertyName, Long defVal)
    {
        Property prop = getNodeProperty(node, propertyName);
        try
        {
            return prop.getLong();
        }
        catch (Exception e)
        {
            return defVal;
        }
    }

    public static Double getDoubleProperty(Node node, String propertyName, Double defVal)
    {
        Property prop = getNodeProperty(node, propertyName);
        try
        {
            return prop.getDouble();
        }
        catch (Exception e)
        {
            return defVal;
        }
    }

    /**
     * Reads the JSON string stored under the path's key in the BTree at /var/dxml/reviews/paths
     * and returns its "reviewWorkflows" array as strings. Any failure, including a missing entry
     * or malformed JSON, is swallowed and gives an empty array rather than null.
     */
    public static String[] getReviewWorkflows(String pathReference, Session adminSession)
    {
        List<String> reviewWorkflows = new ArrayList<String>();
        try {
            BTree btree = new BTree(adminSession.getNode("/var/dxml/reviews/paths"));
            // The key must be built the same way it was written, so it goes through fixKey.
            String key = fixKey(pathReference);
            JSONArray arr = new JSONObject(btree.getProperty(key).getString()).getJSONArray("reviewWorkflows");
            for (int i = 0; i < arr.length(); ++i)
            {
                reviewWorkflows.add(arr.getString(i));
            }
        } catch (Exception e) {
        }
        return reviewWorkflows.toArray(new String[reviewWorkflows.size()]);
    }

    /**
     * With Environment.isUUID() true the key is used unchanged. Otherwise characters not allowed
     * in JCR names are escaped with Jackrabbit's Text.escapeIllegalJcrChars, so a path can serve
     * as a property name.
     */
    public static String fixKey(String key)
    {
        if (Environment.isUUID())
        {
            return key;
        }
        else
        {
            return Text.escapeIllegalJcrChars(key);
        }
    }

    /**
     * Same lookup as getReviewWorkflows, except the path is first converted by
     * UuidUtils.getUUIDWithExtension. Any failure, including that conversion, yields an empty
     * array.
     */
    public static String[] getReviewIds(String pathReference, Session adminSession)
    {
        List<String> reviewIds = new ArrayList<String>();
        try {
            pathReference = UuidUtils.getUUIDWithExtension(pathReference, adminSession);
            BTree btree = new BTree(adminSession.getNode("/var/dxml/reviews/paths"));
            String key = fixKey(pathReference);
            JSONArray arr = new JSONObject(btree.getProperty(key).getString()).getJSONArray("reviewWorkflows");
            for (int i = 0; i < arr.length(); ++i)
            {
                reviewIds.add(arr.getString(i));
            }
        } catch (Exception e) {
        }
        return reviewIds.toArray(new String[reviewIds.size()]);
    }

    /**
     * Missing property or a value that cannot be converted to a date returns defVal.
     */
    public static Calendar getDateProperty(Node node, String propertyName, Calendar defVal)
    {
        Property prop = getNodeProperty(node, propertyName);
        try
        {
            return prop.getDate();
        }
        catch (Exception e)
        {
            return defVal;
        }
    }

    /**
     * Appends the version name of every revision of the asset to the caller's list. If the list is
     * still empty afterwards, jcr:rootVersion is inserted so callers always see at least one
     * entry. A missing resource or a path that does not adapt to an Asset throws.
     */
    public static void getAssetVersionHistory(String path, ResourceResolver resolver, List<String> versionHistory) throws Exception
    {
        Asset asset = resolver.getResource(path).adaptTo(Asset.class);
        Collection<Revision> versions = asset.getRevisions(null);
        Iterator<Revision> revIter = versions.iterator();
        while(revIter.hasNext())
        {
            Revision v = (Revision) revIter.next();
            versionHistory.add(v.getVersion().getName());
        }
        if(versionHistory.isEmpty()){
            versionHistory.add(0, "jcr:rootVersion");
        }
    }

    /**
     * Lists the version names of a versionable node in history order, leaving out jcr:rootVersion.
     * A node without a jcr:versionHistory property, meaning not versionable, gives an empty list.
     * A missing node throws.
     */
    public static List<String> getVersionHistory(String path, Session session)
            throws RepositoryException
    {
        List<String> versions = new ArrayList<String>();
        if (session.getNode(path).hasProperty("jcr:versionHistory"))
        {
            VersionHistory vHistory = session.getWorkspace().getVersionManager().getVersionHistory(path);

            VersionIterator vIterator = vHistory.getAllVersions();

            while (vIterator.hasNext())
            {
                Version currentVersion = vIterator.nextVersion();

                String versionName = currentVersion.getName();

                if ("jcr:rootVersion".equals(versionName))
                {
                    continue;
                }

                versions.add(versionName);
            }
            return versions;

        }
        else
        {
            return versions;
        }
    }
    
    /**
     * Returns the labels attached to one named version. With sort true they are ordered as plain
     * strings, so "10" sorts before "2". The list is a fixed-size view of the array, so callers
     * cannot add or remove entries.
     */
    public static List<String> getVersionLabels(String path, Session session, String versionName, boolean sort)
        throws RepositoryException
    {
        VersionHistory vHistory = session.getWorkspace().getVersionManager().getVersionHistory(path);
        String[] vLabels= vHistory.getVersionLabels(vHistory.getVersion(versionName));
        if(sort)
            Arrays.sort(vLabels);
        return Arrays.asList(vLabels);
    }
    
    /**
     * Throws when the path is not versionable or the version name is not in its history.
     */
    public static String getFrozenNodePathForVersion(String path, String versionName, Session session)
            throws RepositoryException
    {
        Version versionNode = session.getWorkspace().getVersionManager().getVersionHistory(path).getVersion(versionName);
        return versionNode.getFrozenNode().getPath();
    }
    
    public static Node getFrozenNodeForVersion(String path, String versionName, Session session)
            throws RepositoryException
    {
        Version versionNode = session.getWorkspace().getVersionManager().getVersionHistory(path).getVersion(versionName);
        return versionNode.getFrozenNode();
    }

    /**
     * Returns every label in the node's history, not only those of one version, with the same
     * sorting and fixed-size rules as getVersionLabels.
     */
    public static List<String> getAllVersionLabels(String path, Session session, boolean sort)
            throws RepositoryException
    {
        VersionHistory vHistory = session.getWorkspace().getVersionManager().getVersionHistory(path);
        String[] vLabels= vHistory.getVersionLabels();
        if(sort)
            Arrays.sort(vLabels);
        return Arrays.asList(vLabels);
    }
    /**
     * Same as getVersionLabels but for a history the caller already has, which saves a second
     * lookup through the VersionManager.
     */
    public static List<String> getAllVersionLabelsFromAVersion( String ver , VersionHistory vHistory, boolean sort)
            throws RepositoryException
    {
        Version version = vHistory.getVersion(ver);
        String[] vLabels= vHistory.getVersionLabels(version);
        if(sort)
            Arrays.sort(vLabels);
        return Arrays.asList(vLabels);
    }


    /**
     * Returns the label of the first revision the asset reports, or jcr:rootVersion when it has
     * none. The label itself may be null, and this method does not replace it.
     */
    public static String getCurrentAssetVersion(String path, ResourceResolver resolver) throws Exception
    {
        Asset asset = resolver.getResource(path).adaptTo(Asset.class);
        Collection<Revision> versions = asset.getRevisions(null);
        Iterator<Revision> revIter = versions.iterator();
        String version = "jcr:rootVersion";
        if(revIter.hasNext())
        {
            Revision v = (Revision) revIter.next();
            version = v.getLabel();
        }
        return version;
    }
    /**
     * Strips query parameters and the extension from the published URL to get the page path, then
     * returns the label of the first page revision. A null resolver, no revisions, or a null or
     * empty label all give jcr:rootVersion.
     */
    public static String GetCurrentVersionOfTopic(String pubTopic,ResourceResolver resourceResolver) throws WCMException{
        String name = "jcr:rootVersion";
        if(resourceResolver != null){
            PageManager pageManager = resourceResolver.adaptTo(PageManager.class);
            String path = PathUtils.getURLWithoutQueryParams(pubTopic);
            path = PathUtils.getNodePathWithoutExtension(path);
            Collection<com.day.cq.wcm.api.Revision> versions = pageManager.getRevisions(path, null);
            Iterator<com.day.cq.wcm.api.Revision> revIter = versions.iterator();
            if(revIter.hasNext())
            {
                com.day.cq.wcm.api.Revision version = (com.day.cq.wcm.api.Revision) revIter.next();
                name = version.getLabel();
                if(name == null || name.isEmpty()){
                    name = "jcr:rootVersion";
                }
            }
        }
        return name;

    }
    /**
     * Returns true only when it created the node. The new node is pending until the session is
     * saved.
     */
    public static boolean addNodeIfAbsent(Node parentNode, String relPath, String nodeType)
            throws RepositoryException{
        if(!parentNode.hasNode(relPath)){
            parentNode.addNode(relPath, nodeType);
            return true;
        }
        return false;
    }
    /**
     * Appends an increasing counter to the seed until no child has that name. Example: with
     * children topic and topic0 present, seed topic gives topic1. The name is only free at the
     * time of the check; nothing is reserved.
     */
    public static String getUniqueNodeName(Node parent,String seed) throws RepositoryException
    {
        int i=0;
        String nodeName = seed;
        while(parent.hasNode(nodeName))
            nodeName = seed+(i++);
        return nodeName;
    }
    
    /**
     * Returns the boolean fmdita-dita-template from the node's jcr:content. A missing node, a
     * missing jcr:content or an unreadable value gives false, and the failure is logged at debug
     * level.
     */
    public static boolean isTemplate(Session session,String path)
    {
        try
        {
            Node node = session.getNode(path);
            Node nodeJcr=node.getNode("jcr:content");
            if(nodeJcr!=null && nodeJcr.hasProperty("fmdita-dita-template"))
            {
                return nodeJcr.getProperty("fmdita-dita-template").getBoolean();
            }
            return false;
        } catch (PathNotFoundException p)
        {
            LOG.debug("Failed to get path in repository {} ",path,p);
            return false;
        } catch (Exception e)
        {
            LOG.debug("Failed to get is template from node", e);
            return false;
        }
    }
    
    /**
     * Works on jcr:content below path. It marks the asset as new, records the template flag,
     * removes the listed identity, post-processing and parent-map properties, adds the versionable
     * mixin through ImportServletUtils and removes any cq:drivelock lock. Nothing is saved here,
     * so the caller must save the session.
     */
    public static void updateJcrPropertiesForNewAsset(Session session,String path,boolean isTemplate) throws RepositoryException
    {
        Node copiedJcrContentNode = session.getNode(PathUtils.appendPath(path, "jcr:content"));
        copiedJcrContentNode.setProperty("fmdita-newfile",true);
        copiedJcrContentNode.setProperty("fmdita-dita-template",isTemplate);
        NodeUtils.removePropertyIfExists(copiedJcrContentNode,"fmUuid");
        NodeUtils.removePropertyIfExists(copiedJcrContentNode,"fmPostProcessedAt");
        NodeUtils.removePropertyIfExists(copiedJcrContentNode,"guidesParentMaps");
        NodeUtils.removePropertyIfExists(copiedJcrContentNode,"guidesDirectParentMaps");
        ImportServletUtils.getInstance().addVersionableMixin(session.getNode(path), session);
        //delete locks
        if(copiedJcrContentNode.hasProperty("cq:drivelock"))
        {
            copiedJcrContentNode.getProperty("cq:drivelock").remove();
        }
    }
    /**
     * Unlike getUniqueNodeName, the counter goes before the extension. Example: a.xml with a.xml
     * and a0.xml present gives a1.xml. A seed with no extension falls back to getUniqueNodeName.
     */
    public static String getUniqueNodeNameWithExtension(Node parent,String seed) throws RepositoryException
    {
        if(StringUtils.isBlank(FilenameUtils.getExtension(seed)))
        {
            return getUniqueNodeName(parent,seed);
        }
        else
        {
            int i=0;
            String nodeName = seed;
            while(parent.hasNode(nodeName))
                nodeName = FilenameUtils.getBaseName(seed)+(i++)+"."+FilenameUtils.getExtension(seed);
            return nodeName;
        }
    }
    /**
     * Builds a non-clashing sibling path in the same parent folder. Example: /a/b/topic.dita with
     * that file present returns /a/b/topic0.dita. separatorsToUnix keeps the result a JCR path
     * even where FilenameUtils.concat would use backslashes.
     */
    public static String getUniqueFileName(String path,Session session) throws RepositoryException
    {
        String parentPath=PathUtils.getNodeParentPath(path);
        Node parent = session.getNode(parentPath);
        return FilenameUtils.separatorsToUnix(FilenameUtils.concat(parentPath, getUniqueNodeNameWithExtension(parent,FilenameUtils.getName(path))));
    }
    /**
     * Passes a random UUID through the SanitizeNodeName service looked up via OSGIServiceUtil.
     */
    public static String getRandomUniqueNodeName(Node parent) {
        SanitizeNodeName sanitizeNodeName = OSGIServiceUtil.getService(NodeUtils.class, SanitizeNodeName.class);
        return sanitizeNodeName.getValidNodeName(UUID.randomUUID().toString());
    }
    //delete the given node from the repository if it exists
    public static boolean deleteNode(Session session, String nodePath, boolean save) {
        try {
            if (session.nodeExists(nodePath))
                session.removeItem(nodePath);
            if (save)
                session.save();

            return true;
        } catch (Exception e) {
            LOG.error("Error in deleting node {}", nodePath, e);
            return false;
        }
    }
    /**
     * Adds folderName under parentNodePath only when it is missing, as sling:OrderedFolder for DAM
     * paths or nt:folder otherwise. The session is saved even when nothing was added, which also
     * commits any other pending changes. Errors, such as a missing parent, are logged and not
     * thrown.
     */
    public static void CreateFolder(Session session, String parentNodePath, String folderName, boolean isDamFolder)
    {
        try
        {
           Node parent = session.getNode(parentNodePath);
           if(!parent.hasNode(folderName))
           {
               //DAM folders are created as sling ordered folders
               parent.addNode(folderName, (isDamFolder? "sling:OrderedFolder" : "nt:folder"));
           }
            session.save();
        }
        catch (Exception ex)
        {
            LOG.warn("Exception : {}", ex.getMessage());
        }
    }
    
    /**
     * Checks if a child node exists with the specified name and returns it.
     * If a child node with the specified name is not found,
     * it creates a new one with the default primary node type.
     *
     * @param  parent the parent node
     * @param  child  the name of the child node to create
     * @return the new session-bound child node
     * @throws RepositoryException in case of a JCR error
     */
    public static Node createChildNode(Node parent, String child) throws RepositoryException {
        if (parent.hasNode(child)) {
            return parent.getNode(child);
        }
        return parent.addNode(child);
    }
    
    /***
     * Prepares DAM folder
     * 
     * @param session
     * @param path
     * @param isDamFolder 
     * @return
     */
    public static String PrepareFolders(Session session, String path, boolean isDamFolder)
    {
        if(!PathUtils.isAbsolutePath(path))
            throw new IllegalArgumentException("Not an absolute path.");
        
        String [] folders = MiscUtils.split(path,"/");
        String target = "/";
        if(folders.length>0)
        {
            for(String folder:folders)
            {
                if(folder.length()>0)
                {
                    String targetName = folder.replace('.', '-');
                    CreateFolder(session, target, targetName, isDamFolder);
                    target=target+targetName+"/";
                }
            }
            return target;
        }
        else
            return target;
    }
    /**
     * Creates any missing parents as nt:folder and the file itself as nt:file without saving, then
     * adds an nt:resource content node holding content as jcr:data with a text/plain MIME type.
     * The session is saved only when save is true.
     */
    public static void createNTFile(Session session, String filePath, String content, boolean save) throws RepositoryException
    {
        JcrUtil.createPath(filePath, "nt:folder", "nt:file", session, false);
        Node assetContent = JcrUtil.createPath(NodeUrlUtil.appendJCRContent(filePath), "nt:resource", session);
        ValueFactory vfact = session.getValueFactory();
        assetContent.setProperty("jcr:data", vfact.createValue(content));
        assetContent.setProperty("jcr:mimeType", MediaType.TEXT_PLAIN.toString());
        if (save) {
            session.save();
        }
    }
    /**
     * Stores the string as a binary property from its UTF-8 bytes. Nothing is saved here.
     */
    public static void setBinaryProperty(Node node, String propertyName, String propertyValue, Session session) throws RepositoryException
    {
        ValueFactory vfact = session.getValueFactory();
        InputStream is = new ByteArrayInputStream(
                 propertyValue.getBytes(StandardCharsets.UTF_8));

        Binary binary = vfact.createBinary(is);
        node.setProperty(propertyName, binary);
        
    }
    /***
     * Gets target hierarchy where xdds would go. Also creates DAM folder
     * 
     * @param session JCR session
     * @param source full xdd path
     * @param targetDamRoot  maps folder
     * @param isDamfolder
     * @return
     */
    public static String PrepareTargetHierarchy(Session session, String source, String targetDamRoot, boolean isDamfolder)
    {
        //Create maps folder
        PrepareFolders(session, targetDamRoot, isDamfolder);
        //Get the remaining hierarchy
        String [] folders = MiscUtils.split(source,"/");
        //skip the parent root and project root
        String target = targetDamRoot;
        if(folders.length>3)
        {
            for(int i=3;i<folders.length-1;i++)
            {
                String targetname = folders[i].replace('.', '-');
                CreateFolder(session, target, targetname, isDamfolder);
                target=target+"/"+targetname;
            }
            return target;
        }
        else
            return target;        
    }
    
    
  /**
   * Does nothing when no node exists at NodePropertyPath. Otherwise it sets the string through
   * setNodeProperty and saves at once; repository errors are logged as warnings.
   */
  public static void setNodePropertySafe(Session session, String NodePropertyPath, String propertyName, String propertyValue)
    {
        try
        {
            if(session.nodeExists(NodePropertyPath))
            {
                
                Node n = session.getNode(NodePropertyPath);
                NodeUtils.setNodeProperty(n, propertyName, propertyValue);
                session.save();
            }
        }
        catch (RepositoryException e)
        {
            LOG.warn("unable to save property {} {} ",propertyName,e);
        }
    }
    
    
    /***
     * Gets target hierarchy where xdds would go.
     * 
     * @param session JCR session
     * @param source full xdd path
     * @param targetDamRoot  Dam folder to be prepared
     * @param isDamfolder
     * @return
     */
    public static String GetTargetHierarchy(Session session, String source, String targetDamRoot, boolean isDamfolder)
    {
        //Get the remaining hierarchy
        String [] folders = MiscUtils.split(source,"/");
        //skip the root
        String target = targetDamRoot;
        if(folders.length>3)
        {
            for(int i=3;i<folders.length-1;i++)
            {
                String targetname = folders[i].replace('.', '-');
                target=target+"/"+targetname;
            }
            return target;
        }
        else
            return target;        
    }
    
    /**
     * set current timer to specific node property
     * 
     * @param outputHistoryPath -the path of output history file for wich we will keep last and current time property
     * @param session - session used to access Jcr nodes
     * @param propertyName - the name of the property to update
     * @param currentTime - the time of current process 
     * @return true if timer was updated false if exception happen
     */
    public static boolean setCurrentTimer(String outputHistoryPath, Session session, String propertyName, long currentTime)
    {
        try
        {
            Node outputHistoryNode = session.getNode(outputHistoryPath);
            
            //update property
            outputHistoryNode.setProperty(propertyName, currentTime);
            session.save();
        }
        catch(Exception e)
        {
            return false;
        }
        
        return true;
    }
    
    /**
     * 
     * @param classValue  Remove sign(-) or (+) from classValue
     * @return String without sign
     */
    public static String getClassWithoutSign(String classValue)
	{
		if (classValue.startsWith("+") || classValue.startsWith("-"))
		{
			classValue = classValue.substring(1);
		}

		return classValue;

	}
    /***
     * 
     * Method to build the final class value from the class, wrapclass and outputclass
     * properties, adding alignment classes for align and valign
     * 
     * @param properties  
     * @return String
     */
    public static String getOutputClass(ValueMap properties)
	{
		String wrapClass = properties.get("wrapclass", "");
		String outputClassFlag = properties.get("outputclassflag", "");
		String outputClass = properties.get("outputclass", "");
		String classProp = properties.get("class", "");
		
		String finalClass = classProp;
		
		String alignclass=properties.get("align","");
		String valignclass=properties.get("valign","");
		
		if (wrapClass != null && !wrapClass.isEmpty()) {
			
			finalClass = wrapClass;
		}
		
		if (outputClassFlag != null && outputClassFlag.equalsIgnoreCase("true") && outputClass != null && !outputClass.isEmpty()) {
			
			finalClass = outputClass;
		}
		
		if (alignclass != null && !alignclass.isEmpty()) {
			finalClass += " text-align-"+alignclass+" ";
		}		 
		
		if (valignclass != null && !valignclass.isEmpty()) {
			finalClass += " vertical-align-"+valignclass+" ";
		}
		
		return finalClass;
	}
    /***
     * 
     * Method to get InputStream of data based on node type
     * 
     * @param node  The Node from which data has to be read
     * @return InputStream
     */
	public static InputStream getJcrData(Node node) throws RepositoryException {
		Node jcrContentNode = null;
		if (node.isNodeType("dam:Asset")) {
			jcrContentNode = node.getNode("jcr:content/renditions/original/jcr:content");
		} else if (node.isNodeType("nt:file")) {
			jcrContentNode = node.getNode("jcr:content");
		}
		return jcrContentNode.getProperty("jcr:data").getBinary().getStream();
	}
	/**
	  * Removes node's children
	  * @param node the node
	  * @throws RepositoryException if an error occurs
	 */
	public static void removeChildren(Node node) throws RepositoryException
	{
	    NodeIterator it = node.getNodes();
	    while (it.hasNext())
	    {
	        Node child = it.nextNode();
	        child.remove();
	    }
	}
	/**
	 * True when the asset reports no revisions, and also when reading them fails.
	 */
	public static Boolean isRootVersion(Asset asset)
	{
	    Boolean isRootVersion = true;
	    try
	    {
	        Collection<Revision> versions = asset.getRevisions(null);
            Iterator<Revision> revIter = versions.iterator();
            if(revIter.hasNext())
            {
                isRootVersion = false;
            }
	    }
	    catch(Exception e)
	    {
	        //Do not handle. Just assume it is root version
	        isRootVersion = true;
	    }
	    return isRootVersion;
	}
	/**
	 * Creates baseDir/yyyy/MM/dd for the current day as DAM folders. If that folder already holds
	 * exactly maxFolders children, it tries dd_1, dd_2 and so on. The loop moves on only when the
	 * child count equals maxFolders, and the returned path ends with a slash. Any exception gives
	 * null.
	 */
	public static String prepareDateHierarchy(Session session, String baseDir, int maxFolders)
    {
        try
        {
            SimpleDateFormat formatter = new SimpleDateFormat("yyyy/MM/dd");
            Date date = new Date(java.lang.System.currentTimeMillis());
            String path = formatter.format(date);
            String target = PrepareFolders(session, baseDir + "/" + path,true);
            Node targetFolder = session.getNode(target);
            int i = 1;
            while (targetFolder.getNodes().getSize() == maxFolders)
            {
                target = PrepareFolders(session, baseDir + "/" + path + "_" + i,true);
                targetFolder = session.getNode(target);
                i++;
            }
            return target;
        }
        catch (Exception e)
        {
        }
        return null;
    }
	/***
     * Method to add the templates to map by name
     * 
     * @param templatesNode node whose children are the templates
     * @param templatesMap map of template name to template path
     */
    public static void addToMap(Node templatesNode, Map<String,String> templatesMap) throws RepositoryException {
        NodeIterator iter = templatesNode.getNodes();
        while (iter.hasNext()) {
            Node templateNode = iter.nextNode();
            if (!templatesMap.containsKey(templateNode.getName())) {
                templatesMap.put(templateNode.getName(), templateNode.getPath());
            }
        }
    }
    /**
     * Similar to setNodeProperty, but with no exceptions
     * Uses JcrUtil for thread safety.
     * @return true if property is set successfully. False otherwise.
     */
    public static boolean setPropertySafe(Node node, String property, Object value) {
        if(node == null)
            return false;
        try {
            JcrUtil.setProperty(node, property, value);
            return true;
        } catch (RepositoryException e) {
            LOG.debug("Error in setting property {} with value {}",property,value);
        }
        return false;
    }
    /**
     * Gets the current DocId processing status from the node with any metadata
     * @param jcrNode JcrContent node of an asset
     * @return {@link Status} of type Status.
     */
    public static Status getDocIdUpdateStatus(Node jcrNode) {
        String docIdStatus = getStringProperty(jcrNode, "fmDocIdStatus", Status.DISABLED.getValue());
        if(docIdStatus.contains("|")) {
            docIdStatus = docIdStatus.substring(0,docIdStatus.indexOf("|"));
        }
        return Status.fromValue(docIdStatus);
    }

    /**
     * Creates the asset through AssetManagerFacade, then marks it for document-id processing; the
     * save is left to enableDocIdUpdate and autoCommit.
     */
    public static void createAssetWithIdUpdateEnabled(String path, InputStream content, String mimetype, boolean autoCommit, ResourceResolver resourceResolver) {
        AssetManagerFacade assetManager = new AssetManagerFacade(resourceResolver);
        assetManager.createAsset(path, content, mimetype, false);
        enableDocIdUpdate(path, resourceResolver.adaptTo(Session.class), autoCommit);
    }
    /**
     * The PENDING status is written only when Environment.isUUID() is true, but the session is
     * saved whenever autoCommit is set. Repository errors, such as a missing jcr:content, are
     * logged and not thrown.
     */
    public static void enableDocIdUpdate(String path, Session session, boolean autoCommit) {
        try {
            if(Environment.isUUID()){
                LOG.info("Enabling DocId update for node {}", path);
                Node jcrNode = session.getNode(path + JCR_CONTENT);
                updateDocIdProcessingStatus(jcrNode, Status.PENDING, null);

            }
            if(autoCommit) {
                session.save();
            }
        } catch (RepositoryException e) {
            LOG.warn("Failed to enable docId update for the node {} with error", path, e);
        }
    }
    /**
     * Overwrites the status with COMPLETED and no metadata. Nothing is saved here.
     */
    public static void completeDocIdUpdate(Node jcrNode) throws RepositoryException {
        LOG.debug("Marking the docId update as completed for node {}", jcrNode.getPath());
        updateDocIdProcessingStatus(jcrNode, Status.COMPLETED, null);
    }
    /**
     * Writes "status" alone, or "status|metadata" when metadata is non-empty. This is the format
     * getDocIdUpdateStatus parses.
     */
    private static void updateDocIdProcessingStatus(Node jcrNode, Status status, String metaData) throws RepositoryException {
        LOG.debug("Updating the docIdStatus to {} for node {}", status.getValue(), jcrNode.getPath());
        if(metaData != null && !metaData.isEmpty()){
            LOG.debug("adding metadata {}", metaData);
            jcrNode.setProperty("fmDocIdStatus", status.getValue()+"|"+metaData);
        }else{
            jcrNode.setProperty("fmDocIdStatus", status.getValue());
        }
    }

    /**
     * Delegates with an empty import user, so the session's user is recorded as version creator.
     */
    public static void handlePostProcessCreateVersion(Session session, ResourceResolver resolver,
            String fileAssetPath) throws ApplicationException
    {
        handlePostProcessCreateVersion(session, resolver, fileAssetPath,"");
    }
    /**
     * Makes sure the asset has a version beyond the root version. It adds mix:versionable if
     * missing, removes an automatically created 1.0 version, and, when only the root version is
     * left and the path adapts to an Asset, checks in once to create a real version. Every
     * exception is wrapped in ApplicationException.
     */
    public static void handlePostProcessCreateVersion(Session session, ResourceResolver resolver,
        String fileAssetPath, String importUser) throws ApplicationException
    {
        try
        {
            Node assetNode = session.getNode(fileAssetPath);
            Node jcrNode = assetNode.getNode("jcr:content");

            // Add versioning mixin, so that version 1.0 file is created
            NodeType[] nTypes = assetNode.getMixinNodeTypes();
            // Mixin names are compared through NodeType.toString(), and the mixin is only added
            // when no match is found.
            if(!Arrays.stream(nTypes).filter(x -> x.toString().equals("mix:versionable")).findFirst().isPresent())
            {
                try
                {
                    assetNode.addMixin("mix:versionable");
                    session.save();
                }
                catch (RepositoryException e)
                {
                    // refresh(false) discards the failed pending change so that later saves in
                    // this method do not repeat it.
                    session.refresh(false);
                    LOG.error("Uanble to add mix versionable. 1.0 version for {} may be empty or not created {}",
                            fileAssetPath, e);
                }
            }
            VersionManager vm = session.getWorkspace().getVersionManager();
            VersionHistory vh = vm.getVersionHistory(fileAssetPath);
            // Base version here means the version with the latest creation date, from
            // getBaseVersion(VersionHistory), not the VersionManager's base version.
            Version baseVersion = getBaseVersion(vh);
            Resource r = resolver.getResource(fileAssetPath);
            // Remove property fmdita-newfile from jcr:content node once a version other than the root version exists
            if(!"jcr:rootVersion".equals(baseVersion.getName()) && jcrNode.hasProperty("fmdita-newfile"))
            {
                jcrNode.getProperty("fmdita-newfile").remove();
            }
            // Remove the 1.0 version that was created automatically when the versionable mixin was added
            if(baseVersion.getName().equals("1.0"))
            {
                Node frozenNode = baseVersion.getFrozenNode();
                Node contentNode = frozenNode.getNode("jcr:content/renditions/original/jcr:content");
                Binary bin = (contentNode.getProperty("jcr:data").getBinary());
                try
                {
                    // The mixin is removed and saved before removeVersion, then added back, with a
                    // save at each step. If any step fails the session is refreshed and the error
                    // only logged, so processing continues with whatever history exists.
                    assetNode.removeMixin("mix:versionable");
                    session.save();
                    vh.removeVersion("1.0");
                    assetNode.addMixin("mix:versionable");
                    session.save();
                }
                catch (RepositoryException e)
                {
                    session.refresh(false);
                    LOG.error(
                            "Uanble to remove empty 1.0 version. 1.0 version for {} may be empty or not created {} ",
                            fileAssetPath, e);
                }
                finally
                {
                    bin.dispose();
                }
            }
            // Recomputed because the 1.0 removal above may have changed which version is latest.
            baseVersion = getBaseVersion(vh);
            if(baseVersion.getName().equals("jcr:rootVersion") && r!=null )
            {
                Asset asset = r.adaptTo(Asset.class);
                if(asset!=null )
                {
                    //Make the checkout failsafe by checking if checked out
                    if (!vm.isCheckedOut(fileAssetPath))
                    {
                        vm.checkout(fileAssetPath);
                    }
                    
                    // An empty import user falls back to the session's user ID.
                    String userToBeUpdated = StringUtils.isEmpty(importUser)
                                    ? session.getUserID() : importUser;
                    LOG.info("User to be used as version creator {} ",userToBeUpdated);
                    // cq:versionCreator must be saved before checkin so that the new version
                    // records it. It is cleared again after the following checkout, leaving the
                    // working copy without it.
                    jcrNode.setProperty("cq:versionCreator",userToBeUpdated);
                    session.save();
                    // Checkin creates the version; the checkout right after leaves the node
                    // editable for later changes.
                    vm.checkin(fileAssetPath);
                    vm.checkout(fileAssetPath);
                    jcrNode.setProperty("cq:versionCreator",(Value)null);
                    session.save();
                    baseVersion = getBaseVersion(vh);
                    // Records the name of the version just created through ImportServletUtils.
                    ImportServletUtils.getInstance().addLastCreatedVersionInNode(session, fileAssetPath, baseVersion.getName());
                }
            }
            // Removes a label whose name equals the base version's name, if one exists.
            String[] labels = vh.getVersionLabels();
            List<String> labelsList = Arrays.asList(labels);
            if (labelsList.contains(baseVersion.getName()))
            {
                vh.removeVersionLabel(baseVersion.getName());
            }

        }
        catch (Exception e)
        {
            throw new ApplicationException("Failed to create version in post processing " , e);
        }

    }
    /**
     * Checks whether all permissions required for check-in and check-out are granted on the given path.
     *
     * @param path Path
     * @param acm  Access control manager
     * @return true if all required permissions are granted
     * @throws RepositoryException In case of exception
     */
    public static boolean hasCheckinCheckoutPermission(String path, AccessControlManager acm)
            throws RepositoryException
    {
        for (String privilegeName : permissionsRequired)
        {
            if (!ACLUtils.getPermission(path, privilegeName, acm))
            {
                return false;
            }
        }

        return true;
    }
    /**
     * Moves the node under the same parent with the new name and saves at once. A sibling already
     * holding that name makes the move throw.
     */
    public static void renameNode(Node node,String newName,Session session)
            throws RepositoryException {
        session.move(node.getPath(), node.getParent().getPath()+"/"+newName);
        session.save();
    }
    /**
     * Returns the cq:drivelock value from jcr:content, or an empty string when there is no lock. A
     * missing node or a missing jcr:content throws.
     */
    public static String getLockOwner(String path, Session session) throws RepositoryException
    {
        String currUser = "";
        Node fileNode = session.getNode(path);
        Node jcrNode = fileNode.getNode("jcr:content");
        if(jcrNode.hasProperty("cq:drivelock")){
            currUser = jcrNode.getProperty("cq:drivelock").getValue().getString();
        }
        LOG.debug("lockowner for path {} is {} ",path,currUser);
        return currUser;
    }
    /**
     * Sorts in place in ascending numeric version order and moves every "Current" entry to the
     * end. Example: [Current, 1.1, 1.0] becomes [1.0, 1.1, Current]. Any other non-numeric segment
     * makes compareVersions throw NumberFormatException.
     */
    public static void sortVersions(String[] versions)
    {
        for(int i = 0;i<versions.length;i++)
        {
            for(int j=i+1;j<versions.length;j++)
            {
                if(versions[i].equals("Current"))
                {
                    String temp = versions[i];
                    versions[i] = versions[j];
                    versions[j] = temp;
                }
                else if(!versions[j].equals("Current") && compareVersions(versions[i] ,versions[j]) == 1)
                {
                    String temp = versions[i];
                    versions[i] = versions[j];
                    versions[j] = temp;
                }
            }

        }
    }
    /**
     * Compares dot-separated numeric segments left to right, returning 1 only when ver1 is greater
     * and 0 otherwise, including when equal. Example: "1.2" against "1.10" compares 2 with 10 and
     * returns 0. When one string runs out of segments first and the shared segments are equal, the
     * longer string is treated as greater.
     */
    private static int compareVersions(String ver1 , String ver2)
    {
        int n1,n2,d1,d2,index1 = 0,index2 = 0;
        boolean diffLen = false;
        while(true)
        {
            diffLen = false;
            //Find next occurrence of '.'; if not found the rest of the string is the last segment.
            d1 = ver1.indexOf(".",index1);
            d2 = ver2.indexOf(".",index2);

            // diffLen is true when exactly one of the two strings has a further dot, meaning the
            // other is on its last segment.
            if(d1 == -1 && d2!=-1)
                diffLen = true;
            if(d2 == -1 && d1!=-1)
                diffLen = true;
            String sub1 = (index1==d1 || d1==-1 ? ver1.substring(index1): ver1.substring(index1 , d1));
            String sub2 = (index2==d2 || d2==-1 ? ver2.substring(index2): ver2.substring(index2 , d2));

            n1 = Integer.parseInt(sub1);
            n2 = Integer.parseInt(sub2);
            if(n1!=n2)
                return n1>n2?1:0;

            if(diffLen)
                return ver1.length()>ver2.length()?1:0;
            if(d1 == -1)
                return 0;

            // Moves both cursors past the dot they just found to the start of the next segment.
            index1 = d1+1;
            index2 = d2+1;
        }

    }

    /**
     * Unlike the VersionHistory overload, this asks the VersionManager for the node's base
     * version. It returns null when the path is missing or not versionable, logging the error at
     * info level.
     */
    public static Version getBaseVersion(Session session, String fileAssetPath)
    {
        Version baseVersion = null;

        try
        {
            VersionManager versionMgr = session.getWorkspace().getVersionManager();
            baseVersion = versionMgr.getBaseVersion(fileAssetPath);
        }

        catch (Exception ex)
        {
            LOG.info("Error: Unable to get base version for '{}'", fileAssetPath, ex);
        }

        return baseVersion;
    }
    
    /**
     * Looks up the history, leaving it null on failure, and hands it to the overload below, which
     * turns a null history into a null result.
     */
    public static Version getNodeForWhichlabelExistsInNodeHistory(Session session, String nodePath, String versionLabel)
    {
        VersionHistory history = null;
        try
        {
            history = session.getWorkspace().getVersionManager().getVersionHistory(nodePath);
        }
        catch(RepositoryException r)
        {
            history = null;
            LOG.error("unable to get version history for node {} ", nodePath);
            LOG.debug("unable to get version history for node {} ", nodePath,r);
        }
        return getNodeForWhichlabelExistsInNodeHistory( history,  versionLabel);
    }
    /**
     * Returns null for a null history, a blank label, a label the history does not have, or a
     * label whose version cannot be resolved. Otherwise it returns the labelled version.
     */
    public static Version getNodeForWhichlabelExistsInNodeHistory(VersionHistory history,String versionLabel)
    {
        Version ver = null;
        if(history == null) {
            LOG.info("version history is null for path ");
            return null;
        }
        if( StringUtils.isBlank(versionLabel))
        {
            LOG.info("label is empty {}",versionLabel);
            return null;
        }
        boolean hasLabel = false;
        try
        {
            hasLabel = history.hasVersionLabel(versionLabel);
            if(hasLabel)
            {
                LOG.info("history has version label {} ", versionLabel);
               
            }
            else
            {
                LOG.info("history does not have version label {} ",versionLabel);
            }
        }
        catch(RepositoryException r)
        {
            LOG.error("unable to check if history has version label");
            LOG.debug("unable to check if history has version label",r);
            hasLabel = false;
            ver = null;
        }
        if(!hasLabel)
        {
            LOG.info("version history does not have label {} ",versionLabel);
            return null;
        }

        try
        {
            // hasVersionLabel can be true while this lookup still fails; that case is logged as a
            // stale label and null is returned.
            ver = history.getVersionByLabel(versionLabel);
        }
        catch(RepositoryException r)
        {
            LOG.info("the version exists in the version labels lists but due to purging the lists of labels is not uppdated so it is a stale version {} ",versionLabel);
            LOG.debug("the version exists in the version labels lists but due to purging the lists of labels is not uppdated so it is a stale version {}",versionLabel,r);
            ver = null;
            
        }
        return ver;
    }
    
    

    /**
     * Reads jcr:lastModifiedBy from the node's jcr:content. A null session, a missing node or
     * jcr:content, a missing property or a repository error all give an empty string.
     */
    public static String getLastModifiedUser(Session userSession, String inputNodePath) {
        try {
            if (userSession ==null || 
                    !userSession.nodeExists(inputNodePath) || !userSession.nodeExists(PathUtils.appendPath(inputNodePath, "jcr:content")) )
            {
                LOG.debug("Session could not be fetched ");
                return StringUtils.EMPTY;
            }
            LOG.debug("processing payload {} ", inputNodePath);
            String assetJCRContentNode = PathUtils.appendPath(inputNodePath, "jcr:content");
            LOG.debug("processing jcrnode {} ", assetJCRContentNode);
            Node contentNode = userSession.getNode(assetJCRContentNode);
            Property mailPro = NodeUtils.getPropertyIfExists(contentNode, "jcr:lastModifiedBy");
            String username = (mailPro != null) ? mailPro.getString() : StringUtils.EMPTY;
            LOG.debug("found username {} ", username);
            return username;

        } catch (RepositoryException e) {
            LOG.error("Error while trying to get current user", e);

        }
        return StringUtils.EMPTY;
    }

    /**
     * Unlike getLastModifiedUser, this reads jcr:createdBy from the node at inputNodePath itself,
     * not from its jcr:content. Missing data or errors give an empty string.
     */
    public static String getCreatedByUser(Session userSession, String inputNodePath) {
        try {
            if (userSession ==null || 
                    !userSession.nodeExists(inputNodePath))
            {
                return StringUtils.EMPTY;
            }
            Node contentNode = userSession.getNode(inputNodePath);
            Property mailPro = NodeUtils.getPropertyIfExists(contentNode, "jcr:createdBy");
            return (mailPro != null) ? mailPro.getString() : StringUtils.EMPTY;

        } catch (RepositoryException e) {
            LOG.error("Error while trying to get current user", e);

        }
        return StringUtils.EMPTY;
    }
    

    
    /**
     * Same walk, dot-to-hyphen replacement and trailing-slash result as PrepareFolders, but each
     * missing level is created with the given primary type.
     */
    public static String prepareFolders(Session session, String path, String primaryType)
    {
        if (!PathUtils.isAbsolutePath(path))
            throw new IllegalArgumentException("Not an absolute path.");

        String[] folders = MiscUtils.split(path, "/");
        String target = "/";
        if (folders.length > 0)
        {
            for (String folder : folders)
            {
                if (folder.length() > 0)
                {
                    String targetName = folder.replace('.', '-');
                    createFolder(session, target, targetName, primaryType);
                    target = target + targetName + "/";
                }
            }
            return target;
        }
        else
            return target;
    }

    /**
     * Like CreateFolder but with a caller-chosen node type. It also saves on every call and logs
     * errors instead of throwing.
     */
    private static void createFolder(Session session, String parentNodePath, String folderName, String primaryType)
    {
        try
        {
           Node parent = session.getNode(parentNodePath);
           if(!parent.hasNode(folderName))
           {
               parent.addNode(folderName, primaryType);
           }
            session.save();
        }
        catch (Exception ex)
        {
            LOG.warn("Exception : {}", ex.getMessage());
        }
    }
    /**
     * Copy all children of source directory excluding the top node, to destination directory.
     * Does nothing if either directory does not exist.
     *
     * @param srcDirectory   - Source directory path
     * @param destDirectory  - destination directory path
     * @param userSession    - Session with which nodes are accessible
     * @param isReplaceAllowed - Replace if child already exists in destination directory
     * @param isAutoSave     - Save the session after each copied child
     * @throws RepositoryException if nodes are not accessible
     */
    public void copyChildren(String srcDirectory, String destDirectory, Session userSession, boolean isReplaceAllowed, boolean isAutoSave) throws RepositoryException {
        if (!userSession.nodeExists(srcDirectory)) {
            LOG.info("Skip copy children as source directory \"{}\" does not exist", srcDirectory);
            return;
        }
        if (!userSession.nodeExists(destDirectory)) {
            LOG.info("Skip copy children as destination directory \"{}\" does not exist", destDirectory);
            return;
        }
        Node destDirectoryNode = userSession.getNode(destDirectory);
        Node srcDirectoryNode = userSession.getNode(srcDirectory);
        NodeIterator childIterator = srcDirectoryNode.getNodes();
        while (childIterator.hasNext()) {
            Node childNode = childIterator.nextNode();
            // Paths.get may build the path with the platform separator, so separatorsToUnix turns
            // it back into a JCR path.
            String destNodePath = Paths.get(destDirectory, childNode.getName()).toString();
            destNodePath = FilenameUtils.separatorsToUnix(destNodePath);
            if (userSession.nodeExists(destNodePath)) {
                if (!isReplaceAllowed) {
                    return;
                }
            }
            // Removes any existing child first without saving, so the copy can take that name.
            deleteNode(userSession, destNodePath, false);
            copyNode(childNode, destDirectoryNode, childNode.getName());
            if (isAutoSave) {
                userSession.save();
            }
        }
    }

    /**
     * Create a copy of source node under the given parent node.
     *
     * @param srcNode    - source node to copy
     * @param destNode - destination parent node
     * @param nodeName - name of the copy
     * @throws RepositoryException - if destination Node not present or not accessible
     */
    public void copyNode(Node srcNode, Node destNode, String nodeName) throws RepositoryException {
        JcrUtil.copy(srcNode, destNode, nodeName);
    }
    
    /***
     * 
     * Method to remove the list of Nodes from the given input 
     * 
     * @param nodes  List of Nodes to be removed
     * @param listOfPaths The source list from which the nodes has to be removed
     * @return the source list without the paths of the given nodes
     */
	public static List<String> removeListOfNodesFromStringList(List<Node> nodes, List<String> listOfPaths)
			throws RepositoryException
	{
		List<String> updatedListOfPaths = new ArrayList<String>();

		if (nodes != null && nodes.size() > 0)
		{
			for (Node n : nodes)
			{
				if (n != null && listOfPaths.contains(n.getPath()))
				{
					listOfPaths.remove(n.getPath());
				}
			}
			updatedListOfPaths = listOfPaths;
		} else
		{
			updatedListOfPaths = listOfPaths;
		}
		return updatedListOfPaths;
	}
    
	/**
	 * For each non-null node, rebuilds listOfNodes without any entry whose path matches, so every
	 * occurrence is removed. It works through a scratch list and returns the same listOfNodes
	 * instance it was given. Example: entries at /a, /b and /a with a node at /a leave only /b.
	 */
	public static List<Node> removeListOfNodesFromANodeList(List<Node> nodes, List<Node> listOfNodes)
			throws RepositoryException
	{
		if (nodes != null && nodes.size() > 0)
		{
			List<Node> updatedListOfPaths = new ArrayList<Node>();
			for (Node n : nodes)
			{
				if (n != null)
				{
					for (int i = 0; i < listOfNodes.size(); i++)
					{
						if (!listOfNodes.get(i).getPath().equals(n.getPath()))
						{
							updatedListOfPaths.add(listOfNodes.get(i));
		
						}
					}
					listOfNodes.clear();
					for (int i = 0; i < updatedListOfPaths.size(); i++)
					{
						listOfNodes.add(updatedListOfPaths.get(i));
						
					}
					updatedListOfPaths.clear();
				}
			}		
			return listOfNodes;			
		}
		else
		{
			return listOfNodes;
		}
	}
	
	/**
	 * Get JCR data as String from Node
	 * @param node file node
	 * @return String of the file content
	 */
	public static String getJCRDataAsString(Node node) throws RepositoryException
	{
		String propertyString = null;
        if (node != null)
        {
            InputStream is = node.getProperty("jcr:data").getBinary().getStream();
            propertyString = XUtils.convertStreamToString(is);            
        }
        else
        {
        	throw new RepositoryException("node not found ");           
        }
        return propertyString;
	}
	
	/**
	 * Copies each attribute of topicNode with a non-empty name and value onto dummyNode as a
	 * string property, using the attribute name as the property name. A null topicNode is a no-op,
	 * repository errors are logged, and nothing is saved.
	 */
	public static void setNodePropertiesUsingNamedNodeMap(Node dummyNode,MapTOCEntry topicNode)
	{
	    try
	    {
	        if(topicNode==null)
	        {
	            return;
	        }
	        NamedNodeMap attributes = topicNode
	                        .getAttributes();
	        for (int i = 0; i < attributes
	                        .getLength(); i++)
	        {
	            String propName = attributes.item(i)
	                            .getNodeName();
	            String propValue = attributes.item(i)
	                            .getNodeValue();
	            if (StringUtils.isNotEmpty(propName)
	                            && StringUtils.isNotEmpty(propValue))
	            {
	                dummyNode.setProperty(propName,
	                                propValue);
	            }
	        }
	    }catch(RepositoryException e)
	    {
	        LOG.info("Error while saving attributes",e);
	    }
	}
	/**
	 * Returns the binary property read as text, or an empty string when the property is missing or
	 * has no binary.
	 */
	public static String readBinaryPropertyAsString(Node node, String propName) throws RepositoryException
	{
		if (node.hasProperty(propName))
		{
			InputStream is = (node.getProperty(propName).getBinary()!=null) ? node.getProperty(propName).getBinary().getStream() : null;
			if(is!=null)
			{
				return XUtils.convertStreamToString(is);
			}else
			{
				return "";
			}
		}
		return "";
	}
}
