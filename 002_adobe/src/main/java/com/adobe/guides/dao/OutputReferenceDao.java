/*
 * Groups output elements into three lists that JSON maps to the keys cf, xf and aemsite. The
 * constructor starts every list empty, so getters return non-null lists until a setter puts in
 * something else. Setters keep the caller's list itself, so later changes to that list show
 * through here.
 */
package com.adobe.guides.dao;

import com.fasterxml.jackson.annotation.JsonProperty;

import java.util.ArrayList;
import java.util.List;

public class OutputReferenceDao {

    /**
     * The JSON key comes from the annotation, not from the field or accessor names.
     */
    @JsonProperty("cf")
    List<OutputElementDao> cfOutputElementDao;

    @JsonProperty("xf")
    List<OutputElementDao> xfOutputElementDao;

    @JsonProperty("aemsite")
    List<OutputElementDao> aemSiteOutputElementDao;

    public OutputReferenceDao() {
        aemSiteOutputElementDao = new ArrayList<>();
        cfOutputElementDao = new ArrayList<>();
        xfOutputElementDao = new ArrayList<>();
    }

    public List<OutputElementDao> getAemsiteOutputElementDao() {
        return aemSiteOutputElementDao;
    }

    /**
     * The setter name differs from the getter name. Both work on aemSiteOutputElementDao and
     * return this for chaining.
     */
    public OutputReferenceDao setAemsiteOutputElements(List<OutputElementDao> aemSiteOutputElementDaos) {
        this.aemSiteOutputElementDao = aemSiteOutputElementDaos;
        return this;
    }

    public List<OutputElementDao> getCfOutputElementDao() {
        return cfOutputElementDao;
    }

    public OutputReferenceDao setCfOutputElements(List<OutputElementDao> cfOutputElementDaos) {
        this.cfOutputElementDao = cfOutputElementDaos;
        return this;
    }

    public List<OutputElementDao> getXfOutputElementDao() {
        return xfOutputElementDao;
    }

    public OutputReferenceDao setXfOutputElements(List<OutputElementDao> xfOutputElementDaos) {
        this.xfOutputElementDao = xfOutputElementDaos;
        return this;
    }

}
