/*
 * Checks whether any asset under a set of folder paths carries a drive lock, using the
 * QueryBuilder. For each folder it builds a predicate map that matches dam:Asset nodes under the
 * path whose jcr:content/cq:drivelock property is set. It runs that query and stops at the first
 * folder with a match.
 */
package com.adobe.fmdita.xmleditor.config;

import com.adobe.fmdita.common.ClosableQuery;
import com.day.cq.search.PredicateGroup;
import com.day.cq.search.Query;
import com.day.cq.search.QueryBuilder;
import com.day.cq.search.result.SearchResult;

import java.util.HashMap;
import java.util.Map;

import javax.jcr.Session;

import org.apache.felix.scr.annotations.Component;
import org.apache.felix.scr.annotations.Service;
import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

@Component(metatype = false, immediate = true)
@Service(FolderQuery.class)
public class FolderQuery {

	protected static final Logger LOG = LoggerFactory.getLogger(FolderQuery.class);

	public Boolean hasCheckedOutContent(Session session, QueryBuilder builder, String[] folderPaths) {
		Boolean hasCheckedOut = false;
		// One map is reused for every folder and cleared on each pass, so no predicate carries
		// over from the previous path.
		Map<String, String> dlm = new HashMap<String, String>();
		try{
			
			// A null builder returns false without running any query.
			if (builder == null) {
				LOG.warn("Error: QueryBuilder is null");
	            return hasCheckedOut;
	        }
			
			for (String path : folderPaths) {
				dlm.clear();
		        dlm.put("path", path);
		        dlm.put("type", "dam:Asset");	
		        dlm.put("1_property", "jcr:content/cq:drivelock");
		        dlm.put("1_property.operation", "like");
		        // LIKE with "%" matches any value, so the predicate selects assets on which the
		        // property exists at all.
		        dlm.put("1_property.value", "%");

				Query query = builder.createQuery(PredicateGroup.create(dlm), session);
				
				try (ClosableQuery closeableQuery = new ClosableQuery(query)) {
					SearchResult result = closeableQuery.getResults();						
					
					if (result.getTotalMatches() > 0) {
						hasCheckedOut = true;	// Only indicates that there are checked out files
	    				return hasCheckedOut;
					}
				} catch (Exception e) {
					LOG.warn("Error: in collecting the query result ", e);
				}
			}
		} catch (Exception e) {
			// Errors outside the per-query block, such as a null folder array, are logged and give
			// false.
			LOG.warn("Error: in creating the query ", e);
		}
		return hasCheckedOut;
	}
}
