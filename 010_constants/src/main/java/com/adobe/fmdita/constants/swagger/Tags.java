/*
 * Display names for groups of operations, such as connectors, configuration, assets, translation,
 * reports, Workfront, publishing and internationalization, held as public static final strings;
 * the private constructor keeps the class from being instantiated.
 */
package com.adobe.fmdita.constants.swagger;

public class Tags {

	private Tags(){
	}
	
	/**
	 * Each value is a constant expression, so classes that reference it get the literal copied in
	 * when they are compiled; changing a value means rebuilding those classes before they pick up
	 * the new text.
	 */
	public static final String CONNECTORS = "Connectors";
	public static final String QUERY = "Query";
	public static final String CONFIG = "Configuration";
	public static final String ASSETS = "Assets";
	public static final String SMART_SUGGEST = "Smart Suggest";
	public static final String CREATE_DITAMAP = "Create Ditamap";
	public static final String SMART_ACTIONS = "Smart Actions";
	public static final String CONVERSATIONAL_CHAT = "Conversational Chat";
	public static final String TRANSLATION = "Translation";
	public static final String TRANSLATION_REFERENCES = "Translation References";
	public static final String TRANSLATION_LANGUAGES = "Translation Languages";
	public static final String TRANSLATION_PROJECTS = "Translation Projects";
	public static final String BASELINE = "Baseline";
	/**
	 * The constant name mentions reports, but the value carries only the word Common.
	 */
	public static final String REPORTS_COMMON ="Common";
	public static final String BROKENLINK_REPORT ="Broken Link Report";
	public static final String MULTIMEDIA_REPORT="Multimedia Report";
	public static final String METADATA_REPORT="Metadata Report";
	public static final String TOPICLIST_REPORT="Topic List Report";
	public static final String WORKFRONT_OAUTH_TAG="Workfront Oauth and Login";
	public static final String WORKFRONT_TASKS = "Workfront Tasks";
	public static final String WORKFRONT_PROJECTS = "Workfront Projects";
	public static final String WORKFRONT_USERS = "Workfront Users";
	public static final String WORKFRONT_COMMENT_TAG = "Workfront Comments";
	public static final String SINGLE_TOPIC_PUBLISHING = "Single Topic Publishing";
	public static final String PUBLISHING = "Dita Map Publishing";
	public static final String INTERNATIONALIZATION = "Internationalization Support";

}
