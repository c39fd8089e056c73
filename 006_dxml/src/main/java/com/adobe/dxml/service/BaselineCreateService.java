package com.adobe.dxml.service;

import com.adobe.dxml.Dao.BaselineCreateGenericDao;
import com.adobe.dxml.Dao.BaselineDao;
import com.adobe.dxml.async.base.BaselineAsyncJobOptions;
import com.adobe.dxml.dto.BaselineAsyncJobResultDto;
import com.adobe.dxml.dto.BaselineCreationJobDto;
import com.adobe.dxml.dto.BaselineDto;
import com.adobe.dxml.util.BaselineNotificationUtils;
import com.adobe.dxml.util.common.BaselineUtils;
import com.adobe.fmdita.baselines.Baseline;
import com.adobe.fmdita.baselines.VersionSelector;
import com.adobe.fmdita.service.ConfigManagerUtil;
import com.adobe.fmdita.versioncontext.VersionContextManager;
import com.adobe.guides.core.exception.ApplicationException;
import com.adobe.guides.core.exception.DitaException;
import com.adobe.guides.core.exception.DxmlInvalidResourceException;

import java.text.MessageFormat;
import java.util.HashMap;
import java.util.LinkedHashMap;
import java.util.Map;

import javax.jcr.InvalidItemStateException;
import javax.jcr.ItemExistsException;
import javax.jcr.RepositoryException;
import javax.jcr.Session;
import javax.jcr.version.VersionException;

import org.apache.commons.lang3.StringUtils;
import org.apache.sling.api.resource.ResourceResolver;
import org.apache.sling.commons.osgi.PropertiesUtil;
import org.apache.sling.event.jobs.Job;
import org.apache.sling.event.jobs.JobManager;
import org.json.JSONException;
import org.osgi.framework.Constants;
import org.osgi.service.component.annotations.Component;
import org.osgi.service.component.annotations.Reference;
import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

@Component(service = BaselineCreateService.class,
property = {
    Constants.SERVICE_DESCRIPTION + "=Baseline create Job Handler",
    Constants.SERVICE_VENDOR + "=Adobe"        
   })
public class BaselineCreateService{

   private final Logger log = LoggerFactory.getLogger(BaselineObjectService.class);
   
   @Reference
   BaselineObjectService baselineObjectService;
   @Reference
   BaselineAsyncJobStatusService baselineAsyncJobStatusService;
   @Reference
   private JobManager jobManager;
   @Reference
   private BaselineUtils baselineUtils;

   @Reference
   ConfigManagerUtil configManagerUtil;

   public static final String FALSE="false";

   /**
    * This method finds the basline name for a particular baseline creation request
    *  algorithm used
    * if the overwrite flag is set to true then the incoming baseline name is considered 
    * otherwise the api to get the name from the backend is called based on source path and baseline title 
    * 
    * @param overwrite flag to overwrite the incoming baseline name
    * @param baselineNameFromRequest name of the baseline from the request 
    * @param sourcePath source path of the baseline object
    * @param baselineTitle title of the baseline
    * @param session current authenticated jcr session
    * @return String 
    * @throws DxmlInvalidResourceException
    * @throws RepositoryException
    * 
    * 
    */
   public String getBaselineNameForProcessing(boolean overwrite,String baselineNameFromRequest,String sourcePath,String baselineTitle,Session session)
         throws DxmlInvalidResourceException, RepositoryException {
      // The DAO is built only to ask the object service for a name; it is never saved here.
      BaselineDao tempBaselineDao=new BaselineDao(sourcePath, baselineTitle, null, true);
      String baselineNameFromService=null;
      log.info("fetching name for the new baseline with sourcepath {} and title {}",sourcePath, baselineTitle);
      // When overwrite is true the request name is returned unchanged, so it may be null and the
      // caller's isEmpty check would then throw a NullPointerException rather than the invalid
      // resource error.
      baselineNameFromService=overwrite?baselineNameFromRequest:baselineObjectService.getBaselineNameforSave(tempBaselineDao, null, StringUtils.EMPTY, session);
      return baselineNameFromService;
   }
   
   /**
    * creates the baseline job from the incoming request for baseline job creation and returns an asyncresult dto
    * 
    * This dto will have the job id for the baseline creation job, along with user and base path id
    * Meanwhile a dummy save operation is done for the requested baseline name with the isEdit flag set as true 
    * 
    * the job result dto is set in the status node of the baseline map node
    * 
    * @param sourcePath root sourece path for which the baseline is created
    * @param selector version selector for the requested baseline creation flow
    * @param baselineTitle title of the baseline if any
    * @param baselineNameFromRequest name of the baseline if any
    * @param overwrite flag for overwritting the baseline name
    * @param indirectPickAuto flag for picking auto version for indirect references
    * @param isDynamic flag for dynamic baseline creation
    * @param indirectPickLabels flag for picking labels for indirect references
    * @param session current authenticated jcr session
    * @param userId id of the user creating the baseline
    * @return BaselineAsyncJobResultDto
    * @throws DxmlInvalidResourceException
    * @throws RepositoryException
    * @throws JSONException 
    */
   public BaselineAsyncJobResultDto createBaselineJob(String sourcePath, String selector, String baselineTitle,
         String baselineNameFromRequest, boolean overwrite, boolean indirectPickAuto, boolean isDynamic, 
         boolean indirectPickLabels, Session session, String userId)
         throws DxmlInvalidResourceException, RepositoryException, JSONException {
      BaselineCreationJobDto baselineDto=new BaselineCreationJobDto(sourcePath, selector,  baselineTitle,
           baselineNameFromRequest,  overwrite,  indirectPickAuto, isDynamic,  indirectPickLabels,userId,false);      
      BaselineAsyncJobResultDto baselineAsyncJobResultDto=createBaselineJob(baselineDto,  session);

      return baselineAsyncJobResultDto;

   }

   /**  
    * This is the actual core method for baseline creation job creation 
    * checks for baseline name 
    * checks for baseline is in processing state from otherr thread
    * resets the previous job status if the baseline already exists
    * creating an outer baseline dao to save dummy object data 
    * setting the necessary properties in the job info
    * creates a job 
    * creates the result asyncjobdto object
    * saves the asyncjobsto in the baseline map,status node
    * 
    *  
    * @param baselineCreationJobDto input dto from ui request
    * @param session current authenticated jcr session
    * @return BaselineAsyncJobResultDto
    * @throws DxmlInvalidResourceException
    * @throws RepositoryException
    * @throws JSONException
    */
   public BaselineAsyncJobResultDto createBaselineJob(BaselineCreationJobDto baselineCreationJobDto,
         Session session) throws DxmlInvalidResourceException, RepositoryException, JSONException {

      //extract info from the dto
      String sourcePath = baselineCreationJobDto.getSourcePath();
      String baselineTitle=baselineCreationJobDto.getBaselineTitle();
      String userId=baselineCreationJobDto.getUserId();
      boolean isDuplicate=baselineCreationJobDto.isDuplicate();
      //finds the baseline name to save
      //review needed, what if the request to overwware old baseline comes in between
      String baselineNameFromService=getBaselineNameForProcessing(baselineCreationJobDto.isOverwrite(), baselineCreationJobDto.getBaselineName(), sourcePath, baselineTitle, session);
      
      // An empty name stops the flow before any job, status reset or placeholder save happens, so
      // nothing is left half written.
      if(baselineNameFromService.isEmpty())
      {
         log.debug("Baseline name for sourcepath {} is invalid",sourcePath);
         throw new DxmlInvalidResourceException("Baseline name for sourcepath " +sourcePath+" is invalid");
      }
            
      //check if baseline node already exists in processing state
      boolean isBaselineProcessing= baselineAsyncJobStatusService.isCurrentBaselineNodeInProcessingState(sourcePath, baselineNameFromService, session);
      // A second request for the same source path and name is refused while the first is still
      // processing, which keeps two jobs from writing the same baseline node.
      if(isBaselineProcessing)
      {
         log.debug("Baseline name for sourcepath {} is already in processing state",sourcePath);
         throw new InvalidItemStateException("Baseline name for sourcepath " +sourcePath+" is already in processing state");
      }
      
      //if a baseline already exists with the same name, reset its previous job status
    
      if(baselineUtils.doesBaselineExistUnderMap(sourcePath,baselineNameFromService,session))
      {
         // Only an existing baseline has a status to reset; a new name skips this so no status
         // data is created before the job exists.
         log.info("resetting the previous job status");
         baselineAsyncJobStatusService.resetBaselineStatus(session,sourcePath,baselineNameFromService);
      }
     
      log.debug("baseline name being used is {}",baselineNameFromService);
      //create the values for the job property
      HashMap<String,Object> valueMap=new HashMap<String,Object>();
      valueMap.put("user",userId);
      valueMap.put("baselinename",baselineNameFromService);
      // The job property map gets an empty string rather than null when no title was given, so the
      // job always receives a title key.
      valueMap.put("baselinetitle",baselineTitle!=null?baselineTitle:StringUtils.EMPTY);
      valueMap.put("path",sourcePath);
      valueMap.put("createifmissing",true);
      //setting the baseline is edit as true, asbaseline creation will always be an edit
      valueMap.put("isbaselineedit",true);
      valueMap.put("isdynamic",baselineCreationJobDto.isDynamic());
      valueMap.put("indirectpickauto",baselineCreationJobDto.isIndirectPickAuto());
      valueMap.put("indirectpicklabels",baselineCreationJobDto.isIndirectPickLabels());
      
      if(isDuplicate){
         // The status path decides which status node the job reports to, so duplicate and create
         // requests keep separate status trails.
         valueMap.put("statusPath","baseline-duplicate-async-job");
      } else{
         valueMap.put("statusPath","baseline-create-async-job");
      }
   
      //falls back to the latest selector when the request has none
      valueMap.put("selectorstring",baselineCreationJobDto.getSelector()!=null?baselineCreationJobDto.getSelector():baselineUtils.getBaselineLatestSelectorString());
      // The job title carries the epoch time in whole seconds, so a job added at 1700000000123 ms
      // gets the suffix 1700000000; two jobs in the same second share a title.
      String jobTitle= MessageFormat.format("{0}_{1}","baseline-create-notification",String.valueOf(System.currentTimeMillis() / 1000));
      valueMap.put("slingevent:jobTitle",jobTitle);
      
      BaselineAsyncJobOptions baselineCreateJobOptions=new BaselineAsyncJobOptions(valueMap);
      Map<String,Object> jobProperties= baselineCreateJobOptions.getJobProperties();
      log.info("creating job for baseline creation for sourcepath {} and baselinename {}",sourcePath,baselineNameFromService);
      log.debug("job properties being used are {}",jobProperties.toString());
      // The job is queued before the placeholder save below, so the job may start before that save
      // is done; the placeholder marks which versions belong to this baseline while the job is
      // pending.
      Job baselineCreationJob=jobManager.addJob("com/adobe/dxml/baselinecreate", jobProperties);
      
       
      //dummy save operation        
      this.dummySaveBaselineObject(sourcePath, baselineNameFromService, baselineTitle, session);

      // This runs after the placeholder save because it copies into the baseline object that the
      // save has just created or updated.
      baselineObjectService.copyTempObjectToBaselineObjectIfDynamic(sourcePath, baselineNameFromService, session, baselineCreationJobDto.isDynamic());

      BaselineAsyncJobResultDto baselineCreateDto=null;
      String baselineJobType= "baseline-create";
      if(isDuplicate){
         //change baseline async job type here
         baselineJobType= "baseline-duplicate";
      }
      // A null job means the job manager did not accept the job; the result is then recorded as
      // FAILURE with no job id and no baseline name, but the placeholder saved above stays in
      // place.
      if(baselineCreationJob!=null) {
         log.debug("created a pending job with job id {} and source {} ",baselineCreationJob!=null?baselineCreationJob.getId():"",sourcePath);
         baselineCreateDto=new BaselineAsyncJobResultDto(BaselineNotificationUtils.Status.PENDING, baselineCreationJob.getId(), sourcePath);
         baselineCreateDto.setBaselineName(baselineNameFromService);
         baselineCreateDto.setBaselineJobType(baselineJobType);
         baselineCreateDto.setUserId(userId);
      }
      else{
         log.debug("creating job failed for source {} ",sourcePath);
         baselineCreateDto=new BaselineAsyncJobResultDto(BaselineNotificationUtils.Status.FAILURE, null, sourcePath);
         baselineCreateDto.setBaselineJobType(baselineJobType);
         baselineCreateDto.setUserId(userId);
      }
      log.debug("setting initial job details in the node {} ",sourcePath);
      // The result is written to the status node in both the pending and the failure case, so the
      // caller can always poll this status.
      baselineAsyncJobStatusService.setBaselineJobDetails(baselineCreateDto, session);
      
      
      return baselineCreateDto;
     
   }

   /**
    * creates the top level baseline dao which will be saved temporarily till the baseline creation is in process or in pending state
    * sets the baseline name and used as a placeholder to identfy which versions belong to the current baseline
    * 
    * @param sourcePath source path of the baseline object being pulled in
    * @param baselineName name of the baseline being passed as object 
    * @param baselineTitle title of the baseline being passed
    * @param session current authenticated jcr session
    */
   public void dummySaveBaselineObject(String sourcePath,String baselineName,String baselineTitle,Session session){

      // A RepositoryException from the save or the session save is caught and only logged at warn
      // level, so callers are never told the placeholder is missing.
      try {

         BaselineDao baselineInfoDao=new BaselineDao(sourcePath, baselineName, true);
         baselineInfoDao.setCreateIfMissing(true);
         baselineInfoDao.setBaselineName(baselineName);
         baselineInfoDao.setBaselineTitle(baselineTitle);
         // Set the current user acting on the baseline 
         baselineInfoDao.setUser(session.getUserID());
         BaselineDto baselineDto=new BaselineDto();
         baselineDto=baselineObjectService.saveBaseline(baselineInfoDao, session, baselineDto);
         // The session is saved here, so the placeholder and any other pending changes in the
         // session are persisted at this point, before the job finishes.
         session.save();
      } catch (RepositoryException e) {
         log.warn("Error in saving dummy object");
      }
     

   }
   
   // Builds the direct and indirect version contexts from one label and then creates the baseline
   // with them; the returned DAO holds both contexts and the created node name.
   public BaselineCreateGenericDao createBaseline(Session session, String path, String baselineName,String baselineTitle,
   String sprintId, boolean doNotCreateDirect ,boolean pickAuto, boolean isOverwrite, boolean isDynamic,   ResourceResolver resolver ,
   String user ) throws ApplicationException {
  
      log.debug("creating a baseline for labels for path {} , node name {} , titel {}, label {} , donotcreate {},pickAuto{},isOverwrite{} isDynamic{}",path,baselineName,baselineTitle,sprintId,doNotCreateDirect?"true":"false",pickAuto?"true":"false",isOverwrite?"true":"false",isDynamic?"true":"false");
      LinkedHashMap<String, Object> directContext=new LinkedHashMap<String, Object>();
      LinkedHashMap<String, Object> indirectContext=new LinkedHashMap<String, Object>();
      // Without doNotCreateDirect, direct references take the label and may fall back to the
      // latest version; with it, the label alone is used.
      if(!doNotCreateDirect) {
         //map v1: direct: sprint or LATEST
         log.debug("pick label if not then fallback to label for direct");
        
         directContext.put(VersionContextManager.LABEL,sprintId);
         directContext.put(VersionContextManager.LATEST,true);
         
      } else {
         log.debug("do not fallbaack to latest for direct");
         directContext.put(VersionContextManager.LABEL,sprintId);
         
      }

      // Indirect references always use the label; pickAuto adds automatic picking with a null
      // value, and otherwise they fall back to the latest version.
      if(pickAuto) {
         log.debug("for indirect pick auto ");
         indirectContext.put(VersionContextManager.LABEL, sprintId);
         indirectContext.put(VersionContextManager.PICK_AUTOMATICALLY, null);
      }else {
         log.debug("for indirect pick latest ");
         indirectContext.put(VersionContextManager.LABEL, sprintId);
         indirectContext.put(VersionContextManager.LATEST, true);
      }

      log.debug("direct context {} ",directContext);
      log.debug("indirect context {} ",indirectContext);
		String baselineNode = createBaselineGeneric(resolver, session, path, baselineName, baselineTitle, directContext, indirectContext, isOverwrite, user);
		log.debug("baseline name created {} ",baselineNode);
      return new BaselineCreateGenericDao(directContext, indirectContext, baselineNode);
   }
   
   public Baseline createBaselineForVersionSelector(Session session, String path, String name,
         String title, VersionSelector selector, Boolean autoCreateVersion,
         Boolean isDynamic, ResourceResolver resolver) throws ApplicationException,
         DxmlInvalidResourceException, ItemExistsException, DitaException, VersionException {
      log.debug("creating baseline for version selector for path {}  ",path);

      Baseline baseline = com.adobe.fmdita.baselines.BaselineUtils.createBaselineForVersionSelector(session, path, name, title,selector,autoCreateVersion, isDynamic, resolver);

      return baseline;
   }

   public String createBaselineGeneric(ResourceResolver resourceResolver, Session session, String path,String baselineName,
   String baselineDescription,LinkedHashMap<String,Object> directContext, LinkedHashMap<String,Object> indirectContext,Boolean overwrite,String user) throws ApplicationException{
      String baselineNode=null;
      try {
         log.debug("creating baseline with context for path {} and baseline node {} ",path,baselineName);
         // A missing or unreadable config value turns into false, so versions are not created
         // automatically unless the config says so.
         Boolean autoCreateConfig=PropertiesUtil.toBoolean(configManagerUtil.getConfig("fm2dita.auocreateversion"), false);

         baselineNode = com.adobe.fmdita.baselines.BaselineUtils.createBaselineGeneric(resourceResolver, session, path, baselineName, baselineDescription, autoCreateConfig, directContext,indirectContext,overwrite,user);
      } catch (Exception e) {
        
         // Any failure, checked or unchecked, is wrapped in one ApplicationException, and the
         // cause is kept in it.
         throw new ApplicationException("unable to create baseline",e);
      }
      return baselineNode;
   }
}
