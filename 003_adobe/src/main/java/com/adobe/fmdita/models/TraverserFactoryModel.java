/*
 * Holds the options a TraverserFactory uses to choose and configure a traverser: kind, root,
 * paths, a peer flag string, key-definition removal, and the JCR session. It is filled either
 * straight from request parameters of the same names or through the Builder, which requires the
 * traverse kind up front. All fields are final, so a model cannot change once built.
 */
package com.adobe.fmdita.models;

import javax.jcr.Session;

import org.apache.sling.api.SlingHttpServletRequest;

/*

Class to represent Traverser Factory model

 */
public class TraverserFactoryModel {

    private final String traverse;
    private final String nopeer;
    private final String root;
    private final String paths;
    /**
     * Both constructors assign a non-null value (parseBoolean or the Builder's primitive), so
     * unboxing in getRemoveKeydefs never meets null.
     */
    private final Boolean removeKeydefs;
    private final Session session;

    public TraverserFactoryModel(SlingHttpServletRequest request) {
        this.nopeer = request.getParameter("nopeer");
        this.traverse = request.getParameter("traverse");
        this.paths = request.getParameter("paths");
        this.root = request.getParameter("root");
        // parseBoolean is true only for "true" in any case; a missing or other value gives false.
        this.removeKeydefs = Boolean.parseBoolean(request.getParameter("removeKeydefs"));
        // The session belongs to the request's resolver, so the model is usable only while that
        // request is live.
        this.session = request.getResourceResolver().adaptTo(Session.class);
    }

    public TraverserFactoryModel(Builder builder) {
        this.nopeer = builder.nopeer;
        this.traverse = builder.traverse;
        this.paths = builder.paths;
        this.root = builder.root;
        this.session = builder.session;
        this.removeKeydefs = builder.removeKeydefs;
    }

    public String getTraverse() {
        return traverse;
    }

    public String getNopeer() {
        return nopeer;
    }

    public String getRoot() {
        return root;
    }

    public String getPaths() {
        return paths;
    }

    public Session getSession() {
        return session;
    }

    public boolean getRemoveKeydefs() {
        return removeKeydefs;
    }

    public static class Builder {
        private String traverse;
        private String nopeer;
        private String root;
        private String paths;
        private Session session;
        private boolean removeKeydefs;


        /**
         * Every other option defaults to null, and removeKeydefs defaults to false, unless set
         * before build.
         */
        public Builder(String traverse) {
            this.traverse = traverse;
        }

        public Builder nopeer(String nopeer) { this.nopeer = nopeer; return this;}

        public Builder root(String root) { this.root = root; return this;}

        public Builder paths(String paths) { this.paths = paths; return this;}

        public Builder session(Session session) { this.session = session; return this;}

        /**
         * Takes a Boolean but stores a primitive, so passing null throws NullPointerException
         * here.
         */
        public Builder removeKeydefs(Boolean removeKeydefs) { this.removeKeydefs = removeKeydefs; return this;}


        public TraverserFactoryModel build() { return new TraverserFactoryModel(this); }

    }
}
