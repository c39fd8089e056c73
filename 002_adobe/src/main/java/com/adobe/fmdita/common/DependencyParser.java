/*
 * Walks the DITA reference graph stored in a JCR repository breadth-first, starting at rootNode,
 * and reports what it reaches in several forms. bfsTraversal follows resolved forward refs and
 * returns the nodes it reached. bfsTraversalUsingBaseline first runs modifyBaseline to refresh
 * where-used lists and automatic version picks. It then maps each reached working-copy path to the
 * path its content is read from, and records referrers in the caller's map.
 * bfsTraversalWithVersions and the two getPartialVersionData methods build nested maps of
 * versions, refs, labels and map dependents per asset. One DitaReferenceProvider is shared by all
 * of them, and the referenceList and invalidNodes fields only carry results after
 * bfsTraversalUsingBaseline has run.
 */
package com.adobe.fmdita.common;

import com.adobe.aem.guides.utils.JsonUtils;
import com.adobe.fmdita.baselines.Baseline;
import com.adobe.fmdita.baselines.BaselineRef;
import com.adobe.fmdita.baselines.enums.BaselineVersionDataKeys;
import com.adobe.fmdita.baselines.utils.WorkingCopySelectorUtils;
import com.adobe.fmdita.ditacore.MapDocument;
import com.adobe.fmdita.ditacore.ReferenceList;
import com.adobe.fmdita.ditacore.adapters.SimpleKeySpaceAdapter;
import com.adobe.fmdita.link.LinkManager;
import com.adobe.fmdita.postprocess.version.PostProcessVersion;
import com.adobe.fmdita.profiles.ProfileCache;
import com.adobe.fmdita.service.Job;
import com.adobe.guides.core.exception.ApplicationException;
import com.adobe.guides.core.exception.DitaException;
import com.day.cq.dam.api.Asset;

import java.io.IOException;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.Calendar;
import java.util.Date;
import java.util.HashMap;
import java.util.List;
import java.util.Map;
import java.util.Optional;
import java.util.Set;

import javax.jcr.Node;
import javax.jcr.RepositoryException;
import javax.jcr.Session;
import javax.jcr.version.Version;
import javax.jcr.version.VersionHistory;
import javax.jcr.version.VersionIterator;
import javax.jcr.version.VersionManager;
import javax.xml.parsers.ParserConfigurationException;
import javax.xml.xpath.XPath;
import javax.xml.xpath.XPathConstants;
import javax.xml.xpath.XPathExpressionException;
import javax.xml.xpath.XPathFactory;

import org.apache.commons.collections.CollectionUtils;
import org.apache.commons.io.FilenameUtils;
import org.apache.commons.lang.StringUtils;
import org.apache.sling.api.resource.ResourceResolver;
import org.slf4j.Logger;
import org.slf4j.LoggerFactory;
import org.w3c.dom.Document;
import org.w3c.dom.NodeList;
import org.xml.sax.SAXException;

/**
 * The DependencyParser class finds the "dependencies" of a DITA file represented by a
 * repository node.
 * <p>A dependency is any file which a node is dependent upon (i.e a ditamap or topic referencing
 * another file or media file).</p>
 * <p>For example, the {@code bfsTraversal} method follows the references from the root node in a
 * breadth-first search order, and returns a list of all nodes encountered. You can provide an
 * optional NodeFilter and NodeVisitor object that can be used to change the behaviour of the
 * traversal based on the referenced paths.</p>
 * <p>The {@code bfsTraversalUsingBaseline} method takes a baseline name as input and runs a BFS
 * traversal, returning dependency information based on the provided baseline metadata.</p>
 * @see DomUtils
 * */
public class DependencyParser {

    /**
     * Value of a BaselineRef's activeVersion that means "read the working copy";
     * bfsTraversalUsingBaseline, modifyBaseline and setAutoVersion all compare against it, and
     * setAutoVersion writes it.
     */
    public static final String LATEST = "Latest";

    /**
     * The logger.
     */
    protected final Logger log = LoggerFactory.getLogger(this.getClass());

    /**
     * The root node.
     */
    protected Node rootNode;

    /**
     * Breadth-first traversal of the forward references, starting at the root node.
     *
     * @param adminSession  the admin session
     * @return the list of visited nodes
     * @throws ApplicationException if the traversal fails
     */
    public List<Node> bfsTraversal(Session adminSession) throws ApplicationException {
        // Null visitor and filter mean every forward ref that resolves to an existing repository
        // node is followed and nothing is reported along the way.
        return bfsTraversal(adminSession, null, null);
    }

    /**
     * Optionally provide the bfsTraversal with filters to change the bfsTraversal behaviour for
     * different types URL/node.
     */
    public List<Node> bfsTraversal(Session adminSession, NodeVisitor nodeVisitor, NodeFilter nodeFilter) throws ApplicationException {
        // Any exception raised during the walk, including one from the visitor or filter, is
        // wrapped in an ApplicationException, and the nodes gathered so far are discarded.
        try {
            //List used as a queue for BFS
            List<Node> queue = new ArrayList<Node>();
            //Map used for visited nodes and also final list of nodes returned by the traversal
            HashMap<String, Node> visited = new HashMap<>();
            //Profile Cache used for getting forward refs
            ProfileCache cache = new ProfileCache();
            //while the current node has unvisted forward refs, add them to the queue and visited set.
            //while the queue is not empty, pop the top of the queue for the current node
            queue.add(rootNode);
            // The list is read by index and nothing is removed, so it works as a FIFO queue. A
            // node can be queued twice before its first visit. For example, if A refs B and C and
            // B refs C, C is queued twice and processed once because of the visited check below.
            for(int i=0;i<queue.size();i++) {
                Node currNode=queue.get(i);
                // Visited is keyed by repository path, which is also why the returned list holds
                // each node once.
                if(visited.containsKey(currNode.getPath())) {
                    continue;
                }
                visited.put(currNode.getPath(), currNode);
                //Get the current forwardRefs
                Set<String> siblings = LinkManager.getResolvedForwardRefs(currNode, new HashMap<>(), cache, false);
                //If there are no forward references and nodeVisitor is defined, visit the node
                if(CollectionUtils.isEmpty(siblings) && nodeVisitor != null)
                {
                    // Nodes without forward refs are reported with a null target, so a visitor
                    // also learns of leaves that reference nothing.
                    nodeVisitor.visit(adminSession, currNode.getPath(), null);
                }
                if(!CollectionUtils.isEmpty(siblings)) {
                    //For each forwardRef, check if it has been visited. If not, add it to the queue. If a url is defined, visit it.
                    for (String sibling : siblings) {
                                try {
                                    // Relative refs are resolved against the current node's path;
                                    // absolute repository paths and absolute URLs are kept as they
                                    // are.
                                    if (!PathUtils.isAbsolutePath(sibling) && !PathUtils.isAbsoluteURL(sibling)) {
                                        sibling = PathUtils.getAbsolutePath(currNode.getPath(), sibling);
                                    }
                                    // A ref whose resolution gives null is dropped before the
                                    // visitor sees it.
                                    if (sibling == null) continue;
                                    // The visitor runs before the filter, URL and existence
                                    // checks, so it sees every resolved ref, including web URLs,
                                    // rejected refs and refs to missing nodes.
                                    if (nodeVisitor != null) {
                                        nodeVisitor.visit(adminSession, currNode.getPath(), sibling);
                                    }
                                    // A filter returning false only stops the ref from being
                                    // followed; the visit above has already happened.
                                    if (nodeFilter != null && !nodeFilter.filter(adminSession, sibling)) continue;
                                    // Web URLs are reported to the visitor but never queued.
                                    if (PathUtils.isWebUrl(sibling)) continue;
                                    // The fragment after '#' (an element id) is stripped so the
                                    // path names the file node: "/a/t.dita#topic1" becomes
                                    // "/a/t.dita".
                                    if (sibling.contains("#")) {
                                        sibling = sibling.substring(0, sibling.indexOf("#"));
                                    }
                                    // Refs to paths with no node are dropped without a log entry.
                                    if (adminSession.nodeExists(sibling)) {
                                        Node siblingNode = adminSession.getNode(sibling);
                                        // The check uses the stripped path, matching the keys
                                        // written at the visit step.
                                        if (!visited.containsKey(sibling)) {
                                            queue.add(siblingNode);
                                        }
                                    }
                                } catch (RepositoryException e) {
                                    // A repository failure on one ref skips only that ref; the
                                    // rest of the siblings and the queue are still processed.
                                    log.error("Malformed URL, continuing to next url", e);
                                    continue;
                                }
                    }
                }
            }
            // Values come out in HashMap order, so the breadth-first order is not kept; the root
            // node is included.
            return new ArrayList<Node>(visited.values());
        } catch(Exception e) {
            throw new ApplicationException("Failed to do bfs traversal", e);
        }
    }

    /**
     * Job passed to Job.cancelIfRequired in the baseline methods; it stays null when the
     * one-argument constructor is used.
     */
    protected Job job;
    /**
     * Provider shared by every traversal method. Its invalid-node list is per-call state, which
     * bfsTraversalUsingBaseline resets before each node.
     */
    private DitaReferenceProvider refprovider;
    /**
     * The utils.
     */
    private WorkingCopySelectorUtils workingCopySelectorUtils;
    /**
     * invalidNodes is written by DitaReferenceProvider define invalid nodes in a node
     */
    private Map<String,NodeList> invalidNodes;
    /**
     * rootNode is the start of every traversal here; bfsTraversalWithVersions expects the asset
     * node itself, not its jcr:content child.
     */
    public DependencyParser(Node rootNode) {
        this.rootNode = rootNode;
        // Starts empty; bfsTraversalUsingBaseline later replaces it with the provider's list.
        referenceList = new ReferenceList();
        refprovider = new DitaReferenceProvider();
        this.workingCopySelectorUtils = new WorkingCopySelectorUtils();
        // Filled only by bfsTraversalUsingBaseline, keyed by working-copy path, and never cleared,
        // so repeated calls accumulate entries.
        invalidNodes = new HashMap();
    }

    public DependencyParser(Node rootNode, Job job) {
        // Delegates first so the root node, reference list and invalid-node map are set up the
        // same way as in the simpler constructor.
        this(rootNode);
        this.job = job;
        refprovider = new DitaReferenceProvider();
        this.workingCopySelectorUtils = new WorkingCopySelectorUtils();

    }


    /**
     * Replaces the helper that the one-argument getPartialVersionData uses to read working-copy
     * references and map dependants.
     */
    public void setWorkingCopySelectorUtils(WorkingCopySelectorUtils utils) {
        this.workingCopySelectorUtils = utils;
    }

    /**
     * Returned by getReferenceList; it only reflects a walk after bfsTraversalUsingBaseline has
     * reassigned it.
     */
    private ReferenceList referenceList;
    /**
     * The session argument is not used; the shared provider is returned, and one is created only
     * if the field is null.
     */
    protected DitaReferenceProvider getReferenceProvider(Session session) {
        if (refprovider == null) {
            refprovider = new DitaReferenceProvider();
        }
        return refprovider;
    }

    /**
     * Traverses the map tree using the baseline metadata. Files pinned to a version in the baseline
     * are read from that version, all others from their working copy.
     */
    public HashMap<String, String> bfsTraversalUsingBaseline(String baselineName, HashMap<String, String> referrerMap, Optional<NodeValidator> validator) throws RepositoryException, ParserConfigurationException, SAXException, IOException, XPathExpressionException 
    {


        // The session and path both come from the root node, so the baseline must live under this
        // map's own jcr:content/metadata/baselines node. A missing baseline name makes getNode
        // throw.
        Session session = rootNode.getSession();
        String ditaMapRepoPath = rootNode.getPath();

        //get baseline metadata
        Node baselineNode = session.getNode(ditaMapRepoPath + "/jcr:content/metadata/baselines/" + baselineName);
        Baseline baseline = Baseline.getFromNode(baselineNode, session);
        // Runs before the walk so that where-used lists and "Pick Automatically" choices reflect
        // the current working copies when versions are read.
        List<BaselineRef> modifiedRefs = modifyBaseline(baseline, session); // update latest wc versions
        //files whose active version is not Latest are mapped to their version path
        HashMap<String, String> refVersions = new HashMap<>();
        // Only refs pinned to a version other than Latest go into refVersions, mapping the
        // working-copy path (coPath) to the path stored on the ref. For an auto-picked version,
        // setAutoVersion stored the frozen node path there.
        for (BaselineRef blRef : modifiedRefs) {
            Job.cancelIfRequired(job);
            if (!blRef.activeVersion.equals(LATEST)) {
                refVersions.put(blRef.coPath, blRef.path);
            }
        }

        // resList is the index-read queue, as in bfsTraversal. visited is a List, so each contains
        // check scans it linearly.
        List<Node> resList = new ArrayList<Node>();
        List<String> visited = new ArrayList<>();
        //if there are any active versions, use the version path in refVersions
        HashMap<String, String> output = new HashMap<>();
        // The field now points at the provider's list, so whatever the provider records there
        // during this walk is what getReferenceList returns afterwards.
        DitaReferenceProvider refProvider =this.getReferenceProvider(session);
        referenceList = refProvider.getReferenceList();
        resList.add(rootNode);
        for (int i = 0; i < resList.size(); i++) 
        {
            Job.cancelIfRequired(job);
            Node currNode = resList.get(i);
            String currNodePath = currNode.getPath();
            if (!visited.contains(currNodePath)) 
            {
                //mark the node as visited
                visited.add(currNodePath);
                //Get the node's forward refs
                List<Node> allSiblings = null;
                // Cleared before each node so an invalid list left over from the previous node is
                // not recorded under this one at the check below.
                refProvider.setInvalidNodeList(null);

                // For a pinned file, references are parsed from the version path while the
                // working-copy node is passed alongside, and the output maps the working-copy path
                // to that version path.
                if (refVersions.containsKey(currNodePath)) {
                    String path = refVersions.get(currNodePath);
                    output.put(currNodePath, refVersions.get(currNodePath));
                    // Elements whose scope attribute is peer or external are not followed. DOM
                    // getAttribute returns an empty string for an absent attribute, so elements
                    // without a scope pass.
                    allSiblings = refProvider.getReferences(
                        session, session.getNode(path), currNode, e -> !e.getAttribute("scope").equals("peer") && !e.getAttribute("scope").equals("external"),validator);
                } else {
                    // An unpinned file maps to its own path, meaning its working copy was read.
                    output.put(currNodePath, currNodePath);
                    allSiblings = refProvider.getReferences(
                        session, currNode, e -> !e.getAttribute("scope").equals("peer") && !e.getAttribute("scope").equals("external"),validator);
                }
                // Only non-empty invalid lists are kept, keyed by the working-copy path even when
                // a version was parsed.
                if(refProvider.getInvalidNodeList() != null && refProvider.getInvalidNodeList().getLength() > 0) {
                    invalidNodes.put(currNode.getPath(), refProvider.getInvalidNodeList());
                }

                //If sibling is not already defined in the visited list (map), then add it to visited and to resource list (queue).
                if(allSiblings != null) {
                    for (int j = 0; j < allSiblings.size(); j++) {
                        Node sibling = allSiblings.get(j);
                        // Only siblings not yet visited are queued and recorded as referred to by
                        // this node, so a parent that reaches an already-visited file is not added
                        // to referrerMap.
                        if (!visited.contains(sibling.getPath())) {
                            resList.add(sibling);
                            String refFile = sibling.getPath();
                            // referrerMap values are semicolon-joined referrer paths. For example,
                            // the first referrer "/m1.ditamap" gives "/m1.ditamap", and a later
                            // "/m2.ditamap" turns it into "/m1.ditamap;/m2.ditamap".
                            if (referrerMap.containsKey(refFile)) {
                                String dependentOf = referrerMap.get(refFile);
                                // Uses a substring test on the joined string to avoid adding the
                                // same referrer twice.
                                if (!dependentOf.contains(currNodePath)) {
                                    dependentOf = dependentOf.concat(";");
                                    dependentOf = dependentOf.concat(currNodePath);
                                    referrerMap.put(refFile, dependentOf);
                                }
                            } else {
                                // First referrer seen for this file starts the value.
                                referrerMap.put(refFile, currNodePath);
                            }
                        }
                    }
                }
            }
        }


        // Holds the root and every reached node, each keyed by its working-copy path.
        return output;

    }

    /**
     * Convinient method to check if a node exists already in listNode
     * considering the node is already inside the List
     *
     * @param listNode
     * @param refPath
     * @return
     */
    private boolean isRefPresentInListNode(List<Node> listNode, String refPath) {
        // Linear scan of the queue by path; nodes stay in the list after being processed, so this
        // also matches nodes already handled.
        for (int i = 0; i < listNode.size(); i++) {
            Node curnode = listNode.get(i);
            // When refPath is empty, the first non-null entry counts as a match.
            if ((curnode != null) && (StringUtils.isEmpty(refPath))) {
                return true;
            }
            try {
                if (curnode.getPath().equals(refPath)) {
                    return true;
                }
            } catch (RepositoryException e1) {
                // A node whose path cannot be read is logged and the scan continues with the next
                // entry.
                log.info("Failed to get path for node", e1);
            }
        }
        return false;
    }

    /**
     * The root node should be the asset node, not jcr:content
     *
     * @param resolver
     * @param autoCreateVersion
     * @return
     * @throws Exception
     */
    public Map<String, Object> bfsTraversalWithVersions(ResourceResolver resolver,
                                                        Boolean autoCreateVersion) throws Exception
    
    {
        // nodesInBFSQueue is the index-read queue, visited is keyed by path, and versionData is
        // the result, keyed by working-copy path.
        List<Node> nodesInBFSQueue = new ArrayList<Node>();
        HashMap<String, Node> visited = new HashMap<>();
        Map<String, Object> versionData = new HashMap<String, Object>();
        Session session = rootNode.getSession();
        String rootDitaMapPath = rootNode.getPath();
        // create a version manager
        VersionManager vm = session.getWorkspace().getVersionManager();
        DitaReferenceProvider refProvider = getReferenceProvider(session);
        // Fetch all the versions in BFS search for references and dependents.
        nodesInBFSQueue.add(rootNode); // start from node path
        for (int i = 0; i < nodesInBFSQueue.size(); i++) {
            Node currNode = nodesInBFSQueue.get(i);
            String currNodePath = currNode.getPath();
            // Non-asset nodes (for example folders) are skipped before being marked visited, so
            // they get no entry in the result.
            if (visited.containsKey(currNodePath)) {
                continue;
            }
            // if node is not asset then skip further processing
            if (!currNode.isNodeType("dam:Asset")) {
                continue;
            }
            visited.put(currNodePath, currNode);
            Map<String, Object> itemData = new HashMap<String, Object>();
            Map<String, Object> versions = new HashMap<String, Object>();
            List<String> versionHeirarchy = new ArrayList<String>();
            // With autoCreateVersion true, an asset that has no version history gets a revision
            // through the DAM Asset API. Any failure, including a missing resource, is only logged
            // and the asset is still processed.
            if (!session.getNode(currNodePath).hasProperty("jcr:versionHistory") && (autoCreateVersion == true)) {
                try {
                    Asset asset = resolver.getResource(currNodePath).adaptTo(Asset.class);
                    asset.createRevision("", "");
                } catch (Exception e) {
                    log.info("Error: Could not auto create version for {} due to  ", currNodePath, e);
                }

            }
            // With a history present, a base version still equal to jcr:rootVersion means no
            // content version exists yet, so a revision is created when autoCreateVersion is true.
            if (session.getNode(currNodePath).hasProperty("jcr:versionHistory")) {
                if ((vm.getBaseVersion(currNodePath).getName().equals("jcr:rootVersion")) && (autoCreateVersion == true)) {

                    try {
                        Asset asset = resolver.getResource(currNodePath).adaptTo(Asset.class);
                        asset.createRevision("", "");
                    } catch (Exception e) {
                        log.info("Error: Could not auto create version for {} due to  ", currNodePath, e);
                    }

                }
                // Every version in the history is processed, and the refs found in each are
                // queued. The walk therefore covers the union of references over all versions, not
                // just the newest one.
                VersionHistory vHistory = vm.getVersionHistory(currNodePath);
                VersionIterator vIterator = vHistory.getAllVersions();
                // fetch subsequent version info.
                while (vIterator.hasNext()) {
                    Version currentVersion = vIterator.nextVersion();
                    String versionName = currentVersion.getName();
                    // Labels are sorted so each version's label list comes out in alphabetical
                    // order.
                    String[] labels = vHistory.getVersionLabels(currentVersion);
                    Arrays.sort(labels);
                    List<String> versionLabels = Arrays.asList(labels);
                    // The root version carries no content, so it contributes no entry or refs.
                    if ("jcr:rootVersion".equals(versionName)) {
                        continue;
                    }
                    Node versionNode = currentVersion.getFrozenNode();
                    String versionNodePath = versionNode.getPath();
                    Calendar versionCalendar = currentVersion.getCreated();
                    Date versionDate = versionCalendar.getTime();
                    // fetch the reference nodes for current version and push it to list nodes [nodesInBFSQueue]
                    List<String> filteredVersionReferences = new ArrayList<String>();
                    List<String> filteredMapDependants = new ArrayList<String>();
                    List<Node> allSiblings = new ArrayList<Node>();
                    List<Node> allMapDependants = new ArrayList<Node>();
                    // try to get stored references
                    // if empty then use getrefrerences
                    try {
                        // References stored for this version are tried first. An empty result or
                        // any exception falls back to parsing the frozen node, with no element
                        // filter.
                        allSiblings = PostProcessVersion.getReferences(currentVersion, session.getNode(currNodePath));
                        if (allSiblings.isEmpty()) {
                            allSiblings = refProvider.getReferences(session, versionNode, currNode, null);
                        }
                    } catch (Exception e1) {
                        // if the stored references cannot be read, parse the version node
                        allSiblings = refProvider.getReferences(session, versionNode, currNode, null);

                    }
                    // Stays null for non-map files and is passed as such to the NodeUtils removal
                    // helpers below.
                    List<Node> reltableRef = null;
                    // if the node is a map, fetching the mapdependants also.
                    if (currNodePath.endsWith(".ditamap") || currNodePath.endsWith(".bookmap")) {
                        // Map dependents are the elements whose tag name is in
                        // XmlGlobals.MAPDEPENDENTS_LIST, parsed from this version's frozen node.
                        allMapDependants = refProvider.getReferences(session, versionNode, currNode, e -> XmlGlobals.MAPDEPENDENTS_LIST.contains(e.getTagName()));
                        // Relationship-table targets are collected so they can be removed from
                        // both the dependents and the refs recorded for this version.
                        reltableRef = refProvider.getReltableReferences(session, versionNode, currNodePath);

                        if ((allMapDependants != null) && (allMapDependants.size() > 0)) {
                            for (Node dependent : allMapDependants) {
                                Node node = dependent;
                                log.info("rootditamap path {} curremt dep path {}", rootDitaMapPath, dependent.getPath());
                                log.debug("rootditamap path {} curremt dep path {}", rootDitaMapPath, dependent.getPath());
                                // check to prevent cycle in map dependant
                                if (node.isNodeType("dam:Asset")
                                        && !rootDitaMapPath.equals(dependent.getPath())
                                        && !filteredMapDependants.contains(dependent.getPath())) {
                                    log.info("pushing dependent.getPath() as dep {}", dependent.getPath());
                                    log.debug("pushing dependent.getPath() as dep {}", dependent.getPath());
                                    filteredMapDependants.add(dependent.getPath());
                                } else {
                                    // print this if current item path is is equal to dependatn item path
                                    log.info("dependent path and root dita map path are equal prevent cycle {} {} ", dependent.getPath(), rootDitaMapPath);
                                    log.debug("dependent path and root dita map path are equal prevent cycle {} {} ", dependent.getPath(), rootDitaMapPath);
                                }
                            }
                        }
                        // Relationship-table targets are removed after the loop, so they do not
                        // appear in this version's mapdependents.
                        filteredMapDependants = NodeUtils.removeListOfNodesFromStringList(reltableRef, filteredMapDependants);
                    }
                    if ((allSiblings != null) && (allSiblings.size() > 0)) {
                        // Relationship-table targets are dropped before refs are recorded or
                        // queued, so they are not walked from this version.
                        allSiblings = NodeUtils.removeListOfNodesFromANodeList(reltableRef, allSiblings);
                        for (int j = 0; j < allSiblings.size(); j++) {
                            Node currentSibling = allSiblings.get(j);
                            // check to prevent cycle in reference.
                            if (currentSibling.isNodeType("dam:Asset") 
                                    && !rootDitaMapPath.equals(currentSibling.getPath())) {
                                if (!filteredVersionReferences.contains(currentSibling.getPath())) {

                                    filteredVersionReferences.add(currentSibling.getPath());
                                }
                                // A sibling is queued only if it has not been processed and is not
                                // already in the queue, so each asset is queued at most once even
                                // when many versions reference it.
                                if (!visited.containsKey(currentSibling.getPath()) && !isRefPresentInListNode(nodesInBFSQueue, currentSibling.getPath())) {
                                    nodesInBFSQueue.add(currentSibling);
                                }

                            } else {
                                // print this if current item path is is equal to dependatn item path
                                log.info("siblling path and root dita map path are equal prevent cycle {} {} ", currentSibling.getPath(), rootDitaMapPath);
                                log.debug("siblling path and root dita map path are equal prevent cycle {} {} ", currentSibling.getPath(), rootDitaMapPath);
                            }

                        }
                    }
                    // Version entry layout: the frozen node path, the creation time as epoch
                    // milliseconds, deduplicated refs, sorted labels and map dependents, keyed by
                    // version name.
                    Map<String, Object> version = new HashMap<String, Object>();
                    version.put("path", versionNodePath);
                    version.put("date", versionDate.getTime());
                    version.put("refs", filteredVersionReferences);
                    version.put("labels", versionLabels);
                    version.put("mapdependents", filteredMapDependants);
                    versions.put(versionName, version);
                    // Names are added in the history iterator's order, skipping the root version.
                    versionHeirarchy.add(versionName);
                }

            }
            // Assets with no version history still get an entry, with empty versions and
            // versionHeirarchy.
            itemData.put("title", getItemName(currNodePath, session));
            itemData.put("kind", getItemType(currNodePath));
            itemData.put("versions", versions);
            itemData.put("versionHeirarchy", versionHeirarchy);
            itemData.put("coPath", currNodePath);
            // A uuid is added only when Environment.isUUID() is true, looked up from the
            // working-copy path.
            if (Environment.isUUID()) {
                itemData.put("uuid", PostProcessVersion.getGUIDFromPath(currNodePath, null, session));
            }
            versionData.put(currNodePath, itemData);

        }
        // The whole result is serialized to JSON for this debug line, even when debug logging is
        // off, since the argument is built before the call.
        log.debug("version data {} ", JsonUtils.getInstance().getJson(versionData));
        return versionData;

    }

    /*
     * Get partial version data given currNodePath, we use working copy
     * This is used to find references conventionally
     *
     */
    public Map<String, Object> getPartialVersionData(String currNodePath, Session session) throws ApplicationException {
        // Any failure, including a missing node or a missing jcr:created property, becomes an
        // ApplicationException.
        try {
            long start_time = System.nanoTime();
            DitaReferenceProvider refProvider = getReferenceProvider(session);
            Map<String, Object> versionData = new HashMap<String, Object>();
            Map<String, Object> itemData = new HashMap<String, Object>();
            log.info("get dependant data for path {} for its working copy", currNodePath);
            log.debug("get dependant data for path {} for its working copy", currNodePath);
            Node currentNode = session.getNode(currNodePath);
            // The date is the working copy's jcr:created value (when the node was created), not a
            // version timestamp.
            Calendar versionCalendar = currentNode.getProperty("jcr:created").getDate();
            Date versionDate = versionCalendar.getTime();
            List<String> filteredVersionReferences = new ArrayList<String>();
            Map<String, Object> versions = new HashMap<String, Object>();
            List<String> filteredMapDependants = new ArrayList<String>();
            List<Node> reltableRef = null;
            // References are computed only for files with a DITA extension; any other file gets an
            // entry with empty refs and dependents.
            if (XmlGlobals.DITA_FILE_EXTENSIONS.contains(FilenameUtils.getExtension(currNodePath))) {
                // Working-copy references come from workingCopySelectorUtils, not from the
                // reference provider used by the versioned methods.
                List<com.adobe.fmdita.uuid.Reference> allSiblings = workingCopySelectorUtils.getWorkingCopyReferences(currNodePath, session);
                if (currNodePath.endsWith(".ditamap") || currNodePath.endsWith(".bookmap")) {
                    List<com.adobe.fmdita.uuid.Reference> allMapDependants = workingCopySelectorUtils.getMapDirectDependants(currNodePath, session);
                    // A null version node is passed here, whereas the versioned methods pass the
                    // frozen node.
                    reltableRef = refProvider.getReltableReferences(session, null, currNodePath);
                    if ((allMapDependants != null) && (allMapDependants.size() > 0)) {
                        for (com.adobe.fmdita.uuid.Reference dependent : allMapDependants) {
                            Node node = dependent.getNode(session);
                            // A reference that resolves to no node or to a non-asset is logged and
                            // left out; duplicates are also left out.
                            if ((node != null) && (node.isNodeType("dam:Asset"))
                                    && !filteredMapDependants.contains(node.getPath())) {
                                filteredMapDependants.add(node.getPath());
                            } else {
                                log.warn("NOT CONSIDERING IT AS REFERENCE SINCE IT IS NOT AN DAM:ASSET : {} ", node != null ? node.getPath() : null);
                            }
                        }
                    }
                    // Relationship-table targets are removed from the dependents, matching the
                    // versioned methods.
                    filteredMapDependants = NodeUtils.removeListOfNodesFromStringList(reltableRef, filteredMapDependants);
                }
                // The condition guards against a null or empty reference list, so such files
                // simply end up with no refs.
                for (int j = 0; (allSiblings != null && allSiblings.size() > 0) && (j < allSiblings.size()); j++) {
                    com.adobe.fmdita.uuid.Reference currerntSibling = allSiblings.get(j);
                    Node node = currerntSibling.getNode(session);
                    if ((node != null) && (node.isNodeType("dam:Asset"))
                            && (!filteredVersionReferences.contains(node.getPath()))) {
                        filteredVersionReferences.add(node.getPath());
                    } else {
                        log.warn("NOT CONSIDERING IT AS REFERENCE SINCE IT IS NOT AN DAM:ASSET : {} ", node != null ? node.getPath() : null);
                    }
                }
                // Here relationship-table targets are removed from the collected path strings,
                // whereas the versioned methods remove them from the node list first.
                filteredVersionReferences = NodeUtils.removeListOfNodesFromStringList(reltableRef, filteredVersionReferences);
            }
            log.info("for path {} references are [{}]  & mapdependants are [{}]  ", currNodePath, StringUtils.join(filteredVersionReferences, ","),
                    StringUtils.join(filteredMapDependants, ","));
            log.info("path and date {} {} ", currNodePath, versionDate.getTime());
            log.debug("for path {} references are [{}]  & mapdependants are [{}]  ", currNodePath, StringUtils.join(filteredVersionReferences, ","),
                    StringUtils.join(filteredMapDependants, ","));
            log.debug("path and date {} {} ", currNodePath, versionDate.getTime());
            Map<String, Object> version = new HashMap<String, Object>();
            // Same entry layout as the versioned methods, but built with BaselineVersionDataKeys,
            // with empty labels and an empty hierarchy. It is stored under the JCRROOTVERSION key,
            // so callers see the working copy as a single pseudo-version.
            version.put(BaselineVersionDataKeys.PATH.getValue(), currNodePath);
            version.put(BaselineVersionDataKeys.DATE.getValue(), versionDate.getTime());
            version.put(BaselineVersionDataKeys.REFS.getValue(), filteredVersionReferences);
            version.put(BaselineVersionDataKeys.LABELS.getValue(), new ArrayList<String>());
            version.put(BaselineVersionDataKeys.MAPDEPENDANTS.getValue(), filteredMapDependants);
            versions.put(BaselineVersionDataKeys.JCRROOTVERSION.getValue(), version);
            itemData.put(BaselineVersionDataKeys.TITLE.getValue(), getItemName(currNodePath, session));
            itemData.put(BaselineVersionDataKeys.KIND.getValue(), getItemType(currNodePath));
            itemData.put(BaselineVersionDataKeys.VERSIONS.getValue(), versions);
            itemData.put(BaselineVersionDataKeys.VERSIONHIERARRCHY.getValue(), new ArrayList<String>());
            itemData.put(BaselineVersionDataKeys.COPATH.getValue(), currNodePath);
            versionData.put(currNodePath, itemData);
            log.debug("version data {} ", JsonUtils.getInstance().getJson(versionData));
            // Elapsed time is nanoseconds divided by 1,000,000, truncated to milliseconds; for
            // example, 2,700,000 ns logs as 2.
            long stop_time = System.nanoTime();
            log.info("time take to get version data including working copy {} {}", currNodePath, (stop_time - start_time) / 1000000);
            log.debug("time take to get version data including working copy {} {}", currNodePath, (stop_time - start_time) / 1000000);
            return versionData;
        } catch(Exception e) {
            throw new ApplicationException("Failed to get version data for working copy", e);
        }
    }

    /**
     * Builds the same result shape as bfsTraversalWithVersions for one file and one named version,
     * without walking to the files it references.
     */
    public Map<String, Object> getPartialVersionData(String vname, String currNodePath, Session session) throws ApplicationException
    {

        try {
            long start_time = System.nanoTime();
        log.info("get dependant data for path {} and version {} ", vname, currNodePath);
        log.debug("get dependant data for path {} and version {} ", vname, currNodePath);

        Map<String, Object> versionData = new HashMap<String, Object>();
        VersionManager vm = session.getWorkspace().getVersionManager();
        DitaReferenceProvider refProvider = getReferenceProvider(session);
        Node currNode = session.getNode(currNodePath);
        Map<String, Object> itemData = new HashMap<String, Object>();
        Map<String, Object> versions = new HashMap<String, Object>();
        List<String> versionHeirarchy = new ArrayList<String>();
        // The iterator is taken here but only consumed after the entry is built, to list every
        // version name in the hierarchy.
        VersionHistory vHistory = vm.getVersionHistory(currNodePath);
        VersionIterator vIter = vHistory.getAllVersions();

        // Get the child version alone using vname and galculate dependents.
        Version currentVersion = vHistory.getVersion(vname);
        String versionName = currentVersion.getName();
        String[] labels = vHistory.getVersionLabels(currentVersion);
        Arrays.sort(labels);
        List<String> versionLabels = Arrays.asList(labels);

        // fetch the reference nodes for current version
        Node versionNode = currentVersion.getFrozenNode();
        String versionNodePath = versionNode.getPath();
        Calendar versionCalendar = currentVersion.getCreated();
        Date versionDate = versionCalendar.getTime();
        List<String> filteredVersionReferences = new ArrayList<String>();
        List<String> filteredMapDependants = new ArrayList<String>();
        List<Node> allSiblings = new ArrayList<Node>();
        List<Node> allMapDependants = new ArrayList<Node>();
        // Same fallback as bfsTraversalWithVersions: stored refs first, then a parse of the frozen
        // node when they are empty or unreadable.
        try {
            allSiblings = PostProcessVersion.getReferences(currentVersion, session.getNode(currNodePath));
            if (allSiblings.isEmpty()) {
                allSiblings = refProvider.getReferences(session, versionNode, currNode, null);
            }
        } catch (Exception e) {
            // if the stored references cannot be read, parse the version node
            allSiblings = refProvider.getReferences(session, versionNode, currNode, null);
        }
        List<Node> reltableRef = null;
        // if the node is a map, fetching the mapdependants also.
        if (currNodePath.endsWith(".ditamap") || currNodePath.endsWith(".bookmap")) {
            // Map dependents are selected by tag name in XmlGlobals.MAPDEPENDENTS_LIST, then
            // filtered for assets and duplicates; there is no root-map check here.
            allMapDependants = refProvider.getReferences(session, versionNode, currNode, e -> XmlGlobals.MAPDEPENDENTS_LIST.contains(e.getTagName()));
            
            reltableRef = refProvider.getReltableReferences(session, versionNode, currNodePath);
            if ((allMapDependants != null) && (allMapDependants.size() > 0)) {
                for (Node dependent : allMapDependants) {
                    Node node = dependent;
                    if (node.isNodeType("dam:Asset") && !filteredMapDependants.contains(dependent.getPath())) {
                        filteredMapDependants.add(dependent.getPath());
                    } else {
                        log.warn("NOT CONSIDERING IT AS REFERENCE SINCE IT IS NOT AN DAM:ASSET : {} ", dependent.getPath());
                    }
                }
            }
            filteredMapDependants = NodeUtils.removeListOfNodesFromStringList(reltableRef, filteredMapDependants);
        }

        if ((allSiblings != null) && (allSiblings.size() > 0)) {
            // Relationship-table targets are removed from the node list before the asset and
            // duplicate checks.
            allSiblings = NodeUtils.removeListOfNodesFromANodeList(reltableRef, allSiblings);
            for (int j = 0; j < allSiblings.size(); j++) {
                Node currentSibling = allSiblings.get(j);
                if (currentSibling.isNodeType("dam:Asset")
                        && (!filteredVersionReferences.contains(currentSibling.getPath()))) {
                    filteredVersionReferences.add(currentSibling.getPath());
                } else {
                    // Only non-assets are logged; duplicate assets are skipped silently.
                    if (!currentSibling.isNodeType("dam:Asset")) {
                        log.warn("NOT CONSIDERING IT AS REFERENCE SINCE IT IS NOT AN DAM:ASSET : {} ", currentSibling.getPath());
                    }
                }

            }
        }
        log.info("for path {} references are [{}]  & mapdependants are [{}]  ", currNodePath, StringUtils.join(filteredVersionReferences, ","),
                StringUtils.join(filteredMapDependants, ","));
        log.info("path and date {} {} ", versionNodePath, versionDate.getTime());
        log.debug("for path {} references are [{}]  & mapdependants are [{}]  ", currNodePath, StringUtils.join(filteredVersionReferences, ","),
                StringUtils.join(filteredMapDependants, ","));
        log.debug("path and date {} {} ", versionNodePath, versionDate.getTime());
        Map<String, Object> version = new HashMap<String, Object>();
        version.put("path", versionNodePath);
        version.put("date", versionDate.getTime());
        version.put("refs", filteredVersionReferences);
        version.put("labels", versionLabels);
        version.put("mapdependents", filteredMapDependants);
        versions.put(versionName, version);

        // fetch subsequent version info.
        while (vIter.hasNext()) {
            Version _v = vIter.nextVersion();
            if (_v.getName().equals("jcr:rootVersion")) {
                continue;
            }
            versionHeirarchy.add(_v.getName());
        }

        itemData.put("title", getItemName(currNodePath, session));
        itemData.put("kind", getItemType(currNodePath));
        itemData.put("versions", versions);
        itemData.put("versionHeirarchy", versionHeirarchy);
        itemData.put("coPath", currNodePath);
        versionData.put(currNodePath, itemData);
        log.debug("version data {} ", JsonUtils.getInstance().getJson(versionData));
        long stop_time = System.nanoTime();
        log.info("time take to get version data not including working copy {} {}", currNodePath, (stop_time - start_time) / 1000000);
        log.debug("time take to get version data not including working copy {} {}", currNodePath, (stop_time - start_time) / 1000000);
        return versionData;
        } catch(Exception e) {
            throw new ApplicationException("Failed to get version data", e);
        }
    }

    /**
     * Gets the item type.
     *
     * @param itemNodePath the item path
     * @return the item type
     */
    public String getItemType(String itemNodePath) {

        // Checks run in order and the first match wins; blank or unrecognised paths give an empty
        // string.
        if (StringUtils.isBlank(itemNodePath)) {
            return "";
        } else if (FileUtils.isDitaMapExtension(itemNodePath.toLowerCase())) {
            return ItemType.DITAMAP.toString();
        } else if (FileUtils.isDitaTopicExtension(itemNodePath)) {
            return ItemType.DITATOPIC.toString();
        } else if (FileUtils.isImageFileExtension(itemNodePath.toLowerCase())) {
            // The kind is built from the extension. For example, "/a/logo.png" looks up "PNG
            // Image" through ItemType.fromString.
            return ItemType.fromString(FilenameUtils.getExtension(itemNodePath).toUpperCase() + " Image").toString();
        } else if (FileUtils.isVideoFileExtension(itemNodePath.toLowerCase())) {
            return ItemType.VIDEO.toString();
        } else if (FileUtils.isAudioFileExtension(itemNodePath.toLowerCase())) {
            return ItemType.AUDIO.toString();
        } else {
            return "";
        }
    }

    /**
     * Gets the name of the Item.
     *
     * @param itemNodePath the item path
     * @param session the session
     * @return the item name
     */
    private String getItemName(String itemNodePath, Session session) {
        try {
            // The title comes from the fmditaTitle property on the jcr:content child.
            Node itemNode = session.getNode(itemNodePath + "/" + "jcr:content");
            rootNode.getPath();
            String title = (NodeUtils.getNodeProperty(itemNode, "fmditaTitle") != null ? NodeUtils
                    .getNodeProperty(itemNode, "fmditaTitle").getString() : "");
            // A missing or empty title falls back to the file name without its extension; for
            // example, "/a/guide.ditamap" gives "guide".
            if ("".equals(title)) {
                title = itemNodePath.substring(itemNodePath.lastIndexOf("/") + 1);
                title = FilenameUtils.removeExtension(title);
            }
            return title;
        } catch (RepositoryException e) {
            // A missing jcr:content node or another repository failure gives null, which is stored
            // as the title as it is.
            return null;
        }

    }

    /**
     * Resolve conref by using the conref provided, and fetches the elements
     * using the fetched on resolved elemnetIDs.
     *
     * @param conref  the conref value
     * @param session
     */
    private String resolveConref(String conref, Session session) {
        String title = "";
        // The conref is split at the first '#': the part before is the topic path and the part
        // after is the element id. Without '#', the result is an empty string.
        int idx = conref.indexOf("#");
        if (idx > -1) {
            String topicName = conref.substring(0, idx);
            String elemId = conref.substring(idx + 1);
            Document doc = DomUtils.getDocumentFromRepoPath(topicName, session, false);
            try {
                XPath xPath = XPathFactory.newInstance().newXPath();
                // the element id is bound as a variable, not spliced into the expression
                xPath.setXPathVariableResolver(name -> elemId);
                // contains() matches substrings of @id, so the first element in document order
                // whose id contains the value wins; for example, "p1" also matches an id "p10".
                String expression = "//*[contains(@id,$elemId)]";
                org.w3c.dom.Node node = (org.w3c.dom.Node) xPath.compile(expression).evaluate(doc, XPathConstants.NODE);
                title = node.getTextContent();
            } catch (Exception e) {
                // Any failure, including no matching element (a null node), yields an empty title.
                title = "";
            }
        }

        return title;
    }

    /**
     * Resolves the keyred referece to actual resource path.
     * <p>
     * This is can be used with the getreference to get the actual path for resolving the keyrefs
     *
     * @param refpair the keyref and href, comma separated
     * @param session
     * @param dMPath the map path
     */
    private String resolveKeyrefHrefForElement(String refpair, Session session, String dMPath) {
        Map<String, String> keySpace = null;
        SimpleKeySpaceAdapter keySpaceAdapter = new SimpleKeySpaceAdapter();

        try {
              // The key space is read from the map at dMPath. On a parse or repository failure
              // keySpace stays null, and the checks below fall back to href.
              MapDocument document = new MapDocument(session.getNode(dMPath));
              keySpace = keySpaceAdapter.adapt(document.getKeySpace());
        } catch(RepositoryException | SAXException | IOException | ParserConfigurationException | DitaException ex) {
            log.warn("Error: Failed to parse map file {} while resolving reyrefs", dMPath, ex);
        }

        // refpair is "keyref,href"; with a single part the href is taken as empty.
        String[] references = MiscUtils.split(refpair,",");

        if(references.length >= 1)  {
            String keyref = references[0],href = (references.length == 1) ? "" : references[1];
            // An empty keyref means only the href is used.
            if(keyref.length() == 0) {
                return href;
            }
            String elemid = "",key = "";
            // The keyref is split at the first slash into key and element id; for example,
            // "logo/fig1" gives key "logo" and elemid "fig1".
            int indexslash = keyref.indexOf("/");
            if(indexslash != -1) {
                elemid = keyref.substring(indexslash+1);
                key = keyref.substring(0,indexslash);
            } else {
                key = keyref;
            }

            // An unknown key, or a key space that failed to load, returns the href.
            if(keySpace == null || !keySpace.containsKey(key)) {
                return href;
            }

            String resolvedPath = keySpace.get(key);
            try {
                  //check if the resolvedPath exists or not
                  if(!session.nodeExists(resolvedPath))  {
                      return href;
                  } else {
                      // Path is resolved but we need to resolve element ids, if any.
                      if(elemid.length() == 0)  {
                          return resolvedPath;
                      }
                  }
                  //The element nodeid needs to be validated. Get the node first and compare elemids.
                  Node keyrefnode = session.getNode(resolvedPath + "/" + "jcr:content");
                  // fmditaIds is read as a comma-separated id list; a missing property gives an
                  // empty list.
                  String ids = (NodeUtils.getNodeProperty(keyrefnode, "fmditaIds") != null ? NodeUtils
                          .getNodeProperty(keyrefnode, "fmditaIds").getString() : "");
                  List<String> idlist = ids.equals("") ? new ArrayList<String>() :
                                             new ArrayList<String>(Arrays.asList(ids.split(",")));
                  // An id not in the list falls back to href only when an href exists. With an
                  // empty href, "resolvedPath#elemid" is returned anyway.
                  if(!idlist.contains(elemid) && href.length() != 0) {
                      return href;
                  }
                  return resolvedPath + "#" + elemid;

              } catch (RepositoryException e) {
                  log.warn("Exception : {}", e.getMessage());
                  return href;
              }
        }
        // Reached only when the split produces no parts.
        return "";
    }

    private List<Node> getStoredRefs(Node currNode, Session session) throws ApplicationException {
        try {
            List<Node> refs = new ArrayList<Node>();
            ProfileCache cache = new ProfileCache();
            // Stored forward refs are read through LinkManager. A null result throws, and
            // modifyBaseline catches that to fall back to the parser.
            Set<String> siblings = LinkManager.getResolvedForwardRefs(currNode, new HashMap<>(), cache, false);
            if(siblings == null)
                throw new ApplicationException("Could not get forward refs.");
            for (String sibling : siblings) {
                try {
                    // Unlike bfsTraversal, the fragment is stripped before relative paths are
                    // resolved.
                    if (sibling.contains("#")) {
                        sibling = sibling.substring(0, sibling.indexOf("#"));
                    }
                    if (!PathUtils.isAbsolutePath(sibling) && !PathUtils.isAbsoluteURL(sibling)) {
                        sibling = PathUtils.getAbsolutePath(currNode.getPath(), sibling);
                    }
                    // Web URLs and paths with no node are skipped; a repository failure skips only
                    // that ref.
                    if (PathUtils.isWebUrl(sibling)) continue;
                    if (session.nodeExists(sibling)) {
                        Node siblingNode = session.getNode(sibling);
                        // Duplicates are avoided with a list contains check, so the returned order
                        // is first-seen order.
                        if (!refs.contains(siblingNode)) refs.add(siblingNode);
                    }
                } catch (RepositoryException e) {
                    continue;
                }
            }
            return refs;
        } catch(Exception e) {
            throw new ApplicationException("Failed to get stored refs", e);
        }
    }

    public List<BaselineRef> modifyBaseline(Baseline baseline, Session session) 
    {
        // A new list, but holding the same BaselineRef objects as the baseline, so the whereUsed,
        // activeVersion and path changes below also change the baseline's refs.
        List<BaselineRef> allRefs = new ArrayList<>(baseline.directRefs);
        allRefs.addAll(baseline.indirectRefs);

        try {
            DitaReferenceProvider refProvider = getReferenceProvider(session);

            for (BaselineRef blRef : allRefs) {
                Job.cancelIfRequired(job);
                // Only refs set to Latest have their references recomputed from the working copy;
                // pinned refs keep their stored refs.
                if (!blRef.activeVersion.equals(LATEST)) continue;
                Node currNode = session.getNode(blRef.coPath);
                List<Node> siblings;
                // Stored refs are tried first; any failure falls back to parsing the working copy
                // with no element filter.
                try {
                    siblings = getStoredRefs(currNode, session);
                } catch(Exception e) {
                    siblings = refProvider.getReferences(session, currNode, null);
                }

                List<String> newRefs = new ArrayList<>();
                for (Node node : siblings) {
                    newRefs.add(node.getPath());
                }
                // Compares the refs stored on the baseline with the current ones; blRef.refs
                // itself is left unchanged.
                List<String> currRefs = blRef.refs;


                //update whereUsed field
                for (String ref : currRefs) {
                    if (!newRefs.contains(ref)) {
                        int idx = getIndexOfRef(allRefs, ref);
                        if (idx != -1) allRefs.get(idx).whereUsed.remove(blRef.coPath);
                    }
                }
                for (String ref : newRefs) {
                    if (!currRefs.contains(ref)) {
                        int idx = getIndexOfRef(allRefs, ref);
                        if (idx != -1) allRefs.get(idx).whereUsed.add(blRef.coPath);
                    }
                }
            }

            //process select auto versions
            for (BaselineRef blRef : allRefs) {
                Job.cancelIfRequired(job);
                if (blRef.selectedVersion.equals("Pick Automatically")) {
                    setAutoVersion(session, allRefs, getIndexOfRef(allRefs, blRef.coPath));
                }
            }

            return allRefs;

        }catch(RepositoryException | ParserConfigurationException | SAXException | IOException | XPathExpressionException e) {
            log.warn("Error: Failed in modifyBaseline. Returning original refs.", e);
        }

        return allRefs;

    }

    /**
     * Linear search by working-copy path; returns -1 when no ref matches.
     */
    public int getIndexOfRef(List<BaselineRef> allRefs, String ref) {
        for (int i = 0; i < allRefs.size(); i++) {
            if (allRefs.get(i).coPath.equals(ref)) {
                return i;
            }
        }
        return -1;
    }

// The autoversion value checks every node the current node is used in. If any are set to "latest" it is automatically set to "latest".
    public void setAutoVersion(Session session, List<BaselineRef> allRefs, int idx) {
        try {
            String activeVersion = "";
            String path = "";
            long latestTime = 0;
            // Any referrer still at Latest makes this file Latest too, read from its working copy.
            for (int i = 0; i < allRefs.get(idx).whereUsed.size(); i++) {
                int ref_idx = getIndexOfRef(allRefs, allRefs.get(idx).whereUsed.get(i));
                if (LATEST.equals(allRefs.get(ref_idx).activeVersion)) {
                    activeVersion = LATEST;
                    path = allRefs.get(idx).coPath;
                    break;
                }
                // Otherwise latestTime becomes the newest referrer date; for example, referrers
                // dated 1000 and 3000 give 3000.
                String curr_date = allRefs.get(ref_idx).date;
                Date d = null;
                try {
                    // Dates are parsed as epoch milliseconds, falling back to the legacy
                    // Date(String) parser for text dates.
                    d = new Date(Long.parseLong(curr_date));
                } catch (NumberFormatException e) {
                    log.info("Attempting date parse from older version {}", curr_date);
                    d = new Date(curr_date);
                }
                if (d.getTime() > latestTime) {
                    latestTime = d.getTime();
                }
            }
            // With no Latest referrer, the default is Latest unless some version was created
            // strictly after latestTime. With an empty whereUsed, latestTime is 0, so the first
            // non-root version is chosen.
            if (!LATEST.equals(activeVersion)) {
                activeVersion = LATEST;
                path = allRefs.get(idx).coPath;
                // If the file has a version which is later than all latest referencing files, then we can pick it as the active version.
                VersionHistory vHistory = session.getNode(allRefs.get(idx).coPath).getVersionHistory();
                VersionIterator vIterator = vHistory.getAllVersions();
                // Versions are checked in the history iterator's order, and the first one newer
                // than latestTime is taken along with its frozen node path.
                while (vIterator.hasNext()) {
                    Version currentVersion = vIterator.nextVersion();
                    if (currentVersion.getName().equals("jcr:rootVersion")) continue;
                    Calendar versionCalendar = currentVersion.getCreated();
                    Date versionDate = versionCalendar.getTime();
                    if (latestTime < versionDate.getTime()) {
                        activeVersion = currentVersion.getName();
                        path = currentVersion.getFrozenNode().getPath();
                        break;

                    }
                }
            }

            // Both fields are written only at the end, so a repository failure leaves the ref
            // unchanged and is only logged.
            allRefs.get(idx).activeVersion = activeVersion;
            allRefs.get(idx).path = path;

        }catch(RepositoryException e) {
            log.warn("Error: Failed to set autoVersion for {}", allRefs.get(idx).coPath, e);
        }
    }

    /**
     * Returns the live map built by bfsTraversalUsingBaseline, keyed by working-copy path; it is
     * empty before that method runs.
     */
    public Map<String, NodeList> getInvalidNodes()
    {
        return invalidNodes;
    }   

    /**
     * The empty list from the constructor until bfsTraversalUsingBaseline swaps in the provider's
     * list.
     */
    public ReferenceList getReferenceList() {
        return referenceList;
    }
}
