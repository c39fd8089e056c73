/*
 * Validates a POST to /bin/dxml/baseline/create and, if no check fails, hands a baseline creation
 * job to the baseline service, answering with JSON. doPost reads the request parameters and
 * settles the selector string from one of three cases: duplicating by label, latest by default, or
 * dynamic from labels. It then runs the title, type and duplicate checks through doesTitleExist,
 * doesTypeOfBaselineMatchToExisting and the injected utilities. A failed check yields a 400 with
 * the error text. Otherwise the source path is decoded and resolved, a job DTO is built with the
 * requester's user ID, and the service result is written as JSON. The injected references and the
 * Gson built in activate are shared by all requests.
 */
package com.adobe.dxml.controller;

import static com.adobe.dxml.common.dto.error.DxmlErrorCodes.CODE_ERROR;
import static com.adobe.dxml.common.dto.error.DxmlErrorCodes.INVALID_REQUEST_PARAMS;
import static com.adobe.dxml.common.dto.error.DxmlErrorCodes.PATH_NOT_FOUND;
import static com.adobe.dxml.common.dto.error.DxmlErrorCodes.TECHNICAL_ERROR;

import com.adobe.dxml.common.dto.error.DxmlApiError;
import com.adobe.dxml.dto.BaselineAsyncJobResultDto;
import com.adobe.dxml.dto.BaselineCreationJobDto;
import com.adobe.dxml.service.BaselineCreateService;
import com.adobe.dxml.util.BaselineNotificationUtils;
import com.adobe.dxml.util.common.BaselineUtils;
import com.adobe.fmdita.baselines.enums.BaselineType;
import com.adobe.guides.core.exception.DxmlInvalidResourceException;
import com.adobe.guides.core.exception.DxmlResourceNotFoundException;
import com.google.gson.Gson;

import java.io.IOException;
import java.net.URLDecoder;

import javax.jcr.InvalidItemStateException;
import javax.jcr.RepositoryException;
import javax.jcr.Session;
import javax.servlet.Servlet;

import org.apache.commons.lang3.StringUtils;
import org.apache.sling.api.SlingHttpServletRequest;
import org.apache.sling.api.SlingHttpServletResponse;
import org.apache.sling.api.servlets.ServletResolverConstants;
import org.apache.sling.api.servlets.SlingAllMethodsServlet;
import org.osgi.framework.Constants;
import org.osgi.service.component.annotations.Activate;
import org.osgi.service.component.annotations.Component;
import org.osgi.service.component.annotations.Reference;
import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

@Component(
        service = Servlet.class,
        immediate = true,
        property = {
                Constants.SERVICE_DESCRIPTION + "=DXML Baseline Create Api",
                ServletResolverConstants.SLING_SERVLET_PATHS + "=/bin/dxml/baseline/create",
                ServletResolverConstants.SLING_SERVLET_METHODS + "=POST"
        }
)
public class BaselineCreateController extends SlingAllMethodsServlet {
	// Used only to render false flags as text in the debug logs below.
	public static final String FALSE = "false";
	private final Logger log = LoggerFactory.getLogger(BaselineCreateController.class);

	@Reference
	BaselineCreateService baselineCreateService;

	@Reference
    BaselineUtils baselineUtils;

	// Built once in activate and reused by every request to serialize the job result.
	private Gson gson;

	@Activate
	public void activate() {
		gson = new Gson();
	}

    @Override
    protected void doPost(SlingHttpServletRequest req, SlingHttpServletResponse resp) throws IOException {
		// Holds the pending validation error; each check below may replace it, so when several
		// checks fail, the last failing one in order is the one reported.
		DxmlApiError dxmlApiError = null;
		// Set before any branch so that error bodies are sent as JSON too.
		resp.setContentType("application/json;charset=utf-8");
		Session session = null;
		BaselineAsyncJobResultDto baselineCreateDto = null;

		try {
			session = req.getResourceResolver().adaptTo(Session.class);

			String sourcePath = req.getParameter("path");
			String baselineTitle = req.getParameter("baselineTitle");
			String baselineName = req.getParameter("baselineName");
			String selectorStr = req.getParameter("selector");
			String baselineNameToDuplicate = req.getParameter("baselineNameToDuplicate");
			// A missing labels parameter becomes an empty string, so the isBlank, trim and logging
			// calls below never see null.
			String labels= req.getParameter("labels")== null?"":req.getParameter("labels");
			// The four flags are parsed by baselineUtils and unboxed in the conditions that
			// follow.
			Boolean isDynamic = baselineUtils.getBooleanRequestParameter(req.getParameter("isDynamic"));
			Boolean overwrite = baselineUtils.getBooleanRequestParameter(req.getParameter("overwrite"));
			Boolean indirectPickAuto = baselineUtils.getBooleanRequestParameter(req.getParameter("indirectPickAuto"));
			Boolean indirectPickLabels = baselineUtils.getBooleanRequestParameter(req.getParameter("indirectPickLabels"));
			// A blank path only records an error here; processing continues, and a later failing
			// check replaces this message.
			dxmlApiError = StringUtils.isBlank(sourcePath) ? new DxmlApiError(INVALID_REQUEST_PARAMS, "source ditamap path is invalid") : null;

			// An overwrite must name the baseline being replaced.
			if (overwrite && StringUtils.isBlank(baselineName)) {
				dxmlApiError = new DxmlApiError(INVALID_REQUEST_PARAMS, "baselineName is invalid");
			}

			// isEmpty rather than isBlank, so a whitespace-only name still counts as a duplicate
			// request.
			boolean isDuplicate = !(StringUtils.isEmpty(baselineNameToDuplicate));
			// Selector choice, first match wins: a duplicate name on a static request takes its
			// selector from that baseline and the labels; a static request with a blank selector
			// falls back to the latest; a dynamic request builds it from the labels. A static
			// request that supplies its own selector keeps it. A dynamic request with a duplicate
			// name reaches the dynamic branch and is rejected further down.
			if (!StringUtils.isEmpty(baselineNameToDuplicate) && !isDynamic) {
				selectorStr = baselineUtils.getSelectorStringForDuplicateBaselineByLabel(baselineNameToDuplicate,labels);
			} else if (StringUtils.isBlank(selectorStr) && !isDynamic) {
				log.info("Using Default baseline(Latest) selector as input selector is empty ");
				selectorStr = baselineUtils.getBaselineLatestSelectorString();
			} else if(isDynamic){
				log.info("for dynamic baseline using labels as {}  ", labels);
				// With blank labels a dynamic request is rejected and its selector is left as
				// given.
				if(StringUtils.isBlank(labels)){
					dxmlApiError = new DxmlApiError(INVALID_REQUEST_PARAMS, "labels is blank for dynamic baseline creation");
				}else {
					selectorStr = baselineUtils.createSelectorForListOfLabelsWithFallbackToLatest(labels.trim());
					log.info("selector string is created as {} ", selectorStr);
				}
			}

			// A new baseline with a null or blank title gets an empty one; on overwrite a null
			// title is passed on unchanged.
			if(!overwrite && StringUtils.isBlank(baselineTitle)){
				baselineTitle = "";
			}

			// The title check runs on the decoded path, resolved from a UUID form.
			String resolvedTitlePath = StringUtils.isBlank(sourcePath) ? sourcePath
					: baselineUtils.convertUUIDPathToPath(URLDecoder.decode(sourcePath, "UTF-8"), session);
			// A null baselineName is passed as an empty string; doesTitleExist uses the name only
			// when overwriting.
			if(doesTitleExist(resolvedTitlePath, baselineTitle, baselineName==null ? "" : baselineName, overwrite, session)){
					dxmlApiError = new DxmlApiError(INVALID_REQUEST_PARAMS, "baselineTitle already exists please use a different one");
			}

			// Always passes for a new baseline; only an overwrite is compared against the stored
			// type.
			if(!doesTypeOfBaselineMatchToExisting(sourcePath, isDynamic, baselineName, overwrite, session)){
				dxmlApiError = new DxmlApiError(INVALID_REQUEST_PARAMS, "User is trying to change a dynamic or static baseline to the other. This feature is not allowed");
			}

			// Existence is checked against the raw path parameter, not the resolved path used for
			// the title check.
			if(!(StringUtils.isEmpty(baselineNameToDuplicate)) && !baselineUtils.doesBaselineExistUnderMap(sourcePath, baselineNameToDuplicate, session)){
				dxmlApiError = new DxmlApiError(INVALID_REQUEST_PARAMS, "Cannot duplicate "+baselineNameToDuplicate+ " baseline as it does not exist under" + sourcePath);
			}

			// Runs after the existence check, so for a dynamic duplicate request this message wins
			// over a missing-baseline one.
			if(!(StringUtils.isEmpty(baselineNameToDuplicate)) && isDynamic){
				dxmlApiError = new DxmlApiError(INVALID_REQUEST_PARAMS, "Cannot duplicate dynamic baseline using label");
			}

			// Single exit for every validation failure: 400 with the last recorded error.
			if (dxmlApiError != null) {
				log.info("Invalid request parameters {}", dxmlApiError);
				resp.setStatus(400);
				resp.getWriter().write(dxmlApiError.toString());
				return;
			}

			log.debug("Baseline creation parameters are path {} , baselineTitle {} baselineName{} selector{} overwrite{} indirectPickAuto {} indirectPickLabels{} isDyanmic{} labels {}", sourcePath, StringUtils.isBlank(baselineTitle) ? "" : baselineTitle,
					StringUtils.isBlank(baselineName)? "" : baselineName,
					StringUtils.isBlank(selectorStr) ? "" : selectorStr, overwrite ? "true" : FALSE,
							indirectPickAuto ? "true" : FALSE, indirectPickLabels ? "true" : FALSE, isDynamic ? "true" : FALSE, StringUtils.isBlank(labels)? "" : labels);

			// The path is decoded and resolved from a UUID form after validation; the job and
			// the service receive the resolved path.
			sourcePath = baselineUtils.convertUUIDPathToPath(URLDecoder.decode(sourcePath, "UTF-8"), session);

			// Same parameters logged again, now with the decoded and resolved path.
			log.debug("Baseline creation parameters are path {} , baselineTitle {} baselineName{} selector{} overwrite{} indirectPickAuto {} " +
							"ndirectPickLabels{} isDyanmic{} labels {}", sourcePath,
					StringUtils.isBlank(baselineTitle) ? "" : baselineTitle,
					StringUtils.isBlank(baselineName)? "" : baselineName,
					StringUtils.isBlank(selectorStr) ? "" : selectorStr, overwrite ? "true" : FALSE,
							indirectPickAuto ? "true" : FALSE, indirectPickLabels ? "true" : FALSE, isDynamic ? "true" : FALSE, StringUtils.isBlank(labels)? "" : labels);

			// The requester's user ID travels with the job.
			String userId = req.getResourceResolver().getUserID();

			BaselineCreationJobDto baselineCreationJobDto = new BaselineCreationJobDto(sourcePath, selectorStr,
                    baselineTitle, baselineName,
					overwrite, indirectPickAuto,
                    isDynamic, indirectPickLabels, userId, isDuplicate);

			baselineCreateDto = baselineCreateService.createBaselineJob(baselineCreationJobDto, session);

			// Only a FAILURE status from the service becomes a 400 with CODE_ERROR; any other
			// status returns 200 with the serialized DTO.
			if (baselineCreateDto.getStatus().equals(BaselineNotificationUtils.Status.FAILURE)) {
				String errorMessage = String.format("creating job for baseline for sourcepath %s and baselinetitle %s failed ", sourcePath, baselineTitle);
				dxmlApiError = new DxmlApiError(CODE_ERROR, errorMessage);
				log.info("creating job for baseline failed {}", dxmlApiError);
				resp.setStatus(400);
				resp.getWriter().write(dxmlApiError.toString());
				return;
			} else {
				resp.setContentType("application/json;charset=utf-8");
				resp.setStatus(200);
				resp.getWriter().println(gson.toJson(baselineCreateDto));
			}

		} catch (InvalidItemStateException e) {
			// In JCR, InvalidItemStateException is a RepositoryException subtype, so this handler
			// must stay above the general RepositoryException one; it is reported as a baseline
			// already being processed.
			dxmlApiError = new DxmlApiError(TECHNICAL_ERROR, "Baseline already in processing state " + e.getMessage());
			log.warn("Error in creating baseline job , invalid path {} ", dxmlApiError, e);
			resp.setStatus(400);
			resp.getWriter().write(dxmlApiError.toString());
		} catch (DxmlInvalidResourceException e) {
			dxmlApiError = new DxmlApiError(TECHNICAL_ERROR, "Error in creating baseline " + e.getMessage());
			log.warn("Error in creating baseline job  {} ", dxmlApiError, e);
			resp.setStatus(400);
			resp.getWriter().write(dxmlApiError.toString());
		} catch (DxmlResourceNotFoundException e) {
			// The path reported is the one carried on the exception.
			dxmlApiError = new DxmlApiError(PATH_NOT_FOUND, "Error in saving baseline, invalid path " + e.resourcePath);
			log.warn("Error in creating baseline job , invalid path {} ", dxmlApiError, e);
			resp.setStatus(400);
			resp.getWriter().write(dxmlApiError.toString());
		} catch (RepositoryException e) {
			dxmlApiError = new DxmlApiError(CODE_ERROR, "Error in saving baseline to repository " + e.getMessage());
			log.warn("Error in creating baseline job {} ", dxmlApiError, e);
			resp.setStatus(400);
			resp.getWriter().write(dxmlApiError.toString());
		} catch (Exception e) {
			// The only handler that answers 500; it takes every exception the handlers above do
			// not match, unchecked ones included.
			dxmlApiError = new DxmlApiError(TECHNICAL_ERROR, "Error in saving baseline json object " + e.getMessage());
			log.warn("Error in creating baseline job {} ", dxmlApiError, e);
			resp.setStatus(500);
			resp.getWriter().write(dxmlApiError.toString());
		} 
	}

	// Asks baselineUtils whether the title is already in use under the map. When overwriting, the
	// existing baseline's name is passed along; a new baseline passes an empty string, and how
	// either is used is up to titleExists. Repository failures are logged and rethrown, which
	// sends them to doPost's RepositoryException handler.
	public boolean doesTitleExist(String mapPath, String baselineTitle, String baselineName, boolean isOverwrite, Session session) throws RepositoryException {
		try {
			String oldExistingBaselineName = isOverwrite ? baselineName : "";
			return baselineUtils.titleExists(mapPath, baselineTitle, oldExistingBaselineName, session);
		} catch (RepositoryException e) {
			log.warn("unable to check if title exisits for mapPath {} and title {}", mapPath, baselineTitle);
			throw e;
		}
	}

	// Returns false only when overwriting and the stored type of the named baseline conflicts with
	// the request: dynamic requested over DXML_BASELINE_STATIC, or static over
	// DXML_BASELINE_DYNAMIC. Any other type value returned by getBaselineType passes, and so does
	// a new baseline. Example: overwrite=true, isDynamic=true, stored static gives false.
	public boolean doesTypeOfBaselineMatchToExisting(String mapPath, Boolean isDynamic, String baselineName, boolean isOverwrite, Session session) {
		if (isOverwrite) {
			BaselineType baselineType = baselineUtils.getBaselineType(mapPath, baselineName, session);
			if (isDynamic && baselineType == BaselineType.DXML_BASELINE_STATIC) {
				log.warn("User is trying to change a static baseline to dynamic baseline. This feature is not allowed");
				return false;
			} else if (!isDynamic && baselineType == BaselineType.DXML_BASELINE_DYNAMIC) {
				log.warn("User is trying to change a dynamic baseline to static baseline. This feature is not allowed");
				return false;
			}
			return true;
		}
		return true;
	}

}
