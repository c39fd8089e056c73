package com.adobe.guides.core.common;

/**
 * Fixed names, each with its text label.
 */
public enum Constants {
	DITA_OT_DIR_NAME("DITA-OT"),
	OS_NAME_SYSTEM_PROP("os.name"),
	WINDOWS("Windows");

	private final String label;

	Constants(String label) {
		this.label = label;
	}

	/**
	 * The text value: DITA_OT_DIR_NAME gives "DITA-OT", while name() gives "DITA_OT_DIR_NAME".
	 */
	public String label() {
		return label;
	}
}
