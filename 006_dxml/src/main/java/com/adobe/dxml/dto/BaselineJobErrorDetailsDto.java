/*
 * Describes one error from a baseline job: a message, a path, an optional baseline name, a
 * property and an error code. The code is held twice, as a BaselineJobErrorCodes constant and as
 * its name string. The code-taking constructors and setCodeEnum keep the string in step with the
 * constant, while setCode changes only the string.
 */
package com.adobe.dxml.dto;

import com.adobe.dxml.enums.BaselineJobErrorCodes;

/**
 * Error details of a baseline job
 */
public class BaselineJobErrorDetailsDto {

    private String message;

    private String path;

    private String baseline;

    private String code;

    private String property;

    /**
     * Transient, so serialization that skips transient fields keeps only the code string. After
     * such a round trip, codeEnum is null while code is still set.
     */
    private transient BaselineJobErrorCodes codeEnum;

    public BaselineJobErrorDetailsDto() {

    }
    public BaselineJobErrorDetailsDto(String message, String path, BaselineJobErrorCodes code, String property) {
        this.message = message;
        this.path = path;
        this.codeEnum = code;
        // The string is taken from the constant's name(), so passing a null code throws
        // NullPointerException here.
        this.code = codeEnum.name();
        this.property = property;
    }

    public BaselineJobErrorDetailsDto(String message, String path, BaselineJobErrorCodes code, String property, String baseline) {
        this.message = message;
        this.path = path;
        this.codeEnum = code;
        this.code = codeEnum.name();
        this.property = property;
        this.baseline = baseline;
    }

    public BaselineJobErrorDetailsDto(BaselineJobErrorCodes code) {
        this.codeEnum = code;
        this.code = codeEnum.name();
    }

    public String getMessage() {
        return message;
    }

    public void setMessage(String message) {
        this.message = message;
    }

    public String getPath() {
        return path;
    }

    public void setPath(String path) {
        this.path = path;
    }

    public String getCode() {
        return code;
    }

    public void setCode(String code) {
        this.code = code;
    }

    public String getProperty() {
        return property;
    }

    public void setProperty(String property) {
        this.property = property;
    }

    public BaselineJobErrorCodes getCodeEnum() {
        return codeEnum;
    }

    public void setCodeEnum(BaselineJobErrorCodes codeEnum) {
        this.codeEnum = codeEnum;
        this.code = this.codeEnum.name();
    }

    public String getBaseline() {
        return baseline;
    }

    public void setBaseline(String baseline) {
        this.baseline = baseline;
    }

}
