package com.adobe.aem.guides.publish.dtos;

/**
 * Response body for preset creation, carrying the name of the new preset.
 */
public class CreatePresetResponseDto {

    private String presetName;

    public String getPresetName() {
        return presetName;
    }

    /**
     *  Sets the name of the preset.
     * @param presetName the preset name
     * @return the object
     */
    public CreatePresetResponseDto setPresetName(String presetName) {
        this.presetName = presetName;
        return this;
    }
}
