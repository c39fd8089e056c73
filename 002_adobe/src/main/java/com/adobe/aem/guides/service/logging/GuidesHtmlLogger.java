/*
 * Builds a log in two parallel buffers, plain text and an HTML copy in which error, warning, debug
 * and exception messages are wrapped in a div whose class names the level, while plain messages go
 * in unwrapped. Every append ends with the platform line separator in both buffers, and only error
 * messages raise exceptionCount. getLogs and getHtmlLogs return string snapshots of the buffers,
 * and clearLogs empties both without resetting the count.
 */
package com.adobe.aem.guides.service.logging;

import java.io.Serializable;

public class GuidesHtmlLogger implements Serializable {

	public StringBuffer logBuffer, logBufferHtml;
	public String path, logPath, logFileName;
	public int exceptionCount = 0;

	public GuidesHtmlLogger(String path, String logPath, String logFileName) {
		this.path = path;
		this.logPath = logPath;
		this.logFileName = logFileName;
		logBuffer = new StringBuffer("");
		logBufferHtml = new StringBuffer("");
	}

	public GuidesHtmlLogger() {
		logBuffer = new StringBuffer("");
		logBufferHtml = new StringBuffer("");
	}

	public String getLogs() {
		return logBuffer.toString();
	}

	public String getHtmlLogs() {
		return logBufferHtml.toString();
	}


	public void clearLogs() {
		logBuffer.setLength(0);
		logBufferHtml.setLength(0);
	}

	public void appendMessage(String msg) {
		logBuffer.append(msg);
		logBufferHtml.append(msg);
		appendNewLine();
	}

	/**
	 * Example: appending x leaves x plus a line separator in the plain buffer, x inside a div of
	 * class Error on plus a line separator in the HTML buffer, and raises the count by one.
	 */
	public synchronized void appendMessageErrorMessage(String msg) {
		logBuffer.append(msg);
		exceptionCount++;
		logBufferHtml.append("<div class=\"Error on\">");
		logBufferHtml.append(msg);
		logBufferHtml.append("</div>");
		appendNewLine();
	}

	public synchronized int getExceptionCount() {
		return exceptionCount;
	}

	/**
	 * Writes to both buffers so the plain and HTML logs stay line-aligned; every append method
	 * ends with this call.
	 */
	public void appendNewLine() {
		logBuffer.append(System.lineSeparator());
		logBufferHtml.append(System.lineSeparator());

	}

	public synchronized void appendWarningMessage(String msg) {
		logBuffer.append(msg);
		logBufferHtml.append("<div class=\"Warn on\">");
		logBufferHtml.append(msg);
		logBufferHtml.append("</div>");
		appendNewLine();

	}

	public synchronized void appendDebugMessage(String msg) {
		logBuffer.append(msg);
		logBufferHtml.append("<div class=\"Debug on\">");
		logBufferHtml.append(msg);
		logBufferHtml.append("</div>");
		appendNewLine();
	}

	public synchronized void appendExceptionMessage(String msg) {
		logBuffer.append(msg);
		logBufferHtml.append("<div class=\"Exception on\">");
		logBufferHtml.append(msg);
		logBufferHtml.append("</div>");
		appendNewLine();

	}

}
