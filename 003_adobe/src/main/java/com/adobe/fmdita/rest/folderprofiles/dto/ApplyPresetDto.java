/*
 * Holds the string parameters of an apply-presets request: profile id, operation, preset names and
 * overwrite value. Each is stored as given, without parsing or validation.
 */
package com.adobe.fmdita.rest.folderprofiles.dto;

public class ApplyPresetDto {
    private String id;
    private String operation;
    private String presets;
    private String overwrite;

    public String getId() {
        return id;
    }

    /**
     * Each setter returns this, so a DTO can be built in one chained expression, e.g. new
     * ApplyPresetDto().setId(id).setPresets(names).
     */
    public ApplyPresetDto setId(String id) {
        this.id = id;
        return this;
    }

    public String getOperation() {
        return operation;
    }

    public ApplyPresetDto setOperation(String operation) {
        this.operation = operation;
        return this;
    }

    public String getPresets() {
        return presets;
    }

    public ApplyPresetDto setPresets(String presets) {
        this.presets = presets;
        return this;
    }

    public String getOverwrite() {
        return overwrite;
    }

    public ApplyPresetDto setOverwrite(String overwrite) {
        this.overwrite = overwrite;
        return this;
    }
}
