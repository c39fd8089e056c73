/*
 * Reports version information for one repository asset in answer to GET requests. doGet decodes
 * the source parameter and calls getAssetVersionDetails. That method reads the JCR version history
 * and the asset's base version, decides whether the base version is the newest, fetches its labels
 * through AssetVersionManager and adds the DirtyChecker status. The resulting map is serialized
 * with Gson. A missing source gives a 400 through sendError, errors inside the lookup give a 400
 * with no body, and any other failure gives a 400 with a TECHNICAL_ERROR JSON body.
 */
package com.adobe.fmdita.xmleditor.core.servlets;

import com.adobe.dxml.common.dto.error.DxmlApiError;
import com.adobe.dxml.common.dto.error.DxmlErrorCodes;
import com.adobe.fmdita.common.ResponseUtils;
import com.adobe.fmdita.xmleditor.dto.DirtyStatusDto;
import com.adobe.fmdita.xmleditor.services.DirtyChecker;
import com.adobe.fmdita.xmleditor.utils.CommonUtils;
import com.adobe.granite.asset.api.AssetVersion;
import com.adobe.granite.asset.api.AssetVersionManager;
import com.google.gson.Gson;

import java.io.IOException;
import java.net.URLDecoder;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.Iterator;
import java.util.List;
import java.util.Map;

import javax.jcr.Node;
import javax.jcr.NodeIterator;
import javax.jcr.RepositoryException;
import javax.jcr.Session;
import javax.jcr.UnsupportedRepositoryOperationException;
import javax.jcr.version.Version;
import javax.jcr.version.VersionHistory;
import javax.servlet.http.HttpServletResponse;

import org.apache.felix.scr.annotations.Reference;
import org.apache.felix.scr.annotations.sling.SlingServlet;
import org.apache.sling.api.SlingHttpServletRequest;
import org.apache.sling.api.SlingHttpServletResponse;
import org.apache.sling.api.resource.ResourceResolver;
import org.apache.sling.api.servlets.SlingAllMethodsServlet;
import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

/**
*
* Servlet to get the details of the asset version.
*
*/
@SlingServlet(paths = { "/bin/fmdita/xmleditor/assetversiondetails" }, methods = "GET", metatype = false)
public class AssetVersionDetailsServlet extends SlingAllMethodsServlet {
    
    // Supplies the dirty status added to each successful result; it is null until bound.
    @Reference
    DirtyChecker dirtyChecker;
    
    private static final long serialVersionUID = 5300059146384974653L;
    
    private static final Logger LOG = LoggerFactory.getLogger(AssetVersionDetailsServlet.class);
    
    protected void doGet(SlingHttpServletRequest req, SlingHttpServletResponse resp) throws IOException{
        try {
            // Falls back to UTF-8 when the request names no character encoding, so the decode
            // below always has a charset.
            String encoding = req.getCharacterEncoding() == null ? "UTF-8" : req.getCharacterEncoding();
            // get the name of the input
            String sourcePath = req.getParameter("source");
            
            // if input is not present, then just error
            if (sourcePath == null) {
                resp.sendError(HttpServletResponse.SC_BAD_REQUEST, "No sourcePath specified.");
                LOG.warn("Error: AssetVersionDetailsServlet Operation, no sourcePath specified.");
            } else {
                // Decodes percent escapes, for example "%2Fcontent%2Fdam%2Fa.xml" becomes
                // "/content/dam/a.xml"; a "+" also becomes a space.
                sourcePath = URLDecoder.decode(sourcePath, encoding);
                
                try {
                    Map<String, Object> res = getAssetVersionDetails(req, sourcePath);
                    
                    Gson gson = new Gson();
                    resp.setContentType("application/json;charset=utf-8");
                    
                    resp.getWriter().print(gson.toJson(res));
                    resp.setStatus(HttpServletResponse.SC_OK);
                } catch (Exception e) {
                    LOG.warn("Error: ", e);
                    resp.sendError(HttpServletResponse.SC_BAD_REQUEST);
                    LOG.warn("Error: AssetVersionDetailsServlet Operation, could not obtain Session object.", e);
                }
            }
        } catch (Exception e) {
            DxmlApiError error = new DxmlApiError(DxmlErrorCodes.TECHNICAL_ERROR, e.getMessage());
            LOG.warn("Error: {}", error, e);
            ResponseUtils.updateStatusOfResponse(resp, HttpServletResponse.SC_BAD_REQUEST,
                error.toString(), "application/json;charset=utf-8");
        }
    }
    
    // Repository errors are logged and swallowed, and the map is returned as it stands; it is
    // still empty at either catch, because every entry is put only after the last lookup, so the
    // caller then serializes an empty object.
    private Map<String, Object> getAssetVersionDetails(SlingHttpServletRequest req, String path){
        
        Map<String, Object> res = new HashMap<>();
        String[] verLabels = null;
        
        
        try {
            ResourceResolver resolver = req.getResourceResolver();
            Session session = req.getResourceResolver().adaptTo(Session.class);
            
            VersionHistory versionHistory = session.getWorkspace().getVersionManager().getVersionHistory(path);
            
            CommonUtils commonUtils = new CommonUtils();
            
            Version baseVersion = commonUtils.getBaseVersion(session, path);
            
            String versionName = baseVersion.getName();
            
            String versionHistoryPath = versionHistory.getPath();
            
            Node versionHistoryNode = session.getNode(versionHistoryPath);
            
            NodeIterator nodeIter = versionHistoryNode.getNodes();
            
            boolean isLatest = true; // by default, assume current version is latest.
            
            List<String> sortedVersionHistory = new ArrayList<>();
            
            // The children of the version history node are the versions plus the label container;
            // the label node and the root version are skipped so only actual versions are
            // collected.
            while (nodeIter.hasNext()) {
                Node nextNode = nodeIter.nextNode();
                if (!nextNode.getName().equals("jcr:versionLabels") && !"jcr:rootVersion".equals(nextNode.getName())) {
                    sortedVersionHistory.add(nextNode.getName());
                }
            }
            
            String[] versions = sortedVersionHistory.toArray(new String[0]);
            // The sorted array drives the latest check: the base version counts as latest unless
            // some name follows it. Example: three sorted names with the base at index 1 give 1 +
            // 1 < 3, so isLatest becomes false; at index 2 it stays true, as it also does when the
            // base name is not found at all.
            CommonUtils.sortVersions(versions);
            for (int i = 0; i < versions.length; i++) {
                if (versionName.equals(versions[i]) && ((i + 1) < versions.length)) {
                    LOG.debug("Found asset version in version history, but its not the latest version");
                    isLatest = false;
                    break;
                }
            }
            
            // When the base version is the root version, labels are skipped and the version name
            // is reported as an empty string.
            if (!"jcr:rootVersion".equals(versionName)) {
                // Using AssetVersionManager to get proper labels on the version
                AssetVersionManager versionManager = resolver.adaptTo(AssetVersionManager.class);
                // Labels are read through AssetVersionManager; the loop stops at the first version
                // whose name matches the base version and leaves verLabels null if none does.
                Iterator<? extends AssetVersion> assetversions = versionManager.listVersions(path);
                while (assetversions.hasNext()) {
                    AssetVersion thisVer = assetversions.next();
                    if (versionName.equals(thisVer.getName())) {
                        verLabels = thisVer.getLabels();
                        LOG.debug("Found Labels on requested version");
                        break;
                    }
                }
                
                LOG.debug("Found Labels on requested version");
            } else {
                LOG.debug("Version name of the requested file is root version, return blank in this case");
                versionName = "";
            }
            
            // get all of the properties in a Dirty Status format
            DirtyStatusDto dirtyStatus = dirtyChecker.getDirtyStatus(path, session);
            // Clears the dirty status's own current version before it is serialized into the
            // result.
            dirtyStatus.setCurrentVersion(null);
            
            // add information to the result
            res.put("currentVersion", versionName);
            res.put("isLatest", isLatest);
            res.put("dirtyStatus", dirtyStatus);
            // Counts only the versions collected above, so the root version is not included.
            res.put("versionCount", versions.length);
            // set the list of labels
            if (verLabels != null) {
                // The versionLabels key is left out, rather than sent empty, when no matching
                // version was found.
                res.put("versionLabels", verLabels);
            }
            
            return res;
        }
        catch (UnsupportedRepositoryOperationException ex) {
            LOG.warn("Error: in in getting version information", ex);
        }
        catch (RepositoryException ex) {
            LOG.warn("Error: in getAssetVersionDetails(): ", ex);
        }
        
        return res;
    }

    protected void bindDirtyChecker(DirtyChecker dirtyChecker) {
        this.dirtyChecker = dirtyChecker;
    }

    // Clears the field only when the departing checker is the one held, so a newer binding is
    // kept.
    protected void unbindDirtyChecker(DirtyChecker checker) {
        if (this.dirtyChecker == checker) {
            this.dirtyChecker = null;
        }
    }
}
