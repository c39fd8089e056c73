/*
 * String constants for building and sending publishing-server tasks. They cover version
 * identifiers, top-level task keys, REST endpoint paths with their header and parameter names, and
 * the JSON field names and values used inside task documents. The private constructor stops
 * instances, and two nested classes group the values by use: FMPS2020REST for the REST API and
 * TASK for task content.
 */
package com.adobe.fmdita.fmps;

public class Constants {
	
	/**
	 * Server version identifiers, kept as strings rather than numbers.
	 */
	public static final String FMPS_2020 = "2020";
	public static final String FMPS_2017 = "2017";
	
	/**
	 * Same value as TASK.NAME; AbstractFMPSApi uses this one for the task name key.
	 */
	public static final String NAME_KEY = "Name";
	public static final String SERVER_KEY= "Server";
	
	public static final String PRODUCT_NAME = "Adobe Experience Manager";
	/**
	 * AbstractFMPSApi.getConnectorInfo appends this to the AEM server URL to form the connector
	 * Server value.
	 */
	public static final String AEM_DEFAULT_API_ENDPOINT = "crx/server";
	

	private Constants() {
		
	}
	
	/**
	 * Endpoint paths relative to the server base. All share the /v16 prefix, and those ending in a
	 * slash take a further path segment appended directly after it.
	 */
	public static class FMPS2020REST {
				
		public static final String DETAILS_API = "/v16/connParams";
		public static final String CREATE_TASK_API = "/v16/tasks";
		public static final String STS_UPLOAD = "/v16/presets/sts/upload";
		public static final String DITAVAL_UPLOAD = "/v16/presets/ditaval/upload";
		
		/**
		 * LOGIN_API ends in a slash, and USER_LOGIN and LDAP_LOGIN are segments; joined, they read
		 * /v16/auth/login and /v16/auth/ldap.
		 */
		public static final String LOGIN_API = "/v16/auth/";
		public static final String USER_LOGIN = "login";
		public static final String LDAP_LOGIN = "ldap";
		public static final String FILE_UPLOAD_ARG = "file";
		/**
		 * Header name under which the access token is passed.
		 */
		public static final String TOKEN_HEADER_PARAM = "X-Access-Token";
		
		public static final String TASK_SCHEDULE_API = "/v16/queue/scheduleTask/";
		public static final String TASK_GUID_STATUS_API = "/v16/queue/task/lastrunguid/";
		/**
		 * Keys for the run identifiers in task run data.
		 */
		public static final String TASK_DATA_GUID_KEY = "runguid";
		public static final String TASK_RUNNING_ID_KEY = "runid";
		public static final String TASK_STATUS_API = "/v16/queue/";
		
		public static final String STOP_TASK_API = "/v16/queue/stopTask/";
		/**
		 * Alias with the same value, runid, as TASK_RUNNING_ID_KEY.
		 */
		public final static String STOP_TASK_RUN_KEY = TASK_RUNNING_ID_KEY;
		
		public static final String PRESET_LIST_API = "/v16/presets";
		
		public static final String DELETE_TASK_API = "/v16/tasks/";
		
		/**
		 * A task whose status field equals running is still in progress.
		 */
		public static final String STATUS_KEY = "status";
		public static final String RUNNING_STATUS_VALUE = "running";

		public static final String RUN_LOG_API = "/v16/logs/task/run/";
		public static final String LOG_FINISHED_API = "/v16/logs/finished/";
		
		/**
		 * The auth type key takes one of the two values below, USERLOGIN or LDAP.
		 */
		public static final String AUTH_TYPE_KEY = "serverAuth";
		public static final String AUTH_TYPE_USER = "USERLOGIN";
		public static final String AUTH_TYPE_LDAP = "LDAP";
	}
	
	/**
	 * Keys and values written into or read from task JSON documents.
	 */
	public static class TASK {
		
		public static final String CUSTOM_PRESET = "Custom";
		
		public static final String INPUT_FILE = "InputFile";
		public static final String OUTPUT_FILE = "OutputFile";
		public static final String PUBLISHED_FILE_NAME = "PublishedFileName";
		public static final String CONNECTOR_TYPE = "ConnectorType";
		/**
		 * The connector's UserField1 is set to DEFAULT_WORKSPACE, crx.default, by
		 * AbstractFMPSApi.getConnectorInfo.
		 */
		public static final String USER_FIELD1 = "UserField1";
		public static final String DEFAULT_WORKSPACE = "crx.default";

		public static final String USER_NAME = "UserName";
		public static final String PASSWORD = "Password";

		public static final String DITA_VALFILE = "DitaValFile";
		
		public static final String PRESET_NAME = "PresetName";
		public static final String PRESET_ID = "presetid";

		public static final String JOB_OPTION = "JobOption";
		public static final String OPEN_PAGE = "OpenPage";
		public static final String ZOOM = "Zoom";
		public static final String GENERATE_FORREVIEW = "GenerateForReview";
		public static final String SEPARATE_FILES = "SeparateFiles";
		public static final String TAGS = "Tags";
		
		public static final String PAGE_SIZE = "PageSize";
		public static final String WIDTH = "Width";
		
		public static final String PAGE_RANGE = "PageRange";
		public static final String RANGE_TYPE = "RangeType";
		public static final String RANGE = "Range";
		
		
		public static final String CONVERTCMYKTORGB = "ConvertCMYKtoRGB";
		public static final String ALL_NAMED_DESTINATIONS = "AllNamedDestinations";
		
		public static final String GENERATE_BOOKMARKS = "GenerateBookmarks";
		public static final String BOOKMARKS_OPENLEVEL = "BookmarksOpenLevel";
		public static final String BOOKMARK_SOURCE = "BookmarkSource";
		public static final String ACROBAT_BOOKMARKDISPLAYTAGS = "AcrobatBookmarkDisplayTags";
		public static final String ARTICLES = "Articles";
		public static final String BOOKMARKS = "Bookmarks";
		
		public static final String SETTINGS_FILE = "SettingsFile";
		public static final String CONFIGURATION = "Configuration";
		
		public static final String BASELINE_NAME = "BaselineName";
		public static final String USE_BASELINE = "UseBaseline";

		/**
		 * Key of the Input object inside each job.
		 */
		public static final String INPUT = "Input";			
		public static final String TASKS = "tasks";
		
		/**
		 * Sent as PresetType for PDF outputs by AbstractFMPSApi.getOutputConfig.
		 */
		public static final String PDF = "PDF";
		
		/**
		 * TRUE and FALSE are separate from the YES and NO values that the task builders use for
		 * option flags.
		 */
		public static final String TRUE = "TRUE";
		public static final String FALSE = "FALSE";
		
		public static final String ACCEPT = "Accept";
		public static final String CHARSET = "charset";
		
		/**
		 * HTTP method names.
		 */
		public static final String POST = "POST";
		public static final String GET = "GET";
		public static final String DELETE = "DELETE";
		
		/**
		 * Same value as NAME_KEY.
		 */
		public static final String NAME = "Name";
		
		public static final String TASK_RUNNINGSTATUS = "TaskRunningStatus";
		public static final String COMPLETED = "COMPLETED";
		
		/**
		 * Keys of the status lists, kept exactly as spelled, including the trailing ss.
		 */
		public static final String TASK_STATUSES = "taskstatuss";
		public static final String JOB_STATUSES = "jobstatuss";
		public static final String OUTPUT_STATUSES = "outputstatuss";
		
		public static final String OUTPUT_RESULT = "outputResult";
		
		public static final String FAILURE = "FAILURE";
		
		
		/**
		 * FMPSApi2017Impl.putPdfConfig stores the PDF settings object under this key.
		 */
		public static final String FM_PDFCONFIGURATION = "FM_PDFConfiguration";
		public static final String RH_CONFIGURATION = "RH_CONFIGURATION";
		
		/**
		 * Keys holding the identifiers of uploaded settings and DITAVAL files.
		 */
		public static final String STS_FILE_ID = "stsfileid";
		public static final String DITAVAL_ID = "ditavalid";

		/**
		 * Key of an object's identifier.
		 */
		public static final String ID_KEY = "_id";
	}

}
