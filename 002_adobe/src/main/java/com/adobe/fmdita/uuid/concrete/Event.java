package com.adobe.fmdita.uuid.concrete;

import com.adobe.fmdita.uuid.DitaLink;
import com.adobe.fmdita.uuid.Reference;

/** A change to the backward links of target: the link ref was added or removed. */
class Event {
	EventType type;
	Reference target;
	/**
	 * The link whose addition or removal changes the backward links of target.
	 */
	DitaLink ref;

	Event(EventType type, Reference target, DitaLink ref) {
		this.type = type;
		this.target = target;
		this.ref = ref;
	}
}
