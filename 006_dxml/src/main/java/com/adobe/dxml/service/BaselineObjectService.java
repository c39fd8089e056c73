/*
 * Reads, creates, updates and migrates baseline records stored as child nodes under a map's
 * jcr:content/metadata/baselines container in a JCR repository. Reads check the map node, resolve
 * the baseline node path through BaselineUtils and rebuild the Baseline from that node. Saves
 * parse the incoming object and settle its name, which is freshly generated when createIfMissing
 * is set. They then create the node when asked, prune unresolvable references from static
 * baselines, write the object and commit the session. Title lookups walk the container's children
 * by the fmdita-baselineTitle property, and the UUID migration rewrites every reference of every
 * baseline under a path before saving each one.
 */
package com.adobe.dxml.service;

import com.adobe.dxml.Dao.BaselineDao;
import com.adobe.dxml.dto.BaselineDitaInfoDto;
import com.adobe.dxml.dto.BaselineDto;
import com.adobe.dxml.util.common.BaselineUtils;
import com.adobe.fmdita.baselines.Baseline;
import com.adobe.fmdita.baselines.BaselineRef;
import com.adobe.fmdita.baselines.enums.BaselineType;
import com.adobe.fmdita.postprocess.BTree;
import com.adobe.fmdita.uuid.OldPathReference;
import com.adobe.fmdita.uuid.UuidUtils;
import com.adobe.fmdita.uuid.concrete.UuidConverter;
import com.adobe.guides.core.exception.DxmlInvalidResourceException;
import com.adobe.guides.core.exception.DxmlResourceNotFoundException;
import com.adobe.guides.dto.AuditInfo;
import com.google.gson.Gson;

import java.net.URLDecoder;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;

import javax.jcr.ItemExistsException;
import javax.jcr.Node;
import javax.jcr.NodeIterator;
import javax.jcr.RepositoryException;
import javax.jcr.Session;

import org.apache.commons.lang3.StringUtils;
import org.osgi.service.component.annotations.Activate;
import org.osgi.service.component.annotations.Component;
import org.osgi.service.component.annotations.Reference;
import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

/**
 * Registered as an OSGi component under its own class; the framework injects the two references
 * and calls activate, which prepares the Gson used for logging.
 */
@Component(service = {BaselineObjectService.class},
        property = {
                "service.description=DXML Baseline Object Handler",
                "service.vendor=Adobe"
        })
public class BaselineObjectService {
	
	private final Logger log = LoggerFactory.getLogger(BaselineObjectService.class);
	
	@Reference
	transient BaselineDitaInfoService baselineDitaInfoService;
	@Reference
	private BaselineUtils baselineUtils;
	// Created in activate and used only to serialise skipped references into warning logs in
	// removeInvalidRefs.
	private Gson gson;
	
	@Activate
    public void activate() {
		gson = new Gson();
    }
	
	/**
	 * get / map baseline object 
	 * 
	 * @param baselineDao
	 * @param session
	 * @return
	 * @throws RepositoryException
	 * @throws DxmlResourceNotFoundException
	 */
	public BaselineDto getBaselineObject(BaselineDao baselineDao, Session session) throws RepositoryException, DxmlResourceNotFoundException {
		
		// Elapsed time is measured only on the success path and logged in milliseconds at debug.
		long startTime = System.nanoTime();
    	// first check if source map exists?
		if(!session.nodeExists(baselineDao.getSourcePath())) {
			// The map node itself must exist before the baseline path under it is built; otherwise
			// the caller gets a not-found naming the source path.
			String error = String.format("Baseline source map node path %s does not exist ", baselineDao.getSourcePath());
			log.debug("Error {}", error);
			throw new DxmlResourceNotFoundException(baselineDao.getSourcePath(), "Baseline", error);
		}
		
		BaselineDto baselineDto = new BaselineDto();
		
		// Combines the source path and the requested baseline name into the baseline node path.
		String baselineNodePath = baselineUtils.getBaselineNodePath(baselineDao.getSourcePath(), baselineDao.getBaselineName());
		
		if(session.nodeExists(baselineNodePath)) {
			Node baselineNode = session.getNode(baselineNodePath);
			// The adjustPaths flag from the request is passed unchanged to Baseline.getFromNode
			// through getBaselineAfterAdjusting.
			Baseline baseline = getBaselineAfterAdjusting(baselineNode, session, baselineDao.isAdjustPaths());
			baselineDto.setBaseline(baseline);
			
			long stopTime = System.nanoTime();
			// Integer division turns nanoseconds into whole milliseconds, e.g. 2,750,000 ns logs
			// as 2.
			log.debug("time take to get baseline object {} {} {}", baselineDao.getSourcePath(), baselineDao.getBaselineName(), (stopTime - startTime)/1000000);
			

			return baselineDto;
		} else {
			// This not-found names the baseline node path rather than the map path, so callers can
			// tell which level is missing.
			String error = String.format("Baseline node path %s does not exist ", baselineNodePath);
			log.debug("Error {}", error);
			throw new DxmlResourceNotFoundException(baselineNodePath, "Baseline", error);
		}
	}
	
	/**
	 * save baseline object
	 * 
	 * @param baselineDao
	 * @param session
	 * @return
	 * @throws RepositoryException
	 * @throws DxmlInvalidResourceException 
	 */
	public BaselineDto saveBaselineObject(BaselineDao baselineDao, Session session) throws RepositoryException, DxmlInvalidResourceException {
		
		long startTime = System.nanoTime();
		// first check if source map exists?
		if(!session.nodeExists(baselineDao.getSourcePath())) {
			String error = String.format("Baseline source map node path %s does not exist ", baselineDao.getSourcePath());
			log.debug("Error {}", error);
			throw new DxmlResourceNotFoundException(baselineDao.getSourcePath(), "Baseline", error);
		}

		BaselineDto baselineDto = new BaselineDto();
		// The baselineObj string carried by the request is turned into a Baseline by
		// BaselineUtils.
		baselineDto.setBaseline(baselineUtils.getBaselineFromString(baselineDao.getBaselineObj()));

		//update title from baselineDao if it's 
		//populated and has an object
		if(!StringUtils.isBlank(baselineDao.getBaselineTitle()) && 
				(baselineDto.getBaseline() != null)) {
			// A non-blank request title overrides the title inside the parsed object; a blank or
			// missing one leaves the object's own title in place.
			baselineDto.getBaseline().baselineTitle = baselineDao.getBaselineTitle();
		}
		
		// With createIfMissing a new name is generated from the request title; otherwise the name
		// stored inside the parsed object wins over any name in the request.
		String baselineName = getBaselineNameforSave(baselineDao, baselineDto.getBaseline(), baselineDto.getBaseline().baselineName, session);
		// The resolved name is written back to both the request and the object, so saveBaseline
		// builds the node path and stores the object under the same name.
		baselineDao.setBaselineName(baselineName);
		baselineDto.getBaseline().baselineName = baselineDao.getBaselineName();

		// saveBaseline does the precondition check, optional node creation, write and session
		// commit; this method only prepares its inputs.
		BaselineDto baselineDtoSaveResult = saveBaseline(baselineDao, session, baselineDto);
		
		long stopTime = System.nanoTime();
		log.debug("time take to save baseline object {} {} {}", baselineDao.getSourcePath(), baselineDao.getBaselineName(), (stopTime - startTime)/1000000);
		return baselineDtoSaveResult;
	}

	// Callers must settle baselineDao's name first, since the node path and the precondition check
	// both read it; a dto without a Baseline is reported as a failed save.
	public BaselineDto  saveBaseline(BaselineDao baselineDao, Session session,
			BaselineDto baselineDto) throws RepositoryException {
		
		// A blank title falls back to the baseline name, e.g. name "bl_1" with title "" stores
		// title "bl_1" on a newly created node.
		baselineDao.setBaselineTitle((StringUtils.isBlank(baselineDao.getBaselineTitle()) ? baselineDao.getBaselineName() : baselineDao.getBaselineTitle()));
		
		String baselineNodePath = baselineUtils.getBaselineNodePath(baselineDao.getSourcePath(), baselineDao.getBaselineName());
	
		// Passes when creation is requested, or when a non-blank name already has a node;
		// overwriting a baseline that does not exist stops here before anything is written.
		if(!doesBaselineMeetPreconditionsForSave(baselineDao, session)) {
			String error = String.format("Baseline with name  %s and path %s does not exist for overwriting", baselineDao.getBaselineName(), baselineNodePath);
			log.debug("Error {}", error);
			throw new DxmlResourceNotFoundException(baselineNodePath, "Baseline", error);
		}

		// Starts empty and only receives values from the node when a node is created below, so
		// overwrites get this empty record when the object carries none.
		AuditInfo info = new AuditInfo();
		// only create if requested to do so..
		if (baselineDao.getCreateIfMissing()) {
			session.getNode(baselineDao.getSourcePath());
			log.debug("getting node {} under {} : {}", "jcr:content/metadata/baselines/", session, baselineDao.getSourcePath());
			// The container under the map is handled first and the named baseline node beneath it
			// second, so the child is requested only after its parent path has been dealt with.
			baselineUtils.createBaseBaselineNode(session, baselineDao.getSourcePath(), "jcr:content/metadata/baselines/");
			log.debug("getting node {} under {}", baselineDao.getBaselineName(), baselineUtils.getBaselineRootNodeUnderMap(baselineDao.getSourcePath()));
			Node baselineNode = baselineUtils.createBaseBaselineNode(session, baselineUtils.getBaselineRootNodeUnderMap(baselineDao.getSourcePath()), baselineDao.getBaselineName());
			// This is the title property that the title lookups and doesTitleAlreadyExist read
			// back.
			baselineUtils.setPropertyforNode(baselineNode, "fmdita-baselineTitle", baselineDao.getBaselineTitle());
			// Audit data is read from the node; when it has no creation record, the request user
			// is stamped as creator.
			info = AuditInfo.getAuditInfoFromNode(baselineNode);
			if (info.getCreated() == null) {
				info.setCreatedByAndCreatedDate(baselineDao.getUser());
			}
		}

		// save baseline object
		Baseline baseline = baselineDto.getBaseline();
		if(baseline != null) {
			// Audit info already inside the incoming object is kept; the record built here fills
			// in only when it is null.
			if (baseline.auditInfo == null) {
				baseline.auditInfo = info;
			}
			baselineDto.setBaselineSaveResult(saveBaselineObjectToNode(baselineDto.getBaseline(), baselineNodePath, session, baselineDao.getUser()));
		} else {
			// Without an object nothing is written, but the dto is still returned and the session
			// still saved below.
			baselineDto.setBaselineSaveResult(false);
		}

		// Commits the node creation, title property and object write done above in one save.
		session.save();
		return baselineDto;
	}
	
	/**
	 * save baseline object to the node 
	 * 
	 * @param baseline
	 * @param baselineNodePath
	 * @param session
	 * @return
	 * @throws RepositoryException
	 */
	public boolean saveBaselineObjectToNode(Baseline baseline, String baselineNodePath, Session session, String user) throws RepositoryException {
		
		// Only static baselines are pruned; other types keep every reference, even ones that no
		// longer resolve.
		if (baseline.getBaselineTypeEnum() == BaselineType.DXML_BASELINE_STATIC) {
			baseline = removeInvalidRefs(baseline, session);
		}
		
		// JCR getNode throws if the path is absent, so the node must already exist, which
		// saveBaseline ensures through its precondition or creation step.
		Node baselineNode = session.getNode(baselineNodePath);
		// The result is whatever Baseline.saveToNode reports; true is returned only when that call
		// succeeds.
		if(baseline != null && baseline.saveToNode(baselineNode, session, user)) {		
		    log.debug("Successfully saved baseline with name {} to path {}", baseline.baselineName, baselineNodePath);
		    return true;
		} else {
			log.debug("Failed to save baseline with name {} to path {}", baseline.baselineName, baselineNodePath);
			return false;
		}
	}

	
	/***
	 * This function will remove invalid reference during save.
	 * This will be applicable only for save and not for get call
	 * 
	 * @param baseline
	 * @param session
	 * @return
	 */
	public Baseline removeInvalidRefs(Baseline baseline, Session session) {
		
		// Each list is filtered by asking isCurrentRefDeleted per entry; a ref marked deleted,
		// including one whose lookup threw, is dropped and logged at warn.
		try {
			List<BaselineRef> directRefsFinal = new ArrayList<BaselineRef>();
			for (int i = 0; i < baseline.directRefs.size(); i++) {
				BaselineRef curr_Ref = baseline.directRefs.get(i);
				BaselineDitaInfoDto currentRefInfo = isCurrentRefDeleted(curr_Ref, session);
				
				if (!currentRefInfo.isDeleted()) {
					directRefsFinal.add(curr_Ref);
				}
				else
				{
					log.warn("SKIPPING {} from baseline {} save as the reference is invalid , selected version {} ", curr_Ref.coPath, baseline.baselineName, curr_Ref.selectedVersion);
					log.warn("SKIPPING {} from baseline {} save as the reference is invalid {}", curr_Ref.coPath, baseline.baselineName, gson.toJson(curr_Ref));
				}
			}
			
			// Clearing and refilling keeps the same list objects on the baseline instead of
			// assigning new ones, so the caller's Baseline is changed in place.
			baseline.directRefs.clear();
			baseline.directRefs.addAll(directRefsFinal);

			// Indirect references go through the same filter, independently of the direct ones.
			List<BaselineRef> indirectRefsFinal = new ArrayList<BaselineRef>();
			for (int i = 0; i < baseline.indirectRefs.size(); i++) {
				BaselineRef curr_Ref = baseline.indirectRefs.get(i);
				BaselineDitaInfoDto currentRefInfo = isCurrentRefDeleted(curr_Ref , session);
				
				if (!currentRefInfo.isDeleted()) {
					indirectRefsFinal.add(curr_Ref);
				}
				else
				{
					log.warn("SKIPPING {} from baseline {} save as the reference is invalid , selected version {} ", curr_Ref.coPath, baseline.baselineName , curr_Ref.selectedVersion);
					log.warn("SKIPPING {} from baseline {} save as the reference is invalid {}", curr_Ref.coPath, baseline.baselineName, gson.toJson(curr_Ref));
				}
			}
			
			baseline.indirectRefs.clear();
			baseline.indirectRefs.addAll(indirectRefsFinal);
		} catch (Exception e) {
			// Any exception is only logged at debug and the baseline is returned as filtering left
			// it, e.g. direct refs already pruned while indirect refs are untouched.
			log.debug("Error: in removing invalid refs ", e);
		}

		return baseline;
	}
	
	/***
	 * Resolves the given reference and collects its dita info.
	 * 
	 * @param
	 *  curr_Ref, session
	 * @return
	 *  info for the reference, marked as deleted if it cannot be resolved
	 */
	public BaselineDitaInfoDto isCurrentRefDeleted(BaselineRef curr_Ref, Session session) {
		// The dto is marked deleted for a null ref, a path that resolves to blank, or any
		// exception; otherwise the flag is left to getDitaInfo.
		BaselineDitaInfoDto dto = new BaselineDitaInfoDto();
		if(curr_Ref == null){
			dto.setDeleted(true); 
			return dto;
		}
		try {
			dto.setSelectedVersion(curr_Ref.selectedVersion);
			dto.setActiveVersion(curr_Ref.activeVersion);
			// The UUID path is preferred and coPath is used only when coPathUUID is blank;
			// pathOriginal keeps that choice after resolution replaces path.
			dto.setPath(StringUtils.isNotBlank(curr_Ref.coPathUUID) ? curr_Ref.coPathUUID : curr_Ref.coPath);
			dto.setPathOriginal(dto.getPath());
			
			
			// The chosen path is URL-decoded as UTF-8, so %xx escapes become characters, and then
			// resolved from UUID form to a repository path by BaselineUtils.
			String pathToUse = baselineUtils.convertUUIDPathToPath(java.net.URLDecoder.decode(dto.getPath(), "UTF-8"), session);

			// A %20 left after resolution becomes a space only when the spaced path exists, e.g.
			// "/a/my%20topic.dita" becomes "/a/my topic.dita" only if that node is present;
			// otherwise the encoded form is kept.
			if(StringUtils.isNotBlank(pathToUse) && pathToUse.contains("%20") && session.nodeExists(pathToUse.replace("%20", " ").trim())) {
				pathToUse = pathToUse.replace("%20", " ").trim();
			}

			if(StringUtils.isNotBlank(pathToUse)) {
				dto.setPath(pathToUse);
			}
			else {
				// An unresolvable id leaves the path empty, which the next check turns into a
				// deleted ref.
				log.warn("Failed to identify path from id for {} skipping", dto.getPath());
				dto.setPath("");
			}

			if(StringUtils.isNotBlank(dto.getPath())) {
				// Fills the dto with dita info for the resolved path using an empty parameter map;
				// an exception from it marks the ref deleted in the catch below.
				baselineDitaInfoService.getDitaInfo(dto, new HashMap<String, String>(), session);
			} else {
				dto.setDeleted(true); 
			}
		} catch (Exception e) {
			log.debug("Error: in getting info for current ref ", e);
			dto.setDeleted(true);
		}
		
		return dto;
	}

	
	/***
	 * Copies baselineObjTemp to baselineObj when the baseline is dynamic.
	 * 
	 * @param sourcePath
	 * @param baselineName
	 * @param session
	 * @param isDynamic
	 */
	public void copyTempObjectToBaselineObjectIfDynamic(String sourcePath, String baselineName, Session session, boolean isDynamic) {
		// Non-dynamic baselines are left alone without touching the session.
		if(!isDynamic) return;
		
		try {
			String baselineNodePath = baselineUtils.getBaselineNodePath(sourcePath, baselineName);
			if(session.nodeExists(baselineNodePath)){
				Node baselineNode = session.getNode(baselineNodePath);
				if(baselineNode.hasProperty("baselineObjTemp")){
					// The binary of baselineObjTemp replaces baselineObj; when the temp property
					// is missing the stored object stays as it is.
					baselineNode.setProperty("baselineObj", baselineNode.getProperty("baselineObjTemp").getBinary());
				}
			}
			
			// The session is saved even when the node or temp property was missing, which can
			// still commit other pending changes on the session.
			session.save();
		} catch (RepositoryException e) {
			// Repository errors are logged at warn and not rethrown, so callers cannot see a
			// failed copy.
			log.warn("Error in saving temp Object");
		}
	}

	
	/**
	 * check for preconditions to save the baseline object like 
	 * baseline name , source map name etc
	 * 
	 * @param baselineDao
	 * @param session
	 * @return
	 * @throws RepositoryException
	 */
	public boolean doesBaselineMeetPreconditionsForSave(BaselineDao baselineDao, Session session) throws RepositoryException {
		
		String baselineNodePath = baselineUtils.getBaselineNodePath(baselineDao.getSourcePath(), baselineDao.getBaselineName());
		
		// createIfMissing alone is enough, even with a blank name; without it, the name must be
		// non-blank and its node must already exist.
		if(baselineDao.getCreateIfMissing() ||
				(StringUtils.isNotBlank(baselineDao.getBaselineName()) && session.nodeExists(baselineNodePath))) {
			return true;
		}
		
		return false;
	}	


	
	/**
	 * Set baseline name for save operation
	 * 
	 * @param baselineDao
	 * @param baseline
	 * @param baselineName
	 * @param session 
	 * @return
	 * @throws DxmlInvalidResourceException 
	 * @throws RepositoryException 
	 */
	public String getBaselineNameforSave(BaselineDao baselineDao, Baseline baseline, String baselineName, Session session) throws RepositoryException, DxmlInvalidResourceException {

		String title = baselineDao.getBaselineTitle();
		
		// With createIfMissing the request title drives a new name from BaselineUtils for this
		// source path; otherwise the name passed in is returned unchanged, e.g. the baselineName
		// taken from the parsed object in saveBaselineObject.
		String name = baselineDao.getCreateIfMissing() ? 
				          baselineUtils.getNewBaselineName(baselineDao.getSourcePath(), title, session) : baselineName; 
				          
		return name;
	}
	
	
	/**
	 * get baseline object after adjusting source map path 
	 * 
	 * @param baselineNode
	 * @param session 
	 * @param adjustPaths 
	 * @return
	 * @throws RepositoryException
	 */
	public Baseline getBaselineAfterAdjusting(Node baselineNode, Session session, boolean adjustPaths) throws RepositoryException {
		
		// Delegates to Baseline.getFromNode, with adjustPaths passed through unchanged.
		return Baseline.getFromNode(baselineNode, session, adjustPaths);
	}

	
	/**
	 * get baseline name for the given baseline title and source map path
	 *
	 * @param baselineDao 
	 * @param session 
	 * 
	 * @return baslineName if the title exists
	 * @throws DxmlResourceNotFoundException
	 * @throws RepositoryException
	 */
    public String getBaselineNameForBaselineTitle(BaselineDao baselineDao, Session session) throws DxmlResourceNotFoundException, RepositoryException {
        // first check if source map exists?
        if(!session.nodeExists(baselineDao.getSourcePath())) {
            String error = String.format("Baseline source map node path %s does not exist ", baselineDao.getSourcePath());
            log.debug("Error {}", error);
            throw new DxmlResourceNotFoundException(baselineDao.getSourcePath(), "Baseline", error);
        }
        
        // Both the map node and its baselines container must exist; either one missing gives a
        // not-found that names the source path.
        String baselineNodePath = baselineUtils.getBaselineRootNodeUnderMap(baselineDao.getSourcePath());
        if(!session.nodeExists(baselineNodePath)) {
            String error = String.format("Baselines node path %s does not exist ", baselineNodePath);
            log.debug("Error {}", error);
            throw new DxmlResourceNotFoundException(baselineDao.getSourcePath(), "Baseline", error);
        }
        Node baselineNode = session.getNode(baselineNodePath);
        // Children are scanned in the repository's iteration order, and the first one whose title
        // equals the requested title exactly gives the name; later duplicates are never reached.
        NodeIterator nodeIterator = baselineNode.getNodes();
        while (nodeIterator.hasNext()) {
            Node node = nodeIterator.nextNode();
            if(node.hasProperty("fmdita-baselineTitle") && (node.getProperty("fmdita-baselineTitle") != null)) {
                String baselineTitle = node.getProperty("fmdita-baselineTitle").getString();
                // The match is case-sensitive, and a null requested title never matches, since
                // equals(null) is false, so it ends in the not-found below.
                if(baselineTitle.equals(baselineDao.getBaselineTitle())) {
                	return node.getName();
                    
                }
            }
        }
        
        // Reached when no child carries the title, including when the container has no children.
        String error = String.format("Baseline node under map %s with title %s not found ", baselineDao.getSourcePath(), baselineDao.getBaselineTitle());
        log.debug("Error {}", error);
        throw new DxmlResourceNotFoundException(baselineDao.getSourcePath(), "Baseline", error);
    }

    
    /**
     * get baseline name or title based on 
     * the given baseline title or name
     * 
     * @param baselineDao
     * @param session
     * @param isName
     * @return
     * @throws DxmlResourceNotFoundException
     * @throws RepositoryException
     */
    public String getBaselineNameOrTitle(BaselineDao baselineDao, Session session, boolean isName) throws DxmlResourceNotFoundException, RepositoryException {
    	
    	// isName true means the request carries a name and the title is wanted; false means the
    	// reverse.
    	if(isName) {
    		return getBaselineTitleForBaselineName(baselineDao, session);
    	} else {
    		return getBaselineNameForBaselineTitle(baselineDao, session);
    	}
    }
    
    
    /**
     * update title (if baseline exists) for given baseline
     * 
     * @param baselineDao
     * @param session
     * @throws DxmlResourceNotFoundException
     * @throws RepositoryException
     */
    public void updateBaselineTitleForName(BaselineDao baselineDao, Session session) throws DxmlResourceNotFoundException, RepositoryException {
    	
    	// Besides fetching the current title, this call checks that the map, its container, the
    	// named node and its title property all exist, throwing not-found otherwise.
    	String baselineTitle = getBaselineTitleForBaselineName(baselineDao, session);
    	// Returns without changes when the stored title is blank.
    	if(!StringUtils.isNotBlank(baselineTitle))
    	{
    		return;
    	}
        String baselineNodePath = baselineUtils.getBaselineRootNodeUnderMap(baselineDao.getSourcePath());
        Node baselineRootNode = session.getNode(baselineNodePath);
        
        String baselinePath = baselineUtils.getBaselineNodePath(baselineDao.getSourcePath(), baselineDao.getBaselineName());
        Node baselineNode = session.getNode(baselinePath);
        
        // The new request title is checked with doesTitleAlreadyExist against the container before
        // anything is written; a clash throws ItemExistsException, which is a RepositoryException
        // and so fits the throws clause.
        if(doesTitleAlreadyExist(baselineRootNode, baselineDao.getBaselineTitle())) {
            String error = String.format("Baseline title %s already exists  ", baselineDao.getBaselineTitle());
            log.debug("Error {}", error);
            throw new ItemExistsException("Baseline title "+baselineDao.getBaselineTitle()+" already exists  ");
        }
        
        // The title is written both as the node property and inside the stored object, so lookups
        // by property and readers of the object agree.
        baselineNode.setProperty("fmdita-baselineTitle", baselineDao.getBaselineTitle());
        Baseline baseline = baselineUtils.getBaselineAfterAdjusting(baselineNode, session, false);
        baseline.setBaselineName(baselineDao.getBaselineName());
        baseline.setBaselineTitle(baselineDao.getBaselineTitle());
        // Rewrites the object as the session's own user; the save that follows commits the
        // property and the object together.
        baseline.saveToNode(baselineNode, session, session.getUserID(), false);
        session.save();
    }

    
	/**
	 * get baseline title for baseline name
	 * 
	 * @param baselineDao
	 * @param session
	 * @return title matching the name
	 * @throws DxmlResourceNotFoundException
	 * @throws RepositoryException
	 */
    public String getBaselineTitleForBaselineName(BaselineDao baselineDao, Session session) throws DxmlResourceNotFoundException, RepositoryException {
        // first check if source map exists?
        if(!session.nodeExists(baselineDao.getSourcePath())) {
            String error = String.format("Baseline source map node path %s does not exist ", baselineDao.getSourcePath());
            log.debug("Error {}", error);
            throw new DxmlResourceNotFoundException(baselineDao.getSourcePath(), "Baseline", error);
        }
        
        String baselineNodePath = baselineUtils.getBaselineRootNodeUnderMap(baselineDao.getSourcePath());
        if(!session.nodeExists(baselineNodePath)) {
            String error = String.format("Baselines node path %s does not exist ", baselineNodePath);
            log.debug("Error {}", error);
            throw new DxmlResourceNotFoundException(baselineDao.getSourcePath(), "Baseline", error);
        }

        // The named baseline node must exist as well; all three not-found cases name the source
        // path as the resource.
        String baselinePath = baselineUtils.getBaselineNodePath(baselineDao.getSourcePath(), baselineDao.getBaselineName());
        if(!session.nodeExists(baselinePath)) {
            String error = String.format("Baseline node path %s does not exist ", baselinePath);
            log.debug("Error {}", error);
            throw new DxmlResourceNotFoundException(baselineDao.getSourcePath(), "Baseline", error);
        }
        
        Node baselineNode = session.getNode(baselinePath);
        // A node without the title property gives not-found rather than an empty title.
        if((baselineNode != null) && baselineNode.hasProperty("fmdita-baselineTitle") && (baselineNode.getProperty("fmdita-baselineTitle") != null)) {
            return baselineNode.getProperty("fmdita-baselineTitle").getString();
        } 
        
        String error = String.format("Baseline node under map %s with name %s cannot find title property ", baselineDao.getSourcePath(), baselineDao.getBaselineName());
        log.debug("Error {}", error);
        throw new DxmlResourceNotFoundException(baselineDao.getSourcePath(), "Baseline", error);
    }

    
	/**
	 * check if baseline title already exists by iterating over 
	 * titles under given root baseline node
	 * 
	 * @param baselineNode
	 * @param baselineTitle
	 * @return true if exists, else false
	 * @throws RepositoryException
	 */
	public boolean doesTitleAlreadyExist(Node baselineNode, String baselineTitle) throws RepositoryException {
		
        // Delegates to the fmdita BaselineUtils, not the injected one of the same name, passing
        // the container node and the title.
        return com.adobe.fmdita.baselines.BaselineUtils.titleExists(baselineNode, baselineTitle);
    }
	
	
	// Migrates every baseline under the given path: each is loaded without path adjustment, has
	// its references converted to UUID form and adjusted, gets a new schema version, and is saved
	// and committed on its own.
	public void convertBaselinesToUuid(String path, Session session, String versionPath) throws RepositoryException {
		UuidConverter uuidConverter = UuidConverter.getinstance(session);
		// The container path is built here directly rather than through BaselineUtils; a path
		// without a baselines container returns without doing anything.
		String baselineRootPath = path + "/jcr:content/metadata/baselines/";
		
		if(!session.nodeExists(baselineRootPath)) return;
		
		// The mapping from old guids to fm-uuids is a BTree at this fixed repository path, shared
		// by all baselines in the loop.
		BTree nonUuidGuidToFmUuid = BTree.getInstance("/var/dxml/btree/guidToFmUuid", session);
		
		Node baselineRootNode = session.getNode(baselineRootPath);
		NodeIterator blIterator = baselineRootNode.getNodes();
		while(blIterator.hasNext()) {
			
			Node baselineNode = blIterator.nextNode();
			
			Baseline baseline = Baseline.getFromNode(baselineNode, session, false);
			
			log.info("Fixing baseline: {} for path: {}", baseline.baselineName, path);
			
			convertToUuidBaseline(baseline, nonUuidGuidToFmUuid, session, path, versionPath, uuidConverter); 
			Baseline.adjustReferences(baseline, session);
			// String.valueOf(4.0) gives "4.0", the version stored on each converted baseline.
			baseline.schemaVersion = String.valueOf(4.0); //Changing the schema version to 4.0
			// Each baseline is committed as soon as it saves, so a failure on a later baseline
			// leaves earlier ones already converted.
			if(baseline.saveToNode(baselineNode, session, session.getUserID(), false)) {
				session.save();
			}
		}	
			
	}

	// Direct and indirect references are converted the same way, each ref changed in place.
	private void convertToUuidBaseline(Baseline oldBaseline,
			BTree nonUuidGuidToFmUuid, Session session, String wcPath, String versionPath,
			UuidConverter uuidConverter) {
		
		for(BaselineRef ref : oldBaseline.directRefs) {
			convertToUuidRef(ref, nonUuidGuidToFmUuid, session, wcPath, versionPath, uuidConverter);
		}
		
		for(BaselineRef ref : oldBaseline.indirectRefs) {
			convertToUuidRef(ref, nonUuidGuidToFmUuid, session, wcPath, versionPath, uuidConverter);
		}
		
	}

	private void convertToUuidRef(BaselineRef ref, BTree nonUuidGuidToFmUuid,
			Session session, String wcPath, String versionPath, UuidConverter uuidConverter) {

		try {
	    	// The old coPathUUID is used as a key into the BTree, and the mapped value is passed
	    	// with coPath to UuidUtils.appendExt.
	    	ref.coPathUUID = UuidUtils.appendExt(nonUuidGuidToFmUuid.getProperty(ref.coPathUUID).getString(), ref.coPath);
		} catch(Exception e) {
			// Failed to convert non-uuid guid to fm-uuid for this ref.
			// So, just using the native uuid
			// Using the path to object, fetch the uuid of the object and set it to the baseline.
			log.error("Failed to convert non-uuid guid to fm-uuid for ref {}, returning unpatched uuid", ref.coPathUUID);
			// Any failure, such as a missing key, falls back to the UUID that UuidUtils.getUUID
			// finds for coPath, so the ref still gets a value from its path.
			ref.coPathUUID = UuidUtils.appendExt(UuidUtils.getUUID(ref.coPath, session), ref.coPath);
		}
		
		// whereUsed and parentMap are replaced by new lists only when present; null lists stay
		// null.
		if(ref.whereUsed != null) {
			ref.whereUsed = convertBaselineParams(ref.whereUsed, wcPath, versionPath, uuidConverter);
		}
		if(ref.parentMap != null) {
			ref.parentMap = convertBaselineParams(ref.parentMap, wcPath, versionPath, uuidConverter);
		}
	}	

	// Builds a new list with one entry per input in the same order, so positions in whereUsed and
	// parentMap stay aligned with the originals.
	private List<String> convertBaselineParams(List<String> params, String wcPath,
			String versionPath, UuidConverter uuidConverter) {
		
	    List<String> collections = new ArrayList<String>();
	    
		for(String param : params) {
			// Each old path entry is wrapped with the working-copy path and version path and
			// handed to the converter's visit, and only the extractNonHash part of the result is
			// kept.
			OldPathReference oldPathReference = new OldPathReference(wcPath, param, versionPath);
			com.adobe.fmdita.uuid.Reference uuidRef = uuidConverter.visit(oldPathReference);
			
			collections.add(uuidRef.extractNonHash());
		}
		
		return collections;
	}

}
