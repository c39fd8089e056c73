/*
 * Shared keys and values for bulk activation: job property names, status labels and date, property
 * names for the last publish and preview activation times, and the two agent identifiers, preview
 * and publish, that pick the activation target.
 */
package com.adobe.aem.guides.service.bulkactivation.constants;

public class BulkActivationConstants {

	public static final String JOB_PROPERTY_USER = "user";
	public static final String JOB_PROPERTY_JSON_STRING = "jsonStr";
	public static final String TRACK_PROGRESS = "trackProgress";
	public static final String ACTIVATION_TARGET = "activationTarget";
	public static final String UNSUCCESSFUL = "Unsuccessful";
	public static final String SUCCESSFUL = "Successful";

	public static final String STATUS = "status";
	public static final String STATUS_DATE = "statusDate";

	public static final String LAST_ACTIVATED_TIME = "guides-last-activated-time";
	public static final String LAST_PREVIEW_ACTIVATED_TIME = "guides-last-preview-activated-time";

	public static final String PREVIEW_AGENT = "preview";
	public static final String PUBLISH_AGENT = "publish";

}
