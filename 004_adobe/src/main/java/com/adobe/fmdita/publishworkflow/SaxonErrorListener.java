package com.adobe.fmdita.publishworkflow;

import java.io.PrintStream;

import javax.xml.transform.ErrorListener;
import javax.xml.transform.TransformerException;

/**
 * Class that implements the {@code javax.xml.transform.ErrorListener} interface from
 * the JAXP specification as a Listener for different error events that can occur during
 * Transformation.
 * <p/>
 * This Listener does not do any processing but is used to route the individual events to the log file.
 */
public class SaxonErrorListener implements ErrorListener {

    /**
     * Not owned by this listener. The caller opens and closes it.
     */
    private PrintStream logFile;

    /**
     * @param _logFile Stream (directory and file) that all Errors/Fatals etc. should be sent to.
     *                 This class does not do any processing nor opens, closes or anything else
     *                 with the Stream!
     */
    public SaxonErrorListener(PrintStream _logFile) {
        logFile = _logFile;
    }

    @Override
    public void warning(TransformerException exception) throws TransformerException {
        // Each event only writes its stack trace. None rethrows, so Saxon carries on even after
        // errors and fatal errors.
        exception.printStackTrace(logFile);
    }

    @Override
    public void error(TransformerException exception) throws TransformerException {
        exception.printStackTrace(logFile);
    }

    @Override
    public void fatalError(TransformerException exception) throws TransformerException {
        exception.printStackTrace(logFile);
    }

    /**
     * Returns the Stream to which the Errors are logged.
     *
     * @return {@link PrintStream} to which the error listener sends all messages.
     */
    public PrintStream getStream() {
        return logFile;
    }
}
