/*
 * Serves REST operations that create, read, update, list and delete output presets for a source
 * path taken from request parameters. Each handler URL-decodes its parameters and then branches: a
 * source path that starts with the folder profile link is handled by reading and rewriting a
 * presets.json array under /var/dxml/folderprofiles/<id>, while other paths map to JCR nodes under
 * jcr:content/metadata/namedoutputs. Presets move between JSON and Java through the shared Gson
 * instance and Preset.getFromNode/saveToNode. Each handler writes status and body to the response
 * and returns a boolean, and listing also checks baseline job status through the two injected
 * services.
 */
package com.adobe.fmdita.rest.output;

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

import org.apache.commons.io.FilenameUtils;
import org.apache.felix.scr.annotations.Component;
import org.apache.felix.scr.annotations.Properties;
import org.apache.felix.scr.annotations.Property;
import org.apache.felix.scr.annotations.Reference;
import org.apache.felix.scr.annotations.Service;
import org.apache.sling.api.SlingHttpServletRequest;
import org.apache.sling.api.SlingHttpServletResponse;
import org.json.JSONArray;
import org.json.JSONObject;
import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

/**
 * Registered as an immediately active component that exposes itself as a service; the two
 * references below are set through the bind and unbind methods at the end.
 */
@Component(metatype = true, immediate = true)
@Service(OutputAPI.class)
@Properties({ @Property(name = "service.description", value = "Output API services"),
		@Property(name = "service.vendor", value = "Adobe"),
		@Property(name = "process.label", value = "Output API services") })
public class OutputAPI {
	// Shared by every handler to convert Preset objects to and from JSON text.
	private static final Gson gson = new Gson();

	public static final String DEFAULT_PRESETS_JSON = "/presets.json";

	// Prefix that marks a source path as a folder profile page; the text after it is taken as the
	// profile id, e.g. ".../folderprofiles.html/abc" gives id abc and the file
	// /var/dxml/folderprofiles/abc/presets.json.
	public static final String FOLDER_PROFILE_LINK = "/libs/fmdita/folderprofiles/folderprofiles.html/";

	
	// Looks up the job status of each baseline node in checkForExistingBaseLines.
	@Reference
	BaselineAsyncJobStatusService baselineAsyncJobStatusService;
	
	// Reads the job-status property from a baseline node before its status is looked up.
	@Reference
	private BaselineUtils baselineUtils;
	
	protected static final Logger log = LoggerFactory.getLogger(OutputAPI.class);

	// Updates an existing preset from the outputObj JSON. For a folder profile, each array entry
	// whose outputTitle equals the incoming title is replaced and the array is written back, and
	// the reply is 200 with a false return whether or not the file existed. Otherwise the named
	// preset node must already exist, and the return is true only when saveToNode succeeds.
	public boolean handleSaveOutputOperation(SlingHttpServletRequest request, SlingHttpServletResponse response)
			throws RepositoryException {

		Session session = request.getResourceResolver().adaptTo(Session.class);
		String sourcePath = "";
		Node outputNode = null;

		try {
			// URLDecoder.decode throws on a null argument, so a missing sourcePath or outputObj
			// ends in the catch block with a 400 reply.
			sourcePath = URLDecoder.decode(request.getParameter("sourcePath"), "UTF-8");
			String json = URLDecoder.decode(request.getParameter("outputObj"), "UTF-8");
			Preset output = gson.fromJson(json, Preset.class);
			if (sourcePath.startsWith(FOLDER_PROFILE_LINK)) {
				String folderProfileId = sourcePath.substring(FOLDER_PROFILE_LINK.length());
				String presetsJsonPath = "/var/dxml/folderprofiles/" + folderProfileId + "/presets.json";
				if (session.nodeExists(presetsJsonPath)) {
					JSONArray defaultOutputs = DefaultOutputPresets.readDefaultPresetsJson(session, presetsJsonPath);
					int size = defaultOutputs.length();

					// Matching is by title, not name, and the loop does not stop at the first hit,
					// so every entry that shares the title is overwritten with the same preset.
					for (int i = 0; i < size; i++) {
						String outputJSSON = defaultOutputs.getJSONObject(i).toString();
						Preset newoutput = gson.fromJson(outputJSSON, Preset.class);
						if (newoutput.outputTitle.equals(output.outputTitle)) {
							JSONObject obj = new JSONObject(gson.toJson(output));
							defaultOutputs.put(i, obj);
						}
					}
						// The array is written back even when no title matched, in which case it
						// holds the same entries it was read with.
						DefaultOutputPresets.writeDefaultPresetsJson(session, defaultOutputs.toString(), presetsJsonPath);
				}
				response.setContentType("text/plain");
				response.setStatus(200);
				return false;
			} else {
				// For a source path under /var/dxml/folderprofiles the preset sits directly below
				// it; otherwise it sits below the source's namedoutputs folder.
				String outputNodePath = this.getPresetNodePath(sourcePath, output.outputName);
				// An empty outputName is rejected even if the path exists, because it would point
				// at the namedoutputs folder rather than at a preset.
				if (output.outputName.length() == 0 || !session.nodeExists(outputNodePath)) {
					DxmlApiError error = new DxmlApiError(DxmlErrorCodes.PATH_NOT_FOUND,
							"Output '" + output.outputName + "' does not exist.");
					log.warn("Error:{}", error);
					ResponseUtils.updateStatusOfResponse(response, 400, error.toString(), "application/json;charset=utf-8");
					return false;
				}

				outputNode = session.getNode(outputNodePath);
				// A false result from saveToNode returns false without setting a status here.
				if (!output.saveToNode(outputNode, session.getValueFactory())) {
					return false;
				} else {
					response.setContentType("text/plain");
					response.setStatus(200);
					return true;
				}
			}
		} catch (Exception ex) {
			DxmlApiError error = new DxmlApiError(DxmlErrorCodes.TECHNICAL_ERROR,
					Operation.SAVEOUTPUT.toString() + ": Failed for " + sourcePath + ". with error: " + ex.getMessage());
			log.warn("Error: {}", error, ex);
			ResponseUtils.updateStatusOfResponse(response, 400, error.toString(), "application/json;charset=utf-8");

		} finally {
			// Runs after success, after the early returns and after the catch, so changes pending
			// in the session are saved in each case before logout.
			if (session != null) {
				session.save();
				session.logout();
			}
		}
		return false;
	}

	/**
	 * Given the publish map node and preset name constructs the preset node path.
	 *
	 * @param sourcePath
	 *            publish map node path
	 * @param outputName
	 *            preset name
	 * @return the preset node path
	 */
	String getPresetNodePath(String sourcePath, String outputName) {

		String outputNodePath = sourcePath + "/jcr:content/metadata/namedoutputs/" + outputName;
		// Example: "/content/m.ditamap" with "pdf" gives
		// "/content/m.ditamap/jcr:content/metadata/namedoutputs/pdf", while
		// "/var/dxml/folderprofiles/p1/presets" with "pdf" gives
		// "/var/dxml/folderprofiles/p1/presets/pdf".
		if (sourcePath.startsWith("/var/dxml/folderprofiles")) {
			outputNodePath = sourcePath + "/" + outputName;
		}
		return outputNodePath;
	}

	// Returns the node that holds preset nodes for sourcePath and creates missing levels.
	// Splitting the fixed suffix on "/" yields empty strings at both ends, which are skipped,
	// leaving jcr:content, metadata and namedoutputs, each fetched or added in turn. The source
	// node itself must exist or getNode throws. Added nodes are persisted only when the caller
	// saves the session.
	Node getPresetDirectory(Session session, String sourcePath) throws RepositoryException {

		if (!sourcePath.startsWith("/var/dxml/folderprofiles")) {
			Node publishConfig = session.getNode(sourcePath);
			String[] pathParts = "/jcr:content/metadata/namedoutputs/".split("/");
			for (String pathPart : pathParts) {
				if (pathPart.trim().length() > 0) {
					publishConfig = publishConfig.hasNode(pathPart) ? publishConfig.getNode(pathPart)
							: publishConfig.addNode(pathPart);
				}
			}
			return publishConfig;
		} else {
			return getFolderProfilePresetDirectory(session, sourcePath);
		}
	}

	// Uses sourcePath itself when that node exists. Otherwise it adds a child named presets to the
	// parent of sourcePath, whatever the last segment was, e.g. "/var/dxml/folderprofiles/p1/x"
	// creates "/var/dxml/folderprofiles/p1/presets".
	private Node getFolderProfilePresetDirectory(Session session, String sourcePath) throws RepositoryException {
		String folderProfilePresetPath = sourcePath;
		if (session.nodeExists(folderProfilePresetPath)) {
			return session.getNode(sourcePath);
		}
		String folderProfilePath = folderProfilePresetPath.substring(0, folderProfilePresetPath.lastIndexOf("/"));
		Node folderProfileNode = session.getNode(folderProfilePath);
		return folderProfileNode.addNode("presets");
	}

	// session.getNode throws PathNotFoundException when the preset is absent, and callers report
	// that through their catch blocks.
	Node getPresetNode(String sourcePath, String outputName, Session session) throws RepositoryException {

		String presetPath = getPresetNodePath(sourcePath, outputName);

		return session.getNode(presetPath);
	}

	// Deletes one or more presets named in outputName and separated by "|". For a folder profile
	// the matching entries are removed from presets.json and the remaining array is written as the
	// body. For other sources each named node is removed and no body is written.
	public boolean handleDeleteOutputOperation(SlingHttpServletRequest request, SlingHttpServletResponse response)
			throws RepositoryException {

		Session session = request.getResourceResolver().adaptTo(Session.class);
		String sourcePath = "";
		Node outputNode = null;
		try {
			sourcePath = URLDecoder.decode(request.getParameter("sourcePath"), "UTF-8");
			String outputName = request.getParameter("outputName");
			if (sourcePath.startsWith(FOLDER_PROFILE_LINK)) {
				String folderProfileId = sourcePath.substring(FOLDER_PROFILE_LINK.length());
				String presetsJsonPath = "/var/dxml/folderprofiles/" + folderProfileId + "/presets.json";
				JSONArray defaultOutputs = DefaultOutputPresets.readDefaultPresetsJson(session, presetsJsonPath);
				// A null outputName becomes empty, so split yields one empty string, and that
				// matches only an entry whose outputName is empty.
				outputName = outputName == null ? "" : URLDecoder.decode(outputName, "UTF-8");
				List<String> list = Arrays.asList(outputName.split("\\|"));
				for(int i=0;i<defaultOutputs.length(); i++){
					Preset outputobj= gson.fromJson(defaultOutputs.get(i).toString(), Preset.class);
					if((!list.isEmpty()) && list.contains(outputobj.outputName)) {
						// Decrementing i after a removal makes the next pass check the entry that
						// shifted into slot i, so adjacent matches are not skipped. E.g. with
						// names [a,b,c] and "a|b", index 0 is removed, i goes to -1 and then 0,
						// and b, now at index 0, is removed too.
						defaultOutputs.remove(i--);
					}
				}
				DefaultOutputPresets.writeDefaultPresetsJson(session, defaultOutputs.toString(), presetsJsonPath);
				response.getWriter().print(gson.toJson(defaultOutputs));
				response.setStatus(200);
			} else {
				outputName = outputName == null ? "" : URLDecoder.decode(outputName, "UTF-8");
				// Blank segments, such as those from "a|b|" or an empty parameter, are skipped. A
				// name with no node makes getPresetNode throw, so the names after it are not
				// processed and the save below is not reached.
				for (String opName : outputName.split("\\|")) {
					if (opName.trim().length() > 0) {
						outputNode = getPresetNode(sourcePath, opName, session);
						outputNode.remove();
					}
				}
			}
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

	// Returns one preset as JSON. A namedoutputs node that matches outputName is checked first,
	// and only if there is none is a folder profile source searched by outputTitle. If neither
	// applies, false is returned with no body or status set here; a missing profile file or no
	// title match writes the JSON literal null.
	public boolean handleGetOutputOperation(SlingHttpServletRequest request, SlingHttpServletResponse response)
			throws IOException {
		Session session = request.getResourceResolver().adaptTo(Session.class);
		String sourcePath = "";
		String outputName = "";
		Node outputNode = null;
		Boolean retVal = false;
		try {
			// A missing outputName or sourcePath makes decode throw, which gives a 400 through the
			// catch block.
			outputName = URLDecoder.decode(request.getParameter("outputName"), "UTF-8");
			sourcePath = URLDecoder.decode(request.getParameter("sourcePath"), "UTF-8");

			String publishConfigPath = sourcePath + "/jcr:content/metadata/namedoutputs/" + outputName;
			if (outputName.trim().length() > 0 && session.nodeExists(publishConfigPath)) {
				outputNode = session.getNode(publishConfigPath);
				Preset output = Preset.getFromNode(outputNode);
				try {
					response.getWriter().print(gson.toJson(output));
					response.setStatus(200);
					retVal = true;
				} catch (IOException e) {
					retVal = false;
				}
			}
			else if (sourcePath.startsWith(FOLDER_PROFILE_LINK)) {
				String folderProfileId = sourcePath.substring(FOLDER_PROFILE_LINK.length());
				String presetsJsonPath = "/var/dxml/folderprofiles/" + folderProfileId + "/presets.json";
				Preset newoutput = null;
				if (session.nodeExists(presetsJsonPath)) {
					JSONArray defaultOutputs = DefaultOutputPresets.readDefaultPresetsJson(session, presetsJsonPath);
					int size = defaultOutputs.length();
					for (int i = 0; i < size; i++) {
						String outputJSSON = defaultOutputs.getJSONObject(i).toString();
						Preset candidate = gson.fromJson(outputJSSON, Preset.class);
						// Unlike the save path, the search stops at the first entry whose title
						// matches.
						if (candidate.outputTitle.equals(outputName)) {
							newoutput = candidate;
							break;
						}
					}
				}
				try {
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

	// Lists presets, filtered by the optional outputType parameter, which must match an OutputType
	// constant exactly or valueOf throws and a 400 results. Without sourcePath, each sourcePaths
	// value gets its own list and the reply is a list of lists in the same order. If sourcePaths
	// is also missing, the loop throws and a 400 results as well.
	public boolean handleGetAllOutputsOperation(SlingHttpServletRequest request, SlingHttpServletResponse response)
			throws IOException {
		Session session = request.getResourceResolver().adaptTo(Session.class);
		String sourcePath = "";
		Boolean retVal = false;
		try {
			String presetType = request.getParameter("outputType");
			OutputType type = presetType != null ? OutputType.valueOf(presetType) : null;

			sourcePath = request.getParameter("sourcePath");
			if (sourcePath == null) { // Fetch all presets for multiple source paths
				List<List<Preset>> presetsLists = new ArrayList<List<Preset>>();
				String[] sourcePaths = request.getParameterValues("sourcePaths");
				for (String srcPath : sourcePaths) {
					presetsLists.add(getPresets(URLDecoder.decode(srcPath, "UTF-8"), type, session));
				}
				ResponseUtils.sendSuccessResponse(response, gson.toJson(presetsLists));
				return true;
			}
			else { // One source path
				sourcePath = URLDecoder.decode(sourcePath, "UTF-8");

				String namedOutputsNodePath = sourcePath + "/jcr:content/metadata/namedoutputs/";
				// A source that has a namedoutputs folder is served from nodes, and only if that
				// folder is absent is the folder profile prefix tried. If neither holds, false is
				// returned and nothing is written here.
				if (session.nodeExists(namedOutputsNodePath)) {
					try {
						List<Preset> outputs = getPresets(sourcePath, type, session);
						ResponseUtils.sendSuccessResponse(response, gson.toJson(outputs));
						retVal = true;
					} catch (IOException e) {
						retVal = false;
					}
				}
				else if (sourcePath.startsWith(FOLDER_PROFILE_LINK)) {
					String folderProfileId = sourcePath.substring(FOLDER_PROFILE_LINK.length());
					String presetsJsonPath = "/var/dxml/folderprofiles/" + folderProfileId + "/presets.json";
					List<Preset> outputs = new ArrayList<Preset>();
					if (session.nodeExists(presetsJsonPath)) {
						JSONArray defaultOutputs = DefaultOutputPresets.readDefaultPresetsJson(session, presetsJsonPath);
						int size = defaultOutputs.length();
						// Folder profile presets are returned in file order, and the type filter
						// is not applied in this branch.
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

	// Reads each child of the namedoutputs folder as a Preset and keeps those of the requested
	// type, or all of them when type is null. When the source has no successful baseline, each
	// preset is reported with useBaseline false and any stored fmdita-useBaseline property is
	// reset to false. A child that fails to convert is logged and skipped.
	private List<Preset> getPresets(String sourcePath, OutputType type, Session session) throws RepositoryException {
		String namedOutputsNodePath = sourcePath + "/jcr:content/metadata/namedoutputs/";
		if (!session.nodeExists(namedOutputsNodePath)) {
			return new ArrayList<Preset>();
		}
		Node namedOutputs = session.getNode(namedOutputsNodePath);
		NodeIterator opIterator = namedOutputs.getNodes();
		List<Preset> outputs = new ArrayList<Preset>();
		// Computed once before the loop, because it depends only on the source path.
		boolean existingBaseLines = checkForExistingBaseLines(sourcePath, session);
		Boolean useBaseLine = false;
		while (opIterator.hasNext()) {
			Node outputNode = opIterator.nextNode();
			// Becomes true once any child has fmdita-useBaseline set to true and then stays true.
			// It is read before the property may be cleared below, so it records whether any
			// stored flag was true.
			useBaseLine = useBaseLine || (outputNode.hasProperty("fmdita-useBaseline") && outputNode.getProperty("fmdita-useBaseline").getValue().getBoolean());
			try {
				Preset preset = Preset.getFromNode(outputNode);
				if(!existingBaseLines){
					preset.useBaseline = existingBaseLines;
					if(outputNode.hasProperty("fmdita-useBaseline")){
						// Only an existing property is overwritten; a node without it does not get
						// one.
						outputNode.setProperty("fmdita-useBaseline",existingBaseLines);
					}
				}
				// The type filter runs after the reset, so a preset that is filtered out still has
				// its stored flag cleared.
				if (type != null && preset.outputType != type)
					continue;
				outputs.add(preset);
			} catch (Exception e) {
				log.warn(Operation.GETALLOUTPUTS.toString() + ": Failed trying to read output '" + outputNode.getName()
						+ "'");
			}
		}
		// Saves only when no baseline succeeded and at least one node had the flag set to true.
		// E.g. one node holding true with no successful baseline triggers a save, while nodes that
		// all hold false do not.
		if(!existingBaseLines && useBaseLine){
			session.save();
		}
		return outputs;
	}

	// Returns true as soon as one child of the baselines folder has a job status whose key equals
	// the SUCCESS name. It returns false when the folder is missing or empty, or when no status
	// succeeds.
	private boolean checkForExistingBaseLines(String sourcePath , Session session) throws RepositoryException{

		// FilenameUtils.concat joins the relative baselines suffix onto sourcePath, and
		// separatorsToUnix keeps forward slashes as JCR paths need, even when the host uses
		// backslashes.
		String baselinesNodePath = FilenameUtils.separatorsToUnix(FilenameUtils.concat(sourcePath, "jcr:content/metadata/baselines/"));
		if(session.nodeExists(baselinesNodePath)){
			Node BaselinesNode = session.getNode(baselinesNodePath);
			NodeIterator baselinesNodes = BaselinesNode.getNodes();
						while(baselinesNodes.hasNext()){
							Node baseline = baselinesNodes.nextNode();
							javax.jcr.Property nodeProperty = baselineUtils.getPropertyforNode(baseline, "dxml-baseline-job-status");
							Pair<String, BaselineJobErrorDetailsDto> jobStatusForBaseline = baselineAsyncJobStatusService.getJobStatusForBaseline(nodeProperty, session, baseline);
							if(jobStatusForBaseline.getKey().equals(BaselineNotificationUtils.Status.SUCCESS.name())){
								return true;
							}
						}
			}
			return false;
	}

	// Writes the text from Defaults.getDefaultAEMSiteDesign as a plain-text body. The outer catch
	// handles failures other than IOException and replies with 400.
	public boolean handleGetDefaultTemplateOperation(SlingHttpServletRequest request, SlingHttpServletResponse response)
			throws IOException {
		Session session = request.getResourceResolver().adaptTo(Session.class);
		Boolean retVal = false;
		try {
			try {
				response.setContentType("text/plain");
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

	// Creates a preset from outputTitle and outputType, and the type is upper-cased before
	// valueOf, so "pdf" and "PDF" both work. For a folder profile the preset gets type defaults
	// and its title as its name, is appended to presets.json and is returned whole, and a title
	// already present is refused with 400. For other sources a node carrying only type and title
	// is created and the reply holds just the chosen node name.
	public boolean handleCreateOutputOperation(SlingHttpServletRequest request, SlingHttpServletResponse response) {
		Session session = request.getResourceResolver().adaptTo(Session.class);
		String strOutputType = "";
		String outputTitle = "";
		String outputName = "";
		String sourcePath = "";
		Map<String, Object> result = new HashMap<String, Object>();

		Node publishConfig = null;

		try {
			sourcePath = URLDecoder.decode(request.getParameter("sourcePath"), "UTF-8");
			strOutputType = URLDecoder.decode(request.getParameter("outputType"), "UTF-8");
			outputTitle = URLDecoder.decode(request.getParameter("outputTitle"), "UTF-8");
			OutputType outputType = OutputType.valueOf(strOutputType.toUpperCase());
			// The node name drops spaces, colons, backslashes and slashes and is lower-cased, e.g.
			// "My PDF: v2" becomes "mypdfv2".
			outputName = outputTitle.replace(" ", "").replace(":", "").replace("\\", "").replace("/", "").toLowerCase();
			if (sourcePath.startsWith(FOLDER_PROFILE_LINK)) {
				Preset outputobj = new Preset();
				outputobj.outputTitle = outputTitle;
				outputobj.outputType = outputType;
				getdefaultsettings(outputobj);
				String newName = outputTitle;
				String folderProfileId = sourcePath.substring(FOLDER_PROFILE_LINK.length());
				String presetsJsonPath = "/var/dxml/folderprofiles/" + folderProfileId + "/presets.json";
				JSONArray defaultOutputs;
				if (session.nodeExists(presetsJsonPath)) {
					defaultOutputs = DefaultOutputPresets.readDefaultPresetsJson(session, presetsJsonPath);
				} else {
					defaultOutputs = new JSONArray();
				}
				List<String> defaultOutputNames = new ArrayList<String>();
				// Guards against a read that yields null, so the new preset still starts a fresh
				// array.
				if (defaultOutputs == null) {
					defaultOutputs = new JSONArray();
				} else {
					for (int i = 0; i < defaultOutputs.length(); i++) {
						Preset tempobj = gson.fromJson(defaultOutputs.get(i).toString(), Preset.class);
						defaultOutputNames.add(tempobj.outputTitle);
					}
					if (defaultOutputNames.contains(newName)) {
						DxmlApiError error = new DxmlApiError(DxmlErrorCodes.TECHNICAL_ERROR,
								"Cannot create default preset");
						log.warn("Error: {}", error);
						ResponseUtils.updateStatusOfResponse(response, 400, error.toString(), "application/json;charset=utf-8");
						return false;
					}
				}
				outputobj.outputName = newName;
				JSONObject obj = new JSONObject(gson.toJson(outputobj));
				defaultOutputs.put(defaultOutputs.length(), obj);
				DefaultOutputPresets.writeDefaultPresetsJson(session, defaultOutputs.toString(), presetsJsonPath);
				response.setContentType("application/json;charset=utf-8");
				response.getWriter().print(gson.toJson(outputobj));
				response.setStatus(200);
			} else {
				publishConfig = getPresetDirectory(session, sourcePath);

				int suffix = 1;
				String newName = outputName;
				// While the name is taken, digits are appended: mypdf, then mypdf1, mypdf2 and so
				// on, up to mypdf999.
				while (publishConfig.hasNode(newName) && suffix < 1000) {
					newName = outputName + Integer.toString(suffix++);
				}
				// suffix equals 1000 once the last candidate, outputName999, has been generated,
				// and at that point the request is refused with 400.
				if (suffix == 1000) {
					DxmlApiError error = new DxmlApiError(DxmlErrorCodes.TECHNICAL_ERROR, "Invalid Name");
					log.warn("Error: {}", error);
					ResponseUtils.updateStatusOfResponse(response, 400, error.toString(), "application/json;charset=utf-8");
					return false;
				}
				outputName = newName;

				// The node gets only type and title; its other settings stay unset until a save
				// call writes them through saveToNode.
				publishConfig = publishConfig.addNode(outputName);
				publishConfig.setProperty("fmdita-outputType", outputType.toString());
				publishConfig.setProperty("fmdita-outputTitle", outputTitle);
				result.put("outputName", outputName);
				response.setContentType("application/json;charset=utf-8");
				response.getWriter().print(gson.toJson(result));
				response.setStatus(200);
			}

			// One save covers both branches; the early error return above exits before this point.
			session.save();
			return true;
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
	}

	// Fills type-specific default target paths and generators into a new folder-profile preset. A
	// type that none of the branches match keeps Preset's own field values.
	private void getdefaultsettings(Preset outputobj) {
		if (outputobj.outputType == OutputType.AEMSITE) {
			// Fill up default settings for the output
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
		} else if (outputobj.outputType == OutputType.CUSTOM) {
			outputobj.targetPath = "/content/dam/fmdita-outputs/epub";
		}
	}
		
	// Called by the component runtime when the reference is bound.
	protected void bindBaselineAsyncJobStatusService(BaselineAsyncJobStatusService baselineAsyncJobStatusService) {
		this.baselineAsyncJobStatusService = baselineAsyncJobStatusService;
	}

	// Clears the field only if the departing service is the one held, so an unbind that arrives
	// after a newer bind leaves the newer service in place.
	protected void unbindBaselineAsyncJobStatusService(BaselineAsyncJobStatusService service) {
		if (this.baselineAsyncJobStatusService == service) {
			this.baselineAsyncJobStatusService = null;
		}
	}

	protected void bindBaselineUtils(BaselineUtils baselineUtils) {
		this.baselineUtils = baselineUtils;
	}

	// Uses the same identity check as the unbind method above, so that only the instance being
	// removed is cleared.
	protected void unbindBaselineUtils(BaselineUtils utils) {
		if (this.baselineUtils == utils) {
			this.baselineUtils = null;
		}
	}	
}
