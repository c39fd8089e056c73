/*
 * Builds one ReportsRow for a DITA asset: title, document state, last author, outgoing
 * cross-references, content references and multimedia links, the reviews that include it, and the
 * documents that reference it. adapt reads the asset's jcr:content properties and passes each list
 * of link values through updateLinkStatus. That method resolves keys through the key space, makes
 * paths absolute, checks that targets exist and counts the missing ones. Incoming references go
 * through the same routine with a null key space, so their values skip key resolution. The key
 * space and one ReferenceUtils instance are shared by all calls on an adapter.
 */
package com.adobe.fmdita.reports.adapters;

import com.adobe.fmdita.common.DomUtils;
import com.adobe.fmdita.common.Environment;
import com.adobe.fmdita.common.NodeUtils;
import com.adobe.fmdita.common.PathUtils;
import com.adobe.fmdita.common.ReviewDataManager;
import com.adobe.fmdita.common.State;
import com.adobe.fmdita.common.TopicReviewUtils;
import com.adobe.fmdita.common.UtilConstants;
import com.adobe.fmdita.ditamaputils.DynamicTitleResolver;
import com.adobe.fmdita.docstateutil.DocumentStateUtil;
import com.adobe.fmdita.postprocess.ReferenceManagement;
import com.adobe.fmdita.postprocess.adapters.ConrefAdapter;
import com.adobe.fmdita.postprocess.adapters.DataAdapter;
import com.adobe.fmdita.postprocess.adapters.HrefAdapter;
import com.adobe.fmdita.reports.PropertyDecorator;
import com.adobe.fmdita.reports.pojo.ReportLink;
import com.adobe.fmdita.reports.pojo.ReportReview;
import com.adobe.fmdita.reports.pojo.ReportsRow;
import com.adobe.fmdita.utilities.ReferenceUtils;
import com.adobe.fmdita.uuid.Reference;
import com.adobe.fmdita.uuid.ReferenceFactory;
import com.adobe.fmdita.uuid.UuidUtils;
import com.adobe.fmdita.uuid.concrete.PathConverter;
import com.adobe.guides.core.exception.ApplicationException;
import com.day.cq.workflow.WorkflowSession;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.HashMap;
import java.util.List;
import java.util.Map;
import java.util.stream.Collectors;

import javax.jcr.Node;
import javax.jcr.Property;
import javax.jcr.RepositoryException;
import javax.jcr.Session;
import javax.jcr.Value;
import javax.jcr.ValueFactory;
import javax.xml.xpath.XPath;
import javax.xml.xpath.XPathConstants;
import javax.xml.xpath.XPathFactory;

import org.apache.commons.io.FilenameUtils;
import org.apache.commons.lang.StringUtils;
import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;
import org.w3c.dom.Document;

public class ReportsRowAdapter implements NodeAdapter<ReportsRow> {

    private final HashMap<String, String> keySpace;
    private final WorkflowSession wfSession;
    private final ReferenceUtils referenceUtils;

    public ReportsRowAdapter(HashMap<String, String> keySpace, WorkflowSession wfSession) {
        this.keySpace = keySpace;
        this.wfSession = wfSession;
        referenceUtils = new ReferenceUtils();
    }

    @Override
    public ReportsRow adapt(String path, Session session) throws ApplicationException {
        try {
            // A missing asset yields null instead of a row; the jcr:content node and the original
            // rendition's content node below must both exist, or the call fails with
            // ApplicationException.
            if (!session.nodeExists(path))
                return null;
            ReportsRow row = new ReportsRow();
            PathConverter pc = PathConverter.getinstance(session);
            Node jcrContentNode = session.getNode(path).getNode("jcr:content");
            Node renditionsNode = session.getNode(path + "/jcr:content/renditions/original/jcr:content");
            row.valid = true;
            row.path = path;
            if (Environment.isUUID()) {
                row.uuid = getProperty(jcrContentNode, "fmUuid").getString();
                // strip removes any commas and spaces from both ends, e.g. ", GUID-abc, " becomes
                // "GUID-abc".
                row.uuid = StringUtils.strip(row.uuid, ", ");
            }
            row.title = getTitle(path, this.keySpace, pc, session);
            String docstate = DocumentStateUtil.getDocState(path, session);
            row.docstate = docstate == null ? "" : docstate;
            // getProperty returns null for a missing property, which the decorator turns into an
            // empty author.
            Property author = getProperty(renditionsNode, "jcr:lastModifiedBy");
            row.author = new PropertyDecorator(author).getString();
            Value[] xrefs = getStringsProperty(jcrContentNode, "fmditaXrefs");
            // Each call appends resolved links to the given summary list and returns how many
            // targets were not found; cross-references and content references both add to
            // numMissingLinks.
            int missing = updateLinkStatus(xrefs, row.summary.xrefs, this.keySpace, path, pc, session);
            row.numMissingLinks += missing;
            Value[] conrefs = getStringsProperty(jcrContentNode, "fmditaConrefs");
            missing = updateLinkStatus(conrefs, row.summary.conrefs, this.keySpace, path, pc, session);
            row.numMissingLinks += missing;
            ArrayList<Value> multimediaLinks = new ArrayList<Value>();
            // Images and objects are merged so they are checked and deduplicated together and
            // counted only in numMissingMultimedia.
            multimediaLinks.addAll(Arrays.asList(getStringsProperty(jcrContentNode, "fmditaImages")));
            multimediaLinks.addAll(Arrays.asList(getStringsProperty(jcrContentNode, "fmditaObjects")));
            missing = updateLinkStatus(multimediaLinks.toArray(new Value[0]), row.summary.multimedia, this.keySpace,
                    path, pc, session);
            row.numMissingMultimedia += missing;
            String[] reviewIds = NodeUtils.getReviewIds(path, session);
            // The row's review status is the status last read from a review's metadata, or 0 when
            // there are no reviews or none could be read.
            row.reviewStatus = addCollabMetaData(reviewIds, row.summary.reviews, path, session);
            // Incoming references go to the usedIn list, and their missing count is not added to
            // the row.
            addUsedIn(path, row.summary.usedIn, pc, session);
            return row;
        } catch (Exception e) {
            throw new ApplicationException("Failed to convert to reports row", e);
        }
    }

    private long addCollabMetaData(String[] reviewIds, List<ReportReview> reviews, String path, Session session) {
        Long reviewStatus = null;
        for (String rId : reviewIds) {
            try {
                ReviewDataManager dataManager = new ReviewDataManager();
                State state = new State(session);
                // A review whose metadata cannot be read or lacks a needed field is logged at info
                // and left out of the list; the remaining ids are still processed.
                JSONObject metadata = dataManager.getMetadata(rId, state);
                reviewStatus = metadata.getLong("status");

                ReportReview review = new ReportReview();
                review.status = reviewStatus;
                review.path = dataManager.getReviewPage(metadata, false);
                String reviewTitle = metadata.getString("title");
                review.title = reviewTitle;
                String deadline = metadata.getString("deadline");
                if (deadline != null)
                    review.deadline = deadline;
                // The assignee shown is the set of reviewers that the review's version data lists
                // for this topic's path.
                String assignee = getAssigneeforTopic(path, metadata);
                metadata.get("assignee").toString();
                review.assignee = assignee;
                reviews.add(review);
            } catch (Exception e) {
                DefaultTranslationRowAdapter.logger.info("Unable to add review metadata {}", e.getMessage());
            }
        }
        return reviewStatus == null ? 0 : reviewStatus;
    }

    protected String getAssigneeforTopic(String path, JSONObject metadata) {
        try {
            // The version data is stored as a JSON array in string form, so it is parsed before
            // reviewers are looked up; absent or malformed data gives an empty assignee.
            String strVersionJSON = metadata.getString(UtilConstants.VERSION_JSON);
            JSONArray versionJSON = new JSONArray(strVersionJSON);
            return TopicReviewUtils.getReviewers(path, versionJSON);
        } catch (JSONException e) {
            DefaultTranslationRowAdapter.logger.warn("Exception : {}", e.getMessage());
            return "";
        }
    }

    /**
     * True only when the entry's path equals the given path exactly and its review flag is true; a
     * missing or mistyped field gives false.
     */
    public static boolean matchVersionInfo(String path, JSONObject versionObj) {
        try {

            String versionPath = versionObj.getString("path");
            boolean bReview = versionObj.getBoolean("review");
            if (!versionPath.equals(path) || !bReview) {
                return false;
            } else {
                return true;
            }
        } catch (JSONException e) {
            DefaultTranslationRowAdapter.logger.warn("Exception : {}", e.getMessage());
            return false;
        }

    }

    /**
     * Any failure, including a property that does not exist, returns null; callers wrap the result
     * in PropertyDecorator.
     */
    protected Property getProperty(Node node, String propStr) {
        Property prop;
        try {
            prop = node.getProperty(propStr);
        } catch (Exception e) {
            return null;
        }
        return prop;
    }

    /**
     * Returns an empty array when the property is missing or single-valued, since getValues fails
     * on a single-valued property, so callers can iterate without checks.
     */
    private Value[] getStringsProperty(Node node, String property) {
        Value[] values = new Value[] {};
        try {
            values = node.getProperty(property).getValues();
        } catch (Exception e) {
            return values;
        }
        return values;
    }

    /**
     * Appends each value to links as a ReportLink and returns how many targets do not exist or
     * could not be checked. Both path and uuid start from the raw value, and path may then be
     * replaced by the result of key resolution.
     */
    private int updateLinkStatus(Value[] props, List<ReportLink> links, HashMap<String, String> keySpace,
            String source, PathConverter pc, Session session) throws ApplicationException {
        try {
            int missing = 0;
            for (Value prop : props) {
                ReportLink link = new ReportLink();
                link.path = link.uuid = prop.getString();
                link.path = resolveKeyrefHrefForElement(link.path, keySpace, source, pc, session);
                if (Environment.isUUID()) {
                    link.uuid = StringUtils.strip(link.uuid, ", ");
                    // A value that is not already a GUID is treated as a path and looked up; any
                    // bookmark part is then removed from a non-empty id, whether it was stored or
                    // looked up.
                    if (!link.uuid.startsWith("GUID-"))
                        link.uuid = UuidUtils.getUUID(link.uuid, session);
                    if (StringUtils.isEmpty(link.uuid)) {
                        DefaultTranslationRowAdapter.logger.debug("Empty UUID link found in {}", source);
                    } else {
                        link.uuid = PathUtils.getURLWithoutBookmark(link.uuid);
                    }
                }

                if (!StringUtils.isEmpty(link.path)) {
                    // Only values that PathUtils accepts as repository references from the source
                    // are split and checked; any other value is listed as given, with no existence
                    // check.
                    if (PathUtils.checkIfValidAEMURI(link.path, source)) {
                        // The first "#" separates path and bookmark, e.g. "../b/c.dita#sec1"
                        // splits into "../b/c.dita" and "sec1". The path part is made absolute
                        // against the source and checked, and the stored path is that absolute
                        // path plus "#sec1".
                        int idx = link.path.indexOf("#");
                        String _path = idx == -1 ? link.path : link.path.substring(0, idx);
                        String _bookmark = idx == -1 ? "" : link.path.substring(idx + 1);

                        // A bare bookmark such as "#sec1" has a blank path part, so it is kept as
                        // given and never counted as missing.
                        if (!StringUtils.isBlank(_path)) {
                            _path = PathUtils.getAbsolutePath(source, _path);
                            try {
                                if (!session.nodeExists(_path)) {
                                    link.linkStatus = false;
                                    missing++;
                                }
                            } catch (RepositoryException e) {
                                // A repository error during the check also counts the link as
                                // missing.
                                link.linkStatus = false;
                                missing++;
                            }
                            link.path = _path + (idx == -1 ? "" : "#" + _bookmark);
                        }
                    }
                    // Links are deduplicated by final path and the first one is kept; the missing
                    // count still includes every duplicate occurrence.
                    if (!links.stream().filter(_link -> _link.path.equals(link.path)).findAny().isPresent())
                        links.add(link);
                }
            }
            return missing;
        } catch (Exception e) {
            throw new ApplicationException("Failed to update link status", e);
        }
    }

    /**
     * The title comes from fmditaTitle, except that a true fmditaDynamicTitle hands the whole
     * lookup to DynamicTitleResolver, whose result is returned without the empty-title fallback.
     */
    private String getTitle(String xmlpath, HashMap<String, String> keySpace, PathConverter pc, Session session)
            throws ApplicationException {
        try {
            Node node = session.getNode(xmlpath).getNode("jcr:content");
            String title = new PropertyDecorator(getProperty(node, "fmditaTitle")).getString();
            if (new PropertyDecorator(getProperty(node, "fmditaDynamicTitle")).getBoolean()) {
                DynamicTitleResolver dynamicTitleResolver = new DynamicTitleResolver(keySpace);
                return dynamicTitleResolver.getTitle(xmlpath, session);
            }
            // A title that ReferenceUtils recognises as a conref is replaced by the referenced
            // element's text; a conkeyref is first resolved through the key space to a path with a
            // bookmark.
            if (referenceUtils.isValidConrefReference(title)) {
                // The substring skips the colon itself, like the conkeyref branch which also skips
                // it.
                String conref = title.substring(title.indexOf(":") + 1);
                title = resolveConref(conref, session);
            } else if (referenceUtils.isValidConkeyrefReference(title)) {
                String conkeyref = title.substring(title.indexOf(":") + 1);
                String conref = resolveKeyrefHrefForElement(conkeyref, keySpace, xmlpath, pc, session);
                title = resolveConref(conref, session);
            }
            // An empty result, including a failed conref lookup, falls back to the node name
            // without extension, e.g. "/content/dam/a/topic.dita" gives "topic".
            if (title == null || "".equals(title)) {
                title = xmlpath.substring(xmlpath.lastIndexOf("/") + 1); // getting name of the node
                title = FilenameUtils.removeExtension(title);
            }
            return title;
        } catch (Exception e) {
            throw new ApplicationException("Failed to get title from node", e);
        }
    }

    /**
     * Resolves "path#id" to the text of the first element in that document whose id contains the
     * given id as a substring, so "sec" also matches "sec12". A value without "#", an unreadable
     * document or no match gives an empty string.
     */
    private String resolveConref(String conref, Session session) {
        String title = "";
        int idx = conref.indexOf("#");
        if (idx > -1) {
            String topicName = conref.substring(0, idx);
            String elemId = conref.substring(idx + 1);
            Document doc = DomUtils.getDocumentFromRepoPath(topicName, session, false);
            try {
                XPath xPath = XPathFactory.newInstance().newXPath();
                // the element id is bound as a variable rather than concatenated into the expression
                xPath.setXPathVariableResolver(variableName -> elemId);
                // The resolver returns elemId for any variable name asked for, which works because
                // $elemId is the only variable in the expression.
                String expression = "//*[contains(@id,$elemId)]";
                org.w3c.dom.Node node = (org.w3c.dom.Node) xPath.compile(expression).evaluate(doc, XPathConstants.NODE);
                title = node.getTextContent();
            } catch (Exception e) {
                title = "";
            }
        }
        return title;
    }

    /**
     * Resolves a stored "keyref,href" pair, and returns the value unchanged when the key space is
     * null. For "prod/intro,../a.dita#intro", key "prod" and element id "intro" are looked up. If
     * "prod" maps to an existing path that lists "intro" in fmditaIds, the result is that path
     * plus "#intro"; otherwise it is the href after conversion by PathConverter.
     */
    private String resolveKeyrefHrefForElement(String refpair, Map<String, String> keySpace, String source,
            PathConverter pc, Session session) {
        if (keySpace == null) {
            return refpair;
        }
        // split drops trailing empty parts, so "key," has one part and an empty href, while ","
        // has no parts and yields "".
        String[] references = refpair.split(",");
        if (references.length >= 1) {
            String keyref = references[0];
            String href = references.length == 1 ? "" : references[1];
            // The href is replaced only when ReferenceFactory and PathConverter yield a reference;
            // otherwise it stays as stored.
            if (!StringUtils.isBlank(href)) {
                Reference ref = ReferenceFactory.getInstance().getReference(source, href)
                        .accept(pc);
                if (ref != null)
                    href = ref.toString();
            }
            if (keyref.length() != 0) {
                String elemid = "";
                String key = "";
                int indexslash = keyref.indexOf("/");
                if (indexslash != -1) {
                    elemid = keyref.substring(indexslash + 1);
                    key = keyref.substring(0, indexslash);
                } else {
                    key = keyref;
                }
                if (keySpace.containsKey(key)) {
                    // get the dam path of file associated with keyref
                    String resolvedPath = keySpace.get(key);
                    try {
                        if (!session.nodeExists(resolvedPath))
                            return href;
                        if (elemid.length() == 0) {
                            return resolvedPath;
                        } else {
                            // check for valid ids
                            Node keyrefnode = session.getNode(resolvedPath + "/" + "jcr:content");
                            String ids = new PropertyDecorator(getProperty(keyrefnode, "fmditaIds")).getString();
                            List<String> idlist = ids.equals("") ? new ArrayList<String>()
                                    : new ArrayList<String>(Arrays.asList(ids.split(",")));
                            // With no href to fall back on, the element id is appended even when
                            // it is not among the target's ids.
                            if (idlist.contains(elemid) || href.length() == 0) {
                                // combine keypath and elemid with hash
                                return resolvedPath + "#" + elemid;
                            } else {
                                return href;
                            }
                        }
                    } catch (Exception e) {
                        DefaultTranslationRowAdapter.logger.warn("Error: Failed in resolveKeyspace visitor", e);
                    }
                }
            }
            return href;
        }
        return "";
    }

    /**
     * Collects the documents that reference path through href, conref and data references, and
     * records them as usedIn links, checked for existence like outgoing links but without key
     * resolution.
     */
    private void addUsedIn(String path, List<ReportLink> usedIn, PathConverter pc, Session session)
            throws ApplicationException {
        try {
            HrefAdapter hrefAdapter = new HrefAdapter(path, session, ReferenceManagement.RefType.INREF, false);
            ConrefAdapter conrefAdapter = new ConrefAdapter(path, session, ReferenceManagement.RefType.INREF, false);
            DataAdapter dataAdapter = new DataAdapter(path, session, ReferenceManagement.RefType.INREF, false);
            List<com.adobe.fmdita.postprocess.Reference> references = ReferenceManagement.getInrefs(path, session);
            ValueFactory vFactory = session.getValueFactory();
            List<Value> hrefvalues = new ArrayList<>();
            List<Value> conrefvalues = new ArrayList<>();
            List<Value> multimediaValues = new ArrayList<>();

            hrefAdapter.adapt(references, hrefvalues);
            conrefAdapter.adapt(references, conrefvalues);
            dataAdapter.adapt(references, multimediaValues);

            // Remove bookmark info from conref values and ignore if not present
            conrefvalues = conrefvalues.stream().map(_val -> getValueWithoutBookmark(_val, vFactory))
                    .filter(o -> o != null).collect(Collectors.toList());

            // Bookmarks were stripped from the conref values above so that they deduplicate by
            // path against the href and data entries from the same document.
            hrefvalues.addAll(conrefvalues);
            hrefvalues.addAll(multimediaValues);
            // A null key space leaves every value unchanged by key resolution, and the returned
            // missing count is discarded.
            updateLinkStatus(hrefvalues.toArray(new Value[0]), usedIn, null, path, pc, session);

        } catch (Exception e) {
            throw new ApplicationException("Failed to add used in for link", e);
        }
    }

    /**
     * Returns null when the value cannot be read or created, and the caller filters such entries
     * out.
     */
    private Value getValueWithoutBookmark(Value val, ValueFactory vFactory) {
        try {
            return vFactory.createValue(PathUtils.getURLWithoutBookmark(val.getString()));
        } catch (Exception e) {
            DefaultTranslationRowAdapter.logger.warn("Error: Value creation error ", e);
        }
        return null;
    }

}
