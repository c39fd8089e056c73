/*
 * Extends the translation report visitor so that each visited path can be pinned to a version
 * taken from a named baseline or chosen by a creation date, then turns the nested parent/child
 * rows into one flat list for JSON. The constructor fills a version map from the baseline, keyed
 * by UUID base name when Environment.isUUID() is true and by path otherwise. When a date is given,
 * visit may overwrite the path entry with the version the date selector picks, then delegates to
 * the parent visit. getJSON flattens the rows the parent collected, rewriting them in place: each
 * translation child row takes on its parent's fields, and a parent with no children and no
 * language becomes one row marked N/A.
 */
package com.adobe.fmdita.reports.visitors;

import com.adobe.fmdita.baselines.Baseline;
import com.adobe.fmdita.baselines.BaselineRef;
import com.adobe.fmdita.baselines.DateVersionSelector;
import com.adobe.fmdita.common.Environment;
import com.adobe.fmdita.common.FileUtils;
import com.adobe.fmdita.common.PathUtils;
import com.adobe.fmdita.reports.pojo.TranslationRow;
import com.adobe.fmdita.visitors.Visitor;
import com.adobe.guides.core.exception.ApplicationException;

import java.text.ParseException;
import java.text.SimpleDateFormat;
import java.util.ArrayList;
import java.util.Date;
import java.util.HashMap;
import java.util.List;
import java.util.Map;
import java.util.stream.Stream;

import javax.jcr.Node;
import javax.jcr.RepositoryException;
import javax.jcr.Session;

import org.apache.commons.io.FilenameUtils;
import org.apache.commons.lang.StringUtils;
import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

public class TranslationTabFlattenedVisitor extends TranslationTabVisitor {
    /**
     * When non-null, visit looks up a version for every path by this date; when null, only the
     * baseline map applies.
     */
    private Date versionCreatedAsOn;
    private final Logger logger = LoggerFactory.getLogger(this.getClass());
    private final DateVersionSelector dateVersionSelector;

    public TranslationTabFlattenedVisitor(Session session, String[] languages, String baseline,
            Date versionCreatedAsOn, String mapPath, Map<String, String> keySpace) throws ApplicationException {


        // An empty mutable path map is passed so that visit can put date-selected versions into it
        // in both modes.
        super(languages, new HashMap<>(), mapPath, keySpace);
        // Only one of the two maps is filled from the baseline; the other keeps the default the
        // parent constructor gave it.
        if (Environment.isUUID()) {
        	uuidToVersionMap = getUuidVersionMapFromBaseline(session, mapPath, baseline);
        } else {
        pathToVersionMap = getPathVersionMapFromBaseline(session, mapPath, baseline);
        }
        this.versionCreatedAsOn = versionCreatedAsOn;
        // The selector is built even for a null date, but visit calls it only when the date is
        // set.
        dateVersionSelector = new DateVersionSelector(this.versionCreatedAsOn, session);
    }

    /**
     * An empty or null baseline name gives an empty map. Otherwise the baseline node is read from
     * under the map's metadata, e.g. "/m.ditamap" and "b1" give
     * "/m.ditamap/jcr:content/metadata/baselines/b1", and a missing node or any other failure is
     * rethrown as ApplicationException.
     */
    Map<String, String> getPathVersionMapFromBaseline(Session session, String mapPath, String baselineName)
            throws ApplicationException {
        try {
            if (StringUtils.isEmpty(baselineName)) {
                return new HashMap<String, String>();
            }
            String publishConfigPath = mapPath + "/jcr:content/metadata/baselines/" + baselineName;
            Node baselineNode = session.getNode(publishConfigPath);
            return Baseline.getVersionMap(baselineNode, session);
        } catch (Exception ex) {
            throw new ApplicationException("Error while fetching the version map from baseline for map : " + mapPath,
                    ex);
        }
    }

    /**
     * Merges the baseline's direct and indirect references into one map from key to active
     * version, skipping references that lack either value. FilenameUtils.getBaseName drops the
     * folder and extension, so a reference ending "/GUID-x.dita" is stored under "GUID-x". Returns
     * an empty map outside UUID mode or with no baseline name.
     */
    Map<String, String> getUuidVersionMapFromBaseline(Session session, String mapPath, String baselineName)
            throws ApplicationException {
        try {
            if (StringUtils.isEmpty(baselineName) || !Environment.isUUID()) {
                return new HashMap<String, String>();
            }
            Baseline bl = getBaseline(session, mapPath, baselineName);
            final Map<String, String> versionMap = new HashMap<>();
            Stream.concat(bl.directRefs.stream(), bl.indirectRefs.stream()).forEach(blRef -> {
                if (StringUtils.isNotEmpty(blRef.coPathUUID) && StringUtils.isNotEmpty(blRef.activeVersion)) {
					versionMap.put(FilenameUtils.getBaseName(PathUtils.getURLWithoutBookmark(blRef.coPathUUID)),
							blRef.activeVersion);
				}
            });
            return versionMap;
        } catch (Exception ex) {
            throw new ApplicationException("Error while fetching the version map from baseline for map : " + mapPath,
                    ex);
        }
    }
    
    /**
     * Reads the baseline from the same node path that getPathVersionMapFromBaseline uses;
     * repository errors reach the caller, which wraps them.
     */
    Baseline getBaseline(Session session, String mapPath, String baselineName) throws RepositoryException {

		String publishConfigPath = mapPath + "/jcr:content/metadata/baselines/" + baselineName;
		Node baselineNode = session.getNode(publishConfigPath);
		return Baseline.getFromNode(baselineNode, session, false);
	}
    
    @Override
    public void visit(String path, Session session) {
        if (versionCreatedAsOn != null) {
            try {
                // The selected version goes into pathToVersionMap, which the parent visit checks
                // before the UUID map, so here it wins over a baseline entry for the same file.
                BaselineRef baselineRef = dateVersionSelector.select(path);
                if (baselineRef == null) {
                    throw new ApplicationException("baselineRef is null");
                }
                pathToVersionMap.put(path, baselineRef.activeVersion);
            } catch (Exception ex) {
                // On any failure, including a null selection, the earlier entry for the path, if
                // any, stays and the visit still goes ahead.
                logger.warn("ERROR : Error while fetching the latest version for path {}, versionCreatedAsOn : {}",
                        new Object[] { path, versionCreatedAsOn, ex });
            }
        }
        super.visit(path, session);
    }

    /**
     * Works on the list returned by getObj, so the parent's rows are changed in place. Child rows
     * are emitted after their parent's fields are copied in; a parent appears only when it has no
     * children and a null or empty language, so a parent with a language whose child rows all
     * failed drops out.
     */
    private List<TranslationRow> flattenData() {
        List<TranslationRow> origRows = (ArrayList<TranslationRow>) this.getObj();

        List<TranslationRow> result = new ArrayList<>();
        for (TranslationRow origRow : origRows) {

            for (TranslationRow childRow : origRow.childRows) {
                transformChildRow(childRow, origRow);
                result.add(childRow);
            }
            if (origRow.childRows.isEmpty() && StringUtils.isEmpty(origRow.language)) {
                result.add(createRowBasedOnParent(origRow));
            }
        }

        return result;
    }


    private TranslationRow createRowBasedOnParent(TranslationRow origRow) {
        // childRow is the same object as origRow, so the copies below are self-assignments, and
        // parentVersion must be read before version is cleared on the next line.
        TranslationRow childRow = origRow;
        childRow.parentPath = origRow.path;
        childRow.parentTitle = origRow.title.trim();
        childRow.parentVersion = origRow.version;
        origRow.version = ""; // since origRow has no translations.
        childRow.docState = origRow.docState;
        childRow.uuid = null;
        childRow.lastModified = origRow.lastModified;
        try {
            if (StringUtils.isNotEmpty(childRow.lastModified)) {
                // Turns the timestamp text into epoch milliseconds as a string; if parsing fails,
                // the original text is kept and a warning is logged.
                Date date = new SimpleDateFormat("yyyy-MM-dd'T'HH:mm:ss.SSS").parse(childRow.lastModified);
                childRow.lastModified = String.valueOf(date.getTime());
            }
        } catch (ParseException e) {
            logger.warn("ERROR : error while parsing last modified time", e);
        }
        childRow.fileName = PathUtils.getNodeNameWithoutExtension(childRow.path);
        childRow.language = "N/A";
        childRow.translationStatus = TranslationRow.STATUS.N_A;
        childRow.title = childRow.title.trim();
        transformFileType(childRow);
        return childRow;
    }


    /**
     * Copies the parent's path, trimmed title, version, state, version labels and last-modified
     * time onto the child, replacing the child's own time.
     */
    private void transformChildRow(TranslationRow childRow, TranslationRow origRow) {
        childRow.parentPath = origRow.path;
        childRow.parentTitle = origRow.title.trim();
        childRow.parentVersion = origRow.version;
        childRow.docState = origRow.docState;
        childRow.sourceVersionLabels = origRow.versionLabels;
        childRow.uuid = null;
        childRow.lastModified = origRow.lastModified;
        try {
            if (StringUtils.isNotEmpty(childRow.lastModified)) {
                Date date = new SimpleDateFormat("yyyy-MM-dd'T'HH:mm:ss.SSS").parse(childRow.lastModified);
                childRow.lastModified = String.valueOf(date.getTime());
            }
        } catch (ParseException e) {
            logger.warn("ERROR : error while parsing last modified time", e);
        }
        childRow.fileName = PathUtils.getNodeNameWithoutExtension(childRow.path);

        String language = childRow.language;
        // Expects language in "name,code" form with a comma, as the parent visitor also assumes;
        // "French,fr" becomes "French (fr)".
        String[] langArr = language.split(",");
        String newLanguage = langArr[0] + " (" + langArr[1] + ")";
        childRow.language = newLanguage;
        childRow.title = childRow.title.trim();
        transformFileType(childRow);
    }

    /**
     * DITA becomes TOPIC and DITAMAP becomes MAP. A RESOURCE is refined by file extension through
     * image, audio and video checks in that order, with a later match winning; with no match it
     * stays RESOURCE.
     */
    private void transformFileType(TranslationRow childRow) {
        if (childRow.type.equals(TranslationRow.TYPE.DITA)) {
            childRow.type = TranslationRow.TYPE.TOPIC;
        } else if (childRow.type.equals(TranslationRow.TYPE.DITAMAP)) {
            childRow.type = TranslationRow.TYPE.MAP;
        } else if (childRow.type.equals(TranslationRow.TYPE.RESOURCE)) {
            if (FileUtils.isImageFileExtension(childRow.path)) {
                childRow.type = TranslationRow.TYPE.IMAGE;
            }
            if (FileUtils.isAudioFileExtension(childRow.path)) {
                childRow.type = TranslationRow.TYPE.AUDIO;
            }
            if (FileUtils.isVideoFileExtension(childRow.path)) {
                childRow.type = TranslationRow.TYPE.VIDEO;
            }
        }
    }

    @Override
    public String getJSON() {
        // Flattening runs on each call and rewrites the stored rows.
        return gson.toJson(flattenData());
    }

    @Override
    public String getName() {
        return "translationFlattened";
    }
}
