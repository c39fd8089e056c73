/*
 * Package-private holder for an EventType, a target string and a Reference, each filled through
 * its own setter.
 */
package com.adobe.fmdita.postprocess;

/**
 * Event.java</br>
 * Represents an event.
 *
 */
class Event {

	EventType type;
	String target;
	Reference ref;	

	public void setType(EventType type) {
		this.type = type;
	}

	public void setTarget(String target) {
		this.target = target;
	}

	public void setReference(Reference ref) {
		this.ref = ref;
	}
}
