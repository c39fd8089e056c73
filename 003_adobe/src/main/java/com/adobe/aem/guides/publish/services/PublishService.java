package com.adobe.aem.guides.publish.services;

import com.adobe.aem.guides.publish.dtos.IncrementalPublishDto;
import com.adobe.aem.guides.publish.dtos.OutputStatusDto;
import com.adobe.aem.guides.publish.dtos.OutputsDto;
import com.adobe.aem.guides.utils.JsonUtils;
import com.adobe.fmdita.common.PublishOutputType;
import com.adobe.fmdita.common.State;
import com.adobe.fmdita.output.Preset;
import com.adobe.fmdita.service.AEMVars;
import com.adobe.fmdita.service.OutputHistory;
import com.day.cq.workflow.WorkflowException;
import com.day.cq.workflow.WorkflowSession;
import com.day.cq.workflow.exec.WorkflowData;
import com.day.cq.workflow.model.WorkflowModel;
import com.google.common.annotations.VisibleForTesting;

import java.util.ArrayList;
import java.util.List;
import java.util.Map;

import javax.jcr.Node;
import javax.jcr.RepositoryException;
import javax.jcr.Session;

import org.osgi.service.component.annotations.Component;
import org.osgi.service.component.annotations.Reference;

/*

 Class for providing publish services

 */

@Component(service = { PublishService.class })
public class PublishService {

    @Reference
    OutputHistory outputHistory;

    @Reference
    JsonUtils jsonUtils;

    @Reference
    AEMVars aemVars;

    // Caps how many generated outputs are read from history for one status request.
    private static final int outputHistoryLimit = 25;
    private static final String OPERATION = "operation";

    /**
     * Get publish status.
     *
     * @param src     Source path of the map
     * @param session JCR session
     * @return generated and queued outputs of the map
     */
    public OutputsDto getPublishStatus(String src, Session session) {
        // The metadata map is expected to hold "outputs" and "queuedOutputs" lists, and convert
        // reads both.
        Map<String, Object> metadata = outputHistory.readGeneratedOutputMetadata(src, session, outputHistoryLimit);
        return convert(metadata);
    }

    /**
     * Convert generated output metadata to OutputsDto for publish status
     *
     * @param metadata Map of generated Outputs
     * @return OutputsDto object
     */
    private OutputsDto convert(Map<String, Object> metadata) {
        List<OutputStatusDto> generatedOutputStatusDtos = new ArrayList<>();
        List<OutputStatusDto> queuedOutputStatusDtos = new ArrayList<>();
        // These unchecked casts assume both keys hold lists of maps. A missing key gives null and
        // the loop below throws.
        List<Map<String, Object>> presets = (List<Map<String, Object>>) metadata.get("outputs");
        List<Map<String, Object>> queuedPresets = (List<Map<String, Object>>) metadata.get("queuedOutputs");
        // Generated and queued entries go into separate lists, and each keeps the order the
        // history read returned.
        for (Map<String, Object> output : presets) {
            OutputStatusDto generatedOutputDto = jsonUtils.convert(output, OutputStatusDto.class);
            generatedOutputStatusDtos.add(generatedOutputDto);
        }
        for (Map<String, Object> queuedOutput : queuedPresets) {
            OutputStatusDto queuedOutputDto = jsonUtils.convert(queuedOutput, OutputStatusDto.class);
            queuedOutputStatusDtos.add(queuedOutputDto);
        }
        // The setters chain, so one expression builds the whole DTO.
        return new OutputsDto().setOutputs(generatedOutputStatusDtos).setQueuedOutputs(queuedOutputStatusDtos);
    }

    /**
     * Create an output history node and add appropriate properties in it.
     * Launch the workflow to publish incremental topics
     *
     * @param publishDto  Incremental publish DTO object
     * @param session     JCR session
     * @param wfSession   Session of workflow service
     * @throws WorkflowException if the workflow cannot be started
     * @throws RepositoryException if the session cannot be saved
     */
    public void startIncrementalPublish(IncrementalPublishDto publishDto, Session session, WorkflowSession wfSession)
        throws WorkflowException, RepositoryException {
        String source = publishDto.getMapPath();
        List<String> presets = publishDto.getPresets();
        String nodejs = publishDto.getNodejs();
        // Each preset gets its own history node and its own workflow, so three presets start three
        // independent workflows over the same map.
        for (String preset : presets) {
            Node outputHistoryNode = generateOutputHistoryNode(session, preset, source, nodejs);

            // The payload is the map path itself, given as a JCR path.
            WorkflowData wfData = wfSession.newWorkflowData("JCR_PATH", source);
            WorkflowModel wfModel = wfSession.getModel(aemVars.getWorkflowModel("/models/publishditamap"));
            // The operation flag marks this run as a partial publish, not a full one.
            wfData.getMetaDataMap().put(OPERATION, PublishOutputType.PARTIAL_PUBLISH.name());
            // The whole request DTO, topics included, is serialized into every workflow so each
            // one can read the topic list.
            wfData.getMetaDataMap().put("payloadJson", jsonUtils.getJson(publishDto));
            wfData.getMetaDataMap().put("outputName", preset);
            // Links the workflow to the history node made for this preset, so that run records its
            // result there.
            wfData.getMetaDataMap().put("outputHistoryPath", outputHistoryNode.getPath());
            wfSession.startWorkflow(wfModel, wfData);
            // Saving happens after the workflow starts, once per preset. If a later preset fails,
            // history nodes for the earlier presets are already saved and their workflows already
            // running.
            session.save();
        }
    }

    /**
     * Generated Output History Node
     *
     * @param session  JCR session
     * @param output   Output PresetName
     * @param source   Source Path of DITA Map
     * @param nodejs   Value for nodejs parameter
     * @return Generated Output History Node
     */
    @VisibleForTesting
    Node generateOutputHistoryNode(Session session, String output, String source, String nodejs) {
        // A fresh history node is created under the source map, wrapped in a State built from the
        // caller's session.
        Node outputHistoryNode = outputHistory.generateOutputHistoryNode(source, new State(session)).getJcrNode();
        // Fills the node with source, preset name and nodejs; the true flag is passed to Preset as
        // a fixed value for every incremental run.
        Preset.populateHistoryNode(outputHistoryNode, source, output, true, nodejs);
        return outputHistoryNode;
    }

}
