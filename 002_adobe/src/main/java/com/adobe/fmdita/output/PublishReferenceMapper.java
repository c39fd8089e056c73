package com.adobe.fmdita.output;

import java.util.Map;
import java.util.Set;

/**
 * Cross-map link settings of a preset: for each topic uuid, which map output links go to, or
 * whether links always go to the latest output.
 */
public interface PublishReferenceMapper {

	/**
	 * When true, links go to the latest output, whatever references are set.
	 */
	boolean isUseLatestOutput();

	void setUseLatestOutput(boolean useLatestOutput);

	/** @return the reference set for the topic, or null */
	PublishReference getReference(String topicUUID);

	/**
	 * Setting a reference for a topic replaces any earlier one.
	 */
	void setReference(String topicUUID, PublishReference reference);

	Set<Map.Entry<String, PublishReference>> getEntries();
}
