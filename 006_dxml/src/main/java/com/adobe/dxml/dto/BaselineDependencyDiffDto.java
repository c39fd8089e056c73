/*
 * Records, for one resource identified by path and uuid, its newer and older version and the
 * references gained and lost between them. The two lists start null and the add methods create
 * them on first use, so the getters return null until an add or a setter has run.
 */
package com.adobe.dxml.dto;

import java.util.ArrayList;
import java.util.List;

/**
 * DTO that represents the difference between current and old dependency of a particular resource present in baseline,
 * i.e. new version of resource present in aem differs from the old version of resource present in baseline.
 */
public class BaselineDependencyDiffDto {
    private String path;
    private String uuid;
    private String newVersion;
    private String oldVersion;
    private List<BaselineReferenceDto> dependencyAdded;
    private List<BaselineReferenceDto> dependencyRemoved;

    public String getPath() {
        return path;
    }

    public void setPath(String path) {
        this.path = path;
    }

    public String getNewVersion() {
        return newVersion;
    }

    public void setNewVersion(String newVersion) {
        this.newVersion = newVersion;
    }

    public String getOldVersion() {
        return oldVersion;
    }

    public void setOldVersion(String oldVersion) {
        this.oldVersion = oldVersion;
    }

    public List<BaselineReferenceDto> getDependencyAdded() {
        return dependencyAdded;
    }

    public void setDependencyAdded(List<BaselineReferenceDto> dependencyAdded) {
        this.dependencyAdded = dependencyAdded;
    }

    public List<BaselineReferenceDto> getDependencyRemoved() {
        return dependencyRemoved;
    }

    public void setDependencyRemoved(List<BaselineReferenceDto> dependencyRemoved) {
        this.dependencyRemoved = dependencyRemoved;
    }

    /**
     * Creates the list on first call; after setDependencyAdded, the entry goes into the list the
     * caller passed in.
     */
    public void addNewDependency(BaselineReferenceDto path) {
        if (dependencyAdded == null) {
            dependencyAdded = new ArrayList<BaselineReferenceDto>();
        }
        dependencyAdded.add(path);
    }

    /**
     * Uses the same lazy creation for dependencyRemoved; entries are not filtered, so adding the
     * same reference twice stores it twice.
     */
    public void addRemovedDependency(BaselineReferenceDto path) {
        if (dependencyRemoved == null) {
            dependencyRemoved = new ArrayList<BaselineReferenceDto>();
        }
        dependencyRemoved.add(path);
    }

    public String getUuid() {
        return uuid;
    }

    public void setUuid(String uuid) {
        this.uuid = uuid;
    }
}
