/*
 * Read-only Sling servlet, reachable at two paths, that reports the progress of a report job. It
 * passes the "jobId" parameter to DownloadReportService.getCSVGenerationStatus and writes the
 * returned DTO as UTF-8 JSON. The service reference is set and cleared through the bind/unbind
 * pair below.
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
import org.apache.sling.api.servlets.SlingSafeMethodsServlet;

@SlingServlet(paths = { "/bin/guides/job/status","/bin/fmdita/ditamap/report/status" }, methods = { "GET" }, metatype = false)
public class DownlaodReportStatusServlet extends SlingSafeMethodsServlet {

	@Reference
	private DownloadReportService downloadReportService;

	@Override
	protected void doGet(SlingHttpServletRequest request, SlingHttpServletResponse response)
			throws IOException {
		String jobId = request.getParameter("jobId");
		DownloadReportDto downloadReportDto = downloadReportService.getCSVGenerationStatus(jobId);
		Gson gson = new Gson();
        // The HTTP status is 200 whatever the DTO holds, so the job's outcome is conveyed only in
        // the JSON body.
        response.setStatus(HttpServletResponse.SC_OK);
        response.setContentType("application/json;charset=utf-8");
        response.getWriter()
                .println(gson.toJson(downloadReportDto));
	}
	protected void bindDownloadReportService(DownloadReportService downloadReportService) {
		this.downloadReportService = downloadReportService;
	}
	
	protected void unbindDownloadReportService(DownloadReportService service){
		// The reference is cleared only if the unbound service is the current one, which keeps a
		// newer binding in place.
		if (downloadReportService == service) {
			downloadReportService = null;
		}
	}

}
