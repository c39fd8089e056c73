/*
 * Deletes, moves and duplicates repository assets, and checks delete and move requests before they
 * run. A delete first calls validateDeleteOperation, which combines the WCM references JSON, the
 * DITA reference query, permissions and the checkout config into a ValidateDeletionStatus. Only
 * then does it delegate to WCMCommandApi and queue a cleanup job. A move asks the heavy-move API
 * for a page count and queues a background job above the limit; otherwise handleMove moves the
 * asset and either queues a reference-patching job or fixes links inline. A duplicate follows a
 * UUID-link path or a copy-then-fix-links path, chosen by Environment.isUUID().
 */
package com.adobe.fmdita.xmleditor.services.impl;

import com.adobe.aem.guides.service.request.InternalServerRequestProvider;
import com.adobe.fmdita.TranslationUtils;
import com.adobe.fmdita.common.Environment;
import com.adobe.fmdita.common.MiscUtils;
import com.adobe.fmdita.common.NodeUtils;
import com.adobe.fmdita.common.ReviewDataManager;
import com.adobe.fmdita.common.SessionUtils;
import com.adobe.fmdita.importutil.ImportServletUtils;
import com.adobe.fmdita.link.LinkManager;
import com.adobe.fmdita.postprocess.ReProcessAssetHandler;
import com.adobe.fmdita.query.dto.ReferenceInformation;
import com.adobe.fmdita.query.service.ReferenceQueryService;
import com.adobe.fmdita.rest.permissions.DeletePermissionService;
import com.adobe.fmdita.service.XmlEditorConfigService;
import com.adobe.fmdita.uuid.UuidUtils;
import com.adobe.fmdita.xmleditor.dto.AssetMoveCopyDto;
import com.adobe.fmdita.xmleditor.dto.AssetMoveReferenceDto;
import com.adobe.fmdita.xmleditor.dto.AssetMoveReferenceDto.MoveValidationStatus;
import com.adobe.fmdita.xmleditor.dto.AssetOperationDto;
import com.adobe.fmdita.xmleditor.dto.AssetOperationStatus;
import com.adobe.fmdita.xmleditor.dto.AssetsOperationReferences;
import com.adobe.fmdita.xmleditor.dto.DeleteValidateDto;
import com.adobe.fmdita.xmleditor.dto.HeavyMoveDto;
import com.adobe.fmdita.xmleditor.dto.MoveValidationDto;
import com.adobe.fmdita.xmleditor.dto.ValidateDeletionStatus;
import com.adobe.fmdita.xmleditor.services.api.AssetOperationService;
import com.adobe.fmdita.xmleditor.services.api.WCMCommandApi;
import com.adobe.fmdita.xmleditor.services.api.WCMHeavyMoveApi;
import com.adobe.fmdita.xmleditor.services.api.WCMReferencesApi;
import com.adobe.fmdita.xmleditor.utils.CommonUtils;
import com.adobe.guides.core.exception.ApplicationException;
import com.day.cq.dam.api.Asset;
import com.day.cq.dam.api.checkout.AssetCheckoutService;
import com.google.gson.Gson;

import java.net.HttpURLConnection;
import java.nio.charset.StandardCharsets;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Map;
import java.util.Optional;
import java.util.stream.Collectors;

import javax.jcr.RepositoryException;
import javax.jcr.Session;
import javax.jcr.query.QueryManager;

import org.apache.commons.lang.StringUtils;
import org.apache.felix.scr.annotations.Activate;
import org.apache.felix.scr.annotations.Component;
import org.apache.felix.scr.annotations.Properties;
import org.apache.felix.scr.annotations.Property;
import org.apache.felix.scr.annotations.Reference;
import org.apache.felix.scr.annotations.Service;
import org.apache.sling.api.resource.ResourceResolver;
import org.apache.sling.commons.mime.MimeTypeService;
import org.apache.sling.commons.osgi.PropertiesUtil;
import org.apache.sling.event.jobs.Job;
import org.apache.sling.event.jobs.JobManager;
import org.osgi.framework.Constants;
import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

@Component
@Service(AssetOperationService.class)
@Properties({ @Property(name = Constants.SERVICE_DESCRIPTION, value = "Guides Assets Operations"),
		@Property(name = Constants.SERVICE_VENDOR, value = "Adobe") })
public class AssetOperationServiceImpl implements AssetOperationService {

	private static final Logger log = LoggerFactory.getLogger(AssetOperationServiceImpl.class);

	// Keys of the map parsed from the WCM references response; hasAemReferences and getHiddenPaths
	// read the nested lists and maps under these names.
	private static String LOCAL_REFERENCES = "local-references";
	private static String REMOTE_REFERENCES = "remote-references";
	private static String ACTIVATIONS = "activations";
	private static String COUNT = "count";
	private static String FOUND = "found";
	// Compared with HeavyMoveDto.getTotalPages() using a strict greater-than, so 151 pages queues
	// a background job while exactly 150 still moves inline.
	private static int heavyMoveReferenceLimit = 150;

	@Reference
	SessionUtils sessionUtils;

	@Reference
	WCMCommandApi wcmCommandApi;

	// Not an OSGi reference: activate creates it, so it stays null until the component is
	// activated.
	ReviewDataManager reviewDataManager;

	@Reference
	WCMHeavyMoveApi heavyMoveApi;

	@Reference
	private WCMReferencesApi wcmReferencesApi;

	@Reference
	MimeTypeService mimeTypeService;

	@Reference
	private ReferenceQueryService referenceQueryService;

	@Reference
	private ReProcessAssetHandler reProcessAssetHandler;

	@Reference
	XmlEditorConfigService xmleditorutil;

	@Reference
	private JobManager jobManager;

	@Reference
	LinkManager linkManager;

	@Reference
	DeletePermissionService deletePermissionService;

	@Reference
	private AssetCheckoutService checkoutService;

	// Also created in activate rather than injected; hasDeletePermission depends on it.
	private CommonUtils commonUtils;

	@Reference
	TranslationUtils translationUtils;

	// Config key for blocking deletion of checked-out assets; PropertiesUtil falls back to false
	// when the value is missing or not a boolean, so checked-out assets stay deletable by default.
	private static final String PREVENT_CHECKEDOUT_CONTENT_DELETION = "xmleditor.preventcheckedoutcontentdeletion";

	// Creates the two helpers that are not injected; move validation and delete permission checks
	// need this to have run first.
	@Activate
	public void activate() {
		commonUtils = new CommonUtils();
		reviewDataManager = new ReviewDataManager();
	}

	// The asset is left in place when validation disallows deletion, or when validation asks for a
	// forced delete and force is false; either way the validation status is returned. force is
	// unboxed only when validation asks for a forced delete.
	@Override
	public AssetOperationDto delete(String path, Boolean force, ResourceResolver resolver) {

		String[] pathArray = { path };
		DeleteValidateDto deleteValidateDto = validateDeleteOperation(path, resolver);

		if (!deleteValidateDto.getDeleteAllowed() || (deleteValidateDto.getUseForceDelete() && !force)) {
			return new AssetOperationDto(deleteValidateDto.getStatus(), pathArray);
		}

		try {
			wcmCommandApi.delete(pathArray, force, resolver);
			// Cleanup paths come from the reference map captured during validation, before the
			// delete, so they list references that existed while the asset was still present.
			List<String> hiddenPaths = getHiddenPaths(deleteValidateDto.getWcmReferences());
			if (hiddenPaths != null && hiddenPaths.size() > 0) {
				startPostCleanupJob(hiddenPaths);
			}
		} catch (InternalServerRequestProvider.RequestException e) {
			return new AssetOperationDto(e.getApiStatus(), pathArray);
		}

		return new AssetOperationDto(pathArray);
	}

	// Keeps only the local-reference paths that begin with the fixed prefix, in their original
	// order. It returns null when the reference map itself is null, which delete treats like an
	// empty list.
	private List<String> getHiddenPaths(Map<String, Object> aemReferences) {
		
		if (aemReferences != null) {
			ArrayList<String> localRefsList = (ArrayList) aemReferences.get("local-references");
			return localRefsList.stream().filter(ref -> ref.startsWith("/content/dam/_VTT"))
					.collect(Collectors.toList());
		}

		return null;
	}

	// The paths are serialized to one JSON array string under the "hiddenPaths" property, so the
	// job carries a single string value.
	private void startPostCleanupJob(List hiddenPaths) {
		Map<String, Object> props = new HashMap<>();
		props.put("hiddenPaths", new Gson().toJson(hiddenPaths));
		jobManager.addJob("guides/asset/delete/postcleanup", props);
	}

	// A null path returns false without touching the session, and a repository error is logged at
	// info level and also yields false.
	@Override
	public boolean nodeExists(String path, ResourceResolver resolver) {

		if (path != null) {
			try {
				return resolver.adaptTo(Session.class).nodeExists(path);
			} catch (RepositoryException e) {
				log.info("Failed to find node", e);
			}
		}

		return false;
	}

	// wcmReferences is null when the WCM API call fails. getDeleteValidationStatus turns that into
	// WCM_API_FAILED, and the null map is still stored on the returned DTO.
	@Override
	public DeleteValidateDto validateDeleteOperation(String path, ResourceResolver resolver) {
		String[] pathArray = { path };
		Map<String, Object> wcmReferences = getAemReferences(pathArray, resolver);

		ReferenceInformation fmditaReferences = referenceQueryService.getFileReferenceDetailsForDeleteOperation(pathArray,
				resolver.adaptTo(Session.class));

		ValidateDeletionStatus status = getDeleteValidationStatus(fmditaReferences, resolver, path, wcmReferences);
		return new DeleteValidateDto(wcmReferences, fmditaReferences, status);
	}

	// Only the blocking checks on the source path (translation, review, lock) can make
	// isMoveAllowed false. The references appended afterwards are informational and always carry
	// the VALID status.
	@Override
	public MoveValidationDto validateMoveOperation(String path, ResourceResolver resolver)
			throws RepositoryException, ApplicationException {

		Session session = resolver.adaptTo(Session.class);
		List<AssetMoveReferenceDto> referenceDtoList = new ArrayList<AssetMoveReferenceDto>();
		Boolean isMoveAllowed = true;

		Optional<List<AssetMoveReferenceDto>> assetMoveReferenceDtoList = validateMoveOperationForSourcePath(path,
				session);
		if (assetMoveReferenceDtoList.isPresent()) {
			isMoveAllowed = false;
			referenceDtoList.addAll(assetMoveReferenceDtoList.get());
		}

		// In UUID mode no references are listed, so the result holds only the blocking entries, if
		// there are any.
		if (!Environment.isUUID()) {
			assetMoveReferenceDtoList = getAllReferences(session, path);
			if (assetMoveReferenceDtoList.isPresent()) {
				referenceDtoList.addAll(assetMoveReferenceDtoList.get());
			}
		}

		return new MoveValidationDto(isMoveAllowed, referenceDtoList);
	}

	// Lists backward references first, then forward ones, and turns each into a DTO with its title
	// and users read from the session. A path present in both lists produces two entries. An empty
	// result returns Optional.empty so callers can test isPresent.
	Optional<List<AssetMoveReferenceDto>> getAllReferences(Session session, String path)
			throws ApplicationException, RepositoryException {

		AssetsOperationReferences references = getAssetOperationreferences(session, path);
		List<String> allReferences = new ArrayList<String>();

		allReferences.addAll(references.getBackwardRefs());
		allReferences.addAll(references.getForwardRefs());

		List<AssetMoveReferenceDto> referenceDtoList = new ArrayList<AssetMoveReferenceDto>();
		for (String reference : allReferences) {
			AssetMoveReferenceDto assetMoveReferenceDto = new AssetMoveReferenceDto();
			assetMoveReferenceDto.setTitle(MiscUtils.getTitle(reference, session));
			assetMoveReferenceDto.setPath(reference);
			assetMoveReferenceDto.setLastModifiedBy(NodeUtils.getLastModifiedUser(session, reference));
			assetMoveReferenceDto.setCreatedBy(NodeUtils.getCreatedByUser(session, reference));
			assetMoveReferenceDto.setStatus(MoveValidationStatus.VALID);
			referenceDtoList.add(assetMoveReferenceDto);
		}

		if (referenceDtoList.size() == 0) {
			return Optional.empty();
		}

		return Optional.of(referenceDtoList);
	}

	// Title and user metadata are read once and shared by every entry. Each failing check adds its
	// own entry, so one locked asset that is also in review and translation yields three entries
	// with the same path and different statuses.
	private Optional<List<AssetMoveReferenceDto>> validateMoveOperationForSourcePath(String path, Session session)
			throws ApplicationException, RepositoryException {

		List<AssetMoveReferenceDto> assetMoveReferenceDtoList = new ArrayList<AssetMoveReferenceDto>();
		List<String> activeReviewIdList = reviewDataManager.getActiveReviewIds(path, session);
		String lastModifiedBy = NodeUtils.getLastModifiedUser(session, path);
		String createdBy = NodeUtils.getCreatedByUser(session, path);
		String title = MiscUtils.getTitle(path, session);

		// check if asset is in an in-progress translation
		if (hasInProgressTranslationWrapper(path, session)) {
			AssetMoveReferenceDto dto = new AssetMoveReferenceDto(title, path, lastModifiedBy, createdBy,
					MoveValidationStatus.INVALID_IN_TRANSLATION);
			assetMoveReferenceDtoList.add(dto);
		}
		// check if asset is added to any review package.
		if (!activeReviewIdList.isEmpty()) {
			AssetMoveReferenceDto dto = new AssetMoveReferenceDto(title, path, lastModifiedBy, createdBy,
					MoveValidationStatus.INVALID_IN_REVIEW);
			assetMoveReferenceDtoList.add(dto);
		}

		// check if the asset is being edited by user
		if (ImportServletUtils.getInstance().isCurrentFileLocked(path, session, true)) {

			AssetMoveReferenceDto dto = new AssetMoveReferenceDto(title, path, lastModifiedBy, createdBy,
					MoveValidationStatus.INVALID_CHECKED_OUT);
			assetMoveReferenceDtoList.add(dto);
		}

		if (assetMoveReferenceDtoList.isEmpty()) {
			return Optional.empty();
		}

		return Optional.of(assetMoveReferenceDtoList);

	}

	// Assets without a UUID are reported as not in translation, without asking TranslationUtils.
	boolean hasInProgressTranslationWrapper(String path, Session session)
			throws ApplicationException, RepositoryException {
		if (UuidUtils.getUUID(path, session) == null) {
			return false;
		}
		return translationUtils.hasInProgressTranslation(path, session);
	}

	// In UUID mode, fixUuidLinks performs the copy and returns a map from source to new path; the
	// result carries the new path for this source, and any exception gives HTTP 500. In the other
	// mode, exceptions escaping duplicateForNonUUID are logged, and the method returns null, which
	// callers must handle.
	@Override
	public AssetOperationDto duplicate(AssetMoveCopyDto assetDuplicateDTO, ResourceResolver resourceResolver) {

		String path = assetDuplicateDTO.getSrcPath();
		String[] pathArray = { path };

		if (Environment.isUUID()) {
			Map<String, String> srcDestMap;
			try {
				srcDestMap = linkManager.fixUuidLinks(pathArray, assetDuplicateDTO.getDestParentPath(), mimeTypeService,
						resourceResolver, assetDuplicateDTO.getDestFileName());
			} catch (Exception e) {

				log.error("Error while duplicating node", e);
				return new AssetOperationDto(HttpURLConnection.HTTP_INTERNAL_ERROR, pathArray);
			}

			return new AssetOperationDto(srcDestMap.get(path), pathArray);
		} else {
			try {
				return duplicateForNonUUID(assetDuplicateDTO, resourceResolver);
			} catch (Exception e) {
				log.warn("Failed to duplicate for path {} ", path, e);
			}

			return null;
		}
	}

	// References are gathered from the source path before handleMove relocates it. A repository
	// error here returns 500 before anything has been moved.
	@Override
	public AssetOperationDto moveAndPatchReferences(AssetMoveCopyDto assetMoveCopyDto,
			ResourceResolver resourceResolver) {

		AssetsOperationReferences references = null;
		String path = assetMoveCopyDto.getSrcPath();
		try {
			references = getAssetOperationreferences(resourceResolver.adaptTo(Session.class), path);

		} catch (RepositoryException e) {
			e.printStackTrace();
			return new AssetOperationDto(HttpURLConnection.HTTP_INTERNAL_ERROR, new String[] { path });
		}

		return handleMove(assetMoveCopyDto, resourceResolver, references);
	}

	// The heavy-move check runs before the patchReferences branch, so a large move is always
	// queued whatever the flag, and the job carries the flag. That case returns ACCEPTED with the
	// job id in the path array.
	@Override
	public AssetOperationDto move(AssetMoveCopyDto assetMoveCopyDto, ResourceResolver resourceResolver,
			Boolean patchReferences) {
		String path = assetMoveCopyDto.getSrcPath();
		if (isHeavyMoveOperation(path, resourceResolver)) {
			String jobId = startAssetMoveJob(assetMoveCopyDto, resourceResolver.getUserID(), patchReferences);
			return new AssetOperationDto(AssetOperationStatus.ACCEPTED, new String[] { jobId });

		}
		if (patchReferences) {
			return moveAndPatchReferences(assetMoveCopyDto, resourceResolver);
		} else {
			return moveWithoutPatchReferences(assetMoveCopyDto, resourceResolver);
		}

	}

	@Override
	public AssetOperationDto moveWithoutPatchReferences(AssetMoveCopyDto assetMoveCopyDto,
			ResourceResolver resourceResolver) {
		return handleMove(assetMoveCopyDto, resourceResolver, null);
	}

	// If the heavy-move API fails, the failure is logged and the move is treated as not heavy, so
	// it continues inline.
	private boolean isHeavyMoveOperation(String path, ResourceResolver resolver) {
		try {
			HeavyMoveDto dto = heavyMoveApi.checkHeavyMove(path, resolver);
			if (dto.getTotalPages() > heavyMoveReferenceLimit) {
				return true;
			}

			return false;
		} catch (InternalServerRequestProvider.RequestException e) {
			log.error("Heavy Move Api failed due to {}", e.getMessage());
			return false;
		}
	}

	// Queues the topic guides/assetMove; the DTO object itself, the user id and the patch flag go
	// into the job properties.
	private String startAssetMoveJob(AssetMoveCopyDto dto, String userId, Boolean patchReferences) {

		Map<String, Object> props = new HashMap<>();
		props.put("assetMoveCopyDtoJson", dto);
		props.put("userId", userId);
		props.put("patchReferences", patchReferences);
		Job job = jobManager.addJob("guides/assetMove", props);
		return job.getId();
	}

	// After a successful WCM move there are three outcomes. Null references (a move without
	// patching) return 200. References with any backward or forward entry queue a patching job and
	// return 200 with the source path and job id, also set as active jobs. References whose lists
	// are both empty run the inline link fix with subOp "move".
	private AssetOperationDto handleMove(AssetMoveCopyDto assetMoveCopyDto, ResourceResolver resourceResolver,
			AssetsOperationReferences references) {

		String path = assetMoveCopyDto.getSrcPath();
		String[] pathArray = { path };
		try {
			String newFilePath = wcmCommandApi.move(pathArray, assetMoveCopyDto, resourceResolver);
			// Must be set before the link fix, because fixPathLinksImplFromAssetOperation reads
			// getCreatedFilePath as the generated file name.
			assetMoveCopyDto.setCreatedFilePath(newFilePath);
			// Attaches the references to the DTO before the job is queued or links are fixed,
			// since both take their inputs from the DTO.
			setReferences(assetMoveCopyDto, references);
			AssetOperationDto assetOperationDto;
			if (references == null) {
				assetOperationDto = new AssetOperationDto(HttpURLConnection.HTTP_OK,
						new String[] { assetMoveCopyDto.getSrcPath() });
			} else if (hasValidReferences(references)) {
				String jobId = startReferencesPatchingJob(assetMoveCopyDto, resourceResolver.getUserID());
				assetOperationDto = new AssetOperationDto(HttpURLConnection.HTTP_OK,
						new String[] { assetMoveCopyDto.getSrcPath(), jobId });
				assetOperationDto.setActiveJobs(new String[] { jobId });
			} else {
				assetOperationDto = fixPathLinksImplFromAssetOperation(resourceResolver, assetMoveCopyDto,
						"move");
			}
			assetOperationDto.setFilePath(newFilePath);
			return assetOperationDto;

		} catch (InternalServerRequestProvider.RequestException e) {
			return new AssetOperationDto(e.getApiStatus(), pathArray);
		} catch (Exception e) {
			return new AssetOperationDto(HttpURLConnection.HTTP_INTERNAL_ERROR, pathArray);
		}
	}

	void setReferences(AssetMoveCopyDto assetMoveCopyDto, AssetsOperationReferences references) {
		assetMoveCopyDto.setReferences(references);
	}

	// Null gives false; otherwise the result is true if either the backward or the forward list is
	// non-empty.
	private boolean hasValidReferences(AssetsOperationReferences references) {
		if (references == null)
			return false;
		if (references.getBackwardRefs().isEmpty() && references.getForwardRefs().isEmpty()) {
			return false;
		}
		return true;
	}

	// The job's userId property is taken from the DTO's initiator rather than from the userId
	// argument; the job topic is guides/patchReferences.
	public String startReferencesPatchingJob(AssetMoveCopyDto assetMoveCopyDto, String userId) {

		Map<String, Object> props = new HashMap<>();
		props.put("assetMoveCopyDtoJson", assetMoveCopyDto);
		props.put("userId", assetMoveCopyDto.getInitiator());
		Job job = jobManager.addJob("guides/patchReferences", props);
		return job.getId();
	}

	// LinkManager fills linksMap for the single path. "backwardRefs" and "forwardRefs" hold lists
	// of maps that getAllPaths reduces to their "path" values, and "allassets" is stored as the
	// list it is.
	public AssetsOperationReferences getAssetOperationreferences(Session session, String path)
			throws RepositoryException {
		AssetsOperationReferences references = new AssetsOperationReferences();

		QueryManager queryManager = session.getWorkspace().getQueryManager();
		String[] pathArray = { path };

		HashMap<String, Object> linksMap = new HashMap<String, Object>();
		linkManager.getLinks(session, queryManager, pathArray, linksMap);
		List<Map<String, Object>> backwardRefsMap = (List<Map<String, Object>>) linksMap.get("backwardRefs");
		List<Map<String, Object>> forwardRefsMap = (List<Map<String, Object>>) linksMap.get("forwardRefs");

		references.setAllAssets((List<String>) linksMap.get("allassets"));
		references.setBackwardRefs(getAllPaths(backwardRefsMap));
		references.setForwardRefs(getAllPaths(forwardRefsMap));
		return references;
	}

	// Keeps list order and adds one entry per map; a map without a "path" key contributes a null.
	private List<String> getAllPaths(List<Map<String, Object>> refsMap) {
		List<String> pathList = new ArrayList<String>();
		for (Map<String, Object> ref : refsMap) {
			pathList.add((String) ref.get("path"));
		}
		return pathList;
	}

	// Both the resolver and its session are switched to save as a workflow process for the copy,
	// and the finally block always reverts both. The DAM update workflow is triggered only for a
	// result with a non-blank file path, with the session user as the modifier.
	public AssetOperationDto duplicateForNonUUID(AssetMoveCopyDto assetDuplicateDTO, ResourceResolver resourceResolver)
			throws RepositoryException {
		AssetOperationDto assetOperationDto = null;
		Session session = null;
		try {
			sessionUtils.updateResolverSessionToSaveAsWorkflowProcess(resourceResolver);
			session = resourceResolver.adaptTo(Session.class);
			sessionUtils.updateSessionToSaveAsWorkflowProcess(session);
			String path = assetDuplicateDTO.getSrcPath();
			String[] pathArray = { path };

			try {
				final String newFilePath = wcmCommandApi.copy(pathArray, assetDuplicateDTO, resourceResolver);
				// Removes the version node created by the copy and resets the properties of a new
				// asset, taking its template status into account. Failures are only logged at
				// debug level, so the duplicate still goes ahead.
				deleteCreatedVersionNodeAndMarkAsNewFile(newFilePath, resourceResolver);
				assetDuplicateDTO.setCreatedFilePath(newFilePath);

				// subOp is null for a copy, unlike "move" in handleMove, which tells LinkManager
				// which operation produced the file.
				assetOperationDto = fixPathLinksImplFromAssetOperation(resourceResolver, assetDuplicateDTO, null);
				// The copy's baselines node is removed only after the links are fixed, and before
				// the file path is set on the result.
				deleteDuplicatedBaselineNodes(newFilePath, resourceResolver);
				assetOperationDto.setFilePath(newFilePath);
			} catch (InternalServerRequestProvider.RequestException e) {
				log.warn("Failed to call wcm copy command ", e);
				return new AssetOperationDto(e.getApiStatus(), pathArray);
			} catch (Exception e) {
				log.warn("Failed to duplicate asset ", e);
				return new AssetOperationDto(HttpURLConnection.HTTP_INTERNAL_ERROR, pathArray);
			}
		} finally {
			sessionUtils.revertResolverSessionToSaveAsWorkflowProcess(resourceResolver);
			sessionUtils.revertSessionToSaveAsWorkflowProcess(session);
			log.debug("triggering dam asset update");
			// The catch branches return new DTOs without assigning assetOperationDto, so it is
			// still null here and failed copies skip the DAM update.
			if (assetOperationDto != null && !StringUtils.isBlank(assetOperationDto.getFilePath())
					&& session != null) {
				log.debug("triggering dam asset update for path {} ", assetOperationDto.getFilePath());
				reProcessAssetHandler.triggerDamUpdateWorkflowWithCustomModifiedBy(session, assetOperationDto.getFilePath(),
						session.getUserID());
			}
		}

		return assetOperationDto;
	}

	// For example, the new path /content/dam/a.dita deletes
	// /content/dam/a.dita/jcr:content/metadata/baselines/; String.valueOf turns a null path into
	// the text "null".
	private void deleteDuplicatedBaselineNodes(String newFilePath, ResourceResolver resourceResolver) {
		Session session = resourceResolver.adaptTo(Session.class);
		NodeUtils.deleteNode(session,
				new StringBuilder(String.valueOf(newFilePath)).append("/jcr:content/metadata/baselines/").toString(),
				true);
	}

	private void deleteCreatedVersionNodeAndMarkAsNewFile(String newFilePath, ResourceResolver resourceResolver) {
		try {
			Session session = resourceResolver.adaptTo(Session.class);
			ImportServletUtils.getInstance().removeLastCreatedVersionInNode(session, newFilePath);
			NodeUtils.updateJcrPropertiesForNewAsset(session, newFilePath, NodeUtils.isTemplate(session, newFilePath));
		} catch (Exception e) {
			log.debug("Failed to delete created version property from node ", e);
		}
	}

	// Passes the source path, destination parent, subOp, created file name and the DTO's reference
	// data to LinkManager. The result always names the source path: 200 on success, and 500 if
	// there is no session or linking throws.
	public AssetOperationDto fixPathLinksImplFromAssetOperation(ResourceResolver resourceResolver,
			AssetMoveCopyDto assetMoveCopyDto, String subOp) {
		Session session = resourceResolver.adaptTo(Session.class);
		String generatedFileName = assetMoveCopyDto.getCreatedFilePath();
		if (session == null) {
			return new AssetOperationDto(HttpURLConnection.HTTP_INTERNAL_ERROR,
					new String[] { assetMoveCopyDto.getSrcPath() });
		}
		try {
			linkManager.fixPathLinksImpl(session, assetMoveCopyDto.getSrcPath(), false,
					assetMoveCopyDto.getDestParentPath(), subOp, generatedFileName, assetMoveCopyDto.getAllAssets(),
					assetMoveCopyDto.getForwardRefsString(), assetMoveCopyDto.getBackwardRefsString(),
					assetMoveCopyDto.getUncheckedBackwardRefs());
		} catch (Exception e) {
			log.error("Error during fixing links ", e);
			return new AssetOperationDto(HttpURLConnection.HTTP_INTERNAL_ERROR,
					new String[] { assetMoveCopyDto.getSrcPath() });
		}
		return new AssetOperationDto(HttpURLConnection.HTTP_OK, new String[] { assetMoveCopyDto.getSrcPath() });
	}

	// Decodes the response bytes as UTF-8 JSON into a HashMap. Gson reads JSON numbers as Double,
	// which is why hasAemReferences casts count to Double. A request failure returns null.
	private Map<String, Object> getAemReferences(String[] paths, ResourceResolver resolver) {
		try {
			byte[] refs = wcmReferencesApi.getAemReferences(paths, resolver);
			Gson gson = new Gson();
			String jsonString = new String(refs, StandardCharsets.UTF_8);
			return gson.fromJson(jsonString, HashMap.class);
		} catch (InternalServerRequestProvider.RequestException e) {
			e.printStackTrace();
		}

		return null;
	}

	// Checks run in this order: permission, WCM failure, checkout with config, DITA references
	// without reference-delete rights, any references, then allowed. For example, a permitted user
	// and a non-checked-out asset with two referencing DITA files, where the permission service
	// allows it, gives FORCED_ALLOWED.
	public ValidateDeletionStatus getDeleteValidationStatus(ReferenceInformation fmditaReferences,
			ResourceResolver resolver, String path, Map wcmReferences) {
		Boolean preventDeleteOnCheckout = PropertiesUtil.toBoolean(
				xmleditorutil.getConfig(PREVENT_CHECKEDOUT_CONTENT_DELETION), false);
		Boolean isDeleteAllowedForDitaReferences = deletePermissionService.isDeleteAllowed(resolver.getUserID());

		if (!hasDeletePermission(path, resolver)) {
			return ValidateDeletionStatus.NOT_ALLOWED_PEREMISSION_DENIED;
		}

		if (wcmReferences == null) {
			return ValidateDeletionStatus.WCM_API_FAILED;
		}

		if (checkoutService.isCheckedOut(resolver.getResource(path).adaptTo(Asset.class))
				&& preventDeleteOnCheckout) {
			return ValidateDeletionStatus.NOT_ALLOWED_CHECKOUT_CONFIG;
		}

		if (fmditaReferences.getReferencedFilesCount() > 0 && !isDeleteAllowedForDitaReferences) {
			return ValidateDeletionStatus.NOT_ALLOWED_DELETE_PERMISSION_FOR_REFERENCES;
		}

		if (fmditaReferences.getReferencedFilesCount() > 0 || hasAemReferences(wcmReferences)) {
			return ValidateDeletionStatus.FORCED_ALLOWED;
		}

		return ValidateDeletionStatus.ALLOWED;
	}

	// Repository errors are logged and count as no permission, so deletion is refused.
	private boolean hasDeletePermission(String path, ResourceResolver resolver) {
		try {
			return this.commonUtils.hasDeletePermission(path, resolver);
		} catch (RepositoryException e) {
			log.error(e.getMessage(), e);
			return false;
		}
	}

	// True if there is any local reference, a remote count above zero, or an activations found
	// flag. For example,
	// {"local-references":[],"remote-references":{"count":0.0},"activations":{"found":true}} gives
	// true because of the activation.
	private Boolean hasAemReferences(Map<String, Object> wcmReferences) {

		ArrayList localRefs = (ArrayList) wcmReferences.get(LOCAL_REFERENCES);
		Map<String, Object> remoteRefs = (Map) wcmReferences.get(REMOTE_REFERENCES);
		Map<String, Object> activations = (Map) wcmReferences.get(ACTIVATIONS);

		return (localRefs.size() > 0 || ((Double) remoteRefs.get(COUNT)) > 0 || (Boolean) activations.get(FOUND));
	}

	// Each unbind method clears its field only when the instance being unbound is the one held, so
	// a replacement bound earlier is not wiped out.
	protected void bindSessionUtils(SessionUtils sessionUtils) {
		this.sessionUtils = sessionUtils;
	}

	protected void unbindSessionUtils(SessionUtils utils) {
		if (this.sessionUtils == utils) {
			this.sessionUtils = null;
		}
	}

	protected void bindWcmCommandApi(WCMCommandApi wcmCommandApi) {
		this.wcmCommandApi = wcmCommandApi;
	}

	protected void unbindWcmCommandApi(WCMCommandApi api) {
		if (this.wcmCommandApi == api) {
			this.wcmCommandApi = null;
		}
	}

	protected void bindHeavyMoveApi(WCMHeavyMoveApi heavyMoveApi) {
		this.heavyMoveApi = heavyMoveApi;
	}

	protected void unbindHeavyMoveApi(WCMHeavyMoveApi api) {
		if (this.heavyMoveApi == api) {
			this.heavyMoveApi = null;
		}
	}

	protected void bindWcmReferencesApi(WCMReferencesApi wcmReferencesApi) {
		this.wcmReferencesApi = wcmReferencesApi;
	}

	protected void unbindWcmReferencesApi(WCMReferencesApi api) {
		if (this.wcmReferencesApi == api) {
			this.wcmReferencesApi = null;
		}
	}

	protected void bindMimeTypeService(MimeTypeService mimeTypeService) {
		this.mimeTypeService = mimeTypeService;
	}

	protected void unbindMimeTypeService(MimeTypeService service) {
		if (this.mimeTypeService == service) {
			this.mimeTypeService = null;
		}
	}

	protected void bindReferenceQueryService(ReferenceQueryService referenceQueryService) {
		this.referenceQueryService = referenceQueryService;
	}

	protected void unbindReferenceQueryService(ReferenceQueryService service) {
		if (this.referenceQueryService == service) {
			this.referenceQueryService = null;
		}
	}

	protected void bindReProcessAssetHandler(ReProcessAssetHandler reProcessAssetHandler) {
		this.reProcessAssetHandler = reProcessAssetHandler;
	}

	protected void unbindReProcessAssetHandler(ReProcessAssetHandler handler) {
		if (this.reProcessAssetHandler == handler) {
			this.reProcessAssetHandler = null;
		}
	}

	protected void bindXmleditorutil(XmlEditorConfigService xmleditorutil) {
		this.xmleditorutil = xmleditorutil;
	}

	protected void unbindXmleditorutil(XmlEditorConfigService service) {
		if (this.xmleditorutil == service) {
			this.xmleditorutil = null;
		}
	}

	protected void bindJobManager(JobManager jobManager) {
		this.jobManager = jobManager;
	}

	protected void unbindJobManager(JobManager manager) {
		if (this.jobManager == manager) {
			this.jobManager = null;
		}
	}

	protected void bindLinkManager(LinkManager linkManager) {
		this.linkManager = linkManager;
	}

	protected void unbindLinkManager(LinkManager manager) {
		if (this.linkManager == manager) {
			this.linkManager = null;
		}
	}

	protected void bindDeletePermissionService(DeletePermissionService deletePermissionService) {
		this.deletePermissionService = deletePermissionService;
	}

	protected void unbindDeletePermissionService(DeletePermissionService service) {
		if (this.deletePermissionService == service) {
			this.deletePermissionService = null;
		}
	}

	protected void bindCheckoutService(AssetCheckoutService checkoutService) {
		this.checkoutService = checkoutService;
	}

	protected void unbindCheckoutService(AssetCheckoutService service) {
		if (this.checkoutService == service) {
			this.checkoutService = null;
		}
	}

	protected void bindTranslationUtils(TranslationUtils translationUtils) {
		this.translationUtils = translationUtils;
	}

	protected void unbindTranslationUtils(TranslationUtils utils) {
		if (this.translationUtils == utils) {
			this.translationUtils = null;
		}
	}

}
