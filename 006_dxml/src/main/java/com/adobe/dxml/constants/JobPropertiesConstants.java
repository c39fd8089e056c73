package com.adobe.dxml.constants;

/**
 * The Job properties constants class.
 */
public final class JobPropertiesConstants {

	/**
	 * The constant PROPERTY_PATH.
	 */
	public static final String PROPERTY_PATH = "path";
	/**
	 * The constant PROPERTY_CREATED.
	 */
	public static final String PROPERTY_CREATED = "slingevent:created";

	/**
	 * The constant PROPERTY_LABEL_JSON.
	 */
	public static final String PROPERTY_LABEL_JSON = "json";

	/**
	 * Job property flag that selects the explicit topic list over a label when the apply-label job
	 * runs.
	 */
	public static final String PROPERTY_LABEL_USE_TOPIC_LIST = "usetopiclist";

	/**
	 * The constant PROPERTY_LABEL.
	 */
	public static final String PROPERTY_LABEL = "label";

	/**
	 * The constant PROPERTY_FINISHED.
	 */
	public static final String PROPERTY_FINISHED = "slingevent:finishedDate";

	/**
	 * Sling event property that holds the job title.
	 */
	public static final String PROPERTY_JOBTITLE = "slingevent:jobTitle";

	public static final String PROPERTY_SELECTOR_STRING = "selectorstring";

	public static final String PROPERTY_CREATE_IF_MISSING = "createifmissing";

	/**
	 * Job property keys for the baseline title and name; they are lowercase, unlike the request
	 * parameters in BaselineConstants.
	 */
	public static final String PROPERTY_BASELINE_TITLE = "baselinetitle";

	public static final String PROPERTY_BASELINE_NAME = "baselinename";

	/**
	 * Job property that records the user ID of the requester.
	 */
	public static final String PROPERTY_USER = "user";

	public static final String PROPERTY_SEND_SUCCESS_NOTIFICATION = "sendSuccessNotification";

	public static final String PROPERTY_STATUS_PATH = "statusPath";

	public static final String PROPERTY_LABEL_VERSION_DATA = "versiondata";

	/**
	 * Job property flag that limits the job to direct references only.
	 */
	public static final String PROPERTY_LABEL_USE_ONLYDIRECT_REFS= "onlydirectrefs";

	public static final String PROPERTY_CREATE_INDIRECT_PICK_AUTO= "indirectpickauto";

	public static final String PROPERTY_CREATE_INDIRECT_PICK_LABELS= "indirectpicklabels";

	/**
	 * Sling event property that holds the job identifier.
	 */
	public static final String PROPERTY_JOB_ID= "slingevent:eventId";

	/**
	 * Indicates whether a job is an edit to an existing baseline
	 * or a new baseline create job.
	 */
	public static final String PROPERTY_CREATE_IS_BASELINE_EDIT = "isbaselineedit";
	/**
	 * Indicates whether the baseline to be created is a dynamic baseline
	 * or a static baseline.
	 */
	public static final String PROPERTY_CREATE_BASELINE_IS_DYNAMIC = "isdynamic";

	/**
	 * Indicates who sent the baseline creation request (can be human user or a service).
	 */
	public static final String PROPERTY_BASELINE_LAST_MODIFIED_BY = "baselinelastmodifiedby";
}
