/*
 * Applies a version label to a set of repository paths, either directly or by queuing a Sling job.
 * The nine-argument applyLabelInBaseline chooses where the paths come from: the references of a
 * named baseline, the latest-version references of a map, or a JSON topic list supplied by the
 * caller. The first two routes build that JSON themselves through the createTopicList methods.
 * Every route ends in the three-argument applyLabelInBaseline, which hands the JSON to
 * VersionAndLabelUtils. createBaselineApplyLabelJob instead validates the map, packs the same
 * inputs into job properties, and records the pending or failed job through
 * BaselineAsyncJobStatusService.
 */
package com.adobe.dxml.service;

import com.adobe.dxml.Dao.BaselineApplyLabelResultDao;
import com.adobe.dxml.Dao.BaselineReferenceDao;
import com.adobe.dxml.Dao.BaselineTopicListRefsDao;
import com.adobe.dxml.Dao.BaselineTopiclistRefDao;
import com.adobe.dxml.async.base.BaselineAsyncJobOptions;
import com.adobe.dxml.dto.BaselineAsyncJobResultDto;
import com.adobe.dxml.util.BaselineNotificationUtils;
import com.adobe.dxml.util.common.BaselineUtils;
import com.adobe.fmdita.baselines.BaselineRef;
import com.adobe.fmdita.baselines.BaselineVersionSelector;
import com.adobe.fmdita.baselines.VersionSelector;
import com.adobe.fmdita.common.VersionAndLabelUtils;
import com.adobe.guides.core.exception.DxmlInvalidResourceException;
import com.adobe.guides.core.exception.DxmlResourceNotFoundException;
import com.google.gson.Gson;

import java.text.MessageFormat;
import java.util.HashMap;
import java.util.Iterator;
import java.util.List;
import java.util.Map;

import javax.jcr.InvalidItemStateException;
import javax.jcr.RepositoryException;
import javax.jcr.Session;

import org.apache.commons.lang3.StringUtils;
import org.apache.sling.api.resource.ResourceResolver;
import org.apache.sling.event.jobs.Job;
import org.apache.sling.event.jobs.JobManager;
import org.json.JSONException;
import org.osgi.framework.Constants;
import org.osgi.service.component.annotations.Activate;
import org.osgi.service.component.annotations.Component;
import org.osgi.service.component.annotations.Reference;
import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

@Component(
    service=BaselineApplyLabelService.class,
    property={
            Constants.SERVICE_DESCRIPTION + "=Baseline apply label Handler",
            Constants.SERVICE_VENDOR + "=Adobe",
    }
)
public class BaselineApplyLabelService {

    private final Logger log = LoggerFactory.getLogger(BaselineApplyLabelService.class);

    @Reference
    private BaselineAsyncJobStatusService baselineAsyncJobStatusService;

    @Reference
    VersionAndLabelUtils manageLabelUtils;


    @Reference
    BaselineUtils baselineUtils;

    @Reference
    private JobManager jobManager;

    @Reference
    private BaselineReferenceService baselineReferenceService;

    // Built in activate. Both createTopicList methods serialize with it, so they need an activated
    // component.
    private Gson gson;

    @Activate
    public void activate() {
      this.gson = new Gson();
    }
    
    // Resolves the named baseline on sourcePath and turns its references into a topic list that
    // pins each path to the version the baseline recorded. It then labels those versions with
    // versionData false.
    public BaselineApplyLabelResultDao applyLabelInBaselineUsingBaselineRefs(String sourcePath, String baselineName, String label, Boolean useOnlyDirectRefs, Session session, ResourceResolver resolver) throws JSONException {
        String baslineSelectorString = baselineUtils.getBaselineSelectorString(baselineName);
        BaselineReferenceDao baselineReferenceDao = new BaselineReferenceDao(sourcePath, baslineSelectorString);
        VersionSelector versionSelector = baselineReferenceService.getVersionSelector(baselineReferenceDao.getSelectorString(),baselineReferenceDao.getSourcePath(), session);
        baselineReferenceDao.setSelector(versionSelector);
        // The selector is treated as a baseline selector. When it has no baseline, the path map
        // below is empty and the label call gets an empty list.
        BaselineVersionSelector baselineVersionSelector = (BaselineVersionSelector) versionSelector;
        // collect the baseline's references keyed by path
        HashMap <String, BaselineRef>refs = (baselineVersionSelector.getBaseline() != null) ? constructPathMapFromBaseline(
                baselineVersionSelector.getBaseline().getDirectRefs(),baselineVersionSelector.getBaseline().getIndirectRefs(), useOnlyDirectRefs): new HashMap<String,BaselineRef>();
        //construct json
        Boolean moveLabel = false;
        String json = createTopicListForBaseline(refs, moveLabel, label);

        //call apply label on the json
        return applyLabelInBaseline(json, false, session);
    }
    
    // Labels what a map references now: the refs come from getRefsOfAMap, and each one gets its
    // latest version rather than a version recorded in a baseline.
    public BaselineApplyLabelResultDao  applyLabelInMapUsingMapRefs(String sourcePath,String label, Boolean useOnlyDirectRefs, Session session, ResourceResolver resolver) throws JSONException {
    	String baslineSelectorString = baselineUtils.getBaselineLatestSelectorString();
    	BaselineReferenceDao baselineReferenceDao = new BaselineReferenceDao(sourcePath, baslineSelectorString);
    	VersionSelector versionSelector = baselineReferenceService.getVersionSelector(baselineReferenceDao.getSelectorString(),baselineReferenceDao.getSourcePath(), session);
    	baselineReferenceDao.setSelector(versionSelector);
    	List<String> refs = baselineReferenceService.getRefsOfAMap(session, sourcePath, useOnlyDirectRefs, resolver);
    	
    	 //construct json
        Boolean moveLabel = false;
        String json = createTopicListForMapRefs(refs, moveLabel, label, session);

        //call apply label on the json
        return applyLabelInBaseline(json, false, session);
    }

    // Keys refs by coPath and treats null lists as empty; for a repeated coPath the later put
    // replaces the earlier one.
    public HashMap<String, BaselineRef>constructPathMapFromBaseline(List<BaselineRef> directRefs, List<BaselineRef> indirectRefs, Boolean onlyDirectRefs) {
        HashMap<String, BaselineRef> refs = new HashMap<String, BaselineRef>();

        for(int i = 0; directRefs != null && i < directRefs.size(); i++) {
            BaselineRef bref = directRefs.get(i);
            refs.put(bref.coPath, bref);
        }

        // Indirect refs go in after direct ones, so an indirect ref sharing a coPath replaces the
        // direct entry; onlyDirectRefs true leaves them out.
        if(!onlyDirectRefs) {
            for(int i = 0; indirectRefs != null && i < indirectRefs.size(); i++) {
                BaselineRef bref = indirectRefs.get(i);
                refs.put(bref.coPath, bref);
            }

        }

        return refs;

    }
    
    // Turns each ref into an entry of coPath, activeVersion, label and moveLabel, and serializes
    // the list to a JSON array with Gson. Entries follow HashMap iteration order, which is not
    // defined.
    public String createTopicListForBaseline(HashMap<String,BaselineRef> refs, Boolean moveLabel, String label) {
    	BaselineTopicListRefsDao baselineTopicListRefsDao = new BaselineTopicListRefsDao();
        Iterator refsIterator = refs.entrySet().iterator();
        while (refsIterator.hasNext()) {
            Map.Entry mapElement = (Map.Entry)refsIterator.next();
            BaselineRef ref = (BaselineRef) mapElement.getValue();
            String path = ref.coPath;
            String version = ref.activeVersion;
            BaselineTopiclistRefDao baselineTopiclistRefDao = new BaselineTopiclistRefDao(path, version, label, moveLabel);

            baselineTopicListRefsDao.add(baselineTopiclistRefDao);

        }
        
        return gson.toJson(baselineTopicListRefsDao.getBaselineTopicListRefsDaoList());
        
    }
    
    // Builds the same JSON shape as createTopicListForBaseline, but looks up each path's latest
    // version.
    public String createTopicListForMapRefs(List<String> refs, Boolean moveLabel, String label, Session session) {
    	BaselineTopicListRefsDao baselineTopicListRefsDao = new BaselineTopicListRefsDao();
        for(String ref : refs) {
        	String path = ref;
            String version;
			try {
				version = baselineUtils.getLatestVersionOfAPath(ref, session);
			} catch (RepositoryException e) {
				log.warn("Unable to get version if the topic {}", ref, e);
				version = "";
			}
            // Paths without a version, such as unversionable files, are left out of the JSON
            // entirely.
            if(StringUtils.isBlank(version)) {
                log.debug("File {} is not versionable", ref);
                continue;
            }
            BaselineTopiclistRefDao baselineTopiclistRefDao = new BaselineTopiclistRefDao(path, version, label, moveLabel);

            baselineTopicListRefsDao.add(baselineTopiclistRefDao);
        }
        
        return gson.toJson(baselineTopicListRefsDao.getBaselineTopicListRefsDaoList());
        
    }


    // Chooses the label source. With useTopicList false and a baseline name, it uses that
    // baseline's refs; with useTopicList false and a blank name, it uses the map's latest refs.
    // With useTopicList true it uses json as given, and only in that case are json and versionData
    // read.
    public BaselineApplyLabelResultDao applyLabelInBaseline(String json, Boolean versionData, String sourcePath, String baselineName, String label, boolean useTopicList, Boolean useOnlyDirectRefs, Session session, ResourceResolver resolver) throws JSONException {

    	if(!useTopicList && !StringUtils.isBlank(baselineName)) {
    		return applyLabelInBaselineUsingBaselineRefs(sourcePath, baselineName, label, useOnlyDirectRefs, session, resolver);
    	}
    	else if(!useTopicList && StringUtils.isBlank(baselineName)) {
    		return applyLabelInMapUsingMapRefs(sourcePath, label, useOnlyDirectRefs, session, resolver);
    	}
    	else {
    		return applyLabelInBaseline(json, versionData, session);
    	}
        
    }
    // Performs the labeling and never throws for JSON or repository errors. Those errors are
    // logged and reported as result false with empty metadata; on success the result carries the
    // metadata that VersionAndLabelUtils returns.
    public BaselineApplyLabelResultDao applyLabelInBaseline(String json, Boolean versionData,
                                            Session session)  {
        Boolean result = false;
        BaselineApplyLabelResultDao baselineApplyLabelResultDao = null;
        Map<String, Object> metadata = new HashMap<String, Object>();
        try {
            metadata = manageLabelUtils.setLabelForABaseline(json, versionData, session);
            result = true;
        } catch (JSONException e) {
            log.info("Error: unable to apply label.", e);
            result = false;
        } catch (RepositoryException e) {
            log.info("Error: unable to apply label.", e);
            result = false;
        }

        // The result echoes the input json and versionData, so callers see what was sent.
        baselineApplyLabelResultDao = new BaselineApplyLabelResultDao(json, versionData, result,metadata);
        return baselineApplyLabelResultDao;
    }
 
    // Queues the labeling as a Sling job instead of running it. The source path must exist, and a
    // named baseline must not already be processing. The returned DTO, pending with the job id or
    // failed without one, is also stored through the status service.
    public BaselineAsyncJobResultDto createBaselineApplyLabelJob(String topiclist, Boolean versionData, String sourcePath, String baselineName, Boolean useTopicList, String label, Boolean useDirectRefs,
    		Session session, String userId) throws RepositoryException, DxmlInvalidResourceException {
    	
    	// Any exception in this check, including the invalid-path one thrown inside, leaves the
    	// method as DxmlResourceNotFoundException.
    	try {
    		if (!session.nodeExists(sourcePath)) {
        		log.warn("Error: source map {} does not exist", sourcePath);
        		throw new DxmlInvalidResourceException(sourcePath + " is invalid map path");
        	}
		}
        catch (Exception e) {
			log.warn("Error: ditamap does not exist",e);
			throw new DxmlResourceNotFoundException("Ditamap "+sourcePath+" is invalid");
		}
    	
    	// Null strings become empty so the job properties hold no null strings; the Boolean flags
    	// are stored as passed.
    	HashMap<String, Object> properties = new HashMap<String, Object>();
    	properties.put("user", userId);
    	properties.put("json", (topiclist != null) ? topiclist : "" );
    	properties.put("versiondata", versionData);
    	properties.put("baselinename", (baselineName != null) ? baselineName : "");
    	properties.put("path",sourcePath);
    	properties.put("statusPath", "baseline-apply-label-async-job");
    	properties.put("label", (label != null) ? label : "");
    	properties.put("usetopiclist", useTopicList);
    	properties.put("onlydirectrefs", useDirectRefs);
    	
        // String.valueOf stops MessageFormat from grouping the digits, so 12345 seconds gives
        // baseline-apply-label_12345 rather than a comma-separated number.
        String jobTitle = MessageFormat.format("{0}_{1}", "baseline-apply-label", String.valueOf(System.currentTimeMillis() / 1000));
        properties.put("slingevent:jobTitle", jobTitle);
        BaselineAsyncJobOptions baselineCreateJobOptions = new BaselineAsyncJobOptions(properties);
        Map<String, Object> jobProperties = baselineCreateJobOptions.getJobProperties();
        
        // Checked before addJob so that a baseline already being processed gets no second job.
        // InvalidItemStateException is a RepositoryException, which this method declares; a blank
        // name skips the check.
        if(!StringUtils.isBlank(baselineName) && baselineAsyncJobStatusService.isCurrentBaselineNodeInProcessingState(sourcePath, baselineName, session)) {
            throw new InvalidItemStateException("Baseline name for sourcepath " + sourcePath + " is already in processing state");
        }
        
        log.info("creating job for baseline apply label for sourcepath {} and baselinename {}", sourcePath, baselineName);
        // The job runs only where a Sling job consumer handles this topic.
        Job job = jobManager.addJob("com/adobe/dxml/baselinemanagelabels",jobProperties);

        BaselineAsyncJobResultDto baselineAsyncJobResultDto = null;
        // addJob returns null when the job could not be queued; both branches still build a DTO so
        // the outcome is recorded.
        if (job != null) {
            baselineAsyncJobResultDto = new BaselineAsyncJobResultDto(BaselineNotificationUtils.Status.PENDING, job.getId(), sourcePath);
            baselineAsyncJobResultDto.setBaselineJobType("baseline-apply-label");
            baselineAsyncJobResultDto.setUserId(userId);
            baselineAsyncJobResultDto.setBaselineName(baselineName);
            
        }
        else {
            baselineAsyncJobResultDto = new BaselineAsyncJobResultDto(BaselineNotificationUtils.Status.FAILURE, null, topiclist);
            baselineAsyncJobResultDto.setBaselineJobType("baseline-apply-label");
            baselineAsyncJobResultDto.setUserId(userId);
            baselineAsyncJobResultDto.setBaselineName(baselineName);
            
        }

        // Stored for both outcomes, so status lookups see failures as well as pending jobs.
        baselineAsyncJobStatusService.setBaselineJobDetails(baselineAsyncJobResultDto, session);

        return baselineAsyncJobResultDto;
    }
    
    // Trims spaces around each comma-separated label, e.g. " a , b" becomes "a,b". split drops
    // trailing empty pieces, so "a,b," becomes "a,b", while "a,,b" keeps its empty label.
    public String cleanUpLabels(String labelString) {
    	String[] labels = labelString.split(",");
		for(int j=0; j < labels.length; j++) labels[j]=labels[j].trim();
		return String.join(",", labels);
    	
    }
}
