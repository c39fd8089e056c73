package com.adobe.fmdita.profiles;

import com.adobe.fmdita.common.EncodeUtil;
import com.adobe.guides.core.exception.ApplicationException;
import com.adobe.guides.core.utils.PublishUtils;

import java.io.File;
import java.io.FileInputStream;
import java.io.FileOutputStream;
import java.io.InputStream;
import java.io.OutputStream;
import java.io.PrintWriter;
import java.net.URI;
import java.nio.file.Files;
import java.nio.file.Paths;
import java.util.ArrayList;
import java.util.Collection;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

import javax.jcr.Node;
import javax.jcr.NodeIterator;
import javax.jcr.Value;
import javax.xml.parsers.DocumentBuilder;
import javax.xml.parsers.DocumentBuilderFactory;

import org.apache.commons.io.FileUtils;
import org.apache.commons.lang.StringUtils;
import org.slf4j.Logger;
import org.slf4j.LoggerFactory;
import org.w3c.dom.Document;
import org.w3c.dom.ls.DOMImplementationLS;
import org.w3c.dom.ls.LSOutput;
import org.w3c.dom.ls.LSSerializer;

public class ProfileUtils {

    private static final Logger log = LoggerFactory.getLogger(ProfileUtils.class.getName());

    /**
     * Joins two URIs
     *
     * @param uri1
     *            parent path to which "uri2" is to be attached
     * @param uri2
     *            child path which is to be attached to parent
     * @return Final URI after joining child and parent
     * @throws ApplicationException
     *             thrown if the resulting URI is invalid
     */
    public static URI concat(URI uri1, URI uri2) throws ApplicationException {
        try {

            return concat(uri1.toString(), uri2.toString());

        } catch (Exception e) {
            throw new ApplicationException(e.getMessage(), e);
        }
    }

    /**
     * Escapes "rel" and attaches it to "uri"
     *
     * @param uri
     *            parent path
     * @param rel
     *            child path string
     * @return Final URI after joining child and parent
     * @throws ApplicationException
     *             thrown if escaping fails or the resulting URI is invalid
     */
    public static URI concat(URI uri, String rel) throws ApplicationException {

        try {
            return concat(uri.toString(), EncodeUtil.escapePath(rel));
        } catch (Exception e) {
            throw new ApplicationException(e.getMessage(), e);
        }
    }

    /**
     * Joins two strings together so that there is exactly one "/" character
     * between them
     *
     * @param s1
     *            first string
     * @param s2
     *            second string
     * @return Joins two strings "s1" and "s2"
     * @throws ApplicationException
     *             thrown if the resulting URI is invalid
     */
    public static URI concat(String s1, String s2) throws ApplicationException {
        try {
            if (s1.endsWith("/")) {
                if (s2.startsWith("/"))
                    s1 = s1 + s2.substring(1);
                else
                    s1 = s1 + s2;
            } else {
                if (s2.startsWith("/"))
                    s1 = s1 + s2;
                else
                    s1 = s1 + "/" + s2;
            }

            return new URI(s1);
        } catch (Exception e) {
            // s1 may already hold the joined string here, so the message can show the combined
            // value rather than the original first argument.
            throw new ApplicationException("Failed to concatenate strings "+s1+" and "+s2, e);
        }
    }

    /**
     * Copies the contents of the catalog directory from repository to a local
     * disk and returns the catalog file path
     *
     * @param node
     *            catalog node
     * @param folder
     *            temp folder path where content is to be copied
     * @return path of the catalog on the local disk
     * @throws ApplicationException
     *             thrown if the catalog could not be copied
     */
    public static URI preProcessCatalog(Node node, URI folder) throws ApplicationException {
        try {
        String catalog = null;

        // Computed before node may be replaced by its parent. For node /c/d/cat.xml and folder
        // file:/tmp/x, this gives file:/tmp/x/c/d/cat.xml, and folder /c/d is copied under
        // file:/tmp/x/c/d.
        URI result = concat(folder, node.getPath());

        //Check if current node is a directory
        if (!isFolder(node))
            node = node.getParent();

        catalog = node.getPath();

        URI out_folder = concat(folder, catalog);

        //Create the out_folder if it doesn't exist
        new File(out_folder).mkdirs();

        //Copy the catalog folder from repository to local disk
        copyDirToDisk(node, catalog, out_folder);

        return result;
        }
        catch(Exception e) {
            throw new ApplicationException("Failed to preprocess catalog",e);
        }
    }

    /**
     * Generates a group catalog which contains a list of all the catalogs given
     *
     * @param catalog_list
     *            Array of paths of catalog files
     * @param folder
     *            folder in which the group catalog is created
     * @return path of new group catalog, or null if no catalogs are given
     * @throws ApplicationException
     *             thrown if the group catalog could not be written
     */
    public static URI generateGroupCatalog(URI[] catalog_list, URI folder) throws ApplicationException {
        try {
        if (catalog_list.length == 0)
            return null;

        URI out_catalog = concat(folder, "catalog-group.xml");

        // Overwrites any existing catalog-group.xml in the folder.
        PrintWriter writer = new PrintWriter(new File(out_catalog), "UTF-8");

        writer.println(
                "<?xml version=\"1.0\" encoding=\"UTF-8\"?>\n" +
                        "<catalog xmlns=\"urn:oasis:names:tc:entity:xmlns:xml:catalog\">");

        // Generate nextCatalog tag for each catalog
        for (URI catalog : catalog_list)
            writer.println("<nextCatalog catalog=\"" + catalog.toString() + "\"/>");

        writer.println("</catalog>");

        // Flush and close the file writer
        writer.flush();
        writer.close();

        return out_catalog;
        }
        catch(Exception e) {
            throw new ApplicationException("Failed to generate group catalog", e);
        }

    }

    /**
     * Generates a system catalog for the resource set
     *
     * @param files
     *            files to be listed in the catalog
     * @param folder
     *            folder in which the system catalog is created
     * @return URI of new system catalog
     * @throws ApplicationException
     *             thrown if the system catalog could not be written
     */
    public static URI generateSystemCatalog(Collection<File> files, URI folder)
            throws ApplicationException {

        try {
        Map<String, List<Path>> pathMap = new HashMap<>();

        // Generating map for each file having a list of unique paths to it
        for (File file : files) {
            String filename = file.getName();
            Path file_path = new Path(file.toURI());

            if (!pathMap.containsKey(filename))
                pathMap.put(filename, new ArrayList<>());

            List<Path> paths = pathMap.get(filename);

            // Before a file is added, every earlier path with the same file name is passed to
            // transform with it.
            for (Path path : paths)
                path.transform(file_path);

            paths.add(file_path);
        }

        URI global_uri = concat(folder, "catalog-system.xml");

        PrintWriter writer = new PrintWriter(new File(global_uri), "UTF-8");

        writer.println(
                "<?xml version=\"1.0\" encoding=\"UTF-8\"?>\n" +
                        "<catalog xmlns=\"urn:oasis:names:tc:entity:xmlns:xml:catalog\">");

        // Generate systemSuffix and uriSuffix tags for each file
        for (String filename : pathMap.keySet()) {

            List<Path> paths = pathMap.get(filename);

            for (Path path : paths) {

                writer.println(String.format("<systemSuffix systemIdSuffix=\"%s\" uri=\"%s\"/>", path.generateSuffix(), path.uri.toString()));
                writer.println(String.format("<uriSuffix uriSuffix=\"%s\" uri=\"%s\"/>", path.generateSuffix(), path.uri.toString()));
            }
        }

        writer.println("</catalog>");

        // Flush and close the file writer
        writer.flush();
        writer.close();
        return global_uri;
        }
        catch(Exception e) {
            throw new ApplicationException("Failed to generate system catalog", e);
        }
    }

    /**
     * Parses the given catalog and returns a DOM document instance
     *
     * @param catalog
     *            path of catalog which is to be parsed
     * @return DOM document instance
     * @throws ApplicationException
     *             thrown if the file doesn't exist or could not be parsed
     */
    public static org.w3c.dom.Document parse(URI catalog) throws ApplicationException {
        try {
        File file = new File(catalog);

        if (!file.exists())
            throw new ApplicationException("File " + catalog + " doesn't exist");

        org.w3c.dom.Document  document = null;

        DocumentBuilderFactory builderFactory = DocumentBuilderFactory.newInstance();

        // Block external general and parameter entities
        builderFactory.setNamespaceAware(true);
        builderFactory.setFeature("http://xml.org/sax/features/external-general-entities", false);
        builderFactory.setFeature("http://xml.org/sax/features/external-parameter-entities", false);
        DocumentBuilder builder = null;

        builder = builderFactory.newDocumentBuilder();

        document = builder.parse(new FileInputStream(file));
        return document;
        }
        catch(Exception e) {
            throw new ApplicationException("Failed to parse document", e);
        }
    }

    /**
     * Expands environment variables and system properties in the given path
     *
     * @param path
     *            which contains variables
     * @return expanded path
     */
    public static String expandVars(String path) {

        String temp = new String(path);

        PublishUtils publishUtils = PublishUtils.getInstance();

        temp = publishUtils.expandEnvironmentVars(temp, null);
        temp = publishUtils.expandSystemProperties(temp);
        return temp;
    }

    /**
     * Serialize a DOM document instance and write it back to catalog file
     *
     * @param catalog
     *            path
     * @param document
     *            DOM document instance
     * @throws ApplicationException
     *             thrown if the file doesn't exist or could not be written
     */
    public static void serializeDom(URI catalog, org.w3c.dom.Document document) throws ApplicationException {
        try {
        File file = new File(catalog);
        if (!file.exists())
            throw new ApplicationException("File " + catalog + " doesn't exist");

        DOMImplementationLS domImplementationLS = (DOMImplementationLS) document.getImplementation().getFeature("LS", "3.0");
        LSOutput lsOutput = domImplementationLS.createLSOutput();

        OutputStream os = new FileOutputStream(file);
        lsOutput.setByteStream(os);
        lsOutput.setEncoding("UTF-8");

        LSSerializer lsSerializer = domImplementationLS.createLSSerializer();
        lsSerializer.getDomConfig().setParameter("format-pretty-print", Boolean.TRUE);
        lsSerializer.write(document, lsOutput);

        os.flush();
        os.close();
        }
        catch(Exception e) {
            throw new ApplicationException("Failed to serialize dom", e);
        }
    }

    /**
     * Copies the contents of catalog folder from repository to local disk
     *
     * @param topNode
     *            folder node whose contents are copied
     * @param base_path
     *            repository path stripped from each node path
     * @param folder
     *            local folder to copy into
     * @throws ApplicationException
     *             thrown if the contents could not be copied
     */
    public static void copyDirToDisk(Node topNode, String base_path, URI folder) throws ApplicationException {
        try {
        NodeIterator itr = topNode.getNodes();

        while (itr.hasNext()) {

            Node node = itr.nextNode();

            if (isFolder(node)) {

                copyDirToDisk(node, base_path, folder);

            } else {
                // jcr:content children are not files to copy themselves; their data is read
                // through the parent below.
                if (node.getPath().endsWith("jcr:content"))
                    continue;

                InputStream content = null;
                Node contentNode = null;

                try {
                    // The node's own jcr:data is preferred, then the original rendition's content;
                    // nodes with neither are logged and skipped.
                    if (node.hasNode("jcr:content") && node.getNode("jcr:content").hasProperty("jcr:data")) {
                        contentNode = node.getNode("jcr:content");
                    } else if (node.hasNode("jcr:content/renditions/original/jcr:content")) {
                        contentNode = node.getNode("jcr:content/renditions/original/jcr:content");
                    } else {
                        log.warn("Unable to get binary stream for {}. Skipping it", node.getPath());
                        continue;
                    }

                    // Get the content stream
                    content = contentNode.getProperty("jcr:data").getBinary().getStream();

                    // Compute the path relative to the catalog folder
                    String relPath = node.getPath().replace(base_path, "");

                    URI diskPath = concat(folder, relPath);

                    // Create output directory
                    new File(diskPath).getParentFile().mkdirs();

                    // Copy the content to the disk
                    Files.copy(content, Paths.get(diskPath));
                } finally {
                    // Runs on every path out of the inner try, including the skip above.
                    if (content != null)
                        content.close();
                }
            }
        }
        }
        catch(Exception e) {
            throw new ApplicationException("Failed to copy dir to local disk", e);
        }
    }

    /**
     * Removes files in the path recursively if present.
     *
     * @param path
     *            directory to delete
     */
    public static void cleanUp(String path) {
        try {
        File folder = new File(path);
        if (folder.exists())
            FileUtils.deleteDirectory(folder);
        } catch (Exception e) {
            log.warn("Error: Unable to delete directory {}", path, e);
        }
    }

    /**
     * Only sling:OrderedFolder, nt:folder and sling:Folder count as folders; a missing
     * jcr:primaryType is wrapped in ApplicationException.
     */
    public static boolean isFolder(Node node) throws ApplicationException {
        try {
            String primaryType = node.getProperty("jcr:primaryType").getString();
            if (primaryType.equals("sling:OrderedFolder") || primaryType.equals("nt:folder") || primaryType.equals("sling:Folder"))
                return true;
            else
                return false;
        }
        catch(Exception e) {
             throw new ApplicationException("Failed to check if node is folder", e);
        }
    }

    /**
     * Null and blank values are skipped, but the array keeps values.length slots, so any unused
     * trailing slots stay null.
     */
    public static String[] convertToArray(Value[] values) throws ApplicationException {
		try {
			String[] vals = new String[values.length];
			int count = 0;
			for(Value path:values) {
				if(path!=null && StringUtils.isNotBlank(path.getString())) {
					vals[count++] = path.getString();
				}
			}
			return vals;
		}
		catch(Exception e) {
			throw new ApplicationException("Failed to convert values to array", e);
		}
	}


}
