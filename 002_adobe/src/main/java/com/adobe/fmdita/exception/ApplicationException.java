/*
 * Checked exception that carries only a message string, with no cause.
 */
package com.adobe.fmdita.exception;

public class ApplicationException extends Exception {

	public ApplicationException(String message) {
		super(message);
	}
}
