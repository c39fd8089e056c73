/*
 * Gathers what a baseline CSV export needs: a header row and creation-info values for the baseline
 * itself, then a header row and one value object per referenced item. Nothing here ties the header
 * lists to the value objects, so keeping them aligned is up to the code that fills them.
 */
package com.adobe.dxml.Dao;

import com.adobe.dxml.dto.BaselineDownloadCsvCreationInfoDto;
import com.adobe.dxml.dto.BaselineDownloadCsvDto;

import java.util.ArrayList;
import java.util.List;

public class BaselineExcelDetailsDao {
    private List<String> baselineDetailsHeaders;

    private BaselineDownloadCsvCreationInfoDto baselineDetailsValues;

    private List<String> baselineRefDetailsHeaders;

    /**
     * Starts as an empty list, so entries can be added through the getter without calling a setter
     * first. The two header lists and the detail values start null.
     */
    private List<BaselineDownloadCsvDto> baselineRefDetailsValues = new ArrayList<>();

    public List<String> getBaselineDetailsHeaders() {
        return baselineDetailsHeaders;
    }

    public void setBaselineDetailsHeaders(List<String> baselineDetailsHeaders) {
        this.baselineDetailsHeaders = baselineDetailsHeaders;
    }

    public BaselineDownloadCsvCreationInfoDto getBaselineDetailsValues() {
        return baselineDetailsValues;
    }

    public void setBaselineDetailsValues(BaselineDownloadCsvCreationInfoDto baselineDetailsValues) {
        this.baselineDetailsValues = baselineDetailsValues;
    }

    public List<String> getBaselineRefDetailsHeaders() {
        return baselineRefDetailsHeaders;
    }

    public void setBaselineRefDetailsHeaders(List<String> baselineRefDetailsHeaders) {
        this.baselineRefDetailsHeaders = baselineRefDetailsHeaders;
    }

    public List<BaselineDownloadCsvDto> getBaselineRefDetailsValues() {
        return baselineRefDetailsValues;
    }

    public void setBaselineRefDetailsValues(List<BaselineDownloadCsvDto> baselineRefDetailsValues) {
        this.baselineRefDetailsValues = baselineRefDetailsValues;
    }
}
