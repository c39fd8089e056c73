/*
 * Looks up where the CSV outputs of earlier baseline download jobs are stored, either by a JSON
 * array of job IDs or by a JSON array of baseline path entries. The usePaths flag picks which
 * input is read and checked. All validation problems are collected into one list and returned
 * together as a DxmlApiErrorsDto with status 400. If the input is valid, the parsed lists are
 * wrapped in a BaselineAsyncJobResultDao and passed to
 * BaselineDownloadCsvService.getDownloadCsvPaths. The service's results are returned as JSON, or,
 * when redirect is asked for and exactly one result succeeded, the client is redirected to that
 * output path.
 */
package com.adobe.dxml.controller;

import com.adobe.dxml.Dao.BaselineAsyncJobResultDao;
import com.adobe.dxml.Dao.BaselineDao;
import com.adobe.dxml.common.dto.error.DxmlApiError;
import com.adobe.dxml.common.dto.error.DxmlApiErrorsDto;
import com.adobe.dxml.common.dto.error.DxmlErrorCodes;
import com.adobe.dxml.dto.BaselineDowloadCsvResultDto;
import com.adobe.dxml.service.BaselineDownloadCsvService;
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

import org.apache.commons.lang3.StringUtils;
import org.apache.sling.api.SlingHttpServletRequest;
import org.apache.sling.api.SlingHttpServletResponse;
import org.apache.sling.api.servlets.SlingAllMethodsServlet;
import org.osgi.framework.Constants;
import org.osgi.service.component.annotations.Activate;
import org.osgi.service.component.annotations.Component;
import org.osgi.service.component.annotations.Reference;
import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

/**
 * GET and POST are both registered, but only doPost is overridden here, so a GET request is
 * handled by the inherited default of SlingAllMethodsServlet.
 */
@Component(service = Servlet.class, property = {
        Constants.SERVICE_DESCRIPTION + "=DXML Baseline Download CSV get path api", "sling.servlet.paths=" + "/bin/dxml/baseline/csv/path",
        "sling.servlet.paths.strict=" + true, "sling.servlet.methods=" + "GET","sling.servlet.methods=" + "POST" })
public class BaselineDownloadCsvPathController extends SlingAllMethodsServlet {

    private static final long serialVersionUID = 1L;
    private final Logger log = LoggerFactory.getLogger(BaselineObjectController.class);

    @Reference BaselineDownloadCsvService baselineDownloadCsvService;

    private Gson gson;

    @Reference
    BaselineUtils baselineUtils;

    @Reference
    JsonArrayUtil jsonArrayUtil;

    @Activate
    public void activate() {
        gson = new Gson();
    }

    // Works in this order: read the parameters, parse the input chosen by usePaths, collect the
    // validation errors, call the service, then either redirect or write JSON.
    public void doPost(SlingHttpServletRequest request, SlingHttpServletResponse response) throws IOException {
        DxmlApiError dxmlApiError = null;
        try {
            Session session = request.getResourceResolver().adaptTo(Session.class);
            String paths = request.getParameter("paths");
            String jobIds = request.getParameter("jobids");
            // usePaths set to true means the paths parameter is read, and false means jobids is
            // read. redirect asks for a redirect to the single output instead of a JSON reply.
            Boolean usePaths = baselineUtils.getBooleanRequestParameter(request.getParameter("usePaths"));
            Boolean redirect = baselineUtils.getBooleanRequestParameter(request.getParameter("redirect"));
            // Errors are collected rather than returned on the first one. For example,
            // usePaths=true with blank paths and redirect=true adds the blank-paths error and also
            // the single-input redirect error, because baselineDaos stays empty.
            List<DxmlApiError> listOfRequestParamValdiationError = new ArrayList<>();
            if (StringUtils.isBlank(paths) && usePaths) {
                listOfRequestParamValdiationError
                        .add(new DxmlApiError(DxmlErrorCodes.INVALID_REQUEST_PARAMS, "inputs paths are invalid"));
            }
            if (StringUtils.isBlank(jobIds) && !usePaths) {
                listOfRequestParamValdiationError
                        .add(new DxmlApiError(DxmlErrorCodes.INVALID_REQUEST_PARAMS, "inputs jobids are invalid"));
            }
            List<BaselineDao> baselineDaos = new ArrayList<>();
            List<String> jobIdArray = new ArrayList<>();
            try {
                // Only the input chosen by usePaths is parsed, and the other list stays empty.
                // Both lists and the flag are passed on together in the BaselineAsyncJobResultDao.
                if (!StringUtils.isBlank(jobIds) && !usePaths) {
                    jobIdArray = getListOfJobIdsFromRequest(jobIds);
                }else if (!StringUtils.isBlank(paths) && usePaths) {
                    baselineDaos = getListOfPathsFromRequest(paths);
                    for (BaselineDao baselineDao : baselineDaos) {
                        // Each entry's source path is replaced in place with its repository path
                        // before the entries reach the service.
                        baselineDao.setSourcePath(baselineUtils.convertUUIDPathToPath(baselineDao.getSourcePath(), session));
                    }
                }
            } catch (DxmlInvalidResourceException e) {
                log.warn("Error: the list of paths/ids cannot be parsed {}", paths, e);
                listOfRequestParamValdiationError
                        .add(new DxmlApiError(DxmlErrorCodes.INVALID_REQUEST_PARAMS,
                                "inputs paths are invalid json " + e.getMessage()));
            }

            // Redirecting needs exactly one job ID. For example, jobids='["j1","j2"]' with
            // redirect=true gives a size of 2, which adds this error. A jobids value that failed
            // to parse leaves the list at size 0, so it also triggers this error.
            if(!usePaths && jobIdArray.size() != 1 && redirect){
                log.warn("Error: redirection is only allowed if input path is only one {}", jobIds);
                listOfRequestParamValdiationError
                        .add(new DxmlApiError(DxmlErrorCodes.INVALID_REQUEST_PARAMS,
                                "redirection is only allowed if input path is only one " + jobIds));
            }

            // This is the same single-input rule as above, applied to the parsed path entries.
            if(usePaths && baselineDaos.size() != 1 && redirect){
                log.warn("Error: redirection is only allowed if input path is only one {}", paths);
                listOfRequestParamValdiationError
                        .add(new DxmlApiError(DxmlErrorCodes.INVALID_REQUEST_PARAMS,
                                "redirection is only allowed if input path is only one " + paths));
            }
            // The whole list is serialized as a single DxmlApiErrorsDto and sent with status 400.
            // The JSON content type is only set on the success branch further down.
            if (!listOfRequestParamValdiationError.isEmpty()) {
                DxmlApiErrorsDto listOfRequestParamErrors = new DxmlApiErrorsDto(listOfRequestParamValdiationError);
                String listOfErrors = gson.toJson(listOfRequestParamErrors, DxmlApiErrorsDto.class);
                log.info("Invalid request parameters {}", listOfErrors);
                response.setStatus(SlingHttpServletResponse.SC_BAD_REQUEST);
                response.getWriter().write(listOfErrors);
                return;
            }
            BaselineAsyncJobResultDao baselineAsyncJobResultDao = new BaselineAsyncJobResultDao(baselineDaos, jobIdArray, usePaths);
            List<BaselineDowloadCsvResultDto> baselineDowloadCsvResultDtos = baselineDownloadCsvService.getDownloadCsvPaths(baselineAsyncJobResultDao, session);
            // The redirect is only sent when it was asked for, exactly one result came back, and
            // that result succeeded. For example, a single failed result with redirect=true still
            // gets a 200 JSON list.
            if(redirect && baselineDowloadCsvResultDtos.size() == 1 && baselineDowloadCsvResultDtos.get(0).isSuccess()){
                String redirectionURI = baselineDowloadCsvResultDtos.get(0).getOutputPath();
                response.sendRedirect(redirectionURI);
            }else {
                response.setStatus(SlingHttpServletResponse.SC_OK);
                response.setContentType("application/json;charset=utf-8");
                response.getWriter().println(gson.toJson(baselineDowloadCsvResultDtos));
            }
        } catch (DxmlInvalidResourceException e) {
            dxmlApiError = new DxmlApiError(DxmlErrorCodes.PATH_NOT_FOUND, "Error in getting csv path, invalid path ");
            log.warn("Error in in getting csv path , invalid path {} ", dxmlApiError, e);
            response.setStatus(SlingHttpServletResponse.SC_BAD_REQUEST);
            response.getWriter().write(dxmlApiError.toString());
        } catch (javax.jcr.RepositoryException e) {
            dxmlApiError = new DxmlApiError(DxmlErrorCodes.CODE_ERROR, "Error in in getting csv path");
            log.warn("Error in getting csv path {} ", dxmlApiError, e);
            response.setStatus(SlingHttpServletResponse.SC_BAD_REQUEST);
            response.getWriter().write(dxmlApiError.toString());
        } catch (Exception e) {
            dxmlApiError = new DxmlApiError(DxmlErrorCodes.TECHNICAL_ERROR, "Error in in getting csv path "+e.getMessage());
            log.warn("Error in getting csv path {} ", dxmlApiError, e);
            response.setStatus(SlingHttpServletResponse.SC_INTERNAL_SERVER_ERROR);
            response.getWriter().write(dxmlApiError.toString());
        }
    }

    // Parses a JSON array of path entries into BaselineDao objects using JsonArrayUtil. A
    // JsonSyntaxException is rethrown as DxmlInvalidResourceException so that doPost treats it as
    // a validation error, and the parser message is appended directly after "paths are invalid"
    // with no separator.
    public List<BaselineDao> getListOfPathsFromRequest(String paths) throws DxmlInvalidResourceException {
        List<BaselineDao> baselineDaos = new ArrayList<>();
        try {
            baselineDaos = jsonArrayUtil.convertJsonArrayToArrayListForPath(paths);
        }catch (JsonSyntaxException e){
            throw new DxmlInvalidResourceException("paths are invalid" + e.getMessage());
        }
        return baselineDaos;
    }

    // Parses a JSON array of job IDs into strings in the same way, turning a JsonSyntaxException
    // into DxmlInvalidResourceException.
    public List<String> getListOfJobIdsFromRequest(String jobIds) throws DxmlInvalidResourceException {
        List<String> jobIdArray = new ArrayList<>();
        try {
            jobIdArray = jsonArrayUtil.convertJsonArrayStringToArrayList(jobIds);
        }catch (JsonSyntaxException e){
            throw new DxmlInvalidResourceException("jobids are invalid" + e.getMessage());
        }
        return jobIdArray;
    }
}
