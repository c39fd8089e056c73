/*
 * Exposes map-collection operations as request handlers that each take a Sling request and
 * response, read URL-decoded parameters, work through a JCR session adapted from the request's
 * resource resolver, and write JSON, plain text or a status back. Collection and entry data go
 * through the injected MapCollectionManager and the MapCollection and MapCollectionEntry objects
 * it returns, while output generation goes through workflow sessions, PublishUtils, OutputHistory
 * and PresetAPIService. Each handler returns true on success and false once it has written an
 * error or conflict response. The handlers that remove collections or change entries and presets
 * are synchronized on the component instance and call session.refresh(false) before reading, so
 * one instance applies those edits one at a time against freshly read repository state. The OSGi
 * references are set through the bind and unbind methods, and activate checks two of them.
 */
package com.adobe.fmdita.rest.mapcollections;

import com.adobe.dxml.common.dto.error.DxmlApiError;
import com.adobe.dxml.common.dto.error.DxmlErrorCodes;
import com.adobe.fmdita.common.FileUtils;
import com.adobe.fmdita.common.NodeUtils;
import com.adobe.fmdita.common.PathUtils;
import com.adobe.fmdita.common.ResponseUtils;
import com.adobe.fmdita.common.State;
import com.adobe.fmdita.ditamaputils.PublishUtils;
import com.adobe.fmdita.output.OutputMapCollection;
import com.adobe.fmdita.output.Preset;
import com.adobe.fmdita.rest.Operation;
import com.adobe.fmdita.rest.presets.PresetAPIService;
import com.adobe.fmdita.service.AEMVars;
import com.adobe.fmdita.service.MapCollection;
import com.adobe.fmdita.service.MapCollectionEntry;
import com.adobe.fmdita.service.MapCollectionManager;
import com.adobe.fmdita.service.OutputHistory;
import com.day.cq.workflow.WorkflowException;
import com.day.cq.workflow.WorkflowService;
import com.day.cq.workflow.WorkflowSession;
import com.day.cq.workflow.exec.WorkflowData;
import com.day.cq.workflow.model.WorkflowModel;
import com.google.gson.Gson;
import com.google.gson.GsonBuilder;

import java.io.IOException;
import java.io.UnsupportedEncodingException;
import java.net.URLDecoder;
import java.time.format.DateTimeFormatter;
import java.util.ArrayList;
import java.util.Calendar;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

import javax.jcr.Node;
import javax.jcr.RepositoryException;
import javax.jcr.Session;

import org.apache.felix.scr.annotations.Activate;
import org.apache.felix.scr.annotations.Component;
import org.apache.felix.scr.annotations.Properties;
import org.apache.felix.scr.annotations.Property;
import org.apache.felix.scr.annotations.Reference;
import org.apache.felix.scr.annotations.Service;
import org.apache.sling.api.SlingHttpServletRequest;
import org.apache.sling.api.SlingHttpServletResponse;
import org.apache.sling.api.request.RequestParameter;
import org.osgi.service.component.ComponentException;
import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

@Component(metatype = false, immediate = true)
@Service(MapCollectionsAPI.class)
@Properties({
    @Property(name = "property.name", value = "MapCollectionsAPI"),
    @Property(name = "service.description", value = "FMapCollectionsAPI"),
    @Property(name = "service.vendor", value = "Adobe"),
    @Property(name = "process.label", value = "MapCollectionsAPI")
})
public class MapCollectionsAPI{

    // Source of MapCollection objects and new entries; activate refuses to start the component
    // while this is unbound.
    @Reference
    private MapCollectionManager mapCollectionManager;

    // Supplies the com.day.cq WorkflowSession used to look up the publish model and start output
    // workflows; also checked in activate.
    @Reference
    private WorkflowService workflowService;

    // Resolves the relative workflow model path "/models/publishditamap" into the model ID passed
    // to getModel.
    @Reference
    private AEMVars aemVars;

    // Used only to detect whether the same preset is already being generated for the same source
    // map.
    @Reference
    private PublishUtils publishUtils;

    // Loads local and global presets for a source and adds last-publishing metadata to them.
    @Reference
    private PresetAPIService presetAPIService;

    // Creates the history node that each started output workflow receives through its metadata.
    @Reference
    OutputHistory outputHistory;


    // Parameter names read with getRequestParameter, except selectedIDs and selectedPresets, which
    // are multi-valued and read with getRequestParameters.
    public static final String REQUEST_KEY_COLLECTIONID = "collectionID";
    public static final String REQUEST_KEY_ENTRYID =  "entryID";
    public static final String REQUEST_KEY_SOURCE = "source";
    public static final String REQUEST_KEY_TITLE = "title";
    public static final String REQUEST_KEY_PRESET = "preset";
    public static final String REQUEST_KEY_THUMBNAIL =  "thumbnail";
    public static final String REQUEST_KEY_SELECTEDIDS =  "selectedIDs";
    public static final String REQUEST_KEY_SELECTEDPRESETS =  "selectedPresets";
    
    // Keys of the small JSON result maps; entryID and collectionID use the same strings as the
    // matching request keys, so a client can send back what it received.
    public static final String RESULT_OBJ_KEY_ENTRYID = "entryID";
    public static final String RESULT_OBJ_KEY_MAPTITLE = "mapTitle";
    public static final String RESULT_OBJ_KEY_COLLECTIONID = "collectionID";

    // Shared by all handlers; reflected classes such as MapCollection are written with only their
    // @Expose fields, and Gson instances may be used from several threads at once.
    private static final Gson gson = new GsonBuilder().excludeFieldsWithoutExposeAnnotation().create();

    protected static final Logger log = LoggerFactory.getLogger(MapCollectionsAPI.class);

    // Only the collection manager and workflow service are checked here; the other references are
    // used without a check at call time.
    @Activate
    protected void activate(Map<String, Object> properties) {
        if (mapCollectionManager == null || workflowService == null)
            throw new ComponentException("Could not instantiate MapCollectionManager/WorkflowService.");
    }

    // Every handler that needs an existing collection reads it through this one protected method,
    // which passes straight to the manager.
    protected MapCollection getMapCollection(Session session, String collectionID) throws RepositoryException{
        return mapCollectionManager.getMapCollection(session, collectionID);
    }

    // The servlet container already decodes parameter values, so this second decode changes any
    // literal "+" or "%" sequences left in them; for example a client sending "a%2Bb" gets "a+b"
    // from getParameter and "a b" from here.
    protected String getRequestParameter(SlingHttpServletRequest request, String key) throws UnsupportedEncodingException{
        return URLDecoder.decode(request.getParameter(key),"UTF-8");
    }

    // Creates a collection from title and thumbnail, persists it, and answers with
    // {"collectionID": <new ID>}.
    public boolean handleCreateMapCollection(final SlingHttpServletRequest request, final SlingHttpServletResponse response) throws IOException {

        Session session = request.getResourceResolver().adaptTo(Session.class);
        Boolean retVal = false;

        try {

            String title = getRequestParameter(request, REQUEST_KEY_TITLE);
            String thumbnailPath = getRequestParameter(request, REQUEST_KEY_THUMBNAIL);

            String collectionID = mapCollectionManager.createMapCollection(session, title, thumbnailPath);
            Map<String, String> resultMap = new HashMap<String, String>();
            resultMap.put(RESULT_OBJ_KEY_COLLECTIONID, collectionID);

            // The save comes before the response is written, so a client only receives an ID once
            // the new collection has been persisted; if save fails the catch writes a 400 instead.
            session.save();
            response.getWriter().write(gson.toJson(resultMap));
            response.setStatus(SlingHttpServletResponse.SC_OK);
            retVal = true;

        } catch (RepositoryException ex) {

            // The message combines the operation name with the exception text; see getErrorMessage
            // for its shape.
            final DxmlApiError error = new DxmlApiError(DxmlErrorCodes.TECHNICAL_ERROR, getErrorMessage(Operation.CREATECOLLECTION.toString(), ex));
            log.warn("Error: {}", error, ex);
            ResponseUtils.updateStatusOfResponse(response, SlingHttpServletResponse.SC_BAD_REQUEST, error.toString(), "application/json;charset=utf-8");
            retVal = false;

        } finally {
            // The session adapted from the request's resolver is logged out on every path,
            // including the failure path.
            logOutSession(session);
        }
        return retVal;
    }

    // Serializes the whole collection with the shared Gson, so the JSON holds only the
    // collection's @Expose fields.
    public boolean handleGetMapCollection(final SlingHttpServletRequest request, final SlingHttpServletResponse response) throws IOException {

        Session session = request.getResourceResolver().adaptTo(Session.class);
        Boolean retVal = false;

        try {

            String collectionID = getRequestParameter(request, REQUEST_KEY_COLLECTIONID);

            MapCollection collection = getMapCollection(session, collectionID);

            response.getWriter().write(gson.toJson(collection));
            response.setStatus(SlingHttpServletResponse.SC_OK);
            retVal = true;

        } catch (RepositoryException ex) {

            // The failure is logged twice: once as a plain message and once together with the
            // DxmlApiError and the stack trace.
            log.warn(getErrorMessage(Operation.CREATECOLLECTION.toString(), ex));
            final DxmlApiError error = new DxmlApiError(DxmlErrorCodes.TECHNICAL_ERROR, getErrorMessage(Operation.CREATECOLLECTION.toString(), ex));
            log.warn("Error: {}", error, ex);
            ResponseUtils.updateStatusOfResponse(response, SlingHttpServletResponse.SC_BAD_REQUEST, error.toString(), "application/json;charset=utf-8");
            retVal = false;

        } finally {
            logOutSession(session);
        }

        return retVal;

    }


    // Deletes a collection and saves; the client gets only a status, with no body on success.
    public synchronized boolean handleRemoveCollection(final SlingHttpServletRequest request, final SlingHttpServletResponse response) throws IOException{

        Session session = request.getResourceResolver().adaptTo(Session.class);
        Boolean retVal = false;

        try {

            String collectionID = getRequestParameter(request, REQUEST_KEY_COLLECTIONID);
            // refresh(false) drops any unsaved changes in this session and reloads persisted
            // state, so the delete acts on what is stored now rather than on stale cached items.
            session.refresh(false);
            mapCollectionManager.deleteMapCollection(session, collectionID);
            session.save();

            response.setStatus(SlingHttpServletResponse.SC_OK);
            retVal = true;

        } catch (RepositoryException ex) {

            final DxmlApiError error = new DxmlApiError(DxmlErrorCodes.TECHNICAL_ERROR, getErrorMessage(Operation.REMOVECOLLECTION.toString(), ex));
            log.warn("Error: {}", error, ex);
            ResponseUtils.updateStatusOfResponse(response, SlingHttpServletResponse.SC_BAD_REQUEST, error.toString(), "application/json;charset=utf-8");
            retVal = false;

        } finally {
            logOutSession(session);
        }
        return retVal;
    }

    // Adds a map to a collection and returns JSON with the new entry's ID and the map's document
    // title.
    public synchronized boolean handleAddEntryToCollection(final SlingHttpServletRequest request, final SlingHttpServletResponse response) throws IOException {

        Session session = request.getResourceResolver().adaptTo(Session.class);
        Boolean retVal = false;

        try {

            String collectionID = getRequestParameter(request, REQUEST_KEY_COLLECTIONID);
            String source = getRequestParameter(request, REQUEST_KEY_SOURCE);
            String title = getRequestParameter(request, REQUEST_KEY_TITLE);

            session.refresh(false);
            MapCollection collection = getMapCollection(session, collectionID);
            // Builds the entry object only; it reaches the collection through addAndSaveEntry on
            // the next line, which also returns the ID used in the response.
            MapCollectionEntry collectionEntry = mapCollectionManager.createMapCollectionEntry(source, title);
            String entryID = collection.addAndSaveEntry(session, collectionEntry);
            // session.getNode throws PathNotFoundException, a RepositoryException, when source
            // does not exist, which sends the request to the 400 branch.
            String mapTitle = FileUtils.getDocumentTitle(session.getNode(source));

            Map<String, String> resultMap = new HashMap<String, String>();
            resultMap.put(RESULT_OBJ_KEY_ENTRYID, entryID);
            resultMap.put(RESULT_OBJ_KEY_MAPTITLE, mapTitle);
            
            // The final save comes after the title lookup, so a failed lookup skips it and the
            // response is an error.
            session.save();
            response.getWriter().write(gson.toJson(resultMap));
            response.setStatus(SlingHttpServletResponse.SC_OK);
            retVal = true;

        } catch (RepositoryException ex) {

            final DxmlApiError error = new DxmlApiError(DxmlErrorCodes.TECHNICAL_ERROR, getErrorMessage(Operation.ADDENTRYTOCOLLECTION.toString(), ex));
            log.warn("Error: {}", error, ex);
            ResponseUtils.updateStatusOfResponse(response, SlingHttpServletResponse.SC_BAD_REQUEST, error.toString(), "application/json;charset=utf-8");
            retVal = false;

        } finally {
            logOutSession(session);
        }
        return retVal;
    }

    // Removes one entry by ID from the named collection and saves; answers with a status only.
    public synchronized boolean handleRemoveEntryFromCollection(final SlingHttpServletRequest request, final SlingHttpServletResponse response) throws IOException {

        Session session = request.getResourceResolver().adaptTo(Session.class);
        Boolean retVal = false;

        try {

            String collectionID = getRequestParameter(request, REQUEST_KEY_COLLECTIONID);
            String entryID = getRequestParameter(request, REQUEST_KEY_ENTRYID);

            session.refresh(false);
            MapCollection collection = getMapCollection(session, collectionID);
            collection.removeEntry(session, entryID);
            session.save();

            response.setStatus(SlingHttpServletResponse.SC_OK);
            retVal = true;

        } catch (RepositoryException ex) {

            final DxmlApiError error = new DxmlApiError(DxmlErrorCodes.TECHNICAL_ERROR, getErrorMessage(Operation.REMOVEENTRYFROMCOLLECTION.toString(), ex));
            log.warn("Error: {}", error, ex);
            ResponseUtils.updateStatusOfResponse(response, SlingHttpServletResponse.SC_BAD_REQUEST, error.toString(), "application/json;charset=utf-8");
            retVal = false;

        } finally {
            logOutSession(session);
        }
        return retVal;
    }

    // Adds a preset name to an entry's preset list unless it is already there, then writes the
    // entry back under the collection's path.
    public synchronized boolean handleAddPresetToEntry(final SlingHttpServletRequest request, final SlingHttpServletResponse response) throws IOException, RepositoryException {

        Session session = request.getResourceResolver().adaptTo(Session.class);
        Boolean retVal = false;

        try {

            String collectionID = getRequestParameter(request, REQUEST_KEY_COLLECTIONID);
            String entryID = getRequestParameter(request, REQUEST_KEY_ENTRYID);
            String preset = getRequestParameter(request, REQUEST_KEY_PRESET);

            session.refresh(false);
            MapCollection collection = getMapCollection(session, collectionID);
            MapCollectionEntry entry = collection.getEntry(entryID);

            // The list is changed in place and then written by entry.save, so the change reaches
            // the repository only through that call.
            List<String> presets = entry.getPresets();
            // Duplicates are skipped: with presets ["pdf"], adding "pdf" leaves ["pdf"], while
            // adding "html" gives ["pdf", "html"].
            if(!presets.contains(preset))
                presets.add(preset);

            entry.save(session, collection.getCollectionPath());
            session.save();
            response.setStatus(SlingHttpServletResponse.SC_OK);
            retVal = true;

        } catch (RepositoryException ex) {

            final DxmlApiError error = new DxmlApiError(DxmlErrorCodes.TECHNICAL_ERROR, getErrorMessage(Operation.ADDPRESETTOCOLENTRY.toString(), ex));
            log.warn("Error: {}", error, ex);
            ResponseUtils.updateStatusOfResponse(response, SlingHttpServletResponse.SC_BAD_REQUEST, error.toString(), "application/json;charset=utf-8");
            retVal = false;

        }
        finally
        {
            // This finally saves any changes still pending, including on the failure path, and
            // does not log the session out; a failure of this save leaves the method as a
            // RepositoryException, which it declares.
            if (session.hasPendingChanges())
                session.save();
        }

        return retVal;
        
    }

    // Removes one preset name from an entry's list and writes the entry back, with the same
    // pending-changes save in finally as the add handler.
    public synchronized boolean handleRemovePresetFromEntry(final SlingHttpServletRequest request, final SlingHttpServletResponse response) throws IOException, RepositoryException {

        Session session = request.getResourceResolver().adaptTo(Session.class);
        Boolean retVal = false;

        try {

            String collectionID = getRequestParameter(request, REQUEST_KEY_COLLECTIONID);
            String entryID = getRequestParameter(request, REQUEST_KEY_ENTRYID);
            String preset = getRequestParameter(request, REQUEST_KEY_PRESET);

            session.refresh(false);
            MapCollection collection = getMapCollection(session, collectionID);
            MapCollectionEntry entry = collection.getEntry(entryID);

            List<String> presets = entry.getPresets();                
            // Blank names are dropped together with the requested one: removing "pdf" from ["pdf",
            // "", "html"] leaves ["html"].
            presets.removeIf(s -> (s.equals(preset) || s.equals(""))); 

            entry.save(session, collection.getCollectionPath());
            session.save();
            response.setStatus(SlingHttpServletResponse.SC_OK);
            retVal = true;

        } catch (RepositoryException ex) {

            final DxmlApiError error = new DxmlApiError(DxmlErrorCodes.TECHNICAL_ERROR, getErrorMessage(Operation.REMOVEPRESETFROMCOLENTRY.toString(), ex));
            log.warn("Error: {}", error, ex);
            ResponseUtils.updateStatusOfResponse(response, SlingHttpServletResponse.SC_BAD_REQUEST, error.toString(), "application/json;charset=utf-8");
            retVal = false;

        }
        finally
        {
            if (session.hasPendingChanges())
                session.save();
        }

        return retVal;
    
    }

    // Empties an entry's preset list and writes the entry back; unlike the single-preset handlers
    // this one logs the session out in finally.
    public synchronized boolean handleRemoveAllPresetsFromEntry(final SlingHttpServletRequest request, final SlingHttpServletResponse response) throws IOException {

        Session session = request.getResourceResolver().adaptTo(Session.class);
        Boolean retVal = false;

        try {

            String collectionID = getRequestParameter(request, REQUEST_KEY_COLLECTIONID);
            String entryID = getRequestParameter(request, REQUEST_KEY_ENTRYID);

            session.refresh(false);
            MapCollection collection = getMapCollection(session, collectionID);
            MapCollectionEntry entry = collection.getEntry(entryID);

            List<String> presets = entry.getPresets();
            
            presets.clear();
            
            // Saving the entry after clear() stores an empty preset list rather than removing the
            // entry.
            entry.save(session, collection.getCollectionPath());
            session.save();
            response.setStatus(SlingHttpServletResponse.SC_OK);
            retVal = true;

        } catch (RepositoryException ex) {

            final DxmlApiError error = new DxmlApiError(DxmlErrorCodes.TECHNICAL_ERROR, getErrorMessage(Operation.REMOVEALLPRESETSFROMCOLENTRY.toString(), ex));
            log.warn("Error: {}", error, ex);
            ResponseUtils.updateStatusOfResponse(response, SlingHttpServletResponse.SC_BAD_REQUEST, error.toString(), "application/json;charset=utf-8");
            retVal = false;

        }
        finally
        {
            logOutSession(session);
        }

        return retVal;
    }

    // Starts generation for a collection, limited to the entry IDs given in selectedIDs; no body
    // is written on success.
    public boolean handleGenerateCollection(final SlingHttpServletRequest request, final SlingHttpServletResponse response) throws IOException {

        Session session = request.getResourceResolver().adaptTo(Session.class);
        WorkflowSession wfSession = workflowService.getWorkflowSession(session);
        Boolean retVal = false;

        try {

            // selectedIDs may repeat in the request; each value is kept in order, and when the
            // parameter is absent the list stays empty.
            RequestParameter[] selectedIDsParam = request.getRequestParameters(REQUEST_KEY_SELECTEDIDS);
            List<String> selectedIDs = new ArrayList<String>();
            
            if(selectedIDsParam != null){
                for(RequestParameter param:selectedIDsParam){
                    selectedIDs.add(param.getString());
                }
            }

            String collectionID = getRequestParameter(request, REQUEST_KEY_COLLECTIONID);
            MapCollection collection = getMapCollection(session, collectionID);
            // Generation receives a com.adobe.granite WorkflowSession adapted from the resolver,
            // not the com.day.cq one created above, and its WorkflowException is caught below
            // together with RepositoryException.
            collection.generate(request.getResourceResolver().adaptTo(com.adobe.granite.workflow.WorkflowSession.class), selectedIDs);

            retVal = true;

        } catch (RepositoryException | com.adobe.granite.workflow.WorkflowException ex) {

            final DxmlApiError error = new DxmlApiError(DxmlErrorCodes.TECHNICAL_ERROR, getErrorMessage(Operation.GENERATECOLLECTION.toString(), ex));
            log.warn("Error: {}", error, ex);
            ResponseUtils.updateStatusOfResponse(response, SlingHttpServletResponse.SC_BAD_REQUEST, error.toString(), "application/json;charset=utf-8");
            retVal = false;

        } finally {
            logOutSession(session);
        }

        return retVal;
    }

    // Starts one publish workflow per "source|preset" pair in selectedPresets, or answers 409 with
    // the map name and preset when the same output is already being generated.
    public boolean handleGenerateSelectedPresets(final SlingHttpServletRequest request, final SlingHttpServletResponse response) throws IOException {

        Session session = request.getResourceResolver().adaptTo(Session.class);
        WorkflowSession wfSession = workflowService.getWorkflowSession(session);
        Boolean retVal = false;

        try {

            RequestParameter[] selectedPresetsParam = request.getRequestParameters(REQUEST_KEY_SELECTEDPRESETS);
            List<String> selectedPresets = new ArrayList<String>();
            
            if(selectedPresetsParam != null){
                for(RequestParameter param:selectedPresetsParam){
                    selectedPresets.add(param.getString());
                }
            }

            for(String selectedPreset : selectedPresets)
            {
                // Each value is split on "|" and both halves are trimmed: "/content/dita/a.ditamap
                // | pdf" gives source "/content/dita/a.ditamap" and preset "pdf".
                String source = selectedPreset.split("\\|")[0].trim();
                String preset = selectedPreset.split("\\|")[1].trim();

                // A pair whose preset part is blank after trimming, such as "/x.ditamap| ", is
                // skipped without starting anything.
                if(preset.length() > 0)
                {
                    // The conflict check runs per pair in list order, so when the third pair
                    // conflicts the workflows for the first two have already started before the
                    // 409 is returned.
                    if(publishUtils.checkIfSamePresetOutputGenerationIsRunning(source, preset))
                    {
                        response.setContentType("application/json;charset=utf-8");
                        Map<String, String> responseData = new HashMap<String, String>();
                        // The conflict body names the map by its node name only, for example
                        // "a.ditamap" for the source above, together with the preset as
                        // OUTPUT_NAME.
                        responseData.put("MAP", PathUtils.getNodeName(source));
                        responseData.put("OUTPUT_NAME", preset);
                        response.getWriter().println(gson.toJson(responseData));
                        response.setStatus(SlingHttpServletResponse.SC_CONFLICT);
                        // Returning here still runs the finally block, so the session is logged
                        // out on the conflict path too.
                        return false;
                    }
                    else
                    {
                        // Generate output history node
                        Node outputHistoryNode = outputHistory.generateOutputHistoryNode(source, new State(session)).getJcrNode();
                        // The history node is created and filled before the workflow starts, so
                        // its path can be handed to the workflow in the metadata below.
                        Preset.populateHistoryNode(outputHistoryNode, source, preset, true);
                        
                        // Run the workflow
                        WorkflowModel wfModel = wfSession.getModel(aemVars.getWorkflowModel("/models/publishditamap"));
                        // The source map path is the workflow payload, given as a JCR path.
                        WorkflowData wfData = wfSession.newWorkflowData("JCR_PATH", source);
                        // The workflow reads the operation and output name from its metadata map;
                        // GENERATEOUTPUT selects output generation for the named preset.
                        wfData.getMetaDataMap().put("operation", "GENERATEOUTPUT");
                        wfData.getMetaDataMap().put("outputName", preset);
                        
                        try
                        {
                            // If the history node's path cannot be read, the error is only logged
                            // and the workflow still starts, without outputHistoryPath in its
                            // metadata.
                            wfData.getMetaDataMap().put("outputHistoryPath", outputHistoryNode.getPath());
                        }
                        catch(RepositoryException ex)
                        {
                            log.warn("Error: ", ex);
                        }

                        wfSession.startWorkflow(wfModel, wfData);
                    }     
                }
            }

            retVal = true;

        } catch ( WorkflowException ex) {

            final DxmlApiError error = new DxmlApiError(DxmlErrorCodes.TECHNICAL_ERROR, getErrorMessage(Operation.GENERATESELECTEDPRESETS.toString(), ex));
            log.warn("Error: {}", error, ex);
            ResponseUtils.updateStatusOfResponse(response, SlingHttpServletResponse.SC_BAD_REQUEST, error.toString(), "application/json;charset=utf-8");
            retVal = false;

        } finally {
            logOutSession(session);
        }

        return retVal;
    }

    // Returns a JSON array describing every local and global preset for a source map, with
    // last-publishing details added.
    public boolean handleGetAllOutputsFromSource(final SlingHttpServletRequest request, final SlingHttpServletResponse response) throws IOException {
        Session session = request.getResourceResolver().adaptTo(Session.class);
        Boolean retVal = false;
        
        try{
            // The source value is decoded once in getRequestParameter and again here, so "%2520"
            // ends up as "%20" after the first pass and as a space after the second.
            String sourcePath = URLDecoder.decode(getRequestParameter(request, REQUEST_KEY_SOURCE),"UTF-8");
            
            // A missing source node gives 404 with the PATH_NOT_FOUND code instead of the 400 used
            // for repository failures.
            if(!session.nodeExists(sourcePath))
            {
                final DxmlApiError error = new DxmlApiError(DxmlErrorCodes.PATH_NOT_FOUND, "Node could not be found");
                log.warn("Error: {}", error);
                ResponseUtils.updateStatusOfResponse(response, SlingHttpServletResponse.SC_NOT_FOUND, error.toString(), "application/json;charset=utf-8");
                retVal = false;
            }
            else
            {         
                // The returned map is expected to hold lists under "localPresets" and
                // "globalPresets"; addLastPublishingMetadata then adds publishing details to the
                // presets in that same map.
                Map<String,List<Preset>> presetsMap = presetAPIService.getAllPresets("ALL", sourcePath, session, false);
                presetAPIService.addLastPublishingMetadata(presetsMap, sourcePath, session, false);
                // Local presets come first in the array, built with false, and global presets are
                // appended after them with true, so the flag marks which group each output came
                // from.
                List<OutputMapCollection> outputs = OutputMapCollection.getOutMapCollectionList(presetsMap.get("localPresets"), false);
                outputs.addAll(OutputMapCollection.getOutMapCollectionList(presetsMap.get("globalPresets"), true));
                          
                // The JSON is written through the output stream with println, so the body ends
                // with a line separator.
                response.getOutputStream().println(gson.toJson(outputs));

                response.setStatus(SlingHttpServletResponse.SC_OK);
                retVal = true;
            }
        } catch (RepositoryException e) {
            final DxmlApiError error = new DxmlApiError(DxmlErrorCodes.TECHNICAL_ERROR, e.getMessage());
            log.warn("Error: {}", error, e);
            ResponseUtils.updateStatusOfResponse(response, SlingHttpServletResponse.SC_BAD_REQUEST, error.toString(), "application/json;charset=utf-8");
            retVal = false;
        } finally {
            logOutSession(session);
        }

        return retVal;
    }

    // Returns the source's contentLastModified as an ISO date-time string with offset, or an empty
    // body when the property is absent.
    public boolean handleGetLastModifiedFromSource(final SlingHttpServletRequest request, final SlingHttpServletResponse response) throws IOException {
        Session session = request.getResourceResolver().adaptTo(Session.class);
        Boolean retVal = false;

        try {
            String sourcePath = URLDecoder.decode(getRequestParameter(request, REQUEST_KEY_SOURCE),"UTF-8");

            // A missing source node gives 404, but here the error code is TECHNICAL_ERROR rather
            // than PATH_NOT_FOUND.
            if(!session.nodeExists(sourcePath))
            {
                final DxmlApiError error = new DxmlApiError(DxmlErrorCodes.TECHNICAL_ERROR, "Node could not be found");
                log.warn("Error: {}", error);
                ResponseUtils.updateStatusOfResponse(response, SlingHttpServletResponse.SC_NOT_FOUND, error.toString(), "application/json;charset=utf-8");
                retVal = false;
            }
            else
            {
                // The date is read from the jcr:content child; a source node without that child
                // makes getNode throw, which leads to the 400 branch.
                Node contentNode = session.getNode(sourcePath + "/jcr:content");
                // Passing null as the default lets the code below tell a missing property apart
                // from a real date.
                Calendar lastUpdated = NodeUtils.getDateProperty(contentNode, "contentLastModified", null);
                String lastUpdatedStr = "";

                if(lastUpdated != null)
                {
                    // The instant is shown in the Calendar's own time zone, so the offset in the
                    // output, such as "+05:30" or "Z", matches the zone stored with the value
                    // instead of the server's zone.
                    lastUpdatedStr = lastUpdated.toInstant()
                        .atZone(lastUpdated.getTimeZone().toZoneId())
                        .format(DateTimeFormatter.ISO_OFFSET_DATE_TIME);
                }

                // print adds no line separator, so the body is exactly the date string, or nothing
                // at all.
                response.getOutputStream().print(lastUpdatedStr);
                response.setStatus(SlingHttpServletResponse.SC_OK);
                retVal = true;
            }
        } catch (RepositoryException e) {
            final DxmlApiError error = new DxmlApiError(DxmlErrorCodes.TECHNICAL_ERROR, e.getMessage());
            log.warn("Error: {}", error, e);
            ResponseUtils.updateStatusOfResponse(response, SlingHttpServletResponse.SC_BAD_REQUEST, error.toString(), "application/json;charset=utf-8");
            retVal = false;
        } finally {
            logOutSession(session);
        }

        return retVal;
    }
    

    // The null check covers a resolver that could not be adapted to a Session.
    private static void logOutSession(Session session){
        if(session != null)
            session.logout();
    }

    // Builds "Error: <operation>: Failed with error: <exception>", where the exception part is its
    // toString, for example "javax.jcr.PathNotFoundException: /content/x".
    private String getErrorMessage(final String operation, Exception e){
        final StringBuilder sb = new StringBuilder("Error: ").append(operation) ;
        sb.append(": Failed with error: ").append(e);
        return sb.toString();
    }

    // The bind and unbind pairs below let the OSGi runtime set and clear each reference.
    protected void bindMapCollectionManager(MapCollectionManager mapCollectionManager) {
        this.mapCollectionManager = mapCollectionManager;
    }

    // The reference is cleared only when the instance being unbound is the current one, so a
    // replacement bound before the old service's unbind call is kept.
    protected void unbindMapCollectionManager(MapCollectionManager manager) {
        if (mapCollectionManager == manager)
            mapCollectionManager = null;
    }

    // Sets the workflow service that activate checks and the output handlers use.
    protected void bindWorkflowService(WorkflowService workflowService) {
        this.workflowService = workflowService;
    }

    // Same identity check as the other unbind methods.
    protected void unbindWorkflowService(WorkflowService service) {
        if (workflowService == service)
            workflowService = null;
    }

    // Sets the source of the workflow model ID used by handleGenerateSelectedPresets.
    protected void bindAemVars(AEMVars aemVars) {
        this.aemVars = aemVars;
    }

    // Clears aemVars only when the same instance is being unbound.
    protected void unbindAemVars(AEMVars vars) {
        if (aemVars == vars)
            aemVars = null;
    }

    // Sets the service behind the same-output conflict check.
    protected void bindPublishUtils(PublishUtils publishUtils) {
        this.publishUtils = publishUtils;
    }

    // Clears publishUtils only when the same instance is being unbound.
    protected void unbindPublishUtils(PublishUtils utils) {
        if (publishUtils == utils)
            publishUtils = null;
    }

    // Sets the preset service used by handleGetAllOutputsFromSource.
    protected void bindPresetAPIService(PresetAPIService presetAPIService) {
        this.presetAPIService = presetAPIService;
    }

    // Clears presetAPIService only when the same instance is being unbound.
    protected void unbindPresetAPIService(PresetAPIService service) {
        if (presetAPIService == service)
            presetAPIService = null;
    }

    // Sets the service that creates output history nodes.
    protected void bindOutputHistory(OutputHistory outputHistory) {
        this.outputHistory = outputHistory;
    }

    // Clears outputHistory only when the same instance is being unbound.
    protected void unbindOutputHistory(OutputHistory history) {
        if (outputHistory == history)
            outputHistory = null;
    }
}
