/*
 * Looks up, for each requested map path and version selector, the references that map has, and
 * packages them for callers. getReferencesForPaths calls getReferencesForPath once per entry.
 * getReferencesForPath checks that the node exists, builds a DependencyParser on it, and calls
 * getReferences, which fills a BaselineRef plus a map of "topicRefs" and "mapDependents" strings.
 * Those strings become Reference objects, with duplicates dropped by string form. getReferences
 * routes the population call through LogExecutionTimeAspect, using a JoinPoint and a
 * PopulateBaselineRefClosure whose run calls back into populateBaselineRefOnDemandAdvice. Version
 * selectors come from VersionSelectorFactory after this component's injected services are pushed
 * into it through its static setters.
 */
package com.adobe.dxml.service;

import com.adobe.dxml.Dao.BaselineReferenceDao;
import com.adobe.dxml.dto.BaselineReferenceDto;
import com.adobe.dxml.util.common.BaselineUtils;
import com.adobe.fmdita.baselines.BaselineRef;
import com.adobe.fmdita.baselines.LatestVersionSelector;
import com.adobe.fmdita.baselines.VersionSelector;
import com.adobe.fmdita.baselines.VersionSelectorFactory;
import com.adobe.fmdita.baselines.utils.WorkingCopySelectorUtils;
import com.adobe.fmdita.common.DependencyParser;
import com.adobe.fmdita.common.Environment;
import com.adobe.fmdita.common.FileUtils;
import com.adobe.fmdita.common.VersionAndLabelUtils;
import com.adobe.fmdita.uuid.Reference;
import com.adobe.fmdita.uuid.ReferenceFactory;
import com.adobe.guides.aspects.LogExecutionTimeAspect;
import com.adobe.guides.core.exception.ApplicationException;
import com.adobe.guides.core.exception.DxmlInvalidResourceException;
import com.adobe.guides.core.exception.DxmlResourceNotFoundException;

import java.io.UnsupportedEncodingException;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.HashSet;
import java.util.List;
import java.util.Map;
import java.util.Set;

import javax.jcr.Node;
import javax.jcr.RepositoryException;
import javax.jcr.Session;

import org.apache.sling.api.resource.ResourceResolver;
import org.apache.sling.api.resource.ResourceResolverFactory;
import org.aspectj.lang.JoinPoint;
import org.aspectj.runtime.internal.Conversions;
import org.aspectj.runtime.reflect.Factory;
import org.json.JSONException;
import org.osgi.framework.Constants;
import org.osgi.service.component.annotations.Component;
import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

@Component(service=BaselineReferenceService.class,
property={
        Constants.SERVICE_DESCRIPTION + "=DXML Baseline Reference Handler",
        Constants.SERVICE_VENDOR + "=Adobe"
})
public class BaselineReferenceService {
	
	private final Logger log = LoggerFactory.getLogger(BaselineReferenceService.class);
	
	@org.osgi.service.component.annotations.Reference
	BaselineUtils baselineUtils;
	
	// Not used directly here; it is handed to VersionSelectorFactory before each selector is built
	// through this service.
	@org.osgi.service.component.annotations.Reference
	private ResourceResolverFactory resolverFactory;
	
	@org.osgi.service.component.annotations.Reference
	private VersionAndLabelUtils versionAndLabelUtils;

	// Both setters overwrite VersionSelectorFactory's configuration with this component's injected
	// services. The two selector methods below call them first, so selectors built through this
	// service have both in place.
	public void setResourceFactoryForVersionSelector() {
		VersionSelectorFactory.setResolverFactory(resolverFactory);
	}
	
	public void setVersionAndLabelUtils() {
		VersionSelectorFactory.setVersionAndLabelUtils(versionAndLabelUtils);
	}
	
	public VersionSelector getVersionSelector(String selectorString, String sourcePath, Session session) {
		setResourceFactoryForVersionSelector();
		setVersionAndLabelUtils();
		return VersionSelectorFactory.getVersionSelector(selectorString, sourcePath, session);
	}
	
	// Trims the labels string and asks baselineUtils for a selector string that lists those labels
	// and falls back to the latest version. A null answer becomes DxmlInvalidResourceException
	// naming the labels, and a null labelsString fails at trim with NullPointerException.
	public VersionSelector getLabelVersionSelectorForDynamicBaselines(String labelsString, String sourcePath, Session session) throws DxmlInvalidResourceException {
		setResourceFactoryForVersionSelector();
		setVersionAndLabelUtils();
		String selectorString = baselineUtils.createSelectorForListOfLabelsWithFallbackToLatest(labelsString.trim());
		if(selectorString != null) {
			return VersionSelectorFactory.getVersionSelector(selectorString, sourcePath, session);
		}
		
		throw new DxmlInvalidResourceException("Selector for labels is null "+ labelsString);
	}
	
	// Built directly, without going through VersionSelectorFactory or pushing any configuration
	// into it.
	public VersionSelector getLatestVersionSelector(Session session) {
		return new LatestVersionSelector(session);
	}
	
	// Each entry is handled on its own. A missing node or any other exception adds that source
	// path to errorList, logs at debug level and moves on, so the returned list holds only the
	// successful entries and may be shorter than the input. errorList is appended to in place and
	// must be non-null.
	public List<BaselineReferenceDto> getReferencesForPaths(List<BaselineReferenceDao> baselineReferenceDaoList, List<String> errorList, Session session, ResourceResolver resolver, boolean workingCopyRefs) throws Exception {
		
		List<BaselineReferenceDto> baselineReferenceDtoList = new ArrayList<BaselineReferenceDto>();
		for(int i=0; i<baselineReferenceDaoList.size(); i++ ) {
			BaselineReferenceDao baselineReferenceDao = baselineReferenceDaoList.get(i);
			try {
				// getReferencesForPath returns the same DAO it was given, now with its BaselineRef
				// and references filled in.
				baselineReferenceDao = getReferencesForPath(baselineReferenceDao, session, resolver, workingCopyRefs);
				List<Reference> refs = baselineReferenceDao.getReferences();
				
				BaselineReferenceDto baselineReferenceDto = new BaselineReferenceDto();
				baselineReferenceDto.setRefs(refs);
				baselineReferenceDto.setSourcePath(baselineReferenceDao.getSourcePath());
				baselineReferenceDto.setActiveVersion(baselineReferenceDao.getBaselineRef().activeVersion);
				baselineReferenceDto.setSelectedVersion(baselineReferenceDao.getBaselineRef().selectedVersion);
				// The co-path UUID is copied only in UUID mode; otherwise the DTO's uuid is left
				// untouched.
				if(Environment.isUUID()) {
					baselineReferenceDto.setUuid(baselineReferenceDao.getBaselineRef().coPathUUID);
				}
				baselineReferenceDtoList.add(baselineReferenceDto);
				
			}catch(DxmlResourceNotFoundException e) {
				errorList.add(baselineReferenceDao.getSourcePath());
				log.debug("Error: Exception occured while getting the references : Failed to find sourcepath {} with selector {}", baselineReferenceDao.getSourcePath(), baselineReferenceDao.getSelector(), e);
			}
			catch(Exception e) {
				 errorList.add(baselineReferenceDao.getSourcePath());
				 log.debug("Error: Exception occured while getting the references : Failed for sourcepath {} with selector {}", baselineReferenceDao.getSourcePath(), baselineReferenceDao.getSelector(), e);	
			}
		}
		return baselineReferenceDtoList;	
	}
	
	
	// Linear search that compares references by toString and treats two nulls as equal. Each check
	// is O(n), so deduplicating n refs costs O(n²).
	private boolean isRefPresentInList(List<Reference> referenceList, Reference ref) {
		for(int j=0; j<referenceList.size(); j++) {
			Reference currentRef = referenceList.get(j);
			if(currentRef == null && ref == null) {
				return true;
			}
			else if(currentRef != null && ref != null && currentRef.toString().equals(ref.toString())) {
				return true;
			}
		}
		return false;
	}
	
	// Steps run in order: existence check, parser on the node, population of BaselineRef and
	// dependentsAndRefs, then conversion of topicRefs followed by mapDependents. A missing node
	// propagates as DxmlResourceNotFoundException, and any other failure in that block is wrapped
	// in ApplicationException. Example: topicRefs [a, b] and mapDependents [b, c] give references
	// a, b, c in that order, because the second b matches by string.
	public BaselineReferenceDao getReferencesForPath(BaselineReferenceDao baselineReferenceDao, Session session, ResourceResolver resolver, boolean workingCopyRefs) throws DxmlResourceNotFoundException, Exception {
		
		List<Reference> referenceList = new ArrayList<Reference>(); 
		try {
			if(!session.nodeExists(baselineReferenceDao.getSourcePath())) {
				String error = String.format("Baseline source map node path %s does not exist ", baselineReferenceDao.getSourcePath());
				log.debug("Error {}", error);
				throw new DxmlResourceNotFoundException(baselineReferenceDao.getSourcePath(), "Baseline", error);
			}
			DependencyParser parser = getDependencyParser(baselineReferenceDao.getSourcePath(), session);
			// Filled by getReferences. Only the keys topicRefs and mapDependents are read below,
			// and either may be absent.
			Map<String, List<String>> dependentsAndRefs = new HashMap<String, List<String>>();
			BaselineRef baselineRef = getReferences(baselineReferenceDao, parser, dependentsAndRefs, session, resolver);
			baselineReferenceDao.setBaselineRef(baselineRef);
			List<String> topicRefs = dependentsAndRefs.get("topicRefs");
			List<String> mapDependents = dependentsAndRefs.get("mapDependents");
			
			if(topicRefs != null) {
				for(String ref : topicRefs) {
					log.debug("Current Ref {} : ",ref);
					// The factory is called once for the duplicate check and again for insertion,
					// so the stored instance is a second one, not the one that was compared.
					Reference reference = ReferenceFactory.getInstance().getReference(null, ref);
					if(!isRefPresentInList(referenceList, reference)) {
						referenceList.add(ReferenceFactory.getInstance().getReference(null, ref));	
					}
					
				}
			}
			if(mapDependents != null) {
				for(String ref : mapDependents) {
					log.debug("Current Ref {} : ",ref);
					Reference reference = ReferenceFactory.getInstance().getReference(null, ref);
					if(!isRefPresentInList(referenceList, reference)) {
						referenceList.add(ReferenceFactory.getInstance().getReference(null, ref));	
					}
				}
			}
		}catch(DxmlResourceNotFoundException e) {
			// Caught separately so the not-found case reaches the caller unchanged instead of
			// being wrapped by the generic handler below.
			throw e;
		}
		catch(Exception e) {
			log.debug("Error: Exception occured while getting the references : Failed for sourcepath {} with selector {}", baselineReferenceDao.getSourcePath(), baselineReferenceDao.getSelector());
			throw new ApplicationException("Error while getting references for " + baselineReferenceDao.getSourcePath(), e);
		}
		// Working-copy mode merges in the map's direct dependants through a HashSet. Here
		// duplicates are judged by Reference equals and hashCode rather than toString, and the
		// final order follows the set, not the insertion order built above. This step sits outside
		// the try, so its failures are not wrapped.
		if(workingCopyRefs) {
			List<Reference> workingCopyMapdependents = getMapDirectDependants(baselineReferenceDao.getSourcePath(), session);	
			Set<Reference> uniqueReferences = new HashSet<Reference>();
			uniqueReferences.addAll(referenceList);
			uniqueReferences.addAll(workingCopyMapdependents);
			List<Reference> latestAndWorkingCopyRefs =  new ArrayList<Reference>(uniqueReferences);
			baselineReferenceDao.setReferences(latestAndWorkingCopyRefs);
		}
		else {
			baselineReferenceDao.setReferences(referenceList);
		}
		return baselineReferenceDao;
	}
	
	@SuppressWarnings("deprecation")
	protected List<Reference> getMapDirectDependants(String path, Session session) {
		WorkingCopySelectorUtils workingCopySelectorUtils = new WorkingCopySelectorUtils();
		return workingCopySelectorUtils.getMapDirectDependants(path, session);		
	}
	
	// getNode throws for a missing path; getReferencesForPath checks existence before calling
	// this.
	public DependencyParser getDependencyParser(String sourcePath, Session session) throws RepositoryException {
		return new DependencyParser(session.getNode(sourcePath));
	}

	// isDynamic is always false here. The call to BaselineUtils.populateBaselineRefOnDemand is
	// packaged twice: as a JoinPoint built from the static call description, and as a
	// PopulateBaselineRefClosure holding this service, the same arguments and the JoinPoint last.
	// The closure goes to LogExecutionTimeAspect.logExecutionTime, and its result is cast to
	// BaselineRef. The order of the closure's argument array must match the indices that run
	// reads.
	public BaselineRef getReferences(BaselineReferenceDao baselineReferenceDao, DependencyParser parser,
			Map<String, List<String>> dependentsandRefs, final Session session, final ResourceResolver resolver)
			throws Exception {
		try {
			final String sourcePath = baselineReferenceDao.getSourcePath();
			final VersionSelector selector = baselineReferenceDao.getSelector();
			final boolean isDynamic = false;
			// The populateBaselineRefOnDemand call runs through the execution-time logging aspect
			JoinPoint joinPoint = Factory.makeJP(populateBaselineRefCallPart, this, null, new Object[] { sourcePath,
					parser, selector, dependentsandRefs, Conversions.booleanObject(isDynamic), session, resolver });
			return (BaselineRef) LogExecutionTimeAspect.aspectOf()
					.logExecutionTime(new PopulateBaselineRefClosure(new Object[] { this, sourcePath, parser, selector,
							dependentsandRefs, Conversions.booleanObject(isDynamic), session, resolver, joinPoint })
							.linkClosureAndJoinPoint(4096));
		} catch (Throwable t) {
			// Any Throwable, checked ones included, leaves as-is through rethrowUnchecked; this
			// branch never returns normally.
			throw rethrowUnchecked(t);
		}
	}
	
	
	// onlyDirect chooses between two lookups. The direct lookup resolves references against a
	// latest-version selector and needs the resolver. The full lookup walks every repository
	// dependency and ignores the resolver.
	protected List<String> getRefsOfAMap(Session session , String ditamapPath, boolean onlyDirect , ResourceResolver resolver) throws JSONException{
		if(onlyDirect) {
			return getAllDirectRefsOfAMap(session , ditamapPath, resolver);
		}else {
			return getAllRefsOfAMap(session, ditamapPath);
		}
		
	}
	
	// Only paths that pass the DITA map extension check are processed; any other path gives an
	// empty list. The map path is added first, then the resource path of each direct reference
	// resolved with the latest selector and without working-copy refs. A failure after the map
	// path is added is only logged as a warning, so the result can be just the map path.
	protected List<String> getAllDirectRefsOfAMap(Session session , String ditamapPath, ResourceResolver resolver) throws JSONException {
		List<String> filePaths = new ArrayList<String>();
		if(FileUtils.isDitaMapExtension(ditamapPath)) {
			BaselineReferenceDao baselineReferenceDao = new BaselineReferenceDao(ditamapPath, baselineUtils.getBaselineLatestSelectorString());
			VersionSelector versionSelector =  getVersionSelector(baselineReferenceDao.getSelectorString(), baselineReferenceDao.getSourcePath(), session);
			baselineReferenceDao.setSelector(versionSelector);
			try {
				filePaths.add(ditamapPath);
				baselineReferenceDao = getReferencesForPath(baselineReferenceDao, session, resolver, false);
				List<Reference> refs = baselineReferenceDao.getReferences();	
				for(Reference ref: refs) {
					String path = ref.getResourcePath();
					filePaths.add(path);
				}
			}
			catch(Exception e) {
				log.warn("Exception occured while trying to fetch direct dependents for {}", ditamapPath, e);
	        }			
		}
		return filePaths;
	}
	
	// Any exception, a missing node included, is logged and returns the paths gathered so far.
	// That is empty if getNode failed and partial if getPath failed partway.
	protected List<String> getAllRefsOfAMap(Session session , String ditamapPath) {
		List<String> filePaths = new ArrayList<String>();
		try {
			Node rootNode = session.getNode(ditamapPath);
			List<Node> result = getAllRefNodesOfAMap(rootNode);
			for(int i=0; i<result.size(); i++)
			{
				filePaths.add((result.get(i)).getPath());
			}
	    }
	    catch(Exception e) {
	    	log.warn("Error: collecting ditamap dependencies", e);
	    	}
        return filePaths;			
	}
		
	// Calls the fmdita BaselineUtils class, not the injected com.adobe.dxml BaselineUtils field.
	public List<Node> getAllRefNodesOfAMap(Node rootNode) throws ApplicationException {
		return com.adobe.fmdita.baselines.BaselineUtils.getAllDependencies(rootNode);
	}
	
	// Returns a one-element list pairing the path with the selector; session is not used.
	public List<BaselineReferenceDao> prepareListOfPathsWithSelectorString(String path, VersionSelector selector, Session session) throws UnsupportedEncodingException {
		List<BaselineReferenceDao>  baselineReferenceDaos = new ArrayList<BaselineReferenceDao>();
		baselineReferenceDaos.add(new BaselineReferenceDao(path, selector));
		return baselineReferenceDaos;
	}

	// Called from PopulateBaselineRefClosure.run. It forwards every argument except the service
	// and the join point to BaselineUtils.populateBaselineRefOnDemand; ref carries the map's
	// source path.
	static final BaselineRef populateBaselineRefOnDemandAdvice(
			BaselineReferenceService service, String ref,
			DependencyParser parser, VersionSelector selector,
			Map dependentsandRefs, boolean isDynamic, Session session,
			ResourceResolver resolver, JoinPoint proceeding)
			throws ApplicationException, DxmlInvalidResourceException {
		return com.adobe.fmdita.baselines.BaselineUtils
				.populateBaselineRefOnDemand(ref, parser, selector,
						dependentsandRefs, isDynamic, session, resolver);
	}

	// The cast to T is unchecked and erased, so a checked Throwable escapes without being
	// declared. The RuntimeException return type lets callers write throw rethrowUnchecked(t) so
	// the compiler sees the branch end.
	@SuppressWarnings("unchecked")
	private static <T extends Throwable> RuntimeException rethrowUnchecked(Throwable thrown) throws T {
		throw (T) thrown;
	}

	// Static description of the populateBaselineRefOnDemand call. It is built once in the static
	// block and attached to every JoinPoint made in getReferences.
	private static final org.aspectj.lang.JoinPoint.StaticPart populateBaselineRefCallPart;

	static {
		org.aspectj.runtime.reflect.Factory localFactory;
		localFactory = new org.aspectj.runtime.reflect.Factory(
				"BaselineReferenceService.java",
				com.adobe.dxml.service.BaselineReferenceService.class);
		// The parameter types, parameter names, exceptions and return type listed here must match
		// the real populateBaselineRefOnDemand signature, so the aspect receives accurate
		// metadata.
		populateBaselineRefCallPart = localFactory.makeSJP("method-call",
				localFactory.makeMethodSig("9",
						"populateBaselineRefOnDemand",
						"com.adobe.fmdita.baselines.BaselineUtils",
						"java.lang.String:com.adobe.fmdita.common.DependencyParser:com.adobe.fmdita.baselines.VersionSelector:java.util.Map:boolean:javax.jcr.Session:org.apache.sling.api.resource.ResourceResolver",
						"ref:parser:selector:dependentsandRefs:isDynamic:session:resolver",
						"com.adobe.guides.core.exception.ApplicationException:com.adobe.guides.core.exception.DxmlInvalidResourceException",
						"com.adobe.fmdita.baselines.BaselineRef"), 196);
	}
}
