/*
 * One allowed state change: source state, target state and the principals permitted to make it.
 */
package com.adobe.fmdita.profiles.states;

public class Transitions {

	String from;

	String to;

	String[] groups;

	public String getFrom() {
		return from;
	}
	
	public String getTo() {
		return to;
	}
	
	public String[] getGroups() {
		return groups;
	}

}
