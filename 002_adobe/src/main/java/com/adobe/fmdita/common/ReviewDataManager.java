/*
 * Creates and reads review records kept as JCR nodes below /var/dxml/reviews/data. Every method
 * locates them through a MultiLevelTree built over that node with the arguments 3 and 20. Metadata
 * moves between a JSONObject and node properties by name: names in longProperties are handled as
 * longs, names in boolProperties as booleans, and all others as strings. The child nodes for
 * events, users and attachments are created on first request.
 */
package com.adobe.fmdita.common;

import java.util.ArrayDeque;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.HashSet;
import java.util.Iterator;
import java.util.List;
import java.util.Set;
import java.util.UUID;

import javax.jcr.RepositoryException;
import javax.jcr.Session;
import javax.jcr.Value;

import org.json.JSONException;
import org.json.JSONObject;
import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

/**
 * Manages review nodes stored under /var/dxml/reviews/data, with their metadata
 * as properties and child nodes for users, events and attachments.
 */
public class ReviewDataManager {

    /**
     * Property names that getPropProperty and setPropProperty convert as long values; any name in
     * neither array is handled as a string.
     */
    String[] longProperties = {"status"};

    String[] boolProperties = {"allowAllReviewers", "isDitamap"};

    protected final Logger log = LoggerFactory.getLogger(getClass());

    /**
     * Makes sure the reviews and data nodes exist under /var/dxml, then passes rId and a fresh
     * random UUID to the tree's insert and returns the node it gives back.
     */
    public NodeHolder createReview(State state) {
        String newReviewId = getNewReviewId();
        //create a node at path "/var/dxml/reviews/data"
        NodeHolder fmditaNode = new NodeHolder("/var/dxml", state);

        NodeHolder reviewPathNode = fmditaNode.getOrAddNode("reviews", "nt:unstructured");
        NodeHolder dataNode = reviewPathNode.getOrAddNode("data", "nt:unstructured");
        MultiLevelTree bReviewTree = new MultiLevelTree(dataNode, 3, 20);

        return bReviewTree.insert("rId", newReviewId);
    }

    public String getNewReviewId() {
        return UUID.randomUUID().toString();
    }

    /**
     * Returns false after a warning both when the review is missing and when any other exception
     * occurs while writing. JSON errors for single keys are logged in setPropProperty and do not
     * change the result.
     */
    public boolean setMetadata(String reviewId, JSONObject metadata, State state) {
        NodeHolder reviewNode = null;
        try {
            reviewNode = getReviewNode(reviewId, state);
            setReviewNodeProperties(reviewNode, metadata);
            return true;
        } catch (Exception e) {
            log.warn("Error: review node does not exist {} ", reviewId);
            return false;
        }
    }

    public String[] getReviewIdsWrapper(String path, Session session) {
        return NodeUtils.getReviewIds(path, session);
    }

    /**
     * Keeps each review whose status is not 2, including reviews whose status cannot be read and
     * so comes back as -1. The set drops duplicate IDs, so the returned list has no fixed order.
     */
    public List<String> getActiveReviewIds(String path, Session session) {
        Set<String> activeReviewIdSet = new HashSet<>();
        String[] reviewIds = getReviewIdsWrapper(path, session);
        State state = new State(session);
        for (String reviewId : reviewIds) {
            Long status = getStatus(reviewId, state);
            if (status != 2L) {
                activeReviewIdSet.add(reviewId);
            }
        }
        return new ArrayList<>(activeReviewIdSet);
    }

    public void setReviewNodeProperties(NodeHolder reviewNode, JSONObject metadata) {
        Iterator<String> keys = metadata.keys();
        while (keys.hasNext()) {
            String key = (String) keys.next();
            setPropProperty(key, metadata, reviewNode);
        }
    }

    public JSONObject getMetadata(String reviewId, State state) {
        NodeHolder dataNode = new NodeHolder("/var/dxml/reviews/data", state);
        MultiLevelTree bReviewTree = new MultiLevelTree(dataNode, 3, 20);
        // Unlike getReviewNode, no check for a missing review is made before its properties are
        // read.
        NodeHolder reviewNode = bReviewTree.find(reviewId);
        return getMetadata(reviewNode);
    }

    public JSONObject getMetadata(NodeHolder reviewNode) {
        JSONObject metadata = new JSONObject();
        ArrayDeque<PropertyHolder> properties = MultiLevelTree.getProperties(reviewNode);
        while (properties.size() > 0) {
            PropertyHolder prop = properties.removeFirst();
            getPropProperty(metadata, prop);
        }
        return metadata;
    }

    /**
     * Returns -1 when status is absent or not a number. getMetadata(NodeHolder) always builds a
     * new object, so the null check never triggers for this call.
     */
    public Long getStatus(String reviewId, State state) {
        JSONObject metadata = getMetadata(reviewId, state);
        try {
            if (metadata != null) {
                return metadata.getLong("status");
            }
        } catch (JSONException e) {
            return -1L;
        }
        return -1L;
    }

    public String getStringProperty(String reviewId, State state, String prop) {
        JSONObject metadata = getMetadata(reviewId, state);
        try {
            if (metadata == null) {
                return null;
            }
            return metadata.getString(prop);
        } catch (JSONException e) {
            return null;
        }
    }

    private void getPropProperty(JSONObject metadata, PropertyHolder prop) {
        String propName = prop.getName();
        try {
            // A long property is always put, while boolean and string values are skipped when the
            // holder returns null.
            if (Arrays.asList(longProperties).contains(propName)) {
                long value = prop.getLong();
                metadata.put(propName, value);
            } else if (Arrays.asList(boolProperties).contains(propName)) {
                Boolean value = prop.getBoolean();
                if (value != null) {
                    metadata.put(propName, value);
                }
            } else {
                String value = prop.getString();
                if (value != null) {
                    metadata.put(propName, value);
                }
            }
        } catch (JSONException e) {
            log.warn("Error: Unable to putmetadata due to", e);
        }
    }

    private void setPropProperty(String key, JSONObject metadata, NodeHolder reviewNode) {
        try {
            // A JCR Value placed in the JSON is stored as is, whatever its name. Otherwise the
            // name picks the conversion, and a value that cannot be converted, for example status
            // given as "abc", throws a JSONException that is logged and leaves that property
            // unset.
            if (metadata.has(key) && metadata.get(key) instanceof Value) {
                NodeUtils.setProperty(reviewNode.getJcrNode(), key, (Value) metadata.get(key));
            } else if (Arrays.asList(longProperties).contains(key)) {
                Long value = metadata.getLong(key);
                reviewNode.setProperty(key, value);
            } else if (Arrays.asList(boolProperties).contains(key)) {
                Boolean value = metadata.getBoolean(key);
                reviewNode.setProperty(key, value); 
            } else {
                String value = metadata.getString(key);
                if (value != null) {
                    reviewNode.setProperty(key, value);
                }
            }
        } catch (JSONException e) {
            log.warn("Error: Unable to putmetadata due to ", e);
        }
    }

    /**
     * Logs and rethrows the failure; when the review exists but has no events node yet, one is
     * created.
     */
    public NodeHolder getEventsNode(String reviewId, State state) throws RepositoryException {
        NodeHolder reviewNode = null;
        try {
            reviewNode = getReviewNode(reviewId, state);
            return getEventsNode(reviewNode);
        } catch (Exception e) {
            log.warn("Error: review node does not exist {} ", reviewId);
            throw e;
        }
    }

    public NodeHolder getEventsNode(NodeHolder reviewNode) {
        return reviewNode.getOrAddNode("events", "nt:unstructured");
    }

    public NodeHolder getUserNode(NodeHolder reviewNode) {
        return reviewNode.getOrAddNode("users", "nt:unstructured");
    }

    public NodeHolder getAttachmentNode(String reviewId, State state) throws RepositoryException {
        NodeHolder reviewNode = null;
        try {
            reviewNode = getReviewNode(reviewId, state);
            return getAttachmentNode(reviewNode);
        } catch (Exception e) {
            log.warn("Error: review node does not exist {} ", reviewId);
            throw e;
        }
    }

    public NodeHolder getAttachmentNode(NodeHolder reviewNode) {
        return reviewNode.getOrAddNode("attachments", "nt:unstructured");
    }

    /**
     * Throws instead of returning null, which is how the string-ID accessors report a missing
     * review to their callers.
     */
    public NodeHolder getReviewNode(String reviewId, State state) throws RepositoryException {

        NodeHolder dataNode = new NodeHolder("/var/dxml/reviews/data", state);
        MultiLevelTree bReviewTree = new MultiLevelTree(dataNode, 3 , 20);

        NodeHolder node = bReviewTree.find(reviewId);

        if (node != null) {
            return node;
        } else {
            throw new RepositoryException("Review node does not exist " + reviewId);
        }
    }

    //return the review ID
    public String getReviewId(NodeHolder reviewNode) {
        return reviewNode.getString("rId");
    }

    /**
     * orgTopics holds values joined with |, so "a.dita|b.dita" gives [a.dita, b.dita]. The list
     * from Arrays.asList is fixed-size.
     */
    public List<String> getTopicsInReview(NodeHolder node) {
        if (node.hasProperty("orgTopics")) {
            PropertyHolder property = node.getPropertyIfExists("orgTopics");
            String prop = property.getString();
            return Arrays.asList(prop.split("\\|"));
        } else {
            return new ArrayList<>();
        }
    }

    public String getReviewPage(String reviewId, boolean readOnly, Session session) throws JSONException {
        JSONObject metadata = getMetadata(reviewId, new State(session));
        return getReviewPage(metadata, readOnly);
    }

    /**
     * reviewVersion 2.0 selects the newer page whatever readOnly says. A missing version counts as
     * 1.0, and the read-only v1 page adds wcmmode=disabled. getString throws JSONException when
     * rId is absent.
     */
    public String getReviewPage(JSONObject metadata, boolean readOnly) throws JSONException {
        String rId = metadata.getString("rId");
        String version = metadata.optString("reviewVersion", "1.0");
        if (version.equals("2.0")) {
            return "/libs/fmdita/clientlibs/xmleditor_review/page.html?rId=" + rId; //v2 page
        } else if (readOnly) {
            return "/libs/fmdita/review/inlinereview.html?rId=" + rId + "&wcmmode=disabled";
        } else {
            return "/libs/fmdita/review/inlinereview.html?rId=" + rId; // v1 page
        }
    }

}
