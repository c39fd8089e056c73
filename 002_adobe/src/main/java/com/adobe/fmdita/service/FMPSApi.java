package com.adobe.fmdita.service;

import java.io.IOException;
import java.util.concurrent.TimeoutException;

import org.json.JSONException;

import com.adobe.fmdita.output.FMPSTaskData;

/**
 * Client of the publishing server: creates, runs, reads logs of and deletes tasks.
 */
public interface FMPSApi {

	/** @return the name of the created task, empty when it could not be created */
	String createFMPSTask(FMPSTaskData taskData) throws IOException;

	/** Runs the task and waits for it; the job is checked for cancellation. @return number of failures */
	int runtask(String taskname, Job job) throws IOException, JSONException, TimeoutException;

	/** @return the error log of the task */
	String getfmpsError(String taskname) throws IOException, TimeoutException;

	/**
	 * Deletes the task on the publishing server; the flag reports the outcome.
	 */
	boolean deleteTask(String taskname) throws IOException;
}
