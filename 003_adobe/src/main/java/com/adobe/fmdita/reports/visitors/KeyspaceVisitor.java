package com.adobe.fmdita.reports.visitors;

import com.adobe.fmdita.common.PathUtils;
import com.adobe.fmdita.ditacore.MapDocument;
import com.adobe.fmdita.profiles.ProfileCache;
import com.adobe.fmdita.visitors.Visitor;

import java.io.UnsupportedEncodingException;
import java.net.URLDecoder;
import java.util.Arrays;
import java.util.HashMap;
import java.util.List;

import javax.jcr.Node;
import javax.jcr.Session;
import javax.xml.xpath.XPathConstants;

import org.apache.commons.lang.StringUtils;
import org.slf4j.Logger;
import org.slf4j.LoggerFactory;
import org.w3c.dom.Element;
import org.w3c.dom.NodeList;

/**
 * Builds a key-to-absolute-href map from the direct key definitions of every visited ditamap.
 */
public class KeyspaceVisitor implements Visitor {

    private static final Logger logger = LoggerFactory.getLogger(
            KeyspaceVisitor.class);
    ProfileCache cache;
    HashMap<String, String> keySpace;

    public KeyspaceVisitor() {
        cache = new ProfileCache();
        keySpace = new HashMap<>();
    }

    /**
     * Processes the node identified by {@code path}. Collect key space data based on {@code ditamap:directkeydef} elems
     *
     * @param path    Path of the node to be processed
     * @param session Session to access the path.
     */
    @Override
    public void visit(String path, Session session) {
        // Only paths ending in ".ditamap" are read; every other path is skipped.
        if (!isDitamap(path)) {
            return;
        }

        Node node = null;
        NodeList directKeydefs = null;
        org.w3c.dom.Node domnode = null;
        String encoding = "";
        try {
            if (!session.nodeExists(path)) {
                return;
            }
            node = session.getNode(path);

            MapDocument mapDocument =
                    new MapDocument(
                            node,
                            cache.getDomParserFromPath(path, session)
                    );

            // Get ordered list of all the keyspace definitions in the map
            directKeydefs = (NodeList) mapDocument.query("//*[contains(@class, 'map/topicref') and @keys and not(@keyref)]", XPathConstants.NODESET);

            // Will be required to decode href
            encoding = mapDocument.getEncoding();

        } catch(Exception e) {
            // Any failure while loading or querying the map skips this path entirely, leaving the
            // keys already gathered untouched.
            logger.info(
                    "Error: Ignoring keyspace entry for path {} in visitor due to: ",
                    path,
                    e
            );
            return;
        }

        // Construct the keyspace out of the key definitions
        for (int i = 0; i < directKeydefs.getLength(); i++) {
            domnode = directKeydefs.item(i);

            // Can handle only element nodes
            if (!(domnode instanceof Element)) {
                continue;
            }

            Element element = (Element) domnode;

            String keys = element.getAttribute("keys");
            String href = null;
            try {
                // The href is decoded with the map's own encoding; on an unknown encoding href
                // stays null and the element is skipped below.
                href = URLDecoder.decode(element.getAttribute("href"), encoding);

            } catch (UnsupportedEncodingException ex) {
                logger.warn("Ignoring key space href {} due to {}", href, ex.getMessage());
            }

            if (href == null) {
                continue;
            }

            // The keys attribute holds space-separated names, so one element can define several
            // keys with the same href.
            List<String> keysArray = Arrays.asList(keys.split(" "));

            for (String key : keysArray) {
                // The href is made absolute against the map path; a blank href is stored as it is.
                if (!StringUtils.isBlank(href)) {
                    href = PathUtils.getAbsolutePath(path, href);
                }

                // The first definition of a key wins; later ones, in this map or in maps visited
                // later, are ignored.
                if (!keySpace.containsKey(key)) {
                    keySpace.put(key, href);
                }
            }
        }
    }

    /**
     * Whether a path points to a ditamap or not
     *
     * @param path Path to checked for
     * @return true if the {@code path} points to a ditamap; false otherwise
     */
    private boolean isDitamap(String path) {
        return path.endsWith(".ditamap");
    }

    @Override
    public String getName() {
        return "keySpace";
    }

    @Override
    public String getJSON() {
        return gson.toJson(keySpace);
    }

    @Override
    public Object getObj() {
        return keySpace;
    }

}
