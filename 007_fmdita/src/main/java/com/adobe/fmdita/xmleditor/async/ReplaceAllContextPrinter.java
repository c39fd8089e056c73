package com.adobe.fmdita.xmleditor.async;

import org.apache.felix.scr.annotations.Component;
import org.apache.felix.scr.annotations.Properties;
import org.apache.felix.scr.annotations.Property;
import org.apache.felix.scr.annotations.Service;
import org.apache.sling.event.jobs.consumer.JobExecutionContext;
import org.osgi.framework.Constants;
import org.slf4j.Logger;

/**
 * Service to enable printing of execution logs
 * 
 *
 */
@Component(metatype = false, immediate = true)
@Service(ReplaceAllContextPrinter.class)
@Properties({
        @Property(name = Constants.SERVICE_DESCRIPTION, value = "Replace all Async context and log printer"),
        @Property(name = Constants.SERVICE_VENDOR, value = "Adobe") })
public class ReplaceAllContextPrinter {

    /**
     * Prints log message to the context and the server log
     * 
     * @param context
     * @param message
     * @param log
     */
    public synchronized void printLog(JobExecutionContext context, String message, Logger log) {
        // Without an isDebug flag the message goes to the server log at debug level.
        printLog(context, true, message, null, log);
    }

    /**
     * Prints log message to the context and the server log
     * 
     * @param context
     * @param message
     * @param log
     */
    public synchronized void printLog(JobExecutionContext context, boolean isDebug, String message, Logger log) {
        printLog(context, isDebug, message, null, log);
    }

    /**
     * Prints log message to the context and the server log
     * 
     * @param context
     * @param message
     * @param e
     * @param log
     */
    public synchronized void printLog(JobExecutionContext context, String message, Exception e, Logger log) {
        // Exception overloads log the stack trace with the message; a null e falls back to the
        // plain message.
        printLog(context, true, message, e, log);
    }

    /**
     * Prints log message to the context and the server log
     * 
     * @param context
     * @param message
     * @param e
     * @param log
     */
    public synchronized void printLog(JobExecutionContext context, boolean isDebug, String message, Exception e, Logger log) {
        // The message always goes to the job context first; isDebug only picks the server log
        // level, debug when true and warn when false, so job output is the same either way.
        context.log(message);
        if (isDebug) {
            if (e != null) {
                log.debug(message, e);
            } else {
                log.debug(message);
            }
        } else {
            if (e != null) {
                log.warn(message, e);
            } else {
                log.warn(message);
            }
        }
    }

}
