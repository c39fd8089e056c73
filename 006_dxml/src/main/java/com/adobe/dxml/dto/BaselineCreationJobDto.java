/*
 * Describes one requested baseline creation job: the source path, selector, title and name of the
 * baseline, and the user. It also holds the flags overwrite, indirectPickAuto, isDynamic,
 * indirectPickLabels and isDuplicate. It only holds values passed through its constructor or
 * setters and does no checking.
 */
package com.adobe.dxml.dto;

/**
 * Baseline Creation Job
 */
public class BaselineCreationJobDto {

    private String sourcePath;
    private String selector;
    private String baselineTitle;
    private String baselineName;
    private boolean overwrite;
    private boolean indirectPickAuto;
    private boolean isDynamic;
    private boolean indirectPickLabels;
    private String userId;
    /**
     * Has package access, unlike the other fields, so classes in com.adobe.dxml.dto can write it
     * directly.
     */
    boolean isDuplicate;

    /**
     * Leaves strings null and every flag false.
     */
    public BaselineCreationJobDto() {

    }

    /**
     * Takes four booleans in a row (overwrite, indirectPickAuto, isDynamic, indirectPickLabels)
     * and a fifth at the end, so callers must keep this order. Swapping two still compiles and
     * sets the wrong flags.
     */
    public BaselineCreationJobDto(String sourcePath, String selector, String baselineTitle, String baselineName, boolean overwrite, boolean indirectPickAuto, boolean isDynamic, boolean indirectPickLabels, String userId, boolean isDuplicate) {
        this.sourcePath = sourcePath;
        this.selector = selector;
        this.baselineTitle = baselineTitle;
        this.baselineName = baselineName;
        this.overwrite = overwrite;
        this.indirectPickAuto = indirectPickAuto;
        this.isDynamic = isDynamic;
        this.indirectPickLabels = indirectPickLabels;
        this.userId = userId;
        this.isDuplicate = isDuplicate;
    }

    public String getSourcePath() {
        return sourcePath;
    }

    public void setSourcePath(String sourcePath) {
        this.sourcePath = sourcePath;
    }

    public String getSelector() {
        return selector;
    }

    public void setSelector(String selector) {
        this.selector = selector;
    }

    public String getBaselineTitle() {
        return baselineTitle;
    }

    public void setBaselineTitle(String baselineTitle) {
        this.baselineTitle = baselineTitle;
    }

    public boolean isOverwrite() {
        return overwrite;
    }

    public void setOverwrite(boolean overwrite) {
        this.overwrite = overwrite;
    }

    public boolean isIndirectPickAuto() {
        return indirectPickAuto;
    }

    public void setIndirectPickAuto(boolean indirectPickAuto) {
        this.indirectPickAuto = indirectPickAuto;
    }

    public boolean isDynamic() {
        return isDynamic;
    }

    /**
     * Under bean naming, isDynamic and setDynamic form the property dynamic, not isDynamic.
     */
    public void setDynamic(boolean dynamic) {
        isDynamic = dynamic;
    }

    public boolean isIndirectPickLabels() {
        return indirectPickLabels;
    }

    public void setIndirectPickLabels(boolean indirectPickLabels) {
        this.indirectPickLabels = indirectPickLabels;
    }

    public String getUserId() {
        return userId;
    }

    public void setUserId(String userId) {
        this.userId = userId;
    }

    public String getBaselineName() {
        return baselineName;
    }

    public void setBaselineName(String baselineName) {
        this.baselineName = baselineName;
    }

    public boolean isDuplicate() {
        return isDuplicate;
    }

    /**
     * Under bean naming this setter does not pair with the getter isDuplicate: the getter gives
     * the property duplicate, while this setter gives isDuplicate.
     */
    public void setIsDuplicate(final boolean isDuplicate) {
        this.isDuplicate = isDuplicate;
    }

}
