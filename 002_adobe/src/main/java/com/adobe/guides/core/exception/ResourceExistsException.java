package com.adobe.guides.core.exception;

/**
 * Checked: the resource to create already exists.
 */
public class ResourceExistsException extends Exception {
}
