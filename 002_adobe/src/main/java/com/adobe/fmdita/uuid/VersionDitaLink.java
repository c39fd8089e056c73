package com.adobe.fmdita.uuid;

import java.util.ArrayList;
import java.util.List;

/** The links going out of one version of a document; id is the version's identifier. */
public class VersionDitaLink {
	public String id;
	/**
	 * Starts as an empty list, so links can be added without a null check.
	 */
	public List<DitaLink> forwardRefs = new ArrayList<>();
}
