package com.adobe.aem.guides.publish.dtos;

import com.adobe.fmdita.output.Preset;

import java.util.List;

/**
 * Response body for listing the presets of a map.
 */
public class PresetListDto {
    private List<Preset> presets;

    public List<Preset> getPresets() {
        return presets;
    }

    /**
     * Sets the list of presets.
     * @param presets the list of presets
     * @return the object
     */
    public PresetListDto setPresets(List<Preset> presets) {
        this.presets = presets;
        return this;
    }
}
