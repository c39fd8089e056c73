/*
 * Carries the settings of a sync-translate job: the payload, the sync entries, the project type
 * and option flags for smart assets, auto-approval, XLIFF export, scoping, version-label
 * propagation and project disable or delete after completion. Fields are package-private, so
 * classes in this package can read them directly, bypassing the accessors. Boolean getters use a
 * "get" prefix rather than "is".
 */
package com.adobe.fmdita.translationentities;

public class SyncTranslateJobDTO 
{
	String payload;
    SyncJsonWrapper syncJsonWrapper;
    String projectType;
    boolean smartAsset;
    /**
     * Boxed so it can stay null when never set; getAutoApprove then returns null, and unboxing it
     * in a caller throws NullPointerException.
     */
    Boolean autoApprove;
    boolean xliffExport;
    boolean scopingProject;
    boolean propagateVersionLabel;
    boolean disableProjectAfterCompletion;
    boolean deleteProjectAfterCompletion;
    
    public boolean getXliffExport() 
    {
		return xliffExport;
	}
	public void setXliffExport(boolean xliffExport) 
	{
		this.xliffExport = xliffExport;
	}
	public String getPayload() 
	{
		return payload;
	}
	public void setPayload(String payload) 
	{
		this.payload = payload;
	}
	public SyncJsonWrapper getSyncJsonWrapper() 
	{
		return syncJsonWrapper;
	}
	public void setSyncJsonWrapper(SyncJsonWrapper syncJsonWrapper) 
	{
		this.syncJsonWrapper = syncJsonWrapper;
	}
	public String getProjectType() 
	{
		return projectType;
	}
	public void setProjectType(String projectType)
	{
		this.projectType = projectType;
	}
	public boolean getSmartAsset() 
	{
		return smartAsset;
	}
	public void setSmartAsset(boolean smartAsset) 
	{
		this.smartAsset = smartAsset;
	}
	public Boolean getAutoApprove() 
	{
		return autoApprove;
	}
	public void setAutoApprove(Boolean autoApprove) 
	{
		this.autoApprove = autoApprove;
	}
	public boolean getScopingProject() 
	{
		return scopingProject;
	}
	public void setScopingProject(boolean scopingProject) {
		this.scopingProject = scopingProject;
	}
	public boolean getPropagateVersionLabel() 
	{
		return propagateVersionLabel;
	}
	public void setPropagateVersionLabel(boolean propagateVersionLabel) 
	{
		this.propagateVersionLabel = propagateVersionLabel;
	}
	public boolean getDisableProjectAfterCompletion() 
	{
		return disableProjectAfterCompletion;
	}
	public void setDisableProjectAfterCompletion(boolean disableProjectAfterCompletion) 
	{
		this.disableProjectAfterCompletion = disableProjectAfterCompletion;
	}
	public boolean getDeleteProjectAfterCompletion() 
	{
		return deleteProjectAfterCompletion;
	}
	public void setDeleteProjectAfterCompletion(boolean deleteProjectAfterCompletion) 
	{
		this.deleteProjectAfterCompletion = deleteProjectAfterCompletion;
	}
}
