package com.adobe.fmdita.servlets;

/**
 * The validation error handler of {@link Validate}, for use outside this package: collects parse
 * warnings and errors and reports them as JSON.
 */
public class ValidateHandler extends Validate.ValidateHandler {

	public ValidateHandler(Boolean wellformed, Boolean validate, Boolean warnings) {
		super(wellformed, validate, warnings);
	}

	/** @return false once a validation or parse error was reported */
	public boolean valid() {
		// isValid() gives a string. parseBoolean reads anything but "true" (in any case),
		// including null, as false.
		return Boolean.parseBoolean(isValid());
	}
}
