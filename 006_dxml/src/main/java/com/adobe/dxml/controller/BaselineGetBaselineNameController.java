/*
 * Converts between a baseline's name and its title for a source map: GET looks one up from the
 * other, and POST stores a title against a name. Both handlers follow the same order: validate the
 * parameters and answer 400 on the first failure, URL-decode the path and rewrite it with
 * BaselineUtils.convertUUIDPathToPath, wrap path, title and name in a BaselineDao, then call
 * BaselineObjectService with the request's JCR session. Successful results and errors are both
 * written as JSON, and each exception type maps to its own error code and status.
 */
package com.adobe.dxml.controller;

import com.adobe.dxml.Dao.BaselineDao;
import com.adobe.dxml.common.dto.error.DxmlApiError;
import com.adobe.dxml.common.dto.error.DxmlErrorCodes;
import com.adobe.dxml.dto.BaselineNameTitleDto;
import com.adobe.dxml.service.BaselineObjectService;
import com.adobe.dxml.util.common.BaselineUtils;
import com.adobe.guides.core.exception.DxmlResourceNotFoundException;
import com.google.gson.Gson;

import java.io.IOException;
import java.net.URLDecoder;

import javax.jcr.ItemExistsException;
import javax.jcr.RepositoryException;
import javax.jcr.Session;
import javax.servlet.Servlet;
import javax.servlet.http.HttpServletResponse;

import org.apache.commons.lang3.StringUtils;
import org.apache.sling.api.SlingHttpServletRequest;
import org.apache.sling.api.SlingHttpServletResponse;
import org.apache.sling.api.servlets.SlingAllMethodsServlet;
import org.osgi.service.component.annotations.Activate;
import org.osgi.service.component.annotations.Component;
import org.osgi.service.component.annotations.Reference;
import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

@Component(
        service=Servlet.class,
        property={
                "service.description=DXML Baseline Api to get baseline name from baseline title and viceversa",
                "sling.servlet.paths="+ "/bin/dxml/baseline/name",
                "sling.servlet.paths.strict=true",
                "sling.servlet.methods=GET",
                "sling.servlet.methods=POST"

        })
public class BaselineGetBaselineNameController extends SlingAllMethodsServlet {

    private final Logger log = LoggerFactory.getLogger(BaselineGetBaselineNameController.class);

    @Reference
    private BaselineObjectService baselineObjectService;

    // Assigned in activate, which the component runtime calls before this instance handles any
    // request, and then reused by every GET and POST.
    private Gson gson;

    @Reference
    BaselineUtils baselineUtils;

    // Request parameter names that doGet and doPost both read.
    public static final String BASELINE_NAME = "baselineName";
    public static final String BASELINE_TITLE = "baselineTitle";

    @Activate
    public void activate() {
        this.gson = new Gson();
    }

    // Answers 200 with a BaselineNameTitleDto, or 400 for bad parameters, a missing resource or
    // repository errors. Anything else gives 500, such as the IllegalArgumentException that
    // URLDecoder throws on a malformed escape like "%G1".
    @Override
    protected void doGet(SlingHttpServletRequest request, SlingHttpServletResponse response) throws IOException {
        DxmlApiError dxmlApiError = null;
        response.setContentType("application/json;charset=utf-8");
        try {
            Session session = request.getResourceResolver().adaptTo(Session.class);
            String sourcePath = request.getParameter("path");
            // An absent name or title becomes "", so the isBlank checks treat absent and empty
            // alike and the BaselineDao never gets null for either.
            String baselineName = request.getParameter(BASELINE_NAME)==null ? "" : request.getParameter(BASELINE_NAME);
            String baselineTitle = request.getParameter(BASELINE_TITLE)==null ? "" :  request.getParameter(BASELINE_TITLE);
            // Chooses the lookup direction, and the same flag decides which of name or title must
            // be non-blank.
            Boolean isName = baselineUtils.getBooleanRequestParameter(request.getParameter("isName"));
            // The checks form one else-if chain, so only the first failure is reported: a blank
            // path with a blank name yields the path message. Only the identifier selected by
            // isName is checked, so with isName true a blank title passes.
            if(StringUtils.isBlank(sourcePath)){
                dxmlApiError =  new DxmlApiError(DxmlErrorCodes.INVALID_REQUEST_PARAMS,"source ditamap path is invalid");
            }else if(StringUtils.isBlank(baselineName) && isName){
                dxmlApiError =  new DxmlApiError(DxmlErrorCodes.INVALID_REQUEST_PARAMS,"baselineName is invalid");
            } else if(StringUtils.isBlank(baselineTitle) && !isName ){
                dxmlApiError =  new DxmlApiError(DxmlErrorCodes.INVALID_REQUEST_PARAMS,"baseline Title is invalid");
            }
            if (dxmlApiError != null) {
                log.info("Invalid request parameters {}", dxmlApiError);
                response.setStatus(HttpServletResponse.SC_BAD_REQUEST);
                response.getWriter().write(dxmlApiError.toString());
                return;
            }
            // Path and title are decoded again after the container's own parameter decoding, so a
            // literal '+' becomes a space, while the name is used as received. The DAO gets the
            // path as rewritten by convertUUIDPathToPath.
            sourcePath = baselineUtils.convertUUIDPathToPath(URLDecoder.decode( sourcePath, "UTF-8" ),session);
            BaselineDao baselineDao = new BaselineDao(sourcePath,URLDecoder.decode( baselineTitle, "UTF-8" ),baselineName);
            String baselineNameOrTitle = baselineObjectService.getBaselineNameOrTitle(baselineDao,session,isName);
            // The DTO receives the inverse of isName together with the service's answer.
            BaselineNameTitleDto baselineNameTitleDto = new BaselineNameTitleDto(!isName,baselineNameOrTitle);
            response.setStatus(HttpServletResponse.SC_OK);
            response.getWriter().write(gson.toJson(baselineNameTitleDto));
        } catch (DxmlResourceNotFoundException e) {
            // The exception's resourcePath is appended so the client can see which path failed;
            // this case answers 400, not 404.
            dxmlApiError =  new DxmlApiError(DxmlErrorCodes.PATH_NOT_FOUND,"Error in getting baseline details, invalid path "+e.resourcePath);
            log.warn("Error in getting baseline json object , invalid path {} ",dxmlApiError,e);
            response.setStatus(HttpServletResponse.SC_BAD_REQUEST);
            response.getWriter().write(dxmlApiError.toString());
        } catch (RepositoryException e) {
            dxmlApiError = new DxmlApiError(DxmlErrorCodes.CODE_ERROR,"Error in getting baseline details from repository");
            log.warn("Error in getting baseline json object {} ",dxmlApiError,e);
            response.setStatus(HttpServletResponse.SC_BAD_REQUEST);
            response.getWriter().write(dxmlApiError.toString());
        } catch (Exception e) {
            dxmlApiError = new DxmlApiError(DxmlErrorCodes.TECHNICAL_ERROR,"Error in getting baseline details");
            log.warn("Error in getting baseline json object {} ",dxmlApiError,e);
            response.setStatus(HttpServletResponse.SC_INTERNAL_SERVER_ERROR);
            response.getWriter().write(dxmlApiError.toString());
        }
    }

    // Stores baselineTitle as the title for baselineName under path. Unlike GET, all three
    // parameters are required. On success the body is the BaselineDao that was passed to the
    // service, serialized by Gson.
    @Override
    protected void doPost(SlingHttpServletRequest request, SlingHttpServletResponse response) throws IOException {
        DxmlApiError dxmlApiError = null;
        response.setContentType("application/json;charset=utf-8");
        try {
            Session session = request.getResourceResolver().adaptTo(Session.class);
            String sourcePath = request.getParameter("path");
            String baselineName = request.getParameter(BASELINE_NAME);
            String baselineTitle = request.getParameter(BASELINE_TITLE);
            // The same first-failure-only chain as GET, with no isName switch, and null parameters
            // go straight to isBlank, which treats them as blank.
            if(StringUtils.isBlank(sourcePath)){
                dxmlApiError =  new DxmlApiError(DxmlErrorCodes.INVALID_REQUEST_PARAMS,"source ditamap path is invalid");
            }else if(StringUtils.isBlank(baselineName)){
                dxmlApiError =  new DxmlApiError(DxmlErrorCodes.INVALID_REQUEST_PARAMS,"baselineName is invalid");
            } else if(StringUtils.isBlank(baselineTitle)){
                dxmlApiError =  new DxmlApiError(DxmlErrorCodes.INVALID_REQUEST_PARAMS,"baseline Title is invalid");
            }
            if (dxmlApiError != null) {
                log.info("Invalid request parameters {}", dxmlApiError);
                response.setStatus(HttpServletResponse.SC_BAD_REQUEST);
                response.getWriter().write(dxmlApiError.toString());
                return;
            }
            sourcePath = baselineUtils.convertUUIDPathToPath(URLDecoder.decode( sourcePath, "UTF-8" ),session);
            BaselineDao baselineDao = new BaselineDao(sourcePath,URLDecoder.decode( baselineTitle, "UTF-8" ),baselineName);
            baselineObjectService.updateBaselineTitleForName(baselineDao,session);
            response.setStatus(HttpServletResponse.SC_OK);
            response.getWriter().write(gson.toJson(baselineDao));
        } catch (DxmlResourceNotFoundException e) {
            dxmlApiError =  new DxmlApiError(DxmlErrorCodes.PATH_NOT_FOUND,"Error in updating baseline title for "+e.resourcePath);
            log.warn("Error in updating baseline title, invalid path {} ",dxmlApiError,e);
            response.setStatus(HttpServletResponse.SC_BAD_REQUEST);
            response.getWriter().write(dxmlApiError.toString());
        } catch (ItemExistsException e) {
            dxmlApiError = new DxmlApiError(DxmlErrorCodes.BAD_REQUEST,"Error in updating baseline title");
            log.warn("Error in updating baseline title {} ",dxmlApiError,e);
            response.setStatus(HttpServletResponse.SC_BAD_REQUEST);
            response.getWriter().write(dxmlApiError.toString());
        }catch (RepositoryException e) {
            dxmlApiError = new DxmlApiError(DxmlErrorCodes.CODE_ERROR,"Error in updating baseline title");
            log.warn("Error in updating baseline title {} ",dxmlApiError,e);
            response.setStatus(HttpServletResponse.SC_BAD_REQUEST);
            response.getWriter().write(dxmlApiError.toString());
        } catch (Exception e) {
            dxmlApiError = new DxmlApiError(DxmlErrorCodes.TECHNICAL_ERROR,"Error in updating baseline title ");
            log.warn("Error in updating baseline title  {} ",dxmlApiError,e);
            response.setStatus(HttpServletResponse.SC_INTERNAL_SERVER_ERROR);
            response.getWriter().write(dxmlApiError.toString());
        }
    }
}
