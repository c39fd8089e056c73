package com.adobe.fmdita.folderprofiles;

import java.util.List;

import javax.jcr.Session;

/**
 * Brings stored folder profile data up to the current version.
 */
public interface FolderProfileUpgrade {

	/**
	 * Brings the stored presets JSON of each given profile up to date.
	 */
	void updatePresetsJsonOnUpgrade(Session session, List<FolderProfile> folderProfiles);
}
