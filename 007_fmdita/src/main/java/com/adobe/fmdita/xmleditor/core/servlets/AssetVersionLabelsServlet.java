/*
 * Returns the labels set on one named version of an asset in answer to GET requests. doGet needs
 * both path and fileVersion. It scans the versions listed by AssetVersionManager for the one whose
 * name equals fileVersion and writes that version's labels as a JSON object under "labels".
 * Missing parameters or a missing JCR session end with a 400 through sendError. A failure during
 * the lookup sets a 400 without a body, and any other exception gives a 400 with a TECHNICAL_ERROR
 * JSON body.
 */
package com.adobe.fmdita.xmleditor.core.servlets;

import com.adobe.dxml.common.dto.error.DxmlApiError;
import com.adobe.dxml.common.dto.error.DxmlErrorCodes;
import com.adobe.fmdita.common.ResponseUtils;
import com.adobe.granite.asset.api.AssetVersion;
import com.adobe.granite.asset.api.AssetVersionManager;

import java.io.IOException;
import java.util.Iterator;
import java.util.LinkedHashMap;
import java.util.Map;

import javax.jcr.Session;
import javax.servlet.http.HttpServletResponse;

import org.apache.felix.scr.annotations.sling.SlingServlet;
import org.apache.sling.api.SlingHttpServletRequest;
import org.apache.sling.api.SlingHttpServletResponse;
import org.apache.sling.api.resource.ResourceResolver;
import org.apache.sling.api.servlets.SlingAllMethodsServlet;
import org.json.JSONObject;
import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

/**
*
* Returns all the versions labels at specific asset version.
*
*/
@SlingServlet(paths = { "/bin/fmdita/xmleditor/assetversionlabels" }, methods = "GET", metatype = false)
public class AssetVersionLabelsServlet extends SlingAllMethodsServlet {
    
    private static final Logger LOG = LoggerFactory.getLogger(AssetVersionLabelsServlet.class);
    
    protected void doGet(SlingHttpServletRequest req, SlingHttpServletResponse resp) throws IOException{
        try {
            String assetPath = req.getParameter("path");
            String fileVersion = req.getParameter("fileVersion");
            
            if (assetPath == null) {
                resp.sendError(HttpServletResponse.SC_BAD_REQUEST, "No assetPath specified.");
                LOG.warn("Error: AssetVersionLabels Operation: No assetPath specified.");
                return;
            }
            
            if (fileVersion == null) {
                resp.sendError(HttpServletResponse.SC_BAD_REQUEST, "No fileVersion specified.");
                LOG.warn("Error: AssetVersionLabels Operation: No fileVersion specified.");
                return;
            }
            
            // The session is only checked for presence; the label lookup itself goes through
            // AssetVersionManager.
            Session session = req.getResourceResolver().adaptTo(Session.class);
            
            if (session == null) {
                resp.sendError(HttpServletResponse.SC_BAD_REQUEST);
                LOG.warn("Error: AssetVersionLabelsServlet Operation, could not obtain Session object.");
                return;
            }
            
            try {
                // find the labels
                LOG.debug("Find version labels for file : {} for version : {}", assetPath, fileVersion);
                
                String[] thisLabels = null;
                ResourceResolver resolver = req.getResourceResolver();
                AssetVersionManager assetVersionManager = resolver.adaptTo(AssetVersionManager.class);
                // Scans in listing order and stops at the first version named fileVersion; if none
                // matches, thisLabels stays null.
                Iterator<? extends AssetVersion> assetVersions = assetVersionManager.listVersions(assetPath);
                while (assetVersions.hasNext()) {
                    AssetVersion thisVer = assetVersions.next();
                    if (fileVersion.equals(thisVer.getName())) {
                        thisLabels = thisVer.getLabels();
                        LOG.debug("Found Labels on requested version");
                        break;
                    }
                }
                
                JSONObject propObj = new JSONObject();
                
                resp.setStatus(HttpServletResponse.SC_OK);
                resp.setContentType("application/json;charset=utf-8");
                
                // Each label is used as both key and value, and LinkedHashMap keeps the labels in
                // the order they came back while merging duplicates. Example: labels ["Draft",
                // "Final"] give {"labels":{"Draft":"Draft","Final":"Final"}}.
                Map<String, String> map = new LinkedHashMap<>();
                // An unknown version, or one without labels, yields {"labels":{}} with status 200.
                if (thisLabels != null) {
                    for (String labelStr : thisLabels) {
                        map.put(labelStr, labelStr);
                    }
                }
                
                propObj.put("labels", map);
                resp.getWriter().print(propObj);
            } catch (Exception ex) {
                resp.setStatus(HttpServletResponse.SC_BAD_REQUEST);
                LOG.warn("Error: getting asset version labels: ", ex);
            }
        } catch (Exception e) {
            DxmlApiError error = new DxmlApiError(DxmlErrorCodes.TECHNICAL_ERROR, e.getMessage());
            LOG.warn("Error: {}", error, e);
            ResponseUtils.updateStatusOfResponse(resp, HttpServletResponse.SC_BAD_REQUEST,
                error.toString(), "application/json;charset=utf-8");
        }
    }
}
