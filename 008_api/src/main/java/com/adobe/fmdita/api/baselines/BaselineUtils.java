/*
 * Wraps the baseline operations of the core baseline utility for API callers, turning the core
 * library's checked exceptions into GuidesApiException. Both createBaseline variants first refresh
 * the shared static auto-create setting from configuration and then call the core creator. They
 * then stamp the new baseline node's schema version through fixOldBaselines. Labels can then be
 * applied to or deleted from a named baseline, or listed for a path, by plain delegation.
 */
package com.adobe.fmdita.api.baselines;

import com.adobe.fmdita.api.Services;
import com.adobe.fmdita.api.exception.GuidesApiException;
import com.adobe.fmdita.baselines.Baseline;
import com.adobe.fmdita.service.ConfigManagerUtil;
import com.adobe.fmdita.service.OSGIServiceUtil;
import com.adobe.fmdita.versioncontext.VersionContextManager;
import com.adobe.guides.core.exception.ApplicationException;
import com.adobe.guides.core.exception.DxmlInvalidResourceException;

import java.util.Date;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;

import javax.jcr.Node;
import javax.jcr.RepositoryException;
import javax.jcr.Session;

import org.apache.commons.lang.StringUtils;
import org.apache.jackrabbit.oak.commons.PropertiesUtil;
import org.apache.sling.api.resource.ResourceResolverFactory;
import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

public class BaselineUtils {


    /**
     * Overwritten at the start of every createBaseline call and passed to the core creator; false
     * when the setting is absent.
     */
    private static boolean autoCreateConfig;

	private static ConfigManagerUtil cfgMgr;

	
	private static final Logger log = LoggerFactory.getLogger(BaselineUtils.class);
	/**
	 * A null map is replaced by a new one, and an empty map is filled in place, so a caller's
	 * empty map is changed by this call; a non-empty map is used unchanged.
	 */
	public static String createBaseline(Session session,String path,String title,String label,LinkedHashMap directContextMap,LinkedHashMap indirectContextMap) throws GuidesApiException {
		log.info("[AEM GUIDES][JAVA API] create baseline by label called");
		try {
			populateAutoCreateConfig();
			ResourceResolverFactory resolverFactory = Services.getInstance().getResourceResolverFactory();
			
			if(directContextMap==null) {
				directContextMap = new LinkedHashMap();
			}
			// Default direct context selects the given label, marked LATEST.
			if(directContextMap.isEmpty()) {
				directContextMap.put(VersionContextManager.LABEL, label);
		        directContextMap.put(VersionContextManager.LATEST, true);
			}
			if(indirectContextMap==null) {
				indirectContextMap = new LinkedHashMap();
			}
			// Default indirect context selects the given label and puts PICK_AUTOMATICALLY with a
			// null value.
			if(indirectContextMap.isEmpty()) {
				indirectContextMap.put(VersionContextManager.LABEL, label);
		        indirectContextMap.put(VersionContextManager.PICK_AUTOMATICALLY, null);
			}
			
			// The session's user ID is passed as the final argument to the core creator.
			String baselineName = com.adobe.fmdita.baselines.BaselineUtils.createBaselineGeneric(resolverFactory,  session,  path,  title,  autoCreateConfig, directContextMap, indirectContextMap, session.getUserID());

			// Runs only after creation returns a name; failures inside it are logged rather than
			// thrown, so a created baseline is still returned.
			fixOldBaselines(path, baselineName, session);
			return baselineName;

		} catch (RepositoryException | DxmlInvalidResourceException | ApplicationException e) {
			throw new GuidesApiException("unable to create baseline ", e);

		}
    }

	/**
	 * Date-based variant; it takes no context maps and otherwise follows the same config, create
	 * and schema-stamp steps.
	 */
	public static String createBaseline(Session session,String path,String title,Date versionDate)  throws GuidesApiException {
		log.info("[AEM GUIDES][JAVA API] create baseline by date and time called");
		try {
			populateAutoCreateConfig();
			ResourceResolverFactory resolverFactory = Services.getInstance().getResourceResolverFactory();
			
			String baselineName = com.adobe.fmdita.baselines.BaselineUtils.createBaselineForGivenDateAndTime(resolverFactory,  session,  path,  title,  versionDate,  autoCreateConfig);

			fixOldBaselines(path, baselineName, session);
			return baselineName;

		} catch (RepositoryException | DxmlInvalidResourceException | ApplicationException e) {
			throw new GuidesApiException("unable to create baseline ", e);

		}
    }
	
	 /**
	  * Unlike the create methods, this neither logs nor reads the auto-create setting.
	  */
	 public static void applyLabel(Session session,String path,String baselineName,String label) throws GuidesApiException {
		 try {
			com.adobe.fmdita.baselines.BaselineUtils.applyLabelToVersionsInBaseline( session, path, baselineName, label);

		} catch (RepositoryException | ApplicationException e) {
			throw new GuidesApiException("unable to apply label ", e);
		}
	 }
	
	
	 // Sets the schema version of the created baseline to 4.0
	 private static void fixOldBaselines(String path, String baselineName, Session session) throws RepositoryException {
		 
		 // Errors while reading or rewriting the baseline only produce a warning. The finally
		 // block still saves, and it saves every pending change on the session, not just this one;
		 // a failing save throws RepositoryException.
		 try {
			 // Null or empty names skip the update.
			 if(StringUtils.isNotEmpty(baselineName)) {
		         String baseLinePath = com.adobe.fmdita.baselines.BaselineUtils.getBaselineNodePath(path, baselineName);
		        
		         
		         
		         Node baselineNode = null;
		         // A baseline path that does not exist is skipped silently.
		         if(session.nodeExists(baseLinePath)) {
		        	 baselineNode = session.getNode(baseLinePath);
		        	 
		        	 Baseline bl = Baseline.getFromNode(baselineNode, session,false);
		        	 // String.valueOf(4.0) yields "4.0".
		        	 bl.schemaVersion = String.valueOf(4.0);
		 		    bl.saveToNode(baselineNode, session);
		        }
			 }
	      	}
			catch(Exception e) {
				log.warn("Failed to update baseline schema version ",e);
			}finally {
	    	  if(session!=null && session.hasPendingChanges()) {
	    		  session.save();
	    	  }
	      }
	 }

	/**
	 * Returns the core method's map unchanged; only RepositoryException is wrapped.
	 */
	public static Map<String, String> deleteLabel(Session session, String path, String baselineName,
			String label) throws GuidesApiException {
		log.info("[AEM GUIDES][JAVA API] deleteLabel called");

		 try {
				return com.adobe.fmdita.baselines.BaselineUtils.deleteLabelInBaseline(session,  path,  baselineName,  label);

	
			} catch (RepositoryException e) {
				throw new GuidesApiException("unable to delete label ", e);
	
			}
	}

	/**
	 * Declares no checked exceptions and adds no wrapping.
	 */
	public static List<String> getLabels(Session session, String path) {
		log.info("[AEM GUIDES][JAVA API] getLabels called");
		return com.adobe.fmdita.baselines.BaselineUtils.getAllLabels(session,  path);
	}
	
	

	 /**
	  * Looks up the config service again on each call and reads the key exactly as spelled.
	  */
	 private static void populateAutoCreateConfig() {
			cfgMgr = OSGIServiceUtil.getService(BaselineUtils.class, ConfigManagerUtil.class);
			autoCreateConfig = PropertiesUtil.toBoolean(cfgMgr.getConfig("fm2dita.auocreateversion"), false);

	}
}
