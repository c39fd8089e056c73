package com.adobe.dxml.common.dto.error;

import java.util.List;

/**
 * DxmlApiErrorsDto class specifies a DTO holding several errors, sent as one response body.
 *
 */
public class DxmlApiErrorsDto {

    /**
     * The list is kept as passed, not copied; there is no getter.
     */
    private final List<DxmlApiError> errors;

    public DxmlApiErrorsDto(final List<DxmlApiError> errors) {
        this.errors = errors;
    }
}
