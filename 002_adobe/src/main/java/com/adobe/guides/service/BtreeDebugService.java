/*
 * Reads raw values out of BTree nodes in the repository for debugging.
 * getBtreeValuesForAllCombinations looks up a key in one BTree under several spellings: as given,
 * JCR-escaped, and with slashes turned to underscores. In UUID mode it also tries the matching
 * path or uuid. The "uuid-upgrade" query instead follows one path through a fixed set of upgrade
 * BTrees. Every lookup goes through getBtreeProperty, which turns string and binary values into
 * strings and logs failures instead of throwing.
 */
package com.adobe.guides.service;

import com.adobe.fmdita.common.Environment;
import com.adobe.fmdita.postprocess.BTree;
import com.adobe.fmdita.uuid.Reference;
import com.adobe.fmdita.uuid.ReferenceFactory;
import com.adobe.fmdita.uuid.UuidUtils;
import com.adobe.fmdita.uuid.concrete.UuidReference;
import com.adobe.fmdita.uuid.upgrade.PostProcessVersionUUIDUpgrade;

import java.io.IOException;
import java.io.InputStream;
import java.nio.charset.StandardCharsets;
import java.util.ArrayList;
import java.util.Collections;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

import javax.jcr.Binary;
import javax.jcr.Property;
import javax.jcr.PropertyType;
import javax.jcr.RepositoryException;
import javax.jcr.Session;
import javax.jcr.Value;

import org.apache.commons.io.IOUtils;
import org.apache.commons.lang.StringUtils;
import org.apache.jackrabbit.util.Text;
import org.osgi.service.component.annotations.Component;
import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

@Component(
        service = BtreeDebugService.class,
        property = {
                "service.description=Btree debug service",
                "service.vendor=Adobe"
        }
)
public class BtreeDebugService {

    private static final Logger logger = LoggerFactory.getLogger(BtreeDebugService.class);

    /**
     * Fetch the property values for the key from all the btrees.
     * @param session session
     * @param key path or uuid key
     * @return returns a list of path keys and their values from all the required btrees.
     * @throws RepositoryException
     * @throws IOException
     */
    public Map<String, List<String>> getBtreeValuesForAllCombinations(Session session, String key, String btreePath, String query) throws RepositoryException, IOException {

        // This branch ignores btreePath and keys its result by BTree node path rather than by
        // lookup key.
        if ("uuid-upgrade".equals(query)) {
            return findUuidUpgradeBtreeValues(session, key);
        }

        // A missing btreePath makes getNode throw, and that RepositoryException reaches the
        // caller.
        BTree btree = new BTree(session.getNode(btreePath));

        final Map<String, List<String>> valuesMap = new HashMap<>();

        // Add values for key
        valuesMap.put(key, getBtreeProperty(btree, key));
        // Spellings that coincide share one map entry: for a key with no illegal JCR characters,
        // fixKey returns it unchanged and the entry is just written again. A key such as "/a/b"
        // gets a separate entry with its slashes percent-escaped.
        valuesMap.put(fixKey(key), getBtreeProperty(btree, fixKey(key)));
        // For example "/a/b" is looked up as "_a_b".
        valuesMap.put(replaceWithUnderScore(key), getBtreeProperty(btree, replaceWithUnderScore(key)));

        if (!Environment.isUUID()) {
            return valuesMap;
        }

        // A UuidReference means the key was a uuid, so its path is resolved and looked up in all
        // three spellings. Otherwise the key is taken as a path, and its uuid is looked up only as
        // given and escaped.
        Reference reference = ReferenceFactory.getInstance().getReference(null, key);
        String uuid, path;
        if (reference instanceof UuidReference) {
            uuid = reference.getResourcePath();
            path = UuidUtils.getPathFromUUID(uuid, session);
            // If the uuid resolves to no path, no extra entries are added.
            if (StringUtils.isNotBlank(path)) {
                valuesMap.put(path, getBtreeProperty(btree, path));
                valuesMap.put(fixKey(path), getBtreeProperty(btree, fixKey(path)));
                valuesMap.put(replaceWithUnderScore(path), getBtreeProperty(btree, replaceWithUnderScore(path)));
            }
        } else {
            path = reference.getResourcePath();
            uuid = UuidUtils.getUUID(path, session);
            if (StringUtils.isNotBlank(uuid)) {
                valuesMap.put(uuid, getBtreeProperty(btree, uuid));
                valuesMap.put(fixKey(uuid), getBtreeProperty(btree, fixKey(uuid)));
            }
        }

        return valuesMap;
    }

    // Follows one file through the upgrade BTrees: path to guid; then guid to path, old version
    // references and, in UUID mode, fm uuid; then fm uuid to guid and new version references.
    private Map<String, List<String>> findUuidUpgradeBtreeValues(Session session, String path) {

        Map<String, List<String>> result = new HashMap<>();

        try {

            String pathToGuidBtreePath = "/var/dxml/versionreferences/pathToGuid";
            String guidToPathBtreePath = "/var/dxml/versionreferences/guidToPath";
            String guidToFmUuidBtreePath = "/var/dxml/btree/guidToFmUuid";
            String fmUuidToGuidBtreePath = "/var/dxml/btree/fmUuidToGuid";
            String versionReferencesBtreePath = "/var/dxml/versionreferences/refs";
            String uuidVersionRefsBtreePath = "/var/dxml/btree/version-references";

            BTree pathToGuidBTree = new BTree(session.getNode(pathToGuidBtreePath));
            List<String> btreeProperty = getBtreeProperty(pathToGuidBTree, path);
            result.put(pathToGuidBtreePath, btreeProperty);

            // Only the first value is used as the guid; with no value, the guid steps below are
            // skipped.
            String guid = (!btreeProperty.isEmpty()) ? btreeProperty.get(0) : "";

            List<String> guidToFmUuid = new ArrayList<>();
            String pathFromGuid;
            List<String> oldVersionRefs;
            if (StringUtils.isNotBlank(guid)) {

                // Old uuid Upgrade btrees
                pathFromGuid = PostProcessVersionUUIDUpgrade.getPathFromGUID(guid, session);
                result.put(guidToPathBtreePath, Collections.singletonList(pathFromGuid));

                oldVersionRefs = getBtreeProperty(new BTree(session.getNode(versionReferencesBtreePath)), guid);
                result.put(versionReferencesBtreePath, oldVersionRefs);

                if (Environment.isUUID()) {

                    // Outside UUID mode, or without a guid, guidToFmUuid stays empty.
                    guidToFmUuid = getBtreeProperty(new BTree(session.getNode(guidToFmUuidBtreePath)), guid);
                    result.put(guidToFmUuidBtreePath, guidToFmUuid);
                }
            }

            if (Environment.isUUID()) {

                // Getting file content jcr:uuid if exists
                String uuidFromNode = UuidUtils.getUUIDFromNode(session.getNode(path));
                uuidFromNode = (StringUtils.isNotBlank(uuidFromNode)) ? uuidFromNode : "";
                result.put(path +"/jcr:content", Collections.singletonList(uuidFromNode));

                // The fm uuid from the guid BTree wins, and the node's own uuid is the fallback.
                // With guidToFmUuid ["u1"] and node uuid "u2", "u1" is used; with both empty, the
                // last two lookups are skipped.
                String finalFmUuid = guidToFmUuid.isEmpty() ? uuidFromNode : guidToFmUuid.get(0);

                if (!finalFmUuid.isEmpty()) {

                    // New uuid upgrade btrees
                    List<String> fmUuidToGuid = getBtreeProperty(new BTree(session.getNode(fmUuidToGuidBtreePath)), finalFmUuid);
                    result.put(fmUuidToGuidBtreePath, fmUuidToGuid);

                    List<String> newVersionRefs = getBtreeProperty(new BTree(session.getNode(uuidVersionRefsBtreePath)), finalFmUuid);
                    result.put(uuidVersionRefsBtreePath, newVersionRefs);
                }
            }

        } catch (RepositoryException e) {
            logger.error("Error while reading btree property", e);
        }
        return result;
    }

    /**
     * Get values for single key from the btree
     * @param btree
     * @param key
     * @return
     */
    private List<String> getBtreeProperty(BTree btree, String key) {
        // Any exception while reading is logged and ends the loop, so the caller gets the values
        // collected up to that point, often an empty list.
        List<String> listOfValues = new ArrayList<>();
        try {
            Property property = btree.getProperty(key);
            Value[] values;
            if (property.isMultiple()) {
                values = property.getValues();
            } else {
                values = new Value[]{property.getValue()};
            }

            for (Value value : values) {
                // Binary values are read fully and decoded as UTF-8; values of any type other than
                // binary or string are skipped.
                if (value.getType() == PropertyType.BINARY) {
                    Binary binary = value.getBinary();
                    InputStream is = binary.getStream();
                    listOfValues.add(IOUtils.toString(is, StandardCharsets.UTF_8));
                } else if (value.getType() == PropertyType.STRING) {
                    listOfValues.add(value.getString());
                }
            }
            return listOfValues;
        } catch (Exception ex) {
            logger.error("Error while reading btree property", ex);
        }
        return listOfValues;
    }

    private String fixKey(String key) {
        return Text.escapeIllegalJcrChars(key);
    }

    private String replaceWithUnderScore(String key){
        // replaceAll takes a regex, but "/" has no special meaning in one, so every slash is
        // replaced.
        return key.replaceAll("/","_");
    }

}
