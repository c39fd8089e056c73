/*
 * Holds the result of one citation operation, either a success carrying the citation as a map or a
 * failure carrying an error code, the failing field and the citation id. Each constructor sets the
 * success flag to match the half it fills. The setters change one field each and leave the flag as
 * it is.
 */
package com.adobe.dxml.citation.services.dto;

import com.adobe.dxml.common.dto.error.DxmlErrorCodes;

import java.util.Map;

/**
 * The Class CitationsOperationDto.
 */
public class CitationsOperationDto {
    /**
     * True when built with the citation constructor, false with the error constructor, until
     * setSuccess changes it.
     */
    private boolean success;
    private Map<String, Object> citation;
    private DxmlErrorCodes errorCode;
    private String errorField;
    private String citationId;

    /**
     * Success case: the error code, error field and citation id stay null.
     */
    public CitationsOperationDto(Map<String, Object> citation) {
        this.success = true;
        this.citation = citation;
    }

    /**
     * Failure case: the citation map stays null.
     */
    public CitationsOperationDto(DxmlErrorCodes errorCode, String errorField, String citationId) {
        this.success = false;
        this.errorCode = errorCode;
        this.errorField = errorField;
        this.citationId = citationId;
    }

    public boolean isSuccess() {
        return success;
    }

    public void setSuccess(boolean success) {
        this.success = success;
    }

    public Map<String, Object> getCitation() {
        return citation;
    }

    public void setCitation(Map<String, Object> citations) {
        this.citation = citations;
    }

    public DxmlErrorCodes getErrorCode() {
        return errorCode;
    }

    public void setErrorCode(DxmlErrorCodes errorCode) {
        this.errorCode = errorCode;
    }

    public String getErrorField() {
        return errorField;
    }

    public void setErrorField(String errorField) {
        this.errorField = errorField;
    }

    public String getCitationId() {
        return citationId;
    }

    public void setCitationId(String citationId) {
        this.citationId = citationId;
    }
}
