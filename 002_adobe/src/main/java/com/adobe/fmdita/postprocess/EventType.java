package com.adobe.fmdita.postprocess;

/**
 * EventType.java</br>
 * The nature of the event (added reference or removed).
 *
 */
enum EventType {
	/**
	 * ADDED marks a reference that was added, REMOVED one that was removed.
	 */
	ADDED,
	REMOVED
}
