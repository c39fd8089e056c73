/*
 * Exception that carries a DxmlErrorCodes value, the citation id it concerns and an optional field
 * name along with the message, all read back through getters.
 */
package com.adobe.guides.utils.core.exception;

import com.adobe.dxml.common.dto.error.DxmlErrorCodes;
import com.adobe.guides.core.exception.ApplicationException;

public class CitationCrudException extends ApplicationException {
    private DxmlErrorCodes errorCode;
    private String citationId;
    private String field;

    public CitationCrudException(DxmlErrorCodes errorCode, String message, String citationId, final String field) {
        super(message);
        this.errorCode = errorCode;
        this.citationId = citationId;
        this.field = field;
    }

    /**
     * Leaves field null, so getField returns null for exceptions built this way.
     */
    public CitationCrudException(DxmlErrorCodes errorCode, String message, String citationId) {
        super(message);
        this.errorCode = errorCode;
        this.citationId = citationId;
    }

    /**
     * Keeps the cause for the stack trace; field stays null here too.
     */
    public CitationCrudException(DxmlErrorCodes errorCode, String message, String citationId, Throwable throwable) {
        super(message, throwable);
        this.errorCode = errorCode;
        this.citationId = citationId;
    }

    public DxmlErrorCodes getErrorCode() {
        return errorCode;
    }

    public String getCitationId() {
        return citationId;
    }

    public String getField() {
        return field;
    }
}
