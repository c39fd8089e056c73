/*
 * Records, for AEM Sites output, where each DITA topic was published, and tags peer-scoped link
 * components with that topic's GUID. execute works out the published site's TOC from the map's
 * named-output preset and collects its link values depth-first into publishedPathList through
 * getPublishedPathsFromToc. It then pairs those values, in order, with the expanded and flattened
 * source TOC. Each source path maps to a GUID in a path-to-GUID BTree, where a random UUID is
 * created when none exists, and GUID to published path goes into a second BTree under
 * /content/fmditacustom/xrefpathreferences. Peer link nodes under the published root page then
 * receive the GUID in fmguid.
 */
package com.adobe.fmdita.custom.workflow.customsteps;

import com.adobe.fmdita.common.PathUtils;
import com.adobe.fmdita.common.UtilConstants;
import com.adobe.fmdita.postprocess.BTree;
import com.adobe.fmdita.ditacore.MapDocument;
import com.adobe.fmdita.ditacore.MapTOCEntry;
import com.adobe.fmdita.ditacore.adapters.TOCAbsolutizeAdapter;
import com.adobe.fmdita.ditacore.adapters.TOCExpandAdapter;
import com.adobe.fmdita.ditacore.adapters.TOCFlattenAdapterDFS;
import com.adobe.granite.workflow.WorkflowException;
import com.adobe.granite.workflow.WorkflowSession;
import com.adobe.granite.workflow.exec.WorkItem;
import com.adobe.granite.workflow.exec.WorkflowData;
import com.adobe.granite.workflow.exec.WorkflowProcess;
import com.adobe.granite.workflow.metadata.MetaDataMap;
import com.day.cq.search.PredicateGroup;
import com.day.cq.search.Query;
import com.day.cq.search.QueryBuilder;
import com.day.cq.search.result.Hit;
import com.day.cq.search.result.SearchResult;
import com.day.cq.workflow.WorkflowService;

import java.util.ArrayList;
import java.util.Comparator;
import java.util.HashMap;
import java.util.Iterator;
import java.util.List;
import java.util.Map;
import java.util.UUID;

import javax.jcr.Node;
import javax.jcr.NodeIterator;
import javax.jcr.PathNotFoundException;
import javax.jcr.RepositoryException;
import javax.jcr.Session;
import javax.jcr.ValueFactory;

import org.apache.commons.lang.StringUtils;
import org.apache.felix.scr.annotations.Component;
import org.apache.felix.scr.annotations.Properties;
import org.apache.felix.scr.annotations.Property;
import org.apache.felix.scr.annotations.Reference;
import org.apache.felix.scr.annotations.Service;
import org.apache.jackrabbit.commons.JcrUtils;
import org.apache.jackrabbit.commons.flat.Rank;
import org.apache.jackrabbit.util.Text;
import org.apache.sling.api.resource.LoginException;
import org.apache.sling.api.resource.ResourceResolver;
import org.apache.sling.api.resource.ResourceResolverFactory;
import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

/**
 * Custom Post Publish Workflow Step
 * 1. Process only if AEM Site Output Format preset is selected.<br/>
 * 2. Create an index of GUID as key and published path as value, and set the GUID on peer-scoped link nodes.<br/>
 *
 */
@Component(immediate = true)
@Service
@Properties({
    // process.label is the name this step is listed under when it is picked as a process step in a
    // workflow model.
    @Property(name = "service.description", value = "AEM Post-Generation Workflow create Index of Topic's Published Path"),
    @Property(name = "service.vendor", value = "Adobe"),
    @Property(name = "service.pid", value = "com.aem.fmdita.workflow.customsteps"),
    @Property(name = "process.label", value = "AEM Post-Generation Workflow create Index of Topic's Published Path") })
public class AEMSiteXrefIndexStore implements WorkflowProcess {

	@Reference
	private WorkflowService workflowService;
	
	@Reference
	private ResourceResolverFactory resolverFactory;
	
	@Reference
	private QueryBuilder builder;
		
	// Assigned at the start of execute and logged out and cleared in its finally block, so it is
	// only usable while execute runs; the lambda and helper methods read it from here.
	private Session session;
	
	private static final String NODE_DELIMITER = "/";
	
	private static final String WFMETADATAPROPERTY_OUTPUTNAME = "outputName";
	
	private static final String MAPNODEPROPERTY_OUTPUTTYPE = "fmdita-outputType";
	
	private static final String OUTPUTNAME_AEMSITE = "AEMSITE";
	
	private static final String DITAMAPNODE_AEMSITEPRESETNODE_PROPERTY_TARGETPATH = "jcr:content/metadata/namedoutputs/PATH-TO-REPLACE/fmdita-targetPath";
	
	private static final String REPLACEMENT_STRING="PATH-TO-REPLACE";
	
	private static final String QUERY_ATTR_SOURCEPATH = "sourcePath";
	
	private static final String NODENAME_TOC = "toc";
	
	private static final String NODENAME_JCRCONTENT = "jcr:content";
	
	private static final String NODEPROPERTY_SOURCEPATH = "sourcePath";
	
	private static final String NODEPROPERTY_LINK = "link";
	
	private static final String NODEPROPERTY_LINK_IDSUFFIX = "#id_";

	private static final String DITAMAPNODE_AEMSITEPRESETNODE_PROPERTY_SITENAME = "jcr:content/metadata/namedoutputs/PATH-TO-REPLACE/fmdita-siteName";

	private static final String EXTENSION_DELIMITER = ".";
	
	// Both BTrees are built with these same child-count bounds and the comparator below.
	private static final int MIN_CHILD_NODES = 10;
	
	private static final int MAX_CHILD_NODES = 20;
	
	// Natural String ordering, used to order keys in both BTrees.
	private static Comparator<String> order = Rank.comparableComparator();
	
	private ValueFactory valFactory=null;
	
	private static final String QUERY_ATTR_SCOPE = "scope";
	
	private static final String QUERY_ATTR_SCOPE_PEER = "peer";
	
	private static final String SLINGRESOURCETYPE_FMDITALINK = "fmdita/components/dita/link";
	
	private static final String QUERY_ATTR_SLINGRESOURCETYPE = "sling:resourceType";
	
	private static final String PATH_TO_GUID = "pathToGuid";
	
	private static final String RELATIVEPATHIDENTIFIER = "../";
	
	private static final String ANCHORLINKIDENTIFIER = "#";
	
	// Rebuilt on every execute call; its order is what pairs each published link with a flattened
	// source TOC entry.
	private List<String> publishedPathList = new ArrayList<String>();
	
	protected final Logger log = LoggerFactory.getLogger(this.getClass());
	
	
	// synchronized because session and publishedPathList are instance fields shared by the whole
	// call. Every exception is caught and logged rather than rethrown, so a failure here never
	// fails the workflow item.
	public synchronized void execute(WorkItem item, WorkflowSession wfsession, MetaDataMap args) throws WorkflowException {
		
		try {
			ResourceResolver resourceResolver = resolverFactory.getServiceResourceResolver(UtilConstants.serviceUserParams);
			session = resourceResolver.adaptTo(Session.class);
			
			// Creates the index folder chain on first use and persists it before the BTree is
			// opened on it.
			JcrUtils.getOrAddNode(session.getNode("/content"), "fmditacustom", "sling:OrderedFolder");
			JcrUtils.getOrAddNode(session.getNode("/content/fmditacustom"), "xrefpathreferences", "nt:unstructured");
			session.save();
			
			Node xrefIndexNode = session.getNode("/content/fmditacustom/xrefpathreferences");		
			BTree xrefindexbtree = new BTree(xrefIndexNode, MIN_CHILD_NODES, MAX_CHILD_NODES, order);
			
			valFactory=session.getValueFactory();
			
			WorkflowData workflowData = item.getWorkflowData();

			// The preset name from workflow metadata; if the key is missing, toString throws and
			// the generic catch ends the step.
			String wfOutputPresetName = workflowData.getMetaDataMap().get(WFMETADATAPROPERTY_OUTPUTNAME).toString();
			
			String wfDitamapPayload = workflowData.getPayload().toString();
			Node ditamapNode = session.getNode(wfDitamapPayload);
			Node aemsiteNamedOutputNode=ditamapNode.getNode("jcr:content/metadata/namedoutputs" + NODE_DELIMITER + wfOutputPresetName);
			
			String publicationSitesRootPageName="";
			String fmditaSiteNamePropertyPath = DITAMAPNODE_AEMSITEPRESETNODE_PROPERTY_SITENAME.replace(REPLACEMENT_STRING, wfOutputPresetName);
			// Site name example: a map named "user guide.ditamap" with an empty or missing
			// fmdita-siteName gives "user guide_ditamap", and the space replacement below turns it
			// into "user_guide_ditamap".
			if(ditamapNode.hasProperty(fmditaSiteNamePropertyPath) && !("").equals(ditamapNode.getProperty(fmditaSiteNamePropertyPath).getString())){
				publicationSitesRootPageName = ditamapNode.getProperty(fmditaSiteNamePropertyPath).getString();
			}else{
				publicationSitesRootPageName = ditamapNode.getName().replace(EXTENSION_DELIMITER, "_");
			}
		    publicationSitesRootPageName=publicationSitesRootPageName.replace(" ", "_");
		    String fmditaTargetPath = ditamapNode.getProperty(DITAMAPNODE_AEMSITEPRESETNODE_PROPERTY_TARGETPATH.replace(REPLACEMENT_STRING, wfOutputPresetName)).getString();

			// Example: target path /content/out and site name guide_ditamap give
			// /content/out/guide_ditamap/jcr:content/toc.
			String fmditaPublishMapTocPath=fmditaTargetPath + NODE_DELIMITER + publicationSitesRootPageName + NODE_DELIMITER + NODENAME_JCRCONTENT + NODE_DELIMITER + NODENAME_TOC;
			String publishedRootPagePath=fmditaTargetPath + NODE_DELIMITER + publicationSitesRootPageName;
			// Keeps the trailing slash, e.g. /content/dam/maps/guide.ditamap gives
			// /content/dam/maps/.
			String mapContainerFolderPath=wfDitamapPayload.substring(0,wfDitamapPayload.lastIndexOf(NODE_DELIMITER) + 1);
		    
			log.info("fmditaPublishMapPath: {}",fmditaPublishMapTocPath);
			log.info("outputPresetName : {}", wfOutputPresetName);
			log.info("ditamapPayload : {}", wfDitamapPayload);
			log.info("mapContainerFolderPath : {}", mapContainerFolderPath);
			log.info("publishedRootPagePath : {}", publishedRootPagePath);
			
			//Recursively add the links of all the entries in the published toc to publishedPathList,
			//in the order they appear, to pair them with the flattened source TOC entries.
			publishedPathList=new ArrayList<String>();
			getPublishedPathsFromToc(session.getNode(fmditaPublishMapTocPath));
			
			//Each processed TOC entry consumes the next published path in sequence
			Iterator<String> publishedPathsIterator=publishedPathList.iterator();
			// Only presets whose fmdita-outputType contains AEMSITE are indexed; others just log
			// and save.
			if(aemsiteNamedOutputNode!=null && aemsiteNamedOutputNode.getProperty(MAPNODEPROPERTY_OUTPUTTYPE).getString().contains(OUTPUTNAME_AEMSITE)){
				
		    	MapDocument mapDocument = new MapDocument(ditamapNode);
				TOCAbsolutizeAdapter absolutizer = new TOCAbsolutizeAdapter(wfDitamapPayload);
				TOCExpandAdapter expander = new TOCExpandAdapter(session);
				TOCFlattenAdapterDFS flattener = new TOCFlattenAdapterDFS();
				
				// getNode throws if versionreferences/pathToGuid is absent, which ends the whole
				// step through the outer catch.
				Node root = session.getNode("/content/fmdita/versionreferences");
				BTree pathbtree= new BTree(root.getNode(PATH_TO_GUID),
						MIN_CHILD_NODES, MAX_CHILD_NODES, order);
				
				// Hrefs are first made absolute against the map path, then referenced maps are
				// expanded, then the tree is flattened depth-first; this order has to match the
				// published TOC walk for the pairing to line up.
				List<MapTOCEntry> fullFlattenendTOC=flattener.adapt(expander.adapt(absolutizer.adapt(mapDocument.getTOC())));  
				fullFlattenendTOC.forEach(tocEntry -> {
					String sourcePath = PathUtils.getURLWithoutBookmark(tocEntry.getHref());
					//Remove query params, if any, from path.
					sourcePath=PathUtils.getURLWithoutQueryParams(sourcePath);
					
					Boolean skipThisNode=false;
					//Skip local or peer entries whose target does not exist
					String scope = tocEntry.getScope();
					// Only empty, local and peer scopes are checked for existence; entries with
					// any other scope are never skipped and still consume a published path. If the
					// existence check throws, the entry is also kept.
					if (scope.isEmpty() || scope.equalsIgnoreCase("local")
							|| scope.equalsIgnoreCase("peer")) {
						try {
							if(PathUtils.isAbsolutePath(sourcePath)){
								if(!session.nodeExists(sourcePath)){
									skipThisNode=true;
								}
							}else{
								if(!session.nodeExists(PathUtils.getAbsolutePath(wfDitamapPayload, sourcePath))){
									skipThisNode=true;
								}
							}
						} catch (RepositoryException ex) {
							log.warn("Failed checking the existence of {} with error {}", sourcePath, ex.getMessage());
						}
					}
					
					if(!skipThisNode){	
					
						try{
							String sourcePathAsKey = fixKey(sourcePath);
						
							String publishedPath="";
							
							// A published path is consumed for each kept entry even when the
							// nodeExists check below fails, so pairing keeps advancing. Once the
							// list is used up, the empty string is stored as the published path.
							if(publishedPathsIterator.hasNext()){
								publishedPath = publishedPathsIterator.next();
							}
							
							log.debug("One Topic - Source Path : {}", sourcePath);
							log.debug("One Topic - Published Path : {}", publishedPath);
							
							//check if source path is still pointing to existing resource
							if(session.nodeExists(sourcePath)){	
								Node oneTopicNode = session.getNode(sourcePath);
								
								// The escaped source path is the property name, and its value is
								// the GUID.
								Node keyNode = pathbtree.getBTreeNodeForKey(sourcePathAsKey);
								String identifier = null;
								if (keyNode.hasProperty(sourcePathAsKey)) {
									identifier = keyNode.getProperty(sourcePathAsKey)
											.getString();
									identifier = fixIdentifier(identifier);
					
								}
					
								// A missing or empty stored GUID both lead here; the new UUID is
								// written into the path BTree and persisted by the final save.
								if (identifier == null) {
									identifier = generateIdentifier(oneTopicNode);
									pathbtree.addPropertyToNode(keyNode, sourcePathAsKey,
											 valFactory.createValue(identifier));
								}

								log.debug("Retrieving uuid :{} of source path key: {} ", identifier, sourcePathAsKey);

								// The xref index is keyed by GUID, so it can resolve a topic's
								// published path without knowing its source path.
								xrefindexbtree.addProperty(identifier, valFactory.createValue(publishedPath));																
							}
						
						}catch(RepositoryException e1){
							e1.printStackTrace();
						}catch(Exception e1){
							e1.printStackTrace();
						}
						
					}

				});
				
				// Query Builder predicates: every fmdita link component with scope=peer under the
				// published root page; p.limit -1 returns all hits instead of a page.
				Map<String, String> map = new HashMap<String, String>();
				map.put("path", publishedRootPagePath);
				map.put("1_property", QUERY_ATTR_SLINGRESOURCETYPE);
				map.put("1_property.value", SLINGRESOURCETYPE_FMDITALINK);
				map.put("2_property", QUERY_ATTR_SCOPE);
				map.put("2_property.value", QUERY_ATTR_SCOPE_PEER);
				map.put("p.limit", "-1");
		        Query query = builder.createQuery(PredicateGroup.create(map), session);
		        
		        SearchResult result = query.getResult();
				
		        //Update the documents having xrefs with scope="peer"
		        for (Hit hit : result.getHits()) {
		            
		        		String newXrefPath="";
		        	
					    String xrefNodePathStr = hit.getPath();
						
						Node xrefNode = session.getNode(xrefNodePathStr);
						log.debug("link node having xref scope peer : {}", xrefNodePathStr);
						// Logs the "link" value only when the node has that property.
						log.debug("link value for xref scope peer : {}", xrefNode.hasProperty(NODEPROPERTY_LINK) ? xrefNode.getProperty(NODEPROPERTY_LINK).getString() : "");
						
						if(xrefNode.hasProperty(NODEPROPERTY_LINK)){								
						
							String xrefPropertyValue = xrefNode.getProperty(NODEPROPERTY_LINK).getString();
							// The parent page path keeps everything up to and including
							// "/jcr:content" (12 characters):
							// /content/site/p/jcr:content/root/link gives
							// /content/site/p/jcr:content, whose sourcePath property names the
							// topic the page came from.
							String xrefFixed=xrefPropertyValue;	
        						
        					//Form the absolute value of the link property from the parent page's source path
        					String parentPageNodePath=xrefNodePathStr.substring(0, xrefNodePathStr.indexOf(NODE_DELIMITER + NODENAME_JCRCONTENT)+12);
        					log.debug("Parent Page Node Path : {}", parentPageNodePath);
        					
        					// Throws if the page content has no sourcePath; that exception leaves
        					// the loop, skips the remaining hits and skips the final save.
        					String parentPageSourcePath = session.getNode(parentPageNodePath).getProperty(NODEPROPERTY_SOURCEPATH).getString();
        					log.debug("Parent Page Src Path : {}", parentPageSourcePath);
        					        						
        					if(xrefPropertyValue.contains(RELATIVEPATHIDENTIFIER)){
        						
        						// Counts non-overlapping "../" occurrences in the link.
        						int countRelativePathRef=0;
        						int lastIndex = 0;
        						while(lastIndex != -1){
        						    lastIndex = xrefFixed.indexOf(RELATIVEPATHIDENTIFIER,lastIndex);
        						    if(lastIndex != -1){
        						        countRelativePathRef ++;
        						        lastIndex += RELATIVEPATHIDENTIFIER.length();
        						    }
        						}
        						
        						log.debug("Loop it {} times", countRelativePathRef);
        						
        						// Runs count+1 times, one trim for the file name and one per
        						// "../". Example: source /content/dam/a/b/t.dita with link
        						// ../c/x.dita gives count 1, trims to /content/dam/a, and the
        						// result is /content/dam/a/c/x.dita.
        						for(int i=0;i<=countRelativePathRef;i++){
    	    						parentPageSourcePath=parentPageSourcePath.substring(0, parentPageSourcePath.lastIndexOf(NODE_DELIMITER));
    	    					}
        						
        						// Drops count*3 leading characters, which matches the "../"
        						// segments only when they all lead the link.
        						newXrefPath = parentPageSourcePath + NODE_DELIMITER + xrefFixed.substring(countRelativePathRef * RELATIVEPATHIDENTIFIER.length(), xrefFixed.length());
        						
        					}else{
        						// Same-folder link: source /content/dam/a/t.dita and link x.dita
        						// give /content/dam/a/x.dita.
        						newXrefPath = parentPageSourcePath.substring(0,parentPageSourcePath.lastIndexOf(NODE_DELIMITER)+1) + xrefPropertyValue;
        					}
        					
        					log.info("Link value made absolute: {}", newXrefPath);
        					
        					if (newXrefPath.isEmpty()) {
								newXrefPath = xrefPropertyValue;
							}
        					
        					// Strips a fragment such as /a/x.dita#id_1 to /a/x.dita; a "#" at
        					// index 0 is left in place.
        					if (newXrefPath.indexOf(ANCHORLINKIDENTIFIER)>0) {
								newXrefPath = newXrefPath.substring(0,
										newXrefPath.indexOf(ANCHORLINKIDENTIFIER));
								log.info("Link absolute value had anchor id - removed it: {}", newXrefPath);
							}
        						
        					//check if source path is still pointing to existing resource
							if(session.nodeExists(newXrefPath)){	
								Node oneTopicNode = session.getNode(newXrefPath);

								// Same lookup-or-create as for TOC entries, so a topic reached
								// both ways shares a single GUID.
								String newXrefPathAsKey = fixKey(newXrefPath);
								Node keyNode = pathbtree.getBTreeNodeForKey(newXrefPathAsKey);
								String identifier = null;
								if (keyNode.hasProperty(newXrefPathAsKey)) {
									identifier = keyNode.getProperty(newXrefPathAsKey)
											.getString();
									identifier = fixIdentifier(identifier);
					
								}
					
								if (identifier == null) {
									identifier = generateIdentifier(oneTopicNode);
									pathbtree.addPropertyToNode(keyNode, newXrefPathAsKey,
											 valFactory.createValue(identifier));
								}

								log.info("Retrieving uuid :{} of source path key: {} ", identifier, newXrefPathAsKey);

								// This GUID matches the xref index key for the topic when it was
								// in the published TOC.
								xrefNode.setProperty("fmguid",identifier);																
							}
							
						}
					
				}
						
	        }else{
	        	log.info("EXIT - Indexes not created/updated for XREF as this is non AEM Sites output.");
	        }
			
			// A single save persists both BTrees and every fmguid written in this call.
			session.save();
			
		} catch (LoginException e) {
			log.error("Error while login : {}", e.getMessage());
			e.printStackTrace();
		} catch (PathNotFoundException e) {
			log.error("PathNotFoundException : {}", e.getMessage());
			e.printStackTrace();
		} catch (RepositoryException e) {
			log.error("RepositoryException : {}", e.getMessage());
			e.printStackTrace();
		}  catch (Exception e) {
			log.error("Exception : {}", e.getMessage());
			e.printStackTrace();
		} finally {
			// Logs out even on failure; clearing the field keeps a stale session from leaking into
			// the next call.
			if (session != null) {
				session.logout();
			}
			session = null;
		}
	}	
	
	// Escapes characters not allowed in JCR names, such as '/', so a whole path can serve as a
	// property name.
	private static String fixKey(String key) {
		return Text.escapeIllegalJcrChars(key);
	}

	// Turns an empty stored GUID into null, so callers create a new one instead of reusing an
	// empty value.
	private static String fixIdentifier(String id) {
		if (StringUtils.isEmpty(id)) {
			return null;
		}
		return id;

	}	
	
	// Pre-order walk over children named entry*: a node with a link is recorded before its own
	// entries, and a node without one is only descended into. A RepositoryException is printed and
	// ends the walk at that level.
	private void getPublishedPathsFromToc(Node startNode){
		NodeIterator iterator;
		try {
			iterator = startNode.getNodes("entry*");
			while(iterator.hasNext()){
            	
            	Node childNode = iterator.nextNode();
            	
            	if(childNode.hasProperty(NODEPROPERTY_LINK)){
	        		
	        		log.info("LINK EXTRACTED for published path: {}", childNode.getProperty(NODEPROPERTY_LINK).getString());
	        		
	        		publishedPathList.add(childNode.getProperty(NODEPROPERTY_LINK).getString());
	        		
	        		NodeIterator childNodeIterator = childNode.getNodes("entry*");
	        		
	        		if(childNodeIterator.hasNext()){
	        			getPublishedPathsFromToc(childNode);
	        		}
            	}else{
	        		getPublishedPathsFromToc(childNode);
	        	}
            }
		} catch (RepositoryException e) {
			e.printStackTrace();
		}
		
		
	}
	
	// The node argument is not used; each call returns a fresh random UUID.
	private String generateIdentifier(Node node) throws Exception {

		return UUID.randomUUID().toString();
	}

	// SCR bind method for the referenced WorkflowService.
	protected void bindWorkflowService(WorkflowService workflowService) {
		this.workflowService = workflowService;
	}

	protected void unbindWorkflowService(WorkflowService service) {

		// Clears the field only when the departing service is the one bound, so a replacement
		// bound earlier is not wiped.
		if (this.workflowService == service) {
			this.workflowService = null;
		}
	}

	protected void bindResolverFactory(ResourceResolverFactory resolverFactory) {
		this.resolverFactory = resolverFactory;
	}

	protected void unbindResolverFactory(ResourceResolverFactory factory) {

		// Same same-instance check as for the workflow service.
		if (this.resolverFactory == factory) {
			this.resolverFactory = null;
		}

	}
	
    protected void bindBuilder(QueryBuilder builder) {
        this.builder = builder;
    }

    protected void unbindBuilder(QueryBuilder builder) {
        // Same same-instance check, for the query builder.
        if (this.builder == builder) {
            this.builder = null;
        }
    }
}
