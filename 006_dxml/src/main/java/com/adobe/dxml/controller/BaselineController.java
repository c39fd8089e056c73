/*
 * Serves baseline operations on maps under one servlet: reading a stored baseline object, saving
 * one, fetching reference details, looking up or changing a baseline's name or title, duplicating
 * a baseline, and starting and polling an asynchronous label-fetch job. Each handler takes its
 * input from the query parameter map or from a request DTO and answers 400 when that input is
 * missing, blank or fails validate(). It then URL-decodes the map path as UTF-8, in several
 * handlers maps it through convertUUIDPathToPath, and passes the values, often packed in a
 * BaselineDao, to an injected service together with the JCR Session adapted from the request's
 * ResourceResolver. The label job is created from an OSGi component factory, recorded as PENDING
 * in a temporary node and run on the shared executor, and the status endpoint later reads that
 * record by the job id returned to the caller.
 */
package com.adobe.dxml.controller;

import com.adobe.aem.guides.utils.JsonUtils;
import com.adobe.dxml.Dao.BaselineDao;
import com.adobe.dxml.common.dto.error.DxmlApiError;
import com.adobe.dxml.common.dto.error.DxmlErrorCodes;
import com.adobe.dxml.dto.BaselineAsyncJobResultDto;
import com.adobe.dxml.dto.BaselineDitaInfoDto;
import com.adobe.dxml.dto.BaselineDitaInfoRequestDto;
import com.adobe.dxml.dto.BaselineDto;
import com.adobe.dxml.dto.BaselineDuplicateObjectRequestDto;
import com.adobe.dxml.dto.BaselineListInfoDto;
import com.adobe.dxml.dto.BaselineNameTitleDto;
import com.adobe.dxml.dto.BaselineNameTitleUpdateDto;
import com.adobe.dxml.dto.BaselineUpdateObjectRequestDto;
import com.adobe.dxml.dto.BlStatusReponseDto;
import com.adobe.dxml.service.BaselineAsyncJobStatusService;
import com.adobe.dxml.service.BaselineDitaInfoService;
import com.adobe.dxml.service.BaselineDuplicateService;
import com.adobe.dxml.service.BaselineObjectService;
import com.adobe.dxml.service.FetchTopicLabelsProcess;
import com.adobe.dxml.util.BaselineNotificationUtils;
import com.adobe.dxml.util.common.BaselineUtils;
import com.adobe.fmdita.baselines.Baseline;
import com.adobe.guides.api.GuidesServletBase;
import com.adobe.guides.api.annotations.BasePath;
import com.adobe.guides.api.annotations.Get;
import com.adobe.guides.api.annotations.Post;
import com.adobe.guides.api.dto.GuidesResponse;
import com.adobe.guides.core.exception.ApplicationException;
import com.adobe.guides.core.exception.DxmlInvalidResourceException;
import com.adobe.guides.core.exception.DxmlResourceNotFoundException;
import com.google.gson.JsonParseException;

import io.swagger.annotations.Api;
import io.swagger.annotations.ApiImplicitParam;
import io.swagger.annotations.ApiImplicitParams;
import io.swagger.annotations.ApiOperation;
import io.swagger.annotations.ApiResponse;
import io.swagger.annotations.ApiResponses;
import io.swagger.annotations.Authorization;

import java.io.UnsupportedEncodingException;
import java.util.List;
import java.util.Locale;
import java.util.Map;
import java.util.concurrent.ExecutorService;

import javax.jcr.ItemExistsException;
import javax.jcr.RepositoryException;
import javax.jcr.Session;
import javax.servlet.Servlet;

import org.apache.commons.io.FilenameUtils;
import org.apache.commons.lang3.StringUtils;
import org.apache.sling.api.resource.ResourceResolver;
import org.osgi.service.component.ComponentFactory;
import org.osgi.service.component.ComponentInstance;
import org.osgi.service.component.annotations.Component;
import org.osgi.service.component.annotations.Reference;
import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

@Api(value = "/bin/guides/v1", tags = "Baseline", authorizations = @Authorization(value = "BasicAuth"), produces = "application/json", consumes = "application/json")
@BasePath(value = BaselineController.API_URL_BASE)
@Component(service = { Servlet.class }, immediate = true,
    property = { "service.description=Baseline Controller", "sling.servlet.paths=" + BaselineController.API_URL_BASE + "/"+ BaselineController.BASELINE_API_NICKNAME,
        "sling.servlet.paths=" + BaselineController.API_URL_BASE + "/" + BaselineController.BASELINE_API_NICKNAME + "/" + BaselineController.DETAILS_API_NICKNAME,
        "sling.servlet.paths=" + BaselineController.API_URL_BASE + "/" + BaselineController.BASELINE_API_NICKNAME + "/" + BaselineController.GET_NAME_API_NICKNAME,
        "sling.servlet.paths=" + BaselineController.API_URL_BASE + "/" + BaselineController.BASELINE_API_NICKNAME + "/" + BaselineController.DUPLICATE_API_NICKNAME,
        "sling.servlet.paths=" + BaselineController.API_URL_BASE + "/" + BaselineController.MAP + "/" + BaselineController.LABELS,
        "sling.servlet.paths=" + BaselineController.API_URL_BASE + "/" + BaselineController.BASELINE_API_NICKNAME + "/" + BaselineController.STATUS_API_NICKNAME,
		"sling.servlet.paths.strict=true", "sling.servlet.methods=POST",
		"sling.servlet.methods=GET" })
public class BaselineController extends GuidesServletBase {

  // Shared by @BasePath and by every registered servlet path, so changing it moves the whole API.
  public static final String API_URL_BASE = "/bin/guides/v1";

  public static final String BASELINE_API_NICKNAME = "baseline";
  public static final String DETAILS_API_NICKNAME = "details";
  public static final String GET_NAME_API_NICKNAME = "name";
  // Contains a slash, so the status route resolves to baseline/job/status, two segments below
  // baseline.
  public static final String STATUS_API_NICKNAME = "job/status";
  public static final String LABELS = "labels";
  public static final String DUPLICATE_API_NICKNAME = "duplicate";
  public static final String MAP = "map";
  private static final Logger log = LoggerFactory.getLogger(BaselineController.class);

  @Reference
  transient BaselineDitaInfoService baselineDitaInfoService;

  @Reference
  transient BaselineUtils baselineUtils;

  @Reference
  transient BaselineObjectService baselineObjectService;

  @Reference
  transient BaselineDuplicateService baselineDuplicateService;

  // Bound only to the component factory named getAllTopicLabelsFactory; fetchTopicLabels asks it
  // for one new FetchTopicLabelsProcess per request.
  @Reference(target = "(component.factory=getAllTopicLabelsFactory)")
  private transient ComponentFactory factory;

  // Reads the job record that fetchTopicLabels writes, keyed by the process id handed back to the
  // caller.
  @Reference
  private BaselineAsyncJobStatusService baselineAsyncJobStatusService;

  // Runs each label process away from the request thread, so fetchTopicLabels can answer before
  // the labels are ready.
  @Reference
  private transient ExecutorService executorService;

  @ApiOperation(httpMethod = "GET", value = "An API to get baseline object from repository", nickname = BASELINE_API_NICKNAME)
  @ApiImplicitParams({
      @ApiImplicitParam(name = "path", value = "Map Path", required = true, dataType = "string", paramType = "query"),
      @ApiImplicitParam(name = "baselineName", value = "If is name is true then baseline name is required", required = true, dataType = "string", paramType = "query"),
      @ApiImplicitParam(name = "adjustPaths", value = "update paths of references before fetching static object", required = false, dataType = "string", paramType = "query", allowableValues = "true,false")
  })
  @ApiResponses(value = {
      @ApiResponse(code = 200, message = "Success", response = Baseline.class),
      @ApiResponse(code = 400, message = "Invalid Input", response = DxmlApiError.class),
      @ApiResponse(code = 500, message = "Internal Server Error", response = DxmlApiError.class),
      @ApiResponse(code = 401, message = "Unauthorized Access") })
  @Get(BASELINE_API_NICKNAME)
  public GuidesResponse getBaselineObject(Map<String, String[]> parameterMap, ResourceResolver resourceResolver) {

    // Every outcome, failures included, comes back as a GuidesResponse with status 400 or a
    // success; no exception leaves this method.
    try {
      // A request with no query parameters at all gets a dedicated message before the individual
      // checks run.
      if (parameterMap.isEmpty()) {
        return GuidesResponse
            .error(new DxmlApiError(DxmlErrorCodes.INVALID_REQUEST_PARAMS,
                "no parameters provided for fetching baseline object"), 400);
      }

      // Only the first value of each parameter array is read; an absent or whitespace-only path is
      // rejected before any repository access.
      if (!parameterMap.containsKey("path") || StringUtils.isBlank(parameterMap.get("path")[0])) {
        return GuidesResponse
            .error(new DxmlApiError(DxmlErrorCodes.INVALID_REQUEST_PARAMS,
                "source ditamap path is invalid"), 400);
      }
      String sourcePath = parameterMap.get("path")[0];

      // Both the key and a non-blank first value are required, so the empty initial value is
      // always replaced before use.
      String baselineName = "";
      if (!parameterMap.containsKey("baselineName") || StringUtils.isBlank(parameterMap.get("baselineName")[0])) {
        return GuidesResponse
            .error(new DxmlApiError(DxmlErrorCodes.INVALID_REQUEST_PARAMS,
                "baselineName is invalid"), 400);
      }
      baselineName = parameterMap.get("baselineName")[0];

      // adjustPaths is optional and stays false when absent; when present, its text is parsed by
      // getBooleanRequestParameter.
      Boolean adjustPaths = false;
      if (parameterMap.containsKey("adjustPaths"))
        adjustPaths = baselineUtils
            .getBooleanRequestParameter(parameterMap.get("adjustPaths")[0]);

      Session session = resourceResolver.adaptTo(Session.class);
      // Decoding comes first so that an encoded path, for example %2Fcontent%2Fmap turning into
      // /content/map, is resolved as a plain path.
      sourcePath = baselineUtils
          .convertUUIDPathToPath(java.net.URLDecoder.decode(sourcePath, "UTF-8"), session);
      // This three-argument form carries the map path, the baseline name and the adjustPaths flag
      // to the object service.
      BaselineDao baselineDao = new BaselineDao(sourcePath, baselineName, adjustPaths);

      BaselineDto baselineDto = baselineObjectService.getBaselineObject(baselineDao, session);
      // Success is judged by the DTO holding a Baseline; a DTO without one becomes a
      // TECHNICAL_ERROR with 400 rather than a 404.
      if (baselineDto.getBaseline() != null) {
        Baseline baseline = baselineDto.getBaseline();
        return GuidesResponse.success(baseline);
      }
      DxmlApiError dxmlApiError = new DxmlApiError(DxmlErrorCodes.TECHNICAL_ERROR,
          "Error in getting baseline object from repository");
      return GuidesResponse.error(dxmlApiError, 400);
    }catch (DxmlResourceNotFoundException e) {
      DxmlApiError dxmlApiError = new DxmlApiError(DxmlErrorCodes.PATH_NOT_FOUND,
          "Error in getting baseline object " + e.resourcePath);
      log.warn("Error in getting baseline json object , invalid path {} ", dxmlApiError, e);
      return GuidesResponse.error(dxmlApiError, 400);
    }
    catch (RepositoryException e) {
      DxmlApiError dxmlApiError = new DxmlApiError(DxmlErrorCodes.CODE_ERROR,
          "Error in getting baseline object from repository");
      log.warn("Error in getting baseline json object {} ", dxmlApiError, e);
      return GuidesResponse.error(dxmlApiError, 400);
    } catch (JsonParseException | UnsupportedEncodingException e) {
      log.debug("Invalid input while getting baseline object");
      return GuidesResponse
          .error(new DxmlApiError(DxmlErrorCodes.TECHNICAL_ERROR, "Invalid request body"), 400);
    } catch (Exception e) {
      log.debug("Invalid input while getting baseline object");
      return GuidesResponse
          .error(new DxmlApiError(DxmlErrorCodes.TECHNICAL_ERROR, "Invalid request body"), 400);
    }
  }

  @ApiOperation(httpMethod = "POST", value = "An API to update the baseline object using baseline title and map path", nickname = BASELINE_API_NICKNAME)
  @ApiImplicitParams({ @ApiImplicitParam(value = "Request to update baseline object", required = true, dataType = "com.adobe.dxml.dto.BaselineUpdateObjectRequestDto", paramType = "body") })
  @ApiResponses(value = { @ApiResponse(code = 200, message = "Success", response = Baseline.class, responseContainer = "List"),
      @ApiResponse(code = 400, message = "Invalid Input", response = DxmlApiError.class),
      @ApiResponse(code = 500, message = "Internal Server Error", response = DxmlApiError.class),
      @ApiResponse(code = 401, message = "Unauthorized Access") })
  @Post(BASELINE_API_NICKNAME)
  public GuidesResponse updateBaselineObject(BaselineUpdateObjectRequestDto requestDto, ResourceResolver resourceResolver) {
    // The session is taken outside the try because the finally block needs it both to remove a
    // failed baseline and to save.
    Session session = resourceResolver.adaptTo(Session.class);
    // Set on every failure path after validation; the finally block reads it to decide whether the
    // half-written baseline must be deleted.
    Boolean exceptionOccurred = false;
    // Stays null until the DTO passes validation and the path is decoded, which keeps cleanup from
    // running for requests that never reached the repository.
    BaselineDao baselineDao = null;
    DxmlApiError dxmlApiError = null;
    try {
      if (!requestDto.validate()) {
        return GuidesResponse
            .error(new DxmlApiError(DxmlErrorCodes.INVALID_REQUEST_PARAMS,
                "Invalid request parameters"), 400);
      }

      // Unlike the read handlers, the path is only URL-decoded here and not passed through
      // convertUUIDPathToPath.
      String sourcePath = java.net.URLDecoder.decode(requestDto.getPath(), "UTF-8");
      // The baseline object from the request is serialized to a JSON string by JsonUtils, and
      // createIfMissing is carried so the service and the cleanup step both know whether the node
      // may be created.
      baselineDao = new BaselineDao(sourcePath, requestDto.getBaselineTitle(),
          JsonUtils.getInstance().getJson(requestDto.getBaselineObj()),
          requestDto.getCreateIfMissing());
      // Records the session's user id on the DAO before saving.
      baselineDao.setUser(session.getUserID());

      BaselineDto baselineDto = baselineObjectService.saveBaselineObject(baselineDao, session);
      // A save counts as done only when the DTO exists and its save result is true; a null DTO or
      // a false result falls through to the failure response.
      if (baselineDto != null && baselineDto.getBaselineSaveResult()) {
        Baseline baseline = baselineDto.getBaseline();
        return GuidesResponse.success(baseline);
      } else {
        // Marks the save as failed, so the finally block deletes the baseline node before saving
        // the session.
        exceptionOccurred = true;
      }
      dxmlApiError = new DxmlApiError(DxmlErrorCodes.TECHNICAL_ERROR,
          "Error in saving baseline to repository");
      log.warn("Error in saving baseline json object {} ", dxmlApiError);
      return GuidesResponse.error(dxmlApiError, 400);
    }catch (DxmlResourceNotFoundException e) {
      exceptionOccurred = true;
      dxmlApiError = new DxmlApiError(DxmlErrorCodes.PATH_NOT_FOUND,
          "Error in saving baseline, invalid path " + e.resourcePath);
      log.warn("Error in saving baseline json object , invalid path {} ", dxmlApiError, e);
      return GuidesResponse.error(dxmlApiError, 400);
    }  catch (RepositoryException e) {
      exceptionOccurred = true;
      dxmlApiError = new DxmlApiError(DxmlErrorCodes.CODE_ERROR,
          "Error in saving baseline to repository");
      log.warn("Error in saving baseline json object {} ", dxmlApiError, e);
      return GuidesResponse.error(dxmlApiError, 400);
    } catch (Exception e) {
      exceptionOccurred = true;
      dxmlApiError = new DxmlApiError(DxmlErrorCodes.TECHNICAL_ERROR,
          "Error in saving baseline json object");
      log.warn("Error in saving baseline json object {} ", dxmlApiError, e);
      return GuidesResponse.error(dxmlApiError, 400);
    }finally {
      if (session != null) {
        try {
          // Cleanup needs both a failure and a built DAO, because the DAO supplies the map path
          // and baseline name of the node to remove.
          if (exceptionOccurred && baselineDao != null) {

            log.info("deleting failed baseline node {} from map {}",
                baselineDao.getBaselineName(), baselineDao.getSourcePath());

            // createIfMissing is passed along so the delete step can take into account whether
            // this request may have created the node.
            baselineUtils.deleteBaselineUnderMap(baselineDao.getSourcePath(),
                baselineDao.getBaselineName(), baselineDao.getCreateIfMissing(), session);

          }

          // One save persists either the successful write or the removal of a failed one,
          // depending on which branch ran.
          session.save();
        } catch (RepositoryException e) {
          dxmlApiError = new DxmlApiError(DxmlErrorCodes.CODE_ERROR,
              "Error in saving baseline to repository");
          log.warn("Error in saving baseline json object {} ", dxmlApiError, e);
          return GuidesResponse.error(dxmlApiError, 400);
        }
      }
    }
  }

  @ApiOperation(httpMethod = "POST", value = "An API that fetches the details of a baseline reference", nickname = BASELINE_API_NICKNAME + "/" + DETAILS_API_NICKNAME)
  @ApiImplicitParams({ @ApiImplicitParam(value = "Request to get details of a baseline reference", required = true, dataType = "com.adobe.dxml.dto.BaselineDitaInfoRequestDto", paramType = "body") })
  @ApiResponses(value = { @ApiResponse(code = 200, message = "Success", response = BaselineDitaInfoDto
      .class, responseContainer = "List"),
      @ApiResponse(code = 400, message = "Invalid Input", response = DxmlApiError.class),
      @ApiResponse(code = 500, message = "Internal Server Error", response = DxmlApiError.class),
      @ApiResponse(code = 401, message = "Unauthorized Access") })
  @Post(BASELINE_API_NICKNAME + "/" + DETAILS_API_NICKNAME)
  public GuidesResponse getReferenceDetails(BaselineDitaInfoRequestDto requestDto, ResourceResolver resourceResolver) {
    // The session is adapted before validation, so it is ready for the service call once the DTO
    // passes.
    Session session = resourceResolver.adaptTo(Session.class);
    try {
      if (!requestDto.validate()) {
        return GuidesResponse
            .error(new DxmlApiError(DxmlErrorCodes.INVALID_REQUEST_PARAMS,
                "Invalid request parameters"), 400);
      }
      // The request DTO converts itself into the service's input type; the service returns one
      // info DTO per requested reference, and the list is returned as is.
      List<BaselineDitaInfoDto> baselineDitaInfoDtos = baselineDitaInfoService
          .getDetailsForBaselineRequest(
              requestDto.convertInputToDitaInfoDto(), session);
      return GuidesResponse.success(baselineDitaInfoDtos);
    } catch (DxmlInvalidResourceException e) {
      log.error("The resource does not have a valid version history", e);
      return GuidesResponse
          .error(
          new DxmlApiError(DxmlErrorCodes.TECHNICAL_ERROR, "Error in fetching baseline dita info"),
          400);
    } catch (RepositoryException e) {
      log.error("Repository exception at BaselineDitaInfoController", e);
      return GuidesResponse
          .error(
          new DxmlApiError(DxmlErrorCodes.TECHNICAL_ERROR, "Error in fetching baseline dita info"),
          400);
    }catch (JsonParseException | UnsupportedEncodingException e) {
      log.debug("Invalid input at BaselineDitaInfoController with params");
      return GuidesResponse
          .error(new DxmlApiError(DxmlErrorCodes.TECHNICAL_ERROR, "Invalid request body"), 400);
    } catch (Exception e) {
      log.debug("Invalid input while getting baseline object");
      return GuidesResponse
          .error(new DxmlApiError(DxmlErrorCodes.TECHNICAL_ERROR, "Invalid request body"), 400);
    }
  }

  @ApiOperation(httpMethod = "GET", value = "An API get baseline name from baseline title and viceversa", nickname = BASELINE_API_NICKNAME + "/" + GET_NAME_API_NICKNAME)
  @ApiImplicitParams({
      @ApiImplicitParam(name = "path", value = "path", required = true, dataType = "string", paramType = "query"),
      @ApiImplicitParam(name = "isName", value = "Is the name entered or title", required = false, dataType = "string", paramType = "query", allowableValues = "true,false"),
      @ApiImplicitParam(name = "baselineName", value = "If is name is true then baseline name is required", required = false, dataType = "string", paramType = "query"),
      @ApiImplicitParam(name = "baselineTitle", value = "If is name is false then baseline title is required", required = false, dataType = "string", paramType = "query") })
  @ApiResponses(value = {
      @ApiResponse(code = 200, message = "Success", response = BaselineNameTitleDto.class),
      @ApiResponse(code = 400, message = "Invalid Input", response = DxmlApiError.class),
      @ApiResponse(code = 500, message = "Internal Server Error", response = DxmlApiError.class),
      @ApiResponse(code = 401, message = "Unauthorized Access") })
  @Get(BASELINE_API_NICKNAME + "/" + GET_NAME_API_NICKNAME)
  public GuidesResponse getBaselineNameOrTitle(Map<String, String[]> parameterMap, ResourceResolver resourceResolver) {
    // A single GET serves both directions: isName chooses whether a name is given and its title
    // looked up, or a title is given and its name looked up.
    try {
      if (parameterMap.isEmpty()) {
        return GuidesResponse
            .error(new DxmlApiError(DxmlErrorCodes.INVALID_REQUEST_PARAMS,
                "no parameters provided for fetching baseline name or title"), 400);
      }
      if (!parameterMap.containsKey("path") || StringUtils.isBlank(parameterMap.get("path")[0])) {
        return GuidesResponse
            .error(new DxmlApiError(DxmlErrorCodes.INVALID_REQUEST_PARAMS,
                "source ditamap path is invalid"), 400);
      }
      String sourcePath = parameterMap.get("path")[0];

      // With isName absent or false, the title-to-name lookup runs and baselineTitle becomes the
      // required parameter.
      Boolean isName = false;
      if (parameterMap.containsKey("isName"))
        isName = baselineUtils.getBooleanRequestParameter(parameterMap.get("isName")[0]);

      String baselineName = "";
      // Exactly one of baselineName or baselineTitle is required, chosen by isName; the other
      // stays an empty string.
      if (isName && (!parameterMap.containsKey("baselineName") || StringUtils
          .isBlank(parameterMap.get("baselineName")[0]))) {
        return GuidesResponse
            .error(new DxmlApiError(DxmlErrorCodes.INVALID_REQUEST_PARAMS,
                "baselineName is invalid"), 400);
      }
      // Reached only when the check above passed, so the first value is present and non-blank.
      if (isName)
        baselineName = parameterMap.get("baselineName")[0];

      String baselineTitle = "";
      if (!isName && (!parameterMap.containsKey("baselineTitle") || StringUtils
          .isBlank(parameterMap.get("baselineTitle")[0]))) {
        return GuidesResponse
            .error(new DxmlApiError(DxmlErrorCodes.INVALID_REQUEST_PARAMS,
                "baseline Title is invalid"), 400);
      }
      if (!isName)
        baselineTitle = parameterMap.get("baselineTitle")[0];

      Session session = resourceResolver.adaptTo(Session.class);
      sourcePath = baselineUtils
          .convertUUIDPathToPath(java.net.URLDecoder.decode(sourcePath, "UTF-8"), session);
      // Only the title is URL-decoded; the name is passed raw. For example, isName=true with
      // baselineName=b1 builds the DAO from the resolved path, an empty title and b1.
      BaselineDao baselineDao = new BaselineDao(sourcePath,
          java.net.URLDecoder.decode(baselineTitle, "UTF-8"), baselineName);

      // The service receives isName as well, so it knows which of the two DAO fields holds the
      // input.
      String baselineNameOrTitle = baselineObjectService
          .getBaselineNameOrTitle(baselineDao, session, isName);

      // The flag given to the DTO is the inverse of isName, so a name-to-title lookup
      // (isName=true) returns false together with the found value.
      BaselineNameTitleDto baselineNameTitleDto = new BaselineNameTitleDto(!isName, baselineNameOrTitle);
      return GuidesResponse.success(baselineNameTitleDto);
    }catch (DxmlResourceNotFoundException e) {
      DxmlApiError dxmlApiError = new DxmlApiError(DxmlErrorCodes.PATH_NOT_FOUND,
          "Error in getting baseline details, invalid path " + e.resourcePath);
      log.warn("Error in getting baseline json object , invalid path {} ", dxmlApiError, e);
      return GuidesResponse.error(dxmlApiError, 400);
    } catch (RepositoryException e) {
      DxmlApiError dxmlApiError = new DxmlApiError(DxmlErrorCodes.CODE_ERROR,
          "Error in getting baseline details from repository");
      log.warn("Error in getting baseline json object {} ", dxmlApiError, e);
      return GuidesResponse.error(dxmlApiError, 400);
    } catch (JsonParseException | UnsupportedEncodingException e) {
      log.debug("Invalid input while getting baseline name or title");
      return GuidesResponse
          .error(new DxmlApiError(DxmlErrorCodes.TECHNICAL_ERROR, "Invalid request body"), 400);
    } catch (Exception e) {
      log.debug("Invalid input while getting baseline object");
      return GuidesResponse
          .error(new DxmlApiError(DxmlErrorCodes.TECHNICAL_ERROR, "Invalid request body"), 400);
    }
  }

  @ApiOperation(httpMethod = "POST", value = "An API that updates baseline name or title", nickname = BASELINE_API_NICKNAME + "/" + GET_NAME_API_NICKNAME)
  @ApiImplicitParams({ @ApiImplicitParam(value = "Request to update baseline name or title", required = true, dataType = "com.adobe.dxml.dto.BaselineNameTitleUpdateDto", paramType = "body") })
  @ApiResponses(value = { @ApiResponse(code = 200, message = "Success", response = BaselineDao.class),
      @ApiResponse(code = 400, message = "Invalid Input", response = DxmlApiError.class),
      @ApiResponse(code = 500, message = "Internal Server Error", response = DxmlApiError.class),
      @ApiResponse(code = 401, message = "Unauthorized Access") })
  @Post(BASELINE_API_NICKNAME + "/" + GET_NAME_API_NICKNAME)
  public GuidesResponse updateBaselineNameOrTitle(BaselineNameTitleUpdateDto requestDto, ResourceResolver resourceResolver) {
    // The session serves both the UUID path conversion and the update itself.
    Session session = resourceResolver.adaptTo(Session.class);
    try {
      // validate() is the only input check; after it passes, the path and title are decoded
      // without further blank checks.
      if (!requestDto.validate()) {
        return GuidesResponse
            .error(new DxmlApiError(DxmlErrorCodes.INVALID_REQUEST_PARAMS,
                "Invalid request parameters"), 400);
      }
      // The converted path is written back into the request DTO, so the DAO and any later reader
      // of the DTO see the repository path and not the encoded input.
      requestDto.setPath(baselineUtils
          .convertUUIDPathToPath(java.net.URLDecoder.decode(requestDto.getPath(), "UTF-8"), session));
      // The title is URL-decoded and the name is used as sent, matching the lookup handler's
      // treatment of the two fields.
      BaselineDao baselineDao = new BaselineDao(requestDto.getPath(),
          java.net.URLDecoder.decode(requestDto.getBaselineTitle(), "UTF-8"),
          requestDto.getBaselineName());
      // The call's result is not read; success is signalled by returning the same DAO that was
      // sent to the service.
      baselineObjectService.updateBaselineTitleForName(baselineDao, session);
      return GuidesResponse.success(baselineDao);
    } catch (DxmlResourceNotFoundException e) {
      log.error("Error in updating baseline title, invalid path ", e);
      return GuidesResponse
          .error(new DxmlApiError(DxmlErrorCodes.PATH_NOT_FOUND,
              "Error in updating baseline title for " + e.resourcePath), 400);
    }
    catch (ItemExistsException e) {
      log.error("Error in updating baseline title", e);
      return GuidesResponse
          .error(new DxmlApiError(DxmlErrorCodes.BAD_REQUEST,
              "Error in updating baseline title"), 400);
    }
    catch (RepositoryException e) {
      log.error("Error in updating baseline title", e);
      return GuidesResponse
          .error(new DxmlApiError(DxmlErrorCodes.BAD_REQUEST,
              "Error in updating baseline title"), 400);
    } catch (JsonParseException | UnsupportedEncodingException e) {
      log.debug("Invalid input at BaselineDitaInfoController with params");
      return GuidesResponse
          .error(new DxmlApiError(DxmlErrorCodes.TECHNICAL_ERROR, "Invalid request body"), 400);
    } catch (Exception e) {
      log.debug("Invalid input while getting baseline object");
      return GuidesResponse
          .error(new DxmlApiError(DxmlErrorCodes.TECHNICAL_ERROR, "Invalid request body"), 400);
    }
  }

  @ApiOperation(httpMethod = "POST", value = "An API that duplicates a baseline object", nickname = BASELINE_API_NICKNAME + "/" + DUPLICATE_API_NICKNAME)
  @ApiImplicitParams({ @ApiImplicitParam(value = "Request to duplicate a baseline object", required = true, dataType = "com.adobe.dxml.dto.BaselineDuplicateObjectRequestDto", paramType = "body") })
  @ApiResponses(value = { @ApiResponse(code = 200, message = "Success", response = BaselineListInfoDto.class),
      @ApiResponse(code = 400, message = "Invalid Input", response = DxmlApiError.class),
      @ApiResponse(code = 500, message = "Internal Server Error", response = DxmlApiError.class),
      @ApiResponse(code = 401, message = "Unauthorized Access") })
  @Post(BASELINE_API_NICKNAME + "/" + DUPLICATE_API_NICKNAME)
  public GuidesResponse duplicateBaselineObject(BaselineDuplicateObjectRequestDto requestDto, ResourceResolver resourceResolver) {
    // The same session is used for path conversion, for duplication and for the final save, so the
    // copy is persisted only by this handler.
    Session session = resourceResolver.adaptTo(Session.class);
    try {
      if (!requestDto.validate()) {
        return GuidesResponse
            .error(new DxmlApiError(DxmlErrorCodes.INVALID_REQUEST_PARAMS,
                "Invalid request parameters"), 400);
      }
      // The resolved path is written back into the DTO because the later service call and the log
      // messages both read it from there.
      requestDto.setPath(baselineUtils
          .convertUUIDPathToPath(java.net.URLDecoder.decode(requestDto.getPath(), "UTF-8"), session));
      // The service returns the new baseline's name, or null when it could not duplicate; the new
      // title comes from the request.
      String newBaselineName = baselineDuplicateService.duplicateBaseline(requestDto.getPath(), requestDto.getBaselineName(), requestDto.getNewBaselineTitle(), session);
      // The session is saved only on success, so a null result leaves nothing for this handler to
      // persist.
      if (newBaselineName != null) {
        BaselineListInfoDto baselineListInfoDto = new BaselineListInfoDto();
        baselineListInfoDto.setName(newBaselineName);
        baselineListInfoDto.setTitle(requestDto.getNewBaselineTitle());
        session.save();
        return GuidesResponse.success(baselineListInfoDto);
      } else {
        log.error("Could not duplicate baseline {} for map {}", requestDto.getBaselineName(),
            requestDto.getPath());
        DxmlApiError dxmlApiError = new DxmlApiError(DxmlErrorCodes.CODE_ERROR,
            "Could not duplicate baseline");
        // A null name from the service is reported with status 501 instead of the 400 used
        // elsewhere.
        return GuidesResponse.error(dxmlApiError, 501);
      }
    } catch (DxmlInvalidResourceException e) {
      log.error("Some exception occurred in duplicate baseline", e);
      DxmlApiError dxmlApiError = new DxmlApiError(DxmlErrorCodes.PATH_NOT_FOUND, "The path is incorrect");
      return GuidesResponse.error(dxmlApiError, 404);
    }  catch (RepositoryException e) {
      log.error("Failed to duplicate baseline {} for map {}", requestDto.getBaselineName(),
          requestDto.getPath());
      DxmlApiError dxmlApiError = new DxmlApiError(DxmlErrorCodes.CODE_ERROR,
          "Error in duplicating baseline from repository");
      return GuidesResponse.error(dxmlApiError, 400);
    } catch (Exception e) {
      log.error("Some exception occurred in duplicate baseline", e);
      DxmlApiError dxmlApiError = new DxmlApiError(DxmlErrorCodes.TECHNICAL_ERROR,
          "Error in duplicating baseline");
      return GuidesResponse.error(dxmlApiError, 400);
    }
  }
  @ApiOperation(httpMethod = "GET", value = "An API that starts an async process to get labels for direct and working copy of the map", nickname = MAP + "/" + LABELS)
  @ApiImplicitParams({
      @ApiImplicitParam(name = "path", value = "path", required = false, dataType = "string", paramType = "query")
  })
  @ApiResponses(value = {
      @ApiResponse(code = 200, message = "Success", response = BaselineAsyncJobResultDto.class),
      @ApiResponse(code = 400, message = "Invalid Input", response = DxmlApiError.class),
      @ApiResponse(code = 500, message = "Internal Server Error", response = DxmlApiError.class)
  })
  @Get(MAP + "/" + LABELS)
  public GuidesResponse fetchTopicLabels(Map<String, String[]> parameterMap, ResourceResolver resourceResolver) {
    // Starts the job and answers at once with a PENDING status and the job id; the labels
    // themselves are collected by the background process.
    try {

      // Taken first because both the path conversion and the existence check below need it.
      Session session = resourceResolver.adaptTo(Session.class);


      if (parameterMap.isEmpty()) {
        return GuidesResponse
            .error(new DxmlApiError(DxmlErrorCodes.INVALID_REQUEST_PARAMS,
                "no parameters provided for fetching labels for map"), 400);
      }

      if (!parameterMap.containsKey("path") || StringUtils.isBlank(parameterMap.get("path")[0])) {
        return GuidesResponse
            .error(new DxmlApiError(DxmlErrorCodes.INVALID_REQUEST_PARAMS,
                "source ditamap path is invalid"), 400);
      }
      
      String sourcePath = parameterMap.get("path")[0];
      // Decoding happens before conversion so an encoded path is resolved the same way as in the
      // other GET handlers.
      sourcePath = baselineUtils
          .convertUUIDPathToPath(java.net.URLDecoder.decode(sourcePath, "UTF-8"), session);
	  // The existence check has its own try, so a repository failure here gets a specific message
	  // instead of the generic 500 of the outer catch.
	  try {
		// Guards the job against a map that does not exist, so no process is started or status
		// node written for it.
		if (!session.nodeExists(sourcePath)) {
		  return GuidesResponse
		      .error(new DxmlApiError(DxmlErrorCodes.TECHNICAL_ERROR,
		          "Invalid map provided for fetch labels "), 400);
		}
	} catch (RepositoryException e) {
		
		log.warn("Failed to check if SourcePath exists {} ", sourcePath, e);
		 return GuidesResponse
		      .error(new DxmlApiError(DxmlErrorCodes.TECHNICAL_ERROR,
		          "Failed to check if map exists"), 400);
	}

      // getBaseName drops the folders and the extension, and toLowerCase(Locale.ROOT) keeps the
      // result the same under any default locale; for example /a/b/Name.ditamap gives name.
      String guidPath = FilenameUtils.getBaseName(baselineUtils.getGuidForPath(sourcePath,session)).toLowerCase(Locale.ROOT);
      // The process id is derived from the lowercased base name, and it keys both the status node
      // and the job.
      String processId = baselineUtils.getBaselineProcessId(guidPath);

      //run job
      ComponentInstance componentInstance = factory.newInstance(null);
      FetchTopicLabelsProcess process = (FetchTopicLabelsProcess)componentInstance.getInstance();
      process.setProcessId(processId);
      process.setMap(sourcePath);
      // The process gets a clone of the request's resolver because the request's own resolver is
      // not meant to be used after the request ends.
      process.setResolver(resourceResolver.clone(null));
      // The PENDING record is written with the process id and the requesting user before the job
      // is submitted, so a status poll made right away already finds an entry.
      FetchTopicLabelsProcess.saveTempNode(new BlStatusReponseDto().setStatus(com.adobe.dxml.util.BaselineNotificationUtils.Status.PENDING),session,processId,resourceResolver.getUserID());
      // Submission returns at once; the request thread does not wait for the labels to be
      // collected.
      executorService.submit(process);

      // The job id returned here is the value the caller passes as jobid to the status endpoint.
      BlStatusReponseDto status = new BlStatusReponseDto()
          .setJobId(processId)
          .setStatus(BaselineNotificationUtils.Status.PENDING);

      return GuidesResponse.success(status);

    } catch (ApplicationException | UnsupportedEncodingException e) {
      log.debug("Invalid input at for fetch labels for map ");
      return GuidesResponse
          .error(new DxmlApiError(DxmlErrorCodes.TECHNICAL_ERROR,
              "Invalid input at for fetchlabels for map "), 400);
    }catch (Exception e) {
        log.error("Exception while getting baseline topic labels", e);
        return GuidesResponse.error(new DxmlApiError(DxmlErrorCodes.TECHNICAL_ERROR, "Exception while getting baseline topic labels"), 500);
    }

  }


  // Has no try block, so any runtime exception from the status lookup leaves this method instead
  // of being turned into a DxmlApiError.
  @Get(BASELINE_API_NICKNAME + "/" + STATUS_API_NICKNAME)
  public GuidesResponse getStatus(Map<String, String[]> parameterMap, ResourceResolver resourceResolver) {

    Session session = resourceResolver.adaptTo(Session.class);

      // A request with no parameters at all is rejected before jobid is checked.
      if (parameterMap.isEmpty()) {
      return GuidesResponse
          .error(new DxmlApiError(DxmlErrorCodes.INVALID_REQUEST_PARAMS,
              "no parameters provided for fetching status for labels"), 400);
    }

    // The parameter is the lowercase jobid, and it must match the process id handed out by
    // fetchTopicLabels.
    if (!parameterMap.containsKey("jobid") || StringUtils.isBlank(parameterMap.get("jobid")[0])) {
      return GuidesResponse
          .error(new DxmlApiError(DxmlErrorCodes.INVALID_REQUEST_PARAMS,
              "jobid is invalid"), 400);
    }
    String jobid = parameterMap.get("jobid")[0];

    // Returns whatever the service reports for that id, PENDING until the background process
    // writes a later state.
    BlStatusReponseDto jobStatus = baselineAsyncJobStatusService.getJobStatusForTopicLabels(jobid,session);
    return GuidesResponse.success(jobStatus);
  }

}
