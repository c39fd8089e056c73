package com.adobe.dxml.dto.VersionSelectors;

/**
 * Base of the selector operations; each subclass holds its own exposed operation name and data.
 */
public class BaselineOperationDto {
}
