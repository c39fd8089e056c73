package com.adobe.fmdita.rest.presets;

import com.adobe.fmdita.common.NodeUrlUtil;
import com.adobe.fmdita.folderprofiles.FolderProfile;
import com.adobe.fmdita.folderprofiles.FolderProfileService;
import com.adobe.fmdita.output.Preset;
import com.adobe.fmdita.service.OutputHistory;
import com.adobe.fmdita.uuid.UuidUtils;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

import javax.jcr.Node;
import javax.jcr.NodeIterator;
import javax.jcr.RepositoryException;
import javax.jcr.Session;

import org.apache.commons.lang.StringUtils;
import org.apache.felix.scr.annotations.Component;
import org.apache.felix.scr.annotations.Properties;
import org.apache.felix.scr.annotations.Property;
import org.apache.felix.scr.annotations.Reference;
import org.apache.felix.scr.annotations.Service;
import org.osgi.framework.Constants;
import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

/**
 * Service used to get preset information about the provided path
 */
@Component
@Service(value = PresetAPIService.class)
@Properties({
		@Property(name = Constants.SERVICE_DESCRIPTION, value = "Preset API service"),
		@Property(name = Constants.SERVICE_VENDOR, value = "Adobe") })
public class PresetAPIService {
    @Reference
    private OutputHistory outputHistory;
    public static final String GLOBAL_PRESETS = "globalPresets";
    public static final String LOCAL_PRESETS = "localPresets";
    private static final Logger log = LoggerFactory
            .getLogger(PresetAPIService.class);

    /**
     * Get the all the preset information about the given path
     * @param folderProfileId id of the folder profile
     * @param mapPath map path to get the preset informaion
     * @param session session of the caller
     * @param isTypeUUID true if mapPath is a UUID
     * @return returns the map of presets separated by global and local
     */
    public Map<String, List<Preset>> getAllPresets(String folderProfileId, String mapPath,Session session,boolean isTypeUUID) throws RepositoryException {
        FolderProfile folderProfile = null;
        String updatedMapPath = mapPath;
        if(isTypeUUID){
            updatedMapPath = UuidUtils.getPathFromUUID(mapPath, session);
        }
        List<String> folderProfilePaths = new ArrayList<>();
        List<Node> profileNodes = new ArrayList<>();
        // "ALL" collects presets from every valid folder profile; the isEmpty check is redundant
        // with equals but harmless.
        if(!folderProfileId.isEmpty() && "ALL".equals(folderProfileId)){
            profileNodes = FolderProfileService.getAllValidProfileNodes(session);
        } else {
        	// With no profile id, the profile governing the map's location is used; with an id,
        	// that profile is loaded directly.
        	if (folderProfileId.isEmpty() && StringUtils.isNotEmpty(updatedMapPath)) {
        		folderProfile = FolderProfileService.getProfileByPath(updatedMapPath, session);
        	} else if(!folderProfileId.isEmpty()){
        		folderProfile = FolderProfile.fromId(session, folderProfileId);
        	}
        	
        	// Falls back to the global profile when neither lookup found one, so profileNodes
        	// always has exactly one entry on this branch.
        	if (folderProfile == null) {
        		folderProfile = FolderProfileService.getGlobalProfile(session);
        	}
            
            profileNodes.add(FolderProfileService.findNodeById(folderProfile.getId(), session));
        }
        for(Node profileNode : profileNodes){
            folderProfilePaths.add(profileNode.getPath());
        }
        Map<String, List<Preset>> data = new HashMap<>();
        // Local presets come from two places under the map's jcr:content, "presets" and
        // "metadata/namedoutputs/", merged into one list; missing nodes add nothing.
        List<Preset> localPresetsMap = findAllPresetNodesFromPath(session, NodeUrlUtil.appendPath(NodeUrlUtil.appendJCRContent(updatedMapPath), "presets"));
        localPresetsMap.addAll(findAllPresetNodesFromPath(session, NodeUrlUtil.appendPath(NodeUrlUtil.appendJCRContent(updatedMapPath),"metadata/namedoutputs/")));
        data.put(LOCAL_PRESETS, localPresetsMap );
        List<Preset> folderProfilePresetsMap = new ArrayList<>();
        // In the "ALL" case presets from every profile are concatenated, so the same output name
        // may appear more than once.
        for(String folderProfilePath : folderProfilePaths){
            folderProfilePresetsMap.addAll(findAllPresetNodesFromPath(session, NodeUrlUtil.appendPath(folderProfilePath, "presets")));
        }
        data.put(GLOBAL_PRESETS, folderProfilePresetsMap);
        return data;
    }

    /**
     * Add the last publishing metadata to the given presets
     * @param presetMap Map of presets that needs to be updated
     * @param path Map path
     * @param session Session of the caller
     * @param isTypeUUID true if path is a UUID
     */
    public void addLastPublishingMetadata(Map<String, List<Preset>> presetMap, String path, Session session,boolean isTypeUUID) {
        String updatedMapPath = path;
        if(isTypeUUID){
            updatedMapPath = UuidUtils.getPathFromUUID(path, session);
        }
    	// Integer.MAX_VALUE asks for the whole output history, so no preset misses its latest run
    	// because of a limit.
    	Map<String, Object> outputsMetadata = outputHistory.readGeneratedOutputMetadata(updatedMapPath, session, Integer.MAX_VALUE);
        List<Map<String, Object>> sortedOutputList = (List<Map<String, Object>>) outputsMetadata.get("outputs");
        List<Preset> allPresets = new ArrayList<>();
        allPresets.addAll(presetMap.get(PresetAPIService.GLOBAL_PRESETS));
        allPresets.addAll(presetMap.get(PresetAPIService.LOCAL_PRESETS));
        Map<String, Map> presetOutputMap = new HashMap<>();
        // putIfAbsent keeps the first entry per output name; with the list sorted newest first,
        // each preset gets its most recent publish.
        for(Map<String, Object> output : sortedOutputList) {
        	presetOutputMap.putIfAbsent((String) output.get("outputName"), output);
		}
        for (Preset preset : allPresets) {
        	// Presets are changed in place, so the caller's map carries the new fields with no
        	// copy returned.
        	Map<String, Object> output = presetOutputMap.get(preset.outputName);
            if(output != null) {
            	preset.lastPublishedOutputPath = (String) output.get("outputPath");
                preset.lastPublishedLogs = (String) output.get("ditaotLogFile");
            }
        }
    }

    /**
     * Find all the presets existing in the given node path
     * @param session session of the caller
     * @param path path of the node holding the presets
     * @return presets found under the path, empty if there are none
     */
    public List<Preset> findAllPresetNodesFromPath(Session session, String path){
        List<Preset> presets = new ArrayList<>();
        try {
            // A missing path gives an empty list, not an error, so maps without local presets
            // still work.
            if(!session.nodeExists(path)){
                return presets;
            }
            Node presetsNode = session.getNode(path);
            NodeIterator iter = presetsNode.getNodes();
            while(iter.hasNext()){
                Node child = iter.nextNode();
                Preset preset = Preset.getFromNode(child);
                presets.add(preset);
            }
        } catch (RepositoryException e) {
            log.error("Error: findAllPresetNodesFromPath() Failed to find preset node", e);
        }
        return presets;
    }

    protected void bindOutputHistory(OutputHistory outputHistory) {
        this.outputHistory = outputHistory;
    }

    protected void unbindOutputHistory(OutputHistory history) {
        if (this.outputHistory == history) {
            this.outputHistory = null;
        }
    }

}
