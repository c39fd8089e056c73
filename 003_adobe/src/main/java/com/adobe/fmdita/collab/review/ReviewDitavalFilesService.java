package com.adobe.fmdita.collab.review;

import com.adobe.fmdita.uuid.UuidUtils;

import com.adobe.guides.core.exception.GuidesException;
import javax.jcr.Session;

import org.apache.commons.lang3.StringUtils;
import org.json.JSONArray;
import org.osgi.service.component.annotations.Component;

/**
 * Turns the paths a review names (maps, topics, ditaval files) into their UUID form.
 */
@Component(service = ReviewDitavalFilesService.class)
public class ReviewDitavalFilesService {

    /** A path that can't be read stays as given. */
    public String getUUIDWithExtension(String path, Session session) {
        try {
            return UuidUtils.getUUIDWithExtension(path, session);
        } catch (GuidesException e) {
            // Only GuidesException is caught; any other failure reaches the caller.
            return path;
        }
    }

    /**
     * The ditaval files come as a JSON array of paths; gives the array of their UUID forms.
     */
    public String ditavalToUUID(String ditavalFiles, Session session) {
        // Blank or null input comes back unchanged.
        if (StringUtils.isBlank(ditavalFiles)) {
            return ditavalFiles;
        }
        // The input must be a JSON array of strings; the output keeps their order and length.
        JSONArray paths = new JSONArray(ditavalFiles);
        JSONArray uuids = new JSONArray();
        for (int i = 0; i < paths.length(); i++) {
            uuids.put(getUUIDWithExtension(paths.getString(i), session));
        }
        return uuids.toString();
    }
}
