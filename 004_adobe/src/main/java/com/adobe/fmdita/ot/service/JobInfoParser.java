package com.adobe.fmdita.ot.service;

import java.io.IOException;

import com.adobe.fmdita.ot.JobInfo;

/**
 * Reads the job file (.job.xml) that a DITA-OT run leaves in its temporary folder.
 */
public interface JobInfoParser {

	/** @return the job's information, or null when the file is not well-formed */
	JobInfo parseJobInfo(String filePath) throws IOException;
}
