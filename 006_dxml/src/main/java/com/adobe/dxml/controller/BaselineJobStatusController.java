/*
 * Reports the status of asynchronous baseline jobs, chosen either by a JSON array of source paths
 * or by a JSON array of job ids. The usePaths flag picks the mode: it decides which parameter must
 * be non-blank and which one is parsed, and the other list is passed on empty. Parsed paths are
 * rewritten through BaselineUtils. Both lists and the flag are then wrapped in a
 * BaselineAsyncJobResultDao for BaselineAsyncJobStatusService, and its list of results is returned
 * as a JSON array.
 */
package com.adobe.dxml.controller;

import com.adobe.dxml.Dao.BaselineAsyncJobResultDao;
import com.adobe.dxml.Dao.BaselineDao;
import com.adobe.dxml.common.dto.error.DxmlApiError;
import com.adobe.dxml.common.dto.error.DxmlErrorCodes;
import com.adobe.dxml.dto.BaselineAsyncJobResultDto;
import com.adobe.dxml.service.BaselineAsyncJobStatusService;
import com.adobe.dxml.util.common.BaselineUtils;
import com.adobe.dxml.util.common.JsonArrayUtil;
import com.adobe.guides.core.exception.DxmlInvalidResourceException;
import com.google.gson.Gson;
import com.google.gson.JsonSyntaxException;

import java.io.IOException;
import java.util.ArrayList;
import java.util.List;

import javax.jcr.RepositoryException;
import javax.jcr.Session;
import javax.servlet.Servlet;
import javax.servlet.http.HttpServletResponse;

import org.apache.commons.lang3.StringUtils;
import org.apache.sling.api.SlingHttpServletRequest;
import org.apache.sling.api.SlingHttpServletResponse;
import org.apache.sling.api.servlets.HttpConstants;
import org.apache.sling.api.servlets.SlingAllMethodsServlet;
import org.osgi.service.component.annotations.Activate;
import org.osgi.service.component.annotations.Component;
import org.osgi.service.component.annotations.Reference;
import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

/*
This controller returns the status of baseline jobs, looked up either by source paths or by job ids
 */
@Component(
        service=Servlet.class,
        immediate=true,
        property={
                "service.description=DXML Baseline Get Job status",
                "sling.servlet.paths="+ "/bin/dxml/baseline/job/status",
                "sling.servlet.paths.strict=true",
                "sling.servlet.methods="+HttpConstants.METHOD_POST
        })
public class BaselineJobStatusController extends SlingAllMethodsServlet {

    private static final long serialVersionUID = 1L;

    private final Logger log = LoggerFactory.getLogger(BaselineJobStatusController.class);

    @Reference
    private BaselineAsyncJobStatusService baselineAsyncJobStatusService;

    private Gson gson;

    @Reference
    BaselineUtils baselineUtils;

    @Reference
    JsonArrayUtil jsonArrayUtil;

    @Activate
    public void activate() {
        this.gson = new Gson();
    }

    @Override
    protected void doPost(SlingHttpServletRequest request, SlingHttpServletResponse response) throws IOException {
        DxmlApiError dxmlApiError = null;
        response.setContentType("application/json;charset=utf-8");
        try {
            Session session = request.getResourceResolver().adaptTo(Session.class);
            String paths = request.getParameter("paths");
            String jobIds = request.getParameter("jobids");
            // One flag drives both the required-parameter check and the parse branch below, so
            // path mode ignores jobids entirely and job-id mode ignores paths. For any value of
            // the flag, only one of the two checks can apply.
            Boolean usePaths = baselineUtils.getBooleanRequestParameter(request.getParameter("usePaths"));
            if(StringUtils.isBlank(paths) && usePaths){
                dxmlApiError =  new DxmlApiError(DxmlErrorCodes.INVALID_REQUEST_PARAMS,"inputs paths are invalid");
            }
            if(StringUtils.isBlank(jobIds)&& !usePaths){
                dxmlApiError =  new DxmlApiError(DxmlErrorCodes.INVALID_REQUEST_PARAMS,"inputs jobids are invalid");
            }
            List<BaselineDao> baselineDaos = new ArrayList<>();
            List<String> jobIdArray = new ArrayList<>();
            // The branch conditions mirror the checks above. When the required parameter is blank,
            // neither branch runs, both lists stay empty and the error set above is sent.
            try {
                if(!StringUtils.isBlank(jobIds) && !usePaths){
                    jobIdArray  = getListOfJobIdsFromRequest(jobIds);
                }
                else if (!StringUtils.isBlank(paths) && usePaths){
                    baselineDaos  = getListOfPathsFromRequest(paths);
                    // Each DAO's source path is replaced in place, so the list handed to the
                    // service holds converted paths.
                    for(BaselineDao baselineDao : baselineDaos){
                        baselineDao.setSourcePath(baselineUtils.convertUUIDPathToPath(baselineDao.getSourcePath(),session));
                    }
                }
            }catch (DxmlInvalidResourceException e){
                log.warn("Error: the list of paths/ids cannot be parsed {}",paths,e);
                dxmlApiError = new DxmlApiError(DxmlErrorCodes.INVALID_REQUEST_PARAMS,"inputs paths are invalid json "+e.getMessage());
            }

            if (dxmlApiError != null) {
                log.info("Invalid request parameters {}", dxmlApiError);
                response.setStatus(HttpServletResponse.SC_BAD_REQUEST);
                response.getWriter().write(dxmlApiError.toString());
                return;
            }
            // Both lists are passed along, but only the one selected by usePaths was filled.
            BaselineAsyncJobResultDao baselineAsyncJobResultDao = new BaselineAsyncJobResultDao(baselineDaos,jobIdArray,usePaths);
            List<BaselineAsyncJobResultDto> baselineCreateDtos = baselineAsyncJobStatusService.getBaselineJobStatusForPathOfJob(baselineAsyncJobResultDao,session);
            response.setStatus(HttpServletResponse.SC_OK);
            response.getWriter().println(gson.toJson(baselineCreateDtos));
        }catch (DxmlInvalidResourceException e) {
            dxmlApiError =  new DxmlApiError(DxmlErrorCodes.INVALID_REQUEST_PARAMS,"Error in getting status of job  invalid request parameters");
            log.warn("Error in getting status of job {} ",dxmlApiError,e);
            response.setStatus(HttpServletResponse.SC_BAD_REQUEST);
            response.getWriter().write(dxmlApiError.toString());
        } catch (RepositoryException e) {
            dxmlApiError = new DxmlApiError(DxmlErrorCodes.CODE_ERROR,"Error in getting status of job");
            log.warn("Error in getting status of job {} ",dxmlApiError,e);
            response.setStatus(HttpServletResponse.SC_BAD_REQUEST);
            response.getWriter().write(dxmlApiError.toString());
        } catch (Exception e) {
            dxmlApiError = new DxmlApiError(DxmlErrorCodes.TECHNICAL_ERROR,"Error in getting status of job");
            log.warn("Error in getting status of job {} ",dxmlApiError,e);
            response.setStatus(HttpServletResponse.SC_INTERNAL_SERVER_ERROR);
            response.getWriter().write(dxmlApiError.toString());
        }
    }

    // Delegates to JsonArrayUtil and turns a Gson JsonSyntaxException into
    // DxmlInvalidResourceException, putting Gson's message directly after "paths are invalid" with
    // no separator. Other exceptions pass through unchanged, and the list returned is whatever the
    // util produced.
    public List<BaselineDao> getListOfPathsFromRequest(String paths) throws DxmlInvalidResourceException {
    	List<BaselineDao> baselineDaos = new ArrayList<>();
        try {
            baselineDaos = jsonArrayUtil.convertJsonArrayToArrayListForPath(paths);
		} catch (JsonSyntaxException e) {
			throw new DxmlInvalidResourceException("paths are invalid"+e.getMessage());
		}
        return baselineDaos;
    }

    // Same conversion as for paths, yielding job ids as strings, and malformed JSON becomes
    // DxmlInvalidResourceException with the prefix "jobids are invalid".
    public List<String> getListOfJobIdsFromRequest(String jobIds) throws DxmlInvalidResourceException {
        List<String> jobIdArray = new ArrayList<>();
        try {
            jobIdArray = jsonArrayUtil.convertJsonArrayStringToArrayList(jobIds);
        } catch (JsonSyntaxException e) {
            throw new DxmlInvalidResourceException("jobids are invalid"+e.getMessage());
        }
        return jobIdArray;
    }
}
