/*
 * Manages named output presets, which are stored in one of two places. For a map path they are
 * child nodes under jcr:content/metadata/namedoutputs. For a path starting with the folder-profile
 * link they are entries in a presets.json array under /var/dxml/folderprofiles/<id>. Create, save,
 * get, get-all and delete each come in two forms: a servlet form that reads URL-encoded request
 * parameters and writes a status and body, and a DTO or argument form that returns a value or
 * throws. Each form branches on the folder-profile prefix, then either rewrites the whole JSON
 * array through getDefaultOutputs and writeDefaultPresets, or resolves a node through
 * getPresetNodePath or getPresetDirectory. The two injected baseline services are read only in
 * checkForExistingBaseLines, which decides the useBaseline flag on listed presets.
 */
package com.adobe.aem.guides.publish.services;

import com.adobe.aem.guides.publish.dtos.CreatePresetRequestDto;
import com.adobe.aem.guides.publish.dtos.CreatePresetResponseDto;
import com.adobe.aem.guides.publish.dtos.PresetListDto;
import com.adobe.aem.guides.publish.dtos.SavePresetRequestDto;
import com.adobe.dxml.common.dto.error.DxmlApiError;
import com.adobe.dxml.common.dto.error.DxmlErrorCodes;
import com.adobe.dxml.dto.BaselineJobErrorDetailsDto;
import com.adobe.dxml.service.BaselineAsyncJobStatusService;
import com.adobe.dxml.util.BaselineNotificationUtils;
import com.adobe.dxml.util.common.BaselineUtils;
import com.adobe.fmdita.common.Pair;
import com.adobe.fmdita.common.ResponseUtils;
import com.adobe.fmdita.output.DefaultOutputPresets;
import com.adobe.fmdita.output.Defaults;
import com.adobe.fmdita.output.OutputType;
import com.adobe.fmdita.output.Preset;
import com.adobe.fmdita.rest.Operation;
import com.adobe.guides.core.exception.GuidesException;
import com.adobe.guides.dto.AuditInfo;
import com.google.common.annotations.VisibleForTesting;
import com.google.gson.Gson;

import java.io.IOException;
import java.net.URLDecoder;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

import javax.jcr.Node;
import javax.jcr.NodeIterator;
import javax.jcr.RepositoryException;
import javax.jcr.Session;
import javax.jcr.ValueFactory;

import org.apache.commons.io.FilenameUtils;
import org.apache.felix.scr.annotations.Component;
import org.apache.felix.scr.annotations.Properties;
import org.apache.felix.scr.annotations.Property;
import org.apache.felix.scr.annotations.Reference;
import org.apache.felix.scr.annotations.Service;
import org.apache.sling.api.SlingHttpServletRequest;
import org.apache.sling.api.SlingHttpServletResponse;
import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;
import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

@Component(metatype = true, immediate = true)
@Service({ PresetService.class })
@Properties({
		@Property(name = "service.description", value = "Output API services"),
		@Property(name = "service.vendor", value = "Adobe"),
		@Property(name = "process.label", value = "Output API services"), })
/**
 * This class provides output APIs to create Output, modify Output, delete Output, update Output and get single or all Outputs
 *
 */
public class PresetService {

	// One shared Gson instance converts between Preset objects, their JSON text and the org.json
	// objects stored in presets.json; Gson instances are thread-safe, so sharing is fine across
	// requests.
	private static final Gson gson = new Gson();
	// Appended to a folder profile's var folder to locate its presets array; profile id p1 gives
	// /var/dxml/folderprofiles/p1/presets.json.
	public static final String DEFAULT_PRESETS_JSON = "/presets.json";
	// A source path starting with this prefix addresses a folder profile, and the remainder after
	// the prefix is used verbatim as the profile id.
	public static final String FOLDER_PROFILE_LINK = "/libs/fmdita/folderprofiles/folderprofiles.html/";
	public static final String SOURCE_PATH = "sourcePath";
	public static final String CONTENT_TYPE_TEXT_PLAIN = "text/plain";
	
	public static final String OUTPUT_NAME ="outputName";

	// Boolean property on a preset node; getPresets overwrites it with false when the map has no
	// baseline whose job status is SUCCESS.
	public static final String FMDITA_USE_BASELINE = "fmdita-useBaseline";

	// Asked, for each baseline node, for the job status whose key is compared with SUCCESS in
	// checkForExistingBaseLines.
	@Reference
	BaselineAsyncJobStatusService baselineAsyncJobStatusService;

	@Reference
	private BaselineUtils baselineUtils;

	protected static final Logger log = LoggerFactory.getLogger(PresetService.class);

	/**
	 * This method gets the output object from the output name parameters and
	 * updates the output in the jcr node.
	 * 
	 * @param request
	 * @param response
	 * @return boolean true on success otherwise failure
	 * @throws RepositoryException
	 */
	@SuppressWarnings("squid:S2095")
	public boolean handleSaveOutputOperation(SlingHttpServletRequest request, SlingHttpServletResponse response)
			throws RepositoryException {
		// The session comes from the request's resolver; the finally block saves and logs it out
		// on every path, including the error returns.
		Session session = request.getResourceResolver().adaptTo(Session.class);
		String sourcePath = "";
		Node outputNode = null;
		try {
			// Both parameters arrive URL-encoded; outputObj holds a full Preset as JSON, and a
			// missing parameter ends in the catch block as a 400.
			sourcePath = URLDecoder.decode(request.getParameter(SOURCE_PATH), "UTF-8");
			String json = URLDecoder.decode(request.getParameter("outputObj"), "UTF-8");
			Preset output = gson.fromJson(json, Preset.class);
			// The last-modified user is stamped before branching, so it reaches both the JSON
			// entry and the repository node.
			output.auditInfo.setLastModified(session.getUserID());

			// Folder-profile presets are matched by outputTitle, not by outputName, because
			// entries in presets.json use the title as their name.
			if (sourcePath.startsWith(FOLDER_PROFILE_LINK)) {
				String folderProfileId = sourcePath.substring(FOLDER_PROFILE_LINK.length());
				StringBuilder presetsJsonPath = new StringBuilder("/var/dxml/folderprofiles/");
				String presetsJsonPathBuilder = presetsJsonPath.append(folderProfileId).append(DEFAULT_PRESETS_JSON).toString();
				if (session.nodeExists(presetsJsonPathBuilder)) {
					
					JSONArray defaultOutputs = getDefaultOutputs(session,presetsJsonPathBuilder);
					int size = defaultOutputs.length();
					// Every entry whose title equals the incoming title is replaced in place by
					// the incoming preset's full JSON; when nothing matches, the array is written
					// back unchanged and no entry is added.
					for (int i = 0; i < size; i++) {
						String outputJSSON = defaultOutputs.getJSONObject(i).toString();
						Preset newoutput = gson.fromJson(outputJSSON, Preset.class);
						if (newoutput.outputTitle.equals(output.outputTitle)) {
							JSONObject obj = new JSONObject(gson.toJson(output));
							defaultOutputs.put(i, obj);
						}
					}
					// The entire array is rewritten, because presets.json holds all of the
					// profile's presets as one document.
					writeDefaultPresets(session, defaultOutputs, presetsJsonPathBuilder);
				}
				response.setContentType(CONTENT_TYPE_TEXT_PLAIN);
				response.setStatus(200);
				return false;
			}
			
			// For a map, e.g. source /content/m.ditamap and name pdf1, the node is
			// /content/m.ditamap/jcr:content/metadata/namedoutputs/pdf1.
			String outputNodePath = getPresetNodePath(sourcePath, output.outputName);
			// An empty outputName or an absent node both give 400 with PATH_NOT_FOUND rather than
			// creating the node; saving only edits presets that already exist.
			if (output.outputName.length() == 0 || !session.nodeExists(outputNodePath)) {
				DxmlApiError error = new DxmlApiError(DxmlErrorCodes.PATH_NOT_FOUND, "Output '" + output.outputName + "' does not exist.");
				log.warn("Error:{}", error);
				ResponseUtils.updateStatusOfResponse(response, 400, error.toString(), "application/json;charset=utf-8");
				return false;
			}

			outputNode = session.getNode(outputNodePath);
			ValueFactory factory = session.getValueFactory();
			// saveToNode writes the preset's fields onto the existing node using the session's
			// value factory; on a false result this method returns without setting a status
			// itself.
			if (!output.saveToNode(outputNode, factory)) {
				return false;
			}
			response.setContentType(CONTENT_TYPE_TEXT_PLAIN);
			response.setStatus(200);
		} catch (Exception ex) {
			// Any exception, such as malformed JSON or a path holding a "." or ".." segment,
			// becomes a 400 TECHNICAL_ERROR that names the decoded source path.
			DxmlApiError error = new DxmlApiError(DxmlErrorCodes.TECHNICAL_ERROR, Operation.SAVEOUTPUT.toString()
				+ ": Failed for " + sourcePath + ". with error: " + ex.getMessage());
			log.warn("Error: {}", error, ex);
			ResponseUtils.updateStatusOfResponse(response, 400, error.toString(), "application/json;charset=utf-8");
			return false;
		} finally {
			if (session != null) {
				session.save();
				session.logout();
			}
		}
		return true;
	}

	// Same save flow as the servlet form, but the caller owns the session and gets exceptions
	// instead of a response: a missing presets.json returns silently, an unnamed or absent map
	// preset throws GuidesException, and session.save is called here only in the map branch.
	public void handleSaveOutputOperation(SavePresetRequestDto savePresetRequestDto, Session session)
		throws RepositoryException, JSONException {
		String sourcePath = savePresetRequestDto.getMapPath();
		Preset preset = savePresetRequestDto.getPreset();
		preset.auditInfo.setLastModified(session.getUserID());
		if (sourcePath.startsWith(FOLDER_PROFILE_LINK)) {
			String folderProfileId = sourcePath.substring(FOLDER_PROFILE_LINK.length());
			StringBuilder presetsJsonPath = new StringBuilder("/var/dxml/folderprofiles/");
			String presetsJsonPathBuilder = presetsJsonPath.append(folderProfileId).append(DEFAULT_PRESETS_JSON).toString();
			if (!session.nodeExists(presetsJsonPathBuilder)) {
				return;
			}
			JSONArray defaultOutputs = getDefaultOutputs(session, presetsJsonPathBuilder);
			int size = defaultOutputs.length();
			for (int i = 0; i < size; i++) {
				String outputJSSON = defaultOutputs.getJSONObject(i).toString();
				Preset newoutput = gson.fromJson(outputJSSON, Preset.class);
				if (newoutput.outputTitle.equals(preset.outputTitle)) {
					JSONObject obj = new JSONObject(gson.toJson(preset));
					defaultOutputs.put(i, obj);
				}
			}
			writeDefaultPresets(session, defaultOutputs, presetsJsonPathBuilder);
		} else {
			String outputNodePath = getPresetNodePath(sourcePath, preset.outputName);
			if (preset.outputName.length() == 0 || !session.nodeExists(outputNodePath)) {
				throw new GuidesException("Path not found for preset " + preset.outputName);
			} else {
				Node outputNode = session.getNode(outputNodePath);
				ValueFactory factory = session.getValueFactory();
				preset.saveToNode(outputNode, factory);
				session.save();
			}
		}
	}
	// Serialises the whole array and hands it to DefaultOutputPresets with a checked path;
	// package-visible so tests can override the repository write.
	@VisibleForTesting
	void writeDefaultPresets(Session session, JSONArray defaultOutputs, String presetsJsonPath) {
		DefaultOutputPresets.writeDefaultPresetsJson(session, defaultOutputs.toString(), requireNoRelativeSegments(presetsJsonPath));
	}

	// Splits on "/" and throws IllegalArgumentException when any segment is exactly "." or "..";
	// "/var/a/../b" throws, while "/var/a..b" passes because its segment is "a..b", and empty
	// segments from leading or doubled slashes are allowed. It returns its argument so it can wrap
	// an expression inline.
	private static String requireNoRelativeSegments(String path) {
		for (String segment : path.split("/")) {
			if (".".equals(segment) || "..".equals(segment)) {
				throw new IllegalArgumentException("Invalid path: " + path);
			}
		}
		return path;
	}


	// Map presets live under the map's namedoutputs folder, while a source already under
	// /var/dxml/folderprofiles is treated as the preset folder itself;
	// "/var/dxml/folderprofiles/p1/presets" with name x gives ".../presets/x". A name such as
	// "a/../b" makes the result fail the segment check.
	String getPresetNodePath(String sourcePath, String outputName) {
		String outputNodePath =sourcePath + "/jcr:content/metadata/namedoutputs/" + outputName;
		if (sourcePath.startsWith("/var/dxml/folderprofiles")) {
			outputNodePath = sourcePath + "/" + outputName;
		}
		return requireNoRelativeSegments(outputNodePath);
	}

	// For a map, walks jcr:content, metadata and namedoutputs below the source node, creating each
	// missing level; the empty segment from the leading slash is skipped by the trim check. New
	// nodes stay pending until the caller saves, and session.getNode throws PathNotFoundException
	// when the source itself is absent.
	Node getPresetDirectory(Session session, String sourcePath) throws RepositoryException {
		requireNoRelativeSegments(sourcePath);
		if (!sourcePath.startsWith("/var/dxml/folderprofiles")) {
			Node publishConfig = session.getNode(sourcePath);
			String pathOPStr = "/jcr:content/metadata/namedoutputs/";
			String[] pathParts = pathOPStr.split("/");
			for (String pathPart : pathParts)
			{
				if (pathPart.trim().length() > 0) {
					publishConfig = publishConfig.hasNode(pathPart) ? publishConfig.getNode(pathPart) : publishConfig.addNode(pathPart);
				}
			}
			return publishConfig;
		}
		return getFolderProfilePresetDirectory(session, sourcePath);
	}

	// Returns the node at the path when it exists; otherwise cuts the path at its last slash and
	// adds a child named "presets" under that parent, whatever the last segment was, so
	// "/var/dxml/folderprofiles/p1/x" creates "/var/dxml/folderprofiles/p1/presets".
	private Node getFolderProfilePresetDirectory(Session session, String sourcePath) throws RepositoryException {
		String folderProfilePresetPath = sourcePath;
		if (session.nodeExists(folderProfilePresetPath)) {
			return session.getNode(sourcePath);
		} else {
			String folderProfilePath = folderProfilePresetPath.substring(0,
					folderProfilePresetPath.lastIndexOf("/"));
			Node folderProfileNode = session.getNode(folderProfilePath);
			return folderProfileNode.addNode("presets");
		}
	}

	// Uses JCR getNode, which throws PathNotFoundException for a missing preset; the delete loops
	// rely on this to abort on an unknown name.
	Node getPresetNode(String sourcePath, String outputName, Session session) throws RepositoryException {
		String presetPath = getPresetNodePath(sourcePath, outputName);
		return session.getNode(presetPath);
	}

	/**
	 * This method gets the output names to be deleted from the request and removes
	 * the output from on/multiple map jcr nodes.
	 * 
	 * @param request
	 * @param response
	 * @return boolean true on success otherwise failure
	 * @throws RepositoryException
	 */
	@SuppressWarnings("squid:S2095")
	public boolean handleDeleteOutputOperation(SlingHttpServletRequest request, SlingHttpServletResponse response)
			throws RepositoryException {
		// Removes one or more presets named in a pipe-separated outputName parameter, e.g.
		// "pdf1|html5", and reports 400 on any failure.
		Session session = request.getResourceResolver().adaptTo(Session.class);
		String sourcePath = "";
		Node outputNode = null;
		try {
			sourcePath = URLDecoder.decode(request.getParameter(SOURCE_PATH), "UTF-8");
			String outputName = request.getParameter(OUTPUT_NAME);
			// Folder-profile entries are deleted by matching outputName, unlike save and get,
			// which match on outputTitle.
			if (sourcePath.startsWith(FOLDER_PROFILE_LINK)) {
				String folderProfileId = sourcePath.substring(FOLDER_PROFILE_LINK.length());
				String presetsJsonPath = "/var/dxml/folderprofiles/" + folderProfileId + DEFAULT_PRESETS_JSON;

				JSONArray defaultOutputs = getDefaultOutputs(session, presetsJsonPath);
				outputName = (outputName == null ? "" : URLDecoder.decode(outputName, "UTF-8"));
				// An absent or empty parameter splits into a one-element list holding the empty
				// string, which then matches only an entry whose outputName is empty.
				List<String> list = Arrays.asList(outputName.split("\\|"));
				// remove(i--) steps the index back so the element shifted into slot i is checked
				// next, and the bound re-reads the shrinking length on each pass.
				for (int i = 0; i < defaultOutputs.length(); i++) {
					Preset outputobj = gson.fromJson(defaultOutputs.get(i).toString(), Preset.class);
					if (!list.isEmpty() && list.contains(outputobj.outputName))
						defaultOutputs.remove(i--);
				}
				writeDefaultPresets(session, defaultOutputs, presetsJsonPath);
				// The response body is the array left after removal.
				response.getWriter().print(gson.toJson(defaultOutputs));
				response.setStatus(200);
			} else {
				// Blank names between pipes are skipped; an unknown name throws from
				// getPresetNode, so removals from earlier names are never saved, and the catch
				// block reports 400.
				outputName = (outputName == null ? "" : URLDecoder.decode(outputName, "UTF-8"));
				for (String opName : outputName.split("\\|")) {
					if (opName.trim().length() > 0) {
						outputNode = getPresetNode(sourcePath, opName, session);
						outputNode.remove();
					}
				}
			}
			// Commits the node removals made in the map branch before reporting success.
			session.save();
			return true;
		} catch (Exception ex) {
			DxmlApiError error = new DxmlApiError(DxmlErrorCodes.TECHNICAL_ERROR, Operation.DELETEOUTPUT.toString()
					+ ": Failed for " + sourcePath + ". with error: " + ex.getMessage());
			log.warn("Error: {}", error, ex);
			ResponseUtils.updateStatusOfResponse(response, 400, error.toString(), "application/json;charset=utf-8");
			return false;
		}
	}

	/**
	 * This method removes the given outputs from on/multiple map jcr nodes.
	 * @param sourcePath - folderpath
	 * @param outputName  - presetname
	 * @param session -session
	 * @throws RepositoryException
	 */
	@SuppressWarnings("squid:S2095")
	public void handleDeleteOutputOperation(String sourcePath, String outputName, Session session)
		throws RepositoryException, JSONException, IOException {
		// Mirrors the servlet delete with the caller's session and propagated exceptions;
		// outputName is still URL-decoded here, so callers pass it encoded.
		Node outputNode = null;
		if (sourcePath.startsWith(FOLDER_PROFILE_LINK)) {
			String folderProfileId = sourcePath.substring(FOLDER_PROFILE_LINK.length());
			String presetsJsonPath = "/var/dxml/folderprofiles/" + folderProfileId + DEFAULT_PRESETS_JSON;

			JSONArray defaultOutputs = getDefaultOutputs(session, presetsJsonPath);
			outputName = (outputName == null ? "" : URLDecoder.decode(outputName, "UTF-8"));
			List<String> list = Arrays.asList(outputName.split("\\|"));
			for (int i = 0; i < defaultOutputs.length(); i++) {
				Preset outputobj = gson.fromJson(defaultOutputs.get(i).toString(), Preset.class);
				if (!list.isEmpty() && list.contains(outputobj.outputName))
					defaultOutputs.remove(i--);
			}
			writeDefaultPresets(session, defaultOutputs, presetsJsonPath);
		} else {
			outputName = (outputName == null ? "" : URLDecoder.decode(outputName, "UTF-8"));
			for (String opName : outputName.split("\\|")) {
				if (!opName.trim().isEmpty()) {
					outputNode = getPresetNode(sourcePath, opName, session);
					outputNode.remove();
				}
			}
		}
		session.save();
	}

	/**
	 * This method gets the output names from the request and gets the output from
	 * on/multiple map jcr nodes and returns the outputs as JSON.
	 * 
	 * @param request
	 * @param response
	 * @return boolean true on success otherwise failure
	 * @throws IOException
	 */
	@SuppressWarnings({ "squid:S2259", "squid:S2095", "squid:S1488", "squid:S1192" })
	public boolean handleGetOutputOperation(SlingHttpServletRequest request, SlingHttpServletResponse response)
			throws IOException {
		// Returns one preset as JSON, trying the map node first and then the folder-profile array.
		Session session = request.getResourceResolver().adaptTo(Session.class);
		String sourcePath = "";
		String outputName = "";
		Node outputNode = null;
		Boolean retVal = false;
		try {
			// Both parameters are required; decoding a missing one throws and is reported as 400.
			outputName = URLDecoder.decode(request.getParameter(OUTPUT_NAME), "UTF-8");
			sourcePath = URLDecoder.decode(request.getParameter(SOURCE_PATH), "UTF-8");
			// The map lookup is tried for any source path, even one starting with the
			// folder-profile prefix.
			String publishConfigPath = sourcePath + "/jcr:content/metadata/namedoutputs/" + outputName;

			// A blank name or an absent node falls through to the folder-profile branch; when
			// neither branch applies, nothing is written and false is returned.
			if ((outputName.trim().length() > 0) && session.nodeExists(publishConfigPath)) {
				outputNode = session.getNode(publishConfigPath);
				Preset output = Preset.getFromNode(outputNode);
				try {
					response.getWriter().print(gson.toJson(output));
					response.setStatus(200);
					retVal = true;
				} catch (IOException e) {
					retVal = false;
				}
			} else if (sourcePath.startsWith(FOLDER_PROFILE_LINK)) {
				String folderProfileId = sourcePath.substring(FOLDER_PROFILE_LINK.length());
				String presetsJsonPath = "/var/dxml/folderprofiles/" + folderProfileId + DEFAULT_PRESETS_JSON;
				Preset newoutput = null;
				if (session.nodeExists(presetsJsonPath)) {
					JSONArray defaultOutputs = getDefaultOutputs(session, presetsJsonPath);
					int size = defaultOutputs.length();
					for (int i = 0; i < size; i++) {
						String outputJSSON = defaultOutputs.getJSONObject(i).toString();
						Preset candidate = gson.fromJson(outputJSSON, Preset.class);
						// Matches the requested name against outputTitle, and the first match
						// wins.
						if (candidate.outputTitle.equals(outputName)) {
							newoutput = candidate;
							break;
						}
					}
				}
				try {
					// With no match, newoutput stays null, and Gson serialises null as the text
					// "null", still sent with status 200.
					response.getWriter().print(gson.toJson(newoutput));
					response.setStatus(200);
					retVal = true;
				} catch (IOException e) {
					retVal = false;
				}
			}
		} catch (Exception e) {
			DxmlApiError error = new DxmlApiError(DxmlErrorCodes.TECHNICAL_ERROR, e.getMessage());
			log.warn("Error: {}", error, e);
			ResponseUtils.updateStatusOfResponse(response, 400, error.toString(), "application/json;charset=utf-8");
			retVal = false;

		} finally {
			if (session != null) {
				session.logout();
			}
		}
		return retVal;
	}

	// Same lookup order as the servlet form; returns null when nothing matches or when the path is
	// neither an existing map preset nor a folder profile.
	public Preset handleGetOutputOperation(String outputName, String sourcePath, Session session)
			throws RepositoryException, JSONException {
		String publishConfigPath = sourcePath + "/jcr:content/metadata/namedoutputs/" + outputName;

		if ((outputName.trim().length() > 0) && session.nodeExists(publishConfigPath)) {
			Node outputNode = session.getNode(publishConfigPath);
			return Preset.getFromNode(outputNode);
		} else if (sourcePath.startsWith(FOLDER_PROFILE_LINK)) {
			String folderProfileId = sourcePath.substring(FOLDER_PROFILE_LINK.length());
			String presetsJsonPath = "/var/dxml/folderprofiles/" + folderProfileId + DEFAULT_PRESETS_JSON;
			Preset newoutput = null;
			if (session.nodeExists(presetsJsonPath)) {
				JSONArray defaultOutputs = getDefaultOutputs(session, presetsJsonPath);
				int size = defaultOutputs.length();
				for (int i = 0; i < size; i++) {
					String outputJSSON = defaultOutputs.getJSONObject(i).toString();
					newoutput = gson.fromJson(outputJSSON, Preset.class);
					if (newoutput.outputTitle.equals(outputName)) {
						return newoutput;
					}
				}
			}
			return null;
		}
		return null;
	}
	/**
	 * This method fetches prests based on input parameters outputType and sourcepath.
	 * optionally it also uses a input sourcepaths parameter to get all resources within path
	 * 
	 * @param request
	 * @param response
	 * @return boolean outputlist true on success otherwise failure
	 * @throws IOException
	 */
	@SuppressWarnings({ "squid:S3776", "squid:S2095" })
	public boolean handleGetAllOutputsOperation(SlingHttpServletRequest request, SlingHttpServletResponse response)
			throws IOException {
		Session session = request.getResourceResolver().adaptTo(Session.class);
		String sourcePath = "";
		Boolean retVal = false;
		try {
			// outputType is optional and is passed to valueOf without upper-casing, so it must
			// match the enum constant exactly; an unknown value throws and gives 400.
			String presetType = request.getParameter("outputType");
			OutputType type = presetType != null ? OutputType.valueOf(presetType) : null;
			sourcePath = request.getParameter(SOURCE_PATH);
			// Without sourcePath, every sourcePaths value is listed in request order and returned
			// as a list of lists; if that parameter is also absent, iterating the null array
			// throws and is reported as 400.
			if (sourcePath == null) {
				List<List<Preset>> presetsLists = new ArrayList<>();
				String[] sourcePaths = request.getParameterValues("sourcePaths");
				for (String srcPath : sourcePaths) {
					presetsLists.add(getPresets(URLDecoder.decode(srcPath, "UTF-8"), type, session));
				}
				ResponseUtils.sendSuccessResponse(response, gson.toJson(presetsLists));
				return true;
			}
			
			sourcePath = URLDecoder.decode(sourcePath, "UTF-8");
			// A map is listed with the type filter, while a folder profile's array is returned
			// whole, with no type filtering.
			String namedOutputsNodePath = sourcePath + "/jcr:content/metadata/namedoutputs/";
			if (session.nodeExists(namedOutputsNodePath)) {
				try {
					List<Preset> outputs = getPresets(sourcePath, type, session);
					ResponseUtils.sendSuccessResponse(response, gson.toJson(outputs));
					retVal = true;
				} catch (IOException e) {
					retVal = false;
				}
			} else if (sourcePath.startsWith(FOLDER_PROFILE_LINK)) {
				String folderProfileId = sourcePath.substring(FOLDER_PROFILE_LINK.length());
				String presetsJsonPath = "/var/dxml/folderprofiles/" + folderProfileId + DEFAULT_PRESETS_JSON;
				List<Preset> outputs = new ArrayList<>();
				if (session.nodeExists(presetsJsonPath)) {
					JSONArray defaultOutputs = getDefaultOutputs(session, presetsJsonPath);
					int size = defaultOutputs.length();
					for (int i = 0; i < size; i++) {
						String outputJSSON = defaultOutputs.getJSONObject(i).toString();
						Preset newoutput = gson.fromJson(outputJSSON, Preset.class);
						outputs.add(newoutput);
					}
				}
				try {
					ResponseUtils.sendSuccessResponse(response, gson.toJson(outputs));
					retVal = true;
				} catch (IOException e) {
					retVal = false;
				}
			}
		} catch (Exception e) {
			DxmlApiError error = new DxmlApiError(DxmlErrorCodes.TECHNICAL_ERROR, e.getMessage());
			log.warn("Error: {}", error, e);
			ResponseUtils.updateStatusOfResponse(response, 400, error.toString(), "application/json;charset=utf-8");
			retVal = false;

		} finally {
			if (session != null) {
				session.logout();
			}
		}
		return retVal;
	}
	
	// Folder profiles return every stored preset regardless of presetType; only map paths are
	// URL-decoded here and filtered by type in getPresets.
	public PresetListDto handleGetAllOutputsOperation(String sourcePath, String presetType, Session session)
		throws IOException, RepositoryException, JSONException {
		PresetListDto presetListDto = new PresetListDto();
		OutputType type = presetType != null ? OutputType.valueOf(presetType) : null;
		if (sourcePath.startsWith(FOLDER_PROFILE_LINK)) {
			List<Preset> presetsList = new ArrayList<>();
			String folderProfileId = sourcePath.substring(FOLDER_PROFILE_LINK.length());
			String presetsJsonPath = "/var/dxml/folderprofiles/" + folderProfileId + DEFAULT_PRESETS_JSON;
			if (session.nodeExists(presetsJsonPath)) {
				JSONArray defaultOutputs = getDefaultOutputs(session, presetsJsonPath);
				int size = defaultOutputs.length();
				for (int i = 0; i < size; i++) {
					String outputJSSON = defaultOutputs.getJSONObject(i).toString();
					Preset preset = gson.fromJson(outputJSSON, Preset.class);
					presetsList.add(preset);
				}
			}
			presetListDto.setPresets(presetsList);
		} else {
			presetListDto.setPresets(getPresets(URLDecoder.decode(sourcePath, "UTF-8"), type, session));
		}
		
		return presetListDto;
	}
	
	// Lists a map's presets, filtered by type, and corrects the stored baseline flag as a side
	// effect.
	private List<Preset> getPresets(String sourcePath, OutputType type, Session session) throws RepositoryException {
		// A map with no namedoutputs folder yields an empty list rather than an error.
		String namedOutputsNodePath = requireNoRelativeSegments(sourcePath + "/jcr:content/metadata/namedoutputs/");
		if(!session.nodeExists(namedOutputsNodePath)) {
			return new ArrayList<>();
		}
		Node namedOutputs = session.getNode(namedOutputsNodePath);
		NodeIterator opIterator = namedOutputs.getNodes();
		List<Preset> outputs = new ArrayList<>();
		// The baseline check runs once per call, not once per preset.
		boolean existingBaseLines = checkForExistingBaseLines(sourcePath, session);
		Boolean useBaseLine = false;
		while (opIterator.hasNext()) {
			Node outputNode = opIterator.nextNode();
			// Records whether any node stored true, which decides below whether the forced false
			// values need saving.
			useBaseLine = useBaseLine || (outputNode.hasProperty("fmdita-useBaseline")
					&& outputNode.getProperty("fmdita-useBaseline").getValue().getBoolean());
			try {
				Preset preset = Preset.getFromNode(outputNode);
				// Without a successful baseline, the returned preset and any existing node
				// property are both set to false.
				if (!existingBaseLines) {
					preset.useBaseline = false;
					if (outputNode.hasProperty(FMDITA_USE_BASELINE)) {
						outputNode.setProperty(FMDITA_USE_BASELINE, false);
					}
				}
				// With no type requested, all presets are returned except the types in
				// OutputType.isNotMapDashboardPreset(); with a type, only exact matches are kept,
				// e.g. PDF returns just PDF presets.
				if (type == null && !OutputType.isNotMapDashboardPreset().contains(preset.outputType)) {
					outputs.add(preset);
				} else if (preset.outputType == type) {
					outputs.add(preset);
				}
			} catch (Exception e) {
				// A node that Preset.getFromNode cannot read is logged and left out, but its
				// baseline flag was already counted above.
				log.warn("{}: Failed trying to read output '{}'", Operation.GETALLOUTPUTS, outputNode.getName());
			}
		}

		// Saves only when a stored true was overwritten; otherwise the property writes changed no
		// value.
		if (!existingBaseLines && useBaseLine) {
			session.save();
		}
		return outputs;
		
	}

	private boolean checkForExistingBaseLines(String sourcePath, Session session) throws RepositoryException {
		// FilenameUtils.concat joins the map path with the baselines folder, and separatorsToUnix
		// turns any backslashes into forward slashes so the result is a valid JCR path.
		String baselinesNodePath = FilenameUtils.separatorsToUnix(FilenameUtils.concat(sourcePath, "jcr:content/metadata/baselines/"));
		if (session.nodeExists(baselinesNodePath)) {
			Node BaselinesNode = session.getNode(baselinesNodePath);
			NodeIterator baselinesNodes = BaselinesNode.getNodes();
			while (baselinesNodes.hasNext()) {
				Node baseline = baselinesNodes.nextNode();
				javax.jcr.Property nodeProperty = baselineUtils.getPropertyforNode(baseline, "dxml-baseline-job-status");
				Pair<String, BaselineJobErrorDetailsDto> jobStatusForBaseline = baselineAsyncJobStatusService.getJobStatusForBaseline(nodeProperty, session, baseline);
				// Returns true at the first baseline whose job status key equals SUCCESS; an
				// absent baselines folder or no successful job gives false.
				if (jobStatusForBaseline.getKey().equals(BaselineNotificationUtils.Status.SUCCESS.name())) {
					return true;
				}
			}
		}
		return false;
	}

	


	/**
	 * This method writes the default template
	 * 
	 * @param request
	 * @param response
	 * @return boolean true on success otherwise failure
	 * @throws IOException
	 */
	@SuppressWarnings({ "squid:S2259", "squid:S2095" })
	public boolean handleGetDefaultTemplateOperation(SlingHttpServletRequest request, SlingHttpServletResponse response)
			throws IOException {
		// The session is not otherwise used here; it is obtained only so the finally block can log
		// it out.
		Session session = request.getResourceResolver().adaptTo(Session.class);
		Boolean retVal = false;
		try {
			try {
				response.setContentType(CONTENT_TYPE_TEXT_PLAIN);
				// The body is the default site design text from Defaults, sent as text/plain.
				response.getWriter().print(Defaults.getDefaultAEMSiteDesign());
				response.setStatus(200);
				retVal = true;
			} catch (IOException e) {
				retVal = false;
			}
		} catch (Exception e) {
			DxmlApiError error = new DxmlApiError(DxmlErrorCodes.TECHNICAL_ERROR, e.getMessage());
			log.warn("Error: {}", error, e);
			ResponseUtils.updateStatusOfResponse(response, 400, error.toString(), "application/json;charset=utf-8");
			retVal = false;

		} finally {
			if (session != null) {
				session.logout();
			}
		}
		return retVal;
	}
	
	/**
	 * This method generates a node with name and location as path and outputtype
	 * and sets its value as outputtype string and returns true.
	 * 
	 * @param request
	 * @param response
	 * @return boolean true on success otherwise failure
	 */
	@SuppressWarnings("squid:S2095")
	public boolean handleCreateOutputOperation(SlingHttpServletRequest request, SlingHttpServletResponse response) {
		// Creates a preset from sourcePath, outputType and outputTitle; folder profiles get a new
		// JSON entry and maps get a new node.
		Session session = request.getResourceResolver().adaptTo(Session.class);
		String strOutputType = "";
		String outputTitle = "";
		String outputName = "";
		String sourcePath = "";
		Map<String, Object> result = new HashMap<>();
		Node publishConfig = null;
		try {
			sourcePath = URLDecoder.decode(request.getParameter(SOURCE_PATH), "UTF-8");
			strOutputType = URLDecoder.decode(request.getParameter("outputType"), "UTF-8");
			outputTitle = URLDecoder.decode(request.getParameter("outputTitle"), "UTF-8");

			// The type is upper-cased before valueOf, so "pdf" and "PDF" both resolve to the same
			// constant.
			OutputType outputType = OutputType.valueOf(strOutputType.toUpperCase());
			// The node name is the title with spaces, colons and both slash kinds removed, then
			// lower-cased; "My PDF: v1/2" becomes "mypdfv12".
			outputName = outputTitle.replace(" ", "").replace(":", "").replace("\\", "").replace("/", "").toLowerCase();

			AuditInfo auditInfo = new AuditInfo();
			auditInfo.setCreatedByAndCreatedDate(session.getUserID());

			// Folder-profile presets use the raw title as their name, and a duplicate title is
			// rejected with 400.
			if (sourcePath.startsWith(FOLDER_PROFILE_LINK)) {
				Preset outputobj = new Preset();
				
				outputobj.outputTitle = outputTitle;
				outputobj.outputType = outputType;
				// Fills type-specific target and generator defaults before the entry is
				// serialised.
				getdefaultsettings(outputobj);

				String newName = outputTitle;

				String folderProfileId = sourcePath.substring(FOLDER_PROFILE_LINK.length());
				String presetsJsonPath = "/var/dxml/folderprofiles/" + folderProfileId + DEFAULT_PRESETS_JSON;

				JSONArray defaultOutputs; 
				if (session.nodeExists(presetsJsonPath)) {
					defaultOutputs = getDefaultOutputs(session,presetsJsonPath);
				} else {
					defaultOutputs = new JSONArray();
				}

				List<String> defaultOutputNames = new ArrayList<>();
				// Also covers a null result from the reader by starting a new array in the else
				// branch.
				if (defaultOutputs != null) {
					for (int i = 0; i < defaultOutputs.length(); i++) {
						Preset tempobj = gson.fromJson(defaultOutputs.get(i).toString(), Preset.class);
						defaultOutputNames.add(tempobj.outputTitle);
					}
					
					if (defaultOutputNames.contains(newName)) {
						DxmlApiError error = new DxmlApiError(DxmlErrorCodes.TECHNICAL_ERROR, "Cannot create default preset");
						log.warn("Error: {}", error);
						ResponseUtils.updateStatusOfResponse(response, 400, error.toString(), "application/json;charset=utf-8");
						return false;
					}
				} else {
					defaultOutputs = new JSONArray();
				}
				outputobj.outputName = newName;
				outputobj.auditInfo = auditInfo;
				JSONObject obj = new JSONObject(gson.toJson(outputobj));
				// The new entry is appended at the end, and the created preset is echoed back as
				// JSON.
				defaultOutputs.put(defaultOutputs.length(), obj);
				writeDefaultPresets(session, defaultOutputs, presetsJsonPath);
				response.setContentType("application/json;charset=utf-8");
				response.getWriter().print(gson.toJson(outputobj));
				response.setStatus(200);
			} else {
				// For a map, the namedoutputs levels are created if missing, then the first free
				// name is chosen from pdf, pdf1, pdf2 and so on; the request fails with 400 once
				// names pdf through pdf998 are all taken.
				publishConfig = getPresetDirectory(session, sourcePath);
				int suffix = 1;
				String newName = outputName;
				while (publishConfig.hasNode(newName) && suffix < 1000) {
					newName = outputName + Integer.toString(suffix++);
				}
				if (suffix == 1000) {
					DxmlApiError error = new DxmlApiError(DxmlErrorCodes.TECHNICAL_ERROR, "Invalid Name");
					log.warn("Error: {}", error);
					ResponseUtils.updateStatusOfResponse(response, 400, error.toString(), "application/json;charset=utf-8");
					return false;
				}
				outputName = newName;
				// The new node stores only type, title and audit info, and the response body is
				// {"outputName": chosen name}.
				publishConfig = publishConfig.addNode(outputName);
				publishConfig.setProperty("fmdita-outputType", outputType.toString());
				publishConfig.setProperty("fmdita-outputTitle", outputTitle);
				auditInfo.saveAuditInfo(publishConfig);
				result.put(OUTPUT_NAME, outputName);
				response.setContentType("application/json;charset=utf-8");
				response.getWriter().print(gson.toJson(result));
				response.setStatus(200);
			}
			// Commits either branch's changes before true is returned.
			session.save();
		} catch (Exception ex) {
			DxmlApiError error = new DxmlApiError(DxmlErrorCodes.TECHNICAL_ERROR, Operation.CREATEOUTPUT.toString()
				+ ": Failed for " + sourcePath + ". with error: " + ex.getMessage());
			log.warn("Error: {}", error, ex);
			ResponseUtils.updateStatusOfResponse(response, 400, error.toString(), "application/json;charset=utf-8");
			return false;
		} finally {
			if (session != null) {
				session.logout();
			}
		}
		return true;
	}

	@VisibleForTesting
	JSONArray getDefaultOutputs(Session session, String presetsJsonPath) {
		return DefaultOutputPresets.readDefaultPresetsJson(session,requireNoRelativeSegments(presetsJsonPath));
	}

	// Same create flow as the servlet form, but errors throw GuidesException and the response DTO
	// carries the chosen name, which is the raw title for folder profiles and the de-duplicated
	// node name for maps.
	public CreatePresetResponseDto handleCreateOutputOperation(CreatePresetRequestDto createPresetRequestDto, Session session) throws RepositoryException, JSONException {
		CreatePresetResponseDto createPresetResponseDto = new CreatePresetResponseDto();
		String sourcePath = createPresetRequestDto.getMapPath();
		String strOutputType = createPresetRequestDto.getPresetType();
		String outputTitle = createPresetRequestDto.getPresetTitle();
		OutputType outputType = OutputType.valueOf(strOutputType.toUpperCase());
		String outputName = outputTitle.replace(" ", "").replace(":", "").replace("\\", "").replace("/", "").toLowerCase();
		AuditInfo auditInfo = new AuditInfo();
		auditInfo.setCreatedByAndCreatedDate(session.getUserID());
		if (sourcePath.startsWith(FOLDER_PROFILE_LINK)) {
			Preset outputobj = new Preset();
			outputobj.outputTitle = outputTitle;
			outputobj.outputType = outputType;
			getdefaultsettings(outputobj);
			String newName = outputTitle;
			String folderProfileId = sourcePath.substring(FOLDER_PROFILE_LINK.length());
			String presetsJsonPath = "/var/dxml/folderprofiles/" + folderProfileId + DEFAULT_PRESETS_JSON;
			JSONArray defaultOutputs ; 
			if (session.nodeExists(presetsJsonPath)) {
				defaultOutputs = getDefaultOutputs(session,presetsJsonPath);
			} else {
				defaultOutputs = new JSONArray();
			}
			List<String> defaultOutputNames = new ArrayList<>();
			if (defaultOutputs != null) {
				for (int i = 0; i < defaultOutputs.length(); i++) {
					Preset tempobj = gson.fromJson(defaultOutputs.get(i).toString(), Preset.class);
					defaultOutputNames.add(tempobj.outputTitle);
				}
				if (defaultOutputNames.contains(newName)) {
					throw new GuidesException("Cannot create default preset");
				}
			} else {
				defaultOutputs = new JSONArray();
			}
			outputobj.outputName = newName;
			outputobj.auditInfo = auditInfo;
			JSONObject obj = new JSONObject(gson.toJson(outputobj));
			defaultOutputs.put(defaultOutputs.length(), obj);
			writeDefaultPresets(session, defaultOutputs, presetsJsonPath);
			createPresetResponseDto.setPresetName(newName);
		} else {
			Node publishConfig = getPresetDirectory(session, sourcePath);
			int suffix = 1;
			String newName = outputName;
			while (publishConfig.hasNode(newName) && suffix < 1000) {
				// String concatenation gives the same names as the servlet form, pdf1 through
				// pdf999.
				newName = outputName + suffix++;
			}
			if (suffix == 1000) {
				throw new GuidesException("Failed to add new preset, try a different name");
			}
			outputName = newName;
			publishConfig = publishConfig.addNode(outputName);
			publishConfig.setProperty("fmdita-outputType", outputType.toString());
			publishConfig.setProperty("fmdita-outputTitle", outputTitle);
			auditInfo.saveAuditInfo(publishConfig);
			createPresetResponseDto.setPresetName(outputName);
		}
		session.save();
		return createPresetResponseDto;
	}
	
	// Sets defaults by output type: the site type gets target, template, search scope, split-PDF
	// folder and flags from Defaults, while PDF, HTML5 and EPUB get a target folder and the ditaot
	// generator. CUSTOM shares the EPUB target folder, and any other type is left unchanged.
	private void getdefaultsettings(Preset outputobj) {
		if (outputobj.outputType == OutputType.AEMSITE) {
			outputobj.targetPath = "/content/output/sites";
			outputobj.templatePath = "/libs/fmdita/config/templates/default";
			outputobj.searchScope = "local";
			outputobj.splitPDFDirectory = "/content/dam";
			outputobj.overwriteStrategy = Defaults.AEMSITEOP_OVERWRITE_STRATEGY;
			outputobj.generateTOC = Defaults.AEMSITEOP_GENERATE_TOC;
			outputobj.generateBreadcrumbs = Defaults.AEMSITEOP_GENERATE_BC;
			outputobj.generateSplitPDF = Defaults.AEMSITEOP_GENERATE_SPLIT_PDF;
		} else if (outputobj.outputType == OutputType.PDF) {
			outputobj.targetPath = "/content/dam/fmdita-outputs/pdfs";
			outputobj.pdfGenerator = "ditaot";
		} else if (outputobj.outputType == OutputType.HTML5) {
			outputobj.responsiveGenerator = "ditaot";
			outputobj.targetPath = "/content/dam/fmdita-outputs/html5";
		} else if (outputobj.outputType == OutputType.EPUB) {
			outputobj.epubGenerator = "ditaot";
			outputobj.targetPath = "/content/dam/fmdita-outputs/epub";
		} else if(outputobj.outputType == OutputType.CUSTOM){
			outputobj.targetPath = "/content/dam/fmdita-outputs/epub";
		}
	}
	
	protected void bindBaselineAsyncJobStatusService(BaselineAsyncJobStatusService baselineAsyncJobStatusService) {
		this.baselineAsyncJobStatusService = baselineAsyncJobStatusService;
	}

	protected void unbindBaselineAsyncJobStatusService(BaselineAsyncJobStatusService baselineAsyncJobStatusService) {
		// Clears the field only when the unbound instance is the current one, so a late unbind of
		// a replaced service does not null its successor.
		if (this.baselineAsyncJobStatusService == baselineAsyncJobStatusService) {
			this.baselineAsyncJobStatusService = null;
		}
	}
	
	protected void bindBaselineUtils(BaselineUtils baselineUtils) {
		this.baselineUtils = baselineUtils;
	}

	protected void unbindBaselineUtils(BaselineUtils baselineUtils) {
		// Same identity check as above, applied to the BaselineUtils reference.
		if (this.baselineUtils == baselineUtils) {
			this.baselineUtils = null;
		}
	}
}
