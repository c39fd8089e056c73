/*
 * Carries the result of exporting one baseline to one destination language back to the caller. The
 * constructor fixes the baseline name and language; the success flag, error message, path and the
 * two versions are filled in afterwards through setters as the export learns them.
 */
package com.adobe.fmdita.xmltranslation.dto.response;

/**
 * Outcome of exporting a baseline to one destination language; on failure it names the
 * reference that had no translated version.
 */
public class ExportBaselineResponseDTO {
    /**
     * Starts as given to the constructor, and setSuccess can change it later.
     */
    private boolean success;
    private String baselineName;
    private String destLang;
    private String errorMsg;
    /**
     * Stays null until set, as do both versions, so readers must allow for null on a result nobody
     * filled in.
     */
    private String path;
    private String sourceVersion;
    private String targetVersion;

    public ExportBaselineResponseDTO(boolean success, String baselineName, String destLang) {
        this.success = success;
        this.baselineName = baselineName;
        this.destLang = destLang;
    }

    public boolean isSuccess() {
        return success;
    }

    public void setSuccess(boolean success) {
        this.success = success;
    }

    public String getBaselineName() {
        return baselineName;
    }

    public String getDestLang() {
        return destLang;
    }

    public String getErrorMsg() {
        return errorMsg;
    }

    public void setErrorMsg(String errorMsg) {
        this.errorMsg = errorMsg;
    }

    public String getPath() {
        return path;
    }

    public void setPath(String path) {
        this.path = path;
    }

    public String getSourceVersion() {
        return sourceVersion;
    }

    public void setSourceVersion(String sourceVersion) {
        this.sourceVersion = sourceVersion;
    }

    public String getTargetVersion() {
        return targetVersion;
    }

    public void setTargetVersion(String targetVersion) {
        this.targetVersion = targetVersion;
    }
}
