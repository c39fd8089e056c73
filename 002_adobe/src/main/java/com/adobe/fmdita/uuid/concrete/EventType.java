package com.adobe.fmdita.uuid.concrete;

/** Whether a link was added to or removed from a document. */
enum EventType {
	/**
	 * Declared order is ADDED then REMOVED; ordinal() and values() follow it.
	 */
	ADDED,
	REMOVED
}
