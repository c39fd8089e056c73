/*
 * Collects GenerationData in memory by key for one publish context ID. GenerationDataStoreImpl
 * streams its entries and uses the context ID as a property name. add, remove and commit always
 * return true, and commit does no work.
 */
package com.adobe.fmdita.publishworkflow;

import com.adobe.fmdita.output.GenerationData;
import com.adobe.fmdita.output.GenerationMapper;

import java.util.HashMap;
import java.util.Map;
import java.util.stream.Stream;

class GenerationMapperAEMSite implements GenerationMapper {

	private final Map<String, GenerationData> data = new HashMap<>();
	private final Map<String, String> sourceMap = new HashMap<>();
	private final String contextID;

	GenerationMapperAEMSite(String contextID) {
		this.contextID = contextID;
	}

	@Override
	public boolean add(String key, GenerationData value) {
		// A duplicate key replaces the earlier value, so only the last add for a key is committed.
		data.put(key, value);
		return true;
	}

	public boolean remove(String key) {
		data.remove(key);
		return true;
	}

	public boolean commit() {
		return true;
	}

	public boolean addSourceMap(String key, String source) {
		sourceMap.put(key, source);
		return true;
	}

	public GenerationData fetch(String key) {
		return data.get(key);
	}

	@Override
	public Stream<Map.Entry<String, GenerationData>> fetch() {
		return data.entrySet().stream();
	}

	@Override
	public String getContextID() {
		return contextID;
	}
}
