/*
 * Builds one report row per visited source path, plus one child row per target language that
 * describes the translated copy's version and sync status, and gathers them in a list that getJSON
 * serialises. The parent row is built at the version named in pathToVersionMap, checked first, or
 * in uuidToVersionMap; when neither has an entry, no version is passed. Each language's child path
 * comes from swapping the language folder, or from a UUID reference lookup. Key spaces for title
 * resolution are cached per language, taken from the translated map when it exists and from the
 * source key space otherwise. The parent's status is then rolled up from its children.
 */
package com.adobe.fmdita.reports.visitors;

import com.adobe.fmdita.TranslationUtils;
import com.adobe.fmdita.common.AEMStaticClass;
import com.adobe.fmdita.common.Environment;
import com.adobe.fmdita.common.NodeUtils;
import com.adobe.fmdita.ditamaputils.MapUtilities;
import com.adobe.fmdita.reports.adapters.ChildTranslationRowAdapter;
import com.adobe.fmdita.reports.adapters.DefaultTranslationRowAdapter;
import com.adobe.fmdita.reports.adapters.ParentTranslationRowAdapter;
import com.adobe.fmdita.reports.pojo.TranslationRow;
import com.adobe.fmdita.service.OSGIServiceUtil;
import com.adobe.fmdita.translationentities.TranslationStatus;
import com.adobe.fmdita.translationentities.TranslationVersionMap;
import com.adobe.fmdita.uuid.Reference;
import com.adobe.fmdita.uuid.ReferenceFactory;
import com.adobe.fmdita.uuid.ReferenceVisitor;
import com.adobe.fmdita.uuid.UuidUtils;
import com.adobe.fmdita.uuid.concrete.LanguageConverter;
import com.adobe.fmdita.uuid.concrete.UuidConverter;
import com.adobe.fmdita.visitors.Visitor;
import com.adobe.guides.core.exception.ApplicationException;
import com.adobe.guides.core.exception.GuidesException;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

import javax.jcr.Node;
import javax.jcr.RepositoryException;
import javax.jcr.Session;
import javax.jcr.version.Version;
import javax.jcr.version.VersionManager;

import org.apache.commons.io.FilenameUtils;
import org.apache.commons.lang.StringUtils;
import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

public class TranslationTabVisitor implements Visitor {
	private static final Logger logger = LoggerFactory.getLogger(TranslationTabVisitor.class);
	private final String[] languages;
	/**
	 * Rows in visit order, including empty placeholders for paths that failed; getObj hands out
	 * this same list.
	 */
	private final List<TranslationRow> rows = new ArrayList<TranslationRow>();
	/**
	 * Protected so a subclass can fill it; it is checked before uuidToVersionMap.
	 */
	protected Map<String, String> pathToVersionMap;
	protected Map<String, String> uuidToVersionMap;
	private final String mapPath;
	private Map<String, String> keySpace;
	/**
	 * Per-language key space cache, filled lazily on the first visit that needs each language.
	 */
	private Map<String, Map<String, String>> langKeySpace;

	public TranslationTabVisitor(String[] languages, Map<String, String> pathToVersionMap, String mapPath,
			Map<String, String> keySpace) {
		this.languages = languages;
		// The given map is stored, not copied, so later puts through this field change the
		// caller's map.
		this.pathToVersionMap = pathToVersionMap;
		this.uuidToVersionMap = new HashMap<>();
		this.mapPath = mapPath;
		this.keySpace = keySpace;
		this.langKeySpace = new HashMap<>();
	}

	public Map<String, String> getLanguageMapKeySpace(String language) {
		if (langKeySpace.containsKey(language))
			return langKeySpace.get(language);
		return null;

	}

	public void updateLanguageKeySpace(String language, Map<String, String> keySpace) {
		langKeySpace.put(language, keySpace);

	}

	/**
	 * Looks the service up through OSGIServiceUtil on every call.
	 */
	public MapUtilities getMapUtilitiesService() {
		return OSGIServiceUtil.getService(DefaultTranslationRowAdapter.class, MapUtilities.class);
	}

	public Map<String, String> getKeySpace(String rootmap, Session session) throws ApplicationException {
		return getMapUtilitiesService().getKeySpaceForAMap(rootmap, session);
	}

	@Override
	public void visit(String path, Session session) {

		VersionManager vm = null;
		ParentTranslationRowAdapter adapter = new ParentTranslationRowAdapter(this.mapPath, this.keySpace);
		TranslationRow row = null;
		String uuid = null;
		if (Environment.isUUID()) {
			// The UUID is used both to find a baseline version and to stamp the finished row.
			uuid = UuidUtils.getUUID(path, session);
		}
		
		Version parentVersion = null;
		try {
			vm = session.getWorkspace().getVersionManager();
			// A path entry wins over a UUID entry for the same file; the version is looked up by
			// name in that path's history.
			if (pathToVersionMap != null && pathToVersionMap.containsKey(path)) {
				parentVersion = vm.getVersionHistory(path).getVersion(pathToVersionMap.get(path));
			} else if (uuid != null && uuidToVersionMap != null && uuidToVersionMap.containsKey(uuid)) {
			    	parentVersion = vm.getVersionHistory(path).getVersion(uuidToVersionMap.get(uuid));
			}
			row = adapter.adapt(path, session, parentVersion);
		} catch (Exception e) {
			logger.warn("Error: Ignoring translation row with path {} in visitor due to ", path, e);

		}
		// A failed parent still adds an empty row to the list, and no child rows are built for it.
		if (row == null) {
			rows.add(new TranslationRow());
			return;
		}
		if (!StringUtils.isBlank(row.language)) {
			// Language is held as "name,code", so index 1 is the code, e.g. "English,en" gives
			// "en". Rows with a blank language skip all child processing.
			String parentLanguage = row.language.split(",")[1];

			for (String childLanguage : languages) {
				TranslationRow childRow = null;
				// replacing parent language code with child language code
				String childPath = getFakeLanguagePath(row.path, parentLanguage, childLanguage, session);
				Map<String, String> keySpace;

				try {

					// The first visit for a language computes its key space once. If the
					// translated map does not exist, the source key space is cached for that
					// language, so later visits do not check again.
					if (getLanguageMapKeySpace(childLanguage) == null) { // get the language keyspace
						String childMapPath = getFakeLanguagePath(mapPath, parentLanguage, childLanguage, session);
						logger.debug("Using {} mapPath to calculate keyspace ", childMapPath);
						if (session.nodeExists(childMapPath)) {
							logger.debug("Updated language keyspace");
							updateLanguageKeySpace(childLanguage, getKeySpace(childMapPath, session));
							keySpace = getLanguageMapKeySpace(childLanguage);
						} else {
							logger.debug("Using default english keyspace for {}", childPath);
							keySpace = this.keySpace;
							updateLanguageKeySpace(childLanguage, this.keySpace);
						}

					} else {
						logger.debug("Using language keyspace for {} ", childPath);
						keySpace = getLanguageMapKeySpace(childLanguage);
					}

				} catch (ApplicationException | RepositoryException e) {
					logger.error("Failed to get keyspace for title resolution ", e);
					// Unlike other failures in visit, a key space failure is rethrown and ends the
					// whole visit.
					throw new GuidesException("Failed to get keyspace for title resolution ", e);
				}

				try {
					ChildTranslationRowAdapter childAdapter = new ChildTranslationRowAdapter(this.mapPath, keySpace);
					childRow = childAdapter.adapt(childPath, session, null);
					childRow.lastTranslatedSourceVersion = TranslationUtils.getInstance()
							.getLatestTranslatedSourceVersion(path, childLanguage, session);
					childRow.sourceLanguage = AEMStaticClass.getLanguageFromCode(parentLanguage);
					childRow.sourceVersion = row.version;
					// A missing copy keeps its status. Otherwise the status starts as INSYNC and
					// is lowered: no translation map, or an OUTOFSYNC one, gives OUTOFSYNC, and
					// INPROGRESS also records whether any in-progress projects exist.
					if (childRow.translationStatus != TranslationRow.STATUS.MISSINGCOPY) {
						TranslationVersionMap translationVersionMap = TranslationUtils.getInstance()
								.getTranslatedVersionMap(path, childLanguage, row.version, session);
						String childVersion = translationVersionMap != null
								&& !StringUtils.isEmpty(translationVersionMap.getDestVer())
										? translationVersionMap.getDestVer() : "";
						childRow.translationStatus = TranslationRow.STATUS.INSYNC;
						childRow.version = childVersion;
						if (StringUtils.isNotEmpty(childVersion)) {
							childRow.versionLabels = getVersionLabels(session, childPath, childVersion);
						}

						if (translationVersionMap == null || translationVersionMap.getStatus().equals(TranslationStatus.OUTOFSYNC)) {
							childRow.translationStatus = TranslationRow.STATUS.OUTOFSYNC;
						} else if (translationVersionMap.getStatus().equals(TranslationStatus.INPROGRESS)) {
							childRow.translationStatus = TranslationRow.STATUS.INPROGRESS;
							childRow.showInProgressProjects = !translationVersionMap.getInProgProjs().isEmpty();
						}


					}
				} catch (Exception e) {
					logger.error("Error: Ignoring translation row with child path {} in visitor due to ", childPath, e);
					// A failing language is skipped, and the other languages of the same parent
					// still get rows.
					continue;
				}
				row.childRows.add(childRow);
			} // end for loop over languages

			// The first INPROGRESS child sets the parent to INPROGRESS and stops; otherwise any
			// OUTOFSYNC or MISSINGCOPY child gives OUTOFDATE. For example, children OUTOFSYNC then
			// INPROGRESS end as INPROGRESS. With neither, the adapter's status stays.
			for (TranslationRow cr : row.childRows) {
				if (cr.translationStatus == TranslationRow.STATUS.INPROGRESS) {
					row.translationStatus = TranslationRow.STATUS.INPROGRESS;
					break;
				} else if (cr.translationStatus == TranslationRow.STATUS.OUTOFSYNC
						|| cr.translationStatus == TranslationRow.STATUS.MISSINGCOPY) {
					row.translationStatus = TranslationRow.STATUS.OUTOFDATE;
				}

			}
		}
		if (Environment.isUUID()) {
			row.uuid = uuid;
		}
		rows.add(row);
	}

	/**
	 * A repository error is logged and gives an empty array, so the row still gets built.
	 */
	private String[] getVersionLabels(Session session, String path, String version) {
		try {
			return NodeUtils.getVersionLabels(path, session, version, false).toArray(new String[] {});
		} catch (RepositoryException e) {
			logger.error("Error while fetching version label for path : {} , version : {}",
					new Object[] { path, version, e });
		}
		return new String[] {};
	}

	@Override
	public String getJSON() {
		return gson.toJson(rows);
	}

	@Override
	public String getName() {
		return "translation";
	}

	@Override
	public Object getObj() {
		return rows;
	}

	/**
	 * Gives the target-language counterpart of a path. In UUID mode, if the UUID reference
	 * converted to the target language resolves to a node, that node's real path is returned, or
	 * null if reading it fails. Otherwise the file name comes from the language-converted path
	 * reference and the folder from the original path. In all cases the first "/src/" segment then
	 * becomes "/dest/", e.g. "/d/en/a.dita" with "en" and "fr" gives "/d/fr/a.dita". A path
	 * without that segment comes back unchanged, and a blank path is returned as is.
	 */
	String getFakeLanguagePath(String path, String srcLangCode, String destLangCode, Session session) {
		if (StringUtils.isBlank(path)) {
			return path;
		}
		if (Environment.isUUID()) {
			UuidConverter uc = UuidConverter.getinstance(session);
			LanguageConverter lc = new LanguageConverter(destLangCode);
			Reference pathReference = ReferenceFactory.getInstance().getReference(null, path);
			// path reference converted to the destination language
			Reference lcPathReference = (Reference) pathReference.accept((ReferenceVisitor) lc);
			Reference uuidReference = (Reference) pathReference.accept((ReferenceVisitor) uc); // get uuid ref

			Node node = null;
			if (uuidReference != null) {
				Reference lcUuidReference;
				if (StringUtils.isNotBlank(srcLangCode)) {
					lcUuidReference = (Reference) uuidReference.accept((ReferenceVisitor) lc);
				} else {
					lcUuidReference = uuidReference;
				}

				if (lcUuidReference != null) {
					node = lcUuidReference.getNode(session);
				}
			}

			if (node != null) {
				try {
					return node.getPath(); // get the correct lang node
				} catch (RepositoryException e) {
					logger.error("Error: Unable to convert {} to uuid ", path, e);
					return null;
				}
			}
			path = FilenameUtils.getFullPath(path) + FilenameUtils.getName(lcPathReference.getString());
		}

		return path.replaceFirst("/" + srcLangCode + "/", "/" + destLangCode + "/");
	}
}
