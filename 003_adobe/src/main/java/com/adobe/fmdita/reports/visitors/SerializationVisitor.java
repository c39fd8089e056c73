/*
 * Serializes each visited DITA file through a DITASearchSerializer and saves the session after
 * each one. It records a [SUCCESS] or [ERROR] line per file in messages, which is the visitor's
 * result. Paths whose extension is not dita, xml or ditamap are skipped without a message.
 */
package com.adobe.fmdita.reports.visitors;

import com.adobe.fmdita.dita.serialization.Serializer;
import com.adobe.fmdita.service.DITASearchSerializer;
import com.adobe.fmdita.visitors.Visitor;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;

import javax.jcr.RepositoryException;
import javax.jcr.Session;

import org.apache.commons.io.FilenameUtils;
import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

/**
 * Visitor that serializes visited DITA files
 */
public class SerializationVisitor implements Visitor {
    protected DITASearchSerializer serializer;
    protected List<String> messages;
    private static final Logger LOG = LoggerFactory.getLogger(Serializer.class);

    public SerializationVisitor(DITASearchSerializer serializer) {
        this.serializer = serializer;
        messages = new ArrayList<>();
    }

    @Override
    public void visit(String path, Session session) {
        try {
            if (isDitaFile(path)) {
                serializer.serialize(session.getNode(path));
                // Saving per path keeps earlier files' changes persisted even when a later file
                // fails.
                session.save();
                messages.add("[SUCCESS] " + path);
            }
        } catch (Exception ex) {
            LOG.warn("Error: processing path {}  ", path, ex);
            LOG.debug(ex.toString());
            messages.add("[ERROR] " + path);
            try {
                // Passing false discards the failed path's pending changes, so the next path's
                // save does not write them.
                session.refresh(false);
            } catch (RepositoryException re) {
                LOG.warn("Error: discarding pending changes for path {}  ", path, re);
            }
        }
    }

    @Override
    public String getName() {
        return "serializer";
    }

    @Override
    public String getJSON() {
        return gson.toJson(messages);
    }

    @Override
    public Object getObj() {
        return messages;
    }

    protected Boolean isDitaFile(String path) {
        String validExtns[] = new String[]{"dita", "xml", "ditamap"};
        // The extension is lower-cased, so Topic.DITA matches; a path with no extension gives an
        // empty string and is rejected.
        String extn = FilenameUtils.getExtension(path).toLowerCase();
        return Arrays.stream(validExtns).anyMatch(t -> extn.equals(t));
    }
}
