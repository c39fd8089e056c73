/*
 * Serves GET requests that list the output presets for a map path, grouped under localPresets and
 * globalPresets. The servlet reads the mapPath, folderProfileId and type parameters, checks and
 * URL-decodes them, and then makes two calls to PresetAPIService. The first, getAllPresets,
 * collects the presets; the second, addLastPublishingMetadata, fills each preset's last published
 * output path and log file in that same map. The map is then written out as JSON through the
 * shared Gson instance. Parameter errors return 400 and any exception returns 500.
 */
package com.adobe.fmdita.rest.presets;

import com.adobe.dxml.common.dto.error.DxmlApiError;
import com.adobe.dxml.common.dto.error.DxmlErrorCodes;
import com.adobe.fmdita.common.Environment;
import com.adobe.fmdita.common.ResponseUtils;
import com.adobe.fmdita.ditamaputils.PublishUtils;
import com.adobe.fmdita.output.Preset;

import java.io.IOException;
import java.net.URLDecoder;
import java.util.List;
import java.util.Map;

import javax.jcr.Session;
import javax.servlet.ServletException;
import javax.servlet.http.HttpServletResponse;

import org.apache.felix.scr.annotations.Reference;
import org.apache.felix.scr.annotations.sling.SlingServlet;
import org.apache.sling.api.SlingHttpServletRequest;
import org.apache.sling.api.SlingHttpServletResponse;
import org.apache.sling.api.resource.ResourceResolver;
import org.apache.sling.api.servlets.SlingSafeMethodsServlet;
import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

/**
 * Get the list of presets for the given input publishing path
 *
 */
@SlingServlet(paths = "/bin/guides/presets", methods = { "GET" })
public class PresetsAPI extends SlingSafeMethodsServlet {

    private static final Logger log = LoggerFactory
            .getLogger(PresetsAPI.class);

    public static final String UUID = "UUID";
    public static final String FOLDER_PROFILE_ID = "folderProfileId";
    public static final String MAP_PATH = "mapPath";
    public static final String TYPE = "type";

    @Reference
    PresetAPIService presetAPIService;

	@Override
	protected void doGet(SlingHttpServletRequest request,
                         SlingHttpServletResponse response) throws ServletException, IOException {
        try {
            ResourceResolver resourceResolver = request.getResourceResolver();
            Session session = resourceResolver.adaptTo(Session.class);
            String mapPath = request.getParameter(MAP_PATH);
            String type = request.getParameter(TYPE);
            // The comparison ignores case, so type=uuid also counts. An absent type gives null,
            // which yields false, and mapPath is then treated as a repository path.
            boolean isTypeUUID = UUID.equalsIgnoreCase(type);
            // A UUID type is rejected on servers where Environment.isUUID() is false, and this
            // check runs before mapPath is checked. These early 400 replies set no content type,
            // unlike the catch block.
            if(!Environment.isUUID() && isTypeUUID) {
                DxmlApiError error = new DxmlApiError(DxmlErrorCodes.INVALID_REQUEST_PARAMS, "Type is UUID for non GUID server");
                response.setStatus(HttpServletResponse.SC_BAD_REQUEST);
                response.getWriter().write(error.toString());
                return;
            }
            if (mapPath == null) {
                DxmlApiError error = new DxmlApiError(DxmlErrorCodes.INVALID_REQUEST_PARAMS,
                        "Missing request parameter: " + MAP_PATH);
                response.setStatus(HttpServletResponse.SC_BAD_REQUEST);
                response.getWriter().write(error.toString());
                return;
            }
            // The value is decoded once more on top of the servlet container's decoding, so %252F
            // arrives as %2F and becomes /, and a '+' becomes a space.
            mapPath = URLDecoder.decode((mapPath), "UTF-8");
            String folderProfileId = request.getParameter(FOLDER_PROFILE_ID);
            // A missing profile id becomes an empty string, which makes the service pick the
            // profile from the map path and fall back to the global profile. The value ALL selects
            // every valid profile.
            folderProfileId = folderProfileId != null ? URLDecoder.decode((folderProfileId), "UTF-8") : "";
            Map<String, List<Preset>> data = presetAPIService.getAllPresets(folderProfileId, mapPath, session,isTypeUUID);
            // This call must follow getAllPresets because it changes the Preset objects already in
            // data. It gets the raw mapPath and isTypeUUID so that it can resolve the UUID itself.
            presetAPIService.addLastPublishingMetadata(data, mapPath, session,isTypeUUID);
            response.setContentType("application/json;charset=utf-8");
            response.setStatus(HttpServletResponse.SC_OK);
            response.getWriter().println(PublishUtils.gson.toJson(data));
        } catch (Exception e) {
            DxmlApiError error = new DxmlApiError(
                    DxmlErrorCodes.CODE_ERROR, e.getMessage());
            log.warn("Error: {}", error, e);
            // Decoding, repository and service failures all come here and are reported as 500 with
            // CODE_ERROR.
            ResponseUtils.updateStatusOfResponse(response, HttpServletResponse.SC_INTERNAL_SERVER_ERROR, error.toString(), "application/json;charset=utf-8");
        }
	}
	
	protected void bindPresetAPIService(PresetAPIService presetAPIService) {
        this.presetAPIService = presetAPIService;
    }

    protected void unbindPresetAPIService(
            PresetAPIService service) {
        // The same identity check as in the bind/unbind pair keeps a newer binding from being
        // cleared by a late unbind.
        if (this.presetAPIService == service) {
            this.presetAPIService = null;
        }
    }

}
