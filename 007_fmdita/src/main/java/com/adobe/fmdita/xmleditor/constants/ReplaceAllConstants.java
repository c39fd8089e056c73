package com.adobe.fmdita.xmleditor.constants;

/**
 * The Class ReplaceAllConstants.
 */
public class ReplaceAllConstants {

	/** The Constant REPLACE_ALL_NOTIFICATION. */
	public static final String REPLACE_ALL_NOTIFICATION = "Replace All";

	/** The Constant PROPERTY_PATH. */
	public static final String PROPERTY_PATH = "path";

	/** The Constant PROPERTY_CREATED. */
	public static final String PROPERTY_CREATED = "slingevent:created";

	/** The Constant PROPERTY_FINISHED. */
	public static final String PROPERTY_FINISHED = "slingevent:finishedDate";

	/** The Constant PROPERTY_JOBTITLE. */
	public static final String PROPERTY_JOBTITLE = "slingevent:jobTitle";

	/** The Constant PROPERTY_USER. */
	public static final String PROPERTY_USER = "user";

	/** The Constant PROPERTY_SEND_SUCCESS_NOTIFICATION. */
	public static final String PROPERTY_SEND_SUCCESS_NOTIFICATION = "sendSuccessNotification";

	/** The Constant PROPERTY_JOB_ID. */
	public static final String PROPERTY_JOB_ID = "slingevent:eventId";

	/** The Constant PROPERTY_FIND_TEXT. */
	public static final String PROPERTY_FIND_TEXT = "findText";

	/** The Constant PROPERTY_REPLACE_TEXT. */
	public static final String PROPERTY_REPLACE_TEXT = "replacetext";

	/** The Constant PROPERTY_EXACT_MATCH. */
	public static final String PROPERTY_EXACT_MATCH = "exact";

	/** The Constant PROPERTY_TYPE. */
	public static final String PROPERTY_TYPE = "type";

	/** The Constant PROPERTY_LOG_FILE_NAME. */
	public static final String PROPERTY_LOG_FILE_NAME = "logFileName";

	/** The Constant PROPERTY_LOG_FILE_PATH. */
	public static final String PROPERTY_LOG_FILE_PATH = "logFilePath";

	/** The Constant PROPERTY_CREATE_VERSION. */
	public static final String PROPERTY_CREATE_VERSION = "createVersion";

	/** The Constant PROPERTY_IGNORECASE. */
	public static final String PROPERTY_IGNORECASE = "ignoreVersion";

	/** The Constant PROPERTY_CHECKOUTFILE. */
	public static final String PROPERTY_CHECKOUTFILE = "checkoutFile";

	/** The Constant PROPERTY_OPERATION. */
	public static final String PROPERTY_OPERATION = "operationType";

	/** The Constant PROPERTY_LOGGER. */
	public static final String PROPERTY_LOGGER = "logger";

	/** The PROPERTY_VERSION_COMMENT. */
	public static final String PROPERTY_VERSION_COMMENT = "versionComment";

	/** The Constant PROPERTY_IGNORED_FILES. */
	public static final String PROPERTY_IGNORED_FILES = "ignoreFilesString";

	/** The Constant CANCELLED_JOB_TYPE. */
	public static final String CANCELLED_JOB_TYPE = "CANCELLED";

	/** The Constant FINISHED_JOB_TYPE. */
	public static final String FINISHED_JOB_TYPE = "FINISHED";

	/** The Constant REPLACE_ALL_QUEUE_NAME. */
	public static final String REPLACE_ALL_QUEUE_NAME = "com.adobe.guides.replaceallqueue";

	/** The Constant PROPERTY_DIRECT. */
	public static final String PROPERTY_DIRECT = "direct";

	/** The Constant PROPERTY_TOTAL_OCCURRENCES */
	public static final String PROPERTY_TOTAL_OCCURRENCES = "totalOccurrences";

	/** The Constant PROPERTY_TOTAL_OCCURRENCES_REPLACED */
	public static final String PROPERTY_TOTAL_OCCURRENCES_REPLACED = "totalOccurrencesReplaced";

	/** The Constant PROPERTY_TOTAL_FILES_REPLACED */
	public static final String PROPERTY_TOTAL_FILES_REPLACED = "totalFilesReplaced";
}
