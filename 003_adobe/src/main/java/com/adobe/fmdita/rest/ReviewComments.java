/*
 * Stores and serves review comments, replies, comment status and topic version labels for topics
 * under review or approval. Most request-driven methods first resolve a topic path through
 * GetSourceOrPublishTopicPath: the "source" parameter, else "rId" through ReviewManager, else
 * "taskId" through ApprovalManager. The comment store is a JSON string read from
 * ReviewManager.GetLatestReviewComments, keyed by topic path, with a "comments" array whose
 * entries hold "replies" arrays; each edit changes it in memory and writes the whole string back
 * with UpdateLatestReviewComments. Request-based add and reply calls also save an event node under
 * /var/dxml/inlinereview. The session, resolver and idx fields are shared by every call on one
 * instance.
 */
package com.adobe.fmdita.rest;

import com.adobe.dxml.common.dto.error.DxmlApiError;
import com.adobe.dxml.common.dto.error.DxmlErrorCodes;
import com.adobe.fmdita.common.DependencyParser;
import com.adobe.fmdita.common.NodeUtils;
import com.adobe.fmdita.common.PathUtils;
import com.adobe.fmdita.common.ResponseUtils;
import com.adobe.fmdita.common.XUtils;
import com.adobe.fmdita.service.ApprovalManager;
import com.adobe.fmdita.service.ReviewManager;
import com.adobe.granite.security.user.UserProperties;
import com.adobe.granite.security.user.UserPropertiesManager;
import com.adobe.granite.taskmanagement.Task;
import com.adobe.granite.taskmanagement.TaskManager;
import com.day.cq.commons.jcr.JcrUtil;
import com.day.cq.dam.api.Asset;
import com.day.cq.dam.api.Revision;
import com.day.cq.wcm.api.PageManager;
import com.day.cq.workflow.WorkflowSession;

import java.util.Calendar;
import java.util.Collection;
import java.util.Iterator;
import java.util.List;
import java.util.StringTokenizer;
import java.util.UUID;

import javax.jcr.Node;
import javax.jcr.Property;
import javax.jcr.Session;
import javax.servlet.http.HttpServletResponse;

import org.apache.jackrabbit.JcrConstants;
import org.apache.jackrabbit.api.security.user.Authorizable;
import org.apache.jackrabbit.commons.JcrUtils;
import org.apache.sling.api.SlingHttpServletRequest;
import org.apache.sling.api.SlingHttpServletResponse;
import org.apache.sling.api.resource.Resource;
import org.apache.sling.api.resource.ResourceResolver;
import org.json.JSONArray;
import org.json.JSONObject;
import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

/**
 * Holds one JCR session, a resource resolver and the review and approval managers. The resolver
 * can be replaced by AddReviewComment and AddInlineReviewComment, and the methods that use it
 * later (AddCreatedByData and the version lookups) then see the new one.
 */
public class ReviewComments {

    /**
     * Name of the version property on event nodes, and also the key of the version value in the
     * JSON strings returned by the version methods.
     */
    public static final String VERSION = "version";
    protected final Logger log = LoggerFactory.getLogger(getClass());
    /**
     * Request parameter read first for new comment text; when it is missing or empty,
     * AddReviewComment falls back to the COMMENT2 parameter.
     */
    public static final String COMMENT = "cq-common-admin-timeline-toolbar-actions-comment";
    /**
     * Used both as the fallback request parameter name and as the "type" value stored on every
     * top-level comment.
     */
    public static final String COMMENT2 = "comment";
    public static final String REPLY = "reply";
    public static final String COMMENT_ID = "commentId";
    public static final String TOPICS = "topics";
    public static final String MODIFIED_TIME = "modifiedTime";
    public static final String COMMENTS = "comments";
    public static final String REPLIES = "replies";
    public static final String ID = "id";
    public static final String TYPE = "type";
    public static final String TEXT = "text";
    /**
     * Keys from here to CREATED_BY name the fields inside each stored comment or reply object.
     */
    public static final String CREATED_TIME = "created_time";
    public static final String STATUS = "status";
    /**
     * Holds the topic version label taken when the comment was added; GetTopicVersionWithCommentId
     * reads it back to find the version that follows it.
     */
    public static final String TOPIC_VERSION = "subject_version";
    public static final String ASSET_PATH = "asset_path";
    public static final String CREATED_BY = "created_by";
    public static final String COMMENTS_MODIFIED_TIME = "commentsModifiedTime";
    /**
     * When this parameter is present, GetSourceOrPublishTopicPath and GetComments use it directly
     * instead of the rId or taskId lookups.
     */
    public static final String SOURCE_ARGUMENT = "source";

    /**
     * Used by AddCreatedByData to find the current user and by the version lookups to resolve
     * assets and pages; callers that pass their own resolver overwrite it.
     */
    private ResourceResolver resourceResolver = null;

    /**
     * Set from the request's idx parameter by GetComments; the other methods only replace a null
     * or empty value with "0".
     */
    private String idx = null;
    /**
     * A null session makes most entry points return early, with true or an empty result, without
     * touching the store.
     */
    private Session session = null;

    private ApprovalManager approvalManager;

    private ReviewManager reviewManager;

    /**
     * The workflow session argument is not kept; only the session, resolver and the two managers
     * are stored.
     */
    public ReviewComments(final Session sessionObj, ResourceResolver resolverObj, final WorkflowSession wfSessionObj, ApprovalManager approvalManagerArg, ReviewManager reviewManagerArg) {
        this.session = sessionObj;
        this.resourceResolver = resolverObj;
        this.approvalManager = approvalManagerArg;
        this.reviewManager = reviewManagerArg;
    }
    // this method is used to get publish or source topic path
    private String GetSourceOrPublishTopicPath(SlingHttpServletRequest request,  Session session,boolean bPublishPath) {
        // Picks the topic path in this order: the source parameter, then rId through
        // ReviewManager, then taskId through ApprovalManager. bPublishPath selects the published
        // path over the source path. The local idx shadows the field, and a missing or non-numeric
        // value gives index 0; for example idx "2" gives 2 and idx "x" gives 0.
        String idx = request.getParameter("idx");
        if(idx == null || idx.isEmpty())
            idx = "0";
        int index = 0;
        try {
            index = Integer.parseInt(idx);
        }catch(Exception e){
            index = 0;
        }

        String source = request.getParameter(SOURCE_ARGUMENT);
        if(source != null) {
            // With a source parameter the source path is returned unchanged, and the published
            // path is looked up with index -1, so idx plays no part on this branch.
            return bPublishPath ? reviewManager.GetPublishedTopicPath(-1 , source, session)  : source;
        } else {
            String rID = request.getParameter("rId");
            String taskID = request.getParameter("taskId");
            // rId takes priority over taskId; when neither is present, a null taskId is passed to
            // ApprovalManager.
            if(rID != null ) {
                return bPublishPath ? reviewManager.GetPublishedTopicPath(index , rID, session) 
                : reviewManager.GetSourceTopicPath(index , rID, session);
            } else {
                return bPublishPath ? approvalManager.GetPublishedTopicPath(index , taskID, session) 
                : approvalManager.GetSourceTopicPath(index , taskID,session) ;
            }
        }

    }

    /**
     * Adds a top-level comment from a request. It resolves both the published and the source path,
     * takes the newest review workflow id from the source topic, gets or creates the event folder
     * for that topic, reads the comment text and hands off to the Node overload of UpdateComments.
     * It returns true when there is no session, and false when the topic has no review workflow, a
     * path is empty, or any step throws.
     */
    boolean AddReviewComment(final SlingHttpServletRequest request,
            final ResourceResolver resResolver,  final WorkflowSession wfSessionObj) {
        try {
            this.resourceResolver = resResolver;
            String pubTopic = null;
            String orgTopic = null;

            if(idx == null || idx.isEmpty())
                idx = "0";
            try {
                Integer.parseInt(idx);
            }catch(NumberFormatException ex ) {
                log.warn("Exception : {}",ex.getMessage());
            }

            if(session == null) 
                return true;

            pubTopic = GetSourceOrPublishTopicPath(request, session, true);
            orgTopic  = GetSourceOrPublishTopicPath(request, session, false);

            // reviewWorkflows on the source topic's jcr:content lists the topic's review
            // workflows; the last entry is used as the current one, and an empty list means the
            // comment is refused.
            String[] workflowArr = XUtils.getStringsProperty(session.getNode(orgTopic).getNode(JcrConstants.JCR_CONTENT), "reviewWorkflows");
            if (workflowArr.length <= 0) {
                return false;
            }
            String wfId = workflowArr[workflowArr.length - 1];
            String pathIdentifier = session.getNode(orgTopic).getIdentifier();
            // The folder path is built from the workflow id's hashCode written in decimal, then
            // "events", then the topic node identifier; a hashCode of -123 gives
            // "-123/events/<identifier>". createUniqueLeaf is false, so repeated calls reuse the
            // same folder, and autoSave is true, so new folders are saved at once.
            Node pathNode = JcrUtils.getOrCreateByPath(session.getNode("/var/dxml/inlinereview"), String.valueOf(wfId.hashCode()) + "/events/" + pathIdentifier, false, JcrConstants.NT_UNSTRUCTURED, JcrConstants.NT_UNSTRUCTURED, true);

            if (pubTopic == null || pubTopic.isEmpty()
                    || orgTopic == null || orgTopic.isEmpty()) {
                return false;
            }

            // The text can come from either parameter name; the second is only read when the first
            // is missing or empty.
            String comment = request.getParameter(COMMENT);
            if(comment == null || comment.isEmpty()) {
                comment = request.getParameter(COMMENT2);
            }
            return UpdateComments(pubTopic,orgTopic,comment, pathNode);
        }catch (final Exception ex) {
            log.info("failed to add review comments", ex);
            return false;
        }
    }
    /**
     * Adds a top-level comment whose id the caller supplies. The same path serves as published and
     * source topic, and unlike AddReviewComment no event node is written. It returns true when
     * there is no session and false when UpdateComments fails.
     */
    public boolean AddInlineReviewComment(String comment, String topic, String uuId,
            final ResourceResolver resResolver) {
        try {
            this.resourceResolver = resResolver;

            if(session == null) 
                return true;
            return UpdateComments(topic,topic,comment,uuId);
        }catch (final Exception ex) {
            log.info("failed to add review comments", ex);
            return false;
        }
    }
    /**
     * Changes the text of a comment or of one of its replies, found by exact id match, and resets
     * its created_time to now. When no id matches, the store is still written back unchanged. If
     * the topic has no entry in the store, getJSONObject throws, the error is only logged and
     * nothing is written.
     */
    @SuppressWarnings("deprecation")
    public void editInlineReviewComment(String commentId, String replyId, String orgTopic, String comment) {
        try {
            String wfComments = reviewManager.GetLatestReviewComments(orgTopic);

            JSONObject wfCommentsObj = new JSONObject(wfComments);
            JSONArray topicComments = wfCommentsObj.getJSONObject(orgTopic).getJSONArray(COMMENTS);
            for (int i = 0; i < topicComments.length(); i++) {
                JSONObject topicComment = topicComments.getJSONObject(i);
                String currentCommentId = topicComment.getString(ID);
                if (currentCommentId.equals(commentId)) {
                    if (replyId == null || replyId.isEmpty()) {
                        // it is not a reply, hence we could directly update the comment.
                        topicComment.put(CREATED_TIME, JcrUtil.createValue(Calendar.getInstance(),
                                session));
                        topicComment.put(TEXT, comment);
                    } else { 
                        JSONArray replies = topicComment.getJSONArray(REPLIES);
                        for (int j = 0; j < replies.length(); j++) {
                            JSONObject reply = replies.getJSONObject(j);
                            String currentReplyId = reply.getString(ID);
                            if (currentReplyId.equals(replyId)) {
                                reply.put(CREATED_TIME, JcrUtil.createValue(Calendar.getInstance(), session));
                                reply.put(TEXT, comment);
                                break;
                            }
                        }
                    }
                    // Only the first comment with a matching id is touched; later duplicates are
                    // never reached.
                    break;
                }
            } 
            reviewManager.UpdateLatestReviewComments(orgTopic, wfCommentsObj.toString());
        }catch(Exception e){
            log.error(e.getMessage());
        }
    }
    /**
     * Removes a comment, or one reply when replyId is given, then writes the store back. Removing
     * a top-level comment drops all its replies along with it. A missing topic entry or malformed
     * store is only logged.
     */
    @SuppressWarnings("deprecation")
    public void DeleteInlineReviewComment(String commentId, String replyId, String orgTopic) {
        try {
            String wfComments = reviewManager.GetLatestReviewComments(orgTopic);

            JSONObject wfCommentsObj = new JSONObject(wfComments);
            JSONArray topicComments = wfCommentsObj.getJSONObject(orgTopic).getJSONArray(COMMENTS);
            for (int i = 0; i < topicComments.length(); i++) {
                JSONObject topicComment = topicComments.getJSONObject(i);
                String currentCommentId = topicComment.getString(ID);
                if (currentCommentId.equals(commentId)) {
                    if (replyId == null || replyId.isEmpty()) {
                        // it is not a reply, hence we could directly remove the comment.
                        topicComments.remove(i);
                    } else { 
                        JSONArray replies = topicComment.getJSONArray(REPLIES);
                        for (int j = 0; j < replies.length(); j++) {
                            JSONObject reply = replies.getJSONObject(j);
                            String currentReplyId = reply.getString(ID);
                            if (currentReplyId.equals(replyId)) {
                                replies.remove(j);
                                break;
                            }
                        }
                    }
                    // The loop stops right after the removal, so the indexes that shifted down
                    // after remove(i) are never visited.
                    break;
                }
            } 
            reviewManager.UpdateLatestReviewComments(orgTopic, wfCommentsObj.toString());
        }catch(Exception e){
            log.error(e.getMessage());
        }
    }
    /**
     * Adds a reply whose id the caller supplies through the String overload of SaveReply, so no
     * event node is written; a failing save is only visible as false inside SaveReply and is not
     * reported here.
     */
    public void AddInlineReviewReply(String commentId, String replyId, String orgTopic, String comment) {
        try {
            SaveReply(orgTopic, commentId, comment,replyId);
        }catch(Exception e){
            log.error(e.getMessage());
        }
    }

    /**
     * Adds created_by with id, displayName and an optional photos thumbnail path. Without a profile
     * it adds created_by with the id only and returns false; it adds nothing when any lookup fails.
     */
    private boolean AddCreatedByData(JSONObject  reqObj) {
        try {
            final String PROFILE_IMAGE_PATH = "/primary/image.prof.thumbnail.28.png";
            // The resolver adapted to Authorizable gives the user whose id is stored; its
            // "profile" properties supply the display name and photos.
            UserPropertiesManager upm = resourceResolver.adaptTo(UserPropertiesManager.class);
            Authorizable user = resourceResolver.adaptTo(Authorizable.class);
            UserProperties profile = upm.getUserProperties(user, "profile");

            JSONObject userJSON = new JSONObject("{}");

            // Without a profile created_by holds only the id.
            if(profile == null) {
                reqObj.put(CREATED_BY, userJSON.put("id", user.getID()));
                return false;
            }
            Resource photo = profile.getResource("photos");
            if (photo != null) {
                // The thumbnail path is the photos resource path plus a fixed suffix; a photos
                // resource at P gives P/primary/image.prof.thumbnail.28.png.
                String thumbnail = photo.getPath() + PROFILE_IMAGE_PATH;
                userJSON.put("photos", thumbnail);
            }
            userJSON.put("id", user.getID());
            reqObj.put(CREATED_BY, userJSON.put("displayName", profile.getDisplayName()));
        } catch (Exception ex) {
            // UpdateComments(Node) and SaveReply(Node) read created_by right after calling this,
            // so when nothing was added here those calls throw and return false.
            log.error("Failed in AddCreatedData: Adding user data in review comments", ex);
            return false;
        }
        return true;
    }

    /**
     * Looks up the topic's current version label, stores it as subject_version on the comment and
     * returns it for the event node. With a null session the label is jcr:rootVersion and nothing
     * is stored; if the lookup or put throws, the error is logged and whatever label was already
     * found is returned.
     */
    private String AddSubjectVersionData(String pubTopic, JSONObject  reqObj) {
        String version = JcrConstants.JCR_ROOTVERSION;

        try {
            // subject_version
            version =  GetCurrentVersionOfTopic(pubTopic);
            if (session == null) 
                return version;
            reqObj.put(TOPIC_VERSION, GetCurrentVersionOfTopic(pubTopic));

        } catch (Exception ex) {
            log.error("Failed in AddSubjectVersionData: Adding latest version of topic in review comments", ex);

        }
        return version;
    }
    // Return latest version of asset associated with topic.
    public String GetCurrentVersionOfTopic(String pubTopic) {

        // The result starts as jcr:rootVersion and is only replaced after a full successful
        // lookup, so a null session or resolver, a missing resource or any exception all return
        // jcr:rootVersion.
        String version = "", name = JcrConstants.JCR_ROOTVERSION;

        Asset asset;
        try {
            if(session == null || this.resourceResolver == null) {
                return name;
            }

            asset = this.resourceResolver.getResource(pubTopic).adaptTo(Asset.class);
            Collection<Revision> revisions = asset.getRevisions(null);

            Iterator<Revision> iter = revisions.iterator();

            Revision v = null;
            // Only the first revision returned by Asset.getRevisions(null) is read; with no
            // revisions the label falls back to jcr:rootVersion.
            if (iter.hasNext()) {
                v = iter.next();
            }
            if (v != null)
                version = v.getLabel();
            else
                version = JcrConstants.JCR_ROOTVERSION;

            name = version;
        }catch(Exception ex) {
            log.error("Failed in GetCurrentVersionOfTopic: Retrieving latest version of topic in review comments", ex);
        }
        return name;
    }

    /**
     * Walks the page revisions of the normalised path while remembering the revision seen just
     * before the current one. When a label equals version, ignoring case, the label of that
     * earlier revision is returned; for revisions iterated A, B, C and version "b" the result is
     * A. When version is null or jcr:rootVersion, the label of the last revision iterated (C) is
     * returned. With no match, a null session or an exception, the result is null.
     */
    public String GetNextVersionOfTopic(String pubTopic, String version) {
        String result = null;
        com.day.cq.wcm.api.Revision nextVersion=null;
        try{
            if(session == null ){
                return result;
            }
            PageManager pageManager = resourceResolver.adaptTo(PageManager.class); 
            String path = PathUtils.getURLWithoutQueryParams(pubTopic);
            path = PathUtils.getNodePathWithoutExtension(path);
            Collection<com.day.cq.wcm.api.Revision> versions = pageManager.getRevisions(path, 
                    null);

            Iterator<com.day.cq.wcm.api.Revision> vIterator = versions.iterator();
            com.day.cq.wcm.api.Revision curVersion = null;
            while (vIterator.hasNext()) {
                nextVersion = curVersion;
                curVersion = vIterator.next();
                if (curVersion != null && version != null && curVersion.getLabel().equalsIgnoreCase(version)) {
                    result = nextVersion.getLabel();
                    break;
                }
            }
            // This applies after the loop, so for a null or root version the last revision the
            // iterator produced is chosen.
            if (curVersion != null && (version == null || version.equalsIgnoreCase(JcrConstants.JCR_ROOTVERSION))) {
                result = curVersion.getLabel();
            }
        } catch (Exception ex) {
            log.error("Failed in GetNextVersionOfTopic: Retrieving next version of topic in review comments", ex);
        }
        return result;
    }
    /**
     * Builds a new top-level comment with a random UUID, status "none", an empty replies array,
     * subject_version, asset_path and created_by, then records an "addcomment" event node and
     * appends the comment to the store. Returns false if any step throws.
     */
    private boolean UpdateComments(String pubTopic, String orgTopic, String commentJSON, Node eventNode) {
        JSONObject  reqObj= null;
        try {
            String commentId = UUID.randomUUID().toString();

            reqObj = new JSONObject("{}");  

            reqObj.put(TEXT, commentJSON);
            reqObj.put(ID, commentId);
            reqObj.put(TYPE, COMMENT2);
            reqObj.put(STATUS,"none");
            reqObj.put(CREATED_TIME, JcrUtil.createValue(Calendar.getInstance(), session));
            reqObj.put(REPLIES, new JSONArray());

            // orgTopic is passed as the topic to version, so the stored subject_version and the
            // event node's version come from the source path.
            String version = AddSubjectVersionData(orgTopic, reqObj);
            reqObj.put(ASSET_PATH, orgTopic);

            AddCreatedByData(reqObj);

            Node addedNode = eventNode.addNode(UUID.randomUUID().toString(), JcrConstants.NT_UNSTRUCTURED);
            // The event user is the display name when the profile supplied one, otherwise the user
            // id. setNodeProperty saves the session here, before the comment store is read, so the
            // event and the store entry are two separate writes.
            setNodeProperty(addedNode, "addcomment", commentId, "", JcrUtil.createValue(Calendar.getInstance(), session).getString(), reqObj.getJSONObject(CREATED_BY).has("displayName") ? reqObj.getJSONObject(CREATED_BY).getString("displayName"): reqObj.getJSONObject(CREATED_BY).getString("id") , commentJSON, version);
            String wfComments = null;

            wfComments = reviewManager.GetLatestReviewComments(orgTopic);

            JSONObject  wfCommentsObj = new JSONObject(wfComments);

            // Missing levels are created, so an empty store "{}" becomes
            // {"<orgTopic>":{"comments":[<new comment>]}} after the append.
            if(!wfCommentsObj.has(orgTopic)) {
                wfCommentsObj.put(orgTopic, new JSONObject());
            }
            if(!wfCommentsObj.getJSONObject(orgTopic).has(COMMENTS)) {
                wfCommentsObj.getJSONObject(orgTopic).put(COMMENTS, new JSONArray());		
            }

            JSONArray topicComments = wfCommentsObj.getJSONObject(orgTopic).getJSONArray(COMMENTS);
            topicComments.put(reqObj);		
            // The whole store string is written back, carrying any other topics' entries along
            // unchanged.
            reviewManager.UpdateLatestReviewComments(orgTopic,wfCommentsObj.toString()); 
        }catch (Exception ex) {
            log.error("failed to UpdateComments in review comments", ex);
            return false;

        }

        return true;
    }

    /**
     * Same as the Node overload, but the caller supplies the comment id, no event node is written,
     * and the returned version label is not kept.
     */
    private boolean UpdateComments(String pubTopic, String orgTopic, String commentJSON, String uuId) {
        JSONObject  reqObj= null;
        try {

            reqObj = new JSONObject("{}");  

            reqObj.put(TEXT, commentJSON);
            reqObj.put(ID, uuId);
            reqObj.put(TYPE, COMMENT2);
            reqObj.put(STATUS,"none");
            reqObj.put(CREATED_TIME, JcrUtil.createValue(Calendar.getInstance(), session));
            reqObj.put(REPLIES, new JSONArray());

            AddSubjectVersionData(orgTopic, reqObj);
            reqObj.put(ASSET_PATH, orgTopic);

            AddCreatedByData(reqObj);

            String wfComments = null;
            wfComments = reviewManager.GetLatestReviewComments(orgTopic);

            JSONObject  wfCommentsObj = new JSONObject(wfComments);

            if(!wfCommentsObj.has(orgTopic)) {
                wfCommentsObj.put(orgTopic, new JSONObject());
            }
            if(!wfCommentsObj.getJSONObject(orgTopic).has(COMMENTS)) {
                wfCommentsObj.getJSONObject(orgTopic).put(COMMENTS, new JSONArray());		
            }

            JSONArray topicComments = wfCommentsObj.getJSONObject(orgTopic).getJSONArray(COMMENTS);
            topicComments.put(reqObj);		
            reviewManager.UpdateLatestReviewComments(orgTopic,wfCommentsObj.toString()); 
        }catch (Exception ex) {
            log.error("failed to UpdateComments in review comments", ex);
            return false;

        }

        return true;
    }

    /**
     * Writes one event's fields as string properties. Range, status and selection are always
     * empty, and a null version becomes "". The save goes through the node's session, so any other
     * pending changes in that session are saved too. Failures are logged and never reach the
     * caller.
     */
    private void setNodeProperty(Node node, String eventType, String commentId, String replyId, String date, String user, String comment, String version) {
        try {
            node.setProperty("eventType", eventType);
            node.setProperty("comment", comment);
            node.setProperty("timeStamp", date);
            node.setProperty("commentRange", "");
            node.setProperty("commentId", commentId);
            node.setProperty("user", user);
            node.setProperty("replyId", replyId);
            node.setProperty("commentStatus", "");
            node.setProperty(VERSION, version != null ? version : "");
            node.setProperty("selection", "");
            node.getSession().save();
        } catch (Exception e) {
            log.error(e.getMessage());
        }
    }

    /**
     * Writes the comment array of the resolved source topic as JSON, or "[]" when GetComments
     * returns null. With a null session no body is written and the result is still true. On an
     * exception the response is set to 400 with the error text, and false is returned.
     */
    @SuppressWarnings("deprecation")
    boolean FetchReviewComments(final SlingHttpServletRequest request,
            final SlingHttpServletResponse response) {
        try {

            response.setContentType("application/json;charset=utf-8");

            if(session != null) {
                JSONArray topicComments = GetComments(GetSourceOrPublishTopicPath(request, session, false) ,request);
                if(topicComments != null) {
                    response.getWriter().println(topicComments.toString());
                } else {
                    response.getWriter().println("[]");
                }
            }
        }catch (Exception ex) {
            final DxmlApiError error = new DxmlApiError(DxmlErrorCodes.TECHNICAL_ERROR, "Failed to FetchReviewComments ");
            log.warn("Error: {}", error, ex);
            ResponseUtils.updateStatusOfResponse(response, HttpServletResponse.SC_BAD_REQUEST, error.toString(),"application/json;charset=utf-8");
            return false;
        }

        return true;
    }

    /**
     * Returns the "comments" array stored for path, or null if anything throws. The store is
     * chosen by request parameters, not by path: with source it is that topic's latest comments;
     * otherwise ReviewManager.GetComments gets wfId and true when wfId is present, else the
     * approval source path for taskId and false. The array belongs to a freshly parsed object, so
     * changing it does not change the store.
     */
    private JSONArray GetComments(String path, SlingHttpServletRequest request) {

        JSONArray topicComments = null;

        try {
            // This writes the shared idx field, so later calls on the same instance see this
            // request's idx value.
            idx = request.getParameter("idx");

            String wfID = request.getParameter("wfId");
            String taskID = request.getParameter("taskId");
            if(idx == null || idx.isEmpty())
                idx = "0";
            int index = 0;
            try
            {
                index = Integer.parseInt(idx);
            }
            catch(NumberFormatException e)
            {
                index = 0;
            }
            String source = request.getParameter(SOURCE_ARGUMENT);
            String wfComments = "{}";

            if(source != null) {
                wfComments = reviewManager.GetLatestReviewComments(source);

            } else {
                wfComments = reviewManager.GetComments(index, wfID != null ? wfID : approvalManager.GetSourceTopicPath(index, taskID,session),
                        wfID != null); 
            }

            JSONObject  wfCommentsObj = new JSONObject(wfComments);

            // A path with no stored entry yields an empty array rather than null.
            if(!wfCommentsObj.has(path)) {
                wfCommentsObj.put(path, new JSONObject());
            }

            if(!wfCommentsObj.getJSONObject(path).has(COMMENTS)) {
                wfCommentsObj.getJSONObject(path).put(COMMENTS,new JSONArray());		
            }
            topicComments = wfCommentsObj.getJSONObject(path).getJSONArray(COMMENTS);

        } catch (Exception ex) {
            log.warn("Failed to GetComments ", ex);
        }

        return topicComments;
    }

    /**
     * Adds a reply from a request. The text comes from the "reply" parameter and the parent id
     * from "commentId", and the event folder is resolved the same way as in AddReviewComment. It
     * returns true with no session, and false on an empty path, no review workflow, missing
     * parameters or any exception. The event folder is created before the parameters are checked.
     */
    public  boolean AddReply(final SlingHttpServletRequest request,
            final ResourceResolver resResolver,  final WorkflowSession wfSessionObj ) {
        try {
            String path = null;
            if(session == null)
                return true;

            path = GetSourceOrPublishTopicPath(request, session, false);
            if (path == null || path.isEmpty()) {
                return false;
            }

            String replyText =  request.getParameter(REPLY);
            String commentId = request.getParameter(COMMENT_ID);

            String[] workflowArr = XUtils.getStringsProperty(session.getNode(path).getNode(JcrConstants.JCR_CONTENT), "reviewWorkflows");
            if (workflowArr.length <= 0) {
                return false;
            }
            String wfId = workflowArr[workflowArr.length - 1];
            String pathIdentifier = session.getNode(path).getIdentifier();
            Node pathNode = JcrUtils.getOrCreateByPath(session.getNode("/var/dxml/inlinereview"), String.valueOf(wfId.hashCode()) + "/events/" + pathIdentifier, false, JcrConstants.NT_UNSTRUCTURED, JcrConstants.NT_UNSTRUCTURED, true);

            if (replyText == null || replyText.isEmpty() 
                    || commentId == null || commentId.isEmpty()) {
                return false;
            }
            return SaveReply(path,commentId,replyText, pathNode);
        }catch (final Exception ex) {
            log.info("failed to add review comments", ex);
            return false;
        }
    }

    /**
     * Builds a reply with a random UUID, created_time and created_by, records a "postreply" event
     * node with an empty version, and appends the reply to the first comment whose id matches,
     * ignoring case. When no comment matches, the store is written back unchanged and true is
     * still returned. Returns false if any step throws.
     */
    @SuppressWarnings("deprecation")
    private boolean SaveReply(String path,String commentId,String replyText, Node eventNode ) {
        JSONObject replyObj = null;
        try{ 
            String replyId = UUID.randomUUID().toString();
            replyObj = new JSONObject("{}");

            replyObj.put(TEXT, replyText);
            replyObj.put(ID, replyId);
            replyObj.put(CREATED_TIME, JcrUtil.createValue(Calendar.getInstance(), session));

            AddCreatedByData(replyObj);

            Node addedNode = eventNode.addNode(UUID.randomUUID().toString(), JcrConstants.NT_UNSTRUCTURED);
            setNodeProperty(addedNode, "postreply", commentId, replyId, JcrUtil.createValue(Calendar.getInstance(), session).getString(), replyObj.getJSONObject(CREATED_BY).has("displayName") ? replyObj.getJSONObject(CREATED_BY).getString("displayName") : replyObj.getJSONObject(CREATED_BY).getString("id"), replyText, null);

            String wfComments = reviewManager.GetLatestReviewComments(path);
            JSONObject  wfCommentsObj = new JSONObject(wfComments);

            if(!wfCommentsObj.has(path)) {
                wfCommentsObj.put(path, new JSONObject());
            }

            JSONObject reviewItemObj =  wfCommentsObj.getJSONObject(path);
            if(!reviewItemObj.has(COMMENTS)) {
                reviewItemObj.put(COMMENTS, new JSONArray());
            }
            JSONArray topicComments =  reviewItemObj.getJSONArray(COMMENTS);

            for (int i = 0, size = topicComments.length(); i < size; i++){
                JSONObject comment = topicComments.getJSONObject(i);
                // comment.get(ID) throws for an entry with no id, which makes the whole save fail
                // rather than skipping that entry.
                if(comment != null && commentId.equalsIgnoreCase(comment.get(ID).toString())){
                    // Older comments without a replies array get one created before the append.
                    if( !comment.has(REPLIES))  
                        comment.put(REPLIES, new JSONArray()); 

                    JSONArray replies =  comment.getJSONArray(REPLIES);
                    replies.put(replyObj);
                    break;
                }
            } 

            reviewManager.UpdateLatestReviewComments(path,wfCommentsObj.toString()); 
            return true;
        } catch (Exception ex) {
            log.error("Failed to SaveReply in Review Comments", ex);
            return false;
        } 
    }

    /**
     * Same as the Node overload, except the caller supplies the reply id and no event node is
     * written.
     */
    private boolean SaveReply(String path,String commentId,String replyText, String uuId) {
        JSONObject replyObj = null;
        try{ 
            String replyId = uuId;
            replyObj = new JSONObject("{}");

            replyObj.put(TEXT, replyText);
            replyObj.put(ID, replyId);
            replyObj.put(CREATED_TIME, JcrUtil.createValue(Calendar.getInstance(), session));

            AddCreatedByData(replyObj);

            String wfComments = reviewManager.GetLatestReviewComments(path);
            JSONObject  wfCommentsObj = new JSONObject(wfComments);

            if(!wfCommentsObj.has(path)) {
                wfCommentsObj.put(path, new JSONObject());
            }

            JSONObject reviewItemObj =  wfCommentsObj.getJSONObject(path);
            if(!reviewItemObj.has(COMMENTS)) {
                reviewItemObj.put(COMMENTS, new JSONArray());
            }
            JSONArray topicComments =  reviewItemObj.getJSONArray(COMMENTS);

            for (int i = 0, size = topicComments.length(); i < size; i++){
                JSONObject comment = topicComments.getJSONObject(i);
                if(comment != null && commentId.equalsIgnoreCase(comment.get(ID).toString())){
                    if( !comment.has(REPLIES))  
                        comment.put(REPLIES, new JSONArray()); 

                    JSONArray replies =  comment.getJSONArray(REPLIES);
                    replies.put(replyObj);
                    break;
                }
            } 

            reviewManager.UpdateLatestReviewComments(path,wfCommentsObj.toString()); 
            return true;
        } catch (Exception ex) {
            log.error("Failed to SaveReply in Review Comments", ex);
            return false;
        } 
    }

    /**
     * Sets a comment's status from the "status" and "commentId" parameters on the resolved source
     * topic. The status value is stored exactly as sent. Returns true with no session, and false
     * on an empty path, a missing parameter or any exception.
     */
    public boolean CommentStatusChange(SlingHttpServletRequest request ) {
        try {
            String path = null;

            if(idx == null || idx.isEmpty())
                idx = "0";
            try{
                Integer.parseInt(idx);
            }catch(NumberFormatException ex) {
                log.warn("Exception : {}",ex.getMessage());
            }

            if(session == null ) 
                return true;

            path = GetSourceOrPublishTopicPath(request, session, false);
            if (path == null || path.isEmpty()) {
                return false;
            }

            String status = request.getParameter(STATUS);
            String commentId = request.getParameter(COMMENT_ID);

            if (status == null || status.isEmpty() 
                    || commentId == null || commentId.isEmpty()) {
                return false;
            }
            return SaveCommentStatus(path,commentId,status);
        }catch (final Exception ex) {
            log.info("Failed to CommentStatusChange in Review Comments", ex);
            return false;
        }
    }

    /**
     * Sets the status of the first comment whose id matches, ignoring case, creating empty topic
     * and comments levels when they are missing. When no id matches, the store is still written
     * back and true is returned.
     */
    private boolean SaveCommentStatus(String path,String commentId,String status ) {
        try {
            String wfComments = reviewManager.GetLatestReviewComments(path);
            JSONObject  wfCommentsObj = new JSONObject(wfComments);

            if(!wfCommentsObj.has(path)) {
                wfCommentsObj.put(path, new JSONObject());
            }

            JSONObject reviewItemObj =  wfCommentsObj.getJSONObject(path);
            if(!reviewItemObj.has(COMMENTS)) {
                reviewItemObj.put(COMMENTS, new JSONArray());
            }
            JSONArray topicComments =  reviewItemObj.getJSONArray(COMMENTS);

            for (int i = 0, size = topicComments.length(); i < size; i++){
                JSONObject comment = topicComments.getJSONObject(i);
                if(comment != null && commentId.equalsIgnoreCase(comment.get(ID).toString())){
                    comment.put(STATUS, status);
                    break;
                }
            } 

            reviewManager.UpdateLatestReviewComments(path,wfCommentsObj.toString()); 
            return true;
        } catch (Exception ex) {
            log.error("Failed to SaveCommentStatus in Review Comments", ex);
            return false;
        }
        finally
        {
            // The finally block runs on success and on failure, so the instance's session is
            // logged out after every status save and later calls use a logged-out session.
            if(session != null)
                session.logout();
        }
    }
    /**
     * Parses the "topics" parameter as a JSON array of paths and returns one review status per
     * non-empty path, in input order, taken from ReviewManager for each path's jcr:content.
     * resultJson is created before parsing, so a missing or malformed parameter returns "[]". The
     * first path that fails stops the loop, and the statuses collected so far are returned.
     */
    @SuppressWarnings("deprecation")
    public String GetReviewStatus(SlingHttpServletRequest request) {
        JSONArray resultJson = null;
        try {
            resultJson = new JSONArray("[]");
            String param = request.getParameter(TOPICS);
            JSONArray topics = new JSONArray(param);

            boolean isDitamap = false;
            for (int i = 0, size = topics.length(); i < size; i++) {
                String topic = topics.getString(i);
                if (topic != null && !topic.isEmpty()) {
                    Node jcrNode = session.getNode(topic + "/" + JcrConstants.JCR_CONTENT);
                    resultJson.put(reviewManager.getReviewStatusForNode(jcrNode));
                }
            }
            if (isDitamap) {
                boolean isDitamapUnderReview = false;
                for (int k = 0; k < resultJson.length(); k++) {
                    if (resultJson.getLong(k) == 1) {
                        isDitamapUnderReview = true;
                        break;
                    }
                }
                resultJson = new JSONArray("[]");
                if (isDitamapUnderReview) resultJson.put(1);
                else resultJson.put(0);
            }

        } catch (Exception ex) {
            log.info("Failed to GetReviewStatus in Review Comments", ex);
        }
        return resultJson.toString();
    }
    /**
     * Returns one approval status per entry of the "topics" JSON array. Unlike GetReviewStatus, an
     * empty entry or a failing path gives 0 in its own slot and the loop carries on. When the
     * array holds exactly one path ending in "ditamap", the answer is collapsed into a single
     * value.
     */
    @SuppressWarnings("deprecation")
    public String GetApprovalStatus(SlingHttpServletRequest request) {
        JSONArray resultJson = null;
        try {
            resultJson = new JSONArray("[]");
            String param = request.getParameter(TOPICS);
            JSONArray topics = new JSONArray(param);

            boolean isDitamap = false;
            // The map's dependencies found by DependencyParser's breadth-first traversal are
            // appended when their path ends in .dita or .xml, so the map's own status is checked
            // along with theirs.
            if (topics != null && topics.length() == 1 && topics.get(0) != null && topics.get(0).toString().endsWith("ditamap")) {
                isDitamap = true;
                String ditamapPath = topics.get(0).toString();
                DependencyParser parser = new DependencyParser(session.getNode(ditamapPath));
                final List<Node> dependencies = parser.bfsTraversal(session);
                for (int i = 0; i < dependencies.size(); i++) {
                    String topicPath = dependencies.get(i).getPath();
                    if (topicPath.endsWith(".dita") || topicPath.endsWith(".xml")) topics.put(topicPath);
                }
            }

            // size is read after the dependencies were appended, so they are all included. For
            // ["/m.ditamap"] with a.dita at 1 and b.xml at 0, the statuses are [map, 1, 0] and the
            // result collapses to [1].
            for (int i = 0, size = topics.length(); i < size; i++) {
                String topic = topics.getString(i);
                long approvalStatus = 0L;

                if (topic != null && !topic.isEmpty()) {
                    try {
                        // a failing path only affects its own entry, the remaining topics are still processed
                        Node docNode = session.getNode(topic  + "/" + Node.JCR_CONTENT);
                        approvalStatus = approvalManager.getApprovalStatusForNode(docNode);
                    } catch (Exception e) {
                        log.info("Failed to Retrieve Approval Status for Topic: {}", topic);
                    }
                }
                resultJson.put(approvalStatus);
            }
            if (isDitamap) {
                boolean isDitamapUnderReview = false;
                for (int k = 0; k < resultJson.length(); k++) {
                    // Only a value of exactly 1 marks the map as under approval; any other status
                    // leaves the result at [0].
                    if (resultJson.getLong(k) == 1) {
                        isDitamapUnderReview = true;
                        break;
                    }
                }
                resultJson = new JSONArray("[]");
                if (isDitamapUnderReview) resultJson.put(1);
                else resultJson.put(0);
            }
        } catch (Exception ex) {
            log.info("Failed to GetApprovalStatus in Review Comments", ex);
        }
        return resultJson.toString();
    }

    /**
     * Finds the comment with the given id in the array GetComments returns, reads its
     * subject_version, and returns the version that GetNextVersionOfTopic finds for it on the
     * published topic. Returns null when no id matches or anything throws. The store is chosen by
     * the request parameters, and orgTopic only selects the entry within it.
     */
    private String GetTopicVersionWithCommentId(String orgTopic, String pubTopic, String commentId, SlingHttpServletRequest request) {

        String topicVersion = null;
        try {
            JSONArray topicComments = GetComments(orgTopic,request);
            for (int i = 0, size = topicComments.length(); i < size; i++){
                JSONObject comment = topicComments.getJSONObject(i);
                if(comment != null && commentId.equalsIgnoreCase(comment.get(ID).toString())){
                    //In following version the topic diff needs to be fetched.
                    topicVersion = comment.getString(TOPIC_VERSION);
                    topicVersion = GetNextVersionOfTopic(pubTopic, topicVersion);
                    return topicVersion;
                }
            } 

        }catch (Exception ex) {
            log.error("Failed to GetTopicVersionWithCommentId in Review Comments", ex);
        }
        return topicVersion;
    }

    /**
     * Returns a JSON string with the version to diff for a comment, a "cmd" of "diff" and the
     * comment id. With a null session it returns "{}"; when a path or commentId is missing it
     * returns null; on an exception it returns whatever the object held so far.
     */
    public String GetTopicVersionForComment(SlingHttpServletRequest request) {

        JSONObject  jsonObj = null;
        String topicVersion = null;

        try {
            jsonObj = new JSONObject("{}");
            String pubTopic = null;
            String orgTopic = null;

            if(idx == null || idx.isEmpty())
                idx = "0";
            try{
                Integer.parseInt(idx);
            }catch(NumberFormatException ex) {
                log.warn("Exception : {}",ex.getMessage());
            }

            if(session != null) {
                pubTopic = GetSourceOrPublishTopicPath(request, session, true);

                orgTopic  = GetSourceOrPublishTopicPath(request, session, false);

                String commentId = request.getParameter(COMMENT_ID);

                if (pubTopic == null || pubTopic.isEmpty() || orgTopic == null || orgTopic.isEmpty()
                        || commentId == null || commentId.isEmpty()) {
                    return topicVersion;
                }
                topicVersion = GetTopicVersionWithCommentId(orgTopic, pubTopic, commentId, request);
                jsonObj.put(VERSION,topicVersion);
                jsonObj.put("cmd","diff");
                jsonObj.put(COMMENT_ID,commentId);
            }
        } catch (Exception ex) {
            log.info("Failed to GetTopicForComment in Review Comments", ex);
        }

        return jsonObj != null ? jsonObj.toString() : null;
    }

    /**
     * Returns null, with a warning logged, when the property is missing or the read throws, so
     * callers only need a null check.
     */
    private Property getNodeProperty(Node node, String propertyName) {
        try {
            return node.getProperty(propertyName);
        } catch (Exception e) {
            log.warn("Exception : {}",e.getMessage());			
        }
        return null;
    }

    // return last approved version of topic	 
    private String GetLastApprovedTopicVersion(String orgTopic) {
        // Reads approvalWorkflows from the topic's jcr:content as a semicolon-separated list and,
        // when it has at least two entries, uses the second-to-last one. For "w1;w2;w3", index 2
        // selects w2. StringTokenizer skips empty entries, so "w1;w2;" counts 2 and selects w1.
        // Returns null whenever a property along the way is missing.
        String topicVersion = null;
        try {
            Node payloadJcrContentNode = session.getNode(orgTopic + "/" + JcrConstants.JCR_CONTENT);
            Property prop = getNodeProperty(payloadJcrContentNode, "approvalWorkflows");
            if (prop !=null) {
                String approvalWorkflows = prop.getString();
                StringTokenizer tokens = new StringTokenizer(approvalWorkflows,";");
                if(tokens != null && tokens.countTokens() > 1) {
                    int index = 1;
                    // The count is taken before the loop starts, because countTokens reports only
                    // the tokens still left once nextToken has been called.
                    int numWorkflows = tokens.countTokens();
                    while(tokens.hasMoreTokens()) {
                        String wfid = tokens.nextToken();
                        wfid = wfid.trim();
                        if(!wfid.isEmpty() && index == (numWorkflows - 1)) {
                            // Slashes become underscores in both property names: a workflow id
                            // "/a/b" is looked up as "_a_b_tasks", and a task id "/t/1" read from
                            // it gives "_t_1_approvedTopicVersion".
                            String taskPropName = wfid.replaceAll("/", "_") + "_tasks";
                            Property taskProp = getNodeProperty(payloadJcrContentNode, taskPropName);
                            if(taskProp != null) {
                                String taskId = taskProp.getString();
                                taskPropName = taskId.replaceAll("/", "_");
                                taskPropName += "_approvedTopicVersion";
                                if(payloadJcrContentNode.hasProperty(taskPropName)) {
                                    prop =   payloadJcrContentNode.getProperty(taskPropName);
                                    if(prop != null) {
                                        topicVersion = prop.getString();
                                    }
                                }
                            }
                        }
                        index++;
                    }
                }
            }

        } catch (Exception ex) {
            log.error("Failed to GetLastApprovedTopicVersion in Review Comments", ex);
        }

        return topicVersion;
    }

    /**
     * Returns {"version": label} for the task named by the taskId parameter, or "{}" when no task
     * is found or a step throws. Without a recorded approved version, it uses the published
     * topic's current version; otherwise it uses the revision that GetNextVersionOfTopic finds for
     * the approved version. The local idx shadows the field and does not change it.
     */
    public  String GetLastApprovedTopicVersion(SlingHttpServletRequest request, ResourceResolver resResolver,final WorkflowSession wfSessionObj )
    {
        JSONObject  jsonObj = null;
        String topicVersion = null;

        try {
            jsonObj = new JSONObject("{}");
            String taskId = request.getParameter("taskId");
            String idx = request.getParameter("idx");
            TaskManager taskManager = resResolver.adaptTo(TaskManager.class);
            Task task = taskManager.getTask(taskId);
            if(task != null)
            {
                if(idx == null || idx.isEmpty())
                    idx = "0";
                try{
                    Integer.parseInt(idx);
                }catch(NumberFormatException ex) {
                    log.warn("Exception : {}",ex.getMessage());
                }
                String orgTopic = GetSourceOrPublishTopicPath(request, session, false);
                String pubTopic = GetSourceOrPublishTopicPath(request, session, true);

                topicVersion = GetLastApprovedTopicVersion(orgTopic);
                // A null result from the private overload, which covers a missing property or too
                // few workflows, falls back to the current version.
                if(topicVersion == null) {
                    topicVersion = GetCurrentVersionOfTopic(pubTopic);
                }
                else {		
                    topicVersion = GetNextVersionOfTopic(pubTopic, topicVersion);
                }

                jsonObj.put(VERSION,topicVersion);
            }

        } catch (Exception ex) {
            log.info("Failed to GetLastApprovedTopicVersion in Review Comments", ex);
        }

        return jsonObj != null ? jsonObj.toString() : null;
    }

    /**
     * Returns {"version": label} for the path in the "source" parameter, or in "src" when source
     * is absent, using NodeUtils with the current resolver. Returns "{}" with a null session and
     * null when a step throws.
     */
    public String GetTopicCurrentVersion(SlingHttpServletRequest request) {
        String topicVersion = null;
        try {
            JSONObject  jsonObj = new JSONObject("{}");

            if (session != null) {
                String source = request.getParameter(SOURCE_ARGUMENT);
                if(source == null) 
                    source = request.getParameter("src");
                topicVersion = NodeUtils.getCurrentAssetVersion(source, resourceResolver);
                jsonObj.put(VERSION,topicVersion);
            }
            return jsonObj.toString();

        } catch (Exception ex) {
            log.info("Failed to GetTopicForComment in Review Comments", ex);
        }

        return null;
    } 
}
