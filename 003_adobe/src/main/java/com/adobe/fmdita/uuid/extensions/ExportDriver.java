/*
 * Writes a set of repository assets into a zip stream. export picks the nodes either from asset
 * and folder paths (getAssets, recursing through getAssetsFromFolder) or from a traversal of one
 * map (getAssetsFromMap), then chooses a visitor that maps each node path to its name inside the
 * zip. For DITA files the same visitor also drives the converter that rewrites the content. One
 * ProfileCache serves every converter in a call, and failures while collecting nodes or opening
 * the zip surface as ApplicationException.
 */
package com.adobe.fmdita.uuid.extensions;

import com.adobe.fmdita.common.XmlGlobals;
import com.adobe.fmdita.profiles.ProfileCache;
import com.adobe.fmdita.traversers.NodeBFSTraverser;
import com.adobe.fmdita.traversers.Traverser;
import com.adobe.fmdita.uuid.DitaDocumentConverter;
import com.adobe.fmdita.uuid.Reference;
import com.adobe.fmdita.uuid.ReferenceVisitor;
import com.adobe.fmdita.uuid.concrete.DitaDocumentConverterFactory;
import com.adobe.fmdita.uuid.concrete.JcrInputStreamReader;
import com.adobe.fmdita.uuid.concrete.PathConverter;
import com.adobe.fmdita.uuid.concrete.PathReference;
import com.adobe.fmdita.visitors.PathVisitor;
import com.adobe.fmdita.visitors.Visitor;
import com.adobe.guides.core.exception.ApplicationException;

import java.io.ByteArrayInputStream;
import java.io.InputStream;
import java.io.OutputStream;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.zip.ZipEntry;
import java.util.zip.ZipOutputStream;

import javax.jcr.Node;
import javax.jcr.NodeIterator;
import javax.jcr.Session;

import org.apache.commons.io.FilenameUtils;
import org.apache.commons.io.IOUtils;
import org.apache.sling.api.resource.ResourceResolver;
import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

public class ExportDriver {

    protected final Logger log = LoggerFactory.getLogger(getClass());

    /**
     * @param paths Path of assets or folder or map
     * @param exportType 0 or 1 , 0-select assets/folder , 1 -select map type
     * @param filenameType 0 or 1 or 2 , 0-Export with guid , 1- Append filename to guid, 2-paths
     * @param fsType 0 or 1 , 0 - flat file, 1 - hierarchical dir type
     * @throws ApplicationException
     */

    public void export(String[] paths, ResourceResolver resolver, OutputStream outputStream, String exportType, String filenameType, String fsType) throws ApplicationException {

        try {
            Session session = resolver.adaptTo(Session.class);

            List<Node> nodes = null;
            // fsType "0" means a flat zip with bare file names; any other value keeps the folder
            // structure.
            boolean flatFs = fsType.equals("0");


            // Values other than "0" and "1" leave nodes null, so the loop below throws and the
            // outer catch reports "Failed to export assets".
            switch (exportType) {
                case ("0") :
                    nodes = getAssets(paths, session);
                    break;
                case ("1") :
                    nodes = getAssetsFromMap(paths[0], session);
                    break;
            }


            ReferenceVisitor<Reference> visitor = null;
            // "0" and "1" differ only in whether the original base name precedes the UUID; "2"
            // uses PathConverter, cast to the common visitor type.
            switch (filenameType) {
                case ("0") :
                    visitor = new GUIDWithExtensionsAndFilenameConverter(session, false, flatFs);
                    break;
                case ("1") :
                    visitor = new GUIDWithExtensionsAndFilenameConverter(session, true, flatFs);
                    break;
                case ("2") :
                    visitor = (ReferenceVisitor<Reference>) PathConverter.getinstance(session);
                    break;
            }

            ZipOutputStream zipStream = new ZipOutputStream(outputStream);
            ProfileCache cache = new ProfileCache();

            for (Node node : nodes) {

                JcrInputStreamReader reader = new JcrInputStreamReader(node);
                Reference ref = visitor.visit(new PathReference(node.getPath()));
                // A visitor returns null when it can't name the node, for example when it has no
                // UUID, so such files are left out of the zip.
                if (ref == null) {
                    continue;
                }
                String outputPath = ref.toString();
                // Drops the first "/content/dam" so entries with folders start below the DAM root,
                // e.g. "/content/dam/docs/GUID-1.dita" becomes "/docs/GUID-1.dita"; flat names
                // carry no such prefix.
                outputPath = outputPath.replaceFirst("/content/dam", "");
                InputStream fileStream;
                try {
                    fileStream = reader.read();
                    // DITA files are rewritten with the same visitor so their links match the
                    // exported names; if conversion fails, the file is still written with its
                    // original content.
                    if (XmlGlobals.DITA_FILE_EXTENSIONS.contains(FilenameUtils.getExtension(outputPath))) {
                        // Buffering into bytes is needed because the converter consumes the
                        // stream; the fallback below builds a fresh stream over the same bytes.
                        byte[] original = IOUtils.toByteArray(fileStream);
                        fileStream.close();
                        fileStream = new ByteArrayInputStream(original);

                        try {
                            DitaDocumentConverter converter = DitaDocumentConverterFactory.getInstance(cache, visitor, session);
                            fileStream = converter.stream2stream(node.getPath(), fileStream);

                        } catch (Exception e) {
                            log.warn("Exception occurred : {}", e.getMessage());
                            fileStream = new ByteArrayInputStream(original);
                        }
                    }


                    // Each entry is opened, filled and closed before the next, since
                    // ZipOutputStream holds only one open entry at a time.
                    if (fileStream != null) {
                        zipStream.putNextEntry(new ZipEntry(outputPath));
                        IOUtils.copy(fileStream, zipStream);
                        fileStream.close();
                        zipStream.closeEntry();
                    }
                } catch (Exception e) {
                }


            }
            // finish writes the zip's central directory without closing the caller's output
            // stream.
            zipStream.finish();
            zipStream.flush();
        } catch (Exception e) {
            throw new ApplicationException("Failed to export assets",e);
        }

    }

    /**
     * Get Assets nodes from paths
     */

    private List<Node> getAssets(String[] paths, Session session) throws ApplicationException {
        try {

            List<Node> nodes = new ArrayList<>();
            String prop ;
            Node node;
            for (String path : paths) {
                node = session.getNode(path);
                // Keeps nodes whose primary type is "dam:Asset" and expands any type containing
                // "folder" in any case, such as "sling:OrderedFolder"; other types are skipped. A
                // path given twice, or an asset plus its folder, adds the node twice.
                prop = node.getProperty("jcr:primaryType").getValue().toString();
                if (prop.equals("dam:Asset")) { //If asset type
                    nodes.add(node);
                } else if (prop.toLowerCase().contains("folder")) {  //if folder type
                    nodes.addAll(getAssetsFromFolder(node.getPath(), session));
                }
            }
            return nodes;
        }catch(Exception e){
            throw new ApplicationException("Failed to get assets",e);
        }
    }

    /**
     * Get Assets from a folder, recursing into subfolders
     */

    private List<Node> getAssetsFromFolder(String path, Session session) throws ApplicationException {
        try {
            List<Node> nodes = new ArrayList<>();

            String prop;
            Node node;

            Node folderNode = session.getNode(path);
            NodeIterator iter = folderNode.getNodes();


            while (iter.hasNext()) {
                node = iter.nextNode();
                // Same type test as getAssets, applied to the folder's direct children; subfolders
                // recurse at once, so assets come out depth-first in iteration order.
                prop = node.getProperty("jcr:primaryType").getValue().toString();
                if (prop.equals("dam:Asset")) { //If asset type
                    nodes.add(node);
                } else if (prop.toLowerCase().contains("folder")) { //if folder type
                    nodes.addAll(getAssetsFromFolder(node.getPath(), session));

                }
            }
            return nodes;
        }catch(Exception e){
            throw new ApplicationException("Failed to get assets from Folder",e);
        }
    }

    /**
     * Get Assets from map
     */

    private List<Node> getAssetsFromMap(String path, Session session) throws ApplicationException {

        try {
            List<Node> nodes = new ArrayList<>();



            // The traverser starts at the map path, and the PathVisitor's result map holds the
            // collected paths under "paths", each resolved to a node here. A path that no longer
            // exists makes getNode throw, failing the whole map export.
            Traverser traverser = new NodeBFSTraverser(path, session, false);
            Visitor visitor = new PathVisitor();

            traverser.traverse(visitor);
            HashMap<String, Object> map = (HashMap) visitor.getObj();
            List<String> paths = (List) map.get("paths");
            for (String p : paths) {
                nodes.add(session.getNode(p));
            }
            return nodes;
        }catch(Exception e){
            throw new ApplicationException("Failed to get assets from map",e);
        }
    }

}
