package com.adobe.fmdita.xmleditor.dto;

/**
 * Answer of the host's heavy move check: how many pages refer to the path being moved.
 */
public class HeavyMoveDto {

	/**
	 * A primitive with no setter, so a new instance reads 0.
	 */
	private int totalPages;

	public int getTotalPages() {
		return totalPages;
	}
}
