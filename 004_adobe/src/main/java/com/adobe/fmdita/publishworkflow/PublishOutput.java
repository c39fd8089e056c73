/*
 * Holds the result of one publish run: a success flag, the published path, a generation time, an
 * accumulated log, a topic-to-page multimap, a site generation type and a temporary zip repository
 * path. The log is exposed as "errorLog" through getErrorLog and read back through setPublishLog,
 * so it survives a JSON round trip. Unknown JSON properties are ignored, and topicPageMap is kept
 * out of JSON binding.
 */
package com.adobe.fmdita.publishworkflow;

import com.fasterxml.jackson.annotation.JsonIgnore;
import com.fasterxml.jackson.annotation.JsonIgnoreProperties;
import com.fasterxml.jackson.annotation.JsonSetter;

import java.io.PrintWriter;
import java.io.StringWriter;
import java.io.Writer;

import org.apache.commons.collections4.ListValuedMap;

@JsonIgnoreProperties(ignoreUnknown = true)
public class PublishOutput
{
	private boolean publishSuccess = false;	
	/**
	 * One buffer is shared by appendLog and appendException, which append with no separator, so
	 * callers must add their own line breaks.
	 */
	private StringBuffer publishLog = new StringBuffer("");
	private String publishPath = null;
	private long generationtime;
	@JsonIgnore
	private ListValuedMap<String, String> topicPageMap = null;
	private String siteGenType = "";
	private String tempFileZipRepoPath = null;
	
	public long getGenerationTime() {
		return generationtime;
	}
	
	public void setGenerationTime(long timetaken) {
		generationtime = timetaken;
	}
	
	public String getErrorLog()
	{
		return publishLog.toString();
	}
	/**
	 * Prints the stack trace into a StringWriter; appending the writer appends its toString, which
	 * is the full trace text.
	 */
	public void appendException(Throwable t)
	{
		Writer writer = new StringWriter();
		PrintWriter pw = new PrintWriter(writer);
		t.printStackTrace(pw);
		publishLog.append(writer);
	}
	
	public void appendLog(String log) {
		publishLog.append(log);
	}
	
	public boolean isSuccess()
	{
		return publishSuccess;
	}
	
	public void setSuccess(boolean success)
	{
		this.publishSuccess = success;
	}
	
	public void setPublishedPath(String publishPath)
	{
		this.publishPath = publishPath;
	}
	
	public String getPublishedPath()	
	{
		return this.publishPath;
	}
	
	public ListValuedMap<String, String> getTopicPageMap() {
		return topicPageMap;
	}

	public void setTopicPageMap(ListValuedMap<String, String> topicPageMap) {
		this.topicPageMap = topicPageMap;
	}

	public String getSiteGenType() {
		return siteGenType;
	}

	public void setSiteGenType(String siteGenType) {
		this.siteGenType = siteGenType;
	}

	/**
	 * Replaces the whole buffer, so anything appended earlier is discarded; the new StringBuffer
	 * constructor throws NullPointerException on null.
	 */
	@JsonSetter("errorLog")
	public void setPublishLog(String publishLog) {
		this.publishLog = new StringBuffer(publishLog);
	}

	public String getTempFileZipRepoPath() {
		return tempFileZipRepoPath;
	}

	public void setTempFileZipRepoPath(String tempFileZipRepoPath) {
		this.tempFileZipRepoPath = tempFileZipRepoPath;
	}
}
