/*
 * Outcome values that AssetOperationDto reports for asset operations.
 */
package com.adobe.fmdita.xmleditor.dto;

public enum AssetOperationStatus {

ACCEPTED, SUCCEED,FAILED, VALIDATION_ERROR, NOT_ALLOWED, FORCED_DELETION_ONLY;
	
}
