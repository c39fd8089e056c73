package com.adobe.fmdita.output;

import java.util.Map;
import java.util.stream.Stream;

/**
 * Collects, during one generation, what each topic (by uuid) was generated as.
 */
public interface GenerationMapper {

	boolean add(String key, GenerationData value);

	/**
	 * The collected entries, for commitData.
	 */
	Stream<Map.Entry<String, GenerationData>> fetch();

	/** @return id of the publish context (preset) the data belongs to */
	String getContextID();
}
