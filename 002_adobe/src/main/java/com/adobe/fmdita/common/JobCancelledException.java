/*
 * Unchecked exception with no fields and only the default constructor.
 */
package com.adobe.fmdita.common;

public class JobCancelledException extends RuntimeException{

}
