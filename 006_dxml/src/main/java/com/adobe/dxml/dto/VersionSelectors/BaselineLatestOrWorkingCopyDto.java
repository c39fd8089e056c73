/*
 * A LATESTORWORKING selector that takes no label. The no-argument getSelectorObject is the only
 * supported form. Both label-taking overloads log a warning and throw
 * UnsupportedOperationException.
 */
package com.adobe.dxml.dto.VersionSelectors;

import com.google.gson.annotations.Expose;

import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

public class BaselineLatestOrWorkingCopyDto extends BaselineOperationDto implements BaselineSubopSelectable{
    @Expose
    String operation = "LATESTORWORKING";

    private final Logger
            log = LoggerFactory.getLogger(BaselineLatestOrWorkingCopyDto.class);
    /**
     * Returns a new instance rather than this; the receiver is left unchanged.
     */
    @Override
    public BaselineSubopSelectable getSelectorObject() {
        return new BaselineLatestOrWorkingCopyDto();
    }

    @Override
    public BaselineSubopSelectable getSelectorObject(String label, boolean fail) {
        log.warn("selector operation for label and fail if not present is not valid");
        throw new UnsupportedOperationException();
    }
    @Override
    public BaselineSubopSelectable getSelectorObject(String label) {
        log.warn("selector operation for label");
        throw new UnsupportedOperationException();
    }

}
