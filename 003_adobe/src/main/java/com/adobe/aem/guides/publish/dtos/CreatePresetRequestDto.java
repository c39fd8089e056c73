package com.adobe.aem.guides.publish.dtos;

/**
 * Request body for creating a preset. The servlet rejects it unless title, type and map path are
 * all non-empty.
 */
public class CreatePresetRequestDto {

    private String presetTitle;
    private String presetType;
    private String mapPath;

    public String getPresetTitle() {
        return presetTitle;
    }

    /**
     * Sets the preset title for the preset.
     * @param presetTitle the preset title
     * @return the object
     */
    public CreatePresetRequestDto setPresetTitle(String presetTitle) {
        this.presetTitle = presetTitle;
        return this;
    }

    public String getPresetType() {
        return presetType;
    }

    /**
     * Sets the preset type of the preset.
     * @param presetType the preset type
     * @return the object
     */
    public CreatePresetRequestDto setPresetType(String presetType) {
        this.presetType = presetType;
        return this;
    }

    public String getMapPath() {
        return mapPath;
    }

    /**
     * Sets the map path of the map.
     * @param mapPath the map path
     * @return the object
     */
    public CreatePresetRequestDto setMapPath(String mapPath) {
        this.mapPath = mapPath;
        return this;
    }

}
