package com.adobe.fmdita.ditacore;

/**
 * DitaException class.</br>
 * Exception used to report DITA related errors.
 */
public class DitaException extends Exception
{		
		/**
		 * Carries only a message; no cause is chained.
		 */
		public DitaException (String message)
		{
			super(message);
		}
}
