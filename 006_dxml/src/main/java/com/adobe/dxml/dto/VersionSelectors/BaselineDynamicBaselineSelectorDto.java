/*
 * A COMBINED selector that collects sub-operation selectors in insertion order. Gson writes it
 * through its @Expose fields.
 */
package com.adobe.dxml.dto.VersionSelectors;

import com.google.gson.annotations.Expose;

import java.util.LinkedList;
import java.util.List;

public class BaselineDynamicBaselineSelectorDto extends BaselineOperationDto {

    @Expose
    String operation = "COMBINED";
    @Expose
    List<BaselineSubopSelectable> subop = new LinkedList<>();

    /**
     * Appends without checks, so null or duplicate entries are kept.
     */
    public void addToListOfSubOps(BaselineSubopSelectable baselineSubopSelectable) {
        subop.add(baselineSubopSelectable);
    }


}
