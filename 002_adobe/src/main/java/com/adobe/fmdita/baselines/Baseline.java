/*
 * Keeps a baseline, a named set of file references each pinned to a version, and stores it as Gson
 * JSON in the binary property baselineObj of a repository node. Loading reads that JSON back and
 * can re-resolve each reference through its stored GUID, so a moved file gets its new path and a
 * deleted one is dropped, then reloads its version list and labels. Saving writes title, type and
 * audit data, refreshes each reference's GUID from its current path and then serializes the whole
 * object. A separate pass reorders the direct references so each map's dependents follow it,
 * promoting them out of the indirect list, and fills in versions marked for automatic picking.
 */
package com.adobe.fmdita.baselines;

import com.adobe.fmdita.baselines.enums.BaselineType;
import com.adobe.fmdita.common.DependencyParser;
import com.adobe.fmdita.common.EncodeUtil;
import com.adobe.fmdita.common.NodeUtils;
import com.adobe.fmdita.common.XUtils;
import com.adobe.fmdita.postprocess.version.PostProcessVersion;
import com.adobe.guides.dto.AuditInfo;
import com.google.gson.Gson;

import java.io.InputStream;
import java.nio.charset.StandardCharsets;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.Collections;
import java.util.Comparator;
import java.util.HashMap;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;
import java.util.stream.Collectors;

import javax.jcr.Binary;
import javax.jcr.Node;
import javax.jcr.RepositoryException;
import javax.jcr.Session;
import javax.jcr.ValueFactory;

import org.apache.commons.lang.StringUtils;
import org.apache.sling.api.resource.ResourceResolver;
import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

public class Baseline {

    /**
     * Orders dependency paths by the case-insensitive title in each path's entry of versionData;
     * every compared path needs an entry with a title, or the lookup throws a
     * NullPointerException.
     */
    static class dependentComparator implements Comparator<String> {
        public Map<String, Object> versionData;

        dependentComparator(Map<String, Object> versionData) {
            this.versionData = versionData;
        }

        @Override
        public int compare(String d1, String d2) {
            Map<String, Object> mapVersionData1 = (Map<String, Object>) this.versionData.get(d1);
            Map<String, Object> mapVersionData2 = (Map<String, Object>) this.versionData.get(d2);
            String title1 = mapVersionData1.get("title").toString();
            String title2 = mapVersionData2.get("title").toString();
            log.error("title1 {} title2 {} compare {}", title1, title2, title1.compareToIgnoreCase(title2));
            return title1.compareToIgnoreCase(title2);
        }
    }

    /**
     * Orders references by title ignoring case, so "alpha" sorts before "Beta".
     */
    static class directRefComparator implements Comparator<BaselineRef> {
        @Override
        public int compare(BaselineRef r1, BaselineRef r2) {
            return r1.title.compareToIgnoreCase(r2.title);
        }
    }

    protected static final Logger  log  = LoggerFactory.getLogger(Baseline.class);
    private static final Gson      gson = new Gson();
    /**
     * Blank until saveToNode fills it; getSchemaVersion reads blank as 0.0.
     */
    public String                  schemaVersion = "";
    public String                  baselineName = "";
    public String                  baselineTitle;
    public List<BaselineRef>       directRefs = new ArrayList<>();
    public List<BaselineRef>       indirectRefs = new ArrayList<>();
    /**
     * Set to true only when moveMapDependents finishes without an exception, and serialized with
     * the rest of the object.
     */
    public boolean                 isModified;
    /**
     * An empty value is treated as the static type by the getters and setters below.
     */
    public String                  baselineType = "";
    public AuditInfo               auditInfo;

    /**
     * Fields absent from the JSON keep their initial values, because Gson builds the object
     * through its no-argument constructor. The type is normalized at once, so an empty stored type
     * becomes the static type. With adjustPaths false, references keep their stored paths and no
     * lookups by GUID are made.
     */
    public static Baseline getFromNode(final Node baselineNode, final Session session, boolean adjustPaths) throws RepositoryException {
        InputStream is = baselineNode.getProperty("baselineObj").getBinary().getStream();
        String baselineString = XUtils.convertStreamToString(is);
        Baseline bl = gson.fromJson(baselineString, Baseline.class);
        bl.baselineType = bl.getBaselineType();
        if(adjustPaths) {
            return adjustReferences(bl, session);
        } else {
            return bl;
        }
    }
    /**
     * Same as the three-argument form with adjustPaths true.
     */
    public static Baseline getFromNode(final Node baselineNode, final Session session) throws RepositoryException {
        InputStream is = baselineNode.getProperty("baselineObj").getBinary().getStream();
        String baselineString = XUtils.convertStreamToString(is);
        Baseline bl = gson.fromJson(baselineString, Baseline.class);
        bl.baselineType = bl.getBaselineType();
        return adjustReferences(bl, session);
    }

    public void setBaselineName (String baselineName) {
        this.baselineName = baselineName;
    }

    public void setBaselineTitle (String baselineTitle) {
        this.baselineTitle = baselineTitle;
    }

    /**
     * Each reference in both lists first has its path re-resolved from its GUID, which records
     * old-to-new moves in modifiedPaths. A reference whose resulting coPath no longer exists is
     * marked for removal by that path; otherwise its labels for the active version and its version
     * list are reloaded. The lists are rewritten only if something moved or vanished. Any
     * exception is logged and the baseline is returned as far as it got, so callers never see the
     * failure.
     */
    public static Baseline adjustReferences(Baseline bl, Session session) {
        try {
            List<String> toRemove = new ArrayList<String>();
            Map<String,String> modifiedPaths = new HashMap<String,String>();
            for(BaselineRef blRef : bl.directRefs) {
                getFromUUID(session, blRef, modifiedPaths);
                if(!session.nodeExists(blRef.coPath)) {
                    toRemove.add(blRef.coPath);
                } else {
                    blRef.labels = NodeUtils.getVersionLabels(blRef.coPath, session, blRef.activeVersion, true);
                    blRef.versions = NodeUtils.getVersionHistory(blRef.coPath, session);
                }
            }
            for(BaselineRef blRef : bl.indirectRefs) {
                getFromUUID(session, blRef, modifiedPaths);
                if(!session.nodeExists(blRef.coPath)) {
                    toRemove.add(blRef.coPath);
                } else {
                    blRef.labels = NodeUtils.getVersionLabels(blRef.coPath, session, blRef.activeVersion, true);
                    blRef.versions = NodeUtils.getVersionHistory(blRef.coPath, session);
                }
            }
            if(!modifiedPaths.isEmpty() || !toRemove.isEmpty()) {
                modifyRefs(bl, modifiedPaths, toRemove);
            }
        } catch (Exception ex) {
            log.error("Failed in adjusting baseline references {}", ex.getMessage());
        }
        return bl;
    }

    /**
     * Returns the sorted labels of the named version; any failure, such as an unknown version
     * name, yields an empty list. On success the list wraps the array and is fixed-size.
     */
    private static List<String> getVersionLabels(javax.jcr.version.VersionHistory vHistory, String versionName) {
        List<String> labels = new ArrayList<String>();
   		try {        
   			String[] vLabels = vHistory.getVersionLabels(vHistory.getVersion(versionName));
               Arrays.sort(vLabels);
               labels = Arrays.asList(vLabels);
   		} catch (Exception e) {
   			log.error("Failed in fetching labels");
   		}
   		
        return labels;
   }


    /**
     * Writes nothing and returns false when the node's name differs from baselineName. A missing
     * audit object is created for the session user before the modifier is stamped. When setUUID is
     * true every reference's node is fetched by coPath, so a path that no longer exists throws out
     * of this method before baselineObj is written. GUIDs are refreshed before toJson so the
     * stored JSON carries them.
     */
    public boolean saveToNode(Node baselineNode, Session session, String user, boolean setUUID) throws RepositoryException {
        // Compare names
        if (!baselineNode.getName().equals(this.baselineName)) {
            return false;
        }
        //Before saving, set schema version to 4.1
        if(StringUtils.isBlank(this.schemaVersion)) {
            // String.valueOf(4.1d) yields "4.1", which getSchemaVersion parses back to 4.1.
            this.schemaVersion =  String.valueOf(4.1d);
        }
        baselineNode.setProperty("fmdita-baselineTitle", this.baselineTitle);
        baselineNode.setProperty("dxml-baseline-type", this.baselineType);
        if(this.auditInfo == null) {
            log.warn("Audit info object is null");
            this.auditInfo = new AuditInfo(session.getUserID());
        }
        this.auditInfo.setModifiedByAndModifiedDate(user);
        this.auditInfo.saveAuditInfo(baselineNode);

        if(setUUID) {
            for (int i = 0; i < directRefs.size(); i++) {
                BaselineRef curr_Ref = directRefs.get(i);
                Node coPathNode = session.getNode(curr_Ref.coPath);
                setUUID(curr_Ref, coPathNode);
            }
            for (int i = 0; i < indirectRefs.size(); i++) {
                BaselineRef curr_Ref = indirectRefs.get(i);
                Node coPathNode = session.getNode(curr_Ref.coPath);
                setUUID(curr_Ref, coPathNode);
            }
        }

        String baselineString = gson.toJson(this);
        ValueFactory factory = session.getValueFactory();
        InputStream is = new java.io.ByteArrayInputStream( baselineString.getBytes(StandardCharsets.UTF_8) );
        Binary binary  = factory.createBinary(is);
        baselineNode.setProperty("baselineObj", binary);
        // Dynamic baselines also keep the same JSON in baselineObjTemp.
        if(baselineType.equals(BaselineType.DXML_BASELINE_DYNAMIC.toString())) {
            baselineNode.setProperty("baselineObjTemp", binary);
        }
        return true;
    }

    public boolean saveToNode(Node baselineNode, Session session, String user) throws RepositoryException {
        return saveToNode(baselineNode,session, user, true);
    }

    public boolean saveToNode(Node baselineNode, Session session) throws RepositoryException {
        return saveToNode(baselineNode, session, session.getUserID(), true);
    }

    /**
     * Maps each reference's adjusted path to its active version, direct references first. If a
     * path is in both lists the indirect version wins, but the entry keeps the place of its first
     * insertion, since re-putting a key into a LinkedHashMap does not change its order.
     */
    public static Map<String, String> getVersionMap(Node baselineNode, Session session) throws RepositoryException {
        Baseline bl = Baseline.getFromNode(baselineNode, session);
        Map<String, String> versionMap = new LinkedHashMap<>();
        bl.directRefs.forEach(blRef -> versionMap.put(blRef.coPath, blRef.activeVersion));
        bl.indirectRefs.forEach(blRef -> versionMap.put(blRef.coPath, blRef.activeVersion));
        return versionMap;
    }

    /**
     * getValues throws a ValueFormatException when the property is single-valued.
     */
    public static List<String> getStringList(javax.jcr.Property prop) throws RepositoryException {
        javax.jcr.Value[] values = prop.getValues();
        List<String> stringList = new ArrayList<>();
        for (javax.jcr.Value v : values) {
            stringList.add(v.getString());
        }
        return stringList;
    }

    /**
     * A null node or any lookup error is only logged and leaves coPathUUID as it was.
     */
    private void setUUID(BaselineRef curr_Ref, Node coPathNode) {
        try {
            if (coPathNode != null) {
                String guid = BaselineUtils.getGuidForPath(coPathNode.getPath(), coPathNode.getSession());
                log.debug("Set guid for path {} as {} ", coPathNode.getPath(), guid);
                curr_Ref.coPathUUID = guid;
            } else {
                log.info("Could not set identifier for: {}", curr_Ref.coPath);
            }
        } catch (Exception e) {
            log.error("Could not set identifier for:{} ",curr_Ref.coPath, e);
        }
    }

    // Resolves the current path of the reference from its stored GUID and records any path change
    private static void getFromUUID(Session session, BaselineRef blRef, Map<String, String> modifiedPaths) {
        try {
            String newPath = PostProcessVersion.getPathFromGUID(blRef.coPathUUID, session);
            if(newPath == null) {
                log.debug("Inital new Path is null");
                // With an empty GUID, one is derived from the stored coPath and kept on the
                // reference before the lookup is retried; if still no path results, the reference
                // stays as stored and nothing is recorded.
                if(StringUtils.isEmpty(blRef.coPathUUID)) {
                        log.debug("copath uuid was null so refetching from copath by handinling space");
                        String currentPath = blRef.coPath;
                        blRef.coPathUUID = BaselineUtils.getGuidForPath(currentPath, session);
                        newPath = PostProcessVersion.getPathFromGUID (blRef.coPathUUID, session);
                }
                if (StringUtils.isEmpty(newPath)) {
                    return;
                }
            }
            String oldPath = blRef.coPath;
            // The escaped form is then used for the comparison with newPath, the match against
            // path and the key put in modifiedPaths.
            if(StringUtils.containsAny(oldPath, " "))
            {
                oldPath = EncodeUtil.escapePath(oldPath);
            }
            // Example: coPath /a/x.dita whose GUID now resolves to /b/x.dita sets coPath to
            // /b/x.dita and records /a/x.dita mapped to /b/x.dita.
            if(!newPath.equals(oldPath)){
                blRef.coPath = newPath;
                // path follows only when it equaled the old coPath; a different path is kept.
                if(blRef.path.equals(oldPath)) {
                    blRef.path = newPath;
                }
                modifiedPaths.put(oldPath, newPath);
            }
        } catch (Exception e) {
            log.warn("Could not get data from identifier for: " + blRef.coPathUUID, e);
        }

    }

    /**
     * Drops references whose coPath is in toRemove, then cleans the refs and whereUsed lists of
     * the rest: every occurrence of a moved path is replaced, but List.remove drops only the first
     * occurrence of each removed path. Example: refs [A, B, B] with A moved to C and B removed
     * gives [C, B].
     */
    private static void modifyRefs(Baseline bl, Map<String, String> modifiedPaths, List<String> toRemove) {
        bl.directRefs = bl.directRefs.stream().filter(blref -> !toRemove.contains(blref.coPath)).collect(Collectors.toList());
        bl.indirectRefs = bl.indirectRefs.stream().filter(blref -> !toRemove.contains(blref.coPath)).collect(Collectors.toList());
        bl.directRefs.forEach(blRef -> {
            for (String key : modifiedPaths.keySet()) {
                Collections.replaceAll(blRef.refs, key, modifiedPaths.get(key));
                Collections.replaceAll(blRef.whereUsed, key, modifiedPaths.get(key));
            }
            for (String key : toRemove) {
                blRef.refs.remove(key);
                blRef.whereUsed.remove(key);
            }
        });
        bl.indirectRefs.forEach(blRef -> {
            for (String key : modifiedPaths.keySet()) {
                Collections.replaceAll(blRef.refs, key, modifiedPaths.get(key));
                Collections.replaceAll(blRef.whereUsed, key, modifiedPaths.get(key));
            }
            for (String key : toRemove) {
                blRef.refs.remove(key);
                blRef.whereUsed.remove(key);
            }
        });
    }

    /**
     * Gets version data for the map at sourcePath and all it depends on, puts that map's reference
     * first and sorts the other direct references by title, walks the map's dependents
     * depth-first, moving each one found in indirectRefs into directRefs after its parent, and
     * then resolves automatic versions. Any failure is logged and the baseline is returned,
     * possibly partly reordered, with isModified unchanged.
     */
    public static Baseline moveMapDependents(Baseline baseline, String sourcePath, ResourceResolver resolver) throws RepositoryException {
        try {
            Session session = resolver.adaptTo(Session.class);
            DependencyParser parser = new DependencyParser(session.getNode(sourcePath));
            Map<String, Object> versionData = parser.bfsTraversalWithVersions(resolver, false);
            List<String> DMrefs = new ArrayList<String>();
            baseline = sortDirectrefs(baseline, sourcePath);
            addRefs(sourcePath, versionData, DMrefs, baseline);
            pickVersionsofMovedRefs(session, parser, baseline);
            baseline.isModified = true;
        } catch (Exception ex) {
            log.error("Failed to move dependent tree of map to direct refs {}", ex.getMessage());
        }
        return baseline;
    }

    /**
     * Direct then indirect references go into one list so the parser can find and update any
     * reference by path; indx marks where the direct part ends. For each direct reference set to
     * "Pick Automatically", the parser fills the entry at its index and its activeVersion is
     * copied to selectedVersion. directRefs then becomes a subList view of the first indx entries
     * of that combined list.
     */
    private static void pickVersionsofMovedRefs(Session session, DependencyParser parser, Baseline baseline) {
        List<BaselineRef> allRefs = new ArrayList<>(baseline.directRefs);
        int indx = allRefs.size();
        allRefs.addAll(baseline.indirectRefs);
        baseline.directRefs.stream().filter(ref -> ref.selectedVersion.equals("Pick Automatically")).forEachOrdered(ref -> {
            int index = parser.getIndexOfRef(allRefs, ref.coPath);
            parser.setAutoVersion(session, allRefs, index);
            allRefs.get(index).selectedVersion = allRefs.get(index).activeVersion;
        });
        baseline.directRefs = allRefs.subList(0, indx);
    }

    /**
     * Example: [B, M, a] with M as the source map gives [M, a, B].
     */
    private static Baseline sortDirectrefs(Baseline baseline, String sourcePath) {
        BaselineRef directref = baseline.directRefs.stream().filter(ref -> ref.coPath.equals(sourcePath)).findAny().orElse(null);
        baseline.directRefs.remove(directref);
        baseline.directRefs.sort(new directRefComparator());
        baseline.directRefs.add(0, directref);
        return baseline;
    }

    /**
     * Adds mapParent to the dependent's parentMap at most once, creating the list if null; does
     * nothing when the dependent is not a direct reference.
     */
    private static void updateParentMap(Baseline baseline, String mapDependent, String mapParent) {
        BaselineRef directref = baseline.directRefs.stream().filter(ref -> ref.coPath.equals(mapDependent)).findAny().orElse(null);
        if (directref != null) {
            if (directref.parentMap == null) {
                directref.parentMap = new ArrayList<String>();
            }
            if (!directref.parentMap.contains(mapParent)) {
                directref.parentMap.add(mapParent);
            }
            int indx = baseline.directRefs.indexOf(directref);
            baseline.directRefs.set(indx, directref);
        }
    }

    /**
     * Marks Reference as visited in DMrefs and acts only if it is a direct reference. Its
     * dependents come from its own refs list when its active version is "Latest" (only for paths
     * ending in ditamap; others stop here), otherwise from that version's mapdependents in
     * versionData. The list is sorted in place by title, so in the Latest case the reference's
     * refs list is reordered too.
     */
    private static Baseline addRefs(String Reference, Map<String, Object> versionData, List<String> DMrefs, Baseline baseline) {
        DMrefs.add(Reference);
        Map<String, Object> mapVersionData = (Map<String, Object>) versionData.get(Reference);
        Map<String, Object> mapVersions = (Map<String, Object>) mapVersionData.get("versions");
        BaselineRef baselineref = baseline.directRefs.stream().filter(ref -> ref.coPath.equals(Reference)).findAny().orElse(null);
        if (baselineref != null) {
            int indx = baseline.directRefs.indexOf(baselineref);
            ArrayList<String> mapDependents;
            if (baselineref.activeVersion.equals("Latest")) {
                if (!baselineref.coPath.endsWith("ditamap")) {
                    return baseline;
                }
                mapDependents = (ArrayList) baselineref.refs;
            } else {
                Map<String, Object> mapActiveVersionData = (Map<String, Object>) mapVersions.get(baselineref.activeVersion);
                mapDependents = (ArrayList) mapActiveVersionData.get("mapdependents");
            }

            mapDependents.sort(new dependentComparator(versionData));
            // Each unvisited dependent found in indirectRefs is moved to just after the previous
            // one moved by this call, then walked in turn; visited ones are not walked again, but
            // every dependent gets Reference in its parentMap. Example: directRefs [M, X], M's
            // sorted dependents [a, b], both indirect with no dependents of their own: a goes to
            // index 1 and b to 2, giving [M, a, b, X].
            for (String mapDependent : mapDependents) {
                if (DMrefs.indexOf(mapDependent) == -1) {
                    BaselineRef indirectref = baseline.indirectRefs.stream().filter(ref -> ref.coPath.equals(mapDependent)).findAny().orElse(null);
                    if (indirectref != null) {
                        baseline.indirectRefs.remove(indirectref);
                        indx++;
                        baseline.directRefs.add(indx, indirectref);
                    }
                    baseline = addRefs(mapDependent, versionData, DMrefs, baseline);
                }
                updateParentMap(baseline, mapDependent, Reference);
            }
        }
        return baseline;
    }

    /**
     * A null field yields a new empty list, so adding to it does not change the baseline.
     */
    public List<BaselineRef> getDirectRefs () {
        return (this.directRefs != null)? this.directRefs : new ArrayList<BaselineRef>();
    }

    public List<BaselineRef> getIndirectRefs () {
        return (this.indirectRefs != null)? this.indirectRefs : new ArrayList<BaselineRef>();
    }

    /**
     * Blank means 0.0; a non-numeric value throws a NumberFormatException.
     */
    public Double getSchemaVersion() {
        return (StringUtils.isBlank(this.schemaVersion.trim())) ? 0.0d : Double.parseDouble(this.schemaVersion.trim());
    }
    
    

    /**
     * An empty type is reported as the static type's value.
     */
    public String getBaselineType() {
  		if(this.baselineType.isEmpty()) {
  		return BaselineType.DXML_BASELINE_STATIC.getValue();
  		} else {
  			return this.baselineType;
  		}
  	}
  	
  	/**
  	 * An empty argument stores the static type's value instead.
  	 */
  	public void setBaselineType(String baselineType) {
  		if(baselineType.isEmpty()) {
  			this.baselineType=BaselineType.DXML_BASELINE_STATIC.getValue();
  		} else{
  			this.baselineType = baselineType;
  		}
  		
  	}
  	
  	/**
  	 * An empty type maps to the static enum constant.
  	 */
  	public BaselineType getBaselineTypeEnum() {
  		if(this.baselineType.isEmpty()) {
  			return BaselineType.DXML_BASELINE_STATIC;
  		} else {
  		return BaselineType.getEnum(this.baselineType);
  		}
  	}

    /**
     * A null argument stores the static type's value.
     */
    public void setBaselineType(BaselineType baselineType) {
        if(baselineType == null) {
            this.baselineType = BaselineType.DXML_BASELINE_STATIC.getValue();
        } else {
            this.baselineType = baselineType.getValue();
        }
    }
}
