/*
 * Holds the options a VisitorFactory uses to choose and configure a visitor: its name, languages,
 * baseline, key space, paging strings, a comma-separated sub-visitor list, ditamap, peer and xref
 * flags, a version cutoff date and the JCR session. It can be filled from request parameters or
 * through the Builder, which requires the visitor name. The two paths differ: only the request
 * path can set the version date, and only the Builder can set the two boolean flags. Every field
 * is final, so a built model is read-only.
 */
package com.adobe.fmdita.models;

import java.util.Date;

import javax.jcr.Session;

import org.apache.commons.lang.StringUtils;
import org.apache.sling.api.SlingHttpServletRequest;

/*

Class to represent Visitor Factory model

 */
public class VisitorFactoryModel {

    private final String visitor;
    private final String languages;
    private final String baseline;
    private final String keySpace;
    /**
     * start and limit stay unparsed strings; any numeric check is left to whoever reads them.
     */
    private final String start;
    private final String limit;
    private final String visitorlist;
    private final String ditamap;
    private final boolean getAllPeers;
    private final boolean useXrefId;
    /**
     * Stays null unless the request carried a versionAsOn value.
     */
    private final Date versionCreatedAsOn;
    private final Session session;

    public VisitorFactoryModel(SlingHttpServletRequest request) {
        super();
        this.session = request.getResourceResolver().adaptTo(Session.class);
        this.visitor = request.getParameter("visitor");
        this.baseline = request.getParameter("baseline");
        this.ditamap = request.getParameter("ditamap");
        this.keySpace = request.getParameter("keySpace");
        this.languages = request.getParameter("languages");
        this.visitorlist = request.getParameter("visitorlist");
        this.limit = request.getParameter("limit");
        this.start = request.getParameter("start");
        // versionAsOn is read as epoch milliseconds, e.g. "1000" gives a Date one second after the
        // epoch; a non-numeric value makes Long.valueOf throw NumberFormatException out of the
        // constructor.
        String versionAsOn = request.getParameter("versionAsOn");
        if (StringUtils.isNotEmpty(versionAsOn)) {
            versionCreatedAsOn = new Date(Long.valueOf(versionAsOn));
        } else {
            versionCreatedAsOn = null;
        }
        // Request parameters cannot turn these flags on; they are always false on this path.
        this.getAllPeers = false;
        this.useXrefId = false;
    }

    public VisitorFactoryModel(Builder builder) {
        super();
        this.session = builder.session;
        this.visitor = builder.visitor;
        this.baseline = builder.baseline;
        this.ditamap = builder.ditamap;
        this.keySpace = builder.keySpace;
        this.languages = builder.languages;
        this.visitorlist = builder.visitorlist;
        this.limit = builder.limit;
        this.start = builder.start;
        this.useXrefId = builder.useXrefId;
        this.getAllPeers = builder.getAllPeers;
        // Builder-made models never carry a version cutoff, because the Builder has no setter for
        // it.
        this.versionCreatedAsOn = null;
    }

    public Date getVersionCreatedAsOn() {
        return versionCreatedAsOn;
    }

    public String getVisitor() {
        return visitor;
    }

    public String getLanguages() {
        return languages;
    }

    public String getBaseline() {
        return baseline;
    }

    public String getKeySpace() {
        return keySpace;
    }

    public String getStart() {
        return start;
    }

    public String getLimit() {
        return limit;
    }

    public String getVisitorlist() {
        return visitorlist;
    }

    public String getDitamap() {
        return ditamap;
    }

    public Session getSession() {
        return session;
    }

    public boolean isGetAllPeers() {
        return getAllPeers;
    }

    public boolean isUseXrefId() {
        return useXrefId;
    }

    /**
     * Unset strings stay null and unset flags stay false; build copies the current values into a
     * new model, so later setter calls do not change models already built.
     */
    public static class Builder {
        private String visitor;
        private String languages;
        private String baseline;
        private String keySpace;
        private String start;
        private String limit;
        private String visitorlist;
        private String ditamap;
        private Session session;
        private boolean getAllPeers;
        private boolean useXrefId;

        public Builder(String visitor) {
            this.visitor = visitor;
        }

        public Builder languages(String languages) {
            this.languages = languages;
            return this;
        }

        public Builder useXrefId(boolean useXrefId) {
            this.useXrefId = useXrefId;
            return this;
        }

        public Builder getAllPeers(boolean getAllPeers) {
            this.getAllPeers = getAllPeers;
            return this;
        }

        public Builder baseline(String baseline) {
            this.baseline = baseline;
            return this;
        }

        public Builder keySpace(String keySpace) {
            this.keySpace = keySpace;
            return this;
        }

        public Builder start(String start) {
            this.start = start;
            return this;
        }

        public Builder limit(String limit) {
            this.limit = limit;
            return this;
        }

        public Builder ditamap(String ditamap) {
            this.ditamap = ditamap;
            return this;
        }

        public Builder visitorlist(String visitorlist) {
            this.visitorlist = visitorlist;
            return this;
        }

        public Builder session(Session session) {
            this.session = session;
            return this;
        }

        public VisitorFactoryModel build() {
            return new VisitorFactoryModel(this);
        }

    }
}
