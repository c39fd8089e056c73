/*
 * Outcomes of a deletion check, each fixing whether deletion may go ahead and whether to force it.
 * Only FORCED_ALLOWED and WCM_API_FAILED force it.
 */
package com.adobe.fmdita.xmleditor.dto;

public enum ValidateDeletionStatus {

    ALLOWED(true, false),
    FORCED_ALLOWED(true, true),
    NOT_ALLOWED_CHECKOUT_CONFIG(false, false),
    NOT_ALLOWED_DELETE_PERMISSION_FOR_REFERENCES(false, false),
    WCM_API_FAILED(true, true),
    NOT_ALLOWED_PEREMISSION_DENIED(false, false);

    public Boolean deleteAllowed;
    public Boolean useForceDelete;

    private ValidateDeletionStatus(Boolean deleteAllowed, Boolean useForceDelete) {
        this.deleteAllowed = deleteAllowed;
        this.useForceDelete = useForceDelete;
    }

}
