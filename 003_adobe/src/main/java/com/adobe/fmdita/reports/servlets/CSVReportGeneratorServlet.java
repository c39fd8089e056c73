/*
 * Sling servlet at one path that hands report work to the injected DownloadReportService. POST
 * starts a CSV report for the "ditamapPath" parameter on behalf of the requesting user and writes
 * the service's DTO back as UTF-8 JSON with status 200. GET takes a task id from the "item"
 * parameter and redirects to a URI the service derives for it. The OSGi component runtime sets and
 * clears the service reference through the bind/unbind pair.
 */
package com.adobe.fmdita.reports.servlets;

import com.adobe.fmdita.reports.DownloadReportDto;
import com.adobe.fmdita.reports.DownloadReportService;
import com.google.gson.Gson;

import java.io.IOException;

import javax.servlet.http.HttpServletResponse;

import org.apache.felix.scr.annotations.Reference;
import org.apache.felix.scr.annotations.sling.SlingServlet;
import org.apache.sling.api.SlingHttpServletRequest;
import org.apache.sling.api.SlingHttpServletResponse;
import org.apache.sling.api.resource.ResourceResolver;
import org.apache.sling.api.servlets.SlingAllMethodsServlet;

@SlingServlet(paths = "/bin/fmdita/ditamap/report", methods = { "POST", "GET" }, metatype = false)
public class CSVReportGeneratorServlet extends SlingAllMethodsServlet {

	@Reference
	private DownloadReportService downloadReportService;
	
	@Override
	public void doGet(SlingHttpServletRequest request, SlingHttpServletResponse response) throws IOException {
		String taskId = request.getParameter("item");
		ResourceResolver resolver = request.getResourceResolver();
		// The request's own resource resolver is passed through, which ties the lookup to the
		// caller's session.
		String redirectionURI = downloadReportService.getNotificationRedirectionURI(taskId,resolver);
		response.sendRedirect(redirectionURI);
	}

	@Override
	protected void doPost(SlingHttpServletRequest request, SlingHttpServletResponse response) throws IOException {
		String ditamapPath = request.getParameter("ditamapPath");
		// The user ID comes from the request's resolver, not from a request parameter, so the
		// report is started for the session's user.
		String userId = request.getResourceResolver().getUserID();
		DownloadReportDto downloadReportDto = downloadReportService.startCSVReportGeneration(ditamapPath, userId);
		Gson gson = new Gson();
        response.setStatus(HttpServletResponse.SC_OK);
        response.setContentType("application/json;charset=utf-8");
         response.getWriter()
                 .println(gson.toJson(downloadReportDto));
		
	}
	protected void bindDownloadReportService(DownloadReportService downloadReportService) {
		this.downloadReportService = downloadReportService;
	}
	
	protected void unbindDownloadReportService(DownloadReportService service){
		// The reference is cleared only when the service being unbound is the one held, so
		// unbinding a replaced service does not drop a newer binding.
		if (downloadReportService == service) {
			downloadReportService = null;
		}
	}

}
