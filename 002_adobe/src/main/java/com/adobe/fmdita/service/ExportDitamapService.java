/*
 * Queues map export jobs with the Sling JobManager under TOPIC and turns a job's state into an
 * ExportDitamapDto. The job id returned by createExportJob is what getExportJobStatus takes later.
 * A successful job's result message is read as the path of its zip. The JobManager reference is
 * set and cleared through the bind and unbind methods.
 */
package com.adobe.fmdita.service;

import java.util.HashMap;
import java.util.Map;

import javax.jcr.PathNotFoundException;
import javax.jcr.RepositoryException;
import javax.jcr.Session;

import org.apache.felix.scr.annotations.Component;
import org.apache.felix.scr.annotations.Reference;
import org.apache.felix.scr.annotations.Service;
import org.apache.sling.event.jobs.Job;
import org.apache.sling.event.jobs.JobManager;

import com.adobe.fmdita.common.ExportDitamapDto;

/**
 * Starts map export jobs (a zip of the map and its dependencies) and reports their state.
 */
@Component(immediate = true)
@Service(ExportDitamapService.class)
public class ExportDitamapService {

	static final String TOPIC = "fmdita/report/generateExportZip";

	@Reference
	private JobManager jobManager;

	/** @return the repository path of the map given by the request */
	public String convertInputPathToNodePath(Session session, String input) throws RepositoryException {
		// Trims the input and drops one trailing slash, except from "/" itself, so "
		// /content/a.ditamap/ " gives "/content/a.ditamap".
		String path = input == null ? "" : input.trim();
		if (path.length() > 1 && path.endsWith("/")) {
			path = path.substring(0, path.length() - 1);
		}
		// Blank input or a path with no node fails with PathNotFoundException.
		if (path.isEmpty() || !session.nodeExists(path)) {
			throw new PathNotFoundException("No map at " + input);
		}
		return path;
	}

	public ExportDitamapDto createExportJob(String ditamapPath, String baseline, String flatFS, String userId) {
		Map<String, Object> props = new HashMap<>();
		props.put("ditamapPath", ditamapPath);
		// baseline and flatFS are added only when given, so the job sees them as absent rather
		// than null.
		if (baseline != null) {
			props.put("baseline", baseline);
		}
		if (flatFS != null) {
			props.put("flatFS", flatFS);
		}
		props.put("userId", userId);
		Job job = jobManager.addJob(TOPIC, props);
		// addJob gives null when the job could not be added; that is reported as FAILED with no
		// id.
		if (job == null) {
			return new ExportDitamapDto(ExportDitamapDto.Status.FAILED, null, "Unable to start the export job", null);
		}
		return new ExportDitamapDto(ExportDitamapDto.Status.STARTED, job.getId(), null, null);
	}

	/** @return the state of the job; when it succeeded, the path of the zip it made (DELETED once removed) */
	public ExportDitamapDto getExportJobStatus(String jobId, Session session) {
		Job job = jobId == null ? null : jobManager.getJobById(jobId);
		if (job == null) {
			return new ExportDitamapDto(ExportDitamapDto.Status.MISSING, jobId, null, null);
		}
		switch (job.getJobState()) {
		case QUEUED:
		case ACTIVE:
			return new ExportDitamapDto(ExportDitamapDto.Status.INPROGRESS, jobId, null, null);
		case SUCCEEDED:
			String zipPath = job.getResultMessage();
			try {
				// A success whose zip node is gone, or whose result names no path, is DELETED
				// rather than FAILED.
				if (zipPath == null || !session.nodeExists(zipPath)) {
					return new ExportDitamapDto(ExportDitamapDto.Status.DELETED, jobId, null, zipPath);
				}
			} catch (RepositoryException e) {
				return new ExportDitamapDto(ExportDitamapDto.Status.FAILED, jobId, e.getMessage(), zipPath);
			}
			return new ExportDitamapDto(ExportDitamapDto.Status.SUCCEED, jobId, null, zipPath);
		// Any other state, such as stopped, error, dropped or given up, is FAILED with the job's
		// message.
		default:
			return new ExportDitamapDto(ExportDitamapDto.Status.FAILED, jobId, job.getResultMessage(), null);
		}
	}

	protected void bindJobManager(JobManager jobManager) {
		this.jobManager = jobManager;
	}

	protected void unbindJobManager(JobManager jobManager) {
		// Clears the reference only if it is the one being unbound, so a newer binding is not
		// lost.
		if (this.jobManager == jobManager) {
			this.jobManager = null;
		}
	}
}
