/*
 * Handles POST requests to /bin/fmdita/export by streaming a zip of the requested assets: it reads
 * the "path" values and exportType, sets zip download headers, and hands the response stream to
 * ExportDriver. The driver always runs with filenameType "0" and fsType "0", so entries are flat
 * files named by UUID.
 */
package com.adobe.fmdita.uuid.extensions;

import com.adobe.dxml.common.dto.error.DxmlApiErrorText;
import com.adobe.dxml.common.dto.error.DxmlErrorCodes;
import com.adobe.fmdita.common.ResponseUtils;

import java.io.IOException;

import org.apache.commons.io.FilenameUtils;
import org.apache.felix.scr.annotations.sling.SlingServlet;
import org.apache.sling.api.SlingHttpServletRequest;
import org.apache.sling.api.SlingHttpServletResponse;
import org.apache.sling.api.resource.ResourceResolver;
import org.apache.sling.api.servlets.SlingAllMethodsServlet;
import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

@SlingServlet(paths = { "/bin/fmdita/export" }, metatype = false)
public class ExportServlet extends SlingAllMethodsServlet {

	private final Logger log = LoggerFactory.getLogger(getClass());

	@Override
	protected void doPost(SlingHttpServletRequest request, SlingHttpServletResponse response) throws IOException {

		final ResourceResolver resolver;
		DxmlApiErrorText error;
		try {
			resolver = request.getResourceResolver();

			ExportDriver driver = new ExportDriver();
			final String[] paths = request.getParameterValues("path");
			final String exportType = request.getParameter("exportType"); //0 or 1 , 0-select assets/folder , 1 -select map type
			request.getParameter("flatFs");  //0 or 1
			request.getParameter("filenameType");//0 or 1 or 2 , 0-Export with guid , 1- Append filename to guid, 2-paths


			response.setStatus(200);
			response.setContentType("application/zip");
			// The download is named after the first path's base name, e.g.
			// "/content/dam/docs/guide.ditamap" gives "guide.zip"; with no "path" parameter paths
			// is null and the catch below answers with status 400.
			response.setHeader("Content-Disposition", "attachment;filename=" + FilenameUtils.getBaseName(paths[0]) + ".zip");


			driver.export(paths,resolver, response.getOutputStream(), exportType, "0", "0");

			response.getOutputStream().flush();

		} catch (Exception e) {

			error = new DxmlApiErrorText(DxmlErrorCodes.TECHNICAL_ERROR, e.getMessage());
			log.warn("Error: {}", error, e);
			ResponseUtils.updateStatusOfResponse(response, 400, error.toString(), "text/plain;charset=utf-8");
		}

	}

	
}
