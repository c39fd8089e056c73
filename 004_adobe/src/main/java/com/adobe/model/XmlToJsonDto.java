/*
 * Carries the inputs of one XML-to-JSON conversion from method to method: target and disk paths,
 * output job manager, resource resolver, asset manager factory, dependency map, DITA map
 * repository path, metadata list, preset output file name and common ancestor path. The
 * constructor sets these, and afterwards only the disk path, resolver, source-to-target map, file
 * name mapping and metadata node map can be changed through setters. Getters return the stored
 * references themselves, so the maps and the metadata array are shared with the code that passed
 * them in.
 */
package com.adobe.model;

import com.adobe.fmdita.assets.AssetMgrFacadeFactory;
import com.adobe.fmdita.ot.DitaOtExecutor;
import com.adobe.fmdita.output.OutputJobManager;
import com.adobe.fmdita.output.Preset;

import java.util.Map;

import org.apache.sling.api.resource.ResourceResolver;

public class XmlToJsonDto {

    /**
     * The fields have package access, so other classes in com.adobe.model can read or assign them
     * directly without going through the setters.
     */
    String targetPath;
    String diskFilePath;

    OutputJobManager outputJobManager;
    ResourceResolver resourceResolver;
    AssetMgrFacadeFactory assetManagerFactory;
    /**
     * Not set by the constructor; stays null until setSourceToTargetPathMap is called.
     */
    Map<String, String> sourceToTargetPathMap;

    Map<String, String> depMap;

    String ditaMapRepoPath;

    String[] metadataList;
    /**
     * Null until setFileNameMapping is called.
     */
    Map<String, String> fileNameMapping;

    String presetOutputFileName;
    /**
     * Null until setMetadataNodeMap is called.
     */
    Map<String, String> metadataNodeMap;
    DitaOtExecutor ditaOtExecutor;
    Preset preset;
    String commonAncestorPath;

    public XmlToJsonDto(String targetPath, String diskFilePath, OutputJobManager outputJobManager,
            ResourceResolver resourceResolver, AssetMgrFacadeFactory assetManagerFactory, Map<String, String> depMap,
            String ditaMapRepoPath, String[] metadataList, String presetOutputFileName,
            String commonAncestorPath) {
        // Arguments are stored as given, with no null checks or copies; sourceToTargetPathMap,
        // fileNameMapping and metadataNodeMap are left null here.
        this.targetPath = targetPath;
        this.diskFilePath = diskFilePath;

        this.outputJobManager = outputJobManager;
        this.resourceResolver = resourceResolver;
        this.assetManagerFactory = assetManagerFactory;
        this.depMap = depMap;

        this.ditaMapRepoPath = ditaMapRepoPath;
        this.metadataList = metadataList;

        this.presetOutputFileName = presetOutputFileName;
        this.commonAncestorPath = commonAncestorPath;
    }

    public Map<String, String> getSourceToTargetPathMap() {
        return sourceToTargetPathMap;
    }

    public void setSourceToTargetPathMap(Map<String, String> sourceToTargetPathMap) {
        this.sourceToTargetPathMap = sourceToTargetPathMap;
    }

    public String getTargetPath() {
        return targetPath;
    }

    public String getDiskFilePath() {
        return diskFilePath;
    }

    public OutputJobManager getOutputJobManager() {
        return outputJobManager;
    }

    public ResourceResolver getResourceResolver() {
        return resourceResolver;
    }

    public AssetMgrFacadeFactory getAssetManagerFactory() {
        return assetManagerFactory;
    }

    public Map<String, String> getDepMap() {
        return depMap;
    }

    public String getDitaMapRepoPath() {
        return ditaMapRepoPath;
    }

    public String[] getMetadataList() {
        return metadataList;
    }

    public String getPresetOutputFileName() {
        return presetOutputFileName;
    }

    public String getCommonAncestorPath() {
        return commonAncestorPath;
    }

    public void setDiskFilePath(String diskFilePath) {
        // After this, getDiskFilePath returns the new value for every later reader of this object.
        this.diskFilePath = diskFilePath;
    }

    public void setResourceResolver(ResourceResolver resourceResolver) {
        // Swaps the resolver held here; later getResourceResolver calls return the new one.
        this.resourceResolver = resourceResolver;
    }

    public XmlToJsonDto setFileNameMapping(Map<String, String> fileNameMapping) {
        this.fileNameMapping = fileNameMapping;
        // Returning this lets the call be chained onto construction, as in new
        // XmlToJsonDto(...).setFileNameMapping(map).
        return this;
    }

    public Map<String, String> getFileNameMapping() {
        return this.fileNameMapping;
    }

    /** The target path under its other name (the repository path the output goes to). */
    public String getFilePath() {
        return targetPath;
    }

    /** Output node path to the relative path whose metadata it takes; reset by each conversion. */
    public Map<String, String> getMetadataNodeMap() {
        return metadataNodeMap;
    }

    public void setMetadataNodeMap(Map<String, String> metadataNodeMap) {
        this.metadataNodeMap = metadataNodeMap;
    }

    /** Not constructor arguments: stay null here, as no caller gives them. */
    public DitaOtExecutor getDitaOtExecutor() {
        return ditaOtExecutor;
    }

    public Preset getPreset() {
        return preset;
    }

}
