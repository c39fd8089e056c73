/*
 * Serves /bin/fmdita/crossmap for reading and saving cross-map settings, the links from a topic to
 * the map and context used when publishing it. GET loads the PublishReferenceMapper for settingID
 * with the caller's session, converts its entries into CrossMapSettings and returns them as JSON.
 * POST parses the settingData JSON into CrossMapSettings, copies it onto a mapper and writes that
 * mapper under settingID. Any exception in either handler is logged and answered with 400 and a
 * DxmlApiError body.
 */
package com.adobe.fmdita.outputservlet;

import com.adobe.dxml.common.dto.error.DxmlApiError;
import com.adobe.dxml.common.dto.error.DxmlErrorCodes;
import com.adobe.fmdita.common.ResponseUtils;
import com.adobe.fmdita.link.LinkManager;
import com.adobe.fmdita.output.PublishReference;
import com.adobe.fmdita.output.PublishReferenceMapper;
import com.adobe.fmdita.output.PublishReferenceMapperImpl;
import com.adobe.model.CrossMapSettings;
import com.google.gson.Gson;

import java.io.IOException;

import javax.jcr.Session;
import javax.servlet.http.HttpServletResponse;

import org.apache.felix.scr.annotations.Reference;
import org.apache.felix.scr.annotations.sling.SlingServlet;
import org.apache.sling.api.SlingHttpServletRequest;
import org.apache.sling.api.SlingHttpServletResponse;
import org.apache.sling.api.resource.ResourceResolver;
import org.apache.sling.api.servlets.SlingAllMethodsServlet;
import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

@SlingServlet(
        paths="/bin/fmdita/crossmap",
        methods = "POST,GET",
        metatype = false)

 /**
 * Servlet to get/set cross map settings.
 */
public class CrossMapServlet extends SlingAllMethodsServlet {

    @Reference
    LinkManager linkManager;

    /**
     * The logger is named after the runtime class, so a subclass logs under its own name.
     */
    protected final Logger log = LoggerFactory.getLogger(this.getClass());
    private static final long serialVersionUID = -977848920563975122L;

    @Override
    public void doGet(final SlingHttpServletRequest request,
                         final SlingHttpServletResponse response) throws IOException {
        log.info( "Processing request for Back references" );
        try {
            ResourceResolver resourceResolver = request.getResourceResolver();
            Session session = resourceResolver.adaptTo(Session.class);
            // settingID selects which stored settings are loaded; it is passed to the mapper
            // unchecked.
            String settingID = request.getParameter("settingID");
            PublishReferenceMapper refMapper = PublishReferenceMapperImpl.getInstance(settingID, session);
            Gson gson = new Gson();
            ResponseUtils.sendSuccessResponse(response, gson.toJson(getData(refMapper)));
        } catch (Exception e) {
            DxmlApiError error = new DxmlApiError(DxmlErrorCodes.TECHNICAL_ERROR, "Failed to get cross map settings");
            log.warn("Error: Unable to execute doGet in CrossMapServelet due to {}", error, e);
            ResponseUtils.updateStatusOfResponse(response, HttpServletResponse.SC_BAD_REQUEST, error.toString(), "application/json;charset=utf-8");
        }
    }

    /**
     * Copies the use-latest flag and adds one CrossMapItem per mapper entry, built from the
     * entry's value (reference, map and context IDs); entry keys are not used.
     */
    private CrossMapSettings getData(PublishReferenceMapper refMapper) {
            CrossMapSettings crossMapSettings = new CrossMapSettings();
            crossMapSettings.setUseLatest(refMapper.isUseLatestOutput());
            refMapper.getEntries().stream().forEach(entry-> {
                PublishReference reference = entry.getValue();
                crossMapSettings.addCrossMapItem(new CrossMapSettings.CrossMapItem(reference.getReferenceID(),
                        reference.getMapID(), reference.getContextID()));
            });
            return crossMapSettings;
    }

    @Override
    public void doPost(final SlingHttpServletRequest request,
                      final SlingHttpServletResponse response) throws IOException {
        try{
            log.info( "Processing request to save preset data" );
            ResourceResolver resourceResolver = request.getResourceResolver();
            Session session = resourceResolver.adaptTo(Session.class);
            String settingID = request.getParameter("settingID");
            // settingData must be the JSON form of CrossMapSettings, the same shape doGet returns.
            String data = request.getParameter("settingData");

            boolean saved = writeSettings(settingID, data, session);
            // A false result from writeSettings is answered with 304 Not Modified and an empty
            // body, not an error.
            if(saved) {
                ResponseUtils.sendSuccessResponse(response, "");
            } else {
                ResponseUtils.sendErrorResponse(response, "", HttpServletResponse.SC_NOT_MODIFIED);
            }
        } catch (Exception e) {
            DxmlApiError error = new DxmlApiError(DxmlErrorCodes.TECHNICAL_ERROR, "Failed to update cross map settings");
            log.warn("Error: Unable to execute doGet in CrossMapServelet due to {}", error, e);
            ResponseUtils.updateStatusOfResponse(response, HttpServletResponse.SC_BAD_REQUEST, error.toString(), "application/json;charset=utf-8");
        }
    }

    private boolean writeSettings(final String path, final String settingData, final Session session) {
        Gson gson = new Gson();
        // Gson returns null for a null settingData, so the next line throws NullPointerException,
        // which doPost turns into 400.
        CrossMapSettings settings = gson.fromJson(settingData, CrossMapSettings.class);
        PublishReferenceMapper mapper = PublishReferenceMapperImpl.getInstance();
        mapper.setUseLatestOutput(settings.isUseLatest());
        settings.getCrossMapItems().forEach(item-> {
            // Each item's preset fills the third PublishReference argument, the slot that getData
            // reads back as the context ID.
            mapper.setReference(item.getTopicUUID(), new PublishReference(item.getTopicUUID(), item.getMapUUID(), item.getPreset()));
        });
        // The path argument is the request's settingID, so settings are written where doGet later
        // loads them.
        return PublishReferenceMapperImpl.writeSettings(path, mapper, session);
    }

    protected void bindLinkManager(final LinkManager linkManager) {
        this.linkManager = linkManager;
    }

    /**
     * Clears the reference only when the departing instance is the one held.
     */
    protected void unbindLinkManager(final LinkManager linkManager) {
        if(this.linkManager == linkManager) {
            this.linkManager = null;
        }
    }

}
