/*
 * Mutable record of a color, a count and a name; the no-argument constructor defaults them to
 * empty strings and zero.
 */
package com.adobe.aem.guides.service.logging;

public class GuidesHtmlLogRegex {
	public String color = "";
	public int num = 0;
	public String name = "";
	
	public GuidesHtmlLogRegex() {
		color = "";
		num = 0;
		name = "";
	}
	
	public GuidesHtmlLogRegex(String color, int num, String name) {
		this.color = color;
		this.num = num;
		this.name = name;
	}

}
