/*
 * Serves /bin/linkmanager, picking a link or reference operation from the operation request
 * parameter and handing the work to the injected LinkManager. GET produces a content reuse report,
 * either as JSON or as a CSV download. POST covers reference lookups, bulk moves, link fixing and
 * UUID handling, and it also sets or clears the deferred-move data that AsyncMoveObservation later
 * consumes. Most operations take a semicolon-separated items parameter, fill a map through
 * LinkManager and write that map as JSON with status 200. Any exception, including one caused by a
 * missing required parameter, is caught and answered with status 432 and the exception's text.
 */
package com.adobe.fmdita.link;

import com.adobe.fmdita.common.FileUtils;
import com.adobe.fmdita.common.JsontoCSV;
import com.adobe.fmdita.common.PathUtils;
import com.adobe.fmdita.common.UtilConstants;
import com.adobe.fmdita.ditacore.Reference;
import com.adobe.fmdita.ditacore.jsonadapters.ReferenceAdapter;
import com.adobe.fmdita.uuid.UuidUtils;
import com.google.gson.Gson;
import com.google.gson.GsonBuilder;

import java.io.IOException;
import java.net.URLDecoder;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

import javax.jcr.Session;
import javax.jcr.query.QueryManager;
import javax.servlet.http.HttpServletResponse;

import org.apache.commons.lang.StringUtils;
import org.apache.felix.scr.annotations.sling.SlingServlet;
import org.apache.sling.api.SlingHttpServletRequest;
import org.apache.sling.api.SlingHttpServletResponse;
import org.apache.sling.api.resource.ResourceResolver;
import org.apache.sling.api.servlets.SlingAllMethodsServlet;
import org.apache.sling.commons.mime.MimeTypeService;
import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;
import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

@SuppressWarnings("java:S3776")
@SlingServlet(
		   paths = {
				   "/bin/linkmanager"
		    }, methods = 
				   "POST,GET"
	           , metatype = false)
public class LinkManagerAPI extends SlingAllMethodsServlet {

    public static final String ITEMS = "items";
    
    @org.apache.felix.scr.annotations.Reference
    LinkManager linkManager;
    @org.apache.felix.scr.annotations.Reference
    MimeTypeService mimeTypeService;
    private static final long serialVersionUID = -7238571101666433765L;
    private final Logger log = LoggerFactory.getLogger(this.getClass());
    // The Gson built from this builder writes only fields marked @Expose and sends Reference
    // objects through ReferenceAdapter; maps such as the HashMaps in doPost are still written
    // entry by entry.
    protected static final GsonBuilder builder = new GsonBuilder().excludeFieldsWithoutExposeAnnotation();
    protected static final Gson gson = builder.registerTypeAdapter(Reference.class, new ReferenceAdapter()).create();

    @Override 
    protected void doGet(SlingHttpServletRequest request, SlingHttpServletResponse response) throws IOException {
        try
        {   
        	// A missing operation parameter makes equals throw a NullPointerException, which the
        	// catch turns into a 432 response; an unrecognised value writes nothing and leaves the
        	// default status.
        	String operation = request.getParameter("operation");
            Session session = request.getResourceResolver().adaptTo(Session.class);
            if(operation.equals("getReuseReport"))
            {
            String folderPath = request.getParameter("folderPath");
            String metadatajson = linkManager.handleGetReuseReport(session,folderPath);       
            response.setContentType("application/json;charset=utf-8");
            response.getWriter().println(metadatajson);
            response.setStatus(HttpServletResponse.SC_OK);
            }         
            else if(operation.equals("reusereporttocsv"))
            {
            String folderPath = request.getParameter("folderPath");
            String metadatajson = linkManager.handleGetReuseReport(session,folderPath);
            // The report JSON must be an object holding a topicList array; that array goes through
            // prepareforCSV before conversion, and the CSV is sent with a fixed attachment file
            // name so the browser downloads it.
            JSONObject jsnobject = new JSONObject(metadatajson); 
            JSONArray jsonArray = jsnobject.getJSONArray("topicList"); 
            linkManager.prepareforCSV(jsonArray);
            String csvString = JsontoCSV.ConverttoCSV(jsonArray); 
            response.setHeader("Content-Disposition", "attachment; filename=\"ContentReuseReport.csv\"");
            response.setHeader("Content-Type", "text/csv");
            response.getWriter().write(csvString);
            }
          }catch (Exception e) {
        	response.setStatus(432);
			response.getWriter().write(e.toString());
            response.getWriter().flush();
            response.getWriter().close();
		}
	}
        
    @Override
    protected void doPost(SlingHttpServletRequest request, SlingHttpServletResponse response) throws IOException {
        try
        {   String operation = request.getParameter("operation");
            Session session = request.getResourceResolver().adaptTo(Session.class);
            // Session, query manager and resolver all come from the request, so every operation
            // runs with the requesting user's permissions.
            QueryManager queryManager = session.getWorkspace().getQueryManager();
            ResourceResolver resolver = request.getResourceResolver();
            if(operation.equals("getrefs"))
            {
                // URLDecoder runs before the split, so an encoded %3B also acts as a separator and
                // any + becomes a space; for example "a.dita;b.dita" yields the two paths a.dita
                // and b.dita.
                String srcPath = URLDecoder.decode(request.getParameter(ITEMS), "UTF-8");
                String[] srcPaths = srcPath.split(";");
                HashMap<String, Object> json = new HashMap<>();
                linkManager.getLinks(session, queryManager, srcPaths, json);
                // subop is required for getrefs, because without it equals throws and the request
                // ends in the 432 branch; only the value "move" adds GUID labels to the collected
                // references.
                if(request.getParameter("subop").equals("move")){
                    linkManager.addGuidLabelsToRefs(json, session);
                }
                response.setStatus(HttpServletResponse.SC_OK);
                response.setContentType("application/json;charset=utf-8");
                response.getWriter().write(gson.toJson(json));
                response.getWriter().flush();
                response.getWriter().close();
            }

            else if(operation.equals("getforwardrefs"))
            {
                HashMap<String, Object> json = new HashMap<>();
                // A missing or blank items parameter is not an error here: the reply is the empty
                // JSON object {} with status 200.
                if(request.getParameter(ITEMS) == null || StringUtils.isBlank(request.getParameter(ITEMS))){
                    log.debug("items parameter is null/blank in getforwardrefs");
                }
                else{
                String srcPath = URLDecoder.decode(request.getParameter(ITEMS), "UTF-8");
                String[] srcPaths = srcPath.split(";");
                linkManager.getForwardLinks(session,queryManager,srcPaths,json);
                }
                response.setStatus(HttpServletResponse.SC_OK);
                response.setContentType("application/json;charset=utf-8");
                response.getWriter().write(gson.toJson(json));
                response.getWriter().flush();
                response.getWriter().close();
            }
            else if(operation.equals("getbackwardrefs"))
            {
                String responseMsg = "";
                // With no items, the body stays the empty string and is still sent with status
                // 200.
                if(request.getParameter(ITEMS) == null || StringUtils.isBlank(request.getParameter(ITEMS))){
                    log.debug("items parameter is null/blank in getbackwardrefs");
                }
                else{
                String srcPath = URLDecoder.decode(request.getParameter(ITEMS), "UTF-8");
                String[] srcPaths = srcPath.split(";");                
                Map<String, List<BackwardRefModel>> json = linkManager.getBackwardLinks(session, queryManager,srcPaths);
                // Any value of detailed, even an empty one, selects the UI form built by
                // getBackLinksUIData; without that parameter the raw map is pretty-printed using
                // BackwardRefModel's own serializer.
                String detailed = request.getParameter("detailed");
                if(detailed!=null){
                    JSONArray array = getBackLinksUIData(json, session);
                    responseMsg = array.toString();                                                                        
                }
                else{
                // This local Gson hides the static one, so the @Expose filter and ReferenceAdapter
                // do not apply to this output.
                Gson gson = new GsonBuilder()
                      .registerTypeAdapter(BackwardRefModel.class, BackwardRefModel.getSerializer())
                      .setPrettyPrinting()
                      .create();
                responseMsg = gson.toJson(json);
                }  
                }              
                response.setStatus(HttpServletResponse.SC_OK);
                response.setContentType("application/json;charset=utf-8");
                response.getWriter().write(responseMsg);
                response.getWriter().flush();
                response.getWriter().close();
            }

            else if(operation.equals("bulkmove"))
            {   linkManager.moveInBatches(request, response);
            }

            else if(operation.equals("bulkmove.msgs"))
            {   linkManager.moveInBatchesMsgs(request, response);               
            }

            else if(operation.equals("fixlinks"))
            {
                // No body or status is set here, so once fixPathLinks returns the client gets the
                // container's default response.
                linkManager.fixPathLinks(request);
            }
            else if(operation.equals("appenduuid")){
                String json = linkManager.appendUUID(request);
                response.setStatus(HttpServletResponse.SC_OK);
                response.setContentType("application/json;charset=utf-8");
                response.getWriter().write(json);
                response.getWriter().flush();
                response.getWriter().close();
            }
            else if(operation.equals("uuid.fixlinks"))
            {
                // srcs may repeat to give several sources; the last argument to fixUuidLinks is
                // passed as null.
                String[] srcs = request.getParameterValues("srcs");
                String dest = request.getParameter("dest");
                linkManager.fixUuidLinks(srcs, dest, mimeTypeService, resolver, null);
            }
            else if(operation.equals("linkstatus")){
                // Unlike getrefs, this operation and the three after it split items without URL
                // decoding, and a missing items parameter throws into the 432 branch.
                String[] items = request.getParameter(ITEMS).split(";");
                HashMap<String, Boolean> json = new HashMap<>();
                linkManager.getLinksStatus(session, items, json);
                response.setStatus(HttpServletResponse.SC_OK);
                response.setContentType("application/json;charset=utf-8");
                response.getWriter().write(gson.toJson(json));
            }
            else if(operation.equals("categorizelinks")){
                String[] items = request.getParameter(ITEMS).split(";");
                HashMap<String, Object> json = new HashMap<>();
                linkManager.categorizeLinks(session,resolver, items, json);
                response.setStatus(HttpServletResponse.SC_OK);
                response.setContentType("application/json;charset=utf-8");
                response.getWriter().write(gson.toJson(json));
            }else if(operation.equals("getfullrefs"))
            {
                // getfullrefs and getconrefs differ only in the LinkManager method they call; both
                // pair the ditamap parameter with the items paths.
                String ditamap= request.getParameter("ditamap");
                String[] srcPaths = request.getParameter(ITEMS).split(";");
                HashMap<String, Object> json = new HashMap<>();
                linkManager.getFullLinks(session, ditamap, srcPaths, json);
                response.setStatus(HttpServletResponse.SC_OK);
                response.setContentType("application/json;charset=utf-8");
                response.getWriter().write(gson.toJson(json));
            }else if(operation.equals("getconrefs"))
            {
                String ditamap= request.getParameter("ditamap");
                String[] srcPaths = request.getParameter(ITEMS).split(";");
                HashMap<String, Object> json = new HashMap<>();
                linkManager.getConrefs(session, ditamap, srcPaths, json);
                response.setStatus(HttpServletResponse.SC_OK);
                response.setContentType("application/json;charset=utf-8");
                response.getWriter().write(gson.toJson(json));
            }
            else if(operation.equals("addasyncmoveprop")){
                // Every parameter here except uncheckedbackwardRefs must be present, because
                // URLDecoder.decode throws on null; a missing uncheckedbackwardRefs becomes "".
                String srcPathString = URLDecoder.decode(request.getParameter("srcPath"), "UTF-8");
                String destPath = URLDecoder.decode(request.getParameter("destPath"), "UTF-8");
                String destNames = URLDecoder.decode(request.getParameter("destNames"), "UTF-8");
                String forwardRefs = URLDecoder.decode(request.getParameter("forwardRefs"), "UTF-8");
                String backwardRefs = URLDecoder.decode(request.getParameter("backwardRefs"), "UTF-8");
                String uncheckedbackwardRefs = request.getParameter("uncheckedbackwardRefs") != null ? URLDecoder.decode(request.getParameter("uncheckedbackwardRefs"), "UTF-8") : "";
                String allAssets = URLDecoder.decode(request.getParameter("allassets"), "UTF-8");
                // Boolean.valueOf gives true only for "true" in any letter case; a missing or any
                // other value gives false.
                Boolean rename = Boolean.valueOf(request.getParameter("rename"));
                HashMap<String, Object> json = new HashMap<>();
                AsyncMoveModel asyncMoveModel = new AsyncMoveModel(srcPathString, destPath, destNames, forwardRefs, backwardRefs, uncheckedbackwardRefs, allAssets, rename);
                linkManager.addAsyncPropertyToNode(session, asyncMoveModel, json);
                response.setStatus(HttpServletResponse.SC_OK);
                response.setContentType("application/json;charset=utf-8");
                response.getWriter().write(gson.toJson(json));
            }
            else if(operation.equals("removeasyncmoveprop")){
                // srcPath is used exactly as received, without the extra URL decoding applied in
                // addasyncmoveprop; removeAsyncPropertyToNode is static, so it is called on the
                // class.
                String srcPathString = request.getParameter("srcPath");
                HashMap<String, Object> json = new HashMap<>();
                LinkManager.removeAsyncPropertyToNode(session, srcPathString, json);
                response.setStatus(HttpServletResponse.SC_OK);
                response.setContentType("application/json;charset=utf-8");
                response.getWriter().write(gson.toJson(json));
            }
     
        }
        catch(Exception e) {
            // Logged at info level; the client sees only the exception's toString as the body.
            log.info("Error! in LinkManager API",e);
            response.setStatus(432);
			response.getWriter().write(e.toString());
            response.getWriter().flush();
            response.getWriter().close();
        }
    }

    // Returns null when the map is null or has no backwardRefs entry; otherwise it returns one
    // JSON object per BackwardRefModel, in list order.
    private JSONArray getBackLinksUIData(Map<String, List<BackwardRefModel>> backWardLinks, Session session) {
        if(backWardLinks != null && backWardLinks.get("backwardRefs") != null){
            List<BackwardRefModel> backRefs = backWardLinks.get("backwardRefs");
            JSONArray jsonArray = new JSONArray();
            backRefs.forEach((backRef)->{
                jsonArray.put(getBackLinksJson(backRef, session));
            });
            return jsonArray;
        }
        return null;
    }

    private JSONObject getBackLinksJson(BackwardRefModel backwardRefModel, Session session) {
        JSONObject jsonObject = new JSONObject();
        // The refs array is put into the object before it is filled; org.json keeps the same array
        // instance, so the entries added below still appear in the result.
        JSONArray jsonArray = new JSONArray();
        try{
            jsonObject.put("path", backwardRefModel.getPath());
            jsonObject.put("refs", jsonArray);
        }
        catch(JSONException e1){
            log.warn("Error: Failed to put data in JSON object for backref API",e1);
            // Returning null here makes the caller append a null element to its array.
            return null;
        }
        backwardRefModel.getRefs().stream().filter((ref)->{
            // Only non-null references whose extension is in UtilConstants.DITAMAP_EXT_LIST are
            // listed; references of any other kind are dropped from the UI data.
            return ref != null && PathUtils.checkExtension(ref, UtilConstants.DITAMAP_EXT_LIST);
        }).forEach((ref)->{
            JSONObject refObject = new JSONObject();
            try{
                refObject.put("guid", UuidUtils.getUUID(ref, session));
                refObject.put("title", FileUtils.getDocumentTitle(ref, session));
                refObject.put("path", ref);
            }
            catch(JSONException e2){
                // The object is appended even when a put failed, so an entry may lack guid, title
                // or path.
                log.warn("Error: Failed adding data in JSON object to serialize backreferences",e2);
            }
            jsonArray.put(refObject);
        });
        return jsonObject;
    }

    @SuppressWarnings("unused")
    protected void bindLinkManager(LinkManager linkManager) {
        this.linkManager = linkManager;
    }

    @SuppressWarnings("unused")
    protected void unbindLinkManager(LinkManager linkManager) {
        if (this.linkManager == linkManager) {
            this.linkManager = null;
        }
    }

    @SuppressWarnings("unused")
    protected void bindMimeTypeService(MimeTypeService mimeTypeService) {
        this.mimeTypeService = mimeTypeService;
    }

    // As with the LinkManager binding, the field is cleared only when the departing service is the
    // one currently held.
    @SuppressWarnings("unused")
    protected void unbindMimeTypeService(MimeTypeService mimeTypeService) {
        if (this.mimeTypeService == mimeTypeService) {
            this.mimeTypeService = null;
        }
    }
}
