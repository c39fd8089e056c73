/*
 * Serves GET requests that return one service's configuration values as JSON. The `api` request
 * parameter picks the service and is matched without regard to case. The three OSGi service
 * references are set and cleared through the bind and unbind methods, and `doGet` reads whichever
 * instance is current on each request. Any failure, including a missing or unknown api name,
 * becomes a 400 response carrying a DxmlApiError body.
 */
package com.adobe.fmdita.rest;

import com.adobe.dxml.common.dto.error.DxmlApiError;
import com.adobe.dxml.common.dto.error.DxmlErrorCodes;
import com.adobe.fmdita.common.ResponseUtils;
import com.adobe.fmdita.output.OutputJobManager;
import com.adobe.fmdita.service.ConfigManagerUtil;
import com.adobe.fmdita.service.XmlEditorConfigService;
import com.google.gson.Gson;

import java.io.IOException;
import java.util.Map;

import org.apache.commons.lang.StringUtils;
import org.apache.felix.scr.annotations.Reference;
import org.apache.felix.scr.annotations.sling.SlingServlet;
import org.apache.sling.api.SlingHttpServletRequest;
import org.apache.sling.api.SlingHttpServletResponse;
import org.apache.sling.api.servlets.SlingAllMethodsServlet;
import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

/**
 * The Class ConfigApi.
 */
@SlingServlet(
        paths = "/bin/fmdita/componentconfig",
        methods = { "GET" }, metatype = false)
public class ConfigApi extends SlingAllMethodsServlet {

    private static final long serialVersionUID = 2398426539166789517L;

    // Accepted values of the `api` parameter. The request value is upper-cased before matching, so
    // `xmlEditor` and `XMLEDITOR` both select `XMLEDITOR`.
    enum APIs{
        XMLEDITOR,
        CONFIGMGR,
        OUTPUTJOBMANAGER
    }
    /** The log. */
    private static final Logger log = LoggerFactory
            .getLogger(ConfigApi.class);
    public static final String API_PARAM="api";


    // `transient` keeps these service references out of the servlet's Java serialization. They are
    // filled in by the bind methods below.
    @Reference
    transient XmlEditorConfigService xmlEditorConfigService;

    @Reference
    transient ConfigManagerUtil configManager;

    @Reference
    transient OutputJobManager outputJobManager;
    /*
         * (non-Javadoc)
         *
         * @see
         * org.apache.sling.api.servlets.SlingAllMethodsServlet#doGet(org.apache
         * .sling.api.SlingHttpServletRequest,
         * org.apache.sling.api.SlingHttpServletResponse)
         */
    @Override
    protected void doGet(SlingHttpServletRequest request,
                         SlingHttpServletResponse response) throws IOException {
        try {
            String api = request.getParameter(API_PARAM);
            log.info("Processing request for API info {}", api);
            // `valueOf` throws on an unknown name. A missing parameter stays null after
            // `upperCase`, and `valueOf(null)` throws too. Both cases land in the catch below and
            // get a 400.
            APIs apiName = APIs.valueOf(StringUtils.upperCase(api));
            Map<String, Object> values;
            if(apiName == APIs.XMLEDITOR) {
                values = xmlEditorConfigService
                        .getValues();
            } else if(apiName == APIs.CONFIGMGR) {
                values = configManager
                        .getValues();
            } else if(apiName ==APIs.OUTPUTJOBMANAGER) {
                values = outputJobManager
                        .getValues();
            } else {
                DxmlApiError error = new DxmlApiError(
                        DxmlErrorCodes.TECHNICAL_ERROR,"No such api");
                log.warn("Error: {} ", error);
                ResponseUtils.updateStatusOfResponse(response, 400,
                        error.toString(), "application/json;charset=utf-8");
                return;

            }

            // Each service returns a Map, which Gson writes out as a JSON object keyed by the
            // map's keys.
            Gson gson = new Gson();
            ResponseUtils.sendSuccessResponse(response, gson.toJson(values));

        } catch (Exception e) {

            // Any exception from parsing the name or from a service call ends here with status 400
            // and a generic message. That includes a call on a reference that has been unbound and
            // is null. The cause is only logged.
            DxmlApiError error = new DxmlApiError(
                    DxmlErrorCodes.TECHNICAL_ERROR,
                    "Error in getting config from Config Api");
            log.warn("Error: processing request to config api {}", error, e);
            ResponseUtils.updateStatusOfResponse(response, 400,
                    error.toString(), "application/json;charset=utf-8");

        }
    }

    /**
     * Binds the xml Editor config service
     *
     * @param xmlEditorConfigService
     */
    protected void bindXmlEditorConfigService(
            XmlEditorConfigService xmlEditorConfigService) {
        this.xmlEditorConfigService = xmlEditorConfigService;
    }

    /**
     * Unbinds the Xml editor Config service
     *
     * @param xmlEditorConfigService
     */
    protected void unbindXmlEditorConfigService(
            XmlEditorConfigService xmlEditorConfigService) {
        // Clears the field only when the departing service is the one currently held. An unbind
        // that arrives after a newer bind therefore does not wipe out the replacement.
        if (this.xmlEditorConfigService == xmlEditorConfigService) {
            this.xmlEditorConfigService = null;
        }
    }

    /**
     * Binds the Config manager util
     *
     * @param configManager
     */
    protected void bindConfigManager(ConfigManagerUtil configManager) {
        this.configManager = configManager;
    }

    /**
     * Unbinds the config manager util
     *
     * @param configManager
     */
    protected void unbindConfigManager(ConfigManagerUtil configManager) {
        if (this.configManager == configManager) {
            this.configManager = null;
        }
    }

    /**
     * Binds the output job manager
     * @param outputJobManager
     */
    protected void bindOutputJobManager(OutputJobManager outputJobManager) {
        this.outputJobManager = outputJobManager;
    }

    /**
     * Unbinds the output job manager
     * @param outputJobManager
     */
    protected void unbindOutputJobManager(OutputJobManager outputJobManager) {
        if (this.outputJobManager == outputJobManager) {
            this.outputJobManager = null;
        }
    }
}
