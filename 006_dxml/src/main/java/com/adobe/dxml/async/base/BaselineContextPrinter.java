/*
 * Writes each message both to a Sling job's own log and to an SLF4J logger, at debug or warn
 * level. The three shorter overloads all route to the five-argument method, and two of them fix
 * isDebug to true.
 */
package com.adobe.dxml.async.base;

import org.apache.sling.event.jobs.consumer.JobExecutionContext;
import org.osgi.framework.Constants;
import org.osgi.service.component.annotations.Component;
import org.slf4j.Logger;

@Component(service = { BaselineContextPrinter.class }, property = {
				Constants.SERVICE_DESCRIPTION + "=Baseline job context and log printer",
                Constants.SERVICE_VENDOR + "=Adobe", })
public class  BaselineContextPrinter {

	public void printLog(JobExecutionContext context, String message, Logger log) {
		printLog(context, true, message, null, log);
	}
	public void  printLog(JobExecutionContext context, boolean isDebug, String message, Logger log) {
		printLog(context, isDebug, message, null, log);
	}
	
	public void printLog(JobExecutionContext context, String message, Exception e, Logger log) {
		printLog(context ,true,  message, e, log);
	}
	
	// Any exception goes only to the SLF4J logger, while the job context receives just the message
	// text. With isDebug false, both branches log at warn.
	public void printLog(JobExecutionContext context, boolean isDebug, String message, Exception e, Logger log) {
		context.log(message);
		if(isDebug) {
			if(e != null) {
				log.debug(message, e);
			} else {
				log.debug(message);
			}
		} else {
			if(e != null) {
				log.warn(message, e);
			} else {
				log.warn(message);
			}
		}
	}
}
