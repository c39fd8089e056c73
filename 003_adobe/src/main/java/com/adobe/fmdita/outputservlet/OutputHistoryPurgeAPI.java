/*
 * Handles DELETE on /bin/fmdita/outputhistory by removing stored output-history entries of a map.
 * It reads every "jobid" value and the URL-decoded "map" parameter, hands them to
 * OutputHistoryPurge.purgeHistoryByIds, and returns the removed job IDs as a JSON array. IO or
 * repository failures send back the requested IDs with 400. Any other failure sends a DxmlApiError
 * with 400.
 */
package com.adobe.fmdita.outputservlet;

import com.adobe.dxml.common.dto.error.DxmlApiError;
import com.adobe.dxml.common.dto.error.DxmlErrorCodes;
import com.adobe.fmdita.common.ResponseUtils;
import com.adobe.fmdita.service.OutputHistoryPurge;
import com.google.gson.Gson;

import java.io.IOException;
import java.net.URLDecoder;
import java.nio.charset.StandardCharsets;
import java.util.Arrays;
import java.util.List;

import javax.jcr.RepositoryException;
import javax.servlet.ServletException;
import javax.servlet.http.HttpServletResponse;

import org.apache.felix.scr.annotations.Reference;
import org.apache.felix.scr.annotations.sling.SlingServlet;
import org.apache.sling.api.SlingHttpServletRequest;
import org.apache.sling.api.SlingHttpServletResponse;
import org.apache.sling.api.servlets.SlingAllMethodsServlet;
import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

/**
 * Servlet for purge output history
 
 */
@SlingServlet(paths = "/bin/fmdita/outputhistory", methods = "DELETE", metatype = false, resourceTypes = {
"/bin/fmdita/outputhistory" })

public class OutputHistoryPurgeAPI extends SlingAllMethodsServlet {
	
	static final long serialVersionUID = 32L;
	final static Logger log = LoggerFactory.getLogger(OutputHistoryPurgeAPI.class);

	@Reference
	OutputHistoryPurge outputHistoryPurge;

	/**
	 * delete method to accept request and process
	 */
	@Override
	public void doDelete(final SlingHttpServletRequest request, final SlingHttpServletResponse response)
			throws ServletException, IOException {
		try {
			// With no jobid parameter, getParameterValues returns null and Arrays.asList throws
			// NullPointerException, which the outer catch turns into 400.
			List<String> jobIds = Arrays.asList(request.getParameterValues("jobid"));

			try {
				// A missing map parameter makes URLDecoder.decode throw NullPointerException; that
				// is neither IOException nor RepositoryException, so it skips the inner catch and
				// reaches the outer one.
				String map = URLDecoder.decode(request.getParameter("map"),StandardCharsets.UTF_8.toString());
				log.debug("working for jobids {}",String.join(",", jobIds));
				List<String> removedJobs = outputHistoryPurge.purgeHistoryByIds(map,jobIds);
				// The response lists only the IDs the service reports as removed, which may be
				// fewer than requested.
				ResponseUtils.sendSuccessResponse(response, new Gson().toJson(removedJobs));
			} catch (IOException | RepositoryException e) {
				log.warn("Error: Failed to purge output history for OutputJobIds : {}", jobIds);
				log.debug("Failed to purge output history", e);
				// The body echoes all requested IDs, so the caller can see which purge failed.
				ResponseUtils.sendErrorResponse(response, new Gson().toJson(jobIds), HttpServletResponse.SC_BAD_REQUEST);
			}
		} catch (Exception e) {
			DxmlApiError error = new DxmlApiError(DxmlErrorCodes.TECHNICAL_ERROR, "Failed to purge output history");
			log.warn("Error: Failed to purge output history {}", error, e);
			ResponseUtils.updateStatusOfResponse(response, HttpServletResponse.SC_BAD_REQUEST, error.toString(),
					"application/json;charset=utf-8");
		}
	}

	protected void bindOutputHistoryPurge(final OutputHistoryPurge outputHistoryPurge) {
		this.outputHistoryPurge = outputHistoryPurge;
	}

	protected void unbindOutputHistoryPurge(final OutputHistoryPurge outputHistoryPurge) {
		// Clears the reference only when the departing service is the one held, so an old
		// instance's late unbind does not drop a newer binding.
		if (this.outputHistoryPurge == outputHistoryPurge) {
			this.outputHistoryPurge = null;
		}
	}

}
