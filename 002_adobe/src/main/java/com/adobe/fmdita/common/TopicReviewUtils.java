/*
 * Looks up topic paths in a JSON array of version entries. An entry matches only when its "path"
 * equals the given path and its "review" flag is true; isInReview and findVersionEntry scan
 * entries in order with that test, and getReviewers reads the first match's "reviewers" array.
 * JSON errors are logged at warn level and treated as no match instead of being thrown.
 */
package com.adobe.fmdita.common;

import java.util.ArrayList;
import java.util.List;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;
import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

public class TopicReviewUtils {
	private static final Logger log = LoggerFactory.getLogger(TopicReviewUtils.class);
	
	/**
	 * Indices are positions in orgTopics, kept as strings parallel to the matched topics; if
	 * strVersionJSON does not parse, both arrays come back empty.
	 */
	public static TopicReviewData getInReviewTopics(String[] orgTopics, String strVersionJSON) {
		List<String> reviewTopics = new ArrayList<String>();
		List<String> reviewIndices = new ArrayList<String>();
		
		try {
			JSONArray versionJSON = new JSONArray(strVersionJSON);
			for (int i = 0; i < orgTopics.length; i++) {
				String topic = orgTopics[i];
				if (isInReview(topic, versionJSON)) {
					reviewTopics.add(topic);
					reviewIndices.add(Integer.toString(i));
				}
			}
		} catch (JSONException e) {
			log.warn("Exception : {}", e.getMessage());
		}

		TopicReviewData data = new TopicReviewData();
		data.inReviewTopics = reviewTopics.toArray(new String[]{});
		data.inReviewIndices = reviewIndices.toArray(new String[]{});
		return data;		
	}
	
	public static boolean isInReview(String path, JSONArray versionJSON) {
		for (int i = 0; i < versionJSON.length(); i++) {
			try {
				JSONObject info = versionJSON.getJSONObject(i);
				if (info == null) {
					continue;
				}
				if(matchVersionInfo(path, info)) {
					return true;
				}
			} catch (Exception e) {
				// An entry that is not an object makes getJSONObject throw; it is logged and
				// skipped so later entries are still checked.
				log.warn("Exception : {}", e.getMessage());
			}
		}
		
		return false;
	}
	
	public static boolean matchVersionInfo(String path, JSONObject versionObj) {
		try {
			String versionPath = versionObj.getString("path");
			// "review" is read before the path is compared, so an entry lacking it never matches
			// even when its path is equal.
			boolean bReview = versionObj.getBoolean("review");
			if (!versionPath.equals(path)) return false;
			if (bReview) {
				return true;
			} else {
				return false;
			}
		} catch (JSONException e) {
			log.warn("Exception : {}", e.getMessage());
		}				

		return false;
	}
	
	public static String getReviewers(String path, JSONArray versionJson) {
		JSONObject versionObj = findVersionEntry(path, versionJson);		
		// Stays empty when no in-review entry matches or it has no reviewers array.
		String strReviewerString = "";

		if (versionObj != null) {
			try {
				JSONArray reviewers = versionObj.getJSONArray("reviewers");				
				if (reviewers != null) {
					strReviewerString = convertReviewerString(reviewers);
				}
			} catch (JSONException e) {
				log.warn("Exception : {}", e.getMessage());
			}				
		}

		return strReviewerString;
	}
	
	public static String convertReviewerString(JSONArray reviewers) {
		String strReviewers = "";
		
		// All but the last element get a trailing ", ": ["a","b","c"] yields "a, b, c", one
		// element yields "a", and an empty array adds nothing.
		int i = 0;
		for (; i < reviewers.length() - 1; i++) {
			try {
				strReviewers = strReviewers + reviewers.getString(i) + ", ";
			} catch (JSONException e) {
				log.warn("Exception : {}", e.getMessage());
			}			
		}
		
		if (i < reviewers.length()) {
			try {
				strReviewers = strReviewers + reviewers.getString(i);
			} catch (JSONException e) {
				log.warn("Exception : {}", e.getMessage());
			}
		}
		
		return strReviewers;
	}
	
	public static JSONObject findVersionEntry(String path, JSONArray versionJson) {
		for (int i = 0; i < versionJson.length(); i++) {
			try {
				JSONObject info = versionJson.getJSONObject(i);
				if (info == null) {
					continue;
				}
				if(matchVersionInfo(path, info)) {
					return info;
				}
			} catch (Exception e) {
				log.warn("Exception : {}", e.getMessage());
			}
		}
		
		return null;
	}	
}
