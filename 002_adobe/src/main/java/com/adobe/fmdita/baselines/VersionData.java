/*
 * Builds a map describing one version of a node for callers. It holds the frozen node's path, the
 * creation time in milliseconds, the sorted labels on that version, the DAM asset paths it
 * references and, for map files, its map dependents. References come from PostProcessVersion or,
 * failing that, from the DitaReferenceProvider. Reltable targets of a map are removed from both
 * lists.
 */
package com.adobe.fmdita.baselines;

import com.adobe.fmdita.common.DitaReferenceProvider;
import com.adobe.fmdita.common.NodeUtils;
import com.adobe.fmdita.common.XmlGlobals;
import com.adobe.fmdita.postprocess.version.PostProcessVersion;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.Calendar;
import java.util.Date;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

import javax.jcr.Node;
import javax.jcr.Session;
import javax.jcr.version.Version;
import javax.jcr.version.VersionHistory;
import javax.jcr.version.VersionManager;

import org.apache.commons.lang.StringUtils;
import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

public class VersionData {

    protected static final Logger log = LoggerFactory.getLogger(VersionData.class);

    /**
     * On any exception the map is logged and returned empty, since every entry is put only after
     * all lookups succeed.
     */
    public static Map<String, Object> fetchVersionData(Version currentVersion, DitaReferenceProvider refProvider,
        Session session, final Node currNode) {
        Map<String, Object> version = new HashMap<String, Object>();
        try {

            VersionManager vm = session.getWorkspace().getVersionManager();
            // The reference providers read the frozen node of the version, while currNode supplies
            // the live path whose history is searched.
            Node versionNode = currentVersion.getFrozenNode();
            String versionNodePath = versionNode.getPath();

            String currNodePath = currNode.getPath();
            log.debug("get dependant data for path {} and version {} ",
                new Object[] {currentVersion, currNodePath});
            VersionHistory vHistory = vm.getVersionHistory(currNodePath);
            Calendar versionCalendar = currentVersion.getCreated();
            Date versionDate = versionCalendar.getTime();
            List<String> versionRefs = new ArrayList<String>();
            List<String> mapDependents = new ArrayList<String>();
            List<Node> siblings;
            List<Node> mapdependents = null;
            List<Node> reltableRef = null;


            // get the version labels
            String[] labels = vHistory.getVersionLabels(currentVersion);
            // Sorting keeps the label order stable for callers; for example, release and beta come
            // back as beta, release.
            Arrays.sort(labels);
            List<String> versionLabels = Arrays.asList(labels);
            // get refs for this current node

            try {
                // If this returns an empty result or throws, references come from refProvider
                // instead, read from the frozen node with no filter.
                siblings = PostProcessVersion.getReferences(currentVersion, session.getNode(currNodePath));
                if (siblings.isEmpty()) {
                    siblings = refProvider.getReferences(session, versionNode, currNode, null);
                }
            } catch (Exception e) {
                siblings = refProvider.getReferences(session, versionNode, currNode, null);
            }


            // get mapdependents for this node if it is map file
            if (currNodePath.endsWith(".ditamap") || currNodePath.endsWith(".bookmap")) {
            	mapdependents = refProvider.getReferences(session, versionNode, currNode,
                    (n) -> XmlGlobals.MAPDEPENDENTS_LIST.contains(n.getTagName()));
            	reltableRef = refProvider.getReltableReferences(session, versionNode, currNodePath);
                if (mapdependents!=null) {
                    for (Node dependent : mapdependents) {
                        String refPath = dependent.getPath();
                        // Only DAM asset nodes count, and each path is kept once.
                        if (dependent.isNodeType("dam:Asset") && !mapDependents.contains(refPath)) {
                            mapDependents.add(refPath);
                        } else {
                            log.warn("NOT CONSIDERING IT AS REFERENCE SINCE IT IS NOT AN DAM:ASSET : {} ",dependent.getPath());
                        }
                    }
                }
                mapDependents = NodeUtils.removeListOfNodesFromStringList(reltableRef,mapDependents);
            }

            if (siblings != null) {
            	siblings = NodeUtils.removeListOfNodesFromANodeList(reltableRef,siblings);
                for (Node sibling : siblings) {
                    String refPath = sibling.getPath();
                    // Duplicate asset paths are skipped silently; only non-asset nodes are logged.
                    if (sibling.isNodeType("dam:Asset") && !versionRefs.contains(refPath)) {
                        versionRefs.add(refPath);
                    } else if(!sibling.isNodeType("dam:Asset")) {
                        log.warn("NOT CONSIDERING IT AS REFERENCE SINCE IT IS NOT AN DAM:ASSET : {} ",sibling.getPath());
                    }
                }
            }

            StringBuilder mId = new StringBuilder();
            StringBuilder versionid = new StringBuilder();
            // The builders exist only to format this log line. The values stored below are the
            // lists themselves, not these strings.
            log.debug("for path {} references are [{}]  & mapdependants are [{}]  ",
                new Object[] {currNodePath, mId.append(StringUtils.join(versionRefs, ",")),
                    versionid.append(StringUtils.join(mapDependents, ","))});

            log.debug("path and date {} {} ",
                new Object[] {versionNodePath, versionDate.getTime()});
            version.put("path", versionNodePath);
            // Stored as epoch milliseconds, not as a Date or Calendar.
            version.put("date", versionDate.getTime());
            version.put("refs", versionRefs);
            version.put("labels", versionLabels);
            version.put("mapdependents", mapDependents);
        } catch (Exception ex) {
            log.warn("Error: in fetching version data ", ex);
        }
        return version;
    }

}
