package com.adobe.aem.guides.publish.dtos;

import com.adobe.fmdita.output.Preset;

/**
 * Request body for updating a preset. The servlet rejects it when the map path is empty or the
 * preset is null.
 */
public class SavePresetRequestDto {

    private String mapPath;
    private Preset preset;

    public String getMapPath() {
        return mapPath;
    }

    /**
     * Sets the map path of the preset.
     *
     * @param mapPath the path of the map
     * @return the object
     */
    public SavePresetRequestDto setMapPath(String mapPath) {
        this.mapPath = mapPath;
        return this;
    }

    public Preset getPreset() {
        return preset;
    }

    /**
     * Sets the preset object of the save preset request.
     *
     * @param preset the preset object
     * @return the object
     */
    public SavePresetRequestDto setPreset(Preset preset) {
        this.preset = preset;
        return this;
    }

}
