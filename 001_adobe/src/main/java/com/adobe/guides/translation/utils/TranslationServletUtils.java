/*
 * Provides translation helpers for servlets as a stateless OSGi component whose only fields are
 * the injected services. Sync requests create each missing language copy, save in batches, then
 * start the DAM update workflow on every new copy. Accept and reject requests go to the
 * TranslationService that the factory picks for the job found from the first entry. Language
 * lookups follow the "assetLanguageCopy" references. Language groups are read from a folder
 * profile's translation configuration.
 */
package com.adobe.guides.translation.utils;

import com.adobe.fmdita.TranslationUtils;
import com.adobe.fmdita.common.Pair;
import com.adobe.fmdita.common.SessionUtils;
import com.adobe.fmdita.folderprofiles.FolderProfile;
import com.adobe.fmdita.folderprofiles.translation.LanguageGroup;
import com.adobe.fmdita.postprocess.ReProcessAssetHandler;
import com.adobe.fmdita.translationentities.SyncJson;
import com.adobe.fmdita.translationentities.SyncJsonWrapper;
import com.adobe.fmdita.translationservices.TranslationService;
import com.adobe.fmdita.translationservices.TranslationServiceFactory;
import com.adobe.fmdita.uuid.concrete.ResourceFactory;
import com.adobe.granite.references.ReferenceAggregator;
import com.adobe.granite.references.ReferenceList;
import com.adobe.guides.core.exception.DxmlInvalidResourceException;
import com.day.cq.commons.LanguageUtil;
import com.day.cq.wcm.api.PageManagerFactory;

import java.util.ArrayList;
import java.util.Comparator;
import java.util.HashMap;
import java.util.HashSet;
import java.util.List;
import java.util.Objects;

import javax.jcr.RepositoryException;
import javax.jcr.Session;

import org.apache.commons.collections.CollectionUtils;
import org.apache.sling.api.resource.ResourceResolver;
import org.osgi.service.component.annotations.Component;
import org.osgi.service.component.annotations.Reference;
import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

@Component(service = TranslationServletUtils.class)
public class TranslationServletUtils {

	private final Logger log = LoggerFactory.getLogger(this.getClass());
	
	@Reference 
	private TranslationServiceFactory translationServiceFactory;
	@Reference 
	private PageManagerFactory pageManagerFactory;
	@Reference 
	private TranslationUtils translationUtils;
	@Reference 
	private ReferenceAggregator referenceAggregator;
	@Reference 
	private SessionUtils sessionUtils;
	@Reference 
	private ReProcessAssetHandler reProcessAssetHandler;
	
    /**
     * The session is switched to workflow-process saving before any copy is written, so every save
     * below is made in that mode.
     */
    public void processSyncJsons(SyncJsonWrapper syncJsonWrapper, ResourceResolver resolver) throws RepositoryException {
		sessionUtils.updateResolverSessionToSaveAsWorkflowProcess(resolver);
    	Session session = resolver.adaptTo(Session.class);
    	ResourceFactory rf = ResourceFactory.getInstance(session);

    	// A set ensures that a target listed in several destinations gets only one workflow
    	// trigger.
    	HashSet<String> languageCopiesCreated = new HashSet<String>();
    	// Counts only copies actually created; targets that already exist leave it unchanged.
    	int i = 0;

    	for (SyncJson syncJson : syncJsonWrapper.syncJsons) {
    		String source = syncJson.source;
    		for (String target : syncJson.destinations) {
				if (resolver.getResource(target) == null) {
					++i;
					translationUtils.createLanguageCopy(source, target, rf, resolver, false);
					languageCopiesCreated.add(target);
				}

				// save in batches while creating language copies
				if (i % 10 == 0) {
					session.save();
				}
    		}
    	}

		// Workflows start only after all copies exist, and the final save then persists whatever
		// remains of the last partial batch.
		for (String targetPath : languageCopiesCreated) {
			reProcessAssetHandler.triggerDamUpdateWorkflow(session, targetPath);
		}

    	session.save();
    }

    /**
     * Null or empty input returns without touching the session. Only the first pair's key decides
     * the job path and service, so every pair is handled as part of that one job.
     */
    public void handleAcceptTranslationRequest(List<Pair<String, String>> childPagesData, ResourceResolver resolver) throws RepositoryException {
    	if(childPagesData == null || childPagesData.isEmpty()) {
    		return;
    	}
		Session session = resolver.adaptTo(Session.class);
    	String translationJobPath = translationUtils.getJobPathFromChildPage(childPagesData.get(0).getKey());
    	TranslationService translationService = translationServiceFactory.getTranslationServiceForTranslationJob(translationJobPath, session);
    	translationService.handleAcceptTranslationRequest(resolver, translationJobPath, childPagesData);
    }

    /**
     * Any failure, including an empty jobs array at jobs[0], is logged and swallowed, so the
     * caller gets no signal that the rejection failed.
     */
    public void rejectTranslation(String[] paths, String[] jobs, ResourceResolver resolver) {
		try {
			Session session = resolver.adaptTo(Session.class);
			String translationJobPath = translationUtils.getJobPathFromChildPage(jobs[0]);
			TranslationService translationService = translationServiceFactory.getTranslationServiceForTranslationJob(translationJobPath, session);
			translationService.handleRejectTranslationRequest(resolver, paths, jobs);
		} catch (Exception e) {
			log.error("Error: ", e);
		}
	}

    /**
     * Expects payload to resolve to an existing resource. Each result map holds the copy's "path"
     * and its "language" code, in reference order.
     */
    public List<HashMap<String, String>> getLanguageCopies(ResourceResolver resolver, String payload) {
        ReferenceList referenceList = resolver.getResource(payload).adaptTo(ReferenceList.class);
        List<com.adobe.granite.references.Reference> filteredReferences = referenceList.subList("assetLanguageCopy");
        List<HashMap<String, String>> result = new ArrayList<HashMap<String, String>>();
        for (com.adobe.granite.references.Reference reference : filteredReferences) {
            String linkedResource = reference.getTarget().getPath();
            String language = translationUtils.getLanguage(linkedResource);
            HashMap<String,String> map = new HashMap<>();
            map.put("path", linkedResource);
            map.put("language", language);
            result.add(map);
        }
        return result;
    }

    /**
     * Returns the languages of copies whose language root sits in the same parent folder as
     * rootLanguages. For "/content/dam/proj/en" the base is "/content/dam/proj". A copy at
     * "/content/dam/proj/fr/a.dita" has language root "/content/dam/proj/fr", whose parent matches
     * the base, so its language is added.
     */
    public HashSet<String> getAllLanguageCodes(String rootLanguages, List<String> languagePaths, ResourceResolver resolver) throws DxmlInvalidResourceException {
        HashSet<String> languageCodes = new HashSet<>();

        ReferenceList referenceList = referenceAggregator.createReferenceList(resolver.getResource(rootLanguages), "assetLanguageCopy");

        boolean foundSiblingCopy = false;
        int lastIndex;
        String base = null;

        if ((lastIndex = rootLanguages.lastIndexOf('/')) >= 0) {
            base = rootLanguages.substring(0, lastIndex);
        }

        // collect languages of copies that share the parent folder of the root language
        for (com.adobe.granite.references.Reference ref : referenceList) {
        	// References whose target is null are skipped rather than dereferenced.
        	if (ref.getTarget() == null) {
        		continue;
        	}
            // The root itself is excluded, so its own language is not added by this comparison.
            if (!ref.getTarget().getPath().equals(rootLanguages) && lastIndex >= 0) {
                String hereBase = LanguageUtil.getLanguageRoot(ref.getTarget().getPath());
                if (hereBase != null) {
                    lastIndex = hereBase.lastIndexOf('/');
                    // A language root with no slash becomes "", which matches no base found above.
                    hereBase = lastIndex >= 0 ? hereBase.substring(0, lastIndex) : "";

                    if (hereBase.equals(base)) {
                    	languageCodes.add(translationUtils.getLanguage(ref.getTarget().getPath()));
                    	foundSiblingCopy = true;
                    }
                }
            }
        }

        // Fails unless at least one sibling copy other than the root was found.
        if (!foundSiblingCopy) {
            log.info("Error: Ensure that there is more than one language copy present.");
            throw new DxmlInvalidResourceException("Ensure that there is more than one language copy present.");
        }

        return languageCodes;
    }

    /**
     * Each entry pairs a language "code" with its language name in the default locale, under the
     * key "displayCode".
     */
    public List<HashMap<String, String>> getRootLanguages(String languageRoot, ResourceResolver resolver) throws DxmlInvalidResourceException {
    	List<HashMap<String, String>> res = new ArrayList<>();
    	HashSet<String> resSet = getAllLanguageCodes(languageRoot, null, resolver);
		
		for (String code : resSet) {
			HashMap<String, String> m = new HashMap<>();
			m.put("code", code);
			m.put("displayCode", LanguageUtil.getLocale(code).getDisplayLanguage());
			res.add(m);
		}

		// Entries are sorted by that name, so "fr" (French) comes before "de" (German).
		res.sort(Comparator.comparing(one -> one.get("displayCode")));
		return res;
	}
    
    /**
     * Returns the translation groups exactly as the profile's configuration holds them.
     */
    public List<LanguageGroup> getLanguageGroupsById(String folderProfileId, ResourceResolver resourceResolver)
            throws DxmlInvalidResourceException {
        FolderProfile folderProfile = FolderProfile.fromId(resourceResolver.adaptTo(Session.class), folderProfileId);
        // A missing profile and a profile without groups both raise DxmlInvalidResourceException,
        // so callers never receive null or an empty list.
        if (Objects.isNull(folderProfile)) {
            throw new DxmlInvalidResourceException(
                    "Folder profile is not found for id: " + folderProfileId);
        }
        if (!Objects.isNull(folderProfile.getTranslationConfig())
                && !CollectionUtils.isEmpty((folderProfile.getTranslationConfig().getTranslationGroups()))) {
            return folderProfile.getTranslationConfig().getTranslationGroups();
        } else {
            throw new DxmlInvalidResourceException(
                    "Language groups are not present for folder profile with id: " + folderProfileId);
        }
    }
}
