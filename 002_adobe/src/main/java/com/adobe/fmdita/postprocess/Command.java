/*
 * Parameter holder for a post-process operation: callers chain the fluent setters, each returning
 * this, and readers get values back through the getters. The Boolean options stay null until set.
 */
package com.adobe.fmdita.postprocess;

import com.adobe.fmdita.profiles.ProfileCache;
import com.day.cq.workflow.WorkflowService;

import org.apache.sling.api.resource.ResourceResolverFactory;
import org.apache.sling.commons.mime.MimeTypeService;

/**
 * Fields are package-private, so classes in this package can read them directly without the
 * getters.
 */
public class Command {
	String operation;
	ProfileCache cache;
	String payload;
	String userid;
	String resourceType;
	
	ResourceResolverFactory resourceResolverFactory;
	WorkflowService wfService;
	/**
	 * Boxed Boolean options: an unset one is null, and unboxing it into a boolean throws
	 * NullPointerException.
	 */
	Boolean moveOldOnDuplicateUuid;
	Boolean overWriteCheckedOutFileOnUpload;
	Boolean createInitialVersion;
	Boolean isParentMapsProcessingEnabled;
	String defaultOverwriteFileOption;
	MimeTypeService mimeTypeService;

	/**
	 * Returns this so calls chain, e.g. new Command().setOperation(op).setPayload(path).
	 */
	public Command setOperation( String operation) {
		this.operation = operation;
		return this;
	}
	
	public String getOperation() {
		return operation;
	}
	
	public Command setPayload(String payload) {
		this.payload = payload;
		return this;
	}
	
	public String getPayload() {
		return payload;
	}

	public ResourceResolverFactory getResourceResolverFactory() {
		return resourceResolverFactory;
	}
	
	public MimeTypeService getMimeTypeService() {
		return mimeTypeService;
	}

	public Command setResourceResolverFactory(ResourceResolverFactory resourceResolverFactory) {
		this.resourceResolverFactory = resourceResolverFactory;
		return this;
	}

	public WorkflowService getWorkflowService() {
	   	return wfService;
    }

	/**
	 * The service is stored as given, and passing null clears it.
	 */
	public Command setWorkflowService(WorkflowService wfService) {
		this.wfService = wfService;
		return this;
    }
	
	public Command setMoveOldOnDuplicateUuid(Boolean moveOldOnDuplicateUuid) {
		this.moveOldOnDuplicateUuid = moveOldOnDuplicateUuid;
		return this;
		
	}

	public Command setMimeTypeService(MimeTypeService mimeTypeService) {
		this.mimeTypeService = mimeTypeService;
		return this;
	}
	
	public Command setUserid(String string) {
		this.userid = string;
		return this;
	}
	
	public String getUserid() {
		return userid;
	}

	public Command setResourceType(String resourceType) {
		this.resourceType = resourceType;
		return this;
	}	
	public String getResourceType() {
		return resourceType;
	}
	/**
	 * Null until setCreateInitialVersion is called.
	 */
	public Boolean getCreateInitialVersion() {
		return this.createInitialVersion;
	}

	public Command setCreateInitialVersion(Boolean createInitialVersion) {
		this.createInitialVersion = createInitialVersion;
		return this;
	}
	
	/**
	 * Returns the boxed flag itself, so a check like if (cmd.isParentMapsProcessingEnabled())
	 * throws NullPointerException when the flag was never set.
	 */
	public Boolean isParentMapsProcessingEnabled() {
		return this.isParentMapsProcessingEnabled;
	}
	
	public Command setParentMapsProcessingEnabled(Boolean isParentMapsProcessingEnabled) {
		this.isParentMapsProcessingEnabled = isParentMapsProcessingEnabled;
		return this;
	}

	public Boolean getOverWriteCheckedOutFileOnUpload() {
		return this.overWriteCheckedOutFileOnUpload;
	}

	public Command setOverWriteCheckedOutFileOnUpload(Boolean overWriteCheckedOutFileOnUpload) {
		this.overWriteCheckedOutFileOnUpload = overWriteCheckedOutFileOnUpload;
		return this;
	}
	
	public String getDefaultOverwriteFileOption() {
		return this.defaultOverwriteFileOption;
	}
	
	/**
	 * Held as a free string; nothing here checks its value, so an empty or null option passes
	 * through unchanged.
	 */
	public Command setDefaultOverwriteFileOption(String defaultOverwriteFileOption) {
		this.defaultOverwriteFileOption = defaultOverwriteFileOption;
		return this;
	}
}
