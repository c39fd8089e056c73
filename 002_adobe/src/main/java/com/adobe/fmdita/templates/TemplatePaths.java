package com.adobe.fmdita.templates;

/**
 * Where templates of one kind come from (the packaged default folder and its override) and
 * where they go (the templates location, with the extension their copies get).
 */
public class TemplatePaths {

	private final String defaultTemplatePath;
	private final String overrideTemplatePath;
	private final String templateLocation;
	private final String templateExtension;
	/**
	 * Starts as true, so titles are read from jcr:title unless this is set to false.
	 */
	private boolean packagedTemplate = true;

	/**
	 * All four paths are fixed at construction; only packagedTemplate can change later.
	 */
	public TemplatePaths(String defaultTemplatePath, String overrideTemplatePath, String templateLocation, String templateExtension) {
		this.defaultTemplatePath = defaultTemplatePath;
		this.overrideTemplatePath = overrideTemplatePath;
		this.templateLocation = templateLocation;
		this.templateExtension = templateExtension;
	}

	public String getDefaultTemplatePath() {
		return defaultTemplatePath;
	}

	public String getOverrideTemplatePath() {
		return overrideTemplatePath;
	}

	public String getTemplateLocation() {
		return templateLocation;
	}

	public String getTemplateExtension() {
		return templateExtension;
	}

	/** Packaged templates keep their title in jcr:title, older ones in templateTitle. */
	public boolean isPackagedTemplate() {
		return packagedTemplate;
	}

	public void setPackagedTemplate(boolean packagedTemplate) {
		this.packagedTemplate = packagedTemplate;
	}
}
