package com.adobe.dxml.service;

import com.adobe.aem.guides.utils.JsonUtils;
import com.adobe.dxml.Dao.BaselineReferenceDao;
import com.adobe.dxml.dto.BaselineDependencyDiffDto;
import com.adobe.dxml.dto.BaselineReferenceDto;
import com.adobe.dxml.util.common.BaselineUtils;
import com.adobe.fmdita.baselines.VersionSelector;
import com.adobe.guides.core.exception.DxmlInvalidResourceException;

import java.util.HashMap;
import java.util.List;
import java.util.Map;

import javax.jcr.Node;
import javax.jcr.RepositoryException;
import javax.jcr.Session;

import org.apache.sling.api.resource.ResourceResolver;
import org.osgi.framework.Constants;
import org.osgi.service.component.annotations.Component;
import org.osgi.service.component.annotations.Reference;
import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

@Component(service = BaselineDependencyDiffService.class, property = {
      Constants.SERVICE_DESCRIPTION + "=Baseline dependency difference handler",
      Constants.SERVICE_VENDOR + "=Adobe"
})
public class BaselineDependencyDiffService {
   @Reference
   BaselineReferenceService baselineReferenceService;
   @Reference
   BaselineDitaInfoService baselineDitaInfoService;
   @Reference
   BaselineUtils utils;

   private final static Logger log = LoggerFactory.getLogger(BaselineDependencyDiffService.class);

   /**
    * steps to create the diff 
    * sets the uuid of the requested path on the dto
    * creates the selector string for the old version
    * fetches the references for this selector
    * creates the old references map 
    * 
    * creates the selector string for the new version
    * fetches the references for this selector
    * creates the new references map 
    * 
    * references only present in the new map are added as new dependencies
    * references only present in the old map are added as removed dependencies
    * 
    * @param baselineDependencyDiffObj dto holding the path and versions, filled with the diff
    * @param session current authenticated jcr session
    * @param resourceResolver resource resolver
    */
   public void getDependencyDiff(BaselineDependencyDiffDto baselineDependencyDiffObj,Session session,ResourceResolver resourceResolver) throws Exception {

      //first lets get uuid for the the current resource, which is requested for the diff 
      baselineDependencyDiffObj.setUuid(baselineDitaInfoService.getUUidWithExtension(baselineDependencyDiffObj.getPath(), session));
      //create selector for the selection
      String oldVersionSelector = utils.getSelectorStringForVersion(baselineDependencyDiffObj.getOldVersion());
      log.info("selector string for old version {} ",oldVersionSelector);
      // The references for each version are keyed by node path, so the diff compares paths, not
      // uuids; a path kept with a changed uuid is not reported.
      List<com.adobe.fmdita.uuid.Reference> oldReferenceList=getReferenceList( oldVersionSelector , baselineDependencyDiffObj.getPath(), session, resourceResolver);

      HashMap<String,BaselineReferenceDto> oldReferenceSetGuidMap = new HashMap<String,BaselineReferenceDto>();
      for (com.adobe.fmdita.uuid.Reference reference : oldReferenceList) {
         Node node = reference.getNode(session);
         // A reference whose node does not resolve in this session is left out of the map, so it
         // never shows up as either added or removed.
         if (node != null) {
            // A second reference to the same path overwrites the first entry, so each path is
            // counted once.
            oldReferenceSetGuidMap.put(node.getPath(),new BaselineReferenceDto(node.getPath(), getUuidFromNode(node,session)));
         }
      }
      log.debug("old references {} ",JsonUtils.getInstance().getJson(oldReferenceSetGuidMap));
      String newSelector = utils.getSelectorStringForVersion(baselineDependencyDiffObj.getNewVersion());
      log.debug("new selector for dep diff {} ", newSelector);
      List<com.adobe.fmdita.uuid.Reference> newReferenceList = getReferenceList(newSelector, baselineDependencyDiffObj.getPath(), session, resourceResolver);
      HashMap<String, BaselineReferenceDto> newReferenceSetGuidMap = new HashMap<String, BaselineReferenceDto>();
      for (com.adobe.fmdita.uuid.Reference reference : newReferenceList) {
         Node node = reference.getNode(session);
         if (node != null) {
            String nodePath = node.getPath();
            newReferenceSetGuidMap.put(node.getPath(), new BaselineReferenceDto(node.getPath(),getUuidFromNode(node,session)));  
            // Add the new dependencies which weren't present in the old dependencies in the dto obj
            if (!oldReferenceSetGuidMap.containsKey(nodePath)) {
               baselineDependencyDiffObj.addNewDependency(newReferenceSetGuidMap.get(nodePath));
            }
         }
      }
      log.debug("new references {} ",JsonUtils.getInstance().getJson(newReferenceSetGuidMap));
      log.debug("new dependencies {} ",JsonUtils.getInstance().getJson(baselineDependencyDiffObj));
      // Add the removed dependencies which weren't present in the new dependencies in the dto obj
      for (Map.Entry mapElement : oldReferenceSetGuidMap.entrySet()) {
         String oldNodePath = (String) mapElement.getKey();
         if (!newReferenceSetGuidMap.containsKey(oldNodePath)) {
            baselineDependencyDiffObj.addRemovedDependency(oldReferenceSetGuidMap.get(oldNodePath));
         }
      }
      log.debug("removed dependencies {} ",JsonUtils.getInstance().getJson(baselineDependencyDiffObj));
   }

   // The uuid is returned without its extension; a null node fails with an exception rather than
   // giving a null uuid.
   public String getUuidFromNode(Node node,Session session) throws DxmlInvalidResourceException, RepositoryException{
      String uuid=null;
      if(node!=null) {
         String  uuidWithExtension= baselineDitaInfoService.getUUidWithExtension(node.getPath(),session);
         uuid=baselineDitaInfoService.getUUidWithoutExtension(uuidWithExtension);
      }else {
         log.warn("Error: node is null while trying to fetch uuid for diff info");
         throw new DxmlInvalidResourceException("node is null while trying to fetch uuid for diff info");
      }
      return uuid;
   }

   public List<com.adobe.fmdita.uuid.Reference> getReferenceList( String selector , String basePath, Session session, ResourceResolver resourceResolver) throws Exception {
      
       //create the dao object to be passed 
       BaselineReferenceDao baselineReferenceDao = new BaselineReferenceDao(basePath, selector);
       // create a version selector out of the incoming selector, for restricting the search
       VersionSelector versionSelector=baselineReferenceService.getVersionSelector(selector, basePath, session);

       baselineReferenceDao.setSelector(versionSelector);
       // The last argument passed is false; the result DAO replaces the one built here, and its
       // reference list is what gets returned.
       baselineReferenceDao = baselineReferenceService.getReferencesForPath(baselineReferenceDao, session, resourceResolver,false);
       log.debug("reference list references {} ",JsonUtils.getInstance().getJson(baselineReferenceDao));
       return baselineReferenceDao.getReferences();
  }

}
