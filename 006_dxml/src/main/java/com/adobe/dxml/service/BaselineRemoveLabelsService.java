/*
 * Removes labels from the versions recorded in a named baseline of a map, in two steps.
 * createRemoveLabelJob validates the map and baseline and refuses if the baseline is already
 * processing. It then queues a Sling job on the baselinemanagelabels topic carrying the user,
 * names, labels and direct-refs flag, and records the job details. removeLabelsInBaseline does the
 * removal: it resolves the baseline through BaselineReferenceService and strips each label from
 * the selected version of every direct reference and, unless restricted, every indirect one.
 */
package com.adobe.dxml.service;

import com.adobe.dxml.Dao.BaselineApplyLabelResultDao;
import com.adobe.dxml.async.base.BaselineAsyncJobOptions;
import com.adobe.dxml.dto.BaselineAsyncJobResultDto;
import com.adobe.dxml.util.BaselineNotificationUtils;
import com.adobe.dxml.util.common.BaselineUtils;
import com.adobe.fmdita.baselines.Baseline;
import com.adobe.fmdita.baselines.BaselineRef;
import com.adobe.fmdita.baselines.BaselineVersionSelector;
import com.adobe.fmdita.common.VersionAndLabelUtils;
import com.adobe.guides.core.exception.DxmlInvalidResourceException;

import java.text.MessageFormat;
import java.util.Arrays;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

import javax.jcr.InvalidItemStateException;
import javax.jcr.RepositoryException;
import javax.jcr.Session;

import org.apache.sling.event.jobs.Job;
import org.apache.sling.event.jobs.JobManager;
import org.json.JSONException;
import org.osgi.framework.Constants;
import org.osgi.service.component.annotations.Component;
import org.osgi.service.component.annotations.Reference;
import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

@Component(service=BaselineRemoveLabelsService.class,
property={
        Constants.SERVICE_DESCRIPTION + "=Baseline remove labels job handler",
        Constants.SERVICE_VENDOR + "=Adobe"
})
public class BaselineRemoveLabelsService {

	private static final Logger log = LoggerFactory.getLogger(BaselineRemoveLabelsService.class);
	
	@Reference
	BaselineUtils baselineUtils;
	
	@Reference
	VersionAndLabelUtils versionAndLabelUtils;
	
	@Reference
	private BaselineAsyncJobStatusService baselineAsyncJobStatusService;
	
	@Reference
    private JobManager jobManager;
    
    @Reference
    private BaselineReferenceService baselineReferenceService;
	
	// The map node and the named baseline must both exist, or DxmlInvalidResourceException is
	// thrown. The job title ends in the epoch time in whole seconds, so two requests in the same
	// second share a title.
	public BaselineAsyncJobResultDto createRemoveLabelJob(String userId, String sourcePath, String  baselineName, String labels, boolean useDirectRefs, Session session) throws DxmlInvalidResourceException, RepositoryException
    {
    	if(session.nodeExists(sourcePath) && baselineUtils.doesBaselineExistUnderMap(sourcePath, baselineName, session))
    	{
    		HashMap<String, Object> properties = new HashMap<String, Object>();
    		properties.put("user", userId);
        	properties.put("baselinename", baselineName);
        	properties.put("path", sourcePath);
        	properties.put("label", labels);
        	properties.put("statusPath", "baseline-remove-label-async-job");
        	properties.put("onlydirectrefs", useDirectRefs);
    		String jobTitle = MessageFormat.format("{0}_{1}", "baseline-remove-label", String.valueOf(System.currentTimeMillis() / 1000));
    		properties.put("slingevent:jobTitle", jobTitle);
    		BaselineAsyncJobOptions baselineCreateJobOptions =  new BaselineAsyncJobOptions(properties);
    		Map<String, Object> jobProperties = baselineCreateJobOptions.getJobProperties();
    		
    		// This check comes after the properties are built but before addJob, so a busy
    		// baseline throws InvalidItemStateException, a RepositoryException, and nothing is
    		// queued.
    		if(this.baselineAsyncJobStatusService.isCurrentBaselineNodeInProcessingState(sourcePath, baselineName, session)) {
    			log.debug("Baseline: {} is already in processing stage for map: {}", baselineName, sourcePath);
    			throw new InvalidItemStateException("Baseline name for sourcepath "+ sourcePath + " is already in processing state");
    		}
    		log.info("creating job for baseline remove label for sourcePath {} and baselineName {}", sourcePath, baselineName);
    		Job job = jobManager.addJob("com/adobe/dxml/baselinemanagelabels", jobProperties);
    		BaselineAsyncJobResultDto baselineAsyncJobResultDto;
    		// A null job still yields a result, with FAILURE status and no id, and it is stored
    		// through setBaselineJobDetails like a pending one. Callers must check the status.
    		if(job != null) {
    			baselineAsyncJobResultDto = new BaselineAsyncJobResultDto(BaselineNotificationUtils.Status.PENDING, job.getId(), sourcePath);
    		}
    		else {
    			baselineAsyncJobResultDto = new BaselineAsyncJobResultDto(BaselineNotificationUtils.Status.FAILURE, null, sourcePath);
    			log.error("Remove label job creation failed");
    		}
    		baselineAsyncJobResultDto.setBaselineJobType("baseline-remove-label-async-job");
    		baselineAsyncJobResultDto.setUserId(userId);
    		baselineAsyncJobResultDto.setBaselineName(baselineName);
    		baselineAsyncJobStatusService.setBaselineJobDetails(baselineAsyncJobResultDto, session);
    		return baselineAsyncJobResultDto; 
    	}
    	else {
    		log.warn("Error: baseline {} does not exist under map {} ", baselineName,  sourcePath);
			throw new DxmlInvalidResourceException("baseline "+baselineName + " is invalid under map " + sourcePath);
    	}
    }
	
	// Labels are split on commas without trimming, so "a, b" gives "a" and " b". The cast to
	// BaselineVersionSelector expects the baseline selector string to yield that type; anything
	// else throws an uncaught ClassCastException. A missing baseline or a RepositoryException sets
	// success to false. A RepositoryException partway leaves earlier removals in place.
	@SuppressWarnings("deprecation")
	public BaselineApplyLabelResultDao removeLabelsInBaseline(String sourcePath, String baselineName, String label, boolean useOnlyDirectRefs, Session session) throws JSONException {
		
		BaselineApplyLabelResultDao resultDao = new BaselineApplyLabelResultDao();
		resultDao.setBaselineName(baselineName);
		resultDao.setSourcePath(sourcePath);

		try {
			String baselineSelectorString = baselineUtils.getBaselineSelectorString(baselineName);
			BaselineVersionSelector baselineVersionSelector = (BaselineVersionSelector)this.baselineReferenceService.getVersionSelector(baselineSelectorString, sourcePath, session);
			Baseline baseline = baselineVersionSelector.getBaseline();	
			List<String> labels = Arrays.asList(label.split(","));
			if(baseline != null) {
				List<BaselineRef> directRefs = baseline.getDirectRefs();
				// A null reference list is treated as empty by the loop condition; the indirect
				// loop below does the same.
				for(int i=0; directRefs!= null && i<directRefs.size();i++)
				{
					this.versionAndLabelUtils.removeLabels(directRefs.get(i).coPath, labels, session, directRefs.get(i).selectedVersion);
				}
				if(!useOnlyDirectRefs) {
					List<BaselineRef> indirectRefs = baseline.getIndirectRefs();
					for(int i=0; indirectRefs!= null && i<indirectRefs.size();i++)
					{
						this.versionAndLabelUtils.removeLabels(indirectRefs.get(i).coPath, labels, session, indirectRefs.get(i).selectedVersion);
					}	
				}
				resultDao.setSuccess(true);
			}
			else {
				log.error("Could not fetch baseline {} in map {}", baselineName, sourcePath);
				resultDao.setSuccess(false);
			}
		} catch (RepositoryException e) {
			log.error("Repository Exception occurred at removeLabelsInBaseline", e);
	 		resultDao.setSuccess(false);
		}
		return resultDao;
	}
}
