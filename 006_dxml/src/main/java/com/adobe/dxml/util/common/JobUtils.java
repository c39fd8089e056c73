/*
 * Reads a Sling job's properties into a fresh map, and the set of keys depends on the kind of
 * baseline task. The dispatcher reads the job's statusPath value and picks one of four builders.
 * Each builder copies a fixed set of keys through the two typed getters at the end. String keys
 * are copied as they are and may be null, while each boolean key falls back to its own default. An
 * unrecognised statusPath gives an empty map.
 */
package com.adobe.dxml.util.common;

import java.util.HashMap;

import org.apache.sling.event.jobs.Job;

public class JobUtils {

	/**
	 * Return submitted job properties in given category
	 * @param asyncJob Sling Job
	 * @return Hash map of job options
	 */
	public static HashMap<String, Object> returnJobOptionsBasedOnCategory(Job asyncJob) {
		// The statusPath property serves as the category; if it is absent, getProperty yields null
		// and the equals call on the next line throws NullPointerException, so every job routed
		// here must carry it.
		String jobCategory = getStringValueFromJob(asyncJob,"statusPath");
		// Three category names share the create builder, so plain, create and duplicate baseline
		// jobs all produce the same sixteen keys.
		if (jobCategory.equals("baseline-async-job") || jobCategory.equals("baseline-create-async-job") || jobCategory.equals("baseline-duplicate-async-job")) {
			return getOptionsFromJobForCreateTask(asyncJob);
		} else if (jobCategory.equals("baseline-apply-label-async-job")) {
			return getOptionsFromJobForApplyLabelTask(asyncJob);
		} else if (jobCategory.equals("baseline-remove-label-async-job")) {
			return getOptionsFromJobForRemoveLabelTask(asyncJob);
		} else if (jobCategory.equals("baseline-download-csv-async-job")) {
			return getOptionsFromJobForDownloadCsv(asyncJob);
		} else return new HashMap<>();
	}

	/**
	 * Return submitted job properties for create baseline
	 * @param asyncJob Sling Job
	 * @return Hash map of job options
	 */
	public static HashMap<String, Object> getOptionsFromJobForCreateTask(Job asyncJob) {
		// Booleans default per key: createifmissing and sendSuccessNotification become true when
		// the job lacks them, and the other four flags become false; for example a job with only
		// isdynamic=true yields createifmissing=true, isdynamic=true and indirectpickauto=false.
		HashMap<String, Object> jobProperties = new HashMap<>();
		// String entries are stored even when the job lacks the key, so the map always holds every
		// key listed here, some with null values, and containsKey cannot tell a present key from a
		// missing one.
		jobProperties.put("user" ,getStringValueFromJob(asyncJob, "user"));
		jobProperties.put("baselinename", getStringValueFromJob(asyncJob, "baselinename"));
		jobProperties.put("baselinetitle", getStringValueFromJob(asyncJob, "baselinetitle"));
		jobProperties.put("path", getStringValueFromJob(asyncJob, "path"));
		jobProperties.put("slingevent:eventId", getStringValueFromJob(asyncJob, "slingevent:eventId"));
		jobProperties.put("selectorstring", getStringValueFromJob(asyncJob, "selectorstring"));
		jobProperties.put("createifmissing", getBooleanValueFromJob(asyncJob, "createifmissing", true));
		jobProperties.put("slingevent:created", getStringValueFromJob(asyncJob, "slingevent:created"));
		jobProperties.put("slingevent:finishedDate", getStringValueFromJob(asyncJob, "slingevent:finishedDate"));
		jobProperties.put("slingevent:jobTitle", getStringValueFromJob(asyncJob, "slingevent:jobTitle"));
		jobProperties.put("statusPath", getStringValueFromJob(asyncJob, "statusPath"));
		jobProperties.put("sendSuccessNotification", getBooleanValueFromJob(asyncJob, "sendSuccessNotification", true));
		jobProperties.put("indirectpickauto", getBooleanValueFromJob(asyncJob, "indirectpickauto", false));
		jobProperties.put("isbaselineedit", getBooleanValueFromJob(asyncJob, "isbaselineedit", false));
		jobProperties.put("isdynamic", getBooleanValueFromJob(asyncJob, "isdynamic", false));
		jobProperties.put("indirectpicklabels", getBooleanValueFromJob(asyncJob, "indirectpicklabels", false));

		return jobProperties;

	}

	/**
	 * Return submitted job properties for applyLabel
	 * @param asyncJob Sling Job
	 * @return Hash map of job options
	 */
	public static HashMap<String, Object> getOptionsFromJobForApplyLabelTask(Job asyncJob) {
		// Differs from the create set by carrying json, label and the usetopiclist and versiondata
		// flags instead of title, selector and pick options; usetopiclist defaults to true, while
		// versiondata and onlydirectrefs default to false.
		HashMap<String, Object> jobProperties = new HashMap<>();
		jobProperties.put("user", getStringValueFromJob(asyncJob, "user"));
		jobProperties.put("baselinename", getStringValueFromJob(asyncJob, "baselinename"));
		jobProperties.put("path", getStringValueFromJob(asyncJob, "path"));
		jobProperties.put("slingevent:eventId", getStringValueFromJob(asyncJob, "slingevent:eventId"));
		jobProperties.put("slingevent:created", getStringValueFromJob(asyncJob, "slingevent:created"));
		jobProperties.put("slingevent:finishedDate", getStringValueFromJob(asyncJob, "slingevent:finishedDate"));
		jobProperties.put("slingevent:jobTitle", getStringValueFromJob(asyncJob, "slingevent:jobTitle"));
		jobProperties.put("statusPath", getStringValueFromJob(asyncJob, "statusPath"));
		jobProperties.put("sendSuccessNotification", getBooleanValueFromJob(asyncJob, "sendSuccessNotification", true));
		jobProperties.put("json", getStringValueFromJob(asyncJob, "json"));
		jobProperties.put("label", getStringValueFromJob(asyncJob, "label"));
		jobProperties.put("usetopiclist",getBooleanValueFromJob(asyncJob, "usetopiclist", true));
		jobProperties.put("versiondata",getBooleanValueFromJob(asyncJob, "versiondata", false));
		jobProperties.put("onlydirectrefs",getBooleanValueFromJob(asyncJob, "onlydirectrefs", false));
		jobProperties.put("isdynamic", getBooleanValueFromJob(asyncJob, "isdynamic", false));

		return jobProperties;

	}

	/**
	 * Return submitted job properties for removeLabel
	 * @param asyncJob Sling Job
	 * @return Hash map of job options
	 */
	public static HashMap<String, Object> getOptionsFromJobForRemoveLabelTask(Job asyncJob) {
		// A subset of the apply-label keys without json, usetopiclist or versiondata, so label,
		// onlydirectrefs and isdynamic are the only task-specific options a consumer receives.
		HashMap<String, Object> jobProperties = new HashMap<>();
		jobProperties.put("user", getStringValueFromJob(asyncJob, "user"));
		jobProperties.put("baselinename", getStringValueFromJob(asyncJob, "baselinename"));
		jobProperties.put("path", getStringValueFromJob(asyncJob, "path"));
		jobProperties.put("slingevent:eventId", getStringValueFromJob(asyncJob, "slingevent:eventId"));
		jobProperties.put("slingevent:created", getStringValueFromJob(asyncJob, "slingevent:created"));
		jobProperties.put("slingevent:finishedDate", getStringValueFromJob(asyncJob, "slingevent:finishedDate"));
		jobProperties.put("slingevent:jobTitle", getStringValueFromJob(asyncJob, "slingevent:jobTitle"));
		jobProperties.put("statusPath", getStringValueFromJob(asyncJob, "statusPath"));
		jobProperties.put("sendSuccessNotification", getBooleanValueFromJob(asyncJob, "sendSuccessNotification", true));
		jobProperties.put("label", getStringValueFromJob(asyncJob, "label"));
		jobProperties.put("onlydirectrefs",getBooleanValueFromJob(asyncJob, "onlydirectrefs", false));
		jobProperties.put("isdynamic", getBooleanValueFromJob(asyncJob, "isdynamic", false));
		return jobProperties;

	}

	/**
	 * Return submitted job properties for downloadCsv
	 * @param asyncJob Sling Job
	 * @return Hash map of job options
	 */
	public static HashMap<String, Object> getOptionsFromJobForDownloadCsv(Job asyncJob) {
		// Adds baselinelastmodifiedby, which no other builder copies, alongside baselinetitle;
		// sendSuccessNotification defaults to true and isdynamic to false.
		HashMap<String, Object> jobProperties = new HashMap<>();
		jobProperties.put("user", getStringValueFromJob(asyncJob, "user"));
		jobProperties.put("baselinename", getStringValueFromJob(asyncJob, "baselinename"));
		jobProperties.put("baselinetitle", getStringValueFromJob(asyncJob, "baselinetitle"));
		jobProperties.put("path", getStringValueFromJob(asyncJob, "path"));
		jobProperties.put("slingevent:eventId", getStringValueFromJob(asyncJob, "slingevent:eventId"));
		jobProperties.put("slingevent:created", getStringValueFromJob(asyncJob, "slingevent:created"));
		jobProperties.put("slingevent:finishedDate", getStringValueFromJob(asyncJob, "slingevent:finishedDate"));
		jobProperties.put("slingevent:jobTitle", getStringValueFromJob(asyncJob, "slingevent:jobTitle"));
		jobProperties.put("baselinelastmodifiedby", getStringValueFromJob(asyncJob, "baselinelastmodifiedby"));
		jobProperties.put("statusPath", getStringValueFromJob(asyncJob, "statusPath"));
		jobProperties.put("sendSuccessNotification", getBooleanValueFromJob(asyncJob, "sendSuccessNotification", true));
		jobProperties.put("isdynamic", getBooleanValueFromJob(asyncJob, "isdynamic", false));

		return jobProperties;

	}

	/**
	 * Delegates to Sling's typed getProperty, which returns null when the key is missing or its
	 * value cannot be converted to String; no default is applied, so callers must tolerate null.
	 */
	public static String getStringValueFromJob(Job asyncJob, String key) {
		return asyncJob.getProperty(key, String.class);
	}

	/**
	 * Same lookup typed as Boolean; a missing or unconvertible value is replaced by defaultValue,
	 * so the result is null only if the caller passes a null default, and every caller in this
	 * class passes a literal.
	 */
	public static Boolean getBooleanValueFromJob(Job asyncJob, String key, Boolean defaultValue) {
		Boolean keyVal = asyncJob.getProperty(key, Boolean.class);
		return keyVal!=null ? keyVal : defaultValue;
	}


}
