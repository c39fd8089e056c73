/*
 * Carries an export-baseline request: a ditamap, a baseline, the target languages and an overwrite
 * flag, with a check that the required values are present.
 */
package com.adobe.guides.translation.dto.request;

import java.util.List;

import org.apache.commons.lang3.StringUtils;

public class ExportBaselineRequestDto {
    String ditamap;
    String baseline;
    List<String> destLang;
    boolean overwriteExisting;

    public String getDitamap() {
        return ditamap;
    }

    public void setDitamap(String ditamap) {
        this.ditamap = ditamap;
    }

    public String getBaseline() {
        return baseline;
    }

    public void setBaseline(String baseline) {
        this.baseline = baseline;
    }

    public List<String> getDestLang() {
        return destLang;
    }

    public void setDestLang(List<String> destLang) {
        this.destLang = destLang;
    }

    public boolean isOverwriteExisting() {
        return overwriteExisting;
    }

    public void setOverwriteExisting(boolean overwriteExisting) {
        this.overwriteExisting = overwriteExisting;
    }

    /**
     * Returns true only when ditamap and baseline are non-blank and destLang is non-null and
     * non-empty. For example, a ditamap of "  " gives false. overwriteExisting is never checked,
     * and nothing is thrown.
     */
    public boolean validate() {
        if (StringUtils.isNotBlank(ditamap) && StringUtils.isNotBlank(baseline) && destLang != null && !destLang.isEmpty()) {
            return true;
        }
        return false;

    }
}
