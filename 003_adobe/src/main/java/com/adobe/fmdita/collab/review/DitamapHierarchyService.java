package com.adobe.fmdita.collab.review;

import javax.jcr.Session;

import org.apache.commons.lang3.StringUtils;
import org.json.JSONArray;
import org.json.JSONObject;
import org.osgi.service.component.annotations.Component;
import org.osgi.service.component.annotations.Reference;

/**
 * Rewrites a map hierarchy (JSON) sent with a review so every "path" in it is in UUID form.
 */
@Component(service = DitamapHierarchyService.class)
public class DitamapHierarchyService {

    @Reference
    ReviewDitavalFilesService reviewDitavalFilesService;

    public String convertHierarchyToUuid(String hierarchy, Session session) {
        // Blank or null input comes back unchanged.
        if (StringUtils.isBlank(hierarchy)) {
            return hierarchy;
        }
        // The first non-space character decides whether the root is an array or an object.
        Object root = hierarchy.trim().startsWith("[") ? new JSONArray(hierarchy) : new JSONObject(hierarchy);
        convert(root, session);
        return root.toString();
    }

    private void convert(Object item, Session session) {
        if (item instanceof JSONArray) {
            JSONArray array = (JSONArray) item;
            for (int i = 0; i < array.length(); i++) {
                convert(array.get(i), session);
            }
        } else if (item instanceof JSONObject) {
            JSONObject object = (JSONObject) item;
            for (String key : object.keySet()) {
                Object value = object.get(key);
                // "path" keys at any depth with string values are replaced; a "path" that isn't a
                // string is searched like any other value.
                if ("path".equals(key) && value instanceof String) {
                    // A path that can't be read stays as it is.
                    object.put(key, reviewDitavalFilesService.getUUIDWithExtension((String) value, session));
                } else {
                    convert(value, session);
                }
            }
        }
    }
}
