/*
 * Exports a ditamap synchronously on GET and returns it as a zip download. The "ditamap" parameter
 * is turned into a node path and the dynamic baseline is checked with the requester's session and
 * user id. ExportDitamap then writes the map to a directory on disk, and that directory is
 * streamed into the response as a zip attachment. The directory is then deleted. Any exception in
 * the handler becomes a 400 response with a JSON error body.
 */
package com.adobe.fmdita.rest.exportditamap;

import com.adobe.dxml.common.dto.error.DxmlApiError;
import com.adobe.dxml.common.dto.error.DxmlErrorCodes;
import com.adobe.dxml.util.DynamicBaselineUtils;
import com.adobe.fmdita.common.ExportDitamap;
import com.adobe.fmdita.common.MiscUtils;
import com.adobe.fmdita.common.ResponseUtils;
import com.adobe.fmdita.uuid.ReferenceFactory;
import com.adobe.fmdita.uuid.concrete.ResourceFactory;

import java.io.IOException;
import java.nio.file.Path;

import javax.jcr.RepositoryException;
import javax.jcr.Session;
import javax.servlet.http.HttpServletResponse;

import org.apache.commons.io.FileUtils;
import org.apache.commons.io.FilenameUtils;
import org.apache.felix.scr.annotations.Reference;
import org.apache.felix.scr.annotations.sling.SlingServlet;
import org.apache.sling.api.SlingHttpServletRequest;
import org.apache.sling.api.SlingHttpServletResponse;
import org.apache.sling.api.servlets.SlingAllMethodsServlet;
import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

@SlingServlet(paths = "/bin/fmdita/exportditamap", methods = "GET", metatype = false)
public class ExportDitamapServlet extends SlingAllMethodsServlet {
    private final Logger log = LoggerFactory.getLogger(getClass());

    @Reference
    private DynamicBaselineUtils dynamicBaselineUtils;

    /**
     * flatFS is on only for the exact string "true". The fifth constructor argument, true, is not
     * passed by the background job.
     */
    public ExportDitamap getExportDitamapInstance(String ditamapPath, String baseline, Session session, String flatFS) {
        return new ExportDitamap(ditamapPath, baseline, session, "true".equals(flatFS), true);
    }

    /**
     * The input is resolved through ReferenceFactory with a null first argument and the node's own
     * path is returned. The result can therefore differ in form from what the client sent. A
     * reference that cannot be resolved throws, and doGet turns that into a 400.
     */
    public String convertInputPathToNodePath(Session session, String ditamapPathInput) throws RepositoryException {
        log.debug("input path received by servelet {} ", ditamapPathInput);
        String ditamapPath;
        ResourceFactory.getInstance(session);
        final com.adobe.fmdita.uuid.Reference ref = ReferenceFactory.getInstance().getReference(null, ditamapPathInput);
        ditamapPath = ref.getNode(session).getPath();
        log.debug("input path fixed for servelet {} ", ditamapPathInput);
        return ditamapPath;
    }

    protected void doGet(SlingHttpServletRequest request, SlingHttpServletResponse response) throws IOException {
        try {
            Session session = request.getResourceResolver().adaptTo(Session.class);

            final String ditamapPathInput = request.getParameter("ditamap");
            final String ditamapPath = convertInputPathToNodePath(session, ditamapPathInput);
            final String baseline = request.getParameter("baseline");
            final String flatFS = request.getParameter("flatFS");

            // The baseline check runs before the export, so if it fails nothing is written to
            // disk.
            dynamicBaselineUtils.checkDynamicBaseline(ditamapPath, baseline, false, session, session.getUserID());

            ExportDitamap executor = getExportDitamapInstance(ditamapPath, baseline, session, flatFS);
            java.nio.file.Path diskPath = executor.execute();
            response.setStatus(HttpServletResponse.SC_OK);
            response.setContentType("application/zip");
            // The file name is the node path's base name without its extension; for example
            // ".../guide.ditamap" is downloaded as "guide.zip".
            response.setHeader("Content-Disposition", new StringBuilder().append("attachment;filename=").append(FilenameUtils.getBaseName(ditamapPath)).append(".zip").toString());
            MiscUtils.zipFiles(diskPath, response.getOutputStream(), null);
            response.getOutputStream().flush();
            // This delete is reached only after the zip has been written. A failure here is logged
            // and the 200 response stands.
            try {
                FileUtils.deleteDirectory(diskPath.toFile());
            } catch (IOException e1) {
                log.warn("Error: Unable to delete temp directory {}", diskPath, e1);
            }
        } catch (Exception e) {
            final DxmlApiError error = new DxmlApiError(DxmlErrorCodes.TECHNICAL_ERROR, "Unable to get configuration");
            log.warn("Error: Unable to get configuration {}", error, e);
            ResponseUtils.updateStatusOfResponse(response, HttpServletResponse.SC_BAD_REQUEST, error.toString(), "application/json;charset=utf-8");
        }
    }

    protected void bindDynamicBaselineUtils(DynamicBaselineUtils dynamicBaselineUtils) {
        this.dynamicBaselineUtils = dynamicBaselineUtils;
    }

    /**
     * Clears the reference only when the instance being unbound is the one held, so a newer
     * binding survives.
     */
    protected void unbindDynamicBaselineUtils(DynamicBaselineUtils dynamicBaselineUtils) {
        if (this.dynamicBaselineUtils == dynamicBaselineUtils) {
            this.dynamicBaselineUtils = null;
        }
    }
}
