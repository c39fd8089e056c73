/*
 * Builds reference reports for DITA maps, stores them in the JCR, and schedules their periodic
 * regeneration. PrepareReports collects a map's direct topicref and keyref dependencies.
 * AddReferencesToReports sorts each topic's references into resolved paths, missing images and
 * missing links. PrepareReports then derives an inverted used-in map and writes all four as JSON
 * on a per-map data node under /var/dxml/ditareports. ScheduleReportsFor registers a repeating job
 * that runs PrepareReports and stores the job id on a shared metadata node, which
 * UnscheduleReportsFor reads to cancel the job.
 */
package com.adobe.fmdita.reports;

import com.adobe.fmdita.common.ClosableState;
import com.adobe.fmdita.common.DependencyParser;
import com.adobe.fmdita.common.DirectDependencyParser;
import com.adobe.fmdita.common.FileUtils;
import com.adobe.fmdita.common.NodeUtils;
import com.adobe.fmdita.common.PathUtils;
import com.adobe.fmdita.service.JobScheduler;
import com.adobe.guides.core.exception.ApplicationException;
import com.day.cq.rewriter.linkchecker.ExternalLinkChecker;
import com.google.gson.Gson;

import java.io.Serializable;
import java.util.ArrayList;
import java.util.Date;
import java.util.HashMap;
import java.util.Iterator;
import java.util.LinkedList;
import java.util.List;
import java.util.Map;
import java.util.UUID;

import javax.jcr.Node;
import javax.jcr.NodeIterator;
import javax.jcr.Session;
import javax.jcr.query.Query;
import javax.jcr.query.QueryManager;
import javax.jcr.query.QueryResult;

import org.apache.sling.api.resource.ResourceResolver;
import org.apache.sling.commons.scheduler.Job;
import org.apache.sling.commons.scheduler.JobContext;
import org.apache.sling.jcr.api.SlingRepository;
import org.json.JSONArray;
import org.json.JSONObject;
import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

public class DitaReports {

	/**
	 * Chooses the base that a relative reference is resolved against: the referencing topic for
	 * TOPIC_REF, the ditamap for KEY_REF.
	 */
	private enum ReferenceType{
		TOPIC_REF,
		KEY_REF,
	};
	
	protected final Logger log = LoggerFactory.getLogger(this.getClass());
	
	protected ResourceResolver resourceResolver;
	protected SlingRepository repository;
	protected ExternalLinkChecker externalLinkChecker;
	
	/**
	 * The link checker may be null; web URLs are then neither checked nor reported as missing.
	 */
	public DitaReports(ResourceResolver _resourceResolver, SlingRepository _repository, ExternalLinkChecker _externalLinkChecker) {
		resourceResolver = _resourceResolver;
		repository = _repository;
		externalLinkChecker = _externalLinkChecker;
	}

	
	
	/**
	 * The job first fires five seconds after this call and then repeats with _periodicTime. A
	 * later call replaces the stored job id, so UnscheduleReportsFor can only cancel the newest
	 * job.
	 */
	public void ScheduleReportsFor(String _ditamap, long _periodicTime, JobScheduler _scheduler) {
		
		Session session = null;
		try {
			// This caller-side session is only used to write the job id; the job itself opens its
			// own service-user session.
			session = resourceResolver.adaptTo(Session.class);
			
			final long absoluteTime = System.currentTimeMillis();
	        final Date fireDate = new Date();
	        fireDate.setTime(absoluteTime + 5000);

	        // The job reads this map back through jobContext when it runs, so a null or empty path
	        // means "every ditamap".
	        final Map<String, Serializable> config = new HashMap();
	        config.put("reportsDitamapPath", _ditamap);

	        final Job job = new Job() {
	        	
	           // PrepareReports catches its own errors, so one failing map does not stop the loop.
	           // Only a session or query failure ends the run, and that is logged at debug level.
	           public void execute(final JobContext jobContext) {
	              Session session = null;
	              try 
	              {
	            	  try(ClosableState state = new ClosableState("fmdita-serviceuser", repository, null))
	            	  {
		            	  session = state.getSession();
		            	  
		            	  final Map<String, Serializable> config = jobContext.getConfiguration();
		            	  // The ditamap path is read from the job configuration at run time rather
		            	  // than from the enclosing parameter. A null entry stands for every ditamap.
		            	  String ditamap = (String) config.get("reportsDitamapPath");
		            	  
		            	  // Without a ditamap, reports are prepared for every ditamap in the DAM
		            	  if (ditamap == null || ditamap.isEmpty()) {
		            	  
			            	  QueryManager qm = session.getWorkspace().getQueryManager();
	
			            	  // Matches every dam:Asset under /content/dam whose name ends in
			            	  // .ditamap. PrepareReports opens a fresh session for each result.
			            	  String s = "SELECT * FROM [dam:Asset] WHERE ISDESCENDANTNODE([/content/dam]) AND Name() LIKE '%.ditamap'";
			    	          Query q = qm.createQuery(s, Query.JCR_SQL2);
	
			    	          QueryResult res = q.execute();
			    	          NodeIterator nodeIter = res.getNodes();
			    	          while(nodeIter.hasNext()){
			    	        	  Node node = nodeIter.nextNode();
	
			    	        	  PrepareReports(node.getPath());
			    	          }
		            	  } else {
							  PrepareReports(ditamap);
						  }
	            	  }
	              } catch (Exception e) {
	        		  log.debug("Failed to start Dita Reports Workflow.");
	        	  }
	           }
	        };

	        // The metadata node is fetched or created before scheduling, so a repository failure
	        // here leaves no job scheduled.
	        Node reportsMetadataNode = GetReportsMetadataNode(session);
	    	
	        // The returned id is the only handle that Unschedule accepts later, which is why it is
	        // persisted.
	        String jobId = _scheduler.Schedule(job, config, fireDate, "schedule-reports", "dita-reports", -1, _periodicTime);
	        
	        reportsMetadataNode.setProperty("reportsJobId", jobId);
	        
			// refresh(true) keeps the pending property change while picking up changes saved
			// elsewhere, and then save persists it.
			session.refresh(true);
			session.save();
			
		} catch (Exception e) {
			log.info("Failed to Schedule Reports.");
		}
	}
	
	/**
	 * Returns the existing node, or creates the folder path and an nt:unstructured "metadata"
	 * child without saving it. The caller must save the session or the new node is lost. Any
	 * failure during creation is wrapped in ApplicationException.
	 */
	private Node GetReportsMetadataNode(Session session) throws ApplicationException {
		Node reportsMetadataNode = null;
		try {
			try 
			{
		    	reportsMetadataNode = session.getNode("/var/dxml/ditareports/metadata");
		    } 
			catch (Exception e) 
		    {
		        log.warn("Exception occurred : {}", e.getMessage());
		    }
		    finally
		    {
		    	// This runs after the catch, so a failed lookup of any kind falls through to
		    	// creating the node.
		    	if (reportsMetadataNode == null) {
		    		String reportsMetadataPath = "metadata";
			    	String targetPath = NodeUtils.PrepareFolders(session, "/var/dxml/ditareports", true);
			    	Node targetNode = session.getNode(targetPath);
			    	reportsMetadataNode = targetNode.addNode(reportsMetadataPath, "nt:unstructured");
		    	}
		    }
		} catch (Exception e) {
			throw new ApplicationException("Failed to get reports metadata node", e);
		}
		
		return reportsMetadataNode;
	}
	
	/**
	 * The stored id is removed and saved only when the scheduler reports success; otherwise it
	 * stays so that a later call can retry.
	 */
	public void UnscheduleReportsFor(JobScheduler _scheduler) {
		
		Session session = null;
		try {
			session = resourceResolver.adaptTo(Session.class);
			
			Node reportsMetadataNode = GetReportsMetadataNode(session);
	    	
	    	if (reportsMetadataNode.hasProperty("reportsJobId")) {
	    		String jobId = reportsMetadataNode.getProperty("reportsJobId").getString();
	    		
	    		if (_scheduler.Unschedule(jobId)) {
	    			reportsMetadataNode.getProperty("reportsJobId").remove();
	    			session.refresh(true);
		        	session.save();
	    		}
	    	}
	    	
		} catch (Exception e) {
			log.info("Failed to Unschedule Reports.");
		}
	}
	
	/**
	 * Fills the three output maps, keyed by the referencing topic's path. Entries for a topic that
	 * appears in both the topicref and keyref lists are merged: the later call adds to them.
	 */
	private void AddReferencesToReports(Session adminSession, Node ditamapNode,   Map<Node, List<String>> referencedList, ReferenceType refType, Map<String, List<String>> mapTopics, Map<String,List<String>> mapMissingImages,Map<String,List<String>> mapMissingLinks){
		
		try {
			
			for(Map.Entry<Node, List<String>> entry : referencedList.entrySet()) {
				
				Node topic = entry.getKey();
						
				if (topic == null)
					continue;
				
				String topicPath = topic.getPath();
				
				// Only DITA topics get report entries; the map itself and other referencing nodes
				// are skipped.
				if(!FileUtils.isDitaTopicExtension(topicPath)) {
					continue;
				}
					
				List<String> dependentTopics = entry.getValue();
				
				List<String> topics = new LinkedList<String>();
				List<String> missingImages = new LinkedList<String>();
				List<String> missingLinks = new LinkedList<String>();
				
				for (String dependentPath : dependentTopics) {
					
					// Web URLs are checked over the network, bookmarks are ignored, and all other
					// references are resolved as repository paths.
					if(PathUtils.isWebUrl(dependentPath)) {
						
						if(this.externalLinkChecker != null) {
							// A checker exception counts as 400. Any status outside 200–399 is a
							// missing link: 301 passes, 404 is recorded.
							int responseStatus = 400;
							try {
								responseStatus = this.externalLinkChecker.check(dependentPath);
							} catch (Exception e) {
								responseStatus = 400;
							}
							if (responseStatus < 200 || responseStatus >= 400) {	
								missingLinks.add(dependentPath);
							}
						}
					} else if (PathUtils.isBookmark(dependentPath)) {
						
					} else {
						Node baseNode = null;
						String resolvedPath = null;
						try {
							// Topicrefs are relative to the topic that holds them; keyrefs are
							// relative to the ditamap that defines the keys.
							if(refType.equals(ReferenceType.TOPIC_REF)) {
								baseNode = topic;
							}
							else {
								baseNode = ditamapNode;
							}
							
							resolvedPath = PathUtils.getResolvedRelativePath(baseNode, dependentPath);
						} catch (Exception e) {
							// On failure resolvedPath stays null, so the reference is treated as
							// missing below.
							log.debug("could not resolve relative path: base : {}, relative : {}",baseNode.getParent().getPath(), dependentPath);
						}
						
						boolean elementExists = true;
						if (resolvedPath != null && !resolvedPath.isEmpty()) {
							// A self-reference, compared case-insensitively, is neither listed nor
							// checked, so elementExists stays true.
							if (!resolvedPath.equalsIgnoreCase(topicPath)) {
								topics.add(resolvedPath);
								elementExists = adminSession.nodeExists(resolvedPath);
							}
						}
						else {
							// An unresolvable reference is recorded by its raw text, because there
							// is no resolved path to report.
							elementExists = false;
							resolvedPath = dependentPath;
						}
						
						if (!elementExists) {
							// Classification is by file extension only; for example, a missing
							// logo.png goes to missingImages and a missing a.dita goes to
							// missingLinks.
							if (FileUtils.isImageFileExtension(resolvedPath)) {
								missingImages.add(resolvedPath);
							}
							else {
								missingLinks.add(resolvedPath);
							}
						}
					}		
					
				}
				
				// A key is created only for non-empty lists, so topics without references or
				// misses never appear in the JSON.
				if (topics.size() > 0) {
					mapTopics.computeIfAbsent(topicPath, k -> new LinkedList<String>()).addAll(topics);
				}
				
				if (missingImages.size() > 0) {
					mapMissingImages.computeIfAbsent(topicPath, k -> new LinkedList<String>()).addAll(missingImages);
				}
				
				if (missingLinks.size() > 0) {
					mapMissingLinks.computeIfAbsent(topicPath, k -> new LinkedList<String>()).addAll(missingLinks);
				}
			}
			
		} catch (Exception e) {
			
			// An exception stops all remaining entries; the maps keep whatever was already merged.
			log.debug("Failed to add references into reports.");
		}
	}
	
	public void PrepareReports(String _ditamap) {
		try 
		{
			Session adminSession = null;
			
			try(ClosableState state = new ClosableState("fmdita-serviceuser", repository, null))
      	  	{
				
				adminSession = state.getSession();
				
				//get the ditamap node
                Node node = adminSession.getNode(_ditamap);
                
                DependencyParser parser = new DependencyParser(node);

                // The traversal's node list is passed with the map to getDirectDependencySet,
                // which fills topicRefList and keyRefList.
                List<Node> nodes = parser.bfsTraversal(adminSession);
                adminSession.refresh(true);
                
                Map<String, List<String>> mapTopics = new HashMap<String, List<String>>();
      		  	Map<String,List<String>> mapMissingImages = new HashMap<String,List<String>>();
      		  	Map<String,List<String>> mapMissingLinks = new HashMap<String,List<String>>();
      		  	
      		  	Map<Node, List<String>> topicRefList = new HashMap<Node, List<String>>();
    		  	Map<Node, List<String>> keyRefList = new HashMap<Node, List<String>>();
    		  	
    		  	DirectDependencyParser.getDirectDependencySet(nodes, node, adminSession, topicRefList, keyRefList);
    		  	
    		  	// Topicrefs are processed before keyrefs, and both write into the same three maps,
    		  	// so a topic's keyref results are appended after its topicref results.
    		  	AddReferencesToReports(adminSession, node, topicRefList, ReferenceType.TOPIC_REF, mapTopics, mapMissingImages, mapMissingLinks);
    		  	
                AddReferencesToReports(adminSession, node, keyRefList, ReferenceType.KEY_REF, mapTopics, mapMissingImages, mapMissingLinks);
                
                
                Gson gson = new Gson();

                // The forward map is serialized before it is cleared and reused for the inverse
                // below.
                String jsonReportsData = gson.toJson(mapTopics);
                String jsonMissingImages = gson.toJson(mapMissingImages);
                String jsonMissingLinks = gson.toJson(mapMissingLinks);

                mapTopics.clear();

                // Invert the references: for each referenced topic, collect the topics that use it
                JSONObject reportsData = new JSONObject(jsonReportsData);
                Iterator<?> keys = reportsData.keys();

                // Inverts references, for example {"/a.dita":["/b.dita"],"/c.dita":["/b.dita"]}
                // becomes {"/b.dita":["/a.dita","/c.dita"]}.
                while (keys.hasNext()) {
                    String key = (String) keys.next();
                    if (FileUtils.isDitaTopicExtension(key) && (reportsData.get(key) instanceof JSONArray)) {
                        JSONArray refTopics = reportsData.getJSONArray(key);
                        int size = refTopics.length();
                        for (int i = 0; i < size; i++) {
                            String refTopic = refTopics.get(i).toString();
                            List<String> refList = null;
                            if (mapTopics.containsKey(refTopic)) {
                                refList = mapTopics.get(refTopic);
                            }
                            else {
                                refList = new ArrayList<String>();
                                mapTopics.put(refTopic, refList);
                            }

                            // The contains check keeps each user listed once, even when a topic
                            // references the same target through both a topicref and a keyref.
                            if (refList != null && !refList.contains(key)) {
                                refList.add(key);
                            }
                        }
                    }
                }

                String jsonUsedInData = gson.toJson(mapTopics);
                
                Node reportsDataNode = null;
                // The map's jcr:content records where its report data lives, so repeated runs
                // overwrite one node instead of adding new ones.
                Node jcrNode = adminSession.getNode(_ditamap + "/jcr:content");
              
                if (jcrNode.hasProperty("reportsDataFolder")) {
					String reportsDataPath = jcrNode.getProperty("reportsDataFolder").getString();
					// PrepareFolders recreates the recorded folder if it was deleted and returns
					// the path to use.
					reportsDataPath = NodeUtils.PrepareFolders(adminSession, reportsDataPath, true);
					reportsDataNode = adminSession.getNode(reportsDataPath);
                }
                else {
                	// A first run creates a UUID-named node and records its path on the map, so
                	// later runs reuse it.
                	String reportsDataPath = UUID.randomUUID().toString();
                	String targetPath = NodeUtils.PrepareFolders(adminSession, "/var/dxml/ditareports", true);
			    	Node targetNode = adminSession.getNode(targetPath);
                	reportsDataNode = targetNode.addNode(reportsDataPath, "nt:unstructured");
                	jcrNode.setProperty("reportsDataFolder", reportsDataNode.getPath());
                }
                
                reportsDataNode.setProperty("reportsDitamapPath", _ditamap);
                reportsDataNode.setProperty("reportsDataJson", jsonReportsData);
                reportsDataNode.setProperty("reportsUsedInJson", jsonUsedInData);
                reportsDataNode.setProperty("reportsMissingImagesJson", jsonMissingImages);
                reportsDataNode.setProperty("reportsMissingLinksJson", jsonMissingLinks);
                // Stored as epoch milliseconds.
                reportsDataNode.setProperty("reportsGenerationTime", new Date().getTime());
                // A single save persists both the new reportsDataFolder property and the data
                // node.
                adminSession.refresh(true);
		        adminSession.save();		  	
            }

		} catch (Exception e) {
			
			// Every failure ends here and is logged only at debug level, so callers get no signal
			// that the report is stale.
			log.debug("Failed to Prepare Reports for Ditamap File: " + _ditamap, e);
		}
	}
	
}
