package com.adobe.dxml.dto;

import com.fasterxml.jackson.annotation.JsonCreator;
import com.fasterxml.jackson.annotation.JsonProperty;

import java.util.List;
import java.util.stream.Collectors;

import org.apache.commons.lang3.StringUtils;

/**
 * Request DTO for Baseline Creation version selection for multiple assets
 */
public class BaselineDitaInfoRequestDto {

    private List<BaselineDetailsRequestDto> assets;

    /**
     * Jackson requires "assets" to be present in the JSON; an explicit null value can still get
     * through, and validate and convertInputToDitaInfoDto would then throw.
     */
    @JsonCreator
    public BaselineDitaInfoRequestDto(@JsonProperty(value = "assets", required = true)
                                      List<BaselineDetailsRequestDto> assets) {

        this.assets = assets;
    }

    public List<BaselineDetailsRequestDto> getAssets() {
        return assets;
    }

    public BaselineDitaInfoRequestDto setAssets(List<BaselineDetailsRequestDto> assets) {
        this.assets = assets;
        return this;
    }

    /**
     * Checks that every asset has a path, an active version and a selected version
     *
     * @return boolean
     */
    public boolean validate() {
        // An empty list passes, because allMatch is true on no elements; a null entry in the list
        // throws.
        return assets.stream().allMatch(asset ->
                !StringUtils.isEmpty(asset.getPath()) && !StringUtils.isEmpty(asset.getActiveVersion()) && !StringUtils.isEmpty(asset.getSelectedVersion())
        );
    }

    /**
     * Converts the requested assets into BaselineDitaInfoDto objects
     *
     * @return List<BaselineDitaInfoDto>
     */
    public List<BaselineDitaInfoDto> convertInputToDitaInfoDto() {
        // Keeps the request order, one result per asset.
        return assets.stream().map(
                BaselineDetailsRequestDto::convertToBaselineDitaInfoDto
        ).collect(Collectors.toList());
    }
}
