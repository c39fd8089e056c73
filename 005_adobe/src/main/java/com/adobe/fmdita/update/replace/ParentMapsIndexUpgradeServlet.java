/*
 * Exposes indexing over HTTP at /bin/guides/map-find/indexing: POST starts a job through
 * ParentMapsIndexUpgradeService and GET polls its status, both answering with the DTO as JSON.
 */
package com.adobe.fmdita.update.replace;

import com.google.gson.Gson;

import java.io.IOException;
import java.util.Arrays;
import java.util.HashSet;
import java.util.Set;

import org.apache.commons.lang.StringUtils;
import org.apache.felix.scr.annotations.Reference;
import org.apache.felix.scr.annotations.sling.SlingServlet;
import org.apache.sling.api.SlingHttpServletRequest;
import org.apache.sling.api.SlingHttpServletResponse;
import org.apache.sling.api.servlets.SlingAllMethodsServlet;

@SlingServlet(paths = "/bin/guides/map-find/indexing",
        methods = "POST,GET",
        metatype = false)
public class ParentMapsIndexUpgradeServlet extends SlingAllMethodsServlet {
    @Reference
    private ParentMapsIndexUpgradeService parentMapsIndexUpgradeService;

    protected void doPost(SlingHttpServletRequest req, SlingHttpServletResponse resp) throws IOException {
        // Repeated paths parameters become one set, so duplicates collapse; with none, the set is
        // empty and the job indexes every map under root.
        String[] mapPaths = req.getParameterValues("paths");
        Set<String> paths;
        if (mapPaths == null || mapPaths.length == 0) {
            paths = new HashSet<>();
        } else {
            paths = new HashSet<>(Arrays.asList(mapPaths));
        }
        String root = req.getParameter("root");
        // A missing or whitespace-only root falls back to /content/dam.
        if(StringUtils.isBlank(root)) {
            root = "/content/dam";
        }
        ParentMapsIndexUpgradeDto parentMapsIndexUpgradeDto = parentMapsIndexUpgradeService.createUpgradeJob(root, paths);
        setResponse(parentMapsIndexUpgradeDto, resp);
    }
    protected void doGet(SlingHttpServletRequest req, SlingHttpServletResponse resp) throws IOException {
        // The jobId returned by POST is passed through as is; an id the JobManager does not know
        // yields status FAILED with message "Job not found".
        String jobId = req.getParameter("jobId");
        ParentMapsIndexUpgradeDto parentMapsIndexUpgradeDto = parentMapsIndexUpgradeService.getUpgradeJobStatus(jobId);
        setResponse(parentMapsIndexUpgradeDto, resp);
    }

    /**
     * Always answers 200, even for failed jobs, so clients must read the status field; Gson writes
     * status, jobId and message, leaving out message when it is null, as on a newly started job.
     */
    void setResponse(ParentMapsIndexUpgradeDto parentMapsIndexUpgradeDto, SlingHttpServletResponse resp) throws IOException {
        Gson gson = new Gson();
        resp.setStatus(200);
        resp.setContentType("application/json;charset=utf-8");
        resp.getWriter().println(gson.toJson(parentMapsIndexUpgradeDto));
    }

    protected void bindParentMapsIndexUpgradeService(ParentMapsIndexUpgradeService parentMapsIndexUpgradeService) {
        this.parentMapsIndexUpgradeService = parentMapsIndexUpgradeService;
    }

    protected void unbindParentMapsIndexUpgradeService(ParentMapsIndexUpgradeService parentMapsIndexUpgradeService) {
        if (this.parentMapsIndexUpgradeService == parentMapsIndexUpgradeService)
            this.parentMapsIndexUpgradeService = null;
    }
}
