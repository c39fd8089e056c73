package com.adobe.fmdita.dita.replace;

import java.util.ArrayList;
import java.util.List;

/** One page of a search: the hits, the count of all hits, and the offset of the next page. */
public class FindResults {
	public List<FindResult> hits = new ArrayList<>();
	/**
	 * Count of all hits, not only those on this page.
	 */
	public long totalCount;
	/**
	 * Finder always sets this. On the last page it equals totalCount.
	 */
	public Integer nextOffset;
}
