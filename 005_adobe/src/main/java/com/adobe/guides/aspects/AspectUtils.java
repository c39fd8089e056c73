/*
 * Static helpers the aspects share: two read switches from the ToggleDebugConfig singleton, and
 * one pauses the current thread.
 */
package com.adobe.guides.aspects;

import com.adobe.guides.config.ToggleDebugConfig;

import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

public class AspectUtils {
    private static final Logger log = LoggerFactory.getLogger(AspectUtils.class);

	public static boolean isApiDebugConfigSet() {
		return ToggleDebugConfig.getInstance().isConfigNodePresent();
	}	
	
	public static boolean enableLogExecutionTime() {
		return ToggleDebugConfig.getInstance().enableExecutionTimeLogging();		
	}
	
    public static void addDelay(long value){
    	try {
			Thread.sleep(value);
		} catch (InterruptedException e) {
			log.debug("Exception occurred while trying to sleep ", e);
	        // Restores the interrupt flag that the caught exception cleared, so callers can still
	        // see the interruption; the pause ends early and the method returns normally.
	        Thread.currentThread().interrupt();		}
    }
}
