package com.adobe.fmdita.service;

import java.util.List;

import com.adobe.fmdita.output.OutputType;

/**
 * Settings of the publish workflow: split workflow, publish microservice, test failure steps.
 */
public interface PublishWorkflowConfiguration {

	boolean useSplitWorkflow();

	boolean usePublishMicroService();

	/**
	 * Native PDF has its own switch, read apart from usePublishMicroService.
	 */
	boolean usePublishMicroServiceForNativePdf();

	/** @return names of workflow steps made to fail, for testing */
	List<String> workflowStepFailures();

	List<OutputType> getMicroServiceSupportedOutputs();
}
