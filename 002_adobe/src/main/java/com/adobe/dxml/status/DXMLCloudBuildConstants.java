/*
 * Holds the environment variable names that DxmlPackageDetailsService passes to
 * getSystemEnvironment to fill CloudBuildDetailsDto on cloud instances.
 */
package com.adobe.dxml.status;

public class DXMLCloudBuildConstants {

	public final static String PRODUCTINFO_VERSION = "PRODUCTINFO_VERSION";

	public final static String AEM_ENV_TYPE = "AEM_ENV_TYPE";

	public final static String AEM_CM_TYPE = "AEM_CM_TYPE";

	public final static String AEM_IMS_ORG = "AEM_IMS_ORG";

	/**
	 * Passed to System.getenv exactly as written, in mixed case unlike the upper-case names around
	 * it.
	 */
	public final static String AEM_INSTANCE_ID = "aemInstanceId";

	public final static String AEM_ADDONS = "AEM_ADDONS";

	public final static String AEM_PROGRAM = "AEM_PROGRAM";

	public final static String AEM_RELEASE_ID = "AEM_RELEASE_ID";

	public final static String AEM_ENV_NAME = "AEM_ENV_NAME";

	public final static String AEM_SERVICE = "AEM_SERVICE";

	public final static String PROGRAMID = "PROGRAM_ID";

	public final static String ENVIRONMENT_ID = "ENVIRONMENT_ID";

	/**
	 * The private constructor keeps the class from being instantiated, so it only carries
	 * constants.
	 */
	private DXMLCloudBuildConstants() {

	}

}
