/*
 * Serves GET requests for a DITA map export. It reads the map path, baseline and flat-file-system
 * flag from request parameters and has ExportDitamap build the export in a directory on disk. It
 * then streams that directory to the client as a zip attachment and deletes the directory
 * afterwards.
 */
package com.adobe.fmdita.servlets;

import com.adobe.fmdita.common.ExportDitamap;
import com.adobe.fmdita.common.MiscUtils;

import java.io.IOException;
import java.nio.file.Path;
import java.rmi.ServerException;

import javax.jcr.RepositoryException;
import javax.jcr.Session;
import javax.servlet.http.HttpServletResponse;

import org.apache.commons.io.FileUtils;
import org.apache.commons.io.FilenameUtils;
import org.apache.felix.scr.annotations.Property;
import org.apache.felix.scr.annotations.sling.SlingServlet;
import org.apache.sling.api.SlingHttpServletRequest;
import org.apache.sling.api.SlingHttpServletResponse;
import org.apache.sling.api.servlets.SlingAllMethodsServlet;
import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

// The fuller export servlet on this path (rest.exportditamap) answers it.
@Property(name = "service.ranking", intValue = -100)
@SlingServlet(paths = "/bin/fmdita/exportditamap", methods = "GET", metatype = false)
public class ExportDitamapServlet extends SlingAllMethodsServlet {

	private final Logger log = LoggerFactory.getLogger(this.getClass());

	@Override
	protected void doGet(SlingHttpServletRequest request, SlingHttpServletResponse response)
			throws ServerException, IOException {

		Session session = request.getResourceResolver().adaptTo(Session.class);
		String ditamapPath = request.getParameter("ditamap");
		String baseline = request.getParameter("baseline");
		// Only the exact string "true" turns flat output on; a missing parameter or "TRUE" leaves
		// it off.
		String flatFS = request.getParameter("flatFS");

		ExportDitamap executor = new ExportDitamap(ditamapPath, baseline, session, "true".equals(flatFS));

		try {
			Path diskPath = executor.execute();
			// Write the .zip file to the response output stream
			response.setStatus(HttpServletResponse.SC_OK);
			// Status and headers are set before the zip is written, because writing the body
			// commits the response. For ditamap=/a/b/guide.ditamap the download is named
			// guide.zip.
			response.setContentType("application/zip");
			response.setHeader("Content-Disposition", "attachment;filename=" + FilenameUtils.getBaseName(ditamapPath)
					+ ".zip");

			MiscUtils.zipFiles(diskPath, response.getOutputStream(), null);
			response.getOutputStream().flush();

			// Once the .zip file has been created and sent to the user we no
			// longer need the /tmp files, so lets remove them
			try {
				// This is reached only after the zip has been fully streamed; a failed delete is
				// logged and leaves the 200 status as it is.
				FileUtils.deleteDirectory(diskPath.toFile());
			} catch (IOException e) {
				log.warn("Unable to delete temp directory {}", diskPath, e);
			}

		} catch (IOException | RepositoryException e) {
			// If the failure happens after streaming has begun, the response is already committed
			// and this status no longer reaches the client.
			response.setStatus(HttpServletResponse.SC_INTERNAL_SERVER_ERROR);
			log.error("Unable to export DITAMap.", e);
		}

	}

}
