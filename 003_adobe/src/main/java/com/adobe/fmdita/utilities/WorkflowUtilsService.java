/*
 * Builds the metadata for a review workflow from a review-creation request. getWorkflowData copies
 * the DTO's fields into the WorkflowData metadata map, stores the request JSON and version list as
 * strings, and converts the root map, ditaval list, first asset and map hierarchy through the two
 * injected services. prepareVersionData rewrites each "path" in a version JSON array with the same
 * lookup that getWorkflowData uses for assets. The two services, set by the OSGi component
 * runtime, are the only state.
 */
package com.adobe.fmdita.utilities;

import com.adobe.fmdita.collab.review.DitamapHierarchyService;
import com.adobe.fmdita.collab.review.ReviewDitavalFilesService;
import com.adobe.fmdita.rest.dto.CreateReviewNodeDto;
import com.day.cq.workflow.exec.WorkflowData;

import javax.jcr.Session;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;
import org.osgi.service.component.annotations.Component;
import org.osgi.service.component.annotations.Reference;

@Component(service = WorkflowUtilsService.class)
public class WorkflowUtilsService {

    public static final String JCR_PATH = "JCR_PATH";

    @Reference
    ReviewDitavalFilesService reviewDitavalFilesService;

    @Reference
    DitamapHierarchyService ditamapHierarchyService;

    public WorkflowData getWorkflowData(Session session, CreateReviewNodeDto createReviewNodeDto, WorkflowData wfData, JSONObject reqObj, String rId, String reviewNodePath, JSONArray versionData, String currentUser) throws JSONException {


        String taskDueDate = createReviewNodeDto.getTaskDueDate();
        String assignTo = createReviewNodeDto.getAssignee();
        String title = createReviewNodeDto.getTitle();
        String allowAllReviewers = createReviewNodeDto.getAllowAllReviewers();
        String description = createReviewNodeDto.getDescription();
        String sendEmailNotification = createReviewNodeDto.getSendEmailNotification();
        String reviewVersion = createReviewNodeDto.getReviewVersion();
        String rootMap = createReviewNodeDto.getRootMapPath();
        String projectResourcePath = createReviewNodeDto.getProjectPath();
        String reviewType = createReviewNodeDto.getReviewType();
        // versionJson captures versionData as passed in; the orgTopics loop below reads the same
        // array.
        String versionJson = versionData.toString();
        String ditamapHierarchy = createReviewNodeDto.getDitamapHierarchy();
        String ditavalFiles = createReviewNodeDto.getDitavalFiles();


        // Add metadata of request to wfData
        wfData.getMetaDataMap().put("rId", rId);
        wfData.getMetaDataMap().put("reviewNodePath", reviewNodePath);
        wfData.getMetaDataMap().put("operation", "AEM_REVIEW");
        wfData.getMetaDataMap().put("versionJson", versionJson);
        // Only a case-insensitive "true" gives true, so "TRUE" is true and "yes" or "" is false; a
        // null value makes equalsIgnoreCase throw NullPointerException, which leaves the method.
        boolean bAllreviewers = allowAllReviewers.equalsIgnoreCase("true") ? true : false;
        wfData.getMetaDataMap().put("allowAllReviewers", bAllreviewers);
        wfData.getMetaDataMap().put("deadline", taskDueDate);
        wfData.getMetaDataMap().put("assignee", assignTo);
        wfData.getMetaDataMap().put("title", title);
        wfData.getMetaDataMap().put("description", description);
        wfData.getMetaDataMap().put("notifyViaEmail", sendEmailNotification);
        wfData.getMetaDataMap().put("reviewVersion", reviewVersion);
        wfData.getMetaDataMap().put("rootMap", reviewDitavalFilesService.getUUIDWithExtension(rootMap, session));
        wfData.getMetaDataMap().put("ditavalFiles", reviewDitavalFilesService.ditavalToUUID(ditavalFiles, session));
        wfData.getMetaDataMap().put("status", 1);
        wfData.getMetaDataMap().put("projectPath", projectResourcePath);
        wfData.getMetaDataMap().put("reviewType", reviewType);
        wfData.getMetaDataMap().put("startTime", System.currentTimeMillis());

        // if the first asset is a ditamap, also store its uuid and its hierarchy
        JSONArray assetArray = reqObj.getJSONArray("asset");
        // An empty "asset" array makes get(0) throw JSONException. Only the first entry decides
        // isDitamap, e.g. "/content/dam/a.ditamap" counts as a map and "a.dita" does not.
        String asset = assetArray.get(0).toString();
        Boolean isDitamap = asset.endsWith(".ditamap") ? true : false;
        wfData.getMetaDataMap().put("isDitamap", isDitamap);
        if (isDitamap) {
            wfData.getMetaDataMap().put("ditamap", reviewDitavalFilesService.getUUIDWithExtension(asset, session));
            wfData.getMetaDataMap().put("ditamapHierarchy", ditamapHierarchyService.convertHierarchyToUuid(ditamapHierarchy, session));
        }
        // The first asset is replaced inside reqObj before reqObj is serialized below, so
        // payloadJson carries the converted value; doing this after toString would leave the raw
        // path in the payload.
        assetArray.put(0, reviewDitavalFilesService.getUUIDWithExtension(asset, session));

        // pass jsonobject into wf through metadata
        String payloadJson = reqObj.toString();

        wfData.getMetaDataMap().put("payloadJson", payloadJson);
        wfData.getMetaDataMap().put("initiator", currentUser);
        String orgTopics = "";
        // Joins each entry's "path" with a trailing bar: paths "a" and "b" give "a|b|", and an
        // empty array gives "".
        for (int i = 0; i < versionData.length(); i++) {
            JSONObject versionEntry = versionData.getJSONObject(i);
            orgTopics += versionEntry.get("path") + "|";
        }
        wfData.getMetaDataMap().put("orgTopics", orgTopics);
        return wfData;

    }

    /**
     * Resolves jcr paths to uuids
     */
    public JSONArray prepareVersionData(String versionJson, Session session) throws JSONException {
        JSONArray versionData = new JSONArray(versionJson);
        String path = null;
        for(int i=0;i<versionData.length();i++){
            // Each element is re-parsed from its string form and written back at the same index,
            // so length and order stay the same; a non-string "path" fails the cast and a missing
            // one throws JSONException.
            JSONObject jsonObject = new JSONObject(versionData.get(i).toString());
            path = (String) jsonObject.get("path");
            jsonObject.put("path",reviewDitavalFilesService.getUUIDWithExtension(path,session));
            versionData.put(i, jsonObject);
        }
        return versionData;
    }
}
