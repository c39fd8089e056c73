package com.adobe.dxml.constants;

/**
 * The type Notification constants.
 */
public final class NotificationConstants {
	
	/**
	 * notification details path
	 */
	public static final String BASELINE_NOTIFICATION_DETAILSPATH = "detailsPath";

	/**
	 * baseline notification name
	 */
	public static final String BASELINE_NOTIFICATION_BASELINE_NAME = "baselineName";

	/**
	 * The constant BASELINE_CREATE_JOB_TYPE.
	 */
	public static final String BASELINE_CREATE_JOB_TYPE = "baseline-create";

	/**
	 * The constant BASELINE_DUPLICATE_JOB_TYPE.
	 */
	public static final String BASELINE_DUPLICATE_JOB_TYPE = "baseline-duplicate";

	/**
	 * The constant BASELINE_APPLY_LABEL_JOB_TYPE.
	 */
	public static final String BASELINE_APPLY_LABEL_JOB_TYPE = "baseline-apply-label";
	/**
	 * The constant BASELINE_REMOVE_LABEL_JOB_TYPE.
	 */
	public static final String BASELINE_REMOVE_LABEL_JOB_TYPE = "baseline-remove-label";
	/**
	 * The constant BASELINE_DOWNLOAD_CSV_JOB_TYPE.
	 */
	public static final String BASELINE_DOWNLOAD_CSV_JOB_TYPE = "baseline-download-csv";
	/**
	 * The constant BASELINE_FETCH_TOPIC_LABELS.
	 */
	public static final String BASELINE_FETCH_TOPIC_LABELS = "baseline-fetch-topic-labels" ;
	/**
	 * The constant BASELINE_CREATE_NOTFICATION_TYPE.
	 */
	public static final String BASELINE_CREATE_NOTFICATION_TYPE = "baseline-create-notification";

	/**
	 * The constant BASELINE_APPLY_LABEL_NOTFICATION_TYPE.
	 */
	public static final String BASELINE_APPLY_LABEL_NOTFICATION_TYPE = "baseline-create-notification";

	/**
	 * The constant BASELINE_DOWNLOAD_CSV_NOTFICATION_TYPE.
	 */
	public static final String BASELINE_DOWNLOAD_CSV_NOTFICATION_TYPE = "baseline-download-csv-notification";

	/**
	 * baseline async job info
	 */
	public static final String BASELINE_ASYNC_JOBS_INFO = "baseline-async-job";

	/**
	 * baseline apply label async job info
	 */
	public static final String BASELINE_APPLY_LABEL_ASYNC_JOBS_INFO = "baseline-apply-label-async-job";

	/**
	 * baseline remove label async job info
	 */
	public static final String BASELINE_REMOVE_LABEL_ASYNC_JOBS_INFO = "baseline-remove-label-async-job";

	/**
	 * baseline download csv async job info
	 */
	public static final String BASELINE_DOWNLOAD_CSV_ASYNC_JOBS_INFO = "baseline-download-csv-async-job";
	/**
	 * baseline create async job info
	 */
	public static final String BASELINE_CREATE_ASYNC_JOBS_INFO = "baseline-create-async-job";

	/**
	 * baseline duplicate async job info
	 */
	public static final String BASELINE_DUPLICATE_ASYNC_JOBS_INFO = "baseline-duplicate-async-job";


}
