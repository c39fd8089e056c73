/*
 * Holds how a baseline is to be selected: the selector value and its type, flags for direct and
 * indirect references, and the dynamic flag. In its other role it holds a job error code instead.
 * Each argument constructor fills one of these two roles, and the no-argument one leaves all
 * fields null.
 */
package com.adobe.dxml.dto;

import com.adobe.dxml.enums.BaselineJobErrorCodes;
import com.adobe.dxml.enums.BaselineSelectorEnum;

public class BaselineCreationInfoDto {
    private String baselineCreationSelector;
    private String typeOfSelector;
    private Boolean failDirectRefs;
    private Boolean pickAutoInDirectRefs;
    private Boolean pickLabelIndirectRefs;
    private Boolean isDynamic;

    /**
     * Transient, so code keeps the same error as its name string.
     */
    private transient BaselineJobErrorCodes codeEnum;
    private String code;

    public BaselineCreationInfoDto() {

    }

    /**
     * Calls toString on typeOfSelector, so a null type throws a NullPointerException;
     * pickLabelIndirectRefs and isDynamic stay null.
     */
    public BaselineCreationInfoDto(final String baselineCreationSelector, final BaselineSelectorEnum typeOfSelector, final Boolean failDirectRefs, final Boolean pickAutoInDirectRefs) {
        this.baselineCreationSelector = baselineCreationSelector;
        this.typeOfSelector = typeOfSelector.toString();
        this.failDirectRefs = failDirectRefs;
        this.pickAutoInDirectRefs = pickAutoInDirectRefs;
    }

    /**
     * Sets the enum before reading it back, so code equals its name; a null argument throws a
     * NullPointerException at name().
     */
    public BaselineCreationInfoDto(BaselineJobErrorCodes baselineJobErrorCodes) {
        this.setCodeEnum(baselineJobErrorCodes);
        this.setCode(this.getCodeEnum().name());
    }

    public String getBaselineCreationSelector() {
        return baselineCreationSelector;
    }

    public void setBaselineCreationSelector(String baselineCreationSelector) {
        this.baselineCreationSelector = baselineCreationSelector;
    }

    public String getTypeOfSelector() {
        return typeOfSelector;
    }

    public void setTypeOfSelector(String typeOfSelector) {
        this.typeOfSelector = typeOfSelector;
    }

    public Boolean getFailDirectRefs() {
        return failDirectRefs;
    }

    public void setFailDirectRefs(Boolean failDirectRefs) {
        this.failDirectRefs = failDirectRefs;
    }

    public Boolean getPickAutoInDirectRefs() {
        return pickAutoInDirectRefs;
    }

    public void setPickAutoInDirectRefs(Boolean pickAutoInDirectRefs) {
        this.pickAutoInDirectRefs = pickAutoInDirectRefs;
    }

    public BaselineJobErrorCodes getCodeEnum() {
        return codeEnum;
    }

    public void setCodeEnum(BaselineJobErrorCodes codeEnum) {
        this.codeEnum = codeEnum;
    }

    public String getCode() {
        return code;
    }

    public void setCode(String code) {
        this.code = code;
    }

    /**
     * This accessor pair exposes pickLabelIndirectRefs under the bean property name
     * optionPickLabelIndirectRefs, so name-based mapping and field-based mapping see different
     * keys.
     */
    public Boolean getOptionPickLabelIndirectRefs() {
        return pickLabelIndirectRefs;
    }

    public void setOptionPickLabelIndirectRefs(Boolean pickLabelIndirectRefs) {
        this.pickLabelIndirectRefs = pickLabelIndirectRefs;
    }

    public Boolean getDynamic() {
        return isDynamic;
    }

    public void setDynamic(Boolean dynamic) {
        isDynamic = dynamic;
    }

}
