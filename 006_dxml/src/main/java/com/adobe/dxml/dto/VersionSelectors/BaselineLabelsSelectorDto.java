/*
 * A LABELS sub-operation selector. Only the one-argument getSelectorObject works: it stores the
 * given text in this instance's data and returns this. The other two overloads log a warning and
 * throw UnsupportedOperationException.
 */
package com.adobe.dxml.dto.VersionSelectors;

import com.google.gson.annotations.Expose;

import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

public class BaselineLabelsSelectorDto extends BaselineOperationDto implements BaselineSubopSelectable{

    /**
     * Named after the BaselineSubopSelectable interface, so warnings from this class appear under
     * that name.
     */
    private final Logger
            log = LoggerFactory.getLogger(BaselineSubopSelectable.class);
    @Expose
    String operation = "LABELS";
    @Expose
    BaselineLabelsDataDto data = new BaselineLabelsDataDto();

    @Override
    public BaselineSubopSelectable getSelectorObject() {
        log.warn("selector operation without label and fail present is not valid");
        throw new UnsupportedOperationException();
    }

    /**
     * A fail flag has no place in this data, so this form is refused.
     */
    @Override
    public BaselineSubopSelectable getSelectorObject(String label, boolean fail) {
        log.warn("selector operation for label and fail if not present is not valid");
        throw new UnsupportedOperationException();

    }

    @Override
    public BaselineSubopSelectable getSelectorObject(String label) {
        data.setLabels(label);
        return this;
    }

}
