/*
 * Reads and writes single baseline objects as JSON through Sling: GET loads a named baseline under
 * a map path through BaselineObjectService and returns it serialised by Gson, and POST takes a
 * baseline JSON string from the request and saves it. Each request adapts its resource resolver to
 * a JCR Session that is passed to the service. POST records whether any step failed; its finally
 * block then asks BaselineUtils to delete the baseline the DAO names and, whenever a session
 * exists, calls session.save(), so both a successful write and the cleanup are persisted there.
 * Errors are returned as DxmlApiError text with a 400 or 500 status.
 */
package com.adobe.dxml.controller;

import com.adobe.dxml.Dao.BaselineDao;
import com.adobe.dxml.common.dto.error.DxmlApiError;
import com.adobe.dxml.common.dto.error.DxmlErrorCodes;
import com.adobe.dxml.dto.BaselineDto;
import com.adobe.dxml.service.BaselineObjectService;
import com.adobe.dxml.util.common.BaselineUtils;
import com.adobe.fmdita.baselines.Baseline;
import com.adobe.guides.core.exception.DxmlResourceNotFoundException;
import com.google.gson.Gson;

import java.io.IOException;
import java.net.URLDecoder;

import javax.jcr.RepositoryException;
import javax.jcr.Session;
import javax.servlet.Servlet;
import javax.servlet.http.HttpServletResponse;

import org.apache.commons.lang3.StringUtils;
import org.apache.sling.api.SlingHttpServletRequest;
import org.apache.sling.api.SlingHttpServletResponse;
import org.apache.sling.api.servlets.HttpConstants;
import org.apache.sling.api.servlets.SlingAllMethodsServlet;
import org.osgi.framework.Constants;
import org.osgi.service.component.annotations.Activate;
import org.osgi.service.component.annotations.Component;
import org.osgi.service.component.annotations.Reference;
import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

/**
 * This class fetches (GET) and saves (POST) Baseline objects. A baseline
 * created by a failed save is deleted again.
 * 
 *
 */

@Component(service = Servlet.class, property = { Constants.SERVICE_DESCRIPTION + "=DXML Baseline Object Api",
		"sling.servlet.paths=/bin/dxml/baseline", "sling.servlet.paths.strict=true",
		"sling.servlet.methods=" + HttpConstants.METHOD_GET, "sling.servlet.methods=" + HttpConstants.METHOD_POST })
public class BaselineObjectController extends SlingAllMethodsServlet {
	private static final long serialVersionUID = 1L;
	private final Logger log = LoggerFactory.getLogger(BaselineObjectController.class);
	@Reference
	private BaselineObjectService baselineObjectService;

	@Reference
	private BaselineUtils baselineUtils;

	// Null until activate runs.
	private Gson gson;

	@Activate
	public void activate() {
		this.gson = new Gson();
	}

	// Requires path and baselineName, reporting only the first one missing; adjustPaths is
	// optional and travels in the BaselineDao. The content type is set before the try so error
	// bodies carry it too.
	@Override
	protected void doGet(SlingHttpServletRequest request, SlingHttpServletResponse response) throws IOException {
		DxmlApiError dxmlApiError = null;
		response.setContentType("application/json;charset=utf-8");
		try {
			Session session = request.getResourceResolver().adaptTo(Session.class);
			String sourcePath = request.getParameter("path");
			String baselineName = request.getParameter("baselineName");
			Boolean adjustPaths = baselineUtils
					.getBooleanRequestParameter(request.getParameter("adjustPaths"));

			if (StringUtils.isBlank(sourcePath)) {
				dxmlApiError = new DxmlApiError(DxmlErrorCodes.INVALID_REQUEST_PARAMS,
						"source ditamap path is invalid");
			} else if (StringUtils.isBlank(baselineName)) {
				dxmlApiError = new DxmlApiError(DxmlErrorCodes.INVALID_REQUEST_PARAMS, "baselineName is invalid");
			}

			if (dxmlApiError != null) {
				log.info("Invalid request parameters {}", dxmlApiError);
				response.setStatus(HttpServletResponse.SC_BAD_REQUEST);
				response.getWriter().write(dxmlApiError.toString());
				return;
			}

			// Only the path is URL-decoded and resolved from UUID form; baselineName is used as
			// received.
			sourcePath = baselineUtils.convertUUIDPathToPath(URLDecoder.decode(sourcePath, "UTF-8"), session);
			BaselineDao baselineDao = new BaselineDao(sourcePath, baselineName, adjustPaths);
			BaselineDto baselineDto = baselineObjectService.getBaselineObject(baselineDao, session);
			// When the DTO carries no baseline, no body is written and the status is left at the
			// container's default.
			if (baselineDto.getBaseline() != null) {
				Baseline baseline = baselineDto.getBaseline();
				// Only the Baseline itself is serialised, not the surrounding DTO.
				response.getWriter().print(gson.toJson(baseline));
				response.setStatus(HttpServletResponse.SC_OK);
			}
		} catch (DxmlResourceNotFoundException e) {
			// Catches run from most specific: a missing resource gives 400 PATH_NOT_FOUND naming
			// the exception's resourcePath, repository errors give 400 CODE_ERROR, anything else
			// 500.
			dxmlApiError = new DxmlApiError(DxmlErrorCodes.PATH_NOT_FOUND,
					"Error in getting baseline, invalid path " + e.resourcePath);
			log.warn("Error in getting baseline json object , invalid path {} ", dxmlApiError, e);
			response.setStatus(HttpServletResponse.SC_BAD_REQUEST);
			response.getWriter().write(dxmlApiError.toString());
		} catch (RepositoryException e) {
			dxmlApiError = new DxmlApiError(DxmlErrorCodes.CODE_ERROR, "Error in getting baseline from repository");
			log.warn("Error in getting baseline json object {} ", dxmlApiError, e);
			response.setStatus(HttpServletResponse.SC_BAD_REQUEST);
			response.getWriter().write(dxmlApiError.toString());
		} catch (Exception e) {
			dxmlApiError = new DxmlApiError(DxmlErrorCodes.TECHNICAL_ERROR, "Error in getting baseline json object");
			log.warn("Error in getting baseline json object {} ", dxmlApiError, e);
			response.setStatus(HttpServletResponse.SC_INTERNAL_SERVER_ERROR);
			response.getWriter().write(dxmlApiError.toString());
		}

	}

	// Requires path; a blank baselineTitle becomes an empty string, and baselineObj is checked for
	// blankness only when a title is given. The session user is set on the DAO before the service
	// saves it.
	@Override
	protected void doPost(SlingHttpServletRequest request, SlingHttpServletResponse response) throws IOException {
		DxmlApiError dxmlApiError = null;
		response.setContentType("application/json;charset=utf-8");
		Session session = null;
		// Set by every failure branch below; the finally block reads it to decide whether to
		// delete.
		Boolean exceptionOccurred = false;
		// Declared outside the try so the finally block can read its path and name; if a failure
		// happens before it is built it stays null and nothing is deleted.
		BaselineDao baselineDao = null;

		try {
			session = request.getResourceResolver().adaptTo(Session.class);
			String sourcePath = request.getParameter("path");
			String baselineTitle = request.getParameter("baselineTitle");
			String json = request.getParameter("baselineObj");
			Boolean createIfMissing = baselineUtils
					.getBooleanRequestParameter(request.getParameter("createIfMissing"));

			if (StringUtils.isBlank(sourcePath)) {
				dxmlApiError = new DxmlApiError(DxmlErrorCodes.INVALID_REQUEST_PARAMS,
						"source ditamap path is invalid");
			}

			if (StringUtils.isBlank(baselineTitle)) {
				baselineTitle = "";
			} else if (StringUtils.isBlank(json)) {
				dxmlApiError = new DxmlApiError(DxmlErrorCodes.INVALID_REQUEST_PARAMS, "baselineObj is invalid");
			}
			// Returning here still runs the finally block, which calls session.save() but deletes
			// nothing because baselineDao is still null.
			if (dxmlApiError != null) {
				log.info("Invalid request parameters {}", dxmlApiError);
				response.setStatus(HttpServletResponse.SC_BAD_REQUEST);
				response.getWriter().write(dxmlApiError.toString());
				return;
			}

			// Removes every newline, carriage return and tab, including those inside string
			// values; for example {\n\t"a": 1\n} becomes {"a": 1}.
			json = json.replace("\n", "").replace("\r", "").replace("\t", "");

			// Unlike GET, the path is decoded but not passed through convertUUIDPathToPath.
			sourcePath = URLDecoder.decode(sourcePath, "UTF-8");
			baselineDao = new BaselineDao(sourcePath, baselineTitle, json, createIfMissing);
			baselineDao.setUser(session.getUserID());
			BaselineDto baselineDto = baselineObjectService.saveBaselineObject(baselineDao, session);

			// A null DTO or a false save result counts as failure: 400 TECHNICAL_ERROR, and the
			// flag triggers deletion in finally.
			if (baselineDto == null || !baselineDto.getBaselineSaveResult()) {
				exceptionOccurred = true;
				dxmlApiError = new DxmlApiError(DxmlErrorCodes.TECHNICAL_ERROR,
						"Error in saving baseline to repository");
				log.warn("Error in saving baseline json object {} ", dxmlApiError);
				response.setStatus(HttpServletResponse.SC_BAD_REQUEST);
				response.getWriter().write(dxmlApiError.toString());
			} else {
				Baseline baseline = baselineDto.getBaseline();
				response.getWriter().print(gson.toJson(baseline));
				response.setStatus(HttpServletResponse.SC_OK);
			}

		} catch (DxmlResourceNotFoundException e) {
			exceptionOccurred = true;
			dxmlApiError = new DxmlApiError(DxmlErrorCodes.PATH_NOT_FOUND,
					"Error in saving baseline, invalid path " + e.resourcePath);
			log.warn("Error in saving baseline json object , invalid path {} ", dxmlApiError, e);
			response.setStatus(HttpServletResponse.SC_BAD_REQUEST);
			response.getWriter().write(dxmlApiError.toString());
		} catch (RepositoryException e) {
			exceptionOccurred = true;
			dxmlApiError = new DxmlApiError(DxmlErrorCodes.CODE_ERROR, "Error in saving baseline to repository");
			log.warn("Error in saving baseline json object {} ", dxmlApiError, e);
			response.setStatus(HttpServletResponse.SC_BAD_REQUEST);
			response.getWriter().write(dxmlApiError.toString());
		} catch (Exception e) {
			exceptionOccurred = true;
			dxmlApiError = new DxmlApiError(DxmlErrorCodes.TECHNICAL_ERROR, "Error in saving baseline json object");
			log.warn("Error in saving baseline json object {} ", dxmlApiError, e);
			response.setStatus(HttpServletResponse.SC_INTERNAL_SERVER_ERROR);
			response.getWriter().write(dxmlApiError.toString());
		} finally {
			// session is null only if adaptTo returned null or the request failed before it was
			// set, and then neither cleanup nor save runs.
			if (session != null) {
				try {
					// Deletion uses the DAO's source path, baseline name and createIfMissing
					// value, all as built above.
					if (exceptionOccurred == true && baselineDao != null) {
						log.info("deleting failed baseline node {} from map {}", baselineDao.getBaselineName(),
								baselineDao.getSourcePath());
						baselineUtils.deleteBaselineUnderMap(baselineDao.getSourcePath(), baselineDao.getBaselineName(),
								baselineDao.getCreateIfMissing(), session);
					}
					// Runs after success and after cleanup alike, so the saved baseline or its
					// removal is persisted here; if it fails, the status becomes 400 and a
					// CODE_ERROR body is written.
					session.save();
				} catch (RepositoryException e) {
					dxmlApiError = new DxmlApiError(DxmlErrorCodes.CODE_ERROR, "Error in saving baseline to repository");
					log.warn("Error in saving baseline json object {} ", dxmlApiError, e);
					response.setStatus(HttpServletResponse.SC_BAD_REQUEST);
					response.getWriter().write(dxmlApiError.toString());
				}
			}
		}

	}
}
