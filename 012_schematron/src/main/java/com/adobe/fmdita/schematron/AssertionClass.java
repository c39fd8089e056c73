/*
 * Holds the test expression, message text and document location of one failed Schematron
 * assertion.
 */
package com.adobe.fmdita.schematron;

public class AssertionClass {
  private final String test;
  private final String text;
  private final String location;
  
  AssertionClass(String test , String text ,String location ) {
    this.test = test;
    this.text = text;
    this.location = location;
  }
}
