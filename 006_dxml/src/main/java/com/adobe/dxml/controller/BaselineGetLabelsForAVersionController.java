/*
 * Takes a JSON array of path and version pairs in the "paths" POST parameter and returns, for each
 * pair, the labels that BaselineUtils.getAllLabelsForAVersionForAPath finds. doPost validates and
 * parses the input, then passes the list to getLabelsForPaths, which resolves each path and
 * collects the labels in input order. The reply is a JSON array of BaselinePathVersionDto, and
 * every failure answers 400 with a DxmlApiError body.
 */
package com.adobe.dxml.controller;

import com.adobe.dxml.Dao.BaselinePathVersionDao;
import com.adobe.dxml.common.dto.error.DxmlApiError;
import com.adobe.dxml.common.dto.error.DxmlErrorCodes;
import com.adobe.dxml.dto.BaselinePathVersionDto;
import com.adobe.dxml.util.common.BaselineUtils;
import com.adobe.dxml.util.common.JsonArrayUtil;
import com.adobe.guides.core.exception.DxmlInvalidResourceException;
import com.google.gson.Gson;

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
This controller is used to get a list of labels for a topic from input of (topic,version)
 */
@Component(
        service=Servlet.class,
        immediate=true,
        property={
                "service.description=DXML Get labels for a version of a path",
                "sling.servlet.paths="+ "/bin/dxml/baseline/topic-version-labels",
                "sling.servlet.paths.strict=true",
                "sling.servlet.methods="+HttpConstants.METHOD_POST
        })
public class BaselineGetLabelsForAVersionController extends SlingAllMethodsServlet {


    private final Logger log = LoggerFactory.getLogger(BaselineGetLabelsForAVersionController.class);

    @Reference
    JsonArrayUtil jsonArrayUtil;

    @Reference
    BaselineUtils baselineUtils;

    private Gson gson;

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
            List<BaselinePathVersionDao> baselinePathVersionDaos = new ArrayList<>();
            // The validation steps do not return early, and each later failing step replaces the
            // earlier error, so the message sent is the one from the last step that failed.
            if(StringUtils.isBlank(paths)){
                dxmlApiError =  new DxmlApiError(DxmlErrorCodes.INVALID_REQUEST_PARAMS,"inputs paths are invalid");
            }
            // Parsing runs even for blank input. Any exception from the util becomes a parameter
            // error carrying its message instead of reaching the outer catches.
            try {
                baselinePathVersionDaos = jsonArrayUtil.convertJsonArrayToArrayListForPathVersion(paths);
            } catch (Exception e) {
                dxmlApiError =  new DxmlApiError(DxmlErrorCodes.INVALID_REQUEST_PARAMS,"inputs paths are invalid "+e.getMessage());
            }
            // A failed parse leaves the list as the empty one created above, so this check also
            // fires then, just as it does for a valid but empty array such as "[]".
            if(baselinePathVersionDaos.size() <=0 ){
                dxmlApiError =  new DxmlApiError(DxmlErrorCodes.INVALID_REQUEST_PARAMS,"inputs paths are invalid");
            }
            if (dxmlApiError != null) {
                log.info("Invalid request parameters {}", dxmlApiError);
                response.setStatus(HttpServletResponse.SC_BAD_REQUEST);
                response.getWriter().write(dxmlApiError.toString());
                return;
            }
            List<BaselinePathVersionDto> baselinePathVersionDtos  = getLabelsForPaths(baselinePathVersionDaos, session);
            response.setStatus(HttpServletResponse.SC_OK);
            // println adds a line break after the JSON array, while the error paths use write.
            response.getWriter().println(gson.toJson(baselinePathVersionDtos));
        }catch (DxmlInvalidResourceException e) {
            dxmlApiError =  new DxmlApiError(DxmlErrorCodes.INVALID_REQUEST_PARAMS,"inputs path or version is invalid "+e.getMessage());
            log.warn("Error in getting version for topic and version {} ",dxmlApiError,e);
            response.setStatus(HttpServletResponse.SC_BAD_REQUEST);
            response.getWriter().write(dxmlApiError.toString());
        } catch (RepositoryException e) {
            dxmlApiError = new DxmlApiError(DxmlErrorCodes.CODE_ERROR,"Error in getting labels of the version "+e.getMessage());
            log.warn("Error in getting version for topic and version {} ",dxmlApiError,e);
            response.setStatus(HttpServletResponse.SC_BAD_REQUEST);
            response.getWriter().write(dxmlApiError.toString());
        } catch (Exception e) {
            dxmlApiError = new DxmlApiError(DxmlErrorCodes.TECHNICAL_ERROR,"Error in getting labels of the version"+e.getMessage());
            log.warn("Error in getting version for topic and version {} ",dxmlApiError,e);
            response.setStatus(HttpServletResponse.SC_BAD_REQUEST);
            response.getWriter().write(dxmlApiError.toString());
        }
    }

    // Works through the entries in order and throws at the first one with a null source path or
    // version. For each valid entry, the path is rewritten in place on the input DAO before the
    // label lookup. The lookup and the returned DTO therefore both use the converted path, and the
    // caller's list is left holding converted paths. An empty input list gives an empty result.
    public List<BaselinePathVersionDto> getLabelsForPaths(List<BaselinePathVersionDao> baselinePathVersionDaos, Session session) throws RepositoryException, DxmlInvalidResourceException {
        List<BaselinePathVersionDto> baselinePathVersionDtos = new ArrayList<>();
        for (BaselinePathVersionDao baselinePathVersionDao : baselinePathVersionDaos) {
            if (baselinePathVersionDao.getSourcePath() == null || baselinePathVersionDao.getVersion() == null) {
                log.warn("Error: source path or version is invalid in the input");
                throw new DxmlInvalidResourceException(
                        "source path or version is invalid in the input");
            }
            baselinePathVersionDao.setSourcePath(baselineUtils.convertUUIDPathToPath(baselinePathVersionDao.getSourcePath(),session));
            List<String> labels  = baselineUtils.getAllLabelsForAVersionForAPath(baselinePathVersionDao,session);
            BaselinePathVersionDto baselinePathVersionDto = new BaselinePathVersionDto();
            baselinePathVersionDto.setSourcePath(baselinePathVersionDao.getSourcePath());
            baselinePathVersionDto.setVersion(baselinePathVersionDao.getVersion());
            baselinePathVersionDto.setLabels(labels);
            baselinePathVersionDtos.add(baselinePathVersionDto);
        }
        return baselinePathVersionDtos;
    }

}
