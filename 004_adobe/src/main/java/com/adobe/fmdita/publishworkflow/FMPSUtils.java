package com.adobe.fmdita.publishworkflow;

import com.adobe.fmdita.common.ClosableResourceFactory;
import com.adobe.fmdita.common.ClosableState;
import com.adobe.fmdita.common.DxmlUtilityService;
import com.adobe.fmdita.common.Environment;
import com.adobe.fmdita.common.FileUtils;

import java.text.MessageFormat;

import javax.jcr.Node;
import javax.jcr.RepositoryException;
import javax.jcr.Session;

import org.apache.commons.io.FilenameUtils;
import org.apache.commons.lang.StringUtils;
import org.apache.felix.scr.annotations.Component;
import org.apache.felix.scr.annotations.Properties;
import org.apache.felix.scr.annotations.Property;
import org.apache.felix.scr.annotations.Reference;
import org.apache.felix.scr.annotations.Service;
import org.osgi.framework.Constants;
import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

/**
 * Component wrapping FMPS utilities for use by the publish workflow.
 */

@Component
@Service(value = FMPSUtils.class)
@Properties({
        @Property(name = Constants.SERVICE_DESCRIPTION, value = "FrameMaker Publishlishing Server Utilities"),
        @Property(name = Constants.SERVICE_VENDOR, value = "Adobe")
})
public class FMPSUtils {
    private static final Logger log = LoggerFactory.getLogger(FMPSUtils.class);

    @Reference
    private ClosableResourceFactory closableResourceFactory;

    @Reference
    private DxmlUtilityService dxmlUtilityService;
    
    // Created directly rather than injected as a service; it is used only for the FMPS version
    // check.
    com.adobe.fmdita.fmps.FMPSUtils utils = new com.adobe.fmdita.fmps.FMPSUtils();

    /**
     * Reads the document title of the map at the given path and sanitizes it as a node name.
     *
     * @param sourcePath path to node in JCR
     * @return the sanitized map title, or an empty string if the node does not exist or cannot be read
     */

    public String getMapTitle(String sourcePath) {
        // A fresh service-user state is opened on each call and closed by try-with-resources, so
        // the session is only valid inside this block.
        try (ClosableState state = closableResourceFactory.getState(
                "fmdita-serviceuser", null)) {
            Session session = state.getSession();

            // Checking first means a missing node yields the empty string below instead of an
            // exception from getNode.
            if (session.nodeExists(sourcePath)) {
                Node currentMapNode = session.getNode(sourcePath);
                String mapTitle = FileUtils.getDocumentTitle(currentMapNode);
                log.debug("retrieved map title as {} to be used in FMPS publishing", mapTitle);
                // The title is sanitized with the configured node-name rules, so callers get a
                // value usable as a node or file name.
                return dxmlUtilityService.sanitiseNodeNameAsPerTheConfig(mapTitle);
            }

        } catch (RepositoryException e) {
            // The repository error is logged and not rethrown, so the caller gets "" and treats it
            // as a blank title.
            log.error(" error in fetching map title ");
            String logMsg = MessageFormat.format("PublishWorkflowStep.generateOutputfromFMPS(): {0}",
                    e.getMessage());
            log.error(logMsg);
        }

        // An empty string means "no title" and makes createOutputZipFileNameForHTML fall back to
        // the path's base name.
        return "";
    }

    /**
     * Builds the output zip file name for HTML outputs. For FMPS 2020 or later with UUID enabled,
     * the map title is used, or the sanitized base file name with an "_html" suffix when the title
     * is blank; otherwise the node name is returned unchanged.
     *
     * @param nodename node name to use when no change is needed
     * @param sourcePath path to node in JCR
     * @param fmpsVersion FMPS version
     * @return the file name for the HTML output
     */
    public String createOutputZipFileNameForHTML(String nodename, String sourcePath, String fmpsVersion) {
        // All three conditions must hold. A blank version short-circuits before the version check
        // runs; otherwise nodename is returned as is.
        if (!StringUtils.isBlank(fmpsVersion) && utils.isFMPS2020OrGreater(fmpsVersion) && Environment.isUUID()) {
            log.debug("for fmps2020 and uuid, changing zip file name");
            String mapTitle;
            mapTitle = getMapTitle(sourcePath);
            log.debug("maptitle of source is {}", mapTitle);
            String sanitizedhtmlFileName;
            String filename;
            if (!StringUtils.isBlank(mapTitle)) {
                // getMapTitle has already sanitized the title, so it is not sanitized again.
                sanitizedhtmlFileName = mapTitle;
                log.debug("using maptitle in fmps publishing as input filename {}", mapTitle);
                return sanitizedhtmlFileName;
            } else {
                // getBaseName drops the folders and the extension. For example,
                // "/content/dam/a/guide.ditamap" gives "guide", which becomes "guide_html" if
                // sanitizing leaves it unchanged.
                filename = FilenameUtils.getBaseName(sourcePath);
                log.debug("maptitle of source is empty appending html string to filename {} ", filename);
                sanitizedhtmlFileName = dxmlUtilityService.sanitiseNodeNameAsPerTheConfig(filename);
                sanitizedhtmlFileName = sanitizedhtmlFileName + "_" + "html";
                log.debug("using sanitize name {} ", sanitizedhtmlFileName);

                return sanitizedhtmlFileName;
            }
        }
        log.debug("do not modify the nodename {} ", nodename);
        return nodename;
    }


    protected void bindClosableResourceFactory(ClosableResourceFactory closableResourceFactory) {
        this.closableResourceFactory = closableResourceFactory;
    }

    protected void unbindClosableResourceFactory(ClosableResourceFactory closableResourceFactory) {
        // The field is cleared only when the departing service is the one currently held.
        if (this.closableResourceFactory == closableResourceFactory) {
            this.closableResourceFactory = null;
        }
    }

    protected void bindDxmlUtilityService(DxmlUtilityService dxmlUtilityService) {
        this.dxmlUtilityService = dxmlUtilityService;
    }

    protected void unbindDxmlUtilityService(DxmlUtilityService dxmlUtilityService) {
        if (this.dxmlUtilityService == dxmlUtilityService) {
            this.dxmlUtilityService = null;
        }
    }
}
