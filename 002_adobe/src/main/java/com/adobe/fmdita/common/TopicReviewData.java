package com.adobe.fmdita.common;

/**
 * Topics found in review, with their positions in the list they were picked from.
 */
public class TopicReviewData {
	/**
	 * Both arrays start empty rather than null.
	 */
	public String[] inReviewTopics = new String[]{};
	public String[] inReviewIndices = new String[]{};
}
