package com.adobe.fmdita.ditacore.adapters;

import java.util.ArrayList;
import java.util.List;

import com.adobe.fmdita.ditacore.MapTOCEntry;

/**
 * Flattens a TOC depth first: each entry, then its children, in document order.
 */
public class TOCFlattenAdapterDFS {

	public List<MapTOCEntry> adapt(List<MapTOCEntry> toc) {
		List<MapTOCEntry> result = new ArrayList<>();
		add(toc, result);
		return result;
	}

	/**
	 * Pre-order: A(B, C), D gives A, B, C, D. Entries keep their own children, so the result holds
	 * the same objects, not copies.
	 */
	private void add(List<MapTOCEntry> toc, List<MapTOCEntry> result) {
		if (toc == null) {
			return;
		}
		for (MapTOCEntry entry : toc) {
			result.add(entry);
			add(entry.getEntries(), result);
		}
	}
}
