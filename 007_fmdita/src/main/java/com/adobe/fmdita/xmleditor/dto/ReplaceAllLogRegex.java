/*
 * Mutable record of a name, a color and a count. The no-argument form starts with empty strings
 * and zero.
 */
package com.adobe.fmdita.xmleditor.dto;

public class ReplaceAllLogRegex {

	public String color;
	public int num = 0;
	public String name;

	public ReplaceAllLogRegex() {
		this.color = "";
		this.num = 0;
		this.name = "";
	}

	public ReplaceAllLogRegex(String color, int num, String name) {
		this.color = color;
		this.num = num;
		this.name = name;
	}
}
