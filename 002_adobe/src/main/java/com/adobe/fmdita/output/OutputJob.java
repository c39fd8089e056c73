/*
 * Extends Job with the map path, its title, the preset, a start time and who started the run. The
 * constructor sets only the id (passed to Job) and the map; the other fields stay null until set.
 */
package com.adobe.fmdita.output;

import java.util.UUID;

import com.adobe.fmdita.service.Job;

/**
 * A running output generation of a map with a preset.
 */
public class OutputJob extends Job {

	private String map;
	private String mapTitle;
	private Preset preset;
	/**
	 * A plain long that stays 0 until setStartTime is called; this class never sets it itself.
	 */
	private long startTime;
	private String initiator;

	public OutputJob(UUID jobId, String map) {
		super(jobId);
		this.map = map;
	}

	public String getMap() {
		return map;
	}

	public void setMap(String map) {
		this.map = map;
	}

	public String getMapTitle() {
		return mapTitle;
	}

	public void setMapTitle(String mapTitle) {
		this.mapTitle = mapTitle;
	}

	public Preset getPreset() {
		return preset;
	}

	public void setPreset(Preset preset) {
		this.preset = preset;
	}

	public long getStartTime() {
		return startTime;
	}

	public void setStartTime(long startTime) {
		this.startTime = startTime;
	}

	public String getInitiator() {
		return initiator;
	}

	public void setInitiator(String initiator) {
		this.initiator = initiator;
	}
}
