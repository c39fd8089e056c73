/*
 * A LABEL sub-operation whose data holds a single label and a fail flag. The label-taking
 * overloads fill this instance's own data and return this rather than a copy. Reusing one instance
 * therefore overwrites its previous label.
 */
package com.adobe.dxml.dto.VersionSelectors;

import com.google.gson.annotations.Expose;

import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

public class BaselineLabelSelectorDto extends BaselineOperationDto implements BaselineSubopSelectable{
    private final Logger
            log = LoggerFactory.getLogger(BaselineLabelSelectorDto.class);
    @Expose
    String operation = "LABEL";
    @Expose
    BaselineLabelDataDto data = new BaselineLabelDataDto();

    /**
     * Always logs and throws UnsupportedOperationException, since this selector needs a label.
     */
    @Override
    public BaselineSubopSelectable getSelectorObject() {
        log.warn("selector operation without label and fail present is not valid");
        throw new UnsupportedOperationException();
    }

    @Override
    public BaselineSubopSelectable getSelectorObject(String label, boolean fail) {
        data.setLabel(label);
        data.setFail(fail);
        return this;
    }

    /**
     * Same as the two-argument form with fail set to false, stored as "false".
     */
    @Override
    public BaselineSubopSelectable getSelectorObject(String label) {
        data.setLabel(label);
        data.setFail(false);
        return this;
    }

}
