/*
 * Groups the baselines submitted together with the job IDs created for them and a flag for whether
 * paths are used. The lists are kept by reference, so changes made through a getter show up in
 * this object.
 */
package com.adobe.dxml.Dao;

import java.util.List;

public class BaselineAsyncJobResultDao {
    private List<BaselineDao> baselineDaos;
    private List<String> jobIdArray;
    private Boolean usePaths;
    
    public BaselineAsyncJobResultDao() {} // Default constructor
    
    public BaselineAsyncJobResultDao(List<BaselineDao> baselineDaos, List<String> jobIdArray, Boolean usePaths) {
        this.baselineDaos = baselineDaos;
        this.jobIdArray = jobIdArray;
        this.usePaths = usePaths;
    }

	/**
	 * Returns the boxed flag, which is null on a default-constructed instance.
	 */
	public Boolean getUsePaths() {
		return usePaths;
	}

	public void setUsePaths(Boolean usePaths) {
		this.usePaths = usePaths;
	}

	public List<BaselineDao> getBaselineDaos() {
		return baselineDaos;
	}

	public void setBaselineDaos(List<BaselineDao> baselineDaos) {
		this.baselineDaos = baselineDaos;
	}

	public List<String> getJobIdArray() {
		return jobIdArray;
	}

	public void setJobIdArray(List<String> jobIdArray) {
		this.jobIdArray = jobIdArray;
	}
}
