/*
 * HTTP entry point at /bin/guides/reports/upgrade for the broken-link upgrade. A POST asks
 * BrokenLinkPostProcessService to queue the job and returns the resulting DTO, including the job
 * id. A GET takes that id from the jobId parameter and returns the status DTO from
 * ParentMapsIndexUpgradeService. Both answers are the DTO serialized by Gson as UTF-8 JSON, so a
 * client starts with POST and then polls with GET.
 */
package com.adobe.fmdita.update.brokenLinks;

import com.adobe.fmdita.update.replace.ParentMapsIndexUpgradeDto;
import com.adobe.fmdita.update.replace.ParentMapsIndexUpgradeService;
import com.google.gson.Gson;

import java.io.IOException;

import org.apache.felix.scr.annotations.Reference;
import org.apache.felix.scr.annotations.sling.SlingServlet;
import org.apache.sling.api.SlingHttpServletRequest;
import org.apache.sling.api.SlingHttpServletResponse;
import org.apache.sling.api.servlets.SlingAllMethodsServlet;

@SlingServlet(
        paths = {"/bin/guides/reports/upgrade"},
        methods = {"POST,GET"},
        metatype = false
)
public class BrokenLinkPostProcessServlet extends SlingAllMethodsServlet {
    @Reference
    BrokenLinkPostProcessService brokenLinkPostProcessService;
    @Reference
    private ParentMapsIndexUpgradeService parentMapsIndexUpgradeService;

    // One Gson instance serves all requests; Gson instances can be shared across threads.
    private final Gson gson = new Gson();

    @Override
    protected void doPost(SlingHttpServletRequest request, SlingHttpServletResponse response) throws IOException {
        ParentMapsIndexUpgradeDto parentMapsIndexUpgradeDto = brokenLinkPostProcessService.createUpgradeJob();
        response.setContentType("application/json;charset=utf-8");
        response.getWriter().print(gson.toJson(parentMapsIndexUpgradeDto));
    }

    protected void doGet(SlingHttpServletRequest request, SlingHttpServletResponse response) throws IOException {
        // The expected value is the job id returned in the POST response.
        String jobId = request.getParameter("jobId");
        ParentMapsIndexUpgradeDto parentMapsIndexUpgradeDto = parentMapsIndexUpgradeService.getUpgradeJobStatus(jobId);
        response.setContentType("application/json;charset=utf-8");
        response.getWriter().println(gson.toJson(parentMapsIndexUpgradeDto));
    }

    protected void bindBrokenLinkPostProcessService(final BrokenLinkPostProcessService paramBrokenLinkPostProcessService) {
        this.brokenLinkPostProcessService = paramBrokenLinkPostProcessService;
    }

    protected void unbindBrokenLinkPostProcessService(final BrokenLinkPostProcessService paramBrokenLinkPostProcessService) {
        if (this.brokenLinkPostProcessService == paramBrokenLinkPostProcessService) {
            this.brokenLinkPostProcessService = null;
        }
    }

    protected void bindParentMapsIndexUpgradeService(final ParentMapsIndexUpgradeService paramParentMapsIndexUpgradeService) {
        this.parentMapsIndexUpgradeService = paramParentMapsIndexUpgradeService;
    }

    // The reference is cleared only if it is the instance being removed, so a replacement bound
    // earlier is kept.
    protected void unbindParentMapsIndexUpgradeService(final ParentMapsIndexUpgradeService paramParentMapsIndexUpgradeService) {
        if (this.parentMapsIndexUpgradeService == paramParentMapsIndexUpgradeService) {
            this.parentMapsIndexUpgradeService = null;
        }
    }
}
