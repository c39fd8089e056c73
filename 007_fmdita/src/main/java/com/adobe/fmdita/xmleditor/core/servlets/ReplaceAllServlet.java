/*
 * Starts replace-all jobs and lists existing ones on one path. A POST takes a json parameter and
 * parses it with the Gson from GsonUtils into a ReplaceAllDto. It requires a non-blank path,
 * converts the DTO to a ReplaceAllDao, asks ReplaceAllService to start a job and returns the
 * resulting ReplaceAllJobResult as JSON. A GET maps the filter parameter to a ReplaceAllJobFilters
 * value and returns the service's matching jobs as a JSON list. Both methods first check that the
 * feature is enabled, and every failure becomes a DxmlApiError body whose status depends on the
 * exception type. The component runtime sets and clears both reference fields through the bind and
 * unbind methods.
 */
package com.adobe.fmdita.xmleditor.core.servlets;

import com.adobe.dxml.common.dto.error.DxmlApiError;
import com.adobe.dxml.common.dto.error.DxmlErrorCodes;
import com.adobe.fmdita.xmleditor.dto.ReplaceAllDao;
import com.adobe.fmdita.xmleditor.dto.ReplaceAllDto;
import com.adobe.fmdita.xmleditor.dto.ReplaceAllJobResult;
import com.adobe.fmdita.xmleditor.enums.ReplaceAllJobFilters;
import com.adobe.fmdita.xmleditor.services.ReplaceAllService;
import com.adobe.fmdita.xmleditor.utils.GsonUtils;
import com.adobe.guides.core.exception.DxmlInvalidResourceException;
import com.adobe.guides.core.exception.DxmlResourceNotFoundException;

import java.io.IOException;
import java.util.List;
import java.util.Locale;

import javax.servlet.ServletException;
import javax.servlet.http.HttpServletResponse;

import org.apache.commons.lang.StringUtils;
import org.apache.felix.scr.annotations.Reference;
import org.apache.felix.scr.annotations.sling.SlingServlet;
import org.apache.sling.api.SlingHttpServletRequest;
import org.apache.sling.api.SlingHttpServletResponse;
import org.apache.sling.api.servlets.SlingAllMethodsServlet;
import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

/* This is a servlet for replace all */
@SlingServlet(paths = "/bin/guides/replace/all", methods = "GET,POST", metatype = false)
public class ReplaceAllServlet extends SlingAllMethodsServlet {

    private static final Logger LOG = LoggerFactory.getLogger(ReplaceAllServlet.class);
    /**
     * Shared SLF4J pattern, used by the debug lines that log the error together with the
     * exception's stack trace.
     */
    public static final String ERROR_LOG_PREFIX = "Error: {}";

    /* This is used for the replace All service */
    @Reference
    ReplaceAllService replaceAllService;

    /* This is used for Gson Utils */
    @Reference
    GsonUtils gsonUtils;

    /* This is a method overriden to handle POST requests */
    @Override
    protected void doPost(SlingHttpServletRequest request, SlingHttpServletResponse response)
            throws ServletException, IOException {
        // Holds the validation error found so far; each check below may set it, and the if that
        // follows turns it into a 400 response.
        DxmlApiError dxmlApiError = null;
        // Declared outside the try so the catch blocks can put the requested path in their
        // messages; it stays empty if the failure comes before the DTO is parsed.
        String path = StringUtils.EMPTY;
        try {
            // With the feature off, the request stops here with 400 before the json parameter is
            // read.
            if (!replaceAllService.isReplaceAllEnabled()) {
                String message = "Replace all feature has not been enabled";

                DxmlApiError error = new DxmlApiError(DxmlErrorCodes.BAD_REQUEST, message);

                LOG.warn(ERROR_LOG_PREFIX, error);

                response.setStatus(HttpServletResponse.SC_BAD_REQUEST);

                response.getWriter().write(error.toString());

                return;
            }
            String json = request.getParameter("json");
            // A null, empty or whitespace-only json parameter is rejected before any parsing.
            if (StringUtils.isBlank(json)) {
                dxmlApiError = new DxmlApiError(DxmlErrorCodes.INVALID_REQUEST_PARAMS, "json is invalid");
            }
            if (dxmlApiError != null) {
                LOG.info("Invalid request parameters {}", dxmlApiError);

                response.setStatus(HttpServletResponse.SC_BAD_REQUEST);

                response.getWriter().write(dxmlApiError.toString());

                return;
            }
            // The parameter is read a second time instead of reusing json; both reads return the
            // same value. Malformed JSON raises a Gson runtime exception, which the generic catch
            // answers with 500.
            ReplaceAllDto replaceAllDto = gsonUtils.getGson().fromJson(request.getParameter("json"),
                    ReplaceAllDto.class);

            path = replaceAllDto.getPath();
            // For example {"path":"  "} passes the json check but fails here with
            // INVALID_REQUEST_PARAMS.
            if (StringUtils.isBlank(path)) {
                dxmlApiError = new DxmlApiError(DxmlErrorCodes.INVALID_REQUEST_PARAMS, "path is invalid");
            }
            if (dxmlApiError != null) {
                LOG.info("Invalid request parameters {}", dxmlApiError);
                response.setStatus(HttpServletResponse.SC_BAD_REQUEST);
                response.getWriter().write(dxmlApiError.toString());
                return;
            }

            // The service works on the DAO form, so the request DTO is converted before the job is
            // started.
            ReplaceAllDao replaceAllDao = ReplaceAllDao.convertReplaceAllDtoToReplaceAllDao(replaceAllDto);

            // The DAO and the caller's resource resolver go to the service, and the whole returned
            // job result becomes the response body.
            ReplaceAllJobResult jobid = this.replaceAllService.startReplaceAllJob(replaceAllDao, request.getResourceResolver());
            String strRetVal = gsonUtils.getGson().toJson(jobid);
            response.setStatus(HttpServletResponse.SC_OK);
            response.setContentType("application/json;charset=utf-8");
            response.getWriter().write(strRetVal);
        }catch (DxmlResourceNotFoundException e) {

            // A not-found failure from the service gives 400 with a BAD_REQUEST code. Only the
            // exception message goes to the warning log; the full stack trace is logged at debug
            // level.
            String message = String.format("LogPath could not be created for path %s", path);

            DxmlApiError error = new DxmlApiError(DxmlErrorCodes.BAD_REQUEST, message);

            LOG.warn("Error : {}, {}",error, e.getMessage());
            LOG.debug(ERROR_LOG_PREFIX, error, e);

            response.setStatus(HttpServletResponse.SC_BAD_REQUEST);

            response.getWriter().write(error.toString());

        }catch (DxmlInvalidResourceException e) {

            // An invalid-resource failure also gives 400, but with a TECHNICAL_ERROR code.
            String message = String.format("Workflow for Path %s is null", path);

            DxmlApiError error = new DxmlApiError(DxmlErrorCodes.TECHNICAL_ERROR, message);

            LOG.warn("Error : {}, {}", error, e.getMessage());
            LOG.debug(ERROR_LOG_PREFIX, error, e);

            response.setStatus(HttpServletResponse.SC_BAD_REQUEST);

            response.getWriter().write(error.toString());

        }catch (Exception e) {

            // Any other exception, including a JSON parse failure, gives 500 with the path in the
            // message.
            String message = String.format("An error occurred while running replace all for path %s ", path);

            DxmlApiError error = new DxmlApiError(DxmlErrorCodes.TECHNICAL_ERROR, message);

            LOG.warn("Error : {}, {}", error, e.getMessage());
            LOG.debug(ERROR_LOG_PREFIX, error, e);

            response.setStatus(HttpServletResponse.SC_INTERNAL_SERVER_ERROR);

            response.getWriter().write(error.toString());

        }
    }

    /* This is a method used to handle GET requests and returns jobs */
    @Override
    protected void doGet(SlingHttpServletRequest request, SlingHttpServletResponse response)
            throws ServletException, IOException {

        try {
            // The same feature check as in doPost; when the feature is off, GET also ends with
            // 400.
            if (!replaceAllService.isReplaceAllEnabled()) {
                String message = "Replace all feature has not been enabled";

                DxmlApiError error = new DxmlApiError(DxmlErrorCodes.BAD_REQUEST, message);

                LOG.warn(ERROR_LOG_PREFIX, error);

                response.setStatus(HttpServletResponse.SC_BAD_REQUEST);

                response.getWriter().write(error.toString());

                return;
            }
            // A missing filter becomes the empty string. The value is upper-cased with
            // Locale.ROOT, so "xyz" becomes "XYZ" whatever the server's default locale, before
            // getEnum looks it up.
            String filterString = request.getParameter("filter") == null ? "" : request.getParameter("filter");

            filterString = filterString.toUpperCase(Locale.ROOT);

            // getEnum decides how an empty or unknown name is mapped.
            ReplaceAllJobFilters filter = ReplaceAllJobFilters.getEnum(filterString);

            // The returned list is serialized as a JSON array.
            List<ReplaceAllDao> replaceAllDaoList = this.replaceAllService.getReplaceAllJobsUsingFilter(filter);

            String strRetVal = gsonUtils.getGson().toJson(replaceAllDaoList);

            response.setStatus(HttpServletResponse.SC_OK);
            response.setContentType("application/json;charset=utf-8");

            response.getWriter().write(strRetVal);

        }catch (DxmlResourceNotFoundException e) {

            // On this path a not-found failure is reported as a missing session or workflow
            // session, with status 400.
            String message = "Session or workflow session could not be obtained";

            DxmlApiError error = new DxmlApiError(DxmlErrorCodes.BAD_REQUEST, message);

            LOG.warn("Error : {}, {}", error, e.getMessage());
            LOG.debug(ERROR_LOG_PREFIX, error, e);

            response.setStatus(HttpServletResponse.SC_BAD_REQUEST);

            response.getWriter().write(error.toString());

        }catch(Exception e) {

            // Any other failure while listing jobs gives 500.
            String message = "An error occurred while getting all workflows ";

            DxmlApiError error = new DxmlApiError(DxmlErrorCodes.TECHNICAL_ERROR, message);

            LOG.warn("Error : {}, {}", error, e.getMessage());
            LOG.debug(ERROR_LOG_PREFIX, error, e);

            response.setStatus(HttpServletResponse.SC_INTERNAL_SERVER_ERROR);

            response.getWriter().write(error.toString());

        }
    }

    /**
     * The component runtime calls this to inject the replace-all service.
     */
    @SuppressWarnings("unused")
    protected void bindReplaceAllService(ReplaceAllService replaceAllService) {
        this.replaceAllService = replaceAllService;
    }

    @SuppressWarnings("unused")
    protected void unbindReplaceAllService(ReplaceAllService service) {
        // Cleared only if the departing instance is the one held, so unbinding an old instance
        // does not remove a newer binding.
        if (this.replaceAllService == service) {
            this.replaceAllService = null;
        }
    }

    /**
     * The component runtime calls this to inject the Gson provider.
     */
    @SuppressWarnings("unused")
    protected void bindGsonUtils(GsonUtils gsonUtils) {
        this.gsonUtils = gsonUtils;
    }

    @SuppressWarnings("unused")
    protected void unbindGsonUtils(GsonUtils utils) {
        // The same identity check as for the service, so a stale unbind leaves a newer GsonUtils
        // in place.
        if (this.gsonUtils == utils) {
            this.gsonUtils = null;
        }
    }
}
