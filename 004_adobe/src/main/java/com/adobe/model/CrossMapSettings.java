/*
 * Holds cross-map settings: a useLatest flag and a list of items, each pairing a topic UUID with a
 * map UUID and a preset name.
 */
package com.adobe.model;

import java.util.ArrayList;
import java.util.List;

import lombok.Getter;
import lombok.Setter;

public class CrossMapSettings {

    @Getter
    @Setter
    public static class CrossMapItem {
        private String topicUUID;
        private String mapUUID;
        private String preset;

        public CrossMapItem() {
        }

        public CrossMapItem(String topicUUID, String mapUUID, String preset) {
            this.topicUUID = topicUUID;
            this.mapUUID = mapUUID;
            this.preset = preset;
        }
    }

    private boolean useLatest;
    /**
     * Starts empty and is never null; getCrossMapItems returns this same list, so callers that
     * change it change these settings.
     */
    private List<CrossMapItem> crossMapItems = new ArrayList<>();

    public boolean isUseLatest() {
        return useLatest;
    }

    public void setUseLatest(boolean useLatest) {
        this.useLatest = useLatest;
    }

    public List<CrossMapItem> getCrossMapItems() {
        return crossMapItems;
    }

    public void addCrossMapItem(CrossMapItem item) {
        // Appends as given, with no check for null or duplicate items.
        crossMapItems.add(item);
    }
}
