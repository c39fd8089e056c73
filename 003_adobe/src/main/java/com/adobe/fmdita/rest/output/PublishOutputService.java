/*
 * Starts map publishing for a named preset. It loads the preset, narrows it to any selected
 * topics, writes an output-history node and starts an AEM workflow that carries the request in its
 * metadata. `publish` drives the flow, and `getPreset` and `generateOutputHistoryNode` supply its
 * inputs. `deleteOutputHistoryNode` removes the history node again when the workflow cannot be
 * started. A 409 status is returned before any history node exists when the same map and preset
 * are already generating, or when microservice publishing has a job in progress for them.
 */
package com.adobe.fmdita.rest.output;

import com.adobe.dxml.common.dto.error.DxmlApiError;
import com.adobe.dxml.common.dto.error.DxmlErrorCodes;
import com.adobe.fmdita.common.ClosableState;
import com.adobe.fmdita.common.State;
import com.adobe.fmdita.ditamaputils.PublishUtils;
import com.adobe.fmdita.output.OutputType;
import com.adobe.fmdita.output.Preset;
import com.adobe.fmdita.rest.dto.GenerateOutputDto;
import com.adobe.fmdita.rest.dto.OutputGenerationRequestDTO;
import com.adobe.fmdita.service.AEMVars;
import com.adobe.fmdita.service.OutputHistory;
import com.adobe.fmdita.service.PublishWorkflowConfiguration;
import com.adobe.fmdita.uuid.UuidUtils;
import com.adobe.guides.core.exception.GuidesException;
import com.day.cq.workflow.WorkflowException;
import com.day.cq.workflow.WorkflowService;
import com.day.cq.workflow.WorkflowSession;
import com.day.cq.workflow.exec.WorkflowData;
import com.day.cq.workflow.model.WorkflowModel;
import com.google.common.annotations.VisibleForTesting;

import java.util.ArrayList;
import java.util.List;
import java.util.stream.Collectors;

import javax.jcr.Node;
import javax.jcr.RepositoryException;
import javax.jcr.Session;

import org.apache.commons.lang.StringUtils;
import org.apache.sling.jcr.api.SlingRepository;
import org.osgi.service.component.annotations.Component;
import org.osgi.service.component.annotations.Reference;
import org.slf4j.Logger;
import org.slf4j.LoggerFactory;
import org.slf4j.MDC;

@Component(service = PublishOutputService.class, property = {

		"service.description=Handles AEM guides publishing",
		"service.vendor=Adobe" })
public class PublishOutputService {

	@Reference
	private PublishUtils publishUtils;
	@Reference
	private WorkflowService workflowService;
	@Reference
	PublishWorkflowConfiguration publishWfConfig;
	@Reference
	OutputHistory outputHistory;
	@Reference
	AEMVars aemVars;
	@Reference
	SlingRepository repository;

	private static final Logger log = LoggerFactory.getLogger(PublishOutputService.class);

	// The caller supplies both the JCR session and the workflow session. Success is set only after
	// the workflow starts. A blank or whitespace-only preset name skips history and workflow
	// creation, and the DTO is returned with neither success nor a status code set.
	public GenerateOutputDto publish(OutputGenerationRequestDTO dto,Session session,WorkflowSession workflowSession) {
		GenerateOutputDto outputDto = new GenerateOutputDto();

		final String outputName = dto.getPresetName();
		String nodejs = dto.getNodejs();
		String templatePath = dto.getTemplatePath();

		String src = dto.getMapPath();
		outputDto.setOutputName(outputName);
		List<String> topicSelectedToPublish = dto.getTopicsSelectedToPublish();
		log.debug("Publishing for src: {}, outputName: {}, nodejs: {}, templatePath: {}", src, outputName, nodejs, templatePath);

		if (publishUtils.checkIfSamePresetOutputGenerationIsRunning(src, outputName)) {
			
			outputDto.setStatusCode(409);
			return outputDto;
			
		}
		final Preset preset = getPreset(session, outputName, src);
		List<String> topics = new ArrayList<>();

		if (topicSelectedToPublish != null && !topicSelectedToPublish.isEmpty()) {
			log.info("Received {} topics for publishing {} preset {}", topicSelectedToPublish.size(), preset.outputType,
					preset.outputName);
			// Each entry may be a UUID or a path. A UUID that resolves is replaced by its path and
			// anything else is kept as given; empty entries are then dropped. For example, ["",
			// uuidOfA, "/b.dita"] becomes [pathOfA, "/b.dita"].
			topics = topicSelectedToPublish.stream().map(topicPath -> {
				if (StringUtils.isEmpty(topicPath)) return topicPath;
				String pathFromUuid = UuidUtils.getPathFromUUID(topicPath, session); 
				if (StringUtils.isEmpty(pathFromUuid)) {
					return topicPath;
				} else {
					return pathFromUuid;
				}
			}).collect(Collectors.toList()).stream().filter((String path) -> {
				if (!StringUtils.isEmpty(path)) {
					return true;
				} else {
					return false;
				}
			}).collect(Collectors.toList());
		}

		// When no usable entry remains, the preset keeps the topic selection it was loaded with.
		if (!topics.isEmpty()) {
			log.info("Sending {} topics for publishing {} preset {}", topics.size(), preset.outputType, preset.outputName);
			preset.setTopicsSelectedToPublish(topics);
		} else {
			log.info("No valid partial publishing topics selected for {} preset {}", preset.outputType,
					preset.outputName);
		}

		// Any non-null nodejs value counts toward native publishing, whatever its content.
		final boolean isNativePublishing = OutputType.isNativePublishing(preset.outputType, nodejs != null);

		final boolean microserviceEnabled = publishUtils.isPublishMicroserviceEnabled(src, preset, isNativePublishing);

		// Enqueue only if no request is currently in progress(congested)
		if (microserviceEnabled && publishUtils.checkInProgressCloudPublishingJobForMapAndPreset(src, outputName)) {
			outputDto.setStatusCode(409);
			return outputDto;
		}
		// Output types reserved for the microservice are refused with an exception instead of
		// falling back to a local workflow.
		if (!microserviceEnabled && OutputType.microServiceExclusiveOutputTypes().contains(preset.outputType)) { 
			throw new GuidesException(
					"Configure microservice on your cloud instance to use output type: " + preset.outputType);
		}

		if (outputName.trim().length() > 0) {

			outputDto.setStartTime(System.currentTimeMillis());
			// The history node is created first so that its path can travel to the workflow as
			// outputHistoryPath.
			final Node outputHistoryNode = generateOutputHistoryNode(session, outputName, src, nodejs);

			try {
				String workflowModelPath;
				log.info("Use Workflow Split: {}", publishWfConfig.useSplitWorkflow());

				// The microservice model takes priority, then the split model when configured,
				// otherwise the standard map model.
				if (microserviceEnabled) {
					workflowModelPath = aemVars.getWorkflowModel("/models/Publish_microservice");
				} else if (publishWfConfig.useSplitWorkflow()) {
					workflowModelPath = aemVars.getWorkflowModel("/models/Publish_DITAMAP_Split");
				} else {
					workflowModelPath = aemVars.getWorkflowModel("/models/publishditamap");
				}

				log.info("Workflow Path: {}", workflowModelPath);

				WorkflowModel wfModel = workflowSession.getModel(workflowModelPath);

				// The map path is the payload. The preset is serialized after the topic narrowing
				// above, so the workflow sees that selection. The MDC correlation id links the
				// workflow's logs to this request.
				WorkflowData wfData = workflowSession.newWorkflowData("JCR_PATH", src);
				wfData.getMetaDataMap().put("operation", "GENERATEOUTPUT");
				wfData.getMetaDataMap().put("outputName", outputName);
				wfData.getMetaDataMap().put("templatePath", templatePath);
				wfData.getMetaDataMap().put("outputType", preset.outputType.toString());
				wfData.getMetaDataMap().put("nodejs", nodejs);
				wfData.getMetaDataMap().put("outputHistoryPath", outputHistoryNode.getPath());
				wfData.getMetaDataMap().put("preset", PublishUtils.gson.toJson(preset));
				wfData.getMetaDataMap().put("x-dxml-correlation-id", MDC.get("x-dxml-correlation-id"));

				workflowSession.startWorkflow(wfModel, wfData);
				outputDto.setSuccess(true);
			} catch (WorkflowException | RepositoryException e) {
				// Removing the history node on failure leaves no entry for a generation that never
				// started.
				deleteOutputHistoryNode(outputDto, outputHistoryNode, e);
			}
		}
		return outputDto;
	}

	@VisibleForTesting
	Preset getPreset(Session session, String outputName, String src) {
		Preset preset = Preset.getPreset(src, session, outputName);
		if (preset == null) throw new GuidesException("Not able to find preset for map " + src
				+ "  with output name " + outputName);
		return preset;
	}

	// Uses a separate service-user session rather than the caller's. The error message and
	// `success=false` are recorded before removal is attempted. If login, removal or save fails,
	// the status becomes 400, and any message already set is kept.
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
			outputDto.setSuccess(false);
			outputDto.setStatusCode(400);
		}
	}

	@VisibleForTesting
	Node generateOutputHistoryNode(Session session, String output, String source, String nodejs) {
		Node outputHistoryNode = outputHistory.generateOutputHistoryNode(source, new State(session)).getJcrNode();
		Preset.populateHistoryNode(outputHistoryNode, source, output, true, nodejs);
		return outputHistoryNode;
	}
}
