/*
 * Publishes a single topic. It builds a preset from the stored default values for the output type,
 * overlays the request's fields and filters, records output history against the topic and starts a
 * workflow. It also turns stored generation properties into a status response. `publish` calls
 * `sanitizeInput` and `mapToStpPreset` itself. `transformForUuid` and `isValidPayload` are
 * separate public steps that `publish` does not call. A generation id is the history node path
 * with the output-history prefix removed.
 */
package com.adobe.fmdita.rest.output;

import com.adobe.dxml.common.dto.error.DxmlApiError;
import com.adobe.dxml.common.dto.error.DxmlErrorCodes;
import com.adobe.fmdita.common.ClosableState;
import com.adobe.fmdita.common.SanitizeNodeName;
import com.adobe.fmdita.common.State;
import com.adobe.fmdita.ditamaputils.PublishUtils;
import com.adobe.fmdita.output.OutputType;
import com.adobe.fmdita.output.Preset;
import com.adobe.fmdita.output.StpConditions;
import com.adobe.fmdita.rest.dto.AemSiteStpOutputGenerationRequestDto;
import com.adobe.fmdita.rest.dto.GenerateOutputDto;
import com.adobe.fmdita.rest.dto.StpStatusCheckerResponseDto;
import com.adobe.fmdita.service.AEMVars;
import com.adobe.fmdita.service.OutputHistory;
import com.adobe.fmdita.service.PublishWorkflowConfiguration;
import com.adobe.fmdita.uuid.UuidUtils;
import com.day.cq.workflow.WorkflowException;
import com.day.cq.workflow.WorkflowService;
import com.day.cq.workflow.WorkflowSession;
import com.day.cq.workflow.exec.WorkflowData;
import com.day.cq.workflow.model.WorkflowModel;
import com.google.common.annotations.VisibleForTesting;
import com.google.gson.Gson;

import java.io.IOException;
import java.nio.charset.StandardCharsets;
import java.util.ArrayList;
import java.util.Collections;
import java.util.List;
import java.util.Map;

import javax.jcr.Node;
import javax.jcr.RepositoryException;
import javax.jcr.Session;

import org.apache.commons.io.IOUtils;
import org.apache.commons.lang.StringUtils;
import org.apache.sling.jcr.api.SlingRepository;
import org.osgi.service.component.annotations.Component;
import org.osgi.service.component.annotations.Reference;
import org.slf4j.Logger;
import org.slf4j.LoggerFactory;
import org.slf4j.MDC;

@Component(service = StpOutputService.class, property = {

		"service.description=Handles AEM guides Single Topic Publishing",
		"service.vendor=Adobe" })
public class StpOutputService {
	// Reads the default preset JSON only; the workflow payload is serialized with
	// `PublishUtils.gson` instead.
	private static final Gson gson = new Gson();;
	
	@Reference
	private PublishUtils publishUtils;
	@Reference
	private WorkflowService workflowService;
	@Reference
	PublishWorkflowConfiguration publishWfConfig;
	@Reference
	SanitizeNodeName sanitizeNodeName;
	@Reference
	OutputHistory outputHistory;
	@Reference
	AEMVars aemVars;
	@Reference
	SlingRepository repository;

	private static final Logger log = LoggerFactory.getLogger(StpOutputService.class);
	
	// Copies the collected properties into the response. `generatedTime` is parsed only when
	// present, so a missing value leaves it unset, and a non-numeric value throws
	// `NumberFormatException`. The code is 200 on every path that returns, and the given
	// generation id is echoed back.
	public StpStatusCheckerResponseDto collectDataForGeneration(Node node, String generationID, String status) throws RepositoryException {
		StpStatusCheckerResponseDto resp = new StpStatusCheckerResponseDto();
		Map<String, String> properties = publishUtils.collectDataForStpGeneration(node, status);
		resp.setStatus(properties.get("status"));
		resp.setLogfile(properties.get("logfile"));
		resp.setOutputName(properties.get("outputName"));
		resp.setInitiator(properties.get("initiator"));
		if (properties.get("generatedTime") != null) {
			resp.setGeneratedTime(Long.parseLong(properties.get("generatedTime")));
		}
		resp.setOutputPath(properties.get("outputPath"));
		resp.setGenerationID(generationID);
		resp.setCode(200);
		return resp;
	}
	@VisibleForTesting
	Preset getDefaultPreset(String presetType, Session session) throws RepositoryException, IOException {
		final String defaultPresetPath = "/libs/fmdita/clientlibs/clientlibs/xmleditor/default-preset-values/" + presetType;
		Node node = session.getNode(defaultPresetPath);
		Node fileNode = node.getNode("jcr:content");
		String defaultPresetData = IOUtils.toString(fileNode.getProperty("jcr:data").getBinary().getStream(), String.valueOf(StandardCharsets.UTF_8));
		final Preset outputPreset = gson.fromJson(defaultPresetData, Preset.class);
		outputPreset.setStpConditions(new ArrayList<StpConditions>());
		outputPreset.ditaValPathList = new String[0];
		return outputPreset;
	}

		@VisibleForTesting
	Preset mapToStpPreset (AemSiteStpOutputGenerationRequestDto dto, Session session) throws RepositoryException, IOException {
		final Preset outputPreset = getDefaultPreset(dto.getOutputType(), session);

		outputPreset.setOutputName(dto.getOutputName());
		outputPreset.setOutputTitle(dto.getOutputTitle());
		outputPreset.pageTemplatePath = dto.getPageTemplatePath();
		outputPreset.targetPath = dto.getTargetPath();
		outputPreset.setOutputType(OutputType.valueOf(dto.getOutputType()));
		outputPreset.setIsStp(true);
		outputPreset.setTopicsSelectedToPublish(Collections.singletonList(dto.getTopicPath()));
		setConditionsOrDitaval(outputPreset, dto);
		return outputPreset;
	}

	// The mode starts as "none", a ditaval sets it to "path", and non-empty conditions then
	// override it to "preset". With both given, the mode and type end as "preset" while
	// `ditaValPath` and `ditaValPathList` stay set.
	private void setConditionsOrDitaval(Preset outputPreset, AemSiteStpOutputGenerationRequestDto dto) {
		String ditaval = dto.getDitaval();
		String presetConditionMode = "preset";
		String ditavalConditionMode = "path";
		outputPreset.setConditionMode("none");
		List<StpConditions> conditions = dto.getConditions();
		if (!StringUtils.isEmpty(ditaval)) {
			outputPreset.ditaValPath = ditaval;
			outputPreset.ditaValPathList = new String[]{ditaval};
			outputPreset.ditaValType = ditavalConditionMode;
			outputPreset.setConditionMode(ditavalConditionMode);
		}
		if (conditions != null && !conditions.isEmpty() ) {
			outputPreset.setStpConditions(conditions);
			outputPreset.ditaValType = presetConditionMode;
			outputPreset.setConditionMode(presetConditionMode);
		}
	}
	// Resolves a UUID to its repository path. The input is returned unchanged when it is empty or
	// does not resolve.
	public String transformPathToUuid(Session session, String path) { 
		if (StringUtils.isEmpty(path)) return path;
		String uuidResolvedPath = UuidUtils.getPathFromUUID(path, session); 
		if (!StringUtils.isEmpty(uuidResolvedPath)) {
			return uuidResolvedPath;
		} else {
			return path;
		}
	}
	// Rewrites the DTO in place: the value read with `getTopicPath` is written back through
	// `setTopicSelectedToPublish`, and the ditaval is resolved the same way.
	public void transformForUuid(Session session, AemSiteStpOutputGenerationRequestDto inputDTO) {
		inputDTO.setTopicSelectedToPublish(transformPathToUuid(session, inputDTO.getTopicPath()));
		inputDTO.setDitaval(transformPathToUuid(session, inputDTO.getDitaval()));
	}

	public boolean isValidPayload(Session session, AemSiteStpOutputGenerationRequestDto inputDTO) {
		return inputDTO.isValid(session);
	}

	// Only `NATIVE_AEMSITE` output names are replaced by a valid node name. The same DTO is
	// returned after mutation.
	public AemSiteStpOutputGenerationRequestDto sanitizeInput(AemSiteStpOutputGenerationRequestDto dto) {
		if (OutputType.NATIVE_AEMSITE.toString().equals(dto.getOutputType())) {
			String name = dto.getOutputName();
			dto.setOutputName(sanitizeNodeName.getValidNodeName(name));
		}
		return dto;
	}

	// Sanitizing before reading the output name means the response reports the sanitized name.
	// Failures in preset mapping or history creation happen before the try block and propagate to
	// the caller with no cleanup.
	public GenerateOutputDto publish(final AemSiteStpOutputGenerationRequestDto dto, final Session session) throws RepositoryException, IOException { 
		GenerateOutputDto outputDto = new GenerateOutputDto();
		outputDto.setStartTime(System.currentTimeMillis());
		sanitizeInput(dto);
		final String outputName = dto.getOutputName();
		outputDto.setOutputName(outputName);
		final Preset preset = mapToStpPreset(dto, session);
		final String topic = dto.getTopicPath();
		final Node outputHistoryNode = generateStpOutputHistoryNode(session, preset, topic);
		try {
			// For example, "/var/dxml/metadata/outputHistory/x1" yields "x1". `replace` removes
			// every occurrence of the prefix, not only a leading one.
			final String generationId = outputHistoryNode.getPath().replace("/var/dxml/metadata/outputHistory/", "");
			final boolean isNativePublishing = OutputType.isNativePublishing(preset.outputType, false);

			// An empty map path is passed because no map is involved, and nodejs never counts
			// toward native publishing here.
			final boolean microserviceEnabled = publishUtils.isPublishMicroserviceEnabled("", preset,
					isNativePublishing);
			// The split workflow setting is not consulted for single-topic publishing.
			String workflowModelPath = aemVars.getWorkflowModel("/models/publishditamap");
			
			if (microserviceEnabled) {
				workflowModelPath = aemVars.getWorkflowModel("/models/Publish_microservice");
			}
			log.info("Workflow Path: {}", workflowModelPath);

			// The workflow session is derived from the caller's session here rather than being
			// passed in.
			final WorkflowSession workflowSession = workflowService.getWorkflowSession(session);
			final WorkflowModel wfModel = workflowSession.getModel(workflowModelPath);

			// The payload path is empty; the topic reaches the workflow only inside the serialized
			// preset's topic list.
			WorkflowData wfData = workflowSession.newWorkflowData("JCR_PATH", "");
			wfData.getMetaDataMap().put("operation", "GENERATEOUTPUT");
			wfData.getMetaDataMap().put("outputName", outputName);
			wfData.getMetaDataMap().put("generationId", generationId);
			wfData.getMetaDataMap().put("outputType", preset.outputType.toString());
			wfData.getMetaDataMap().put("outputHistoryPath", outputHistoryNode.getPath());
			wfData.getMetaDataMap().put("preset", PublishUtils.gson.toJson(preset));
			wfData.getMetaDataMap().put("x-dxml-correlation-id", MDC.get("x-dxml-correlation-id"));

			workflowSession.startWorkflow(wfModel, wfData);

			outputDto.setSuccess(true);
			outputDto.setGenerationId(generationId);
			outputDto.setStatusCode(200);

		} catch (WorkflowException | RepositoryException e) {
			deleteOutputHistoryNode(outputDto, outputHistoryNode, e);
		}
		return outputDto;
	}

	// If cleanup itself fails, the error is logged and a fixed message replaces the original one,
	// together with status 400.
	private void deleteOutputHistoryNode(GenerateOutputDto outputDto, final Node outputHistoryNode, Exception e) {
		try (ClosableState loggedInState = new ClosableState("fmdita-serviceuser", repository, null);) {
			Session fmditaSession = loggedInState.getSession();
			DxmlApiError error = new DxmlApiError(DxmlErrorCodes.CODE_ERROR, e.getMessage());
			log.warn("Error: {} ", error, e);
			outputDto.setErrorMessage(error.getErrorMessage());
			outputDto.setSuccess(false);
			fmditaSession.removeItem(outputHistoryNode.getPath());
			fmditaSession.save();
		} catch (Exception e1) {
			log.error("failed to delete outputhistory", e1);
			outputDto.setSuccess(false);
			outputDto.setErrorMessage("Failed to delete outputhistory");
			outputDto.setStatusCode(400);
		}
	}

	@VisibleForTesting
	Node generateStpOutputHistoryNode(Session session, final Preset preset, final String topicPath) {
		Node outputHistoryNode = outputHistory.generateOutputHistoryNode(topicPath, new State(session)).getJcrNode();
		Preset.populateHistoryNode(outputHistoryNode, preset, true);
		return outputHistoryNode;
	}
}
