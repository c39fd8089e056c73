/*
 * Decides whether a repository file's working copy differs from its base version. getDirtyStatus
 * first compares a SHA computed over the working node with one computed over the base version's
 * frozen node. Only when those match does it compare each metadata field listed in
 * DirtyCheckerMetaData. The result carries the dirty flag, the base version name and the names of
 * differing fields, or an error message if any step throws. activate must run first because it
 * creates the CommonUtils instance every check uses.
 */
package com.adobe.fmdita.xmleditor.services;

import com.adobe.fmdita.xmleditor.dto.DirtyStatusDto;
import com.adobe.fmdita.xmleditor.enums.DirtyCheckerMetaData;
import com.adobe.fmdita.xmleditor.utils.CommonUtils;
import com.adobe.guides.core.exception.ApplicationException;

import java.util.ArrayList;
import java.util.List;

import javax.jcr.Node;
import javax.jcr.RepositoryException;
import javax.jcr.Session;
import javax.jcr.Value;
import javax.jcr.version.Version;

import org.apache.commons.lang.StringUtils;
import org.apache.felix.scr.annotations.Activate;
import org.apache.felix.scr.annotations.Component;
import org.apache.felix.scr.annotations.Properties;
import org.apache.felix.scr.annotations.Property;
import org.apache.felix.scr.annotations.Service;
import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

@Component
@Service(DirtyChecker.class)
@Properties({ @Property(name = "service.description", value = "Checks if working copy is dirty compared to latest version"),
        @Property(name = "service.vendor", value = "Adobe") })
public class DirtyChecker {

    private CommonUtils commonUtils;

    @Activate
    public void activate() {
        commonUtils = new CommonUtils();

    }

    private static final Logger log = LoggerFactory.getLogger(DirtyChecker.class);
   
    // When content differs, the mismatch list holds only dam:sha1, because the metadata walk is
    // skipped in that case; otherwise it lists each differing metadata field. Any exception,
    // including one caused by a missing base version, yields the error DTO instead.
    public DirtyStatusDto getDirtyStatus(String path, Session session) {
        try {
            Version currentVersion = commonUtils.getBaseVersion(session, path);
            log.debug("checking sha for {} ", (currentVersion != null ? currentVersion.getName() : ""));
            List<String> misMatchedFields = new ArrayList<>();
            boolean isDirty = false;
            if (isShaDirty(path, session, currentVersion)) {
                log.debug("sha is dirty ");
                isDirty = true;
                misMatchedFields.add("dam:sha1");
            } else {
                misMatchedFields = isMetaDataDirty(path, session, currentVersion);
                if (misMatchedFields.size() > 0) {
                    log.debug("since mismatched fields are there marking dirty");
                    isDirty = true;
                }
            }
            log.debug("dirty status {}, {} ,{} ", isDirty, currentVersion != null ? currentVersion.getName() : "",
                    StringUtils.join(misMatchedFields, ","));
            return new DirtyStatusDto(isDirty, currentVersion.getName(), misMatchedFields);
        } catch (Exception ex) {
            log.warn("Could not check if working copy is dirty {}", ex.getMessage());
            log.debug("Could not check if working copy is dirty", ex);
        }

        return new DirtyStatusDto("Could not check if working copy is dirty or not");
    }

    // Any failure reading either node or computing a SHA is wrapped in ApplicationException, which
    // getDirtyStatus catches.
    private Boolean isShaDirty(String path, Session session, Version version) throws ApplicationException {
        try {
            // Working copy.
            Node ditaNode = session.getNode(path);
            String workingCopySha = commonUtils.calculateSha(ditaNode);

            // Base version.
            Node frozenNode = version.getFrozenNode();
            String currentVersionSha = commonUtils.calculateFrozenNodeSha(frozenNode, path);

            if (workingCopySha.equals(currentVersionSha)) {
                return false;
            } else {
                return true;
            }
        } catch (Exception e) {
            throw new ApplicationException("Failed to check is dirty " + e.getMessage(), e);
        }
    }

    // A field counts as a mismatch when it exists on only one side, or when it exists on both with
    // different values; a field absent from both is not a mismatch. For example, a field set on
    // the working copy but absent from the base version yields that field's name. Both
    // jcr:content/metadata nodes must exist, otherwise getNode throws to the caller.
    public List<String> isMetaDataDirty(String path, Session session, Version currentVersion) throws RepositoryException {
        log.debug("is metadata dirty?");
        List<String> mismatchedFields = new ArrayList<>();
        Node currentMetaNode = session.getNode(path).getNode("jcr:content/metadata");
        Node baseMetaNode = currentVersion.getFrozenNode().getNode("jcr:content/metadata");

        boolean existsInbase;
        boolean existsInWorkingCopy;
        // Check both nodes for each property.
        for (DirtyCheckerMetaData metaData : DirtyCheckerMetaData.values()) {
            String fieldname = metaData != null ? metaData.fieldName() : "";
            log.debug("checking metadata value for {} ", fieldname);
            existsInWorkingCopy = currentMetaNode.hasProperty(metaData.fieldName());
            existsInbase = baseMetaNode.hasProperty(metaData.fieldName());

            log.debug(" metadata property exists in working copy {}, property exists in versioned copy {} ",
                    existsInWorkingCopy, existsInbase);
            if (existsInWorkingCopy && existsInbase) {
                javax.jcr.Property currentNodeProperty = currentMetaNode.getProperty(metaData.fieldName());
                javax.jcr.Property baseNodeProperty = baseMetaNode.getProperty(metaData.fieldName());
                boolean isPropertyEqual = compareProperty(currentNodeProperty, baseNodeProperty);
                if (!isPropertyEqual) {
                    log.debug("Adding metadata property {} to mismatched properties", fieldname);
                    mismatchedFields.add(metaData.fieldName());
                }

            } else if (existsInWorkingCopy || existsInbase) {
                log.debug("since only one metadata property exists adding to mismatched field {}", fieldname);
                mismatchedFields.add(metaData.fieldName());
            }
        }

        return mismatchedFields;
    }

    // Returns true when the two properties hold the same values.
    private boolean compareProperty(javax.jcr.Property currentNodeProperty, javax.jcr.Property baseNodeProperty)
            throws RepositoryException {
        // Multiplicity is taken from the working-copy property alone. Multi-valued properties are
        // compared as string lists without regard to order, so [a, b] and [b, a] are equal, while
        // [a, b] and [a] differ by size.
        if (currentNodeProperty.isMultiple()) {
            Value[] currentNodeValues = currentNodeProperty.getValues();
            Value[] baseNodeValues = baseNodeProperty.getValues();

            List<String> currentValueList = new ArrayList<>();
            List<String> baseValueList = new ArrayList<>();

            for (Value value : currentNodeValues) {
                currentValueList.add(value.getString());
            }

            for (Value value : baseNodeValues) {
                baseValueList.add(value.getString());
            }

            log.debug(" prooperty values size {} ,current working copies  {} ", currentValueList.size(),
                    StringUtils.join(currentValueList, ","));
            log.debug(" prooperty valuessize{},  versioned  copies  {} ", baseValueList.size(),
                    StringUtils.join(baseValueList, ","));
            log.debug(" does base copy containall workiing copy   {} ", baseValueList.containsAll(currentValueList));
            if (baseValueList.size() == currentValueList.size() && baseValueList.containsAll(currentValueList)) {
                return true;
            }

            return false;

        } else {
            if (currentNodeProperty != null && baseNodeProperty != null) {
                log.debug(
                        " currentNodeProperty.getType() {} ,baseNodeProperty.getType()  {},currentNodeProperty{}, baseNodeProperty{} ",
                        currentNodeProperty.getType(), baseNodeProperty.getType(), currentNodeProperty.getString(),
                        baseNodeProperty.getString());

            }

            // Single values must match in both JCR type and string form, so a String property "5"
            // and a Long property 5 are not equal.
            if (currentNodeProperty.getType() == baseNodeProperty.getType()
                    && currentNodeProperty.getString().equals(baseNodeProperty.getString())) {
                return true;
            }
            return false;
        }
    }

}
