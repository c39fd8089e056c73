/*
 * Serves GET /bin/dxml/config, returning one JSON object of five flags that the editor reads. The
 * values come from a configuration service, the environment, static settings and the
 * duplicate-detection service. OSGi injects these services through the bind and unbind methods.
 * Any exception during the request produces a 400 response that carries a technical-error
 * description.
 */
package com.adobe.fmdita.xmleditor.core.servlets;

import com.adobe.dxml.common.dto.error.DxmlApiError;
import com.adobe.dxml.common.dto.error.DxmlErrorCodes;
import com.adobe.dxml.upload.detectduplicate.DetectDuplicateService;
import com.adobe.fmdita.common.Environment;
import com.adobe.fmdita.common.ResponseUtils;
import com.adobe.fmdita.service.ConfigManagerUtil;
import com.adobe.fmdita.servlets.ImportServlet;
import com.google.gson.Gson;

import java.io.IOException;
import java.util.HashMap;
import java.util.Map;

import org.apache.felix.scr.annotations.Reference;
import org.apache.felix.scr.annotations.sling.SlingServlet;
import org.apache.sling.api.SlingHttpServletRequest;
import org.apache.sling.api.SlingHttpServletResponse;
import org.apache.sling.api.servlets.SlingAllMethodsServlet;
import org.apache.sling.commons.osgi.PropertiesUtil;
import org.osgi.service.cm.ConfigurationAdmin;
import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

/**
 * Servlet provides the Application Configuration's.
 */
@SlingServlet(paths = "/bin/dxml/config", methods = "GET", metatype = false)
public class ApplicationConfigServlet extends SlingAllMethodsServlet
{

    /** logger for the servlet. */
    private static final Logger LOG = LoggerFactory.getLogger(ApplicationConfigServlet.class);
    /** OSGi service for configuration. */
    @Reference
    private ConfigurationAdmin configAdmin;
    /** OSGi service for detecting duplicates. */
    @Reference
    transient DetectDuplicateService detectDuplicateService;
    /** 
     *  OSGi service for retrieving all OSGi config
     */
    @Reference
    ConfigManagerUtil cfgMgr;

    /**
     * {@inheritDoc}
     */
    @Override
    protected void doGet(SlingHttpServletRequest request, SlingHttpServletResponse response) throws IOException
    {
        try
        {
            response.setContentType("application/json;charset=utf-8");
            
            // Reads the "create.ver.new.content" setting; it becomes false when the setting is
            // missing or not a boolean.
            Boolean createversionval = PropertiesUtil.toBoolean(cfgMgr.getConfig("create.ver.new.content"),false);
            
            
            Map<String, Object> metadata = new HashMap<>();
            metadata.put("isuuid", Environment.isUUID());
            // True when either the setting is on or UUID mode is active; for example, with the
            // setting false and UUID mode on, the value is true.
            metadata.put("createversion", createversionval||Environment.isUUID());
            // Unlike "createversion", this value comes straight from the import servlet's static
            // setting and is not combined with UUID mode.
            metadata.put("createversionosgi", ImportServlet.getValueOfCreateVersion());
            metadata.put("detect_duplicate", detectDuplicateService.getDuplicateAssetConfig());
            metadata.put("canoverwrite", ImportServlet.getValueOfCanOverwrite());

            // Gson turns the map into one flat object keyed by the five names above.
            Gson gson = new Gson();
            String metadatajson = gson.toJson(metadata);

            response.getWriter().println(metadatajson);
            response.setStatus(200);
        }
        catch (Exception ex)
        {
            // This covers a missing service as well as a failing lookup, and reports both with the
            // same technical error code.
            DxmlApiError error = new DxmlApiError(DxmlErrorCodes.TECHNICAL_ERROR, ex.getMessage());
            LOG.warn("Error: {}", error, ex);
            ResponseUtils.updateStatusOfResponse(response, 400, error.toString(), "application/json;charset=utf-8");
        }
    }

	protected void bindConfigAdmin(final ConfigurationAdmin configAdmin) {
		this.configAdmin = configAdmin;
	}
	
	protected void unbindConfigAdmin(final ConfigurationAdmin admin) {
		// The field is cleared only when the instance being unbound is the one currently held, so
		// a stale unbind cannot drop a newer binding.
		if (this.configAdmin == admin) {
			this.configAdmin = null;
		}
	}
	
	protected void bindDetectDuplicateService(final DetectDuplicateService detectDuplicateService) {
		this.detectDuplicateService = detectDuplicateService;
	}

	protected void unbindDetectDuplicateService(DetectDuplicateService service) {
		if (this.detectDuplicateService == service) {
			this.detectDuplicateService = null;
		}
	}
	
	protected void bindCfgMgr(final ConfigManagerUtil util) {
		this.cfgMgr = util;
	}

	protected void unbindCfgMgr(ConfigManagerUtil util) {
		if (this.cfgMgr == util) {
			this.cfgMgr = null;
		}
	}

}
