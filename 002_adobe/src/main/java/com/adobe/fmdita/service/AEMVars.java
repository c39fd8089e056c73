package com.adobe.fmdita.service;

/**
 * Host-version dependent locations, such as where workflow models live.
 */
public interface AEMVars {

	String getAEMVersion();

	/**
	 * The root that getWorkflowModel resolves model keys against.
	 */
	String getWorkflowRoot();

	/** @param wfModelKey model path below the workflow root, with a leading slash */
	String getWorkflowModel(String wfModelKey);
}
