package com.adobe.fmdita.uuid.concrete;

import com.adobe.fmdita.uuid.DualMapDataStore;
import com.adobe.fmdita.uuid.Reference;
import com.adobe.fmdita.uuid.UuidRetriever;

import javax.jcr.Session;

/** The UUID a path already has: from its file name, the dual map or its post-processed node. */
public class DefaultUuidRetriever implements UuidRetriever {
	private final DualMapDataStore store;

	private DefaultUuidRetriever(DualMapDataStore store) {
		this.store = store;
	}

	/**
	 * A new retriever per call; it holds nothing but the store.
	 */
	public static UuidRetriever getInstance(DualMapDataStore store) {
		return new DefaultUuidRetriever(store);
	}

	@Override
	public Reference retrieveUuid(String path, Session session) throws Exception {
		// the default generator never makes a new UUID, so this only finds existing ones
		return DefaultUuidGenerator.getInstance(store).generate(path, session);
	}
}
